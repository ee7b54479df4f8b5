/*
 * Stand-in for Google Maps v2's LocationSource (play-services-maps is served by no package registry
 * reachable here): the interface LocationsActivity implements. No map ever asks it for locations.
 */
package com.google.android.gms.maps;

public interface LocationSource {

	void activate(LocationSource.OnLocationChangedListener listener);

	void deactivate();

	/** The listener a map would hand to activate(); nothing here calls it. */
	interface OnLocationChangedListener {
	}
}
