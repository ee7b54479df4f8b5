/*
 * Drives WeatherService through a ServiceController. Each test puts documents in a temporary
 * folder, sends intents carrying an operation and a location id, and waits for the service's
 * broadcasts. It then reads the stored location, forecast rows and notifications. Operation 0
 * comes from the hourly alarm and brings both broadcasts, 1 brings current weather and 2 brings
 * forecasts. Rain alerts are posted under notification ids 1 to 5, one per intensity band.
 */
package com.zenleza.android.phweather;

import static com.zenleza.android.phweather.WeatherActivityTest.CURRENT_URL;
import static com.zenleza.android.phweather.WeatherActivityTest.FORECAST_URL;
import static com.zenleza.android.phweather.WeatherActivityTest.HOUR;
import static com.zenleza.android.phweather.WeatherActivityTest.forecast;
import static com.zenleza.android.phweather.WeatherActivityTest.putCurrentWeather;
import static com.zenleza.android.phweather.WeatherActivityTest.saveManila;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.WebStandIn;

/**
 * WeatherService's hourly alarm and rain alerts, the rain intensity bands, and
 * refreshes that get no document or a broken one.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private Application app;
	private WebStandIn web;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		web = WebStandIn.start(docs.getRoot());
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	/** The running service: as on the phone, the requests that keep coming reach one instance. */
	private ServiceController<WeatherService> service;

	/**
	 * Does Android's part for an intent to WeatherService, then waits until the refreshes it
	 * started have sent the given broadcasts and ended.
	 */
	private void runService(Intent intent, String... broadcasts) throws Exception {
		// Counts earlier broadcasts so only this intent's broadcasts satisfy the wait.
		int sent = shadowOf(app).getBroadcastIntents().size();
		if (service == null) {
			service = Robolectric.buildService(WeatherService.class).create();
		}
		// Hands the intent to onStartCommand with flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
		// Polls up to 20 s until each named action appears and no thread named refresh_ is alive,
		// so stores and notifications are complete.
		assertTrue(AppTestSupport.idleUntil(() -> {
			List<Intent> since = shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size());
			return Arrays.stream(broadcasts).allMatch(action -> since.stream().anyMatch(i -> action.equals(i.getAction())))
					&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("refresh_"));
		}, 20000));
	}

	private Intent operation(int operation, WeatherLocation location) {
		return new Intent(app, WeatherService.class).putExtra("operation", operation).putExtra("location_id", location.id);
	}

	/** A text of a notification's own view. */
	private String text(Notification notification, int id) {
		// RemoteViews.apply inflates the notification layout into a throwaway parent so that its
		// TextViews can be read.
		return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
	}

	@Test
	public void hourlyAlarmRefreshesFeaturedLocationAndItsRainAlertOpensWeatherTab() throws Exception {
		putCurrentWeather(web);
		// 3-hour rain: light, moderate, moderate, heavy inside the 12-hour look-ahead, torrential after it
		web.put(FORECAST_URL, forecast(3, 3, 12, 15, 30, 150, 0, 0, 0));
		WeatherLocation manila = saveManila(app);
		SimpleDateFormat hour = new SimpleDateFormat("HH");
		long now = System.currentTimeMillis();
		// The saved main tab is locations, so a Weather tab shown later must come from the alert.
		// The schedule holds this hour and the next, so it still covers the refresh if the hour
		// turns.
		app.getSharedPreferences("PHWeatherSettings", 0).edit().putBoolean("disclaimer_agree", true).putString("current_main_tab", "locations")
				.putString(app.getString(R.string.refresh_schedule_key), hour.format(now) + "xxx" + hour.format(now + HOUR)).commit();

		// as on the first start: the hourly alarm, from the next full hour
		WeatherService.scheduleUpdates(app);
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + HOUR);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(alarm.triggerAtTime);
		// Each field is non-negative, so a zero sum means the trigger is an exact full hour.
		assertEquals(0, first.get(Calendar.MINUTE) + first.get(Calendar.SECOND) + first.get(Calendar.MILLISECOND));

		// the alarm fires at an hour of the schedule
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(0, fired.getIntExtra("operation", -1));
		runService(fired, Constants.CURRENT_WEATHER_DATA, Constants.NEW_FORECASTS_DATA);
		WeatherLocation stored = LocationsHelper.getLocationById(manila.id, app);
		assertEquals("Partly Cloudy", stored.weatherSymbol);
		assertTrue(stored.weatherDateUpdated.getTime() >= now && stored.forecastDateUpdated.getTime() >= now);
		// Eight points, each stored as two rows.
		assertEquals(2 * 8, ForecastsHelper.loadLocationForecastFromProvider(manila, app, "date_to >= 0").size());

		// Hourly rates are 1 (light, id 1), 4 and 5 (moderate, id 2) and 10 (heavy, id 3). The 50
		// starts 12 hours after the first interval and posts nothing.
		assertEquals(3, notifications.size());
		assertEquals("Light Rain Alert!", notifications.getNotification(1).tickerText.toString());
		assertEquals("Moderate Rain Alert!", notifications.getNotification(2).tickerText.toString());
		assertEquals("Heavy Rain Alert!", notifications.getNotification(3).tickerText.toString());
		assertEquals("Manila, Philippines", text(notifications.getNotification(2), R.id.tvRainAlertLocation));
		// Shows 12.00mm, the earlier moderate amount, not 15.
		assertEquals("12.00mm", text(notifications.getNotification(2), R.id.tvRainAlertPrecipitation));

		// the tap starts PHWeather, which shows the Weather tab and tells it of the alert (this
		// receiver comes first: here every receiver gets the one Intent, which the tab's clears)
		List<Long> told = new ArrayList<Long>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(intent.getBundleExtra("rain_alert").getLong("location_id"));
			}
		}, new IntentFilter(Constants.WEATHER_RAIN_ALERT_OPENED));
		// Sends the tap's PendingIntent, and Robolectric records the activity start.
		notifications.getNotification(2).contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(PHWeather.class.getName(), tapped.getComponent().getClassName());
		// Built from the tapped intent so that PHWeather sees the alert extras when it starts.
		PHWeather opened = Robolectric.buildActivity(PHWeather.class, tapped).setup().get();
		assertTrue(AppTestSupport.currentTab(opened) instanceof WeatherActivity);
		assertTrue(AppTestSupport.idleUntil(() -> told.size() == 1, 5000));
		assertEquals(manila.id, (long) told.get(0));
	}

	/**
	 * For ids 1 to 5, a null amount expects no notification; otherwise the amount must be shown.
	 */
	private void assertAlerts(String... amounts) {
		for (int intensity = 1; intensity <= 5; intensity++) {
			Notification alert = notifications.getNotification(intensity);
			if (amounts[intensity - 1] == null) {
				assertNull(alert);
			} else {
				assertEquals(amounts[intensity - 1], text(alert, R.id.tvRainAlertPrecipitation));
			}
		}
	}

	@Test
	public void rainIntensityBandsAtTheirEdges() throws Exception {
		WeatherLocation manila = saveManila(app);
		// one-hour intervals, so mm is the rate; each amount is the first of its band
		web.put(FORECAST_URL, forecast(1, 0.09, 0.1, 2.5, 7.51, 15.01, 30.01));
		// The 0.09 posts nothing, while 0.1, 2.5, 7.51, 15.01 and 30.01 open bands 1 to 5.
		runService(operation(2, manila), Constants.NEW_FORECASTS_DATA);
		assertAlerts("0.10mm", "2.50mm", "7.51mm", "15.01mm", "30.01mm");

		// Clears the first run's alerts so only the second run's are checked.
		app.getSystemService(NotificationManager.class).cancelAll();
		// Band tops: 30 ends band 4, 15 ends band 3, 7.5 ends band 2 and 2.49 ends band 1.
		web.put(FORECAST_URL, forecast(1, 30, 15, 7.5, 2.49));
		runService(operation(2, manila), Constants.NEW_FORECASTS_DATA);
		assertAlerts("2.49mm", "7.50mm", "15.00mm", "30.00mm", null);
	}

	@Test
	public void missingOrBrokenDocumentsLeaveStoredWeatherAndForecasts() throws Exception {
		putCurrentWeather(web);
		web.put(FORECAST_URL, forecast(3, 0, 0, 0, 0));
		WeatherLocation manila = saveManila(app);
		runService(operation(1, manila), Constants.CURRENT_WEATHER_DATA);
		runService(operation(2, manila), Constants.NEW_FORECASTS_DATA);
		WeatherLocation stored = LocationsHelper.getLocationById(manila.id, app);
		assertEquals("Partly Cloudy", stored.weatherSymbol);

		// An empty folder, so each request gets a 503 with no body.
		web = WebStandIn.start(docs.newFolder("none"));
		// A failed refresh still sends its broadcast, which is what ends runService's wait.
		runService(operation(1, manila), Constants.CURRENT_WEATHER_DATA);
		runService(operation(2, manila), Constants.NEW_FORECASTS_DATA);
		assertUnchanged(stored);

		web = WebStandIn.start(docs.newFolder("broken"));
		web.put(CURRENT_URL, "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel><title>Manila</title>"
				+ "<yweather:wind chill=\"31\" direction=\"200\" speed=\"11.27\"/><yweather:atmosphere humidity=\"7");
		// Both documents stop partway through, so parsing fails.
		web.put(FORECAST_URL, forecast(3, 0, 0).substring(0, 400));
		runService(operation(1, manila), Constants.CURRENT_WEATHER_DATA);
		runService(operation(2, manila), Constants.NEW_FORECASTS_DATA);
		assertUnchanged(stored);
	}

	/**
	 * Compares against the row from the first good refresh: the values, both update times and the
	 * four points' eight rows must be untouched.
	 */
	private void assertUnchanged(WeatherLocation stored) {
		WeatherLocation now = LocationsHelper.getLocationById(stored.id, app);
		assertEquals("Partly Cloudy", now.weatherSymbol);
		assertEquals(31.0, now.weatherTemperatureC, 0);
		assertEquals(11.27, now.weatherWindSpeedKph, 0);
		assertEquals(stored.weatherDateUpdated, now.weatherDateUpdated);
		assertEquals(stored.forecastDateUpdated, now.forecastDateUpdated);
		assertEquals(2 * 4, ForecastsHelper.loadLocationForecastFromProvider(stored, app, "date_to >= 0").size());
	}
}
