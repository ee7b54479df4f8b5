package com.zenleza.android.phweather.imported;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view, or an activity's whole window, into a new Bitmap.
 */
public class Screenshot {

	private final View view;

	public Screenshot(View view) {
		this.view = view;
	}

	public Screenshot(Activity activity) {
		this.view = activity.getWindow().getDecorView();
	}

	/**
	 * Returns a new bitmap the size of the view. The caller owns it and may recycle it.
	 * A view that has not been laid out yet (zero size) throws IllegalArgumentException.
	 */
	public Bitmap snap() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
