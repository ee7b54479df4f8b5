package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;

import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests, doing the phone's part and no more: the helpers, the service and the
 * weather tab keep the first ContentResolver, context or location they see in static fields, which
 * a new test's application must replace; background work and delayed messages run only while the
 * main looper is driven.
 */
public class AppTestSupport {

	public static void resetStatics() throws Exception {
		for (Field field : new Field[] { LocationsHelper.class.getDeclaredField("cr"), ForecastsHelper.class.getDeclaredField("cr"),
				WeatherService.class.getDeclaredField("context"), WeatherActivity.class.getDeclaredField("location") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		WebHelper.clearCache();
	}

	/**
	 * Drives the main looper, its clock 50 ms a step, until the condition holds or the (real) time
	 * is up; returns the condition.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Starts the app from its launcher activity, the disclaimer answered or not. */
	public static PHWeather launch(boolean disclaimerAgreed) {
		RuntimeEnvironment.getApplication().getSharedPreferences("PHWeatherSettings", 0).edit()
				.putBoolean("disclaimer_agree", disclaimerAgreed).commit();
		return Robolectric.buildActivity(PHWeather.class).setup().get();
	}

	/**
	 * Starts the app with no location saved, lets its Weather tab turn to Locations as it then does,
	 * and taps the main tab at the index; returns that tab's activity.
	 */
	public static Activity openTab(int index) throws InterruptedException {
		PHWeather main = launch(true);
		idleUntil(() -> currentTab(main) instanceof LocationsActivity, 5000);
		main.getTabWidget().getChildTabViewAt(index).performClick();
		return currentTab(main);
	}

	/** The activity shown in a tab host's current tab. */
	@SuppressWarnings("deprecation")
	public static Activity currentTab(TabActivity host) {
		return host.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Does Android's part for the next startService the app sent to WeatherService: runs the
	 * service for that intent. Returns the intent, or null when none was sent.
	 */
	public static Intent runStartedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
		}
		return intent;
	}
}
