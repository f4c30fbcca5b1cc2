/*
 * On each broadcast, reads the stored subscription hash from the private preferences file and
 * passes it to the paid-content list builder. The background step does no work and returns null,
 * so the preferences read and the paid-content call both run on the main thread in onPostExecute.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velvotro.android.auth.PMPaidContent;
import com.velvotro.android.hashcollection.PMIDCollections;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMPaidContentValidateReceiver extends BroadcastReceiver {
	private Context mContext = null;
	private Intent mIntent = null;
	public SharedPreferences _sharedPref;


	@Override
	public void onReceive(Context ctx, Intent intent) {
		mContext = ctx;
		mIntent = intent;
		new PaidContentValidate().execute();

	}

	public class PaidContentValidate extends AsyncTask<Void, Object, ArrayList<Hashtable>> {

		@Override
		protected ArrayList<Hashtable> doInBackground(Void... params) {
			return null;

		}

		@Override
		protected void onPostExecute(ArrayList<Hashtable> response) {
			// The preferences are fetched once per receiver instance and reused on later
			// broadcasts.
			if(_sharedPref==null){
				_sharedPref = mContext.getSharedPreferences(
						"THNPreferences", Context.MODE_PRIVATE);
			}
			// A missing key yields null, which is passed on as is.
			String hashKey = _sharedPref.getString("subHash", null);
			PMPaidContent.instance(mContext, PMIDCollections.sqlCollection).paidContentList(hashKey);
		}

	}

}
