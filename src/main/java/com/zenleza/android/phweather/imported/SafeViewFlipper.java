package com.zenleza.android.phweather.imported;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper for the two-level screens (weather daily/hourly, archive years/cyclones).
 * The old Android 2.x crash on detaching a ViewFlipper is gone, so a plain subclass is enough.
 */
public class SafeViewFlipper extends ViewFlipper {

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
