package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvotro.android.config.PMLog;

//Broadcast reciever that unregisters the stock recivers and itself
public class PMStockSectionRefreshed extends BroadcastReceiver {

	private BroadcastReceiver _stockRec;
	private BroadcastReceiver _discRec;
	private Context _mContext;

	// Stock update
	public void setUpdateReceiver(BroadcastReceiver stockRec) {
		this._stockRec = stockRec;
	}

	// Disclaimer uodate
	public void setUpdateDisclaimerReceiver(BroadcastReceiver stockRec) {
		this._discRec = stockRec;
	}

	public void setContext(Context con) {
		this._mContext = con;
	}

	/**
	 * Unregisters the stock receivers and itself, so it fires once per registration.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unregister recivers used by stock
		try {
			// All three run in one try. A stock receiver that was never set is passed over; if one
			// is not registered, the rest are skipped and this receiver stays registered.
			if (_stockRec != null) context.unregisterReceiver(_stockRec);
			context.unregisterReceiver(_discRec);
			PMLog.e("======= UNREG ");
			context.unregisterReceiver(this);
		} catch (Exception err) {
			PMLog.e(err.toString());
		}

	}
}
