/*
 * Hands every link a page tries to follow to the system as a view intent, so the WebView never
 * leaves the loaded article.
 */
package com.velvotro.android.editorial.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

/** Opens the links of an article page in the browser rather than in the page. */
public class PMWebViewClient extends WebViewClient {

	private final Context mContext;

	public PMWebViewClient(Context context, Hashtable resourceIDs) {
		mContext = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// Returning true tells the WebView the load was handled, so it stays on the current page.
		return true;
	}
}
