package com.velvotro.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/** The core models: sections and sync points. */
public class PMCoreModelsDBAdapter extends PMModelsDBAdapter {

	public static final String CORE_DATABASE_NAME = "core_db.sqlite";
	private static final int DATABASE_VERSION = 1;

	private static final Hashtable<String, String[]> tablesColumns = new Hashtable<String, String[]>();
	static {
		tablesColumns.put("core::section", new String[] { "title", "enabled", "providerName", "syncTime", "protected" });
		tablesColumns.put("syncPoint", new String[] { "sds", "path", "_query", "updateRateSeconds" });
	}

	public PMCoreModelsDBAdapter(Context ctx) {
		super(ctx, CORE_DATABASE_NAME, DATABASE_VERSION, tablesColumns, "id");
	}

	/** The rows of the query; an empty list when there are none. */
	public ArrayList<Hashtable> fetchModelsArray(String query, String[] selArgs, String modelType) {
		return rows(query, selArgs);
	}

	public void updateProperty(int id, String table, String property, String value) {
		update(id, table, property, value);
	}
}
