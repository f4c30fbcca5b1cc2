package com.velvotro.android.data;

import java.util.ArrayList;
import java.util.Hashtable;

/** Gives the models parser and mobileSync the write adapters and the sync point queries. */
public interface PMModelFetcher {

	PMCoreModelsDBAdapter getDbAdapterW();

	PMEditorialModelsDBAdapter getEditorialDbAdapterW();

	PMFinancialModelsDBAdapter getFinancialDbAdapterW();

	PMAdsDBAdapter getAdsDbAdapterW();

	ArrayList<Hashtable> fetchModelsArray(String pURL, String[] pTables, String layoutVersion);

	ArrayList<Hashtable> fetchSyncPointsArray(String pURL, String[] pTables, String layoutVersion);
}
