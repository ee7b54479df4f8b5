/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenleza.android.phweather.models.google.picasa;

public class Util {
	
}
