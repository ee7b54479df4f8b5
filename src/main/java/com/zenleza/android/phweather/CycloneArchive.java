/*
 * Lets the user browse an archive of western Pacific cyclones on two pages of a view flipper: a
 * list of years, then the cyclones of the chosen year. Picking a year rebuilds the breadcrumb,
 * flips to the list page and starts a background task that fetches that year's XML feed. When the
 * task finishes, the feed is stored in a static field and bound to the list. Picking a cyclone
 * builds track-data and mirror URLs from the feed format and the year, then opens the detail
 * activity with a bundle. The breadcrumb, the back key and the menu move between pages, and
 * currentViewIndex follows the flipper's displayed child. Most state is static, and both the tab
 * widget and the dialogs are reached through parent activities, so this activity must run nested
 * inside a tab host.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.adapters.BreadcrumbAdapter;
import com.zenleza.android.phweather.adapters.CycloneArchiveItemAdapter;
import com.zenleza.android.phweather.adapters.CycloneItemAdapter;
import com.zenleza.android.phweather.imported.HorizontalListView;
import com.zenleza.android.phweather.imported.SafeViewFlipper;
import com.zenleza.android.phweather.models.cyclone.CycloneEntry;
import com.zenleza.android.phweather.models.cyclone.CycloneFeed;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.AnimationHelper;
import com.zenleza.android.phweather.utils.JtwcCycloneArchiveFeedHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CycloneArchive extends Activity {
    /**
     * Holds the most recently created instance; adapters, toasts and the web cache setup use it as
     * their context.
     */
    private static Activity context;
    /**
     * Formats dates such as "Mar 05, 2012" for the bundle sent to the detail screen.
     */
    private final DateFormat fDate = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * True from the task's onPreExecute until its onPostExecute, so showArchive cannot start a
     * second load while one is running.
     */
    private boolean isLoading;
    /**
     * Year labels, newest first; because the list is static, onCreate fills it only while it is
     * empty.
     */
    private static List<String> archiveYearList = new ArrayList<String>();
    private static CycloneArchiveItemAdapter archiveYearListAdapter;
    private static CycloneItemAdapter archiveCycloneAdapter;
    private static List<String> breadcrumbList = new ArrayList<String>();
    private static BreadcrumbAdapter breadcrumbAdapter;
    private static HorizontalListView lvCycloneArchiveBreadcrumb;
    private static SafeViewFlipper flipperCycloneArchive;
    /**
     * Child indexes of the flipper, so they must match the order of children in the layout; a
     * breadcrumb position is also the index of the page it leads to.
     */
    private static final int VIEW_ARCHIVE_YEAR = 0;
    private static final int VIEW_ARCHIVE_LIST = 1;
    /**
     * Year of the feed that is loaded or loading; the background task reads it and item clicks use
     * it to build URLs.
     */
    private static String currentArchiveYear;
    /**
     * Page currently shown; flipCycloneArchiveView and updateRefreshMenu keep it in step with the
     * flipper.
     */
    private static int currentViewIndex = 0;

    private ProgressDialog progressDialog;
    private static ListView lvCycloneArchiveYear;
    private static ListView lvCycloneArchiveList;
    /**
     * False only after a refresh, and set back to true once a non-empty feed arrives.
     */
    private static boolean useCache = true;

    private AdView advCyclone;
    private static SharedPreferences preferences;
    private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
    private static boolean autoHideTabPref;
    /**
     * Last feed loaded; item clicks index its cycloneList by list position, so it must be the same
     * list the adapter shows.
     */
    private static CycloneFeed cycloneFeed;


    private static int screenOrientation;
    private static TabWidget tabs;
    private static boolean showTabWidget = true;
    private static MenuItem menuTabShow;
    private static MenuItem menuTabHide;
    private static MenuItem menuRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyclone_archive);


        context = this;
        Display display = getWindowManager().getDefaultDisplay();
        // Computed once at creation from the display size; onResume uses it to decide whether the
        // tab bar is auto-hidden.
        screenOrientation = UIHelper.getOrientation(context, display.getWidth(), display.getHeight());

        flipperCycloneArchive = (SafeViewFlipper) findViewById(R.id.flipperCycloneArchive);
        lvCycloneArchiveYear = (ListView) findViewById(R.id.lvCycloneArchiveYear);
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());
        int year = c.get(Calendar.YEAR);
        // Counts down from the current year; for example, with year 2014 and a start constant of
        // 2010 the list is 2014, 2013, 2012, 2011, 2010.
        if (archiveYearList.size() == 0) {
            for (int i = year; i >= Constants.CYCLONE_JTWC_ARCHIVE_YEAR_START; i--) {
                archiveYearList.add(String.valueOf(i));
            }
        }
        archiveYearListAdapter = new CycloneArchiveItemAdapter(context, R.layout.cyclone_archive_item, archiveYearList);
        lvCycloneArchiveYear.setAdapter(archiveYearListAdapter);
        lvCycloneArchiveYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps archiveYearList itself, so the clicked position indexes it
                // directly.
                CycloneArchive.this.showArchive(archiveYearList.get(position));
            }
        });
        lvCycloneArchiveList = (ListView) findViewById(R.id.lvCycloneArchiveList);
        lvCycloneArchiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The feed is null before any load finishes and after a failed load; clicks are
                // then ignored.
                if (cycloneFeed != null) {
                    CycloneEntry cyclone = cycloneFeed.cycloneList.get(position);
                    if (cyclone != null) {
                        String title = cyclone.title;
                        try {
                            // Max wind in mph is rounded to an int, mapped to a type code, then to
                            // a description. A blank name becomes the id plus "W", so id "05"
                            // gives "05W". On any exception the entry's own title is kept.
                            String code = JtwcCyclone.getType(Math.round(cyclone.maxWindMph));
                            String typeDesc = JtwcCyclone.getCycloneDescription(code);
                            String name = cyclone.internationalName;
                            // fall back to the cyclone code when there is no international name
                            if (name == null || name.trim().length() == 0) {
                                name = cyclone.id + "W";
                            }
                            title = typeDesc + " " + name;
                        } catch (Exception e) {
                            LogHelper.e("PHWeather", "Error in setting cyclone title. item index: " + position, e);
                        }
                        String cycloneDataUrl = "";
                        String cycloneMirrorDataUrl = "";
                        String cycloneDataFormat = "";
                        // A feed whose subtitle is "unisys" uses that format with the same primary
                        // and mirror path; every other feed uses the jtwc best-track file names.
                        if (cycloneFeed.subtitle != null && cycloneFeed.subtitle.equals("unisys")) {
                            cycloneDataUrl = "http://mirror.example/phweather/unisys/wp/" + currentArchiveYear + "/" + cyclone.id + ".dat";
                            cycloneMirrorDataUrl = "http://mirror.example/phweather/unisys/wp/" + currentArchiveYear + "/" + cyclone.id + ".dat";
                            cycloneDataFormat = "unisys";
                        } else {
                            String ext = ".txt";
                            // Years before 2011 use ".txt" and later years use ".dat"; for
                            // example, id "12" in 2010 gives bwp122010.txt, and in 2012 gives
                            // bwp122012.dat.
                            if (Integer.parseInt(currentArchiveYear) >= 2011) {
                                ext = ".dat";
                            }
                            cycloneDataUrl = "http://www.usno.navy.mil/NOOC/nmfc-ph/RSS/jtwc/best_tracks/" + currentArchiveYear + "/" + currentArchiveYear + "s-bwp/bwp" + cyclone.id + currentArchiveYear + ext;
                            cycloneMirrorDataUrl = "http://mirror.example/phweather/jwtc/best_tracks/" + currentArchiveYear + "/wp/bwp" + cyclone.id + currentArchiveYear + ext;
                            cycloneDataFormat = "jtwc";
                        }
                        LogHelper.i("PHWeather", "cycloneDataFormat: " + cycloneDataFormat);
                        LogHelper.i("PHWeather", "cycloneDataUrl: " + cycloneDataUrl);
                        LogHelper.i("PHWeather", "cycloneMirrorDataUrl: " + cycloneMirrorDataUrl);

                        Intent intent = new Intent(CycloneArchive.this, CycloneInfoActivity.class);

                        Bundle cycloneBundle = new Bundle();
                        cycloneBundle.putString("cyclone_title", title);
                        cycloneBundle.putString("cyclone_code", cyclone.id + "W");
                        cycloneBundle.putString("cyclone_international_name", cyclone.internationalName);
                        cycloneBundle.putString("cyclone_local_name", cyclone.localName);
                        // startDate is formatted with no null check, so every entry needs one; a
                        // missing endDate becomes an empty string.
                        cycloneBundle.putString("cyclone_start_date", fDate.format(cyclone.startDate));
                        cycloneBundle.putString("cyclone_end_date", cyclone.endDate == null ? "" : fDate.format(cyclone.endDate));
                        cycloneBundle.putString("cyclone_link_data", cycloneDataUrl);
                        cycloneBundle.putString("cyclone_link_data_mirror", cycloneMirrorDataUrl);
                        cycloneBundle.putString("cyclone_data_format", cycloneDataFormat);
                        cycloneBundle.putString("cyclone_year", currentArchiveYear);

                        // The detail activity gets everything in one nested bundle under
                        // "cyclone", plus a flag saying the data comes from the archive.
                        intent.putExtra("cyclone", cycloneBundle);
                        intent.putExtra("is_archive", true);

                        CycloneArchive.this.startActivity(intent);
                    }
                }

            }
        });
        lvCycloneArchiveBreadcrumb = (HorizontalListView) findViewById(R.id.lvCycloneArchiveBreadcrumb);
        breadcrumbAdapter = new BreadcrumbAdapter(context, R.layout.breadcrumb_item, breadcrumbList);
        lvCycloneArchiveBreadcrumb.setAdapter(breadcrumbAdapter);
        lvCycloneArchiveBreadcrumb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only crumbs before the current page navigate; tapping the current page's crumb
                // does nothing.
                if (position < currentViewIndex) {
                    flipCycloneArchiveView(position);
                }
            }
        });
        // The breadcrumb list is static, so each creation resets it to the single root crumb.
        breadcrumbList.clear();
        breadcrumbList.add(getString(R.string.cyclone_archive_breadcrumb_label));
        showBreadcrumb();


        // The tab widget lives in the grandparent activity's window; this call needs that
        // two-level nesting and fails without it.
        tabs = (TabWidget) (getParent().getParent()).findViewById(android.R.id.tabs);
        preferences = getSharedPreferences("PHWeatherSettings", 0);
        autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
        // Tracks only the auto-hide preference; a change takes effect at the next onResume. It is
        // kept in a field because SharedPreferences holds registered listeners only weakly.
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key != null) {
                    LogHelper.d("PHWeather", "CycloneArchive: onSharedPreferences changed " + key);
                    if (key.equals(getString(R.string.auto_hide_tab_key))) {
                        autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
                    }
                }
            }
        };
        // register listener
        preferences.registerOnSharedPreferenceChangeListener(settingsListener);
        WebHelper.initializeHttpResponseCache(context);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the tab bar is hidden only in landscape with auto-hide on; otherwise it
        // is shown again, which undoes a hide chosen from the menu.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && autoHideTabPref) {
            showTabWidget = false;
        } else {
            showTabWidget = true;
        }
        updateTabWidgetVisibility();
        // The menu items stay null until onCreateOptionsMenu has run.
        if (menuTabHide != null) {
            updateTabMenu();
        }
        // Also resyncs currentViewIndex from the flipper.
        updateRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        try {
            // Each cleanup step has its own try, so a failure in one still lets the next step and
            // super.onDestroy run.
            preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
        }
        try {
            if (advCyclone != null) {
                advCyclone.destroy();
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error destroying advCyclone", e);
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        // On the list page, back returns to the year page instead of leaving the activity.
        if (currentViewIndex > 0) {
            backView();
        } else {
            super.onBackPressed();
        }
    }

    private void backView() {
        if (currentViewIndex == VIEW_ARCHIVE_LIST) {
            flipCycloneArchiveView(VIEW_ARCHIVE_YEAR);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        AlertDialog.Builder alertBuilder;
        // Dialogs are built on the parent activity because this one runs embedded.
        final Activity reference = this.getParent();
        switch (id) {
            // Only the progress dialog is shown by this class. The success and failure dialogs
            // finish the activity when OK is pressed.
            case Constants.PROGRESS_DIALOG:
                // Shown by showArchive and dismissed by showArchiveList.
                progressDialog = new ProgressDialog(reference);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                result = progressDialog;
                break;
            case Constants.SUCCESS_DIALOG:
                alertBuilder = new AlertDialog.Builder(reference);
                alertBuilder.setCancelable(true);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        CycloneArchive.this.finish();
                    }
                });
                result = alertBuilder.create();
                break;
            case Constants.FAILURE_DIALOG:
                alertBuilder = new AlertDialog.Builder(reference);
                alertBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        CycloneArchive.this.finish();
                    }
                });
                alertBuilder.setTitle("Error");
                result = alertBuilder.create();
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sets the message each time one of the two alert dialogs is shown; the progress dialog is
        // left as built.
        String msg = "";
        AlertDialog ad;
        switch (id) {
            case Constants.SUCCESS_DIALOG:
                ad = (AlertDialog) dialog;
                msg = "Data has been loaded successfully.";
                ad.setMessage(msg);
                break;
            case Constants.FAILURE_DIALOG:
                ad = (AlertDialog) dialog;
                msg = "Error fetching data.";
                ad.setMessage(msg);
                break;
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general_menu, menu);

        // Depends on general_menu listing refresh, hide tab and show tab at positions 0, 1 and 2.
        menuRefresh = menu.getItem(0);
        menuTabHide = menu.getItem(1);
        menuTabShow = menu.getItem(2);
        updateTabMenu();
        updateRefreshMenu();

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Returns true for handled items; unknown ids return false so the system can handle them.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refreshArchive();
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
            case R.id.menu_share:
                String filename = "cyclonearchive.png";
                // Shares a screenshot saved under this file name, with a caption built from the
                // app name and the share label.
                UIHelper.takeScreenshot(this, null, filename, true, context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_archive));
                break;
            case R.id.menu_about:
                UIHelper.showAboutDialog(getParent());
                break;
            case R.id.menu_donate:
                break;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private void updateTabWidgetVisibility() {
        // GONE, unlike INVISIBLE, removes the tab bar from layout so the content takes its space.
        int visibilityFlag = showTabWidget ? View.VISIBLE : View.GONE;
        tabs.setVisibility(visibilityFlag);
    }

    /**
     * The menu items are non-null only after onCreateOptionsMenu, so onResume calls this only
     * once they are set.
     */
    private void updateTabMenu() {
        if (showTabWidget) {
            menuTabHide.setVisible(true);
            menuTabShow.setVisible(false);
        } else {
            menuTabHide.setVisible(false);
            menuTabShow.setVisible(true);
        }
    }

    private void updateRefreshMenu() {
        try {
            // Reads the displayed child so the index stays right even if the flipper changed
            // elsewhere. Refresh is shown only on the list page, the only page with a year to
            // reload.
            currentViewIndex = flipperCycloneArchive.getDisplayedChild();
            if (menuRefresh != null) {
                menuRefresh.setVisible(currentViewIndex == VIEW_ARCHIVE_LIST ? true : false);
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in updateRefreshMenu", e);
        }
    }


    private void refreshArchive() {
        // Bypasses the cache for this reload only; onPostExecute turns caching back on after a
        // non-empty result.
        useCache = false;
        loadArchive(true);
    }

    private void loadArchive(boolean checkInternet) {
        // check internet connection
        if (checkInternet && !WebHelper.isOnline(context)) {
            UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
        } else {
            if (currentArchiveYear != null) {
                showArchive(currentArchiveYear);
            }
        }
    }


    private void showArchive(String archiveYear) {
        // The breadcrumb is rebuilt as root plus year before the flip, because the flip keeps
        // newViewIndex + 1 crumbs, which here is both.
        breadcrumbList.clear();
        breadcrumbList.add(getString(R.string.cyclone_archive_breadcrumb_label));
        breadcrumbList.add(archiveYear);
        // A refresh is already on the list page, so it skips the flip animation.
        if (flipperCycloneArchive.getDisplayedChild() != VIEW_ARCHIVE_LIST) {
            flipCycloneArchiveView(VIEW_ARCHIVE_LIST);
        }
        // If a load is running, no task starts and currentArchiveYear keeps the year already in
        // flight.
        if (!isLoading) {
            currentArchiveYear = archiveYear;
            showDialog(Constants.PROGRESS_DIALOG);
            new LoadArchiveFeed().execute();
        }
    }

    private void showArchiveList(CycloneFeed _feed) {
        // A failed load yields null; an empty feed stands in so the list clears and the no-data
        // toast shows. cycloneFeed itself stays null, so clicks are ignored.
        if (_feed == null) {
            _feed = new CycloneFeed();
        }
        // plot list
        archiveCycloneAdapter = new CycloneItemAdapter(context, R.layout.cyclone_item, _feed.cycloneList);
        lvCycloneArchiveList.setAdapter(archiveCycloneAdapter);

        if (_feed.cycloneList.size() == 0) {
            UIHelper.showToast(context, "Sorry, no data available.", 6000);
        }

        // The dialog may never have been created or may already be closed, hence the check before
        // dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void flipCycloneArchiveView(int newViewIndex) {
        // Moving to a higher index slides in from the right; going back, or to the same index,
        // slides in from the left.
        if (currentViewIndex < newViewIndex) {
            flipperCycloneArchive.setInAnimation(AnimationHelper.inFromRightAnimation());
            flipperCycloneArchive.setOutAnimation(AnimationHelper.outToLeftAnimation());
        } else {
            flipperCycloneArchive.setInAnimation(AnimationHelper.inFromLeftAnimation());
            flipperCycloneArchive.setOutAnimation(AnimationHelper.outToRightAnimation());
        }
        currentViewIndex = newViewIndex;
        flipperCycloneArchive.setDisplayedChild(currentViewIndex);

        // reset breadcrumb
        int i = newViewIndex + 1;
        while (i < breadcrumbList.size()) {
            breadcrumbList.remove(i);
        }
        showBreadcrumb();

        // Resyncs currentViewIndex and the refresh item's visibility for the new page.
        updateRefreshMenu();


    }
    private void showBreadcrumb() {
        // Binds a fresh adapter over the same static list instead of notifying the old one.
        breadcrumbAdapter = new BreadcrumbAdapter(context, R.layout.breadcrumb_item, breadcrumbList);
        lvCycloneArchiveBreadcrumb.setAdapter(breadcrumbAdapter);
    }

    /**
     * Looks up the ad view lazily as the first child of a layout in the parent activity, and keeps
     * it for later calls. Each call requests a new ad; errors are only logged.
     */
    public void refreshAds() {
        try {
            if (advCyclone == null) {
                LinearLayout layoutCycloneAds = (LinearLayout) (this.getParent()).findViewById(R.id.layoutCycloneAds);
                if (layoutCycloneAds != null && layoutCycloneAds.getChildCount() > 0) {
                    advCyclone = (AdView) layoutCycloneAds.getChildAt(0);
                }
            }
            if (advCyclone != null) {
                advCyclone.loadAd(AdsHelper.requestAds());
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error loading advCyclone", e);
        }
    }



/*
     * ASYNCTASKS *
     ***************/

    private class LoadArchiveFeed extends AsyncTask<Void, Void, CycloneFeed> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so showArchive sees the flag
            // straight away.
            isLoading = true;
        }

        @Override
        protected CycloneFeed doInBackground(Void... params) {
            CycloneFeed _feed = null;
            try {
                // The yearly XML feed URL is built from currentArchiveYear, which is read on the
                // background thread.
                String xmlFile = "http://mirror.example/phweather/archive/jtwc_wp_" + currentArchiveYear + ".xml";

                // Any exception leaves the result null, which onPostExecute and showArchiveList
                // treat as no data.
                _feed = JtwcCycloneArchiveFeedHelper.getCycloneFeed(xmlFile, 0, useCache);
            } catch (Exception e) {
                LogHelper.e("PHWeather", "Error while processing cyclone archive feed.", e);
            }
            return _feed;
        }

        protected void onPostExecute(CycloneFeed _feed) {
            isLoading = false;
            // Only a non-empty feed turns caching back on; after a failed or empty refresh the
            // next load also bypasses the cache.
            if (_feed != null && _feed.cycloneList.size() > 0) {
                useCache = true;
            }
            // Stored even when null, so after a failed load clicks on the list do nothing.
            cycloneFeed = _feed;

            CycloneArchive.this.showArchiveList(_feed);
        }
    }

}
