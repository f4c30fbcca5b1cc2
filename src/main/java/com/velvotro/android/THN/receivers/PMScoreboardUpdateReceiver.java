/*
 * Refreshes a set of scoreboard views when a broadcast arrives. Each scoreboard is a
 * RelativeLayout whose tag is a Hashtable. The background task fetches JSON game data for every
 * tag holding a dataKey, from the URL set through setURL, and collects it keyed by dataKey.
 * onPostExecute then walks the same scoreboards on the main thread and pushes each one's data into
 * its view. setScoreboards must be called before a broadcast, and the task uses the context stored
 * by onReceive.
 */
package com.velvotro.android.THN.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvotro.android.THN.activities.sport.PMCompactScoreboard;
import com.velvotro.android.THN.activities.sport.PMScoreboard;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

public class PMScoreboardUpdateReceiver extends BroadcastReceiver {
	public View layoutRefresh;
	public String url = "";
	public Context mContext;
	public Vector _scoreBoards;

	final PMScoreboard score = new PMScoreboard();

	public void setScoreboards(Vector scoreBoards) {
		_scoreBoards = scoreBoards;
	}

	public void setURL(String target) {
		url = target;
	}

	public void setLayout(View layouts) {
		this.layoutRefresh = layouts;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		PMLog.v("PMScoreboardUpdateReceiver: Event Occured @ " + context.toString());
		try {

			new GetTopSections().execute();

		} catch (Exception err) {
			PMLog.e("Failed try statement in PMScoreboardUpdateReceiver/OnReceive: ", err);
		}
	}

	private class GetTopSections extends AsyncTask<Void, Integer, Hashtable> {
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Hashtable doInBackground(Void... params) {

			final Hashtable data;

			try {
				data = new Hashtable();

				// Fetch game data for each scoreboard that carries a data key
				for (int i = 0; i < _scoreBoards.size(); i++) {
					// An element that is not a RelativeLayout, or a tag that is not a Hashtable,
					// throws and ends the whole loop through the catch below.
					Hashtable layout = (Hashtable)((RelativeLayout) _scoreBoards.get(i)).getTag();
					if (layout != null) {
						if (layout.containsKey("dataKey")) {
							String dataKey = (String)layout.get("dataKey");
							PMMobileReqRes.instance( mContext, PMIDCollections.sqlCollection );
							JSONObject gameData = PMMobileReqRes.getFlexData(dataKey, mContext, url);

							data.put(dataKey, gameData);
						}
					}
				}
			} catch (Exception err) {
				// One failed fetch discards the whole map and returns null rather than partial
				// data.
				PMLog.e("PMScoreboardUpdateReceiver/GetTopSection failure @ ", err);
				return null;
			}

			return data;
		}

		@Override
		protected void onPostExecute(Hashtable data) {
			for (int i = 0; i < _scoreBoards.size(); i++) {
				try {

					// A new compact scoreboard is made for each view; it only serves to write the
					// fetched data into that view.
					PMCompactScoreboard score = new PMCompactScoreboard();
					Hashtable layout = (Hashtable)((RelativeLayout) _scoreBoards.get(i)).getTag();
					if (layout != null) {
						String dataKey = (String)layout.get("dataKey");
						if (dataKey != null) {
							// When the background step returned null this lookup throws; the
							// per-item catch logs it and moves on to the next scoreboard.
							JSONObject gameData = (JSONObject)data.get(dataKey);
							if (gameData != null) {
								score.updateData(gameData, (RelativeLayout) _scoreBoards.get(i));
							}
						}
					}
				} catch (Exception err) {
					PMLog.e("PMScoreboardUpdateReceiver/OnPostExecute faliure @", err);
				}
			}
		}
	}

}
