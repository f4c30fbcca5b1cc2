/*
 * Rebuilds a content area when a broadcast arrives by replacing each web view held by the dynamic
 * view builder with a fresh WebView loaded from that holder's HTML with CSS injected. Every setter
 * must be called before the first broadcast. The return view may be a LinearLayout or a ScrollView
 * wrapping one, and each step tries the LinearLayout path first and falls back to the ScrollView
 * path when the cast fails. At the end the holder is cleared and the return view is put back into
 * the emptied content layout.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.tools.PMCreateDynamicView;
import com.velvotro.android.resources.PMHtmlGenerator;
import com.velvotro.android.config.PMLog;

import java.util.Enumeration;
import java.util.Hashtable;

public class PMTabChangeReceiver extends BroadcastReceiver {

	public LinearLayout _mContentLayout;
	public View _returnView;
	public Context _mContext;
	public PMCreateDynamicView _dynamicView;
	public WebView appendedWebView;

	// Content Layout
	public void setContentLayout(LinearLayout mContentLayout) {
		this._mContentLayout = mContentLayout;
	}

	// Return View
	public void setReturnView(View returnView) {
		this._returnView = returnView;
	}

	// Dynamic View
	public void setDynamicView(PMCreateDynamicView dynamicView) {
		this._dynamicView = dynamicView;
	}

	// Cantext
	public void setContext(Context ctn) {
		this._mContext = ctn;
	}

	// Recieve events and show proper content in layout
	@Override
	public void onReceive(Context context, Intent intent) {
		// A web view appended by the previous broadcast is removed first, so repeated broadcasts
		// do not stack them.
		if (appendedWebView != null) {
			try {
				((LinearLayout) _returnView).removeView(appendedWebView);
			} catch (Exception e) {
				((ScrollView) _returnView).removeView(appendedWebView);
			}
		}
		Hashtable webViews = _dynamicView.getWebHolder();
		Enumeration keys = webViews.keys();
		_mContentLayout.removeAllViews();
		while (keys.hasMoreElements()) {
			Hashtable webLayoutContent = (Hashtable) webViews.get(keys
					.nextElement());
			WebView webLayout = new WebView(_mContext);
			LinearLayout.LayoutParams wvLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			webLayout.setLayoutParams(wvLayout);
			String web = (String) webLayoutContent.get("content");
			web = PMHtmlGenerator.injectCSStoHtml(web,
					new StringBuffer("<!-- " + _mContext.getText(R.string.css) + " -->"));
			webLayout.loadDataWithBaseURL(null, web, "text/html", "utf-8",
					null);
			webLayout.setPadding(0, 10, 0, 0);
			WebView temp = (WebView) webLayoutContent.get("webview");
			LinearLayout parent = (LinearLayout) temp.getParent();
			if (parent != null) {
				// The replacement goes in at the old view's position in the same parent, keeping
				// the layout order.
				int index = parent.indexOfChild(temp);
				parent.removeViewAt(index);
				try {
					if (index == -1) {
						appendedWebView = webLayout;
						((LinearLayout) _returnView).addView(webLayout);
					} else {
						parent.addView(webLayout, index);
						parent.setFocusable(true);
						parent.forceLayout();
					}
					
					((LinearLayout) _returnView).setFocusable(true);
					((LinearLayout) _returnView).forceLayout();
				} catch (Exception e) {
					// Reached when the return view is not a LinearLayout; the view is added to the
					// ScrollView's first child at the same index.
					try {
						((LinearLayout) ((ScrollView) _returnView).getChildAt(0))
								.addView(webLayout, index);
					} catch (Exception erro) {
						PMLog.e(erro.toString());
					}
					
					
				}
				
			}
		}
		// Once cleared, the holder yields no web views to a later broadcast unless the builder
		// fills it again.
		_dynamicView.resetWebHolder();
		_mContentLayout.addView(_returnView);
	}
}
