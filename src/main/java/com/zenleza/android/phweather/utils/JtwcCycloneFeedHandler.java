/*
 * Builds a JtwcCycloneFeed from an Atom-style XML stream through SAX callbacks, with one
 * JtwcCyclone per entry element. A feed-or-entry state decides where links go, while titles, ids,
 * codes, names, years and update times are kept only inside entries. Each start tag resets the
 * text buffer that the matching end tag reads. Parsing stops by exception once maxItems entries
 * are collected, leaving a partial feed in getJtwcCycloneFeed.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.models.cyclone.JtwcCycloneFeed;
import com.zenleza.android.phweather.models.google.picasa.Link;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JtwcCycloneFeedHandler extends DefaultHandler {

	private static final int ATOM_FEED = 1;
	private static final int ATOM_ENTRY = 2;

	/**
	 * Shared by all instances and switched to GMT whenever a feed element starts.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private int currentState = ATOM_FEED;
	// maximum number of items to extract
	private int maxItems = 30;

	private JtwcCycloneFeed feed;
	private JtwcCyclone entry;
	private StringBuffer sb;

	// set the expected max items for the feeds.
	public JtwcCycloneFeedHandler(int maxItems) {
		this.maxItems = maxItems;
	}

	public JtwcCycloneFeed getJtwcCycloneFeed() {
		// Null if the document had no feed element.
		return feed;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	// Receive notification of the beginning of an element.
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		// Starting fresh at each tag means only a leaf element's own text reaches endElement.
		sb = new StringBuffer();

		// new feed item
		if (localName.equals("feed")) {
			// create a new feed object
			feed = new JtwcCycloneFeed();
			feed.links = new ArrayList<Link>();
			feed.cycloneList = new ArrayList<JtwcCyclone>();
			currentState = ATOM_FEED;
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else if (localName.equals("entry")) {
			entry = new JtwcCyclone();
			entry.links = new ArrayList<Link>();
			currentState = ATOM_ENTRY;
		} else if (localName.equals("link")) {
			Link theLink = new Link();
			theLink.href = attributes.getValue("href");
			theLink.rel = attributes.getValue("rel");
			if (currentState == ATOM_ENTRY) {
				entry.links.add(theLink);
			} else if (currentState == ATOM_FEED) {
				feed.links.add(theLink);
			}
		}
	}

	// Receive notification of the end of an element.
	@SuppressWarnings("deprecation")
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("title")) {
			String s = cleanUpText(sb);
			// A feed-level title is read but not stored.
			if (currentState == ATOM_ENTRY) {
				entry.title = s;
			}
		} else if (localName.equals("updated")) {
			Date d = new Date();
			try {
				// Only the first 19 characters are parsed. Shorter text throws
				// StringIndexOutOfBoundsException, which is not caught here. On a ParseException
				// the current time is kept.
				d = dateFormat.parse(cleanUpText(sb).substring(0, 19));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "Date Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				// Kept as Date.toString() text in the default time zone.
				entry.updated = d.toString();
			}

		} else if (localName.equals("id")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.id = s;
			}
		} else if (localName.equals("code")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.code = s;
			}
		} else if (localName.equals("internationalName")) {
			// Reads the internationalName and localName elements, unlike the archive handler,
			// which reads intName and phName.
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.internationalName = s;
			}
		} else if (localName.equals("localName")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.localName = s;
			}
		} else if (localName.equals("year")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				try {
					// A year that is not a number is logged and left at its default.
					entry.year = Integer.parseInt(s);
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing year", e);
				}
			}
		} else if (localName.equals("entry")) {
			// Finished entry
			feed.cycloneList.add(entry);
			// Links after this point belong to the feed again.
			currentState = ATOM_FEED;
			// check count to limit returned cyclones
			if (feed.cycloneList.size() == this.maxItems) {
				// With maxItems 5, the fifth completed entry stops the parse. A value of 0 or less
				// never matches, so the whole document is read.
				LogHelper.i("PHWeather", "Reaching maximum items ("
						+ this.maxItems + "). Stop parsing.");
				throw new SAXException("Max # of items reached.");
			}
		}

	}

	// Receive notification of character data.
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text for one element can arrive in several chunks, so each chunk is appended.
		sb.append(ch, start, length);
	}

	private String cleanUpText(StringBuffer sb) {
		if (sb == null)
			return null;
		else
			return sb.toString().replace("\r", "").replace("\t", "").trim();
	}

}
