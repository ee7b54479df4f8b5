/*
 * Forecast metadata: a license URL and a model list that starts empty, not null.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

import java.util.ArrayList;
import java.util.List;

public class MetaType {
	public String licenseurl;
        public List<ModelType> modelList = new ArrayList<ModelType>();
}
