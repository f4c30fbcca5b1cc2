package com.velvotro.android.THN.core.data.finance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.parsers.PMModelsParser;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Each run schedules the next "RefreshFinanceTHN" alarm, so the chain continues only while a run
 * reaches one of the mgr.set calls.
 */
public class PMFinanceSyncReceiver extends BroadcastReceiver{

	private Context _mContext;
	public SharedPreferences _sharedPref;		//Preferences store for statics

	/**
	 * 900000 ms is 15 minutes; divided by 1000 it is also the default wait of 900 seconds.
	 */
	static final long SYNC_THREAD_WAIT=900000;	//Default is 15 min
	
	//Alarm and intent for auto refresh
	private AlarmManager mgr;
	private PendingResult mPendingResult;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		_mContext=context;
		
		// The sync and parse run on the AsyncTask's background thread. The broadcast is held
		// until the task has set the next alarm, so the device stays awake and the process alive.
		mPendingResult = goAsync();
		new stockUpdate().execute();
			
	}
	
	public class stockUpdate extends AsyncTask<Void, Void, Boolean> {
 	    
	    protected Boolean doInBackground(Void... params) {
	        PMDataAccess dbAccess = PMDataAccess.instance(_mContext, PMIDCollections.sqlCollection);
	       	if (_sharedPref==null)
				_sharedPref=_mContext.getSharedPreferences("THNPreferences",Context.MODE_PRIVATE); 
	        
			boolean mAutoUpdatesOn=_sharedPref.getBoolean("autoUpdateContent", true);
			
			// With auto updates off, no alarm is set, so no further refresh is scheduled from
			// here.
			if (mAutoUpdatesOn){
				try{
					PMLog.v("In AUTO finance update");
					String hashKey= _sharedPref.getString("subHash", null);
					
					//Get a SAXParser from the SAXPArserFactor
		    		SAXParserFactory spf=SAXParserFactory.newInstance();
		    		spf.setNamespaceAware(true);
		    		SAXParser sp=spf.newSAXParser();
		    		
		    		//Get XMLReader from the SAXParser
		    		XMLReader xr=sp.getXMLReader();
		    		
		    		//Don't resolve external entities in the server response
		    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		
		    		//Create the handler
		    		ContentHandler myXMLHandler=new PMModelsParser(_mContext, true, dbAccess, PMIDCollections.sqlCollection);
		    		
		    		//Set the content handler 
		    		xr.setContentHandler(myXMLHandler);
		    		
		    		//Server connection for the finance update
		    		PMMobileReqRes.instance(_mContext, PMIDCollections.sqlCollection);
		    		// The response stream comes from mobileSync, using the stored "subHash" value,
		    		// which may be null.
		    		InputStream stream = PMMobileReqRes.mobileSync(_mContext, "finance", "financialUpdate", "background", hashKey, dbAccess, null, _mContext.getString(PMIDCollections.sqlCollection.get("SYNC_POINT_FLAT")), PMIDCollections.sqlCollection);
		    		InputSource is= new InputSource(stream);
		    	    
		    	    //Read the response data from Stream
		    		InputStream socket_stream = is.getByteStream();
		    		byte[] b = new byte[1024];
					ByteArrayOutputStream responseBytes = new ByteArrayOutputStream (512);
					// The whole response is read into memory in 1024-byte reads before any parsing
					// starts.
					for ( ;; ) {
						int i = socket_stream.read (b);
						if ( -1 == i ) {
							break;
						}
						responseBytes.write (b, 0, i );
					}
					byte[] responseData = responseBytes.toByteArray();
					
					//Convert read data to valid input stream
					ByteArrayInputStream responseStream = new ByteArrayInputStream(responseData);
					InputSource responseSource= new InputSource(responseStream);
					//Start the parsing sequence
					xr.parse(responseSource);
					
					//Get the new sync point
					if (_sharedPref==null)
						_sharedPref=_mContext.getSharedPreferences("THNPreferences",Context.MODE_PRIVATE); 
					// "syncPoint_22" holds the wait in seconds as a string. Text that is not a
					// number makes Long.valueOf throw, and the catch block then schedules the
					// fixed 15 minutes.
					String waitTime=_sharedPref.getString("syncPoint_22", String.valueOf(SYNC_THREAD_WAIT/1000));
					
					Intent stockServiceComplete = new Intent("StockUpdateTHN");
					// "StockUpdateTHN" is only sent after a parse that did not throw.
					_mContext.sendOrderedBroadcast(stockServiceComplete, null);

					PMLog.saveDebugLog(_mContext, "debug_service_file");
					
					//**********************AUTO UPDATE THREAD**************************
					// When the thread is finished, instead of waiting, launches itself after the allocated time
					mgr=(AlarmManager)_mContext.getSystemService(Context.ALARM_SERVICE);
					Intent i=new Intent("RefreshFinanceTHN");
					// Same action and request code 0 give a matching PendingIntent, so set
					// replaces any pending alarm instead of adding a second one.
					PendingIntent pi=PendingIntent.getBroadcast(_mContext, 0, i, 0);
					PMLog.v(String.valueOf(SystemClock.elapsedRealtime()+Long.valueOf(waitTime)*1000));
					// Elapsed time since boot, with the device woken. For example, a waitTime of
					// "600" fires 600,000 ms from now.
					mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+Long.valueOf(waitTime)*1000, pi);
		    	    //************************************************************************
		    	    
		    	    PMLog.v("========== Finished AUTO finance update, new wait time: "+waitTime);
		    	    
				}catch (Exception e){
					// On failure the stored sync point is ignored, and the next run is scheduled
					// after the fixed 15 minutes.
					try{
						PMLog.e("AUTO Finance update failed "+ e);
						//**********************AUTO UPDATE THREAD**************************
						mgr=(AlarmManager)_mContext.getSystemService(Context.ALARM_SERVICE);
						Intent i=new Intent("RefreshFinanceTHN");
						PendingIntent pi=PendingIntent.getBroadcast(_mContext, 0, i, 0);
						mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+SYNC_THREAD_WAIT, pi);
					}catch (Exception ee){
						PMLog.e(ee.toString());
					}
				}
			}
			
			// Returns true in every case, whether updates are disabled, succeed or fail.
			return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean done) {
	        mPendingResult.finish();
	    }

	}

}
