package com.velvotro.android.THN.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velvotro.android.config.PMLog;

//Receiver that schedules the app's alarms
public class PMOnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		try {
			// Update Layouts in 15 mins
			setupAlarm(String.valueOf(900000), "DynamicLayoutAlarmTHN", context);
			// Dynamic expiration in one week
			setupAlarm(String.valueOf(604800000), "DynamicExpirationTHN", context);
			// Update Editorial in 15 mins
			setupAlarm(String.valueOf(900000), "RefreshEditorialTHN", context);
			// Flush analytics in 15 mins
			setupAlarm(String.valueOf(900000), "SendAnalyticsTHN", context);
			//Delete expired content in 15 mins
			setupAlarm(String.valueOf(900000), "DeleteExpiredTHN", context);
		} catch (Exception err) {
			// A failure stops the alarms after it from being scheduled.
			PMLog.e(err.toString());
		}
	}

	/**
	 * waitTime is milliseconds as text, for example "900000" is 15 minutes and "604800000" is 7
	 * days.
	 */
	private void setupAlarm(String waitTime, String eventFilter, Context con) {
		AlarmManager mgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(eventFilter);
		// All alarms share request code 0 but differ in action, so each keeps its own pending
		// intent.
		PendingIntent pi = PendingIntent.getBroadcast(con, 0, i, 0);
		// One-shot alarm on the elapsed-since-boot clock that wakes the device when it fires.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(Long.valueOf(waitTime).longValue()), pi);
	}

}
