/*
 * Builds Google Mobile Ads requests. The no-argument form delegates to the flagged form, which
 * registers the emulator as a test device.
 */
package com.zenleza.android.phweather.utils;

import com.google.android.gms.ads.AdRequest;

public class AdsHelper {
	
	public static AdRequest requestAds() {
		return requestAds(false);
	}
	
	public static AdRequest requestAds(boolean testing) {
		return new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	}

}
