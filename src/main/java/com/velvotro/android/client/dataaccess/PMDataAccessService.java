/*
 * Gives read access to the local core, editorial, financial and offline-ad databases through one
 * shared instance. The first call to instance builds and opens one read adapter per database and
 * keeps them in static fields. Every fetch method then forwards to the matching adapter, so
 * instance must run before any other call. Later calls return the same object and ignore their
 * arguments.
 */
package com.velvotro.android.client.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Class to help provide read access to the local databases.
 */
public class PMDataAccessService{
    private static boolean mIsConnected = false;

    private static PMDataAccessService _instance = null;
    private static PMCoreModelsDBAdapter mDbAdapterR;
    private static PMEditorialModelsDBAdapter mDbEditorialAdapterR;
    private static PMFinancialModelsDBAdapter mDbFinancialAdapterR;
    private static PMAdsDBAdapter mAdsDbAdapterR;
    private static SharedPreferences mSettings;

    private boolean mIsBound;

    /**
     * Layout id table from the first instance call, kept public so other code can look up the same
     * resource ids; later instance calls do not replace it.
     */
    public static Hashtable layoutIDS;

    public static PMDataAccessService instance(Context pContext, Hashtable pLayoutIDS) {
        if(_instance == null) {
            // define the local layout ids for offline ads
            layoutIDS = pLayoutIDS;

            mIsConnected = false;

            mDbAdapterR = new PMCoreModelsDBAdapter(pContext);
            mDbEditorialAdapterR = new PMEditorialModelsDBAdapter(pContext);

            // TODO: to be called on a background thread..
            mDbAdapterR.open();
            mDbEditorialAdapterR.open();

            mDbFinancialAdapterR = new PMFinancialModelsDBAdapter(pContext,pLayoutIDS);
            mDbFinancialAdapterR.open();

            // The ads database name is a string resource whose id is stored as an Integer under
            // OFFLINE_ADS. A missing key or a value of another type makes this cast or unboxing
            // throw, and then no instance is created.
            mAdsDbAdapterR = new PMAdsDBAdapter(pContext, pContext.getString(((Integer) pLayoutIDS.get("OFFLINE_ADS")).intValue()));
            mAdsDbAdapterR.open();

            mSettings = pContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);

            // The instance is assigned only after every adapter is open, so a failure above leaves
            // _instance null and the next call starts over.
            _instance = new PMDataAccessService();
        }
        return _instance;
    }

    public ArrayList<Hashtable> fetchModelsArray(String pURL, String[] pTables, String pLayoutVersion) {
        return mDbAdapterR.fetchModelsArray(pURL, pTables, pLayoutVersion);
    }
    
    public ArrayList<Hashtable> fetchEditorialModelsArray(String pURL, String[] pTables, String pLayoutVersion) {
    	return mDbEditorialAdapterR.fetchModelsArray(pURL, pTables, pLayoutVersion);
    }

    public ArrayList<Hashtable> fetchFinancialModelsArray(String pURL, String[] pTables, String pLayoutVersion) {
        return mDbFinancialAdapterR.fetchModelsArray(pURL, pTables, pLayoutVersion);
    }
    
    /**
     * Availability depends on both the URL and the result type passed to the financial adapter.
     */
    public boolean isFinancalsModelAvailable(String pURL, String pResultType) {
    		return mDbFinancialAdapterR.isModelAvailable(pURL, pResultType);
    }
    
    public ArrayList<Hashtable> getFinancialSection(String pURL) {
    	return mDbFinancialAdapterR.getFinancialSection(pURL);
    }    
    
    public ArrayList<Hashtable> getCustomizableSections() {
		return mDbFinancialAdapterR.getCustomizableSections();
	}
    
    public ArrayList<Hashtable> fetchSyncPointsArray(String pURL, String[] pTables, String pLayoutVersion) {
        return mDbEditorialAdapterR.fetchSyncPointsArray(pURL, pTables, pLayoutVersion);
    }

    /**
     * This method and updateAdsModel are synchronized on the instance, so reading all offline ads
     * never overlaps an ad update made through this class.
     */
    public synchronized ArrayList getAllOfflineAds() {
        return mAdsDbAdapterR.getAllOfflineAds();
    }

    // TODO: fix in offline ads adaptor..
    public synchronized void updateAdsModel(int pLayoutID, String pModelURL, String AdContentKey) {
        mAdsDbAdapterR.updatedModel(pLayoutID, pModelURL, AdContentKey);
    }

    /**
     * @return boolean True if connected to service.
     */
    public boolean isBound() {
        return mIsBound;
    }

    /**
     * @return boolean True if connected to content provider.
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    public PMDataAccessService getService() {
        return this;
    }

}
