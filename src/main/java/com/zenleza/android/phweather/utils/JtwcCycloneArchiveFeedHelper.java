package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.cyclone.CycloneFeed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class JtwcCycloneArchiveFeedHelper {
	
	public static CycloneFeed getCycloneFeed(String url, int maxItems) {
		// Uses the cache unless told otherwise.
		return getCycloneFeed(url, maxItems, true);
	}
	
	/**
	 * Returns null for any status other than 200 or on any exception; it never throws.
	 */
	public static CycloneFeed getCycloneFeed(String url, int maxItems, boolean useCache) {
		CycloneFeed feed = null;

		try {
			// get web data
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(url, useCache);
			if (response.getStatusCode() == 200) {
				// parse data
				feed = getCycloneFeed(new ByteArrayInputStream(response
						.getResponseBody()), maxItems);
			}

		} catch (Exception ex) {
			LogHelper.e("PHWeather", "Feed General Exception", ex);
		}

		return feed;
	}
	
	/**
	 * Null input gives null. Parse errors, including the handler's own stop at maxItems, are
	 * logged, and the entries collected up to that point are still returned.
	 */
	public static CycloneFeed getCycloneFeed(InputStream feedData, int maxItems) {
		CycloneFeed feed = null;

		try {

			if (feedData != null) {

				JtwcCycloneArchiveFeedHandler feedHandler = new JtwcCycloneArchiveFeedHandler(maxItems);

				// Get a SAXParserFactory.
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();

				// Get the SAXParser from the SAX Parser Factory
				try {
					SAXParser saxParser = saxFactory.newSAXParser();

					// XML Reader from the SAX Parser
					XMLReader xmlReader = saxParser.getXMLReader();

					// do not resolve external entities
					try {
						// Turning off external entities keeps the parser from loading resources
						// named inside the feed. Parsers that reject these features throw, and
						// parsing goes on without them.
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception ex) {
						// parser does not support these features
					}

					// register the SAX handler.
					xmlReader.setContentHandler(feedHandler);

					// Parse XML data
					xmlReader.parse(new InputSource(feedData));
				} catch (Exception ex) {
					LogHelper.e("PHWeather", "Parsing Exception", ex);
				}

				// retrieve the results
				feed = feedHandler.getCycloneFeed();
			}

		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}

		return feed;
	}

}
