/*
 * Builds one JSON event per flex page view and hands it to the shared PMAnalyticsStore.
 */
package com.velvotro.android.THN.dynamic;

import android.content.Context;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Analytics events of the flex pages. */
public class PMAnalyticsLogging {

	/**
	 * Records a page view of a flex page: its layout's shortname, url and time, with the fields of
	 * extra, when given.
	 */
	public static void PageViewEvent(String shortname, Context context, String url, long time, JSONObject extra) {
		JSONObject event = new JSONObject();
		try {
			// Whole seconds as a string, e.g. 12345678 ms gives "12345"; time is passed through as
			// given.
			event.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			event.put("event", "pageView");
			event.put("type", "flex");
			event.put("component", "dynamic");
			event.put("shortname", shortname);
			event.put("url", url);
			event.put("time", String.valueOf(time));
			if (extra != null) {
				for (Iterator keys = extra.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					// Extra fields are copied after the fixed ones, so a key such as "url" in
					// extra replaces the fixed value.
					event.put(key, extra.get(key));
				}
			}
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}
		// Added even after a JSON error, with whatever fields were set before it.
		PMAnalyticsStore.instance().addEvent(event);
	}
}
