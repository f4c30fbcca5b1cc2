/*
 * Captures device and display facts once and serves them from a single shared instance.
 * instance(Context) builds it on first use, reading the telephony and window services plus a
 * stored user agent, and logs the build properties. The no-argument instance only returns what was
 * built and is null until then. Network codes are read live from the telephony manager on each
 * call, while device id, software version and display size stay as they were read at construction.
 */
package com.velvotro.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PMConfig {

    private static PMConfig _instance = null;
    private String mDeviceId;
    private String mSoftwareVer;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private TelephonyManager mTM;
    private Context mContext;
    private String mUserAgent;

    private PMConfig() {
    }
    
    /**
     * Returns a new object on every call, so callers may change it without affecting other tables.
     */
    public static JSONObject getDefaultTableStyle(){
    	JSONObject tableStyle = new JSONObject();
		try {
			tableStyle.put("style","000");
			tableStyle.put("clickAction", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tableStyle;
	}

    public static PMConfig instance() {
        return _instance;
    }

    /**
     * Throwing here keeps the singleton from being copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static PMConfig instance(Context pContext) {
        if (_instance == null) {
            _instance = new PMConfig(pContext);

            PMLog.v("Build.BOARD: " + Build.BOARD);
            PMLog.v("Build.DEVICE: " + Build.DEVICE);
            PMLog.v("Build.BRAND: " + Build.BRAND);
            PMLog.v("Build.DISPLAY: " + Build.DISPLAY);
            PMLog.v("Build.FINGERPRINT: " + Build.FINGERPRINT);
            PMLog.v("Build.HOST: " + Build.HOST);
            PMLog.v("Build.ID: " + Build.ID);
            PMLog.v("Build.MODEL: " + Build.MODEL);
            PMLog.v("Build.PRODUCT: " + Build.PRODUCT);
            PMLog.v("Build.TYPE: " + Build.TYPE);
            PMLog.v("Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
            PMLog.v("Build.VERSION.SDK: " + Build.VERSION.SDK);

        }
        return _instance;
    }

    /**
     * Returns the mobile network code of the current operator, if
     * not defined, returns unknown
     */
    public String getMNC() {
        // The operator string is the country code followed by the network code, so for "310260"
        // this returns "260". Strings shorter than four characters yield unknown.
        String networkCode = mTM.getNetworkOperator();
        if(networkCode.equals("")) {
            networkCode = "unknown";
        } else if (networkCode.length() >= 4) {
        	networkCode = networkCode.substring(3);
        } else {
        	networkCode = "unknown";
        }        
        return networkCode;
    }
    
    /**
     * Returns the mobile country code of the current operator, if
     * not defined, returns unknown
     */
    public String getMCC() {
        String mobileCode = mTM.getNetworkOperator();
        if(mobileCode.equals("")) {
        	mobileCode = "unknown";
        } else {
        	// The first three characters are the country code, e.g. "310" from "310260".
        	mobileCode = mobileCode.substring(0, 3);
        }              
        return mobileCode;
    }

    
    private PMConfig(Context pContext) {
        mContext = pContext;
        mTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mDeviceId = mTM.getDeviceId();
        mSoftwareVer = mTM.getDeviceSoftwareVersion();

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Width and height are read once here, so later changes such as rotation are not reflected
        // by the getters.
        mDisplayWidth = display.getWidth();
        mDisplayHeight = display.getHeight();
        
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
        // Null when no user agent has been stored; setUserAgent only changes this in-memory copy
        // and does not write it back to preferences.
        mUserAgent = sharedPreferences.getString("userAgent", null);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getSoftwareVer() {
		return mSoftwareVer;
	}

	public int getDisplayWidth() {
		return mDisplayWidth;
	}

	public int getDisplayHeight() {
		return mDisplayHeight;
}

	/**
     * @return user agent
     */ 
    public String getUserAgent() {
        PMLog.v("User Agent:" + mUserAgent);
        return mUserAgent;
    }

	public void setUserAgent(String mUserAgent) {
		this.mUserAgent = mUserAgent;
	}
}
