/*
 * Extends a cyclone entry with a list of track points and with lookups of its named links. The
 * static helpers classify a storm: getType turns whole miles per hour into a category code, and
 * getCycloneDescription turns a code into a label. The two icon methods take a track point's type
 * text, or else its wind speed in knots through getType, and map that code to a static or an
 * animated drawable. Codes that the icon maps do not know fall back to the generic tropical
 * cyclone icon.
 */
package com.zenleza.android.phweather.models.cyclone;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.google.picasa.Link;
import com.zenleza.android.phweather.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joint Typhoon Warning Center Cyclone Extension of CycloneEntry
 */
public class JtwcCyclone extends CycloneEntry {

	/**
	 * Starts empty; each JtwcTrack in it carries the type text or the wind speed that the icon
	 * helpers read.
	 */
	public List<JtwcTrack> trackList = new ArrayList<JtwcTrack>();

	public JtwcCyclone() {

	}

	/**
	 * Each link getter passes a fixed relation name to Link.find over the inherited links, so its
	 * result depends entirely on what that list holds.
	 */
	public String getWarningTextLink() {
		return Link.find(this.links, "warning_text");
	}

	public String getWarningGraphicLink() {
		return Link.find(this.links, "warning_graphic");
	}

	public String getPrognosticReasoningLink() {
		return Link.find(this.links, "prognostic_reasoning");
	}

	public String getJMVDataLink() {
		return Link.find(this.links, "jmv_data");
	}

	public String getIRSatelliteLink() {
		return Link.find(this.links, "ir_satellite");
	}

	public String getSatelliteFixLink() {
		return Link.find(this.links, "satellite_fix");
	}

	/**
	 * Sorts a rounded wind speed in mph into ranges with no gaps, so every whole number gets a
	 * code: 23 or less is db, 24-39 td, 40-73 ts, 74-95 c1, 96-110 c2, 111-129 c3, 130-156 c4, and
	 * 157 and above c5. For example, 100 falls in 96-110 and gives c2, and a negative value counts
	 * as db.
	 */
	static public String getType(long maxSustainedWindsMph) {
		String cycloneType = "tc";

		if (maxSustainedWindsMph <= 23) {
			cycloneType = "db"; //Low Pressure Area
		} else if (24 <= maxSustainedWindsMph && maxSustainedWindsMph <= 39) {
			cycloneType = "td"; //Tropical Depression
		} else if (40 <= maxSustainedWindsMph && maxSustainedWindsMph <= 73) {
			cycloneType = "ts"; //Tropical Storm
		} else if (74 <= maxSustainedWindsMph && maxSustainedWindsMph <= 95) {
			cycloneType = "c1"; //Typhoon
		} else if (96 <= maxSustainedWindsMph && maxSustainedWindsMph <= 110) {
			cycloneType = "c2"; //Typhoon
		} else if (111 <= maxSustainedWindsMph && maxSustainedWindsMph <= 129) {
			cycloneType = "c3"; //Typhoon
		} else if (130 <= maxSustainedWindsMph && maxSustainedWindsMph <= 156) {
			cycloneType = "c4"; //Super Typhoon
		} else if (157 <= maxSustainedWindsMph) {
			cycloneType = "c5"; //Super Typhoon
		}

		return cycloneType;
	}

	/**
	 * Maps a code from getType to its label: c1 through c3 share Typhoon, and c4 and c5 share
	 * Super Typhoon. Any other code, including ty and st, gives Tropical Cyclone. cycloneType must
	 * not be null, because equals is called on it.
	 */
	static public String getCycloneDescription(String cycloneType) {
		String description = "Tropical Cyclone";

		if (cycloneType.equals("db")) {
			description = "Low Pressure Area";
		} else if (cycloneType.equals("td")) {
			description = "Tropical Depression";
		} else if (cycloneType.equals("ts")) {
			description = "Tropical Storm";
		} else if (cycloneType.equals("c1")) {
			description = "Typhoon";
		} else if (cycloneType.equals("c2")) {
			description = "Typhoon";
		} else if (cycloneType.equals("c3")) {
			description = "Typhoon";
		} else if (cycloneType.equals("c4")) {
			description = "Super Typhoon";
		} else if (cycloneType.equals("c5")) {
			description = "Super Typhoon";
		}

		return description;
	}

	/**
	 * Cyclone icon based on cyclone category
	 *
	 * @param cycloneTrack
	 * @param isActive
	 * @param context
	 */
	static public Drawable getCycloneIcon(JtwcTrack cycloneTrack, boolean isActive, Activity context) {
		Drawable cycloneIcon = null;
		int cycloneIconResource = 0;

		String cycloneType = "tc";

		// Type text on the track takes priority over the wind speed; trimming and lowercasing lets
		// " TS" match ts.
		if (cycloneTrack.type != null) {
			cycloneType = cycloneTrack.type.trim().toLowerCase();
		} else {
			// With no type text, the knot speed is converted to mph through UnitConverter, and
			// Math.round gives the whole number that getType sorts; a rounded 74 becomes c1 and so
			// the typhoon icon.
			long maxSustainedWindsMph = Math.round(UnitConverter.convertKtToMph(cycloneTrack.maximumSustainedWindSpeedKnots));
			cycloneType = JtwcCyclone.getType(maxSustainedWindsMph);
		}

		// In each branch, isActive picks the _active drawable over the _text one. The ty and st
		// branches can only match a track's own type text, because getType never produces those
		// codes.
		if (cycloneType.equals("db")) { //Low Pressure Area
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_db_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_db_text;
			}
		} else if (cycloneType.equals("td")) { //Tropical Depression
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_td_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_td_text;
			}
		} else if (cycloneType.equals("ts")) { //Tropical Storm
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_ts_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_ts_text;
			}
		} else if (cycloneType.equals("ty")) { //Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_ty_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_ty_text;
			}
		} else if (cycloneType.equals("st")) { //Super Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_st_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_st_text;
			}
		} else if (cycloneType.equals("c1")) { //Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_ty_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_ty_text;
			}
		} else if (cycloneType.equals("c2")) { //Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_ty_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_ty_text;
			}
		} else if (cycloneType.equals("c3")) { //Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_ty_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_ty_text;
			}
		} else if (cycloneType.equals("c4")) { //Super Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_st_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_st_text;
			}
		} else if (cycloneType.equals("c5")) { //Super Typhoon
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_st_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_st_text;
			}
		}
		// A code that no branch matched leaves the resource at 0, so it falls back to the generic
		// tropical cyclone icon instead of loading resource 0.
		if (cycloneIconResource == 0) { //Tropical Cyclone
			if (isActive) {
				cycloneIconResource = R.drawable.cyclone_tc_active;
			} else {
				cycloneIconResource = R.drawable.cyclone_tc_text;
			}
		}

		// Needs a non-null Activity to reach its Resources; the track must also be non-null.
		cycloneIcon = context.getResources().getDrawable(cycloneIconResource);

		return cycloneIcon;
	}

	/**
	 * Uses the same classification as getCycloneIcon but returns the animated drawable's resource
	 * id instead of loading it, so it needs no context.
	 */
	static public int getAnimatedCycloneResId(JtwcTrack cycloneTrack) {
		int cycloneIconResource = 0;

		String cycloneType = "tc";

		if (cycloneTrack.type != null) {
			cycloneType = cycloneTrack.type.trim().toLowerCase();
		} else {
			long maxSustainedWindsMph = Math.round(UnitConverter.convertKtToMph(cycloneTrack.maximumSustainedWindSpeedKnots));
			cycloneType = JtwcCyclone.getType(maxSustainedWindsMph);
		}

		if (cycloneType.equals("db")) { //Low Pressure Area
			cycloneIconResource = R.drawable.cyclone_db_animated;
		} else if (cycloneType.equals("td")) { //Tropical Depression
			cycloneIconResource = R.drawable.cyclone_td_animated;
		} else if (cycloneType.equals("ts")) { //Tropical Storm
			cycloneIconResource = R.drawable.cyclone_ts_animated;
		} else if (cycloneType.equals("ty")) { //Typhoon
			cycloneIconResource = R.drawable.cyclone_ty_animated;
		} else if (cycloneType.equals("st")) { //Super Typhoon
			cycloneIconResource = R.drawable.cyclone_st_animated;
		} else if (cycloneType.equals("c1")) { //Typhoon
			cycloneIconResource = R.drawable.cyclone_ty_animated;
		} else if (cycloneType.equals("c2")) { //Typhoon
			cycloneIconResource = R.drawable.cyclone_ty_animated;
		} else if (cycloneType.equals("c3")) { //Typhoon
			cycloneIconResource = R.drawable.cyclone_ty_animated;
		} else if (cycloneType.equals("c4")) { //Super Typhoon
			cycloneIconResource = R.drawable.cyclone_st_animated;
		} else if (cycloneType.equals("c5")) { //Super Typhoon
			cycloneIconResource = R.drawable.cyclone_st_animated;
		} else {
			cycloneIconResource = R.drawable.cyclone_tc_animated; //Tropical Cyclone
		}

		return cycloneIconResource;
	}

}
