/*
 * Pairs an href with its rel; find returns the href of the first link whose rel matches, or null.
 */
package com.zenleza.android.phweather.models.google.picasa;

import java.util.List;

public class Link {
	
	public String href;
	public String rel;	
	
	
	/**
	 * Helpers
	 */
	
	public static String find(List<Link> list, String key) {
		if(list != null) {
			for(Link link : list) {
				// Calling equals on key means a link whose rel is null is simply skipped.
				if(key.equals(link.rel)) {
					return link.href;
				}
			}
		}
		
		return null;
	}
	
}
