/*
 * Binds a section row to a header view for a list adapter. A view is inflated only when no
 * recycled one is given, and then gets its own minute-tick receiver, kept as the view's tag. Every
 * bind pushes the row's time to that receiver and sets the title and elapsed-time texts, so a
 * recycled header follows its new row at the next tick.
 */
package com.velvotro.android.THN.activities.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.receivers.PMRefreshHeaderUpdateTime;
import com.velvotro.android.config.PMStringHelper;

import java.util.Hashtable;

/**
 * A section header row: its "title" and how long ago the section was updated ("updateTime"),
 * kept current each minute by a PMRefreshHeaderUpdateTime.
 */
public class PMEditorialListHeaderView {

	public View getHeaderView(Hashtable row, View convertView, Context context, ViewGroup parent) {
		LinearLayout header = (LinearLayout) convertView;
		// Registration happens only here, so each inflated header has exactly one tick receiver
		// however often it is rebound.
		if (header == null) {
			header = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.section_header, parent, false);
			PMRefreshHeaderUpdateTime refresher = new PMRefreshHeaderUpdateTime();
			refresher.setSectionHeaderLayout(header);
			context.registerReceiver(refresher, new IntentFilter(Intent.ACTION_TIME_TICK));
			header.setTag(refresher);
		}
		// A row without updateTime passes an empty string on.
		String updateTime = row.get("updateTime") == null ? "" : row.get("updateTime").toString();
		((PMRefreshHeaderUpdateTime) header.getTag()).setUpdateTime(updateTime);
		((TextView) header.findViewById(R.id.section_header_title)).setText(String.valueOf(row.get("title")));
		((TextView) header.findViewById(R.id.section_header_update)).setText(PMStringHelper.getUpdatedInHMS(updateTime));
		return header;
	}
}
