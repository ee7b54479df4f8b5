/*
 * Shows a cyclone's detail screen. It fills a header from the "cyclone" bundle in the launching
 * intent and builds tabs whose contents are child activities. The Track tab is always added, while
 * Graphic and Warning are added only for a non-archive cyclone. Each child gets the same
 * is_archive flag and bundle. The tab tag the user chooses is written to shared preferences on
 * each change and read back the next time the screen is created. A banner ad view is created on
 * resume and is removed and destroyed on pause and on destroy, so each visible period builds a
 * fresh ad view.
 */
package com.zenleza.android.phweather;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;

public class CycloneInfoActivity extends TabActivity {
	/**
	 * Static, so every instance shares them. Each onCreate overwrites them with the application
	 * context and the PHWeatherSettings preferences, opened with mode 0 (private).
	 */
	private static Context context;
	private static SharedPreferences preferences;
	private TextView tvCycloneInfoCode, 
							tvCycloneInfoInternationalName, 
							tvCycloneInfoLocalName,
							tvCycloneInfoStartDate,
							tvCycloneInfoDateSeparator,
							tvCycloneInfoEndDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyclone_info);
        
        context = getApplicationContext();
        preferences = getSharedPreferences("PHWeatherSettings", 0);
        
        // Initialize UI
        tvCycloneInfoCode = (TextView) findViewById(R.id.tvCycloneInfoCode);
        tvCycloneInfoInternationalName = (TextView) findViewById(R.id.tvCycloneInfoInternationalName);
        tvCycloneInfoLocalName = (TextView) findViewById(R.id.tvCycloneInfoLocalName);
        tvCycloneInfoStartDate = (TextView) findViewById(R.id.tvCycloneInfoStartDate);
        tvCycloneInfoEndDate = (TextView) findViewById(R.id.tvCycloneInfoEndDate);
        tvCycloneInfoDateSeparator = (TextView) findViewById(R.id.tvCycloneInfoDateSeparator);
        
        // Here we will get the archive data (if any).
        Intent dataIntent = getIntent();
        Bundle cycloneBundle = null;
        boolean isArchive = false;
        // isArchive is read only when a cyclone bundle is present. With no bundle it stays false,
        // all three tabs are built and the header views keep their layout text.
        if(dataIntent != null){
	        if(dataIntent.getBundleExtra("cyclone") != null) 
	        {
	        	isArchive = dataIntent.getBooleanExtra("is_archive", false);
	        	cycloneBundle = dataIntent.getBundleExtra("cyclone");
	        	
	        	tvCycloneInfoCode.setText(cycloneBundle.getString("cyclone_code"));
	        	String international_name = cycloneBundle.getString("cyclone_title");
	        	String local_name = cycloneBundle.getString("cyclone_local_name");
	        	
	        	// The title wins when it has any non-blank text. A null, empty or whitespace-only
	        	// title such as " " falls back to cyclone_international_name.
	        	if(international_name != null && international_name.trim().length() > 0){
		        	tvCycloneInfoInternationalName.setText(international_name);
	        	}else{
		        	tvCycloneInfoInternationalName.setText(cycloneBundle.getString("cyclone_international_name"));
	        	}
	        	
	        	// A local name X is shown as (X). With no local name the view is GONE, so it takes
	        	// no space in the header.
	        	if(local_name != null && local_name.trim().length() > 0){
	        		local_name = "(" + local_name + ")";
		        	tvCycloneInfoLocalName.setText(local_name);
		        	tvCycloneInfoLocalName.setVisibility(View.VISIBLE);
	        	}else{
		        	tvCycloneInfoLocalName.setVisibility(View.GONE);
	        	}
	        	
	        	// Check for archived dates
	        	if(isArchive){
	        		tvCycloneInfoStartDate.setText(cycloneBundle.getString("cyclone_start_date"));
	        		tvCycloneInfoEndDate.setText(cycloneBundle.getString("cyclone_end_date"));
	        	}else{
	        		tvCycloneInfoDateSeparator.setVisibility(View.GONE);
	        		tvCycloneInfoStartDate.setVisibility(View.GONE);
	        		tvCycloneInfoEndDate.setVisibility(View.GONE);
	        	}
	        }
        }
        
        // setup() wires the tab widget and content frame from the layout, and it runs before any
        // tab is added.
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        tabHost.getTabWidget().setDividerDrawable(R.drawable.custom_tab_divider);
        
        TabHost.TabSpec spec;
        Intent intent;

        /** Map tab */
        intent = new Intent().setClass(this, CycloneInfoMap.class);
        // Each tab's content is an intent that the TabHost starts as a child activity. The bundle
        // is forwarded only when one was received, so a child sees the same absence of data as
        // this screen.
        intent.putExtra("is_archive", isArchive);
        if(cycloneBundle != null) intent.putExtra("cyclone", cycloneBundle);
        View tabIndicator1 = createTabView(tabHost.getContext(), "Track");
        spec = tabHost.newTabSpec("cyclone_info_map")
              .setIndicator(tabIndicator1)
              .setContent(intent);
        tabHost.addTab(spec);
        // Each tab switch saves the new tag with a synchronous commit, and onCreate reads that tag
        // back to reopen the last tab.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {
				preferences.edit().putString("current_cyclone_info_tab", tabTag).commit();
			}
        }); 

        /** Graphic tab */
        if(!isArchive){
	        intent = new Intent().setClass(this, CycloneInfoGraphic.class);
	        intent.putExtra("is_archive", isArchive);
	        if(cycloneBundle != null) intent.putExtra("cyclone", cycloneBundle);
	        View tabIndicator2 = createTabView(tabHost.getContext(), "Graphic");
	        spec = tabHost.newTabSpec("cyclone_info_graphic")
	              .setIndicator(tabIndicator2)
	              .setContent(intent);
	        tabHost.addTab(spec);
        }

        /** Warning tab */
        if(!isArchive){
	        intent = new Intent().setClass(this, CycloneInfoWarning.class);
	        intent.putExtra("is_archive", isArchive);
	        if(cycloneBundle != null) intent.putExtra("cyclone", cycloneBundle);
	        View tabIndicator3 = createTabView(tabHost.getContext(), "Warning");
	        spec = tabHost.newTabSpec("cyclone_info_warning")
	              .setIndicator(tabIndicator3)
	              .setContent(intent);
	        tabHost.addTab(spec);
        }

        // Get last selected tab (if any)
        String selectedTab = preferences.getString("current_cyclone_info_tab", "cyclone_info_map");
        // In archive mode only cyclone_info_map exists, so a saved graphic or warning tag is
        // overridden here. The stored preference itself is left unchanged.
        if(isArchive) selectedTab ="cyclone_info_map";
        tabHost.setCurrentTabByTag(selectedTab);
        
        // Save screen width and height.
        Display display = getWindowManager().getDefaultDisplay();
		// Sizes are read once per onCreate into static fields. onResume uses the orientation
		// worked out here, not one recomputed at resume time.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		screenOrientation = UIHelper.getOrientation(context, screenWidth, screenHeight);

		layoutCycloneInfoAds = (LinearLayout) findViewById(R.id.layoutCycloneInfoAds);
    }
    /**
     * Inflates custom_tabs_bg anew on each call and sets its tabsText label, so each tab indicator
     * is a separate view.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    // ================= Screen Orientation Variables ==================
    private static int screenWidth;
    private static int screenHeight;
    private static int screenOrientation;
    // =================================================================
 
	@Override
	protected void onResume() {		
		super.onResume();
		// Ads load only when the orientation saved in onCreate is not landscape. In landscape no
		// ad view is created at all.
		if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) loadCycloneInfoAds();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// Removing the ad on each pause leaves the container empty, which lets the next onResume
		// attach its new AdView.
		destroyCycloneInfoAds();
	}
    @Override
    protected void onDestroy() {
    	// Runs the same teardown as onPause. The child-count check and the null check gate each of
    	// its steps.
    	destroyCycloneInfoAds();
		super.onDestroy();
	}
    
    // ==============
 	// = Google Ads =
 	// ==============
 	private AdView advCycloneInfo;
 	private LinearLayout layoutCycloneInfoAds;
 	/**
 	 * Builds a new smart-banner AdView on each call, using the unit id from resources, and then
 	 * requests an ad. The view is added only when the container is empty; if an older view is
 	 * still attached, the new one loads without being added. Any exception is logged and the
 	 * screen goes on without an ad.
 	 */
 	private void loadCycloneInfoAds() {
 		try {
 			// Create the adView
 			advCycloneInfo = new AdView(this);
 			advCycloneInfo.setAdSize(AdSize.SMART_BANNER);
 			advCycloneInfo.setAdUnitId(getString(R.string.ads_unit_id));
 			
 			LinearLayout layout = layoutCycloneInfoAds;
 			
 			// Add the adView to it
 			if (layout.getChildCount() == 0) layout.addView(advCycloneInfo);

 			// Initiate a generic request to load it with an ad
 			advCycloneInfo.loadAd(AdsHelper.requestAds());
 		} catch (Exception e) {
 			LogHelper.e("PHWeather", "Error loading advCycloneInfo", e);
 		}
	}
 	
 	/**
 	 * Detaches the current AdView and then destroys it. With no child present the remove step is
 	 * skipped, and a null field skips destroy. Errors are logged rather than thrown, so they do
 	 * not stop the pause or destroy call.
 	 */
 	private void destroyCycloneInfoAds() {
 		try {
 			if(layoutCycloneInfoAds.getChildCount() > 0) layoutCycloneInfoAds.removeView(advCycloneInfo);
 			if(advCycloneInfo != null) advCycloneInfo.destroy();
 		} catch (Exception e) {
 			LogHelper.e("PHWeather", "Error destroying advCycloneInfo", e);
		}
	}
}
