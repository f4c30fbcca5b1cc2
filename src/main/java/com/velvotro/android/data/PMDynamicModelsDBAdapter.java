package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvotro.android.config.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flex pages: layouts by key with their version, data entries by data key under the key of the
 * model that brought them (JSON text), and downloaded images by url.
 */
public class PMDynamicModelsDBAdapter {

	public static final String DYNAMIC_DATABASE_NAME = "dynamic_db.sqlite";
	private static final int DATABASE_VERSION = 1;
	/** Data older than this is pruned; a layout left without data then expires. */
	static final long DATA_LIFETIME_MS = 7L * 24 * 3600 * 1000;

	private final SQLiteOpenHelper mDbHelper;
	private SQLiteDatabase mDb;

	public PMDynamicModelsDBAdapter(Context ctx) {
		mDbHelper = new SQLiteOpenHelper(ctx, DYNAMIC_DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE flexLayout (key TEXT PRIMARY KEY, value TEXT, version TEXT, expired INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE flexData (dataKey TEXT PRIMARY KEY, modelKey TEXT, value TEXT, created INTEGER)");
				db.execSQL("CREATE TABLE flexImage (url TEXT PRIMARY KEY, path TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS flexLayout");
				db.execSQL("DROP TABLE IF EXISTS flexData");
				db.execSQL("DROP TABLE IF EXISTS flexImage");
				onCreate(db);
			}
		};
	}

	public void openWritable() {
		mDb = mDbHelper.getWritableDatabase();
	}

	/** pModel: "key", "value" (the layout JSON text) and "version". */
	public void addDynamicLayoutModel(Hashtable pModel) {
		ContentValues v = new ContentValues();
		v.put("key", (String) pModel.get("key"));
		v.put("value", (String) pModel.get("value"));
		v.put("version", String.valueOf(pModel.get("version")));
		v.put("expired", 0);
		mDb.replace("flexLayout", null, v);
	}

	/** pModel: data key to JSON text, all stored under the model key. */
	public void addDynamicDataModel(Hashtable pModel, String modelKey) {
		for (Object entry : pModel.entrySet()) {
			ContentValues v = new ContentValues();
			v.put("dataKey", (String) ((Map.Entry) entry).getKey());
			v.put("modelKey", modelKey);
			v.put("value", (String) ((Map.Entry) entry).getValue());
			v.put("created", System.currentTimeMillis());
			mDb.replace("flexData", null, v);
		}
	}

	public void addImage(String url, String path) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("path", path);
		mDb.replace("flexImage", null, v);
	}

	/** The layout, or null when there is none or it expired and expired ones are not kept. */
	public JSONObject getLayoutModel(String key, Boolean keepExpiredModels) {
		String value = first("SELECT value FROM flexLayout WHERE key=?" + (keepExpiredModels ? "" : " AND expired=0"), key);
		return value == null ? null : json(value);
	}

	public String getLayoutVersion(String key) {
		return first("SELECT version FROM flexLayout WHERE key=?", key);
	}

	public boolean isModelAvailable(String key) {
		return first("SELECT key FROM flexLayout WHERE key=? AND expired=0", key) != null;
	}

	public boolean isDataModelAvailable(String modelKey) {
		return first("SELECT dataKey FROM flexData WHERE modelKey=?", modelKey) != null;
	}

	/** Every data entry of a model, data key to JSON. */
	public Hashtable getDataModel(String modelKey) {
		Hashtable data = new Hashtable();
		Cursor c = mDb.rawQuery("SELECT dataKey, value FROM flexData WHERE modelKey=?", new String[] { modelKey });
		while (c.moveToNext()) {
			JSONObject value = json(c.getString(1));
			if (value != null) data.put(c.getString(0), value);
		}
		c.close();
		return data;
	}

	public JSONObject getDataModelSingle(String dataKey) {
		String value = first("SELECT value FROM flexData WHERE dataKey=?", dataKey);
		return value == null ? null : json(value);
	}

	/** When the model's newest data was stored (epoch ms), null without data. */
	public String getDataCreationTime(String modelKey) {
		return first("SELECT MAX(created) FROM flexData WHERE modelKey=?", modelKey);
	}

	public void expireLayoutIfDataExpired(String key) {
		if (!isDataModelAvailable(key)) {
			mDb.execSQL("UPDATE flexLayout SET expired=1 WHERE key=?", new Object[] { key });
		}
	}

	/** Layouts of any other version expire. */
	public void setExpirationVersion(String version) {
		mDb.execSQL("UPDATE flexLayout SET expired=1 WHERE version<>?", new Object[] { version });
	}

	public ArrayList<String> getAllDynamicURLS() {
		ArrayList<String> keys = new ArrayList<String>();
		Cursor c = mDb.rawQuery("SELECT key FROM flexLayout", null);
		while (c.moveToNext()) keys.add(c.getString(0));
		c.close();
		return keys;
	}

	public void pruneDataModels() {
		mDb.delete("flexData", "created<?", new String[] { String.valueOf(System.currentTimeMillis() - DATA_LIFETIME_MS) });
	}

	private String first(String sql, String arg) {
		Cursor c = mDb.rawQuery(sql, new String[] { arg });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			PMLog.e("Bad flex JSON", e);
			return null;
		}
	}
}
