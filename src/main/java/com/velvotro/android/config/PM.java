package com.velvotro.android.config;

import android.content.Context;
import android.os.Build;

import com.velvotro.android.THN.R;

import java.util.Hashtable;

/**
 * Publication settings. The addresses are string resources, so a build can point them elsewhere.
 */
public class PM {

	public static final String OS_VERSION = "android" + Build.VERSION.SDK_INT;
	public static final String CARRIER = "MapleWireless";

	public static final boolean DART_ENABLED = true;
	public static final boolean DART_USE_SECTION_TARGETING = true;

	/** A sync point's _query id to the query (one ?, the seq) whose payload rows form its dt. */
	public static final Hashtable<String, Integer> SYNCPOINTS_TABLE = new Hashtable<String, Integer>();
	static {
		SYNCPOINTS_TABLE.put("editorial_fullArticleBodies", R.sqlquery.SyncArticleBodies);
	}

	public static String getPublicationShortName(Context context) {
		return context.getString(R.string.publication_short_name);
	}

	public static String getBaseURL(Context context) {
		return context.getString(R.string.base_url);
	}

	public static String getDynamicUrl(Context context) {
		return context.getString(R.string.dynamic_url);
	}
}
