/*
 * Builds a list footer that shows when financial data was last refreshed, read once from the local
 * finance database, followed by a fixed delay notice. A footer is built only when no recycled view
 * is passed in. A recycled view is returned unchanged, so after that its text changes only through
 * the receivers registered when it was built. Two receivers are chained: one listens for the
 * refresh action and holds the other, which listens for the update action and holds the disclaimer
 * text view.
 */
package com.velvotro.android.finance.views;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.THN.receivers.PMLastUpdatedReceiver;
import com.velvotro.android.THN.receivers.PMStockSectionRefreshed;

import java.util.Hashtable;

public class PMEditorialListFooterView {
	
	/**
	 * Stored as the footer's tag so the disclaimer view can be reached again from a recycled
	 * footer.
	 */
	private class footerHolder {
		TextView disclaimerText;
	}

	public View getFooterView(Context context, View vi, int color, Hashtable ids){
		
		footerHolder holder;
		View v;
		
		if(vi == null )
		{

			LinearLayout layout = new LinearLayout(context);
			v = layout;
			// The color argument is used as a background resource id, not as a color value.
			v.setBackgroundResource(color);
			
			PMStockSectionRefreshed sectionUpdateReceiver = new PMStockSectionRefreshed();
			
			TextView disclaimer = new TextView(context);
			disclaimer.setPadding(10, 0, 0, 0);
			PMFinancialModelsDBAdapter adaptor = new PMFinancialModelsDBAdapter(context, ids);
			// The adapter stays open only long enough to read the last-updated value, then closes
			// before the text is built.
			adaptor.open();
			String updateTime = adaptor.getLastupdated();
			String lastUpdate = PMStringHelper.getDate(updateTime, false);
			adaptor.close();
			String disclaimerText = "Last Refreshed: " + lastUpdate + "\nData is delayed by at least 15 mins";
			disclaimer.setText(disclaimerText);
			disclaimer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			PMLastUpdatedReceiver updateReceiver = new PMLastUpdatedReceiver();
			IntentFilter dataUpdateIntent = new IntentFilter("StockUpdateTHN");
			context.registerReceiver(updateReceiver, dataUpdateIntent);
			// The refresh receiver keeps a reference to the update receiver, and the update
			// receiver gets the text view further down, so the two broadcasts can reach this
			// footer's text.
			sectionUpdateReceiver.setUpdateDisclaimerReceiver(updateReceiver);

			
			IntentFilter refreshDataIntent = new IntentFilter("APRefreshTHN");
			context.registerReceiver(sectionUpdateReceiver, refreshDataIntent);
			
			updateReceiver.setDisclaimerView(disclaimer);
			
			layout.addView(disclaimer);
			
			layout.setFocusable(false);
			holder = new footerHolder();
			holder.disclaimerText = disclaimer;
			v.setTag(holder);

		}
		else
		{
			v = vi;
			
		}
		
		return v;
	}
	
	
}
