/*
 * Stand-in for Google Mobile Ads' AdSize (play-services-ads is served by no package registry reachable
 * here): the banner size the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** A banner as wide as the screen. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
