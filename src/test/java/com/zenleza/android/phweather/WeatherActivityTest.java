/*
 * Exercises the Weather tab under Robolectric: each test clears shared statics, serves documents
 * from a temporary folder through WebStandIn, saves places as the Locations tab does, launches
 * PHWeather and reads the rendered rows. Refreshes go through WeatherService intents. Operation 1
 * brings the current weather and time zone, and operation 2 brings the forecasts. The main looper
 * is idled between steps so broadcasts and redraws land. The static helpers for Manila and its
 * documents are shared with WeatherServiceTest.
 */
package com.zenleza.android.phweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

/**
 * The Weather tab: Refresh fetches through WeatherService from the web stand-in, the
 * header and the seven-day list show what was stored, a day opens its hours, the unit settings
 * redraw; the day/night choice of the current-weather icon, and days split at the place's midnight.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	/**
	 * These are the keys WebStandIn serves under. Each must equal the address the app builds for
	 * Manila's coordinates, or the request finds nothing.
	 */
	static final String WOEID_URL = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D%2214.5995%2C120.9842%22%20and%20gflags%3D%22R%22&format=xml";
	static final String CURRENT_URL = "http://weather.yahooapis.com/forecastrss?w=1199477&u=c";
	static final String TIMEZONE_URL = "http://api.geonames.org/timezoneJSON?lat=14.5995&lng=120.9842&username=YOUR_GEONAMES_USERNAME";
	static final String FORECAST_URL = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat=14.5995;lon=120.9842";
	/**
	 * One hour in milliseconds, used to step forecast times and round up to the next full hour.
	 */
	static final long HOUR = 3600000L;

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private Application app;
	private WebStandIn web;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		// web.put writes documents into this folder, and requests are answered from its files.
		web = WebStandIn.start(docs.getRoot());
	}

	/** Saves Manila as the featured location, as the Locations tab does. */
	static WeatherLocation saveManila(Application app) {
		return save(app, "Manila", "Metro Manila", 14.5995, 120.9842, true);
	}

	/** Saves a place in the Philippines, as the Locations tab does. */
	static WeatherLocation save(Application app, String locality, String area, double latitude, double longitude, boolean featured) {
		WeatherLocation location = new WeatherLocation();
		location.address = new Address(Locale.US);
		location.address.setLocality(locality);
		location.address.setAdminArea(area);
		location.address.setCountryCode("PH");
		location.address.setCountryName("Philippines");
		location.address.setLatitude(latitude);
		location.address.setLongitude(longitude);
		location.isFeatured = featured;
		// Saving fills in location.id, which later lookups and intent checks compare against.
		LocationsHelper.saveLocation(location, app);
		return location;
	}

	/** The WOEID, current-weather and timezone documents for Manila. */
	static void putCurrentWeather(WebStandIn web) throws Exception {
		// The 1199477 here is the w value in CURRENT_URL, so the current-weather document is
		// reached only if the lookup result is passed on.
		web.put(WOEID_URL, "<query><results><Result><woeid>1199477</woeid></Result></results></query>");
		// Temperature 31, wind 11.27, humidity 79, pressure 1009.1 and the sunrise and sunset
		// times are the values later read back from the header and the stored row.
		web.put(CURRENT_URL, "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel><title>Manila</title>"
				+ "<yweather:wind chill=\"31\" direction=\"200\" speed=\"11.27\"/><yweather:atmosphere humidity=\"79\" pressure=\"1009.1\"/>"
				+ "<yweather:astronomy sunrise=\"5:48 am\" sunset=\"6:05 pm\"/>"
				+ "<item><title>c</title><yweather:condition text=\"Partly Cloudy\" code=\"30\" temp=\"31\"/></item></channel></rss>");
		// Asia/Manila becomes timezoneId, the zone in which days and hours are counted.
		web.put(TIMEZONE_URL, "{\"timezoneId\":\"Asia/Manila\"}");
	}

	/**
	 * A yr.no document: from the next full hour, a point every given hours, each followed by its
	 * interval of that length with the given rain (mm).
	 */
	static String forecast(int hours, double... rain) {
		// Formats in GMT so the literal Z in the pattern is true.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder doc = new StringBuilder("<weatherdata created=\"2012-10-10T10:00:00Z\"><product class=\"pointData\">");
		// Rounds up to the next full hour. At 10:25, integer division gives 10, and adding one
		// gives 11:00, so the first point is later than now.
		long t = (System.currentTimeMillis() / HOUR + 1) * HOUR;
		for (double mm : rain) {
			String from = iso.format(t);
			t += hours * HOUR;
			// Each step emits a zero-length point with temperature 29.5 and wind 3.2 m/s, then an
			// interval of the given length with its rain. Stored rows are therefore twice the
			// number of points.
			doc.append("<time datatype=\"forecast\" from=\"" + from + "\" to=\"" + from + "\"><location latitude=\"14.6\" longitude=\"121.0\">"
					+ "<temperature id=\"TTT\" unit=\"celcius\" value=\"29.5\"/><windDirection id=\"dd\" deg=\"200.0\" name=\"S\"/>"
					+ "<windSpeed id=\"ff\" mps=\"3.2\" beaufort=\"2\" name=\"x\"/><humidity value=\"80.0\" unit=\"percent\"/>"
					+ "<pressure id=\"pr\" unit=\"hPa\" value=\"1009.0\"/></location></time>"
					+ "<time datatype=\"forecast\" from=\"" + from + "\" to=\"" + iso.format(t) + "\"><location latitude=\"14.6\" longitude=\"121.0\">"
					+ "<precipitation unit=\"mm\" value=\"" + mm + "\"/><symbol id=\"LightRain\" number=\"9\"/></location></time>");
		}
		return doc.append("</product></weatherdata>").toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshFetchesStoresAndShowsWeatherThenHoursAndUnits() throws Exception {
		putCurrentWeather(web);
		// Sixty-four three-hour points span eight days, which is more than the list shows.
		double[] rain = new double[8 * 8];
		Arrays.fill(rain, 6.0);
		web.put(FORECAST_URL, forecast(3, rain));
		WeatherLocation manila = saveManila(app);

		PHWeather main = AppTestSupport.launch(true);
		WeatherActivity weather = (WeatherActivity) AppTestSupport.currentTab(main);
		// a new location is out of date, so the tab's refresh on resume (another job) goes first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Drops the resume refresh's intents so that the next runStartedService returns those from
		// the menu click.
		shadowOf(app).clearStartedServices();

		assertTrue(shadowOf(weather).clickMenuItem(R.id.menu_refresh));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// the header, then seven days; the current weather brings the location's time zone, which
		// the days and hours are counted in, so it is taken first
		ListView days = (ListView) weather.findViewById(R.id.lvDailyForecast);
		// This same header View is checked again after the units change, so the tab must update it
		// in place.
		View header = days.getAdapter().getView(0, null, days);
		// The first intent from the refresh carries operation 1. The condition appears only after
		// it has run.
		assertEquals(1, AppTestSupport.runStartedService().getIntExtra("operation", -1));
		assertTrue(AppTestSupport.idleUntil(() -> text(header, R.id.tvCurrentCondition).equals("Partly Cloudy"), 20000));
		assertEquals(2, AppTestSupport.runStartedService().getIntExtra("operation", -1));
		// Eight rows are the header plus seven days.
		assertTrue(AppTestSupport.idleUntil(() -> days.getAdapter().getCount() == 8, 20000));

		WeatherLocation stored = LocationsHelper.getLocationById(manila.id, app);
		assertEquals(1199477, stored.woeid);
		assertEquals("Asia/Manila", stored.timezoneId);
		assertEquals(31.0, stored.weatherTemperatureC, 0);
		assertTrue(stored.weatherDateUpdated.getTime() > 0 && stored.forecastDateUpdated.getTime() > 0);
		// Eight days were sent, but 56 points are kept, each as a point row and an interval row.
		// The date_to >= 0 selection takes every row.
		assertEquals(2 * 56, ForecastsHelper.loadLocationForecastFromProvider(stored, app, "date_to >= 0").size());

		assertEquals("31°C", text(header, R.id.tvCurrentTemperature));
		assertEquals("11", text(header, R.id.tvCurrentWindSpeed));
		assertEquals("km/h", text(header, R.id.tvCurrentWindSpeedUnit));
		assertEquals("79%", text(header, R.id.tvCurrentHumidity));
		assertEquals("1009.1hPa", text(header, R.id.tvCurrentPressure));
		assertEquals("5:48 am", text(header, R.id.tvSunriseTime));
		assertEquals("6:05 pm", text(header, R.id.tvSunsetTime));
		ListAdapter list = days.getAdapter();
		// Position 2 is the second day, which is a full day of eight points.
		View day = list.getView(2, null, days);
		assertEquals("LightRain", text(day, R.id.tvDailyForecastSymbol));
		// The 30°C comes from 29.5 rounded, and 6.00mm is a single interval's 6, not the day's sum
		// of 48. The 12 comes from 3.2 m/s × 3.6 = 11.52 km/h.
		assertEquals("30°C", text(day, R.id.tvDailyForecastMaxTemperature));
		assertEquals("6.00mm", text(day, R.id.tvDailyForecastPrecipitation));
		assertEquals("12", text(day, R.id.tvDailyForecastWindSpeed));

		// a day's hours, and Back
		ViewFlipper flipper = (ViewFlipper) weather.findViewById(R.id.flipperWeatherForecast);
		// Flips to child 1, the hourly list, filled with that day's eight points.
		assertTrue(shadowOf(days).performItemClick(2));
		assertEquals(1, flipper.getDisplayedChild());
		ListView hours = (ListView) weather.findViewById(R.id.lvHourlyForecast);
		assertEquals(8, hours.getAdapter().getCount());
		View hour = hours.getAdapter().getView(0, null, hours);
		assertEquals("LightRain", text(hour, R.id.tvHourlyForecastSymbol));
		weather.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());

		// the unit settings
		app.getSharedPreferences("PHWeatherSettings", 0).edit().putString(app.getString(R.string.temperature_key), "F")
				.putString(app.getString(R.string.wind_key), "mph").putString(app.getString(R.string.precipitation_key), "in").commit();
		shadowOf(Looper.getMainLooper()).idle();
		// The 88°F is 31 × 9/5 + 32 = 87.8 rounded, and 7 mph is 11.27 km/h ÷ 1.609 ≈ 7.0.
		assertEquals("88°F", text(header, R.id.tvCurrentTemperature));
		assertEquals("7", text(header, R.id.tvCurrentWindSpeed));
		assertEquals("mph", text(header, R.id.tvCurrentWindSpeedUnit));
		day = list.getView(2, null, days);
		// The 86°F equals the shown 30°C converted (30 × 9/5 + 32), and 0.24in is 6 ÷ 25.4 ≈
		// 0.236.
		assertEquals("86°F", text(day, R.id.tvDailyForecastMaxTemperature));
		assertEquals("0.24in", text(day, R.id.tvDailyForecastPrecipitation));
		assertEquals("7", text(day, R.id.tvDailyForecastWindSpeed));
		assertEquals("mph", text(day, R.id.tvDailyForecastWindSpeedUnit));
	}

	@Test
	public void anotherLocationChosenWhileALoadIsPendingIsLoadedAndTheDialogCloses() throws Exception {
		// No documents are put in this test, so every request finds nothing.
		saveManila(app);
		WeatherLocation cebu = save(app, "Cebu City", "Central Visayas", 10.3157, 123.8854, false);
		PHWeather main = AppTestSupport.launch(true);
		// Manila is out of date: the tab asks the service, whose replies are yet to come
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(app).clearStartedServices();
		// This is the dialog opened for Manila's pending refresh, the one expected to close.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		main.getTabWidget().getChildTabViewAt(1).performClick();
		ListView places = (ListView) AppTestSupport.currentTab(main).findViewById(R.id.listViewLocations);
		// Confirms row 1 is Cebu before clicking it.
		assertEquals(cebu.id, ((WeatherLocation) places.getAdapter().getItem(1)).id);
		assertTrue(shadowOf(places).performItemClick(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Cebu is out of date too: the tab asks for it, and its replies close the dialog
		for (int operation = 1; operation <= 2; operation++) {
			Intent sent = AppTestSupport.runStartedService();
			assertTrue(sent != null && sent.getLongExtra("location_id", 0) == cebu.id && sent.getIntExtra("operation", 0) == operation);
		}
		assertTrue(AppTestSupport.idleUntil(() -> !loading.isShowing(), 20000));
	}

	@Test
	public void tabResumingAfterItsLocationWasRemovedRefreshesNothing() throws Exception {
		WeatherLocation manila = saveManila(app);
		PHWeather main = AppTestSupport.launch(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(app).clearStartedServices();

		// removed while the tab holds it, still out of date; then the tab comes back
		LocationsHelper.deleteLocation(manila, app);
		// Going to tab 1 and back pauses and resumes the Weather tab, where the resume is what
		// starts refreshes.
		main.getTabHost().setCurrentTab(1);
		main.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void currentWeatherIconIsDayFromFiveToSeventeenLocalHours() throws Exception {
		WeatherLocation manila = saveManila(app);
		// These fields are held in memory only; the first save in the loop stores them.
		manila.weatherSymbol = "Partly Cloudy";
		manila.weatherSymbolNumber = 30;
		manila.timezoneId = "Asia/Manila";
		PHWeather main = AppTestSupport.launch(true);
		ListView days = (ListView) AppTestSupport.currentTab(main).findViewById(R.id.lvDailyForecast);
		// The header's ImageView is kept across cases, so each redraw must set its drawable in
		// place.
		ImageView icon = (ImageView) days.getAdapter().getView(0, null, days).findViewById(R.id.rowCurrentWeather);

		// Each case is hour, minute and expected drawable. Here 4:59 and 18:00 are night while
		// 5:00 and 17:59 are day, which are the edges of the day range.
		int[][] cases = { { 4, 59, R.drawable.y_30n }, { 5, 0, R.drawable.y_30d }, { 17, 59, R.drawable.y_30d }, { 18, 0, R.drawable.y_30n } };
		for (int[] at : cases) {
			// weather stored as updated at that hour in Manila, then the service's broadcast
			manila.weatherDateUpdated = new Date(ZonedDateTime.of(2012, 10, 10, at[0], at[1], 0, 0, ZoneId.of("Asia/Manila")).toInstant().toEpochMilli());
			LocationsHelper.saveLocation(manila, app);
			// Sends the same action WeatherService broadcasts after a current-weather refresh, and
			// idle() lets the tab redraw.
			app.sendBroadcast(new Intent(Constants.CURRENT_WEATHER_DATA).putExtra("location_id", manila.id));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(at[0] + ":" + at[1], at[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void aDayOfAPlaceInAnotherZoneRunsFromThePlacesMidnight() throws Exception {
		// TimeZone.setDefault affects every later test in the JVM, so the zone is restored in
		// finally.
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			WeatherLocation manila = saveManila(app);
			manila.timezoneId = "Asia/Manila";
			LocationsHelper.saveLocation(manila, app);
			// three-hourly from the next 20:00 or 21:00 UTC, 04:00 or 05:00 in Manila: seven in that
			// Manila day, then one in the next
			ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(70).truncatedTo(ChronoUnit.HOURS);
			while (start.getHour() != 20 && start.getHour() != 21) {
				start = start.plusHours(1);
			}
			// For a 20:00 start, the points fall at Manila 04:00, 07:00, …, 22:00, then 01:00. The
			// eighth point's 33 lies past that midnight.
			double[] temperatures = { 27, 28, 29.5, 30.5, 30, 29, 28, 33 };
			for (int k = 0; k < temperatures.length; k++) {
				long from = start.toInstant().toEpochMilli() + k * 3 * HOUR;
				// Each k adds a point row, whose dateTo equals dateFrom and which carries the
				// temperature, and then its three-hour interval row.
				WeatherForecast point = new WeatherForecast(manila);
				point.dateFrom = new Date(from);
				point.dateTo = point.dateFrom;
				point.temperatureC = temperatures[k];
				ForecastsHelper.addForecast(point, app, from);
				WeatherForecast interval = new WeatherForecast(manila);
				interval.dateFrom = point.dateFrom;
				interval.dateTo = new Date(from + 3 * HOUR);
				ForecastsHelper.addForecast(interval, app, from);
			}

			WeatherActivity weather = (WeatherActivity) AppTestSupport.currentTab(AppTestSupport.launch(true));
			ListView days = (ListView) weather.findViewById(R.id.lvDailyForecast);
			// The header plus one day; the lone point after Manila's midnight gets no row.
			assertEquals(2, days.getAdapter().getCount());
			View day = days.getAdapter().getView(1, null, days);
			assertEquals("27°C", text(day, R.id.tvDailyForecastMinTemperature));
			// The 31°C is 30.5 rounded, and 33 stays out of the day's maximum.
			assertEquals("31°C", text(day, R.id.tvDailyForecastMaxTemperature));
			assertTrue(shadowOf(days).performItemClick(1));
			assertEquals(7, ((ListView) weather.findViewById(R.id.lvHourlyForecast)).getAdapter().getCount());
		} finally {
			TimeZone.setDefault(device);
		}
	}
}
