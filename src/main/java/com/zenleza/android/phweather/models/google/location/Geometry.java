/*
 * Holds a result's point as lat/lng and its location_type string, with bounds and viewport each
 * given as a box by northeast and southwest corner points.
 */
package com.zenleza.android.phweather.models.google.location;

import com.google.gson.annotations.SerializedName;

public class Geometry {
	
	public Bounds bounds;
	public LatLng location;
	@SerializedName("location_type")
	public String locationType;
	public ViewPort viewport;
	
	public class Bounds {
		public LatLng northeast;
		public LatLng southwest;
	}
	
	public class LatLng {
		public double lat;
		public double lng;
	}
	
	public class ViewPort {
		public LatLng northeast;
		public LatLng southwest;
	}
	
}
