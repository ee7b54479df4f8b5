/*
 * Builds an Rss tree from RSS XML with SAX, taking text from the buffer at each end tag.
 * currentState routes title, link, pubDate and description to either the current item or the
 * channel, and values seen outside both are dropped. Closing an item appends it to the channel's
 * itemList and returns to the channel state. Reaching maxItems throws SAXException to end the
 * parse early, leaving the items added so far in place.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.rss.Guid;
import com.zenleza.android.phweather.models.rss.Rss;
import com.zenleza.android.phweather.models.rss.RssChannel;
import com.zenleza.android.phweather.models.rss.RssItem;

import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RSS data.
 * 
 */
public class RssHandler extends DefaultHandler {
	private static final int RSS_FEED = 1;
	private static final int RSS_CHANNEL = 2;
	private static final int RSS_ITEM = 3;

	/**
	 * Stays null until an rss element starts; channel and item handling assume it exists.
	 */
	private Rss feed;
	private RssItem item;
	private int currentState = RSS_FEED;
	private int maxItems = 100;
	private StringBuffer sb;

	/**
	 * Constructor.
	 * 
	 * @param maxItems
	 *            max number of items to read. 0 for unlimited.
	 */
	public RssHandler(int maxItems) {
		this.maxItems = maxItems;
	}

	/**
	 * Get parsed RSS feed.
	 * 
	 * @return parsed RSS feed
	 */
	public Rss getRss() {
		return feed;
	}

	@Override
	public void startDocument() throws SAXException {
		// Start of document.
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// Replaced at every start tag, so an end tag sees only the text since the most recent
		// start tag.
		sb = new StringBuffer();

		if (localName.equals("rss")) {
			feed = new Rss();
			// The version attribute must be a decimal number; a missing or malformed one makes
			// BigDecimal throw and stops the parse.
			feed.version = new BigDecimal(atts.getValue("version"));
			currentState = RSS_FEED;
		} else if (localName.equals("channel")) {
			feed.channel = new RssChannel();
			currentState = RSS_CHANNEL;
		} else if (localName.equals("item")) {
			item = new RssItem();
			currentState = RSS_ITEM;
		} else if (localName.equals("guid")) {
			if (currentState == RSS_ITEM) {
				item.guid = new Guid();
				// Defaults to true; only a missing attribute or the exact text true keeps it, so
				// "false" or "TRUE" both give false.
				item.guid.isPermaLink = true;
				
				if (atts.getValue("isPermaLink") != null && !atts.getValue("isPermaLink").equals("true")) {
					item.guid.isPermaLink = false;
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("title")) {
			String title = cleanUpText(sb);

			if (currentState == RSS_ITEM) {
				item.title = title;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.title = title;
			}
		} else if (localName.equals("link")) {
			String link = cleanUpText(sb);

			if (currentState == RSS_ITEM) {
				item.link = link;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.link = link;
			}
		} else if (localName.equals("guid")) {
			String guid = cleanUpText(sb);

			if (currentState == RSS_ITEM) {
				// Relies on the start tag having created item.guid for this item.
				item.guid.value = guid;
			}
		} else if (localName.equals("pubDate")) {
			String pubDate = cleanUpText(sb);

			if (currentState == RSS_ITEM) {
				item.pubDate = pubDate;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.pubDate = pubDate;
			}
		} else if (localName.equals("description")) {
			String description = cleanUpText(sb);

			if (currentState == RSS_ITEM) {
				item.description = description;
			} else if (currentState == RSS_CHANNEL) {
				feed.channel.description = description;
			}
		} else if (localName.equals("language")) {
			if (currentState == RSS_CHANNEL) {
				feed.channel.language = cleanUpText(sb);
			}
		} else if (localName.equals("item")) {
			feed.channel.itemList.add(item);
			// Going back to the channel state lets channel elements placed after the items still
			// reach the channel.
			currentState = RSS_CHANNEL;

			// 0 means unlimited, since the size is at least 1 here; e.g. with 100 the parse ends
			// after the 100th item is added, and that item is kept.
			if (feed.channel.itemList.size() == maxItems) {
				LogHelper.i("PHWeather", "Reaching maximum items (" + maxItems + "). Stop parsing.");
				throw new SAXException("Max # of items reached.");
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.append(ch, start, length);
	}

	/**
	 * Clean up String text representation.
	 * 
	 * @param sb
	 *            original String buffer
	 * 
	 * @return cleaned up String without tabs and extra text on both sides
	 */
	private String cleanUpText(StringBuffer sb) {
		// Removes only carriage returns and tabs before trimming, so line feeds inside the text
		// remain.
		return sb == null ? null
				: sb.toString().replace("\r", "").replace("\t", "").trim();
	}
}
