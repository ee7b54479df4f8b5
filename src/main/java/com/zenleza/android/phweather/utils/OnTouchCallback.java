package com.zenleza.android.phweather.utils;

/**
 * Event callback for touching the image.
 * 
 */
public interface OnTouchCallback {
	/**
	 * Callback fired when image is touched.
	 */
	void onTouch();
}
