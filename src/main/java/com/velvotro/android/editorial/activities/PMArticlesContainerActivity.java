package com.velvotro.android.editorial.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velvotro.android.THN.R;
import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.editorial.interfaces.IPMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Base of the screens that show editorial content: opens articles, reads and writes the editorial
 * models, keeps its running tasks, shows the load error (dialog 2) and the options menu.
 */
public abstract class PMArticlesContainerActivity extends PMActivity implements IPMArticlesContainerActivity {

	public static final int MENU_REFRESH = 10001;
	public static final int MENU_SEND_TO_FRIEND = 10004;
	public static final int MENU_BOOKMARK = 10006;

	protected Hashtable resourceIDTable = PMIDCollections.sqlCollection;
	protected String mSectionID;
	protected boolean showRefresh = true;

	private final ArrayList<AsyncTask> mTasks = new ArrayList<AsyncTask>();
	private long mStartTime;

	public PMArticlesContainerActivity() {
	}

	public PMArticlesContainerActivity(Hashtable resourceIDTable) {
		this.resourceIDTable = resourceIDTable;
	}

	public abstract void init();

	public abstract void refresh();

	public abstract void setBusyLoad(boolean isBusy);

	public abstract void openFinance(Hashtable marketData, String sectionID, boolean showStockTool);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStartTime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		for (AsyncTask task : new ArrayList<AsyncTask>(mTasks)) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	public void registerTask(AsyncTask task) {
		mTasks.add(task);
	}

	public void unregisterTask(AsyncTask task) {
		mTasks.remove(task);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setMessage(R.string.load_error)
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	public void openArticle(int articleId, String sectionId, Boolean bookmarked) {
		Intent article = new Intent(this, PMArticleActivity.class);
		article.putExtra("articleId", articleId);
		article.putExtra("sectionId", sectionId);
		article.putExtra("_bookmarked", bookmarked.booleanValue());
		article.putExtra("ids", new HashMap(PMIDCollections.sqlCollection));
		startActivityForResult(article, 0);
	}

	public ArrayList<Hashtable> fetchEditorialModelsArray(String query, String[] selArgs, String label) {
		return PMDataAccessService.instance(this, resourceIDTable).fetchEditorialModelsArray(query, selArgs, label);
	}

	public void updateEditorialModel(int id, String table, String field, String value) {
		PMDataAccess.instance(this, resourceIDTable).updateEditorialModel(id, table, field, value);
	}

	public void setResorceIDs(Hashtable ids) {
		resourceIDTable = ids;
	}

	public void setresourceIDTable(Hashtable ids) {
		resourceIDTable = ids;
	}

	/** When this screen was created, in epoch ms. */
	public long getStartTime() {
		return mStartTime;
	}

	/** Offers the mail through a chooser; false when no app can send it. */
	public boolean startEmailIntent(String[] to, String subject, CharSequence body, String mimeType, String chooserTitle) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType(mimeType);
		mail.putExtra(Intent.EXTRA_EMAIL, to);
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		mail.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(mail, chooserTitle));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Refresh where showRefresh; otherwise, on an article, send to friend and the bookmark item. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showRefresh) {
			menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
		} else {
			menu.add(0, MENU_SEND_TO_FRIEND, 0, R.string.send_to_friend).setIcon(android.R.drawable.ic_menu_send);
			boolean bookmarked = getIntent().getBooleanExtra("_bookmarked", false);
			menu.add(0, MENU_BOOKMARK, 1, bookmarked ? R.string.remove_bookmark_txt : R.string.bookmark_txt)
					.setIcon(bookmarked ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
