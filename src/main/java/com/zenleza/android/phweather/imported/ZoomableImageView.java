package com.zenleza.android.phweather.imported;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import com.zenleza.android.phweather.utils.OnTouchCallback;

/**
 * Shows a bitmap fitted and centred in the view. The attached ZoomControls zoom in and out around
 * the centre, and dragging pans the zoomed image. Every touch is also reported to the
 * OnTouchCallback.
 */
public class ZoomableImageView extends View {

	private static final float ZOOM_STEP = 1.25f;
	private static final float MAX_ZOOM = 4.0f;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap bitmap;
	private ZoomControls zoomControls;
	private OnTouchCallback onTouchCallback;

	// zoom on top of the fitted size (1 = fitted), pan in pixels from the centred position
	private float zoom = 1.0f;
	private float panX = 0;
	private float panY = 0;
	private float lastTouchX;
	private float lastTouchY;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the bitmap. A bitmap of the same size as the current one keeps the zoom and pan, so
	 * animation frames don't jump; any other size starts fitted again.
	 */
	public void setBitmap(Bitmap bm) {
		if (bitmap == null || bm == null
				|| bitmap.getWidth() != bm.getWidth() || bitmap.getHeight() != bm.getHeight()) {
			zoom = 1.0f;
			panX = 0;
			panY = 0;
			updateZoomControls();
		}
		bitmap = bm;
		invalidate();
	}

	public void setZoomControls(ZoomControls zoomControls) {
		this.zoomControls = zoomControls;
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomBy(ZOOM_STEP);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomBy(1 / ZOOM_STEP);
			}
		});
		updateZoomControls();
	}

	public void setOnTouchCallback(OnTouchCallback onTouchCallback) {
		this.onTouchCallback = onTouchCallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onTouchCallback != null) {
			onTouchCallback.onTouch();
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			panX += event.getX() - lastTouchX;
			panY += event.getY() - lastTouchY;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			clampPan();
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clampPan();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		float scale = getScale();
		canvas.save();
		canvas.translate((getWidth() - bitmap.getWidth() * scale) / 2 + panX,
				(getHeight() - bitmap.getHeight() * scale) / 2 + panY);
		canvas.scale(scale, scale);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	// pixels of the view per pixel of the bitmap
	private float getScale() {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return zoom;
		}
		float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		return fit * zoom;
	}

	private void zoomBy(float factor) {
		float newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * factor));
		// scaling the pan too keeps the point at the centre of the view in place
		panX = panX * newZoom / zoom;
		panY = panY * newZoom / zoom;
		zoom = newZoom;
		clampPan();
		updateZoomControls();
		invalidate();
	}

	// keeps the image covering the view where it is larger, and centred where it is smaller
	private void clampPan() {
		if (bitmap == null) {
			return;
		}
		float scale = getScale();
		float maxX = Math.max(0, (bitmap.getWidth() * scale - getWidth()) / 2);
		float maxY = Math.max(0, (bitmap.getHeight() * scale - getHeight()) / 2);
		panX = Math.max(-maxX, Math.min(maxX, panX));
		panY = Math.max(-maxY, Math.min(maxY, panY));
	}

	private void updateZoomControls() {
		if (zoomControls != null) {
			zoomControls.setIsZoomInEnabled(zoom < MAX_ZOOM);
			zoomControls.setIsZoomOutEnabled(zoom > 1.0f);
		}
	}
}
