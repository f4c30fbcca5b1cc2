/*
 * On each broadcast, reads the last-updated time from the finance database on a background thread
 * and shows it, with a delay notice, in the TextView given to setDisclaimerView, then shows a
 * toast. onReceive stores the context that the task later uses for both the database adapter and
 * the toast.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.THN.R;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.Hashtable;

// Rec for updating the last upadated time
public class PMLastUpdatedReceiver extends BroadcastReceiver {

	private TextView _Disclaimer;
	private Context _mContext;

	// Disclaimer View
	public void setDisclaimerView(TextView disclaimer) {
		this._Disclaimer = disclaimer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		_mContext = context;
		new refreshTime().execute();
	}

	// Thread responsible for getting the updated time
	public class refreshTime extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String lastUpdate = "";
			// Without a disclaimer view the database is never opened and the result stays an empty
			// string.
			if (_Disclaimer != null) {
				// The adapter is built with a map from query names to SQL query resources.
				Hashtable sql = new Hashtable();
				sql.put("FINANCE_CUSTOMIZABLE",
						R.sqlquery.SelectCustomizableFinance);
				sql.put("FINANCE_FINANCIALS",
						R.sqlquery.FinancialItemsByFinancialsID);
				sql.put("FINANCE_LAST_UPDATED",
						R.sqlquery.FinanceLastUpdated);
				PMFinancialModelsDBAdapter dba = new PMFinancialModelsDBAdapter(
						_mContext, sql);
				dba.open();
				String date = PMStringHelper.getDate(
						dba.getLastupdated(), false);
				lastUpdate = "Last Refreshed: " + date
						+ "\nData is delayed by at least 15 mins";
				dba.close();

			}

			return lastUpdate;
		}

		@Override
		protected void onPostExecute(String diclaimer) {
			if (Looper.getMainLooper() == null) {
				Looper.prepare();
			}
			if (_Disclaimer != null) {
				_Disclaimer.setText(diclaimer);
			}
			// The toast is shown on every broadcast, even when the disclaimer text was not
			// updated.
			Toast.makeText(_mContext, "Stock Updating", Toast.LENGTH_SHORT)
			.show();
		}
	}

}
