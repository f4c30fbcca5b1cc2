/*
 * A one-shot receiver for a single image view; setImageHolder must be called before it is
 * registered, since onReceive reads the holder at once.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts a downloaded thumb ("bitmap" extra) on its holder, when the holder still shows that image
 * (its tag is the intent's action, the image id), then unregisters itself.
 */
public class PMImageDownloadReceiver extends BroadcastReceiver {

	private ImageView mHolder;

	public void setImageHolder(ImageView holder) {
		mHolder = holder;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bitmap bitmap = intent.getParcelableExtra("bitmap");
		// A holder reused for another image carries a different tag, so a late thumb doesn't
		// overwrite it.
		if (bitmap != null && intent.getAction().equals(mHolder.getTag())) {
			mHolder.setImageBitmap(bitmap);
			mHolder.setVisibility(View.VISIBLE);
		}
		// Runs whether or not the bitmap was applied, so each registration handles one broadcast.
		context.unregisterReceiver(this);
	}
}
