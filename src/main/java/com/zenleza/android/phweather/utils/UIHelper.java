/*
 * Gathers UI chores for activities: centered toasts, orientation lookup, saving tab choices to
 * SharedPreferences, the about dialog, and saving a screenshot as a PNG, optionally offered to a
 * share chooser. The screenshot path depends on WebHelper: it initializes the image cache to learn
 * its disk directory, then writes and shares the file from there. The class keeps no state of its
 * own.
 */
package com.zenleza.android.phweather.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.imported.Screenshot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UIHelper {

	public static void showToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 80);
		toast.show();
	}
	
	/**
	 * Uses the configuration orientation and falls back to the given size only when that is
	 * undefined; for example 480 by 800 gives portrait, 800 by 480 gives landscape and equal sides
	 * give square.
	 */
	public static int getOrientation(Context context, int width, int height) {
		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_UNDEFINED) {
			if(width == height) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else if(width < height) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientation;
	}
	
	public static void saveTabPref(SharedPreferences settings, boolean show) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("show_tab", show);
		// commit writes synchronously before returning; the methods below store the main, news and
		// cyclone tab choices the same way under their own keys.
		editor.commit();	
	}
	
	public static void saveCurrentMainTabPref(SharedPreferences settings, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_main_tab", value);
		editor.commit();		
	}
	
	public static void saveCurrentNewsTabPref(SharedPreferences settings, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_news_tab", value);
		editor.commit();		
	}
	
	public static void saveCurrentCycloneTabPref(SharedPreferences settings, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_cyclone_tab", value);
		editor.commit();
	}
	
	public static void showAboutDialog(final Activity context) {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		
		View aboutDlgView = factory.inflate(R.layout.about_dialog, null);
		alertDialog.setView(aboutDlgView);
		
		TextView appVersion = (TextView)aboutDlgView.findViewById(R.id.tvAboutAppVersion);
		// getAppVersion can return null, which leaves the version text empty.
		appVersion.setText(getAppVersion(context));
		
		final AlertDialog aboutDialog = alertDialog.create();
		aboutDialog.setIcon(R.drawable.icon);
		aboutDialog.setTitle(context.getString(R.string.about_title) + " " + context.getString(R.string.app_name));
        aboutDialog.setCancelable(true);
        // The left button opens the site from resources in a browser; the right one has an empty
        // handler, so clicking it only closes the dialog.
        aboutDialog.setButton(context.getString(R.string.about_button_left), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebHelper.openBrowser(context.getString(R.string.about_website), context);
			}
        	
        });
        aboutDialog.setButton2(context.getString(R.string.about_button_right), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        aboutDialog.show();
	}
	
	public static String getAppVersion(Context context) {
		String appVersion = null;
		try {
			// Flag 0 asks for basic package info; a lookup failure is logged and null is returned.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception se) {
			LogHelper.e("PHWeather", "Error in getting version", se);
		}
		return appVersion;
	}
	
	/**
	 * Captures bmView, or the whole activity when bmView is null, and writes the bitmap as a PNG
	 * named snapshotName into the image disk cache directory. If share is set, it opens a chooser
	 * titled shareText with a file URI. Returns true on success; any exception is logged, shown as
	 * a share_error toast, and gives false.
	 */
	public static boolean takeScreenshot(final Activity context, View bmView, String snapshotName, boolean share, String shareText) {
		try {
			Screenshot screenshot = null;
			if(bmView != null) {
				screenshot = new Screenshot(bmView);
			} else {
				screenshot = new Screenshot(context);				
			}
			// Initializes the image cache with its disk cache enabled, so the directory can be
			// read from it.
			WebHelper.initializeImageCache(context);
			String tmpDir= WebHelper.getImageCache().getDiskCacheDirectory();
			FileOutputStream fos = null;
			File screenshotfile = new File(tmpDir, snapshotName);
			try {
				fos = new FileOutputStream(screenshotfile);
			} catch (Exception e) {
				LogHelper.e("PHWeather", "FileOutputStream error", e);
			}
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            Bitmap bmSc;
            try {
                bmSc = screenshot.snap();
                bmSc.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } finally {
                // The file is closed even when the snapshot or its compression throws.
                try {
             	   bos.flush();
             	   bos.close();
             	   fos.flush();
                    fos.close();
                } catch (IOException ioe) {
             	   LogHelper.e("PHWeather", "Error in cleaning up streams", ioe);
                }
            }
            if(share) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("image/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tmpDir + "/" + snapshotName));
                context.startActivity(Intent.createChooser(sharingIntent, shareText));
            }
            // Frees the bitmap's pixel memory once the file is written; the bitmap is not used
            // after this.
            bmSc.recycle();
			return true;
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error taking/sharing screenshot", e);
            Toast.makeText(context, context.getString(R.string.share_error), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Walks the tree depth first, collecting views whose tag equals the given string. A child
	 * group's matches are added before the group itself is checked. The scan of a group's children
	 * stops once the list here holds numberOfResults views.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag, int numberOfResults) {
	    ArrayList<View> views = new ArrayList<View>();
	    final int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        final View child = root.getChildAt(i);
	        if(views.size() >= numberOfResults) {
	            break;
	        }
	        if (child instanceof ViewGroup) {
	            views.addAll(getViewsByTag((ViewGroup) child, tag, numberOfResults));
	        }
	         
	        final Object tagObj = child.getTag();
	        LogHelper.i("PHWeather", "tag: " + tagObj);
	        if (tagObj != null && tagObj.equals(tag)) {
	            views.add(child);
	        }
	    }
	    return views;
	}

}
