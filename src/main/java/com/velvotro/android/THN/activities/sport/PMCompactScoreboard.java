/*
 * Overrides only the text format, so PMScoreboard.updateData still finds or makes the text view
 * and puts this single line in it; missing fields come out empty.
 */
package com.velvotro.android.THN.activities.sport;

import org.json.JSONObject;

/** The board on one line: "away awayScore @ home homeScore · status". */
public class PMCompactScoreboard extends PMScoreboard {

	@Override
	protected String format(JSONObject game) {
		return game.optString("away") + " " + game.optString("awayScore") + " @ " + game.optString("home") + " "
				+ game.optString("homeScore") + " · " + game.optString("status");
	}
}
