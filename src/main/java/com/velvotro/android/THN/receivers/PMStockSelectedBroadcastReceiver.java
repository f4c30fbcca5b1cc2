/*
 * Opens the finance view for a selected stock when a broadcast carrying a list of responses
 * arrives, or shows an unavailable message when the list is absent. The receiving context must be
 * the activity itself, because it is cast to both activity types.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velvotro.android.THN.R;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMStockSelectedBroadcastReceiver extends BroadcastReceiver {

	private String _mSectionID;

	@Override
	public void onReceive(Context context, Intent intent) {

		ArrayList<Hashtable> responses = (ArrayList<Hashtable>)intent.getExtras().get("responses");
		((PMActivity)context).hideProgress();
		// Only the first response is used, copied into a new Hashtable before being handed over
		// with the section ID.
		if(responses!=null){
			
			((PMArticlesContainerActivity)context).openFinance(new Hashtable(responses.get(0)), _mSectionID, true);
			((PMActivity)context).setBusyLoad(false);
		}
		else{
			((PMActivity)context).setBusyLoad(false);
			Toast.makeText(context, context.getText(R.string.stock_details_unavailable), Toast.LENGTH_LONG).show();
		}
	}

	public void setSectionID(String sectionID) {
		_mSectionID = sectionID;
		
	}

}
