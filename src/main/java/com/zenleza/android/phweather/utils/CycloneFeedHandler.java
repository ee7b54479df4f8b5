/*
 * SAX handler that builds a cyclone feed from an Atom-style document. startElement creates the
 * feed or an entry and records links, switching currentState between feed and entry. characters
 * fills a buffer that each start tag resets, and endElement reads that buffer to set entry fields
 * and appends each finished entry. Text fields are stored only while inside an entry, so a
 * feed-level title or id is dropped. Once maxItems entries are collected, a SAXException stops
 * parsing, and the caller then reads the result through getCycloneFeed.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.cyclone.CycloneEntry;
import com.zenleza.android.phweather.models.cyclone.CycloneFeed;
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

public class CycloneFeedHandler extends DefaultHandler {
	
	private static final int ATOM_FEED = 1;
	private static final int ATOM_ENTRY = 2;
	
	/**
	 * Shared by all instances. Its zone is set to GMT when a feed element starts, so entry times
	 * are read as GMT.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Links go to the entry in ATOM_ENTRY state and to the feed in ATOM_FEED state.
	 */
	private int currentState = ATOM_FEED;
	
	private CycloneFeed feed;
	private CycloneEntry entry;
	private StringBuffer sb;
	
	/**
	 * The constructor replaces this default.
	 */
	private int maxItems = 30;

	public CycloneFeedHandler(int maxItems) {
		this.maxItems = maxItems;
	}
	
	/**
	 * Null until a feed element is seen. After an early stop it holds the entries collected so
	 * far.
	 */
	public CycloneFeed getCycloneFeed() {
		return feed;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Reset on every start tag, so the buffer holds only the text after the most recent
		// opening tag. Any text a parent has before a child element is lost.
		sb = new StringBuffer();
		
		if (localName.equals("feed")) {
			feed = new CycloneFeed();
			feed.links = new ArrayList<Link>();
			feed.cycloneList = new ArrayList<CycloneEntry>();
			currentState = ATOM_FEED;
			
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else if (localName.equals("entry")) {
			entry = new CycloneEntry();
			entry.links = new ArrayList<Link>();
			currentState = ATOM_ENTRY;
		}
		else if (localName.equals("link")) {
			Link link = new Link();
			// getValue returns null for an absent attribute, so href or rel may be null.
			link.href = attributes.getValue("href");
			link.rel = attributes.getValue("rel");
			if (currentState == ATOM_ENTRY) {
				entry.links.add(link);
			} else if (currentState == ATOM_FEED) {
				feed.links.add(link);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("title")) {
			String title = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.title = title;
			}
		} else if (localName.equals("updated")) {
			// If parsing fails, this stays the current time and the entry gets that instead.
			Date updated = new Date();
			try {
				// keep only the "yyyy-MM-ddTHH:mm:ss" part, dropping fractions and zone
				updated = dateFormat.parse(cleanUpText(sb).substring(0, 19));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "Date Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				// Stored as Date.toString text in the default zone, not in the feed's format.
				entry.updated = updated.toString();
			}
		} else if (localName.equals("id")) {
			String id = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.id = id;
			}		
		} else if (localName.equals("code")) {
			String code = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.code = code;
			}
		} else if (localName.equals("internationalName")) {
			String internationalName = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.internationalName = internationalName;
			}
		} else if (localName.equals("localName")) {
			String lName = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.localName = lName;
			}
		} else if (localName.equals("year")) {
			String year = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				try {
					// On a non-numeric year the error is logged and year keeps its previous value.
					entry.year = Integer.parseInt(year);
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing year", e);
				}
			}
		} else if (localName.equals("entry")) {
			feed.cycloneList.add(entry);
			// Returning to feed state makes any later link attach to the feed.
			currentState = ATOM_FEED;	
			// The check uses equality. With maxItems 3, the third entry is added and then parsing
			// stops; a limit of 0 or below never matches, so the whole document is read.
			if (feed.cycloneList.size() == maxItems) {
				LogHelper.i("PHWeather", "Reaching maximum items (" + maxItems + "). Stop parsing.");
				// The helper catches this and still returns the partial feed.
				throw new SAXException("Max # of items reached.");
			}
		} 
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.append(ch, start, length);
	}
	  
	  private String cleanUpText(StringBuffer sb) {
		  // Removes carriage returns and tabs anywhere, then trims the ends; newlines inside the
		  // text remain.
		  return sb == null ? null : sb.toString().replace("\r", "").replace("\t", "").trim();
	  }
	
}
