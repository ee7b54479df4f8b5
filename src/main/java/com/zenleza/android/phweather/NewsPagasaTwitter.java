/*
 * Shows recent tweets from a weather service's RSS feed as a list, letting the user open or share
 * each one from a tap or a long-press menu. LoadTwitterRssTask fetches the feed in the background,
 * drops replies, and hands the result to displayFeed on the UI thread, which fills a new
 * TweetItemAdapter. useFeedCache, isLoading, hasLoaded and lastUpdated are shared by onResume, the
 * refresh menu and the task, and together decide whether a load uses the cache, is skipped or
 * starts a fresh fetch. Tab bar visibility and the tab menu items are static and work as in the
 * forecast tab.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.adapters.TweetItemAdapter;
import com.zenleza.android.phweather.models.rss.Rss;
import com.zenleza.android.phweather.models.rss.RssChannel;
import com.zenleza.android.phweather.models.rss.RssItem;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.RssHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.util.ArrayList;
import java.util.List;

public class NewsPagasaTwitter  extends Activity {
	private Context context;
	@SuppressWarnings("unused")
	private static int screenOrientation;
	private ProgressDialog progressDialog;
	private static SharedPreferences preferences;
	private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	private static boolean showTabWidget = true;
	private static boolean autoHideTabPref;
	private AdView advNews;
	/**
	 * True for normal loads; refreshFeed sets it false for one fetch and onPostExecute sets it
	 * back.
	 */
	private boolean useFeedCache = true;
	private TweetItemAdapter tweetAdapter;
	/**
	 * Backs the list and its click handlers; displayFeed either empties it or replaces it with the
	 * fetched channel's list.
	 */
	private List<RssItem> tweets;
	private ListView listPagasaTweets;
	private boolean hasLoaded = false;
	private static MenuItem menuTabHide;
	private static MenuItem menuTabShow;
	private static TabWidget tabs;
	/**
	 * Zero makes the first resume with a connection count as stale, so it forces a fetch past the
	 * cache.
	 */
	private long lastUpdated = 0;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so loadFeed never
	 * starts a second task while one runs.
	 */
	private boolean isLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_pagasa_twitter);
		context = this;
		// get the current screen orientation
		Display display = getWindowManager().getDefaultDisplay();
		screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());
		listPagasaTweets = (ListView)findViewById(R.id.listPagasaTweets);
		listPagasaTweets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				 // The bounds check covers taps that land while the list is being replaced.
				 if(tweets != null)
					 if(tweets.size() > position){
						openRssItem(tweets.get(position));
					 } 	
			}		
						
		});
		registerForContextMenu(listPagasaTweets);
		tabs = (TabWidget) getParent().getParent().findViewById(android.R.id.tabs);
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
		autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), 
				false);
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {	
				if(key != null){
					LogHelper.d("PHWeather", "NewsPagasaTwitter: onSharedPreferences changed " + key);
					if(key.equals(getString(R.string.auto_hide_tab_key)))
							autoHideTabPref = preferences.getBoolean(
									getString(R.string.auto_hide_tab_key), 
									false);	
				}				
			}					
		};
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		tweets = new ArrayList<RssItem>();
		// Done in onCreate so it runs before the first feed load, which happens in onResume.
		WebHelper.initializeHttpResponseCache(context);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed after one hour. When offline or still fresh, it loads once with
		// no internet check, so the cache can serve.
		if(System.currentTimeMillis() - lastUpdated >= Constants.NEWS_PAGASA_TWITTER_MAX_MILLIS && WebHelper.isOnline(context))
			refreshFeed();
		else if(!hasLoaded)
			loadFeed(false);
		
		// Recomputed on every resume, overriding a hide or show picked from the menu.
		if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE &&
				autoHideTabPref)
			showTabWidget = false;
		else
			showTabWidget = true;
		
		updateTabWidgetVisibility();
		// A menu already created follows the reset.
		if(menuTabHide != null)
			updateTabMenu();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		try
		{
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		}
		catch(Exception e){
			LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
		}
		try
		{
			if(advNews != null)
				advNews.destroy();
		}
		catch(Exception e){
			LogHelper.e("PHWeather", "Error destroying advNews", e);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("showTabWidget", showTabWidget);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The progress dialog is the loading spinner; the success and failure dialogs are alerts whose
	 * OK button finishes the activity. All use the parent activity as context.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		final Activity reference = getParent();
		switch(id)
		{
			// Kept in the field so displayFeed can dismiss it; showDialog builds each id only once
			// and reuses that dialog afterwards.
			case Constants.PROGRESS_DIALOG:
				progressDialog = new ProgressDialog(reference);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.loading));
				dialog = progressDialog;
				break;
			case Constants.SUCCESS_DIALOG:
				AlertDialog.Builder builder = new AlertDialog.Builder(reference);
				builder.setCancelable(true);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						finish();
					}					
				});
				dialog = builder.create();
				break;
			// dialog box to be shown when loading the data from website 
			case Constants.FAILURE_DIALOG:
				builder = new AlertDialog.Builder(reference);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});				
				builder.setTitle("Error");
				dialog = builder.create();
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case Constants.SUCCESS_DIALOG:
				((AlertDialog) dialog).setMessage("Data has been loaded successfully.");
				break;
			case Constants.FAILURE_DIALOG:
				((AlertDialog) dialog).setMessage("Error fetching data.");
				break;		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_menu, menu);
		// Relies on the general_menu order: index 1 is the hide item and index 2 the show item.
		menuTabHide = menu.getItem(1);
		menuTabShow = menu.getItem(2);
		updateTabMenu();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshFeed();			
			break;
		case R.id.menu_tab_hide:
			showTabWidget = false;
			updateTabWidgetVisibility();
			updateTabMenu();	
			break;
		case R.id.menu_tab_show:
			showTabWidget = true;
			updateTabWidgetVisibility();
			updateTabMenu();	
			break;
		case R.id.menu_share:
			UIHelper.takeScreenshot(this, null, "newspagasatwitter.png", true, context.getString(R.string.app_name)+ " - " + context.getString(R.string.share_news_tweets));
			break;
		case R.id.menu_about:
			UIHelper.showAboutDialog(getParent());
			break;
		case R.id.menu_donate:
			break;
		case R.id.menu_settings:
			Intent mainSettings = new Intent(this, SettingsActivity.class);
			startActivity(mainSettings);
			break;
		default:
			isHandled = false;
			break;
		}
		return isHandled;
	}	
	
	/**
	 * Holds the row that was long-pressed until an item of its context menu is picked; it stays
	 * null when the position is out of range.
	 */
	private RssItem currentRssItem = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final String[] menuItems = getResources().getStringArray(R.array.news_item_context_menu);
		final int position = info.position;
	    // Item ids equal the array indexes, and onContextItemSelected treats id 0 as share and id
	    // 1 as open, so the array order must match.
	    for (int i = 0; i< menuItems.length; i++) {
	        menu.add(Menu.NONE, i, i, menuItems[i]);
	    }
	    currentRssItem = null;
		switch (v.getId()) {
		case R.id.listPagasaTweets:
			if(position >= 0) 
				if(tweets.size() > position)
					currentRssItem = tweets.get(position);
			break;
		default:
			break;		
		}	
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(currentRssItem != null)
			switch (item.getItemId()) {
				case 0:
					shareRssItem(currentRssItem);
					break;
				case 1:
					 openRssItem(currentRssItem);
					break;
				default:
					break;
			}
		// The super result is returned even after the item was handled here.
		return super.onContextItemSelected(item);
	}

	/*****************************
	 * Private Methods
	 *****************************/
	private void openRssItem(final RssItem rssItem)
	{
		try {
			// Rewrites the link path, e.g. ".../statuses/123" becomes ".../status/123"; a null
			// link throws and is only logged.
			String link = rssItem.link.replace("statuses", "status");
			WebHelper.openBrowser(link, context);
		}
		catch(Exception e){	
			LogHelper.e("PHWeather", "Error in openRssItem.", e);
		}
	}
	
	private void shareRssItem(final RssItem rssItem)
	{
		try {
			// The shared text is the tweet body, a space, then its link; the title is passed
			// separately.
			WebHelper.shareText(rssItem.description + " " + rssItem.link, 
					rssItem.title, 
					context);
		}
		catch(Exception e){	
			LogHelper.e("PHWeather", "Error in shareRssItem.", e);
		}
	}
	
	private void updateTabWidgetVisibility(){
		int visibility = showTabWidget ? View.VISIBLE : View.GONE;
		tabs.setVisibility(visibility);
	}
	
	private void updateTabMenu(){
		if(showTabWidget){
			menuTabHide.setVisible(true);
			menuTabShow.setVisible(false);		
		}
		else {
			menuTabHide.setVisible(false);
			menuTabShow.setVisible(true);					
		}
		
	}
	
	private void loadFeed(boolean checkForInternet)
	{
		// onResume passes false so an offline device can still load from the cache; the refresh
		// path passes true and stops with a toast when offline.
		if(checkForInternet)
			if(!WebHelper.isOnline(context))
			{
				UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
				return;
			}
		// Set before the isLoading check, so a resume while a task is still running does not queue
		// another load.
		hasLoaded = true;
		if(!isLoading) {
			showDialog(Constants.PROGRESS_DIALOG);
			new LoadTwitterRssTask().execute();
		}
	}
	
	private void refreshFeed(){
		// Set before loadFeed so the task reads false; if loadFeed returns early because offline,
		// the flag stays false and the next task that runs also skips the cache.
		useFeedCache = false;
		loadFeed(true);
		// Ads are reloaded even when the feed load stopped for lack of a connection.
		refreshAds();
	}
	
	private void displayFeed(Rss rss){
		if(progressDialog != null)
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		// Clearing first leaves an empty list behind on any failure, so the old tweets are never
		// shown with an error toast.
		tweets.clear();
		if(rss != null)
			if(rss.channel != null)
				if(rss.channel.itemList.size() != 0)
				{
					// The list is taken over without copying, so the next call's clear empties
					// this channel's list.
					tweets = rss.channel.itemList;
				}
				else {					
					UIHelper.showToast(this, "Error fetching data.");
				}
			else {
				UIHelper.showToast(this, "Error fetching data.");
			}
		else {
			UIHelper.showToast(this, "Error fetching data.");
		}
		// A new adapter is built on every call, including failures, where it shows the empty list.
		tweetAdapter = new TweetItemAdapter(this, 
				R.layout.tweet_item, 
				tweets);
		listPagasaTweets.setAdapter(tweetAdapter);
	}
	
	public void refreshAds(){
		try {
			// Looked up each time: the parent replaces its ad view on every resume.
			advNews = null;
			LinearLayout layoutNewsAds = (LinearLayout)getParent().findViewById(R.id.layoutNewsAds);
			if(layoutNewsAds != null)
				if(layoutNewsAds.getChildCount() > 0)
					advNews = (AdView)layoutNewsAds.getChildAt(0);
			if(advNews != null)
				advNews.loadAd(AdsHelper.requestAds());
		}
		catch(Exception e){
			LogHelper.e("PHWeather", "Error refreshing advNews", e);
		}
	}
	
	/*****************************
	 * Asynch Class
	 *****************************/
	private class LoadTwitterRssTask extends AsyncTask<Void, Void, Rss> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}
		@Override
		protected Rss doInBackground(Void... params) {
			Rss rss = null; 
			try {
				// useFeedCache is read here on the background thread, so refreshFeed must set it
				// before the task starts.
				Rss tempRss = RssHelper.getRss(Constants.NEWS_PAGASA_TWITTER_URL, Constants.NEWS_PAGASA_TWITTER_LIMIT, useFeedCache);
				// Copies the channel details into a fresh Rss so only the filtered items are kept.
				rss = new Rss();
				rss.version = tempRss.version;
				rss.channel = new RssChannel();
				rss.channel.title = tempRss.channel.title;
				rss.channel.description = tempRss.channel.description;
				rss.channel.link = tempRss.channel.link;
				rss.channel.language = tempRss.channel.language;
				rss.channel.pubDate = tempRss.channel.pubDate;
				rss.channel.itemList = new ArrayList<RssItem>();
				// take out the replies, keep at most 40 items
				for(final RssItem rssItem : tempRss.channel.itemList){
					// Only the copy is trimmed, e.g. "dost_pagasa: @someone thanks" becomes
					// "@someone thanks" and is skipped, while "dost_pagasa: Rain expected" is kept
					// with its title unchanged.
					String title = rssItem.title.replace("dost_pagasa:", "").trim();
					if(!title.startsWith("@"))
						rss.channel.itemList.add(rssItem);
					// Items are added one at a time, so the count hits the display limit exactly
					// and the loop stops there.
					if(rss.channel.itemList.size() == Constants.NEWS_PAGASA_TWITTER_LIMIT_DISPLAY)
							break;
				}
			}
			catch(Exception ex) {
				// If the fetch fails before the copy starts, rss stays null; a later failure
				// returns a channel with the items added so far.
				LogHelper.e("PHWeather", "Feed filtering error", ex);
			}
			
			return rss;		
		}

		@Override
		protected void onPostExecute(Rss rss) {
			isLoading = false;
			// Only a forced refresh that got the feed resets the one-hour timer. A failed fetch
			// (no channel) and cached loads leave lastUpdated as it was.
			if(!useFeedCache){
				if(rss.channel != null)
					lastUpdated = System.currentTimeMillis();
				useFeedCache = true;
			}
			displayFeed(rss);		
		}			
	}

}
