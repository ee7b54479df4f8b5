/*
 * Builds a CycloneFeed from an Atom-style XML stream fed in by a SAX parser, with one entry object
 * per entry element. A state field records whether the parser is at feed level or inside an entry,
 * so shared element names such as title and link land on the right object. Text goes into a buffer
 * that every start tag resets and the matching end tag reads, so only leaf elements yield their
 * own text. After parsing, getCycloneFeed returns the feed, which is partial when the item limit
 * stopped the parse early.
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

public class JtwcCycloneArchiveFeedHandler extends DefaultHandler {

	private static final int ATOM_FEED = 1;
	private static final int ATOM_ENTRY = 2;

	/**
	 * Static, so every handler instance shares this formatter; each feed start sets it to GMT
	 * before any date is parsed.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Set to ATOM_ENTRY at an entry start and back to ATOM_FEED at its end; entries are not
	 * expected to nest.
	 */
	private int currentState = ATOM_FEED;
	// maximum number of items to extract
	private int maxItems = 30;

	private CycloneFeed feed;
	private CycloneEntry entry;
	private StringBuffer sb;

	// set the expected max items for the feeds.
	public JtwcCycloneArchiveFeedHandler(int maxItems) {
		this.maxItems = maxItems;
	}

	public CycloneFeed getCycloneFeed() {
		// Null when no feed element was seen.
		return feed;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	// Receive notification of the beginning of an element.
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		// Discards text from the previous element, so the buffer holds only what follows this tag.
		sb = new StringBuffer();

		// new feed item
		if (localName.equals("feed")) {
			// create a new feed object
			feed = new CycloneFeed();
			feed.links = new ArrayList<Link>();
			feed.cycloneList = new ArrayList<CycloneEntry>();
			currentState = ATOM_FEED;
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else if (localName.equals("entry")) {
			entry = new CycloneEntry();
			entry.links = new ArrayList<Link>();
			currentState = ATOM_ENTRY;
		} else if (localName.equals("link")) {
			Link theLink = new Link();
			theLink.href = attributes.getValue("href");
			theLink.rel = attributes.getValue("rel");
			if (currentState == ATOM_ENTRY) {
				entry.links.add(theLink);
			} else if (currentState == ATOM_FEED) {
				// Links seen before the first entry, or between entries, go to the feed.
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
			if (currentState == ATOM_ENTRY) {
				entry.title = s;
			} else if (currentState == ATOM_FEED) {
				feed.title = s;
			}
		} else if (localName.equals("subtitle")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_FEED) {
				feed.subtitle = s;
			}
		} else if (localName.equals("updated")) {
			Date d = new Date();
			try {
				// Only the first 19 characters are parsed, so any zone suffix is ignored. Shorter
				// text throws StringIndexOutOfBoundsException, which this catch does not handle.
				// After a ParseException, d stays the current time.
				d = dateFormat.parse(cleanUpText(sb).substring(0, 19));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "Date Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				// Stored as Date.toString() text, which prints in the device's default time zone
				// rather than GMT.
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
		} else if (localName.equals("intName")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.internationalName = s;
			}
		} else if (localName.equals("phName")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				entry.localName = s;
			}
		} else if (localName.equals("year")) {
			String s = cleanUpText(sb);
			if (currentState == ATOM_ENTRY) {
				try {
					// A non-numeric year is logged and leaves the entry's year at its default.
					entry.year = Integer.parseInt(s);
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in parsing year", e);
				}
			}
		} else if (localName.equals("startDate")) {
			// Uses the same 19-character parse as updated; on a ParseException the date becomes
			// the current time.
			Date d = new Date();
			try {
				d = dateFormat.parse(cleanUpText(sb).substring(0, 19));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "startDate Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				entry.startDate = d;
			}
		} else if (localName.equals("endDate")) {
			Date d = new Date();
			try {
				d = dateFormat.parse(cleanUpText(sb).substring(0, 19));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "endDate Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				entry.endDate = d;
			}
		} else if (localName.equals("maxWind")) {
			// Text that is not a number is logged and counted as 0.
			double temp = 0;
			try {
				temp = Double.parseDouble(cleanUpText(sb));
			} catch (Exception e) {
				LogHelper.e("PHWeather", "maxWind Parsing Exception", e);				
			}
			
			if (currentState == ATOM_ENTRY) {
				// Depends on the feed subtitle having been read before the entries. A feed whose
				// subtitle is "unisys" supplies knots, so a reading of 100 is kept as maxWindKts
				// 100 and converted with UnitConverter for the mph value.
				if (feed.subtitle != null && feed.subtitle.equals("unisys")) {
					// unisys feeds use kt, convert that to mph
					entry.maxWindKts = temp;
					entry.maxWindMph = UnitConverter.convertKtToMph(temp);
				} else {
					// other feeds have no kt field
					entry.maxWindMph = temp;
				}
			}
		} else if (localName.equals("pressure")) {
			double temp = 0;
			try {
				temp = Double.parseDouble(cleanUpText(sb));
			} catch (Exception e) {
				LogHelper.e("PHWeather", "maxWind Parsing Exception", e);				
			}
			
			if (currentState == ATOM_ENTRY) {
				// Pressure text that fails to parse is stored as 0.
				entry.pressure = temp;
			}
		} else if (localName.equals("entry")) {
			// Finished entry
			feed.cycloneList.add(entry);
			// Returning to feed level makes later links and titles attach to the feed until the
			// next entry starts.
			currentState = ATOM_FEED;
			// check count to limit returned cyclones
			if (feed.cycloneList.size() == this.maxItems) {
				// The == test runs after each add, so it fires on the entry that reaches the
				// limit. A limit of 0 or less never matches, and then the whole feed is read.
				LogHelper.i("PHWeather", "Reaching maximum items ("
						+ this.maxItems + "). Stop parsing.");
				// Throwing is the only way to halt a SAX parse early. The helper's catch logs it
				// and still reads the feed built so far.
				throw new SAXException("Max # of items reached.");
			}
		}

	}

	// Receive notification of character data.
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A parser may split one element's text across several calls, so pieces are appended
		// rather than assigned.
		sb.append(ch, start, length);
	}

	/**
	 * Removes carriage returns and tabs anywhere in the text, not only at the ends, then trims
	 * leading and trailing whitespace.
	 */
	private String cleanUpText(StringBuffer sb) {
		if (sb == null)
			return null;
		else
			return sb.toString().replace("\r", "").replace("\t", "").trim();
	}

}
