package com.zenleza.android.phweather.imported;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One piece of a route on the map: mode 1 draws the start point (from), 2 the line from from to
 * to, 3 the end point (to), in the given colour or else the default one.
 */
public class RouteOverlay extends Overlay {

	private static final int DEFAULT_COLOR = Color.RED;

	private final GeoPoint from;
	private final GeoPoint to;
	private final int mode;
	private final int color;

	public RouteOverlay(GeoPoint from, GeoPoint to, int mode, boolean flag) {
		this(from, to, mode, DEFAULT_COLOR, flag);
	}

	/** Every caller passes false for the last flag, and nothing here depends on it. */
	public RouteOverlay(GeoPoint from, GeoPoint to, int mode, int color, boolean flag) {
		this.from = from;
		this.to = to;
		this.mode = mode;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		float density = mapView.getResources().getDisplayMetrics().density;
		Point pointFrom = projection.toPixels(from, new Point());
		Point pointTo = projection.toPixels(to, new Point());

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(3 * density);

		if(mode == 1) {
			canvas.drawCircle(pointFrom.x, pointFrom.y, 5 * density, paint);
		} else if(mode == 2) {
			canvas.drawLine(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, paint);
		} else if(mode == 3) {
			canvas.drawCircle(pointTo.x, pointTo.y, 5 * density, paint);
		}
	}
}
