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
		launched();
		Intent intent = new Intent(app, PMDynamicActivity.class).putExtra("sectionId", "14802").putExtra("dynamicJSON", key);
		ActivityController<PMDynamicActivity> page = Robolectric.buildActivity(PMDynamicActivity.class, intent).setup();
		idle();
		return page;
	}

	/** The html shown in the page's WebViews and the texts of its other views. */
	static List<String> shown(View view) {
		List<String> shown = new ArrayList<String>();
		if (view instanceof WebView) {
			if (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) shown.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.addAll(shown(((ViewGroup) view).getChildAt(i)));
		} else {
			shown.addAll(LauncherTest.texts(view));
		}
		return shown;
	}

	private static Button button(View view, String title) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(title)) return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	private static boolean contains(List<String> shown, String text) {
		return shown.stream().anyMatch(s -> s.contains(text));
	}

	@Test
	public void pageShowsTheFlexLayoutOrTheLoadError() {
		PMDynamicActivity page = page("game_9001_page").get();
		List<String> shown = shown(page.findViewById(R.id.content_layout));
		assertTrue(shown.toString(), shown.contains("MTL 2 @ TOR 3 · Final OT"));
		assertTrue(contains(shown, "<p>Recap: TOR wins in OT.</p>"));
		assertTrue(contains(shown, "--><style>body{"));
		assertFalse(contains(shown, "Box score: shots"));
		assertNull(ShadowDialog.getLatestDialog());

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
		stub.putFlex("game_9001_page", "{\"version\":\"7\",\"layout\":{},\"data\":{\"game_9001\":"
				+ "{\"away\":\"MTL\",\"awayScore\":\"2\",\"home\":\"TOR\",\"homeScore\":\"4\",\"status\":\"Final\"}}}");
		PMMobileReqRes.refreshFlex("game_9001_page", app, null, "7");
		idle();
		assertTrue(shown(page.findViewById(R.id.content_layout)).contains("MTL 2 @ TOR 4 · Final"));

		stub.putFlex("game_9001_page", "{\"version\":\"8\",\"layout\":{\"shortname\":\"game_9001\",\"items\":"
				+ "[{\"type\":\"html\",\"content\":\"<p>Three stars</p>\"}]},\"data\":{}}");
		PMMobileReqRes.refreshFlex("game_9001_page", app, null, "7");
		page.sendBroadcast(new Intent("UpdateDynamicLayoutTHN"));
		idle();
		List<String> shown = shown(page.findViewById(R.id.content_layout));
		assertFalse(shown.toString(), shown.contains("MTL 2 @ TOR 4 · Final"));
		assertTrue(contains(shown, "<p>Three stars</p>"));
	}

	@Test
	public void leavingThePageRecordsItsPageView() throws Exception {
		page("game_9001_page").pause().stop().destroy();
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
		rows.add((java.util.Hashtable) list.getAdapter().getItem(9));
		LinearLayout linear = (LinearLayout) new PMEditorialListAdapter(dashboard, R.layout.article_row, rows).getView(0, null, list);
		assertTrue(linear.getChildAt(0) instanceof ProgressBar);
		assertEquals("Loading game data ...", LauncherTest.texts(linear).get(0));
		idle();
		assertTrue(contains(shown(linear), "Atlantic: TOR 62"));

		View scores = list.getAdapter().getView(8, null, list);
		assertNotNull("protected and inactive: the alternate key", PMMobileReqRes.getFlexLayoutVersion("scores_preview"));
		assertNull(PMMobileReqRes.getFlexLayoutVersion("scores"));
		assertTrue(scores instanceof LinearLayout);

		app.getSharedPreferences("THNPreferences", 0).edit().putString("active_14802", "1").commit();
		shadowOf(dashboard).clickMenuItem(10001);
		idle();
		list.getAdapter().getView(8, null, list);
		assertEquals("4", PMMobileReqRes.getFlexLayoutVersion("scores"));
	}
}
