/*
 * Gates use of the app on a carrier check whose result is cached in private shared preferences.
 * isAuthorized reads the cache, inspects the active network, and calls makeAuthRequest only on a
 * mobile connection. makeAuthRequest fetches an XML reply and parses it into an AuthResponse. A
 * denied reply replaces the activity's view with a WebView at the reply's url, and a non-mobile
 * network shows a dialog whose dismissal finishes the activity. No network, or any exception, lets
 * the user through.
 */
package com.prilano.digital.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuthorizationClient {

    private final static String CARRIER_AUTH_CACHE_FILE = "CarrierPrefsFile";
    private static final String CACHE_PREF_NAME = "isAuthorized";

    /**
     * Static, so every instance and the anonymous dismiss listener share the last Activity given
     * to the constructor, which must run before isAuthorized.
     */
    private static Activity appContext = null;

    public AuthorizationClient(Activity context) {
	this.appContext = context;
    }

    public static Activity getAppContext() {
	return appContext;
    }

    /**
     * Returns true to let the app run, and false when it has already taken over the screen with a
     * web page or a dialog.
     */
    public boolean isAuthorized() {
	SharedPreferences settings = appContext.getSharedPreferences(
		CARRIER_AUTH_CACHE_FILE, Activity.MODE_PRIVATE);

	// The flag is only ever written as true, so once it is set the network check is skipped on
	// every later call.
	boolean authorized = settings.getBoolean(CACHE_PREF_NAME, false);
	if (authorized) {
	    return true;
	}

	try {
	    ConnectivityManager cm = (ConnectivityManager) appContext
		    .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) {
		// can't figure out what type of network we're connected to
		Log.d("AuthClient", "No Connectivity for auth request");
		return true;
	    } else {
		Log.d("AuthClient", "Network Type: " + ni.getType()
			+ " Network SubType: " + ni.getSubtype()
			+ "Network SybTypeName: " + ni.getSubtypeName());
		// Only TYPE_MOBILE triggers the request; Wi-Fi and every other network type fall to the
		// dialog branch.
		if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
		    // carrier network
		    AuthResponse response = makeAuthRequest();
		    if (response.getAuthorized()) {
			// pull out authorization and set preference
			SharedPreferences.Editor editor = settings.edit();
			authorized = true;
			editor.putBoolean(CACHE_PREF_NAME, authorized);
			// commit writes the flag synchronously before returning, unlike apply.
			editor.commit();
			return authorized;
		    } else {
			// show carrier authorization page in app
			String url = response.getUrl();
			WebView wv = new WebView(appContext);
			wv.loadUrl(url);
			// Replacing the content view leaves the user on the carrier page instead of the app's
			// own layout.
			appContext.setContentView(wv);
			return false;
		    }
		} else {
		    // wifi dialog
		    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		    builder.setTitle("Maple Wireless Exclusive")
		    .setMessage("For first time use, please connect to the Maple Wireless or Birch Mobile network (no WiFi or AirPlane mode) and re-launch the app.\n\nOnce your phone has been verified, you will be able to use the app on WiFi.").setCancelable(true);
		    AlertDialog alert = builder.create();
		    alert.setOwnerActivity(appContext);
		    // Because the dialog is cancelable, backing out also counts as a dismissal, so every
		    // way out of the dialog closes the activity.
		    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Call finish() on your Activity
                        getAppContext().finish();
                    }
                };
                alert.setOnDismissListener(dismissListener);
		    alert.show();
		    return false;
		}
	    }
	} catch (Exception e) {
	    // on any failure, return true and bypass the auth check
	    Log.e("AuthClient",
		    "Error from isAuthorized(): " + e.getLocalizedMessage());
	    return true;
	}

    }

    /**
     * Blocks the calling thread for a network round trip. BasicResponseHandler throws for status
     * codes of 300 and above, and that exception reaches isAuthorized's catch.
     */
    private AuthResponse makeAuthRequest() throws IOException,
	    ClientProtocolException, ParserConfigurationException {
	Log.d("AuthClient", "Making authorization request to auth_service ...");
	HttpClient httpclient = new DefaultHttpClient();
	HttpGet request = new HttpGet(
		"http://config.carrier-auth.example/auth_service");
	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	String response = httpclient.execute(request, responseHandler);

	Log.d("AuthClient", "Got response: " + response);
	DocumentBuilder builder = DocumentBuilderFactory.newInstance()
		.newDocumentBuilder();
	// never resolve external entities from the server response
	builder.setEntityResolver(new EntityResolver() {
	    public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	    }
	});
	InputStream inputStream = new ByteArrayInputStream(
		response.getBytes("UTF-8"));
	AuthResponse authResponse = null;
	try {
	    authResponse = new AuthResponse();
	    Document doc = (Document) builder.parse(inputStream);
	    Element root = (Element) doc.getDocumentElement();
	    NodeList auth = root.getElementsByTagName("authorized");
	    NodeList reason = root.getElementsByTagName("reason");
	    NodeList url = root.getElementsByTagName("url");
	    // Expects the first authorized element to hold a text node; a missing or empty element
	    // throws a NullPointerException, which is not a SAXException and so passes to the caller.
	    String authorizedB = auth.item(0).getFirstChild().getNodeValue();
	    // parseBoolean yields true only for "true" in any letter case, so text such as "yes" or
	    // "1" counts as a denial and requires reason and url.
	    authResponse
		    .setAuthorized((Boolean.parseBoolean(authorizedB) ? true
			    : false));
	    // reason and url are read only on denial, so for an authorized reply they stay null.
	    if (!authResponse.getAuthorized()) {
		authResponse.setReason(reason.item(0).getFirstChild()
			.getNodeValue());
		authResponse.setUrl(url.item(0).getFirstChild().getNodeValue());
	    }

	} catch (SAXException e) {
	    // auth server response was bad, bypass carrier auth
	    Log.e("AuthClient",
		    "Couldnt parse response from auth server: "
			    + e.getLocalizedMessage());
	    // A null result tells the caller the reply was not well-formed XML.
	    authResponse = null;
	}
	return authResponse;
    }

    class AuthResponse {
	/**
	 * Starts true, but makeAuthRequest overwrites it whenever the authorized element is read.
	 */
	private boolean authorized = true;
	private String reason = null;
	private String url = null;

	void setAuthorized(boolean a) {
	    this.authorized = a;
	}

	boolean getAuthorized() {
	    return this.authorized;
	}

	void setReason(String s) {
	    this.reason = s;
	}

	String getReason() {
	    return this.reason;
	}

	void setUrl(String s) {
	    this.url = s;
	}

	String getUrl() {
	    return this.url;
	}
    }

}
