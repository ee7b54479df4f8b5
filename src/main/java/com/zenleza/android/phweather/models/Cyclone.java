/*
 * Empty cyclone model with only a no-argument constructor and no state.
 */
package com.zenleza.android.phweather.models;

/**
 * Cyclone model.
 */
public class Cyclone {

	public Cyclone() {

	}

}
