package com.zenleza.android.phweather.utils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A track point on the map, with a title and a snippet like any OverlayItem.
 */
public class RotateOverlayItem extends OverlayItem {

	public RotateOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
