/*
 * Fills rows for JTWC cyclone records with the code in upper case, the international name and an
 * optional local name in parentheses. Each field is set in its own try block, so an exception on
 * one field is logged with the row index while the others are still shown.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.utils.LogHelper;

import java.util.List;

public class JtwcCycloneItemAdapter extends ArrayAdapter<JtwcCyclone> {

	private final int resource;
	private final Activity context;
	private final List<JtwcCyclone> items;
	
	public JtwcCycloneItemAdapter(Activity context, int resource, List<JtwcCyclone> items) {
		super(context, resource, items);
		
		this.resource = resource;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JtwcCyclone cyclone = items.get(position);
		View row = convertView;
		// The row layout comes from the resource id given to the constructor and is inflated only
		// when no recycled view is supplied.
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(resource, null, true);
		}
		
		TextView tvJtwcCycloneCode = (TextView) row.findViewById(R.id.tvJtwcCycloneCode);
		TextView tvJtwcCycloneInternationalName = (TextView) row.findViewById(R.id.tvJtwcCycloneInternationalName);
		TextView tvJtwcCycloneLocalName = (TextView) row.findViewById(R.id.tvJtwcCycloneLocalName);	
		
		try {
			// The stored code is upper-cased only for display; a null code ends up in the catch
			// below.
			tvJtwcCycloneCode.setText(cyclone.code.toUpperCase());
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone code. item index: " + String.valueOf(position), e);
		}

		try {
			tvJtwcCycloneInternationalName.setText(cyclone.internationalName);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone international name. item index: " + String.valueOf(position), e);
		}

		try {
			// Starts empty so that a missing or blank local name clears any text a recycled row
			// held; a name such as "Name" is shown as "(Name)".
			String localName = "";
			if(cyclone.localName != null && cyclone.localName.trim().length() > 0) {
				localName = "(" + cyclone.localName + ")";
			}
			tvJtwcCycloneLocalName.setText(localName);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting cyclone local name. item index: " + String.valueOf(position), e);
		}
		
		return row;
	}
}
