package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.cyclone.CycloneEntry;
import com.zenleza.android.phweather.models.cyclone.CycloneFeed;
import com.zenleza.android.phweather.models.google.picasa.Link;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads cyclone feeds. The URL overloads fetch through the web helper, with caching on by default,
 * and pass the body to the InputStream parser, which runs CycloneFeedHandler. convertJtwcHtml
 * instead builds entries by scanning a listing page for data file names. Failures are logged: the
 * parsers give null or a partial feed, and the scan keeps whatever entries it found before the
 * error.
 */
public class CycloneFeedHelper {

	public static CycloneFeed getCycloneFeed(String feedUrl, int maxItems) {
		return getCycloneFeed(feedUrl, maxItems, true);
	}
	
	public static CycloneFeed getCycloneFeed(String feedUrl, int maxItems, boolean useWebCache) {
		try {
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(feedUrl, useWebCache);

			// Any status other than 200 falls through to null without parsing.
			if (response.getStatusCode() == 200) {
				return getCycloneFeed(new ByteArrayInputStream(response.getResponseBody()), maxItems);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Feed General Exception", e);
		}
		return null;
	}

	public static CycloneFeed getCycloneFeed(InputStream in, int maxItems) {
		CycloneFeed result = null;

		try
		{
			// A null stream gives a null result.
			if (in != null)
			{								
				CycloneFeedHandler handler = new CycloneFeedHandler(maxItems);
				SAXParserFactory factory = SAXParserFactory.newInstance();


				try {
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					// do not resolve external entities from the downloaded feed
					try {
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						// An unsupported feature only logs, and parsing goes ahead.
						LogHelper.d("PHWeather", "External entity features not supported");
					}
					xmlReader.setContentHandler(handler);
					xmlReader.parse(new InputSource(in));
				} catch (Exception e) {				
					LogHelper.e("PHWeather", "Parsing Exception", e);
				}

				// Reached even after a parse error, including the handler's stop at maxItems. The
				// caller gets the entries read so far, or null if no feed element was seen.
				result = handler.getCycloneFeed();

			}								
		}
		catch(Exception e)
		{
			LogHelper.e("PHWeather", e.getMessage(), e);
		}
		
		return result;
	}

	public static CycloneFeed convertJtwcHtml(String html, String baseUrl, String designator) {
		CycloneFeed result = new CycloneFeed();
		
		try {
			// Matches a quoted file name ending in two digits, four digits and .txt. For
			// "ab123456.txt", group 1 is the whole name, group 3 is "12" and group 4 is "3456",
			// because \w+ backs off to leave those six digits.
			Pattern patternDataUrl = Pattern.compile("\"((\\w+)(\\d\\d)(\\d\\d\\d\\d)\\.txt)\"",
		            Pattern.CASE_INSENSITIVE);
			Matcher matcherDataUrl = patternDataUrl.matcher(html);
			// One entry per match, in page order; a name that appears twice gives two entries.
			while (matcherDataUrl.find()) {
				CycloneEntry cyclone = new CycloneEntry();
				cyclone.links = new ArrayList<Link>();
				// With the example above, the code is "3456 - 12" followed by the designator.
				cyclone.code = matcherDataUrl.group(4) + " - " + matcherDataUrl.group(3) + designator;
				Link link = new Link();
				// baseUrl is joined as is, so it must end with the path separator.
				link.href = baseUrl + matcherDataUrl.group(1);
				link.rel = "data";
				cyclone.links.add(link);				
				result.cycloneList.add(cyclone);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error converning JTWC html to cyclone feed", e);
		}
		return result;
	}
}
