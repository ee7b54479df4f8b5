package com.zenleza.android.phweather.models.google.picasa;

/**
 * A separate type only; it adds no fields to MediaContent.
 */
public class MediaThumbnail extends MediaContent {
	
	/**
	 * Implemented as MediaContent
	 */
	
}
