package com.velvotro.android.THN;

import static org.junit.Assert.*;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class DataLayerTest extends AppTestBase {

	@Test
	public void baseUpdateReachesEveryDatabase() throws Exception {
		assertTrue(baseUpdate());
		PMDataAccess access = PMDataAccess.instance(app, IDS);
		ArrayList<Hashtable> syncPoints = access.fetchModelsArray(app.getString(IDS.get("SYNC_POINT_FLAT")),
				new String[] { "onDemand", "editorial/fullArticleBodies" }, "SelectSyncPoint");
		assertEquals(1, syncPoints.size());
		assertEquals("21", syncPoints.get(0).get("id"));
		assertEquals("editorial_fullArticleBodies", syncPoints.get(0).get("_query"));

		PMDataAccessService service = PMDataAccessService.instance(app, IDS);
		ArrayList<Hashtable> stubs = service.fetchEditorialModelsArray(app.getString(IDS.get("ARTICLE_STUB_BY_ID")), new String[] { "501" }, "Stub");
		Hashtable stub = (Hashtable) stubs.get(0).get("501");
		assertEquals("Leafs edge Canadiens in overtime", stub.get("title"));
		assertEquals("editorial", stub.get("type"));
		assertEquals("0", stub.get("_read"));
		Hashtable image = (Hashtable) ((Hashtable) ((ArrayList) stub.get("images")).get(0)).get("301");
		assertEquals("1", image.get("hasThumb"));

		ArrayList<Hashtable> financials = service.getCustomizableSections();
		assertEquals("14850", financials.get(0).get("sectionID"));
		ArrayList<Hashtable> stocks = service.getFinancialSection("900");
		assertEquals(2, stocks.size());
		assertEquals("RY", stocks.get(0).get("symbol"));
		assertEquals("131.20", stocks.get(0).get("High52"));
		PMFinancialModelsDBAdapter finance = new PMFinancialModelsDBAdapter(app, IDS);
		finance.open();
		assertEquals("1765800000", finance.getLastupdated());
	}
}
