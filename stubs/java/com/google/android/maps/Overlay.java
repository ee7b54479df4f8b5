/*
 * Stand-in for Google Maps v1's Overlay (the Maps v1 add-on is served by no package registry reachable
 * here): something a MapView draws over the map and offers its taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws nothing; subclasses draw with mapView.getProjection(). */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at p. Returns true when it was handled, so overlays below don't get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
