/*
 * Stand-in for Google Maps v1's MapView (the Maps v1 add-on is served by no package registry reachable
 * here): a ViewGroup, inflated from the layout, that draws its overlays over a plain background (no map
 * tiles). GeoPoints are placed by a Mercator projection from the centre and zoom level: at zoom z the
 * whole world is 256 * 2^z pixels wide. Child views with MapView.LayoutParams sit at their GeoPoint.
 * A drag pans the map; a tap is offered to the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	/** Mercator is cut off here, where the world map is square. */
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double EQUATOR_METERS = 40075016.686;
	private static final int MAP_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
	private static final int SATELLITE_COLOR = Color.rgb(0x2E, 0x3B, 0x2C);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final int touchSlop;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	/** Spans asked for by zoomToSpan before the view had a size; applied once it has one. */
	private int[] pendingSpan;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			double size = worldSize(zoom);
			out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * size + getWidth() / 2.0);
			out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * size + getHeight() / 2.0);
			return out;
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize(zoom));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	/** No zoom controls are drawn by the stand-in. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Satellite mode only changes the background colour. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/** The overlays in drawing order; the last one is on top. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingSpan = new int[] { latSpanE6, lonSpanE6 };
		} else {
			setZoom(spanZoom(latSpanE6, lonSpanE6));
		}
	}

	/** The closest zoom level at which the spans fit the view around the current centre. */
	private int spanZoom(int latSpanE6, int lonSpanE6) {
		int latitudeE6 = center.getLatitudeE6();
		double width = lonSpanE6 / 1E6 / 360;
		double height = mercatorY(latitudeE6 - latSpanE6 / 2) - mercatorY(latitudeE6 + latSpanE6 / 2);
		int zoomLevel = MAX_ZOOM;
		while (zoomLevel > MIN_ZOOM && (width * worldSize(zoomLevel) > getWidth() || height * worldSize(zoomLevel) > getHeight())) {
			zoomLevel--;
		}
		return zoomLevel;
	}

	private static double worldSize(int zoomLevel) {
		return 256.0 * (1 << zoomLevel);
	}

	/** Longitude as a fraction of the world's width, 0 at 180 W. */
	private static double mercatorX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360;
	}

	/** Latitude as a fraction of the world's height (Mercator), 0 at the top. */
	private static double mercatorY(int latitudeE6) {
		double latitude = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6)));
		return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2;
	}

	/** The GeoPoint under a pixel of the view; the inverse of the projection. */
	private GeoPoint fromPixels(float x, float y) {
		double size = worldSize(zoom);
		double fractionX = mercatorX(center.getLongitudeE6()) + (x - getWidth() / 2.0) / size;
		double fractionY = mercatorY(center.getLatitudeE6()) + (y - getHeight() / 2.0) / size;
		double longitude = fractionX * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fractionY))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null && w > 0 && h > 0) {
			zoom = spanZoom(pendingSpan[0], pendingSpan[1]);
			pendingSpan = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Children with MapView.LayoutParams are aligned on their GeoPoint, others sit at the top left. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				projection.toPixels(params.point, point);
				Gravity.apply(params.alignment, width, height, new Rect(point.x, point.y, point.x, point.y), frame);
			} else {
				frame.set(0, 0, width, height);
			}
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The point under the finger stays under it.
				setCenter(fromPixels(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY)));
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(x, y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/** Places a child view at a GeoPoint; alignment says which point of the view sits there. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int CENTER = Gravity.CENTER;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
