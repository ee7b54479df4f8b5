/*
 * Extends Entry; the constructor presets category with Category.newKind("photo").
 */
package com.zenleza.android.phweather.models.google.picasa;

public class PhotoEntry extends Entry {
	
	public Category category;
	public MediaGroup mediaGroup;
	
	public PhotoEntry() {
		super();
		category = Category.newKind("photo");
	}
    
}
