package com.velvotro.android.editorial.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.velvotro.android.THN.R;
import com.velvotro.android.editorial.interfaces.IPMActivity;

/** Base screen: a progress dialog and a busy indicator view. */
public abstract class PMActivity extends Activity implements IPMActivity {

	private ProgressDialog mProgress;

	public void showProgress(int progressIndex, Context ctx) {
		if (mProgress == null) {
			mProgress = new ProgressDialog(ctx);
			mProgress.setMessage(ctx.getText(R.string.loading));
			mProgress.setIndeterminate(true);
		}
		mProgress.show();
	}

	/** Safe from any thread. */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgress != null) {
					mProgress.dismiss();
				}
			}
		});
	}

	/** Shows or hides the screen's busy indicator, the view with the given id. */
	public void setBusyLoad(boolean isBusy, int progressId) {
		View progress = findViewById(progressId);
		if (progress != null) {
			progress.setVisibility(isBusy ? View.VISIBLE : View.GONE);
		}
	}
}
