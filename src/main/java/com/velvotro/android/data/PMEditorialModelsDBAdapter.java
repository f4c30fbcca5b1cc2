package com.velvotro.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/** The editorial models: stubs, bodies, image stubs, content priority, alerts. */
public class PMEditorialModelsDBAdapter extends PMModelsDBAdapter {

	public static final String EDITORIAL_DATABASE_NAME = "editorial_db.sqlite";
	private static final int DATABASE_VERSION = 1;

	private static final Hashtable<String, String[]> tablesColumns = new Hashtable<String, String[]>();
	static {
		tablesColumns.put("editorial::articleStub", new String[] { "title", "summary", "author", "publishTime", "desktopLink",
				"totalPages", "sectionIDs", "viewType", "_read", "_bookmarked", "_userDeleted" });
		tablesColumns.put("editorial::articleBody", new String[] { "articleStubID", "pageNumber", "content" });
		tablesColumns.put("editorial::contentPriority", new String[] { "sectionID", "modelType", "modelID", "priority" });
		tablesColumns.put("editorial::imageStub", new String[] { "articleStubID", "caption", "hasThumb", "hasMedium" });
		tablesColumns.put("editorial::videoStub", new String[] { "title", "summary", "publishTime", "sectionID", "highURL",
				"lowURL", "_read" });
		tablesColumns.put("editorial::newsAlert", new String[] { "message", "url" });
		tablesColumns.put("editorial::relatedContent", new String[] { "articleStubID", "relatedID" });
	}

	public PMEditorialModelsDBAdapter(Context ctx) {
		super(ctx, EDITORIAL_DATABASE_NAME, DATABASE_VERSION, tablesColumns, "_id");
	}

	/**
	 * Each row as {model id: fields}, the fields carrying "id", type "editorial" and, for stubs,
	 * "images": a list of {image id: image stub fields}. Null when the query matches nothing.
	 */
	public ArrayList<Hashtable> fetchModelsArray(String query, String[] selArgs, String modelType) {
		ArrayList<Hashtable> models = new ArrayList<Hashtable>();
		for (Hashtable fields : rows(query, selArgs)) {
			String id = (String) fields.get("_id");
			fields.put("id", id);
			fields.put("type", "editorial");
			String name = (String) fields.get("name");
			if (name.equals("editorial::articleStub") || name.equals("editorial::videoStub")) {
				ArrayList<Hashtable> images = new ArrayList<Hashtable>();
				for (Hashtable image : rows("SELECT * FROM 'editorial::imageStub' WHERE articleStubID=?", new String[] { id })) {
					image.put("id", image.get("_id"));
					Hashtable wrapped = new Hashtable();
					wrapped.put(image.get("_id"), image);
					images.add(wrapped);
				}
				fields.put("images", images);
			}
			Hashtable model = new Hashtable();
			model.put(id, fields);
			models.add(model);
		}
		return models.isEmpty() ? null : models;
	}

	/** The plain rows of a sync point query; an empty list when there are none. */
	public ArrayList<Hashtable> fetchSyncPointsArray(String query, String[] selArgs, String label) {
		return rows(query, selArgs);
	}

	public void updatedModel(int id, String table, String field, String value) {
		update(id, table, field, value);
	}

	public boolean deleteExpiredModels(String curVersion) {
		return deleteExpired();
	}
}
