package com.zenleza.android.phweather.models.typhoon;

import com.zenleza.android.phweather.models.google.picasa.Entry;
import com.zenleza.android.phweather.models.google.picasa.Link;

/**
 * A feed entry for one storm. It adds identity and name fields to the inherited entry and a lookup
 * of its data link.
 */
public class TyphoonEntry extends Entry {
	
	public String id;
	
	public String code;
	
	public String internationalName;
	
	public String localName;
	
	public int year;
	
	/**
	 * Delegates to Link.find with rel "data" over the links inherited from Entry.
	 */
	public String getDataLink() {
		return Link.find(this.links, "data");
	}

}
