/*
 * Receives a stock lookup's result once and opens it on a screen chosen ahead of time. setContext
 * must run before the broadcast arrives, because onReceive unregisters through that context and
 * passes it on in place of the one the broadcast brings.
 */
package com.velvotro.android.finance.receivers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import com.velvotro.android.THN.receivers.PMStockSelectedBroadcastReceiver;

/**
 * The receiver of a stock lookup's "responses": opens the found stock, as PMStockSelectedBroadcastReceiver
 * does, on the screen given to setContext, whatever context the broadcast comes with.
 */
public class PMFinanceStockBroadcastReceiver extends PMStockSelectedBroadcastReceiver {

	private Context mContext;
	private LayoutInflater mInflater;
	private String mHashKey;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setInflator(LayoutInflater inflater) {
		mInflater = inflater;
	}

	public void setHashKey(String hashKey) {
		mHashKey = hashKey;
	}

	/** Unregisters itself once the lookup's result has arrived. */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver must have been registered through this same context, or unregisterReceiver
		// throws.
		mContext.unregisterReceiver(this);
		super.onReceive(mContext, intent);
	}
}
