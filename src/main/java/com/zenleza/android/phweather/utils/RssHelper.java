/*
 * Fetches an RSS feed through WebHelper.requestWebData and parses the body with a SAX reader into
 * an Rss object built by an RssHandler, which is given the per-channel item limit. The URL
 * overloads hand the body to the stream overload. A non-200 status, a null stream or an exception
 * while fetching gives null.
 */
package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.rss.Rss;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssHelper {

	/**
	 * Defaults to reading through the HTTP response cache.
	 */
	public static Rss getRss(String feedUrl, int maxItemsPerChannel) {
		return getRss(feedUrl, maxItemsPerChannel, true);
	}
	
	public static Rss getRss(String feedUrl, int maxItemsPerChannel, boolean useWebCache) {
		try {
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(feedUrl, useWebCache);
			// A status other than 200 skips parsing and falls through to return null.
			if(response.getStatusCode() == 200) {
			return getRss(new ByteArrayInputStream(response.getResponseBody()), maxItemsPerChannel);
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "RSS General Exception", e);
		}
		
		return null;
	}
	
	public static Rss getRss(InputStream rssInputStream, int maxItemsPerChannel) {
		try {
				if (rssInputStream != null) {
					RssHandler rssHandler = new RssHandler(maxItemsPerChannel);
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
						xr.parse(new InputSource(rssInputStream));
					} catch (Exception e) {
						LogHelper.e("PHWeather", "Parsing Exception", e);
					}
					// Also reached after a parse error, so whatever the handler collected before
					// the failure is returned.
					return rssHandler.getRss();
				}
		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}
		return null;
	}	
}
