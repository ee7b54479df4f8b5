/*
 * Hosts the app's main screen as a tab host with five visible tabs that each launch their own
 * activity, plus a hidden sixth placeholder tab whose view comes from createTabContent. onCreate
 * builds and styles the tabs, restores the last selected tab from the "PHWeatherSettings"
 * preferences, schedules weather updates on the first launch, and shows a disclaimer until it is
 * accepted. The tab-change listener saves each newly chosen tab and restyles the indicators.
 * onResume turns a rain-alert launch intent into a broadcast and switches to the weather tab. The
 * static fields are set in onCreate and read by the later callbacks and dialog buttons.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;

public class PHWeather extends TabActivity implements TabHost.TabContentFactory {
	/**
	 * Set to this activity in onCreate; showDisclaimerDialog uses it for the inflater, the dialog
	 * builder and string lookups.
	 */
	private static Activity context = null;
	/**
	 * Kept so onResume can check and switch the current tab after onCreate has built it.
	 */
	private static TabHost tabHost = null;
	/**
	 * Shared by the tab listener, onBackPressed, firstRun and the disclaimer buttons, so it must
	 * be assigned before any of them run.
	 */
	private static SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		context = this;
		// Same file and private mode as SettingsActivity uses, so the keys read here
		// ("current_main_tab", "first_run", "disclaimer_agree") are the ones reset there.
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
		
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Setup Weather tab
		final TabWidget tabs = getTabHost().getTabWidget();
		intent = new Intent().setClass(this, WeatherActivity.class);
		spec = tabHost.newTabSpec("weather")
				.setIndicator(getString(R.string.tab_weather), res.getDrawable(R.drawable.ic_tab_weather))
				.setContent(intent);       
		tabHost.addTab(spec);
		
		// Setup Locations tab
		intent = new Intent().setClass(this, LocationsActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("locations")
				.setIndicator(getString(R.string.tab_locations), res.getDrawable(R.drawable.ic_tab_locations))
				.setContent(intent);       
		tabHost.addTab(spec);

		// Setup Satellite tab
		intent = new Intent().setClass(this, SatelliteActivity.class);
		spec = tabHost.newTabSpec("satellite")
				.setIndicator(getString(R.string.tab_satellite), res.getDrawable(R.drawable.ic_tab_satellite))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Setup News tab
		intent = new Intent().setClass(this, NewsActivity.class);
		spec = tabHost.newTabSpec("news")
				.setIndicator(getString(R.string.tab_news), res.getDrawable(R.drawable.ic_tab_news))
				.setContent(intent);       
		tabHost.addTab(spec);
		
		// Setup Cyclone tab
		intent = new Intent().setClass(this, CycloneActivity.class);
		spec = tabHost.newTabSpec("cyclone")
				.setIndicator(getString(R.string.tab_cyclone), res.getDrawable(R.drawable.ic_tab_cyclone))
				.setContent(intent);       
		tabHost.addTab(spec);
		
		// Setup a dummy tab to simulate 6 tabs
		spec = tabHost.newTabSpec("dummy")
		.setIndicator("")
		.setContent(this);       
		tabHost.addTab(spec);
		// Constants.TAB_DUMMY must equal the index of the tab added just above. GONE removes its
		// indicator from the tab bar, so only the five real tabs are shown.
		tabs.getChildAt(Constants.TAB_DUMMY).setVisibility(View.GONE); // hide it

		// Registered only after all tabs are added, so adding them does not save a tab choice or
		// restyle early. Later, setCurrentTabByTag below does go through this listener when it
		// changes the tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				UIHelper.saveCurrentMainTabPref(preferences, tabId);
				customMainTabBg(tabs);
			}
		});
		// change tabs text color
		try {
			// Each indicator is expected to hold a TextView with id android.R.id.title. If one
			// lacks it, the null or the failed cast is caught below and only logged, so onCreate
			// continues with default colours.
			ColorStateList textTabIndicator = res.getColorStateList(R.color.text_tab_indicator);
			for (int i = 0; i < tabs.getChildCount(); i++) {
				TextView tv = (TextView) tabs.getChildAt(i).findViewById(android.R.id.title);
				tv.setTextColor(textTabIndicator);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting custom text tab indicator", e);
		}
		// Applied once here because the listener only restyles on a tab change, and the starting
		// tab needs its selected background too.
		customMainTabBg(tabs);
		
		// retrieve last selected tab on restart
		String currentTabTag = preferences.getString("current_main_tab", "weather");
		tabHost.setCurrentTabByTag(currentTabTag);
		// Runs on every launch; the method itself decides from the "first_run" flag whether to do
		// anything.
		firstRun();
		
		// The flag stays false until the left disclaimer button stores true, so the dialog is
		// shown on each launch until then.
		if (!preferences.getBoolean("disclaimer_agree", false)) {
			showDisclaimerDialog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// if user clicked a rain/storm alert notification, go to weather tab
			Intent intent = this.getIntent();
			// Acts only on an intent whose action is WEATHER_RAIN_ALERT_NOTIFIED and that carries
			// a "rain_alert" bundle; any other launch skips this block.
			if (intent != null
					&& intent.getAction() != null
					&& intent.getAction().equals(Constants.WEATHER_RAIN_ALERT_NOTIFIED)
					&& intent.getBundleExtra("rain_alert") != null) {
				// Passes the same alert bundle on under WEATHER_RAIN_ALERT_OPENED so that
				// broadcast receivers can respond to the opened alert.
				Intent i = new Intent(Constants.WEATHER_RAIN_ALERT_OPENED);
				i.putExtra("rain_alert", intent.getBundleExtra("rain_alert"));
				getApplicationContext().sendBroadcast(i);
				
				// Clears the action and extra on the intent the activity keeps, so a later
				// onResume with the same intent does not broadcast again or force the weather tab.
				intent.setAction(null);
				intent.removeExtra("rain_alert");
				if (tabHost.getCurrentTab() != Constants.TAB_WEATHER) {
					tabHost.setCurrentTab(Constants.TAB_WEATHER);
				}
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error getting rain alert info from intent", e);
		}
	}

	/**
	 * Only the dummy tab was given this factory through setContent(this), so this is the only tab
	 * that uses this method.
	 */
	@Override
	public View createTabContent(String tag) {
		// tab content with no layout
		TextView tv = new TextView(this);
		tv.setText("Content for tab with tag " + tag);
		return tv;
	}
	
	// finishes the activity if the disclaimer has not been agreed to
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!preferences.getBoolean("disclaimer_agree", false)) {
			finish();
		}
	}
	
	/**
	 * "first_run" defaults to true when absent. It is committed as false before scheduling, so a
	 * failure in scheduleUpdates is only logged and is not retried on the next launch. A settings
	 * reset clears the key, so the next launch schedules updates again.
	 */
	private void firstRun() {
		try {
			boolean firstRun = preferences.getBoolean("first_run", true);
			if (firstRun) {
				preferences.edit().putBoolean("first_run",false).commit();
				// settings to be done once immediately after installation
				WeatherService.scheduleUpdates(this);
			}			
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error checking first_run", e);
		}
	}
	
	/**
	 * All indicators are first set to the unselected background, and then only the current one is
	 * switched to the selected background. This keeps exactly one tab highlighted after each
	 * change.
	 */
	private void customMainTabBg(TabWidget tabs) {
		for(int i=0; i<tabs.getChildCount();i++){
			tabs.getChildAt(i).setBackgroundResource(R.drawable.main_tab_bg_unselected); // unselected
		}
		tabs.getChildAt(getTabHost().getCurrentTab()).setBackgroundResource(R.drawable.main_tab_bg_selected); // selected
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press a button. The left button commits
	 * "disclaimer_agree" as true. The right button commits false and finishes the activity, and
	 * the dialog returns on the next launch.
	 */
	private void showDisclaimerDialog() {
		LayoutInflater mInflater = null;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		View disclaimerLayout = mInflater.inflate(R.layout.disclaimer_dialog, null);
		alertDialogBuilder.setView(disclaimerLayout);
		
		TextView tvAboutAppVersion = (TextView) disclaimerLayout.findViewById(R.id.tvAboutAppVersion);
		tvAboutAppVersion.setText(UIHelper.getAppVersion(context));
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.disclaimer_title));
		alertDialog.setCancelable(false);
		alertDialog.setButton(context.getString(R.string.disclaimer_button_left), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				preferences.edit().putBoolean("disclaimer_agree",true).commit();
				dialog.dismiss();
			}
		});
		alertDialog.setButton2(context.getString(R.string.disclaimer_button_right), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    preferences.edit().putBoolean("disclaimer_agree",false).commit();
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.show();
	}
}
