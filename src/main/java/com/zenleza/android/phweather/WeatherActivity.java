/*
 * Shows the current weather and a list of daily forecasts for one featured location, and lets the
 * user open any day as an hourly list, inside a tab host. Cached location and forecast data are
 * read through helper classes and drawn straight away. When data is stale, WeatherService is asked
 * to fetch it again, and the matching broadcast receiver redraws once the service reports new data
 * for the same location id. Nearly all state lives in static fields shared by the lifecycle
 * callbacks, the receivers, the preference listener and the Runnables posted on one Handler. Two
 * loading flags are set when a refresh is requested and cleared by the receivers, and the progress
 * dialog stays up until both are clear. onCreate must bind the views before any load method runs,
 * and loadForecastsFromProvider must fill the forecast data before a day can be opened hourly.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.adapters.WeatherDayForecastAdapter;
import com.zenleza.android.phweather.adapters.WeatherHourForecastAdapter;
import com.zenleza.android.phweather.imported.SafeViewFlipper;
import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.AnimationHelper;
import com.zenleza.android.phweather.utils.DateTimeHelper;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Runs as a child of a TabActivity: getParent() is cast to TabActivity in onResume, and it
 * supplies the tab widget and the dialog context, so a null parent would make onCreate throw.
 */
public class WeatherActivity extends Activity {
	/**
	 * Built once by onCreateDialog for PROGRESS_DIALOG and then reused by showDialog; show and
	 * hide check isShowing so that repeated calls are harmless.
	 */
	private static ProgressDialog progressDialog;
	private static SharedPreferences preferences;
	private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	/**
	 * These three are assigned in onCreate; being static, they always point at the most recently
	 * created instance.
	 */
	private static Activity selfActivity;
	private static Context context;
	private static Resources resources;
	
	/**
	 * Child 0 holds the daily list and child 1 the hourly list; showMainView uses currentView
	 * directly as the child index, so the VIEW_ constants must match that order.
	 */
	private static SafeViewFlipper flipperWeatherForecast;
	private static TextView tvForecastLocation, tvForecastLocationLastUpdate;
	private static TextView tvForecastDay, tvForecastDayLocation;
	
	private static LinearLayout layoutDailyForecastAds, layoutHourlyForecastAds;
	
	private static ListView lvDailyForecast, lvHourlyForecast;
	private static TextView tvCurrentCondition, tvCurrentTemperature, tvCurrentWindDirectionDegrees, 
		tvCurrentWindSpeed, tvCurrentWindSpeedUnit, tvCurrentPressure, tvCurrentHumidity,
		tvSunriseTime, tvSunsetTime;
	private static ImageView rowCurrentWeather, ivCurrentWindIcon;
	
	private static TabWidget tabs;
	
	/**
	 * Computed once in onCreate from the display size; it picks the header layout, the list header
	 * orientation and the " - " separator in titles.
	 */
	private static int screenOrientation;
	/**
	 * Raw forecast entries as returned by ForecastsHelper. Entries whose dateFrom equals dateTo
	 * are treated as point values carrying temperatures. Another entry with the same dateFrom
	 * supplies the precipitation and symbol. loadHourlyForecast reads this list, so it is only
	 * meaningful after loadForecastsFromProvider has run.
	 */
	private static List<WeatherForecast> weatherForecastData = new ArrayList<WeatherForecast>();
	private static final int VIEW_DAILY_FORECAST = 0;
	private static final int VIEW_HOURLY_FORECAST = 1;
	/**
	 * Also the flipper child index; it is set to daily whenever a refresh is requested and to
	 * hourly when a day is opened.
	 */
	private static int currentView = VIEW_DAILY_FORECAST;
	/**
	 * The featured location; it stays null until one exists, and most refresh paths check it
	 * first.
	 */
	private static WeatherLocation location;
	/**
	 * These lists are the adapters' backing lists, so they are cleared and refilled in place and
	 * never replaced; a new list object would leave the adapters showing the old one.
	 */
	private static List<WeatherForecast> dailyForecastItems = new ArrayList<WeatherForecast>();
	private static List<WeatherForecast> hourlyForecastItems = new ArrayList<WeatherForecast>();
	private static WeatherDayForecastAdapter dailyForecastAdapter;
	private static WeatherHourForecastAdapter hourlyForecastAdapter;
	
	private LocationReceiver locationReceiver;
	private CurrentWeatherReceiver currentWeatherReceiver;
	private ForecastReceiver forecastReceiver;
	private RainAlertReceiver rainAlertReceiver;
	
	/**
	 * Cached copies of the settings, read in onCreate and refreshed by settingsListener; the
	 * default strings "C", "kph", "mm" and "auto" apply when a key was never saved.
	 */
	private static String timezonePref;
	private static String unitTemperaturePref;
	private static String unitWindPref;
	private static String unitPrecipitationPref;
	private static boolean autoHideTabPref;
	
	/**
	 * Taken from positions 1 and 2 of the inflated menu, so they depend on the item order in
	 * general_menu.
	 */
	private static MenuItem menuTabHide;
	private static MenuItem menuTabShow;
	
	/**
	 * Starts true so the first location broadcast triggers a load. getFeaturedLocation sets it
	 * when the featured id differs, and loadForecastsFromProvider clears it. LocationReceiver only
	 * refreshes while it is true.
	 */
	private static boolean isLocationChanged = true;
	/**
	 * Keeps at most one decimal place, e.g. 1012.46 becomes "1012.5"; the rounded variant drops
	 * decimals, so 67.6 becomes "68".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("###0.#");
	private static final DecimalFormat decimalFormatRound = new DecimalFormat("###0");
	/**
	 * Shared static formats whose time zone is switched to the location's zone before each use, so
	 * the text follows the selected location rather than the device zone.
	 */
	private static final DateFormat fDateFull = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm a z");
	private static final DateFormat fDatePartial = new SimpleDateFormat("EEEE, MMMM dd, yyyy z");
	/**
	 * Tab bar state shared by the menu items and onResume; onResume recomputes it on every resume,
	 * so a manual hide or show lasts only until then.
	 */
	private static boolean showTabWidget = true;
	
	public static final int DATA_REFRESH = 1;
	public static final int DATA_LOADED = 2;
	public static final int DATA_PARSED = 3;
	public static final int IMAGE_REFRESH = 4;
	public static final int IMAGE_LOADED = 5;
	public static final int REQUEST_ERROR = 6;
	public static final int DATA_ERROR = 7;
	public static final int AUTO_HIDE_CONTROLS = 8;
	public static final int NO_INTERNET = 9;
	public static final int DATA_CHANGED = 10;
	
	/**
	 * True between sending a refresh request to WeatherService and receiving the matching
	 * broadcast. They stop duplicate requests and keep the progress dialog up.
	 */
	private static boolean isLoadingCurrentWeather = false;
	private static boolean isLoadingForecast = false;
	/**
	 * Starts true so that no "unavailable" toast appears before the first real read of the current
	 * weather.
	 */
	private static boolean hasCurrentWeatherData = true;
	/**
	 * Gates the unavailable-data toast so it only appears while the activity is resumed.
	 */
	private static boolean isForeground = false;
	/**
	 * Set by RainAlertReceiver and consumed in onResume, which then returns the flipper to the
	 * daily view.
	 */
	private static boolean hasRainAlert = false;
	
	/**
	 * New AdView objects are created on each load and destroyed in onPause and onDestroy, so
	 * neither field outlives one resumed period.
	 */
	private AdView advDailyForecast;
	private AdView advHourlyForecast;
	
	/**
	 * handleMessage is empty; the handler only runs Runnables posted with a 100 ms delay, so
	 * refreshes start after the current callback has returned.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
		
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up from tab_weather, so setContentView must come before every
        // findViewById below.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tab_weather);
        
        selfActivity = this;
        context = this;
        resources = this.getResources();
        
        // Get screen orientation
        Display display = getWindowManager().getDefaultDisplay(); 
        // The orientation is derived from the display's width and height rather than the
        // configuration, and it is fixed for this instance.
        screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());
        
        // Get references to inflate other layout files
        int currentWeatherResId = R.layout.current_weather;
        
        // Landscape swaps in a different current weather layout; both are expected to declare the
        // same view ids that are looked up below.
        if (screenOrientation==Configuration.ORIENTATION_LANDSCAPE) {
        	currentWeatherResId = R.layout.current_weather_landscape;
        }
        
        // Inflated without a parent because it becomes the header row of the daily list rather
        // than a child of the content view.
        View currentWeather = getLayoutInflater().inflate(currentWeatherResId, null);
        
        // Get references to UI objects
        flipperWeatherForecast = (SafeViewFlipper) findViewById(R.id.flipperWeatherForecast);
        tvForecastLocation = (TextView) findViewById(R.id.tvForecastLocation);
        tvForecastLocationLastUpdate = (TextView) findViewById(R.id.tvForecastLocationLastUpdate);
        
        lvDailyForecast = (ListView) findViewById(R.id.lvDailyForecast);
        // The header is added before setAdapter, which older platform versions require.
        lvDailyForecast.addHeaderView(currentWeather);
        lvDailyForecast.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The list reports id -1 for its header row, so tapping the current weather header
        		// does nothing. Forecast rows pass their id as the index into dailyForecastItems.
        		if (id>=0) {
        			loadHourlyForecast((int)id);
        		}
        	}
        });
        
        tvForecastDay = (TextView) findViewById(R.id.tvForecastDay);
        tvForecastDayLocation = (TextView) findViewById(R.id.tvForecastDayLocation);
        lvHourlyForecast = (ListView) findViewById(R.id.lvHourlyForecast);
        
        // Current weather objects
        tvCurrentCondition = (TextView) currentWeather.findViewById(R.id.tvCurrentCondition);
        tvCurrentTemperature = (TextView) currentWeather.findViewById(R.id.tvCurrentTemperature);
        tvCurrentWindDirectionDegrees = (TextView) currentWeather.findViewById(R.id.tvCurrentWindDirectionDegrees);
        tvCurrentWindSpeed = (TextView) currentWeather.findViewById(R.id.tvCurrentWindSpeed);
        tvCurrentWindSpeedUnit = (TextView) currentWeather.findViewById(R.id.tvCurrentWindSpeedUnit);
        tvCurrentPressure = (TextView) currentWeather.findViewById(R.id.tvCurrentPressure);
        tvCurrentHumidity = (TextView) currentWeather.findViewById(R.id.tvCurrentHumidity);
        tvSunriseTime = (TextView) currentWeather.findViewById(R.id.tvSunriseTime);
        tvSunsetTime = (TextView) currentWeather.findViewById(R.id.tvSunsetTime);
        
        rowCurrentWeather = (ImageView) currentWeather.findViewById(R.id.rowCurrentWeather);
        ivCurrentWindIcon = (ImageView) currentWeather.findViewById(R.id.ivCurrentWindIcon);
        
        // The tab bar belongs to the parent TabActivity's window, so it is found through
        // getParent().
        tabs = (TabWidget) getParent().findViewById(android.R.id.tabs);
		
        // Register Rain Alert Broadcast Receiver
		IntentFilter filterAlarm = new IntentFilter(Constants.WEATHER_RAIN_ALERT_OPENED);
        rainAlertReceiver = new RainAlertReceiver();
        registerReceiver(rainAlertReceiver, filterAlarm);
		
		// Register Location Broadcast Receiver
        IntentFilter filterLocation = new IntentFilter(Constants.WEATHER_LOCATION_CHANGED);
        locationReceiver = new LocationReceiver();
        registerReceiver(locationReceiver, filterLocation);
        
        // Register Current Weather Broadcast Receiver
        IntentFilter filterCurrentWeather= new IntentFilter(Constants.CURRENT_WEATHER_DATA);
        currentWeatherReceiver = new CurrentWeatherReceiver();
        registerReceiver(currentWeatherReceiver, filterCurrentWeather);
        
        // Register Forecast Broadcast Receiver
        IntentFilter filterForecast = new IntentFilter(Constants.NEW_FORECASTS_DATA);
        forecastReceiver = new ForecastReceiver();
        registerReceiver(forecastReceiver, filterForecast);
        
        // Load the default application settings and hint values from preferences
        preferences = getSharedPreferences("PHWeatherSettings", Context.MODE_PRIVATE);
        unitTemperaturePref = preferences.getString(getString(R.string.temperature_key), "C");
    	unitWindPref = preferences.getString(getString(R.string.wind_key), "kph");
    	unitPrecipitationPref = preferences.getString(getString(R.string.precipitation_key), "mm");
    	autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
    	timezonePref = preferences.getString(getString(R.string.timezone_key), "auto");
        
        // Only the units and the time zone trigger a redraw. The auto-hide change is just stored,
        // and onResume applies it.
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				  // Change notifications can carry a null key, which is ignored here.
				  if (key!=null) {
					  LogHelper.d("PHWeather", "WeatherActivity: onSharedPreferences changed " + key);
					  
					  String timezoneId;
					  boolean hasChanged = false;
					  
					  if (key.equals(getString(R.string.temperature_key))) {
						  unitTemperaturePref = preferences.getString(getString(R.string.temperature_key), "C");
						  hasChanged = true;
					  } else if (key.equals(getString(R.string.wind_key))) {
						  unitWindPref = preferences.getString(getString(R.string.wind_key), "kph");
						  hasChanged = true;
					  } else if (key.equals(getString(R.string.precipitation_key))) {
						  unitPrecipitationPref = preferences.getString(getString(R.string.precipitation_key), "mm");
						  hasChanged = true;
					  } else if (key.equals(getString(R.string.auto_hide_tab_key))) {
						  autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
					  } else if (key.equals(getString(R.string.timezone_key))) {
						  timezonePref = preferences.getString(getString(R.string.timezone_key), "auto");
						  // The formats get a zone from the timezone preference combined with the
						  // location's zone id; the id is null when there is no location.
						  timezoneId = (location!=null) ? location.timezoneId : null;
						  fDateFull.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, timezoneId));  
						  fDatePartial.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, timezoneId));
						  hasChanged = true;
					  }
					  
					  // Redraws only with a location: both adapters re-read their settings, and
					  // the header is rebuilt from storage. The daily list is invalidated, and the
					  // hourly list only while it is the visible view.
					  if (hasChanged && location!=null) {
						  dailyForecastAdapter.updatePreferences();
						  hourlyForecastAdapter.updatePreferences();
						  
						  // This also reloads location from storage, so the header reflects the
						  // latest saved data as well as the new units.
						  loadCurrentWeatherFromProvider();
						  
						  dailyForecastAdapter.notifyDataSetInvalidated();
						  
						  if(currentView==VIEW_HOURLY_FORECAST) {
							  hourlyForecastAdapter.notifyDataSetInvalidated();
						  }
					  }
				  }
			  }
			};
        // SharedPreferences holds change listeners only weakly, so the static field is what keeps
        // this one from being collected.
        preferences.registerOnSharedPreferenceChangeListener(settingsListener);
             
        // Get the required location id
        getFeaturedLocation(); // Could be null at loading
        
        // The value stays null when no location is featured yet, and the adapters and date formats
        // are then built with that null zone id.
        String timezoneId = (location!=null) ? location.timezoneId : null;
        
        // Set up custom adapter for the weather forecast list view
        dailyForecastAdapter = new WeatherDayForecastAdapter(selfActivity, R.layout.weather_day_item, dailyForecastItems, timezoneId);
        lvDailyForecast.setAdapter(dailyForecastAdapter);
        
        hourlyForecastAdapter = new WeatherHourForecastAdapter(selfActivity, R.layout.weather_hour_item, hourlyForecastItems, timezoneId);
        lvHourlyForecast.setAdapter(hourlyForecastAdapter);
        
        // Set-up timezone
        fDateFull.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, timezoneId));  
        fDatePartial.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, timezoneId));  
        
        // Load forecast from provider
        if (location!=null) {
	        // Only cached data is drawn here; onResume decides whether a server refresh is needed.
	        loadCurrentWeatherFromProvider();
	        loadForecastsFromProvider();
        }
                
        // Load ads container
        layoutDailyForecastAds = (LinearLayout) findViewById(R.id.layoutDailyForecastAds);
        layoutHourlyForecastAds = (LinearLayout) findViewById(R.id.layoutHourlyForecastAds);
        
        // We need to change some views during landscape view
        if (screenOrientation==Configuration.ORIENTATION_LANDSCAPE) {
        	// Change layout to horizontal orientation, for the header of the forecast lists
        	LinearLayout layoutDailyForecastHeader = (LinearLayout) findViewById(R.id.layoutDailyForecastHeader);
	        // In landscape the list headers lay out their children side by side instead of
	        // stacked.
	        layoutDailyForecastHeader.setOrientation(LinearLayout.HORIZONTAL);
	        
        	LinearLayout layoutHourlyForecastHeader = (LinearLayout) findViewById(R.id.layoutHourlyForecastHeader);
        	layoutHourlyForecastHeader.setOrientation(LinearLayout.HORIZONTAL);
        }  
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	// Refresh checks run from a delayed Runnable, so the first frame is drawn before any
    	// dialog or tab switch.
    	super.onResume();
    	
    	// This flag allows hideProgressDialog to show its toast while the activity is visible.
    	isForeground = true;
    	
    	// Refresh data when it is outdated
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				// Without a featured location the user is sent to the locations tab to choose one.
				if (location==null) {				
					// Switch to location tab and ask the user
					TabActivity tabActivity = (TabActivity) WeatherActivity.this.getParent();
		            
					tabActivity.getTabHost().setCurrentTab(Constants.TAB_LOCATIONS);
				} else 	{
					// The refresh runs only when online and at least one data set is 45 minutes
					// old or more.
					if (!((System.currentTimeMillis()-location.weatherDateUpdated.getTime()<Constants.MILLIS_WEATHER 
							&& System.currentTimeMillis()-location.forecastDateUpdated.getTime()<Constants.MILLIS_WEATHER)
							|| !WebHelper.isOnline(context))) {
						
						// Show flipper main view first before refreshing data
						showMainView();
						
						// The location is re-read from storage so that the timestamps and zone
						// checked below are current. Example: only the current weather is stale,
						// so only loadCurrentWeather runs. A null result means the location was
						// deleted.
						location = LocationsHelper.getLocationById(location.id, context);
						
						if (location!=null) {
							// Update timezone for hourly forecast
							hourlyForecastAdapter.setTimeZoneId(location.timezoneId);
							// processTimeZone is called after setTimeZoneId so that the hourly
							// adapter uses the new zone.
							hourlyForecastAdapter.processTimeZone();
						} else {
							// The location was removed meanwhile, so there is nothing to refresh.
							return;
						}
						
						LogHelper.d("PHWeather", "WeatherActivity.onResume -> location.weatherDateUpdated: " + location.weatherDateUpdated.toString());
						LogHelper.d("PHWeather", "WeatherActivity.onResume -> location.forecastDateUpdated: " + location.forecastDateUpdated.toString());
						
		        		// Load current weather from the server
		        		if (!isLoadingCurrentWeather && (System.currentTimeMillis()-location.weatherDateUpdated.getTime()>=Constants.MILLIS_WEATHER)) {
		        			// The loading flag prevents a second request while one is still
		        			// waiting for its broadcast.
		        			loadCurrentWeather();
		        		}
		        		
		        		// Load forecast from the server
		        		if (!isLoadingForecast && (System.currentTimeMillis()-location.forecastDateUpdated.getTime()>=Constants.MILLIS_WEATHER)) {
		        			loadForecast();
		        		}	
        			}
				}
			}
    	}, 100);
    	
    	// Process screen orientation
    	if (screenOrientation==Configuration.ORIENTATION_LANDSCAPE && autoHideTabPref) {
    		// Landscape with auto-hide on always hides the tabs on resume, and any other case
    		// shows them, replacing any earlier menu choice.
    		showTabWidget = false;
    	} else {
    		showTabWidget = true;
    	}
    	
    	// This puts the tab bar in the state computed above.
    	updateTabWidgetVisibility();
    	
    	// Check if there is rain alert
    	if (hasRainAlert) {
    		// A rain alert opened while the activity was away returns it to the daily list.
    		showMainView(); // Show inside view then
    		hasRainAlert = false; // Reset value
    	}
    	
    	// Load AdMob ads
    	if (currentView==VIEW_DAILY_FORECAST) {
    		// An ad is loaded only for the view now on screen; onPause destroys both again.
    		loadAdsDailyForecast();
    	} else if (currentView==VIEW_HOURLY_FORECAST) {
    		loadAdsHourlyForecast();
    	}
    }
    
    @Override
    protected void onPause() { 
    	super.onPause();
    	
    	// Clearing the flag here stops the unavailable-data toast while paused.
    	isForeground = false;
		
		// Release current ad resources
		destroyAdsDailyForecast();
		destroyAdsHourlyForecast();
    }
    
    @Override
    protected void onDestroy(){
        // Always unregister when an object no longer should be running on the background
    	try {
			// Each unregister has its own try, so a failure in one still lets the others and the
			// ad cleanup run.
			unregisterReceiver(rainAlertReceiver);
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error unregistering rainAlertReceiver", ex);
    	}
    	
    	try {
    		unregisterReceiver(locationReceiver);
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error unregistering locationReceiver", ex);
    	}
    	
    	try {
    		unregisterReceiver(currentWeatherReceiver);
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error unregistering currentWeatherReceiver", ex);
    	}
    	
    	try {
    		unregisterReceiver(forecastReceiver);
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error unregistering forecastReceiver", ex);
    	}
    	
    	try {
    		preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error unregistering settingsListener", ex);
    	}
    	
    	// Release current ad resources
    	destroyAdsDailyForecast();
		destroyAdsHourlyForecast();
		
        // The superclass call comes last, after every listener and ad view has been released.
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {    	
    	// Prevent the application to close when we are on the detailed hour list
    	if (currentView == VIEW_HOURLY_FORECAST) {
    		// Back from the hourly list flips to the daily list and frees the hourly ad. Only from
    		// the daily list does Back leave the activity.
    		flipBack();
    		currentView = VIEW_DAILY_FORECAST;
    		
    		// Release adview resources
    		destroyAdsHourlyForecast();
    	} else {    	
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        AlertDialog alert;

        switch(id) {
            case Constants.PROGRESS_DIALOG:
            	// The spinner has no progress value; it is dismissed by hideProgressDialog once
            	// both loads finish.
            	progressDialog = new ProgressDialog(this.getParent());              
            	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	progressDialog.setMessage(getString(R.string.loading));
                
                dialog = progressDialog;
            break;
            case Constants.FAILURE_DIALOG:
            	builder = new AlertDialog.Builder(this.getParent());
            	builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	    	// Do nothing. Inform the user an error has occured.
            	    }
            	});
        		builder.setTitle("Error");
	            builder.setMessage("Sorry, an error occured while processing your request.");
	            alert = builder.create();
	            
	            dialog = alert;
            break;
            default:
              dialog = null;
        }
        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general_menu, menu);
        
    	menuTabHide = menu.getItem(1);
    	menuTabShow = menu.getItem(2);
    	
    	updateTabMenu(); // Update tab menu items visibility
    	
        return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is ignored; the switch alone decides whether the item was handled.
    	super.onOptionsItemSelected(item);
    	
    	// Handle item selection
        switch (item.getItemId()) {
	    	// Handle the refresh action by reloading the data by the web service
            case R.id.menu_refresh:
            	// Refresh does nothing without a location. It first returns to the daily view,
            	// which every load request expects.
            	if (location!=null) {
            		showMainView();
            		
                    // Connectivity is checked now and again after the 100 ms delay. If the
                    // connection dropped in between, cached data is redrawn instead of sending
                    // requests.
                    if (WebHelper.isOnline(context)) {
                    	handler.postDelayed(new Runnable() {
            				@Override
            				public void run() {
            					if (!WebHelper.isOnline(context)) {
            						loadCurrentWeatherFromProvider();
            						loadForecastsFromProvider();
            					} else {
            		        		// Load current weather from the server
	            		        	loadCurrentWeather();
	            		        		
	            		        	// Load forecast from the server
	            		        	loadForecast();
            					}
            				}
        	        	}, 100);
                    } else {
                    	// Offline, only a toast is shown and no request is sent.
                    	UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
                    }
            	}
				
	            return true;
            case R.id.menu_tab_hide:
            	// Set flag that tab widget should be hidden.
            	showTabWidget = false;
            	updateTabWidgetVisibility();
            	updateTabMenu();
            	
            	return true;
            case R.id.menu_tab_show:
            	// Set flag that tab widget should be visible.
            	showTabWidget = true;
            	updateTabWidgetVisibility();
            	updateTabMenu();
            	
            	return true;
            case R.id.menu_share:
            	// Shares a screenshot named "weather.png" with a caption built from the app name
            	// and share text.
            	UIHelper.takeScreenshot(this, null, "weather.png", true, context.getString(R.string.app_name) + " - " + context.getString(R.string.share_weather));
            	return true;
            case R.id.menu_about:
            	UIHelper.showAboutDialog(selfActivity);
            	return true;
            case R.id.menu_donate:
            	return true;
            case R.id.menu_settings:
            	// Settings changes made there come back through settingsListener.
            	Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
            	return true;
            default:
            	// Unknown items return false so that other handlers may process them.
            	return false;
        }
    }
    
    /**
     * Each call creates a new AdView in the field. The view is attached only when the container
     * has no child yet, and then an ad request is sent. Errors are only logged.
     */
    private void loadAdsDailyForecast() {
    	try {
    		// Create the AdView
	        advDailyForecast = new AdView(this);
	        advDailyForecast.setAdSize(AdSize.SMART_BANNER);
	        advDailyForecast.setAdUnitId(getString(R.string.ads_unit_id));
	        
	        // Add the AdView to the view hierarchy
	        if (layoutDailyForecastAds.getChildCount()==0) {
	        	layoutDailyForecastAds.addView(advDailyForecast);
	        }
	        
	        // Initiate a generic request to load it with an ad
	        advDailyForecast.loadAd(AdsHelper.requestAds());
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error loading advDailyForecast", ex);
    	}
    }
    
    /**
     * Removes whatever view the field holds and destroys it; the null check covers a pause before
     * any ad was ever created.
     */
    private void destroyAdsDailyForecast() {
    	try {
    		if (layoutDailyForecastAds.getChildCount()>0) {
    			layoutDailyForecastAds.removeView(advDailyForecast);
        	}
    		
    		if (advDailyForecast!=null) {
    			advDailyForecast.destroy();
    		}
    	} catch (Exception ex) {
			LogHelper.e("PHWeather", "Error destroying advDailyForecast", ex);
		}
    }
    
    /**
     * Same scheme as the daily ads, for the hourly view's container.
     */
    private void loadAdsHourlyForecast() {
    	try {
    		// Create the AdView
	        advHourlyForecast = new AdView(this);
	        advHourlyForecast.setAdSize(AdSize.SMART_BANNER);
	        advHourlyForecast.setAdUnitId(getString(R.string.ads_unit_id));
	        
	        // Add the AdView to the view hierarchy
	        if (layoutHourlyForecastAds.getChildCount()==0) {
	        	layoutHourlyForecastAds.addView(advHourlyForecast);
	        }
	        
	        // Initiate a generic request to load it with an ad
	        advHourlyForecast.loadAd(AdsHelper.requestAds());
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error loading advHourlyForecast", ex);
    	}
    }
    
    /**
     * Same teardown as the daily ads; it also runs on Back from the hourly list.
     */
    private void destroyAdsHourlyForecast() {
    	try {
    		if (layoutHourlyForecastAds.getChildCount()>0) {
        		layoutHourlyForecastAds.removeView(advHourlyForecast);
        	}
    		
    		if (advHourlyForecast!=null) {
    			advHourlyForecast.destroy();
    		}
    	} catch (Exception ex) {
			LogHelper.e("PHWeather", "Error destroying advHourlyForecast", ex);
		}
    }
    
    private void updateTabWidgetVisibility() {
    	// GONE removes the tab bar from layout entirely, so the content takes its space.
    	int visibility = (showTabWidget) ? View.VISIBLE : View.GONE;
		tabs.setVisibility(visibility);
    }
    
    /**
     * Exactly one of the two items is visible, opposite to the tab bar's current state.
     */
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
     * Asks LocationsHelper for the featured location, passing the current one, and compares ids.
     * Example: current id 3, returned id 5, so isLocationChanged becomes true and both loading
     * flags are reset. With no previous location, id 0 is used for the comparison.
     */
    private void getFeaturedLocation() {
    	long locationId = 0;
    	
    	if (location!=null) {
    		locationId = location.id;
    	}
    	
    	location = LocationsHelper.getFeaturedLocation(context, location);
    	
    	if (location!=null && location.id!=locationId) {
    		isLocationChanged = true;
    		// Loads still pending were for the previous location, whose replies are ignored.
    		isLoadingCurrentWeather = false;
    		isLoadingForecast = false;
    	}
    	
    	// The location label on both flipper pages is set only when a location exists; otherwise
    	// the previous text stays.
    	if (location!=null) {	
	    	tvForecastLocation.setText(location.address.getLocality());
	    	tvForecastDayLocation.setText(tvForecastLocation.getText());
    	}
    }
    
    /**
     * Call this method whenever you have new location. It instructs the service
     * to update the current weather data by calling the webservice again.
     */
    protected void loadCurrentWeather() {
    	// This sets the flag, shows the dialog and starts the service with the operation and
    	// location id; CurrentWeatherReceiver clears the flag when a broadcast with the same id
    	// arrives.
    	if (location !=null) {
    		// Set view to current weather
			currentView = VIEW_DAILY_FORECAST;
			
	    	// Mark current weather as loading and show progress dialog
			isLoadingCurrentWeather = true;
			showProgressDialog();
			
	    	Intent i = new Intent(this, WeatherService.class);
	    	i.putExtra("operation", Constants.OPERATION_REFRESH_LOCATION_CURRENT_WEATHER);
	    	i.putExtra("location_id", location.id);
	    	startService(i);
    	}
    	
    	// Load AdMob ads
    	try {
    		// The daily ad is requested again on every refresh; any exception is only logged.
    		advDailyForecast.loadAd(AdsHelper.requestAds());
    	} catch (Exception ex) {
    		LogHelper.e("PHWeather", "Error loading advDailyForecast", ex);
    	}
    }
    
    /**
     * The location is re-read by id, or the featured one is fetched when none is set, so the
     * header shows what the service last stored. hideProgressDialog runs at the end even without a
     * location.
     */
    private void loadCurrentWeatherFromProvider() {
    	String timezoneId;
    	String windSpeed, temperature;
    	// Character 176 is the degree sign, so 21.6 in Celsius is shown as "22°C" after
    	// Math.round.
    	String degree = String.valueOf((char) 176);
    	
    	if (location!=null) {
			location = LocationsHelper.getLocationById(location.id, context);
		} else {
			location = LocationsHelper.getFeaturedLocation(context, location);
		}
    	
    	if (location!=null) {
			timezoneId = location.timezoneId;
			fDateFull.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, timezoneId));
			
			// Check whether current weather data is available
			hasCurrentWeatherData = !(location.weatherSymbol==null || location.weatherSymbol.trim().length()==0);
			
			// Set last updated text
	    	String lastUpdateSeparator = (screenOrientation==Configuration.ORIENTATION_LANDSCAPE) ? " - " : "";
	    	// The header shows when the current weather was last updated, in the location's zone;
	    	// the separator is added only in landscape.
	    	tvForecastLocationLastUpdate.setText(lastUpdateSeparator + fDateFull.format(location.weatherDateUpdated));
	    	
			// Set other values
	    	if (hasCurrentWeatherData) {
	    		// Fahrenheit is used only when the preference is exactly "F"; any other value
	    		// shows Celsius.
	    		temperature = (unitTemperaturePref.equals("F"))
	    				? Math.round(location.weatherTemperatureF) + degree + "F"
	    				: Math.round(location.weatherTemperatureC) + degree + "C";
	    	} else {
	    		temperature = getString(R.string.na);
	    	}
	    	
			if (hasCurrentWeatherData) {
				// Only "mph" selects miles per hour; "kph" and any other value show km/h.
				if (unitWindPref.equals("mph")) {
					windSpeed = String.valueOf(Math.round(location.weatherWindSpeedMph));
					tvCurrentWindSpeedUnit.setText("mph");
				} else {
					windSpeed = String.valueOf(Math.round(location.weatherWindSpeedKph));
					tvCurrentWindSpeedUnit.setText("km/h");
				}
			} else {
				windSpeed = getString(R.string.unavailable);
				tvCurrentWindSpeedUnit.setText("");
			}
	    	
	    	tvCurrentCondition.setText(location.weatherSymbol);
	    	tvCurrentTemperature.setText(temperature);
	    	// The direction degrees are printed even without current data, rounded to whole
	    	// degrees.
	    	tvCurrentWindDirectionDegrees.setText(decimalFormatRound.format(location.weatherWindDirectionDegrees));
	    	tvCurrentWindSpeed.setText(windSpeed);
	    	
	    	if (hasCurrentWeatherData) {
	    		tvCurrentHumidity.setText(decimalFormatRound.format(location.weatherHumidityPercent) + "%");
	    		tvCurrentPressure.setText(decimalFormat.format(location.weatherPressureHpa) + "hPa");
	    	} else {
	    		tvCurrentHumidity.setText("-");
	    		tvCurrentPressure.setText("-");	
	    	}
	    	
	    	tvSunriseTime.setText(location.weatherSunRise);
	    	tvSunsetTime.setText(location.weatherSunSet);
	    	
	    	// Process current weather icon
	    	try {
	    		// The icon resource name is "y_", then the symbol number, then "d" or "n"; e.g.
	    		// symbol 12 at 19:00 local time gives "y_12n".
	    		String weatherIconName = "y_" + location.weatherSymbolNumber;
	    		
	    		// Load day or night icon depending on the local time of weather data
	    		Calendar calNow = Calendar.getInstance();
	    		// The hour is read in the location's zone, so day or night follows the time of the
	    		// data at that place rather than the device clock.
	    		calNow.setTime(location.weatherDateUpdated); // Always compare with the local time of the weather data
	    		calNow.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));
	    		
	    		// Day icon from 5am till 5pm
	    		if (5<=calNow.get(Calendar.HOUR_OF_DAY) && calNow.get(Calendar.HOUR_OF_DAY)<=17) {
	    			// Hours 5 through 17 inclusive count as day, so 17:59 still gets the day icon
	    			// and 18:00 the night icon.
	    			weatherIconName += "d";
				} else {
					weatherIconName += "n";
				}

	    		// getIdentifier returns 0 for an unknown name, and the previous icon is then kept.
	    		int weatherIconResId = resources.getIdentifier(weatherIconName, "drawable", Constants.PACKAGE_NAME);
	    		
	    		if (weatherIconResId > 0)
	    			rowCurrentWeather.setImageResource(weatherIconResId);
	    	} catch (Exception ex) {
	    		LogHelper.e("PHWeather", "Error in processing current weather icon", ex);
	    	}
	    	
	    	// Process current wind direction
	    	if (hasCurrentWeatherData) {
	    		try {
		    		// A bearing of exactly 0 selects the no-direction icon instead of a rotated
		    		// arrow.
		    		if (location.weatherWindDirectionDegrees == 0) {
		    	    	Bitmap bMap = BitmapFactory.decodeResource(resources, R.drawable.wind_no_direction);
		    	    	ivCurrentWindIcon.setImageBitmap(bMap);
		    		} else {
		    			Bitmap bMap = BitmapFactory.decodeResource(resources, R.drawable.wind_arrow_dart_yahoo);
		    			Matrix mat = new Matrix();
		    			// Matrix.setRotate turns clockwise for positive angles, as compass bearings
		    			// run, so the arrow is turned by the reported degrees.
		    			mat.setRotate((float)location.weatherWindDirectionDegrees);
		    			// A new filtered bitmap is created with the rotation applied; the source
		    			// resource bitmap is left unchanged.
		    			Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true); 
		    			ivCurrentWindIcon.setImageBitmap(bMapRotate);
		    		}
		    		
		    		ivCurrentWindIcon.setVisibility(View.VISIBLE);
	    		} catch (Exception ex) {
		    		LogHelper.e("PHWeather", "Error in processing current weather wind arrow", ex);
		    	}
	    	} else {
	    		// Without current data the wind icon is removed from layout instead of showing a
	    		// stale arrow.
	    		ivCurrentWindIcon.setVisibility(View.GONE);
	    	}
		}

		// The dialog closes only if no forecast request is also pending, as checked inside
		// hideProgressDialog.
		hideProgressDialog();
    }
    
    /**
     * Call this method whenever you have new location. It instructs the service
     * to update the forecast data by calling the webservice again.
     */
    protected void loadForecast() {
    	// This mirrors loadCurrentWeather for forecasts; ForecastReceiver clears isLoadingForecast
    	// when the service reports the same location id.
    	if (location !=null) {
	    	// Set view to current weather
			currentView = VIEW_DAILY_FORECAST;
			
    		// Show progress dialog
			isLoadingForecast = true;
			showProgressDialog();
			
	    	Intent i = new Intent(this, WeatherService.class);
	    	i.putExtra("operation", Constants.OPERATION_REFRESH_LOCATION_FORECAST);
	    	i.putExtra("location_id", location.id);
	    	startService(i);
    	}
    }
    
    /**
     * Builds one row per day from the raw entries: a future point entry, its symbol and
     * precipitation taken from a matching later entry, and the day's minimum and maximum
     * temperatures. Requires a non-null location, because its zone is read below.
     */
    private void loadForecastsFromProvider() {
    	weatherForecastData = ForecastsHelper.loadLocationForecastFromProvider(location, context);
        
		// Clearing in place keeps the adapter bound to the same list.
		dailyForecastItems.clear();
	    
	    WeatherForecast forecastToAdd;
	    List<String> dates = new ArrayList<String>();
	    // Formatted text is eight date characters, a space, then the hour without padding, e.g.
	    // hour "7" or "14"; the zone is set below.
	    DateFormat fDate = new SimpleDateFormat("MM/dd/yy H");
	    int totalForecasts = weatherForecastData.size();
	    long currentMillis = System.currentTimeMillis();
	    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	    final long dayMillis = 24*60*60*1000;
        
	    fDate.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));
        dailyForecastAdapter.setTimeZoneId(location.timezoneId);
        
        // Rows are taken in list order, so the first qualifying entry for each date wins.
        for (int i=0; i<totalForecasts; i++) {
			// A failing entry is logged and skipped, and the loop goes on with the next one.
			try {
				forecastToAdd = weatherForecastData.get(i);
				
				// Check date range
				if (forecastToAdd.dateFrom.getTime()==forecastToAdd.dateTo.getTime()) {
					// Accept only the dates from current time
			        if (forecastToAdd.dateFrom.getTime()>=currentMillis) {
						// The local date and hour of the entry, in the location's zone, give the
						// day key and the hour used for the window check.
						String prevDate = fDate.format(forecastToAdd.dateFrom);
						// substring(9) reads the hour after the space, e.g. "14" for 2 pm.
						int aveHour = Integer.parseInt(prevDate.substring(9)); // Get the estimated hour
						
						// The first eight characters form the day key used to skip dates that
						// already have a row.
						prevDate = prevDate.substring(0, 8); // Extract only date
						  
						// Check if date already exist in the list
						if (!dates.contains(prevDate)) {						
							// For the first day the window is now to now + 24 h, so an entry 30
							// hours ahead cannot become the first row. Later days ignore this
							// bound and use the hour range instead.
							long maxTimeMillis = currentMillis + ((dates.size()+1)*dayMillis); // Allow only 24-hour interval for succeeding days
							WeatherForecast forecastWithPrecipationAndSymbol = null;
							
							// For the first day, accept a forecast within the next 24 hours.
							// For the following days, use an hour between 8am and 2pm
							if ((dates.size()==0 && currentMillis<=forecastToAdd.dateTo.getTime() && forecastToAdd.dateTo.getTime()<=maxTimeMillis) || (dates.size()>0 && Constants.WEATHER_MIN_HOUR<=aveHour && aveHour<=Constants.WEATHER_MAX_HOUR)) {
								// We need to get the forecast that has precipation and weather icon from the next value
								// We assume that the next value has precipation and symbol value
								for (int ctr=i+1; ctr<totalForecasts; ctr++) {
									// The first later entry with the same start time supplies the
									// precipitation and symbol. With no such entry, nothing is
									// added and a later hour of the same date may still qualify.
									if (weatherForecastData.get(ctr).dateFrom.getTime()==forecastToAdd.dateFrom.getTime()) {
										forecastWithPrecipationAndSymbol = weatherForecastData.get(ctr);
										break;
									}
								}
							}
							
							// The chosen row takes its partner's precipitation and symbol, and the
							// raw entry itself is changed.
							if (forecastWithPrecipationAndSymbol != null) {
								forecastToAdd.precipitationMm = forecastWithPrecipationAndSymbol.precipitationMm;
								forecastToAdd.precipitationIn = forecastWithPrecipationAndSymbol.precipitationIn;
								forecastToAdd.symbol = forecastWithPrecipationAndSymbol.symbol;
								forecastToAdd.symbolNumber = forecastWithPrecipationAndSymbol.symbolNumber;
								
								// Get the whole day range of this forecast
								Calendar cal = Calendar.getInstance();
								// Midnight is taken in the location's zone, so the min/max window
								// follows the local day of the place shown.
								cal.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));
								cal.setTime((Date) forecastToAdd.dateFrom.clone());
								cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
								cal.set(Calendar.MINUTE, 0); // set minutes to zero
								cal.set(Calendar.SECOND, 0); 
								
								long millisFrom = cal.getTimeInMillis();
								// For example, midnight M gives a window from M to M + 86,399,000
								// ms, which is 00:00:00 to 23:59:59 local time.
								long millisTo = millisFrom + 86400000L - 1000; // 1 second before next 12:00 AM
								
								// Get the minimum and maximum for that 1 day
								double temperatureMinC = forecastToAdd.temperatureC;
								double temperatureMaxC = forecastToAdd.temperatureC;
								double temperatureMinF = forecastToAdd.temperatureF;
								double temperatureMaxF = forecastToAdd.temperatureF;	
								
								WeatherForecast forecastCompareValues;
								
								// Every point entry whose time falls in the window adds to the min
								// and max; the early break assumes entries are in ascending time
								// order.
								for (int ctr2=0; ctr2<totalForecasts; ctr2++) {
									forecastCompareValues = weatherForecastData.get(ctr2);
									
									if (forecastCompareValues.dateFrom.getTime()==forecastCompareValues.dateTo.getTime()) {
										if (millisFrom<=forecastCompareValues.dateTo.getTime() && forecastCompareValues.dateTo.getTime()<=millisTo) {
											temperatureMinC = Math.min(temperatureMinC, forecastCompareValues.temperatureC);
											temperatureMinF = Math.min(temperatureMinF, forecastCompareValues.temperatureF);
											temperatureMaxC = Math.max(temperatureMaxC, forecastCompareValues.temperatureC);
											temperatureMaxF = Math.max(temperatureMaxF, forecastCompareValues.temperatureF);
										} else if (forecastCompareValues.dateFrom.getTime()>millisTo) {
											// Stop loop when to date exceeds on the current day
											break;
										}
									}
								}
								
								forecastToAdd.temperatureMinC = temperatureMinC;
								forecastToAdd.temperatureMinF = temperatureMinF;
								forecastToAdd.temperatureMaxC = temperatureMaxC;
								forecastToAdd.temperatureMaxF = temperatureMaxF;
								
								// The row and its date key are recorded together, and the key
								// stops other entries for that date.
								dailyForecastItems.add(forecastToAdd);
								dates.add(prevDate);
							}
				        }
				        
						// Stops once MAX_WEATHER_DAYS rows are collected; the check runs only
						// after a future point entry has been examined.
						if (dailyForecastItems.size()==Constants.MAX_WEATHER_DAYS) {
							break;
						}
			        }
				}
		        
			} catch (Exception ex) {
    			LogHelper.e("PHWeather", "Error in filtering forecast values", ex);
    		}
        }
        
        // Clearing the flag means later location broadcasts refresh only when the featured id
        // changes again.
        isLocationChanged = false;
        dailyForecastAdapter.notifyDataSetChanged();
        
		// Closes the dialog only if the current weather load has finished too.
		hideProgressDialog();
    }
    
    /**
     * Opens one daily row as an hourly list. dayOfForecast indexes dailyForecastItems, so it
     * relies on that list and the raw data from the last loadForecastsFromProvider.
     */
    private void loadHourlyForecast(int dayOfForecast) {
    	if (dayOfForecast>=0 && dailyForecastItems.size()>0) {
	    	// The "yyyy-MM-dd HH" key gives each local hour at most one row in the list.
	    	DateFormat fDateTime = new SimpleDateFormat("yyyy-MM-dd HH");
	    	
	    	// Set-up timezone
	    	fDateTime.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));  
	    	fDatePartial.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));
	    	
	    	// Animation
	    	flipperWeatherForecast.setInAnimation(AnimationHelper.inFromRightAnimation());
	    	flipperWeatherForecast.setOutAnimation(AnimationHelper.outToLeftAnimation());
	    	
	    	// The flipper moves to the hourly child with a right-to-left slide, and currentView
	    	// follows.
	    	flipperWeatherForecast.showNext();
	    	currentView = VIEW_HOURLY_FORECAST;
	    	
	    	// Set day title
	    	String lastUpdateSeparator = (screenOrientation==Configuration.ORIENTATION_LANDSCAPE) ? " - " : "";
	    	
	    	WeatherForecast dailyForecast = dailyForecastItems.get(dayOfForecast);
	    	tvForecastDayLocation.setText(tvForecastLocation.getText());
	    	// The title shows the selected day without a time, in the location's zone.
	    	tvForecastDay.setText(lastUpdateSeparator + fDatePartial.format(dailyForecast.dateFrom));
	    	
	    	// Extract item for that day and show it to the detailed list
	        hourlyForecastItems.clear();
	        
	        WeatherForecast timeForecast;
	        WeatherForecast hourForecast; 
	        // The hourly adapter is given the location's zone before the list is refilled.
	        hourlyForecastAdapter.setTimeZoneId(location.timezoneId);
	        		
	        int totalForecasts = weatherForecastData.size();
	        
	        List<String> hours = new ArrayList<String>();
	        String prevDateTime;
	        
	        // Limit the hourly forecast to the selected day
			Calendar cal = Calendar.getInstance();
			// The window covers the selected day, from local midnight to one second before the
			// next midnight, in the location's zone.
			cal.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, location.timezoneId));
			cal.setTime((Date) dailyForecast.dateFrom.clone());
			
			cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
			cal.set(Calendar.MINUTE, 0); // set minutes to zero
			cal.set(Calendar.SECOND, 0); 

			long millisFrom = cal.getTimeInMillis();
			long millisTo = millisFrom + 86400000L-1000;
			
			int ctr2;
			Calendar cal2 = Calendar.getInstance();
			
			for (int ctr=0; ctr<totalForecasts; ctr++) {
				timeForecast = weatherForecastData.get(ctr);

				// Get time in local time for day comparison
				prevDateTime = fDateTime.format(timeForecast.dateFrom);
				
				// Only entries ending inside the selected day are considered.
				if (millisFrom<=timeForecast.dateTo.getTime() && timeForecast.dateTo.getTime()<=millisTo) {
					// Only point entries are used, and only the first one for each local hour.
					if (timeForecast.dateFrom.getTime()==timeForecast.dateTo.getTime() && !hours.contains(prevDateTime)) {
						hourForecast = null;
						
						// We need to get the forecast that has precipation and weather icon from the next value
						// We assume that the next value has precipation and symbol value
						for (ctr2=ctr+1; ctr2<totalForecasts; ctr2++) {
							// Unlike the daily pass, the partner here must be an interval entry,
							// with dateTo after dateFrom, starting at the same time.
							if (weatherForecastData.get(ctr2).dateFrom.getTime()==timeForecast.dateFrom.getTime()
									&& weatherForecastData.get(ctr2).dateFrom.getTime()!=weatherForecastData.get(ctr2).dateTo.getTime()) {
								hourForecast = weatherForecastData.get(ctr2);
								break;
							}
						}
						
						if (hourForecast != null) {
							// Parse and extract icon and precipation data
							timeForecast.precipitationMm = hourForecast.precipitationMm;
							timeForecast.precipitationIn = hourForecast.precipitationIn;
							timeForecast.symbol = hourForecast.symbol;
							timeForecast.symbolNumber = hourForecast.symbolNumber;
							
							// Save the time to display
							timeForecast.dateToDisplay = (Date) hourForecast.dateTo.clone();
							
							hourlyForecastItems.add(timeForecast);
							hours.add(prevDateTime);
						}
						
						// Break, when beyond the current day
						try {
							// The loop stops once the shown time passes the end of the day. An
							// interval ending after midnight is still added first, and then the
							// loop stops.
							if (timeForecast.dateToDisplay!=null) {
								cal2.setTime(timeForecast.dateToDisplay);
							} else {
								cal2.setTime(timeForecast.dateTo);
							}
							
							if (cal2.getTimeInMillis()>millisTo) {
								break;
							}
						} catch (Exception ex) {
							LogHelper.e("PHWeather", "Error in checking time.", ex);
							break;
						}
					}
				}
			}
	
			// The hourly list is redrawn from the refilled items.
			hourlyForecastAdapter.notifyDataSetChanged();
			
			// Load Ads for the detail forecast
			loadAdsHourlyForecast();
    	}
    }
    
    private void showProgressDialog() {
    	// The dialog shows only while a request is pending and not already on screen; showDialog
    	// reuses the one built by onCreateDialog.
    	if ((isLoadingCurrentWeather || isLoadingForecast) && (progressDialog==null || !progressDialog.isShowing())) {
		    showDialog(Constants.PROGRESS_DIALOG);
    	}
    }
    
    private void hideProgressDialog() {
    	// Nothing happens until both loads are done. If the forecast reply comes first, the dialog
    	// stays up until the current weather reply.
    	if (!isLoadingCurrentWeather && !isLoadingForecast) {
	    	if (progressDialog!=null && progressDialog.isShowing()) {
			    progressDialog.dismiss();
	    	}
	    	
	    	// Show an error if weather data is not available
			if (!hasCurrentWeatherData && isForeground) {
				// The toast stays five seconds and appears only while the activity is in the
				// foreground.
				UIHelper.showToast(context, getString(R.string.current_weather_unavailable), 5000);
			}
    	}
    }
    
    private void showMainView() {
    	// The current view is logged before any change.
    	LogHelper.d("PHWeather", "currentView: "+currentView);
    	
    	// The flipper jumps to the daily child with no animation, whatever view was showing.
    	if (currentView==VIEW_HOURLY_FORECAST) {
			currentView = VIEW_DAILY_FORECAST;
    	}
    	
    	flipperWeatherForecast.setDisplayedChild(currentView);
    }
    
    private void flipBack() {
		// These are the reverse of the animations used to open the hourly view; the flipper steps
		// back one child.
		flipperWeatherForecast.setInAnimation(AnimationHelper.inFromLeftAnimation());
		flipperWeatherForecast.setOutAnimation(AnimationHelper.outToRightAnimation());
    	flipperWeatherForecast.showPrevious();
    }
    
    /* 
     * 
     * Services delegates
     * These handle the redraw of the views when the data is available
     * 
     */
    
    //Nested class for the broadcast receiver (new location changed)
    public class LocationReceiver extends BroadcastReceiver {
    	/**
    	 * Handles WEATHER_LOCATION_CHANGED: it returns to the daily view, re-reads the featured
    	 * location, and refreshes only if the featured id actually changed.
    	 */
    	@Override
    	public void onReceive(Context contxt, Intent intent) {
    		showMainView(); // Show inside view then
    		
    		getFeaturedLocation();
    		
    		if (isLocationChanged) {
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					// For each data set: stale and online sends a server request unless one is
    					// pending; stale and offline draws the cache and shows a toast; fresh
    					// draws the cache.
    					if ((System.currentTimeMillis()-location.weatherDateUpdated.getTime()>=Constants.MILLIS_WEATHER)) {
			    			if (WebHelper.isOnline(context)) {
			        			// Load current weather from the server
			    				if (!isLoadingCurrentWeather) {
			    					loadCurrentWeather();
			    				}
			        		} else {
			        			loadCurrentWeatherFromProvider();
			        			
			        			UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
			        		}
			    		} else {
			    			loadCurrentWeatherFromProvider();
			    		}
			    		
		        		// Forecasts follow the same rules, checked separately, so the two data
		        		// sets can take different paths.
		        		if (System.currentTimeMillis()-location.forecastDateUpdated.getTime()>=Constants.MILLIS_WEATHER) {
		        			if (WebHelper.isOnline(context)) {
		        				// Load forecast from the server
		    					if (!isLoadingForecast) {
		    						loadForecast();
		    					}
		        			} else {
		        				loadForecastsFromProvider();
		        				
		        				UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
		        			}
		        		} else {
		        			loadForecastsFromProvider();
		        		}
    				}
    	    	}, 100);
    		}
    	}
    }
    
  //Nested class for the broadcast receiver (new current weather data received)
    public class CurrentWeatherReceiver extends BroadcastReceiver {
    	/**
    	 * Handles CURRENT_WEATHER_DATA. A missing id reads as 0, and replies for another location
    	 * leave the loading flag set.
    	 */
    	@Override
    	public void onReceive(Context contxt, Intent intent) {
    		LogHelper.d("PHWeather", "WeatherActivity -> intent received: " + intent.toURI());
    		
    		// The id is compared with the current location's, so replies for other locations are
    		// dropped.
    		long locationId = intent.getLongExtra("location_id", 0); 
    		
    		if (location!=null && locationId==location.id) {
	    		// Reset flag
    			isLoadingCurrentWeather = false;
	    		
	    		// Load current weather from the provider
	    		loadCurrentWeatherFromProvider();
    		}
    	}
    }
    
  //Nested class for the broadcast receiver (new forecast data received)
    public class ForecastReceiver extends BroadcastReceiver {
    	/**
    	 * Handles NEW_FORECASTS_DATA the same way as CurrentWeatherReceiver, but for forecasts.
    	 */
    	@Override
    	public void onReceive(Context contxt, Intent intent) {
    		LogHelper.d("PHWeather", "WeatherActivity -> intent received: " + intent.toURI());
    		
    		// A missing id reads as 0 here as well.
    		long locationId = intent.getLongExtra("location_id", 0);
    		
    		if (location!=null && locationId==location.id) {
	    		// Reset flag
    			isLoadingForecast = false;
	    		
	    		// Load forecast from the provider
	    		loadForecastsFromProvider();
    		}
    	}
    }
    
    //Nested class for the broadcast receiver (rain alert notification opened)
    public class RainAlertReceiver extends BroadcastReceiver {
    	/**
    	 * Handles WEATHER_RAIN_ALERT_OPENED. The location id comes from the "rain_alert" bundle,
    	 * and a missing bundle throws, which is caught and logged.
    	 */
    	@Override
    	public void onReceive(Context contxt, Intent intent) {
    		long locationId;
    		
    		try {
	    		Bundle bundleRainAlert = intent.getBundleExtra("rain_alert");
	    		locationId = bundleRainAlert.getLong("location_id");
	    		
	    		// If the alert is for a location other than the one shown, the featured location
	    		// is looked up again.
	    		if (location==null || locationId!=location.id) {
	    			// Location changed -> reload the featured location
	    			getFeaturedLocation();
	    		}
	    		
	    		// Continue updating views
	    		if (!isLoadingCurrentWeather) {
					// While a server load is pending the cache is not drawn, since the matching
					// receiver will redraw when the data arrives.
					loadCurrentWeatherFromProvider();
				}
	    		
	    		if (!isLoadingForecast) {
					loadForecastsFromProvider();
				}
	    		
	    		// Reset this intent
	    		intent.setAction(null);
	    		intent.removeExtra("rain_alert");
    		} catch (Exception ex) {
    			LogHelper.e("PHWeather", "Error in receiving rainAlet notification intent", ex);
    		}
    		
    		// The flag is set even when reading the intent failed, so the next onResume still
    		// returns to the daily view.
    		hasRainAlert = true;
    	}
    }
}
