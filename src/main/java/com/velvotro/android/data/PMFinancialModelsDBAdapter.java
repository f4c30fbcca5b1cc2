/*
 * Caches finance data in an SQLite file with two tables: one row per section in the financials
 * table and one row per stock in the items table, both keyed by (_id, sectionID). A caller must
 * call open() or openWritable() first, because every other method uses the database handle those
 * set. addModel turns a model's flat key/value list into a financials row and parses its
 * pipe-separated financialData text into item rows, updating rows whose _id already exists and
 * inserting the rest. Read methods take their SQL text from string resources, found by name
 * through the table given to the constructor, and return each result row as a Hashtable of column
 * name to string. The transaction methods pass straight to the open database so a caller can group
 * several writes.
 */
package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMFinancialModelsDBAdapter 
{
	public static final String FINANCIAL_DATABASE_NAME = "financial_db.sqlite";
	
	/**
	 * The "::" in both table names is why every statement here wraps them in quotes; unquoted,
	 * such a name would not parse as an SQL identifier.
	 */
	public static final String FINANCIAL_FINANCIALS_TABLE = "finance::financials";
	public static final String FINANCIAL_ITEMS_TABLE = "finance::financialItems";
	
	/**
	 * Raising this value makes the helper run onUpgrade on the next open, which drops both tables,
	 * so all cached finance rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private static final String BOOKMARKED = "_bookmarked";
	private static final String FINANCIALS_ID = "financialsID";
	private static final String SECTION_ID = "sectionID";
	private static final String FINANCIAL_DATA = "financialData";
	private static final String FINANCIAL_NAME = "financialName";
	private static final String LOOKUP_HISTORY = "lookupHistory";
	private static final String LOOKUP_HISTORY_NUM_ITEMS = "lookupHistoryNumItems";
	private static final String ORDINAL = "_ordinal";
	private static final String CUSTOMIZABLE = "customizable";
	
	/**
	 * The primary key is the pair (_id, sectionID), so the same _id can have one row per section;
	 * the updates below match on _id alone and so touch every section's copy.
	 */
	private static final String CREATE_TABLE_FINANCIAL_FINANCIALS = "CREATE TABLE '" + FINANCIAL_FINANCIALS_TABLE + "' "+
	"(_id BIGINT NOT NULL, "+
	"name TEXT NOT NULL, "+
	"expireRelative INTEGER, "+
	"updateTime INTEGER, "+
	FINANCIAL_NAME+" TEXT, "+
	LOOKUP_HISTORY_NUM_ITEMS+" TEXT, "+
	SECTION_ID + " INTEGER NOT NULL, "+
	CUSTOMIZABLE + " INTEGER DEFAULT 0, "+
	LOOKUP_HISTORY+" TEXT, "+
	
	"PRIMARY KEY (_id, sectionID))";
	
	/**
	 * Quote fields are TEXT except price and netChange; dayOpen, dayHigh, dayLow and avgVolume
	 * read as '-' when an insert leaves them out. Column names must match the keys addModel and
	 * insertStock write after renaming id, 52High and 52Low.
	 */
	private static final String CREATE_TABLE_FINANCIAL_ITEMS = "CREATE TABLE '"+FINANCIAL_ITEMS_TABLE+"' "+
	"(_id BIGINT NOT NULL , "+
	FINANCIALS_ID + " BIGINT NOT NULL, "+
	SECTION_ID + " INTEGER NOT NULL , "+
	CUSTOMIZABLE + " INTEGER NOT NULL  DEFAULT 0, "+
	"symbol TEXT NOT NULL, "+
	"exchange TEXT NOT NULL , "+
	"companyName TEXT NOT NULL , "+
	"price DOUBLE, "+
	"netChange DOUBLE, "+
	"percentChange TEXT, "+
	"prevClose TEXT, "+
	"dayOpen TEXT DEFAULT '-', "+
	"dayHigh TEXT DEFAULT '-', "+
	"dayLow TEXT DEFAULT '-', "+
	"volume TEXT, "+
	"avgVolume TEXT DEFAULT '-', "+
	"High52 TEXT, "+
	"Low52 TEXT, "+
	"mktCap TEXT, "+
	"peRatio TEXT, "+
	"divYield TEXT, "+
	"lastUpdated TEXT, "+
	"_userDeleted INTEGER DEFAULT 0, "+
	BOOKMARKED+" INTEGER DEFAULT 0, "+
	ORDINAL+" INTEGER, "+
	"PRIMARY KEY (_id, sectionID))";
	
	/**
	 * Keyed by model name: addModel copies a field into the financials row only if its key is
	 * listed under that name. A name with no entry makes the lookup return null, and the resulting
	 * NullPointerException is caught in addModel before any write, as long as the model has
	 * fields.
	 */
	private static Hashtable<String,ArrayList> tablesColumns = new Hashtable<String,ArrayList>();
	
	static
	{
		// only use columns that are listed, any other columns will NOT be put into database
		ArrayList<String> financial_sections_columns = new ArrayList<String>();
		financial_sections_columns.add("_id");
		financial_sections_columns.add("name");
		financial_sections_columns.add("expireRelative");
		financial_sections_columns.add("updateTime");
		// Every column in this list is one addModel already sets itself, so its duplicate check
		// skips them and a model under this name adds nothing from its field list.
		tablesColumns.put("finance::common", financial_sections_columns);
		
		ArrayList<String> financial_columns = new ArrayList<String>();
		financial_columns.add(FINANCIAL_NAME);
		financial_columns.add(LOOKUP_HISTORY_NUM_ITEMS);
		financial_columns.add(LOOKUP_HISTORY);
		financial_columns.add(SECTION_ID);
		financial_columns.add(CUSTOMIZABLE);
		
		// Because financialData is absent from this list, it never goes into the financials row;
		// addModel's else branch captures it as the item table text instead.
		tablesColumns.put(FINANCIAL_FINANCIALS_TABLE, financial_columns);
	}
	
	private final Context mCtx;
	
	// key-value hash table with references to strings in R.strings
	private Hashtable _sqlQueries;
	
	/**
	 * Set by open() and cleared by close(); openWritable() leaves it unchanged.
	 */
	private boolean mDbIsOpen;
	private SQLiteDatabase mDbFinancial;
	
	private FinancialDatabaseHelper mFinancialDbHelper;
	
	/**
	 * SQLiteOpenHelper creates the file on first use and calls onCreate for a new file or
	 * onUpgrade when the stored version is older than DATABASE_VERSION.
	 */
	private static class FinancialDatabaseHelper extends SQLiteOpenHelper
	{
		FinancialDatabaseHelper(Context context)
		{
			super(context, FINANCIAL_DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE_FINANCIAL_ITEMS);
			db.execSQL(CREATE_TABLE_FINANCIAL_FINANCIALS);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Nothing is migrated: both tables are dropped and rebuilt empty, whatever the old
			// version was.
			Log.w("PolarMobile THN: ", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS '"+FINANCIAL_FINANCIALS_TABLE+"'");
            db.execSQL("DROP TABLE IF EXISTS '"+FINANCIAL_ITEMS_TABLE+"'");
            onCreate(db);
		}
	}
	
	/**
	 * ht maps query names such as FINANCE_CUSTOMIZABLE to string resource ids; the constructor
	 * touches no database, so open() or openWritable() must follow before any other call.
	 */
	public PMFinancialModelsDBAdapter(Context ctx, Hashtable ht)
	{
		mCtx = ctx;
		mDbIsOpen = false;
		_sqlQueries = ht;
	}
	
	/**
	 * adds model to model database. If already exists in database, 
	 * updates the current model with the new one. The rows of the 
	 * financial data are inserted or updated in the items table.
	 * 
	 * @param ms the model data
	 * @return always true; errors are logged
	 */
	
	public boolean addModel(PMModel ms)	{
		String modelName = ms.getName();
		int modelId = ms.getId();
		String updateTime = ms.getUpdateTime();
		long expireRelative = ms.getExpireAbsolute();
		ArrayList<String> msFields = ms.getModelPropArr();

		// Any exception below is logged and swallowed, so rows written before it stay unless the
		// caller has begun a transaction.
		try {			
			ContentValues modelMetaValues = new ContentValues();
			
			modelMetaValues.put("_id", modelId);
			modelMetaValues.put("name", modelName);
			modelMetaValues.put("updateTime", updateTime);
			modelMetaValues.put("expireRelative", expireRelative);
			
			// msFields format: key1,value1,key2,value2,...
			int len = msFields.size();

			Object financial_data = null;
			Object sectionID = null;
			Object customizable = null;
			// Steps over key,value pairs; an odd-length list makes get(i+1) throw, ending the
			// parse in the catch.
			for (int i=0; i<len; i=i+2)
			{
				String key = msFields.get(i);
				String value = msFields.get(i+1);
				// The null check keeps the first value of a repeated key: for fields
				// [sectionID,3,sectionID,4] the financials row and every item get sectionID 3.
				if (tablesColumns.get(modelName).contains(key) && modelMetaValues.get(key) == null){
					modelMetaValues.put(key, value);
					if (key.equals("customizable"))
						customizable = value;
					if (key.equals("sectionID"))
						sectionID = value;
				}else if (key.equals("financialData")) {
					financial_data = value;
				}
			}
			
			String rowId = String.valueOf(modelId); 
			String whereClause = "_id=?";
			String whereArgs[] = new String[1];
			whereArgs[0] = rowId;
			
			// Existence is checked in the table named by the model's name, while the write always
			// goes to the financials table; the update matches _id alone, so it rewrites that _id
			// in every section.
			if (isModelAvailable(rowId, modelName) == true)
				mDbFinancial.update("'" + FINANCIAL_FINANCIALS_TABLE + "'", modelMetaValues, whereClause, whereArgs);
			else
				mDbFinancial.insert("'" + FINANCIAL_FINANCIALS_TABLE + "'", null, modelMetaValues);
			// format: key,key,...\nvalue,value,...\nEOF
			
			String[] tableData = PMStringHelper.split((String) financial_data, "\n");
			
			// The text is a header line of pipe-separated keys followed by one line per item;
			// fewer than two lines means there are no items, and the items table is left
			// untouched.
			if (tableData != null){
				if(tableData.length >= 2){
					// modelKeys 		= key list
					// modelDataRow 	= current row in tableData
					String modelKeys[] = null;
					String modelDataRow[] = null;
					
					// Counts only rows that pass the length check, so _ordinal runs 0, 1, 2 over
					// stored rows in text order even when a malformed line sits between them.
					int row_number=0;
					for (int i=0; i < tableData.length; i++) 
					{
						modelDataRow = PMStringHelper.split(tableData[i], "|");
						
						if (i==0)
							// first row, assign modelKeys
							modelKeys = modelDataRow;
						else if (modelDataRow != null) 
						{
							// A row whose field count differs from the header is logged and
							// skipped, and it does not use up an ordinal.
							if (modelKeys.length != modelDataRow.length) {
								// problem with model data
								PMLog.e("Error: Data Model does not match the keys.");
								PMLog.e("modelKeys length " + modelKeys.length);
								PMLog.e("data Model length " + modelDataRow.length);
								PMLog.e("Model Data" + modelDataRow[0].toString());
							}
							else {
								// put all of the data from the model into the database
								ContentValues v = new ContentValues();
								// These values are put before the header columns, so a header
								// column with the same name, such as sectionID, overrides them.
								v.put("_bookmarked", 1);
								v.put(FINANCIALS_ID, modelId);
								
								
								// Both come from the model's field list, so all items of one model
								// share its section and customizable flag.
								if (sectionID!=null)
									v.put(SECTION_ID, sectionID.toString());
								if (customizable!=null)
									v.put(CUSTOMIZABLE, customizable.toString());
								
								String tempKey;
								// Walks columns from last to first; if a header holds both id and
								// _id, the earlier column is written last and wins. Header
								// "id|symbol|52High" with row "7|ABC|12.5" gives _id=7,
								// symbol=ABC, High52=12.5.
								for (int j = modelDataRow.length-1; j >= 0; j--) 
								{
									String keyData = modelKeys[j].trim();

									if (keyData.equals("id"))
										keyData = "_id";
									if (keyData.equals("52High"))
										keyData = "High52";
									if (keyData.equals("52Low"))
										keyData = "Low52";
									v.put(keyData, modelDataRow[j]);	
								}
								
								v.put(ORDINAL, row_number);
								row_number = row_number+1;
								// The item's key comes only from an id or _id header column; it is
								// a String because every column is put as text.
								tempKey = (String)v.get("_id");
								
								// Matching by _id alone, an existing item is updated in every
								// section that holds it; otherwise a new row is inserted.
								if (isModelAvailable(tempKey, FINANCIAL_ITEMS_TABLE) == true)
								{
									whereClause = "_id=?";
									whereArgs[0] = tempKey;
									PMLog.e("Updated Row " + v.toString());
									mDbFinancial.update("'" + FINANCIAL_ITEMS_TABLE + "'", v, whereClause, whereArgs);
								}
								else {
									PMLog.e("Inserted Row " + v.toString() );
									mDbFinancial.insert("'" + FINANCIAL_ITEMS_TABLE + "'", null, v);	
								}
							}
						}
					}
				} else {
					PMLog.e("tableData has an insufficient amount of rows.");
				}
			} else {
				PMLog.e("Data Model was null.");
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
			PMLog.e("Add Model Error: " + e.getMessage(), e);
		}
		
		// The result carries no failure signal; only the log or a later query shows whether rows
		// were written.
		return true;
	}
	
	/**
	 * Must be paired with endTransaction(); writes in between commit only if
	 * setTransactionSuccessful() was called before it.
	 */
	public void beginTransaction() {
		mDbFinancial.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		mDbFinancial.setTransactionSuccessful();
	}
	
	/**
	 * Closes the handle but keeps the helper; any later call needs open() or openWritable() again.
	 */
	public void close()
	{
		mDbIsOpen = false;
		mDbFinancial.close();
	}
	
	public void endTransaction() {
		mDbFinancial.endTransaction();
	}
	
	/**
	 * The returned cursor belongs to the caller, who must close it.
	 */
	public Cursor execRawQuery(String sql, String[] selArgs) {
		return mDbFinancial.rawQuery(sql, selArgs);
	}
	
	/**
	 * Returns null rather than an empty list when the query has no rows; otherwise each row
	 * becomes a Hashtable where SQL NULL reads as "" and an added "type" key holds "finance",
	 * replacing any column of that name. Exceptions from rawQuery reach the caller.
	 */
	public ArrayList<Hashtable> fetchModelsArray(String query, String selArgs[], String modelType) throws SQLException
	{
		// temporary storage for all of the modelProp retrieved from database
		ArrayList<Hashtable> tempModelsArray = null;
		Cursor c = mDbFinancial.rawQuery(query, selArgs);
		
		if (c.moveToFirst() == false)
		{
			c.deactivate();
			c.close();
			PMLog.e("query: "+query);
			PMLog.v(" No " + modelType + " available");
			return null;
		}
		// n = amount of columns
		int n;

		tempModelsArray = new ArrayList<Hashtable>();
		
		while(c.isAfterLast() == false)
		{	
			// iterate through all of the columns and add them to the row's hashtable
			Hashtable<String,String> tempModel = new Hashtable<String,String>(); 
			n = c.getColumnCount();
			
			String columnName;
			String columnValue;
			
			for (int i=0; i < n; i++) 
			{
				columnName = c.getColumnName(i);
				
				columnValue = c.getString(i);
				if (columnValue==null)//return empty string instead of null
					columnValue = "";
				
				tempModel.put(columnName,columnValue);
			}
			
			tempModel.put("type", "finance");
			
			// append model to array
			tempModelsArray.add(tempModel);
			
			c.moveToNext();
		}
		
		c.deactivate();
		c.close();
		
		return tempModelsArray;
	}
	
	/**
	 * Runs the FINANCE_CUSTOMIZABLE query with "1" as its bound argument; no rows or any
	 * exception, including a missing query name, gives null. Rows map as in fetchModelsArray but
	 * without the "type" key.
	 */
	public ArrayList<Hashtable> getCustomizableSections()
	{
		String[] select_args = new String[]{"1"};
		ArrayList<Hashtable> tempModelsArray = null;
		
		try{
			Cursor c = mDbFinancial.rawQuery((String)mCtx.getText(((Integer)_sqlQueries.get("FINANCE_CUSTOMIZABLE")).intValue()), select_args);
			//test the minimum requirements.
			if(c.moveToFirst() == false){
				// there is no data, just return null
				c.deactivate();
				c.close();
				return null;
			}
			// n = amount of columns
			int n;
	
			tempModelsArray = new ArrayList<Hashtable>();
			
			while(c.isAfterLast() == false){	
				// iterate through all of the columns and add them to the row's hashtable
				Hashtable<String,String> tempModel = new Hashtable<String,String>(); 
				n = c.getColumnCount();
				
				String columnName;
				String columnValue;
				
				for (int i=0; i < n; i++) 
				{
					columnName = c.getColumnName(i);
					
					columnValue = c.getString(i);
					if (columnValue==null)//return empty string instead of null
						columnValue = "";
					
					tempModel.put(columnName,columnValue);//key,value
				}
	
				// append model to array
				tempModelsArray.add(tempModel);
				
				c.moveToNext();
			}
			
			c.deactivate();
			c.close();
		}catch(Exception e){
			e.toString();
			tempModelsArray = null;
		}
		
		return tempModelsArray;
	}
	
	/**
	 * Same row mapping as getCustomizableSections, for the FINANCE_FINANCIALS query with sectionID
	 * bound; null means no rows or an error.
	 */
	public ArrayList<Hashtable> getFinancialSection(String sectionID)
	{	
		String[] select_args = new String[]{sectionID};
		ArrayList<Hashtable> tempModelsArray = null;
		try{
			Cursor c = mDbFinancial.rawQuery((String)mCtx.getText(((Integer)_sqlQueries.get("FINANCE_FINANCIALS")).intValue()), select_args);
			//test the minimum requirements.
			if(c.moveToFirst() == false){
				c.deactivate();
				c.close();
				return null;
			}
	
			// n = amount of columns
			int n;
	
			tempModelsArray = new ArrayList<Hashtable>();
			while(c.isAfterLast() == false){	
				// iterate through all of the columns and add them to the row's hashtable
				Hashtable<String,String> tempModel = new Hashtable<String,String>(); 
				n = c.getColumnCount();
				
				String columnName;
				String columnValue;
				
				for (int i=0; i < n; i++) 
				{
					columnName = c.getColumnName(i);
					
					columnValue = c.getString(i);
					if (columnValue==null)//return empty string instead of null
						columnValue = "";
					
					tempModel.put(columnName,columnValue);//key,value
				}
	
				// append model to array
				tempModelsArray.add(tempModel);
				
				c.moveToNext();
			}
			
			c.deactivate();
			c.close();
		}catch(Exception e){
			e.toString();
			tempModelsArray = null;
		}
		

		return tempModelsArray;
	}
	
	/**
	 * Returns column 0 of the last row the FINANCE_LAST_UPDATED query yields, so row order decides
	 * which value wins; no rows or any error gives null.
	 */
	public String getLastupdated()
	{
		String lastupdated = "0";
		
		try{
			Cursor c = mDbFinancial.rawQuery((String)mCtx.getText(((Integer)_sqlQueries.get("FINANCE_LAST_UPDATED")).intValue()), new String[]{});
			if(c.moveToFirst() == false){
				c.deactivate();
				c.close();
				return null;
			}

			while(c.isAfterLast() == false){
				lastupdated = c.getString(0);
				c.moveToNext();
			}
			
			c.deactivate();
			c.close();
		}catch(Exception e){
			e.toString();
			return null;
		}
		
		return lastupdated;
	}
	
	/**
	 * Copies every entry of table into an items row, renaming id, 52High, 52Low and
	 * financialItemID to the schema's names; _bookmarked is 1 unless table supplies its own.
	 * Values must be Strings: the cast sits outside the try, so another type throws to the caller.
	 */
	public void insertStock(Hashtable table){
		ContentValues v = new ContentValues();
		
		String value = null;
		v.put(BOOKMARKED, 1);
		
		String tempKey;
		Object[] values = table.keySet().toArray();//can do the remapping
		for (int j = values.length-1; j >= 0; j--) 
		{
			tempKey = ((String)values[j]).trim();
			
			value = (String)table.get(tempKey);

			if (tempKey.equals("id"))
				tempKey = "_id";
			if (tempKey.equals("52High"))
				tempKey = "High52";
			if (tempKey.equals("52Low"))
				tempKey = "Low52";
			if (tempKey.equals("financialItemID"))
				tempKey = FINANCIALS_ID;
			
			v.put(tempKey, value);	
		}
		try{
			// SQLiteDatabase.insert signals a failed insert, such as a repeated (_id, sectionID),
			// by returning -1 instead of throwing; that result is dropped here, so such a stock is
			// simply not added.
			mDbFinancial.insert("'" + FINANCIAL_ITEMS_TABLE + "'", null, v);
		}catch(Exception e){
			e.toString();
		}
		
	}
	
	public boolean isDbOpen(){
		return mDbIsOpen;
	}
	
    /************************************************************* 
	* DB Methods 
	*************************************************************/ 
	// checks to see if a model exists in the specified table
	
	public boolean isModelAvailable(String rowId, String dbName) throws SQLException
	{
		Cursor cursor = mDbFinancial.rawQuery("SELECT _id" + 
				" FROM \"" + dbName + "\" WHERE _id=? LIMIT 1",new String[]{rowId});
		
		boolean isAvailable = (cursor.getCount() != 0);
		
		cursor.deactivate();
		cursor.close();
		
		return isAvailable;
	}
	
    /**
     * Builds a new helper, which runs onCreate or onUpgrade as needed, and marks the adapter open;
     * must precede every other method.
     */
    public PMFinancialModelsDBAdapter open() throws SQLException
	{
		mFinancialDbHelper = new FinancialDatabaseHelper(mCtx);
		mDbFinancial = mFinancialDbHelper.getReadableDatabase();
		mDbFinancial.setLockingEnabled(true);
		mDbIsOpen = true;
		return this;
	}
    
    /**
     * Like open() but requests a writable handle, which the write methods need.
     */
    public PMFinancialModelsDBAdapter openWritable() throws SQLException
	{
		mFinancialDbHelper = new FinancialDatabaseHelper(mCtx);
		mDbFinancial = mFinancialDbHelper.getWritableDatabase();
		mDbFinancial.setLockingEnabled(true);
		return this;
	}
	
	/**
	 * Deletes every items row with that _id, whatever its section; errors are swallowed.
	 */
	public void removeStock(String rowId){
		try{
			String[] search_params = new String[]{rowId};
			mDbFinancial.delete("'" + FINANCIAL_ITEMS_TABLE + "'", "_id=?", search_params);
		}catch(Exception e){
			e.toString();
		}
	}
	
	/*
	 * update this model with corresponding field info
	 * @param row_id the row id in the database
	 * @param dbName the table to update
	 * @param field DB column to update
	 * @param value value to update to
	 */
	public void updatedModel(int row_id, String dbName, String field, String value){
		PMLog.v("updating:"+field+" value:"+value);
		// dbName and field are concatenated into the statement, so they must be a table and column
		// from this schema; value and row_id are bound. Every row with that _id is updated, and
		// SQL errors reach the caller.
		String sql = "UPDATE '"+dbName+"' SET "+field+"=? WHERE _id=?;";
		mDbFinancial.execSQL(sql, new Object[]{value, row_id});
	}
}
