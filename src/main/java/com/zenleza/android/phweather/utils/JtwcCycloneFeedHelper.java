/*
 * Builds a cyclone feed in one of two ways: by downloading and SAX-parsing an XML feed, or by
 * turning an already-parsed RSS channel into cyclone entries. In the second path, each entry's
 * warning links are derived from a code cut out of the item's guid. The URL overload fetches the
 * body through WebHelper and passes it to the stream overload only on HTTP 200. The stream
 * overload lets JtwcCycloneFeedHandler, capped at max, build the feed. Errors on either path are
 * logged rather than thrown.
 */
package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.Constants;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.models.cyclone.JtwcCycloneFeed;
import com.zenleza.android.phweather.models.google.picasa.Link;
import com.zenleza.android.phweather.models.rss.Rss;
import com.zenleza.android.phweather.models.rss.RssItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class JtwcCycloneFeedHelper {

	public static JtwcCycloneFeed getJtwcCycloneFeed(String feedUrl, int max) {
		return getJtwcCycloneFeed(feedUrl, max, true);
	}
	
	/**
	 * Returns null on a non-200 status or any exception. useWebCache is passed straight to
	 * WebHelper.
	 */
	public static JtwcCycloneFeed getJtwcCycloneFeed(String feedUrl, int max, boolean useWebCache) {
		try{			
			CachedHttpResponse.ResponseData feedData = WebHelper.requestWebData(feedUrl, useWebCache);
			if(feedData.getStatusCode() == 200) {
                return getJtwcCycloneFeed(new ByteArrayInputStream(feedData.getResponseBody()), max);
            }
		} catch(Exception ex) {
			LogHelper.e("PHWeather", "Feed General Exception", ex);
		}		
		return null;
	}
	
	public static JtwcCycloneFeed getJtwcCycloneFeed(InputStream feedStream, int max) {		
        try {
            if (feedStream != null) {
                JtwcCycloneFeedHandler feedHandler = new JtwcCycloneFeedHandler(max);

                SAXParserFactory sfactory = SAXParserFactory.newInstance();

                try {
                        SAXParser parser = sfactory.newSAXParser();
                        XMLReader xmlReader = parser.getXMLReader();
                        try {
                                // Switching off external general and parameter entities stops the
                                // reader from loading entity content from outside the document.
                                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        }
                        catch (Exception ex) {
                                // The parser may not support these features; parsing goes on without them
                        }
                        xmlReader.setContentHandler(feedHandler);
                        xmlReader.parse(new InputSource(feedStream));
                }
                catch (Exception ex) {
                        LogHelper.e("PHWeather", "Parsing Exception", ex);
                }

                // Reached even when parse threw, so the caller can get a partially filled feed
                // from whatever the handler collected before the error.
                return feedHandler.getJtwcCycloneFeed();
            }
        }
        catch (Exception ex) {
			LogHelper.e("PHWeather", ex.getMessage(), ex);
        }

        return null;
	}
	
	public static JtwcCycloneFeed convertWundergroundRss(Rss cycloneRss, boolean checkUrl, boolean useCache) {
		return convertWundergroundRss(cycloneRss, checkUrl, useCache, null);
	}
	
	/**
	 * Returns null only when cycloneRss is null. An exception midway leaves a feed holding the
	 * cyclones added so far. fixCycloneBasin, when non-null, replaces the parsed basin in both the
	 * URL code and the cyclone fields.
	 */
	public static JtwcCycloneFeed convertWundergroundRss(Rss cycloneRss, boolean checkUrl, boolean useCache, String fixCycloneBasin) {
		JtwcCycloneFeed cycloneFeed = null;
        if(cycloneRss != null) {
        	try {
        		// Greedy \w+ backtracks until six digits remain. For "WP201209" this gives group1
        		// "WP", group2 "2012" and group3 "09", so the code built below is "WP0912".
        		Pattern getCodePattern = Pattern.compile("(\\w+)(\\d\\d\\d\\d)(\\d\\d)", Pattern.CASE_INSENSITIVE);
				cycloneFeed = new JtwcCycloneFeed();
				
				String jtwcWarningUrl = Constants.CYCLONE_JTWC_WARNING_TEXT_URL;
				String jtwcCdnWarningUrl = Constants.CYCLONE_JTWC_WARNING_CDN_TEXT_URL;
				String finalUrl;
				
        		for(RssItem item : cycloneRss.channel.itemList) {
        			JtwcCyclone cyclone = null;
        			if(item.guid != null) {
        				String code = item.guid.value;
        				// Cutting to 8 characters keeps the trailing digits from shifting the
        				// groups. Untrimmed, "WP20120901" would match as "WP20", "1209" and "01".
        				// Guids shorter than seven characters fail to match and are skipped.
        				if(code.length() > 8){
        					code = code.substring(0, 8);
        				}
        				Matcher codeMatcher = getCodePattern.matcher(code);
        				if(codeMatcher.find()) {
        					String cycloneCodeBasin = fixCycloneBasin == null ? codeMatcher.group(1) : fixCycloneBasin;
        					String cycloneCodeNumber = codeMatcher.group(3);
        					String cycloneCodeYear = codeMatcher.group(2);	
        					
        					// Basin, then number, then the two-digit year. This value fills the
        					// "{code}" placeholder in every URL template.
        					String cycloneCode = cycloneCodeBasin + cycloneCodeNumber + cycloneCodeYear.substring(2);
        					boolean useCdnUrl = false;
        					
        					// With checkUrl set, the primary warning URL is probed first and the
        					// CDN URL only if that fails. If neither returns 200, cyclone stays
        					// null and the item is dropped. A CDN hit switches all five links to
        					// their CDN templates.
        					if(checkUrl) {
        						finalUrl = jtwcWarningUrl.replace("{code}", cycloneCode);
        						CachedHttpResponse.ResponseData testUrl = WebHelper.requestWebData(finalUrl, useCache);
        						if(testUrl.getStatusCode() == 200){
        							cyclone = new JtwcCyclone();
        						} else {
        							finalUrl = jtwcCdnWarningUrl.replace("{code}", cycloneCode);
        							testUrl = WebHelper.requestWebData(finalUrl, useCache);
        							if(testUrl.getStatusCode() == 200) {
        								useCdnUrl = true;
        								cyclone = new JtwcCyclone();
        							}
        						}
        					} else {
        						cyclone = new JtwcCyclone();
        					}
	        				
	        				if(cyclone != null) {
	        					cyclone.internationalName = item.title;
	        					
	        					// Keeps only the text before " -". The "> 1" check means at least
	        					// two characters must come before it.
	        					if (cyclone.internationalName != null && cyclone.internationalName.indexOf(" -") > 1) {
									cyclone.internationalName = cyclone.internationalName.substring(0, cyclone.internationalName.indexOf(" -")).trim();
								}
	        					
	        					cyclone.codeBasin = cycloneCodeBasin;
	        					cyclone.codeNumber = cycloneCodeNumber;
	        					cyclone.codeYear = cycloneCodeYear;
	        					cyclone.links = new ArrayList<Link>();
	        					
	        					// A "WP" basin gives a code like "09W". Any other basin is
	        					// appended in upper case, e.g. number "05" and basin "sh" give
	        					// "05SH".
	        					if(cyclone.codeBasin.toUpperCase().equals("WP")){
	        						cyclone.code = cyclone.codeNumber + "W";
	        					} else {
	        						cyclone.code = cyclone.codeNumber + cyclone.codeBasin.toUpperCase();
	        					}

	        					// Every cyclone gets five links in this order, each tagged by rel.
	        					// The rel values are how later code can tell them apart.
	        					Link wwLink = new Link();
	        					wwLink.href = useCdnUrl ? jtwcCdnWarningUrl.replace("{code}", cycloneCode) : jtwcWarningUrl.replace("{code}", cycloneCode);
	        					wwLink.rel = "warning_text";
	        					cyclone.links.add(wwLink);
	        					
	        					Link wwLink2 = new Link();
	        					wwLink2.href = (useCdnUrl ? Constants.CYCLONE_JTWC_WARNING_CDN_GRAPHIC_URL : Constants.CYCLONE_JTWC_WARNING_GRAPHIC_URL).replace("{code}", cycloneCode);
	        					wwLink2.rel = "warning_graphic";
	        					cyclone.links.add(wwLink2);
	        					
	        					Link progLink = new Link();
	        					progLink.href = (useCdnUrl ? Constants.CYCLONE_JTWC_WARNING_CDN_PROGNOSTIC_REASONING_URL : Constants.CYCLONE_JTWC_WARNING_PROGNOSTIC_REASONING_URL).replace("{code}", cycloneCode);
	        					progLink.rel = "prognostic_reasoning";
	        					cyclone.links.add(progLink);
	        					
	        					Link mvLink = new Link();
	        					mvLink.href = (useCdnUrl ? Constants.CYCLONE_JTWC_WARNING_CDN_JMV_DATA_URL : Constants.CYCLONE_JTWC_WARNING_JMV_DATA_URL).replace("{code}", cycloneCode);
	        					mvLink.rel = "jmv_data";
	        					cyclone.links.add(mvLink);
	        					
	        					Link fixLink = new Link();
	        					fixLink.href = (useCdnUrl ? Constants.CYCLONE_JTWC_WARNING_CDN_SATELLITE_FIX_URL : Constants.CYCLONE_JTWC_WARNING_SATELLITE_FIX_URL).replace("{code}", cycloneCode);
	        					fixLink.rel = "satellite_fix";
	        					cyclone.links.add(fixLink);
	        					
	        					cycloneFeed.cycloneList.add(cyclone);
	        				}
	        			}
        			}
        		}
            }
            catch (Exception ex) {
				LogHelper.e("PHWeather", "Error while convering rss to feed.", ex);			
            }
        }
        return cycloneFeed;
	}
}
