/*
 * An IntentService that reads an int "operation" extra and then runs one of three jobs. It can run
 * the hourly scheduled check, refresh current conditions for one location, or refresh that
 * location's forecast. The location comes from the "location_id" extra or, failing that, the
 * featured location. Settings are copied into static fields by getPreferences before each job, and
 * later steps read those fields. Each download runs on its own thread under a lock on the class:
 * it parses the response, reloads and saves the location row, then broadcasts the location id. The
 * forecast path also replaces stored forecast rows and may post one rain alert notification per
 * intensity.
 */
package com.zenleza.android.phweather.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.Constants;
import com.zenleza.android.phweather.PHWeather;
import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.RainAlert;
import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.models.nmi.locationforecast.TimeType;
import com.zenleza.android.phweather.models.nmi.locationforecast.Weatherdata;
import com.zenleza.android.phweather.models.yahoo.YWeatherRss;
import com.zenleza.android.phweather.utils.DateTimeHelper;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UnitConverter;
import com.zenleza.android.phweather.utils.WeatherHelper;
import com.zenleza.android.phweather.utils.WebHelper;
import com.zenleza.android.phweather.utils.YahooWeatherHelper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class WeatherService extends IntentService {
	/**
	 * Returned from onBind so a bound client can reach this running instance through
	 * WeatherBinder.getService.
	 */
	private final IBinder binder = new WeatherBinder();
	
	/**
	 * When true, scheduleUpdates registers a 30-second inexact elapsed-time alarm instead of the
	 * hourly wall-clock one.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Static so the static scheduling code and the worker threads share it; it is filled lazily
	 * from the application context.
	 */
	private static Context context = null;
	/**
	 * Last opened settings file; refreshUpdates and processRainAlertNotification read it directly,
	 * so getPreferences must have run first.
	 */
	private static SharedPreferences preferences;
	
	/**
	 * Cached settings, rewritten on every getPreferences call; worker threads read these static
	 * fields while they run.
	 */
	private static boolean notificationEnabled;
	private static String unitPrecipitationPref;
	private static String ringtonePref;
	private static boolean vibrateEnabled;
	/**
	 * A number of hours: processRainAlertNotification scans forecasts from now up to this many
	 * hours ahead, and 0 shrinks the window to one forecast interval.
	 */
	private static int rainAlertTimePref;
	private static String timezonePref;
	/**
	 * Fetched anew each time showRainAlertNotification runs.
	 */
	private NotificationManager notificationManager;
	
    public WeatherService(){
		// The name is handed to IntentService for its worker thread.
		super("PHWeather Service");
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	// The refresh methods start their own threads and return at once, so those threads outlive
    	// this call.
    	if (context == null) {
    		context = this.getApplicationContext();
    	}
    	    	
    	// A missing extra reads as 0; a value matching no case is ignored.
    	int operation = intent.getIntExtra("operation", 0);
    	LogHelper.d("PHWeather", "operation: " + operation);
    	
    	switch(operation) {
    	case Constants.OPERATION_REFRESH_UPDATES:
    		refreshUpdates(processLocationFromIntent(intent));
    		break;
    	case Constants.OPERATION_REFRESH_LOCATION_CURRENT_WEATHER:
    		refreshLocationCurrentWeather(processLocationFromIntent(intent));
    		break;
    	case Constants.OPERATION_REFRESH_LOCATION_FORECAST:
    		refreshLocationForecast(processLocationFromIntent(intent));
    		break;
    	}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	private void getPreferences() {
		// Always resets the shared context to the application context before loading settings.
		context = this.getApplicationContext();
		getPreferences(context);
	}
	
	private static void getPreferences(Context _context) {
		// Defaults are assigned first so every field has a value even when no settings file is
		// returned.
		notificationEnabled = true;
		unitPrecipitationPref = "mm";
		ringtonePref = Constants.DEFAULT_RINGTONE;
		vibrateEnabled = true;
		rainAlertTimePref = Constants.DEFAULT_NOTIFICATION_RAIN_TIME;
		timezonePref = "auto";
		
		// Keys come from string resources, so renaming a key there changes which stored value is
		// read.
		preferences = _context.getSharedPreferences("PHWeatherSettings", Context.MODE_PRIVATE);
		if (preferences != null) {
			notificationEnabled = preferences.getBoolean(_context.getString(R.string.notification_key), true);
			unitPrecipitationPref = preferences.getString(_context.getString(R.string.precipitation_key), "mm");
			ringtonePref = preferences.getString(_context.getString(R.string.ringtone_key), Constants.DEFAULT_RINGTONE);
			vibrateEnabled = preferences.getBoolean(_context.getString(R.string.vibrate_key), true);
			rainAlertTimePref = preferences.getInt(_context.getString(R.string.rain_time_key), Constants.DEFAULT_NOTIFICATION_RAIN_TIME);
			timezonePref = preferences.getString(_context.getString(R.string.timezone_key), "auto");
		}
	}
	
	/**
	 * If intent extra does not have any location id information, load featured location
	 */
	private WeatherLocation processLocationFromIntent(Intent intent) {
		WeatherLocation location = null;
		
    	// Ids of 0 or below count as "no id" and skip the lookup.
    	long locationId = intent.getLongExtra("location_id", 0L);
		if (locationId > 0) {
			location = LocationsHelper.getLocationById(locationId, context);
		}
		if (location == null) {
			// Also reached when an id was given but no row matched it.
			location = LocationsHelper.getFeaturedLocation(context, location);
		}
		if (location != null)
			LogHelper.d("PHWeather", "location, id: " + location.id + ", local: " + location.address.getLocality());
		else
			LogHelper.d("PHWeather", "location is null");
		// May be null; each refresh method then only logs and does nothing.
		return location;
	}
	
	public static void scheduleUpdates(Context _context) {
    	// Starts or restarts the schedule rather than only cancelling it.
    	scheduleUpdates(_context, false);
    }
	
	public static void scheduleUpdates(Context _context, boolean stopOnly) {
    	try {
    		getPreferences(_context);
    		
        	Intent intent = new Intent(_context, WeatherService.class);
        	intent.putExtra("operation", Constants.OPERATION_REFRESH_UPDATES);
    		// Request code 0 and the same intent make this PendingIntent match any earlier one, so
    		// cancel removes the previous alarm before a new one is set.
    		PendingIntent pending = PendingIntent.getService(_context, 0, intent, 0);
    		AlarmManager alarm = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
    		
    		alarm.cancel(pending);
    		// With stopOnly true the method ends after cancelling, which turns scheduled refreshes
    		// off.
    		if (!stopOnly) {
    			Calendar c = new GregorianCalendar();
    			// First trigger is the top of the next hour: at 14:37 the hour becomes 15, then
    			// minutes, seconds and milliseconds are zeroed, giving 15:00:00.000.
    			c.add(Calendar.HOUR_OF_DAY, 1);
    			c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
    			if (DEBUG) {
    				alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
        					SystemClock.elapsedRealtime(), 30 * 1000, pending); // every 30 seconds for debugging
    			} else {
    				// RTC_WAKEUP wakes the device, and each firing delivers
    				// OPERATION_REFRESH_UPDATES back to onHandleIntent.
    				alarm.setRepeating(AlarmManager.RTC_WAKEUP,
        					c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pending);
    			}
    		}
    	} catch (Exception ex) {
    		// Any failure is only logged, so the earlier alarm may already have been cancelled
    		// with no new one set.
    		LogHelper.e("PHWeather", "Error in scheduleUpdates", ex);
    	}
    }
    
	/**
	 * Requests weather updates provided the current hour (HH) is in the
	 * refresh schedule preference
	 */
	private void refreshUpdates(WeatherLocation location) {
		// Must precede the preferences read below, which depends on the field this call fills.
		getPreferences();

		// The default empty schedule matches no hour, so nothing refreshes until a schedule is
		// saved.
		String refreshSchedulePref = preferences.getString(getString(R.string.refresh_schedule_key), "");
		Calendar c = new GregorianCalendar();
        DecimalFormat decimalFormat = new DecimalFormat("00");
        // Hour formatted with two digits, e.g. 9 becomes "09", to match how hours appear in the
        // schedule string.
        String formattedHour = decimalFormat.format(c.get(Calendar.HOUR_OF_DAY));
        
        LogHelper.d("PHWeather", "formattedHour: " + formattedHour);
        // A plain substring test: hour 14 refreshes whenever "14" occurs anywhere in the schedule
        // text; disabling notifications also stops scheduled refreshes.
        if (notificationEnabled && refreshSchedulePref.indexOf(formattedHour) >= 0) {
        	refreshLocationCurrentWeather(location);
        	refreshLocationForecast(location);
        }
	}
	
	/**
	 * Per-instance results of the latest download; each locked run clears its field before
	 * downloading.
	 */
	private YWeatherRss currentWeatherData;
	private Weatherdata forecastData;
	
	private void refreshLocationCurrentWeather(WeatherLocation location) {
		if (context == null) {
    		context = this.getApplicationContext();
    	}
		// Reloads settings so the thread started below sees current values.
		getPreferences();
		
		if (location != null) {
			refreshCurrentWeather(location);
		} else {
			LogHelper.d("PHWeather", "location is null.");
		}
	}
	
	private void refreshCurrentWeather(final WeatherLocation location) {
		if (context == null) {
    		context = this.getApplicationContext();
    	}
		
		// Runs off the IntentService thread on a thread named refresh_current_weather; results
		// reach listeners only through the broadcast at the end.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One refresh at a time, as each one rewrites the whole location row.
				synchronized (WeatherService.class) {
				// Set when weather or timezone data changed; the row is saved only when it is
				// true.
				boolean hasChanges =false;
				// Only this run's download may be saved to this location.
				currentWeatherData = null;
				
				// When offline nothing is downloaded, nothing is saved and no broadcast is sent.
				if (!WebHelper.isOnline(context)) {
					LogHelper.d("PHWeather", "No internet connection!");
				} else {
					// The WOEID is looked up on first use; it reaches storage only through the
					// save below.
					if (location.woeid < 1) {
						location.woeid = LocationsHelper.getWOEID(location);
						LogHelper.d("PHWeather", "WOEID: " + location.woeid);
					}
					
					LogHelper.d("PHWeather", "Downloading current weather.");
					// u=c asks for Celsius; Fahrenheit and miles per hour are derived locally from
					// the metric values.
					String weatherUrl = "http://weather.yahooapis.com/forecastrss?w={WOEID}&u=c"
						.replace("{WOEID}", String.valueOf(location.woeid));
					LogHelper.d("PHWeather", "Current Weather Url: " + weatherUrl);
					
					CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(weatherUrl, false);
					// Any other status leaves currentWeatherData null, but the timezone step below
					// still runs.
					if (responseData.getStatusCode() == 200) {
						LogHelper.i("PHWeather", "Current weather data has been successfully downloaded. Parsing...");
						currentWeatherData = YahooWeatherHelper.getYWeatherRss(new ByteArrayInputStream(responseData.getResponseBody()),
								1);
						LogHelper.d("PHWeather", "Current weather data has been parsed");
						
					}
					
					// save weather conditions
					WeatherLocation latestLocation = LocationsHelper.getLocationById(location.id, context);
					// The location is re-read from storage so values saved by the other refresh,
					// such as forecastDateUpdated, are kept rather than overwritten by the
					// intent's copy.
					if (currentWeatherData != null) {
						try {
							latestLocation.weatherSymbol = currentWeatherData.channel.conditionText;
							latestLocation.weatherSymbolNumber = currentWeatherData.channel.conditionCode;
							
							latestLocation.weatherTemperatureC = currentWeatherData.channel.temperatureC;
							latestLocation.weatherTemperatureF = UnitConverter.convertCelciusToFahrenheit(currentWeatherData.channel.temperatureC);
							
							latestLocation.weatherWindSpeedKph = currentWeatherData.channel.windSpeedKph;
							latestLocation.weatherWindSpeedMph = UnitConverter.convertKphToMph(currentWeatherData.channel.windSpeedKph);
							latestLocation.weatherWindDirectionDegrees = currentWeatherData.channel.windDirectionDegrees;
							
							latestLocation.weatherHumidityPercent = currentWeatherData.channel.humidityPercent;
							latestLocation.weatherPressureHpa = currentWeatherData.channel.pressureMb;
							
							latestLocation.weatherSunRise = currentWeatherData.channel.sunRise;
							latestLocation.weatherSunSet = currentWeatherData.channel.sunSet;
							
							latestLocation.dateUpdated = new Date();
							latestLocation.weatherDateUpdated = new Date();
							// Blank condition text forces symbol number 44, and blank sunrise or
							// sunset becomes "-", so the saved row never holds empty text for
							// these.
							if (latestLocation.weatherSymbol == null || latestLocation.weatherSymbol.trim().length() == 0)
								latestLocation.weatherSymbolNumber = 44;
							if (latestLocation.weatherSunRise == null || latestLocation.weatherSunRise.trim().length() == 0)
								latestLocation.weatherSunRise = "-";
							if (latestLocation.weatherSunSet == null || latestLocation.weatherSunSet.trim().length() == 0)
								latestLocation.weatherSunSet = "-";
							LogHelper.d("PHWeather", "WeatherService.refreshCurrentWeather -> latestLocation.weatherDateUpdated: " + latestLocation.weatherDateUpdated.toString());
							LogHelper.d("PHWeather", "WeatherService.refreshCurrentWeather -> latestLocation.forecastDateUpdated: " + latestLocation.forecastDateUpdated.toString());
							// Set last inside the try: if any step above throws, it stays false,
							// yet the partly filled row is still saved when the timezone lookup
							// below succeeds.
							hasChanges = true;
						} catch (Exception ex) {
							LogHelper.e("PHWeather", "Error in processing current weather data", ex);
						}
					}
					
					LogHelper.d("PHWeather", "Current timezoneId: " + latestLocation.timezoneId);
					// The timezone is fetched only while the stored id is blank, so each location
					// needs one successful lookup.
					if (latestLocation.timezoneId == null || latestLocation.timezoneId.trim().length() == 0) {
						String timeZoneUrl = "http://api.geonames.org/timezoneJSON?lat={LAT}&lng={LON}&username=YOUR_GEONAMES_USERNAME"
							.replace("{LAT}", String.valueOf(location.address.getLatitude()))
							.replace("{LON}", String.valueOf(location.address.getLongitude())); 
						LogHelper.d("PHWeather", "Getting timezone id url: " + timeZoneUrl);
						
						responseData = WebHelper.requestWebData(timeZoneUrl, true);
						if (responseData.getStatusCode() == 200) {
							LogHelper.d("PHWeather", "Timezone data has been loaded.");
							try {
								// Reads the "timezoneId" field from the JSON body; a missing field
								// or bad JSON throws and is logged, leaving the id blank for the
								// next run.
								latestLocation.timezoneId = new JSONObject(new String(responseData.getResponseBody())).get("timezoneId").toString();
								hasChanges = true;
								LogHelper.d("PHWeather", "timezoneId: " + latestLocation.timezoneId);
							} catch (Exception ex) {
								LogHelper.e("PHWeather", "Error in processing location timezone", ex);
							}
						}
					}
					
					// save changes
					if (hasChanges) {
						try {
							// Copies the WOEID found above onto the reloaded row, which otherwise
							// holds the stored value.
							latestLocation.woeid = location.woeid;
							LocationsHelper.saveLocation(latestLocation, context);
							LogHelper.d("PHWeather", "Current weather data has been saved.");
						} catch (Exception ex) {
							LogHelper.e("PHWeather", "Error in saving latest location weather data", ex);
						}
					}
					
					// Sent whenever the device was online, whether or not anything was saved.
					Intent intent = new Intent(Constants.CURRENT_WEATHER_DATA);
		            intent.putExtra("location_id", location.id);	            
					LogHelper.d("PHWeather", "Broadcast current weather intent: " + intent.toURI());
					sendBroadcast(intent);
				}
				}
			}
		}, "refresh_current_weather").start();
	}
	
	private void refreshLocationForecast(WeatherLocation location) {
		if (context == null) {
    		context = this.getApplicationContext();
    	}
		// Reloads settings, including notificationEnabled, which the thread below checks before
		// alerting.
		getPreferences();
		
		if (location != null) {
			refreshForecast(location);
		} else {
			LogHelper.d("PHWeather", "location is null.");
		}
	}
	
	private void refreshForecast(final WeatherLocation location) {
		if (context == null) {
    		context = this.getApplicationContext();
    	}
		
		// Thread named refresh_forecast; it shares the class lock with the current-weather thread,
		// so the two refreshes never overlap.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (WeatherService.class) {
				// Only this run's download may be stored for this location.
				forecastData = null;
				if (!WebHelper.isOnline(context)) {
					LogHelper.d("PHWeather", "No internet connection!");
				} else {
					LogHelper.d("PHWeather", "Downloading forecast data");
					// The forecast is requested by latitude and longitude rather than by WOEID.
					String weatherUrl = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat={LAT};lon={LON}"
						.replace("{LAT}", String.valueOf(location.address.getLatitude()))
						.replace("{LON}", String.valueOf(location.address.getLongitude()));
					LogHelper.d("PHWeather", "forecastUrl: " + weatherUrl);
					
					CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(weatherUrl, false);
					if (responseData.getStatusCode() == 200) {
						LogHelper.d("PHWeather", "Forecast data has been successfully downloaded. Parsing...");
						forecastData = WeatherHelper.getWeatherData(new ByteArrayInputStream(responseData.getResponseBody()));
					}
					
					// Null after a non-200 status or when parsing returns null; stored forecasts
					// are then left as they were.
					if (forecastData != null) {
						LogHelper.d("PHWeather", "Forecast data has been parsed");
						
						// update to data base
						WeatherLocation latestLocation = LocationsHelper.getLocationById(location.id, context);
						// Only the forecast timestamp changes on the row, and it is saved before
						// forecast rows are replaced.
						latestLocation.forecastDateUpdated = new Date();
						LogHelper.d("PHWeather", "WeatherService.refreshForecast -> latestLocation.weatherDateUpdated: " + latestLocation.weatherDateUpdated.toString());
						LogHelper.d("PHWeather", "WeatherService.refreshForecast -> latestLocation.forecastDateUpdated: " + latestLocation.forecastDateUpdated.toString());
						LocationsHelper.saveLocation(latestLocation, context);

						// Only the first product's time list is stored.
						addNewForecasts(latestLocation, forecastData.productList.get(0).timeList);
					} else {
						LogHelper.d("PHWeather", "Forecast data is null");
					}
					
					// Sent whether or not parsing succeeded, as long as the device was online.
					Intent intent = new Intent(Constants.NEW_FORECASTS_DATA);
		            intent.putExtra("location_id", location.id);	            
					LogHelper.d("PHWeather", "Broadcast forecast intent: " + intent.toURI());
					sendBroadcast(intent);
					
					LogHelper.d("PHWeather", "notificationEnabled: " + notificationEnabled + ", isFeatured: " + location.isFeatured);
					// Alerts need fresh data, notifications on and the featured location; the
					// check uses the intent's copy of isFeatured.
					if (forecastData != null && notificationEnabled && location.isFeatured) {
						processRainAlertNotification(location);
					}
				}
				}
			}
		}, "refresh_forecast").start();
	}
	
	private void addNewForecasts(final WeatherLocation location, List<TimeType> forecastItems) {
		// Needs a location with a non-zero id and a non-empty list; otherwise nothing is deleted
		// or added.
		context = this.getApplicationContext();
		if (location != null && location.id != 0 && 
				forecastItems != null && forecastItems.size() > 0) {
			// delete old forecasts of this location
			long nowTime = System.currentTimeMillis(); // now
			ForecastsHelper.cleanUpLocationForecast(location, context);
			// Both clean-ups run before any insert, so the location briefly has no stored
			// forecasts.
			ForecastsHelper.cleanUpLocationForecast(location, context, nowTime, -1L); // delete past forecasts
			
			// time one week from now
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(nowTime);
			c.add(Calendar.DATE, 7);
			long offsetMillis = c.getTimeInMillis();
			
			//  new/latest forecasts of this location
			for (TimeType timeForecast : forecastItems) {
				// won't add forecasts later than 1 week 
				if (timeForecast.from.getTime() == timeForecast.to.getTime() &&
						timeForecast.to.getTime() > offsetMillis) { 
					LogHelper.d("PHWeather", "offset forecast time: " + timeForecast.to.toString());
					break;
				}
				
				WeatherForecast forecast = ForecastsHelper.convertFromTimeType(timeForecast);
				// Ties the converted row to the stored location's id.
				forecast.location.id = location.id;
				ForecastsHelper.addForecast(forecast, context, nowTime);
			}
		}
	}
	
	// Rain Alert section
	
	private void processRainAlertNotification(WeatherLocation location) {
		// The alert window starts now and reads its length from rainAlertTimePref, so
		// getPreferences must have run.
		long timeNow = System.currentTimeMillis();
		long timeStart = timeNow;
		long timeEnd = timeStart + rainAlertTimePref * 60 * 60 * 1000; 
		// Fallback used when no stored interval row is found.
		long intervalMillis = 3 * 60 * 60 * 1000; // 3 hrs interval default
		
		TimeZone timezone = DateTimeHelper.getTimeZone(timezonePref, location.timezoneId);
		
		// detect the interval in between forecasts
		String selection = "precipitation_mm IS NOT NULL AND date_from != date_to";
		// LIMIT 1 rides inside the sort clause, so the query returns the earliest-ending interval
		// row with precipitation; its length becomes the interval, e.g. 3600000 ms for hourly
		// rows.
		String sortOrder = "date_to, _id LIMIT 1";
		List<WeatherForecast> forecastList = 
			ForecastsHelper.loadLocationForecastFromProvider(location, context, selection, sortOrder);
		if (forecastList != null && forecastList.size() > 0) {
			WeatherForecast forecastCheck = forecastList.get(0);
			intervalMillis = forecastCheck.dateTo.getTime() - forecastCheck.dateFrom.getTime();
		}
		LogHelper.d("PHWeather", "hoursIntervalMillis: " + intervalMillis);
		if (timeEnd == timeStart) {
			// A zero-hour setting makes the window exactly one interval long.
			timeEnd = timeStart + intervalMillis;
		}
		// Ending one second early keeps out a forecast starting exactly at the window end: with 3
		// hours from 12:00, the last start allowed is 14:59:59.
		timeEnd -= 1000;
		
		// Keeps point-in-time rows and rows whose span equals the detected interval, each starting
		// inside the window; the numbers are written straight into the SQL text.
		selection = "(date_from = date_to OR (date_to - date_from) = " + intervalMillis + ")";
		selection += " AND " + timeStart + " <= date_from AND date_from <= " + timeEnd;
		
		forecastList = ForecastsHelper.loadLocationForecastFromProvider(location, context, selection);
		if (forecastList != null) {
			boolean notifyLight = false;
			boolean notifyModerate = false;
			boolean notifyHeavy = false;
			boolean notifyIntense = false;
			boolean notifyTorrential = false;
			
			boolean hasRainAlertLight = false;
			boolean hasRainAlertModerate = false;
			boolean hasRainAlertHeavy = false;
			boolean hasRainAlertIntense = false;
			boolean hasRainAlertTorrential = false;
			
			int totalForecasts = forecastList.size();
			List<RainAlert> rainAlertList = new ArrayList<RainAlert>();

			// Interval in hours, e.g. 10800000 ms becomes 3.0; it turns precipitation totals into
			// hourly rates.
			double hoursInterval = intervalMillis / 60.0 / 60.0 / 1000;
			
	    	// get forecasts set for rain alert notification preference
	    	String rainAlertPref = preferences.getString(getString(R.string.rain_alert_key), "1xxx2xxx3xxx4xxx5");
			String[] rainAlertSettings = rainAlertPref.split("xxx");
			for (String rainAlertVal : rainAlertSettings) {
				if (rainAlertVal.equals("1")) {
					notifyLight = true;
				} else if (rainAlertVal.equals("2")) {
					notifyModerate = true;
				} else if (rainAlertVal.equals("3")) {
					notifyHeavy = true;
				} else if (rainAlertVal.equals("4")) {
					notifyIntense = true;
				} else if (rainAlertVal.equals("5")) {
					notifyTorrential = true;
				}
			}
			
			// Only point-in-time rows can raise alerts; interval rows just lend them precipitation
			// and symbol values.
			for (int i = 0; i < totalForecasts; i++) {
				WeatherForecast forecast = forecastList.get(i);
				if (forecast.dateFrom.getTime() == forecast.dateTo.getTime()) { // point in time
					// try to find if precipiatation value is bound to the next forecast item
					WeatherForecast forecastWithPrecipationAndSymbol = null;
					// Only rows after i are searched, so the matching interval row, one starting
					// at the same moment, must come later in the list.
					for (int j = i + 1; j < totalForecasts; j++) {
						if (forecastList.get(j).dateFrom.getTime() == forecast.dateFrom.getTime() &&
								forecastList.get(j).dateFrom.getTime() != forecastList.get(j).dateTo.getTime()) { // interval
							forecastWithPrecipationAndSymbol = forecastList.get(j);
							break;
						}
					}
					if (forecastWithPrecipationAndSymbol != null) {
						forecast.precipitationMm = forecastWithPrecipationAndSymbol.precipitationMm;
						forecast.precipitationIn = forecastWithPrecipationAndSymbol.precipitationIn;
						forecast.symbol = forecastWithPrecipationAndSymbol.symbol;
						forecast.symbolNumber = forecastWithPrecipationAndSymbol.symbolNumber;
					}
					
					// Hourly rate, e.g. 6 mm over a 3-hour interval gives 2.00, rounded half-even
					// to two decimals before the threshold tests.
					double precipitation = forecast.precipitationMm / hoursInterval;
					precipitation = new BigDecimal(precipitation).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
					LogHelper.d("PHWeather", "forecast prep: " + forecast.precipitationMm
								+ "; calculated prep: " + precipitation);
					
					RainAlert rainAlert = null;
					// Each intensity alerts at most once, for the earliest qualifying forecast; if
					// a rate fits two enabled ranges, both flags are set but only the later alert
					// object is kept.
					if (notifyLight && !hasRainAlertLight && Constants.RAIN_LIGHT_MIN <= precipitation && precipitation <= Constants.RAIN_LIGHT_MAX) {
						hasRainAlertLight = true;
						rainAlert = new RainAlert();
						rainAlert.intensity = RainAlert.Intensity.LIGHT;
						LogHelper.d("PHWeather", "Light Rain (" + precipitation + " on "
								+ forecastList.get(i).dateFrom.toString());
					}
					if (notifyModerate && !hasRainAlertModerate && Constants.RAIN_MODERATE_MIN <= precipitation && precipitation <= Constants.RAIN_MODERATE_MAX) {
						hasRainAlertModerate = true;
						rainAlert = new RainAlert();
						rainAlert.intensity = RainAlert.Intensity.MODERATE;
						LogHelper.d("PHWeather", "Moderate Rain (" + precipitation + " on "
								+ forecastList.get(i).dateFrom.toString());
					}
					if (notifyHeavy && !hasRainAlertHeavy && Constants.RAIN_HEAVY_MIN <= precipitation && precipitation <= Constants.RAIN_HEAVY_MAX) {
						hasRainAlertHeavy = true;
						rainAlert = new RainAlert();
						rainAlert.intensity = RainAlert.Intensity.HEAVY;
						LogHelper.d("PHWeather", "Heavy Rain (" + precipitation + " on "
								+ forecastList.get(i).dateFrom.toString());
					}
					if (notifyIntense && !hasRainAlertIntense && Constants.RAIN_INTENSE_MIN <= precipitation && precipitation <= Constants.RAIN_INTENSE_MAX) {
						hasRainAlertIntense = true;
						rainAlert = new RainAlert();
						rainAlert.intensity = RainAlert.Intensity.INTENSE;
						LogHelper.d("PHWeather", "Intense Rain (" + precipitation + " on "
								+ forecastList.get(i).dateFrom.toString());
					}
					// Torrential has no upper bound, so any rate at or above its minimum
					// qualifies.
					if (notifyTorrential && !hasRainAlertTorrential && Constants.RAIN_TORRENTIAL_MIN <= precipitation) {
						hasRainAlertTorrential = true;
						rainAlert = new RainAlert();
						rainAlert.intensity = RainAlert.Intensity.TORRENTIAL;
						LogHelper.d("PHWeather", "Torrential Rain (" + precipitation + " on "
								+ forecastList.get(i).dateFrom.toString());
					}
					
					if (rainAlert != null) {
						rainAlert.location = location;
						rainAlert.forecast = forecast;
						rainAlertList.add(rainAlert);
					}
					
					// stop once every intensity has an alert
					if ((hasRainAlertLight && hasRainAlertModerate && hasRainAlertHeavy 
							&& hasRainAlertIntense && hasRainAlertTorrential)) {
						break;
					}
				}
			}
			
			if (rainAlertList.size() > 0)
				showRainAlertNotification(rainAlertList, (int) hoursInterval, timezone);
		}
	}
	
	private void showRainAlertNotification(List<RainAlert> rainAlertList,
			int hoursInterval, TimeZone timezone) {
    	// Builds one notification per alert, each with a custom layout, and posts it under its
    	// intensity number, so a later alert of the same intensity replaces the earlier one.
    	String packageName = getPackageName();
    	Resources resources = getResources();
		DecimalFormat dfPrecip = new DecimalFormat("###0.00");
		DecimalFormat dfHumidity = new DecimalFormat("###0");
		DateFormat fDateTime = new SimpleDateFormat("MMMM dd, yyyy");
        DateFormat fTime = new SimpleDateFormat("hh:mm a");
		String notificationRainAlertString = context.getString(R.string.notification_rain_alert);
		
        // Dates and times are printed in the chosen time zone.
        fDateTime.setTimeZone(timezone);
        fTime.setTimeZone(timezone);

    	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	for (RainAlert rainAlert : rainAlertList) {
    		RemoteViews contentView = new RemoteViews(packageName, R.layout.rain_alert_notification);
    		
    		// set custom view layout for notification
    		int weatherIconResId = R.drawable.nmi_blank;
    		String alertTitle = rainAlert.getIntensityString();
    		try {
    			String weatherIconName = "nmi_" + rainAlert.forecast.symbolNumber;
    			// The day or night suffix uses getHours in the device's default zone, e.g. symbol
    			// 9 at 14:00 gives "nmi_9d".
    			if (5 <= rainAlert.forecast.dateFrom.getHours() && rainAlert.forecast.dateFrom.getHours() <= 17)
    				weatherIconName += "d"; // day
    			else
    				weatherIconName += "n"; // night
    			
                // Looked up under Constants.PACKAGE_NAME; when no drawable has that name,
                // getIdentifier returns 0.
                weatherIconResId = resources.getIdentifier(weatherIconName, "drawable", Constants.PACKAGE_NAME);
    		} catch (Exception ex) {
    			LogHelper.e("PHWeather", "Error in processing rain alert icon", ex);
			}
    		contentView.setImageViewResource(R.id.ivRainAlertIcon, weatherIconResId);
    		contentView.setTextViewText(R.id.tvRainAlertLocation, rainAlert.location.address.getLocality()
    			+ ", " + rainAlert.location.address.getCountryName());
			contentView.setTextViewText(R.id.tvRainAlertSymbol, alertTitle + " " + notificationRainAlertString);
			
			Calendar c = new GregorianCalendar();
			c.setTime((Date) rainAlert.forecast.dateFrom.clone());
			// End time is the start plus the truncated interval, e.g. a 14:00 start with 3 hours
			// shows "02:00 pm - 05:00 pm".
			c.add(Calendar.HOUR, hoursInterval);
			contentView.setTextViewText(R.id.tvRainAlertDateTime, fDateTime.format(rainAlert.forecast.dateFrom) + " "
					+ fTime.format(rainAlert.forecast.dateFrom).toLowerCase() + "  - "
					+ fTime.format(c.getTime()).toLowerCase());
			
			contentView.setTextViewText(R.id.tvRainAlertHumidity, "H: " 
					+ dfHumidity.format(rainAlert.forecast.humidityPercent) + "%");
			// Only the exact value "in" selects inches; any other unit shows millimetres.
			if (unitPrecipitationPref.equals("in")) {
				contentView.setTextViewText(R.id.tvRainAlertPrecipitation, 
					dfPrecip.format(rainAlert.forecast.precipitationIn) + "in");
			} else {
				contentView.setTextViewText(R.id.tvRainAlertPrecipitation, 
					dfPrecip.format(rainAlert.forecast.precipitationMm) + "mm");
			}
			
			// create the pending intent that launches the activity
			Intent startActivityIntent = new Intent(this, PHWeather.class);
			startActivityIntent.setAction(Constants.WEATHER_RAIN_ALERT_NOTIFIED);
			// The activity receives the location id and forecast start inside the "rain_alert"
			// bundle extra.
			Bundle bundle = new Bundle();
			bundle.putLong("location_id", rainAlert.location.id);
			bundle.putLong("forecast_date_from", rainAlert.forecast.dateFrom.getTime());
			startActivityIntent.putExtra("rain_alert", bundle);
			
			// Using the intensity number as request code keeps a separate PendingIntent per
			// intensity, and FLAG_UPDATE_CURRENT refreshes its extras.
			PendingIntent launchIntent = PendingIntent.getActivity(context, rainAlert.getIntensityNumber(), startActivityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification rainAlertNotification = new Notification(R.drawable.icon, 
					alertTitle + " " + notificationRainAlertString + "!",
					System.currentTimeMillis());

			// set fields
			rainAlertNotification.contentIntent = launchIntent;
			rainAlertNotification.contentView = contentView;
			rainAlertNotification.flags = Notification.FLAG_AUTO_CANCEL; // dismiss when clicked
			try {
				// The stored setting is used as a URI for the notification sound.
				Uri ringURI = Uri.parse(ringtonePref);
				rainAlertNotification.sound = ringURI;
			} catch (Exception ex) {
				LogHelper.e("PHWeather", "Error in setting notifcation ringtone: " + ringtonePref, ex);
			}
			
			if (vibrateEnabled) {
				try {
					// vibration length grows exponentially with precipitation
					double vibrateLength = 100 * Math.exp(0.53 * rainAlert.forecast.precipitationMm);
					long[] vibrate = new long[] {100, 100, (long) vibrateLength };
					rainAlertNotification.vibrate = vibrate;
				} catch (Exception ex) {
					LogHelper.e("PHWeather", "Error in setting notifcation vibrate", ex);
				}
			}
			
			// Same id per intensity, so a repeat alert replaces the visible one instead of adding
			// another.
			notificationManager.notify(rainAlert.getIntensityNumber(), rainAlertNotification);

			LogHelper.d("PHWeather", "Notify Rain Alert: " + alertTitle);
    	}
	}
	
    /**
     * Returned by onBind; getService hands back the enclosing service instance.
     */
    public class WeatherBinder extends Binder{
		public WeatherService getService(){
			return WeatherService.this;
		}
	}

}
