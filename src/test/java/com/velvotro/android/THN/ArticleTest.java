/*
 * Drives the article screen end to end on Robolectric. Each test runs the base update against the
 * stub server, lets the dashboard build the article intent, starts the article with it and waits
 * for its loading to finish. Assertions read the HTML the page's WebView received, the stored
 * stub's _read and _bookmarked flags, menu results, toasts, dialogs and the newest analytics
 * event. Some tests publish extra models or pause the server, to cover bodies fetched on demand,
 * missing content and offline use.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.editorial.activities.PMArticleActivity;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticleTest extends AppTestBase {

	/** The article opened as the dashboard's openArticle opens it. */
	private ActivityController<PMArticleActivity> open(int articleId) throws Exception {
		// setup runs the lifecycle from create to resume; idle then waits for the background loads
		// the screen started.
		ActivityController<PMArticleActivity> article = Robolectric.buildActivity(PMArticleActivity.class, opening(articleId)).setup();
		idle();
		return article;
	}

	/** The intent of the dashboard's openArticle. */
	private Intent opening(int articleId) throws Exception {
		launched();
		assertTrue(baseUpdate());
		PMDashBoardActivity dashboard = Robolectric.buildActivity(PMDashBoardActivity.class).setup().get();
		idle();
		// Clearing the started activities makes the article intent the next one, so the
		// dashboard's own earlier starts are not read by mistake.
		shadowOf(app).clearNextStartedActivities();
		dashboard.openArticle(articleId, "14811", false);
		return shadowOf(app).getNextStartedActivity();
	}

	private String page(PMArticleActivity article) {
		// Only the last loadDataWithBaseURL counts, which is the finished page with its CSS and
		// ads.
		return shadowOf((WebView) article.findViewById(R.id.page_content)).getLastLoadDataWithBaseURL().data;
	}

	private Hashtable stub(String id) {
		// The query returns a list of one table keyed by the id, whose value is the stub's
		// property table.
		return (Hashtable) PMDataAccessService.instance(app, IDS).fetchEditorialModelsArray(
				app.getString(IDS.get("ARTICLE_STUB_BY_ID")), new String[] { id }, "").get(0).get(id);
	}

	@Test
	public void storedArticleIsShownWithCssAndAdsAndMarkedRead() throws Exception {
		PMArticleActivity article = open(501).get();
		String html = page(article);
		assertTrue(html.contains("<h1>Leafs edge Canadiens in overtime</h1>"));
		assertTrue(html.contains("<p>The Leafs beat the Canadiens 3-2 in overtime on a power play goal.</p>"));
		// The CSS arrives as a style element right after a comment's closing marker.
		assertTrue(html.contains("--><style>body{"));
		assertTrue(html.contains("Ad for tc.mobile.thn/articleview"));
		assertTrue(html, html.contains("imageStub_m_301.jpg"));
		// Showing the article marks it read in the database.
		assertEquals("1", stub("501").get("_read"));
	}

	@Test
	public void bodiesNotStoredAreFetchedOnDemandAndEveryPageShows() throws Exception {
		PMArticleActivity article = open(502).get();
		// The second entry of what FlexTest.shown returns must hold the second page's text.
		java.util.List<String> pages = FlexTest.shown(article.findViewById(R.id.page_layout));
		assertTrue(page(article).contains("Five sellers are set to shape the deadline"));
		assertTrue(pages.get(1).contains("The rest of the list"));
		// No dialog means the on-demand fetch of the bodies succeeded.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void longTextShowsWholeAndAnImageTheServerLacksIsNotKept() throws Exception {
		String euros = "€".repeat(1000); // 3 bytes each, so a 1024-byte read ends inside one
		// The image stub claims a medium image the server doesn't have, so the screen's download
		// of it must fail.
		stub.publish("<model name=\"editorial::articleStub\" id=\"597\" updateTime=\"1\" expireRelative=\"0\"><property key=\"title\" value=\"Prices\"/>"
				+ "<property key=\"totalPages\" value=\"1\"/><property key=\"sectionIDs\" value=\"14811\"/><property key=\"_bookmarked\" value=\"0\"/></model>"
				+ "<model name=\"editorial::articleBody\" id=\"697\" updateTime=\"1\" expireRelative=\"0\"><property key=\"articleStubID\" value=\"597\"/>"
				+ "<property key=\"pageNumber\" value=\"1\"/><property key=\"content\" value=\"articleBody_697.html\" type=\"HTML\"><![CDATA[<p>" + euros + "</p>]]></property></model>"
				+ "<model name=\"editorial::imageStub\" id=\"999\" updateTime=\"1\" expireRelative=\"0\"><property key=\"articleStubID\" value=\"597\"/>"
				+ "<property key=\"hasThumb\" value=\"0\"/><property key=\"hasMedium\" value=\"1\"/></model>");
		String html = page(open(597).get());
		// 1000 euro signs make 3000 bytes, and 1024 = 3 × 341 + 1. The first read therefore stops
		// one byte into the 342nd sign, and only joining bytes before decoding keeps the text
		// whole.
		assertTrue("the text arrives whole", html.contains("<p>" + euros + "</p>"));
		assertFalse("no empty image file stands in for the image", html.contains("imageStub_m_999.jpg"));
		// Beyond the page, no file of that name may remain in the app's files.
		assertFalse(new java.io.File(app.getFilesDir(), "imageStub_m_999.jpg").exists());
	}

	@Test
	public void articleTheServerDoesNotHaveShowsTheLoadError() throws Exception {
		stub.publish("<model name=\"editorial::articleStub\" id=\"599\" updateTime=\"1\" expireRelative=\"0\"><property key=\"title\" value=\"Gone\"/>"
				+ "<property key=\"totalPages\" value=\"1\"/><property key=\"sectionIDs\" value=\"14811\"/></model>");
		open(599);
		// An article with a stub but no body ends with the load error dialog and stays unread.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", stub("599").get("_read"));
	}

	@Test
	public void bookmarkAndRemoveTheBookmark() throws Exception {
		PMArticleActivity article = open(501).get();
		RoboMenu menu = new RoboMenu(article);
		article.onCreateOptionsMenu(menu);
		// The bookmark item is found by its menu id; its title shows the action it will take.
		MenuItem bookmark = menu.findItem(10006);
		assertEquals("Bookmark", bookmark.getTitle().toString());

		// Selecting it stores the flag, flips the title, shows a toast, sets RESULT_OK for the
		// caller and logs an add event.
		assertTrue(article.onOptionsItemSelected(bookmark));
		assertEquals("1", stub("501").get("_bookmarked"));
		assertEquals("Remove bookmark", bookmark.getTitle().toString());
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(article).getResultCode());
		assertEquals("add", lastEvent().getString("action"));
		assertEquals("articleInteraction", lastEvent().getString("event"));

		// A second selection undoes each of these.
		article.onOptionsItemSelected(bookmark);
		assertEquals("0", stub("501").get("_bookmarked"));
		assertEquals("Bookmark", bookmark.getTitle().toString());
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		assertEquals("remove", lastEvent().getString("action"));
	}

	@Test
	public void offlineArticleWithoutItsBodiesShowsTheLoadErrorAndSendsNothing() throws Exception {
		Intent opening = opening(502);
		// Pausing after the intent is built keeps the base data stored, but lets no body of 502
		// arrive.
		stub.pause();
		PMArticleActivity article = Robolectric.buildActivity(PMArticleActivity.class, opening).setup().get();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		RoboMenu menu = new RoboMenu(article);
		article.onCreateOptionsMenu(menu);
		// Send still reports handled, but with nothing loaded it starts no activity.
		assertTrue(article.onOptionsItemSelected(menu.findItem(10004)));
		assertNull("nothing loaded, nothing to send", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void sendToFriendMailsTheTitleAndLink() throws Exception {
		PMArticleActivity article = open(501).get();
		RoboMenu menu = new RoboMenu(article);
		article.onCreateOptionsMenu(menu);
		article.onOptionsItemSelected(menu.findItem(10004));
		// The article is shared through a chooser wrapping the mail intent.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("THN -- Leafs edge Canadiens in overtime", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Leafs edge Canadiens in overtime"));
		assertEquals("send", lastEvent().getString("action"));
		assertEquals("appInteraction", lastEvent().getString("event"));
	}

	@Test
	public void leavingTheArticleRecordsItsPageView() throws Exception {
		// Pausing and stopping records a pageView; here the time spent is recorded as 0.
		open(501).pause().stop();
		JSONObject view = lastEvent();
		assertEquals("pageView", view.getString("event"));
		assertEquals("501", view.getString("articleStubID"));
		assertEquals("1", view.getString("totalPages"));
		assertEquals("0", view.getString("timeSpent"));
	}

	@Test
	public void splashAdShowsTheDartAdForTheSplashSiteOrTheOfflineAd() throws Exception {
		launched();
		assertTrue(baseUpdate());
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Section 99 maps to the splash site, so the online ad names it.
		LinearLayout ad = new PMAdLayout(screen, IDS).createAd(true, true, screen, "StaticTopAd", 99, false);
		idle();
		assertTrue(LauncherTest.texts(ad).contains("Ad for tc.mobile.thn/splash"));
		// With the server paused, the same call falls back to the offline ad text.
		stub.pause();
		LinearLayout offline = new PMAdLayout(screen, IDS).createAd(true, true, screen, "StaticTopAd", 99, false);
		idle();
		assertEquals("[THN: scores and news all day]", LauncherTest.texts(offline).toString());
	}
}
