/*
 * Moon data for one day: its phase, rise and set times, and Boolean flags for a moon that does not
 * rise or does not set. Phase ties each constant to the text form it is matched against.
 */
package com.zenleza.android.phweather.models.nmi.sunrise;

import java.util.Date;

public class MoonType {
	
	public Phase phase;
	
	public Date rise;
	
	public Boolean neverRise;

    public Date set;
	
	public Boolean neverSet;
	
	public enum Phase {

        NEWMOON("New moon"),WAXINGCRESCENT("Waxing crescent"),
        FIRSTQUARTER("First quarter"),WAXINGGIBBOUS("Waxing gibbous"),
        FULLMOON("Full moon"),WANINGGIBBOUS("Waning gibbous"),
        THIRDQUARTER("Third quarter"),WANINGCRESCENT("Waning crescent");

        private final String value;

        Phase(String v) {
            value = v;
        }

        public String xmlValue() {
            return value;
        }

        /**
         * Scans all eight phases for an exact, case-sensitive match, so "Full moon" gives FULLMOON
         * but "full moon" gives null; null input also gives null.
         */
        public static Phase convert(String v) {
            for (Phase inst : values()) {
                if (inst.xmlValue().equals(v)) {
                    return inst;
                }
            }
            return null;
        }

    }

}
