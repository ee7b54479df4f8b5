/*
 * Extends the base track point (date, latitude, longitude) with the rest of the fields of one
 * column-based track record. Each COLUMN_ constant gives the zero-based column that fills the
 * field declared next to it. COLUMN_DATE, COLUMN_LATITUDE and COLUMN_LONGITUDE instead feed fields
 * inherited from the parent. The suffixes in field names (Knots, Mb, Nm, Ft, Degrees) give the
 * unit each value is held in. The constants are static but not final, so reassigning one changes
 * that index for every user of the class.
 */
package com.zenleza.android.phweather.models.typhoon;

public class JtwcTrack extends TyphoonTrack {
	
	public String basin;
	public static int COLUMN_BASIN = 0;
	public int cycloneNumber;
	public static int COLUMN_CYCLONE_NUMBER = 1;
	/**
	 * Column 2 fills the inherited date field, so no field is declared beside it.
	 */
	public static int COLUMN_DATE = 2;
	public int techNumber;
	public static int COLUMN_TECH_NUMBER = 3;
	public String tech;
	public static int COLUMN_TECH = 4;
	public int forecastPeriod;
	public static int COLUMN_FORECAST_PERIOD = 5;
	/**
	 * Columns 6 and 7 fill the inherited latitude and longitude.
	 */
	public static int COLUMN_LATITUDE = 6;
	public static int COLUMN_LONGITUDE = 7;
	public double maximumSustainedWindSpeedKnots;
	public static int COLUMN_MAXIMUM_WIND = 8;
	public double minimumSeaLevelPressureMb;
	public static int COLUMN_MINIMUM_SEA_LEVEL_PRESSURE = 9;
	public String type;
	public static int COLUMN_TYPE = 10;
	public double windIntensityKnots;
	public static int COLUMN_WIND_INTENSITY = 11;
	public String windCode;
	public static int COLUMN_WIND_CODE = 12;
	public double radius1Nm;
	public static int COLUMN_RADIUS1 = 13;
	public double radius2Nm;
	public static int COLUMN_RADIUS2 = 14;
	public double radius3Nm;
	public static int COLUMN_RADIUS3 = 15;
	public double radius4Nm;
	public static int COLUMN_RADIUS4 = 16;
	public double pressureMb;
	public static int COLUMN_PRESSURE = 17;
	public double rrpNm;
	public static int COLUMN_RRP = 18;
	public double mrdNm;
	public static int COLUMN_MRD = 19;
	public double gustsKnots;
	public static int COLUMN_GUSTS = 20;
	public double eyeDiameterNm;
	public static int COLUMN_EYE_DIAMETER = 21;
	// 22
	public String subRegion;
	/**
	 * Subregion comes from column 23; no field or constant here uses index 22.
	 */
	public static int COLUMN_SUBREGION = 23;
	public double maxSeasFt;
	public static int COLUMN_MAXIMUM_SEAS = 24;
	public String forecasterInitials;
	public static int COLUMN_FORECASTER = 25;
	public double directionDegrees;
	public static int COLUMN_DIRECTION = 26;
	public double speedKnots;
	public static int COLUMN_SPEED = 27;
	public String stormName;
	public static int COLUMN_STORM_NAME = 28;
	public char depth;
	public static int COLUMN_DEPTH = 29;
	public double seasWaveHeightFt;
	public static int COLUMN_SEAS_WAVE_HEIGHT = 30;
	public String radiusCode;
	/**
	 * This constant belongs to radiusCode above, even though its name says SEAS.
	 */
	public static int COLUMN_SEAS_CODE = 31;
	public double seas1RadiusNm;
	public static int COLUMN_SEAS1 = 32;
	public double seas2RadiusNm;
	public static int COLUMN_SEAS2 = 33;
	public double seas3RadiusNm;
	public static int COLUMN_SEAS3 = 34;
	public double seas4RadiusNm;
	public static int COLUMN_SEAS4 = 35;

}
