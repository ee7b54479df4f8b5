/*
 * Exposes the weather data stored in a local SQLite database to the rest of the app through
 * Android's content provider interface. A static UriMatcher turns each incoming URI into one of
 * five codes: all locations, one location, the forecasts of one location, all forecasts, or one
 * forecast. Each of query, insert, update, delete and getType switches on that code to pick the
 * table and to add an id filter read from the URI path. onCreate opens one writable database
 * through the nested SQLiteOpenHelper, which creates both tables and migrates older schemas, and
 * every later call uses that handle. Writes notify the content resolver, writing a location with
 * the featured flag set clears the flag on other locations, and deleting a location also deletes
 * its forecasts.
 */
package com.zenleza.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zenleza.android.phweather.utils.LogHelper;

/**
 * Content provider over two SQLite tables, locations and forecasts, reached through URIs under the
 * com.zenleza.provider.weather authority.
 */
public class WeatherProvider extends ContentProvider {

	/**
	 * Log tag shared by the provider and by the helper's upgrade messages.
	 */
	private static final String TAG = "PHWeatherProvider";

	/**
	 * Base URI for the locations table; insert appends the new row id to it, so row 7 is returned
	 * as the location URI followed by /7.
	 */
	public static final Uri LOCATION_CONTENT_URI =
		Uri.parse("content://com.zenleza.provider.weather/location");

	/**
	 * Base URI for the forecasts table; insert appends new forecast row ids to it in the same way
	 * as for locations.
	 */
	public static final Uri FORECAST_CONTENT_URI =
		Uri.parse("content://com.zenleza.provider.weather/forecast");

	/**
	 * Prefix for the forecasts of one location; delete appends a location id to it so that the
	 * result matches the LOCATION_FORECASTS pattern.
	 */
	public static final Uri LOCATION_FORECAST_CONTENT_URI =
		Uri.parse("content://com.zenleza.provider.weather/forecast/location");

	// SQLite database constants
	private static final String DATABASE_NAME = "phweather.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
	 * onUpgrade keeps data only for the 3 to 4, 3 to 5 and 4 to 5 steps and rebuilds the tables
	 * for any other pair.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String LOCATION_TABLE = "locations";
	public static final String FORECAST_TABLE = "forecasts";

	// UriMatcher constants
	private static final int LOCATIONS = 1;
	/**
	 * Match codes returned by uriMatcher; they must stay distinct from each other and from
	 * UriMatcher.NO_MATCH, which is -1.
	 */
	private static final int LOCATION_ID = 2;
	private static final int LOCATION_FORECASTS = 3;
	private static final int FORECASTS = 4;
	private static final int FORECAST_ID = 5;

	// Database keys
	public static final String KEY_LOCATION_ID = "_id";
	public static final String KEY_LOCATION_LATITUDE = "latitude";
	public static final String KEY_LOCATION_LONGITUDE = "longitude";
	public static final String KEY_LOCATION_COUNTRY_CODE = "country_code";
	public static final String KEY_LOCATION_COUNTRY_NAME = "country_name";
	public static final String KEY_LOCATION_NAME = "name";
	public static final String KEY_LOCATION_ADMIN_AREA = "admin_area";
	public static final String KEY_LOCATION_FEATURED = "is_featured";
	public static final String KEY_LOCATION_DATE_ADDED = "date_added";
	public static final String KEY_LOCATION_DATE_UPDATED = "date_updated";
	public static final String KEY_LOCATION_WOEID = "woeid";
	public static final String KEY_LOCATION_WEATHER_SYMBOL = "weather_symbol";
	public static final String KEY_LOCATION_WEATHER_SYMBOL_NUMBER = "weather_symbol_number";
	public static final String KEY_LOCATION_WEATHER_TEMPERATURE_C = "weather_temperature_c";
	public static final String KEY_LOCATION_WEATHER_TEMPERATURE_F = "weather_temperature_f";
	public static final String KEY_LOCATION_WEATHER_WIND_SPEED_KPH = "weather_wind_speed_kph";
	public static final String KEY_LOCATION_WEATHER_WIND_SPEED_MPH = "weather_wind_speed_mph";
	public static final String KEY_LOCATION_WEATHER_WIND_DIRECTION = "weather_wind_direction";
	public static final String KEY_LOCATION_WEATHER_WIND_DIRECTION_DEGREES = "weather_wind_direction_degrees";
	public static final String KEY_LOCATION_WEATHER_PRECIPITATION_MM = "weather_precipitation_mm";
	public static final String KEY_LOCATION_WEATHER_PRECIPITATION_IN = "weather_precipitation_in";
	public static final String KEY_LOCATION_WEATHER_HUMIDITY_PERCENT = "weather_humidity_percent";
	public static final String KEY_LOCATION_WEATHER_PRESSURE_HPA = "weather_pressure_hpa";
	public static final String KEY_LOCATION_WEATHER_SUNRISE = "weather_sunrise";
	public static final String KEY_LOCATION_WEATHER_SUNSET = "weather_sunset";

	public static final String KEY_LOCATION_WEATHER_DATE_UPDATED = "weather_date_updated";
	public static final String KEY_LOCATION_FORECAST_DATE_UPDATED = "forecast_date_updated";
	public static final String KEY_LOCATION_TIMEZONE_ID = "timezone_id";

	/**
	 * Cursor column indexes that follow the column order of TABLE_LOCATION_CREATE, so they hold
	 * only for cursors queried with a null projection. The upgrade path appends its three columns
	 * in this same order, so indexes 25 to 27 also hold on migrated databases.
	 */
	public static final int LOCATION_ID_COLUMN = 0;
	public static final int LOCATION_LATITUDE_COLUMN = 1;
	public static final int LOCATION_LONGITUDE_COLUMN = 2;
	public static final int LOCATION_COUNTRY_CODE_COLUMN = 3;
	public static final int LOCATION_COUNTRY_NAME_COLUMN = 4;
	public static final int LOCATION_NAME_COLUMN = 5;
	public static final int LOCATION_ADMIN_AREA_COLUMN = 6;
	public static final int LOCATION_FEATURED_COLUMN = 7;
	public static final int LOCATION_DATE_ADDED_COLUMN = 8;
	public static final int LOCATION_DATE_UPDATED_COLUMN = 9;
	public static final int LOCATION_WOEID_COLUMN = 10;
	public static final int LOCATION_WEATHER_SYMBOL_COLUMN = 11;
	public static final int LOCATION_WEATHER_SYMBOL_NUMBER_COLUMN = 12;
	public static final int LOCATION_WEATHER_TEMPERATURE_C_COLUMN = 13;
	public static final int LOCATION_WEATHER_TEMPERATURE_F_COLUMN = 14;
	public static final int LOCATION_WEATHER_WIND_SPEED_KPH_COLUMN = 15;
	public static final int LOCATION_WEATHER_WIND_SPEED_MPH_COLUMN = 16;
	public static final int LOCATION_WEATHER_WIND_DIRECTION_COLUMN = 17;
	public static final int LOCATION_WEATHER_WIND_DIRECTION_DEGREES_COLUMN = 18;
	public static final int LOCATION_WEATHER_PRECIPITATION_MM_COLUMN = 19;
	public static final int LOCATION_WEATHER_PRECIPITATION_IN_COLUMN = 20;
	public static final int LOCATION_WEATHER_HUMIDITY_PERCENT_COLUMN = 21;
	public static final int LOCATION_WEATHER_PRESSURE_HPA_COLUMN = 22;
	public static final int LOCATION_WEATHER_SUNRISE_COLUMN = 23;
	public static final int LOCATION_WEATHER_SUNSET_COLUMN = 24;
	public static final int LOCATION_WEATHER_DATE_UPDATED_COLUMN = 25;
	public static final int LOCATION_FORECAST_DATE_UPDATED_COLUMN = 26;
	public static final int LOCATION_TIMEZONE_ID_COLUMN = 27;

	/**
	 * Both tables name their key column "_id", so a cursor over one table has a single "_id"
	 * column.
	 */
	public static final String KEY_FORECAST_ID = "_id";
	public static final String KEY_FORECAST_LOCATION_ID = "location_id";
	public static final String KEY_FORECAST_DATE_FROM = "date_from";
	public static final String KEY_FORECAST_DATE_TO = "date_to";
	public static final String KEY_FORECAST_SYMBOL = "symbol";
	public static final String KEY_FORECAST_SYMBOL_NUMBER = "symbol_number";
	public static final String KEY_FORECAST_TEMPERATURE_C = "temperature_c";
	public static final String KEY_FORECAST_TEMPERATURE_F = "temperature_f";
	public static final String KEY_FORECAST_TEMPERATURE_MIN_C = "temperature_min_c";
	public static final String KEY_FORECAST_TEMPERATURE_MIN_F = "temperature_min_f";
	public static final String KEY_FORECAST_TEMPERATURE_MAX_C = "temperature_max_c";
	public static final String KEY_FORECAST_TEMPERATURE_MAX_F = "temperature_max_f";
	public static final String KEY_FORECAST_WIND_SPEED_MPH = "wind_speed_mph";
	public static final String KEY_FORECAST_WIND_SPEED_KPH = "wind_speed_kph";
	public static final String KEY_FORECAST_WIND_SPEED_BEAUFORT = "wind_speed_beaufort";
	public static final String KEY_FORECAST_WIND_DIRECTION = "wind_direction";
	public static final String KEY_FORECAST_WIND_DIRECTION_DEGREES = "wind_direction_degrees";
	public static final String KEY_FORECAST_PRECIPITATION_MM = "precipitation_mm";
	public static final String KEY_FORECAST_PRECIPITATION_IN = "precipitation_in";
	public static final String KEY_FORECAST_HUMIDITY_PERCENT = "humidity_percent";
	public static final String KEY_FORECAST_PRESSURE_HPA = "pressure_hpa";
	public static final String KEY_FORECAST_DATE_ADDED = "date_added";

	/**
	 * Indexes follow the column order of TABLE_FORECAST_CREATE and hold only for cursors queried
	 * with a null projection.
	 */
	public static final int FORECAST_ID_COLUMN = 0;
	public static final int FORECAST_LOCATION_ID_COLUMN = 1;
	public static final int FORECAST_DATE_FROM_COLUMN = 2;
	public static final int FORECAST_DATE_TO_COLUMN = 3;
	public static final int FORECAST_SYMBOL_COLUMN = 4;
	public static final int FORECAST_SYMBOL_NUMBER_COLUMN = 5;
	public static final int FORECAST_TEMPERATURE_C_COLUMN = 6;
	public static final int FORECAST_TEMPERATURE_F_COLUMN = 7;
	public static final int FORECAST_TEMPERATURE_MIN_C_COLUMN = 8;
	public static final int FORECAST_TEMPERATURE_MIN_F_COLUMN = 9;
	public static final int FORECAST_TEMPERATURE_MAX_C_COLUMN = 10;
	public static final int FORECAST_TEMPERATURE_MAX_F_COLUMN = 11;
	public static final int FORECAST_WIND_SPEED_MPH_COLUMN = 12;
	public static final int FORECAST_WIND_SPEED_KPH_COLUMN = 13;
	public static final int FORECAST_WIND_SPEED_BEAUFORT_COLUMN = 14;
	public static final int FORECAST_WIND_DIRECTION_COLUMN = 15;
	public static final int FORECAST_WIND_DIRECTION_DEGREES_COLUMN = 16;
	public static final int FORECAST_PRECIPITATION_MM_COLUMN = 17;
	public static final int FORECAST_PRECIPITATION_IN_COLUMN = 18;
	public static final int FORECAST_HUMIDITY_PERCENT_COLUMN = 19;
	public static final int FORECAST_PRESSURE_HPA_COLUMN = 20;
	public static final int FORECAST_DATE_ADDED_COLUMN = 21;

	/**
	 * Set once in onCreate and used by every query and write; it is null until onCreate has run.
	 */
	private SQLiteDatabase weatherDB;
	private static final UriMatcher uriMatcher;

	static {
		// "#" matches a single numeric path segment, so forecast/location/12 matches only
		// LOCATION_FORECASTS, because "location" is not numeric and cannot match forecast/#.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.zenleza.provider.weather", "location", LOCATIONS);
		uriMatcher.addURI("com.zenleza.provider.weather", "location/#", LOCATION_ID);
		uriMatcher.addURI("com.zenleza.provider.weather", "forecast/location/#", LOCATION_FORECASTS);
		uriMatcher.addURI("com.zenleza.provider.weather", "forecast", FORECASTS);
		uriMatcher.addURI("com.zenleza.provider.weather", "forecast/#", FORECAST_ID);
	}

	/**
	 * Deletes rows chosen by the URI code, cascades a location delete to its forecasts, then
	 * notifies observers of the URI and returns the number of rows removed.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int rowsDeleted = 0;

		switch (uriMatcher.match(uri)) {

			case LOCATIONS: {
				rowsDeleted = weatherDB.delete(
					LOCATION_TABLE,
					where,
					whereArgs);

				break;
			}

			case LOCATION_ID: {
				// For a URI ending in location/12 the path segments are ["location", "12"], so
				// index 1 holds the id.
				String id = uri.getPathSegments().get(1);
				// The caller's clause is wrapped in parentheses after AND, so an OR inside it
				// cannot widen the id filter; id 12 with where "is_featured=1" gives "_id=12 AND
				// (is_featured=1)".
				rowsDeleted = weatherDB.delete(
					LOCATION_TABLE,
					KEY_LOCATION_ID + "=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

				// The cascade runs only when a location row was actually removed, and it goes
				// through the LOCATION_FORECASTS case, which also notifies its own URI.
				if (rowsDeleted > 0) {
					// The "#" pattern guarantees the segment is digits, so parsing succeeds for
					// any id within the range of long.
					Uri forecastsUri = ContentUris.withAppendedId(LOCATION_FORECAST_CONTENT_URI, Long.parseLong(id));
					// The count of forecast rows removed here is not added to rowsDeleted, so the
					// return value counts only location rows.
					delete(forecastsUri, null, null);
				}

				break;
			}

			case LOCATION_FORECASTS: {
				// For forecast/location/12 the segments are ["forecast", "location", "12"], so the
				// location id is at index 2.
				String locationId = uri.getPathSegments().get(2);
				rowsDeleted = weatherDB.delete(
					FORECAST_TABLE,
					KEY_FORECAST_LOCATION_ID + "=" + locationId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

				break;
			}

			// A null where clause makes SQLiteDatabase.delete remove every forecast row and return
			// how many it removed.
			case FORECASTS: {
				rowsDeleted = weatherDB.delete(
					FORECAST_TABLE,
					where,
					whereArgs);

				break;
			}

			case FORECAST_ID: {
				String id = uri.getPathSegments().get(1);
				rowsDeleted = weatherDB.delete(
					FORECAST_TABLE,
					KEY_FORECAST_ID + "=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

				break;
			}

			// Unmatched URIs throw here, before any notification is sent.
			default: throw new IllegalArgumentException("Unsupported URI: " + uri);

		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * Returns a dir MIME type for collection URIs and an item type for single-row URIs;
	 * LOCATION_FORECASTS and FORECASTS share the same forecast dir type.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {

			// Get all locations
			case LOCATIONS: return "vnd.android.cursor.dir/vnd.zenleza.weather.location";

			// Get a particular location
			case LOCATION_ID: return "vnd.android.cursor.item/vnd.zenleza.weather.location";

			// Get all forecasts for a particular location
			case LOCATION_FORECASTS: return "vnd.android.cursor.dir/vnd.zenleza.weather.forecast";

			// Get all forecasts
			case FORECASTS: return "vnd.android.cursor.dir/vnd.zenleza.weather.forecast";

			// Get a particular forecast
			case FORECAST_ID: return "vnd.android.cursor.item/vnd.zenleza.weather.forecast";

			default: throw new IllegalArgumentException("Unsupported URI: " + uri);

		}
	}

	/**
	 * Only the two collection URIs accept inserts; an id URI or any other URI falls through the
	 * switch to the SQLException at the end.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri;
		long rowId;

		switch (uriMatcher.match(uri)) {

			case LOCATIONS: {
				rowId = weatherDB.insert(LOCATION_TABLE, "location", values);
				// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1,
				// so any positive value is a real row.
				if (rowId > 0) {
					insertUri = ContentUris.withAppendedId(LOCATION_CONTENT_URI, rowId);
					// The notification targets the new row's URI rather than the collection URI
					// that was passed in.
					getContext().getContentResolver().notifyChange(insertUri, null);

					// Comparing from Integer.valueOf(1) keeps a missing or null featured value
					// from causing a NullPointerException, since getAsInteger returns null in that
					// case.
					if (Integer.valueOf(1).equals(values.getAsInteger(KEY_LOCATION_FEATURED))) {
						// Runs after the insert so that the new row id is known and can be
						// excluded from the reset.
						updateFeaturedLocation(values, rowId);
					}

					return insertUri;
				}

				break;
			}

			case FORECASTS: {
				rowId = weatherDB.insert(FORECAST_TABLE, "forecast", values);
				if (rowId > 0) {
					insertUri = ContentUris.withAppendedId(FORECAST_CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(insertUri, null);
					return insertUri;
				}

				break;
			}

		}

		// Reached when the insert returned -1 or when the URI is not one of the two collection
		// URIs.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * getWritableDatabase creates the file, or upgrades it, on first use; on success the provider
	 * reports that it loaded.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		WeatherDatabaseHelper dbHelper = new WeatherDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		weatherDB = dbHelper.getWritableDatabase();
		return (weatherDB == null) ? false : true;
	}

	@Override
	public Cursor query(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder) {

		// Each query builds its own builder, so per-URI filters never carry over from one call to
		// the next.
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

		int uriType = uriMatcher.match(uri);
		// Chooses the table from the URI code; both location codes read the locations table and
		// the three forecast codes read the forecasts table.
		if (uriType == LOCATIONS || uriType == LOCATION_ID) {
			sqLiteQueryBuilder.setTables(LOCATION_TABLE);
		}
		else if (uriType == LOCATION_FORECASTS || uriType == FORECASTS || uriType == FORECAST_ID) {
			sqLiteQueryBuilder.setTables(FORECAST_TABLE);
		}

		switch (uriMatcher.match(uri)) {
			case LOCATION_ID: {
				// SQLiteQueryBuilder joins this appended filter to the caller's selection with
				// AND, so the id limit always applies.
				sqLiteQueryBuilder.appendWhere(KEY_LOCATION_ID + "=" + uri.getPathSegments().get(1));
			} break;

			case LOCATION_FORECASTS: {
				sqLiteQueryBuilder.appendWhere(KEY_FORECAST_LOCATION_ID + "=" + uri.getPathSegments().get(2));
			} break;

			// Limit the query to a particular forecast
			case FORECAST_ID: {
				sqLiteQueryBuilder.appendWhere(KEY_FORECAST_ID + "=" + uri.getPathSegments().get(1));
			} break;

			default: {
			} break;
		}

		// With no sortOrder, locations come oldest added first, and forecasts come by ascending
		// date_to with ties broken by _id; a caller's sortOrder replaces these defaults.
		String orderBy = "";
		if (TextUtils.isEmpty(sortOrder)) {
			if (uriType == LOCATIONS || uriType == LOCATION_ID) {
				orderBy = KEY_LOCATION_DATE_ADDED;
			}
			else if (uriType == LOCATION_FORECASTS || uriType == FORECASTS || uriType == FORECAST_ID) {
				orderBy = KEY_FORECAST_DATE_TO + ", " + KEY_FORECAST_ID;
			}
		}
		else {
			orderBy = sortOrder;
		}

		// Group-by and having are null, so the query returns plain rows.
		Cursor cursor = sqLiteQueryBuilder.query(
			weatherDB,
			projection,
			selection,
			selectionArgs,
			null,
			null,
			orderBy);

		// Registers the cursor on the requested URI so that a later notifyChange from a write can
		// tell its observers to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Updates rows chosen by the URI code, keeps the featured flag on one location, then notifies
	 * the URI; LOCATION_FORECASTS is not accepted here and throws like any unknown URI.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int rowsUpdated = 0;

		String id;

		switch (uriMatcher.match(uri)) {

			// Update location info
			case LOCATIONS: {
				rowsUpdated = weatherDB.update(
					LOCATION_TABLE,
					values,
					where,
					whereArgs);

				break;
			}

			// Update info from a particular location
			case LOCATION_ID: {
				id = uri.getPathSegments().get(1);
				// The id filter and the caller's clause are combined the same way as in delete,
				// with the caller's clause in parentheses after AND.
				rowsUpdated = weatherDB.update(
					LOCATION_TABLE,
					values,
					KEY_LOCATION_ID + "=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

				// The featured reset runs only when the target row exists and was updated, so a
				// missing id never clears the flag on the other locations.
				if (rowsUpdated > 0) {
					long locationId = Long.parseLong(id);

					// Values that leave out the featured key, or set it to 0, leave every other
					// location unchanged.
					if (Integer.valueOf(1).equals(values.getAsInteger(KEY_LOCATION_FEATURED))) {
						updateFeaturedLocation(values, locationId);
					}
				}

				break;
			}

			// Update forecast info for all locations
			case FORECASTS: {
				rowsUpdated = weatherDB.update(
					FORECAST_TABLE,
					values,
					where,
					whereArgs);

				break;
			}

			// Update info from a particular forecast
			case FORECAST_ID: {
				id = uri.getPathSegments().get(1);
				rowsUpdated = weatherDB.update(
					FORECAST_TABLE,
					values,
					KEY_FORECAST_ID + "=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);

				break;
			}

			default: throw new IllegalArgumentException("Unknown URI " + uri);

		}

		// As in delete, the URI is notified even when zero rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * Set all locations to not featured in the UPDATE statement, except for the
	 * location id specified by toFeaturedLocationId.
	 *
	 * @param values The ContentValues object, with KEY_LOCATION_FEATURED=1
	 * @param toFeaturedLocationId The location id to be set featured
	 */
	private void updateFeaturedLocation(ContentValues values, long toFeaturedLocationId) {
		// For location 7 this runs "UPDATE locations SET is_featured = 0 WHERE is_featured = 1 AND
		// _id != 7", which leaves location 7 as the only featured row. A SQLException is logged
		// and not rethrown, so the caller's insert or update result still stands.
		try {
			// Both callers check for the value 1 before calling, so the unboxing here never sees
			// null.
			if (values.getAsInteger(KEY_LOCATION_FEATURED) == 1) {
				String updateSql =
					"UPDATE " + LOCATION_TABLE
					+ " SET " + KEY_LOCATION_FEATURED + " = 0"
					+ " WHERE " + KEY_LOCATION_FEATURED +  " = 1"
					+ " AND " + KEY_LOCATION_ID + " != " + toFeaturedLocationId;

				// execSQL returns no count, so the number of rows cleared is not known here.
				weatherDB.execSQL(updateSql);
			}
		}
		catch (SQLException e) {
			LogHelper.e(TAG, "Failed to update the previously featured location/s");
		}
	}

	/**
	 * Opens phweather.db and owns its schema: it creates both tables on a fresh install and
	 * migrates older versions when DATABASE_VERSION rises.
	 */
	private static class WeatherDatabaseHelper extends SQLiteOpenHelper {

		// SQL Statement to create a new database
		private static final String TABLE_LOCATION_CREATE =
			"CREATE TABLE " + LOCATION_TABLE
			+ " (" + KEY_LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_LOCATION_LATITUDE + " FLOAT, "
			+ KEY_LOCATION_LONGITUDE + " FLOAT, "
			+ KEY_LOCATION_COUNTRY_CODE + " TEXT, "
			+ KEY_LOCATION_COUNTRY_NAME + " TEXT, "
			+ KEY_LOCATION_NAME + " TEXT, "
			+ KEY_LOCATION_ADMIN_AREA + " TEXT, "
			+ KEY_LOCATION_FEATURED + " INTEGER, "
			+ KEY_LOCATION_DATE_ADDED + " INTEGER, "
			+ KEY_LOCATION_DATE_UPDATED + " INTEGER, "
			+ KEY_LOCATION_WOEID + " INTEGER, "
			+ KEY_LOCATION_WEATHER_SYMBOL + " TEXT, "
			+ KEY_LOCATION_WEATHER_SYMBOL_NUMBER + " INTEGER, "
			+ KEY_LOCATION_WEATHER_TEMPERATURE_C + " FLOAT, "
			+ KEY_LOCATION_WEATHER_TEMPERATURE_F + " FLOAT, "
			+ KEY_LOCATION_WEATHER_WIND_SPEED_KPH + " FLOAT, "
			+ KEY_LOCATION_WEATHER_WIND_SPEED_MPH + " FLOAT, "
			+ KEY_LOCATION_WEATHER_WIND_DIRECTION + " TEXT, "
			+ KEY_LOCATION_WEATHER_WIND_DIRECTION_DEGREES + " FLOAT, "
			+ KEY_LOCATION_WEATHER_PRECIPITATION_MM + " FLOAT, "
			+ KEY_LOCATION_WEATHER_PRECIPITATION_IN + " FLOAT, "
			+ KEY_LOCATION_WEATHER_HUMIDITY_PERCENT + " FLOAT, "
			+ KEY_LOCATION_WEATHER_PRESSURE_HPA + " FLOAT, "
			+ KEY_LOCATION_WEATHER_SUNRISE + " TEXT, "
			+ KEY_LOCATION_WEATHER_SUNSET + " TEXT, "
			+ KEY_LOCATION_WEATHER_DATE_UPDATED + " INTEGER DEFAULT 0, "
			+ KEY_LOCATION_FORECAST_DATE_UPDATED + " INTEGER DEFAULT 0, "
			+ KEY_LOCATION_TIMEZONE_ID + " TEXT"
			+ ");";

		/**
		 * location_id is NOT NULL, so a forecast insert without it fails, insert returns -1, and
		 * the provider throws SQLException.
		 */
		private static final String TABLE_FORECAST_CREATE =
			"CREATE TABLE " + FORECAST_TABLE
			+ " (" + KEY_FORECAST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_FORECAST_LOCATION_ID + " INTEGER NOT NULL, "
			+ KEY_FORECAST_DATE_FROM + " INTEGER, "
			+ KEY_FORECAST_DATE_TO + " INTEGER, "
			+ KEY_FORECAST_SYMBOL + " TEXT, "
			+ KEY_FORECAST_SYMBOL_NUMBER + " INTEGER, "
			+ KEY_FORECAST_TEMPERATURE_C + " FLOAT, "
			+ KEY_FORECAST_TEMPERATURE_F + " FLOAT, "
			+ KEY_FORECAST_TEMPERATURE_MIN_C + " FLOAT, "
			+ KEY_FORECAST_TEMPERATURE_MIN_F + " FLOAT, "
			+ KEY_FORECAST_TEMPERATURE_MAX_C + " FLOAT, "
			+ KEY_FORECAST_TEMPERATURE_MAX_F + " FLOAT, "
			+ KEY_FORECAST_WIND_SPEED_MPH + " FLOAT, "
			+ KEY_FORECAST_WIND_SPEED_KPH + " FLOAT, "
			+ KEY_FORECAST_WIND_SPEED_BEAUFORT + " FLOAT, "
			+ KEY_FORECAST_WIND_DIRECTION + " TEXT, "
			+ KEY_FORECAST_WIND_DIRECTION_DEGREES + " FLOAT, "
			+ KEY_FORECAST_PRECIPITATION_MM + " FLOAT, "
			+ KEY_FORECAST_PRECIPITATION_IN + " FLOAT, "
			+ KEY_FORECAST_HUMIDITY_PERCENT + " FLOAT, "
			+ KEY_FORECAST_PRESSURE_HPA + " FLOAT, "
			+ KEY_FORECAST_DATE_ADDED + " INTEGER"
			+ ");";

		/**
		 * ALTER TABLE adds columns at the end of the table, and DEFAULT 0 gives existing rows 0
		 * rather than null in the new column.
		 */
		private static final String TABLE_LOCATION_ALTER_V4_COLUMN_WEATHER_DATE_UPDATED =
			"ALTER TABLE " + LOCATION_TABLE
			+ " ADD COLUMN " + KEY_LOCATION_WEATHER_DATE_UPDATED + " INTEGER DEFAULT 0;";

		private static final String TABLE_LOCATION_ALTER_V4_COLUMN_FORECAST_DATE_UPDATED =
			"ALTER TABLE " + LOCATION_TABLE
			+ " ADD COLUMN " + KEY_LOCATION_FORECAST_DATE_UPDATED + " INTEGER DEFAULT 0;";

		/**
		 * This column has no default, so rows that existed before the upgrade read null for
		 * timezone_id.
		 */
		private static final String TABLE_LOCATION_ALTER_V5_COLUMN_TIMEZONE_ID =
			"ALTER TABLE " + LOCATION_TABLE
			+ " ADD COLUMN " + KEY_LOCATION_TIMEZONE_ID + " TEXT";

		public WeatherDatabaseHelper(
			Context context,
			String name,
			SQLiteDatabase.CursorFactory factory,
			int version) {
			super(context, name, factory, version);
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file has no schema yet, and it builds
		 * both tables at the current version.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_LOCATION_CREATE);
			db.execSQL(TABLE_FORECAST_CREATE);
		}

		/**
		 * Three version pairs keep their data by adding columns: 3 to 4, 3 to 5 and 4 to 5. Any
		 * other pair, such as 2 to 5, drops both tables and rebuilds them, so every stored
		 * location and forecast is lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 3) {
				if (newVersion == 4) {
					// New columns for 'last updated' current (weather) and forecast info
					LogHelper.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", altering table: " + LOCATION_TABLE
						+ ", adding dates for current weather and forecast updates");

					// These two date columns are exactly what version 4 added to version 3.
					db.execSQL(TABLE_LOCATION_ALTER_V4_COLUMN_WEATHER_DATE_UPDATED);
					db.execSQL(TABLE_LOCATION_ALTER_V4_COLUMN_FORECAST_DATE_UPDATED);
				}
				else if (newVersion == 5) {
					LogHelper.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", altering table: " + LOCATION_TABLE
						+ ", adding dates for current weather and forecast updates"
						+ "; adding timezone_id column");

					// Going from 3 straight to 5 applies the version 4 columns first and then the
					// version 5 column, which keeps the column order the index constants expect.
					db.execSQL(TABLE_LOCATION_ALTER_V4_COLUMN_WEATHER_DATE_UPDATED);
					db.execSQL(TABLE_LOCATION_ALTER_V4_COLUMN_FORECAST_DATE_UPDATED);
					db.execSQL(TABLE_LOCATION_ALTER_V5_COLUMN_TIMEZONE_ID);
				}
			}
			else if (oldVersion == 4) {
				if (newVersion == 5) {
					// New column for timezone id
					LogHelper.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", altering table: " + LOCATION_TABLE
						+ ", adding timezone_id column");

					db.execSQL(TABLE_LOCATION_ALTER_V5_COLUMN_TIMEZONE_ID);
				}
			}
			else {
				LogHelper.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

				// IF EXISTS lets the drop succeed even when a table is already missing.
				db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + FORECAST_TABLE);
				// The rebuilt tables already use the current schema, so no ALTER statements
				// follow.
				onCreate(db);
			}
		}

	}
}
