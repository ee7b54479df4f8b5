package com.zenleza.android.phweather.models.google.location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Same shape as Geocode minus partial_match; the two share no base class, so field changes must be
 * made in both.
 */
public class ReverseGeocode {
	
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
	 * Contains an array of strings denoting the type of the returned geocode
	 */
	public List<String> types;
	
}
