/*
 * UV forecast inputs and results, each given as a unit string with a float value.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Uv {
	
	public UnitValue albedo;
	public UnitValue cloudcover;
	public UnitValue ozon;
	public UnitValue snowcover;
	public UnitValue solarZenith;
	public UnitValue uviClear;
	public UnitValue uviCloudy;
	public UnitValue uviForecast;
	public UnitValue uviPartlyCloudy;
	
}
