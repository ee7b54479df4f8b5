package com.zenleza.android.phweather.utils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.List;

public class MapHelper {

	/**
	 * Centres the map on the middle of the points and zooms so that all of them show. Points that
	 * all lie in one place are only centred on.
	 */
	public static void zoomInBounds(MapView mapView, List<GeoPoint> points) {
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		for(GeoPoint point : points) {
			minLat = Math.min(minLat, point.getLatitudeE6());
			maxLat = Math.max(maxLat, point.getLatitudeE6());
			minLon = Math.min(minLon, point.getLongitudeE6());
			maxLon = Math.max(maxLon, point.getLongitudeE6());
		}

		MapController mapController = mapView.getController();
		// Centred first, since the span that fits depends on the latitude of the centre.
		mapController.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
		if(maxLat > minLat || maxLon > minLon) {
			mapController.zoomToSpan(maxLat - minLat, maxLon - minLon);
		}
	}
}
