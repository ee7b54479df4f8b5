/*
 * Shows a weather forecast web page inside this tab, with a menu to refresh it, share a screenshot
 * and show or hide the host's tab bar. loadUrl starts a LoadWebContentTask, whose result comes
 * back in onLoaded, where the page is restyled and put into the WebView. The first load happens in
 * onCreate when the saved current_news_tab names this tab, otherwise on the first onResume, and
 * later resumes reload once the page is old enough. Tab visibility, the auto-hide preference and
 * the two tab menu items are static fields, so every instance of this activity shares them and the
 * host's tab widget.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

/**
 * Implements the content listener so the loading task can hand the fetched HTML back to onLoaded.
 */
public class NewsPagasaForecast extends Activity implements LoadWebContentTask.LoadWebContentListener {
	private Context context;
	@SuppressWarnings("unused")
	private static int screenOrientation;
	private WebView webViewPagasaForecast;	
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private static SharedPreferences preferences;
	private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	/**
	 * True shows the host's tabs; the menu sets it directly and onResume recomputes it each time.
	 */
	private static boolean showTabWidget = true;
	private static boolean autoHideTabPref;
	private AdView advNews;
	
	/**
	 * Stay null until onCreateOptionsMenu runs, which is why onResume checks menuTabHide before
	 * touching them.
	 */
	private static MenuItem menuTabHide;
	private static MenuItem menuTabShow;
	private static TabWidget tabs;
	/**
	 * Starts at creation time, so until a page has loaded the refresh age in onResume counts from
	 * onCreate.
	 */
	private long lastUpdated = System.currentTimeMillis(); 
	/**
	 * Set by whichever of onCreate or onResume does the first load, so the page loads only once
	 * that way.
	 */
	private boolean hasInitialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_pagasa_forecast);
		context = this;
		progressDialog = new ProgressDialog(getParent());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));
		// get the current screen orientation
		Display display = getWindowManager().getDefaultDisplay();
		screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		webViewPagasaForecast = (WebView)findViewById(R.id.webViewPagasaForecast);
		webViewPagasaForecast.getSettings().setJavaScriptEnabled(true);
		webViewPagasaForecast.getSettings().setBuiltInZoomControls(true);
		webViewPagasaForecast.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) {
		     super.onProgressChanged(view, progress);
		     // Progress runs from 0 to 100; the bar shown by loadUrl is hidden here once the
		     // WebView finishes rendering.
		     if(progress >= 100)
		    	 progressBar.setVisibility(ProgressBar.GONE);
		   }
		});
		
		// The tab widget belongs to the grandparent activity, so this activity must be hosted two
		// levels deep or getParent() returns null here.
		tabs = (TabWidget) getParent().getParent().findViewById(android.R.id.tabs);
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
		autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), 
				false);
		// Keeps autoHideTabPref current while the activity lives; it is only read in onResume, so
		// a change takes effect on the next resume.
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {	
				// Null keys are ignored; any other key but the auto-hide one is only logged.
				if(key != null){
					LogHelper.d("PHWeather", "NewsPagasaForecast: onSharedPreferences changed " + key);
					if(key.equals(getString(R.string.auto_hide_tab_key)))
							autoHideTabPref = preferences.getBoolean(
									getString(R.string.auto_hide_tab_key), 
									false);	
				}				
			}					
		};
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		
		if(!WebHelper.isOnline(context))
			webViewPagasaForecast.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// With no saved tab the default matches, so this tab loads at creation; for any other
		// saved tab loading waits for onResume.
		if(preferences.getString("current_news_tab", "news_pagasaforecast").equals("news_pagasaforecast")){
			hasInitialized = true;
			loadPage();
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		if(!hasInitialized){
			hasInitialized = true;
			loadPage();
		}
		else {
			// Refreshed after three hours. refreshPage does nothing
			// but toast when offline.
			if(System.currentTimeMillis() - lastUpdated >= Constants.NEWS_PAGASA_MAX_MILLIS)
				refreshPage();
		}
		
		// Every resume overrides a hide or show picked from the menu: landscape with auto-hide on
		// hides the tabs, any other case shows them.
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
			// The listener is static, so this removes whatever listener the latest instance
			// registered.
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
			refreshPage();			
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
			UIHelper.takeScreenshot(this, null, "newspagasa.png", true, context.getString(R.string.app_name)+ " - " + context.getString(R.string.share_news_pagasa));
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
	
	@Override
	public void onLoaded(String content) {
		try {		
			// The replacement text ends with its own head end tag, so the style is inserted just
			// before it; with no such tag the content is loaded unchanged and unstyled.
			String css ="<style type=\"text/css\">td *{float:left!important}#auxiliary,#breadcrumb,#breadcrumbs,#main-nav,#masthead,.large-3{display:none!important}.large-6{width:100%!important}</style></head>";
			String newContent = content.replace("</head>", css);
			// The page URL as base and history URL lets relative links and images in the fetched
			// HTML resolve against the real site.
			webViewPagasaForecast.loadDataWithBaseURL(Constants.NEWS_PAGASA_URL, newContent, "text/html", "utf-8", Constants.NEWS_PAGASA_URL);
			// Only a successful load resets the age used by onResume; a null content throws above
			// and reaches the catch.
			lastUpdated = System.currentTimeMillis();
		}
		catch(Exception e){	
			UIHelper.showToast(this, "Can't load PAGASA forecast page.");	
			LogHelper.e("PHWeather", "Error Loading PAGASA forecast page", e);		
		}
	}
	
	/*****************************
	 * Private Methods
	 *****************************/
	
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
	
	private void refreshPage(){
		// Offline, checkInternet shows a toast and neither the page nor the ads are reloaded.
		if(checkInternet())
		{
			loadUrl();
			refreshAds();
		}
	}
	
	private void loadPage(){
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Scales a page laid out for 900 px to the screen width, e.g. 720 px gives 80 and 480 px
		// gives 53.33, truncated to 53 percent.
		Double scaleInPercent = ((new Double(display.getWidth())/900)*100);
		webViewPagasaForecast.setInitialScale(scaleInPercent.intValue());	
		loadUrl();
	}
	
	private void loadUrl(){
		try {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			// The first argument is true when the device is offline; the result arrives in
			// onLoaded.
			new LoadWebContentTask(!WebHelper.isOnline(context),this)
				.execute(Constants.NEWS_PAGASA_URL);
		}
		catch(Exception e){
			// Hides the bar here because the WebView will not report progress for a load that
			// never started.
			progressBar.setVisibility(ProgressBar.GONE);
			UIHelper.showToast(this, "Can't load PAGASA forecast page.");	
			LogHelper.e("PHWeather", "Error Loading PAGASA forecast page", e);		
		}
	}
	
	private boolean checkInternet(){
		boolean hasInternet = WebHelper.isOnline(context);
		if (!hasInternet)
			UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
		
		return hasInternet;
	}
	
	/**
	 * The ad view is the first child of layoutNewsAds in the parent activity. It is looked up
	 * each time, as the parent replaces it on every resume, and the method does nothing while it
	 * is absent.
	 */
	public void refreshAds(){
		try {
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
}
