package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvotro.android.config.PMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * What the core, editorial and ads databases share, after PMFinancialModelsDBAdapter: one quoted
 * table per model name holding the whitelisted columns of that model, the id, name, updateTime and
 * the absolute expiry time (in the expireRelative column, as the financial adapter stores it).
 */
abstract class PMModelsDBAdapter {

	private final Hashtable<String, String[]> mTablesColumns;
	private final String mIdColumn;
	private final SQLiteOpenHelper mDbHelper;
	protected SQLiteDatabase mDb;

	PMModelsDBAdapter(Context ctx, String dbName, int version, Hashtable<String, String[]> tablesColumns, String idColumn) {
		mTablesColumns = tablesColumns;
		mIdColumn = idColumn;
		mDbHelper = new SQLiteOpenHelper(ctx, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (Map.Entry<String, String[]> table : mTablesColumns.entrySet()) {
					StringBuilder sql = new StringBuilder("CREATE TABLE '" + table.getKey() + "' (" + mIdColumn
							+ " INTEGER PRIMARY KEY, name TEXT, updateTime INTEGER, expireRelative INTEGER");
					for (String column : table.getValue()) {
						sql.append(", ").append(column).append(" NUMERIC");
					}
					db.execSQL(sql.append(")").toString());
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				for (String table : mTablesColumns.keySet()) {
					db.execSQL("DROP TABLE IF EXISTS '" + table + "'");
				}
				onCreate(db);
			}
		};
	}

	public void open() throws SQLException {
		mDb = mDbHelper.getReadableDatabase();
	}

	public void openWritable() throws SQLException {
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDb.close();
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public Cursor execRawQuery(String sql, String[] selArgs) {
		return mDb.rawQuery(sql, selArgs);
	}

	/**
	 * Inserts the model, or updates the stored one with the same id; a stored model keeps its
	 * local "_" flags. Only the whitelisted columns of the model's table are written, the first
	 * value of a key winning. A model name without a table is refused.
	 */
	public boolean addModel(PMModel ms) {
		String[] columns = mTablesColumns.get(ms.getName());
		if (columns == null) {
			PMLog.e("No table for model " + ms.getName());
			return false;
		}
		String table = "'" + ms.getName() + "'";
		String[] idArg = new String[] { String.valueOf(ms.getId()) };
		Cursor c = mDb.rawQuery("SELECT " + mIdColumn + " FROM " + table + " WHERE " + mIdColumn + "=?", idArg);
		boolean exists = c.getCount() != 0;
		c.close();

		ContentValues values = new ContentValues();
		values.put(mIdColumn, ms.getId());
		values.put("name", ms.getName());
		values.put("updateTime", ms.getUpdateTime());
		values.put("expireRelative", ms.getExpireAbsolute());
		ArrayList<String> fields = ms.getModelPropArr();
		for (int i = 0; i + 1 < fields.size(); i += 2) {
			String key = fields.get(i);
			if (Arrays.asList(columns).contains(key) && !values.containsKey(key) && !(exists && key.startsWith("_"))) {
				values.put(key, fields.get(i + 1));
			}
		}
		try {
			if (exists) {
				mDb.update(table, values, mIdColumn + "=?", idArg);
			} else {
				mDb.insertOrThrow(table, null, values);
			}
			return true;
		} catch (SQLException e) {
			PMLog.e("Add Model Error: " + e.getMessage(), e);
			return false;
		}
	}

	/** Sets one column of the row with the given id; the table and column are names, not values. */
	protected void update(int id, String table, String column, String value) {
		mDb.execSQL("UPDATE '" + table + "' SET " + column + "=? WHERE " + mIdColumn + "=?", new Object[] { value, id });
	}

	/** Deletes the models whose expiry time has passed; true when any were deleted. */
	protected boolean deleteExpired() {
		String[] now = new String[] { String.valueOf(System.currentTimeMillis() / 1000) };
		int deleted = 0;
		for (String table : mTablesColumns.keySet()) {
			deleted += mDb.delete("'" + table + "'", "expireRelative>0 AND expireRelative<?", now);
		}
		return deleted > 0;
	}

	/** Every row of the query as a Hashtable, null read as "". */
	protected ArrayList<Hashtable> rows(String query, String[] selArgs) {
		ArrayList<Hashtable> rows = new ArrayList<Hashtable>();
		Cursor c = mDb.rawQuery(query, selArgs);
		while (c.moveToNext()) {
			Hashtable<String, Object> row = new Hashtable<String, Object>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String value = c.getString(i);
				row.put(c.getColumnName(i), value == null ? "" : value);
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}
}
