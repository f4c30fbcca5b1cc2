/*
 * Keeps the list row it was opened for; playVideoStub reads the stub from that row's tag and
 * starts PMVideoPlayer with its "lowURL".
 */
package com.velvotro.android.THN.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Hashtable;

/** Asks before a video plays; the row's tag carries the video stub under "editorialDetails". */
public class PMVideoAlertDialog extends AlertDialog {

	private final View mRow;

	public PMVideoAlertDialog(Context context, View row) {
		super(context);
		mRow = row;
	}

	public void saveDoNotShowState() {
		// commit writes synchronously, so the flag is saved before the method returns.
		getContext().getSharedPreferences("THNPreferences", Context.MODE_PRIVATE).edit().putBoolean("videoDoNotShow", true).commit();
	}

	public void playVideoStub() {
		// The tag must be a Hashtable holding an "editorialDetails" Hashtable, or the casts fail.
		Hashtable stub = (Hashtable) ((Hashtable) mRow.getTag()).get("editorialDetails");
		Intent player = new Intent(getContext(), PMVideoPlayer.class);
		player.putExtra("videoURL", (String) stub.get("lowURL"));
		getContext().startActivity(player);
	}
}
