package com.velvotro.android.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.network.PMMobileReqRes;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Asks the backend which protected sections the subscriber has paid for and records, per section,
 * whether it is active ("active_" + section id in the preferences, "1" or "0").
 */
public class PMPaidContent {

	private static PMPaidContent _instance = null;

	private final Context mContext;
	private final Hashtable mResourceIDs;

	private PMPaidContent(Context context, Hashtable resourceIDs) {
		mContext = context;
		mResourceIDs = resourceIDs;
	}

	public static PMPaidContent instance(Context context, Hashtable resourceIDs) {
		if (_instance == null) {
			_instance = new PMPaidContent(context.getApplicationContext(), resourceIDs);
		}
		return _instance;
	}

	/** The subscriber's paid content list, recorded; null when the backend could not be asked. */
	public ArrayList<Hashtable> paidContentList(String subHash) {
		List pairs = new ArrayList();
		pairs.add(new BasicNameValuePair("shs", String.valueOf(subHash)));
		PMMobileReqRes.instance(mContext, mResourceIDs);
		ArrayList<Hashtable> responses = PMMobileReqRes.mobileReq(pairs, "auth", "paidContent", String.valueOf(subHash));
		if (responses != null) {
			SharedPreferences.Editor editor = mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE).edit();
			for (Hashtable section : responses) {
				editor.putString("active_" + section.get("sectionID"), (String) section.get("active"));
			}
			editor.commit();
		}
		return responses;
	}
}
