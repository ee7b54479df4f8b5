package com.zenleza.android.phweather.models.google.location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geocode {
	
	/**
	 * Contains the separate address components for this result
	 */
	@SerializedName("address_components")
	public List<AddressComponent> addressComponents;
	
	/**
	 * Contains the human-readable address of this location
	 */
	@SerializedName("formatted_address")
	public String formattedAddress;
	
	/**
	 * Contains the latitude/longitude coordinates of this location
	 */
	public Geometry geometry;
	
	/**
	 * Indicates whether or not this geocoder did not return an exact match for
	 * the original request, though it was able to match part of the requested
	 * address. You may wish to examine the original request for misspellings
	 * and/or an incomplete address.
	 */
	@SerializedName("partial_match")
	public boolean partialMatch;
	
	
	/**
	 * Contains an array of strings denoting the type of the returned geocode
	 */
	public List<String> types;
	
}
