/*
 * Builds flat JSON analytics events for the finance component and hands each one to the shared
 * PMAnalyticsStore. Both methods stamp the event with the current time in whole seconds, as a
 * string, and tag it with the component "finance". A JSONException is only logged, and the partly
 * filled object is still added to the store.
 */
package com.velvotro.android.THN.core.data.finance;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PMFinanceAnalytics {

	public static void recordFinanceLookupAddDelete(String type, String symbol, String exchange, String event) {
    	
    	JSONObject obj=new JSONObject();
    	try{
    		// Integer division truncates to whole seconds, so 1,700,000,000,999 ms
    		// is stored as "1700000000".
    		obj.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
	    	obj.put("event", event); 
	    	obj.put("symbol", symbol);
	    	obj.put("exchange", exchange);
	    	obj.put("type", type);
	    	obj.put("component", "finance");
    	} catch (JSONException e){
    		PMLog.e("JSON Error", e);
    	}
    	
    	PMAnalyticsStore.instance().addEvent(obj);
    }
	
	public static void recordFinanceSearch(String type, String keyword) {
    	
    	JSONObject obj=new JSONObject();
    	try{
    		obj.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
	    	// The event name is fixed to "search", unlike recordFinanceLookupAddDelete, where the
	    	// caller supplies it.
	    	obj.put("event", "search"); 
	    	obj.put("keyword", keyword);
	    	obj.put("type", type);
	    	obj.put("component", "finance");
    	} catch (JSONException e){
    		PMLog.e("JSON Error", e);
    	}
    	
    	PMAnalyticsStore.instance().addEvent(obj);
    }
	
}
