/*
 * Fetches NMI weather forecast and sunrise XML through WebHelper's cached request and parses each
 * with a SAX reader into Weatherdata or Astrodata. Each URL overload passes a 200 response body as
 * a stream to its stream overload. It returns null on any other status or on a fetch exception.
 * The two stream overloads differ on parse errors: the forecast one returns null, while the astro
 * one returns whatever its handler collected.
 */
package com.zenleza.android.phweather.utils;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.models.nmi.locationforecast.Weatherdata;
import com.zenleza.android.phweather.models.nmi.sunrise.Astrodata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherHelper {

	public static Weatherdata getWeatherData(String weatherUrl) {
		try {
			// The one-argument request reads from the HTTP response cache when the cache holds
			// this URL.
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(weatherUrl);
			if(response.getStatusCode() == 200) {
				InputStream weatherDataStream = new ByteArrayInputStream(response.getResponseBody());
				return getWeatherData(weatherDataStream);
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Weather Data Exception", e);
		}
		
		return null;
	}

	/**
	 * Returns null for a null stream or a document that does not parse; the error is logged.
	 */
	public static Weatherdata getWeatherData(InputStream weatherDataInputStream) {
		try {
				if (weatherDataInputStream != null) {
					NMIWeatherForecastHandler weatherDataHandler = new NMIWeatherForecastHandler();
					SAXParserFactory spf = SAXParserFactory.newInstance();
					try {
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						try {
							// Turning off external entities keeps the parser from loading outside
							// resources named in the document; a parser that rejects the feature
							// still parses, without this setting.
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception fe) {
							// parser does not support turning off external entities
						}
						xr.setContentHandler(weatherDataHandler);
						InputSource source = new InputSource(weatherDataInputStream);
						xr.parse(source);
					} catch (Exception e) {
						LogHelper.e("PHWeather", "Parsing Exception: weather forecast xml", e);
						// Discards whatever the handler gathered before the error, so callers see
						// null rather than partial data.
						return null;
					}
					// Reached only after a full parse of a non-null stream.
					return weatherDataHandler.getWeatherdata();
				}
		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}
		return null;
	}	
	
	public static Astrodata getAstroData(String astroDataUrl) {
		try {
			// Same cached request as the forecast fetch; a non-200 status returns null.
			CachedHttpResponse.ResponseData response = WebHelper.requestWebData(astroDataUrl);
			if(response.getStatusCode() == 200) {
				InputStream astroDataStream = new ByteArrayInputStream(response.getResponseBody());
				return getAstroData(astroDataStream);
			}
		} catch(Exception e) {
			LogHelper.e("PHWeather", "Astro Data Exception", e);
		}
		
		return null;
	}
	
	public static Astrodata getAstroData(InputStream astroDataInputStream) {
		try {
				if (astroDataInputStream != null) {
					NMIAstroDataHandler astroDataHandler = new NMIAstroDataHandler();
					SAXParserFactory spf = SAXParserFactory.newInstance();
					try {
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception fe) {
							// parser does not support turning off external entities
						}
						xr.setContentHandler(astroDataHandler);
						InputSource source = new InputSource(astroDataInputStream);
						xr.parse(source);
					} catch (Exception e) {
						LogHelper.e("PHWeather", "Parsing Exception: astro data xml", e);
					}
					// Unlike the forecast path, this is also reached after a parse error, so the
					// astro data may be partial.
					return astroDataHandler.getAstrodata();
				}
		} catch (Exception e) {
			LogHelper.e("PHWeather", e.getMessage(), e);
		}
		return null;
	}	
	
}
