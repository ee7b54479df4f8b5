/*
 * Robolectric tests of the Cyclone tab, its three sub-tabs and the info screen its lists open.
 * Before each test the app's static fields are reset, and documents put with web.put are written
 * under a fresh temporary folder and served to the app at their URLs. Each test opens main tab 4
 * and a sub-tab, then idles the main looper until the list's adapter appears. A row tap's started
 * intent is read back and its activity built by hand. The static helpers are shared with
 * CycloneInfoTest.
 */
package com.zenleza.android.phweather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import standin.WebStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Cyclone tab and its PAGASA, JTWC and Archive tabs, and the info screen the JTWC list opens. */
@RunWith(RobolectricTestRunner.class)
public class CycloneActivityTest {

	static final String RSS = "http://rss.wunderground.com/auto/rss_full/tropical/index.xml?basin=wp";
	/**
	 * Warning file names come from an item's guid: "wp201512_a" holds year 15 and number 12,
	 * giving "wp1215web.txt", "wp1215.gif" and the code 12W.
	 */
	static final String WARNINGS = "http://www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/warnings/";

	/**
	 * A new folder for each test, so documents put by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private WebStandIn web;

	@Before
	public void setUp() throws Exception {
		// Runs before anything starts, so the helpers take this test's application and not one
		// left by an earlier test.
		AppTestSupport.resetStatics();
		web = WebStandIn.start(docs.getRoot());
	}

	/** Starts the app and opens its Cyclone tab, then the sub-tab at the index, as taps would. */
	static CycloneActivity openCycloneTab(int index) throws Exception {
		// Index 4 is the Cyclone main tab. openTab first waits for the Weather tab to turn to
		// Locations.
		CycloneActivity cyclone = (CycloneActivity) AppTestSupport.openTab(4);
		cyclone.getTabWidget().getChildTabViewAt(index).performClick();
		return cyclone;
	}

	/** The JTWC list, once loaded. */
	private static ListView activeList(CycloneActivity cyclone) throws Exception {
		ListView list = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneActiveList);
		// Loading runs as background work and only moves forward while the looper is idled; 60000
		// is real milliseconds.
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null, 60000));
		return list;
	}

	/** Taps the row once the list has rows; returns the info screen the tap asked for, started. */
	static CycloneInfoActivity tapRow(ListView list, int position) throws Exception {
		// The row must exist before the tap; for example, position 1 needs a count of at least 2.
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 60000));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Robolectric only records the started intent and does not launch it. Reading it also
		// consumes it, so each tap sees its own intent.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CycloneInfoActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(CycloneInfoActivity.class, open).setup().get();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits for the next toast; returns its text. */
	private static String nextToast(int shown) throws Exception {
		// shown is the count taken before the action, so an older toast with the same text can't
		// satisfy the wait.
		assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > shown, 60000));
		return ShadowToast.getTextOfLatestToast();
	}

	/** A PNG of the given size, as the warning graphic. */
	/** Opens the info screen's Graphic tab and returns the image it draws once loaded. */
	static Bitmap graphicShown(CycloneInfoActivity info) throws Exception {
		// Tab 1 of the info screen is its Graphic tab.
		info.getTabWidget().getChildTabViewAt(1).performClick();
		View graphic = AppTestSupport.currentTab(info).findViewById(R.id.zivCycloneGraphic);
		List<Bitmap> drawn = new ArrayList<Bitmap>();
		// Records each bitmap instead of drawing it. The view is drawn again at each step, because
		// its image arrives later.
		Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		};
		assertTrue(AppTestSupport.idleUntil(() -> {
			graphic.draw(canvas);
			return !drawn.isEmpty();
		}, 60000));
		return drawn.get(0);
	}

	/**
	 * A blank RGB image; only its size is checked, so png(7, 5) should come back as a 7 by 5
	 * bitmap.
	 */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void pagasaBulletinIsShownOnceItsPageHasLoaded() throws Exception {
		String url = "https://web.pagasa.dost.gov.ph/index.php/tropical-cyclones/weather-bulletin-2";
		CyclonePagasa pagasa = (CyclonePagasa) AppTestSupport.currentTab(openCycloneTab(0));
		WebView shown = (WebView) pagasa.findViewById(R.id.webViewPagasaCyclone);
		// the page loads in a hidden WebView, whose scripts hand its HTML back through the console
		WebView hidden = ReflectionHelpers.getField(pagasa, "webView");
		assertEquals(url, shadowOf(hidden).getLastLoadedUrl());
		assertNull(shadowOf(shown).getLastLoadDataWithBaseURL());

		// Stands in for the end of the page load; the activity answers by loading a javascript:
		// URL that logs the page.
		shadowOf(hidden).getWebViewClient().onPageFinished(hidden, url);
		assertTrue(shadowOf(hidden).getLastLoadedUrl().startsWith("javascript:console.log('MAGIC'"));
		// The console message starting with MAGIC carries the page's HTML back to the activity.
		shadowOf(hidden).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
				"MAGIC<head><title>Bulletin</title></head><body><p>Typhoon INDAY Bulletin No. 5</p></body>", url, 1,
				ConsoleMessage.MessageLevel.LOG));

		// shown as the page's own, so its links and images resolve and a '#' in it ends nothing
		assertEquals(url, shadowOf(shown).getLastLoadDataWithBaseURL().baseUrl);
		String html = shadowOf(shown).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Typhoon INDAY Bulletin No. 5</p>"));
		assertTrue(html, html.contains("#main-nav,#masthead,.large-3{display:none!important}"));
		// The hiding style has to sit before the closing head tag to take effect as page CSS.
		assertTrue(html, html.indexOf("<style") < html.indexOf("</head>"));
	}

	@Test
	public void jtwcListKeepsCyclonesWithWarningTextAndOpensTheirInfo() throws Exception {
		// Two items; only the first, 12W, gets a warning text below.
		web.put(RSS, "<rss version=\"2.0\"><channel><title>Tropical</title>"
				+ "<item><title>Typhoon FANAPI - Western Pacific</title><guid>wp201512_a</guid></item>"
				+ "<item><title>Tropical Storm OLD - Western Pacific</title><guid>wp201513_b</guid></item>"
				+ "</channel></rss>");
		web.put(WARNINGS + "wp1215web.txt", "WTPN31 PGTW 150300\nTYPHOON 12W (FANAPI) WARNING NR 010\n");
		web.put(WARNINGS + "wp1215.gif", png(7, 5));

		ListView list = activeList(openCycloneTab(1));
		// the cyclone whose warning text is on neither host is left out
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("12W", text(row, R.id.tvJtwcCycloneCode));
		assertEquals("Typhoon FANAPI", text(row, R.id.tvJtwcCycloneInternationalName));

		CycloneInfoActivity info = tapRow(list, 0);
		View header = info.getWindow().getDecorView();
		assertEquals("12W", text(header, R.id.tvCycloneInfoCode));
		assertEquals("Typhoon FANAPI", text(header, R.id.tvCycloneInfoInternationalName));
		// With no local name in the feed, the field is hidden rather than left empty.
		assertEquals(View.GONE, header.findViewById(R.id.tvCycloneInfoLocalName).getVisibility());

		Bitmap graphic = graphicShown(info);
		assertEquals(7, graphic.getWidth());
		assertEquals(5, graphic.getHeight());

		// Tab 2 is the Warning tab, which loads the warning text's URL as it stands.
		info.getTabWidget().getChildTabViewAt(2).performClick();
		WebView warning = (WebView) AppTestSupport.currentTab(info).findViewById(R.id.wvCycloneWarningView);
		assertEquals(WARNINGS + "wp1215web.txt", shadowOf(warning).getLastLoadedUrl());
	}

	@Test
	public void infoTabChosenLastIsChosenAgainAndTheCycloneTabKeepsItsOwn() throws Exception {
		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Typhoon FANAPI - Western Pacific</title>"
				+ "<guid>wp201514_a</guid></item></channel></rss>");
		// The guid "wp201514_a" gives "wp1415web.txt".
		web.put(WARNINGS + "wp1415web.txt", "1. TYPHOON 14W (FANAPI) WARNING NR 001\n");
		ListView list = activeList(openCycloneTab(1));
		CycloneInfoActivity first = tapRow(list, 0);
		// A first opening starts on the map tab.
		assertEquals("cyclone_info_map", first.getTabHost().getCurrentTabTag());
		first.getTabWidget().getChildTabViewAt(2).performClick();

		// A second tap builds a new info activity, yet it opens on the Warning tab chosen in the
		// first, so the choice outlives the activity.
		CycloneInfoActivity next = tapRow(list, 0);
		assertEquals("cyclone_info_warning", next.getTabHost().getCurrentTabTag());
		assertTrue(AppTestSupport.currentTab(next) instanceof CycloneInfoWarning);

		// the next start of the app reopens the Cyclone tab on its JTWC tab
		PHWeather main = AppTestSupport.launch(true);
		CycloneActivity cyclone = (CycloneActivity) AppTestSupport.currentTab(main);
		assertEquals("cyclone_active", cyclone.getTabHost().getCurrentTabTag());
		assertTrue(AppTestSupport.currentTab(cyclone) instanceof CycloneActive);
	}

	@Test
	public void archiveRowOfACycloneStillUnderWayShowsNoEndDateAndOpensItsInfo() throws Exception {
		// The current year, because row 0 of the year list is this year and the archive file is
		// named after the year.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		web.put("http://mirror.example/phweather/archive/jtwc_wp_" + year + ".xml",
				"<feed xmlns=\"http://www.w3.org/2005/Atom\"><subtitle>jtwc</subtitle>"
				+ "<entry><id>01</id><intName>AGATON</intName><startDate>" + year + "-01-10T12:00:00Z</startDate>"
				+ "<endDate>" + year + "-01-14T12:00:00Z</endDate><maxWind>40</maxWind></entry>"
				+ "<entry><id>02</id><intName>BASYANG</intName><startDate>" + year + "-01-20T12:00:00Z</startDate>"
				+ "<maxWind>45</maxWind></entry></feed>");
		CycloneActivity cyclone = openCycloneTab(2);
		ListView years = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneArchiveYear);
		// Row 0 is the current year.
		years.performItemClick(years.getAdapter().getView(0, null, years), 0, 0);
		ListView list = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneArchiveList);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null, 60000));

		// the second cyclone's row is the first one's, reused as the list scrolls
		View row = list.getAdapter().getView(0, null, list);
		// The first row shows its own end date, which the reused row must then drop.
		assertEquals("Jan 14, " + year, text(row, R.id.tvCycloneEndDate));
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Jan 20, " + year, text(row, R.id.tvCycloneStartDate));
		// Empty, not the "Jan 14" left in the reused row.
		assertEquals("", text(row, R.id.tvCycloneEndDate));
		// The info screen opened from that row also shows no end date.
		assertEquals("", text(tapRow(list, 1).getWindow().getDecorView(), R.id.tvCycloneInfoEndDate));
	}

	@Test
	public void listsShowTheirMessageWhenTheirDocumentIsMissingOrBroken() throws Exception {
		// no JTWC feed
		CycloneActivity cyclone = openCycloneTab(1);
		int shown = ShadowToast.shownToastCount();
		// No RSS document is put, so the load fails with this message.
		assertEquals("No cyclone data available.", nextToast(shown));

		// a feed cut off inside its first item
		web.put(RSS, "<rss version=\"2.0\"><channel><item><title>Typhoon FANAPI - Western Pacific</title><gu");
		shown = ShadowToast.shownToastCount();
		// Refresh reloads the feed; a cut-off feed gives a different message from a missing one.
		assertTrue(shadowOf(AppTestSupport.currentTab(cyclone)).clickMenuItem(R.id.menu_refresh));
		assertEquals("No tropical cyclone warnings at this time.", nextToast(shown));
		// The list is empty but has an adapter.
		assertEquals(0, activeList(cyclone).getAdapter().getCount());

		// no archive for the year
		cyclone.getTabWidget().getChildTabViewAt(2).performClick();
		ListView years = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneArchiveYear);
		shown = ShadowToast.shownToastCount();
		// Row 1 is last year, for which no archive document exists.
		years.performItemClick(years.getAdapter().getView(1, null, years), 1, 0);
		assertEquals("Sorry, no data available.", nextToast(shown));
		ListView list = (ListView) AppTestSupport.currentTab(cyclone).findViewById(R.id.lvCycloneArchiveList);
		assertEquals(0, list.getAdapter().getCount());
	}
}
