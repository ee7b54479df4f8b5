package com.zenleza.android.phweather.models.nmi.sunrise;

/**
 * Two rise and set values kept as raw strings rather than parsed times.
 */
public class ErrorType {

    public String rise;

    public String set;

}
