/*
 * Calls PMMobileReqRes directly against the stub server. It covers sync points for editorial, core
 * and finance, market search, image and ad requests, flex layout and data storage, the dynamic
 * update receiver, and the debug mail post. Sync requests are checked by parsing the JSON after
 * request= in the stub's last recorded body. Stored results are read back through
 * PMDataAccessService. Most tests call PMMobileReqRes.instance(app, IDS) before the static calls,
 * and stub.pause() turns a call into its no-answer case.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends AppTestBase {

	private List<NameValuePair> pairs(String... keyValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Arguments alternate key and value, so pairs("id", "301", "size", "thumb") gives two
		// pairs.
		for (int i = 0; i < keyValues.length; i += 2) pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		return pairs;
	}

	@Test
	public void onDemandArticleBodiesArriveForTheAskedArticle() throws Exception {
		assertTrue(baseUpdate());
		String query = app.getString(IDS.get("SYNC_POINT_FLAT"));
		// The on-demand sync sends sp 21, the stub's last time as ls, and the asked stub id 502 as
		// dt.
		assertTrue(PMMobileReqRes.instance(app, IDS).runSyncPoint("editorial", "fullArticleBodies", "onDemand", "502", app, query, IDS));
		JSONObject sent = new JSONObject(stub.lastRequest("/mobilesync/editorial").substring("request=".length()));
		assertEquals("21", sent.getString("sp"));
		assertEquals("1765800000", sent.getString("ls"));
		assertEquals("502", sent.getString("dt"));
		ArrayList<Hashtable> bodies = PMDataAccessService.instance(app, IDS).fetchEditorialModelsArray(
				app.getString(IDS.get("ARTICLE_BODY_BY_STUBID")), new String[] { "502" }, "");
		// Article 502 comes back as two body pages. Page 5021's content is its html file name.
		assertEquals(2, bodies.size());
		assertEquals("articleBody_5021.html", ((Hashtable) bodies.get(0).get("5021")).get("content"));
		stub.pause();
		// A paused stub gives no answer, and runSyncPoint then reports false.
		assertFalse("no answer is a failed sync", PMMobileReqRes.instance(app, IDS).runSyncPoint("editorial", "fullArticleBodies", "onDemand", "503", app, query, IDS));
	}

	@Test
	public void textSplitAcrossReadsArrivesWhole() throws Exception {
		String euros = "€".repeat(4000); // 3 bytes each, so some read ends inside one
		// The 4000-character title is 12000 bytes of UTF-8, enough to cross several reads. equals
		// confirms that no character was cut at a read boundary.
		stub.publish("<model name=\"editorial::articleStub\" id=\"598\" updateTime=\"1\" expireRelative=\"0\"><property key=\"title\" value=\"" + euros + "\"/></model>");
		assertTrue(baseUpdate());
		ArrayList<Hashtable> stubs = PMDataAccessService.instance(app, IDS).fetchEditorialModelsArray(
				app.getString(IDS.get("ARTICLE_STUB_BY_ID")), new String[] { "598" }, "");
		assertTrue("the text arrives whole", euros.equals(((Hashtable) stubs.get(0).get("598")).get("title")));
	}

	@Test
	public void baseAndFinanceSyncsSendSectionTimesAndSymbols() throws Exception {
		assertTrue(baseUpdate());
		// The second update sends the section times learned from the first. Section 14811 reports
		// ut, and 14850, which holds the finance symbols, is left out.
		assertTrue(baseUpdate());
		JSONObject sections = new JSONObject(stub.lastRequest("/mobilesync/core").substring("request=".length())).getJSONObject("dt");
		assertEquals("1765800000", sections.getJSONObject("14811").getString("ut"));
		assertFalse("only editorial sections", sections.has("14850"));
		// The returned result is closed straight away, since only the request the stub recorded
		// matters here.
		PMMobileReqRes.mobileSync(app, "finance", "financialUpdate", "background", null, com.velvotro.android.client.dataaccess.PMDataAccess.instance(app, IDS),
				null, app.getString(IDS.get("SYNC_POINT_FLAT")), IDS).close();
		JSONObject finance = new JSONObject(stub.lastRequest("/mobilesync/finance").substring("request=".length()));
		assertEquals("22", finance.getString("sp"));
		// The symbols are sent as exchange:symbol joined by commas and URL-encoded, so
		// TSX:RY,NYSE:IBM becomes TSX%3ARY%2CNYSE%3AIBM.
		assertEquals("TSX%3ARY%2CNYSE%3AIBM", finance.getJSONObject("dt").getJSONObject("14850").getString("sy"));
	}

	@Test
	public void marketSearchReturnsMatchingStocksOrNone() throws Exception {
		PMMobileReqRes.instance(app, IDS);
		// bank matches two stocks in the stub's order. A term with no match returns null, not an
		// empty list.
		ArrayList<Hashtable> found = PMMobileReqRes.mobileReq(pairs("searchTerm", "bank"), "finance", "marketSearch", null);
		assertEquals(2, found.size());
		assertEquals("RY", found.get(0).get("symbol"));
		assertEquals("Toronto-Dominion Bank", found.get(1).get("companyName"));
		assertNull(PMMobileReqRes.mobileReq(pairs("searchTerm", "zzz"), "finance", "marketSearch", null));
	}

	@Test
	public void imageRequestReturnsTheImageOrNull() throws Exception {
		PMMobileReqRes.instance(app, IDS);
		InputStream image = PMMobileReqRes.mobileImageReq(pairs("id", "301", "size", "thumb"), "editorial", "image", null);
		// The stream's bytes are compared at two fixed offsets. An unknown image id gives null
		// instead of a stream.
		byte[] png = image.readAllBytes();
		assertEquals('P', png[1]);
		assertEquals(48, png[19]);
		assertNull(PMMobileReqRes.mobileImageReq(pairs("id", "999", "size", "thumb"), "editorial", "image", null));
	}

	@Test
	public void flexLayoutAndDataAreStoredThenServedFromTheDatabase() throws Exception {
		PMMobileReqRes.instance(app, IDS);
		// Fetching the layout broadcasts UpdateScoresTHN and records version 4.
		JSONObject layout = PMMobileReqRes.getFlexLayout("scores", app, null);
		assertEquals("scores", layout.getString("shortname"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UpdateScoresTHN".equals(i.getAction())));
		assertEquals("4", PMMobileReqRes.getFlexLayoutVersion("scores"));
		assertEquals("Final OT", PMMobileReqRes.getFlexData("game_9001", app, "scores").getString("status"));
		// After clearDynamicStack empties the in-memory copy, the same game data must still come
		// back, now read from the database.
		PMMobileReqRes.clearDynamicStack();
		assertEquals("3", PMMobileReqRes.getFlexData("game_9001", app, "scores").getString("homeScore"));

		// The layout changes while the version stays 4. The refresh therefore reports only
		// didScoresUpdate: the layout keeps shortname scores, while the data takes homeScore 4.
		stub.putFlex("scores", "{\"version\":\"4\",\"layout\":{\"shortname\":\"changed\"},\"data\":{\"game_9001\":{\"homeScore\":\"4\"}}}");
		Hashtable updated = PMMobileReqRes.refreshFlex("scores", app, null, "4");
		assertFalse(updated.containsKey("didLayoutUpdate"));
		assertTrue(updated.containsKey("didScoresUpdate"));
		assertEquals("scores", PMMobileReqRes.getFlexLayout("scores", app, null).getString("shortname"));
		assertEquals("4", PMMobileReqRes.getFlexData("game_9001", app, "scores").getString("homeScore"));
		assertNull(PMMobileReqRes.requestFlex("no_such_page", app, null, "0"));
		// A parameter with a space and & must be encoded, or the request would fail to return the
		// scores update.
		assertTrue("parameters are encoded", PMMobileReqRes.requestFlex("scores", app, "sub 1&x", "4").containsKey("didScoresUpdate"));
	}

	@Test
	public void dynamicUpdateReceiverRefreshesItsKey() throws Exception {
		PMMobileReqRes.instance(app, IDS);
		PMMobileReqRes.getFlexLayout("scores", app, null);
		// The first DynamicUpdatenTHN finds the same version and sends nothing. Once version 5 is
		// published, the same broadcast stores the new layout and sends UpdateDynamicLayoutTHN.
		PMMobileReqRes.registerDynamicUpdateReceiver(app);
		app.sendBroadcast(new Intent("DynamicUpdatenTHN").putExtra("key", "scores"));
		idle();
		assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UpdateDynamicLayoutTHN".equals(i.getAction())));
		stub.putFlex("scores", "{\"version\":\"5\",\"layout\":{\"shortname\":\"scores v5\"},\"data\":{}}");
		app.sendBroadcast(new Intent("DynamicUpdatenTHN").putExtra("key", "scores"));
		idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UpdateDynamicLayoutTHN".equals(i.getAction())));
		assertEquals("scores v5", PMMobileReqRes.getFlexLayout("scores", app, null).getString("shortname"));
	}

	@Test
	public void adsAndImagesFromTheAdServers() throws Exception {
		PMMobileReqRes.instance(app, IDS);
		assertTrue(PMStringHelper.inputStreamToString(PMMobileReqRes.mobileAds("StaticTopAd", app)).contains("location=\"StaticTopAd\""));
		assertEquals("Ad: list", PMMobileReqRes.mobileReqAd(pairs("mcc", "302"), "list").get(0).get("text"));
		// The user agent is set before the ad server calls.
		com.velvotro.android.config.PMConfig.instance(app).setUserAgent("THN test");
		// Section 14801 with true resolves to the home ad, and section 0 with false to the default
		// ad. The image named by the ad must download with more than 20 bytes.
		Hashtable ad = PMMobileReqRes.mobileDartAd("14801", true);
		assertEquals("Ad for tc.mobile.thn/home", ad.get("text"));
		assertEquals("Ad for tc.mobile.THN", PMMobileReqRes.mobileDartAd("0", false).get("text"));
		assertTrue(PMMobileReqRes.dynamicImageGet((String) ad.get("image")).readAllBytes().length > 20);
	}

	@Test
	public void debugMailIsPostedOrFailsWithoutServer() throws Exception {
		// The mail post must reach the stub with log and address fields. With the stub paused,
		// sendDebugEmail returns false.
		assertTrue(PMMobileReqRes.sendDebugEmail("dev@example.org", "log text", "log.txt", "tester"));
		assertEquals(Arrays.asList("log text", "dev@example.org"),
				Arrays.asList(stub.mails().get(0).get("log"), stub.mails().get(0).get("address")));
		stub.pause();
		assertFalse(PMMobileReqRes.sendDebugEmail("dev@example.org", "log text", "log.txt", "tester"));
	}
}
