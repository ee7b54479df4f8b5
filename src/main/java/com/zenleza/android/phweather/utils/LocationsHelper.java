/*
 * Finds, stores and loads weather locations. Geocoder and LocationManager turn a device fix or
 * search text into Address-backed WeatherLocation objects. saveLocation writes these to
 * WeatherProvider's location table, updating a row that has the same name, admin area and country
 * code instead of inserting a new one. The load methods map rows back through
 * loadSingleLocationFromCursor, which reads columns by WeatherProvider's index constants. The
 * Geocoder, LocationManager and ContentResolver are cached in static fields, created from the
 * first Context passed in and shared by every later call.
 */
package com.zenleza.android.phweather.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.data.WeatherProvider;
import com.zenleza.android.phweather.models.WeatherLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationsHelper {
	/**
	 * Upper bound on addresses asked of the geocoder per text search.
	 */
	private static final int maxResults = 10;	
	
	/**
	 * Overwritten on each autoDetectLocation call and read only there.
	 */
	private static Location currentLocation;
	private static Geocoder geoCoder;
	private static ContentResolver cr;
	private static LocationManager locationManager;
	
	/**
	 * Uses the provider's last known fix and does not request a new one. It reverse-geocodes to at
	 * most one address. Returns null when there is no fix, no address is found or any step throws.
	 */
	public static WeatherLocation autoDetectLocation(Context context, String provider) {
		WeatherLocation location = null;
		List<Address> foundAddresses = new ArrayList<Address>();
		if(locationManager == null) {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		if(geoCoder == null) {
			geoCoder = new Geocoder(context);
		}
		try {
			currentLocation = locationManager.getLastKnownLocation(provider);
			if(currentLocation != null) {			
				try {					
					// A failure here leaves foundAddresses as the empty list created above, so the
					// method falls through and returns null.
					foundAddresses = geoCoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
				} catch (IOException ex) {
					LogHelper.e("PHWeather", "IO Error in finding current location.", ex);
				} catch (Exception ex) {
					LogHelper.e("PHWeather", "General Error in finding current location.", ex);
				}
				if (foundAddresses != null && foundAddresses.size() > 0) {
					location = new WeatherLocation();
                    location.address = foundAddresses.get(0);
				}
			}
		} catch (Exception ex) {
			LogHelper.e("PHWeather", "Error in auto detecting location", ex);
		}
		
		return location;
	}
	
	/**
	 * Never returns null; a geocoder failure gives an empty list. Only addresses with a non-blank
	 * country and either a non-blank locality or a feature name are kept.
	 */
	public static List<WeatherLocation> searchLocation(String searchText, Context context) {
		List<Address> foundAddresses = new ArrayList<Address>();
		List<WeatherLocation> locationItems = new ArrayList<WeatherLocation>();
		if(geoCoder == null) {
			geoCoder = new Geocoder(context);
		}
		try {
			try {
				foundAddresses = geoCoder.getFromLocationName(searchText.trim(), maxResults);
			} catch (IOException ex) {
				LogHelper.e("PHWeather", "Geocoder error", ex);
			}
			
			if (foundAddresses != null && foundAddresses.size() > 0) {
	            for (Address currentAddress : foundAddresses) {
	            	// For example, an address with no locality but with feature name "Harbor
	            	// Point" and a country name passes. Its locality is then set to "Harbor
	            	// Point".
	            	if (((currentAddress.getLocality() != null && currentAddress.getLocality().trim().length() > 0)
	    					|| (currentAddress.getFeatureName() != null && currentAddress.getFeatureName().trim().length() > 0))
	    					&& (currentAddress.getCountryName() != null && currentAddress.getCountryName().trim().length() > 0)
	    					) {
						WeatherLocation location = new WeatherLocation();
						location.address = currentAddress;
						String cityName = location.address.getLocality();
						String admin = location.address.getAdminArea();
						// The same fallback and empty admin area are applied in saveLocation. This
						// keeps the name/admin lookup key the same whether a location came from a
						// search or is saved later.
						if(cityName == null || cityName.trim().length() == 0) {
							cityName = location.address.getFeatureName();
						}
						if(admin == null) {
							admin = "";
						}
						
						location.address.setLocality(cityName);
						location.address.setAdminArea(admin);
						location.isFeatured = false;
						locationItems.add(location);
	            	}
	            }
	        }
		} catch (Exception ex) {
			LogHelper.e("PHWeather", "Error in searching location: " + searchText, ex);
		}
		
		return locationItems;
	}
	
	/**
	 * Returns the content URI of the inserted or updated row, or null if the provider call fails.
	 * dateUpdated, weatherDateUpdated and forecastDateUpdated are dereferenced outside the try
	 * block, so each must be non-null or the call throws.
	 */
	public static Uri saveLocation(WeatherLocation location, Context context) {
		Uri newLocationUri = null;
		
		String cityName = location.address.getLocality();
		String admin = location.address.getAdminArea();
		
		if(cr == null) {
			cr = context.getContentResolver();
		}
		
		// Locality falls back to feature name and a null admin area becomes "". Stored rows
		// therefore never hold a null admin_area from this path, which lets the equality match
		// below find them.
		if(cityName == null || cityName.trim().length() == 0) {
			cityName = location.address.getFeatureName();
		}
		if(admin == null) {
			admin = "";
		}
        
		ContentValues locationItem = new ContentValues();
		locationItem.put("latitude", location.address.getLatitude());
		locationItem.put("longitude", location.address.getLongitude());
		locationItem.put("country_code", location.address.getCountryCode());
		locationItem.put("country_name", location.address.getCountryName());
		locationItem.put("name", cityName);
		locationItem.put("admin_area", admin);
		locationItem.put("is_featured", location.isFeatured ? 1 : 0);
		locationItem.put("date_updated", location.dateUpdated.getTime());
		locationItem.put("woeid", location.woeid);
		
		locationItem.put("weather_symbol", location.weatherSymbol);
		locationItem.put("weather_symbol_number", location.weatherSymbolNumber);
		locationItem.put("weather_temperature_c", location.weatherTemperatureC);
		locationItem.put("weather_temperature_f", location.weatherTemperatureF);
		locationItem.put("weather_wind_speed_kph", location.weatherWindSpeedKph);
		locationItem.put("weather_wind_speed_mph", location.weatherWindSpeedMph);
		locationItem.put("weather_wind_direction", location.weatherWindDirection);
		locationItem.put("weather_wind_direction_degrees", location.weatherWindDirectionDegrees);
		locationItem.put("weather_precipitation_mm", location.weatherPrecipitationMm);
		locationItem.put("weather_precipitation_in", location.weatherPrecipitationIn);
		locationItem.put("weather_humidity_percent", location.weatherHumidityPercent);
		locationItem.put("weather_pressure_hpa", location.weatherPressureHpa);
		locationItem.put("weather_sunrise", location.weatherSunRise);
		locationItem.put("weather_sunset", location.weatherSunSet);
		locationItem.put("weather_date_updated", location.weatherDateUpdated.getTime());
		locationItem.put("forecast_date_updated", location.forecastDateUpdated.getTime());
		locationItem.put("timezone_id", location.timezoneId);
		
		//Check if existing via name, admin area and country code
        String where = "name = ? AND admin_area = ? AND country_code = ?";
        String[] args = {
            cityName,
            admin,
            location.address.getCountryCode()
        };
        
        try {
        	// With no match, a new row is inserted with date_added set to now. With a match, the
        	// first row is updated in place and its original date_added is carried over, so
        	// re-saving never resets when a location was first added.
        	Cursor c = cr.query(WeatherProvider.LOCATION_CONTENT_URI, null, where, args, null);
        	int count = c.getCount();
        	if(count == 0){        		
        		locationItem.put("date_added", System.currentTimeMillis());
            	newLocationUri = cr.insert(WeatherProvider.LOCATION_CONTENT_URI, locationItem);
            	try {
            		// Takes the second path segment of the returned URI as the new row id. If that
            		// parse fails, it is logged and location.id keeps its old value.
            		String id = newLocationUri.getPathSegments().get(1);
            		location.id = Long.parseLong(id);
            	} catch(Exception ex) {            		
            		LogHelper.e("PHWeather", "Error in parsing the id of the newly added location", ex);
            	}
        	} else if (c.moveToFirst()) {		        	
	        	locationItem.put("date_added", c.getLong(WeatherProvider.LOCATION_DATE_ADDED_COLUMN));
	        	newLocationUri = ContentUris.withAppendedId(WeatherProvider.LOCATION_CONTENT_URI, c.getLong(WeatherProvider.LOCATION_ID_COLUMN));
	        	cr.update(newLocationUri, locationItem, null, null);
        	}
        	
        	c.close();
        } catch (Exception ex) {
        	LogHelper.e("PHWeather", "Error in inserting/updating location.", ex);
        }
        
		return newLocationUri;
	}
	
	public static List<WeatherLocation> loadLocationsFromProvider(Context context) {
		return loadLocationsFromProvider(context, null, null, null);
	}
	
	/**
	 * Passing a null where loads every row. Rows are mapped in cursor order, which follows
	 * sortOrder when given. An exception mid-iteration returns the rows read so far.
	 */
	public static List<WeatherLocation> loadLocationsFromProvider(Context context, String where, String[] selectionArgs, String sortOrder) {
		List<WeatherLocation> locationItems = new ArrayList<WeatherLocation>();
		
		if(cr == null) {
			cr = context.getContentResolver();
		}
		
		Cursor c = cr.query(WeatherProvider.LOCATION_CONTENT_URI, null, where, selectionArgs, sortOrder);
		locationItems.clear();
		try{
			if(c.moveToFirst()) {
				do{
					WeatherLocation location = loadSingleLocationFromCursor(c);
					locationItems.add(location);
				} while(c.moveToNext());
			}
			
			c.close();
		} catch(Exception ex) {
			LogHelper.e("PHWeather", "Error in locations iteration.", ex);
		}
		
		return locationItems;
	}
	
	/**
	 * Returns null when no row has is_featured = 1. Otherwise the stored featured row replaces the
	 * given location when the given one is null or lacks an address. It is also replaced when both
	 * its latitude and its longitude differ from the stored row's. If either coordinate matches,
	 * the given object is returned as is.
	 */
	public static WeatherLocation getFeaturedLocation(Context context, WeatherLocation location) {
		String where = "is_featured = 1";
		
		WeatherLocation result = getSingleLocation(context, where, null, null);
		if(result != null && result.address != null) {
			if(location == null || location.address == null || (location != null 
				&& result.address.getLatitude() != location.address.getLatitude()
				&& result.address.getLongitude() != location.address.getLongitude())) {
				location = result;
			}
		} else {
			location = null;
		}
		
		return location;
	}
	
	public static WeatherLocation getLocationById(long id, Context context) {
		// The id is a long, so concatenating it yields a plain numeric filter.
		String where = "_id = " + id;
		return getSingleLocation(context, where, null, null);
	}
	
	/**
	 * Returns the first row of the query, or null when there are no rows or the query throws.
	 */
	public static WeatherLocation getSingleLocation(Context context, String where, String[] selectionArgs, String sortOrder) {
		WeatherLocation location = null;
		
		if(cr == null) {
			cr = context.getContentResolver();
		}
		
		try {		
			Cursor c = cr.query(WeatherProvider.LOCATION_CONTENT_URI, null, where, selectionArgs, sortOrder);
			
			if(c.getCount() > 0) {
				if(c.moveToFirst()) {
					location = loadSingleLocationFromCursor(c);
				}
			}			
			
			c.close();
		} catch(Exception ex) {
			LogHelper.e("PHWeather", "Error in getting single location.", ex);
		}		
			
		return location;
	}
	
	/**
	 * Reads by fixed column index, so the WeatherProvider constants must match the table's column
	 * order. Date columns hold epoch milliseconds and become Date objects.
	 */
	public static WeatherLocation loadSingleLocationFromCursor(Cursor c) {
		WeatherLocation location = new WeatherLocation();		
		location.id = c.getLong(WeatherProvider.LOCATION_ID_COLUMN);
		
		// The Address gets the device's default locale, not the locale it had when it was
		// geocoded.
		location.address = new Address(Locale.getDefault());
		location.address.setLatitude(c.getDouble(WeatherProvider.LOCATION_LATITUDE_COLUMN));
		location.address.setLongitude(c.getDouble(WeatherProvider.LOCATION_LONGITUDE_COLUMN));
		location.address.setCountryCode(c.getString(WeatherProvider.LOCATION_COUNTRY_CODE_COLUMN));
		location.address.setCountryName(c.getString(WeatherProvider.LOCATION_COUNTRY_NAME_COLUMN));
		location.address.setLocality(c.getString(WeatherProvider.LOCATION_NAME_COLUMN));
		location.address.setAdminArea(c.getString(WeatherProvider.LOCATION_ADMIN_AREA_COLUMN));
		location.isFeatured = (c.getInt(WeatherProvider.LOCATION_FEATURED_COLUMN) == 1);
		
		location.dateAdded = new Date(c.getLong(WeatherProvider.LOCATION_DATE_ADDED_COLUMN));
		location.dateUpdated = new Date(c.getLong(WeatherProvider.LOCATION_DATE_UPDATED_COLUMN));
		
		location.woeid = c.getInt(WeatherProvider.LOCATION_WOEID_COLUMN);
		
		location.weatherSymbol = c.getString(WeatherProvider.LOCATION_WEATHER_SYMBOL_COLUMN);
		location.weatherSymbolNumber = c.getInt(WeatherProvider.LOCATION_WEATHER_SYMBOL_NUMBER_COLUMN);
		location.weatherTemperatureC = c.getDouble(WeatherProvider.LOCATION_WEATHER_TEMPERATURE_C_COLUMN);
		location.weatherTemperatureF = c.getDouble(WeatherProvider.LOCATION_WEATHER_TEMPERATURE_F_COLUMN);
		location.weatherWindSpeedKph = c.getDouble(WeatherProvider.LOCATION_WEATHER_WIND_SPEED_KPH_COLUMN);
		location.weatherWindSpeedMph = c.getDouble(WeatherProvider.LOCATION_WEATHER_WIND_SPEED_MPH_COLUMN);
		location.weatherWindDirection = c.getString(WeatherProvider.LOCATION_WEATHER_WIND_DIRECTION_COLUMN);
		location.weatherWindDirectionDegrees = c.getDouble(WeatherProvider.LOCATION_WEATHER_WIND_DIRECTION_DEGREES_COLUMN);
		location.weatherPrecipitationMm = c.getDouble(WeatherProvider.LOCATION_WEATHER_PRECIPITATION_MM_COLUMN);
		location.weatherPrecipitationIn = c.getDouble(WeatherProvider.LOCATION_WEATHER_PRECIPITATION_IN_COLUMN);
		location.weatherHumidityPercent = c.getDouble(WeatherProvider.LOCATION_WEATHER_HUMIDITY_PERCENT_COLUMN);
		location.weatherPressureHpa = c.getDouble(WeatherProvider.LOCATION_WEATHER_PRESSURE_HPA_COLUMN);
		location.weatherSunRise = c.getString(WeatherProvider.LOCATION_WEATHER_SUNRISE_COLUMN);
		location.weatherSunSet = c.getString(WeatherProvider.LOCATION_WEATHER_SUNSET_COLUMN);
		location.weatherDateUpdated = new Date(c.getLong(WeatherProvider.LOCATION_WEATHER_DATE_UPDATED_COLUMN));
		location.forecastDateUpdated = new Date(c.getLong(WeatherProvider.LOCATION_FORECAST_DATE_UPDATED_COLUMN));
		location.timezoneId = c.getString(WeatherProvider.LOCATION_TIMEZONE_ID_COLUMN);
		
		return location;
	}
	
	/**
	 * An id of 0 marks a location with no stored row, so nothing is deleted and 0 is returned.
	 * Otherwise the count of deleted rows is returned.
	 */
	public static int deleteLocation(WeatherLocation location, Context context) {
		int result = 0;
		
		if(cr == null) {
			cr = context.getContentResolver();
		}
		
		if(location.id != 0) {
			final Uri contentUri = ContentUris.withAppendedId(WeatherProvider.LOCATION_CONTENT_URI, location.id);
			result = cr.delete(contentUri, "", null);
		}
		
		return result;
	}
	
	/**
	 * A positive stored woeid is returned without a network call. Otherwise one is fetched, but
	 * the result is only returned, not written back to location. Any non-200 status or parse
	 * failure yields 0.
	 */
	public static int getWOEID(WeatherLocation location) {
		int woeid = 0;
		
		if(location.woeid > 0) {
			woeid = location.woeid;
		} else {			
			String woeidUrl = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D%22{LAT}%2C{LON}%22%20and%20gflags%3D%22R%22&format=xml";
			woeidUrl = woeidUrl.replace("{LAT}", String.valueOf(location.address.getLatitude())).replace("{LON}", String.valueOf(location.address.getLongitude()));
			
			try{				
				CachedHttpResponse.ResponseData woeidFeedData = WebHelper.requestWebData(woeidUrl);
				if(woeidFeedData.getStatusCode() == 200) {
		            String xmlResponse = new String(woeidFeedData.getResponseBody());
					
		            // Adding 7, the length of "<woeid>", skips the opening tag. The number is the
		            // text up to the first "</woeid>" after it.
		            String trimmedWoeid = xmlResponse.substring(xmlResponse.indexOf("<woeid>") + 7);
					woeid = Integer.parseInt(trimmedWoeid.substring(0, trimmedWoeid.indexOf("</woeid>")));
				}				
			} catch (Exception ex) {
				LogHelper.e("PHWeather", "Error in getting woeid.", ex);
			}
		}
		
		return woeid;
	}
}
