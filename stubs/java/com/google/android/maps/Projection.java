/*
 * Stand-in for Google Maps v1's Projection (the Maps v1 add-on is served by no package registry reachable
 * here): turns GeoPoints into pixels of the MapView at its current centre and zoom.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Writes the pixel of the point on the MapView into out and returns it. */
	Point toPixels(GeoPoint in, Point out);

	/** Pixels that the given distance spans at the equator at the current zoom. */
	float metersToEquatorPixels(float meters);
}
