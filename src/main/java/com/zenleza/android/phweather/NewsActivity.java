package com.zenleza.android.phweather;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;

/**
 * Hosts the news tabs, each running its own activity, and owns the ad container that
 * NewsGlobalStories finds through getParent().
 */
public class NewsActivity extends TabActivity {
	private static SharedPreferences preferences;
	private AdView advNews;
	private static LinearLayout layoutNewsAds;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_news);
		preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab() when the TabHost is found by id rather than through
		// getTabHost().
		tabHost.setup();
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(R.drawable.custom_tab_divider);

		// PAGASA Tab
		Intent intent = new Intent().setClass(this, NewsPagasaForecast.class);
		View tabview = createTabView(tabHost.getContext(), "PAGASA");
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("news_pagasaforecast").setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);

		// Global Stories Tab
		intent = new Intent().setClass(this, NewsGlobalStories.class);
		tabview = createTabView(tabHost.getContext(), "Stories");
		tabSpec = tabHost.newTabSpec("news_globalstories").setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);

		// PAGASA Updates Tab
		intent = new Intent().setClass(this, NewsPagasaTwitter.class);
		tabview = createTabView(tabHost.getContext(), "Updates");
		tabSpec = tabHost.newTabSpec("news_pagasatwitter").setIndicator(tabview).setContent(intent);
		tabHost.addTab(tabSpec);
		
		// Registered only after all tabs exist: adding the first tab makes it current and would
		// otherwise save its tag over the stored one.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        @Override
            public void onTabChanged(String tabId) {
	            UIHelper.saveCurrentNewsTabPref(preferences, tabId);
            }
		});

		// Falls back to the PAGASA tab when no tab has been saved yet.
		String tabTag = preferences.getString("current_news_tab", "news_pagasaforecast");
		tabHost.setCurrentTabByTag(tabTag);
		
		// Static and assigned in onCreate, which runs before onResume reads it in loadNewsAds().
		layoutNewsAds = (LinearLayout) findViewById(R.id.layoutNewsAds);
	}
	
	private static View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // A new AdView is built on every resume, and onPause removes and destroys it.
        loadNewsAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        destroyNewsAds();
    }
    
    @Override
    protected void onDestroy() {
        destroyNewsAds();
        super.onDestroy();
    }
	
    
    /**
     * Loads ads for the News tab.
     */
    private void loadNewsAds() {
        try {
            // Create the adView
            advNews = new AdView(this);
            advNews.setAdSize(AdSize.SMART_BANNER);
            advNews.setAdUnitId(getString(R.string.ads_unit_id));
            
            // Add the adView to it
            if (layoutNewsAds.getChildCount() == 0) {
                layoutNewsAds.addView(advNews);
            }
            
            // Initiate a generic request to load it with an ad
            advNews.loadAd(AdsHelper.requestAds());
            
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error loading advNews", e);
        }
    }
    
    /**
     * Calls destroy on the advNews instance.
     */
    private void destroyNewsAds() {
        try {
            // Remove the advNews from the container
            if (layoutNewsAds.getChildCount() > 0) {
                // Removes only this instance; a child view that is not advNews stays.
                layoutNewsAds.removeView(advNews);
            }
            
            // Destroy it if it's not null
            if (advNews != null) {
                advNews.destroy();
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error destroying advNews", e);
        }
    }
}
