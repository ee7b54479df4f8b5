/*
 * Map overlay that paints a filled circle at a fixed coordinate each time the map draws. The
 * constructor stores the position and a radius in screen pixels. draw projects the position
 * through the map's current projection, so the circle follows pans and zooms while its pixel size
 * stays the same.
 */
package com.zenleza.android.phweather.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CircleOverlay extends Overlay {

		double mLat;
		double mLon;
		float circleRadius;
		Context context;

		public CircleOverlay(Context _context, double _lat, double _lon, float _radius) {

			context = _context;
			mLat = _lat;
			mLon = _lon;
			circleRadius = _radius;
		}

		/**
		 * The shadow flag is not checked, so the circle is painted on every call.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			super.draw(canvas, mapView, shadow);                   

			Projection projection = mapView.getProjection();
		    
		    Point pt = new Point();
		    // GeoPoint takes microdegrees, so a latitude of 14.5995 becomes 14599500; the int cast
		    // drops any finer fraction.
		    GeoPoint geo = new GeoPoint((int)(mLat*1e6), (int)(mLon*1e6));
			projection.toPixels(geo, pt);
		    
		    Paint innerCirclePaint;           

		    innerCirclePaint = new Paint();
		    // parseColor reads #AARRGGBB, so this string sets the fill's alpha as well as its
		    // colour.
		    innerCirclePaint.setColor(Color.parseColor("#7FF7F4BF"));
		    innerCirclePaint.setAntiAlias(true);

		    innerCirclePaint.setStyle(Paint.Style.FILL);

		    canvas.drawCircle(pt.x, pt.y, circleRadius, innerCirclePaint);             	    
		}

}
