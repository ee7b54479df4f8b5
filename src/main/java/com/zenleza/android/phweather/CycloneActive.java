/*
 * Shows the active-cyclone list in a tab that is embedded two activity levels deep. onResume
 * decides whether to reuse the static cycloneFeed or fetch again. loadList shows a progress dialog
 * and starts LoadActiveFeed, whose result is stored in cycloneFeed and drawn by showActiveList,
 * which also dismisses the dialog. Tapping a row packs that cyclone's fields into a Bundle for
 * CycloneInfoActivity. The grandparent's tab strip is hidden through the options menu, or
 * automatically in landscape when the auto-hide preference is on, with showTabWidget kept in step
 * with the menu items.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.zenleza.android.phweather.adapters.JtwcCycloneItemAdapter;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.models.cyclone.JtwcCycloneFeed;
import com.zenleza.android.phweather.models.rss.Rss;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.JtwcCycloneFeedHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.RssHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

/**
 * The static fields are shared by every instance of this activity, so a recreated activity starts
 * with the previous cycloneFeed and showTabWidget values.
 */
public class CycloneActive extends Activity {
	private static ListView lvCycloneActiveList;
	private static SharedPreferences preferences;
	private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	private static MenuItem menuTabShow;
	private static MenuItem menuTabHide;
	private static Activity context;
	private static TabWidget tabs;
	private ProgressDialog progressDialog;
	private AdView advCyclone;

	private static JtwcCycloneItemAdapter activeCycloneAdapter;

	private boolean isLoading = false;
	private boolean useListCache = true;
	private static boolean autoHideTabPref;
	private boolean hasLoaded = false;
	private static int screenOrientation;
	/**
	 * Set only after a load that bypassed the cache, and 0 until then, so onResume measures
	 * freshness from the last forced refresh.
	 */
	private long lastUpdated = 0;

	private static JtwcCycloneFeed cycloneFeed;
	private static boolean showTabWidget = true;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cyclone_active);

		context = this;

		// Orientation is only read here, so onResume uses the value captured when this instance
		// was created.
		Display display = getWindowManager().getDefaultDisplay();
		screenOrientation = UIHelper.getOrientation(context,
				display.getWidth(), display.getHeight());

		// setup UI
		lvCycloneActiveList = (ListView) findViewById(R.id.lvCycloneActiveList);
		lvCycloneActiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The row position indexes cycloneFeed.cycloneList directly, which matches the
				// rows because onPostExecute stores the same feed whose list showActiveList hands
				// to the adapter.
				if (cycloneFeed != null) {
					JtwcCyclone cyclone = cycloneFeed.cycloneList.get(position);
					if (cyclone != null) {
						Intent intent = new Intent(CycloneActive.this, CycloneInfoActivity.class);

						Bundle cycloneBundle = new Bundle();
						cycloneBundle.putString("cyclone_code", cyclone.code);
						cycloneBundle.putString("cyclone_international_name",
								cyclone.internationalName);
						cycloneBundle.putString("cyclone_local_name", cyclone.localName);
						cycloneBundle.putString("cyclone_warning_text", cyclone.getWarningTextLink());
						cycloneBundle.putString("cyclone_warning_graphic", cyclone.getWarningGraphicLink());
						cycloneBundle.putString("cyclone_jmv_data", cyclone.getJMVDataLink());
						
						intent.putExtra("cyclone", cycloneBundle);
						intent.putExtra("is_archive", false);
						
						startActivity(intent);
					}
				}
			}
		});

		// get primary tab widget
		tabs = (TabWidget) getParent().getParent().findViewById(
				android.R.id.tabs);

		preferences = getSharedPreferences(
				"PHWeatherSettings", 0);
		
		// Defaults to false, so the tabs stay visible in landscape until the user turns auto-hide
		// on.
		autoHideTabPref = preferences.getBoolean(
				getString(R.string.auto_hide_tab_key), false);

		// Keeps autoHideTabPref current while the activity lives; the new value takes effect at
		// the next onResume, where showTabWidget is derived from it.
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				if (key != null) {
					LogHelper.d("PHWeather",
							"CycloneActive: onSharedPreferences changed " + key);

					if (key.equals(getString(R.string.auto_hide_tab_key))) {
						autoHideTabPref = preferences.getBoolean(
								getString(R.string.auto_hide_tab_key), false);
					}
				}
			}
		};

		// Unregistered in onDestroy.
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		
		// initialize response cache
		WebHelper.initializeHttpResponseCache(context);
	}

	@Override
	protected void onResume() {
		// Because && binds tighter than ||, cached data is reused when the feed exists and is
		// younger than CYCLONE_JTWC_ACTIVE_MAX_MILLIS, or whenever the device is offline;
		// otherwise refreshList forces a network load.
		super.onResume();
		
		// auto refresh data if cached data is no longer valid
		if (cycloneFeed != null && System.currentTimeMillis() - lastUpdated < Constants.CYCLONE_JTWC_ACTIVE_MAX_MILLIS || !WebHelper.isOnline(context)) {
			// On the first resume of this instance a normal load runs without the connectivity
			// check, so an offline start still attempts a cache-enabled load; later resumes only
			// redraw the stored feed.
			if (!hasLoaded) {
				loadList(false);
			} else {
				if (cycloneFeed != null) { 
					showActiveList(cycloneFeed);
				}
			}
		} else {
			refreshList();
		}

		// Example: landscape with auto-hide on hides the tabs, and any other combination shows
		// them, overriding an earlier choice made from the menu.
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE
				&& autoHideTabPref) {
			showTabWidget = false;
		} else {
			showTabWidget = true;
		}

		updateTabWidgetVisibility();
		// onCreateOptionsMenu may not have run yet, and updateTabMenu dereferences both menu
		// items.
		if (menuTabHide != null) {
			updateTabMenu();
		}
	}

	protected void onDestroy() {
		try {
			// Each cleanup step has its own try, so a failure while unregistering does not skip
			// destroying the ad view.
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
		}

		try {
			// advCyclone is only set by refreshAds, from the first child of the parent's ad
			// layout, so this destroys the banner view that CycloneActivity placed there.
			if (advCyclone != null) {
				advCyclone.destroy();
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Error destroying advCyclone", e);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialogs are built on the parent activity, the tab host, and not on this embedded
		// activity.
		Activity reference = getParent();
		switch (id) {
		case Constants.PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(reference);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.loading));
			dialog = progressDialog;
			break;

		case Constants.SUCCESS_DIALOG:
			AlertDialog.Builder successDialog = new AlertDialog.Builder(
					reference);
			successDialog.setCancelable(true);
			successDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Confirming the success dialog finishes this activity.
							finish();
						}
					});
			dialog = successDialog.create();
			break;

		case Constants.FAILURE_DIALOG:
			AlertDialog.Builder b = new AlertDialog.Builder(reference);
			b.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
			b.setTitle("Error");
			dialog = b.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Messages are set here rather than at creation so they are applied every time the kept
		// dialog is shown.
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case Constants.SUCCESS_DIALOG:
			((AlertDialog) dialog).setMessage("Data has been loaded successfully.");
			break;
		case Constants.FAILURE_DIALOG:
			((AlertDialog) dialog).setMessage("Error fetching data.");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// general menu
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
		boolean performed = true;
		
		// Handled ids return true and unknown ids return false, whatever the superclass returned.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshList();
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
			UIHelper.takeScreenshot(this, null, "cyclonejtwc.png", true, context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_jtwc));
			break;

		case R.id.menu_about:
			UIHelper.showAboutDialog(getParent());
			break;
			
		case R.id.menu_donate:
			break;

		case R.id.menu_settings:	
			Intent settingsIntent = new Intent(CycloneActive.this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
			
		default:
			performed = false;
			break;
		}

		return performed;
	}

	/**
	 * tabs is the grandparent activity's android.R.id.tabs strip, looked up in onCreate; GONE also
	 * frees the space it takes.
	 */
	private void updateTabWidgetVisibility() {
		int visibilityFlag = (showTabWidget) ? View.VISIBLE : View.GONE;
		tabs.setVisibility(visibilityFlag);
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

	/**
	 * Turning useListCache off makes the next background task bypass cached responses;
	 * onPostExecute turns it back on.
	 */
	private void refreshList() {
		useListCache = false;
		loadList(true);
	}

	/**
	 * With checkInternet on and no connection, only a toast appears and hasLoaded stays unchanged;
	 * otherwise hasLoaded is set even if a running task keeps a new one from starting.
	 */
	private void loadList(boolean checkInternet) {
		if (checkInternet && !WebHelper.isOnline(context)) {
	    	UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
		} else {
			hasLoaded = true;

			// isLoading becomes true in onPreExecute, which runs synchronously inside execute on
			// the UI thread, so a second call right after is already blocked.
			if (!isLoading) {
				// show dialog
				showDialog(Constants.PROGRESS_DIALOG);
	
				new LoadActiveFeed().execute();
			}
		}
	}

	/**
	 * A null feed means the fetch failed or returned no RSS. An empty list still replaces the
	 * adapter so old rows disappear. The progress dialog is dismissed on every path.
	 */
	private void showActiveList(JtwcCycloneFeed _feed) {
		if (_feed == null) {
			UIHelper.showToast(context,
					getString(R.string.cyclone_no_available_data), 5000);
		} else {
			if (_feed.cycloneList.size() == 0) {
				UIHelper.showToast(context,
						getString(R.string.cyclone_no_current_warning), 5000);
			}

			activeCycloneAdapter = new JtwcCycloneItemAdapter(context,
					R.layout.cyclone_jtwc_active_item, _feed.cycloneList);
			lvCycloneActiveList.setAdapter(activeCycloneAdapter);
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Fetches the RSS on a worker thread and converts it to a JtwcCycloneFeed; the activity's
	 * flags and views change only in onPreExecute and onPostExecute, which run on the main thread.
	 */
	private class LoadActiveFeed extends AsyncTask<Void, Void, JtwcCycloneFeed> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected JtwcCycloneFeed doInBackground(Void... none) {
			JtwcCycloneFeed feed = null;
			
			try {
				// useListCache is read here on the worker thread, and the value seen at this
				// moment is passed to both the RSS fetch and the conversion.
				Rss cycloneRss = RssHelper.getRss(Constants.CYCLONE_WUNDERGROUND_RSS_URL, 0, useListCache);
				
				if (cycloneRss != null) {
					feed = JtwcCycloneFeedHelper.convertWundergroundRss(cycloneRss, true, useListCache, "wp");
				}
			} catch (Exception e) {
				// Any exception yields a null feed, which showActiveList reports as no available
				// data.
				LogHelper.e("PHWeather", "Error while processing cyclone active feed.", e);
			}
			return feed;
		}

		@Override
		protected void onPostExecute(JtwcCycloneFeed _feed) {
			isLoading = false;
			
			// Only a cache-bypassing load stamps lastUpdated, so cached loads never extend the
			// freshness window used by onResume.
			if (!useListCache) {
				lastUpdated = System.currentTimeMillis();
				useListCache = true;
			}

			// Stored even when null, so a failed load clears the previous feed and row taps then
			// do nothing.
			cycloneFeed = _feed;
			showActiveList(_feed);
		}
	}

	/**
	 * Reuses the first child of the parent's layoutCycloneAds as the ad view and requests a new ad
	 * for it; if the layout is missing or empty, nothing is loaded, and errors are only logged.
	 */
	public void refreshAds() {
		try {
			if (advCyclone == null) {
				@SuppressWarnings(value = { "cast" })
				LinearLayout layoutCycloneAds = (LinearLayout) getParent().findViewById(R.id.layoutCycloneAds);
				
				if (layoutCycloneAds != null && layoutCycloneAds.getChildCount() > 0) {
					advCyclone = (AdView) layoutCycloneAds.getChildAt(0);
				}
			}
			
			if (advCyclone != null) {
				advCyclone.loadAd(AdsHelper.requestAds());
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Error loading advCyclone", e);
		}
	}
}
