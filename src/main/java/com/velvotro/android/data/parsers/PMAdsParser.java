package com.velvotro.android.data.parsers;

import android.content.Context;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores the offline ads of a legacy "ads" model,
 * &lt;ads&gt;&lt;ad id="" updateTime="" expireRelative="" location="" image="" click="" text=""/&gt;&lt;/ads&gt;,
 * in the ads database.
 */
public class PMAdsParser {

	private static final String[] FIELDS = { "location", "image", "click", "text" };

	private final Context mContext;
	private final InputStream mInput;
	private final String mOfflineAdsName;

	public PMAdsParser(Context context, InputStream input, String offlineAdsName) {
		mContext = context;
		mInput = input;
		mOfflineAdsName = offlineAdsName;
	}

	public void parse() {
		PMAdsDBAdapter ads = new PMAdsDBAdapter(mContext, mOfflineAdsName);
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mInput).getElementsByTagName("ad");
			ads.openWritable();
			for (int i = 0; i < list.getLength(); i++) {
				Element ad = (Element) list.item(i);
				PMModel model = new PMModel(PMAdsDBAdapter.ADS_TABLE, Integer.parseInt(ad.getAttribute("id")),
						ad.getAttribute("updateTime"), ad.getAttribute("expireRelative"));
				ArrayList<String> props = new ArrayList<String>();
				for (String field : FIELDS) {
					props.addAll(Arrays.asList(field, ad.getAttribute(field)));
				}
				model.setModelPropArr(props);
				ads.addModel(model);
			}
			ads.close();
		} catch (Exception e) {
			PMLog.e("Offline ads not stored", e);
		}
	}
}
