package com.zenleza.android.phweather.models.typhoon;

import java.util.ArrayList;
import java.util.List;

/**
 * One storm: its list of track points, which starts empty, plus its names and code.
 */
public class JtwcTyphoon {
	
	public List<JtwcTrack> trackList = new ArrayList<JtwcTrack>();
	
	public String internationalName;
	
	public String code;
	
	public String philippineName;

}
