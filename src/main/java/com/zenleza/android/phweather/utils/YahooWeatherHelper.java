/*
 * Fetches Yahoo weather RSS through WebHelper.requestWebData, optionally bypassing its response
 * cache. It parses the feed with a SAX reader into a YWeatherRss built by a
 * YahooWeatherRssHandler, which is given the per-channel item limit. The URL overloads pass a 200
 * body to the stream overload and return null otherwise, or when fetching throws.
 */
package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.yahoo.YWeatherRss;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class YahooWeatherHelper {

	public static YWeatherRss getYWeatherRss(String feedUrl, int maxItemsPerChannel) {
		// Defaults to reading through the HTTP response cache.
		return getYWeatherRss(feedUrl, maxItemsPerChannel, true);
	}
	
	public static YWeatherRss getYWeatherRss(String feedUrl, int maxItemsPerChannel, boolean useWebCache) {
		try {
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(feedUrl, useWebCache);
			// With useWebCache false the request skips the cache lookup, but a fresh 200 body is
			// still stored when the cache exists.
			if(response.getStatusCode() == 200) {
			InputStream rssStream = new ByteArrayInputStream(response.getResponseBody());
			return getYWeatherRss(rssStream, maxItemsPerChannel);
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "RSS General Exception", e);
		}
		
		return null;
	}
	
	/**
	 * Returns null for a null stream or a broken document. The handler's stop after
	 * maxItemsPerChannel items is logged, and what was read is returned.
	 */
	public static YWeatherRss getYWeatherRss(InputStream rssInputStream, int maxItemsPerChannel) {
		try {
				if (rssInputStream != null) {
					YahooWeatherRssHandler rssHandler = new YahooWeatherRssHandler(maxItemsPerChannel);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					try {
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception fe) {
							// parser does not support turning off external entities
						}
						xr.setContentHandler(rssHandler);
						InputSource source = new InputSource(rssInputStream);
						xr.parse(source);
					} catch (Exception e) {
						LogHelper.e("PHWeather", "Parsing Exception", e);
						// A SAXParseException means the XML itself is broken; any other exception,
						// including one raised from the handler, falls through to the return
						// below.
						if (e instanceof SAXParseException) return null;
					}
					return rssHandler.getRss();
				}
		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}
		return null;
	}	
}
