/*
 * Robolectric tests of the cyclone info screen opened from the JTWC list or the archive, and of
 * the track drawn on its Track tab's map. Positions are turned into pixels through the map's own
 * projection. Route lines are read back through a Canvas that records drawLine calls. A tap is a
 * touch down and up, and the first ViewGroup child of the map is read as the balloon. Times in the
 * documents are built from today's date, because warnings give only day, hour and minute.
 */
package com.zenleza.android.phweather;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zenleza.android.phweather.imported.RouteOverlay;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import standin.WebStandIn;

import static com.zenleza.android.phweather.CycloneActivityTest.RSS;
import static com.zenleza.android.phweather.CycloneActivityTest.WARNINGS;
import static com.zenleza.android.phweather.CycloneActivityTest.graphicShown;
import static com.zenleza.android.phweather.CycloneActivityTest.openCycloneTab;
import static com.zenleza.android.phweather.CycloneActivityTest.png;
import static com.zenleza.android.phweather.CycloneActivityTest.tapRow;
import static com.zenleza.android.phweather.CycloneActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cyclone info screen as the Cyclone tab opens it, from the JTWC list or the archive, and the
 * track its Track tab draws on the map, with the user's place at a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class CycloneInfoTest {

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private WebStandIn web;

	@Before
	public void setUp() throws Exception {
		// Resets statics before the web folder starts, as in CycloneActivityTest.
		AppTestSupport.resetStatics();
		web = WebStandIn.start(docs.getRoot());
	}

	private static CycloneInfoActivity openFirstActiveCyclone() throws Exception {
		// Sub-tab 1 is the JTWC list; row 0 is its first cyclone.
		CycloneActivity cyclone = openCycloneTab(1);
		return tapRow((ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneActiveList), 0);
	}

	/** The map of the Track tab, once a track is on it. */
	private static MapView trackMap(CycloneInfoActivity info) throws Exception {
		MapView map = (MapView) AppTestSupport.currentTab(info).findViewById(R.id.mvCycloneInfoMap);
		// A width above zero is needed as well, because the projection gives no usable pixels
		// before layout.
		assertTrue(AppTestSupport.idleUntil(() -> !map.getOverlays().isEmpty() && map.getWidth() > 0, 60000));
		return map;
	}

	private static Point pixel(MapView map, double latitude, double longitude) {
		// GeoPoint takes microdegrees: 12.5 becomes 12500000.
		return map.getProjection().toPixels(new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6)), new Point());
	}

	/** The lines the map's route overlays draw, in drawing order, as "x1,y1-x2,y2" in pixels. */
	private static List<String> routeLines(MapView map) {
		List<String> lines = new ArrayList<String>();
		Canvas canvas = new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				// Rounded so that the lines compare exactly with the integer Points from the
				// projection.
				lines.add(Math.round(startX) + "," + Math.round(startY) + "-" + Math.round(stopX) + "," + Math.round(stopY));
			}
		};
		for (Overlay overlay : map.getOverlays()) {
			// Only RouteOverlay lines count; marker overlays draw no lines here.
			if (overlay instanceof RouteOverlay) {
				overlay.draw(canvas, map, false);
			}
		}
		return lines;
	}

	/** The route lines joining the points one after the other. */
	private static List<String> route(Point... points) {
		List<String> lines = new ArrayList<String>();
		// n points give n - 1 lines; five points give four, matching subList(0, 4) below.
		for (int i = 1; i < points.length; i++) {
			lines.add(points[i - 1].x + "," + points[i - 1].y + "-" + points[i].x + "," + points[i].y);
		}
		return lines;
	}

	/** Taps the map at the pixel; returns the title and text of the balloon then shown, or null. */
	private static String tap(MapView map, Point at) {
		long now = SystemClock.uptimeMillis();
		// Down and up at one pixel 50 ms apart, which the map takes as a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		for (int i = 0; i < map.getChildCount(); i++) {
			// The first ViewGroup child is the balloon, with title then text; no such child means
			// no balloon and a null result.
			if (map.getChildAt(i) instanceof ViewGroup) {
				ViewGroup balloon = (ViewGroup) map.getChildAt(i);
				return ((TextView) balloon.getChildAt(0)).getText() + "\n" + ((TextView) balloon.getChildAt(1)).getText();
			}
		}
		return null;
	}

	/** A GMT time as the balloons show it, in the device's zone. */
	private static String shown(Calendar gmt) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a z");
		// The device's default zone, so expected texts hold wherever the tests run.
		format.setTimeZone(TimeZone.getDefault());
		return format.format(gmt.getTime());
	}

	@Test
	public void activeTrackIsDrawnAndATappedMarkerShowsItsBalloon() throws Exception {
		// the warning gives the current position as day, hour and minute of the device's month
		Calendar today = new GregorianCalendar();
		Calendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		current.clear();
		// 06:00 GMT on today's date; clear() first zeroes the other fields, such as seconds.
		current.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 6, 0);
		SimpleDateFormat jmvTime = new SimpleDateFormat("yyMMddHH");
		jmvTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat warningTime = new SimpleDateFormat("ddHHmm'Z'");
		warningTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar at = (Calendar) current.clone();

		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Typhoon FANAPI - Western Pacific</title>"
				+ "<guid>wp201516_a</guid></item></channel></rss>");
		// past positions; the file's last match is dropped
		at.add(Calendar.HOUR, -18);
		// Positions are in tenths: "100N1320E" is 10.0N 132.0E, with winds of 25 kts.
		String tcw = "WP1615 FANAPI\n01" + jmvTime.format(at.getTime()) + " 100N1320E  25\n";
		at.add(Calendar.HOUR, 6);
		tcw += "02" + jmvTime.format(at.getTime()) + " 110N1310E  30\n";
		at.add(Calendar.HOUR, 12);
		tcw += "03" + jmvTime.format(at.getTime()) + " 120N1300E  35\n";
		web.put(WARNINGS + "wp1615.tcw", tcw);
		// the current position, then forecasts dated NN HRS after it, each with its own winds
		String now = warningTime.format(current.getTime());
		// From T+0, at becomes T+12 and then T+36, matching the warning's "12 HRS" and "36 HRS"
		// forecasts.
		at.add(Calendar.HOUR, 12);
		String in12 = warningTime.format(at.getTime());
		at.add(Calendar.HOUR, 24);
		String in36 = warningTime.format(at.getTime());
		web.put(WARNINGS + "wp1615web.txt", "1. TYPHOON 16W (FANAPI) WARNING NR 012\n"
				+ "   WARNING POSITION:\n"
				+ "   " + now + " --- NEAR 12.5N 129.5E\n"
				+ "     MOVEMENT PAST SIX HOURS - 285 DEGREES AT 10 KTS\n"
				+ "   MAX SUSTAINED WINDS - 065 KT, GUSTS 080 KT\n"
				+ "   FORECASTS:\n"
				+ "   12 HRS, VALID AT:\n"
				+ "   " + in12 + " --- 13.5N 128.0E\n"
				+ "   MAX SUSTAINED WINDS - 075 KT, GUSTS 090 KT\n"
				+ "   36 HRS, VALID AT:\n"
				+ "   " + in36 + " --- 14.5N 126.5E\n"
				+ "   MAX SUSTAINED WINDS - 090 KT, GUSTS 110 KT\n");

		MapView map = trackMap(openFirstActiveCyclone());

		// In track order: two past positions, the current one, then the two forecasts.
		Point[] track = { pixel(map, 10.0, 132.0), pixel(map, 11.0, 131.0), pixel(map, 12.5, 129.5),
				pixel(map, 13.5, 128.0), pixel(map, 14.5, 126.5) };
		Rect screen = new Rect(0, 0, map.getWidth(), map.getHeight());
		for (Point point : track) {
			// Every point must be on screen, or a tap on it would miss.
			assertTrue(screen.contains(point.x, point.y));
		}
		// Only the first four lines are compared; the overlays may draw more after them.
		assertEquals(route(track), routeLines(map).subList(0, 4));
		// 25 kts times 1.852 is 46.3, shown as 46 km/h.
		assertTrue(tap(map, track[0]).endsWith("Wind: 25.0 kts (46 km/h)\nLocation: 10.0N, 132.0E"));
		assertTrue(tap(map, track[1]).endsWith("Location: 11.0N, 131.0E"));
		assertTrue(tap(map, track[2]).endsWith("Location: 12.5N, 129.5E"));
		assertTrue(tap(map, track[3]).endsWith("Location: 13.5N, 128.0E"));
		assertNull(tap(map, pixel(map, 12.0, 130.0)));

		// T+36 is the time of the 36-hour forecast. Its 90 kts become 167 km/h and its 110 kts of
		// gusts become 204 km/h, and the title drops " - Western Pacific".
		current.add(Calendar.HOUR, 36);
		assertEquals("Typhoon FANAPI\nDate: " + shown(current) + "\nWind: 90.0 kts (167 km/h)\n"
				+ "Gusts: 110.0 kts (204 km/h)\nLocation: 14.5N, 126.5E", tap(map, track[4]));
	}

	@Test
	public void archiveListsYearsAndAYearsCyclonesAndOpensOneWithItsBestTrack() throws Exception {
		// The 2010 archive; the second entry has an empty phName.
		web.put("http://mirror.example/phweather/archive/jtwc_wp_2010.xml",
				"<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>JTWC WP 2010</title><subtitle>jtwc</subtitle>"
				+ "<entry><id>12</id><title>FANAPI</title><intName>FANAPI</intName><phName>INDAY</phName><year>2010</year>"
				+ "<startDate>2010-09-14T12:00:00Z</startDate><endDate>2010-09-21T12:00:00Z</endDate>"
				+ "<maxWind>138</maxWind><pressure>930</pressure></entry>"
				+ "<entry><id>13</id><title>MALAKAS</title><intName>MALAKAS</intName><phName></phName><year>2010</year>"
				+ "<startDate>2010-09-20T12:00:00Z</startDate><endDate>2010-09-25T12:00:00Z</endDate>"
				+ "<maxWind>90</maxWind><pressure>960</pressure></entry></feed>");
		// only the BEST rows of the best-track file are the track; the mirror has none, the primary host has it
		web.put("http://www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/best_tracks/2010/2010s-bwp/bwp122010.txt",
				"WP, 12, 2010091412,   , BEST,   0, 125N, 1305E,  35, 1000, TS\n"
				+ "WP, 12, 2010091412,   , CARQ,   0, 130N, 1320E,  30, 1002, TD\n"
				+ "WP, 12, 2010091418,   , BEST,   0, 135N, 1290E,  65,  980, TY\n"
				+ "WP, 12, 2010091500,   , BEST,   0, 150N, 1270E, 100,  950, TY\n");

		CycloneActivity cyclone = openCycloneTab(2);
		View archive = AppTestSupport.currentTab(cyclone).getWindow().getDecorView();
		ListView years = (ListView) archive.findViewById(R.id.lvCycloneArchiveYear);
		ListAdapter yearItems = years.getAdapter();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Years run from this year down to 1945; in 2025 that is 81 rows.
		assertEquals(thisYear - 1945 + 1, yearItems.getCount());
		assertEquals(String.valueOf(thisYear), yearItems.getItem(0));
		assertEquals("1945", yearItems.getItem(yearItems.getCount() - 1));

		// Row 0 is this year, so 2010 is thisYear - 2010 rows down.
		int year2010 = thisYear - 2010;
		years.performItemClick(yearItems.getView(year2010, null, years), year2010, 0);
		ListView list = (ListView) archive.findViewById(R.id.lvCycloneArchiveList);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null, 60000));
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The category comes from the entry: FANAPI, with maxWind 138, is listed as "Super Typhoon
		// FANAPI", and its phName is shown in parentheses.
		assertEquals("Super Typhoon FANAPI", text(row, R.id.tvCycloneInternationalName));
		assertEquals("(INDAY)", text(row, R.id.tvCycloneLocalName));

		CycloneInfoActivity info = tapRow(list, 0);
		View header = info.getWindow().getDecorView();
		// The code is the entry id with W, so 12 becomes 12W.
		assertEquals("12W", text(header, R.id.tvCycloneInfoCode));
		assertEquals("Super Typhoon FANAPI", text(header, R.id.tvCycloneInfoInternationalName));
		assertEquals("(INDAY)", text(header, R.id.tvCycloneInfoLocalName));
		assertEquals("Sep 14, 2010", text(header, R.id.tvCycloneInfoStartDate));
		assertEquals("Sep 21, 2010", text(header, R.id.tvCycloneInfoEndDate));
		// an archived cyclone has its track only
		assertEquals(1, info.getTabWidget().getTabCount());

		MapView map = trackMap(info);
		// The three BEST rows, 125N 1305E and so on, read as tenths of a degree; they give two
		// lines.
		Point[] track = { pixel(map, 12.5, 130.5), pixel(map, 13.5, 129.0), pixel(map, 15.0, 127.0) };
		assertEquals(route(track), routeLines(map).subList(0, 2));
		Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		time.clear();
		// The second BEST row is stamped 2010091418, which is Sep 14, 2010 at 18:00 GMT.
		time.set(2010, Calendar.SEPTEMBER, 14, 18, 0);
		// An archive balloon's title is the plain name, without category, and it has no Gusts
		// line; 65 kts becomes 120 km/h.
		assertEquals("FANAPI\nDate: " + shown(time) + "\nWind: 65.0 kts (120 km/h)\nLocation: 13.5N, 129.0E",
				tap(map, track[1]));
		assertNull(tap(map, pixel(map, 13.0, 132.0)));
	}

	@Test
	public void trackAndGraphicShowTheirMessageWhenTheirDocumentIsMissingOrBroken() throws Exception {
		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Tropical Storm GONI - Western Pacific</title>"
				+ "<guid>wp201517_a</guid></item></channel></rss>");
		web.put(WARNINGS + "wp1715web.txt", "1. TROPICAL STORM 17W (GONI) WARNING NR 001\n");
		CycloneActivity cyclone = openCycloneTab(1);
		ListView list = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneActiveList);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null, 60000));

		// the warning is withdrawn after the list was loaded
		assertTrue(new File(web.folder(), "www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/warnings/wp1715web.txt").delete());
		CycloneInfoActivity info = tapRow(list, 0);
		// The wait is on the text rather than a count, because the toast may already appear while
		// the activity is being built.
		assertTrue(AppTestSupport.idleUntil(() -> "Sorry, can't load cyclone tracks data.".equals(ShadowToast.getTextOfLatestToast()), 60000));

		// a warning text with no position in it, and no .tcw
		web.put(WARNINGS + "wp1715web.txt", "<html><body>Service unavailable</body></html>");
		int toasts = ShadowToast.shownToastCount();
		// Refresh reloads the track from the now broken text.
		assertTrue(shadowOf(AppTestSupport.currentTab(info)).clickMenuItem(R.id.menu_refresh));
		assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 60000));
		assertEquals("Sorry, can't load cyclone tracks data.", ShadowToast.getTextOfLatestToast());

		// no warning graphic
		info.getTabWidget().getChildTabViewAt(1).performClick();
		// No "wp1715.gif" was put, so the Graphic tab fails with this message.
		assertTrue(AppTestSupport.idleUntil(() -> "Error processing data.".equals(ShadowToast.getTextOfLatestToast()), 60000));
	}

	@Test
	public void warningGraphicComesFromTheMirrorWhenTheMainServerHasNoWarning() throws Exception {
		// Only this host holds the warning; the main warnings host has nothing for 17W.
		String mirror = "http://warnings-mirror.example/NOOC/nmfc-ph/RSS/jtwc/warnings/";
		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Tropical Storm GONI - Western Pacific</title>"
				+ "<guid>wp201517_a</guid></item></channel></rss>");
		web.put(mirror + "wp1715web.txt", "1. TROPICAL STORM 17W (GONI) WARNING NR 001\n");
		web.put(mirror + "wp1715.gif", png(7, 5));

		// Only the mirror's PNG is 7 px wide, so this width shows where the graphic came from.
		assertEquals(7, graphicShown(openFirstActiveCyclone()).getWidth());
	}

	@Test
	public void locationButtonMarksTheFeaturedLocationOrSaysThereIsNone() throws Exception {
		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Tropical Storm GONI - Western Pacific</title>"
				+ "<guid>wp201517_a</guid></item></channel></rss>");
		web.put(WARNINGS + "wp1715web.txt", "1. TROPICAL STORM 17W (GONI) WARNING NR 001\n");
		CycloneInfoActivity info = openFirstActiveCyclone();
		// a warning with no position: the track's load ends with its message
		assertTrue(AppTestSupport.idleUntil(() -> "Sorry, can't load cyclone tracks data.".equals(ShadowToast.getTextOfLatestToast()), 60000));
		View button = AppTestSupport.currentTab(info).findViewById(R.id.btnCycloneInfoMapLocation);
		MapView map = (MapView) AppTestSupport.currentTab(info).findViewById(R.id.mvCycloneInfoMap);

		// With no saved location, the button shows a toast and adds no overlay.
		button.performClick();
		assertEquals("Your location is not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(map.getOverlays().isEmpty());

		// Stores Manila as the user's location.
		WeatherActivityTest.saveManila(RuntimeEnvironment.getApplication());
		button.performClick();
		assertEquals("Your location is approximate.", ShadowToast.getTextOfLatestToast());
		// The tap on the marker at Manila's coordinates shows the "You are here" balloon.
		assertEquals("You are here\nManila, Metro Manila, Philippines\nCoordinates: 14.5995, 120.9842",
				tap(map, pixel(map, 14.5995, 120.9842)));
	}
}
