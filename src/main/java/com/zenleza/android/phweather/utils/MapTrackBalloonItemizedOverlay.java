package com.zenleza.android.phweather.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.zenleza.android.phweather.imported.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * The map's track-point markers, centred on their points; tapping one shows its title and snippet
 * in a balloon.
 */
public class MapTrackBalloonItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public MapTrackBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
	}

	/**
	 * The two flags are the caller's balloon options; the balloon has none to switch, so this is the
	 * same overlay as the two-argument form.
	 */
	public MapTrackBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean flag1, boolean flag2) {
		this(defaultMarker, mapView);
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate() must follow each add so that size() and createItem() are read again.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
