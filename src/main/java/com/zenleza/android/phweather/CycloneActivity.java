/*
 * Hosts three tabs, each backed by an activity started from an Intent and labelled by a custom
 * indicator view from createTabView. The selected tab's tag is saved on every tab change and
 * restored from the current_cyclone_tab preference at creation. The banner ad is built anew on
 * each resume and removed and destroyed on each pause, so it only exists while the screen is in
 * the foreground.
 */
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
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;

/**
 * Tab host holding three embedded activities, PAGASA, JTWC and the archive. It owns the banner ad
 * slot that CycloneActive reuses.
 */
public class CycloneActivity extends TabActivity {
	private AdView advCyclone;

	private static SharedPreferences preferences;
	private LinearLayout layoutCycloneAds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_cyclone);
		
		preferences = getSharedPreferences(
				"PHWeatherSettings", 0);
		
		// Add tab layout for cyclone 
		TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();
		
		tabhost.getTabWidget().setDividerDrawable(R.drawable.custom_tab_divider);
		
		// create and add PAGASA cyclone tab
		Intent tabIntent = new Intent().setClass(this, CyclonePagasa.class);
		View tabView = createTabView(tabhost.getContext(), "PAGASA");
		
		TabSpec tabSpec = tabhost.newTabSpec("cyclone_pagasa")
		.setIndicator(tabView)
		.setContent(tabIntent);
		tabhost.addTab(tabSpec);

		// create and add JTWC active cyclone tab
		tabIntent = new Intent().setClass(this, CycloneActive.class);
		tabView = createTabView(tabhost.getContext(), "JTWC");

		tabSpec = tabhost.newTabSpec("cyclone_active")
				.setIndicator(tabView)
				.setContent(tabIntent);
		tabhost.addTab(tabSpec);

		// create and add cyclone archive tab
		tabIntent = new Intent().setClass(this, CycloneArchive.class);
		tabView = createTabView(tabhost.getContext(), "Archive");

		tabSpec = tabhost.newTabSpec("cyclone_archive")
				.setIndicator(tabView)
				.setContent(tabIntent);
		tabhost.addTab(tabSpec);
		
		// set listener
		tabhost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				UIHelper.saveCurrentCycloneTabPref(preferences, tag);			
			}
		});
		
		// set default tab
		String tab = preferences.getString("current_cyclone_tab", "cyclone_pagasa");
		// Falls back to the PAGASA tab when no tag has been saved.
		tabhost.setCurrentTabByTag(tab);

		// setup ads
		layoutCycloneAds = (LinearLayout) this.findViewById(R.id.layoutCycloneAds);
	}

	/**
	 * Inflates custom_tabs_bg and writes the label into its tabsText view; it can be static
	 * because it only uses the passed context.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		return view;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadCycloneAds();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		destroyCycloneAds();
	}

	protected void onDestroy() {
		destroyCycloneAds();
		super.onDestroy();
	}
	
	/**
	 * A new AdView is created on every resume but only attached if the layout is empty; after
	 * onPause has removed the previous view the count is 0, so the new one is added. loadAd runs
	 * on the new view even when it was not attached.
	 */
	private void loadCycloneAds() {
		try {
			advCyclone = new AdView(this);
			advCyclone.setAdSize(AdSize.SMART_BANNER);
	    	advCyclone.setAdUnitId(getString(R.string.ads_unit_id));
	    	
	    	if (layoutCycloneAds.getChildCount() == 0) {
		    	layoutCycloneAds.addView(advCyclone);
	    	}

			advCyclone.loadAd(AdsHelper.requestAds());
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Error loading advCyclone", e);
		}
	}

	/**
	 * Removes the current view from the layout and destroys it, leaving the layout empty for the
	 * next resume; failures are only logged.
	 */
	private void destroyCycloneAds() {
		try {
			if (layoutCycloneAds.getChildCount() > 0) {
				layoutCycloneAds.removeView(advCyclone);	    						
			}
			
			if (advCyclone != null) {
				advCyclone.destroy();
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Error destroying advCyclone", e);
		}
	}

}
