/*
 * Sends the app's HTTP requests to its content, ad and sync servers and turns the replies into
 * parsed models, cached JSON or raw streams. A singleton, built on first call to instance, fills
 * static state that the static request methods read: the context, the preferences, the data-access
 * object and a device path segment. Because of this, instance must run before those methods. Sync
 * runs go from runSyncPoint or refresh into mobileSync, which gathers sync points and per-section
 * state from the local databases into a JSON body, and back through bufferSourceAndParse, which
 * buffers the whole reply before SAX parsing. Flex models travel through requestFlex and
 * parseFlexResponse into the database and into the shared in-memory dynamicData table, which
 * getFlexData reads first.
 */
package com.velvotro.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.RemoteException;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMSectionTargeting;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModelFetcher;
import com.velvotro.android.data.parsers.PMAdParserDART;
import com.velvotro.android.data.parsers.PMModelsParser;
import com.velvotro.android.data.parsers.PMResponsesParser;
import com.velvotro.android.network.receivers.PMDynamicUpdateReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds one instance, but most work is in static methods that share the static fields below, so
 * all callers see the same context, device segment and flex cache.
 */
public class PMMobileReqRes {
	
	/**
	 * Set once by instance(); later calls return it and ignore their arguments.
	 */
	private static PMMobileReqRes _instance = null;
	/**
	 * Assigned only in instance(), so every static method that touches it (getFlexData,
	 * getFlexLayout, parseFlexResponse, populateDynamicData) needs instance() to have run first.
	 */
	static PMDataAccess dbAccess;
	
	/**
	 * Per-instance data access handed to PMModelsParser and mobileSync by runSyncPoint.
	 */
	private PMDataAccess access;
	/**
	 * Read by mobileReq, mobileImageReq, mobileReqAd and mobileSync to resolve the base URL; it is
	 * set only by the constructor.
	 */
	private static Context mContext;
	private static SharedPreferences mSettings;
	/**
	 * Path segment of the form short name/1.1/android/a/b/ with a trailing slash, so callers
	 * append it straight after a slash and add their next segment after it.
	 */
	public static String mDeviceInfo;
	/**
	 * Memory cache from flex key to JSONObject, shared by getFlexData, updateDynamicDataHash,
	 * populateDynamicData and clearDynamicStack; Hashtable rejects null keys and values with
	 * NullPointerException.
	 */
	static Hashtable dynamicData=new Hashtable();
	/**
	 * Selectors for getJSONArr: 0 takes every section row, 1 only rows with providerName
	 * 'editorial', 2 only rows with providerName 'finance'.
	 */
	private static final int CORE_SEC_UPDATE = 0;
	private static final int EDITORIAL_SEC_UPDATE = 1;
	private static final int FINANCE_SEC_UPDATE = 2;

	/**
	 * Unused no-argument form; the singleton is always built through the two-argument constructor.
	 */
	private PMMobileReqRes() {
	}

	/**
	 * Fills the static context and preferences as a side effect, so the static request methods
	 * work only once an instance exists.
	 */
	private PMMobileReqRes(Context context, Hashtable clientData) {
		mContext = context;
		access = PMDataAccess.instance(mContext, clientData);
		mSettings = mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);

		// Builds mDeviceInfo once; a later rotation does not rebuild it, because the singleton is
		// never recreated.
		StringBuffer deviceInfo = new StringBuffer();
		deviceInfo.append(PM.getPublicationShortName(context));
		deviceInfo.append("/");
		deviceInfo.append("1.1");
		deviceInfo.append("/");
		deviceInfo.append("android");
		deviceInfo.append("/");

		// The order of the two display values swaps with orientation. In portrait with width 480
		// and height 800 the segment ends in android/480/800/; in landscape the height is written
		// first.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deviceInfo.append(PMConfig.instance(mContext).getDisplayHeight());
			deviceInfo.append("/");
			deviceInfo.append(PMConfig.instance(mContext).getDisplayWidth());
			deviceInfo.append("/");
		} else {
			deviceInfo.append(PMConfig.instance(mContext).getDisplayWidth());
			deviceInfo.append("/");
			deviceInfo.append(PMConfig.instance(mContext).getDisplayHeight());
			deviceInfo.append("/");
		}

		mDeviceInfo = deviceInfo.toString();
	}

	/**
	 * Used by refresh and runSyncPoint. Only the byte stream of the source is used, so an encoding
	 * set on it is not passed on, and a source wrapping a null stream ends in the IOException
	 * below.
	 */
	public static void bufferSourceAndParse(InputSource input, XMLReader parser) throws IOException, SAXException {
		InputStream inputStream = input.getByteStream();
		bufferStreamAndParse(inputStream, parser);
	}

	/**
	 * Buffers the whole stream and then passes it to the XMLReader for
	 * parsing.
	 * 
	 * @param input
	 *            The raw InputStream to read from. Prior to parsing this input
	 *            will be buffered.
	 * @param parser
	 *            The XMLReader to parse from after buffering the stream.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 */
	public static void bufferStreamAndParse(InputStream input, XMLReader parser) throws IOException, SAXException {
		// A failed mobileSync returns null; this turns that into an IOException, which refresh and
		// runSyncPoint report as false.
		if (input == null) throw new IOException("No response to parse");
		// The stream is drained in 1024-byte reads until read returns -1, so the whole reply sits
		// in memory before the parser sees its first byte.
		byte[] bytes = new byte[1024];

		// The bytes are kept whole, so a character split between two reads is decoded once
		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(512);

		for (;;) {
			int bytesRead = input.read(bytes);
			if (-1 == bytesRead) {
				break;
			}
			responseBytes.write(bytes, 0, bytesRead);
		}

		// Parsing from this copy means a slow or broken network stream fails here, during reading,
		// and never leaves the handler with a half-parsed document.
		byte[] jsonBytes = responseBytes.toByteArray();
		ByteArrayInputStream bytearraystream = new ByteArrayInputStream(jsonBytes);

		// Do not resolve external entities in server responses
		try {
			// Each feature is set separately inside one try, so if the first is refused the second
			// is skipped and parsing still goes on.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// The reader does not support these features
		}

		// The new InputSource carries no encoding, so the parser detects it from the bytes or the
		// XML declaration.
		parser.parse(new InputSource(bytearraystream));

	}

	/**
	 * Empties the flex cache; the next getFlexData for any key reloads from the database.
	 */
	public static void clearDynamicStack(){
		dynamicData.clear();
	}
	
	/**
	 * Returns the open content stream, which the caller must read and close. Any failure,
	 * including a null URL, is logged and yields null. The HTTP status is not checked, so an error
	 * page comes back as a stream too.
	 */
	public static InputStream dynamicImageGet(String dynamicURL){
		InputStream imageStream = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		try{
			// trim drops stray whitespace that would otherwise make the URI invalid.
			HttpGet httpget = new HttpGet(dynamicURL.trim());
            // Execute the GET call and obtain the response
            HttpResponse getResponse = httpClient.execute(httpget);
            HttpEntity responseEntity = getResponse.getEntity();
            imageStream = responseEntity.getContent();
            
            PMLog.v("Entity Size - " + responseEntity.getContentLength() + " " + dynamicURL);
		} catch(Exception e){
			PMLog.e("dynamicImageGet failed @ " + dynamicURL, e);
		}
		
		return imageStream;
	}
	
	/**
	 * Returns the size of the entity
	 * 
	 * @param HttpEntity
	 * @return LongInteger.toString() - Returns entity's content length as a String()
	 */
	public static String getEntitySize(HttpEntity entity){
		// HttpEntity reports a negative length when the size is not known, so the logged string
		// may be "-1".
		return String.valueOf(entity.getContentLength());
	}
	
	/*******************************************************************************************
	 * getFlexData
	 * 
	 * @param key
	 *            - Unique Flex Data Model key
	 * @param context
	 *            - Current Activity context
	 * @return JSONObject - complete flex model
	 ********************************************************************************************/
	public static JSONObject getFlexData(String key, Context context, String subHash) {
		// Tries the memory cache first, then the database, and stores the database result in the
		// cache for later calls.
		JSONObject rtnDynamicObj = null;
		// A cache hit skips the database entirely, even if a newer model was stored there after
		// the entry was cached.
		if(dynamicData.containsKey(key)){
			rtnDynamicObj = (JSONObject) dynamicData.get(key);
			return rtnDynamicObj;
			}
		
		else
		{
			// Both branches load the same row and cache it; subHash only chooses which branch
			// runs. A null model from getDataModelSingle makes Hashtable.put throw
			// NullPointerException.
			if(dbAccess.dynamicDataModelAvailable(subHash))
			{
				dynamicData.put(key, dbAccess.getDataModelSingle(key));
				rtnDynamicObj = (JSONObject)  dynamicData.get(key);
			}
			else
			{
				JSONObject tempDynamicObj = dbAccess.getDataModelSingle(key);
				dynamicData.put(key, tempDynamicObj);
				rtnDynamicObj = tempDynamicObj;
			}
		}
		return rtnDynamicObj;
	}
	
	
	/*******************************************************************************************
	 * getFlexLayout
	 * 
	 * @param key
	 *            - Unique Flex Layout key
	 * @param context
	 *            - Current Activity context
	 * @return JSONObject - complete flex model
	 ********************************************************************************************/
	public static JSONObject getFlexLayout(String key, Context context, String subHash) {
		// Flex layouts are read from the database. When none is stored, this fetches the layout
		// over the network synchronously and then reads the database again.
		JSONObject flexLayoutModel = new JSONObject();

		if (dbAccess.dynamicModelAvailable(key)) {
			flexLayoutModel = dbAccess.dynamicGetLayoutModel(key, false);
		} else {
			// Passes "0" (String.valueOf(CORE_SEC_UPDATE)) as the "v" parameter. requestFlex
			// stores any returned layout through parseFlexResponse, and the read that follows
			// picks it up; if the request fails, that read finds no stored layout again.
			requestFlex(key, context, subHash, String.valueOf(CORE_SEC_UPDATE));
			flexLayoutModel = dbAccess.dynamicGetLayoutModel(key, false);
		}

		return flexLayoutModel;
	}
	
	/*******************************************************************************************
	 * getFlexLayoutVersion
	 * 
	 * @param key
	 *            - Unique Flex Layout key
	 * @return String - Version of flex model with the supplied key
	 ********************************************************************************************/
	public static String getFlexLayoutVersion(String key) {
		// Needs instance() to have set dbAccess.
		return dbAccess.dynamicGetLayoutVersion(key);
	}
	
	/**
	 * Builds the "dt" object of a sync request: one entry per section id, holding on (enabled), ut
	 * (updateTime) and st (syncTime), plus fi and sy for enabled finance sections.
	 */
	private static JSONObject getJSONArr(Context context, int secUpdate, Hashtable clientData) throws JSONException{
		PMCoreModelsDBAdapter mCoreModel = new PMCoreModelsDBAdapter(context);
		PMEditorialModelsDBAdapter mEditorialModel = new PMEditorialModelsDBAdapter(context);
		
		mCoreModel.open();
		mEditorialModel.open();
		
		/*
		 * We're trying to avoid constructing a JSON string by hand, so we create a main 
		 * JSON object and add to it the sub JSON objects for each section that we need to
		 * include in the secUpdates component of a request
		 */
		JSONObject rtnArr = new JSONObject();
		
		// The single placeholder is bound to the literal "core::section" below, so only rows whose
		// name column holds that value are chosen.
		String secSQL = "select id from 'core::section' where name=?";
		
		// secUpdate narrows the rows by providerName; any other value, such as CORE_SEC_UPDATE,
		// keeps the unfiltered query.
		if(secUpdate==EDITORIAL_SEC_UPDATE)
			secSQL = "SELECT id FROM 'core::section'" +
								"where providerName ='editorial' AND name=?";
        if(secUpdate==FINANCE_SEC_UPDATE)
			secSQL = "SELECT id FROM 'core::section' where providerName = 'finance' AND name=?";
        
		// Each cursor opened in this method is closed before its loop moves on, so no cursor stays
		// open across sections.
		Cursor secIdsCur = mCoreModel.execRawQuery(secSQL, new String[]{"core::section"});
		
		// An empty table yields an empty JSON object, which mobileSync still sends as "dt".
		if (secIdsCur.getCount() != 0 && secIdsCur.moveToFirst()){
			while(!secIdsCur.isAfterLast()){
				PMLog.v("==== IN secIdsCur");
				String secId = secIdsCur.getString(0);
				
				JSONObject secJSON = new JSONObject();
				/*
				 * For each section collect on, ut and st; enabled finance
				 * sections also get fi and sy (the exchange:symbol list)
				 */
				boolean shouldUpdate = true;
				boolean secIsCore = false;
				boolean secIsFinance = false;
				
				// Reads the section's state again by id; if the row has gone, the section is still
				// added with an empty object.
				Cursor secDataCur = mCoreModel.execRawQuery("SELECT enabled,updateTime,providerName,syncTime FROM 'core::section' where id=? AND name=?", new String[]{secId, "core::section"});
			    PMLog.v("==== IN secDataCur "+ secDataCur.getCount());
			    if (secDataCur.getCount() != 0 && secDataCur.moveToFirst()){
			    	String enabled = secDataCur.getString(secDataCur.getColumnIndex("enabled"));
					// Only the string "1" counts as enabled. Disabled sections still report on, ut
					// and st but get no fi or sy.
					if (!enabled.equals("1"))
					{
						shouldUpdate = false;
					}
					String updateTime = secDataCur.getString(secDataCur.getColumnIndex("updateTime"));
					String secType = secDataCur.getString(secDataCur.getColumnIndex("providerName"));
					String st = secDataCur.getString(secDataCur.getColumnIndex("syncTime"));
					
					// org.json drops a key whose value is null, so a null updateTime or syncTime
					// leaves that key out instead of sending a null.
					secJSON.put("on", enabled);
					secJSON.put("ut", updateTime);
					secJSON.put("st", st);
					
					// 'core' and 'editorial' sections are handled alike and finance sections
					// apart; any other provider gets only on, ut and st.
					if (secType.equals("core") || secType.equals("editorial"))
						secIsCore = true;
					if(secType.equals("finance")){
						secIsFinance = true;
					}
					secDataCur.moveToNext();
				
					// For core and editorial sections the loops below scan every contentPriority
					// row of the section and keep the largest updateTime in maxTimeStamp. Each
					// updateTime must parse as a long, or NumberFormatException ends the whole
					// request.
					if(shouldUpdate){
						if(secIsCore){
							long maxTimeStamp = 0;
							Cursor timeStampCur = mEditorialModel.execRawQuery("SELECT _id FROM 'editorial::contentPriority' _mCP WHERE _mCP.sectionID=?", new String[]{secId});
								
							if (timeStampCur.getCount() != 0 && timeStampCur.moveToFirst()){
								while (!timeStampCur.isAfterLast()){
									Cursor timeCur = mEditorialModel.execRawQuery("SELECT cp.modelType, cp.modelID, cp.updateTime FROM 'editorial::contentPriority' cp WHERE _id=?", new String[]{timeStampCur.getString(0)});
									if (timeCur.getCount() != 0 && timeCur.moveToFirst()){
									
										while (!timeCur.isAfterLast()){
											
											long currTimeStamp = Long.parseLong(timeCur.getString(2));
											if (currTimeStamp > maxTimeStamp){
												maxTimeStamp = currTimeStamp;
											}
											timeCur.moveToNext();
										}
									}
									timeCur.deactivate();
									timeCur.close();
																	
									timeStampCur.moveToNext();
								}
							}
							timeStampCur.deactivate();
							timeStampCur.close();
							
							// When syncTime was null, put skipped "st" above, so core and
							// editorial sections fall back to st 0.
							if (!secJSON.has("st"))
								secJSON.put("st", 0);
						}else if(secIsFinance){
							PMLog.v("==== IN usFinance "+ secId);
							// The finance database is opened per finance section and closed once
							// its two queries are done.
							PMFinancialModelsDBAdapter mFinanceModel = new PMFinancialModelsDBAdapter(context, clientData);
							mFinanceModel.open();
							// LIMIT 1 takes the updateTime of one financials row of the section,
							// with no ordering, as "fi".
							String syncStatement = "SELECT updateTime FROM 'finance::financials' WHERE sectionID = ? LIMIT 1";
							Cursor fiCur = mFinanceModel.execRawQuery(syncStatement, new String[]{secId});
							
							if (fiCur.getCount() != 0 && fiCur.moveToFirst()){
								
								secJSON.put("fi", Long.parseLong(fiCur.getString(0)));
							}
							
							fiCur.deactivate();
							fiCur.close();
							
							// Joins exchange and symbol with a colon in SQL; rows with an empty
							// _id are skipped.
							syncStatement = "SELECT a.exchange || ':' || a.symbol as symbol " +
	                        "FROM 'finance::financialItems' a " +
	                        " WHERE a.sectionID = ? AND _id != ''";
							Cursor syCur = mFinanceModel.execRawQuery(syncStatement, new String[]{secId});
							
							if (syCur.getCount() != 0 && syCur.moveToFirst()){
								
								PMLog.v("==== IN syCur "+ syCur.getCount());
							    StringBuffer sb = new StringBuffer();
							    
							    while (!syCur.isAfterLast()){
							    	String exchangeSymbol = syCur.getString(0);
							    	    	
								    	sb.append(exchangeSymbol);
								    	// isLast keeps a comma from trailing the list. For rows
								    	// X:A and Y:B the text is X:A,Y:B.
								    	if (!syCur.isLast()) {
								    		sb.append(",");
								    	}
								    	syCur.moveToNext();
								}			
							
							    	// The one-argument encode uses the platform default charset;
							    	// the example above becomes X%3AA%2CY%3AB.
							    	secJSON.put("sy",URLEncoder.encode(sb.toString()));

							}
							
							syCur.deactivate();
							syCur.close();								
												
							if(mFinanceModel.isDbOpen())
								mFinanceModel.close();
						}
					}
				}	
				secDataCur.deactivate();
				secDataCur.close();
				
				
				// Section ids are the keys, so two rows with the same id leave only the later
				// object.
				rtnArr.put(secId, secJSON);
				
				secIdsCur.moveToNext();
			}
		}
		secIdsCur.deactivate();
		secIdsCur.close();
		
		// Close failures are only logged, so the built object is returned even if a close throws.
		try{
			mCoreModel.close();
			mEditorialModel.close();
		}catch(Exception e){
			PMLog.e(e.toString());
		}
		
		return rtnArr;
	}
	
    
	/**
	 * Appends the parameters of the three-argument form to endpoint as a query string. Values are
	 * URL-encoded but names are not, and a null value is sent as the text "null". With endpoint
	 * "u?", the result reads u?mcc=...&mnc=...&...&height=800 with no trailing ampersand.
	 */
	public static String getPostContent(Context context, String subHash, String shs, String endpoint){
		List<NameValuePair> nvPairs = getPostContent(context, subHash, shs);
		
		String postContent = endpoint;
		for(int i =0;i<nvPairs.size();i++){
			NameValuePair currentNV = nvPairs.get(i);
			// Only the last pair omits the "&" separator.
			if(i == nvPairs.size()-1){
				postContent += currentNV.getName() + "=" + URLEncoder.encode(String.valueOf(currentNV.getValue()));
			}else{
				postContent += currentNV.getName() + "=" + URLEncoder.encode(String.valueOf(currentNV.getValue())) + "&";
			}
		}
		
		return postContent;
	}
	
	/****
	 * Returns list of parameters that must ALWAYS be included in a mobile flex request
	 * 
	 * @param context
	 * @param subHash
	 * @param shs
	 * @return
	 */
	public static List<NameValuePair> getPostContent(Context context, String subHash, String shs){
		// The same eleven parameters in a fixed order go out with every flex request. Note that
		// "v" carries shs and "shs" carries the subscriber hash.
		String subHashUnwrapped = subHash;
		// A null hash falls back to the stored preference, which may itself be null and is then
		// sent as such.
		if(subHashUnwrapped==null){
			SharedPreferences sharedPrefs = context.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
			subHashUnwrapped = sharedPrefs.getString("subHash", null);
		}
		
		List<NameValuePair> rtn = new ArrayList<NameValuePair>();
		// Each PMConfig.instance(context) call fetches the configuration again for mcc, mnc, width
		// and height.
		rtn.add(new BasicNameValuePair("mcc", PMConfig.instance(context).getMCC()));
		rtn.add(new BasicNameValuePair("mnc", PMConfig.instance(context).getMNC()));
		rtn.add(new BasicNameValuePair("v", shs));
		rtn.add(new BasicNameValuePair("shs", subHashUnwrapped));
		rtn.add(new BasicNameValuePair("lang", "en"));
		rtn.add(new BasicNameValuePair("device_type", "android"));
		rtn.add(new BasicNameValuePair("appver", "1.1"));
		rtn.add(new BasicNameValuePair("os", PM.OS_VERSION));
		rtn.add(new BasicNameValuePair("carrier", PM.CARRIER));
		rtn.add(new BasicNameValuePair("width", String.valueOf(PMConfig.instance(context).getDisplayWidth())));
		rtn.add(new BasicNameValuePair("height", String.valueOf(PMConfig.instance(context).getDisplayHeight())));
		return rtn;
	}

	/**
	 * The check and the assignment are not synchronized, so two threads calling first at the same
	 * moment could each build an instance. Arguments passed after the first call are ignored.
	 */
	public static PMMobileReqRes instance(Context context, Hashtable clientData) {
		// dbAccess is assigned only here, once, beside the singleton.
		if (null == _instance) {
			_instance = new PMMobileReqRes(context, clientData);
			dbAccess = PMDataAccess.instance(context, clientData);
		}

		return _instance;
	}

	/**
	 * Posts mcc, mnc and carrier as a UTF-8 form and returns the reply stream unparsed; any
	 * failure yields null. The caller must close the stream.
	 */
	public static InputStream mobileAds(String location, Context context) {
		StringBuffer postURL = new StringBuffer();

		InputStream inputStream = null;

		// Path: base URL, "mobileads/", the device segment (already ending in a slash), then
		// location and a slash.
		postURL.append(PM.getBaseURL(context) + "mobileads/");
		postURL.append(mDeviceInfo);
		postURL.append(location+"/");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(postURL.toString());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mcc", PMConfig.instance(context).getMCC()));
		nameValuePairs.add(new BasicNameValuePair("mnc", PMConfig.instance(context).getMNC()));
		nameValuePairs.add(new BasicNameValuePair("carrier_name", PM.CARRIER));

		String postSize = "";
		String responseSize = "";
		try {
			// The body size is measured here, before sending, so it can go into the snapshot line.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			// Size of the POST body
			postSize = getEntitySize(httppost.getEntity());
			
			PMLog.v("postURL: " + postURL.toString());
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			
			HttpEntity entity = response.getEntity();
			
			responseSize = getEntitySize(entity);
			// The snapshot line is time,N,url,response size,post size,response size; the response
			// size appears twice.
			PMLog.appendSnapShot(System.currentTimeMillis() + "," +"N" + "," + postURL.toString() + "," + responseSize + "," + postSize + "," + responseSize,context);		
			
			// The status code is only logged, so a non-200 reply is still returned as a stream.
			inputStream = entity.getContent();
			
			PMLog.v("Entity Size - " + entity.getContentLength() + " " + postURL);
	        PMLog.v("Ads MobileSync Status Line: " + response.getStatusLine());
	        
		} catch (Exception e) {
			PMLog.e("Ads MobileSync Exception: " + e.getMessage(), e);
			inputStream = null;
		}
		return inputStream;
	}

	/*********************************************************************************************
	 * mobileDartAd.
	 * 
	 * @param sectionGUID
	 *            - The target section.
	 * @param isDashboard
	 *            - Used to determine section target is dashboard or activity.
	 * @return Returns a Hashtable of responses.
	 ********************************************************************************************/

	public static Hashtable mobileDartAd(String sectionGUID, boolean isDashboard) {
		
		// Returns the parsed ad table, or null when ads are disabled or any step fails.
		Hashtable rtnObj = null;

		try {
			// With the flag off no request is made and null is returned.
			if (PM.DART_ENABLED) {
				HttpGet httpGet;
				// Section targeting applies only when enabled and the GUID is not "0"; a null GUID
				// throws here and ends in the catch with null.
				if (PM.DART_USE_SECTION_TARGETING && !sectionGUID.equals("0")) {
					
				    String siteId;
				    // The site ID comes from the dashboard or the activity mapping, depending on
				    // where the ad will show.
				    if (isDashboard) {
					    siteId = PMSectionTargeting.instance().getSiteIDForDashboardSection(sectionGUID);
				    } else {
				    	siteId = PMSectionTargeting.instance().getSiteIDForActivitySection(sectionGUID);
				    }
					String dartUrl = "http://ad.mo.doubleclick.net/DARTProxy/mobile.handler?k="
							+ siteId + ";" + "sz=1000x1000" + "&r=x&ua=";
					 // The user agent is URL-encoded because it is placed as the last query value.
					 httpGet = new HttpGet(dartUrl + URLEncoder.encode(PMConfig.instance().getUserAgent()));
				} else {
						// Without targeting, a fixed site key is used.
						httpGet = new HttpGet("http://ad.mo.doubleclick.net/DARTProxy/mobile.handler?k="
											+ "tc.mobile.THN;"+"sz=1000x1000" + "&r=x&ua=" + URLEncoder.encode(PMConfig.instance().getUserAgent()));
				
				}
		
				// ***Execute GET Request***
				HttpClient httpClient = new DefaultHttpClient();
				// A new client per call; the reply goes to PMAdParserDART without any status
				// check.
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity responseEntity = response.getEntity();
				InputStream responseInputStream = responseEntity.getContent();
				
				// The parser reads the raw content stream directly.
				PMAdParserDART adParser = new PMAdParserDART(responseInputStream);
				rtnObj = adParser.parse();
				if (rtnObj != null) {
					rtnObj.toString();
				}
			}
		} catch (Exception e) {
			PMLog.e(e.toString());
			rtnObj = null;
		}
		
		return rtnObj;

	}

	/******************************************************************************************* 
	 * mobileImageReq
	 * 
	 * @param nvPairs
	 *            - The parameters to be sent with the request.
	 * @param triggerType
	 *            - The trigger type, appended to the URL.
	 * @param triggerID
	 *            - The id of the model the request was triggered from.
	 * @param countSTAGE
	 *            - The trigger stage, appended to the URL.
	 * @return InputStream - the response stream, or null if the status is not 200
	 ********************************************************************************************/
	public static InputStream mobileImageReq(List<NameValuePair> nvPairs, String triggerType, String triggerID, String countSTAGE) throws Exception {
		// Unlike the other request methods this one lets exceptions reach the caller. It returns a
		// stream only for a 200 reply and null otherwise.
		StringBuffer postURL = new StringBuffer();

		InputStream inputStream = null;

		// Reads the static mContext and mDeviceInfo, so instance() must have run first.
		postURL.append(PM.getBaseURL(mContext) + "mobileimagereq/");
		postURL.append(triggerType + "/");
		postURL.append(triggerID + "/");
		postURL.append(mDeviceInfo);
		postURL.append(countSTAGE + "/");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(postURL.toString());
		
		HttpResponse response = null;

		httppost.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
		HttpEntity entity = null;

		// Transport and encoding errors from here propagate to the caller as declared.
		response = httpclient.execute(httppost);
		String responseLine = response.getStatusLine().toString();

		// The status line is matched as text, for example "HTTP/1.1 200 OK".
		if (responseLine.contains("200")) {
			entity = response.getEntity();
			inputStream = entity.getContent();

			PMLog.v("Entity Size - " + entity.getContentLength() + " " + postURL);

		} else {
			// On failure every sent parameter is logged by name and value to help trace the
			// rejected request.
			for(int i=0; i< nvPairs.size(); i++){
				PMLog.e("Attribute name" + (nvPairs.get(i)).getName());
				PMLog.e("Attribute value " + (nvPairs.get(i)).getValue());
			}
			PMLog.e(responseLine);

			PMLog.e(postURL.toString());
			PMLog.e("Image download error ");
		}

		return inputStream;
	}
	/******************************************************************************************* 
	 * mobileReq
	 * 
	 * @param nvPairs
	 *            - The parameters to be sent with the request.
	 * @param triggerType
	 *            - The trigger type, appended to the URL.
	 * @param triggerID
	 *            - The id of the model the request was triggered from.
	 * @param countSTAGE
	 *            - The trigger stage, appended to the URL.
	 * @return ArrayList<Hashtable>
	 ********************************************************************************************/
	public static ArrayList<Hashtable> mobileReq(List<NameValuePair> nvPairs, String triggerType, String triggerID, String countSTAGE) {
		// Sends the form, decompresses a gzip reply, parses it with PMResponsesParser and returns
		// its response tables. Any exception yields null.
		StringBuffer postURL = new StringBuffer();

		postURL.append(PM.getBaseURL(mContext) + "mobilereq/");
		postURL.append(triggerType + "/");
		postURL.append(triggerID + "/");
		postURL.append(mDeviceInfo);
		postURL.append(countSTAGE + "/");

		HttpClient httpclient = new DefaultHttpClient();
		
		ArrayList<Hashtable> responses;
		
		try {
			// The POST is built inside the try, so a malformed URL from a bad segment also ends in
			// null.
			HttpPost httppost = new HttpPost(postURL.toString());
			
			// Ask for a gzip-compressed response
			httppost.addHeader("Accept-Encoding", "gzip");
			
			httppost.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
			// Retrieve HTTP Post Size
			String postEntitySize = getEntitySize(httppost.getEntity());						
					
			HttpResponse response = httpclient.execute(httppost);
			
			HttpEntity entity = response.getEntity();
						
			// HTTP Response Size
			String responseEntitySize = getEntitySize(entity);
			PMLog.appendSnapShot(System.currentTimeMillis() + "," +"N" + "," + postURL.toString() + "," + responseEntitySize + "," + postEntitySize + "," + responseEntitySize,mContext);
				
			// Only logged; decompression is decided by the Content-Encoding header further down.
			Header contentEncoding = entity.getContentEncoding();
			
			String responseLine = response.getStatusLine().toString();
			
			// A non-200 reply is logged but still parsed, so a server error page usually fails in
			// SAX and returns null.
			if(!responseLine.contains("200"))
				PMLog.e("PMMobileReqRes : Response is : " + responseLine);
			
			if(contentEncoding != null)
				PMLog.v("Content encoding " + contentEncoding.getValue() );
			
			InputStream inputStream = entity.getContent();
			InputStream rsp = null;
			
			// Decode a gzip-encoded response
			Header header = response.getFirstHeader("Content-Encoding");
			// The server may ignore Accept-Encoding, so the reply is decompressed only when it
			// says gzip, matched without regard to case.
			if (header != null && header.getValue().equalsIgnoreCase("gzip")){
				GZIPInputStream in = new GZIPInputStream(inputStream);
				rsp = in;
				
			}
			else{
				rsp = inputStream;
			}
		
			PMLog.v(entity.getContentLength() + " " + postURL);
			
			// A fresh parser per call; PMResponsesParser keeps the collected tables, so one
			// handler must not serve two requests.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			PMResponsesParser pm = new PMResponsesParser();

			/*
			 * Parser is given to the XMLReader and InputStream is given to
			 * the PMResponsesParser class to fill the ArrayList
			 */
			xr.setContentHandler(pm);

			// Reads the whole (decompressed) reply into memory before parsing starts.
			bufferStreamAndParse(rsp, xr);
			responses = pm.getResponses();
			
		} catch (Exception e) {
			// Both parse and network errors land here and map to null.
			PMLog.e("MobileReq Exception: " + e.getMessage(), e);
			e.printStackTrace();
			return null;
		}
		return responses;
	}

	/******************************************************************************************* 
	 * mobileReqAd
	 * 
	 * @param nvPairs
	 *            - The parameters to be sent with the request.
	 * @param adLoc
	 *            - The ad location, appended to the URL.
	 * @return ArrayList<Hashtable>
	 ********************************************************************************************/
	public static ArrayList<Hashtable> mobileReqAd(List<NameValuePair> nvPairs,String adLoc) {
		// Works like mobileReq but posts to a fixed host under the mobileads path instead of the
		// configured base URL.
		StringBuffer postURL = new StringBuffer();

		// Path: fixed prefix, the device segment, then adLoc and a slash.
		postURL.append("http://apps.publisher.example/mobilereq/mobileads/");
		postURL.append(mDeviceInfo);
		postURL.append(adLoc + "/");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = null;
		
		String postEntitySize = "";
		String responseEntitySize = "";
		
		ArrayList<Hashtable> responses;
		
		try {
			httppost = new HttpPost(postURL.toString());
		
			// Ask for a gzip-compressed response
			httppost.addHeader("Accept-Encoding", "gzip");
		
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8);			
			// Sets the form content type explicitly on the entity before attaching it.
			formEntity.setContentType(URLEncodedUtils.CONTENT_TYPE);
			httppost.setEntity(formEntity);
			// Retrieve HTTP Post size
			postEntitySize = getEntitySize(formEntity);
					
			HttpResponse response = null;		
			response = httpclient.execute(httppost);
				
			HttpEntity entity = response.getEntity();
			// HTTP Response Size
			responseEntitySize = getEntitySize(entity);
			PMLog.appendSnapShot(System.currentTimeMillis() + "," +"N" + "," + postURL.toString() + "," + responseEntitySize + "," + postEntitySize + "," + responseEntitySize,mContext);
			InputStream inputStream = entity.getContent();
			InputStream rsp = null;
			
			// Decode a gzip-encoded response
			Header header = response.getFirstHeader("Content-Encoding");
			// Only a reply that declares gzip is decompressed; anything else is parsed as it
			// arrives.
			if (header != null && header.getValue().equalsIgnoreCase("gzip")){
				GZIPInputStream in = new GZIPInputStream(inputStream);
				rsp = in;
			}
			else{
				rsp = inputStream;
			}
			
			PMLog.v("Entity Size - " + entity.getContentLength() + " " + postURL);
			PMLog.v("mobileReqAd URL: " + postURL.toString());
			PMLog.v("mobileReqAd Status Line: " + response.getStatusLine());
				
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			PMResponsesParser pm = new PMResponsesParser();

			/*
			 * Parser is given to the XMLReader and InputStream is given to
			 * the PMResponsesParser class to fill the ArrayList
			 */
			xr.setContentHandler(pm);
			// Whole-reply buffering as in mobileReq; an empty or null stream ends in the catch
			// with null.
			bufferStreamAndParse(rsp, xr);				
			responses = pm.getResponses();
					
		} catch (Exception e) {
			PMLog.e("MobileAdReq Exception: " + e.getMessage(), e);
			return null;
		}		
		return responses;
	}

	/*******************************************************************************************
	 * mobileSync
	 * 
	 * @param context
	 *            - The Activity context that is calling the method
	 * @param secType
	 *            - First URL segment, e.g. "core"
	 * @param syncTime
	 *            - Second URL segment, e.g. "baseUpdate"
	 * @param sdsFlag
	 *            - The sync mode, e.g. "background"
	 * @param subHash
	 *            - The subscriber hash
	 * @param modelFetcher
	 *            - Used to load the sync points
	 * @param seq
	 *            - Argument of the sync point SQL queries
	 * @param query
	 *            - Query selecting the sync points
	 * @return InputStream() - Returns the XML stream of data, or null on failure
	 *********************************************************************************************/
	public static InputStream mobileSync(Context context, String secType, String syncTime, String sdsFlag, String subHash, PMModelFetcher modelFetcher, String seq, String query, Hashtable clientData) {
		// Builds a form-style body of "request=" followed by raw JSON, posts it, and returns the
		// (possibly decompressed) reply stream. Any failure, including a non-200 status, yields
		// null.
		StringBuffer postURL = new StringBuffer();

		InputStream inputStream = null;

		// Path: base/mobilesync/secType/syncTime/sdsFlag/device segment/subHash/. A null subHash
		// is written as "null".
		postURL.append(PM.getBaseURL(mContext) + "mobilesync/");
		postURL.append(secType + "/");
		postURL.append(syncTime + "/");
		postURL.append(sdsFlag + "/");
		postURL.append(mDeviceInfo);
		postURL.append(subHash + "/");
		PMLog.v("-> mobileSync Request @ " + postURL);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = null;

		try {
			StringWriter requestWriter = new StringWriter();
			
			// The JSON after "request=" is not URL-encoded even though the content type is set to
			// form encoding.
			requestWriter.append("request=");
			
			JSONObject json = new JSONObject();
			
			// Sync points are selected by sdsFlag and "secType/syncTime", e.g. "background" and
			// "core/baseUpdate" when refresh calls.
			ArrayList<Hashtable> modelArr = modelFetcher.fetchModelsArray(query, new String[] { sdsFlag, secType + "/" + syncTime }, "SelectSyncPoint");
			
			// All sync points write the same keys of one JSON object, so the body carries the sp
			// and ls of the last point. A "dt" from an earlier point stays when a later point sets
			// none.
			for (Hashtable currSyncPoint : modelArr) {
				String tmpSyncPointId = String.valueOf(currSyncPoint.get("id"));
				PMLog.v("syncpoint id: " + tmpSyncPointId);
				String tmpNextSyncPointId = String.valueOf(currSyncPoint.get("lastSyncTime"));
				PMLog.v("last sync time: " + tmpNextSyncPointId);
				// String.valueOf turns a missing id or lastSyncTime into the text "null".
				json.put("sp", tmpSyncPointId);
				json.put("ls", tmpNextSyncPointId);
				
				// _query names how the point's "dt" is built; a point without one adds only sp and
				// ls.
				Object oDataReq = currSyncPoint.get("_query");
				PMLog.v("h2: " + currSyncPoint);
				
				if (oDataReq != null) {
					String dataReq = (String) oDataReq;
					PMLog.v("Query id: " + dataReq);
					
					//Seeing if data section provided by core/editorial
					boolean isCoreSection = dataReq.equals("core_baseUpdate");
					boolean isEditorialSection = dataReq.equals("editorial_sectionUpdate");
					boolean isFinanceSection = dataReq.equals("finance_financialUpdate");

					// core_baseUpdate and editorial_sectionUpdate both use the editorial filter of
					// getJSONArr, so core-only sections are not included.
					if (isCoreSection || isEditorialSection) {
						json.put("dt", getJSONArr(context, EDITORIAL_SEC_UPDATE, clientData));
					}else if(isFinanceSection){
						json.put("dt", getJSONArr(context, FINANCE_SEC_UPDATE, clientData));
					}else {
						// Any other name is looked up as a string resource id of SQL; an unknown
						// name leaves "dt" as it was.
						Integer syncQuery = PM.SYNCPOINTS_TABLE.get(dataReq);						
						
						if (syncQuery != null) {
							String sql = context.getString(syncQuery.intValue());
							PMLog.e("=====SQL QUERY " + sql);
							
							// seq is the single bound argument of that SQL; refresh passes null.
							ArrayList<Hashtable> secArray = modelFetcher.fetchSyncPointsArray(sql,new String[] { seq }, "Syncpoint SQL Query#: "+ dataReq);
							
							StringBuffer rtn = new StringBuffer();
							boolean first = true;
							
							// Joins each row's payload with commas, e.g. payloads a and b give
							// "a,b"; no rows give "".
							for (Hashtable secData : secArray) {
								
								if (first) {
									rtn.append((String)secData.get("payload"));
									first = false;
								} else {
									rtn.append("," + (String)secData.get("payload"));
								}
							}
							
							json.put("dt", rtn.toString());
							
						}
					}
				}
			}
			
			// JSONObject.toString escapes the values but does not order the keys, so the body's
			// key order is unspecified.
			requestWriter.append(json.toString());
			
			PMLog.v("JSON: " + json.toString());

			PMLog.v("postURL: " + postURL.toString());
			PMLog.v("request body: " + requestWriter.toString());

			// The whole body is sent as UTF-8 text.
			StringEntity entityRequest = new StringEntity(requestWriter.toString(), HTTP.UTF_8);
			entityRequest.setContentType(URLEncodedUtils.CONTENT_TYPE);
			httppost = new HttpPost(postURL.toString());

			// Ask for a gzip-compressed response
			httppost.addHeader("Accept-Encoding", "gzip");

			httppost.setEntity(entityRequest);
			HttpResponse httpResponse = httpclient.execute(httppost);
			
			String responseLine = httpResponse.getStatusLine().toString();
			
			// A non-200 reply throws into the catch, so the caller sees null instead of an error
			// body.
			if (responseLine.contains("200")){
				inputStream = httpResponse.getEntity().getContent();
			}else{
				throw new Exception();
			}
			
			// Decode a gzip-encoded response
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			// The stream is wrapped only after the status check; GZIPInputStream reads the gzip
			// header at once, so a bad header also ends in null.
			if (header != null && header.getValue().equalsIgnoreCase("gzip")){
				GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
				inputStream = gzipInputStream;
			}
			
		} catch (Exception e) {
			// Every failure is folded into null, which bufferStreamAndParse later turns into an
			// IOException.
			PMLog.e("MobileSync Exception: " + e.getMessage(), e);
			inputStream = null;
		}

		return inputStream;
	}

	/*******************************************************************************************
	 * parseFlexResponse
	 * 
	 * @param s
	 *            - The JSON response text
	 * @param dataModel
	 *            - The flex data model key
	 * @param context
	 *            - The Activity context that called the parse
	 * @return Hashtable - flags telling whether the layout and/or data were updated
	 * @throws JSONException 
	 ********************************************************************************************/
	private static Hashtable parseFlexResponse(String s, String dataModel, Context context) throws JSONException {
		// Any of the three top-level keys may be missing, and each present one is applied on its
		// own. The returned table holds didLayoutUpdate and/or didScoresUpdate set to true; an
		// absent key means no update.
		Hashtable didContentUpdate = new Hashtable();
		
		long dynStartTime = System.currentTimeMillis();
		PMLog.v("LOG= parseFlexData start time " + String.valueOf(dynStartTime));
	
			// The text is trimmed first, so leading whitespace or a trailing newline do not fail
			// the parse; invalid JSON throws JSONException to requestFlex.
			JSONObject obj = new JSONObject(s.trim());

			
			JSONObject data = null;
			JSONObject prop = null;
			JSONObject layout = null;
			
			// Each section, when present, must itself be a JSON object, or getJSONObject throws.
			if(obj.has("data")){
				PMLog.v("Received an update in flex:data");
				data = obj.getJSONObject("data");
			}
			
			if(obj.has("properties")){
				PMLog.v("Received an update in flex:properties:version");
				prop = obj.getJSONObject("properties");
			}
			
			if(obj.has("layout")){
				PMLog.v("Received an update in flex:layout");
				layout = obj.getJSONObject("layout");
			}
			
			Hashtable dynamicContentList = new Hashtable();
			
			// prop.get throws JSONException when "properties" has no "version".
			if(prop != null){
				Object version = prop.get("version");
				dynamicContentList.put("version", version);
			}
			
			// The stored layout row carries key, the layout text and the version when one came
			// with it.
			if (layout != null){
				dynamicContentList.put("key", dataModel);
				dynamicContentList.put("value", layout.toString());
				dbAccess.addDynamicLayoutModel(dynamicContentList, "");
				didContentUpdate.put("didLayoutUpdate", true);
			}
		
			/*
			 * Each entry of the data object is cached in memory and stored
			 * in the database under the flex model key.
			 */
			if (data != null) {
				// Cleared so the layout fields do not leak into the data step; the data step uses
				// its own tables.
				dynamicContentList.clear();
				
				Hashtable<String, String> tmpKeyData = new Hashtable<String, String>();
				Hashtable<String, JSONObject> tmpKeyJSONData = new Hashtable<String, JSONObject>();
				
				// Every value under "data" must be an object, so a single scalar entry aborts the
				// whole update with JSONException.
				Iterator keys = data.keys();
				while(keys.hasNext()){

					String key =(String)keys.next();
					// Two views of the same entry: text for the database, objects for the memory
					// cache.
					tmpKeyData.put(key, data.getJSONObject(key).toString());
					tmpKeyJSONData.put(key, data.getJSONObject(key));
					
				}
				
				// The cache is updated before the database write, so getFlexData sees the new
				// entries even if that write fails.
				updateDynamicDataHash(tmpKeyJSONData);
				
				if (obj != null) {
					dbAccess.addDynamicDataModel(tmpKeyData, dataModel);
				}
				
				didContentUpdate.put("didScoresUpdate", true);
			}
			// Sent after every successful parse, even when the reply held none of the three keys.
			context.sendBroadcast(new Intent("UpdateScoresTHN"));

		
		long dynParseFlexEndTimestamp = System.currentTimeMillis() - dynStartTime;
			
		PMLog.v("LOG= parseFlexData start time " + String.valueOf(dynParseFlexEndTimestamp));
	
		// An empty table means the reply parsed but changed nothing.
		return didContentUpdate;

	}
	
	/**
	 * Replaces the whole cache with the database contents for modelKey; entries for other keys are
	 * lost until reloaded.
	 */
	public static void populateDynamicData(String modelKey, Context context){
		dynamicData.clear();
		dynamicData = dbAccess.getDataModel(modelKey);
	}

	/*******************************************************************************************
	 * refreshFlex
	 * 
	 * @param key
	 *            - Unique Flex Data Model Key
	 * @param context
	 *            - Current Activty context
	 * @param subscriptionStatus
	 *            - Subscriber hash, read from the preferences when null
	 * @param shs
	 *            - Value sent as the "v" parameter
	 * @return Hashtable - result of requestFlex
	 ********************************************************************************************/
	public static Hashtable refreshFlex(String key,Context context, String subscriptionStatus, String shs) {
		// Same call as requestFlex; subscriptionStatus becomes the "shs" parameter and shs becomes
		// "v".
		return requestFlex(key, context, subscriptionStatus, shs);
	}
	
	/**
	 * Each call registers a new receiver and replaces the stored one, so earlier receivers stay
	 * registered until their holder unregisters them.
	 */
	public static PMDynamicUpdateReceiver registerDynamicUpdateReceiver(Context context) {		
		receiver = new PMDynamicUpdateReceiver();

		// Listens only for the "DynamicUpdatenTHN" action, spelled exactly as given.
		IntentFilter filter = new IntentFilter("DynamicUpdatenTHN");
		context.registerReceiver(receiver, filter);
	
		return receiver;
	}
			
	/**
	 * Holds only the last receiver registered.
	 */
	private static PMDynamicUpdateReceiver receiver;
	
	/*******************************************************************************************
	 * requestFlex
	 * 
	 * @param dataModel
	 *            - Unique Flex Data Model Key
	 * @param context
	 *            - Current Activty context
	 * @param subscriptionStatus
	 *            - Subscriber hash, read from the preferences when null
	 * @param stopStamp
	 *            - Value sent as the "v" parameter
	 * @return Hashtable - update flags, or null on failure
	 ********************************************************************************************/
	public static Hashtable requestFlex(String dataModel, Context context, String subscriptionStatus, String stopStamp) {
		// Fetches one flex model with a GET, parses it and stores it; returns the update flags
		// from parseFlexResponse, or null on a non-200 reply, a network error or a parse error.
		long beginFlexRequestTimeStamp  = System.currentTimeMillis();
		PMLog.v("Begin flex data request for: " + dataModel + " @ " + String.valueOf(beginFlexRequestTimeStamp));
		String url = PM.getDynamicUrl(context) + dataModel;
		HttpResponse httpResponse;
		HttpClient httpclient = new DefaultHttpClient();
		// Create a 10 second timeout for the request.
		HttpParams timeout = httpclient.getParams();
		// Both the connect and the read wait are capped, so a dead server fails within about 10
		// seconds per stage.
		HttpConnectionParams.setConnectionTimeout(timeout, 10000);
		HttpConnectionParams.setSoTimeout(timeout, 10000);
	
		// The parameters go in the query string: dynamic URL + dataModel + "?" + encoded pairs.
		String postUrl = getPostContent(context, subscriptionStatus, stopStamp, url+"?");
		HttpGet httpget = new HttpGet(postUrl);
	
		InputStream inStream = null;
		HttpEntity entity = null;
		String responseLine = null;
		try {
			httpResponse = httpclient.execute(httpget);
			entity = httpResponse.getEntity();
			inStream = entity.getContent();
			responseLine = httpResponse.getStatusLine().toString();
	
			// Only a 200 reply is read; any other status falls through to null without reading the
			// body.
			if (responseLine.contains("200")){
				Header contentEncoding = entity.getContentEncoding();
				
				if(contentEncoding != null){
					PMLog.v("Content encoding " + contentEncoding.getValue() );
				}
						
				PMLog.v("Entity Size - " + entity.getContentLength() + " " + dataModel);
				long endFlexRequestTimeStamp  = System.currentTimeMillis() - beginFlexRequestTimeStamp;
				
				PMLog.v("End flex data request for: " + dataModel + " @ " + String.valueOf(endFlexRequestTimeStamp));

				// The response is JSON text; read it whole before parsing
				try{
					// The reply is read whole as text, because JSONObject needs the complete
					// document.
					String json = PMStringHelper.inputStreamToString(inStream);
					return parseFlexResponse(json,dataModel, context);
				}catch(JSONException e){
					// A parse failure logs the model key and status line and then returns null
					// below.
					PMLog.e("Error! - Failed to parse flex data @" + dataModel, e);
					PMLog.e(responseLine);
				}
			}
		} catch (Exception e) {
			PMLog.e("Error! - Failed to request flex data", e);
		}
		// Reached for every failure path, so callers must treat null as "nothing updated".
		return null;
	}
	
	/*******************************************************************************************
	 * sendDebugEmail
	 * 
	 * @param emailAddress
	 *            - The user defined email address
	 * @param attachment
	 *            - The log text to send
	 * @param HDtextfileName
	 *            - The name of the attached file
	 * @param theusername
	 *            - Appended to the mail subject
	 * @return boolean - true if the request was sent
	 ********************************************************************************************/
	public static boolean sendDebugEmail(String emailAddress,String attachment, String HDtextfileName, String theusername) {
		// Posts the log text as a form; the result is true whenever the request completes,
		// whatever status the server returns.
		String url = "http://publisher.example/dev/maillog/post.php";
		boolean status = false;
		try{
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
	
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	
		// The user name is appended to a fixed subject prefix.
		postParameters.add(new BasicNameValuePair("subject", "com.velvotro.android.THN " + theusername));
		postParameters.add(new BasicNameValuePair("attachment_file_name", HDtextfileName));
		postParameters.add(new BasicNameValuePair("body_text", "Android log attached - com.velvotro.android.THN 1.1"));
		postParameters.add(new BasicNameValuePair("address", emailAddress));
		postParameters.add(new BasicNameValuePair("log", attachment));
	
		
		HttpPost httpPostQuery = new HttpPost(url);
		httpPostQuery.setEntity(new UrlEncodedFormEntity(postParameters,HTTP.UTF_8));
	
		PMLog.v("URL : " + url);
		
		// The response is never read, only logged, so its connection is left to the client.
		response = httpclient.execute(httpPostQuery);
		
		PMLog.v("HTTP POST : " + response);
		
		HttpEntity entity = response.getEntity();
	
		PMLog.v("entity : " + entity);
		PMLog.v("response content : " + String.valueOf(entity.getContent()));
		PMLog.v(" : Entity Size of data - " + entity.getContentLength() + " " + url);
		
		// Set only after execute returns, so transport errors give false.
		status = true;
		}
		catch(Exception e)
		{
			PMLog.e("Error log : " + e);
			status = false;
		}
		return status;
	}
	
	/**
	 * Copies every entry into the shared cache, replacing any existing value for the same key; a
	 * null value makes Hashtable.put throw.
	 */
	public static void updateDynamicDataHash(Hashtable dynamicContentList){
		Enumeration keys = dynamicContentList.keys();

		while (keys.hasMoreElements()){
		
			String key = (String)keys.nextElement();
			// Removing before put gives the same result as a plain put, which already replaces the
			// value.
			if (dynamicData.containsKey(key)){
				
				dynamicData.remove(key);
				dynamicData.put(key, dynamicContentList.get(key));
			}else{
				
				dynamicData.put(key, dynamicContentList.get(key));
			}
		}
	}
	
	/*******************************************************************************************
	 * Prevents cloning
	 ********************************************************************************************/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Keeps a second instance from being made by cloning the singleton.
		throw new CloneNotSupportedException();
	}

	/*******************************************************************************************
	 * Get instance of mobileReq
	 ********************************************************************************************/
	public PMMobileReqRes getInstance() {
		// Returns the shared singleton; it needs an instance to call on, so it can never be
		// reached before instance() has run.
		return _instance;
	}
	/*******************************************************************************************
	 * refresh
	 * 
	 * @param context
	 *            - The Activity context that is calling the method
	 * @return boolean - Returns True if the product was refreshed.
	 ********************************************************************************************/

	public boolean refresh(Context context, String query, Hashtable clientData) throws RemoteException {
		// Runs the core/baseUpdate/background sync point and feeds the reply into PMModelsParser.
		// Returns true only if both the request and the parse finished without exception.
		boolean result = false;
		
		try {
		// mSettings was set by the constructor, which must have run for this instance method to be
		// called.
		String subHash = mSettings.getString("subHash", null);
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		final SAXParser sp = spf.newSAXParser();
		final XMLReader xr = sp.getXMLReader();
		// The parser gets its own data-access instance for the given clientData.
		final PMModelsParser p = new PMModelsParser(context, true, PMDataAccess.instance(context, clientData), clientData);
			
			xr.setContentHandler(p);
		
			// Makes sure the static state read by mobileSync is in place; after the first call
			// this has no effect.
			PMMobileReqRes.instance(context, clientData);
			// seq is null, so any sync-point SQL run for this point binds null.
			InputStream inputStreamSync = PMMobileReqRes.mobileSync(context, "core", "baseUpdate", "background", subHash, PMDataAccess.instance(context, clientData),null, query, clientData);
		
			InputSource input;
			input = new InputSource(inputStreamSync);
			
				// A failed sync gives a null stream here, which bufferStreamAndParse turns into an
				// IOException and this method into false.
				bufferSourceAndParse(input, xr); 
			
			PMLog.v("========== Finished refresh base update");
			
			result = true;
			
		}catch (Exception e){
			// Every failure, including runtime ones, is reported as false.
			PMLog.e("Failed to refresh in BG.",e);
			result = false;
		}
	
		return result;
	}
	
	/**
	 * Synchronized on the singleton, so only one sync point runs at a time. Only parser-setup, SAX
	 * and I/O errors are caught; other runtime exceptions reach the caller.
	 */
	public synchronized boolean runSyncPoint(String type, String time, String sds, String seq, Context context, String query, Hashtable clientData){
		boolean status = false;
	
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			PMModelsParser p = new PMModelsParser(context, true, access, clientData);
			xr.setContentHandler(p);
			
			// Reloads the preferences if the static field was never set.
			if (mSettings == null)
				mSettings = context.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
			
			String subHash = mSettings.getString("subHash", null);
			// Called before mobileSync so its static context and device segment are set.
			instance(context, clientData);
			// Passes the instance's own data access as the model fetcher.
			InputStream inputStreamSync = mobileSync(context, type, time, sds, subHash, access, seq, query, clientData);
			
			InputSource input;
			input = new InputSource(inputStreamSync);
			input.setEncoding("UTF-8");
			
			// A null reply from mobileSync surfaces here as an IOException and is caught below.
			bufferSourceAndParse(input, xr);
	
			status = true;
			
		}catch (ParserConfigurationException e){
			// All three handlers log the error and leave status false.
			PMLog.e("runSyncPoint exception caught : ", e);
			e.printStackTrace();
		}catch (SAXException e){
			PMLog.e("runSyncPoint exception caught : ", e);
			e.printStackTrace();
		}catch (IOException e){
			PMLog.e("runSyncPoint exception caught : ", e);
			e.printStackTrace();
		}
		// True only when the sync reply was fetched and fully parsed.
		return status;
	}


}
