/*
 * Stand-in for Google Maps v1's MapActivity (the Maps v1 add-on is served by no package registry reachable
 * here): the Activity that holds a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the map shows a route, as the map screen reports it. */
	protected abstract boolean isRouteDisplayed();
}
