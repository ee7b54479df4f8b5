/*
 * Shows a cyclone bulletin page in a visible WebView, but fetches it through a second WebView that
 * is never placed in the layout. When that page finishes, a script logs its HTML with a "MAGIC"
 * prefix. The console handler strips the prefix and passes the HTML to onLoaded, which injects CSS
 * before </head> and loads it into the visible view. The first load runs in onCreate if the stored
 * tab preference names this tab, or else on the first onResume; later resumes refresh a stale
 * page. Static fields share tab-bar and menu state with the landscape auto-hide preference.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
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
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

/// This activity shows PAGASA bulletin on tropical cyclones
public class CyclonePagasa extends Activity {
	private Context context;
	private ProgressBar progressBar;
	private WebView webViewPagasaCyclone;
	private WebView webView;
	
	/**
	 * Static, so every instance of this activity shares these; the menu items stay null until
	 * onCreateOptionsMenu runs, which is why onResume checks menuTabHide first.
	 */
	private static TabWidget tabs;
	private static MenuItem menuTabHide;
	private static MenuItem menuTabShow;
	private static boolean showTabWidget = true;
    private static int screenOrientation;
    private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	
	private static boolean autoHideTabPref;
	private static SharedPreferences preferences;

	private AdView advCyclone;
	
	/**
	 * Starts at construction time, so a resume soon after creation does not count as stale.
	 */
	private long lastUpdated = System.currentTimeMillis();
	/**
	 * Makes loadPage run exactly once, from onCreate or from the first onResume.
	 */
	private boolean hasInitialized = false;
	/**
	 * Gates the console handler so only the first MAGIC message after each loadUrl is used; it is
	 * cleared on use, so later logs from the same page are ignored.
	 */
	private boolean processHtml = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cyclone_pagasa);
		context = this;
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		
        // Get display size
		Display display = getWindowManager().getDefaultDisplay();
		// Computed only here, so onResume uses the orientation the activity was created with.
		screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());

		// Prepare WebView
		webViewPagasaCyclone = (WebView) findViewById(R.id.webViewPagasaCyclone);
		webViewPagasaCyclone.getSettings().setJavaScriptEnabled(true);
		webViewPagasaCyclone.getSettings().setBuiltInZoomControls(true);
        webViewPagasaCyclone.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);
					if (progress >= 100)
						progressBar.setVisibility(View.GONE);
				}
			});

		// Off-screen view used only to run the page and extract its rendered HTML.
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cmsg) {
					boolean handled = false;
					// Returning false for anything else leaves other console messages to default
					// handling; "MAGIC" is five characters, matching substring(5).
					if (processHtml && cmsg.message().startsWith("MAGIC")) {
						processHtml = false;
						String msg = cmsg.message().substring(5); // Strip off the "magic" prefix
						onLoaded(msg);
						handled = true;
					}
					return handled;
				}
			});
		webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String address) {
					// The script's console.log output reaches onConsoleMessage above. innerHTML of
					// the html element excludes the html tag itself, so onLoaded receives only the
					// head and body.
					view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
				}
			});
		
		// Prepare Tab Widget
		tabs = (TabWidget)getParent().getParent().findViewById(android.R.id.tabs);

		// Check shared preferences
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
		autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
		        
		// Prepare SharedPreferenceChangeListener
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key != null) {
					LogHelper.d("PHWeather", "CyclonePagasa: onSharedPreferences changed " + key);
					if (key.equals(getString(R.string.auto_hide_tab_key)))
						autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
				}				
			}
		};

		// SharedPreferences keeps listeners only weakly, so the settingsListener field is what
		// keeps this one alive.
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);

		// When offline at creation, the visible view prefers cached resources over the network.
		if (!WebHelper.isOnline(context)) {
			webViewPagasaCyclone.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		// The default value means that with no stored tab, this tab loads immediately.
		if (preferences.getString("current_cyclone_tab", "cyclone_pagasa").equals("cyclone_pagasa") ) {
			hasInitialized = true;
			loadPage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!hasInitialized) {
			hasInitialized = true;
			loadPage();
		} else {
			// A resumed page older than three hours is refreshed.
			if (System.currentTimeMillis() - lastUpdated >= Constants.CYCLONE_PAGASA_MAX_MILLIS)
				refreshPage();
		}
		
    	// Landscape with auto-hide on hides the tab bar; any other case shows it, overriding a
    	// hide chosen from the menu.
    	if ( screenOrientation == Configuration.ORIENTATION_LANDSCAPE && autoHideTabPref)
    		showTabWidget = false;
    	else
    		showTabWidget = true;

    	updateTabWidgetVisibility();
    	if (menuTabHide != null)
    		updateTabMenu();
	}

	@Override
	protected void onDestroy() {
		try {
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
		}
		
		try {
			if (advCyclone != null)
				advCyclone.destroy();
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error destroying advCyclone", e);
		}
		
		webView.destroy();
		super.onDestroy();
	}

	//
	// Overriden Menu Methods
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_menu, menu);
		
		// Assumes positions 1 and 2 of general_menu are the hide and show entries.
		menuTabHide = menu.getItem(1);
		menuTabShow = menu.getItem(2);
    	updateTabMenu();
    	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				refreshPage();
				handled = true;
				break;
			case R.id.menu_tab_hide:
				showTabWidget = false;
				updateTabWidgetVisibility();
				updateTabMenu();
				handled = true;
				break;
			case R.id.menu_tab_show:
				showTabWidget = true;
				updateTabWidgetVisibility();
				updateTabMenu();
				handled = true;
				break;
			case R.id.menu_share:
				UIHelper.takeScreenshot(this, null, "cyclonepagasa.png", true, 
						context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_pagasa));
				handled = true;
				break;
			case R.id.menu_about:
				UIHelper.showAboutDialog(getParent());
				handled = true;
				break;
			// Consumed with no action.
			case R.id.menu_donate:
				handled = true;
				break;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				handled = true;
				break;
		}

		return handled;
	}

	//
	// Private Methods
	//

	private void onLoaded(String html) {
		try {
			String patternFind = "</head>";
			String patternReplace = "<style type=\"text/css\">"
				+ "td *{float:left!important}"
				+ "#auxiliary,#breadcrumb,#breadcrumbs,#main-nav,#masthead,.large-3{display:none!important}"
				+ ".large-6{width:100%!important}"
				+"</style></head>";
			
			html = html.replace(patternFind, patternReplace);
			webViewPagasaCyclone.loadDataWithBaseURL(Constants.CYCLONE_PAGASA_URL, html, "text/html", "utf-8", null);
			lastUpdated = System.currentTimeMillis();
		} catch (Exception e) {
			UIHelper.showToast(this, "Can't load PAGASA cyclone updates page.");
			LogHelper.e("PHWeather", "Error Loading PAGASA cyclone updates page", e);
		}
	}
	
	private void updateTabWidgetVisibility() {
		int visibility = showTabWidget ? View.VISIBLE : View.GONE;
		tabs.setVisibility(visibility);
	}
	
	/**
	 * Must not run before onCreateOptionsMenu, since both menu items are null until then.
	 */
	private void updateTabMenu() {
	    if ( showTabWidget ) {
	    	menuTabHide.setVisible(true);
	    	menuTabShow.setVisible(false);
	    } else {
	    	menuTabHide.setVisible(false);
	    	menuTabShow.setVisible(true);
	    }
	}

	/**
	 * When offline, only a toast is shown and lastUpdated is left unchanged, so the next resume
	 * retries.
	 */
	private void refreshPage() {
		if ( checkInternet() ) {
			loadUrl();
			
			// Update the lastUpdated field
			lastUpdated = System.currentTimeMillis();

			refreshAds();
		}			
	}
	
	private void loadPage() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Scales so that about 700 page pixels fill the screen width; for example, width 1400
        // gives 200 and width 350 gives 50.
        Double scaleInPercent = ((double)display.getWidth() / 700) * 100;
        webViewPagasaCyclone.setInitialScale(scaleInPercent.intValue());	
        
		loadUrl();
	}
	
	/**
	 * The progress bar is hidden by the visible view's onProgressChanged once onLoaded's
	 * loadDataWithBaseURL reaches 100.
	 */
	private void loadUrl() {
		try {
			progressBar.setVisibility(View.VISIBLE);
			processHtml = true;
			webView.loadUrl(Constants.CYCLONE_PAGASA_URL);
		} catch (Exception e) {
			progressBar.setVisibility(View.GONE);
			UIHelper.showToast(this, "Can't load PAGASA cyclone updates page.");
			LogHelper.e("PHWeather", "Error Loading PAGASA cyclone updates page", e);
		}	
	}
	
	private boolean checkInternet() {
		boolean hasInternet = WebHelper.isOnline(context);

		if ( !hasInternet )
			UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
		
		return hasInternet;
	}
	
	/**
	 * Finds the AdView lazily as the first child of layoutCycloneAds in the parent activity; if
	 * the layout is missing or empty, no ad is requested and a later call tries again.
	 */
	public void refreshAds() {
		try {
			if (advCyclone == null) {
				LinearLayout layoutCycloneAds = (LinearLayout) getParent().findViewById(R.id.layoutCycloneAds);
				if (layoutCycloneAds != null && layoutCycloneAds.getChildCount() > 0)
	            	advCyclone = (AdView) layoutCycloneAds.getChildAt(0);
			}
			
            if (advCyclone != null)
            	advCyclone.loadAd(AdsHelper.requestAds());
            
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error loading advCyclone", e);
		}
	}
}
