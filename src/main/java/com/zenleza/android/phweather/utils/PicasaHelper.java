package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.google.picasa.AlbumFeed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility class to help through Picasa Web functions.
 * 
 */
public class PicasaHelper {
	/**
	 * Get the album from a given album feed URL.
	 * 
	 * @param feedUrl
	 *            url of the Picasa Web album
	 * 
	 * @return parsed album
	 */
	public static AlbumFeed getAlbum(String feedUrl, int maxItems) {
		// Delegates with no callback, so entries are only collected into the returned feed.
		return getAlbum(feedUrl, maxItems, null);
	}

	/**
	 * Get the album from a given album feed URL.
	 * 
	 * @param feedUrl
	 *            url of the Picasa Web album
	 * 
	 * @return parsed album
	 */
	public static AlbumFeed getAlbum(String feedUrl, int maxItems, PicasaHandler.OnNewEntryCallback callback) {
		try {
			CachedHttpResponse.ResponseData data = WebHelper.requestWebData(feedUrl);

			// Only a 200 response is parsed. Any other status or any exception returns null.
			if (data.getStatusCode() == 200) {
				return getAlbum(new ByteArrayInputStream(data.getResponseBody()), maxItems, callback);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Picasa album Exception", e);
		}

		return null;
	}

	/**
	 * Get the album from a given album feed stream.
	 * 
	 * @param stream
	 *            stream of the Picasa Web album
	 * 
	 * @return parsed album
	 */
	public static AlbumFeed getAlbum(InputStream stream, int maxItems) {
		return getAlbum(stream, maxItems, null);
	}

	/**
	 * Get the album from a given album feed stream.
	 * 
	 * @param stream
	 *            stream of the Picasa Web album
	 * 
	 * @return parsed album
	 */
	public static AlbumFeed getAlbum(InputStream stream, int maxItems, PicasaHandler.OnNewEntryCallback callback) {
		// A null stream gives a null result.
		AlbumFeed feed = null;

		try {
			if (stream != null) {
				PicasaHandler handler = new PicasaHandler(maxItems);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				
				if (callback != null) {
					handler.setCallback(callback);
				}
				
				SAXParser sp;

				try {
					sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					try {
						// Keep external entities out of the parsed feed.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						// The parser doesn't support these features; parse as before.
					}
					xr.setContentHandler(handler);
					xr.parse(new InputSource(stream));
				} catch (SAXException e) {
					// This also catches the handler's max-items stop, so the feed built up to that
					// point is still returned below.
					LogHelper.e("PHWeather", "Parsing Exception", e);
				}

				// May be null if no feed element was read before parsing ended.
				feed = handler.getFeed();
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}

		return feed;
	}
}
