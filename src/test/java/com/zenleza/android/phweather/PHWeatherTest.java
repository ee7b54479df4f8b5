/*
 * Drives the app's tabbed main activity under Robolectric and checks its tab bar, the first-start
 * disclaimer, the tab reopened on a later start, and the Weather tab's Hide/Show tabs, Share and
 * About menu items. Before each test, setUp resets static state through AppTestSupport, starts
 * WebStandIn over an empty temporary folder, and opens the "PHWeatherSettings" preferences that
 * the tests read to see what the app stored. Most tests launch through AppTestSupport and reach
 * the Weather tab's own activity with currentTab, because the menu handlers belong to that child
 * activity. Dialog button clicks are followed by idling the main looper so that posted work has
 * run before anything is asserted.
 */
package com.zenleza.android.phweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenleza.android.phweather.utils.WebHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebStandIn;

/**
 * The main screen: its tabs, the disclaimer gate, the remembered tab, and the Weather tab's
 * menu items Hide tabs / Show tabs, Share and About.
 */
@RunWith(RobolectricTestRunner.class)
public class PHWeatherTest {

	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards, so the web server never
	 * serves a document left over from another test.
	 */
	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		// Runs before any activity is built, so each test launches the app from the same static
		// state.
		AppTestSupport.resetStatics();
		// no document is served: nothing reaches the real web
		WebStandIn.start(docs.getRoot());
		app = RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE; the name must match the file the app writes, or every stored
		// answer checked below would read as its default.
		preferences = app.getSharedPreferences("PHWeatherSettings", 0);
	}

	@Test
	public void fiveTabsShowTheirLabelsAndIconsAndTheDummyIsHidden() {
		PHWeather main = AppTestSupport.launch(true);

		TabWidget tabs = main.getTabHost().getTabWidget();
		// Six tabs exist: the five checked in the loop, and a sixth at index 5 that must stay
		// hidden.
		assertEquals(6, tabs.getTabCount());
		String[] labels = { main.getString(R.string.tab_weather), main.getString(R.string.tab_locations),
				main.getString(R.string.tab_satellite), main.getString(R.string.tab_news), main.getString(R.string.tab_cyclone) };
		int[] icons = { R.drawable.ic_tab_weather, R.drawable.ic_tab_locations, R.drawable.ic_tab_satellite,
				R.drawable.ic_tab_news, R.drawable.ic_tab_cyclone };
		// The labels and icons arrays follow the tab order, so reordering or adding a visible tab
		// means changing both arrays and this bound.
		for (int i = 0; i < 5; i++) {
			View tab = tabs.getChildTabViewAt(i);
			assertEquals(View.VISIBLE, tab.getVisibility());
			assertEquals(labels[i], ((TextView) tab.findViewById(android.R.id.title)).getText().toString());
			ImageView icon = (ImageView) tab.findViewById(android.R.id.icon);
			assertEquals(View.VISIBLE, icon.getVisibility());
			// The drawable's shadow records the resource it was inflated from, which is compared
			// with the expected icon id.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals(View.GONE, tabs.getChildTabViewAt(5).getVisibility());
		assertTrue(AppTestSupport.currentTab(main) instanceof WeatherActivity);
	}

	@Test
	public void disclaimerIsShownOnFirstStartAndAgreeIsRemembered() {
		// Built directly rather than through AppTestSupport.launch, so nothing has stored an
		// answer yet and the disclaimer must appear.
		PHWeather main = Robolectric.buildActivity(PHWeather.class).setup().get();

		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		assertEquals(main.getString(R.string.app_name) + " " + main.getString(R.string.disclaimer_title),
				shadowOf(disclaimer).getTitle().toString());
		// A non-cancelable dialog cannot be dismissed with Back, so the user has to pick Agree or
		// Exit.
		assertFalse(shadowOf(disclaimer).isCancelable());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effects are posted to the main looper; idling runs them before the dialog
		// and the preference are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(disclaimer.isShowing());
		assertTrue(preferences.getBoolean("disclaimer_agree", false));
		assertFalse(main.isFinishing());

		// the next start shows no disclaimer
		Robolectric.buildActivity(PHWeather.class).setup();
		// The latest dialog is still the first one, so the second start created no new dialog.
		assertSame(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void disclaimerExitClosesTheApp() {
		// launch(false) leaves the disclaimer showing, as the next assertion checks.
		PHWeather main = AppTestSupport.launch(false);

		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		disclaimer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The default passed here is true, so the check passes only if Exit stored an explicit
		// false.
		assertFalse(preferences.getBoolean("disclaimer_agree", true));
	}

	@Test
	public void lastChosenTabIsReopenedOnTheNextStart() {
		// With the answer already stored, no disclaimer blocks the tab click.
		preferences.edit().putBoolean("disclaimer_agree", true).commit();
		ActivityController<PHWeather> first = Robolectric.buildActivity(PHWeather.class).setup();
		// Child tab 1 is Locations, the second entry in the label order checked above.
		first.get().getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		assertTrue(AppTestSupport.currentTab(first.get()) instanceof LocationsActivity);
		// The first activity runs to destroy before the second start, so the choice must already
		// be stored for the next start to reopen it under the tag "locations".
		first.pause().stop().destroy();

		PHWeather next = AppTestSupport.launch(true);
		assertEquals("locations", next.getTabHost().getCurrentTabTag());
		assertTrue(AppTestSupport.currentTab(next) instanceof LocationsActivity);
	}

	@Test
	public void menuHidesAndShowsTheTabBar() {
		PHWeather main = AppTestSupport.launch(true);
		Activity weather = AppTestSupport.currentTab(main);
		// The test builds the menu itself so that it holds the same items whose visibility the
		// Hide and Show handlers switch.
		Menu menu = new RoboMenu(weather);
		weather.onCreateOptionsMenu(menu);
		TabWidget tabs = main.getTabHost().getTabWidget();

		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(weather).clickMenuItem(R.id.menu_tab_hide));
		assertEquals(View.GONE, tabs.getVisibility());
		assertFalse(menu.findItem(R.id.menu_tab_hide).isVisible());
		assertTrue(menu.findItem(R.id.menu_tab_show).isVisible());

		assertTrue(shadowOf(weather).clickMenuItem(R.id.menu_tab_show));
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertTrue(menu.findItem(R.id.menu_tab_hide).isVisible());
		assertFalse(menu.findItem(R.id.menu_tab_show).isVisible());
	}

	@Test
	public void shareSendsAPngOfTheWeatherTab() throws Exception {
		PHWeather main = AppTestSupport.launch(true);
		Activity weather = AppTestSupport.currentTab(main);

		assertTrue(shadowOf(weather).clickMenuItem(R.id.menu_share));

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The screenshot is expected as weather.png in the image cache's disk directory, and the
		// send intent must point to that exact file.
		File png = new File(WebHelper.getImageCache().getDiskCacheDirectory(), "weather.png");
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(png)) {
			// Reading all 8 bytes proves the file is at least as long as a PNG signature.
			assertEquals(8, in.read(head));
		}
		// The fixed eight-byte PNG signature shows the file holds PNG data and not merely a .png
		// name.
		assertTrue(Arrays.equals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head));
	}

	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		PHWeather main = AppTestSupport.launch(true);
		Activity weather = AppTestSupport.currentTab(main);

		assertTrue(shadowOf(weather).clickMenuItem(R.id.menu_about));

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// Guards against a manifest with no versionName, so the dialog is compared with a real
		// version string.
		assertNotNull(version);
		assertEquals(version, ((TextView) about.findViewById(R.id.tvAboutAppVersion)).getText().toString());
	}
}
