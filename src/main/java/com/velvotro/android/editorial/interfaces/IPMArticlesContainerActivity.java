/*
 * A screen that can show a stock's market data for a section when asked.
 */
package com.velvotro.android.editorial.interfaces;

import java.util.Hashtable;

public interface IPMArticlesContainerActivity {

	/** Shows a stock's details; with showStockTool the user can add it to the stocks. */
	void openFinance(Hashtable marketData, String sectionID, boolean showStockTool);
}
