/*
 * A lazily created, process-wide singleton; every access to the event list is synchronized on the
 * store, so events from several threads keep their order of arrival.
 */
package com.velvotro.android.analytics;

import java.util.ArrayList;

import org.json.JSONObject;

/** Collects the analytics events of the running app, in order. */
public class PMAnalyticsStore {

	private static PMAnalyticsStore _instance = null;

	private final ArrayList<JSONObject> mEvents = new ArrayList<JSONObject>();

	/**
	 * Synchronized so two first callers can't create two stores.
	 */
	public static synchronized PMAnalyticsStore instance() {
		if (_instance == null) {
			_instance = new PMAnalyticsStore();
		}
		return _instance;
	}

	public synchronized void addEvent(JSONObject event) {
		mEvents.add(event);
	}

	/** A copy of the events stored so far. */
	public synchronized ArrayList<JSONObject> getEvents() {
		// A new list, so callers can iterate it while other threads add events.
		return new ArrayList<JSONObject>(mEvents);
	}
}
