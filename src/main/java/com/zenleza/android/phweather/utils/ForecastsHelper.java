/*
 * Stores, loads and deletes weather forecast rows through a content provider, and turns parsed
 * forecast time slots into WeatherForecast objects. Each public method lazily fills one shared
 * static ContentResolver from the first Context it receives, so later calls reuse that resolver
 * whatever context they pass. The loading overloads narrow down to one query method that walks the
 * cursor and maps each row with loadSingleForecastFromCursor. That method reads columns by fixed
 * index in the same layout that addForecast writes by column name, and dates travel as epoch
 * milliseconds both ways.
 */
package com.zenleza.android.phweather.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenleza.android.data.WeatherProvider;
import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.models.nmi.locationforecast.TimeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ForecastsHelper {
	/**
	 * Resolver shared by all callers; stays null until the first method call supplies a Context.
	 */
	private static ContentResolver cr = null;
	
	public static void cleanUpLocationForecast(WeatherLocation location, Context context) {
		// keep forecasts of the last three days
		long backdate = 3;
		long now = System.currentTimeMillis();
		// The cutoff is three days before now: 3 × 86,400,000 = 259,200,000 ms earlier.
		long expiry = now - (backdate * 86400000L);
		
		// Passing 0 as the lower bound still adds "date_to >= 0", so every stored row whose period
		// ended by the cutoff is deleted.
		ForecastsHelper.cleanUpLocationForecast(location, context, 0, expiry);
	}

	public static void cleanUpLocationForecast(WeatherLocation location,
			Context context, long dateFrom, long dateTo) {
		// Make sure content resolver has been initialised before use.
		if (ForecastsHelper.cr == null) {
			ForecastsHelper.cr = context.getContentResolver();
		}

		Uri locationUri = ContentUris.withAppendedId(
				WeatherProvider.LOCATION_FORECAST_CONTENT_URI, location.id);

		// A bound is skipped when it is negative, and with both negative the selection stays
		// empty. For example, dateFrom 0 and dateTo 1000 give "date_to >= 0 AND date_to <= 1000".
		String selection = "";
		if (dateFrom >= 0) {
			selection = "date_to >= " + dateFrom;
		}
		if (dateTo >= 0) {
			// Joins with AND only when the lower bound was already written.
			if (selection.trim().length() > 0) {
				selection += " AND ";
			}

			selection += "date_to" + " <= "
					+ dateTo;
		}

		// The id appended to the URI limits the delete to this location; the returned row count is
		// only logged.
		int count = ForecastsHelper.cr.delete(locationUri, selection, null);

		// Needs location.address to be non-null for this log line.
		LogHelper.d("PHWeather", location.address.getLocality()
				+ ": old forecast deleted: " + count);
	}

	public static Uri addForecast(WeatherForecast forecast, Context context,
			long dateAdded) {
		// Stays null when any step below throws, so callers get null on failure rather than an
		// exception.
		Uri insertUri = null;
		ContentValues values = new ContentValues();

		// Make sure content resolver has been initialised before use.
		if (ForecastsHelper.cr == null) {
			ForecastsHelper.cr = context.getContentResolver();
		}

		try {
			// Forecast Details
			values.put("location_id", forecast.location.id);
			// A null location, dateFrom or dateTo throws here and is caught below. The date
			// columns hold epoch milliseconds that loadSingleForecastFromCursor turns back into
			// Date objects.
			values.put("date_from",
					forecast.dateFrom.getTime());
			values.put("date_to",
					forecast.dateTo.getTime());
			values.put("symbol", forecast.symbol);
			values.put("symbol_number", forecast.symbolNumber);
			values.put("temperature_c", forecast.temperatureC);
			values.put("temperature_f", forecast.temperatureF);
			values.put("wind_speed_kph", forecast.windSpeedKph);
			values.put("wind_speed_mph", forecast.windSpeedMph);
			values.put("wind_speed_beaufort", forecast.windSpeedBeaufort);
			values.put("wind_direction", forecast.windDirection);
			values.put("wind_direction_degrees", forecast.windDirectionDegrees);
			values.put("precipitation_mm", forecast.precipitationMm);
			values.put("precipitation_in", forecast.precipitationIn);
			values.put("humidity_percent", forecast.humidityPercent);
			values.put("pressure_hpa", forecast.pressureHpa);
			// The caller supplies the insert time, so a batch of forecasts can share one value.
			values.put("date_added", dateAdded);

			// Insert a new forecast.
			insertUri = ForecastsHelper.cr.insert(
					WeatherProvider.FORECAST_CONTENT_URI, values);

		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in adding new forecast", e);
		}

		return insertUri;
	}

	public static List<WeatherForecast> loadLocationForecastFromProvider(
			WeatherLocation location, Context context) {
		// forecasts from the start of today
		Date now = new Date();
		// Moves today's date back to midnight local time, so forecasts whose period ends at any
		// point today or later are returned, including one that began yesterday.
		now.setHours(0);
		now.setMinutes(0);
		now.setSeconds(0);
		return ForecastsHelper.loadLocationForecastFromProvider(location,
				context, now.getTime());
	}

	public static List<WeatherForecast> loadLocationForecastFromProvider(
			WeatherLocation location, Context context, long dateFrom) {
		// Filters on the end of each forecast period, not its start.
		String selection = "date_to" + " >= "
				+ dateFrom;
		return ForecastsHelper.loadLocationForecastFromProvider(location,
				context, selection);
	}

	public static List<WeatherForecast> loadLocationForecastFromProvider(
			WeatherLocation location, Context context, String selection) {
		// A null sort order leaves the row order to the provider.
		return ForecastsHelper.loadLocationForecastFromProvider(location,
				context, selection, null);
	}

	public static List<WeatherForecast> loadLocationForecastFromProvider(
			WeatherLocation location, Context context, String selection,
			String sortOrder) {
		WeatherForecast forecast;
		List<WeatherForecast> forecastItems = new ArrayList<WeatherForecast>();

		// Make sure content resolver has been initialised before use.
		if (ForecastsHelper.cr == null) {
			ForecastsHelper.cr = context.getContentResolver();
		}

		// A null location falls back to the featured one; if that is also null, no query runs and
		// the list comes back empty.
		if (location == null) {
			location = LocationsHelper.getFeaturedLocation(context, null);
		}

		if (location != null) {
			Uri locationUri = ContentUris.withAppendedId(
					WeatherProvider.LOCATION_FORECAST_CONTENT_URI, location.id);

			// Rows are turned into forecasts by fixed column index, so this URI's column order
			// must match loadSingleForecastFromCursor.
			Cursor c = ForecastsHelper.cr.query(locationUri, null, selection,
					null, sortOrder);

			forecastItems.clear();
			// An empty cursor makes moveToFirst false, giving an empty list rather than null.
			if (c.moveToFirst()) {
				do {
					forecast = ForecastsHelper.loadSingleForecastFromCursor(c);

					// add to the overall forecast list.
					forecastItems.add(forecast);
				} while (c.moveToNext());
			}
			// Closed only after the loop, because each row is read while the cursor points at it.
			c.close();
		}

		return forecastItems;
	}

	public static WeatherForecast loadSingleForecast(WeatherLocation location,
			Context context) {
		WeatherForecast forecast = null;

		// Make sure content resolver has been initialised before use.
		if (ForecastsHelper.cr == null) {
			ForecastsHelper.cr = context.getContentResolver();
		}

		if (location == null) {
			location = LocationsHelper.getFeaturedLocation(context, null);
		}

		if (location != null) {
			Uri locationUri = ContentUris.withAppendedId(
					WeatherProvider.LOCATION_FORECAST_CONTENT_URI, location.id);

			// With no selection or sort order, the result is whichever row the provider returns
			// first, or null when the location has none.
			Cursor c = ForecastsHelper.cr.query(locationUri, null, null, null,
					null);

			if (c.moveToFirst()) {
				forecast = ForecastsHelper.loadSingleForecastFromCursor(c);
			}

			c.close();
		}

		return forecast;
	}

	/**
	 * Reads the row the cursor currently points at and does not move it, so the caller must
	 * position the cursor first.
	 */
	public static WeatherForecast loadSingleForecastFromCursor(Cursor c) {
		WeatherForecast forecast = new WeatherForecast();

		forecast.id = c.getLong(WeatherProvider.FORECAST_ID_COLUMN);
		// Writes into the location object that WeatherForecast creates itself; only its id is
		// filled, not its address.
		forecast.location.id = c.getLong(WeatherProvider.FORECAST_LOCATION_ID_COLUMN);
		forecast.dateFrom = new Date(c
				.getLong(WeatherProvider.FORECAST_DATE_FROM_COLUMN));
		forecast.dateTo = new Date(c
				.getLong(WeatherProvider.FORECAST_DATE_TO_COLUMN));
		forecast.symbol = c.getString(WeatherProvider.FORECAST_SYMBOL_COLUMN);
		forecast.symbolNumber = c.getInt(WeatherProvider.FORECAST_SYMBOL_NUMBER_COLUMN);
		forecast.temperatureC = c.getDouble(WeatherProvider.FORECAST_TEMPERATURE_C_COLUMN);
		forecast.temperatureF = c.getDouble(WeatherProvider.FORECAST_TEMPERATURE_F_COLUMN);
		forecast.windSpeedKph = c.getDouble(WeatherProvider.FORECAST_WIND_SPEED_KPH_COLUMN);
		forecast.windSpeedMph = c.getDouble(WeatherProvider.FORECAST_WIND_SPEED_MPH_COLUMN);
		forecast.windSpeedBeaufort = c.getInt(WeatherProvider.FORECAST_WIND_SPEED_BEAUFORT_COLUMN);
		forecast.windDirection = c.getString(WeatherProvider.FORECAST_WIND_DIRECTION_COLUMN);
		forecast.windDirectionDegrees = c.getDouble(WeatherProvider.FORECAST_WIND_DIRECTION_DEGREES_COLUMN);
		forecast.precipitationMm = c.getDouble(WeatherProvider.FORECAST_PRECIPITATION_MM_COLUMN);
		forecast.precipitationIn = c.getDouble(WeatherProvider.FORECAST_PRECIPITATION_IN_COLUMN);
		forecast.humidityPercent = c.getDouble(WeatherProvider.FORECAST_HUMIDITY_PERCENT_COLUMN);
		forecast.pressureHpa = c.getDouble(WeatherProvider.FORECAST_PRESSURE_HPA_COLUMN);
		// Epoch milliseconds, in the form addForecast writes them.
		forecast.dateAdded = new Date(c.getLong(WeatherProvider.FORECAST_DATE_ADDED_COLUMN));

		return forecast;

	}

	/**
	 * Copies one time slot of a parsed forecast. Each optional child that is null leaves the
	 * matching fields at their WeatherForecast defaults, and the id, location id and date added
	 * are not set here.
	 */
	public static WeatherForecast convertFromTimeType(TimeType timeForecast) {
		WeatherForecast forecast = new WeatherForecast();
		
		forecast.dateFrom = timeForecast.from;
		forecast.dateTo = timeForecast.to;
		
		if (timeForecast.location.sequence.symbol != null) {
			forecast.symbol = timeForecast.location.sequence.symbol.id;
			forecast.symbolNumber = timeForecast.location.sequence.symbol.number;
		}
		
		if (timeForecast.location.sequence.temperature != null) {
			forecast.temperatureC = timeForecast.location.sequence.temperature.value;
			// The metric value is stored as given and the imperial one is derived from it, so both
			// columns come from one reading.
			forecast.temperatureF = UnitConverter.convertCelciusToFahrenheit(timeForecast.location.sequence.temperature.value);
		}
		
		if (timeForecast.location.sequence.windSpeed != null) {
			// Wind speed arrives in metres per second and is stored only as the derived kph and
			// mph values.
			forecast.windSpeedKph = UnitConverter.convertMpsToKph(timeForecast.location.sequence.windSpeed.mps);
			forecast.windSpeedMph = UnitConverter.convertMpsToMph(timeForecast.location.sequence.windSpeed.mps);
			forecast.windSpeedBeaufort = timeForecast.location.sequence.windSpeed.beaufort;
		}
		
		if (timeForecast.location.sequence.windDirection != null) {
			forecast.windDirection = timeForecast.location.sequence.windDirection.name;
			forecast.windDirectionDegrees = timeForecast.location.sequence.windDirection.deg;
		}

		if (timeForecast.location.sequence.precipitation != null) {
			forecast.precipitationMm = timeForecast.location.sequence.precipitation.value;
			forecast.precipitationIn = UnitConverter.convertMmToIn(timeForecast.location.sequence.precipitation.value);
		}
		
		if (timeForecast.location.sequence.humidity != null) {
			forecast.humidityPercent = timeForecast.location.sequence.humidity.value;
		}

		if (timeForecast.location.sequence.pressure != null) {
			forecast.pressureHpa = timeForecast.location.sequence.pressure.value;
		}

		// Coordinates arrive as text. A value that fails to parse is logged and leaves that
		// address coordinate unchanged, without stopping the conversion.
		if (timeForecast.location.latitude != null) {
			try {
				forecast.location.address.setLatitude(Double.parseDouble(timeForecast.location.latitude));
			} catch (Exception e) {
				LogHelper.e("PHWeather", "Error seting latitude", e);
			}
		}
		
		if (timeForecast.location.longitude != null) {
			try {
				forecast.location.address.setLongitude(Double.parseDouble(timeForecast.location.longitude));
			} catch (Exception e) {
				LogHelper.e("PHWeather", "Error seting latitude", e);
			}
		}
		
		return forecast;
	}
}
