/*
 * Robolectric tests drive PHWeather's Locations tab through its real views, menus and dialogs:
 * search, tapping a row to feature it, auto-detect from a fix, delete from the long-press menu,
 * and weather updates. setUp clears app statics, serves web documents from a fresh temporary
 * folder, and puts a Geocoder into LocationsHelper's static fields. That Geocoder's blocking name
 * lookups are routed through a proxy service to the ShadowGeocoder's canned list. lookupAsked and
 * lookupHeld let a test see that a lookup has started and hold it on the finder thread, so the
 * screen can be acted on mid-lookup. tearDown always releases a held lookup.
 */
package com.zenleza.android.phweather;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.utils.LocationsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import standin.WebStandIn;

import static com.zenleza.android.phweather.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Locations tab: search, tap to feature, auto-detect, delete and update. */
@RunWith(RobolectricTestRunner.class)
public class LocationsActivityTest {

	/**
	 * Each test gets a new folder, and its root holds the documents web serves, so no test sees
	 * another's documents.
	 */
	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private Application app;
	private WebStandIn web;
	/**
	 * Shadow of the injected Geocoder: the list given to its setFromLocation is what the app gets
	 * both for searched names and for detected fixes.
	 */
	private ShadowGeocoder geocoder;
	/**
	 * Set by openLocations; its tab host reports tab 0 once a location is featured and the Weather
	 * tab opens, and tab 1 for Locations.
	 */
	private PHWeather host;
	/**
	 * Released once per forwardGeocode call, even while the answer is held, so tryAcquire proves
	 * that a search reached the geocoder.
	 */
	private final Semaphore lookupAsked = new Semaphore(0);
	/**
	 * Volatile because the test thread sets it and the finder thread reads it inside the proxy;
	 * while null, lookups answer at once.
	 */
	private volatile CountDownLatch lookupHeld;

	@Before
	public void setUp() throws Exception {
		// Runs first so static state from an earlier test is gone before this test's Geocoder is
		// put into the helper.
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		web = WebStandIn.start(docs.getRoot());
		// the helper keeps the first Geocoder and LocationManager it makes: this test's phone answers
		Geocoder phoneGeocoder = new Geocoder(app);
		geocoder = shadowOf(phoneGeocoder);
		answerNameLookupsFromShadow(phoneGeocoder);
		// Replaces whatever Geocoder the helper held, so every lookup in this test goes through
		// the proxy below.
		setHelperField("geoCoder", phoneGeocoder);
		// Cleared so the helper does not keep a LocationManager from an earlier test's
		// application.
		setHelperField("locationManager", null);
	}

	@After
	public void tearDown() {
		// a failed test must not leave the finder thread waiting
		if (lookupHeld != null) {
			// Lets a proxy call still blocked in await return, so the finder thread can end.
			lookupHeld.countDown();
		}
	}

	/**
	 * Robolectric's ShadowGeocoder answers a name lookup only in its listener form; the blocking form
	 * the app calls asks the location service (and gives up after 15 s). The service is pointed at
	 * the shadow's answer, which waits while lookupHeld is set, as a slow geocoder does.
	 */
	private void answerNameLookupsFromShadow(Geocoder geocoder) throws Exception {
		// Only forwardGeocode is answered; every other method called on this proxy service returns
		// null.
		ILocationManager service = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
				new Class<?>[] { ILocationManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("forwardGeocode")) {
						// Released before any wait, so the test learns that the lookup began while
						// the answer is still held back.
						lookupAsked.release();
						if (lookupHeld != null) {
							// Blocks the finder thread, not the main looper, until the test or
							// tearDown counts down.
							lookupHeld.await();
						}
						ForwardGeocodeRequest request = (ForwardGeocodeRequest) args[0];
						IGeocodeCallback callback = (IGeocodeCallback) args[1];
						// The shadow answers its listener form from the setFromLocation list; that
						// answer is handed to the callback that the app's blocking call is waiting
						// on.
						geocoder.getFromLocationName(request.getLocationName(), request.getMaxResults(),
								new Geocoder.GeocodeListener() {
									public void onGeocode(List<Address> addresses) {
										try {
											callback.onResults(addresses);
										} catch (RemoteException e) {
											// The listener cannot throw a checked exception, so a
											// failed callback becomes an unchecked one and fails
											// the lookup.
											throw new IllegalStateException(e);
										}
									}
								});
					}
					return null;
				});
		// mService is Geocoder's private field; only this Geocoder instance gets the proxy.
		Field field = Geocoder.class.getDeclaredField("mService");
		field.setAccessible(true);
		field.set(geocoder, service);
	}

	private static void setHelperField(String name, Object value) throws Exception {
		// The helper's fields are static, so set is given a null target.
		Field field = LocationsHelper.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Address place(String locality, String admin, String country, double lat, double lon) {
		Address address = new Address(Locale.US);
		address.setLocality(locality);
		address.setAdminArea(admin);
		address.setCountryName(country);
		// A country code is set only together with a country name, so a place built with a null
		// country has neither.
		address.setCountryCode(country == null ? null : "PH");
		address.setLatitude(lat);
		address.setLongitude(lon);
		return address;
	}

	/** Stores a location as the app does, returning its id. */
	private long store(Address address, boolean featured) {
		WeatherLocation location = new WeatherLocation();
		location.address = address;
		location.isFeatured = featured;
		LocationsHelper.saveLocation(location, app);
		// The id is read after saveLocation, which assigns it, so tests can compare it with later
		// featured ids.
		return location.id;
	}

	/** Starts the app on the Locations tab, the one the user left it on. */
	private LocationsActivity openLocations() {
		// Committed before launch so the app reads "locations" as the last tab and opens on it.
		app.getSharedPreferences("PHWeatherSettings", 0).edit().putString("current_main_tab", "locations").commit();
		host = AppTestSupport.launch(true);
		return (LocationsActivity) AppTestSupport.currentTab(host);
	}

	private static ListView list(LocationsActivity locations) {
		return (ListView) locations.findViewById(R.id.listViewLocations);
	}

	/** A row as the list draws it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the row reflects the
		// adapter's current data even when that row is not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static boolean starred(ListView list, int position) {
		return row(list, position).findViewById(R.id.ivWeatherLocationFeaturedIcon).getVisibility() == View.VISIBLE;
	}

	private static boolean spinning(ListView list, int position) {
		return row(list, position).findViewById(R.id.pbWeatherLocationUpdate).getVisibility() == View.VISIBLE;
	}

	private static void search(LocationsActivity locations, String text) {
		((EditText) locations.findViewById(R.id.editTextLocation)).setText(text);
		locations.findViewById(R.id.imageButtonSearch).performClick();
	}

	/** Menu, then an item of it, as the user does: a disabled item does nothing (false). */
	private static boolean tapMenu(LocationsActivity locations, int id) {
		// Goes through the window's options panel as a menu tap does, so the return value is false
		// when the item is disabled.
		return locations.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** Long-presses a row and taps an item of its context menu. */
	private static void longPress(ListView list, int position, int item) {
		// Needs the row laid out, since getChildAt returns only attached children; tests first
		// wait on getChildCount.
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu appears as an alert dialog; item 1 is the one the tests use to delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work the chosen item posted, so deletions are visible to the asserts that
		// follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on screen, other than the progress dialog. */
	private static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; a dismissed
		// dialog also gives null.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	private static Location fix(String provider, double lat, double lon) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** A GPS fix reaches the tab, which starts a detection; nothing else queued for the screen runs. */
	private void fixArrives(double lat, double lon) {
		// Only a listener registered for the GPS provider receives this fix.
		phoneLocation().simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lon));
		// The loop stops at the first task after which the tab's listener is gone, leaving later
		// tasks, such as what the finder posts, unrun.
		while (!phoneLocation().getLocationUpdateListeners().isEmpty()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Waits for the finder thread to end; what it found still waits for the screen. */
	private static void finderEnds() throws Exception {
		// locationThread is a static field of LocationsActivity, hence get(null).
		Field field = LocationsActivity.class.getDeclaredField("locationThread");
		field.setAccessible(true);
		((Thread) field.get(null)).join(10000);
	}

	private ShadowLocationManager phoneLocation() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// The loop keeps overwriting found, so the last matching broadcast wins; null when none
		// was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** Serves what WeatherService fetches for a location's current weather. */
	private void serveCurrentWeather(double lat, double lon, int woeid, String temp) throws Exception {
		// The lat/lon text comes from Java's double formatting (14.5995 stays "14.5995"), so a key
		// matches only if the app builds the same text; this document gives the woeid.
		web.put("http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D%22"
				+ lat + "%2C" + lon + "%22%20and%20gflags%3D%22R%22&format=xml",
				"<query><results><Result><woeid>" + woeid + "</woeid></Result></results></query>");
		// Forecast for that woeid in Celsius; temp is what the row later shows, e.g. "31" appears
		// as "31° C".
		web.put("http://weather.yahooapis.com/forecastrss?w=" + woeid + "&u=c",
				"<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel><title>x</title>"
				+ "<yweather:wind chill=\"31\" direction=\"200\" speed=\"11.27\"/>"
				+ "<yweather:atmosphere humidity=\"79\" pressure=\"1009.1\"/><yweather:astronomy sunrise=\"5:48 am\" sunset=\"6:05 pm\"/>"
				+ "<item><title>c</title><yweather:condition text=\"Partly Cloudy\" code=\"30\" temp=\"" + temp + "\"/></item></channel></rss>");
		// Third document of the fetch, giving the time zone for the same coordinates.
		web.put("http://api.geonames.org/timezoneJSON?lat=" + lat + "&lng=" + lon + "&username=YOUR_GEONAMES_USERNAME",
				"{\"timezoneId\":\"Asia/Manila\"}");
	}

	/** Menu Update, then ticks the given rows of its dialog and taps its Update button. */
	private static void updateChosen(LocationsActivity locations, int... rows) {
		// Fails the test if the Update item is disabled, which happens when there are no
		// locations.
		assertTrue(tapMenu(locations, R.id.menu_update));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.lvLocationsUpdate);
		for (int row : rows) {
			// Each click toggles a row's tick, so passing the same row twice leaves it unticked.
			shadowOf(choices).performItemClick(row);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchListsMatchesAndATapFeaturesOneAndOpensTheWeatherTab() throws Exception {
		// The canned list answers any searched text, so "city" does no filtering here.
		geocoder.setFromLocation(Arrays.asList(place("Makati", "Metro Manila", "Philippines", 14.5547, 121.0244),
				place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854)));
		LocationsActivity locations = openLocations();

		search(locations, "city");
		ListView list = list(locations);
		// Polls while running the main looper until the search result shows two rows or 10 s pass.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals("Makati", rowText(list, 0, R.id.tvWeatherLocationName));
		// The area line is the admin area followed by the country in parentheses.
		assertEquals("Central Visayas (Philippines)", rowText(list, 1, R.id.tvWeatherLocationAreaAndCountry));

		// Featuring a row switches to tab 0 and broadcasts the saved id as location_id.
		shadowOf(list).performItemClick(1);
		assertEquals(0, host.getTabHost().getCurrentTab());
		WeatherLocation featured = LocationsHelper.getFeaturedLocation(app, null);
		assertEquals("Cebu City", featured.address.getLocality());
		assertEquals(featured.id, lastBroadcast(Constants.WEATHER_LOCATION_CHANGED).getLongExtra("location_id", 0));
	}

	@Test
	public void autoDetectTurnsAFixIntoTheFeaturedLocation() throws Exception {
		// With GPS enabled, auto-detect registers a listener that the simulated fix then reaches.
		phoneLocation().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		geocoder.setFromLocation(Arrays.asList(place("Quezon City", "Metro Manila", "Philippines", 14.676, 121.0437)));
		LocationsActivity locations = openLocations();

		locations.findViewById(R.id.btnAutoDetect).performClick();
		// The fix is turned into an address from the same canned list, giving Quezon City.
		phoneLocation().simulateLocation(fix(LocationManager.GPS_PROVIDER, 14.676, 121.0437));

		assertTrue(idleUntil(() -> host.getTabHost().getCurrentTab() == 0, 10000));
		WeatherLocation featured = LocationsHelper.getFeaturedLocation(app, null);
		assertEquals("Quezon City", featured.address.getLocality());
		assertEquals(featured.id, lastBroadcast(Constants.WEATHER_LOCATION_CHANGED).getLongExtra("location_id", 0));
	}

	@Test
	public void aRowTappedAsADetectionEndsIsTheOneOpened() throws Exception {
		phoneLocation().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		geocoder.setFromLocation(Arrays.asList(place("Quezon City", "Metro Manila", "Philippines", 14.676, 121.0437)));
		store(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842), true);
		long cebu = store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), false);
		LocationsActivity locations = openLocations();

		// the progress dialog closed, a listed row is tapped as the detection ends
		locations.findViewById(R.id.btnAutoDetect).performClick();
		// The progress dialog is gone, but the finder's result is not yet on screen.
		fixArrives(14.676, 121.0437);
		finderEnds();
		// The tap runs before the detection's posted result, yet Cebu City (row 1) must stay
		// featured and be the one opened.
		shadowOf(list(locations)).performItemClick(1);
		assertEquals(cebu, LocationsHelper.getFeaturedLocation(app, null).id);
		assertEquals(0, host.getTabHost().getCurrentTab());
	}

	@Test
	public void aSearchStartedAsADetectionEndsLeavesTheDetectedPlaceFeatured() throws Exception {
		phoneLocation().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		geocoder.setFromLocation(Arrays.asList(place("Quezon City", "Metro Manila", "Philippines", 14.676, 121.0437)));
		LocationsActivity locations = openLocations();

		locations.findViewById(R.id.btnAutoDetect).performClick();
		fixArrives(14.676, 121.0437);
		finderEnds();
		// a search is tapped as the detection ends
		lookupHeld = new CountDownLatch(1);
		search(locations, "quezon");
		assertTrue(lookupAsked.tryAcquire(10, TimeUnit.SECONDS));
		// Idling runs the detection's result, which opens the Weather tab with Quezon City
		// featured while the search is still held.
		assertTrue(idleUntil(() -> host.getTabHost().getCurrentTab() == 0, 10000));
		assertEquals("Quezon City", LocationsHelper.getFeaturedLocation(app, null).address.getLocality());

		// Releases the held search and waits for its thread and its posted work, so nothing
		// outlives the test.
		lookupHeld.countDown();
		finderEnds();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingTheAppBeforeAFixStopsTheDetection() {
		phoneLocation().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.getSharedPreferences("PHWeatherSettings", 0).edit().putString("current_main_tab", "locations")
				.putBoolean("disclaimer_agree", true).commit();
		ActivityController<PHWeather> main = Robolectric.buildActivity(PHWeather.class).setup();
		AppTestSupport.currentTab(main.get()).findViewById(R.id.btnAutoDetect).performClick();
		assertFalse(phoneLocation().getLocationUpdateListeners().isEmpty());

		// Destroying the app before any fix must unregister the auto-detect listener.
		main.pause().stop().destroy();
		assertTrue(phoneLocation().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void deleteFromTheLongPressMenuFeaturesTheNext() throws Exception {
		store(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842), true);
		long cebu = store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), false);
		LocationsActivity locations = openLocations();
		ListView list = list(locations);
		// Waits until both rows are laid out, since longPress uses getChildAt.
		assertTrue(idleUntil(() -> list.getChildCount() == 2, 5000));

		// Deletes the featured Manila row, so Cebu City, the only one left, takes the star and a
		// change is broadcast.
		longPress(list, 0, 1);
		assertEquals(1, LocationsHelper.loadLocationsFromProvider(app).size());
		assertEquals(cebu, LocationsHelper.getFeaturedLocation(app, null).id);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(starred(list, 0));
		assertNotNull(lastBroadcast(Constants.WEATHER_LOCATION_CHANGED));
	}

	@Test
	public void updateRefreshesTheChosenLocationsOneAfterAnother() throws Exception {
		long manila = store(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842), true);
		store(place("Makati", "Metro Manila", "Philippines", 14.5547, 121.0244), false);
		long cebu = store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), false);
		serveCurrentWeather(14.5995, 120.9842, 1199477, "31");
		serveCurrentWeather(10.3157, 123.8854, 1199079, "28");
		LocationsActivity locations = openLocations();
		ListView list = list(locations);

		// Ticks Manila (row 0) and Cebu City (row 2), leaving Makati unticked.
		updateChosen(locations, 0, 2);
		assertTrue(idleUntil(() -> spinning(list, 0) && spinning(list, 2), 5000));
		// Only the first chosen row's service is started at this point; running it serves Manila's
		// documents.
		assertEquals(manila, AppTestSupport.runStartedService().getLongExtra("location_id", 0));
		// Waits for Manila's temperature to come back as "31° C" before looking for the next
		// service.
		assertTrue(idleUntil(() -> rowText(list, 0, R.id.tvWeatherLocationTemperature).equals("31\u00b0 C"), 10000));
		// the answer for the first asks for the next
		assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000));
		assertEquals(cebu, AppTestSupport.runStartedService().getLongExtra("location_id", 0));
		assertTrue(idleUntil(() -> rowText(list, 2, R.id.tvWeatherLocationTemperature).equals("28\u00b0 C"), 10000));
		// Makati was not chosen, so it keeps the dash shown when there is no temperature.
		assertEquals("-", rowText(list, 1, R.id.tvWeatherLocationTemperature));
		// After both chosen rows, no further service is started.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void searchKeepsNamedPlacesInACountryElseSaysNotFound() throws Exception {
		// No locality and no admin area, but a feature name: this place is kept with its landmark
		// name.
		Address landmark = place(null, null, "Philippines", 14.5896, 120.9747);
		landmark.setFeatureName("Intramuros");
		// Of the four places, the second (no country) and the fourth (a blank town and no feature
		// name) are dropped.
		geocoder.setFromLocation(Arrays.asList(place("Makati", "Metro Manila", "Philippines", 14.5547, 121.0244),
				place("Makati", "Metro Manila", null, 14.5547, 121.0244), landmark,
				place(" ", "Metro Manila", "Philippines", 14.6, 121.0)));
		store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), true);
		LocationsActivity locations = openLocations();
		ListView list = list(locations);

		// while the Geocoder looks, the saved row stays listed
		lookupHeld = new CountDownLatch(1);
		search(locations, "makati");
		assertTrue(lookupAsked.tryAcquire(10, TimeUnit.SECONDS));
		// While the lookup is held, the adapter still lists only the saved Cebu City row.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cebu City", rowText(list, 0, R.id.tvWeatherLocationName));
		lookupHeld.countDown();
		// and a long press as the search ends is for that row
		finderEnds();
		list.showContextMenuForChild(list.getChildAt(0));
		assertEquals("Cebu City", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// no country, or neither a town nor a landmark name: dropped; a landmark stands in for the town
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals("Intramuros", rowText(list, 1, R.id.tvWeatherLocationName));
		// A null admin area leaves nothing before the space and the parenthesised country.
		assertEquals(" (Philippines)", rowText(list, 1, R.id.tvWeatherLocationAreaAndCountry));

		geocoder.setFromLocation(Collections.<Address>emptyList());
		search(locations, "atlantis");
		assertTrue(idleUntil(() -> shownDialog() != null, 10000));
		assertEquals("Not found", shadowOf(shownDialog()).getTitle());
		// A search with no result also empties the list.
		assertEquals(0, list.getAdapter().getCount());

		// With no active network the search stops before any lookup, and the toast is shown
		// without idling.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(locations, "makati");
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingAPlaceAgainUpdatesItsRowAndMovesTheStar() throws Exception {
		store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), true);
		LocationsActivity locations = openLocations();
		ListView list = list(locations);
		geocoder.setFromLocation(Arrays.asList(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842)));
		search(locations, "manila");
		assertTrue(idleUntil(() -> rowText(list, 0, R.id.tvWeatherLocationName).equals("Manila"), 10000));
		shadowOf(list).performItemClick(0);
		// Kept to check that saving Manila again later keeps this id.
		long manila = LocationsHelper.getFeaturedLocation(app, null).id;

		// back on the Locations tab: Cebu, Manila; tapping Cebu gives it the star
		host.getTabHost().setCurrentTab(1);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		host.getTabHost().setCurrentTab(1);
		assertTrue(starred(list, 0));
		assertFalse(starred(list, 1));

		geocoder.setFromLocation(Arrays.asList(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842)));
		search(locations, "manila");
		// The search shows one result, Manila again.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
		shadowOf(list).performItemClick(0);
		host.getTabHost().setCurrentTab(1);
		// Saving an existing place again keeps the count at two, so its row is updated rather than
		// added, and the star moves to row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(starred(list, 0));
		assertTrue(starred(list, 1));
		assertEquals(manila, LocationsHelper.getFeaturedLocation(app, null).id);
	}

	@Test
	public void autoDetectNeedsAnEnabledProviderAndAnAddress() throws Exception {
		// With both providers off, auto-detect must register no listener.
		phoneLocation().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		phoneLocation().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LocationsActivity locations = openLocations();
		locations.findViewById(R.id.btnAutoDetect).performClick();
		assertTrue(phoneLocation().getLocationUpdateListeners().isEmpty());

		// the network gives a fix, for which the Geocoder knows no address
		phoneLocation().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		geocoder.setFromLocation(Collections.<Address>emptyList());
		locations.findViewById(R.id.btnAutoDetect).performClick();
		// The network fix finds no address because the canned list is empty.
		phoneLocation().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 14.676, 121.0437));
		assertTrue(idleUntil(() -> shownDialog() != null, 10000));
		assertEquals("Not found", shadowOf(shownDialog()).getTitle());
		// The Not found dialog leaves the user on Locations (tab 1) with nothing featured.
		assertEquals(1, host.getTabHost().getCurrentTab());
		assertNull(LocationsHelper.getFeaturedLocation(app, null));
	}

	@Test
	public void deletingAnotherRowKeepsTheStarAndTheLastLeavesNone() throws Exception {
		long manila = store(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842), true);
		store(place("Cebu City", "Central Visayas", "Philippines", 10.3157, 123.8854), false);
		LocationsActivity locations = openLocations();
		ListView list = list(locations);
		assertTrue(idleUntil(() -> list.getChildCount() == 2, 5000));

		// Deleting the unfeatured Cebu City keeps Manila featured and sends no change broadcast.
		longPress(list, 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(manila, LocationsHelper.getFeaturedLocation(app, null).id);
		assertNull(lastBroadcast(Constants.WEATHER_LOCATION_CHANGED));

		assertTrue(idleUntil(() -> list.getChildCount() == 1, 5000));
		longPress(list, 0, 1);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(LocationsHelper.loadLocationsFromProvider(app).isEmpty());
		// Deleting the last location broadcasts a change with no location_id extra.
		assertFalse(lastBroadcast(Constants.WEATHER_LOCATION_CHANGED).hasExtra("location_id"));
	}

	@Test
	public void updateIsOfferedWithLocationsAndAMissingDocumentLeavesADash() throws Exception {
		LocationsActivity locations = openLocations();
		ListView list = list(locations);
		// With no saved locations the Update item is disabled.
		assertFalse(tapMenu(locations, R.id.menu_update));

		store(place("Manila", "Metro Manila", "Philippines", 14.5995, 120.9842), true);
		// Refresh reloads the list, so the Manila stored after opening shows as one row.
		assertTrue(tapMenu(locations, R.id.menu_refresh));
		assertEquals(1, list.getAdapter().getCount());

		// Update with nothing ticked gives a toast and starts no service.
		updateChosen(locations);
		assertTrue(idleUntil(() -> app.getString(R.string.location_update_no_selection).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNull(shadowOf(app).peekNextStartedService());
		// a row ticked and unticked again is no choice either: the menus stay on
		updateChosen(locations, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Refresh still answers after an empty choice, so no update is left running.
		assertTrue(tapMenu(locations, R.id.menu_refresh));

		// nothing is served: the row stops loading and shows no temperature
		updateChosen(locations, 0);
		assertTrue(idleUntil(() -> spinning(list, 0), 5000));
		AppTestSupport.runStartedService();
		assertTrue(idleUntil(() -> !spinning(list, 0), 10000));
		assertEquals("-", rowText(list, 0, R.id.tvWeatherLocationTemperature));
		// Once the failed update ends, Update is offered again.
		assertTrue(tapMenu(locations, R.id.menu_update));
	}
}
