/*
 * Turns location forecast XML into a Weatherdata tree through SAX callbacks, using attributes
 * only. The nesting weatherdata, product, time, location is tracked by currentState. Each
 * measurement element (precipitation, symbol, temperature, wind, humidity, pressure and cloud
 * layers) is stored on the current location's sequence only in state LOCATION. endElement closes
 * the loop: a finished time gets the latest location and goes into the current product's timeList,
 * and a finished product goes into weatherdata.productList. weatherdata must open the document,
 * since it creates the result and sets the shared dateFormat to GMT.
 */
package com.zenleza.android.phweather.utils;

import com.zenleza.android.phweather.models.nmi.locationforecast.Cloudiness;
import com.zenleza.android.phweather.models.nmi.locationforecast.LocationType;
import com.zenleza.android.phweather.models.nmi.locationforecast.Precipitation;
import com.zenleza.android.phweather.models.nmi.locationforecast.Pressure;
import com.zenleza.android.phweather.models.nmi.locationforecast.ProductType;
import com.zenleza.android.phweather.models.nmi.locationforecast.Temperature;
import com.zenleza.android.phweather.models.nmi.locationforecast.TimeType;
import com.zenleza.android.phweather.models.nmi.locationforecast.UnitValue;
import com.zenleza.android.phweather.models.nmi.locationforecast.Weatherdata;
import com.zenleza.android.phweather.models.nmi.locationforecast.Windspeed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for NMI weather forecast data.
 * 
 */
public class NMIWeatherForecastHandler extends DefaultHandler {
    /**
     * States follow the element nesting; only LOCATION lets measurement elements through.
     */
    private static final int WEATHER_DATA = 1;
    private static final int PRODUCT = 2;
    private static final int TIME = 3;
    private static final int LOCATION = 4;
    
    /**
     * Static and shared by all instances; it is switched to GMT when a weatherdata element starts.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    private Weatherdata weatherdata;
    private ProductType product;
    /**
     * Holds the time being built; it ends holding whichever location was built last.
     */
    private TimeType time;
    private LocationType location;
    private int currentState = WEATHER_DATA;
    private StringBuffer sb;
    
    /**
     * Get parsed weather data.
     * 
     * @return parsed weather data
     */
    public Weatherdata getWeatherdata() {
        return weatherdata;
    }
    
    @Override
    public void startDocument() throws SAXException {
        // start of document
    }
    
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        sb = new StringBuffer();
        
        if (localName.equals("weatherdata")) {
            weatherdata = new Weatherdata();
            currentState = WEATHER_DATA;
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // Only the first 19 characters are parsed. A missing or short value is logged and
                // leaves the date null.
                weatherdata.created = dateFormat.parse(atts.getValue("created").substring(0, 19));
            } catch (Exception e) {
                LogHelper.e("PHWeather", "Parsing Exception: created", e);
            }
        } else if (localName.equals("product")) {
            product = new ProductType();
            // Every product is marked as point data, whatever its attributes say.
            product.classAttr = ProductType.ClassAttr.POINT_DATA;
            currentState = PRODUCT;
        } else if (localName.equals("time")) {
            time = new TimeType();
            // Every time entry is tagged as a forecast.
            time.datatype = TimeType.Datatype.FORECAST;
            try {
                // Same 19-character cut as created, so a value in yyyy-MM-ddTHH:mm:ssZ form loses
                // its trailing Z and is read as GMT through the zone set above.
                time.from = dateFormat.parse(atts.getValue("from").substring(0, 19));
            } catch (Exception e) {
                LogHelper.e("PHWeather", "Parsing Exception: time.from", e);
            }
            // from and to are parsed in separate tries, so one bad value leaves only that field
            // null.
            try {
                time.to = dateFormat.parse(atts.getValue("to").substring(0, 19));
            } catch (Exception e) {
                LogHelper.e("PHWeather", "Parsing Exception: time.to", e);
            }
            currentState = TIME;
        } else if (localName.equals("location")) {
            location = new LocationType();
            location.altitude = atts.getValue("altitude");
            location.latitude = atts.getValue("latitude");
            location.longitude = atts.getValue("longitude");
            // A new, empty sequence per location, so values from an earlier location never leak
            // into this one.
            location.sequence = new LocationType.Sequence();
            currentState = LOCATION;
        } else if (localName.equals("precipitation")) {
            // In any other state the element is skipped, e.g. one appearing directly under time
            // before its location starts.
            if (currentState == LOCATION) {
                location.sequence.precipitation = new Precipitation();
                location.sequence.precipitation.unit = atts.getValue("unit");
                // Unlike the date fields, numeric attributes are not caught: a missing or
                // non-numeric value throws and stops the whole parse.
                location.sequence.precipitation.value = Double.parseDouble(atts.getValue("value"));
            }
        } else if (localName.equals("symbol")) {
            if (currentState == LOCATION) {
                // If the same element appears twice in one location, the later one replaces the
                // earlier.
                location.sequence.symbol = new LocationType.Sequence.Symbol();
                location.sequence.symbol.id = atts.getValue("id");
                location.sequence.symbol.number = Integer.parseInt(atts.getValue("number"));
            }
        } else if (localName.equals("temperature")) {
            if (currentState == LOCATION) {
                location.sequence.temperature = new Temperature();
                location.sequence.temperature.id = atts.getValue("id");
                location.sequence.temperature.unit = atts.getValue("unit");
                location.sequence.temperature.value = Double.parseDouble(atts.getValue("value"));
            }
        } else if (localName.equals("windDirection")) {
            if (currentState == LOCATION) {
                location.sequence.windDirection = new LocationType.Sequence.WindDirection();
                location.sequence.windDirection.id = atts.getValue("id");
                location.sequence.windDirection.name = atts.getValue("name");
                location.sequence.windDirection.deg = Double.parseDouble(atts.getValue("deg"));
            }
        } else if (localName.equals("windSpeed")) {
            if (currentState == LOCATION) {
                location.sequence.windSpeed = new Windspeed();
                location.sequence.windSpeed.id = atts.getValue("id");
                location.sequence.windSpeed.name = atts.getValue("name");
                location.sequence.windSpeed.mps = Double.parseDouble(atts.getValue("mps"));
                // beaufort must be a whole number; a value such as 3.0 makes Integer.parseInt
                // throw.
                location.sequence.windSpeed.beaufort = Integer.parseInt(atts.getValue("beaufort"));
            }
        } else if (localName.equals("humidity")) {
            if (currentState == LOCATION) {
                location.sequence.humidity = new UnitValue();
                location.sequence.humidity.unit = atts.getValue("unit");
                // Humidity is parsed as a float, while the other measurements use double.
                location.sequence.humidity.value = Float.parseFloat(atts.getValue("value"));
            }
        } else if (localName.equals("pressure")) {
            if (currentState == LOCATION) {
                location.sequence.pressure = new Pressure();
                location.sequence.pressure.id = atts.getValue("id");
                location.sequence.pressure.unit = atts.getValue("unit");
                location.sequence.pressure.value = Double.parseDouble(atts.getValue("value"));
            }
        } else if (localName.equals("cloudiness")) {
            if (currentState == LOCATION) {
                location.sequence.cloudiness = new Cloudiness();
                location.sequence.cloudiness.id = atts.getValue("id");
                // Percent is kept as the raw attribute string, not parsed.
                location.sequence.cloudiness.percent = atts.getValue("percent");
            }
        } else if (localName.equals("fog")) {
            if (currentState == LOCATION) {
                // Fog shares the Cloudiness type with the cloud layers, holding an id and a
                // percent string.
                location.sequence.fog = new Cloudiness();
                location.sequence.fog.id = atts.getValue("id");
                location.sequence.fog.percent = atts.getValue("percent");
            }
        } else if (localName.equals("lowClouds")) {
            if (currentState == LOCATION) {
                location.sequence.lowClouds = new Cloudiness();
                location.sequence.lowClouds.id = atts.getValue("id");
                location.sequence.lowClouds.percent = atts.getValue("percent");
            }
        } else if (localName.equals("mediumClouds")) {
            if (currentState == LOCATION) {
                location.sequence.mediumClouds = new Cloudiness();
                location.sequence.mediumClouds.id = atts.getValue("id");
                location.sequence.mediumClouds.percent = atts.getValue("percent");
            }
        } else if (localName.equals("highClouds")) {
            if (currentState == LOCATION) {
                location.sequence.highClouds = new Cloudiness();
                location.sequence.highClouds.id = atts.getValue("id");
                location.sequence.highClouds.percent = atts.getValue("percent");
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equals("product")) {
            // Appends only on the closing tag, so a product joins the list once all its times have
            // been added.
            weatherdata.productList.add(product);
        } else if (localName.equals("time")) {
            // The location is linked at close time, so it is the one built inside this time, or
            // the previous time's if this one had none.
            time.location = location;
            // Needs an open product; a time outside any product has no list to join.
            product.timeList.add(time);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }
}
