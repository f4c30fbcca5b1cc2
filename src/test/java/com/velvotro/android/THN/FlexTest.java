/*
 * Exercises flex pages, which are built from a stored layout and data set. It covers
 * PMDynamicActivity opened by key, its tab buttons, updates through refreshFlex and the
 * UpdateDynamicLayoutTHN broadcast, receiver clean-up on destroy, and flex rows inside the
 * dashboard list. opened() sets a page up without idling and page() idles afterwards, so one test
 * can start two pages before either finishes loading. shown() flattens a view tree into the html
 * last loaded into each WebView plus the texts of the other views, and contains() matches
 * substrings in that list.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.THN.activities.core.PMDynamicActivity;
import com.velvotro.android.THN.activities.core.adapters.PMEditorialListAdapter;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FlexTest extends AppTestBase {

	private ActivityController<PMDynamicActivity> page(String key) {
		ActivityController<PMDynamicActivity> page = opened(key);
		idle();
		return page;
	}

	/**
	 * The page gets section 14802 and the flex key as extras. It is only set up, not idled, so its
	 * loading may still be pending when it is returned.
	 */
	private ActivityController<PMDynamicActivity> opened(String key) {
		launched();
		Intent intent = new Intent(app, PMDynamicActivity.class).putExtra("sectionId", "14802").putExtra("dynamicJSON", key);
		return Robolectric.buildActivity(PMDynamicActivity.class, intent).setup();
	}

	/** The html shown in the page's WebViews and the texts of its other views. */
	static List<String> shown(View view) {
		List<String> shown = new ArrayList<String>();
		if (view instanceof WebView) {
			// Only data loaded with a base URL is collected, so a WebView never loaded that way
			// adds nothing.
			if (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) shown.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof ViewGroup) {
			// Groups are walked child by child in order. Leaves go to LauncherTest.texts, which
			// gives a TextView's text or nothing.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.addAll(shown(((ViewGroup) view).getChildAt(i)));
		} else {
			shown.addAll(LauncherTest.texts(view));
		}
		return shown;
	}

	private static Button button(View view, String title) {
		// The search is depth-first and returns the first button whose text equals the title, or
		// null when none does.
		if (view instanceof Button && ((Button) view).getText().toString().equals(title)) return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	private static boolean contains(List<String> shown, String text) {
		// A substring match is used because the page html wraps the content, for example with the
		// style block.
		return shown.stream().anyMatch(s -> s.contains(text));
	}

	@Test
	public void pageShowsTheFlexLayoutOrTheLoadError() {
		PMDynamicActivity page = page("game_9001_page").get();
		List<String> shown = shown(page.findViewById(R.id.content_layout));
		// The scoreboard line is built from the game data. Only the first tab's html shows, with
		// the style block, and the unselected Box score tab's content is absent.
		assertTrue(shown.toString(), shown.contains("MTL 2 @ TOR 3 · Final OT"));
		assertTrue(contains(shown, "<p>Recap: TOR wins in OT.</p>"));
		assertTrue(contains(shown, "--><style>body{"));
		assertFalse(contains(shown, "Box score: shots"));
		assertNull(ShadowDialog.getLatestDialog());

		// An unknown key yields no layout, and the page shows an error dialog instead.
		page("no_such_page");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tappingATabShowsItsContent() {
		PMDynamicActivity page = page("game_9001_page").get();
		button(page.findViewById(R.id.content_layout), "Box score").performClick();
		idle();
		List<String> shown = shown(page.findViewById(R.id.content_layout));
		assertTrue(shown.toString(), contains(shown, "<p>Box score: shots 31-28.</p>"));
		assertFalse(contains(shown, "Recap: TOR wins"));
	}

	@Test
	public void newFlexDataUpdatesScoreboardsAndANewLayoutRebuildsThePage() throws Exception {
		PMDynamicActivity page = page("game_9001_page").get();
		// Version 7 brings new data with an empty layout. A refresh at the current version 7
		// changes only the score, and the scoreboard updates in place to TOR 4.
		stub.putFlex("game_9001_page", "{\"version\":\"7\",\"layout\":{},\"data\":{\"game_9001\":"
				+ "{\"away\":\"MTL\",\"awayScore\":\"2\",\"home\":\"TOR\",\"homeScore\":\"4\",\"status\":\"Final\"}}}");
		PMMobileReqRes.refreshFlex("game_9001_page", app, null, "7");
		idle();
		assertTrue(shown(page.findViewById(R.id.content_layout)).contains("MTL 2 @ TOR 4 · Final"));

		// Version 8 carries a new layout. refreshFlex stores it, and the broadcast makes the page
		// rebuild, so the old scoreboard goes and the single html item shows.
		stub.putFlex("game_9001_page", "{\"version\":\"8\",\"layout\":{\"shortname\":\"game_9001\",\"items\":"
				+ "[{\"type\":\"html\",\"content\":\"<p>Three stars</p>\"}]},\"data\":{}}");
		PMMobileReqRes.refreshFlex("game_9001_page", app, null, "7");
		page.sendBroadcast(new Intent("UpdateDynamicLayoutTHN"));
		idle();
		List<String> shown = shown(page.findViewById(R.id.content_layout));
		assertFalse(shown.toString(), shown.contains("MTL 2 @ TOR 4 · Final"));
		assertTrue(contains(shown, "<p>Three stars</p>"));

		// The expiration version is raised to 9, past the stored 8, while the stub is paused so no
		// newer layout can be fetched. The page must keep its version 8 content.
		com.velvotro.android.client.dataaccess.PMDataAccess.instance(app, IDS).dynamicSetExpirationVersion("9");
		stub.pause();
		page.sendBroadcast(new Intent("UpdateDynamicLayoutTHN"));
		idle();
		assertTrue("a layout that cannot be fetched leaves the page as it is", contains(shown(page.findViewById(R.id.content_layout)), "<p>Three stars</p>"));
	}

	@Test
	public void twoPagesOpenedTogetherKeepTheirOwnLayoutsAndTabs() {
		// Both pages are set up before one shared idle, so their loads overlap, yet each must show
		// only its own layout.
		PMDynamicActivity game = opened("game_9001_page").get();
		PMDynamicActivity scores = opened("scores").get();
		idle();
		assertTrue(contains(shown(game.findViewById(R.id.content_layout)), "Recap: TOR wins"));
		assertFalse(contains(shown(game.findViewById(R.id.content_layout)), "<h2>Tonight</h2>"));
		assertTrue(contains(shown(scores.findViewById(R.id.content_layout)), "<h2>Tonight</h2>"));

		button(game.findViewById(R.id.content_layout), "Box score").performClick();
		idle();
		// After the tab click, the box score html must carry the style block, which is added by
		// the tab receiver of that page.
		assertTrue("styled by its own tab receiver", shown(game.findViewById(R.id.content_layout)).stream()
				.anyMatch(s -> s.contains("Box score: shots") && s.contains("--><style>body{")));
	}

	@Test
	public void leavingThePageRecordsItsPageViewAndReleasesItsReceivers() throws Exception {
		// Taking the page through destroy must unregister its layout-update and tab receivers. It
		// must also record a pageView with the shortname, the key as url, and the stub's time.
		page("game_9001_page").pause().stop().destroy();
		assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof PMDynamicActivity.PMFlexLayoutUpdateReceiver
				|| w.broadcastReceiver instanceof com.velvotro.android.THN.receivers.PMTabChangeReceiver));
		JSONObject view = lastEvent();
		assertEquals("pageView", view.getString("event"));
		assertEquals("game_9001", view.getString("shortname"));
		assertEquals("game_9001_page", view.getString("url"));
		assertEquals("1765800000", view.getString("time"));
	}

	@Test
	public void dashboardFlexRowsBuildTheirViews() throws Exception {
		launched();
		PMDashBoardActivity dashboard = Robolectric.buildActivity(PMDashBoardActivity.class).setup().get();
		idle();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		ArrayList<java.util.Hashtable> rows = new ArrayList<java.util.Hashtable>();
		// Row 9 of the dashboard list is a flex row. A fresh adapter over only that row first
		// shows a ProgressBar and loading text, and the standings html shows after idle().
		rows.add((java.util.Hashtable) list.getAdapter().getItem(9));
		LinearLayout linear = (LinearLayout) new PMEditorialListAdapter(dashboard, R.layout.article_row, rows).getView(0, null, list);
		assertTrue(linear.getChildAt(0) instanceof ProgressBar);
		assertEquals("Loading game data ...", LauncherTest.texts(linear).get(0));
		idle();
		assertTrue(contains(shown(linear), "Atlantic: TOR 62"));

		// Row 8 is protected and inactive. Building it fetches a layout version only for the
		// scores_preview key, and none for scores.
		View scores = list.getAdapter().getView(8, null, list);
		assertNotNull("protected and inactive: the alternate key", PMMobileReqRes.getFlexLayoutVersion("scores_preview"));
		assertNull(PMMobileReqRes.getFlexLayoutVersion("scores"));
		assertTrue(scores instanceof LinearLayout);

		// Once active_14802 is 1 and the list is refreshed, building row 8 fetches the full scores
		// layout at version 4.
		app.getSharedPreferences("THNPreferences", 0).edit().putString("active_14802", "1").commit();
		shadowOf(dashboard).clickMenuItem(10001);
		idle();
		list.getAdapter().getView(8, null, list);
		assertEquals("4", PMMobileReqRes.getFlexLayoutVersion("scores"));

		// Two hand-built dynamic rows are followed by a bottom ad row.
		rows.clear();
		for (String key : new String[] { "scores", "game_9001_page" }) {
			java.util.Hashtable row = new java.util.Hashtable();
			row.put("type", "dynamic");
			row.put("viewAccessKey", key);
			row.put("protected", "0");
			row.put("active", "0");
			rows.add(row);
		}
		java.util.Hashtable bottomAd = new java.util.Hashtable();
		bottomAd.put("type", "dynamicAd");
		bottomAd.put("pmLocation", "BOTTOM");
		rows.add(bottomAd);
		PMEditorialListAdapter flexRows = new PMEditorialListAdapter(dashboard, R.layout.article_row, rows);
		// Row 0's view is passed in as convertView for row 1. The recycled view must show row 1's
		// page and not keep row 0's.
		View recycled = flexRows.getView(1, flexRows.getView(0, null, list), list);
		assertTrue("a recycled row shows its own page", contains(shown(recycled), "Recap: TOR wins"));
		// The dynamicAd row needs no flex key and must still produce a view.
		assertNotNull(flexRows.getView(2, null, list));
	}
}
