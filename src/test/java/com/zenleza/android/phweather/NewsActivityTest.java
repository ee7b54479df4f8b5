/*
 * Robolectric tests open PHWeather's News tab and its three sub-tabs (PAGASA forecast page,
 * Stories feed, PAGASA updates feed), putting each fetched document into web before the tab opens.
 * The stored current_news_tab decides which sub-tab opens first, and tapNewsTab switches sub-tabs.
 * Feeds built with item share one pubDate, made in the constructor from storyTime, so the list's
 * date column can be checked exactly. The last test shows the message each screen gives for a
 * missing or non-RSS document.
 */
package com.zenleza.android.phweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.WebStandIn;

/**
 * The News tab: the PAGASA forecast page, the Stories feed and the PAGASA updates feed, each opened
 * from PHWeather's News tab and its own tab the way a user opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	@Rule
	public TemporaryFolder docs = new TemporaryFolder();

	private WebStandIn web;

	/** A story an hour old, in the feed's date format, and the same time as the list shows it. */
	private final Date storyTime = new Date((System.currentTimeMillis() - 3600000L) / 60000L * 60000L);
	private final String pubDate;

	public NewsActivityTest() {
		// US locale keeps day and month names in English; in the GMT zone, zzz prints GMT.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		pubDate = rfc822.format(storyTime);
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		web = WebStandIn.start(docs.getRoot());
	}

	/** Starts the app with the given News sub-tab stored as the last one and taps the News tab. */
	private NewsActivity openNews(String lastNewsTab) throws InterruptedException {
		// Committed before the tab opens so NewsActivity reads it as the last sub-tab.
		RuntimeEnvironment.getApplication().getSharedPreferences("PHWeatherSettings", 0).edit()
				.putString("current_news_tab", lastNewsTab).commit();
		// Opens the main tab at index 3, News.
		return (NewsActivity) AppTestSupport.openTab(3);
	}

	/** Taps the News sub-tab at the index and returns its activity. */
	private static Activity tapNewsTab(NewsActivity news, int index) {
		((TabHost) news.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		// Returns the activity of the sub-tab now showing.
		return AppTestSupport.currentTab(news);
	}

	private static ShadowWebView.LoadDataWithBaseURL shownPage(Activity pagasa) {
		// Null until the page has been loaded into the WebView by loadDataWithBaseURL.
		return shadowOf((WebView) pagasa.findViewById(R.id.webViewPagasaForecast)).getLastLoadDataWithBaseURL();
	}

	/** The screen's list once the feed has been shown in it. */
	private static ListView shownList(Activity screen, int id) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(id);
		// Waits up to 20 s for at least one row to be laid out, since the feed is fetched off the
		// main thread.
		assertTrue(AppTestSupport.idleUntil(() -> list.getChildCount() > 0, 20000));
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String item(String title, String link, String description) {
		// Every item gets the same pubDate, so each row's date equals storyTime.
		return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + pubDate
				+ "</pubDate><description>" + description + "</description></item>";
	}

	@Test
	public void pagasaForecastPageIsShownWithTheAppStyleThenRefreshFetchesItAgain() throws Exception {
		web.put(Constants.NEWS_PAGASA_URL, "<html><head><title>PAGASA</title></head><body>Fair weather today</body></html>");
		// Stories was left open last time: opening it turns on the response cache before the page loads
		NewsActivity news = openNews("news_globalstories");
		Activity pagasa = tapNewsTab(news, 0);
		assertTrue(pagasa instanceof NewsPagasaForecast);
		assertTrue(AppTestSupport.idleUntil(() -> shownPage(pagasa) != null, 20000));
		ShadowWebView.LoadDataWithBaseURL page = shownPage(pagasa);
		// The page is loaded as data with its own URL as base, so relative links resolve against
		// it.
		assertEquals(Constants.NEWS_PAGASA_URL, page.baseUrl);
		assertEquals("text/html", page.mimeType);
		assertTrue(page.data.contains("Fair weather today"));
		assertTrue(page.data.contains("<style type=\"text/css\">"));
		// The app adds its stylesheet inside the head, before </head>.
		assertTrue(page.data.indexOf("#masthead") < page.data.indexOf("</head>"));

		web.put(Constants.NEWS_PAGASA_URL, "<html><head></head><body>Rain this afternoon</body></html>");
		shadowOf(pagasa).clickMenuItem(R.id.menu_refresh);
		// Refresh fetches again, so the newly put document replaces the shown text.
		assertTrue(AppTestSupport.idleUntil(() -> shownPage(pagasa).data.contains("Rain this afternoon"), 20000));
	}

	@Test
	public void storiesListTheFeedAndATapOpensTheStory() throws Exception {
		// The first description has escaped tags, a leading source name and a "more" link; only
		// "Heavy rain expected..." may be shown.
		web.put(Constants.NEWS_STORIES_URL, "<rss version=\"2.0\"><channel><title>News</title>"
				+ item("Signal No. 2 - Luzon braces - Inquirer", "http://example.com/a",
						"&lt;b&gt;Inquirer&lt;/b&gt; Heavy rain expected... &lt;a href=\"x\"&gt;more&lt;/a&gt; tail")
				+ item("Dams release water - Rappler", "http://example.com/b", "Rappler Angat spills... more")
				+ "</channel></rss>");
		Activity stories = AppTestSupport.currentTab(openNews("news_globalstories"));
		ListView list = shownList(stories, R.id.listStoriesRss);
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(0);
		// split at the last '-': the title keeps its inner dash, the rest is the source
		assertEquals("Signal No. 2 - Luzon braces", text(row, R.id.textRssItemTitle));
		assertEquals("Inquirer", text(row, R.id.textRssItemAuthor));
		// Formatted in the default locale and zone, as the list shows it.
		assertEquals(new SimpleDateFormat("MM/dd/yy hh:mm a").format(storyTime), text(row, R.id.textRssItemDate));
		assertEquals("Heavy rain expected...", text(row, R.id.textRssItemContent));
		assertEquals("Dams release water", text(list.getChildAt(1), R.id.textRssItemTitle));

		// Tapping a row opens the item's link with ACTION_VIEW.
		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/b", view.getDataString());
	}

	@Test
	public void updatesTabListsTheFeedWithoutRepliesAndShareActsOnThePressedItem() throws Exception {
		// The reply to @juan is dropped, so three items give two rows.
		web.put(Constants.NEWS_PAGASA_TWITTER_URL, "<rss version=\"2.0\"><channel><title>PAGASA</title>"
				+ item("dost_pagasa: Gale warning", "https://www.facebook.com/a", "dost_pagasa: Gale warning for &lt;b&gt;Batanes&lt;/b&gt;")
				+ item("dost_pagasa: @juan thanks", "https://www.facebook.com/r", "dost_pagasa: @juan thanks")
				+ item("dost_pagasa: LPA east of Samar", "https://www.facebook.com/b", "LPA east of Samar")
				+ "</channel></rss>");
		Activity updates = tapNewsTab(openNews("news_pagasaforecast"), 2);
		assertTrue(updates instanceof NewsPagasaTwitter);
		ListView list = shownList(updates, R.id.listPagasaTweets);
		assertEquals(2, list.getChildCount());
		// The username is the text before the colon; the content drops that prefix and any tags.
		assertEquals("dost_pagasa", text(list.getChildAt(0), R.id.textTwitterUsername));
		assertEquals("Gale warning for Batanes", text(list.getChildAt(0), R.id.textTwitterContent));
		assertEquals("LPA east of Samar", text(list.getChildAt(1), R.id.textTwitterContent));

		// long-press the second row, then Share
		ContextMenu menu = new ContextMenuBuilder(updates);
		updates.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1));
		updates.onContextItemSelected(menu.findItem(0));
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Share starts a chooser whose EXTRA_INTENT holds the send intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the content, a space, then the link; the subject is the item's full
		// title.
		assertEquals("LPA east of Samar https://www.facebook.com/b", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("dost_pagasa: LPA east of Samar", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void missingOrBrokenDocumentsEndInTheScreensMessage() throws Exception {
		// no PAGASA page (404), a Stories feed that is not RSS, no updates feed (404)
		web.put(Constants.NEWS_STORIES_URL, "<html><body>Service unavailable</body></html>");
		NewsActivity news = openNews("news_pagasaforecast");
		assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.showedToast("Can't load PAGASA forecast page."), 20000));

		for (int tab = 1; tab <= 2; tab++) {
			// Cleared per tab so a toast from the previous tab cannot satisfy this tab's check.
			ShadowToast.reset();
			Activity screen = tapNewsTab(news, tab);
			assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.showedToast("Error fetching data."), 20000));
			ListView list = (ListView) screen.findViewById(tab == 1 ? R.id.listStoriesRss : R.id.listPagasaTweets);
			// A failed feed leaves its list with no rows.
			assertEquals(0, list.getAdapter().getCount());
		}
	}
}
