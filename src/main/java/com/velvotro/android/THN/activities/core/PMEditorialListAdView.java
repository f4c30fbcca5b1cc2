/*
 * Makes a list ad row through PMAdLayout with the SQL resource collection, asked as a dashboard ad
 * with offline fallback; the fallback looks up the stored ad of location "list", whatever the
 * location number.
 */
package com.velvotro.android.THN.activities.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.hashcollection.PMIDCollections;

/** An ad row of the dashboard list; location 1 is the top ad. */
public class PMEditorialListAdView {

	public View getAd(Context context, LayoutInflater inflater, Integer sectionID, int location) {
		return new PMAdLayout(context, PMIDCollections.sqlCollection).createAd(location == 1, true, context, "list", sectionID, true);
	}
}
