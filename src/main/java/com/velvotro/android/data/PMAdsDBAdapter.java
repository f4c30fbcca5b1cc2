package com.velvotro.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/** Offline ads, stored from the legacy "ads" model by PMAdsParser, shown when no online ad comes. */
public class PMAdsDBAdapter extends PMModelsDBAdapter {

	public static final String ADS_TABLE = "ads";
	private static final int DATABASE_VERSION = 1;

	private static final Hashtable<String, String[]> tablesColumns = new Hashtable<String, String[]>();
	static {
		tablesColumns.put(ADS_TABLE, new String[] { "location", "image", "click", "text" });
	}

	public PMAdsDBAdapter(Context ctx, String dbName) {
		super(ctx, dbName, DATABASE_VERSION, tablesColumns, "_id");
	}

	public ArrayList<Hashtable> getAllOfflineAds() {
		return rows("SELECT * FROM '" + ADS_TABLE + "'", null);
	}

	/** Moves an ad to another location. */
	public void updatedModel(int id, String location, String text) {
		update(id, ADS_TABLE, "location", location);
		update(id, ADS_TABLE, "text", text);
	}

	public void deleteExpiredModels() {
		deleteExpired();
	}
}
