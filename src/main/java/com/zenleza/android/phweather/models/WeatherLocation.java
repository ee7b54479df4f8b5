package com.zenleza.android.phweather.models;

import android.location.Address;

import java.util.Date;
import java.util.Locale;

/**
 * Location Model. Has the details of a location and its current weather
 */
public class WeatherLocation {

	public long id = 0;
	public boolean isFeatured = false;
	public Date dateAdded = new Date();
	/**
	 * Epoch time 0 makes a location that was never updated date before any real update.
	 */
	public Date dateUpdated = new Date(0);
	public int woeid = 0; //yahoo provider location id
	public String timezoneId;
	public String weatherSymbol = ""; //weather condition for this location
	public int weatherSymbolNumber = -1;
	public double weatherTemperatureC = 0;
	public double weatherTemperatureF = 0;
	public double weatherWindSpeedKph = 0;
	public double weatherWindSpeedMph = 0;
	public String weatherWindDirection = ""; //weather wind direction
	public double weatherWindDirectionDegrees = 0;
	public double weatherPrecipitationMm = 0;
	public double weatherPrecipitationIn = 0;
	public double weatherHumidityPercent = 0.00;
	public double weatherPressureHpa = 0;
	public String weatherSunRise;
	public String weatherSunSet;
	public Date weatherDateUpdated = new Date(0);
	public Date forecastDateUpdated = new Date(0);

	//Progress Tracker when location weather info is being fetched
	public boolean isLoading = false;

	/**
	 * Geo-location information including lat and lon
	 */
	public Address address = new Address(Locale.getDefault());

	@Override
	public String toString() {
		String displayAddress = "";

		// A null address gives a fixed message instead of throwing.
		if (address == null) {
			displayAddress = "Location address is null";
		} else {
			String displLocality = address.getLocality();
			String displAdminArea = address.getAdminArea();
			// A blank locality falls back to the feature name. A missing admin area becomes empty,
			// but a null country prints as "null". For example, locality Cebu, admin area Central
			// Visayas and country Philippines give "Cebu\nCentral Visayas (Philippines)".
			if (displLocality == null || displLocality.trim().length() == 0) {
				displLocality = address.getFeatureName();
			}
			if (displAdminArea == null) {
				displAdminArea = "";
			}

			displayAddress = displLocality + "\n" + displAdminArea + " (" + address.getCountryName() + ")";
		}

		return displayAddress;
	}

}
