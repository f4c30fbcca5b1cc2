/*
 * Covers start-up: PMLauncherActivity on a fresh install and on an initialized app,
 * PMAppActivationActivity with its carrier check, the dashboard's content list and its refresh,
 * and the alarms scheduled at boot. Tests seed THNPreferences through prefs() before building an
 * activity. They then read the outcome from the preferences, the started-activity intents, the
 * scheduled alarms and the view texts. texts() is shared with FlexTest and flattens a view tree
 * into its TextView strings.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.THN.activities.PMAppActivationActivity;
import com.velvotro.android.THN.activities.PMLauncherActivity;
import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.THN.tools.PMVideoPlayer;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.editorial.activities.PMArticleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LauncherTest extends AppTestBase {

	private SharedPreferences prefs() {
		return app.getSharedPreferences("THNPreferences", 0);
	}

	/** Every text of the view tree. */
	static List<String> texts(View view) {
		// A parent's text comes before its children's and the walk is depth-first, so get(0) picks
		// the topmost text of a row.
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void freshInstallGoesToActivationWhichTheCarrierRefuses() {
		// Without the 1.1 key that the splash test writes, the stored values are expected to be
		// wiped. leftover and appInitialized both go, so the launcher finishes and heads for
		// activation.
		prefs().edit().putString("leftover", "old").putBoolean("appInitialized", true).commit();
		PMLauncherActivity launcher = Robolectric.buildActivity(PMLauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		assertNull(prefs().getString("leftover", null));
		assertNotNull(prefs().getString("userAgent", null));
		// appOpen must be the first event recorded after the wipe.
		assertEquals("appOpen", PMAnalyticsStore.instance().getEvents().get(0).optString("event"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PMAppActivationActivity.class.getName(), next.getComponent().getClassName());

		PMAppActivationActivity activation = Robolectric.buildActivity(PMAppActivationActivity.class, next).setup().get();
		// Activation puts a WebView as the first child of the content view and loads the carrier
		// check into it. The refusal then leaves appInitialized false and starts nothing further.
		WebView page = (WebView) ((ViewGroup) activation.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://config.carrier-auth.example/verify", shadowOf(page).getLastLoadedUrl());
		assertFalse(prefs().getBoolean("appInitialized", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void activationOnWifiAsksForTheCarrierNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi as the active network, activation asks for the carrier network in a dialog.
		// Dismissing that dialog finishes the activity without initializing the app.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PMAppActivationActivity activation = Robolectric.buildActivity(PMAppActivationActivity.class).setup().get();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("For first time use"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		assertTrue(activation.isFinishing());
		assertFalse(prefs().getBoolean("appInitialized", false));
	}

	@Test
	public void initializedAppShowsSplashThenDashboard() {
		// appInitialized together with the int 2 under 1.1 makes the launcher keep the preferences
		// and show the splash.
		prefs().edit().putInt("1.1", 2).putBoolean("appInitialized", true).commit();
		PMLauncherActivity launcher = Robolectric.buildActivity(PMLauncherActivity.class).setup().get();
		idle();
		LinearLayout ad = (LinearLayout) ((LinearLayout) launcher.findViewById(R.id.splash_ad)).getChildAt(0);
		assertTrue(texts(ad).contains("Ad for tc.mobile.thn/splash"));
		assertFalse(launcher.isFinishing());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The dashboard is not started at once: an alarm carries StartDashboardTHN. Sending its
		// saved intent by hand starts the dashboard and finishes the launcher.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals("StartDashboardTHN", shadowOf(alarm.operation).getSavedIntent().getAction());
		launcher.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		idle();
		assertEquals(PMDashBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// A launcher taken through destroy must have dropped its StartDashboardTHN receiver, so a
		// later broadcast starts no dashboard.
		Robolectric.buildActivity(PMLauncherActivity.class).setup().pause().stop().destroy();
		app.sendBroadcast(new Intent("StartDashboardTHN"));
		idle();
		assertNull("backing out of the splash starts no dashboard", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dashboardListsTheStoredContentAndTheFlexRows() throws Exception {
		assertTrue(baseUpdate());
		// Marking article 502 as _read is expected to give row 4 the grey title colour, while row
		// 3, article 501, stays black.
		com.velvotro.android.client.dataaccess.PMDataAccess.instance(app, IDS).updateEditorialModel(502, "editorial::articleStub", "_read", "1");
		PMDashBoardActivity dashboard = Robolectric.buildActivity(PMDashBoardActivity.class).setup().get();
		idle();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		List<String> rows = new ArrayList<String>();
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			views.add(row);
			// A row whose getView returns null is written as -, so the indexes stay aligned with
			// the adapter.
			rows.add(row == null ? "-" : String.join("|", texts(row)));
		}
		// Expected rows: 1 is the section header, 2 is Headlines with its update time, 3 and 4 are
		// articles, 6 is a video, 7 is Scores and 9 is a flex row still loading, for 11 rows in
		// all.
		assertTrue(rows.toString(), rows.get(1).equals("Today on THN"));
		assertTrue(rows.get(2).startsWith("Headlines|Updated"));
		assertTrue(rows.get(3).startsWith("Leafs edge Canadiens in overtime|A late power play goal"));
		assertEquals(android.graphics.Color.BLACK, ((TextView) views.get(3).findViewById(R.id.article_title)).getCurrentTextColor());
		assertEquals(android.graphics.Color.rgb(114, 114, 114), ((TextView) views.get(4).findViewById(R.id.article_title)).getCurrentTextColor());
		assertEquals("Highlights: Leafs vs Canadiens", texts(views.get(6)).get(0));
		assertEquals("Scores", rows.get(7));
		assertEquals("Loading game data ...", texts(views.get(9)).get(0));
		assertEquals(11, rows.size());

		// the article thumb comes through blockQ and PMImageDownloadReceiver
		ImageView thumb = (ImageView) views.get(3).findViewById(R.id.article_thumb);
		// The thumb starts with the placeholder drawable and is awaited until a downloaded image
		// replaces it.
		waitFor(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.image_placeholder);
		assertNotEquals(R.drawable.image_placeholder, shadowOf(thumb.getDrawable()).getCreatedFromResId());

		// A click on an article row starts PMArticleActivity with that row's id, and a click on a
		// video row starts PMVideoPlayer with the stored low-quality URL.
		views.get(3).performClick();
		Intent article = shadowOf(app).getNextStartedActivity();
		assertEquals(PMArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(501, article.getIntExtra("articleId", 0));

		views.get(6).performClick();
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(PMVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://apps.publisher.example/video/701_low.mp4", video.getStringExtra("videoURL"));
	}

	@Test
	public void dashboardRefreshPicksUpNewContent() throws Exception {
		PMDashBoardActivity dashboard = Robolectric.buildActivity(PMDashBoardActivity.class).setup().get();
		idle();
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		int before = list.getAdapter().getCount();
		// A new article stub and a priority 0 entry in section 14811 are published. After the menu
		// refresh the list has one more row, and the new title sits at row 3, ahead of the older
		// articles.
		stub.publish("<model name=\"editorial::articleStub\" id=\"510\" updateTime=\"1765900000\" expireRelative=\"0\"><property key=\"title\" value=\"Breaking: new coach\"/>"
				+ "<property key=\"publishTime\" value=\"1765900000\"/><property key=\"sectionIDs\" value=\"14811\"/><property key=\"totalPages\" value=\"1\"/></model>"
				+ "<model name=\"editorial::contentPriority\" id=\"810\" updateTime=\"1765900000\" expireRelative=\"0\"><property key=\"sectionID\" value=\"14811\"/>"
				+ "<property key=\"modelType\" value=\"editorial::articleStub\"/><property key=\"modelID\" value=\"510\"/><property key=\"priority\" value=\"0\"/></model>");
		shadowOf(dashboard).clickMenuItem(10001);
		idle();
		assertEquals(before + 1, list.getAdapter().getCount());
		assertEquals("Breaking: new coach", texts(list.getAdapter().getView(3, null, list)).get(0));
	}

	@Test
	public void bootSchedulesTheBackgroundAlarms() {
		// The boot broadcast alone must schedule all five background alarms. containsAll still
		// lets other alarms be present.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> actions = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("DynamicLayoutAlarmTHN", "DynamicExpirationTHN",
				"RefreshEditorialTHN", "SendAnalyticsTHN", "DeleteExpiredTHN")));
	}
}
