package com.velvotro.android.THN.activities.core;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvotro.android.THN.tools.PMCreateDynamicView;
import com.velvotro.android.config.PMLog;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * This is used as an "Editorial Linear Layout" View in Dynamic/Editorial Layouts.
 *
 */
public class PMEditorialLinearLayout {
	
	/** Dynamic View */
	static PMCreateDynamicView createDyn = new PMCreateDynamicView();
	/** Basic layouts by id */
	static Hashtable layout = new Hashtable(); 
	/** Context */
	Context _con;
	/** Layout JSON */
	JSONObject _table;
	/** Url of request */	
	String _url;
	
	/**
	 * Gets and returns basic layout
	 * @param uid id under which the layout is stored
	 * @param con context
	 * @param table layout JSON
	 * @param url url
	 * @return basic layout
	 */
	public View getLayout(String uid, Context con,JSONObject table, String url)
	{
		// Returns a spinner placeholder at once; GetAdLayout later swaps in the built view.
		LinearLayout x = new LinearLayout(con);
		x.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
		x.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar bar = new ProgressBar(con);
		// The 25 is in raw pixels, not dp.
		bar.setLayoutParams(new AbsListView.LayoutParams(25,25));
		
		TextView text = new TextView(con);
		text.setPadding(5, 0, 0, 0);
		text.setText("Loading game data ...");
		text.setTextColor(Color.BLACK);
		
		x.addView(bar);
		x.addView(text);
		
		// The static table is keyed by uid, so a repeated uid replaces the earlier placeholder.
		layout.put(uid,x);
		
		// Set before execute because doInBackground reads them. A second getLayout call on this
		// instance before that runs changes what the first task builds.
		_con = con;
		_url = url;
		_table = table;
		try
		{
		GetAdLayout layout = new GetAdLayout();
		layout.setHolderView(x);
		layout.execute((Void[])null);
		}
		catch(Exception err)
		{
			PMLog.e(err.toString());
		}
		return x;
		
		
	}
	
	public class GetAdLayout extends AsyncTask<Void, Void, View >
    {
    	LinearLayout holder;
    	public void setHolderView(LinearLayout v)
    	{
    		holder = v;
    	}
    	protected void onPostExecute(View ads)
    	{
    		// Replaces the spinner and text with the built view.
    		holder.removeAllViews();
    		holder.addView(ads);
    		
    		
    	}

    	@Override
    		protected View doInBackground(Void... params) 
    	{
			
    		return createDyn.creatDynamicView(_table,_con,_url,false,false,null);

    	}
    	
    }
	
	
}
