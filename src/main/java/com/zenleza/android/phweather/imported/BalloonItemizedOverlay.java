package com.zenleza.android.phweather.imported;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that shows a balloon with the item's title and snippet over the map when its
 * marker is tapped. Only one balloon shows on the MapView at a time; a tap elsewhere hides it.
 * Subclasses supply the items through createItem and size.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/** Marks the balloon views among the MapView's children. */
	private static final Object BALLOON_TAG = new Object();

	private final Drawable defaultMarker;
	private final MapView mapView;
	private LinearLayout balloonView;
	private TextView tvBalloonTitle;
	private TextView tvBalloonSnippet;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	@Override
	protected boolean onTap(int index) {
		hideBalloons();
		if(balloonView == null) {
			createBalloonView();
		}
		Item item = createItem(index);
		tvBalloonTitle.setText(item.getTitle());
		tvBalloonSnippet.setText(item.getSnippet());
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}

	/** A tap on none of this overlay's markers hides the balloon and goes on to the overlays below. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if(super.onTap(p, mapView)) {
			return true;
		}
		hideBalloons();
		return false;
	}

	/** Removes every balloon from the map, also those of overlays no longer in its list. */
	private void hideBalloons() {
		for(int i = mapView.getChildCount() - 1; i >= 0; i--) {
			if(mapView.getChildAt(i).getTag() == BALLOON_TAG) {
				mapView.removeViewAt(i);
			}
		}
	}

	/** A white box with the title in bold over the snippet, its bottom edge on the marker's top. */
	private void createBalloonView() {
		Context context = mapView.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (8 * density);
		// The marker is centred on the item's point, so the box stands this far above the point.
		int markerTop = Math.max(0, -defaultMarker.getBounds().top);

		GradientDrawable box = new GradientDrawable();
		box.setColor(Color.WHITE);
		box.setStroke(Math.max(1, (int) density), Color.GRAY);
		box.setCornerRadius(6 * density);

		balloonView = new LinearLayout(context);
		balloonView.setOrientation(LinearLayout.VERTICAL);
		balloonView.setTag(BALLOON_TAG);
		balloonView.setBackground(new InsetDrawable(box, 0, 0, 0, markerTop));
		balloonView.setPadding(padding, padding, padding, padding + markerTop);
		// Taps on the balloon stay with it instead of reaching the map.
		balloonView.setClickable(true);

		tvBalloonTitle = new TextView(context);
		tvBalloonTitle.setTextColor(Color.BLACK);
		tvBalloonTitle.setTypeface(Typeface.DEFAULT_BOLD);
		balloonView.addView(tvBalloonTitle);

		tvBalloonSnippet = new TextView(context);
		tvBalloonSnippet.setTextColor(Color.DKGRAY);
		balloonView.addView(tvBalloonSnippet);
	}
}
