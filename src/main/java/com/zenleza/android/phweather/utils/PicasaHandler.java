/*
 * Parses a Picasa album Atom feed into an AlbumFeed with SAX, reading links and media group data
 * from attributes, and title, updated, summary and totalResults from element text. currentState
 * tells whether a link or text element belongs to the feed or to the entry being built. When an
 * entry closes, the optional callback sees it first, and then it is appended to feed.photos.
 * Reaching maxItems throws SAXException to stop early; PicasaHelper catches that and still returns
 * the feed parsed so far. A feed element must come first, since it creates the lists and sets the
 * shared dateFormat to GMT.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.Constants;
import com.zenleza.android.phweather.models.google.picasa.AlbumFeed;
import com.zenleza.android.phweather.models.google.picasa.Link;
import com.zenleza.android.phweather.models.google.picasa.MediaContent;
import com.zenleza.android.phweather.models.google.picasa.MediaGroup;
import com.zenleza.android.phweather.models.google.picasa.MediaThumbnail;
import com.zenleza.android.phweather.models.google.picasa.PhotoEntry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for Picasa Album.
 * 
 */
public class PicasaHandler extends DefaultHandler {
	/**
	 * ATOM_ENTRY lasts from an entry's start tag to its end tag.
	 */
	private static final int ATOM_FEED = 1;
	private static final int ATOM_ENTRY = 2;

	/**
	 * Static and shared by all instances; it is set to GMT when a feed element starts.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private AlbumFeed feed;
	private PhotoEntry entry;
	private int currentState = ATOM_FEED;
	/**
	 * Default limit, used only until the constructor overwrites it.
	 */
	private int maxItems = 20;
	/**
	 * Replaced at every start tag, so at an end tag it holds only the text seen since the last
	 * start tag.
	 */
	private StringBuffer sb;
	private OnNewEntryCallback callback;

	/**
	 * Callback when new item is encountered.
	 * 
	 */
	public static interface OnNewEntryCallback {
		void onNewEntry(PhotoEntry entry);
	}

	/**
	 * Constructor.
	 * 
	 * @param maxItems
	 *            max number of items to read. 0 for unlimited.
	 */
	public PicasaHandler(int maxItems) {
		// 0 means no limit because the check compares the list size to maxItems right after
		// adding, when the size is at least 1; a negative value also never matches.
		this.maxItems = maxItems;
	}

	/**
	 * Get new entry callback.
	 * 
	 * @return callback
	 */
	public OnNewEntryCallback getCallback() {
		return callback;
	}

	/**
	 * Set new entry callback.
	 * 
	 * @param callback
	 *            new callback
	 */
	public void setCallback(OnNewEntryCallback callback) {
		this.callback = callback;
	}

	/**
	 * Get parsed album feed.
	 * 
	 * @return parsed album feed
	 */
	public AlbumFeed getFeed() {
		return feed;
	}

	@Override
	public void startDocument() throws SAXException {
		// Start of document.
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		sb = new StringBuffer();

		if (localName.equals("feed")) {
			feed = new AlbumFeed();
			feed.links = new ArrayList<Link>();
			feed.photos = new ArrayList<PhotoEntry>();
			currentState = ATOM_FEED;
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else if (localName.equals("entry")) {
			entry = new PhotoEntry();
			entry.links = new ArrayList<Link>();
			currentState = ATOM_ENTRY;
		} else if (localName.equals("link")) {
			Link link = new Link();
			link.href = atts.getValue("href");
			link.rel = atts.getValue("rel");
			
			// Links seen in any other state are dropped.
			if (currentState == ATOM_ENTRY) {
				entry.links.add(link);
			} else if (currentState == ATOM_FEED) {
				feed.links.add(link);
			}
		} else if (localName.equals("group")) {
			// Media elements count only in the media namespace, so a content or thumbnail element
			// in another namespace is ignored.
			if (Constants.MEDIA_NAMESPACE.equals(uri)) {
				if (currentState == ATOM_ENTRY) {
					entry.mediaGroup = new MediaGroup();
				}
			}
		} else if (localName.equals("content")) {
			if (Constants.MEDIA_NAMESPACE.equals(uri)) {
				if (currentState == ATOM_ENTRY) {
					MediaContent content = new MediaContent();
					content.url = atts.getValue("url");
					content.type = atts.getValue("type");
					// A missing or non-numeric height or width is logged and stored as 0.
					int height = 0;
					int width = 0;
					
					try {
						height = Integer.parseInt(atts.getValue("height"));
					} catch (NumberFormatException e) {
						LogHelper.e("PHWeather", "Number Format Exception", e);
					}
					
					try {
						width = Integer.parseInt(atts.getValue("width"));
					} catch (NumberFormatException e) {
						LogHelper.e("PHWeather", "Number Format Exception", e);
					}
					
					content.height = height;
					content.width = width;
					
					// Expects an earlier group element in this entry, since content is written
					// into entry.mediaGroup.
					entry.mediaGroup.content = content;
				}
			}
		} else if (localName.equals("thumbnail")) {
			if (Constants.MEDIA_NAMESPACE.equals(uri)) {
				if (currentState == ATOM_ENTRY) {
					MediaThumbnail thumb = new MediaThumbnail();
					thumb.url = atts.getValue("url");
					// The thumbnail takes its type from the entry's content, so a content element
					// must come before any thumbnail in the same group.
					thumb.type = entry.mediaGroup.content.type;
					int height = 0;
					int width = 0;
					
					try {
						height = Integer.parseInt(atts.getValue("height"));
					} catch (NumberFormatException e) {
						LogHelper.e("PHWeather", "Number Format Exception", e);
					}
					
					try {
						width = Integer.parseInt(atts.getValue("width"));
					} catch (NumberFormatException e) {
						LogHelper.e("PHWeather", "Number Format Exception", e);
					}
					
					thumb.height = height;
					thumb.width = width;
					
					// The list is created on the first thumbnail, so a group without thumbnails
					// keeps a null list.
					if (entry.mediaGroup.thumbnails == null) {
						entry.mediaGroup.thumbnails = new ArrayList<MediaThumbnail>();
					}
					
					entry.mediaGroup.thumbnails.add(thumb);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("title")) {
			// A feed-level title is read and then dropped; only entry titles are kept.
			String title = cleanUpText(sb);
			
			if (currentState == ATOM_ENTRY) {
				entry.title = title;
			}
		} else if (localName.equals("updated")) {
			Date updated = new Date();
			
			try {
				// A parse failure is logged and leaves the current time as the value. The result
				// is stored as Date.toString text. Text after the seconds (fraction, zone) is not read.
				updated = dateFormat.parse(cleanUpText(sb));
			} catch (ParseException e) {
				LogHelper.e("PHWeather", "Date Parsing Exception", e);
			}
			if (currentState == ATOM_ENTRY) {
				entry.updated = updated.toString();
			}
		} else if (localName.equals("entry")) {
			if (callback != null) {
				try {
					// The callback runs before the entry is added, so at that moment feed.photos
					// does not yet hold it.
					callback.onNewEntry(entry);
				}
				catch (Throwable t) {
					t.printStackTrace();
					// Any failure in the callback, checked or not, becomes a SAXException that
					// ends the parse, and the entry is not added.
					throw new SAXException(t.getMessage());
				}
			}
			
			feed.photos.add(entry);
			currentState = ATOM_FEED;

			// Example: with maxItems 20 the parse stops right after the 20th entry is added, and
			// that entry is kept.
			if (feed.photos.size() == maxItems) {
				LogHelper.i("PHWeather", "Reaching maximum items (" + maxItems + "). Stop parsing.");
				throw new SAXException("Max # of items reached.");
			}
		}
		else if (localName.equals("source")) {
		    // Set state to entry since we have gone one level deep / indent.
		    currentState = ATOM_ENTRY;
		}
		else if (localName.equals("summary")) {
            if (Constants.ATOM_NAMESPACE.equals(uri)) {
    			if (currentState == ATOM_ENTRY) {
    				// Stored raw, without the tab and carriage-return clean-up applied to title
    				// and updated.
    				entry.summary = sb.toString();
    			}
            }
		}
		else if (localName.equals("totalResults")) {
            if (Constants.OPEN_SEARCH_NAMESPACE.equals(uri)) {
    			if (currentState == ATOM_FEED) {
    			    try {
                        // The raw text is parsed, so surrounding whitespace causes a
                        // NumberFormatException, which is logged and leaves totalResults
                        // unchanged.
                        feed.totalResults = Integer.parseInt(sb.toString());
                    } catch (NumberFormatException e) {
                        LogHelper.e("PHWeather", "Number Format Exception", e);
                    }
    			}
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
		// Only carriage returns and tabs are removed before the trim; e.g. "\tSunny day\r\n"
		// becomes "Sunny day\n" and then "Sunny day", while line feeds inside the text stay.
		return sb == null ? null
				: sb.toString().replace("\r", "").replace("\t", "").trim();
	}
}
