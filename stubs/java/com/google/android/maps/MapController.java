/*
 * Stand-in for Google Maps v1's MapController (the Maps v1 add-on is served by no package registry reachable
 * here): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Moves at once; the stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the zoom level set, kept within the map's levels. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Zooms as close as the spans (microdegrees) still fit the view around the centre. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
