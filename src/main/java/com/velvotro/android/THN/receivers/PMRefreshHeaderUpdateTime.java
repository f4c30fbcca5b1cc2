/*
 * Rewrites the update label inside a section header each time a broadcast arrives, formatting the
 * stored update time through the string helper.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.THN.R;
import com.velvotro.android.config.PMStringHelper;

public class PMRefreshHeaderUpdateTime extends BroadcastReceiver {

	public LinearLayout _sectionHeader;
	public String _updateTime;

	public void setSectionHeaderLayout(LinearLayout sectionHeader) {
		this._sectionHeader = sectionHeader;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both setters must be called before the first broadcast, because the header layout and
		// time are read here with no null check.
		TextView sectionUpdate = (TextView) _sectionHeader
				.findViewById(R.id.section_header_update);
		String time = PMStringHelper.getUpdatedInHMS(_updateTime);
		sectionUpdate.setText(time);
	}

}
