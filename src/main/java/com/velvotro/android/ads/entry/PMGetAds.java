/*
 * Fetches a screen's online ad through mobileDartAd, passing the section and dashboard flag
 * straight through.
 */
package com.velvotro.android.ads.entry;

import android.content.Context;

import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;

/** The online (DART) ads of a screen, as Hashtables for PMHtmlGenerator. */
public class PMGetAds {

	public PMGetAds(Context context, Hashtable resourceIDs) {
	}

	/** The DART ad of the section for the top or bottom of a page; null when online ads are off or none came. */
	public Hashtable getOnlineAdHash(boolean online, Context context, boolean top, String sectionID, boolean isDashboard) {
		// With online false no request is made.
		return online ? PMMobileReqRes.mobileDartAd(sectionID, isDashboard) : null;
	}
}
