/*
 * Describes one forecast location and the readings reported for it within a time slot: coordinates
 * and names as strings, optional sun and moon data, a station id, and a Sequence holding every
 * reading. Sequence reuses a few shared shapes: Cloudiness carries fog and each cloud layer,
 * Temperature carries every temperature kind, and UnitValue carries plain unit-and-number
 * readings. The nested classes cover readings that need their own fields. Fields left unset stay
 * null, or zero for numbers.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

import com.zenleza.android.phweather.models.nmi.sunrise.MoonType;
import com.zenleza.android.phweather.models.nmi.sunrise.SunType;

public class LocationType {
	
	/**
	 * Coordinates and altitude are kept as raw text, so callers must parse them before doing any
	 * arithmetic.
	 */
	public String altitude;
	public String country;
	public String county;
	public String id;
	public String latitude;
	public String longitude;
	
	public MoonType moon;
	public String name;
	public Sequence sequence;
	public SunType sun;
	/**
	 * An int, so an absent station id reads as 0 rather than null.
	 */
	public int stationid;
	
	
	/**
	 * Static nested, so it can be created without a LocationType instance; any of its fields may
	 * be left null.
	 */
	public static class Sequence {
		public UnitValue bias;
		public Cloudiness cloudiness;
		public UnitValue currentDirection;
		public Temperature dewpointTemperature;
		public Cloudiness fog;
		public ForestFire forestFire;
		public Groundcover groundCover;
		public Cloudiness highClouds;
		public Temperature highestTemperature;
		public UnitValue humidity;
		public Cloudiness lowClouds;
		public Temperature lowestTemperature;
		public Temperature maxTemperatureDay;
		public Temperature maxTemperatureNight;
		public UnitValue maxWaveHeight;
		public Windspeed maxWindSpeed;
		public Precipitation maximumPrecipitation;
		public UnitValue meanabsoluteerror;
		public Cloudiness mediumClouds;
		public Temperature minTemperatureDay;
		public Temperature minTemperatureNight;
		public UnitValue numberofobservations;
		public Precipitation precipitation;
		public Pressure pressure;
		public Score score;
		public SnowDepth snowDepth;
		public StateOfTheSea stateOfTheSea;
		public UnitValue surfaceTemperature;
		public Symbol symbol;
		public UnitValue symbolProbability;
		public Temperature temperature;
		public UnitValue temperatureProbability;
		public Tidalwater tidalwater;
		public Uv uv;
		public UnitValue waveDirection;
		public UnitValue waveHeight;
		public UnitValue wavePeriod;
		public Weather weather;
		public WindDirection windDirection;
		public UnitValue windProbability;
		public Windspeed windSpeed;
		
		
		/**
		 * Keeps value as text, unlike UnitValue, whose value is a float.
		 */
		public static class ForestFire {
			public String unit;
			public String value;
		}
		
		public static class SnowDepth {
			/** Actual number of cm */
			public double cm;
			public String id;
		}
		
		public static class StateOfTheSea {
			public String id;
			/** Height interval, ex. for number == 2 meter is 0-0.1 meter */
			public String meter;
			public String name;
			public int number;
		}
		
		public static class Symbol {
			public String id;
			public String name;
			public int number;
		}
		
		public static class Weather {			
			public String id;
			/** Short explanation of weather acronyms applies to wind and weather */
			public String name;
			/** WMO weather code */
			public int number;
			/** Correlates with yr.no weather symbol index file. Add statec|nightc|polar for full image filename */
			public int symbol;
		}
				
		public static class WindDirection {
			/** Degrees **/
			public double deg;
			/** Standard spec and key */
			public String id;
			/** Long description, standard spec*/
			public String name;
		}
		
	}
	
}
