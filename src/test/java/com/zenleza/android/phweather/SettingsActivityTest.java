/*
 * Opens SettingsActivity under Robolectric and drives its preferences through their own dialogs,
 * then reads the results from the "PHWeatherSettings" file the app uses. The tap helper finds a
 * preference's row in the list adapter, clicks it, idles the main looper and returns the most
 * recent alert dialog, and ok confirms a dialog with its positive button. Each test assigns the
 * settings field before it calls tap or summary, since both read it. Clear cache and Reset are
 * checked only after their done toast appears, which the tests wait for with
 * AppTestSupport.idleUntil.
 */
package com.zenleza.android.phweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.droidfu.http.CachedHttpResponse.ResponseData;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.WebHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen: choices made in the preferences' own dialogs, stored under the keys the
 * app reads, with their summaries; Clear cache, Reset and the notifications switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Application app;
	private SharedPreferences preferences;
	/**
	 * Null until a test builds the activity; tap and summary dereference it, so each test must
	 * build the activity before using them.
	 */
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		// Resets static state before each test, so caches and preferences used by earlier tests do
		// not carry over through static fields.
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		preferences = app.getSharedPreferences("PHWeatherSettings", 0);
	}

	/**
	 * Keys come from the same string resources the app uses, so a renamed key still matches on
	 * both sides.
	 */
	private String key(int keyId) {
		return app.getString(keyId);
	}

	private CharSequence summary(int keyId) {
		return settings.findPreference(key(keyId)).getSummary();
	}

	/** Taps the preference's row in the settings list; returns the dialog it opened, if any. */
	@SuppressWarnings("deprecation")
	private AlertDialog tap(int keyId) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Rows are matched by identity with the Preference object, because the adapter's items are
		// the preferences themselves.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == settings.findPreference(key(keyId))) {
				list.performItemClick(null, i, rows.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				// If the row opens no dialog, this returns whatever alert dialog was shown last,
				// so callers of switch rows ignore the result.
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// A preference missing from the list fails the test here instead of silently clicking
		// nothing.
		throw new AssertionError("no row for " + key(keyId));
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choicesAreStoredUnderTheKeysTheAppReadsAndSummarised() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// the default is stored as an int too
		assertEquals(12, preferences.getInt(key(R.string.satellite_count_key), 0));

		// Item 1 of the temperature list is Fahrenheit, stored as "F".
		shadowOf(tap(R.string.temperature_key)).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("F", preferences.getString(key(R.string.temperature_key), null));
		assertEquals("Fahrenheit (°F)", summary(R.string.temperature_key));

		// all five are checked by default: uncheck Light and Moderate, check Moderate again
		AlertDialog rainAlert = tap(R.string.rain_alert_key);
		// Each click toggles one box: item 0 unchecks Light, and the two clicks on item 1 uncheck
		// and then recheck Moderate.
		shadowOf(rainAlert).clickOnItem(0);
		shadowOf(rainAlert).clickOnItem(1);
		shadowOf(rainAlert).clickOnItem(1);
		ok(rainAlert);
		// The checked levels are joined with "xxx": with 1 unchecked and 2 to 5 checked, the
		// result is "2xxx3xxx4xxx5".
		assertEquals("2xxx3xxx4xxx5", preferences.getString(key(R.string.rain_alert_key), null));
		assertEquals("Moderate, Heavy, Intense, Torrential", summary(R.string.rain_alert_key));

		// Item 2 is 24 images; getInt below would throw ClassCastException if the value had been
		// stored as a string.
		shadowOf(tap(R.string.satellite_count_key)).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(24, preferences.getInt(key(R.string.satellite_count_key), 0));
		assertEquals("24 images", summary(R.string.satellite_count_key));
	}

	@Test
	public void clearCacheEmptiesBothCaches() throws Exception {
		// Both caches are created and filled before the screen opens, so Clear cache has an entry
		// in each to remove.
		WebHelper.initializeImageCache(app);
		WebHelper.getImageCache().put("image", new byte[] { 1, 2, 3 });
		WebHelper.initializeHttpResponseCache(app);
		WebHelper.getHttpResponseCache().put("document", new ResponseData(200, new byte[] { 4, 5 }));
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		ok(tap(R.string.clear_cache_key));
		String done = app.getString(R.string.settings_clear_cache_done);
		assertTrue(AppTestSupport.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(WebHelper.getImageCache().containsKey("image"));
		assertFalse(WebHelper.getHttpResponseCache().containsKey("document"));
	}

	@Test
	public void resetRestoresTheDefaultsAndKeepsTheDisclaimerAnswer() throws Exception {
		// The values stored here differ from the defaults, so the reset is visible, and the
		// disclaimer answer is set so the test can check that Reset keeps it.
		preferences.edit().putBoolean("disclaimer_agree", true).putString(key(R.string.temperature_key), "F")
				.putInt(key(R.string.satellite_count_key), 24).commit();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		ok(tap(R.string.reset_key));
		String done = app.getString(R.string.settings_reset_done);
		assertTrue(AppTestSupport.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(preferences.getBoolean("disclaimer_agree", false));

		// Android's part: the screen's own intent with CLEAR_TOP brings up a new settings screen
		Intent again = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// A fresh activity built from the started intent shows the summaries read from the reset
		// preferences.
		settings = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
		assertEquals("C", preferences.getString(key(R.string.temperature_key), null));
		assertEquals(12, preferences.getInt(key(R.string.satellite_count_key), 0));
		assertEquals("Celsius (°C)", summary(R.string.temperature_key));
		assertTrue(preferences.getBoolean("disclaimer_agree", false));
	}

	@Test
	public void notificationsOffCancelsTheAlarmAndOnSetsItAgain() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// the first start has set the hourly alarm
		WeatherService.scheduleUpdates(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The switch row opens no dialog; one tap turns notifications off, and the default true
		// passed to getBoolean below means only an explicitly stored false passes.
		tap(R.string.notification_key);
		assertFalse(preferences.getBoolean(key(R.string.notification_key), true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		tap(R.string.notification_key);
		assertTrue(preferences.getBoolean(key(R.string.notification_key), false));
		// Turning notifications back on schedules exactly one alarm again, so repeated toggling
		// never stacks alarms.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
