/*
 * Builds an Astrodata tree from sunrise XML fed through SAX callbacks, reading values from element
 * attributes only. startElement creates a TimeType for each time element and a LocationType for
 * each location element. It fills sun, moon and noon data into the current location only while the
 * state is LOCATION. endElement for a time attaches the most recent location to that time and
 * appends it to astrodata.timeList. The root astrodata element must come first, since it creates
 * the result and sets the shared dateFormat to GMT before any time values are parsed.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.nmi.locationforecast.LocationType;
import com.zenleza.android.phweather.models.nmi.sunrise.Astrodata;
import com.zenleza.android.phweather.models.nmi.sunrise.MoonType;
import com.zenleza.android.phweather.models.nmi.sunrise.SunType;
import com.zenleza.android.phweather.models.nmi.sunrise.TimeType;
import com.zenleza.android.phweather.models.nmi.sunrise.TransitType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for NMI Astro data.
 * 
 */
public class NMIAstroDataHandler extends DefaultHandler {
    /**
     * Parse states; currentState decides whether sun, moon and noon elements are read or skipped.
     */
    private static final int ASTRO_DATA = 1;
    private static final int TIME = 2;
    private static final int LOCATION = 3;
    
    /**
     * Static, so every handler instance shares it; its zone is set to GMT each time an astrodata
     * element starts.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Its zone is never set here, so date attributes are read in the default time zone.
     */
    private static DateFormat dateFormatDateOnly = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * The result tree; it stays null until an astrodata element is seen.
     */
    private Astrodata astrodata;
    private TimeType time;
    /**
     * Carries over between time elements: a time with no location of its own gets the previous
     * one, or null if there is none.
     */
    private LocationType location;
    private int currentState = ASTRO_DATA;
    private StringBuffer sb;
    
    /**
     * Get parsed Astro data.
     * 
     * @return parsed Astro data
     */
    public Astrodata getAstrodata() {
        return astrodata;
    }
    
    @Override
    public void startDocument() throws SAXException {
        // start of document
    }
    
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        // A fresh buffer per element, so characters only ever holds text seen since the latest
        // start tag.
        sb = new StringBuffer();
        
        if (localName.equals("astrodata")) {
            astrodata = new Astrodata();
            currentState = ASTRO_DATA;
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else if (localName.equals("time")) {
            time = new TimeType();
            try {
                // A missing or malformed date is logged and leaves time.date null, and parsing
                // goes on.
                time.date = dateFormatDateOnly.parse(atts.getValue("date"));
            } catch (Exception e) {
                LogHelper.e("PHWeather", "Parsing Exception: time.date", e);
            }
            currentState = TIME;
        } else if (localName.equals("location")) {
            location = new LocationType();
            location.latitude = atts.getValue("latitude");
            location.longitude = atts.getValue("longitude");
            currentState = LOCATION;
        } else if (localName.equals("sun")) {
            if (currentState == LOCATION) {
                location.sun = new SunType();
                try {
                    // Only the first 19 characters are parsed. A missing attribute or a shorter
                    // value is logged and leaves the field null.
                    location.sun.rise = dateFormat.parse(atts.getValue("rise").substring(0, 19));
                } catch (Exception e) {
                    LogHelper.e("PHWeather", "Parsing Exception: sun.rise", e);
                }
                try {
                    location.sun.set = dateFormat.parse(atts.getValue("set").substring(0, 19));
                } catch (Exception e) {
                    LogHelper.e("PHWeather", "Parsing Exception: sun.set", e);
                }
            }
        } else if (localName.equals("moon")) {
            if (currentState == LOCATION) {
                location.moon = new MoonType();
                
                try {
                    // The phase is read first and in its own try, so a bad phase does not stop
                    // rise and set from being parsed.
                    location.moon.phase = MoonType.Phase.convert(atts.getValue("phase"));
                } catch (Exception e) {
                    LogHelper.e("PHWeather", "Error in getting moon phase", e);
                }
                try {
                    location.moon.rise = dateFormat.parse(atts.getValue("rise").substring(0, 19));
                } catch (Exception e) {
                    LogHelper.e("PHWeather", "Parsing Exception: moon.rise", e);
                }
                try {
                    location.moon.set = dateFormat.parse(atts.getValue("set").substring(0, 19));
                } catch (Exception e) {
                    LogHelper.e("PHWeather", "Date Parsing Exception: moon.set", e);
                }
            }
        } else if (localName.equals("noon")) {
            // Noon is read only after a sun element in the same location, because it is stored on
            // location.sun.
            if (currentState == LOCATION && location.sun != null) {
                location.sun.noon = new TransitType();
                // A missing or non-numeric altitude throws out of the handler and ends the parse,
                // unlike the date fields, whose errors are caught.
                location.sun.noon.altitude = Double.parseDouble(atts.getValue("altitude"));
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equals("time")) {
            time.location = location;
            // Requires the astrodata element to have started, since timeList lives on the object
            // it creates.
            astrodata.timeList.add(time);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }
}
