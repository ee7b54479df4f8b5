package com.zenleza.android.phweather.models.typhoon;

import com.zenleza.android.phweather.models.google.picasa.Feed;

import java.util.List;

/**
 * A feed that adds a storm-entry list, left null until a parser assigns it.
 */
public class TyphoonFeed extends Feed {
	
	public List<TyphoonEntry> typhoonList = null;

}
