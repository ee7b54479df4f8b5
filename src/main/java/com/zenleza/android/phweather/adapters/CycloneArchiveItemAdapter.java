/*
 * Shows each year string from the list as one row of the cyclone archive list: getView reuses a
 * recycled row or inflates cyclone_archive_item, then puts the year at that position into its
 * tvCycloneArchiveYear text.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenleza.android.phweather.R;

import java.util.List;

/**
 * Adapter for the cyclone archive years, one row per year.
 */
public class CycloneArchiveItemAdapter extends ArrayAdapter<String> {

	private final Activity context;
	private final List<String> yearList;
	
	public CycloneArchiveItemAdapter(Activity context, int textViewResourceId, List<String> yearList) {
		super(context, textViewResourceId, yearList);
		this.context = context;
		this.yearList = yearList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already has the layout, so inflating happens only when the list has no
		// row to give.
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.cyclone_archive_item, null, true);
		}
		
		TextView tvCycloneArchiveYear = (TextView) row.findViewById(R.id.tvCycloneArchiveYear);
		tvCycloneArchiveYear.setText(yearList.get(position));
		
		return row;
	}
}
