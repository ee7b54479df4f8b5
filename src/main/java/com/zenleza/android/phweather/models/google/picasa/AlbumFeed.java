/*
 * Feed subtype that adds the list of photo entries in an album.
 */
package com.zenleza.android.phweather.models.google.picasa;

import java.util.List;

public class AlbumFeed extends Feed {
	
	public List<PhotoEntry> photos;
	
}
