/*
 * Holds only an author's name as a string.
 */
package com.zenleza.android.phweather.models.google.picasa;

public class Author {
	
	public String name;	
	
}
