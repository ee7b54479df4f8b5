/*
 * Holds the app's shared settings as static fields: feed and service URL templates, cache
 * lifetimes in milliseconds, rain-intensity codes with their numeric bands, message, menu, dialog,
 * tab and operation ids, and default preference values. Many URL templates carry brace
 * placeholders such as {WOEID}, {LAT}, {LON}, {USERNAME} and {code}, which callers must replace
 * before making a request. Broadcast action names are built from PACKAGE_NAME, so they follow this
 * class's package. Several id groups reuse the same small integers, so a value only has meaning
 * within its own group.
 */
package com.zenleza.android.phweather;

import android.provider.Settings;

/**
 * Abstract with a protected constructor, so it cannot be instantiated directly; callers read its
 * static fields, and a subclass would inherit them.
 */
public abstract class Constants {

	protected Constants() {}

	/**
	 * Derived from this class's own name by stripping ".Constants", giving
	 * "com.zenleza.android.phweather". Moving or renaming this class changes the prefix of
	 * every action string built from it below.
	 */
	public static final String PACKAGE_NAME = Constants.class.getName().replace(
			".Constants", "");
	/**
	 * SDCARD_TOP_DIR and SETTINGS_NAME are built from TAG, so changing it also changes both, e.g.
	 * the settings name is "PHWeatherSettings".
	 */
	public static final String TAG = "PHWeather";
	public static final String SDCARD_TOP_DIR = Constants.TAG;
	public static final String SETTINGS_NAME = Constants.TAG + "Settings";

	// numerical ctx dimensions
	public static final int CONTEXT_TEST = 100;

	// max dimensions
	public static final int MAX_WEATHER_DAYS = 7;
	public static final int MAX_WEATHER_HOURS = 8;
	/**
	 * Evaluates to 168, which is 24 per day over 7 days.
	 */
	public static final int MAX_SATELLITE_IMAGES = 24 * 7;

	// weather definitions
	public static final int WEATHER_MIN_HOUR = 8;
	/**
	 * Hour-of-day values 8, 11 and 14; the middle one is exactly (8 + 14) / 2.
	 */
	public static final int WEATHER_AVE_HOUR = 11;
	public static final int WEATHER_MAX_HOUR = 14;

	// feeds
	public static final String PAGASA_IMAGES_FEED = "https://picasaweb.google.com/data/feed/base/user/100000000000000000000/albumid/5870644786042699041?alt=atom&kind=photo&authkey=YOUR_AUTH_KEY&hl=en_US";
	public static final String WISC_IMAGES_FEED = "https://picasaweb.google.com/data/feed/base/user/100000000000000000000/albumid/5695165581748193153?alt=atom&kind=photo&authkey=YOUR_AUTH_KEY&hl=en_US";
	/**
	 * Joins the values of multi-select preferences into one string; DEFAULT_RAIN_ALERT_INTENSITY
	 * is built with it, so changing it changes that stored default too.
	 */
	public static final String LIST_MULTI_SEPARATOR = "xxx";
	public static final String NOAA_IMAGES_FEED = "https://picasaweb.google.com/data/feed/base/user/100000000000000000000/albumid/5695563430782785297?alt=atom&kind=photo&authkey=YOUR_AUTH_KEY&hl=en_US";
	public static final String NOAA_RAINBOW_IMAGES_FEED = "https://picasaweb.google.com/data/feed/base/user/100000000000000000000/albumid/5708975053524709569?alt=atom&kind=photo&authkey=YOUR_AUTH_KEY&hl=en_US";
	public static final String KOCHI_IMAGES_FEED = "https://picasaweb.google.com/data/feed/base/user/100000000000000000000/albumid/5642197079847788129?alt=atom&kind=photo&authkey=YOUR_AUTH_KEY&hl=en_US";
	/**
	 * Namespace URIs are matched as exact strings against the fetched XML, so even a trailing
	 * slash must stay as it is.
	 */
	public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
	public static final String OPEN_SEARCH_NAMESPACE = "http://a9.com/-/spec/opensearchrss/1.0/";
	public static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

	// notifications
	public static final int WELCOME = 1;
	public static final int NOTIFY_RAIN_ALERT = 1;
	/**
	 * Unlike most fields here, this is computed when the class initializes rather than inlined as
	 * a compile-time constant; it is stored as a String so it can sit with other string
	 * preferences.
	 */
	public static final String DEFAULT_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI
			.toString();

	// time in milliseconds
	public static final long MILLIS_WEATHER = 45 * 60 * 1000;

	/**
	 * 3 * 3600 * 1000 = 10,800,000 ms, three hours.
	 */
	public static final long NEWS_PAGASA_MAX_MILLIS = 3 * 3600 * 1000;

	/**
	 * 1 * 3600 * 1000 = 3,600,000 ms, one hour.
	 */
	public static final long NEWS_PAGASA_TWITTER_MAX_MILLIS = 1 * 3600 * 1000;

	public static final long NEWS_STORIES_MAX_MILLIS = 3 * 3600 * 1000;
	public static final long CYCLONE_PAGASA_MAX_MILLIS = 3 * 3600 * 1000;
	public static final long SATELLITE_MAX_MILLIS = 1 * 3600 * 1000; // 1hr
	
	public static final long CYCLONE_JTWC_ACTIVE_MAX_MILLIS = 1 * 3600 * 1000; // 1hr

	public static final String WEATHER_CURRENT_API_URL = "http://weather.yahooapis.com/forecastrss?w={WOEID}&u=c";

	/**
	 * Gives "com.zenleza.android.phweather.current_weather_data". Because PACKAGE_NAME is computed
	 * at run time, these action strings are not compile-time constants and cannot appear as switch
	 * case labels.
	 */
	public static final String CURRENT_WEATHER_DATA = PACKAGE_NAME
			+ ".current_weather_data";
	public static final String NEW_FORECASTS_DATA = PACKAGE_NAME
			+ ".new_forecasts_data";
	public static final String WEATHER_LOCATION_CHANGED = PACKAGE_NAME
			+ ".weather_location_changed";
	public static final String WEATHER_RAIN_ALERT_NOTIFIED = PACKAGE_NAME
			+ ".rain_alert_notify";
	public static final String WEATHER_RAIN_ALERT_OPENED = PACKAGE_NAME
			+ ".rain_alert_open";

	/**
	 * Intent extra keys carry no package prefix; the sender and the receiver must both use these
	 * same constants.
	 */
	public static final String INTENT_KEY_SHOW_NOTIFICATION = "show_notification";
	public static final String INTENT_KEY_RAIN_ALERT = "rain_alert";
	public static final String INTENT_KEY_LOCATION_ID = "location_id";
	public static final String INTENT_KEY_LATITUDE = "latitude";
	public static final String INTENT_KEY_LONGITUDE = "longitude";
	public static final String INTENT_KEY_FORECAST_DATE_FROM = "forecast_date_from";
	public static final String INTENT_KEY_OPERATION = "operation";

	public static final String NEWS_STORIES_URL = "https://news.google.com/news/feeds?pz=1&ned=us&hl=en&q=philippine%20weather,philippine%20cyclone,pagasa&scoring=d&output=rss&num=30";
	public static final String NEWS_PAGASA_URL = "http://www.pagasa.dost.gov.ph/index.php/general-weather/daily-weather-forecast";
	public static final String NEWS_PAGASA_TWITTER_URL = "https://www.facebook.com/feeds/page.php?format=rss20&id=302746419835274";
	public static final String NEWS_PAGASA_TWITTER_USERNAME = "dost_pagasa";
	/**
	 * {USERNAME} must be replaced before the URL is fetched.
	 */
	public static final String TWITTER_FEED_URL_SEARCH = "http://search.twitter.com/search.rss?q=from%3A{USERNAME}&rpp=50";
	public static final String CYCLONE_PAGASA_URL = "https://web.pagasa.dost.gov.ph/index.php/tropical-cyclones/weather-bulletin-2";
	public static final String CYCLONE_JTWC_ACTIVE_ROOT_URL = "http://dl.dropbox.com/u/1000000/phweather/jwtc/active/";
	public static final String CYCLONE_JTWC_ACTIVE_WP_LIST_URL = "http://dl.dropbox.com/u/1000000/phweather/jwtc/active/wp/list.xml";
	/**
	 * Each JTWC resource has a main form and a CDN form that share the same suffix after the
	 * {code} placeholder. For a code X, the text URL ends in "Xweb.txt" and the graphic URL ends
	 * in "X.gif".
	 */
	public static final String CYCLONE_JTWC_WARNING_MAIN_ROOT_URL = "http://www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/warnings/";
	public static final String CYCLONE_JTWC_WARNING_CDN_ROOT_URL = "http://warnings-mirror.example/NOOC/nmfc-ph/RSS/jtwc/warnings/";
	public static final String CYCLONE_JTWC_WARNING_TEXT_URL = CYCLONE_JTWC_WARNING_MAIN_ROOT_URL + "{code}web.txt";
	public static final String CYCLONE_JTWC_WARNING_CDN_TEXT_URL = CYCLONE_JTWC_WARNING_CDN_ROOT_URL + "{code}web.txt";
	public static final String CYCLONE_JTWC_WARNING_GRAPHIC_URL = CYCLONE_JTWC_WARNING_MAIN_ROOT_URL + "{code}.gif";
	public static final String CYCLONE_JTWC_WARNING_CDN_GRAPHIC_URL = CYCLONE_JTWC_WARNING_CDN_ROOT_URL + "{code}.gif";
	public static final String CYCLONE_JTWC_WARNING_JMV_DATA_URL = CYCLONE_JTWC_WARNING_MAIN_ROOT_URL + "{code}.tcw";
	public static final String CYCLONE_JTWC_WARNING_CDN_JMV_DATA_URL = CYCLONE_JTWC_WARNING_CDN_ROOT_URL + "{code}.tcw";
	public static final String CYCLONE_JTWC_WARNING_SATELLITE_FIX_URL = CYCLONE_JTWC_WARNING_MAIN_ROOT_URL + "{code}fix.txt";
	public static final String CYCLONE_JTWC_WARNING_CDN_SATELLITE_FIX_URL = CYCLONE_JTWC_WARNING_CDN_ROOT_URL + "{code}fix.txt";
	public static final String CYCLONE_JTWC_WARNING_PROGNOSTIC_REASONING_URL = CYCLONE_JTWC_WARNING_MAIN_ROOT_URL + "{code}prog.txt";
	public static final String CYCLONE_JTWC_WARNING_CDN_PROGNOSTIC_REASONING_URL = CYCLONE_JTWC_WARNING_CDN_ROOT_URL + "{code}prog.txt";
	public static final long CYCLONE_INFO_GRAPHIC_MAX_MILLIS = 1 * 3600 * 1000; // 1hr
	public static final long CYCLONE_INFO_TEXT_MAX_MILLIS = 1 * 3600 * 1000; // 1hr
	public static final long CYCLONE_INFO_MAP_MAX_MILLIS = 1 * 3600 * 1000; // 1hr
	public static final String CYCLONE_WUNDERGROUND_RSS_URL = "http://rss.wunderground.com/auto/rss_full/tropical/index.xml?basin=wp";
	public static final String CYCLONE_JTWC_ARCHIVE_MIRROR_URL = "http://dl.dropbox.com/u/1000000/phweather/jwtc/best_tracks/";
	public static final int CYCLONE_JTWC_ARCHIVE_YEAR_START = 1945;
	public static final String CYCLONE_JTWC_ARCHIVE_YEAR_PREFIX = "s-b";
	public static final String CYCLONE_JTWC_ARCHIVE_ROOT_URL = "http://www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/best_tracks/";
	public static final String CYCLONE_UNISYS_ARCHIVE_ROOT_URL = "http://dl.dropbox.com/u/1000000/phweather/unisys/";
	public static final String CYCLONE_ARCHIVE_ROOT_URL = "http://dl.dropbox.com/u/1000000/phweather/archive/";
	public static final String CYCLONE_ARCHIVE_SOURCE_JTWC = "jtwc";
	public static final String CYCLONE_ARCHIVE_SOURCE_UNISYS = "unisys";

	/**
	 * Intensity codes are the strings "1" to "5", in rising order, and are kept as strings so they
	 * can be joined with LIST_MULTI_SEPARATOR.
	 */
	public static final String RAIN_LIGHT = "1";
	public static final String RAIN_MODERATE = "2";
	public static final String RAIN_HEAVY = "3";
	public static final String RAIN_INTENSE = "4";
	public static final String RAIN_TORRENTIAL = "5";

	/**
	 * Each band has an inclusive-looking minimum and maximum, with small gaps between bands: 7.505
	 * is above MODERATE_MAX but below HEAVY_MIN, so how it is classed depends on the caller's
	 * comparisons. Values below 0.1 fall in no band, and TORRENTIAL has no maximum.
	 */
	public static final double RAIN_LIGHT_MIN = 0.1;
	public static final double RAIN_LIGHT_MAX = 2.49;
	public static final double RAIN_MODERATE_MIN = 2.5;
	public static final double RAIN_MODERATE_MAX = 7.5;
	public static final double RAIN_HEAVY_MIN = 7.51;
	public static final double RAIN_HEAVY_MAX = 15.0;
	public static final double RAIN_INTENSE_MIN = 15.01;
	public static final double RAIN_INTENSE_MAX = 30.0;
	public static final double RAIN_TORRENTIAL_MIN = 30.01;

	/**
	 * Message codes 1 to 10 are distinct within this group.
	 */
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

	public static final int MENU_REFRESH = 1;
	public static final int MENU_TAB_HIDE = 2;
	public static final int MENU_TAB_SHOW = 3;
	public static final int MENU_SHARE = 4;
	public static final int MENU_ABOUT = 5;
	public static final int MENU_DONATE = 6;

	/**
	 * Dialog ids are distinct within this group, with PROGRESS_DIALOG first at 1.
	 */
	public static final int SUCCESS_DIALOG = 2;
	public static final int FAILURE_DIALOG = 3;
	public static final int PROGRESS_DIALOG = 1;

	/**
	 * Tab ids run contiguously from 0 to 5.
	 */
	public static final int TAB_WEATHER = 0;
	public static final int TAB_LOCATIONS = 1;
	public static final int TAB_SATELLITE = 2;
	public static final int TAB_NEWS = 3;
	public static final int TAB_CYCLONE = 4;
	public static final int TAB_DUMMY = 5;

	/**
	 * Operation codes run from 0 to 2.
	 */
	public static final int OPERATION_REFRESH_UPDATES = 0;
	public static final int OPERATION_REFRESH_LOCATION_CURRENT_WEATHER = 1;
	public static final int OPERATION_REFRESH_LOCATION_FORECAST = 2;

	public static final int GET_SATELLITE = 2;

	/**
	 * {LAT} and {LON} sit inside an already percent-encoded query, so substituted coordinates are
	 * inserted as they are. The forecast URL joins its coordinates with ';', and the timezone URL
	 * names its longitude parameter "lng".
	 */
	public static final String WEATHER_WOEID_API_URL = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D%22{LAT}%2C{LON}%22%20and%20gflags%3D%22R%22&format=xml";
	public static final String WEATHER_FORECAST_API_URL = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat={LAT};lon={LON}";
	public static final String TIMEZONE_GEONAME_SERVICE_URL = "http://api.geonames.org/timezoneJSON?lat={LAT}&lng={LON}&username=GEONAMES_USERNAME";

	// satellite images
	public static final String DEFAULT_SATELLITE_IMAGE_SIZE = "original";
	public static final String DEFAULT_SATELLITE_SOURCE = "noaa_rainbow";
	public static final int DEFAULT_SATELLITE_INTERVAL = 1;
	/**
	 * A default count of 12 stays well under MAX_SATELLITE_IMAGES (168).
	 */
	public static final int DEFAULT_SATELLITE_COUNT = 12;

	// setting defaults
	public static final String DEFAULT_TIMEZONE = "auto";
	/**
	 * Evaluates to "1xxx2xxx3xxx4xxx5", so every intensity is selected by default. Splitting on
	 * the separator gives "1", "2", "3", "4" and "5".
	 */
	public static final String DEFAULT_RAIN_ALERT_INTENSITY = RAIN_LIGHT + LIST_MULTI_SEPARATOR
			+ RAIN_MODERATE + LIST_MULTI_SEPARATOR
			+ RAIN_HEAVY + LIST_MULTI_SEPARATOR
			+ RAIN_INTENSE + LIST_MULTI_SEPARATOR
			+ RAIN_TORRENTIAL;
	public static final int DEFAULT_NOTIFICATION_RAIN_TIME = 12;
	public static final boolean DEFAULT_NOTIFICATION_ENABLE = true;
	public static final boolean DEFAULT_VIBRATE = true;
	public static final boolean DEFAULT_AUTO_HIDE_TAB = false;
	public static final boolean DEFAULT_MAP_SHOW_PAR = true;
	public static final boolean DEFAULT_MAP_SHOW_DISTANCE = false;
	public static final boolean DEFAULT_MAP_SHOW_PROBABILITY = false;
	public static final String DEFAULT_UNIT_TEMPERATURE = "C";
	public static final String DEFAULT_UNIT_WIND = "kph";
	public static final String DEFAULT_UNIT_PRECIPITATION = "mm";

	/**
	 * Equals the num=30 parameter in NEWS_STORIES_URL; changing one without the other makes them
	 * disagree.
	 */
	public static final int NEWS_STORIES_LIMIT = 30;
	public static final int NEWS_PAGASA_TWITTER_LIMIT = 100;
	/**
	 * Display limit 40 is below the fetch limit of 100, so only part of the fetched items is
	 * shown.
	 */
	public static final int NEWS_PAGASA_TWITTER_LIMIT_DISPLAY = 40;

}
