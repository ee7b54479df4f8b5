/*
 * Root of a forecast: creation time, metadata, and a product list that starts empty rather than
 * null.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Weatherdata {

	public Date created;
	public MetaType meta;
	public List<ProductType> productList = new ArrayList<ProductType>();
}
