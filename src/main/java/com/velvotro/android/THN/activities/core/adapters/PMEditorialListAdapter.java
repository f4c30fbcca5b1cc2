/*
 * Feeds a ListView with mixed rows built from a list of Hashtables: article and video stubs, ads,
 * dynamic flex layouts, headers, linear layouts and plain text. getView asks getItemViewType for a
 * type code from 0 to 11, taken from the row's "type" and "name" either directly or through a
 * one-entry wrapper, then hands off to the builder for that code. Article and video rows reuse
 * recycled views through a ViewHolder kept in the row tag beside the stub table, which their click
 * listeners read to mark the stub read and to open the article or start the video player.
 * Thumbnails come from a static id-to-Bitmap cache or are queued on PMDashBoardActivity.blockQ
 * with a broadcast receiver bound to the ImageView. Linear layouts and the top ad are cached per
 * adapter so later binds return the same View, while a dynamic row is rebuilt unless the recycled
 * view is tagged with that row.
 */
package com.velvotro.android.THN.activities.core.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.THN.R;
import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.THN.activities.core.PMEditorialLinearLayout;
import com.velvotro.android.THN.activities.core.PMEditorialListAdView;
import com.velvotro.android.THN.activities.core.PMEditorialListHeaderView;
import com.velvotro.android.THN.receivers.PMImageDownloadReceiver;
import com.velvotro.android.THN.tools.PMCreateDynamicView;
import com.velvotro.android.THN.tools.PMVideoAlertDialog;
import com.velvotro.android.THN.tools.PMVideoPlayer;
import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class PMEditorialListAdapter extends BaseAdapter
{
         
   /**
    * Cache for type 8 rows, keyed by each row's "uid" and holding the built View, so a linear
    * layout is built once per adapter and the same View object is returned on every later bind.
    */
   Hashtable              layout                 = new Hashtable();
   /**
    * Builds type 6 rows; getItemViewType also maps every unrecognised type to 6, so this is the
    * fallback builder.
    */
   PMEditorialListHeaderView headerView           = new PMEditorialListHeaderView();
   /**
    * Supplies the ad row for types 1 to 4 whose Integer "pmLocation" is 1.
    */
   PMEditorialListAdView adView                   = new PMEditorialListAdView();

   /**
    * Static, so one builder is shared by every adapter instance; getView switches its embedded-ad
    * flag off and on again around each build.
    */
   static PMCreateDynamicView createDynamic = new PMCreateDynamicView();
   LayoutInflater _inflate;
   ArrayList<Hashtable> itemsList     = null;
   /**
    * Static thumbnail cache keyed by image stub id and holding Bitmaps, shared by all adapter
    * instances and also passed with each download request under "imageCollection".
    */
   static Hashtable        images     = new Hashtable();
   Context                 context    = null;
   /**
    * Layout resource inflated for both article and video rows; the ids looked up in it
    * (article_title, article_thumb, article_read_star and so on) must exist there.
    */
   int                     rowResID   = -1;
   
   Vector stockViews = new Vector();
   Hashtable layoutArrays = new Hashtable();

   

   /**
    * Top ad row, built on first use in type 9 and returned on later binds.
    */
   View topAd = null;
   View bottomAd = null;
   
   /**
    * Each list has selected, pressed, focused and default entries; ColorStateList uses the first
    * entry whose state the view has, so a pressed row shows white text in the read and unread
    * lists while every other state keeps that list's grey or black. sectionHeaderCSL is black in
    * all four states.
    */
   protected static ColorStateList sectionHeaderCSL;
   protected static ColorStateList unreadCSL;
   protected static ColorStateList readCSL;
   protected static ColorStateList unreadDateCSL;
   protected static ColorStateList readDateCSL;
   
   static{
       sectionHeaderCSL = new ColorStateList(
               new int[][]{
                       new int[]{android.R.attr.state_selected}, //selected state
                       new int[]{android.R.attr.state_pressed}, //pressed state
                       new int[]{android.R.attr.state_focused}, //focused state
                       new int[]{} //default state
               },
               new int[]{Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK}
       );
       
       
       // Unread text is black and read text grey 114, and the date lists differ only in their
       // non-pressed colour, so swapping lists is how a row is drawn as read or unread.
       unreadCSL = new ColorStateList(
               new int[][]{
                      new int[]{android.R.attr.state_selected}, //selected state
                      new int[]{android.R.attr.state_pressed}, //pressed state
                      new int[]{android.R.attr.state_focused}, //focused state
                      new int[]{} //default state
               },
               new int[]{Color.rgb(0,0,0),Color.rgb(255,255,255),Color.rgb(0,0,0),Color.rgb(0,0,0)}
       );
       readCSL = new ColorStateList(
               new int[][]{
                       new int[]{android.R.attr.state_selected}, //selected state
                       new int[]{android.R.attr.state_pressed}, //pressed state
                       new int[]{android.R.attr.state_focused}, //focused state
                       new int[]{} //default state
               },
               new int[]{Color.rgb(114,114,114),Color.rgb(255,255,255),Color.rgb(114,114,114),Color.rgb(114,114,114)}
       );
       
       unreadDateCSL = new ColorStateList(
               new int[][]{
                       new int[]{android.R.attr.state_selected}, //selected state
                       new int[]{android.R.attr.state_pressed}, //pressed state
                       new int[]{android.R.attr.state_focused}, //focused state
                       new int[]{} //default state
               },
               new int[]{Color.rgb(102,102,102),Color.rgb(255,255,255),Color.rgb(102,102,102),Color.rgb(102,102,102)}
       );
       
       readDateCSL = new ColorStateList(
               new int[][]{
                       new int[]{android.R.attr.state_selected}, //selected state
                       new int[]{android.R.attr.state_pressed}, //pressed state
                       new int[]{android.R.attr.state_focused}, //focused state
                       new int[]{} //default state
               },
               new int[]{Color.rgb(114,114,114),Color.rgb(255,255,255),Color.rgb(114,114,114),Color.rgb(114,114,114)}
       );
   }

   /**
    * Keeps the list by reference, so changes to data appear after notifyDataSetChanged; one
    * inflater is kept for header rows, text rows and the ad builder.
    */
   public PMEditorialListAdapter(Context context, int rowResID, ArrayList<Hashtable> data)
   {

      this.context = context;
      this.rowResID = rowResID;
      this.itemsList = data;
      this._inflate = LayoutInflater.from(context);

   }

   @Override
   public int getCount()
   {
      // A null list counts as empty, so the ListView asks for no rows; getItem and getItemViewType
      // index the list without this check and are only reached for positions below this count.
      return itemsList != null ? itemsList.size() : 0;
   }

   @Override
   public Object getItem(int position)
   {
      return itemsList.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // The position itself serves as the id, so an id does not follow its row when the list
      // changes.
      return position;
   }
   
   /**
    * getItemViewType returns codes 0 through 11, and the ListView recycler needs every code to be
    * below this count, so it must be at least 12.
    */
   @Override
   public int getViewTypeCount()
   {
      // return total number of view types.
      // Our view types include: articleStubs, finance, searchBar, footer, ad, dynamic, videoStubs
      return 12;
   }
   
   @Override
   public boolean areAllItemsEnabled()
   {
      // not all items are enabled
      return false;
   }

   /**
    * Rows take no list item clicks; article and video rows react to taps through the
    * OnClickListener each sets on its own row view.
    */
   @Override
   public boolean isEnabled(int position)
   {
      // no item is enabled, so they won't receive any events from the listview
      return false;
   }
   
   /**
    * Method overriden from parent
    * 
    * Returns the integer type for the view in the list.
    * switch on the type to choose the view getter
    */
   @Override
   public int getItemViewType(int position)
   {
      // obtain object from current position
      // check the type and return the identifier
      String type = "";
      String modelName = "";
      // With no top-level "type", the row is a wrapper whose values are stub tables; the loop
      // reads "type" and "name" from each and keeps the last, so a one-entry wrapper such as {"0":
      // {type "editorial", name "editorial::videoStub"}} yields code 11. Each wrapped value needs
      // both keys or toString throws.
      if( itemsList.get(position).get("type") == null )
      {
         Set articleStubK = itemsList.get(position).keySet();
         Object[] articleStubKeys = articleStubK.toArray();
         Hashtable articleStubHT = new Hashtable();
         //Loop through each of the return viewTypes
         for(Object articleStubKey : articleStubKeys)
         {
            articleStubHT =  (Hashtable)itemsList.get(position).get((String)articleStubKey);
            type = articleStubHT.get("type").toString();
            modelName = articleStubHT.get("name").toString();
         }
      }
      else
      {
         type = (String)itemsList.get(position).get("type");
         modelName = (String)itemsList.get(position).get("name");
      }
      
      // Mapping: article stub 0, video stub 11, finance 1, searchBar 2, footer 3, ad 4, dynamic 5,
      // headerView 7, dynamicLinear 8, dynamicAd 9, textView 10. Editorial rows with any other
      // name, and any unknown type, fall through to 6.
      if(type.equals("editorial"))
      {
    	  if(modelName.equals("editorial::articleStub"))
    	  {
    		  return 0;
    	  }
    	  else if(modelName.equals("editorial::videoStub"))
    	  {
    		  return 11;  
    	  }
      }
      else if(type.equals("finance"))
      {
         return 1;
      }
      else if(type.equals("searchBar"))
      {
         return 2;
      }
      else if(type.equals("footer"))
      {
         return 3;
      }
      else if(type.equals("ad"))
      {
         return 4;
      }
      else if(type.equals("dynamic"))
      {
         return 5;
      }
      else if(type.equals("headerView"))
      {
    	 return 7; 
      }
      else if(type.equals("dynamicLinear"))
      {
         return 8;
      }
      else if(type.equals("dynamicAd"))
      {
         return 9;
      }
      else if(type.equals("textView"))
      {
          return 10;
      }
      return 6;
   }
   
   /**
    * Shows or hides the thumbnail from the stub's "images" list, whose entries are tables mapping
    * a key to an image stub. A stub with hasThumb "1" gets its cached Bitmap, or a placeholder
    * plus a queued download. Any image without a thumbnail sets hasImage false, which hides the
    * whole thumbnail area at the end even if an earlier image had one. An empty list hides it as
    * well, and a missing "images" key throws.
    */
   private void getImagesForStub(Hashtable stubHT, ViewHolder viewhold)
   {
      boolean hasImage = true;
      
      ArrayList<Hashtable> mImageStubsInArticleArray = (ArrayList<Hashtable>) stubHT .get("images");

      if (mImageStubsInArticleArray.size() > 0)
      {
         for (Hashtable h : mImageStubsInArticleArray)
         {
            Set k = h.keySet();
            Object[] keys = k.toArray();
            for (Object key : keys)
            {
               String keyStr = (String) key;

               Hashtable imageStub = (Hashtable) h.get(keyStr);
               PMLog.v("Image stub " + keyStr);
               String imageStubID = (String) imageStub.get("id");
               // hasThumb must be a String; only "1" counts as having a thumbnail.
               boolean hasThumb = ((String) imageStub.get("hasThumb")).equals("1") ? true : false;
               if (hasThumb)
               {
                  // With several thumbnails, the last one processed sets imageName and the
                  // ImageView.
                  viewhold.imageName = imageStubID;
                  if (!images.containsKey(imageStubID))
                  {
                     PMLog.v("Not contained");
                     // A new receiver is registered on every cache miss. Its IntentFilter action
                     // is the image id, so a broadcast of an Intent with that action reaches this
                     // receiver, which holds the thumb ImageView.
                     PMImageDownloadReceiver inte = new PMImageDownloadReceiver();
                     
                     String filerName = imageStubID;
                     IntentFilter filter = new IntentFilter(filerName);

                     viewhold.thumb.setTag(imageStubID);
                     
                     
                     inte.setImageHolder(viewhold.thumb);
                     context.registerReceiver(inte, filter);
                     
                     // Request table pushed onto PMDashBoardActivity.blockQ. It carries the Intent
                     // with the same action as the filter above, the image stub, "isDynamic" set
                     // to "false", and the shared images cache.
                     Hashtable t = new Hashtable();
                     
                     //create intent
                     Intent rs = new Intent(filerName);
                     t.put("intent", rs);
                     t.put("image", imageStub);
                     t.put("isDynamic","false");
                     t.put("imageCollection",images);

                     // The placeholder replaces whatever a recycled row still showed while the
                     // download is pending.
                     viewhold.thumb.setImageResource(R.drawable.image_placeholder);
                     viewhold.thumb.setVisibility(View.VISIBLE);

                     PMDashBoardActivity.blockQ.push(t);

                     viewhold.thumblayout.setVisibility(View.VISIBLE);

                  }
                  else
                  {
                     PMLog.v("Contained");
                     // Cache hit: the Bitmap is set directly and nothing is registered or queued.
                     viewhold.thumb.setImageBitmap((Bitmap) images.get(imageStubID));
                     viewhold.thumb.setVisibility(View.VISIBLE);
                     viewhold.thumblayout.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  hasImage = false;
                  viewhold.thumb.setVisibility(View.GONE);
               }
            }
         }
      }
      else
      {
         hasImage = false;
      }

      if (!hasImage)
      { // logic is used to hide/show image views based on the missing image return set
         viewhold.thumb.setVisibility(View.GONE);
         viewhold.thumblayout.setVisibility(View.GONE);
      }
   }
   
   /**
    * Binds an article stub row. The stub arrives wrapped in a table, and the last value is used as
    * the article data. A new row is inflated from rowResID, with its ViewHolder and click
    * listener, only when convertView is null; a recycled row takes its holder from its tag. In
    * both cases the tag is replaced with a fresh table holding "holder" and "editorialDetails", so
    * the listener always reads the row's current article.
    */
   private View getArticleStubView(Hashtable articleStub, View convertView, ViewGroup parent)
   {
      Set articleStubK = articleStub.keySet();
      Object[] articleStubKeys = articleStubK.toArray();
      Hashtable articleStubHT = new Hashtable();
      LinearLayout articleStubView = null;
      //Loop through each of the return viewTypes
      for(Object articleStubKey : articleStubKeys)
      {
         articleStubHT =  (Hashtable)articleStub.get(articleStubKey);
      }

      ViewHolder viewhold;

      if (convertView == null)
      {
         PMLog.v("Creating articleStub view");

         LayoutInflater inflater = LayoutInflater.from(context);
         articleStubView = (LinearLayout) inflater.inflate(rowResID, parent, false);

         viewhold = new ViewHolder();

         viewhold.articleDate = (TextView) articleStubView.findViewById(R.id.article_date);
         viewhold.articleSummery = (TextView) articleStubView.findViewById(R.id.article_summary);
         viewhold.articleTitle = (TextView) articleStubView.findViewById(R.id.article_title);
         viewhold.thumb = (ImageView) articleStubView.findViewById(R.id.article_thumb);
         viewhold.thumblayout = (LinearLayout) articleStubView.findViewById(R.id.article_thumb_layout);
         viewhold.sectionID = (String) articleStubHT.get("sectionID");
         viewhold.readStar = (LinearLayout) articleStubView.findViewById(R.id.article_read_star);
         viewhold.thumblayout = (LinearLayout) articleStubView.findViewById(R.id.article_thumb_layout);
         
         
         // The listener is set once per created row and reads everything from the tag at click
         // time, so it stays correct after the row is recycled. A click recolours the texts as
         // read and writes "_read" "1" into the article table, so later binds draw the read star.
         // It then calls openArticle with the parsed "id", the "sectionIDs" string and the
         // "_bookmarked" flag; context must be a PMArticlesContainerActivity and "id" a decimal
         // string.
         articleStubView.setOnClickListener(new View.OnClickListener()           
         {
            
            @Override
            public void onClick(View v)
            {
               TextView aDate = (TextView) v.findViewById(R.id.article_date);
               TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
               TextView aTitle = (TextView) v.findViewById(R.id.article_title);
               
               
            


               aTitle.setTextColor(readCSL);
               aSummary.setTextColor(readCSL);
               aDate.setTextColor(readDateCSL);
               
               ((Hashtable)((Hashtable)v.getTag()).get("editorialDetails")).put("_read", "1");
               
               ((PMArticlesContainerActivity)context).openArticle(Integer.parseInt((String)((Hashtable)((Hashtable)v.getTag()).get("editorialDetails")).get("id")), 
                                                                  (String)((Hashtable)((Hashtable)v.getTag()).get("editorialDetails")).get("sectionIDs"),
                                                                  Boolean.valueOf((String)((Hashtable)((Hashtable)v.getTag()).get("editorialDetails")).get("_bookmarked")));
            }
         });
      }
      else
      {
         PMLog.v("Convert view");
         articleStubView = (LinearLayout) convertView;
         // A recycled view must carry the tag table set below; the ListView only passes back views
         // of the same type code, so the cast matches.
         Hashtable holderOne = (Hashtable)convertView.getTag();
         viewhold = (ViewHolder) holderOne.get("holder");

      }

      Hashtable ht = new Hashtable();
      ht.put("holder", viewhold);
      
      //Place the article Hashtable in the articleStub view tag to access it later
      ht.put("editorialDetails",articleStubHT);
      articleStubView.setTag(ht);

      String publishTimeString = (String) articleStubHT.get("publishTime");
     
      viewhold.articleTitle.setText((String) articleStubHT.get("title"));
      viewhold.articleDate.setText(PMStringHelper.getDate(publishTimeString, false));
      viewhold.articleSummery.setText((String) articleStubHT.get("summary"));
      
      // "_read" must be present. "1" gives the star-off background with the read colours, and
      // anything else gives the star-on background with the unread colours. Both branches set
      // every colour, so a recycled row keeps none of its old state.
      if (((String)articleStubHT.get("_read")).equals("1"))
      {
         viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_off);
         viewhold.articleTitle.setTextColor(readCSL);
         viewhold.articleSummery.setTextColor(readCSL);
         viewhold.articleDate.setTextColor(readDateCSL);
      }
      else
      {
         viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_on);
         viewhold.articleTitle.setTextColor(unreadCSL);
         viewhold.articleSummery.setTextColor(unreadCSL);
         viewhold.articleDate.setTextColor(unreadDateCSL);
      }

      // Runs on new and recycled rows alike, so the thumbnail area always matches this stub.
      getImagesForStub(articleStubHT, viewhold);

      // Focusable but not focusable in touch mode, so keys or a trackball can move onto the row
      // while a tap fires the click listener at once instead of first taking focus.
      articleStubView.setFocusable(true);
      articleStubView.setFocusableInTouchMode(false);
      
      return articleStubView;
   }
   
   /**
    * Binds a video stub row the same way as getArticleStubView, with the same layout, holder, tag
    * table and read colouring; only the click action differs, starting a video player instead of
    * opening an article.
    */
   private View getVideoStubView(Hashtable videoStub, View convertView, ViewGroup parent)
   {
      Set videoStubK = videoStub.keySet();
      Object[] videoStubKeys = videoStubK.toArray();
      Hashtable videoStubHT = new Hashtable();
      LinearLayout videoStubView = null;
      //Loop through each of the return viewTypes
      for(Object videoStubKey : videoStubKeys)
      {
         videoStubHT =  (Hashtable)videoStub.get(videoStubKey);
      }

      ViewHolder viewhold;

      if (convertView == null)
      {
         PMLog.v("Creating videoStub view");

         LayoutInflater inflater = LayoutInflater.from(context);
         videoStubView = (LinearLayout) inflater.inflate(rowResID, parent, false);

         viewhold = new ViewHolder();

         viewhold.articleDate = (TextView) videoStubView.findViewById(R.id.article_date);
         viewhold.articleSummery = (TextView) videoStubView.findViewById(R.id.article_summary);
         viewhold.articleTitle = (TextView) videoStubView.findViewById(R.id.article_title);
         viewhold.thumb = (ImageView) videoStubView.findViewById(R.id.article_thumb);
         viewhold.thumblayout = (LinearLayout) videoStubView.findViewById(R.id.article_thumb_layout);
         viewhold.sectionID = (String) videoStubHT.get("sectionID");
         viewhold.readStar = (LinearLayout) videoStubView.findViewById(R.id.article_read_star);
         viewhold.thumblayout = (LinearLayout) videoStubView.findViewById(R.id.article_thumb_layout);
         
         
         videoStubView.setOnClickListener(new View.OnClickListener()           
         {
            // Picks the stream by connection: Wi-Fi gives "highURL", mobile gives "lowURL", and no
            // connected network or any other type leaves the empty string. The type checks run
            // only when netInfo is connected, and the else pairs with the inner Wi-Fi test.
            private String getVideoURL(Hashtable stub)
            {
               String videoURL = "";
               ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

               NetworkInfo netInfo = conMan.getActiveNetworkInfo();
               if(netInfo!= null && netInfo.isConnected())
               if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                  {   // high bandwith
                     PMLog.v("User has WIFI ON - Using HIGH video quality");
                     videoURL = (String)stub.get("highURL");
                  }
                  else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                  { // connection is 3g,4g or 2g
                      PMLog.v("User has Mobile (4G/3G/2G) ON - Using MEDIUM video quality");
                  videoURL = (String)stub.get("lowURL");
                  }
                  
               return videoURL;
            }
            
            // Marks the stub read in the tag table as the article click does, then starts
            // PMVideoPlayer with the chosen URL as the "videoURL" extra; the new PMVideoPlayer
            // instance only supplies its class.
            private void playVideo(View v)
            {
               TextView aDate = (TextView) v.findViewById(R.id.article_date);
               TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
               TextView aTitle = (TextView) v.findViewById(R.id.article_title);


               aTitle.setTextColor(readCSL);
               aSummary.setTextColor(readCSL);
               aDate.setTextColor(readDateCSL);
               
               ((Hashtable)((Hashtable)v.getTag()).get("editorialDetails")).put("_read", "1");
               
               PMVideoPlayer videoPlayer = new PMVideoPlayer();
               Intent pmIntent = new Intent(context, videoPlayer.getClass());
               Hashtable stubInfo = (Hashtable)((Hashtable)v.getTag()).get("editorialDetails");
               pmIntent.putExtra("videoURL",getVideoURL(stubInfo));
               context.startActivity(pmIntent);
            }
            
            
            @Override
            public void onClick(final View v)
            {
               if("en".equals("fr"))
               {
                  SharedPreferences prefs = context.getSharedPreferences("THNPreferences", Context.MODE_PRIVATE);
                  boolean doNotShowAgain = prefs.getBoolean("videoDoNotShow", false);
                  
                  if(doNotShowAgain)
                  {
                      playVideo(v);
                  }
                  else
                  {

                     TextView aDate = (TextView) v.findViewById(R.id.article_date);
                     TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
                     TextView aTitle = (TextView) v.findViewById(R.id.article_title);

                     aTitle.setTextColor(readCSL);
                     aSummary.setTextColor(readCSL);
                     aDate.setTextColor(readDateCSL);
                     final PMVideoAlertDialog diag = new PMVideoAlertDialog(context, v);
                  

                     LayoutInflater inflater = LayoutInflater.from(context);
                     View layout = inflater.
                     inflate(R.layout.video_dialog,  (ViewGroup) v.findViewById(R.id.video_dialog));
                     ((TextView) layout.findViewById(R.id.message)).setText(R.string.video_dialog_message);

                     diag.setView(layout);
                     diag.setTitle("");
                     diag.setButton(context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                       
                             diag.saveDoNotShowState();
                             dialog.cancel();
                         }
                     });

                     diag.setButton2(context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {                           
                         public void onClick(DialogInterface dialog, int which) {
                             diag.saveDoNotShowState();
                             diag.playVideoStub();
                         }
                     });

                     diag.show();
                  }    
               }
               else
               {
                  playVideo(v);
               }
            }
         });
      }
      else
      {
         PMLog.v("Convert view");
         videoStubView = (LinearLayout) convertView;
         Hashtable holderOne = (Hashtable)convertView.getTag();
         viewhold = (ViewHolder) holderOne.get("holder");

      }

      // Same tag layout as article rows, so playVideo and a later recycle both find "holder" and
      // "editorialDetails".
      Hashtable ht = new Hashtable();
      ht.put("holder", viewhold);
      
      //Place the article Hashtable in the articleStub view tag to access it later
      ht.put("editorialDetails",videoStubHT);
      videoStubView.setTag(ht);

      String publishTimeString = (String) videoStubHT.get("publishTime");
     
      viewhold.articleTitle.setText((String) videoStubHT.get("title"));
      viewhold.articleDate.setText(PMStringHelper.getDate(publishTimeString, false));
      viewhold.articleSummery.setText((String) videoStubHT.get("summary"));
      
      if (((String)videoStubHT.get("_read")).equals("1"))
      {
         viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_off);
         viewhold.articleTitle.setTextColor(readCSL);
         viewhold.articleSummery.setTextColor(readCSL);
         viewhold.articleDate.setTextColor(readDateCSL);
      }
      else
      {
         viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_on);
         viewhold.articleTitle.setTextColor(unreadCSL);
         viewhold.articleSummery.setTextColor(unreadCSL);
         viewhold.articleDate.setTextColor(unreadDateCSL);
      }

      getImagesForStub(videoStubHT, viewhold);

      videoStubView.setFocusable(true);
      videoStubView.setFocusableInTouchMode(false);
      
      return videoStubView;
   }
   
   /**
    * Dispatches on getItemViewType. The stub and header builders may reuse convertView, types 8
    * and 9 return stored Views, and types 7 and 10 build a new view on every call.
    */
   @Override
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      View item      = null;
      Hashtable ht = itemsList.get(position);
      
      switch (getItemViewType(position))
      {
      case 0:
         item = getArticleStubView(ht, convertView, parent);
         break;
      case 1:
      case 2:
      case 3:
      case 4:
        // Types 1 to 4 need an Integer "pmLocation". An ad row with pmLocation 1 returns
        // adView.getAd with its Integer "sectionID", while pmLocation 2 continues into the dynamic
        // layout code below.
        final  int location = (Integer)ht.get("pmLocation");
         if(location == 1)
         {
            item = adView.getAd(context, _inflate, (Integer)ht.get("sectionID"), location);
            break;
         }
         // other locations fall through to the dynamic view
      case 5:
     
            // The layout is fetched and built unless the view given back was built for this row
            // (tagged with it), which is returned unchanged.
            if (convertView == null || convertView.getTag() != ht)
            {
               // The default key is "viewAccessKey". When "protected" is not "0" and "active" is
               // "0", the ternary's test for both being "1" fails, so a row with protected "1" and
               // active "0" uses "viewAccessKeyAlt". Both values must be non-null Strings.
               String viewURL    = (String)ht.get("viewAccessKey");
               String isProtected = (String) ht.get("protected");
               String isActive = (String) ht.get("active");
               String sectionID = (String)ht.get("sectionID");
               if (!isProtected.equals("0") && isActive.equals("0"))
               {
                  viewURL = (isProtected.equals("1") && isActive.equals("1")) ? (String) ht.get("viewAccessKey") : (String) ht.get("viewAccessKeyAlt");
               }
               
               PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
               JSONObject layout = PMMobileReqRes.getFlexLayout(viewURL, context, null);
               
               // null check
               if (layout == null)
               {
                  // A missing layout still yields a non-null empty View, tagged below like a built
                  // one.
                  item  = new View(context);
               }
               else
               {   
                  ((PMDashBoardActivity)context).setDynamicURL(viewURL);
                  // Embedded flex ads are off only for this build on the shared static builder, so
                  // later builds through createDynamic start with them on again. The view is also
                  // registered with the dashboard under viewURL, so context must be a
                  // PMDashBoardActivity here.
                  createDynamic.disableEmbeddedFlexAds(true);
                  item        = createDynamic.creatDynamicView(layout, context, viewURL, false, false, sectionID);
                  createDynamic.disableEmbeddedFlexAds(false);
                  ((PMDashBoardActivity)context).addDynamicView(viewURL, item);
                  
              
               }
               // The row table set as tag is what the identity check above compares against on the
               // next bind.
               item.setTag(ht);
               
            }
            else
            {
               item = convertView;
            }
            break;
         // Unknown types map to 6, so they still get a header view
      case 6:
         item = headerView.getHeaderView(ht, convertView, context, parent);
         
         break;
      case 7:
         // A fresh header is inflated on every call; convertView is not used.
         TextView header = (TextView) _inflate.inflate(R.layout.dynamic_header, null);
         header.setText((String) ht.get("text"));
         header.setTag( (JSONObject) ht.get("tag"));
         header.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.section_header_noclick));
        
         item = header;
         
         break;
      case 8:
         // Cache lookup by "uid". The first bind of uid "a" builds the layout from "tag" and "url"
         // and stores it, and later binds return the same stored View whether or not convertView
         // is that View. A PMEditorialLinearLayout is created on every call, but only a cache miss
         // uses it.
         PMEditorialLinearLayout dynLinLay  = new PMEditorialLinearLayout();
         
         //If layout id is already in our list
         if(layout.containsKey((String) ht.get("uid")))
         {
            View x = (View) layout.get(ht.get("uid"));
            if (convertView != null && convertView == x)
            {
               item = convertView;
            }
            else
            {   
               
               item =  x;
            }
         }
         //If layout id not found, create it
         else
         {
            layout.put((String)ht.get("uid"),dynLinLay.getLayout((String)ht.get("uid"), context, (JSONObject)ht.get("tag"), (String) ht.get("url")));
            item = (View) layout.get((String)ht.get("uid"));
         }
    
         break;
      case 9:
         // Here "pmLocation" is a String compared with "TOP", unlike the Integer read for types 1
         // to 4.
         boolean topAdBoolean = ((String) ht.get("pmLocation")).equals("TOP") ? true : false;
         
         // bottom ad is disabled: an empty View keeps the row non-null
         if (!topAdBoolean)
         {
            item = new View(context);
         }
         else
         {

            // The top ad is built once per adapter from "url" and the Integer "sectionID" and
            // stored in topAd, so a second TOP row receives the same View object as the first.
            if ( (topAd == null && topAdBoolean) || (bottomAd == null && !topAdBoolean) )
            {
               PMAdLayout layoutAd = new PMAdLayout(context, null);
               LinearLayout adLayout = layoutAd.createAd(topAdBoolean, false, context, (String) ht.get("url"), (Integer) ht.get("sectionID"),
                     true);

               if (((String) ht.get("pmLocation")).equals("TOP"))
               {
                  topAd = adLayout;
               }
               else
               {
                  bottomAd = adLayout;
               }

               item = adLayout;
            }
            else
            {
               item = topAdBoolean ? topAd : bottomAd;
            }
         }
         break;
     case 10:
         // A new centred TextView is built on every call from the row's "text".
         TextView textView = new TextView(context);
         textView.setText((String)ht.get("text"));
         textView.setGravity(Gravity.CENTER_HORIZONTAL);
         item = textView;
         break;
      case 11:
    	  item = getVideoStubView(ht, convertView, parent);
    	  break;
      default:
         item = null;
      }

      return item;
   }
   
   /**
    * Holds a stub row's views. Each row keeps it in its tag under "holder", so later binds skip
    * the findViewById calls; sectionID is read from the stub only when the row is first created.
    */
   public class ViewHolder
   {
      String   imageName;
      ImageView thumb;
      LinearLayout thumblayout;
      TextView  articleTitle;
      TextView  articleSummery;
      TextView  articleDate;
      String    sectionID;
      LinearLayout readStar;
   }

}
