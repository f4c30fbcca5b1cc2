/*
 * Finds or creates one tagged TextView inside the board and sets its text from format, so updates
 * replace the text and never add views.
 */
package com.velvotro.android.THN.activities.sport;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A game's board from its flex data, {"away", "awayScore", "home", "homeScore", "status"}: the
 * teams with their scores on two lines, then the status.
 */
public class PMScoreboard {

	/** Fills the board's text, made on first use. */
	public void updateData(JSONObject game, RelativeLayout board) {
		// The tag lets repeated updates find the same text view instead of adding one per update.
		TextView text = (TextView) board.findViewWithTag("scoreText");
		if (text == null) {
			text = new TextView(board.getContext());
			text.setTag("scoreText");
			text.setTextColor(Color.BLACK);
			text.setId(View.generateViewId());
			board.addView(text);
		}
		text.setText(format(game));
	}

	/**
	 * Subclasses override only this; optString gives "" for a missing field, e.g.
	 * {"away":"A","awayScore":3} gives "A  3\n  \n".
	 */
	protected String format(JSONObject game) {
		return game.optString("away") + "  " + game.optString("awayScore") + "\n" + game.optString("home") + "  "
				+ game.optString("homeScore") + "\n" + game.optString("status");
	}
}
