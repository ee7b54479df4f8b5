/*
 * Reverse-geocoding reply: a list of ReverseGeocode results plus the inherited error message.
 */
package com.zenleza.android.phweather.models.google;

import com.zenleza.android.phweather.models.google.location.ReverseGeocode;

import java.util.List;

public class ReverseGeocodeResponse extends GoogleApiResponse {
	
	public List<ReverseGeocode> results;
	
}
