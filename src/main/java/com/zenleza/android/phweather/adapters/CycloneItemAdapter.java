/*
 * Fills cyclone list rows from CycloneEntry objects: a heading built from a wind-speed category
 * description and a name, an optional local name in parentheses, and formatted start and end
 * dates. Each field is set inside its own try block, so a failure on one field is logged with the
 * row index and the other fields are still filled.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.cyclone.CycloneEntry;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.utils.LogHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class CycloneItemAdapter extends ArrayAdapter<CycloneEntry> {

	private final int resource;
	private final Activity context;
	private final List<CycloneEntry> items;
	
	/**
	 * Shared by every row; the pattern gives an abbreviated month, a two-digit day and a
	 * four-digit year, with month names in the default locale.
	 */
	private final DateFormat fDate;
	
	public CycloneItemAdapter(Activity context, int resource, List<CycloneEntry> items) {
		super(context, resource, items);
		
		this.resource = resource;
		this.context = context;
		this.items = items;
		
		fDate = new SimpleDateFormat("MMM dd, yyyy");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CycloneEntry cyclone = items.get(position);
		View row = convertView;
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(resource, null, true);
		}
		
		TextView tvCycloneInternationalName = (TextView) row.findViewById(R.id.tvCycloneInternationalName);
		TextView tvCycloneLocalName = (TextView) row.findViewById(R.id.tvCycloneLocalName);
		TextView tvCycloneStartDate = (TextView) row.findViewById(R.id.tvCycloneStartDate);
		TextView tvCycloneEndDate = (TextView) row.findViewById(R.id.tvCycloneEndDate);
		
		String type;
		try {
			// Wind speed is rounded to a whole mph before classification, then the category code
			// is mapped to its display description.
			type = JtwcCyclone.getType(Math.round(cyclone.maxWindMph));
			type = JtwcCyclone.getCycloneDescription(type);
			String name = cyclone.internationalName;
			// Unnamed systems fall back to their id with a "W" suffix, so id "12" becomes "12W";
			// the description is then prefixed, giving "<description> 12W".
			if(name == null || name.trim().length() == 0) name = cyclone.id + "W"; 
			name = type + " " + name;
			tvCycloneInternationalName.setText(name);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone international name. item index: " + String.valueOf(position), e);
		}
		
		try {
			// A null, empty or whitespace-only local name clears the view, so no text is left over
			// from a recycled row.
			if(cyclone.localName == null || cyclone.localName.trim().length() <= 0) {
				tvCycloneLocalName.setText("");
			} else {
				tvCycloneLocalName.setText("(" + cyclone.localName + ")");
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone local name. item index: " + String.valueOf(position), e);
		}
		
		try {
			tvCycloneStartDate.setText(fDate.format(cyclone.startDate));
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone startDate. item index: " + String.valueOf(position), e);
		}
		
		try {
			// A cyclone with no end date shows an empty field instead of a date.
			tvCycloneEndDate.setText(cyclone.endDate == null ? "" : fDate.format(cyclone.endDate));
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone endDate. item index: " + String.valueOf(position), e);
		}
		
		return row;
	}
}
