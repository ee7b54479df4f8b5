/*
 * Supplies a ViewSwitcher with new image views, each filling its parent, with black behind the
 * picture and the image scaled to fit centred without cropping.
 */
package com.zenleza.android.phweather.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ImageSwitcherFactory implements ViewSwitcher.ViewFactory {
	private Context context;
	
	public ImageSwitcherFactory(Context _context) {
		context = _context;
	}

	/**
	 * ViewSwitcher calls this once for each of its two children, so every call must return a new
	 * view.
	 */
	@Override
    public View makeView() {
    	ImageView imageView = new ImageView(context);
    	
    	// apply a black background.
    	imageView.setBackgroundColor(Color.BLACK);

    	// set image scaling type
    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	imageView.setScrollContainer(true);
    
    	// image view layout params
    	imageView.setLayoutParams(new 
    			FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

    	return imageView;
    }
}
