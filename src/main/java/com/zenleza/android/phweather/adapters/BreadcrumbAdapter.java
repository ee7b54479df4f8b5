/*
 * Renders a list of breadcrumb strings as rows, each showing its text followed by a separator
 * arrow, except the last row, so the rows read as a path.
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

public class BreadcrumbAdapter extends ArrayAdapter<String> {

	private final Activity context;
	private final List<String> breadcrumbList;
	
	public BreadcrumbAdapter(Activity context, int textViewResourceId, List<String> breadcrumbList) {
		super(context, textViewResourceId, breadcrumbList);
		this.context = context;
		this.breadcrumbList = breadcrumbList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are inflated from a fixed layout only when no recycled view is supplied; the
		// resource id given to the constructor is not used here.
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.breadcrumb_item, null, true);
		}
		
		TextView tvBreadcrumbText = (TextView) row.findViewById(R.id.tvBreadcrumbText);
		TextView tvBreadcrumbArrow = (TextView) row.findViewById(R.id.tvBreadcrumbArrow);
		
		tvBreadcrumbText.setText(breadcrumbList.get(position));
		// arrows aren't needed for the last breadcrumb item
		if(position+1 < breadcrumbList.size()) {
			tvBreadcrumbArrow.setVisibility(View.VISIBLE);	
		} else {
			tvBreadcrumbArrow.setVisibility(View.GONE);
		}
		
		return row;
	}
}
