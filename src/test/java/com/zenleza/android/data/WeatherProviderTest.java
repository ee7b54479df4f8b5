/*
 * Checks, against the app's data provider under Robolectric, that saving a second featured
 * location leaves only that one featured, that forecasts load per location, and that deleting a
 * location also removes its forecasts while the other location and its forecasts stay. The two
 * helpers build the rows the single test saves.
 */
package com.zenleza.android.data;

import android.content.Context;

import com.zenleza.android.phweather.AppTestSupport;
import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.utils.ForecastsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetStatics();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Both locations get the same area, country and coordinates, so only the locality name tells
	 * them apart.
	 */
	static WeatherLocation location(String name, boolean featured) {
		WeatherLocation location = new WeatherLocation();
		location.address.setLocality(name);
		location.address.setAdminArea("Metro Manila");
		location.address.setCountryCode("PH");
		location.address.setCountryName("Philippines");
		location.address.setLatitude(14.6);
		location.address.setLongitude(121.0);
		location.isFeatured = featured;
		return location;
	}

	private void addForecast(WeatherLocation location) {
		WeatherForecast forecast = new WeatherForecast(location);
		// 3600000 ms is one hour, so each forecast starts and ends an hour after the current time
		// that is also passed to addForecast.
		forecast.dateFrom = new Date(System.currentTimeMillis() + 3600000);
		forecast.dateTo = forecast.dateFrom;
		ForecastsHelper.addForecast(forecast, context, System.currentTimeMillis());
	}

	@Test
	public void featuredLocationForecastsAndCascadingDelete() {
		WeatherLocation manila = location("Manila", true);
		LocationsHelper.saveLocation(manila, context);
		WeatherLocation cebu = location("Cebu", true);
		LocationsHelper.saveLocation(cebu, context);

		// Cebu was saved as featured after Manila, so the stored Manila row has lost its featured
		// flag.
		assertFalse(LocationsHelper.getLocationById(manila.id, context).isFeatured);
		assertEquals(cebu.id, LocationsHelper.getFeaturedLocation(context, null).id);

		addForecast(manila);
		addForecast(cebu);
		addForecast(cebu);
		// Cebu got two forecasts and Manila one, so these counts show that forecasts are kept
		// apart by location.
		assertEquals(2, ForecastsHelper.loadLocationForecastFromProvider(cebu, context).size());
		assertEquals(manila.id, ForecastsHelper.loadLocationForecastFromProvider(manila, context).get(0).location.id);

		// One location row is deleted, and the checks that follow show that Cebu's forecasts went
		// with it.
		assertEquals(1, LocationsHelper.deleteLocation(cebu, context));
		assertTrue(ForecastsHelper.loadLocationForecastFromProvider(cebu, context).isEmpty());
		assertEquals(1, ForecastsHelper.loadLocationForecastFromProvider(manila, context).size());
		assertEquals(1, LocationsHelper.loadLocationsFromProvider(context).size());
	}
}
