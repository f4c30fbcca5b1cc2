/*
 * Shows a page whose layout is fetched as JSON from the url in the "dynamicJSON" extra and turned
 * into views by a PMCreateDynamicView. onCreate registers the layout-update receiver and starts
 * LoadDynamic, whose background step fetches the layout and builds the page; its UI step fills the
 * placeholder web views with HTML and then registers a PMTabChangeReceiver. The url that
 * LoadDynamic stores is shared with the update receiver, which later refetches that same url with
 * the stored "subHash" and swaps in a new view. onResume and onPause broadcast this url, or an
 * empty one, under "SetDynamicUrlTHN".
 */
package com.velvotro.android.THN.activities.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.dynamic.PMAnalyticsLogging;
import com.velvotro.android.THN.receivers.PMTabChangeReceiver;
import com.velvotro.android.THN.tools.PMCreateDynamicView;
import com.velvotro.android.resources.PMHtmlGenerator;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class PMDynamicActivity extends PMArticlesContainerActivity {

	
	/**
	 * Builder that collects HTML placeholders while a layout is created and reports the page's
	 * short name and time when it is destroyed.
	 */
	private PMCreateDynamicView dynamicView;
	private LinearLayout mContentLayout;
	private LayoutInflater mInflater;
	private JSONObject dynamicJSONLayout;
	private Bundle extras;
	private Context mContext;
	private PMTabChangeReceiver currentTabRec;
	/**
	 * Registered for "UpdateDynamicLayoutTHN" from onCreate until onDestroy.
	 */
	private PMFlexLayoutUpdateReceiver layoutRecv;
	/**
	 * Set by LoadDynamic from the "dynamicJSON" extra; stays empty until that task's background
	 * step runs.
	 */
	private String url="";
	
	private String _sectionID;

	@Override
	public void init() {
		// Not needed for this class
		
	}

	@Override
	public void setBusyLoad(boolean loadStatus) {
		// Passes the progress_main view id so the parent class knows which progress indicator to
		// toggle.
		super.setBusyLoad(loadStatus,R.id.progress_main);		
	}

	@Override
	public void openFinance(Hashtable initialArticlePackage,
			String sectionID, boolean removeFeatured) {
		// Not needed for this class
		
	}

	@Override
	public void refresh() {
		hideProgress();
	}

	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dynamicView = new PMCreateDynamicView();
	    mInflater = LayoutInflater.from(this);
	    
	    setContentView(R.layout.dynamic_layout);
	    
	    extras = getIntent().getExtras();
	    mContext = this;
	    
	    // Assumes the launching intent carries extras; a missing bundle fails here before any
	    // receiver is registered.
	    _sectionID = (String)extras.get("sectionId");
	    layoutRecv = new PMFlexLayoutUpdateReceiver();
	    IntentFilter layoutFilter = new IntentFilter("UpdateDynamicLayoutTHN");
	    registerReceiver(layoutRecv,layoutFilter);
	    createView();
	        
	    
	  }
	 public void onPause()
	    {
		 	super.onPause();
		 	
		 	Intent inte = new Intent("SetDynamicUrlTHN");
			inte.putExtra("url", "");
			
			sendBroadcast(inte,null);


	    }
	 
	 public void onStop()
	    {
		 	super.onStop();
	    }
	 
	 public void onDestroy()
	    {
		 // Page-view timing comes from the builder, with "time" held as a string and parsed to a
		 // long.
		 Hashtable table=dynamicView.getShortNameTime();
		 
		 PMAnalyticsLogging.PageViewEvent((String)table.get("shortname"), PMDynamicActivity.this, url,  Long.valueOf((String)table.get("time")), null);
		 
		 unregisterReceiver(layoutRecv);
		 // The tab receiver exists only after LoadDynamic has finished, hence the null check.
		 if (currentTabRec != null) unregisterReceiver(currentTabRec);
		 super.onDestroy();
	    }
	 
	 
	 	public void onResume()
	 	{
			// Announces this page's url while visible; onPause sends the same action with an empty
			// url.
			Intent inte = new Intent("SetDynamicUrlTHN");
			inte.putExtra("url", url);
			
			sendBroadcast(inte,null);
			 
	 		super.onResume();
	 	}
	 
	 
	 
	 private void createView()
	 {
		 mContentLayout = (LinearLayout)findViewById(R.id.content_layout);
		 LoadDynamic dynamic = new LoadDynamic();
		 
		 //Reset the html holder
		 dynamicView.resetWebHolder();
		 dynamic.setExtras(extras);
		 dynamic.execute();
		
	
	 }
	 
	 
	 public String getCurrentSection()
	 {
		 return _sectionID;
	 }
	 
	 public void updateCurrentSection(String newSectionID)
	 {
		 _sectionID = newSectionID;
	 
		
	 }
	 
	 /**
	  * Refetches the layout for the page's url on each "UpdateDynamicLayoutTHN" broadcast and
	  * replaces the content area with the result.
	  */
	 public class PMFlexLayoutUpdateReceiver extends BroadcastReceiver
		{
		    private Context mContext;
		    private SharedPreferences _sharedPref = null;;
	
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {
		    	// Kept for GetFlexLayout, which needs a context off the UI thread.
		    	mContext = context;
		    	PMLog.v("PMDynamicActivity/PMFlexLayoutUpdateReceiver: Event Occured @ "+context.toString());
		            
		    	try{	
		    		GetFlexLayout th = new GetFlexLayout();          
		    		th.execute((Void[])null);
		    		
		    	} catch(Exception err){
		    			
		    		PMLog.e("Failed try statement  in PMFlexLayoutUpdateReceiver/OnReceive: ", err);
		    		
		    	}
		    }
		    
		    /**
		     * Fetches the layout for the outer url using the stored "subHash". Any failure yields
		     * null, and the page keeps what it shows.
		     */
		    private class GetFlexLayout extends AsyncTask< Void,Integer, JSONObject >
		    {
		    	
		    	@Override
		    	protected void onPreExecute()
		    	{
		  		super.onPreExecute();
		  		
		    	}
		    
		    	
				@Override
				protected JSONObject doInBackground(Void... params) {
					JSONObject layoutInfo = null;
					
		    		try{					
		    			//Get User hash from sharedPreference storage
		    			if(_sharedPref == null)//only get if it is null
		    			{
			    			_sharedPref = mContext.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
		    			}
		    			// A missing "subHash" is passed on as null.
		    			String hashKey = _sharedPref.getString("subHash",null);

		    			PMMobileReqRes.instance(mContext,PMIDCollections.sqlCollection);
		    			layoutInfo = PMMobileReqRes.getFlexLayout(url,mContext,hashKey);
		    			
		    	
		    		} catch (Exception err){
		    			
		    			PMLog.e("PMDynamicActivity/PMFlexLayoutUpdateReceiver/GetFlexLayout failure @ ",err);
		    		}
					return layoutInfo;
				}
				@Override
				protected void onPostExecute(JSONObject layoutInfo)
				{
					// Any failure leaves the current view in place.
					if (layoutInfo == null) return;
					
					// A fresh builder is used so the page's own builder, and the page-view data it
					// reports on destroy, are left untouched.
					PMCreateDynamicView dynamicView = new PMCreateDynamicView();
					View updatedView = dynamicView.creatDynamicView(layoutInfo,mContext,url,false,false,null);
					
					
					// Keeps the tab receiver pointed at the view now on screen.
					currentTabRec.setReturnView(updatedView);
					mContentLayout.removeAllViews();
					mContentLayout.addView(updatedView);
					
					
				}	
				
		    		
		    }
		}

	
	 /**
	  * Loads the page once: the background step fetches and builds the layout, the UI step fills
	  * placeholder web views and wires tab changes.
	  */
	 private class LoadDynamic extends AsyncTask<String,Integer,Boolean>
	{
	
		/**
		 * Root view built in the background step and added to mContentLayout last.
		 */
		View returnView;
		Bundle extras = new Bundle();
		private Boolean topSectionHasSubsections = true;
		
		@Override
		protected void onPreExecute()
		{
			
		// Registered with the parent class from onPreExecute and unregistered at the end of
		// onPostExecute.
		registerTask(this);
		super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean returnStatus)
		{
				// Dialog id 2 shows the error, yet the rest of this method still runs and adds
				// returnView.
				if(!returnStatus)
				{
					// if article does not exist then show error message
					showDialog(2);
				}
				
				
				//get all the webholders and set them and add them to the mContentLayout
				mContentLayout.removeAllViews();
				
				//Iterate through the list of html and add them to the view.
				Hashtable webViews = dynamicView.getWebHolder();
				Enumeration keys = webViews.keys();
				
				//loop through the list and inject html to the WebHolder
				while(keys.hasMoreElements())
				{
					
					// Each builder entry maps "content" to an HTML string and "webview" to the
					// placeholder WebView it must replace.
					Hashtable webLayoutContent = (Hashtable)webViews.get(keys.nextElement());
					
					WebView webLayout = new WebView(PMDynamicActivity.this);
					webLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
					String web =  (String)webLayoutContent.get("content");
					// The CSS string is wrapped in an HTML comment before PMHtmlGenerator injects
					// it into the page HTML.
					CharSequence css = "<!-- "+PMDynamicActivity.this.getText(R.string.css)+" -->";//get css for overriding all user contents styles from html
					StringBuffer sbCSS = new StringBuffer(css);
					
			
					
					web = PMHtmlGenerator.injectCSStoHtml(web, sbCSS);//injects css into html 
					webLayout.loadDataWithBaseURL(null, web, "text/html", "utf-8",null);
					webLayout.setFocusable(true);
					webLayout.setFocusableInTouchMode(true);
					webLayout.setPadding(0, 10,0,0);
					WebView temp = (WebView)webLayoutContent.get("webview");
					LinearLayout parent = (LinearLayout) temp.getParent();//get dummy holder
					if(parent!=null)
					{
						// The new WebView takes the placeholder's index so sibling order is kept.
						int index = parent.indexOfChild(temp);//get index of the dummy holder in parent layout
						parent.removeViewAt(index);
						//add into layout
						try
						{
						parent.addView(webLayout, index);
						parent.setFocusable(true);
						parent.forceLayout();
						}
						catch(Exception e)
						{
							// If adding to the parent throws, the WebView goes at the same index
							// in the first child of returnView, treated as a ScrollView.
							try
							{
								LinearLayout child = (LinearLayout)((ScrollView)returnView).getChildAt(0);
								child.addView(webLayout,index);
							}
							catch(Exception erro)
							{
								PMLog.e("LoadDynamic "+erro.toString());
							}
						}
					}
				}
				//reset the web holder
				dynamicView.resetWebHolder();
				// The tab receiver is given the builder, root view, content area and activity so
				// it can rebuild content on a tab change.
				currentTabRec = new PMTabChangeReceiver();
				currentTabRec.setDynamicView(dynamicView);
				currentTabRec.setReturnView(returnView);
				currentTabRec.setContentLayout(mContentLayout);
				currentTabRec.setContext(PMDynamicActivity.this);
				// The current millisecond count, as a decimal string, gives each load its own
				// broadcast action; the builder is told this name so its tabs send to this
				// receiver.
				String filterName = String.valueOf(System.currentTimeMillis());
				IntentFilter tabFilter = new IntentFilter(filterName);
				dynamicView.setTabChangeFilter(filterName);
				registerReceiver(currentTabRec,tabFilter);
				
				mContentLayout.addView(returnView);
				unregisterTask(this);
		}
		@Override
		protected Boolean doInBackground(String...sections)
		{
			PMMobileReqRes.instance(PMDynamicActivity.this, PMIDCollections.sqlCollection);
			// The "dynamicJSON" extra is the url of the layout; no subscriber hash is sent on the
			// first load.
			dynamicJSONLayout = PMMobileReqRes.getFlexLayout((String)extras.get("dynamicJSON"),PMDynamicActivity.this,null);
			url = (String)extras.get("dynamicJSON");
			// Building the view here also fills the builder's web holder, which onPostExecute then
			// reads.
			returnView = dynamicView.creatDynamicView(dynamicJSONLayout,PMDynamicActivity.this,(String)extras.get("dynamicJSON"),false,true,null);
					
				// The result only reports whether the layout fetch returned JSON.
				if(dynamicJSONLayout!=null)//if null return error message
				{
					return true;
				}
				else
				{
					return false;
				}
				
			
		}
		public void setExtras(Bundle details)
		{
			// Replaces the task's empty default bundle; must be called before execute, as
			// createView does.
			this.extras = details;
		}
		
		
	}
}
