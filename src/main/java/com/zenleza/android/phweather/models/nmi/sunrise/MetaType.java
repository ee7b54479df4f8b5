package com.zenleza.android.phweather.models.nmi.sunrise;

/**
 * Metadata holder carrying only a license URL string.
 */
public class MetaType {
	
	public String licenseurl;

}
