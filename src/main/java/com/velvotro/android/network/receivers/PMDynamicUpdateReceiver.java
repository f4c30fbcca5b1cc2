/*
 * Refreshes one dynamic layout off the main thread when told to, and broadcasts once that work
 * finds the layout changed. onReceive returns at once. The AsyncTask does the network work in the
 * background and delivers its result on the main thread, where the broadcast is sent.
 */
package com.velvotro.android.network.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;

/**
 * On "DynamicUpdatenTHN", refreshes the flex key of the intent's "key" extra at its stored
 * version and sends "UpdateDynamicLayoutTHN" when the layout changed.
 */
public class PMDynamicUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String key = intent.getStringExtra("key");
		new AsyncTask<Void, Void, Hashtable>() {
			@Override
			protected Hashtable doInBackground(Void... params) {
				// Makes sure the singleton exists with the resource table before the static
				// refresh uses it.
				PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
				return PMMobileReqRes.refreshFlex(key, context, null, PMMobileReqRes.getFlexLayoutVersion(key));
			}

			@Override
			protected void onPostExecute(Hashtable updated) {
				// Only the presence of the key matters; a null result or a result without it sends
				// nothing.
				if (updated != null && updated.containsKey("didLayoutUpdate")) {
					context.sendBroadcast(new Intent("UpdateDynamicLayoutTHN"));
				}
			}
		}.execute();
	}
}
