/*
 * Builds a YWeatherRss object from a Yahoo weather RSS stream through SAX callbacks. startElement
 * starts a fresh text buffer for each tag, creates the feed, channel and item objects, and reads
 * weather values from attributes. characters fills that buffer, and endElement stores the trimmed
 * text on the item or the channel depending on currentState. The state moves from feed to channel
 * to item, and back to channel when an item closes. Once the item list reaches maxItems, a
 * SAXException ends the parse early, and getRss returns whatever feed has been built so far.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.rss.Guid;
import com.zenleza.android.phweather.models.rss.RssItem;
import com.zenleza.android.phweather.models.yahoo.YWeatherRss;
import com.zenleza.android.phweather.models.yahoo.YWeatherRssChannel;

import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YahooWeatherRssHandler extends DefaultHandler {

	/**
	 * These parse states tell endElement whether a title, link, pubDate or description belongs to
	 * the current item or to the channel.
	 */
	private final static int RSS_FEED = 1;
	private final static int RSS_CHANNEL = 2;
	private final static int RSS_ITEM = 3;
	
	private YWeatherRss feed;
	private RssItem item;
	private int currentState = RSS_FEED;
	/**
	 * Replaced at every start tag, so at a closing leaf tag it holds only that element's own text.
	 */
	private StringBuffer sb;
	/**
	 * With 3, closing the third item tag stops the parse.
	 */
	private int maxItems = 100;

	public YahooWeatherRssHandler(int maxItems) {
		this.maxItems = maxItems;
	}
	
	public YWeatherRss getRss(){
		return feed;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		sb = new StringBuffer();
		if(localName.equals("rss")){
			feed = new YWeatherRss();
			// Throws if the rss tag has no parsable version attribute.
			feed.version = new BigDecimal(attributes.getValue("version"));
			currentState = RSS_FEED;
		} else if (localName.equals("channel")) {
			// Relies on the rss tag having already set feed; the channel and item branches assume
			// that nesting.
			feed.channel = new YWeatherRssChannel();
			currentState = RSS_CHANNEL;
		} else if (localName.equals("item")) {
			item = new RssItem();
			currentState = RSS_ITEM;
		} else if (localName.equals("guid")){
			if (currentState == RSS_ITEM) {
				item.guid = new Guid();
				// Defaults to true when the attribute is absent; any value other than exactly
				// "true", such as "TRUE", sets it to false.
				item.guid.isPermaLink = true;
				if(attributes.getValue("isPermaLink")!=null){
					if(!attributes.getValue("isPermaLink").equals("true")){
						item.guid.isPermaLink = false;
					}
				}
			}
		} else if (localName.equals("wind")) {
			// Each value is parsed in its own try, so a bad direction does not block the speed; a
			// failed field keeps its default.
			if (currentState == RSS_CHANNEL) {
				try {
					feed.channel.windDirectionDegrees = Double.parseDouble(attributes.getValue("direction"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing wind direction", e);
				}
				try {
					feed.channel.windSpeedKph = Double.parseDouble(attributes.getValue("speed"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing wind speed", e);
				}
			}
		} else if (localName.equals("atmosphere")) {
			if (currentState == RSS_CHANNEL) {
				try {
					feed.channel.humidityPercent = Double.parseDouble(attributes.getValue("humidity"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing humidity", e);
				}
				try {
					feed.channel.pressureMb = Double.parseDouble(attributes.getValue("pressure"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing pressure", e);
				}
			}
		} else if (localName.equals("astronomy")) {
			if (currentState == RSS_CHANNEL) {
				feed.channel.sunRise = attributes.getValue("sunrise");
				feed.channel.sunSet = attributes.getValue("sunset");
			}
		} else if (localName.equals("condition")) {
			// The condition sits inside an item but is written to the channel, so a later item's
			// condition overwrites an earlier one.
			if (currentState == RSS_ITEM) {
				feed.channel.conditionText = attributes.getValue("text");
				try {
					feed.channel.conditionCode = Integer.parseInt(attributes.getValue("code"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing condition code", e);
				}
				try {
					feed.channel.temperatureC = Double.parseDouble(attributes.getValue("temp"));
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing condition temperature", e);
				}
			}
		}		
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("title")) {
			String value = cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.title = value;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.title = value;
			}
		} else if (localName.equals("link")) {
			String value = cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.link = value;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.link = value;
			}
		} else if (localName.equals("guid")) {
			String value = cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.guid.value = value;
			}
		} else if (localName.equals("pubDate")) {
			String value = cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.pubDate = value;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.pubDate = value;
			}
		} else if (localName.equals("description")) {
			String value = cleanUpText(sb);
			if (currentState == RSS_ITEM) {
				item.description = value;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.description = value;
			}
		} else if (localName.equals("language")) {
			if (currentState == RSS_CHANNEL) {
				feed.channel.language = cleanUpText(sb);
			}
		} else if (localName.equals("item")) {
			feed.channel.itemList.add(item);
			// Returning to the channel state sends any later title, link or description to the
			// channel.
			currentState = RSS_CHANNEL;
			// Aborting the parse via exception is the only way to stop a SAX parser early
			if(feed.channel.itemList.size()==maxItems){
				LogHelper.i("PHWeather", "Reaching maximum items (" + maxItems + "). Stop parsing.");
				// The caller's parse call receives this exception, while getRss still holds the
				// maxItems items collected so far.
				throw new SAXException("Max # of items reached.");
			}
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text across several calls, and appending joins the chunks.
		sb.append(ch, start, length);
	}
	
    /**
     * Removes carriage returns and tabs, then trims the ends; inner newlines stay, so " a\r\n\tb "
     * becomes "a\nb".
     */
    private String cleanUpText(StringBuffer sb) {
        if (sb == null)
            return null;
 
        return sb.toString()
                .replace("\r", "")
                .replace("\t", "")
                .trim();
    }

}
