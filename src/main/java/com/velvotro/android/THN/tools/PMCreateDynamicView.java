/*
 * Turns a flex layout JSON into nested views in one pass: creatDynamicView records shortname and
 * time, addItems walks the items and attaches click handlers, and createItem picks the view by
 * type, recursing through createTabs for tab contents. Scoreboards built anywhere in the tree
 * gather in one Vector, handed to a single PMScoreboardUpdateReceiver registered for
 * "UpdateScoresTHN". The instance keeps state between calls, the web holder cleared on each tab
 * change and the last layout's shortname and time, so one instance holds one page's state.
 */
package com.velvotro.android.THN.tools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.velvotro.android.THN.activities.core.PMDynamicActivity;
import com.velvotro.android.THN.activities.sport.PMCompactScoreboard;
import com.velvotro.android.THN.receivers.PMScoreboardUpdateReceiver;
import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the view of a flex layout, {"shortname", "time", "items": [...]}, items being
 * html (content), tabs (tabs: [{title, items}]), scoreboard (dataKey) and ad (location). An html
 * item gets a placeholder WebView, kept in the web holder with its content for the caller to
 * replace with a styled one; until then the placeholder shows the content. An item with a
 * clickAction opens that flex key in PMDynamicActivity.
 */
public class PMCreateDynamicView {

	/**
	 * Keys run "0", "1", … in build order; resetWebHolder replaces the table, so one handed out
	 * earlier keeps its old entries.
	 */
	private Hashtable webHolder = new Hashtable();
	/**
	 * The same table for the instance's life; the constructor seeds it and each build overwrites
	 * its two keys.
	 */
	private final Hashtable shortNameTime = new Hashtable();
	/**
	 * Action broadcast after a tab tap; an empty action is sent unless setTabChangeFilter was
	 * called.
	 */
	private String tabChangeFilter = "";
	/**
	 * When true, ad items give no view and are skipped.
	 */
	private boolean embeddedAdsDisabled = false;

	public PMCreateDynamicView() {
		shortNameTime.put("shortname", "");
		shortNameTime.put("time", String.valueOf(System.currentTimeMillis()));
	}

	/** With scroll, the built layout comes inside a ScrollView. */
	public View creatDynamicView(JSONObject layout, Context context, String url, boolean isDashboard, boolean scroll,
			String sectionID) {
		if (Looper.myLooper() == null) Looper.prepare(); // callers build in doInBackground; a WebView needs a Looper there
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		if (layout != null) {
			// Falls back to url, then to an empty string; e.g. no shortname and url "abc" gives
			// "abc".
			shortNameTime.put("shortname", layout.optString("shortname", url == null ? "" : url));
			// Stored as a string of millis; a layout without time gets the current time.
			shortNameTime.put("time", String.valueOf(layout.optLong("time", System.currentTimeMillis())));
			Vector boards = new Vector();
			addItems(root, layout.optJSONArray("items"), context, url, sectionID, boards);
			// One receiver for all boards of this build, those in the first tab included; none is
			// registered when there are no boards.
			if (!boards.isEmpty()) {
				PMScoreboardUpdateReceiver receiver = new PMScoreboardUpdateReceiver();
				receiver.setScoreboards(boards);
				receiver.setURL(url);
				context.registerReceiver(receiver, new IntentFilter("UpdateScoresTHN"));
			}
		}
		if (!scroll) return root;
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(root);
		return scrollView;
	}

	private void addItems(LinearLayout parent, JSONArray items, Context context, String url, String sectionID, Vector boards) {
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			View view = createItem(item, context, url, sectionID, boards);
			// Unknown types, and ads when disabled, give null and are dropped with no click
			// handler.
			if (view == null) continue;
			// An item without clickAction takes the default table style's; an empty result means
			// no handler.
			final String clickAction = item.optString("clickAction", PMConfig.getDefaultTableStyle().optString("clickAction"));
			if (clickAction.length() > 0) {
				final Context ctx = context;
				final String section = sectionID == null ? "" : sectionID;
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent page = new Intent(ctx, PMDynamicActivity.class);
						page.putExtra("sectionId", section);
						page.putExtra("dynamicJSON", clickAction);
						// Needed because ctx may be a non-activity context.
						page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(page);
					}
				});
			}
			parent.addView(view);
		}
	}

	private View createItem(JSONObject item, Context context, String url, String sectionID, Vector boards) {
		String type = item.optString("type");
		if (type.equals("html")) {
			LinearLayout holder = new LinearLayout(context);
			WebView placeholder = new WebView(context);
			// The placeholder renders the raw content at once, with no base URL.
			placeholder.loadDataWithBaseURL(null, item.optString("content"), "text/html", "utf-8", null);
			holder.addView(placeholder);
			Hashtable entry = new Hashtable();
			entry.put("content", item.optString("content"));
			entry.put("webview", placeholder);
			// The key is the count before insertion, so entries are numbered 0, 1, 2 from the last
			// reset.
			webHolder.put(String.valueOf(webHolder.size()), entry);
			return holder;
		} else if (type.equals("tabs")) {
			return createTabs(item.optJSONArray("tabs"), context, url, sectionID, boards);
		} else if (type.equals("scoreboard")) {
			RelativeLayout board = new RelativeLayout(context);
			Hashtable tag = new Hashtable();
			tag.put("dataKey", item.optString("dataKey"));
			board.setTag(tag);
			try {
				new PMCompactScoreboard().updateData(PMMobileReqRes.getFlexData(item.optString("dataKey"), context, url), board);
			} catch (Exception e) {
				PMLog.e("No data yet for scoreboard " + item.optString("dataKey"));
			}
			boards.add(board);
			return board;
		} else if (type.equals("ad") && !embeddedAdsDisabled) {
			// Missing or non-numeric IDs become 0; e.g. "12" gives 12, "news" or "-5" gives 0.
			Integer section = sectionID == null || !sectionID.matches("\\d+") ? Integer.valueOf(0) : Integer.valueOf(sectionID);
			// Always a top banner, with no offline fallback and not as a dashboard ad; the
			// location comes from the item.
			return new PMAdLayout(context, PMIDCollections.sqlCollection).createAd(true, false, context, item.optString("location"), section, false);
		}
		return null;
	}

	/** A row of tab buttons over the first tab's items; a tap builds that tab's items and broadcasts the tab change. */
	private View createTabs(final JSONArray tabs, final Context context, final String url, final String sectionID, final Vector boards) {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout buttons = new LinearLayout(context);
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		view.addView(buttons);
		view.addView(content);
		for (int i = 0; tabs != null && i < tabs.length(); i++) {
			final JSONObject tab = tabs.optJSONObject(i);
			Button button = new Button(context);
			button.setText(tab.optString("title"));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					content.removeAllViews();
					// Drops the entries of the earlier tab so the holder lists only the html items
					// built for this one.
					resetWebHolder();
					addItems(content, tab.optJSONArray("items"), context, url, sectionID, boards);
					// Sent after the new items are built, so a listener reading getWebHolder finds
					// the new tab's placeholders.
					context.sendBroadcast(new Intent(tabChangeFilter));
				}
			});
			buttons.addView(button);
		}
		// The first tab's items show at once, and their html entries stay in the web holder until
		// a tab is tapped.
		if (tabs != null && tabs.length() > 0) {
			addItems(content, tabs.optJSONObject(0).optJSONArray("items"), context, url, sectionID, boards);
		}
		return view;
	}

	public void resetWebHolder() {
		webHolder = new Hashtable();
	}

	/** Entries of {"content": html, "webview": placeholder}. */
	public Hashtable getWebHolder() {
		return webHolder;
	}

	/** The last built layout's "shortname" and "time" (a numeric string). */
	public Hashtable getShortNameTime() {
		return shortNameTime;
	}

	public void setTabChangeFilter(String filter) {
		tabChangeFilter = filter;
	}

	public void disableEmbeddedFlexAds(boolean disable) {
		embeddedAdsDisabled = disable;
	}
}
