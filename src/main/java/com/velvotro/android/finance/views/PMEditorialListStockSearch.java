/*
 * Builds a stock search bar whose Enter key starts a background market search and delivers the
 * results by broadcast. getStockSearch inflates the bar and stores the context and resource id
 * table in fields that the lookup thread reads. The key listener registers a fresh receiver on a
 * new action name, hands the EditText to a new StockLookupThread and starts it. The thread sends
 * the search term to the finance service and broadcasts the responses and ids under the current
 * action name, which the receiver registered just before picks up. The receiver and action name
 * are static, so every instance shares the latest ones.
 */
package com.velvotro.android.finance.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.velvotro.android.THN.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.interfaces.IPMActivity;
import com.velvotro.android.finance.receivers.PMFinanceStockBroadcastReceiver;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PMEditorialListStockSearch {

	private Context _mContext;// Context, must be set
	private static PMFinanceStockBroadcastReceiver sbr; // Stock Broadcast Receiver
	/**
	 * Replaced with a timestamp string before each lookup, so each search broadcasts on its own
	 * action name.
	 */
	public static String _filter = "StockLookupTHN"; // Broadcast filter
	/**
	 * Resource ids given to getStockSearch; the thread passes them to the request helper and puts
	 * them in the broadcast.
	 */
	public static Hashtable _resourceIDS;// Must be set
	/**
	 * Time of the last accepted Enter; because it starts at 0, the first press always passes the
	 * 4-second check.
	 */
	private long lastEnter = 0;
	private boolean lookupInProgress = false;
	private StockLookupThread stockLookup = new StockLookupThread();

	/**
	 * Runs one market search. setView must be called before start, because run casts the stored
	 * view to EditText to read the search term.
	 */
	public class StockLookupThread extends Thread 
	{
		protected View _lookUpView = null;
		public boolean running = false;
		public StockLookupThread(){}

		public void run() 
		{
			try{
				PMLog.e("Thread running");
				// Each lookup thread is started once, so prepare runs at most once per thread. Calling
				// prepare twice on one thread throws.
				Looper.prepare(); //Used to set up our thread for working with interface elements

				// running stays true until the broadcast is sent; the key listener checks it and
				// ignores Enter while a search is in flight.
				running = true;
				lookupInProgress = true;
		
				PMFinanceAnalytics.recordFinanceSearch("stock", ((EditText) _lookUpView).getText().toString());
				
				List nameValuePairs = new ArrayList();
				nameValuePairs.add(new BasicNameValuePair("searchTerm", ((EditText) _lookUpView).getText().toString()));
				SharedPreferences preferences = _mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
				// The subscription hash is null when none has been saved under subHash, and it is
				// passed on as is.
				String subscriptionHash = preferences.getString("subHash", null);
				// Sets up the request helper with this context and the ids before mobileReq uses
				// it.
				PMMobileReqRes.instance(_mContext, _resourceIDS);
				
				//Invoke the service and store the response
				ArrayList<Hashtable> responses = PMMobileReqRes.mobileReq(nameValuePairs, "finance", "marketSearch", subscriptionHash);
				// _filter is read at this point, after the key listener changed it and registered
				// the receiver, so the broadcast reaches that receiver.
				Intent intent = new Intent(_filter);
				intent.putExtra("ids", _resourceIDS);
				PMLog.e(_filter);
				intent.putExtra("responses", responses);
				_mContext.sendBroadcast(intent);
				PMLog.e("BroadCast Sent");
				running = false;
				((IPMActivity) _mContext).hideProgress();
			} catch (Exception e )
			{  
				((IPMActivity)_mContext).hideProgress();
				PMLog.e(e.toString());
			}
		}
		
		public void setView(View v)
		{
			_lookUpView = v;
		}
		
				
	}
	
	
	
	/**
	 * Returns the inflated bar. The context must implement IPMActivity, because the listener and
	 * the thread cast it. Every id key looked up here must be present, since a missing one is
	 * unboxed from null and throws.
	 */
	public View getStockSearch(Context context,LayoutInflater inflater,String sectionID, Hashtable<String,Integer> ids)
	{
		//Set the hashtable

		_resourceIDS = ids;
		_mContext = context;

		// Prepares a looper only when the calling thread has none.
		if(Looper.myLooper() == null) Looper.prepare();
		
		View v = inflater.inflate(ids.get("STOCK_SEARCH_BAR_ID"), null, false); //search bar

		// Findviews
		TableRow tableV = (TableRow) ((TableLayout) v).findViewById(ids.get("STOCK_LOOKUP_TABLE_ROW"));
		final EditText letters = (EditText) tableV.findViewById(ids.get("STOCK_LOOKUP_EDIT_TEXT"));
		letters.setHint(context.getText(ids.get("STOCK_LOOKUP_EDIT_TEXT_HINT").intValue()));
		
		letters.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				PMLog.v("Key Pressed");
		        // Both the press and the release of Enter reach this listener because the action
		        // is not checked; the 4-second gap lets only the first of them start a search.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	try
					{
		        		if(!stockLookup.running) // prevent multiple clicks/taps registered before page is loaded
		        		{
		        			long sinceLastEnter = System.currentTimeMillis() - lastEnter; 
		        			PMLog.e("Last enter " + String.valueOf(sinceLastEnter));
		        			// Example: Enter at 10000 ms and again at 13000 ms gives 3000, so the
		        			// second press is ignored; at 14500 ms it gives 4500 and a new search
		        			// may start.
		        			if(sinceLastEnter > 4000)
		        			{
		        				lastEnter = System.currentTimeMillis();
		        				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        				NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		        				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        				boolean networkAvailable = false;
		        				// Connected mobile or Wi-Fi counts as a network; a device without a
		        				// mobile radio has no mobile info.
		        				if ((mMobile != null && mMobile.isConnected()) || (mWifi != null && mWifi.isConnected())) 
		        				{
		        					networkAvailable = true;
		        				}
			        			if(networkAvailable)
			        			{
			        				// Close soft keyboard imemediately after hitting enter
			        				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			        				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					        		PMLog.e("Search started running");
					        		((IPMActivity) context).setBusyLoad(true);
					        	
					        		// Setup broadcast receiver
					        		sbr = new PMFinanceStockBroadcastReceiver();
					        		sbr.setContext(context);
					        	    sbr.setInflator(inflater);
					        	    SharedPreferences preferences = context.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
					        	    sbr.setHashKey(preferences.getString("subHash", null));
					        	    sbr.setSectionID(sectionID);
					        	    // Current time in milliseconds gives this search its own
					        	    // action name, and both the receiver and the thread's
					        	    // broadcast use it.
					        	    _filter = String.valueOf(System.currentTimeMillis());
					        	    IntentFilter intentFilter = new IntentFilter(_filter);
					        	    context.registerReceiver(sbr, intentFilter);
					        	    stockLookup = new StockLookupThread();
					        	    stockLookup.setView(v);
					        	    stockLookup.start();	
					        	    ((IPMActivity)context).showProgress(5, context);
					        	    // The event is consumed only when a search actually started;
					        	    // every other path returns false so the key passes on.
					        	    return true;
			        			}
			        			else
			        			{
			        				Toast.makeText(context, context.getText(ids.get("NETWORK_ERROR_MESSAGE")), Toast.LENGTH_LONG).show();
			        				return false;
			        			}
		        			}
		        			return false;
		        			
		        		}
		        			
			        
					}
		        	catch(Exception e)
		        	{
		        		((IPMActivity)context).hideProgress();
		        		PMLog.e(e.toString());
		        	}
		        	// Reached only after an exception, once the progress indicator has been
		        	// hidden.
		        	return false;

		        }
		        return false;
		    }
		});
		
		
		// Only the bar container is made non-focusable here; the EditText inside keeps its own
		// focus settings.
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		
		return v;
	}

}
