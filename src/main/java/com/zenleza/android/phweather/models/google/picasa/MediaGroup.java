/*
 * Groups one main media content item with its list of thumbnails.
 */
package com.zenleza.android.phweather.models.google.picasa;

import java.util.List;

public class MediaGroup {
	
	public MediaContent content;
	public List<MediaThumbnail> thumbnails;
	
}
