package com.zenleza.android.phweather.models.google.location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddressComponent {
	
	/**
	 * The full text name of the address component
	 */
	@SerializedName("long_name")
	public String longName;
	
	/**
	 * The abbreviated name of the address component
	 */
	@SerializedName("short_name")
	public String shortName;
	
	/**
	 * The types of the address component
	 */
	public List<String> types;
	
}
