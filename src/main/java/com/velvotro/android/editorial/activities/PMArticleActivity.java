package com.velvotro.android.editorial.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velvotro.android.ads.entry.PMGetAds;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.network.PMMobileReqRes;
import com.velvotro.android.resources.PMHtmlGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/* ----------------------------------------
* Class PMArticleActivity
* ----------------------------------------
* ARTICLE CONTENT
* this class takes care of displaying the main content of the application, i.e. the actual news articles.
* article bodies are delivered as html, plus an array of images that are loaded on an as-needed basis.
*
* The article stub is the metadata component of the article and is what is displayed in the various "pickers"
* throughout the app. When all of the article pieces are assembled we set the state of the article so that 
* it is not repeatedly displayed as unread in the article pickers as well other places where we set read/unread states
*
* ARTICLE BODY
* The array of article bodies is first loaded from storage, then from a service 
* The body is injected into a templated uniform html body, the raw HTML header includes css information
* Passed off to the article layout and presented to the user in the web view
*/
public class PMArticleActivity extends PMArticlesContainerActivity {

	private static final String encodingUTF8 = "utf-8";
	private static final String mimeTypeHTML = "text/html";

	private LayoutInflater mInflater;

	private boolean mBookmarked;

	private WebView mPageWebView;
	private LinearLayout mPageLayout;
	private ScrollView mScrollLayout;
	ScrollView mScrollView;
	private PMWebViewClient mWebViewClientInstance;

	private String mTitle;
	private String mImageName;
	private String mImageCaption;
	private String mAuthor;
	private String mSummary;
	private String mPublishTime;
	private String mDesktopLink;

	// STORED ARTICLE DATA
	private Hashtable articleStubHT;
	private ArrayList<Hashtable> mArticleStub;
	private ArrayList<Hashtable> mArticleBodiesOrderedArray;
	ArrayList<Hashtable> mImageStubsInArticleArray;
	private String mTotalPages;
	private int mArticePageCount;
	private ArrayList<String> mContentHTMLPages;
	private String mSectionID;
	private String mArticleStubID;
	private int mArticleId;

	// analytics tracking data 
	private int mCurrentPageNumber;

	private PMGetAds ads;
	// ad content for the top and bottom of the article
	private Hashtable mTopAd;
	private Hashtable mBotttomAd;

	private Handler mHandler = new Handler();
	// we use async task here because we have to deal with a ui thread and db interactions
	public class LoadArticleTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			registerTask(this); // this registers itself with a parent activity's list of task so that it can be killed

			super.onPreExecute();

			// Views are looked up on the UI thread before the background work starts. This needs
			// setContentView to have run, which onCreate does before starting this task.
			mScrollLayout = (ScrollView) findViewById((Integer) resourceIDTable.get("PAGE_SCROLL"));
			mPageLayout = (LinearLayout) mScrollLayout.findViewById((Integer) resourceIDTable.get("PAGE_LAYOUT"));
			mPageWebView = (WebView) mPageLayout.findViewById((Integer) resourceIDTable.get("PAGE_CONTENT"));
			mWebViewClientInstance = new PMWebViewClient(PMArticleActivity.this, resourceIDTable);
			mPageWebView.setWebViewClient(mWebViewClientInstance);
		}

		// we do the retrieve from storage and possibly download from service in the background
		@Override
		protected Boolean doInBackground(Void... arg0) {

			Boolean res = true;
			// mSectionID comes from the intent extra. A null or non-numeric value makes parseInt
			// throw on the background thread.
			int sectionId  = Integer.parseInt(mSectionID);

			// all we do here is get the ad data itself. we have to do this in the background to accom http
			mTopAd = ads.getOnlineAdHash(true, PMArticleActivity.this, true, Integer.toString(sectionId), false);
			mBotttomAd= ads.getOnlineAdHash(true, PMArticleActivity.this, false, Integer.toString(sectionId), false);

			// retrieve the article from storage
			String articleStubQueryTEXT = getText((Integer) resourceIDTable.get("ARTICLE_STUB_BY_ID")).toString();

			mArticleStub = fetchEditorialModelsArray(articleStubQueryTEXT, new String[]{mArticleStubID}, "ArticleStubById");

			String articleBodiesQueryTEXT = getText((Integer) resourceIDTable.get("ARTICLE_BODY_BY_STUBID")).toString();

			mArticleBodiesOrderedArray = fetchEditorialModelsArray(articleBodiesQueryTEXT, new String[]{mArticleStubID}, "ArticleBodiesByArticleStubId");

			// if body is null it means it isn't here
			// this means we have to call to the network to go get the full article body
			if (mArticleBodiesOrderedArray == null) {
				// if this returns false we have a problem
				if (!PMMobileReqRes.instance(PMArticleActivity.this, resourceIDTable).runSyncPoint("editorial", 
						"fullArticleBodies",
						"onDemand",
						String.valueOf(mArticleId), // object id
						PMArticleActivity.this,
						getText(((Integer) resourceIDTable.get("SYNC_POINT_FLAT")).intValue()).toString(), resourceIDTable)) {
					res = false;
				}
			} 

			if (res) {

				// fetch the image stub info for this article
				String sql = getText((Integer) resourceIDTable.get("IMAGE_STUB_BY_ARTICLESTUB")).toString();
				mImageStubsInArticleArray = fetchEditorialModelsArray(sql, new String[]{mArticleStubID}, "ImageStubsByArticleStubId");

				mContentHTMLPages = new ArrayList<String>();

				ArrayList<String> sectionIds = new ArrayList<String>();

				// Each stub maps a key to a Hashtable of fields. If several stubs come back, the
				// title, page count and bookmark flag of the last one visited win, and
				// articleStubHT keeps pointing at it for setLayoutFromArray.
				for (Hashtable stub : mArticleStub) {

					Object[] articleKeys = stub.keySet().toArray();
					for (Object articleStubKey : articleKeys) {

						articleStubHT = (Hashtable) stub.get(articleStubKey);

						// totalPages must be a numeric string, or Integer.valueOf throws.
						mArticePageCount = Integer.valueOf((String) articleStubHT.get("totalPages")).intValue();
						mTitle = (String) articleStubHT.get("title");
						mTotalPages = (String) articleStubHT.get("totalPages");
						mAuthor = (String) articleStubHT.get("author");
						mSummary = (String) articleStubHT.get("summary");
						String sections = (String) articleStubHT.get("sectionIDs");
						sectionIds.add(sections);
						mPublishTime = PMStringHelper.getDate((String) articleStubHT.get("publishTime"), false) ;
						mDesktopLink = (String) articleStubHT.get("desktopLink") ;
						boolean bookmarked = false;
						bookmarked = ((String) articleStubHT.get("_bookmarked")).equals("1") ? true : false;

						if (bookmarked) {
							mBookmarked = true;
						} else {
							mBookmarked = false;
						}
					}
				}

				// Bodies are queried again because the on-demand sync above may have stored bodies
				// that the first query did not find. If the result is still null, the load is
				// reported as failed.
				mArticleBodiesOrderedArray = fetchEditorialModelsArray(articleBodiesQueryTEXT, new String[]{mArticleStubID}, "ArticleBodiesByArticleStubId");

				if(mArticleBodiesOrderedArray == null) {
					res = false;
				} else {
					for (Hashtable stub : mArticleBodiesOrderedArray) {

						Object[] articleKeys = stub.keySet().toArray();
						for (Object articleStubKey : articleKeys) {
							Hashtable page = (Hashtable) stub.get(articleStubKey);

							// Each body's "content" value is stored as a file name in app storage,
							// not as HTML. setLayoutFromArray opens that file and reads the page
							// text from it.
							mContentHTMLPages.add((String) page.get("content"));
						}
					}

					// we need to get main image stub info
					// for each image, check for medium and only get thumb if not available
					if(mImageStubsInArticleArray!=null) {
						for (Hashtable stub : mImageStubsInArticleArray) {

							Object[] imageStubKeys = stub.keySet().toArray();
							for (Object imageStubKey : imageStubKeys) {

								Hashtable imageStubData = (Hashtable) stub.get(imageStubKey);
								String imageId = (String) imageStubData.get("id");
								boolean hasMediumImage = ((String) imageStubData.get("hasMedium")).equals("1") ? true : false;
								boolean hasThumbImage = ((String) imageStubData.get("hasThumb")).equals("1") ? true : false;

								// since we're not storing the caption in the actual image file
								// we need to track this here
								mImageCaption = (String) imageStubData.get("caption");

								if (hasMediumImage || hasThumbImage) {
									// fetch image and write to file in app space
									// image name is constructed as imageStub_m_/_t_ plus the image id
									mImageName = "imageStub"+(hasMediumImage ? "_m_" : "_t_") + imageId + ".jpg";

									// Only whether the file exists matters here; a present file is
									// never re-downloaded.
									try {

										// this throws if the file is not available
										openFileInput(mImageName).close();

									} catch (IOException e) {

										// we need to go out to the network
										List<NameValuePair> imageReqParams = new ArrayList<NameValuePair>();
										imageReqParams.add(new BasicNameValuePair("id", imageId));
										// The size sent, "med" or "thumb", follows the same choice
										// as the _m_ / _t_ suffix, so the file name matches its
										// content.
										imageReqParams.add(new BasicNameValuePair("size", hasMediumImage ? "med" : "thumb"));

										InputStream imageIn;
										SharedPreferences prefs = getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
										String subHash = prefs.getString("subHash", null);
										try {
											// the instance isn't used, the image request itself is static
											PMMobileReqRes.instance(PMArticleActivity.this, resourceIDTable);
											imageIn = PMMobileReqRes.mobileImageReq(imageReqParams, "editorial", "image", subHash);

											// Both streams are closed however the copy ends
											try (FileOutputStream fos = openFileOutput(mImageName, Context.MODE_PRIVATE);
													BufferedInputStream bis = new BufferedInputStream(imageIn, 8192)) {

												BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
												int b;
												b = bis.read();
												while (b != -1) {
													try {

														bos.write(b);
														b = bis.read();
													} catch (IOException error) {
														error.printStackTrace();
														throw error;
													}
												}
												bos.flush();
												bos.close();
											} catch (java.io.IOException e1) {
												e.printStackTrace();
												e1.printStackTrace();
												// a partial or missing image is not kept, so a later load fetches it again
												deleteFile(mImageName);
											}

										} catch (UnknownHostException UHEx) { // no network!

										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								} else {
									// we have no image to show here
									// provide the no image alternative
									mImageName = null;
								}
							}
						}
					}
				}
			}

			return res;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The article is marked read only when every piece loaded. Otherwise dialog 2 is shown
			// instead.
			if (result) {
				setLayoutFromArray();
				updateEditorialModel(mArticleId, "editorial::articleStub", "_read", "1");
			} else {
				showDialog(2);
			}

			unregisterTask(this);
		}
	}

	@Override
	public void  showProgress(int progressIndex, Context ctx) {
		super.showProgress(progressIndex, ctx);
	}

	@Override
	public void hideProgress() {
		super.hideProgress();
	}

	public PMArticleActivity() {
	}

	public PMArticleActivity(Hashtable resourceIDTable) {
		super(resourceIDTable);
	}

	public String getArticleStubID() {
		return mArticleStubID;
	}

	@Override
	public void init() {
		// This starts a second load independent of the one started in onCreate.
		new LoadArticleTask().execute();
	}

	@Override
	public void openFinance(Hashtable marketData, String simpleFrameHTML, boolean showStockTool) {
		// don't do anything at this level
	}

	/*
	 * this doesn't perform any database operations so there's no reason to use async task
	 */
	public void setLayoutFromArray () {

		// Each page is loaded into its own WebView, the first into PAGE_CONTENT, and appends its
		// own container below.
		for (String articleBodyFileName : mContentHTMLPages) {

			if(mScrollLayout == null) {
				mScrollLayout = (ScrollView) findViewById((Integer) resourceIDTable.get("PAGE_SCROLL"));
			}

			if(mPageLayout == null) {
				mPageLayout = (LinearLayout) mScrollLayout.findViewById((Integer) resourceIDTable.get("PAGE_LAYOUT"));
			}

			if(mPageWebView == null) {
				mPageWebView = (WebView) mPageLayout.findViewById((Integer) resourceIDTable.get("PAGE_CONTENT"));
			}

			if(mWebViewClientInstance == null) {
				mWebViewClientInstance = new PMWebViewClient(PMArticleActivity.this, resourceIDTable);
				mPageWebView.setWebViewClient(mWebViewClientInstance);
			}

			if(mContentHTMLPages.indexOf(articleBodyFileName) > 0) {
				mPageWebView = new WebView(this);
				mPageWebView.setWebViewClient(mWebViewClientInstance);
				mPageLayout.addView(mPageWebView);
			}

			String injectableText = "";
			BufferedInputStream bis = null;

			try {

				// A missing or unreadable file is only logged. The page is then rendered with an
				// empty body.
				FileInputStream fis = openFileInput(articleBodyFileName);
				bis = new BufferedInputStream(fis, 8192);

				// read whole before decoding, so no character is split between two reads
				injectableText = PMStringHelper.inputStreamToString(bis);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(bis!=null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// injectCSStoHtml(String, StringBuffer) is used to inject the css into the framework
			// this contains the rawCSSLayout
			String injectableCss = "<!-- "+getText((Integer) resourceIDTable.get("RAW_CSS_LAYOUT"))+" -->";

			StringBuffer cssSB = new StringBuffer(injectableCss);

			// The image file is checked again before rendering. If it is missing, the name is
			// cleared so the generator is given no image.
			if(mImageName != null) {
				try {
					openFileInput(mImageName).close();
				} catch (IOException e) {
					mImageName = null;  // nullify or we'll access bad content
				}
			}

			// This relies on articleStubHT having been set by the load task, so this method must
			// only run after a successful load.
			articleStubHT.put("body", injectableText);

			String viewType = (String)articleStubHT.get("viewType");
			InputStream localHtmlFramework;
			// A "twitter" viewType uses the tweet layout. Any other value, or no viewType, uses
			// the article layout.
			if(viewType != null) {
				if(viewType.equals("twitter")) {
					localHtmlFramework = getResources().openRawResource(((Integer) resourceIDTable.get("RAW_TWEET_LAYOUT")).intValue());
				} else {
					localHtmlFramework = getResources().openRawResource(((Integer) resourceIDTable.get("RAW_ARTICLE_LAYOUT")).intValue());
				}
			} else {
				localHtmlFramework = getResources().openRawResource(((Integer) resourceIDTable.get("RAW_ARTICLE_LAYOUT")).intValue());
			}

			// this creates a generic html framework and injects the body of the page into it
			String injectableArticle = PMHtmlGenerator.injectBodyIntoHtmlGeneric(articleStubHT, 
					mImageName, 
					mImageCaption,
					mTopAd, mBotttomAd, localHtmlFramework);

			String injectedArticle = PMHtmlGenerator.injectCSStoHtml(injectableArticle, cssSB);

			// only flags the first picture of the web view
			mPageWebView.setPictureListener(new WebView.PictureListener() {

				// Set on the first picture only; later pictures leave it unchanged.
				boolean loadAds = false;

				public void onNewPicture(WebView view, Picture picture) {

					if (!loadAds) {
						loadAds = true;
					}
				}
			});

			// load the body content and load into web view
			// NULL base URL because otherwise local references to an android package would not work
			// the content of the body is static loaded from a local object and different from PMWebView which is a networked resource
			mPageWebView.loadDataWithBaseURL(null, injectedArticle
					, PMArticleActivity.mimeTypeHTML
					, PMArticleActivity.encodingUTF8
					, null);

			// an empty horizontal container is appended below each page
			LinearLayout adLayoutContainer = new LinearLayout(this);
			adLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
			adLayoutContainer.setGravity(Gravity.CENTER_HORIZONTAL);

			mPageLayout.addView(adLayoutContainer);
		}
		// Scrolls back to the top once all pages and containers are added.
		mScrollLayout.scrollTo(0, 0);
	}

	@Override
    public void setBusyLoad(boolean isBusy) {
		super.setBusyLoad(isBusy, ((Integer) resourceIDTable.get("PROGRESS_BAR_ID")).intValue());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// we don't want the refresh for article views.
		showRefresh = false;

		PMLog.v("======CREATING ARTICLE ACTIVITY");
		mInflater = LayoutInflater.from(this);
		mBookmarked = false;
		// The theme is set before setContentView so that the layout inflates with it.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		Bundle pickerParams = getIntent().getExtras();
		// The launching intent must carry extras; getExtras() returning null would throw here.
		mArticleId = pickerParams.getInt("articleId");
		mSectionID = pickerParams.getString("sectionId");
		mBookmarked = pickerParams.getBoolean("_bookmarked");

		// if this isn't set here it'll break stuff down stream
		resourceIDTable = new Hashtable((HashMap) pickerParams.get("ids"));

		// get instance of our ad retriever
		ads = new PMGetAds(this, resourceIDTable);

		// The "ids" extra must be a HashMap. Every resource lookup in this class goes through the
		// resourceIDTable built from it.
		setResorceIDs(resourceIDTable);

		// so we can reference these from anywhere
		setresourceIDTable(resourceIDTable);

		// keep the parent's section id in step with this article
		super.mSectionID = mSectionID;

		// These defaults are what onStop reports if the activity stops before the load task has
		// run.
		mCurrentPageNumber = 1; // first page
		mTotalPages = "1";

		// The article stub id is the article id as a string, and all stub, body and image queries
		// use it.
		mArticleStubID  = String.valueOf(mArticleId);

		setContentView(((Integer) resourceIDTable.get("ARTICLE_LAYOUT")).intValue());

		// The load is started only after setContentView, because onPreExecute looks up views in
		// this layout.
		new LoadArticleTask().execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// check for network
		boolean isOnline = false;

		ConnectivityManager cman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cman.getActiveNetworkInfo();

		// online is a connected network of any kind; with none there is no network info
		if(info != null && info.isConnected()){
			isOnline = true;
		}

		long now = System.currentTimeMillis();

		JSONObject analyticsEvent = new JSONObject();

		try {
			// The timestamp is in whole seconds. For example, now = 12,345,678 ms gives "12345".
			analyticsEvent.put("timestamp", String.valueOf(now / 1000));

			// page view information
			analyticsEvent.put("event","pageView");
			// Time spent is in whole seconds, truncated. For example, 95,800 ms since start gives
			// "95".
			analyticsEvent.put("timeSpent", String.valueOf((now - this.getStartTime()) /1000));
			analyticsEvent.put("type","article");
			analyticsEvent.put("online", isOnline ? "1" : "0");
			analyticsEvent.put("component", "editorial");
			analyticsEvent.put("sectionID", mSectionID);
			analyticsEvent.put("articleStubID", mArticleStubID);
			analyticsEvent.put("pageNumber", String.valueOf(mCurrentPageNumber));
			analyticsEvent.put("totalPages", mTotalPages);
		} catch (JSONException error) {
			PMLog.e("JSON Error", error);
		}

		PMAnalyticsStore.instance().addEvent(analyticsEvent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	private void sendAppInteractionEvent(String type, String action, String recip) {

		long now = System.currentTimeMillis();

		JSONObject analyticsEvent = new JSONObject();

		try {
			analyticsEvent.put("timestamp", String.valueOf(now / 1000));

			// this is a user interaction not a pg interaction
			analyticsEvent.put("event",  "appInteraction");
			analyticsEvent.put("type", type);
			analyticsEvent.put("action", action);

			// if we send email to someone we need to know who
			if(action.equals("send")) {
				analyticsEvent.put("email", recip);
			}

			analyticsEvent.put("method", "email");
			analyticsEvent.put("component", "core");

		} catch (JSONException error) {
			PMLog.e("JSON Error", error);
		}

		PMAnalyticsStore.instance().addEvent(analyticsEvent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		JSONObject analyticsEvent;

		switch (item.getItemId()) {

		// send the article link to a friend by email
		case MENU_SEND_TO_FRIEND:

			// The click is logged before the mail intent starts, and the "send" event is logged
			// only if startEmailIntent returns true.
			sendAppInteractionEvent("sendArticleToFriend", "click", null);

			// mTitle and mDesktopLink are set only by the load task: before it finishes there is
			// nothing to send.
			if (mTitle == null) break;
			SpannableString link = new SpannableString(mTitle);
			link.setSpan(new URLSpan(mDesktopLink), 0, link.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			SpannableStringBuilder content = new SpannableStringBuilder(getText(((Integer) resourceIDTable.get("SEND_TO_FRIEND_LINK")).intValue()))
			.append(' ')
			.append(link)
			.append("\n\n")
			.append(getText(((Integer) resourceIDTable.get("SEND_APP_TO_FRIEND_BODY")).intValue()))
			.append(getText(((Integer) resourceIDTable.get("SEND_APP_TO_FRIEND_LINK")).intValue()));

			String firstParam[] = new String[1];
			firstParam[0] = "";

			if(startEmailIntent(
					firstParam,
					getText((Integer) resourceIDTable.get("app_name"))
					+ " -- "
					+mTitle, 
					content,
					"message/rfc822",
					"Send to friend mail...")) {
				sendAppInteractionEvent("sendArticleToFriend", "send", ""); // no email in context
			}

			break;

		case MENU_BOOKMARK:
			// have to convert this to a string for the event handler
			String action;

			// This toggles between the stored bookmark state and its opposite, keeping the icon,
			// title, model and field in step.
			if (mBookmarked) {
				// if we're bookmarked we need to unmark
				item.setIcon(android.R.drawable.star_big_off);

				updateEditorialModel(mArticleId, "editorial::articleStub", "_bookmarked", "0");
				mBookmarked = false;
				item.setTitle(((Integer) resourceIDTable.get("BOOKMARK_TXT")).intValue());
				action = "remove";

				CharSequence text = getText(((Integer) resourceIDTable.get("BOOKMARK_REMOVED_TXT")).intValue());
				Toast.makeText(PMArticleActivity.this, text, Toast.LENGTH_SHORT).show();

				// Both branches set RESULT_OK so the calling activity learns that the bookmark
				// state changed.
				setResult(Activity.RESULT_OK);

			} else {
				// if we not bookmarked we need to bookmark
				item.setIcon(android.R.drawable.star_big_on);

				updateEditorialModel(mArticleId, "editorial::articleStub", "_bookmarked", "1");
				mBookmarked = true;
				item.setTitle(((Integer) resourceIDTable.get("REMOVE_BOOKMARK_TXT")).intValue());
				action = "add";

				CharSequence text = getText(((Integer) resourceIDTable.get("BOOKMARK_ADDED_TXT")).intValue());
				Toast.makeText(PMArticleActivity.this, text, Toast.LENGTH_SHORT).show();

				setResult(Activity.RESULT_OK);
			}

			analyticsEvent = new JSONObject();

			try {
				analyticsEvent.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

				// this is a user interaction not a pg interaction
				analyticsEvent.put("event", "articleInteraction");
				analyticsEvent.put("type", "bookmark");
				// we need to know if we bookmarked or unbookmarked
				analyticsEvent.put("action", action);
				// need to know the article id
				analyticsEvent.put("articleStubID", mArticleStubID);
				analyticsEvent.put("component", "editorial");

			} catch (JSONException error) {
				PMLog.e("JSON Error", error);
			}

			PMAnalyticsStore.instance().addEvent(analyticsEvent);

			break;
		default:
			// Items other than send to friend and bookmark are handled by the parent.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void refresh() {
		// do nothing here for article views
	}
}
