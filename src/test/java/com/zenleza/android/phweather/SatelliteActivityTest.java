package com.zenleza.android.phweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zenleza.android.phweather.imported.ZoomableImageView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

/**
 * The Satellite tab: the album feed of the chosen source from the web stand-in, its frames shown
 * in turn, and the animation controls. The screen is 360 x 640, so its longer side is 640. The
 * stand-in sends the Content-Length header that WebHelper.downloadImage needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SatelliteActivityTest {

	private static final String ALBUM = "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/";
	private static final String IMAGES = "http://img.example/sat/";

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private WebStandIn web;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		web = WebStandIn.start(docs.getRoot());
		resetFrames();
	}

	@After
	public void tearDown() throws Exception {
		resetFrames();
	}

	private static Field field(String name) throws Exception {
		Field field = SatelliteActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Waits for a running download and forgets the frames, the feed and the thumbnail slot kept in static fields. */
	private static void resetFrames() throws Exception {
		Thread thread = (Thread) field("satelliteThread").get(null);
		if (thread != null) {
			thread.join(30000);
		}
		((List<?>) field("images").get(null)).clear();
		field("satelliteFeed").set(null, null);
		field("thumbIndex").setInt(null, -1);
		field("currentIndex").setInt(null, -1);
		field("isLoading").setBoolean(null, true);
		field("pauseFromUser").setBoolean(null, false);
	}

	private static boolean downloading() {
		try {
			Thread thread = (Thread) field("satelliteThread").get(null);
			return thread != null && thread.isAlive();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static SharedPreferences.Editor settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PHWeatherSettings", 0).edit();
	}

	/** Starts the app and, once the first run has moved on to Locations, taps the Satellite tab. */
	private static SatelliteActivity openSatelliteTab() throws Exception {
		return (SatelliteActivity) AppTestSupport.openTab(2);
	}

	/** The colour of the frame the image view shows, 0 when it shows none. */
	private static int shown(SatelliteActivity sat) {
		try {
			Field bitmap = ZoomableImageView.class.getDeclaredField("bitmap");
			bitmap.setAccessible(true);
			Bitmap frame = (Bitmap) bitmap.get(sat.findViewById(R.id.imgTouchSatellite));
			return frame == null || frame.isRecycled() ? 0 : frame.getPixel(0, 0);
		} catch (IllegalStateException e) {
			// recycled meanwhile by a new download
			return 0;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static SeekBar seekBar(SatelliteActivity sat) {
		return (SeekBar) sat.findViewById(R.id.seekBar);
	}

	/** Taps the animation button with the given description. */
	private static void tap(SatelliteActivity sat, String description) {
		ArrayList<View> found = new ArrayList<View>();
		sat.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(description, 1, found.size());
		assertTrue(found.get(0).performClick());
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A small PNG in one colour. */
	private static byte[] png(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String feed(String... entries) {
		return "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
				+ " xmlns:media='http://search.yahoo.com/mrss/'><title>Satellite</title>" + String.join("", entries) + "</feed>";
	}

	/** A photo whose full size is IMAGES + name, with thumbnails of the given widths at IMAGES + s<width>/name. */
	private static String photo(String name, int... thumbnails) {
		StringBuilder entry = new StringBuilder("<entry><title>" + name + "</title><updated>2013-05-01T08:30:00.000Z</updated>"
				+ "<media:group><media:content url='" + IMAGES + name + "' type='image/png' width='1600' height='1200'/>");
		for (int size : thumbnails) {
			// as high as three quarters of the width, like the full size
			entry.append("<media:thumbnail url='" + IMAGES + "s" + size + "/" + name + "' width='" + size
					+ "' height='" + size * 3 / 4 + "'/>");
		}
		return entry.append("</media:group></entry>").toString();
	}

	@Test
	public void chosenSourcePlaysItsFramesAndTheControlsChangeTheFrame() throws Exception {
		settings().putString("satellite_source", "kochi").putInt("satellite_count", 3).commit();
		web.put(ALBUM + "5642197079847788129?alt=atom&kind=photo&authkey=YOUR_KOCHI_AUTHKEY&hl=en_US"
				+ "&max-results=3&start-index=166&imgmax=1600",
				feed(photo("k1.png", 288, 1024), photo("k2.png", 288, 1024), photo("k3.png", 288, 1024)));
		web.put(IMAGES + "s1024/k1.png", png(Color.RED));
		web.put(IMAGES + "s1024/k2.png", png(Color.GREEN));
		web.put(IMAGES + "s1024/k3.png", png(Color.BLUE));

		SatelliteActivity sat = openSatelliteTab();
		// all three frames in, it plays them in turn and starts again
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.BLUE, 20000));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.RED, 5000));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.GREEN, 5000));
		assertTrue(AppTestSupport.idleUntil(() -> sat.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000));
		assertEquals(2, seekBar(sat).getMax());

		tap(sat, "Pause");
		idleFor(1000);
		int paused = shown(sat);
		idleFor(3000);
		assertEquals(paused, shown(sat));
		assertEquals(View.VISIBLE, sat.findViewById(R.id.btnPlay).getVisibility());

		// dragging the seek bar to its start shows the first frame
		SeekBar seekBar = seekBar(sat);
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 1, 0));
		assertEquals(0, seekBar.getProgress());
		assertEquals(Color.RED, shown(sat));

		tap(sat, "Next");
		assertEquals(Color.GREEN, shown(sat));
		assertEquals(1, seekBar.getProgress());
		tap(sat, "Previous");
		assertEquals(Color.RED, shown(sat));
		assertEquals(0, seekBar.getProgress());

		tap(sat, "Play");
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.GREEN, 5000));

		// a refresh downloads the frames again; the frame on screen is not recycled under the view
		shadowOf(sat).clickMenuItem(R.id.menu_refresh);
		((Thread) field("satelliteThread").get(null)).join(20000);
		assertEquals(Color.GREEN, shown(sat));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.BLUE, 20000));
	}

	@Test
	public void feedUrlFollowsTheSettingsAndEveryIntervalthPhotoIsAFrame() throws Exception {
		// 2 frames 3 hours apart: 6 photos from the end of the album, at the smallest size over 640
		settings().putString("satellite_source", "pagasa").putInt("satellite_count", 2).putInt("satellite_interval", 3)
				.putString("satellite_image_size", "optimized").commit();
		web.put(ALBUM + "5870644786042699041?alt=atom&kind=photo&authkey=YOUR_PAGASA_AUTHKEY&hl=en_US"
				+ "&max-results=6&start-index=163&imgmax=640",
				feed(photo("p1.png", 288, 1024), photo("p2.png", 288, 1024), photo("p3.png", 288, 1024),
						photo("p4.png", 288, 1024), photo("p5.png", 288, 1024), photo("p6.png", 288, 1024)));
		web.put(IMAGES + "s1024/p3.png", png(Color.RED));
		web.put(IMAGES + "s1024/p6.png", png(Color.GREEN));
		SatelliteActivity sat = openSatelliteTab();
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.RED, 20000));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.GREEN, 5000));
		assertEquals(1, seekBar(sat).getMax());

		// each change of a satellite setting loads the feed again, from the URL of the new settings
		String[][] cases = {
				{ "kochi", "6", "1", "original",
						"5642197079847788129?alt=atom&kind=photo&authkey=YOUR_KOCHI_AUTHKEY&hl=en_US&max-results=6&start-index=163&imgmax=1600" },
				{ "wisc", "6", "1", "other",
						"5695165581748193153?alt=atom&kind=photo&authkey=YOUR_WISC_AUTHKEY&hl=en_US&max-results=6&start-index=163" },
				{ "noaa_avn", "6", "1", "other",
						"5695563430782785297?alt=atom&kind=photo&authkey=YOUR_NOAA_AUTHKEY&hl=en_US&max-results=6&start-index=163" },
				{ "noaa", "12", "1", "other",
						"5695563430782785297?alt=atom&kind=photo&authkey=YOUR_NOAA_AUTHKEY&hl=en_US&max-results=12&start-index=157" },
				{ "noaa_rainbow", "12", "2", "original",
						"5708975053524709569?alt=atom&kind=photo&authkey=YOUR_RAINBOW_AUTHKEY&hl=en_US&max-results=24&start-index=145&imgmax=1600" } };
		int[] colours = { Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE };
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			int interval = Integer.parseInt(c[2]);
			String[] photos = new String[interval];
			for (int p = 0; p < interval; p++) {
				photos[p] = photo(c[0] + p + ".png", 288, 1024);
			}
			web.put(ALBUM + c[4], feed(photos));
			web.put(IMAGES + "s1024/" + c[0] + (interval - 1) + ".png", png(colours[i]));
			assertTrue(AppTestSupport.idleUntil(() -> !downloading(), 20000));
			settings().putString("satellite_source", c[0]).putInt("satellite_count", Integer.parseInt(c[1]))
					.putInt("satellite_interval", interval).putString("satellite_image_size", c[3]).commit();
			int colour = colours[i];
			assertTrue(c[0], AppTestSupport.idleUntil(() -> shown(sat) == colour, 20000));
		}
	}

	@Test
	public void photoWithoutAFittingThumbnailFallsBackToTheFullSize() throws Exception {
		// the first photo has no thumbnail, so this load takes the full sizes; for PAGASA on a screen
		// with a side of at most 720 the 720 size of the full image is tried first
		settings().putString("satellite_source", "pagasa").putInt("satellite_count", 2).commit();
		web.put(ALBUM + "5870644786042699041?alt=atom&kind=photo&authkey=YOUR_PAGASA_AUTHKEY&hl=en_US"
				+ "&max-results=2&start-index=167&imgmax=1600", feed(photo("n1.png"), photo("n2.png", 288)));
		web.put(IMAGES + "s720/n1.png", png(Color.RED));
		web.put(IMAGES + "n2.png", png(Color.GREEN));
		SatelliteActivity sat = openSatelliteTab();
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.RED, 20000));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.GREEN, 5000));
		assertTrue(AppTestSupport.idleUntil(() -> sat.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000));

		// the next load picks the 1024 thumbnails; a photo without one there takes its full size
		web.put(ALBUM + "5870644786042699041?alt=atom&kind=photo&authkey=YOUR_PAGASA_AUTHKEY&hl=en_US"
				+ "&max-results=2&start-index=167&imgmax=1600", feed(photo("n1.png", 288, 1024), photo("n2.png", 288)));
		web.put(IMAGES + "s1024/n1.png", png(Color.BLUE));
		shadowOf(sat).clickMenuItem(R.id.menu_refresh);
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.BLUE, 20000));
		assertTrue(AppTestSupport.idleUntil(() -> shown(sat) == Color.GREEN, 5000));
		assertTrue(AppTestSupport.idleUntil(() -> sat.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000));
	}

	@Test
	public void missingOrBrokenFeedShowsTheMessageAndLeavesTheViewEmpty() throws Exception {
		String url = ALBUM + "5708975053524709569?alt=atom&kind=photo&authkey=YOUR_RAINBOW_AUTHKEY&hl=en_US"
				+ "&max-results=12&start-index=157&imgmax=1600";
		SatelliteActivity sat = openSatelliteTab();
		assertTrue(AppTestSupport.idleUntil(() -> "Can't load the latest data.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNotEquals(View.VISIBLE, sat.findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, shown(sat));

		web.put(url, "<html><body><h1>Service unavailable");
		ShadowToast.reset();
		shadowOf(sat).clickMenuItem(R.id.menu_refresh);
		assertTrue(AppTestSupport.idleUntil(() -> "Can't load the latest data.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNotEquals(View.VISIBLE, sat.findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, shown(sat));
	}
}
