/*
 * Tests the storage layer below the screens. It covers the base update filling the model,
 * editorial and finance databases, and SAX parsing of model XML into notifications, files and
 * rows. It also covers property updates and expiry, dynamic layout and data models, the debug
 * log's save and reload, and config values from telephony and section targeting. Most tests read
 * results back through PMDataAccess or PMDataAccessService, so each checks both the writer and the
 * query path.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

import android.app.NotificationManager;
import android.content.Context;

import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMSectionTargeting;
import com.velvotro.android.data.parsers.PMModelsParser;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import static org.robolectric.Shadows.shadowOf;

public class DataLayerTest extends AppTestBase {

	@Test
	public void baseUpdateReachesEveryDatabase() throws Exception {
		assertTrue(baseUpdate());
		PMDataAccess access = PMDataAccess.instance(app, IDS);
		// The sync point is found by its kind and path; the row's _query holds the path with the
		// slash turned into an underscore.
		ArrayList<Hashtable> syncPoints = access.fetchModelsArray(app.getString(IDS.get("SYNC_POINT_FLAT")),
				new String[] { "onDemand", "editorial/fullArticleBodies" }, "SelectSyncPoint");
		assertEquals(1, syncPoints.size());
		assertEquals("21", syncPoints.get(0).get("id"));
		assertEquals("editorial_fullArticleBodies", syncPoints.get(0).get("_query"));

		PMDataAccessService service = PMDataAccessService.instance(app, IDS);
		ArrayList<Hashtable> stubs = service.fetchEditorialModelsArray(app.getString(IDS.get("ARTICLE_STUB_BY_ID")), new String[] { "501" }, "Stub");
		// Editorial results come as a list of tables keyed by id; the stub's images are a list of
		// such tables in turn.
		Hashtable stub = (Hashtable) stubs.get(0).get("501");
		assertEquals("Leafs edge Canadiens in overtime", stub.get("title"));
		assertEquals("editorial", stub.get("type"));
		assertEquals("0", stub.get("_read"));
		Hashtable image = (Hashtable) ((Hashtable) ((ArrayList) stub.get("images")).get(0)).get("301");
		assertEquals("1", image.get("hasThumb"));

		ArrayList<Hashtable> financials = service.getCustomizableSections();
		assertEquals("14850", financials.get(0).get("sectionID"));
		ArrayList<Hashtable> stocks = service.getFinancialSection("900");
		// Stock values stay strings, such as a High52 of "131.20".
		assertEquals(2, stocks.size());
		assertEquals("RY", stocks.get(0).get("symbol"));
		assertEquals("131.20", stocks.get(0).get("High52"));
		PMFinancialModelsDBAdapter finance = new PMFinancialModelsDBAdapter(app, IDS);
		finance.open();
		assertEquals("1765800000", finance.getLastupdated());
	}

	/**
	 * Wraps the models in the response, mobilesync and models elements the parser expects, so
	 * fragments can be fed without a server.
	 */
	private void parse(String models) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// The parser writes through the data access singleton, so rows land where the service
		// queries look.
		reader.setContentHandler(new PMModelsParser(app, true, PMDataAccess.instance(app, IDS), IDS));
		reader.parse(new InputSource(new ByteArrayInputStream(("<response><mobilesync><models>" + models + "</models></mobilesync></response>").getBytes("UTF-8"))));
	}

	@Test
	public void notificationModelPostsAndTypedPropertiesLandInFiles() throws Exception {
		// A notification model posts a notification at once. Typed properties go to a file named
		// by their value: base64-IMG content decoded, HTML as the raw CDATA text.
		parse("<model name=\"core::notification\" id=\"5\" updateTime=\"1\" expireRelative=\"0\"><property key=\"message\" value=\"Game tonight\"/>"
				+ "<property key=\"url\" value=\"http://apps.publisher.example/live\"/><property key=\"acceptText\" value=\"Watch\"/></model>"
				+ "<model name=\"editorial::imageStub\" id=\"302\" updateTime=\"1\" expireRelative=\"0\"><property key=\"caption\" value=\"pic.bin\" type=\"base64-IMG\">SGVsbG8=</property></model>"
				+ "<model name=\"editorial::articleBody\" id=\"602\" updateTime=\"1\" expireRelative=\"0\"><property key=\"content\" value=\"b602.html\" type=\"HTML\"><![CDATA[<p>x</p>]]></property></model>");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Game tonight", shadowOf(notifications).getNotification(10006).tickerText.toString());
		assertEquals("Hello", new String(Files.readAllBytes(new File(app.getFilesDir(), "pic.bin").toPath())));
		assertEquals("<p>x</p>", new String(Files.readAllBytes(new File(app.getFilesDir(), "b602.html").toPath())));
	}

	@Test
	public void updatesAndExpiredModelsDeletion() throws Exception {
		assertTrue(baseUpdate());
		PMDataAccess access = PMDataAccess.instance(app, IDS);
		// updateProperty changes one column of a core model in place, readable with plain SQL
		// against the table named by the model type.
		access.updateProperty(14811, "core::section", "title", "Top stories");
		assertEquals("Top stories", access.fetchModelsArray("SELECT title FROM 'core::section' WHERE id=?", new String[] { "14811" }, "").get(0).get("title"));
		access.updateEditorialModel(501, "editorial::articleStub", "_bookmarked", "1");
		String stubQuery = app.getString(IDS.get("ARTICLE_STUB_BY_ID"));
		PMDataAccessService service = PMDataAccessService.instance(app, IDS);
		assertEquals("1", ((Hashtable) service.fetchEditorialModelsArray(stubQuery, new String[] { "501" }, "").get(0).get("501")).get("_bookmarked"));

		// Both new models carry expireRelative 1, while the earlier stub 501 must outlive the
		// cleanup.
		parse("<model name=\"editorial::articleStub\" id=\"509\" updateTime=\"1\" expireRelative=\"1\"><property key=\"title\" value=\"Old\"/></model>"
				+ "<legacyModel name=\"ads\"><![CDATA[<ads><ad id=\"9\" updateTime=\"1\" expireRelative=\"1\" location=\"old\" text=\"Old ad\"/></ads>]]></legacyModel>");
		// One ad from the base update plus the parsed one.
		assertEquals(2, service.getAllOfflineAds().size());
		assertFalse(access.deleteExpiredModels(app, "1"));
		// Waiting over two seconds lets those models expire; foregroundActive(false, ...) then
		// runs the cleanup, as the following checks show.
		Thread.sleep(2100);
		access.foregroundActive(false, app, "1");
		// A removed stub makes the query return null, not an empty list.
		assertNull(service.fetchEditorialModelsArray(stubQuery, new String[] { "509" }, ""));
		assertNotNull(service.fetchEditorialModelsArray(stubQuery, new String[] { "501" }, ""));
		assertEquals(1, service.getAllOfflineAds().size());
	}

	@Test
	public void dynamicModelsWithVersionsDataAndExpiry() throws Exception {
		PMDataAccess access = PMDataAccess.instance(app, IDS);
		Hashtable layout = new Hashtable();
		layout.put("key", "scores");
		layout.put("value", "{\"items\":[]}");
		layout.put("version", "4");
		// A layout model is stored under its key with its version; data models are then added
		// under that layout's key.
		access.addDynamicLayoutModel(layout, "");
		Hashtable data = new Hashtable();
		data.put("game_1", "{\"status\":\"Final\"}");
		data.put("game_2", "{\"status\":\"Live\"}");
		access.addDynamicDataModel(data, "scores");
		assertTrue(access.dynamicModelAvailable("scores"));
		assertEquals("4", access.dynamicGetLayoutVersion("scores"));
		assertEquals("Live", access.getDataModelSingle("game_2").getString("status"));
		assertEquals(2, access.getDataModel("scores").size());
		assertTrue(access.dynamicDataModelAvailable("scores"));
		assertFalse(access.dynamicDataModelAvailable("standings"));
		assertEquals("[scores]", access.getAllDynamicUrls().toString());

		// Pruning and the data-expiry check leave fresh data and its layout in place.
		access.pruneDataModels();
		access.expireLayoutIfDataExpired("scores");
		assertTrue("fresh data keeps its layout", access.dynamicModelAvailable("scores"));
		// An expiration version above the layout's 4 makes it unavailable. The flag of
		// dynamicGetLayoutModel decides whether an expired layout is still returned.
		access.dynamicSetExpirationVersion("5");
		assertFalse(access.dynamicModelAvailable("scores"));
		assertNull(access.dynamicGetLayoutModel("scores", false));
		assertNotNull(access.dynamicGetLayoutModel("scores", true));
	}

	@Test
	public void debugLogSavedAndReadBack() {
		// The log is a shared static list, so it is cleared to start from a known state.
		PMLog.getEventLog().clear();
		PMLog.e("first entry");
		PMLog.e("second entry");
		PMLog.saveDebugLog(app, "debug_test");
		assertTrue(PMLog.getEventLog().isEmpty());
		PMLog.readInDebug(app, "debug_test");
		assertEquals(2, PMLog.getEventLog().size());
		// Read back, the newest entry comes first.
		assertTrue(PMLog.getEventLog().get(0).contains("second entry"));
		assertTrue(PMLog.getEventLog().get(1).contains("first entry"));
		// A missing file yields null rather than an empty vector.
		assertNull(PMLog.readInFile(app, "/no/such/file"));
		Vector lines = PMLog.readInFile(app, new File(app.getFilesDir(), "debug_test").getPath());
		// Each saved line starts with a comma before its HTML error div.
		assertTrue(lines.get(0).toString().startsWith(",<div class=\"error\">"));
	}

	@Test
	public void operatorCodesAndSiteIds() {
		// The operator code splits after its first three digits: "30272" gives MCC "302" and MNC
		// "72".
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperator("30272");
		PMConfig config = PMConfig.instance(app);
		assertEquals("302", config.getMCC());
		assertEquals("72", config.getMNC());
		// An empty operator yields "unknown" for both, and the same config instance already sees
		// the new value.
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperator("");
		assertEquals("unknown", config.getMCC());
		assertEquals("unknown", config.getMNC());

		PMSectionTargeting targeting = PMSectionTargeting.instance();
		// Section 14801 has separate dashboard and activity sites; 14811 has no dashboard site and
		// gives null.
		assertEquals("tc.mobile.thn/home", targeting.getSiteIDForDashboardSection("14801"));
		assertEquals("tc.mobile.thn/homeingame", targeting.getSiteIDForActivitySection("14801"));
		assertEquals("tc.mobile.thn/splash", targeting.getSiteIDForActivitySection("99"));
		assertNull(targeting.getSiteIDForDashboardSection("14811"));
	}
}
