package com.velvotro.android.client.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.RemoteException;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMDynamicModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModelFetcher;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Singleton class for database access, implements model fetching
 * functionality from database. Also maintains an instance of database per
 * content provider:
 * 
 * dbdd dynamic data access
 * mDbAdapterW core data (non-financial)
 * mDbAdsAdapterW ads
 * mDbEditorialAdapterW editorial
 * mDbFinancialAdapterW financial
 * 
 * Also handles clean up of expired models.
 */
public class PMDataAccess implements PMModelFetcher {

    /**
     * Adapters are static and are opened once by the first instance() call. Every method below
     * works on these shared handles whichever reference it came through.
     */
    private static PMCoreModelsDBAdapter mDbAdapterW;
    private static PMAdsDBAdapter mDbAdsAdapterW;
    private PMEditorialModelsDBAdapter mDbEditorialAdapterR;
    private static PMEditorialModelsDBAdapter mDbEditorialAdapterW;
    private static PMFinancialModelsDBAdapter mDbFinancialAdapterW;

    private boolean mForegroundActive = false;
    private static boolean mAutoUpdatesOn = true;
    private static SharedPreferences mSettings;

    private static PMDataAccess _instance = null;
    private static String dataRefreshURL = "";

    private static PMDynamicModelsDBAdapter dbdd;

    private PMDataAccess() {
    }

    /**
     * Only the first call builds the singleton. Later calls ignore both arguments and return the
     * same object. pLayoutIDS must map "OFFLINE_ADS" to an Integer string resource id; a missing
     * key or another type throws here.
     */
    public static PMDataAccess instance(Context pContext, Hashtable pLayoutIDS) {
        if (_instance == null) {
            PMLog.v("NO INSTANCE");

            // Mode 0 is Context.MODE_PRIVATE. PMDataAccessService and PMConfig open the same
            // preference file, so key names here must match theirs.
            mSettings = pContext.getSharedPreferences(
                    "THNPreferences", Context.MODE_PRIVATE);
            // Defaults to true when "autoUpdateContent" has never been stored.
            mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);

            // instance of dynamic data models database and its helpers..
            dbdd = new PMDynamicModelsDBAdapter(pContext);
            dbdd.openWritable();

            // ads database instance..
            mDbAdsAdapterW = new PMAdsDBAdapter(pContext,
                    pContext.getString(((Integer) pLayoutIDS.get("OFFLINE_ADS"))
                            .intValue()));
            mDbAdsAdapterW.openWritable();

            mDbAdapterW = new PMCoreModelsDBAdapter(pContext);
            mDbAdapterW.openWritable();


            mDbEditorialAdapterW = new PMEditorialModelsDBAdapter(pContext);
            mDbEditorialAdapterW.openWritable();

            mDbFinancialAdapterW = new PMFinancialModelsDBAdapter(pContext,
                    pLayoutIDS);
            mDbFinancialAdapterW.openWritable();

            // The singleton is assigned only after every adapter has opened. If any open throws,
            // _instance stays null and the next call repeats the whole setup.
            _instance = new PMDataAccess();
        }
        return _instance;
    }

    /**
     * Sets the automatic updates flag.
     * 
     * @param pAutoUpdates
     *            True if auto updates should be on.
     */
    public void setAutoUpdates(boolean pAutoUpdates) {
        // Changes only the in-memory flag. The stored "autoUpdateContent" preference is not
        // written, so the next process start reads the stored value again.
        mAutoUpdatesOn = pAutoUpdates;
    }

    public void addDynamicLayoutModel(Hashtable pModel, String pLayoutID) {
        // Writes to the dynamic database are serialized by locking the shared dbdd adapter. The
        // read methods below take no lock.
        synchronized (dbdd) {
            dbdd.addDynamicLayoutModel(pModel);
        }
    }

    public void addDynamicDataModel(Hashtable pModel, String pLayoutID) {
        synchronized (dbdd) {
            dbdd.addDynamicDataModel(pModel, pLayoutID);
        }
    }

    public void addDynamicImage(String pURL, String pPath) {
        synchronized (dbdd) {
            dbdd.addImage(pURL, pPath);
        }
    }

    public JSONObject dynamicGetLayoutModel(String pLayoutURL,
            Boolean keepExpiredModels) {
        return dbdd.getLayoutModel(pLayoutURL, keepExpiredModels);
    }

    public String dynamicGetLayoutVersion(String pLayoutURL) {
        return dbdd.getLayoutVersion(pLayoutURL);
    }

    /**
     * A database error is logged and reported as "not available" rather than thrown, so callers
     * cannot tell the two apart.
     */
    public boolean dynamicModelAvailable(String pURL) {
        boolean result = false;
        try {
            result = dbdd.isModelAvailable(pURL);
        } catch (SQLException sqlex) {
            PMLog.e("Error in checking dynamic model availability @" + pURL,
                    sqlex);
        }
        return result;
    }

    public boolean dynamicDataModelAvailable(String pURL) {
        boolean result = false;
        try {
            result = dbdd.isDataModelAvailable(pURL);
        } catch (SQLException sqlex) {
            PMLog.e(
                    "Error in checking dynamic data model availability @" + pURL,
                    sqlex);
        }
        return result;
    }

    public Hashtable getDataModel(String pURL) {
        return dbdd.getDataModel(pURL);
    }

    public JSONObject getDataModelSingle(String pURL) {
        return dbdd.getDataModelSingle(pURL);
    }

    public String dynamicGetDataCreationTime(String pURL) {
        return dbdd.getDataCreationTime(pURL);
    }

    public void expireLayoutIfDataExpired(String pURL) {
        synchronized (dbdd) {
            dbdd.expireLayoutIfDataExpired(pURL);
        }
    }

    public void dynamicSetExpirationVersion(String pVersion) {
        dbdd.setExpirationVersion(pVersion);
    }

    public ArrayList<String> getAllDynamicUrls() {
        return dbdd.getAllDynamicURLS();
    }

    public void pruneDataModels() {
        synchronized (dbdd) {
            dbdd.pruneDataModels();
        }
    }

    // TODO: optimize update DBs on a background thread:
    /**
     * Updates a property of a core model.
     * 
     * @param layoutId
     *            Layout id.
     * @param pModelURL
     *            Model URL.
     * @param pProperty
     *            Property to update.
     * @param pValue
     *            New value.
     */
    public void updateProperty(int layoutId, String pModelURL,
            String pProperty, String pValue) {
        // Locks the shared static adapter. Any other code synchronizing on the object returned by
        // getDbAdapterW() takes the same lock.
        synchronized (mDbAdapterW) {
            mDbAdapterW.updateProperty(layoutId, pModelURL, pProperty, pValue);
        }
    }

    /**
     * Update editorial models database.
     * 
     * @param layoutId
     *            Layout id.
     * @param pColumn
     *            Column type to update.
     * @param pModelURL
     *            Model URL.
     * @param pUrl
     *            The URL to store.
     */
    public void updateEditorialModel(int layoutId, String pColumn,
            String pModelURL, String pUrl) {

        synchronized (mDbEditorialAdapterW) {
            mDbEditorialAdapterW.updatedModel(layoutId, pColumn,
                    pModelURL, pUrl);
        }

    }

    /** see interface */
    @Override
    public PMCoreModelsDBAdapter getDbAdapterW() {
        // Returns the shared write adapter. Callers writing through it should synchronize on it,
        // as updateProperty does, to be serialized with this class.
        return mDbAdapterW;
    }

    @Override
    public PMFinancialModelsDBAdapter getFinancialDbAdapterW() {
        return mDbFinancialAdapterW;
    }

    /**
     * Expire and delete previous version models..
     * 
     * @param pContext
     *            Context.
     * @param pCurVersion
     *            Version of the transaction calling this method.
     */
    public boolean deleteExpiredModels(Context pContext, String pCurVersion) {

        // The result reflects only the editorial deletion. The ads deletion before it returns
        // nothing.
        boolean res = false;

        // Ads and editorial deletions take separate locks one after the other, so the two are not
        // one atomic step.
        synchronized (mDbAdsAdapterW) {
            // delete ads..
            mDbAdsAdapterW.deleteExpiredModels();

        }

        synchronized (mDbEditorialAdapterW) {
            res = mDbEditorialAdapterW.deleteExpiredModels(pCurVersion);
        }

        return res;
    }

    /**
     * Sets whether the foreground is active; when it becomes inactive,
     * expired models are deleted.
     * 
     * @param pActive
     * @param pContext
     *            Context.
     * @param curVersion
     * @throws RemoteException
     */
    public void foregroundActive(boolean pActive, Context pContext,
            String curVersion) throws RemoteException {

        // Every call with false runs a deletion, including repeated false calls. The deletion runs
        // on the calling thread and blocks it until both databases are done.
        mForegroundActive = pActive;

        if(!mForegroundActive) {

            PMLog.v("========== FG is inactive, starting Eraser Thread:");               
            boolean res = deleteExpiredModels(pContext, curVersion);
            PMLog.v((res ? "deleted" : "no") + " expired models");
        }
    } // foregroundActive

    @Override
    public ArrayList<Hashtable> fetchModelsArray(String pURL, String[] pTables,
            String layoutVersion) {
        // Reads go through the adapter opened with openWritable(); PMDataAccessService holds
        // separate read handles.
        return mDbAdapterW.fetchModelsArray(pURL, pTables, layoutVersion);
    }

    public ArrayList<Hashtable> fetchFinancialModelsArray(String pURL,
            String[] pTables, String layoutVersion) {
        return mDbFinancialAdapterW.fetchModelsArray(pURL, pTables,
                layoutVersion);
    }

    @Override
    public ArrayList<Hashtable> fetchSyncPointsArray(String pURL,
            String[] pTables, String layoutVersion) {
        return mDbEditorialAdapterW.fetchSyncPointsArray(pURL, pTables,
                layoutVersion);
    }

    public ArrayList<Hashtable> fetchFinanceCustomizableSections() {
        return mDbFinancialAdapterW.getCustomizableSections();
    }

    /** see interface */
    @Override
    public PMEditorialModelsDBAdapter getEditorialDbAdapterW() {
        return mDbEditorialAdapterW;
    }

    /** see interface */
    @Override
    public PMAdsDBAdapter getAdsDbAdapterW() {
        return mDbAdsAdapterW;
    }

    /** see interface */
    public void basicTypes(int pInt, long pLong, boolean pBool, float pFloat,
            double pDouble, String pString) {
    }

    public String getDataRefreshURL() {
        return dataRefreshURL;
    }
}
