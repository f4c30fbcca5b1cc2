/*
 * Returns an empty banner at once and fills it from an AsyncTask: the background step asks
 * mobileDartAd for the section's ad, falls back to the stored ad for the location when allowed,
 * and downloads its image; the UI step adds image, text and click handler. The constructor's
 * resource table serves only the offline lookup.
 */
package com.velvotro.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * An ad banner: the DART ad for the section, or with offlineFallback the stored offline ad of the
 * location when none comes. A tap opens the ad's click url.
 */
public class PMAdLayout {

	private final Context mContext;
	private final Hashtable mResourceIDs;

	public PMAdLayout(Context context, Hashtable resourceIDs) {
		mContext = context;
		// A null table falls back to the SQL collection.
		mResourceIDs = resourceIDs == null ? PMIDCollections.sqlCollection : resourceIDs;
	}

	/** The banner at once; the ad fills it when it arrives. */
	public LinearLayout createAd(boolean top, boolean offlineFallback, Context context, final String location,
			final Integer sectionID, final boolean isDashboard) {
		final LinearLayout banner = new LinearLayout(context);
		banner.setOrientation(LinearLayout.VERTICAL);
		// top pins content to the top, otherwise to the bottom, both centred across.
		banner.setGravity(top ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Hashtable ad = PMMobileReqRes.mobileDartAd(String.valueOf(sectionID), isDashboard);
				// Offline ads are tried only when no online ad came and the caller asked for it.
				if (ad == null && offlineFallback) {
					ad = offlineAd(location);
				}
				if (ad == null) return null;
				Bitmap image = null;
				// An ad without an image, or whose download gives no stream or bitmap, still shows
				// its text.
				if (ad.get("image") != null) {
					InputStream in = PMMobileReqRes.dynamicImageGet((String) ad.get("image"));
					image = in == null ? null : BitmapFactory.decodeStream(in);
				}
				return new Object[] { ad, image };
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// Runs on the UI thread; with no ad the banner stays empty.
				if (result != null) show(banner, (Hashtable) result[0], (Bitmap) result[1]);
			}
		}.execute();
		return banner;
	}

	private Hashtable offlineAd(String location) {
		try {
			for (Object ad : PMDataAccessService.instance(mContext, mResourceIDs).getAllOfflineAds()) {
				// The first stored ad whose location matches wins; a failing lookup is logged and
				// counts as none.
				if (location.equals(((Hashtable) ad).get("location"))) return (Hashtable) ad;
			}
		} catch (Exception e) {
			PMLog.e("No offline ad", e);
		}
		return null;
	}

	private void show(LinearLayout banner, final Hashtable ad, Bitmap image) {
		if (image != null) {
			ImageView picture = new ImageView(mContext);
			picture.setImageBitmap(image);
			banner.addView(picture);
		}
		TextView text = new TextView(mContext);
		text.setText((String) ad.get("text"));
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.rgb(0x44, 0x44, 0x44));
		text.setGravity(Gravity.CENTER);
		banner.addView(text);
		// The ad table becomes the banner's tag.
		banner.setTag(ad);
		banner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String click = (String) ad.get("click");
				// Taps do nothing when the ad has no click url.
				if (click != null && click.length() > 0) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(click)));
				}
			}
		});
	}
}
