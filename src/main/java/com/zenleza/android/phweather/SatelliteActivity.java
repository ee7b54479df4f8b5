/*
 * Plays a looping animation of satellite frames inside a tab. A background thread fetches a photo
 * album feed built from the user's preferences. It then downloads every satelliteInterval-th
 * photo, or a thumbnail large enough for the screen, into a static list, and reports each stage to
 * a main-thread Handler by message code. The handler shows frames as they arrive and starts
 * playback after the last one; playback is a self-reposting Runnable that steps currentIndex and
 * moves the seek bar. Almost all state is static, so frames, feed and play position outlive one
 * activity instance, and applyPreferences must run before getSatelliteUrl reads count, interval
 * and size.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.ZoomControls;

import com.github.droidfu.http.CachedHttpResponse;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenleza.android.phweather.imported.ZoomableImageView;
import com.zenleza.android.phweather.models.google.picasa.AlbumFeed;
import com.zenleza.android.phweather.models.google.picasa.MediaThumbnail;
import com.zenleza.android.phweather.utils.AdsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.OnTouchCallback;
import com.zenleza.android.phweather.utils.PicasaHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class SatelliteActivity extends Activity {
  /**
   * Default step between used photos; 1 takes every photo in the feed as a frame.
   */
  private static final int SATELLITE_INTERVAL_NORMAL = 1;
  private static String satelliteSource;
  private static int satelliteCount;
  private static int satelliteInterval;
  private static String satelliteImageSize;
  private static AlbumFeed satelliteFeed;
  /**
   * Decoded frames in display order, filled by SatelliteThread and read on the UI thread; a
   * frame's position here equals its seek bar progress.
   */
  private static List<BitmapDrawable> images = new ArrayList<BitmapDrawable>();
  /**
   * Counts photos in the parsed feed, not frames; dividing by satelliteInterval gives how many
   * frames the loop can yield.
   */
  private static int imagesCount = 0;
  /**
   * Frame on screen, shared by the play runnable, the seek bar, the buttons and the download
   * thread; -1 before anything is shown.
   */
  private static int currentIndex = -1;
  private static boolean isPlaying = false;
  /**
   * Stays true until the handler sees the last frame; while it is true autoHideControls neither
   * schedules nor clears a hide.
   */
  private static boolean isLoading = true;
  private static boolean isActivityFG = true;
  /**
   * Set by touches and by play or pause; autoHideControls reads it to choose between showing and
   * hiding, then clears it once loading is done.
   */
  private static boolean isActiveControls = true;
  private static boolean useThumb = true;
  /**
   * Thumbnail position picked from the first photo and reused for the rest; nothing here sets it
   * back to -1, so a choice made once also holds for later fetches.
   */
  private static int thumbIndex = -1;
  private static LinearLayout animationControls;
  private static ZoomControls zoomSatellite;
  private static ImageButton btnPlay;
  private static ImageButton btnPause;
  private static SeekBar seekBar;
  private static Context context;
  private static int screenWidth;
  private static int screenHeight;
  private static int screenMax;
  private static int screenOrientation;
  private static SharedPreferences preferences;
  private static TabWidget tabs;
  private static MenuItem menuTabHide;
  private static MenuItem menuTabShow;
  private static boolean autoHideTabPref;
  private static boolean showTabWidget = true;
  /**
   * Set when the user pauses through a button or the seek bar, so onResume does not restart
   * playback on its own.
   */
  private static boolean pauseFromUser = false;
  /**
   * Evaluated at class load, when count and interval are still 0, so it holds 0 until
   * getSatelliteUrl recomputes it.
   */
  private static int satelliteLimit = satelliteCount * satelliteInterval;
  /**
   * False makes the next feed request go to the network; SatelliteThread sets it back to true
   * after a successful fetch.
   */
  private static boolean satelliteFeedUseCache = true;
  private static String sourceUrl;
  /**
   * Time of the last network fetch of the feed; starting at class load means onResume waits a full
   * SATELLITE_MAX_MILLIS before its first timed refresh.
   */
  private static long satelliteLastUpdate = System.currentTimeMillis();
  private static LinearLayout layoutSatelliteAds;
  private static Thread satelliteThread;
  private AdView advSatellite;

  /**
   * Period of one playback tick in milliseconds; the last frame of the loop is held for twice
   * this.
   */
  private static final int delayMillis = 500;
  private static SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
  NotificationManager notificationManager;

  /**
   * Message codes posted by SatelliteThread and by this class to the handler below, each handled
   * on the handler's thread.
   */
  private static final int DATA_REFRESH = 1;
  private static final int DATA_LOADED = 2;
  private static final int DATA_PARSED = 3;
  private static final int IMAGE_REFRESH = 4;
  private static final int IMAGE_LOADED = 5;
  private static final int REQUEST_ERROR = 6;
  private static final int DATA_ERROR = 7;
  private static final int AUTO_HIDE_CONTROLS = 8;
  private static final int NO_INTERNET = 9;

  /**
   * The no-argument Handler binds to the Looper of the thread that first loads this class; it
   * reaches views only through the static fields.
   */
  static final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DATA_REFRESH:
          showToast(context.getString(R.string.refreshing));
          LogHelper.i("PHWeather", "Downloading satellite data: " + sourceUrl);
          break;
        case DATA_LOADED:
          LogHelper.i("PHWeather", "Parsing satellite data");
          break;
        case DATA_PARSED:
          LogHelper.i("PHWeather", "Satellite data parsing completed");
          break;
        case IMAGE_REFRESH:
          // Position of the frame about to be downloaded, used only in the log line.
          int index = msg.getData().getInt("index", 0);
          LogHelper.i("PHWeather", "Downloading satellite image # " + (index + 1));
          break;
        case IMAGE_LOADED:
          currentIndex = msg.getData().getInt("index", 0);
          int loadedIndex = currentIndex;
          // Example: 48 photos at interval 2 gives 24 frames; with satelliteCount 30 the loop ends
          // after frame 23, below the count.
          int imagesDownloaded = imagesCount / satelliteInterval;
          LogHelper.i("PHWeather", "Satellite image # " + (currentIndex + 1) + " has been loaded");
          loadImage(currentIndex, true);
          // finished when all requested images are in, or when the feed had fewer images than requested
          if (msg.getData().getBoolean("isAllCompleted", false) || loadedIndex == imagesDownloaded - 1 && imagesDownloaded < satelliteCount) {
            // With 0 here the first tick of satelliteRunnable advances to frame 1, since the
            // runnable increments before it shows.
            currentIndex = 0;
            isLoading = false;
            progressBar.setVisibility(View.GONE);
            play();
            LogHelper.i("PHWeather", "All satellite images have been loaded");
            isActiveControls = true;
            // With isLoading now false and isActiveControls true, this keeps the controls shown
            // and schedules a hide ten seconds later.
            handler.sendEmptyMessage(AUTO_HIDE_CONTROLS);
            if (loadedIndex == imagesDownloaded - 1 && imagesDownloaded < satelliteCount) {
              // Example: 24 frames against a count of 30 sets the maximum to 23; satelliteRunnable
              // still counts to 29, but loadImage skips indices past images.size().
              seekBar.setMax(imagesDownloaded - 1);
            }
          }
          break;
        // Both failures keep whatever frames are already held and only drop the progress bar and
        // tell the user.
        case DATA_ERROR:
        case REQUEST_ERROR:
          showToast(context.getString(R.string.cant_load_latest_data));
          progressBar.setVisibility(View.INVISIBLE);
          LogHelper.i("PHWeather", "Satellite server request error");
          break;
        case AUTO_HIDE_CONTROLS:
          autoHideControls();
          break;
        case NO_INTERNET:
          showToast(context.getString(R.string.no_internet_connection));
          progressBar.setVisibility(View.GONE);
          // Offline, frames from an earlier fetch are replayed from the start.
          if (images != null && images.size() > 0) {
            currentIndex = 0;
            play();
          }
          LogHelper.i("PHWeather", "No internet connection detected");
          break;
      }
    }
  };

  private static ProgressBar progressBar;
  private static ZoomableImageView imgTouchSatellite;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.tab_satellite);
    // Stored statically because the static handler and thread use it after this instance may be
    // gone.
    context = this.getApplicationContext();

    imgTouchSatellite = (ZoomableImageView) findViewById(R.id.imgTouchSatellite);
    zoomSatellite = (ZoomControls) findViewById(R.id.zoomSatellite);
    imgTouchSatellite.setZoomControls(zoomSatellite);
    // A touch on the image brings the controls back and restarts their hide timer.
    imgTouchSatellite.setOnTouchCallback(new TouchImageCallback());
    animationControls = (LinearLayout) findViewById(R.id.animationControls);

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    progressBar.setVisibility(View.GONE);
    btnPlay = (ImageButton) findViewById(R.id.btnPlay);
    btnPause = (ImageButton) findViewById(R.id.btnPause);
    seekBar = (SeekBar) findViewById(R.id.seekBar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // loadImage also calls setProgress, which fires this callback with fromUser false;
        // skipping that case keeps playback ticks from pausing the loop.
        if (fromUser) {
          pauseFromUser = true;
          pauseImage(null);
          currentIndex = progress;
          // False because the bar already sits at this progress.
          loadImage(progress, false);
        }
      }
    });
    // Expects this activity to run inside a tab host; the tab bar belongs to the parent's layout.
    tabs = (TabWidget) getParent().findViewById(android.R.id.tabs);

    isActivityFG = true;

    Display display = getWindowManager().getDefaultDisplay();
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();
    // The longer side, used to choose both the feed's imgmax and the thumbnail, so one frame
    // covers the screen in either orientation.
    screenMax = Math.max(screenWidth, screenHeight);

    screenOrientation = UIHelper.getOrientation(context, screenWidth, screenHeight);
    LogHelper.d("PHWeather", "screenOrientation=" + screenOrientation);

    preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);

    // Must follow the seekBar lookup, because applyPreferences sets the bar's maximum.
    applyPreferences();
    autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
    // After a rotation a new instance finds the static frames still held and plays them without
    // downloading.
    if (satelliteFeed != null && images.size() >= satelliteCount) {
      autoHideControls();
      play();
    } else {
      if (WebHelper.isOnline(context)) {
        satelliteFeedUseCache = false;
      } else {
        satelliteFeedUseCache = true;
        handler.sendEmptyMessage(NO_INTERNET); // execute on UI thread
      }
      // Does nothing if an earlier download thread is still running.
      getSatelliteImages();
    }

    settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key != null) {
          LogHelper.d("PHWeather", "SatelliteActivity: onSharedPreferences changed " + key);
          boolean refreshSatelliteImages = false;
          // These four keys change the feed URL or which photos become frames, so they trigger a
          // new fetch; the tab key only updates its flag.
          if (key.equals(getString(R.string.satellite_source_key))) {
            refreshSatelliteImages = true;
          } else if (key.equals(getString(R.string.satellite_count_key))) {
            refreshSatelliteImages = true;
          } else if (key.equals(getString(R.string.satellite_interval_key))) {
            refreshSatelliteImages = true;
          } else if (key.equals(getString(R.string.satellite_image_size_key))) {
            refreshSatelliteImages = true;
          } else if (key.equals(getString(R.string.auto_hide_tab_key))) {
            autoHideTabPref = preferences.getBoolean(getString(R.string.auto_hide_tab_key), false);
          }
          if (refreshSatelliteImages) {
            // A setting changed while offline is not fetched here; it takes effect on the next
            // refresh.
            if (WebHelper.isOnline(context)) {
              satelliteFeedUseCache = false;
              getSatelliteImages();
            }
          }
        }
      }
    };
    preferences.registerOnSharedPreferenceChangeListener(settingsListener);

    layoutSatelliteAds = (LinearLayout) findViewById(R.id.layoutSatelliteAds);

    // Landscape drops the header to give the image more height; a missing header is only logged.
    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      try {
        LinearLayout layoutSatelliteHeader = (LinearLayout) findViewById(R.id.layoutSatelliteHeader);
        layoutSatelliteHeader.setVisibility(View.GONE);
      }
      catch (Exception e) {
        LogHelper.e("PHWeather", "Error hiding header title", e);
      }
    }
    // isLoading is static, so an activity recreated mid-download shows the progress bar again.
    if (isLoading) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActivityFG = true;
    // Resumes the loop unless loading is still under way or the user paused it.
    if (!isLoading && !pauseFromUser) {
      play();
    }
    // Forces a network fetch once SATELLITE_MAX_MILLIS has passed since the last one, only when a
    // connection exists.
    if (System.currentTimeMillis() - satelliteLastUpdate >= Constants.SATELLITE_MAX_MILLIS && WebHelper.isOnline(context)) { // at least an hour
      satelliteFeedUseCache = false;
      getSatelliteImages();
    }
    // The banner is loaded only in portrait; onPause always removes it.
    if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
      loadSatelliteAds();
    }
    // Tabs hide only in landscape with the auto-hide setting on; every other case shows them
    // again.
    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && autoHideTabPref) {
      showTabWidget = false;
    } else {
      showTabWidget = true;
    }
    updateTabWidgetVisibility();
    // A menu already created follows the reset.
    if (menuTabHide != null) {
      updateTabMenu();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A tick already posted still runs once, shows its frame and, finding isPlaying false, does
    // not repost.
    pause();
    // showToast checks this flag, so no toasts appear while the activity is in the background.
    isActivityFG = false;
    destroySatelliteAds();
  }

  @Override
  protected void onDestroy() {
    try {
      // A failure to unregister is logged so that the ad cleanup and super call below still run.
      preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
    }
    catch (Exception e) {
      LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
    }
    destroySatelliteAds();
    super.onDestroy();
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return satelliteThread;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.general_menu, menu);
    // Relies on the order of items in general_menu: positions 1 and 2 must be the hide and show
    // tab items.
    menuTabHide = menu.getItem(1);
    menuTabShow = menu.getItem(2);
    updateTabMenu();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    boolean returnValue = true;
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        // A manual refresh always bypasses the cached feed.
        satelliteFeedUseCache = false;
        getSatelliteImages();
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
        UIHelper.takeScreenshot(this, null, "satellite.png", true, context.getString(R.string.app_name) + " - " + context.getString(R.string.share_satellite));
        break;
      case R.id.menu_about:
        UIHelper.showAboutDialog(this);
        break;
      case R.id.menu_donate:
        break;
      case R.id.menu_settings:
        Intent newSettingsActivity = new Intent(this, SettingsActivity.class);
        startActivity(newSettingsActivity);
        break;
      default:
        // Unknown items return false so the system can handle them.
        returnValue = false;
    }
    return returnValue;
  }

  private void loadSatelliteAds() {
    try {
      advSatellite = new AdView(this);
      advSatellite.setAdSize(AdSize.SMART_BANNER);
      advSatellite.setAdUnitId(getString(R.string.ads_unit_id));
      // A new AdView is made on each resume; it is added only when the container is empty, which
      // destroySatelliteAds ensures on pause.
      if (layoutSatelliteAds.getChildCount() == 0) {
        layoutSatelliteAds.addView(advSatellite);
      }
      advSatellite.loadAd(AdsHelper.requestAds());
    }
    catch (Exception e) {
      LogHelper.e("PHWeather", "Error loading advSatellite", e);
    }
  }

  private void destroySatelliteAds() {
    try {
      // The view is detached before it is destroyed; any failure is logged and does not reach the
      // lifecycle callback.
      if (layoutSatelliteAds.getChildCount() > 0) {
        layoutSatelliteAds.removeView(advSatellite);
      }
      if (advSatellite != null) {
        advSatellite.destroy();
      }
    }
    catch (Exception e) {
      LogHelper.e("PHWeather", "Error destroying advSatellite", e);
    }
  }

  private void getSatelliteImages() {
    // Only one download runs at a time; a call while the thread is alive is dropped without
    // re-reading preferences.
    if (satelliteThread == null || !satelliteThread.isAlive()) {
      // Re-reads preferences so the thread and the URL use the current count, interval, source and
      // size.
      applyPreferences();
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(0);
      animationControls.setVisibility(View.VISIBLE);
      // Both caches are set up on the UI thread before the thread issues its first request.
      WebHelper.initializeHttpResponseCache(context);
      WebHelper.initializeImageCache(context);
      // Stops the loop while the frame list is about to be replaced.
      pause();
      satelliteThread = new SatelliteThread();
      satelliteThread.start();
    }
  }

  public static class SatelliteThread extends Thread {
    @Override
    public void run() {
      // Offline the thread still goes on, since the request may be answered from the cache.
      if (!WebHelper.isOnline(context)) {
        SatelliteActivity.handler.post(new Runnable() {
          @Override
          public void run() {
            handler.sendEmptyMessage(NO_INTERNET); // execute on UI thread
          }
        });
      }
      handler.sendEmptyMessage(DATA_REFRESH);
      // getSatelliteUrl also recomputes satelliteLimit, which getAlbum uses below to bound the
      // parse.
      sourceUrl = getSatelliteUrl(satelliteSource);
      CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(sourceUrl, satelliteFeedUseCache);
      // Only status 200 replaces the feed; otherwise the previous feed, if any, stays and its
      // frames are loaded again below.
      if (responseData.getStatusCode() == 200) {
        handler.sendEmptyMessage(DATA_LOADED);
        satelliteFeed = PicasaHelper.getAlbum(new ByteArrayInputStream(responseData.getResponseBody()), satelliteLimit);
        handler.sendEmptyMessage(DATA_PARSED);
        // Only a network fetch moves the timestamp, so cache reads do not postpone the timed
        // refresh.
        if (!satelliteFeedUseCache) {
          satelliteLastUpdate = System.currentTimeMillis();
        }
        satelliteFeedUseCache = true;
      } else {
        handler.sendEmptyMessage(REQUEST_ERROR);
      }

      if (satelliteFeed != null) {
        int j = 0;
        // Keeps autoHideControls from scheduling a hide while frames are still arriving.
        isLoading = true;
        // Each fetch tries thumbnails again, even if the last one fell back to full size.
        useThumb = true;
        // The old frames leave images at once and are recycled on the UI thread after the view
        // has let go of the one it shows, so no draw uses a recycled bitmap.
        final List<BitmapDrawable> oldImages = new ArrayList<BitmapDrawable>(images);
        images.clear();
        handler.post(new Runnable() {
          @Override
          public void run() {
            imgTouchSatellite.setBitmap(null);
            try {
              // A null entry, left by a failed download, throws here. The exception stops recycling.
              for (int i = 0; i < oldImages.size(); i++) {
                oldImages.get(i).getBitmap().recycle();
                oldImages.set(i, null);
              }
            } catch (Exception e) {
              Log.e("PHWeather", "Error recycling satellite bitmap images", e);
            }
          }
        });
        imagesCount = satelliteFeed.photos.size();
        // Example: interval 2 over 48 photos takes i = 1, 3, ..., 47, which is 24 frames, the
        // second photo of each pair.
        for (int i = satelliteInterval - 1; i < imagesCount; i += satelliteInterval) {
          try {
            BitmapDrawable image = null;
            currentIndex = j;
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("index", j);
            msg.setData(data);
            msg.what = IMAGE_REFRESH;
            handler.sendMessage(msg);
            String imageUrl = satelliteFeed.photos.get(i).mediaGroup.content.url;
            if (useThumb) {
              List<MediaThumbnail> thumbnails = satelliteFeed.photos.get(i).mediaGroup.thumbnails;
              int thumbCount = thumbnails == null ? 0 : thumbnails.size();
              // The first thumbnail in list order with both sides at least screenMax wins; with
              // screenMax 800 and sizes 400x400 then 1024x1024, k becomes 1.
              if (thumbIndex < 0) {
                for (int k = 0; k < thumbCount; k++) {
                  MediaThumbnail thumb = satelliteFeed.photos.get(i).mediaGroup.thumbnails.get(k);
                  LogHelper.d("PHWeather",
                      "thumb(" + k + "): " + thumb.width + " x " + thumb.height);
                  if (thumb.width >= screenMax && thumb.height >= screenMax) {
                    thumbIndex = k;
                    imageUrl = thumb.url;
                    break;
                  }
                }
              } else if (thumbIndex < thumbCount) { // thumb index already determined, no need to loop through them all
                // A photo without a thumbnail at thumbIndex keeps its full-size URL.
                MediaThumbnail thumb = satelliteFeed.photos.get(i).mediaGroup.thumbnails.get(thumbIndex);
                imageUrl = thumb.url;
              }

              // With no thumbnail large enough, the rest of this fetch uses full-size URLs.
              if (thumbIndex < 0) { // no thumbnail found
                useThumb = false;
              }
            }
            // For this source on a small screen, "/s720" is placed before the last path segment,
            // so ".../a/b.jpg" becomes ".../a/s720/b.jpg"; a null result falls back to the plain
            // URL.
            if (!useThumb && satelliteSource.equals("pagasa") && (screenWidth <= 720 || screenHeight <= 720)) {
              int lastIndexOfSlash = imageUrl.lastIndexOf('/');
              image = WebHelper.downloadImage(imageUrl.substring(0, lastIndexOfSlash) + "/s720" + imageUrl.substring(lastIndexOfSlash));
            }
            if (image == null) {
              image = WebHelper.downloadImage(imageUrl);
            }
            images.add(image);
            msg = handler.obtainMessage();
            Bundle completeData = new Bundle();
            completeData.putInt("index", j);
            // Marks completion when this frame's position reaches satelliteCount - 1.
            completeData.putBoolean("isAllCompleted", j == satelliteCount - 1);
            msg.setData(completeData);
            msg.what = IMAGE_LOADED;
            handler.sendMessage(msg);
            // j advances only after a frame is stored, so a photo that throws is skipped and
            // positions in images stay contiguous.
            j++;
          } catch (Exception e) {
            LogHelper.e("PHWeather", "image load error", e);
          }
        }

        // Posts one tick after the loop; it keeps repeating only if IMAGE_LOADED has already
        // called play and set isPlaying.
        handler.removeCallbacks(satelliteRunnable);
        handler.postDelayed(satelliteRunnable, delayMillis);
      } else {
        // With no feed at all, no playback tick is left pending and the error message is sent.
        handler.removeCallbacks(satelliteRunnable);
        handler.sendEmptyMessage(DATA_ERROR);
      }
    }
  }

  private void applyPreferences() {
    // Defaults are set first and then replaced by the stored values.
    satelliteSource = Constants.DEFAULT_SATELLITE_SOURCE;
    satelliteCount = Constants.DEFAULT_SATELLITE_COUNT;
    satelliteInterval = SATELLITE_INTERVAL_NORMAL;
    satelliteImageSize = Constants.DEFAULT_SATELLITE_IMAGE_SIZE;
    if (preferences == null) {
      preferences = getSharedPreferences("PHWeatherSettings", MODE_PRIVATE);
    }
    if (preferences != null) {
      satelliteSource = preferences.getString(getString(R.string.satellite_source_key), Constants.DEFAULT_SATELLITE_SOURCE);
      satelliteCount = preferences.getInt(getString(R.string.satellite_count_key), Constants.DEFAULT_SATELLITE_COUNT);
      satelliteInterval = preferences.getInt(getString(R.string.satellite_interval_key), SATELLITE_INTERVAL_NORMAL);
      satelliteImageSize = preferences.getString(getString(R.string.satellite_image_size_key), Constants.DEFAULT_SATELLITE_IMAGE_SIZE);
    }

    // The bar spans 0 to satelliteCount - 1, one step per frame.
    seekBar.setMax(satelliteCount - 1);
  }

  public static String getSatelliteUrl(String source) {
    // Example: count 24 at interval 2 asks for 48 photos starting at MAX_SATELLITE_IMAGES - 47,
    // the last 48 positions under the 1-based start-index.
    satelliteLimit = satelliteCount * satelliteInterval;
    int startIndex = Constants.MAX_SATELLITE_IMAGES - satelliteLimit + 1;
    String imgMax = "";
    // "original" asks for 1600; "optimized" takes the first listed size at least screenMax, so
    // 1000 gives 1024, 1280 gives 1280 and 2000 gives 1600; any other value adds no imgmax.
    if (satelliteImageSize.equals("original")) {
      imgMax = "&imgmax=1600";
    } else if (satelliteImageSize.equals("optimized")) {
      int[] validMax = {320, 400, 512, 576, 640, 720, 800, 912, 1024, 1152, 1280, 1440, 1600};
      for (int i = 0; i < validMax.length; i++) {
        if (validMax[i] >= screenMax || i == validMax.length - 1) {
          imgMax = "&imgmax=" + validMax[i];
          break;
        }
      }
    }
    // The source string is matched exactly; "noaa_avn" and "noaa" share one album and any
    // unmatched value falls to the last one.
    return source.equals("pagasa") ?
        "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/5870644786042699041?alt=atom&kind=photo&authkey=YOUR_PAGASA_AUTHKEY&hl=en_US&max-results=" + satelliteLimit + "&start-index=" + startIndex + imgMax
        : source.equals("kochi") ?
        "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/5642197079847788129?alt=atom&kind=photo&authkey=YOUR_KOCHI_AUTHKEY&hl=en_US&max-results=" + satelliteLimit + "&start-index=" + startIndex + imgMax
        : source.equals("wisc") ?
        "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/5695165581748193153?alt=atom&kind=photo&authkey=YOUR_WISC_AUTHKEY&hl=en_US&max-results=" + satelliteLimit + "&start-index=" + startIndex + imgMax
        : source.equals("noaa_avn") || source.equals("noaa") ?
        "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/5695563430782785297?alt=atom&kind=photo&authkey=YOUR_NOAA_AUTHKEY&hl=en_US&max-results=" + satelliteLimit + "&start-index=" + startIndex + imgMax
        : "https://picasaweb.google.com/data/feed/base/user/100000000000000000001/albumid/5708975053524709569?alt=atom&kind=photo&authkey=YOUR_RAINBOW_AUTHKEY&hl=en_US&max-results=" + satelliteLimit + "&start-index=" + startIndex + imgMax;
  }

  public void playImage(View v) {
    play();
  }

  private static void play() {
    pauseFromUser = false;
    btnPlay.setVisibility(View.GONE);
    btnPause.setVisibility(View.VISIBLE);
    isPlaying = true;
    isActiveControls = true;
    // Removing first leaves a single chain of ticks even if play is called repeatedly.
    handler.removeCallbacks(satelliteRunnable);
    handler.postDelayed(satelliteRunnable, delayMillis);
  }

  public void pauseImage(View v) {
    pauseFromUser = true;
    pause();
  }

  private static void pause() {
    btnPlay.setVisibility(View.VISIBLE);
    btnPause.setVisibility(View.GONE);
    isPlaying = false;
    // Marking the controls active makes the next autoHideControls call show them and restart the
    // hide timer.
    isActiveControls = true;
  }

  public static Runnable satelliteRunnable = new Runnable() {
    @Override
    public void run() {
      int delay = delayMillis;
      // Example with satelliteCount 24: index 22 moves to 23 and waits 1000 ms; from 23 it wraps
      // to 0 at the normal delay.
      if (currentIndex < satelliteCount - 1) {
        currentIndex++;
        if (currentIndex == satelliteCount - 1) {
          delay = delayMillis * 2;
        }
      } else {
        currentIndex = 0;
      }
      loadImage(currentIndex, true);
      // When paused the tick still shows its frame but does not repost.
      if (isPlaying) {
        LogHelper.d("PHWeather", "Satellite index: " + currentIndex);
        handler.postDelayed(this, delay);
      }
    }
  };

  public void previousImage(View v) {
    pauseFromUser = true;
    // Stops at the first frame instead of wrapping.
    if (currentIndex > 0) {
      currentIndex--;
    }
    pauseImage(null);
    loadImage(currentIndex, true);
  }

  public void nextImage(View v) {
    pauseFromUser = true;
    // Bounded by frames actually held, which can be fewer than satelliteCount.
    if (currentIndex < images.size() - 1) {
      currentIndex++;
    }
    pauseImage(null);
    loadImage(currentIndex, true);
  }

  private static void loadImage(int index, boolean loadSeekBar) {
    try {
      // Out-of-range indices are ignored; a null frame left by a failed download throws and is
      // only logged.
      if (index >= 0 && index < images.size()) {
        imgTouchSatellite.setBitmap(images.get(index).getBitmap());
        if (loadSeekBar) {
          seekBar.setProgress(index);
        }
      }
    } catch (Exception e) {
      LogHelper.e("PHWeather", "Error in loadImage", e);
    }
  }

  private static void showToast(String txtToast) {
    if (isActivityFG) {
      UIHelper.showToast(context, txtToast);
    }
  }

  private class TouchImageCallback implements OnTouchCallback {
    @Override
    public void onTouch() {
      isActiveControls = true;
      autoHideControls();
    }
  }

  /**
   * Works in two phases: a call with isActiveControls true shows the controls, queues a hide in
   * ten seconds and clears the flag, so that queued call finds it false and hides them.
   */
  private static void autoHideControls() {
    if (isActiveControls) {
      if (animationControls.getVisibility() != View.VISIBLE) {
        animationControls.setVisibility(View.VISIBLE);
      }
      if (zoomSatellite.getVisibility() != View.VISIBLE) {
        zoomSatellite.setVisibility(View.VISIBLE);
      }
    } else {
      animationControls.setVisibility(View.GONE);
      zoomSatellite.setVisibility(View.GONE);
    }
    if (!isLoading) {
      // Clearing pending messages keeps at most one hide queued, so each touch restarts the
      // ten-second wait.
      handler.removeMessages(AUTO_HIDE_CONTROLS);
      if (isActiveControls) {
        Message msg = handler.obtainMessage(AUTO_HIDE_CONTROLS);
        handler.sendMessageDelayed(msg, 10000);
      }
      isActiveControls = false;
    }
  }

  private void updateTabWidgetVisibility() {
    int tabWidgetVisibility = View.VISIBLE;
    if (!showTabWidget) {
      tabWidgetVisibility = View.GONE;
    }
    tabs.setVisibility(tabWidgetVisibility);
  }

  /**
   * Needs menuTabHide and menuTabShow set by onCreateOptionsMenu, which is why onResume checks for
   * null first.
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

}
