/*
 * Builds the home screen from stored data. onCreate wires the adapter and receivers and calls
 * init, which runs LoadRows: its background step may run a base update, then reads the flex
 * "dashboard" layout and the database, and its UI step swaps the rows into the adapter and
 * rebuilds the stock views. Adding a stock, or an "UpdateDynamicLayoutTHN" broadcast, reruns that
 * load through the same receiver. A process-wide daemon thread, started once, serves queued thumb
 * jobs from blockQ apart from any one activity.
 */
package com.velvotro.android.THN.activities.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.activities.core.adapters.PMEditorialListAdapter;
import com.velvotro.android.THN.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.THN.receivers.PMPaidContentValidateReceiver;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.finance.views.PMEditorialListFooterView;
import com.velvotro.android.finance.views.PMEditorialListStockSearch;
import com.velvotro.android.finance.views.PMEditorialListStockView;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: the stock search bar and the user's stocks, then a list of the rows of the
 * "dashboard" flex layout, a section row followed by that section's stored stubs, then the
 * finance footer.
 */
public class PMDashBoardActivity extends PMArticlesContainerActivity {

	/**
	 * Thumb jobs, newest first: the "image" stub to fetch, the "imageCollection" that caches the
	 * Bitmap and the "intent" broadcast with it (extra "bitmap").
	 */
	public static final LinkedBlockingDeque<Hashtable> blockQ = new LinkedBlockingDeque<Hashtable>();
	/**
	 * One per process; startImageThread creates it at most once.
	 */
	private static Thread imageThread;
	/**
	 * Replaced by each dashboard's onCreate and read by the thumb thread for every job, hence
	 * volatile.
	 */
	private static volatile Context imageContext;

	/**
	 * Backing list of the adapter; changed only on the UI thread in onPostExecute.
	 */
	private final ArrayList<Hashtable> mRows = new ArrayList<Hashtable>();
	/**
	 * Keyed by url; a second view for the same url replaces the first.
	 */
	private final Hashtable mDynamicViews = new Hashtable();
	private PMEditorialListAdapter mAdapter;
	private LinearLayout mStockRows;
	private String mDynamicURL = "";
	/**
	 * Set by LoadRows from the first customizable section and stored with each added stock; null
	 * until a load finds one.
	 */
	private String mFinancialsID;
	private BroadcastReceiver mStocksChanged;
	private BroadcastReceiver mDynamicUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		PMMobileReqRes.instance(this, resourceIDTable);
		mDynamicUpdate = PMMobileReqRes.registerDynamicUpdateReceiver(this);
		// The application context outlives this activity, so the long-lived thread holds no
		// activity.
		startImageThread(getApplicationContext());

		mAdapter = new PMEditorialListAdapter(this, R.layout.article_row, mRows);
		((ListView) findViewById(R.id.dashboard_list)).setAdapter(mAdapter);

		mStocksChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				init();
			}
		};
		// Both filters go to the same receiver, so the one unregister in onDestroy drops both.
		registerReceiver(mStocksChanged, new IntentFilter("StockAddedTHN"));
		registerReceiver(mStocksChanged, new IntentFilter("UpdateDynamicLayoutTHN"));

		// Starts the paid content check and the finance auto update chain.
		sendBroadcast(new Intent(this, PMPaidContentValidateReceiver.class));
		sendBroadcast(new Intent("RefreshFinanceTHN"));
		init();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStocksChanged);
		unregisterReceiver(mDynamicUpdate);
		super.onDestroy();
	}

	@Override
	public void init() {
		// false means the base update runs only when no section is stored.
		new LoadRows().execute(false);
	}

	@Override
	public void refresh() {
		// true means the base update always runs before the database is read.
		new LoadRows().execute(true);
	}

	@Override
	public void setBusyLoad(boolean isBusy) {
		super.setBusyLoad(isBusy, R.id.dashboard_progress);
	}

	public void setDynamicURL(String url) {
		mDynamicURL = url;
	}

	public void addDynamicView(String url, View view) {
		mDynamicViews.put(url, view);
	}

	/** The stock's fields; with showStockTool, an action that adds it to the user's stocks. */
	@Override
	public void openFinance(final Hashtable marketData, final String sectionID, boolean showStockTool) {
		AlertDialog.Builder details = new AlertDialog.Builder(this)
				.setTitle(marketData.get("symbol") + "  " + marketData.get("companyName"))
				.setMessage("Price: " + marketData.get("price") + "\nChange: " + marketData.get("netChange") + " ("
						+ marketData.get("percentChange") + ")\nExchange: " + marketData.get("exchange"))
				.setNegativeButton(R.string.alert_dialog_cancel, null);
		// Without showStockTool only Cancel is offered.
		if (showStockTool) {
			details.setPositiveButton(R.string.stock_add, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					addStock(marketData, sectionID);
				}
			});
		}
		details.show();
	}

	private void addStock(Hashtable marketData, String sectionID) {
		// A copy, so the added keys leave the caller's market data as it was.
		Hashtable stock = new Hashtable(marketData);
		stock.put("sectionID", String.valueOf(sectionID));
		// String.valueOf turns null into the text "null", which is what gets stored before a load
		// has found a financial section.
		stock.put("financialItemID", String.valueOf(mFinancialsID));
		PMFinancialModelsDBAdapter finance = new PMFinancialModelsDBAdapter(this, resourceIDTable);
		finance.openWritable();
		finance.insertStock(stock);
		finance.close();
		PMFinanceAnalytics.recordFinanceLookupAddDelete("stocks", (String) marketData.get("symbol"),
				(String) marketData.get("exchange"), "add");
		// Caught by mStocksChanged, which reruns init so the new stock shows.
		sendBroadcast(new Intent("StockAddedTHN"));
	}

	/** Fetches queued thumbs for as long as the app runs, broadcasting each to the latest dashboard's app. */
	private static synchronized void startImageThread(Context context) {
		imageContext = context;
		// Later calls only swap the context; the running thread uses it from its next job on.
		if (imageThread != null) return;
		imageThread = new Thread("thumbs") {
			@Override
			public void run() {
				while (true) {
					try {
						// take blocks until a job arrives and removes it from the head of the
						// deque.
						fetchThumb(blockQ.take());
					} catch (Exception e) {
						// Any failure is logged and the loop goes on, so one bad job doesn't end
						// the thread.
						PMLog.e("Thumb not fetched", e);
					}
				}
			}
		};
		// A daemon thread doesn't keep the process from exiting.
		imageThread.setDaemon(true);
		imageThread.start();
	}

	private static void fetchThumb(Hashtable job) throws Exception {
		Context context = imageContext;
		// The "image" table must hold a String "id", used both as the request id and as the cache
		// key.
		String id = (String) ((Hashtable) job.get("image")).get("id");
		List pairs = new ArrayList();
		pairs.add(new BasicNameValuePair("id", id));
		pairs.add(new BasicNameValuePair("size", "thumb"));
		// Read per job, so a newly stored subHash applies to the next fetch.
		String subHash = context.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE).getString("subHash", null);
		InputStream in = PMMobileReqRes.mobileImageReq(pairs, "editorial", "image", subHash);
		Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
		// With no stream or undecodable data nothing is cached or broadcast for this job.
		if (bitmap != null) {
			((Hashtable) job.get("imageCollection")).put(id, bitmap);
			// The bitmap travels as an extra on the job's own intent.
			context.sendBroadcast(((Intent) job.get("intent")).putExtra("bitmap", bitmap));
		}
	}

	/** The rows and stocks from the database, after a base update when asked or when nothing is stored yet. */
	private class LoadRows extends AsyncTask<Boolean, Void, ArrayList<Hashtable>> {

		private ArrayList<Hashtable> mStocks;
		private String mFinanceSectionID;

		@Override
		protected void onPreExecute() {
			registerTask(this);
			setBusyLoad(true);
		}

		@Override
		protected ArrayList<Hashtable> doInBackground(Boolean... update) {
			Context context = PMDashBoardActivity.this;
			PMDataAccessService data = PMDataAccessService.instance(context, resourceIDTable);
			String sections = "SELECT id, updateTime FROM 'core::section' WHERE id=?";
			// Runs when asked, or when the sections table is empty.
			if (update[0] || data.fetchModelsArray("SELECT id FROM 'core::section'", null, "Sections").isEmpty()) {
				try {
					PMMobileReqRes.instance(context, resourceIDTable).refresh(context,
							getText((Integer) resourceIDTable.get("SYNC_POINT_FLAT")).toString(), resourceIDTable);
				} catch (Exception e) {
					// A failed update is logged and the rows are still read from whatever is
					// stored.
					PMLog.e("Base update failed", e);
				}
			}
			SharedPreferences prefs = getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
			ArrayList<Hashtable> rows = new ArrayList<Hashtable>();
			JSONObject layout = PMMobileReqRes.getFlexLayout("dashboard", context, null);
			JSONArray layoutRows = layout == null ? null : layout.optJSONArray("rows");
			// A missing layout or "rows" array gives an empty list.
			for (int i = 0; layoutRows != null && i < layoutRows.length(); i++) {
				Hashtable row = toHashtable(layoutRows.optJSONObject(i));
				// An Integer 5 becomes "5"; a missing sectionID becomes "null".
				String sectionID = String.valueOf(row.get("sectionID"));
				if (row.containsKey("protected")) {
					// Protected rows get the stored active flag, "0" when none is saved for that
					// section.
					row.put("active", prefs.getString("active_" + sectionID, "0"));
				}
				rows.add(row);
				if ("section".equals(row.get("type"))) {
					// If several sections match, the last one's updateTime stays.
					for (Hashtable section : data.fetchModelsArray(sections, new String[] { sectionID }, "Section")) {
						row.put("updateTime", section.get("updateTime"));
					}
					// A section row is followed by its article stubs, then its video stubs; e.g.
					// layout rows [section 5, ad] give section 5, its stubs, its videos, then the
					// ad row.
					addAll(rows, fetchEditorialModelsArray(getText(R.sqlquery.SectionArticleStubs).toString(), new String[] { sectionID }, "Stubs"));
					addAll(rows, fetchEditorialModelsArray(getText(R.sqlquery.SectionVideoStubs).toString(), new String[] { sectionID }, "Videos"));
				}
			}
			ArrayList<Hashtable> financials = data.getCustomizableSections();
			if (financials != null) {
				// Only the first customizable section is used.
				mFinancialsID = (String) financials.get(0).get("_id");
				mFinanceSectionID = (String) financials.get(0).get("sectionID");
				mStocks = data.getFinancialSection(mFinancialsID);
			}
			return rows;
		}

		@Override
		protected void onPostExecute(ArrayList<Hashtable> rows) {
			// The adapter reads mRows, so it is replaced here on the UI thread and not in the
			// background.
			mRows.clear();
			mRows.addAll(rows);
			mAdapter.notifyDataSetChanged();
			// A null section ID skips the finance views and leaves earlier stock rows as they
			// were.
			showFinance(mFinanceSectionID, mStocks);
			setBusyLoad(false);
			unregisterTask(this);
		}
	}

	/** The search bar and footer once, and a row per stock. */
	private void showFinance(String sectionID, ArrayList<Hashtable> stocks) {
		if (sectionID == null) return;
		LayoutInflater inflater = LayoutInflater.from(this);
		// Search bar, stock container and footer are added once, on the first load that has a
		// finance section; the search bar keeps that load's section ID.
		if (mStockRows == null) {
			LinearLayout header = (LinearLayout) findViewById(R.id.finance_header);
			header.addView(new PMEditorialListStockSearch().getStockSearch(this, inflater, sectionID, resourceIDTable));
			mStockRows = new LinearLayout(this);
			mStockRows.setOrientation(LinearLayout.VERTICAL);
			header.addView(mStockRows);
			((LinearLayout) findViewById(R.id.finance_footer)).addView(
					new PMEditorialListFooterView().getFooterView(this, null, android.R.color.white, resourceIDTable));
		}
		// Stock rows are rebuilt on every load from the fresh list.
		mStockRows.removeAllViews();
		PMEditorialListStockView stockView = new PMEditorialListStockView();
		for (int i = 0; stocks != null && i < stocks.size(); i++) {
			mStockRows.addView(stockView.getStockView(null, stocks.get(i), this, inflater, sectionID, true, i, resourceIDTable));
		}
	}

	private static void addAll(ArrayList<Hashtable> rows, ArrayList<Hashtable> models) {
		// Null results add nothing.
		if (models != null) rows.addAll(models);
	}

	/** A flex row as a Hashtable; numbers stay Integer, nested objects stay JSONObject. */
	private static Hashtable toHashtable(JSONObject json) {
		Hashtable row = new Hashtable();
		for (Iterator keys = json.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			row.put(key, json.opt(key));
		}
		return row;
	}
}
