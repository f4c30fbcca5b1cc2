package com.velvotro.android.THN.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point for the app. It sets up the required preferences, and if the app has been
 * initialized it shows the splash screen with an ad and then starts the dashboard; otherwise
 * it sends the user to the activation screen.
 *
 */
public class PMLauncherActivity extends Activity{
    /**
     * Tracks a SharedPreferences instance
     */
	SharedPreferences _settings;
	/**
	 * The object for an ad container
	 */
	PMAdLayout layoutAd;
	/**
	 * The splash screen's receiver while it waits for the alarm
	 */
	StartDashboardReceiver startD;
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Leaving the splash screen before the alarm lets go of its receiver, so no dashboard follows.
	 */
	@Override
	protected void onDestroy()
	{
		if (startD != null) unregisterReceiver(startD);
		super.onDestroy();
	}
		
	/**
	 * Creates the splash screen if the app has been initialized, otherwise goes to the
	 * activation screen for the application.
	 */
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		// Passes the activity to PMConfig.instance here, before the no-argument
		// PMConfig.instance() call further down.
		PMConfig.instance(this).getMCC();
		
		// Must run before any setContentView call, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//get SharePreference
		_settings = getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
		//get the stored application version
		Integer appVersion = _settings.getInt("1.1", 0);
		//if we're not on version 2 of the preferences then we must
		//clear the shared preferences.
		if(appVersion == null || appVersion < 2)
		{
			// Key "1.1" holds the preferences layout version and reads 0 when absent. Any store
			// below 2 is wiped and stamped 2, which also drops appInitialized and userAgent.
			SharedPreferences.Editor e = _settings.edit(); // get editor
			e.clear();
			e.putInt("1.1", 2);
			e.commit();																
		}
		// Read after the wipe, so a cleared store reads false and goes to activation.
		boolean appInitialized = _settings.getBoolean("appInitialized", false);//if the app has been initialized
		//get the user agent
		String userAgent = _settings.getString("userAgent", null);
		// The WebView user agent is computed only when none is stored, then cached for later
		// launches.
		if(userAgent == null){
			SharedPreferences.Editor e = _settings.edit(); // get editor
			
			// Gets the user agent for the device
			WebView w = new WebView(this);
			userAgent = w.getSettings().getUserAgentString();
			e.putString("userAgent", userAgent);
			e.commit();
			// Sets the user agent for the device
			PMConfig.instance().setUserAgent(userAgent);

		}
	
		//if app is initialized then display the splash screen.  Otherwise send user to activation screen.
		if(appInitialized) {
			// Registered before the alarm is set so its broadcast is not missed. The action must
			// match the one passed to setupAlarm in ShowSplash.run.
			startD = new StartDashboardReceiver();
	        IntentFilter startDF = new IntentFilter("StartDashboardTHN");
	        registerReceiver(startD,startDF);
			// Must come before ShowSplash.run, which looks up R.id.activation_splash in this
			// layout.
			setContentView(R.layout.activation); //sets the XML layout to support a splash screen for this activity specifically
									
			ShowSplash ss = new ShowSplash();
			ss.setContext(this);
			// Called directly, so it runs on the UI thread, not a new thread.
			ss.run();
		}else{
			//go to the activation screen.
			Intent init = new Intent(this, PMAppActivationActivity.class);
		    startActivity(init);
		   
		    sendAnalytics();
		    finish();
		}
		
		
	} 

	/**
	 * Builds an appOpen event whose timestamp is whole seconds, as a string.
	 */
	private void sendAnalytics() 
	{
		// Set application open time
		Long startTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = _settings.edit();
		editor.putLong("startTime", startTime);
		editor.commit();

		// Create JSON for store
		JSONObject event = new JSONObject();
		try {
			event.put("timestamp", String.valueOf(startTime/1000));
			event.put("event", "appOpen");
			event.put("component", "core");

		} catch (JSONException e) {
			// A failed put is only logged; the event is still added to the store.
			PMLog.e("JSON Error", e);
		}

		// Add event to store
		PMAnalyticsStore store = PMAnalyticsStore.instance();
		store.addEvent(event);
	}
	
	/**
	 * A broadcast receiver that starts the dashboard of the application once the splash
	 * screen has been shown.
	 *
	 */
public class StartDashboardReceiver extends BroadcastReceiver
	{
	/**
	 * On receive of intent StartDashBoard execute the code within the block.
	 */
		public void onReceive(Context context, Intent intent) 
	    {
			// The receiver unregisters itself, so the dashboard starts once per registration.
			Intent applicationCover = new Intent(context, PMDashBoardActivity.class);
		    startActivity(applicationCover);
		    context.unregisterReceiver(this);
		    startD = null;
            
            sendAnalytics();
		    
		    PMLauncherActivity.this.finish();
	    }

	}

/**
 * Shows the splash screen with an ad and sets an alarm that broadcasts the
 * StartDashboard intent after the wait period.
 *
 */
public class ShowSplash implements Runnable {
	private Context _context=null;
	/**
	 * Sets up an alarm for the amount of time in which to show the splash screen
	 * @param intervalTime the amount of time in milliseconds after which the alarm fires.
	 * @param filterName the action of the intent broadcast by the alarm
	 * @param con the context
	 */
        private void setupAlarm(String intervalTime, String filterName, Context con) {

          // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes don't shift it, and it
          // wakes the device. A non-numeric intervalTime throws NumberFormatException. For
          // example, "3000" fires 3 s from now.
          final AlarmManager mgr = (AlarmManager)con.getSystemService(ALARM_SERVICE);

          Intent i=new Intent(filterName);
          // Same action, request code 0 and flags 0 yield a matching PendingIntent, so a second
          // call replaces the pending alarm.
          final PendingIntent pi=
              PendingIntent.getBroadcast(con, 0, i, 0);

          mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime()+Long.valueOf(intervalTime).longValue(),
            pi);
          
        }
        /**
         * Sets the context, including layout to be rendered
         * @param ctx the context to be set
         */
        public void setContext(Context ctx)
        {
        	this._context = ctx;
        }
         @Override
         /**
          * Shows the splash screen and ad, then sets the alarm that initiates
          * the dashboard.
          */
         public void run() 
         {
        	LinearLayout splashLL = (LinearLayout)findViewById(R.id.activation_splash);
        	Configuration conf = getResources().getConfiguration();
        	// Orientations other than portrait or landscape keep the layout's own background.
        	if(conf.orientation == Configuration.ORIENTATION_PORTRAIT)
        	{
        		splashLL.setBackgroundResource(R.drawable.splash_p);
        	}
        	
        	else if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	{
        		splashLL.setBackgroundResource(R.drawable.splash_l);
        	}
        	LinearLayout adHolder = (LinearLayout) splashLL.findViewById(R.id.splash_ad);
        	 
        	 layoutAd = new PMAdLayout(_context,PMIDCollections.sqlCollection);
			 View ad = layoutAd.createAd(true, true, _context,"StaticTopAd",  new Integer("99"), false);
			
			 adHolder.addView(ad);
			 
        	 // The action must equal the IntentFilter registered in onCreate.
        	 setupAlarm("3000", "StartDashboardTHN",_context);
         }
}
}
