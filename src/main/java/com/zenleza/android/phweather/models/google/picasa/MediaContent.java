/*
 * One media item's url, type and medium strings, with int width and height.
 */
package com.zenleza.android.phweather.models.google.picasa;

public class MediaContent {
	
	public int height;
	public String medium;
	public String type;
	public String url;
	public int width;
	
}
