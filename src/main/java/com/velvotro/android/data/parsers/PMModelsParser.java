/*
 * Handles SAX events for a model sync response. Each model element and its property children
 * become a PMModel whose properties are a flat list of alternating keys and values. That model is
 * then stored through one of three database adapters, chosen by model name. Some property types
 * are written to private app files named by the value attribute, and only the file name goes into
 * the list. Legacy ads text goes to a separate ads parser, core::notification models post a system
 * notification, and syncPoint models record a preference. Fields set in startElement and cleared
 * in endElement hold the open model, property and text, so events must arrive in document order.
 */
package com.velvotro.android.data.parsers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModel;
import com.velvotro.android.data.PMModelFetcher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMModelsParser extends DefaultHandler {

	// ELEMENT
	private static final int ELEMENT_RESPONSE = 0;
	private static final int ELEMENT_MOBILESYNC = 1;
	private static final int ELEMENT_MODELS = 2;
	private static final int ELEMENT_MODEL = 3;
	private static final int ELEMENT_LEGACY_MODEL = 4;
	private static final int ELEMENT_PROPERTY = 5;
	
	/**
	 * Maps tag local names to ELEMENT codes; both handlers return at once for any tag missing from
	 * it.
	 */
	private static Hashtable<String, Integer> _elementList = new Hashtable<String, Integer>();
	static {
		_elementList.put("response", ELEMENT_RESPONSE);
		_elementList.put("mobilesync", ELEMENT_MOBILESYNC);
		_elementList.put("models", ELEMENT_MODELS);
		_elementList.put("model", ELEMENT_MODEL);
		_elementList.put("legacyModel", ELEMENT_LEGACY_MODEL);
		_elementList.put("property", ELEMENT_PROPERTY);
	}
	
	// TYPE
	private static final int TYPE_BASE64 = 1;
	private static final int TYPE_HTML = 2;
	private static final int TYPE_LIST_CSV = 3;
	private static final int TYPE_SQL = 4;
	private static final int TYPE_TABLE_DATA = 5;
	
	/**
	 * Maps the property type attribute to a TYPE code.
	 */
	private static Hashtable<String, Integer> _propertyTypes;
	static {
		_propertyTypes = new Hashtable<String, Integer>();
		_propertyTypes.put("base64-IMG", TYPE_BASE64);
		_propertyTypes.put("HTML", TYPE_HTML);
		_propertyTypes.put("listCSV", TYPE_LIST_CSV);
		_propertyTypes.put("SQL", TYPE_SQL);
		_propertyTypes.put("tableData", TYPE_TABLE_DATA);
	}
	
	/**
	 * Model names sent to the editorial adapter, matched by exact string.
	 */
	private static ArrayList<String> _editoriaModelTypes;
	static {
		_editoriaModelTypes = new ArrayList<String>();
		_editoriaModelTypes.add("editorial::articleBody");
		_editoriaModelTypes.add("editorial::articleStub");
		_editoriaModelTypes.add("editorial::contentPriority");
		_editoriaModelTypes.add("editorial::imageStub");
		_editoriaModelTypes.add("editorial::videoStub");
		_editoriaModelTypes.add("editorial::newsAlert");
		_editoriaModelTypes.add("editorial::relatedContent");
	}
	
	/**
	 * Model names sent to the financial adapter.
	 */
	private static ArrayList<String> _financialModelTypes;
	static {
		_financialModelTypes = new ArrayList<String>();
		_financialModelTypes.add("finance::financials");
	}
	
	/**
	 * Created only when not in background mode; in background mode the fetcher's adapters are used
	 * and these stay null.
	 */
	private PMCoreModelsDBAdapter mDbAdapterW;
	private PMEditorialModelsDBAdapter mDbAdapterEditorialW;
	private PMFinancialModelsDBAdapter mDbAdapterFinancialW;
	private PMModelFetcher _fetcher;
	private boolean isBackground;
	
	/**
	 * Key, value and type attributes of the open property, reset to null when it closes.
	 */
	private String mCurrentKey;
	private String mCurrentValue;
	private String mPropertyContentType;
	/**
	 * Set inside a legacy model named ads, telling endElement to pass the collected text to the
	 * ads parser.
	 */
	private boolean mInAds;
	private boolean mInLegacyModel;
	
	private PMModel mCurrentModel;
	/**
	 * Alternating keys and values for the open model, always starting with updateTime, attached to
	 * the model when it closes.
	 */
	private ArrayList<String> mModelPropArr;
	
	/**
	 * Collects text for the open property or legacy model; a new writer replaces it after each
	 * closes so text does not carry over.
	 */
	private StringWriter mStringWriter;
	/**
	 * Id of the latest model; the value None makes both handlers skip that model and its
	 * properties. Starting empty means properties seen before any model are not skipped.
	 */
	private String mTempId = "";
	/**
	 * Id of the latest syncPoint model and the latest updateRateSeconds value, joined into a
	 * preference when a syncPoint model ends.
	 */
	private String mSyncPointID;
	private String mSyncPointURS;
	
	/**
	 * Maps string keys to Integer Android resource ids; this class reads OFFLINE_ADS and
	 * NOTIFICATION_ICON.
	 */
	private Hashtable resrouceIDS;
	
	private Context mContext;
	private SharedPreferences mSettings;
	
	/**
	 * In background mode no adapters are built here; in both modes the context supplies file
	 * output, system services and preferences.
	 */
	public PMModelsParser(Context context, boolean background, PMModelFetcher pmModelFetcher, Hashtable resIDS){
		resrouceIDS = resIDS;
		isBackground = background;
		if (!isBackground) {			
			mDbAdapterW = new PMCoreModelsDBAdapter(context);
			mDbAdapterEditorialW = new PMEditorialModelsDBAdapter(context);
			mDbAdapterFinancialW =  new PMFinancialModelsDBAdapter(context, resIDS);
		}
		
		_fetcher = pmModelFetcher;
		
		mContext = context;
		mStringWriter = new StringWriter();
		mSettings = mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Text is kept only inside a typed property or a legacy model; SAX may split one text run over
	 * several calls, so pieces are appended.
	 */
	public void characters(char[] buffer, int start, int length) {
		if (mPropertyContentType != null || mInLegacyModel) {
			mStringWriter.write(buffer,start,length);
		}
	}
	
	/**
	 * Only the adapters built here are closed; the fetcher's adapters are left open.
	 */
	public void endDocument() throws SAXException {
		if (!isBackground) {			
			mDbAdapterW.close();
			mDbAdapterEditorialW.close();
			mDbAdapterFinancialW.close();
		}
	}
	
	public void endElement(String uri, String localName, String name) throws SAXException {
		Integer eType = _elementList.get(localName);
		if (eType == null) return;
		
		switch (eType.intValue()) {
		case ELEMENT_PROPERTY:
			// Properties of a skipped model are dropped without touching the fields.
			if (mTempId.equals("None")) break;
			// A type that is not one of the five is stored as a plain key and value
			if (mPropertyContentType != null && _propertyTypes.containsKey(mPropertyContentType)) {
				switch (_propertyTypes.get(mPropertyContentType).intValue()) {
				case TYPE_BASE64:
					// The text is decoded from Base64 and written as bytes to a private file named
					// by the value attribute; on an IO error the trace is printed and the key and
					// file name are still added.
					try (FileOutputStream fos = mContext.openFileOutput(mCurrentValue, Context.MODE_PRIVATE)) {
						BufferedOutputStream out = new BufferedOutputStream(fos, 8192);
						byte[] decodeData = Base64.decodeBase64(mStringWriter.toString().getBytes());
						out.write(decodeData);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mModelPropArr.add(mCurrentKey);
					mModelPropArr.add(mCurrentValue);
					break;
				case TYPE_HTML:
					try (FileOutputStream fos = mContext.openFileOutput(mCurrentValue, Context.MODE_PRIVATE)) {
						BufferedOutputStream out = new BufferedOutputStream(fos, 8192);
						out.write(mStringWriter.toString().getBytes());
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mModelPropArr.add(mCurrentKey);
					mModelPropArr.add(mCurrentValue);
					break;
				// Expands a comma list into one pair per item, bracketed by marker pairs so the
				// list stays paired: key tags with value a,b adds <listcsv>,tags, tags,a, tags,b,
				// </listcsv>,tags.
				case TYPE_LIST_CSV:
					mModelPropArr.add("<listcsv>");
					mModelPropArr.add(mCurrentKey);
					String[] values = mCurrentValue.split(",");
					String value;
					for (int i = 0, length = values.length; i < length; i++) {
						value = values[i];
						mModelPropArr.add(mCurrentKey);
						mModelPropArr.add(value);
					}
					mModelPropArr.add("</listcsv>");
					mModelPropArr.add(mCurrentKey);
					break;
				case TYPE_SQL:
					try (FileOutputStream fos = mContext.openFileOutput(mCurrentValue, Context.MODE_PRIVATE)) {
						BufferedOutputStream out = new BufferedOutputStream(fos, 8192);
						out.write(mStringWriter.toString().getBytes());
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mModelPropArr.add(mCurrentKey);
					mModelPropArr.add(mCurrentValue);
					break;
				// tableData keeps the element text itself instead of writing a file.
				case TYPE_TABLE_DATA:
					mModelPropArr.add(mCurrentKey);
					mModelPropArr.add(mStringWriter.toString());
					break;
				}
			} else {
				mModelPropArr.add(mCurrentKey);
				mModelPropArr.add(mCurrentValue);
			}
			// Clearing the type stops characters from collecting text until the next typed
			// property.
			mCurrentKey = null;
			mCurrentValue = null;
			mPropertyContentType = null;
			mStringWriter = new StringWriter();
			break;
		case ELEMENT_LEGACY_MODEL:
			if (mInAds) {
				// The collected ads text is read back as bytes and parsed with the string found
				// through the OFFLINE_ADS resource id, which the map must hold.
				new PMAdsParser(mContext, new ByteArrayInputStream(mStringWriter.toString().getBytes()), mContext.getString(((Integer) resrouceIDS.get("OFFLINE_ADS")).intValue())).parse();
				mInAds = false;
			}
			mInLegacyModel = false;
			mStringWriter = new StringWriter();
			break;
		case ELEMENT_MODEL:
			// A model with id None was never built, so its end is ignored.
			if (mTempId.equals("None")) break;
			String modelName = mCurrentModel.getName();
			boolean isSuccess = false;
			// Stores the last seen updateRateSeconds under syncPoint_ plus the model id, for
			// example syncPoint_7.
			if (modelName.equals("syncPoint")) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("syncPoint_" + mSyncPointID, mSyncPointURS);
				editor.commit();
			}
			
			// Local state flags start unset for new stubs
			
			if (modelName.equals("editorial::articleStub")) {
				mModelPropArr.add("_read");
				mModelPropArr.add("0");
				
				mModelPropArr.add("_bookmarked");
				mModelPropArr.add("0");
				
				mModelPropArr.add("_userDeleted");
				mModelPropArr.add("0");
			}
			
			if (modelName.equals("editorial::videoStub")) {
				mModelPropArr.add("_read");
				mModelPropArr.add("0");
			}
			// Attached only now, after the stub flags, so those pairs are stored with the model.
			mCurrentModel.setModelPropArr(mModelPropArr);
			// Routing goes by exact model name: editorial list, then financial list, then
			// core::notification, else the core adapter.
			if (_editoriaModelTypes.contains(modelName)) {
//				Editorial Model tables
				if (isBackground) {					
					isSuccess = _fetcher.getEditorialDbAdapterW().addModel(mCurrentModel);
				} else {					
					isSuccess = mDbAdapterEditorialW.addModel(mCurrentModel);
				}
			} else if (_financialModelTypes.contains(modelName)) {
//				Financial Model tables
				if (isBackground) {		
					isSuccess = _fetcher.getFinancialDbAdapterW().addModel(mCurrentModel);
				} else {					
					isSuccess = mDbAdapterFinancialW.addModel(mCurrentModel);
				}
			} else if(modelName.equals("core::notification")) {
				NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				String key;
				String value;
				String url = null;
				String acceptText = null;
				String message = null;
				// Steps two at a time, reading a key and the value after it; the leading
				// updateTime pair and other keys are passed over.
				for (int i = 0, length = mModelPropArr.size(); i < length; i = i + 2) {
					key = mModelPropArr.get(i);
					value = mModelPropArr.get(i+1);
					if (key.equals("message")) {
						message = value;
					} else if (key.equals("url")) {
						url = value;
					} else if (key.equals("acceptText")) {
						acceptText = value;
					} else if (key.equals("cancelText")) {
					}
				}
				// This first notification only carries the NOTIFICATION_ICON icon and the current
				// time into the builder below.
				Notification notification = new Notification(((Integer)resrouceIDS.get("NOTIFICATION_ICON")).intValue(), message, System.currentTimeMillis());
				// Without a url the intent has no data.
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
				notification = new Notification.Builder(mContext).setSmallIcon(notification.icon).setTicker(message).setWhen(notification.when).setContentTitle(message).setContentText(acceptText).setContentIntent(contentIntent).build();
				// The notification id is the model id plus 10001, so model 5 posts id 10006 and a
				// later model 5 replaces it.
				notificationManager.notify(mCurrentModel.getId() + 10001, notification);
			} else{
				if (isBackground) {					
					isSuccess = _fetcher.getDbAdapterW().addModel(mCurrentModel);
				} else{					
					isSuccess = mDbAdapterW.addModel(mCurrentModel);
				}
			}
			// Cleared so the next model starts with fresh state.
			mCurrentModel = null;
			mModelPropArr = null;
			break;
		case ELEMENT_MODELS:
			// Commits every model stored since the models start tag by marking each transaction
			// successful before ending it; in background mode no transaction is handled here.
			if (!isBackground) {				
				mDbAdapterW.setTransactionSuccessful();
				mDbAdapterW.endTransaction();
				mDbAdapterEditorialW.setTransactionSuccessful();
				mDbAdapterEditorialW.endTransaction();
				mDbAdapterFinancialW.setTransactionSuccessful();
				mDbAdapterFinancialW.endTransaction();
			}
			break;
		case ELEMENT_MOBILESYNC:
			break;
		case ELEMENT_RESPONSE:
			break;
		}
	}
	
	public void startDocument()throws SAXException{
	}
	
	public void startElement(String uri, String localName, String name, Attributes attributes)throws SAXException{
		Integer eType = _elementList.get(localName);
		if (eType == null) return;
		switch (eType.intValue()) {
		case ELEMENT_PROPERTY:
			if (mTempId.equals("None")) break;
			// The key attribute must be present, since equals is called on it.
			mCurrentKey = attributes.getValue("key");
			mCurrentValue = attributes.getValue("value");
			// An updateRateSeconds property in any model sets the value later stored for a
			// syncPoint.
			if (mCurrentKey.equals("updateRateSeconds")) {
				mSyncPointURS = mCurrentValue;
			}
			mPropertyContentType = attributes.getValue("type");
			break;
		case ELEMENT_LEGACY_MODEL:
			mInLegacyModel = true;
			String legacyModelType = attributes.getValue("name");
			if (legacyModelType != null && legacyModelType.equals("ads")) {
				mInAds = true;
			}
			break;
		case ELEMENT_MODEL:
			String modelName = attributes.getValue("name");
			// Read before the None check, so a syncPoint with id None still sets mSyncPointID.
			if (modelName.equals("syncPoint")) {
				mSyncPointID = attributes.getValue("id");
			}
			mTempId = attributes.getValue("id");
			if (mTempId.equals("None")) break;
			
			// An id other than None must parse as an int, or Integer.parseInt throws
			// NumberFormatException.
			mCurrentModel = new PMModel(
					modelName,
					Integer.parseInt(mTempId),
					attributes.getValue("updateTime"),
					attributes.getValue("expireRelative")
					);
			mModelPropArr = new ArrayList<String>();
			mModelPropArr.add("updateTime");
			mModelPropArr.add(attributes.getValue("updateTime"));
			break;
		case ELEMENT_MODELS:
			// Opens each adapter built here and starts a transaction, which stays open until the
			// models end tag.
			if (!isBackground) {				
				mDbAdapterW.openWritable();
				mDbAdapterW.beginTransaction();
				mDbAdapterEditorialW.openWritable();
				mDbAdapterEditorialW.beginTransaction();
				mDbAdapterFinancialW.openWritable();
				mDbAdapterFinancialW.beginTransaction();
			}
			break;
		case ELEMENT_MOBILESYNC:
			break;
		case ELEMENT_RESPONSE:
			break;
		}
	}

}
