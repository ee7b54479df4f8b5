package com.zenleza.android.phweather.models.google.picasa;

/**
 * The kind of an entry, such as "photo".
 */
public class Category {
	
	public String term;
	
	public static Category newKind(String kind) {
		Category category = new Category();
		category.term = kind;
		return category;
	}
	
}
