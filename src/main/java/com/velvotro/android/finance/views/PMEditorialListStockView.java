/*
 * Builds and recycles list rows for stocks, each showing symbol, price, net change and percent
 * change, with the two changes coloured by sign. A new row is inflated from one of two layouts
 * chosen by the view type. Its tag is a Hashtable holding the view holder, the row position and
 * the stock data, and a recycled row only has the position and data in that tag replaced. A click
 * opens the stock in the hosting activity. A long click shows a dialog to open it or, when
 * add/remove is enabled, to delete it from the local database and broadcast that the list changed.
 */
package com.velvotro.android.finance.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.THN.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.editorial.interfaces.IPMArticlesContainerActivity;

import java.util.Hashtable;

public class PMEditorialListStockView {

	private class StockViewHolder {
		TextView sSymbol;
		TextView sNetChange;
		TextView sPerChange;
		TextView sPrice;
	}
	
	/**
	 * Set by setViewType: 1 picks the first layout and any other value the second. It is read only
	 * when a new row is inflated, so changing it leaves recycled rows in their old layout.
	 */
	int _mViewType;
	
	
	
	
	public void updateStockView(){
		//Not implemented
	}
	
	/**
	 * con must implement IPMArticlesContainerActivity. h must hold String values for netChange and
	 * percentChange. _showAddRemove must not be null, because the long-click handler unboxes it.
	 */
	public View getStockView(View vi, Hashtable h, final Context con, LayoutInflater inflater, final String _sectionID, final Boolean _showAddRemove,int from,final Hashtable<String,Integer> ids)
	{
		StockViewHolder stockHolder = null;//For ListView persistent data
		final View v;
		
		if(vi == null)
		{
			//create a hash table to store the holder and stock data... in case the view changes by recycling
			
			final Hashtable tag = new Hashtable();
			
			stockHolder = new StockViewHolder();
			//ViewHolder Design Pattern
			
			LinearLayout lView;
			
			switch (_mViewType) {
			case 1:
				lView = (LinearLayout) inflater.inflate(ids.get("STOCK_STUB_VIEW1_LAYOUT"), null, false);
				break;
			case 2:
				lView = (LinearLayout) inflater.inflate(ids.get("STOCK_STUB_VIEW2_LAYOUT"), null, false);
				break;
			default:
				lView = (LinearLayout) inflater.inflate(ids.get("STOCK_STUB_VIEW2_LAYOUT"), null, false);
			}
			
			stockHolder.sSymbol = (TextView) lView.findViewById(ids.get("symbol"));
			stockHolder.sPrice = (TextView) lView.findViewById(ids.get("price"));
			stockHolder.sNetChange = (TextView) lView.findViewById(ids.get("netChange"));
			stockHolder.sPerChange = (TextView) lView.findViewById(ids.get("percentChange"));
			
			lView.setFocusable(true);
			lView.setOnClickListener(new View.OnClickListener() { //Opens the stock
				
				public void onClick(View v1) {
					// The click handler reads the row's tag at click time instead of the captured
					// h, so a recycled row opens the stock it currently shows.
					Hashtable tg = (Hashtable) v1.getTag();
					Hashtable currentView = (Hashtable) tg.get("StockView");
					try {
						((IPMArticlesContainerActivity) con).openFinance(currentView, _sectionID,_showAddRemove);
					} catch (Exception e) {
						PMLog.e(e.toString());
					}
					
				}
			});
			
			lView.setOnLongClickListener(new View.OnLongClickListener() { //Shows the stock options dialog
				
				public boolean onLongClick(View v1) {
					
					final View _pressed = v1;
					//Pop up a small dialog with a couple of options on it
					final Dialog d = new Dialog(con);
					// The dialog and its buttons are built anew on every long press, and _pressed
					// ties both buttons to the row that was held.
					LinearLayout lView = (LinearLayout) LayoutInflater.from(con).inflate(ids.get("STOCK_LONG_PRESS_DIALOG"), null, false);
					Button b1 = (Button) lView.findViewById(ids.get("BUTTON_ONE"));
					Button b2 = (Button) lView.findViewById(ids.get("BUTTON_TWO"));
					if(!_showAddRemove) b2.setVisibility(View.GONE);//Hide the remove option
					b1.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							//Open this stock
							Hashtable tg = (Hashtable) _pressed.getTag();
							Hashtable currentView = (Hashtable) tg.get("StockView");
							try {
								((IPMArticlesContainerActivity) con).openFinance(currentView, _sectionID,_showAddRemove);
							} catch (Exception e) {
								PMLog.e(e.toString());
							}
							d.dismiss();
						}
					});
					b2.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							//Remove this stock from the users stack
							
							Hashtable t = (Hashtable) _pressed.getTag();
							Hashtable currentTag = (Hashtable) t.get("StockView");
							
							PMFinancialModelsDBAdapter adaptor = new PMFinancialModelsDBAdapter(con, ids);
							adaptor.openWritable();
							
							// String.valueOf accepts a numeric or a text id; an absent _id becomes
							// the text "null".
							String _id = String.valueOf(currentTag.get("_id"));
							adaptor.removeStock(_id);
							adaptor.close();
							
	
							// Analytics records the deletion using the symbol and exchange from
							// the same tag data.
							PMFinanceAnalytics.recordFinanceLookupAddDelete("stocks", (String) currentTag.get("symbol"),(String) currentTag.get("exchange"), "delete");
							//Toast Message for the removed stock
							Toast.makeText(con, con.getText(ids.get("STOCK_REMOVED_STRING")), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("StockAddedTHN");
							con.sendBroadcast(intent);
							//Broadcast above notifies listeners that the stock list changed
							d.dismiss();
						}
					});
					d.setTitle("Stock options");
					d.setContentView(lView);
					d.show();
					return true;
				}
			});
			v = lView;
			
			tag.put("holder",stockHolder);
			// Row position in the adapter; it is updated together with the stock data whenever the
			// row is reused.
			tag.put("arrayID",from);
			tag.put("StockView",h);
			v.setTag(tag);
			v.setLongClickable(true);
			
		}
		else
		{
			//Reuse the recycled view, just update its data
			v = vi;
			// The recycled view's tag must be the Hashtable built above. Its holder is reused, and
			// only the position and stock data are swapped.
			stockHolder = (StockViewHolder) ((Hashtable)v.getTag()).get("holder");
			((Hashtable)v.getTag()).put("arrayID", from);
			((Hashtable)v.getTag()).put("StockView", h);
			
			

		}
		stockHolder.sSymbol.setText((String)h.get("symbol"));
		stockHolder.sPrice.setText((String)h.get("price"));
		String _nChange = (String)h.get("netChange");
		String _per = (String)h.get("percentChange");
		
		stockHolder.sNetChange.setText(_nChange);
		stockHolder.sPerChange.setText(_per);
		
		//Use the negative colour if either change contains a minus sign
		int color = -10040218;//Color for potential positive numbers
		// Example: a netChange of "+0.40" and a percentChange of "-0.2%" fail the first check, but
		// the second finds a minus, so both texts get the negative colour. If neither string has a
		// minus, the positive colour stays.
		if(_nChange.indexOf("-")>=0){
			color = -52429;
		}else if(_per.indexOf("-")>=0){
			color = -52429;
		}

		stockHolder.sNetChange.setTextColor(color);
		stockHolder.sPerChange.setTextColor(color);
		
		return v;
		
	}

	
	public void setViewType(int type){
		_mViewType = type;
		
	}
	
}
