package com.zenleza.android.phweather;

import android.os.Looper;

import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the helpers keep the first ContentResolver they see in a static
 * field, which a new test's application must replace; background work finishes only while the
 * main looper runs.
 */
public class AppTestSupport {

	public static void resetStatics() throws Exception {
		for (Class<?> helper : new Class<?>[] { LocationsHelper.class, ForecastsHelper.class }) {
			Field cr = helper.getDeclaredField("cr");
			cr.setAccessible(true);
			cr.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
