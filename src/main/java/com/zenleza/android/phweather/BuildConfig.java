package com.zenleza.android.phweather;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
