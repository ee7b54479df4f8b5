/*
 * Lists stories from one RSS feed inside a news tab and opens a story's link with an ACTION_VIEW
 * intent when its row is tapped. onResume picks between an uncached refresh and a first load.
 * LoadStoriesRssTask fetches the feed off the main thread, splits a source name off each title,
 * and onPostExecute hands the result to displayFeed. The activity reaches through getParent() for
 * the dialog context and the ad container, and through its grandparent for the tab strip. Fields
 * declared static are shared by every instance of the class.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.zenleza.android.phweather.adapters.RssItemAdapter;
import com.zenleza.android.phweather.models.rss.Rss;
import com.zenleza.android.phweather.models.rss.RssItem;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.RssHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This displays the list of news and articles contained in specific RSS feeds.
 * </p>
 * 
 */
public class NewsGlobalStories extends Activity {
	private static TabWidget tabs;
	private Context context;
	private static SharedPreferences preferences;
	private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	/**
	 * Whether the tab strip is shown; onResume resets it from orientation and autoHideTabPref, and
	 * the hide and show menu items toggle it.
	 */
	private static boolean showTabWidget = true;
	/**
	 * Set only in onCreate, from the display's width and height.
	 */
	private static int screenOrientation;
	/**
	 * Cached copy of the auto-hide preference, kept current by settingsListener; the strip itself
	 * only changes at the next onResume.
	 */
	private static boolean autoHideTabPref;
	
	private ListView listStoriesRss;
	private ProgressDialog progressDialog;

	/**
	 * True from onPreExecute to onPostExecute, so loadFeed does not start a second task while one
	 * runs.
	 */
	private boolean isLoading;
	/**
	 * Passed to RssHelper.getRss; refreshFeed clears it and onPostExecute sets it back.
	 */
	private boolean useFeedCache = true;
	/**
	 * Set once loadFeed gets past its connectivity check, so later resumes inside the age window
	 * do not load again.
	 */
	private boolean hasLoaded = false;
	/**
	 * Time of the last uncached fetch that returned a channel; at 0 the age test in onResume
	 * compares against the epoch, so the first resume refreshes whenever the device is online.
	 */
	private long lastUpdated = 0;

	// Adapter
	private RssItemAdapter rssAdapter;

	// Data
	private List<RssItem> stories;

	// Menu Buttons
	private static MenuItem menuTabHide;
	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, which is why onResume checks
	 * before calling updateTabMenu.
	 */
	private static MenuItem menuTabShow;

	// Ads
	private AdView advNews;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_global_stories);
		context = this;

		// Get display metrics
		Display display = getWindowManager().getDefaultDisplay();
		screenOrientation = UIHelper.getOrientation(context, display.getWidth(),
				display.getHeight());

		// Initialize the views
		listStoriesRss = (ListView) findViewById(R.id.listStoriesRss);
		listStoriesRss.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// Rows come from the adapter built on stories; the size check skips a position the
				// current list no longer holds.
				if (stories != null && stories.size() > position) {
					RssItem story = stories.get(position);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(story.link));
					startActivity(i);
				}
			}
		});
		// The tab strip belongs to the grandparent activity, two levels above this tab's activity.
		tabs = (TabWidget) getParent().getParent().findViewById(android.R.id.tabs);
		
		// Initialize preferences for settings
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
		autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key != null) {
					LogHelper.d("PHWeather", "NewsGlobalStories: onSharedPreferences changed " + key);
					// Only the auto-hide key is tracked; other settings changes are logged and
					// ignored.
					if (key.equals(getString(R.string.auto_hide_tab_key))) {
						autoHideTabPref = preferences.getBoolean(
								getString(R.string.auto_hide_tab_key), false);
					}
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		
		// Initialize the data structs
		stories = new ArrayList<RssItem>();

		// Initialize cache
		WebHelper.initializeHttpResponseCache(context);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refresh when the feed is older than three hours
		if (System.currentTimeMillis() - lastUpdated >= Constants.NEWS_STORIES_MAX_MILLIS
				&& WebHelper.isOnline(context)) {
			refreshFeed();
		} else if (!hasLoaded) {
			// Reached when the feed is still fresh or the device is offline; passing false lets it
			// load from the cache without the no-connection toast.
			loadFeed(false);
		}
		// Landscape plus the preference hides the strip; every other case shows it, undoing a hide
		// chosen earlier from the menu.
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && autoHideTabPref) {
			showTabWidget = false;
		} else {
			showTabWidget = true;
		}
		updateTabWidgetVisibility();
		// A menu already created follows the reset.
		if (menuTabHide != null) {
			updateTabMenu();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		try {
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
		}
		try {
			// advNews is set only by refreshAds, which takes it from the parent's container rather
			// than creating it here.
			if (advNews != null) {
				advNews.destroy();
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error destroying advNews", e);
		}
		super.onDestroy();
	}

	/*
	 * --------------------------------------------- Dialog Section
	 * ---------------------------------------------
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the three handled ones returns null.
		AlertDialog alertDialog = null;
		// Dialogs use the parent as context because this activity runs inside a tab.
		Activity parent = getParent();
		switch (id) {
		case Constants.PROGRESS_DIALOG:
			// Kept in a field so displayFeed can dismiss it when the task finishes.
			progressDialog = new ProgressDialog(parent);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.loading));
			alertDialog = progressDialog;
			break;

		case Constants.SUCCESS_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialog = builder.create();
			break;

		case Constants.FAILURE_DIALOG:
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(parent);
			errorBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			errorBuilder.setTitle("Error");
			alertDialog = errorBuilder.create();
			break;
		}

		return alertDialog;
	}

	/**
	 * Prepare the dialog if it can be conjured up again
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case Constants.SUCCESS_DIALOG:
			// Messages are set here rather than in onCreateDialog because managed dialogs are
			// created once per id but prepared every time they are shown.
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage("Data has been loaded successfully.");
			break;

		case Constants.FAILURE_DIALOG:
			AlertDialog alert2 = (AlertDialog) dialog;
			alert2.setMessage("Error fetching data.");
			break;
		}
	}

	/*
	 * --------------------------------------------- Menu Section
	 * ---------------------------------------------
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_menu, menu);
		// Items are taken by position, so general_menu must keep hide at index 1 and show at index
		// 2.
		menuTabHide = menu.getItem(1);
		menuTabShow = menu.getItem(2);
		updateTabMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean returnValue = true;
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
				UIHelper.takeScreenshot(this, null, "newsstories.png", true,
				        this.context.getString(R.string.app_name)
				        + " - " + this.context.getString(R.string.share_news_stories));
				break;
				
			case R.id.menu_about:
				UIHelper.showAboutDialog(getParent());
				break;
	
			case R.id.menu_donate:
				break;
				
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
	
			default:
				returnValue = false;
		}
	
		return returnValue;
	}

	private void updateTabWidgetVisibility() {
		// GONE takes the strip out of the layout so the content fills its space, unlike INVISIBLE.
		int visibility = (showTabWidget) ? View.VISIBLE : View.GONE;
		tabs.setVisibility(visibility);
	}
	
	private void updateTabMenu() {
		if (showTabWidget) {
			menuTabHide.setVisible(true);
			menuTabShow.setVisible(false);
		} else {
			menuTabHide.setVisible(false);
			menuTabShow.setVisible(true);
		}
	}

	/*
	 * --------------------------------------------- Commands Section
	 * ---------------------------------------------
	 */

	/**
	 * Load the stories feed
	 */
	private void loadFeed(boolean showError) {
		// Only callers passing true get the connectivity check; loadFeed(false) starts the task
		// even offline and relies on the cache.
		if (showError && !WebHelper.isOnline(context)) {
			UIHelper.showToast(context,
					context.getString(R.string.no_internet_connection));
		} else {
			// Set before the isLoading check, so a call made while a task is running still counts
			// as loaded.
			hasLoaded = true;
			if (!isLoading) {
				showDialog(Constants.PROGRESS_DIALOG);

				// Load the Rss on a background thread
				new LoadStoriesRssTask().execute();
			}
		}
	}

	private void refreshFeed() {
		// Set the flag and reload the feed
		useFeedCache = false;
		loadFeed(true);
		
		// Refresh ads
		refreshAds();
	}

	/**
	 * Populate that data on screen
	 */
	private void displayFeed(Rss feed) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		// On failure the list ends up empty and a toast is shown; on success stories becomes the
		// feed's own list, shared with the new adapter.
		stories.clear();
		if (feed == null || feed.channel == null
				|| feed.channel.itemList.size() == 0) {
			UIHelper.showToast(this, "Error fetching data.");
		} else {
			stories = feed.channel.itemList;
		}

		// Initialize the adapters
		rssAdapter = new RssItemAdapter(this, R.layout.rss_item, stories);

		// bind the adapter
		listStoriesRss.setAdapter(rssAdapter);
	}
	
	/**
     * Refreshes the ads.
     */
    public void refreshAds() {
        try {
            // Uses the first ad view in NewsActivity's container instead of creating a new one.
            // It is looked up each time, because NewsActivity replaces it on every resume.
            advNews = null;
            // getParent() here is the tab host activity that owns the ad container.
            LinearLayout layoutNewsAds = (LinearLayout) getParent().findViewById(R.id.layoutNewsAds);
            if (layoutNewsAds != null && layoutNewsAds.getChildCount() > 0) {
                advNews = (AdView) layoutNewsAds.getChildAt(0);
            }
            if (advNews != null) {
                advNews.loadAd(AdsHelper.requestAds());
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error refreshing advNews", e);
        }
    }

	/*
	 * --------------------------------------------- Inner Classes
	 * ---------------------------------------------
	 */

	/**
	 * <p>
	 * Loads the news and articles feed.
	 * </p>
	 */
	private class LoadStoriesRssTask extends AsyncTask<Void, Void, Rss> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Rss doInBackground(Void... params) {
			Rss rss = null;
			try {
				// Any exception below, including a null rss, is caught by the outer handler, and
				// rss is returned as far as it got, possibly null.
				rss = RssHelper.getRss(Constants.NEWS_STORIES_URL, Constants.NEWS_STORIES_LIMIT, useFeedCache);
				
				// Move the source names from titles into the author field
				int size = rss.channel.itemList.size();
				for (int i = 0; i < size; i++) {
					RssItem item = rss.channel.itemList.get(i);
					String title = item.title;
					String description = item.description;
					// Example: "Storm nears coast - News Wire" has its last dash at 18, so author
					// becomes "News Wire" and title becomes substring(0, 17), "Storm nears coast",
					// dropping the space before the dash. Requiring lastDash above 1 keeps
					// lastDash - 1 positive.
					int lastDash = title.lastIndexOf('-');
					if (lastDash > 1) {
						item.author = title.substring(lastDash + 1).trim();
						item.title = title.substring(0, lastDash - 1);
						
						// Clean up the description
						try {
							description = WebHelper.stripHtml(description);
							// Descriptions often open with the source name, so that prefix is
							// removed.
							if (description.startsWith(item.author)) {
								description = description.substring(item.author.length());
							}
							// Cuts just after the first "...", keeping the dots: "abc... more"
							// becomes "abc...". An ellipsis at index 0 is left alone.
							if (description.indexOf("...") > 0) {
								description = description.substring(0, description.indexOf("...") + 3);
							}
						} catch (Exception e) {
							// The description keeps whatever cleanup step it reached before the
							// failure and is still assigned below.
							LogHelper.e("PHWeather", "Error in cleaning up description: " + description);
						}
						// Items without a usable dash keep their title and description unchanged.
						item.description = description;
					}
				}
			} catch (Exception e) {
				LogHelper.e("PHWeather", "Feed filtering error", e);
			}
			
			return rss;
		}

		@Override
		protected void onPostExecute(Rss result) {
			isLoading = false;

			// Re-enable feed caching
			if (!useFeedCache) {
				// Advanced only after an uncached fetch that got the feed, so a failed one is tried
				// again at the next resume.
				if (result != null && result.channel != null) {
					// A failed uncached fetch leaves lastUpdated alone, so the next resume tries
					// again.
					lastUpdated = System.currentTimeMillis();
				}
				// Restored even after a failed fetch, so later plain loads go back to the cache.
				useFeedCache = true;
			}

			// Always called, even with a null result, so the progress dialog is dismissed and the
			// list is rebuilt.
			displayFeed(result);
		}
	}

}
