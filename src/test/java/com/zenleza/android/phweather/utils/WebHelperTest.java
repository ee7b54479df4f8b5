/*
 * Calls WebHelper.requestWebData against documents served from a temporary folder and checks
 * status codes and bodies. That includes the response cache that initializeHttpResponseCache turns
 * on and clearCache empties. A missing document comes back as 503 with a null body.
 */
package com.zenleza.android.phweather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.github.droidfu.http.CachedHttpResponse.ResponseData;
import com.zenleza.android.phweather.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebStandIn;

/**
 * WebHelper.requestWebData against the web stand-in, the way the app calls it. Conscrypt is off
 * (robolectric.properties): as the first security provider it breaks the JDK's own TLS, which both
 * ends of the stand-in's https use.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHelperTest {

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private WebStandIn web;

	@Before
	public void setUp() throws Exception {
		web = WebStandIn.start(docs.getRoot());
	}

	@After
	public void tearDown() {
		// The cache outlives each test, so it is emptied to keep documents from answering later
		// tests.
		WebHelper.clearCache();
	}

	private static String body(ResponseData data) {
		return new String(data.getResponseBody(), StandardCharsets.UTF_8);
	}

	@Test
	public void documentIsServedThenAnsweredFromTheCacheUntilCleared() throws Exception {
		String url = Constants.CYCLONE_WUNDERGROUND_RSS_URL;
		web.put(url, "<rss>storms</rss>");
		// Enabled before the first request so its answer is stored.
		WebHelper.initializeHttpResponseCache(RuntimeEnvironment.getApplication());

		ResponseData first = WebHelper.requestWebData(url);
		assertEquals(200, first.getStatusCode());
		assertEquals("<rss>storms</rss>", body(first));

		// the document is gone from the server, the cache still has it
		assertTrue(new File(web.folder(), "rss.wunderground.com/auto/rss_full/tropical/index.xml?basin=wp").delete());
		// The served file sits at host, path and query under the folder. With it deleted, this 200
		// can only come from the cache.
		ResponseData cached = WebHelper.requestWebData(url);
		assertEquals(200, cached.getStatusCode());
		assertEquals("<rss>storms</rss>", body(cached));

		WebHelper.clearCache();
		// Once cleared, the request finds nothing.
		assertEquals(503, WebHelper.requestWebData(url).getStatusCode());
	}

	@Test
	public void missingDocumentIs503WithNoBody() {
		ResponseData data = WebHelper.requestWebData(Constants.NEWS_PAGASA_URL);
		assertEquals(503, data.getStatusCode());
		assertNull(data.getResponseBody());
	}

	@Test
	public void httpsDocumentArrives() throws Exception {
		web.put(Constants.NEWS_STORIES_URL, "<rss><channel><title>News</title></channel></rss>");
		ResponseData data = WebHelper.requestWebData(Constants.NEWS_STORIES_URL, false);
		assertEquals(200, data.getStatusCode());
		assertEquals("<rss><channel><title>News</title></channel></rss>", body(data));
	}

	@Test
	public void bitmapAsStringGivesTheImageBack() {
		// A 4 × 3 bitmap goes out as Base64 text, and decoding it must give the same size.
		byte[] jpeg = Base64.decode(WebHelper.convertBitmapToString(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)), Base64.DEFAULT);
		Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(4, back.getWidth());
		assertEquals(3, back.getHeight());
	}
}
