/*
 * Holds a geocoding reply: a list of Geocode results, a status string, and the inherited error
 * message.
 */
package com.zenleza.android.phweather.models.google;

import com.zenleza.android.phweather.models.google.location.Geocode;

import java.util.List;

public class GeocodeResponse extends GoogleApiResponse {
	
	public List<Geocode> results;
	public String status;
	
}
