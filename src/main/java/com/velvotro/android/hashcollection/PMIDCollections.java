/*
 * Maps fixed string names to resource ids of mixed kinds, so code that gets this table rather than
 * the generated R class can find layouts, views, strings, raw files, a drawable and SQL query
 * strings by name. The static initializer fills the map once, when the class loads, and a public
 * static field shares it. Callers read entries with get, and for query and text ids they pass the
 * id to getString.
 */
package com.velvotro.android.hashcollection;

import com.velvotro.android.THN.R;

import java.util.Hashtable;

/**
 * The resource ids that the shared code looks up by name: layouts, views, strings, raw
 * frameworks and SQL queries.
 */
public class PMIDCollections {

	/**
	 * Hashtable refuses null keys and values, and putting a name twice keeps only the later id, so
	 * every name here must be unique.
	 */
	public static Hashtable<String, Integer> sqlCollection = new Hashtable<String, Integer>();
	static {
		// SQL
		sqlCollection.put("SYNC_POINT_FLAT", R.sqlquery.SyncPointFlat);
		sqlCollection.put("ARTICLE_STUB_BY_ID", R.sqlquery.ArticleStubById);
		sqlCollection.put("ARTICLE_BODY_BY_STUBID", R.sqlquery.ArticleBodyByStubId);
		sqlCollection.put("IMAGE_STUB_BY_ARTICLESTUB", R.sqlquery.ImageStubByArticleStub);
		sqlCollection.put("FINANCE_CUSTOMIZABLE", R.sqlquery.SelectCustomizableFinance);
		sqlCollection.put("FINANCE_FINANCIALS", R.sqlquery.FinancialItemsByFinancialsID);
		sqlCollection.put("FINANCE_LAST_UPDATED", R.sqlquery.FinanceLastUpdated);
		// article page
		sqlCollection.put("ARTICLE_LAYOUT", R.layout.article);
		sqlCollection.put("PAGE_SCROLL", R.id.page_scroll);
		sqlCollection.put("PAGE_LAYOUT", R.id.page_layout);
		sqlCollection.put("PAGE_CONTENT", R.id.page_content);
		sqlCollection.put("PROGRESS_BAR_ID", R.id.progress_bar);
		sqlCollection.put("RAW_ARTICLE_LAYOUT", R.raw.article_layout);
		sqlCollection.put("RAW_TWEET_LAYOUT", R.raw.tweet_layout);
		sqlCollection.put("RAW_CSS_LAYOUT", R.string.css);
		// texts
		sqlCollection.put("app_name", R.string.app_name);
		sqlCollection.put("BOOKMARK_TXT", R.string.bookmark_txt);
		sqlCollection.put("REMOVE_BOOKMARK_TXT", R.string.remove_bookmark_txt);
		sqlCollection.put("BOOKMARK_ADDED_TXT", R.string.bookmark_added_txt);
		sqlCollection.put("BOOKMARK_REMOVED_TXT", R.string.bookmark_removed_txt);
		sqlCollection.put("SEND_TO_FRIEND_LINK", R.string.send_to_friend_link);
		sqlCollection.put("SEND_APP_TO_FRIEND_BODY", R.string.send_app_to_friend_body);
		sqlCollection.put("SEND_APP_TO_FRIEND_LINK", R.string.send_app_to_friend_link);
		sqlCollection.put("NETWORK_ERROR_MESSAGE", R.string.network_error_message);
		sqlCollection.put("OFFLINE_ADS", R.string.offline_ads);
		sqlCollection.put("NOTIFICATION_ICON", R.drawable.notification_icon);
		// finance
		sqlCollection.put("STOCK_SEARCH_BAR_ID", R.layout.stock_search);
		sqlCollection.put("STOCK_LOOKUP_TABLE_ROW", R.id.stock_lookup_row);
		sqlCollection.put("STOCK_LOOKUP_EDIT_TEXT", R.id.stock_lookup_edit);
		sqlCollection.put("STOCK_LOOKUP_SEARCH_BUTTON", R.id.stock_lookup_button);
		sqlCollection.put("STOCK_LOOKUP_EDIT_TEXT_HINT", R.string.stock_lookup_hint);
		sqlCollection.put("STOCK_STUB_VIEW1_LAYOUT", R.layout.stock_row1);
		sqlCollection.put("STOCK_STUB_VIEW2_LAYOUT", R.layout.stock_row2);
		sqlCollection.put("STOCK_LONG_PRESS_DIALOG", R.layout.stock_dialog);
		sqlCollection.put("STOCK_REMOVED_STRING", R.string.stock_removed);
		sqlCollection.put("BUTTON_ONE", R.id.button_one);
		sqlCollection.put("BUTTON_TWO", R.id.button_two);
		// These lowercase names hold the view ids of a stock row's fields.
		sqlCollection.put("symbol", R.id.symbol);
		sqlCollection.put("price", R.id.price);
		sqlCollection.put("netChange", R.id.netChange);
		sqlCollection.put("percentChange", R.id.percentChange);
	}
}
