/*
 * Shows the saved weather locations as a list inside a parent tab activity, and lets the user
 * search by typed text or detect the current position, feature one location, delete locations, and
 * refresh the weather of several at once. Saved locations come from LocationsHelper into the
 * static locationItems, and each load wraps that list in a new WeatherLocationAdapter. A search or
 * detection runs on a LocationFinderThread, which fills foundItems and then reaches
 * locationHandler; the handler swaps the shown list on the handler's thread. A multi-refresh marks
 * items as loading and starts WeatherService for one item at a time, and CurrentWeatherReceiver
 * starts the next as each result arrives. Most state is static, so the activity, handler and
 * thread all share it.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.LocationSource;
import com.zenleza.android.phweather.adapters.WeatherLocationAdapter;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LocationSource with empty bodies; only the LocationListener side is used, by
 * initLocation and onLocationChanged.
 */
public class LocationsActivity extends Activity implements LocationSource, LocationListener {
    // message ids
    private static final int DETECT_LOCATION = 1;
    /**
     * Both ids act as the finder thread's mode and as the handler's message id. DETECT_LOCATION is
     * also the progress dialog's id.
     */
    private static final int SEARCH_LOCATION = 2;

    // fields
    static int locationMode;

    // properties
    private static Activity selfActivity, parentActivity;
    /**
     * Rebuilt whenever locationItems is replaced; the receiver calls notifyDataSetChanged on it
     * after in-place changes.
     */
    private static WeatherLocationAdapter adapter;
    /**
     * Shared by the handler, the receiver and the menus. Searches, detection and provider loads
     * replace this reference rather than refilling it, so the adapter must be rebuilt after each
     * replacement.
     */
    private static List<WeatherLocation> locationItems = new ArrayList<WeatherLocation>();
    /** The finder thread's result; locationHandler makes it the shown list on the UI thread. */
    private static List<WeatherLocation> foundItems;
    /**
     * Set by detection, by a tap and by delete; the handler saves it after a detection finishes.
     */
    private static WeatherLocation featuredLocation;

    /**
     * The application context, kept statically so the static helpers and the finder thread can use
     * it without an activity instance.
     */
    private static Context context;
    /**
     * findLocation starts a new thread only when this one is null or finished, so at most one
     * finder runs at a time.
     */
    private static Thread locationThread;
    private static EditText editTextLocation;
    private static Button btnAutoDetect;
    private static ImageButton imageButtonSearch;
    private static ListView listViewLocations;
    private static MenuItem menuRefresh, menuUpdate, menuTabShow, menuTabHide;
    /**
     * Created once in onCreateDialog, because managed dialogs are reused per id, and dismissed by
     * locationHandler.
     */
    private static ProgressDialog progressDialog;
    private static TabWidget tabs;
    private static SharedPreferences preferences;
    /**
     * Computed once in onCreate; onResume uses it to decide tab visibility.
     */
    private static int screenOrientation;
    private static boolean autoHideTabPref;
    /**
     * Set from orientation and preference in onResume, and from the hide and show menu items.
     */
    private static boolean showTabWidget = true;

    // Custom Fields
    private CurrentWeatherReceiver currentWeatherReceiver;
    private AdView advWeatherLocation;

    // Location API-related
    private static String mLocationProvider;
    private static LocationManager mLocationManager;
    /**
     * Held statically so onDestroy can unregister the same listener instance.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    // Views
    private static LinearLayout layoutWeatherLocationAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_locations);

        context = getApplicationContext();
        selfActivity = this;
        // The activity runs inside a tab host, so dialogs and the tab widget come from the parent.
        parentActivity = getParent();
        Display display = getWindowManager().getDefaultDisplay();
        // UIHelper decides orientation from the display's width and height.
        screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());

        // Initialize UI Elements
        editTextLocation = (EditText) findViewById(R.id.editTextLocation);
        editTextLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
        // Keeps the keyboard from opening on its own when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        listViewLocations = (ListView) findViewById(R.id.listViewLocations);
        listViewLocations.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // mark the tapped location as featured and show its forecast
                WeatherLocation loc = locationItems.get(position);
                if (loc != null) {
                    loc.isFeatured = true;

                    featuredLocation = loc;
                    // With showForecast true, saveLocation also broadcasts the change and switches
                    // to the weather tab.
                    saveLocation(loc, true);
                } else {
                    featuredLocation = null;
                }
            }
        });
        registerForContextMenu(listViewLocations);

        imageButtonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSoftKeyboard();
                findLocation(SEARCH_LOCATION);
            }
        });
        btnAutoDetect = (Button)findViewById(R.id.btnAutoDetect);
        btnAutoDetect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSoftKeyboard();
                initLocation();
            }
        });

        layoutWeatherLocationAds = (LinearLayout) findViewById(R.id.layoutWeatherLocationAds);

        // Initialize visuals
        tabs = (TabWidget)getParent().findViewById(android.R.id.tabs);
        // Private preferences file; the auto-hide value is read once here and refreshed by the
        // listener below.
        preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
        autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);

        // Only a temperature key change reloads the list, so rows redraw in the new unit. An
        // auto-hide change updates the flag, and that takes effect at the next onResume.
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key != null) {
                    LogHelper.d("PHWeather", "LocationActivity: onSharedPreferences changed " + key);

                    boolean hasChanged = false;
                    if (key.equals(getString(R.string.temperature_key))) {
                        hasChanged = true;
                    } else if (key.equals(getString(R.string.auto_hide_tab_key))) {
                        autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
                    }

                    if (hasChanged) {
                        adapter.updatePreferences();
                        loadLocationsFromProvider();
                    }
                }
            }
        };
        // Stays registered until onDestroy, so changes made in SettingsActivity reach this
        // listener while it is paused.
        preferences.registerOnSharedPreferenceChangeListener(settingsListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // register for custom broadcast intents
        IntentFilter currentWeatherFilter = new IntentFilter(Constants.CURRENT_WEATHER_DATA);
        // Registered here and unregistered in onPause, so weather results broadcast while the
        // screen is paused are not seen by this receiver.
        currentWeatherReceiver = new CurrentWeatherReceiver();
        registerReceiver(currentWeatherReceiver, currentWeatherFilter);

        super.onResume();

        // Reloads on every resume to pick up changes made elsewhere, such as a new saved location.
        loadLocationsFromProvider();

        // The tab bar hides only in landscape with the auto-hide preference on; portrait always
        // shows it.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (autoHideTabPref) {
                showTabWidget = false;
            } else {
                showTabWidget = true;
            }
        } else {
            showTabWidget = true;
        }

        updateTabWidgetVisibility();

        // Load the ad
        loadWeatherLocationAds();
    }

    @Override
    protected void onPause() {
        // unregister broadcast receivers
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch logs that
            // case instead of crashing.
            unregisterReceiver(currentWeatherReceiver);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error unregistering currentWeatherReceiver", e);
        }

        destroyWeatherLocationAds();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
        }

        // a detection still waiting for a fix ends with the screen
        if (mLocationManager != null) {
            // Stops location updates still pending from initLocation, so no fix reaches this
            // activity after it is gone.
            mLocationManager.removeUpdates(this);
        }

        // Called again after onPause; the child-count check inside lets a second call pass without
        // removing anything.
        destroyWeatherLocationAds();

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // create dialogs
        Dialog dialog = null;

        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        switch (id) {
            case DETECT_LOCATION:
                progressDialog = new ProgressDialog(parentActivity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                dialog = progressDialog;
                break;

            case Constants.FAILURE_DIALOG:
                builder = new AlertDialog.Builder(parentActivity);
                // The empty listener is enough, because the neutral button dismisses the dialog by
                // itself.
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setTitle("Not found");
                builder.setMessage("Sorry, no locations found. Please try again or refine your search term.");
                alertDialog = builder.create();
                dialog = alertDialog;
                break;
        }

        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listViewLocations) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // No menu is offered for a row whose weather is being refreshed.
            if (locationItems.get(info.position).isLoading == false) {
                menu.setHeaderTitle(locationItems.get(info.position).address.getLocality());

                String[] menuItems = getResources().getStringArray(R.array.location_context_menu);
                for (int i = 0; i < menuItems.length; i++) {
                    // Each item id is its index in the string array, and onContextItemSelected
                    // maps 0 to feature and 1 to delete, so the array order must match.
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Uses the long-pressed row's position, which maps to locationItems because the adapter
        // wraps that list.
        WeatherLocation loc = locationItems.get(info.position);

        switch(item.getItemId()) {
            case 0:
                loc.isFeatured = true;
                saveLocation(loc, true);
                break;
            case 1:
                deleteLocation(loc);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setup the options menu
        getMenuInflater().inflate(R.menu.general_menu, menu);

        // Items are fetched by position in general_menu, with position 3 skipped. The menu needs
        // at least five items, and reordering it changes which items these fields hold.
        menuRefresh = menu.getItem(0);
        menuTabHide = menu.getItem(1);
        menuTabShow = menu.getItem(2);
        menuUpdate = menu.getItem(4);
        updateTabMenu();

        menuUpdate.setVisible(true);
        // Update-all is disabled while there are no locations to update.
        menuUpdate.setEnabled((locationItems.size() > 0));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is created once; the list may have changed since. Refresh is off while updating.
        if (menuRefresh.isEnabled()) {
            menuUpdate.setEnabled((locationItems.size() > 0));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        case R.id.menu_refresh:
            // Replaces locationItems with a fresh list from the provider and a new adapter.
            loadLocationsFromProvider();
            break;
        case R.id.menu_tab_hide:
    		showTabWidget = false;
            updateTabWidgetVisibility();
            updateTabMenu();
            break;
        case R.id.menu_tab_show:
            showTabWidget = true;
            updateTabWidgetVisibility();
            updateTabMenu();
            break;
        case R.id.menu_update:
            showUpdateAllDialog();
            break;
        case R.id.menu_share:
            UIHelper.takeScreenshot(LocationsActivity.this, null, "locations.png", true,
                    context.getString(R.string.app_name) + " - " +
                    context.getString(R.string.share_locations));
            break;
        case R.id.menu_about:
            UIHelper.showAboutDialog(LocationsActivity.this);
            break;
        case R.id.menu_donate:
            break;
        default:
            result = false;
        }

        return result;
    }

    private void loadWeatherLocationAds() {
        // Load the ad
        try {
            // create the ad view and put it inside the ads layout
            advWeatherLocation = new AdView(this);
            advWeatherLocation.setAdSize(AdSize.SMART_BANNER);
            advWeatherLocation.setAdUnitId(getString(R.string.ads_unit_id));
            // Keeps at most one view in the ads layout; a view left there is not replaced.
            if (layoutWeatherLocationAds.getChildCount() == 0) {
                layoutWeatherLocationAds.addView(advWeatherLocation);
            }
            advWeatherLocation.loadAd(AdsHelper.requestAds());
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error loading advWeatherLocation", e);
        }
    }

    private void destroyWeatherLocationAds() {
        // Destroy the ad
        try {
            // take the ad out of the parent view
            if (layoutWeatherLocationAds.getChildCount() > 0) {
                layoutWeatherLocationAds.removeView(advWeatherLocation);
            }

            // destroy
            if (advWeatherLocation != null) {
                // The null check covers a pause before any ad was created.
                advWeatherLocation.destroy();
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error destroying advWeatherLocation", e);
        }
    }

    private void showUpdateAllDialog() {
        // Inflater and builder come from the parent tab activity, which owns the window.
        LayoutInflater factory = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

        final View layout = factory.inflate(R.layout.dialog_locations_update, null);

        builder.setView(layout);

        final ListView lvLocationsUpdate = (ListView) layout.findViewById(R.id.lvLocationsUpdate);
        List<String> locationStrings = new ArrayList<String>();
        // Strings are added in locationItems order, so a checked position in the dialog is the
        // same index in locationItems.
        for (WeatherLocation loc : locationItems) {
        	locationStrings.add(loc.address.getLocality());
        }

        lvLocationsUpdate.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, locationStrings));
        lvLocationsUpdate.setItemsCanFocus(false);
        lvLocationsUpdate.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final AlertDialog updateDialog = builder.create();
        updateDialog.setTitle(context.getString(R.string.location_update_dialog_title));
        updateDialog.setCancelable(true);
        // On OK and online, checked rows are marked loading and the first one is refreshed.
        // Refresh and update stay disabled until the receiver sees no loading items.
        updateDialog.setButton(context.getString(R.string.location_update_button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (WebHelper.isOnline(context)) {
                            SparseBooleanArray checkedLocationPositions = lvLocationsUpdate.getCheckedItemPositions();
                            // indexOfValue(true) finds any checked entry; a result of -1 means
                            // nothing was ticked.
                            if (checkedLocationPositions.indexOfValue(true) >= 0) {
                                try {
                                    menuRefresh.setEnabled(false);
                                    menuUpdate.setEnabled(false);
                                } catch (Exception e) {
                                    LogHelper.e("PHWeather", "Error in menu refresh and update.", e);
                                }
                            } else {
                                // With nothing ticked, the loop below marks no item, so
                                // processMultipleUpdates starts no service.
                                UIHelper.showToast(context, context.getString(R.string.location_update_no_selection), 5000);
                            }

                        	for (int i = 0; i < locationItems.size(); i++) {
                        	    LogHelper.i("PHWeather", locationItems.get(i).address.getLocality() + ": " + checkedLocationPositions.get(i));
                        	    // Positions never touched are absent from the array and read as
                        	    // false.
                        	    if (checkedLocationPositions.get(i)) {
        	                        locationItems.get(i).isLoading = true;
                        	    }
                        	}
                            // Forces the rows to redraw so the adapter can show their loading
                            // state.
                            listViewLocations.invalidateViews();

                            // async process all
                            processMultipleUpdates();
                        } else {
                            UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
                        }
                    }
                });
        updateDialog.setButton2(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Cancel re-enables both items; the try guards against the menu not
                            // yet being created.
                            menuRefresh.setEnabled(true);
                            menuUpdate.setEnabled(true);
                        } catch (Exception e) {
                            LogHelper.e("PHWeather", "Error in menu refresh and update.", e);
                        }
                    }
                });
        updateDialog.show();
    }

    private void hideSoftKeyboard()
    {
        try{
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextLocation.getWindowToken(), 0);
        }catch(Exception e) {
            LogHelper.e("PHWeather", "Error in hiding soft keyboard", e);
        }
    }

    private void updateTabWidgetVisibility() {
        // GONE also gives up the tab bar's space to the content.
        int visibility = (showTabWidget) ? View.VISIBLE : View.GONE;
        tabs.setVisibility(visibility);
    }

    private void updateTabMenu() {
        if (showTabWidget) {
            menuTabHide.setVisible(true);
            menuTabShow.setVisible(false);
        } else {
            menuTabHide.setVisible(false);
            menuTabShow.setVisible(true);
        }
    }

    /**
     * Starts a search or detection in the background when online and no finder is running. A
     * second call while one runs is ignored, apart from the mode change.
     */
    private void findLocation(int mode)
    {
        // Set before the thread check, and read by a new LocationFinderThread to choose between
        // detecting and searching.
        locationMode = mode;

        if (!WebHelper.isOnline(context)) {
            UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
        } else if ((locationThread == null) || (!locationThread.isAlive())) {
            // The spinner is shown before the thread starts, and the handler dismisses it when the
            // result arrives.
            showDialog(DETECT_LOCATION);

            // use thread class when finding location
            locationThread = new LocationFinderThread();
            // The thread copies locationMode as it is built, so a later change does not affect
            // this run.
            locationThread.start();
        }
    }

    // LocationSource implementations
    public void activate(LocationSource.OnLocationChangedListener listener) {
    }

    public void deactivate() {
    }

    /**
     * Asks for location updates from GPS first, then from the network; the first fix then triggers
     * detection through onLocationChanged.
     */
    private void initLocation() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (mLocationManager != null) {
			boolean gpsIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkIsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			LogHelper.d("PHWeather", "gpsIsEnabled: " + gpsIsEnabled);
			LogHelper.d("PHWeather", "networkIsEnabled: " + networkIsEnabled);

			if (gpsIsEnabled) {
				mLocationProvider = LocationManager.GPS_PROVIDER;
				// Requests updates no more than every 5000 ms and only after 10 m of movement,
				// with this activity as listener.
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5000, 10, this);
			} else if (networkIsEnabled) {
				mLocationProvider = LocationManager.NETWORK_PROVIDER;
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 10, this);
			}else{
				// With both providers off, the best provider from an empty Criteria (enabled or
				// not) is recorded, but no updates are requested, so onLocationChanged is not
				// reached from here.
				mLocationProvider = mLocationManager.getBestProvider(new Criteria(), false);
			}

			LogHelper.d("PHWeather", "location provider: " + mLocationProvider);
		}
    }

	public void onLocationChanged(Location location) {
		if (mLocationManager != null) {
			// Stopping updates on the first fix means one detection per button press.
			mLocationManager.removeUpdates(this);
		}

		// The fix itself only triggers detection; autoDetectLocation receives the provider name,
		// not this Location.
		findLocation(DETECT_LOCATION);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    // handler
    final static Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// foundItems becomes the shown list, so the old list and adapter are dropped.
        	locationItems = foundItems;
        	adapter = new WeatherLocationAdapter(selfActivity, R.layout.weather_location_item, locationItems);
        	listViewLocations.setAdapter(adapter);

        	if ((progressDialog != null) && (progressDialog.isShowing())) {
        		progressDialog.dismiss();
        	}

        	// A null or empty result shows the Not found dialog.
        	if ((locationItems == null) || (locationItems.size() == 0)) {
        		selfActivity.showDialog(Constants.FAILURE_DIALOG);
            }

            switch (msg.what) {
        	case DETECT_LOCATION:
        		// Detection saves the detected location and opens its forecast; a search waits for
        		// the user to tap a result.
        		if (featuredLocation != null) {
                    saveLocation(featuredLocation, true);
        		}
                break;
            case SEARCH_LOCATION:
            	break;
            }
        }
    };

    // static methods
    private static void autoDetectLocation() {
    	// After detection the list holds at most the one detected location. A new list, as the
    	// shown list must not change off the UI thread.
    	foundItems = new ArrayList<WeatherLocation>();

    	// Runs on the finder thread with the provider chosen in initLocation; a null result leaves
    	// the list empty.
    	featuredLocation = LocationsHelper.autoDetectLocation(context, mLocationProvider);
    	if (featuredLocation != null) {
    	    featuredLocation.isFeatured = true;
    	    foundItems.add(featuredLocation);
    	}
    }

    /**
     * Runs on the finder thread and reads the search box text there.
     */
    private static void searchLocation() {
        // A new list, as the shown list must not change off the UI thread.
        foundItems = LocationsHelper.searchLocation(editTextLocation.getText().toString(), context);
    }

    /**
     * Saves a location and can show its forecast. A stored row with the same name, admin area and
     * country code takes the place of the passed object, so the saved and broadcast id is the
     * stored one. For example, a search result for a city already saved is swapped for the stored
     * record, which is then marked featured.
     */
    private static void saveLocation(WeatherLocation loc, boolean showForecast) {
        String key = loc.address.getLocality();
        String keyAdminArea = loc.address.getAdminArea();

        // A blank or null locality falls back to the feature name, so places without a locality
        // still get a key.
        if ((key == null) || key.trim().length() == 0) {
            key = loc.address.getFeatureName();
        }

        if (keyAdminArea == null) {
            // A null admin area becomes an empty string, so the where clause binds a value rather
            // than null.
            keyAdminArea = "";
        }

        String where = "name = ? AND admin_area = ? AND country_code = ?";
        String[] args = {key, keyAdminArea, loc.address.getCountryCode()};
        List<WeatherLocation> checkLocations = LocationsHelper.loadLocationsFromProvider(context, where, args, null);
        if ((checkLocations != null) && (checkLocations.size() > 0)) {
            loc = checkLocations.get(0);
            loc.isFeatured = true;
        }
        // When no stored row matches, the passed object is saved as it is, with the featured flag
        // the caller set.
        LocationsHelper.saveLocation(loc, context);

        if (showForecast) {
            showWeatherLocationForecast(loc);
        }
    }

    private void loadLocationsFromProvider() {
        // Clearing first empties the old list object, which the current adapter still holds,
        // before the new list replaces it.
        locationItems.clear();

        locationItems = LocationsHelper.loadLocationsFromProvider(context);
        adapter = new WeatherLocationAdapter(selfActivity, R.layout.weather_location_item, locationItems);
        listViewLocations.setAdapter(adapter);
    }

    /**
     * Removes the row only when the provider reports at least one deleted row. When the deleted
     * row was featured, the first remaining location becomes featured and the weather tab is
     * notified.
     */
    private void deleteLocation(WeatherLocation loc) {
        // Read before deleting, since the object is used again after removal.
        boolean wasFeatured = loc.isFeatured;
        if (LocationsHelper.deleteLocation(loc, context) > 0) {
        	locationItems.remove(loc);
        	adapter = new WeatherLocationAdapter(selfActivity, R.layout.weather_location_item, locationItems);
            listViewLocations.setAdapter(adapter);

            if (wasFeatured) {
            	// choose another one to be featured aside from this currently selected
            	featuredLocation = null;
            	if (locationItems.size() > 0) {
            	    featuredLocation = locationItems.get(0);
            	    featuredLocation.isFeatured = true;
            	    // Saved without showing the forecast, so deleting does not switch tabs.
            	    saveLocation(featuredLocation, false);
            	}

        		// This broadcast carries no location_id, unlike showWeatherLocationForecast.
        		Intent intent = new Intent(Constants.WEATHER_LOCATION_CHANGED);
            	context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Tells listeners the current location changed, then switches the parent tab host to the
     * weather tab; the parent must be a TabActivity for the cast.
     */
    private static void showWeatherLocationForecast(WeatherLocation loc) {
        // update current forecast via a custom broadcast intent
        Intent intent = new Intent(Constants.WEATHER_LOCATION_CHANGED);
        intent.putExtra("location_id", loc.id);
        context.sendBroadcast(intent);

        // go to the first tab
        ((TabActivity) parentActivity).getTabHost().setCurrentTab(Constants.TAB_WEATHER);
    }

    /**
     * Starts WeatherService for only the first item still marked loading. The receiver calls this
     * again after each result, so updates run one at a time. For example, with rows 0 and 2
     * checked, row 0 goes first and row 2 starts when row 0's result arrives.
     */
    private void processMultipleUpdates() {
        boolean doIterate = true;

		for (int i = 0; (i < locationItems.size() && doIterate); i++) {
			if (locationItems.get(i).isLoading) {
				doIterate = false;

		        Intent currentWeatherIntent = new Intent(this, WeatherService.class);
		        currentWeatherIntent.putExtra("operation", Constants.OPERATION_REFRESH_LOCATION_CURRENT_WEATHER);
		        currentWeatherIntent.putExtra("location_id", locationItems.get(i).id);
		        startService(currentWeatherIntent);
			}
		}
    }

    /**
     * Inner class so it can call processMultipleUpdates on the activity instance.
     */
    public class CurrentWeatherReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d("PHWeather", "LocationsActivity -> intent received: " + intent.toURI());

            // A missing extra reads as 0, and getLocationById is then asked for id 0.
            long locId = intent.getLongExtra("location_id", 0);
            WeatherLocation updatedLoc = LocationsHelper.getLocationById(locId, context);

    		if (updatedLoc != null) {
    			int processingCount = 0;
        		for (int i = 0; i < locationItems.size(); i++) {
        			try {
	        			if (locationItems.get(i).id == updatedLoc.id) {
	                        updatedLoc.isLoading = false;
	                        // The fresh record replaces the old one with loading cleared, so the
	                        // row shows the new weather.
	                        locationItems.set(i,  updatedLoc);
	        				adapter.notifyDataSetChanged();
	        			}

	        			// Counted after the replacement, so the updated row no longer counts as
	        			// loading.
	        			if (locationItems.get(i).isLoading) {
	        				processingCount++;
	        			}
				    } catch (Exception e) {
				        LogHelper.e("PHWeather", "Error updating location. index: " + i);
				    }
    			}

    			// When no row is loading, the batch is finished and the menu items are enabled
    			// again.
    			if (processingCount == 0) {
                    try {
                        menuRefresh.setEnabled(true);
                        menuUpdate.setEnabled(true);
                    } catch (Exception e) {
                        LogHelper.e("PHWeather", "Error in menu refresh and update.", e);
                    }
                } else {
                    processMultipleUpdates();
                }
    		}
        }

    }

    /**
     * Static, so it holds no activity reference; it works only through the static fields and
     * methods.
     */
    public static class LocationFinderThread extends Thread {
    	// Its own copy, as a later findLocation changes locationMode while this runs.
    	private final int mode = locationMode;

    	@Override
    	public void run() {
    	    switch (mode) {
    	    case DETECT_LOCATION:
    	        autoDetectLocation();
    	        break;
    	    case SEARCH_LOCATION:
    	        searchLocation();
    	        break;
    	    }

            // The handler's thread runs this post, so the list swap and view changes in
            // handleMessage do not happen on this worker thread.
            locationHandler.post(new Runnable() {
                public void run() {
                    // The message id is this thread's mode, which picks the branch in the handler.
                    locationHandler.sendEmptyMessage(mode);
                }
            });
    	}
    }
}
