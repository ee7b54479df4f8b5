package com.zenleza.android.phweather;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Lets Android's own TabActivity find its TabHost under Robolectric. Named in robolectric.properties. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
