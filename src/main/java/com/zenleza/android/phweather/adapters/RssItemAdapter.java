/*
 * Binds RSS items to rows showing the title, the author, a publication date reformatted by
 * DateTimeHelper, and the trimmed description text.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.rss.RssItem;
import com.zenleza.android.phweather.utils.DateTimeHelper;

import java.util.List;

public class RssItemAdapter extends ArrayAdapter<RssItem> {

	private final Activity context;
	private final List<RssItem> items;
	
	public RssItemAdapter(Activity context, int textViewResourceId, List<RssItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows always use the rss_item layout; the resource id passed to the constructor only
		// reaches the superclass.
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.rss_item, null, true);
		}
		
		TextView textRssItemTitle = (TextView) row.findViewById(R.id.textRssItemTitle);
		textRssItemTitle.setText(items.get(position).title);
		
		TextView textRssItemAuthor = (TextView) row.findViewById(R.id.textRssItemAuthor);
		textRssItemAuthor.setText(items.get(position).author);
		
		TextView textRssItemDate = (TextView) row.findViewById(R.id.textRssItemDate);
		// The publication date is passed to DateTimeHelper.getPrettyRSSFormat, which produces the
		// displayed text.
		textRssItemDate.setText(DateTimeHelper.getPrettyRSSFormat(items.get(position).pubDate));
		
		TextView textRssItemContent = (TextView) row.findViewById(R.id.textRssItemContent);
		// Leading and trailing whitespace is trimmed, so descriptions that start or end with line
		// breaks add no blank space to the row.
		String itemContent = items.get(position).description.trim();
		textRssItemContent.setText(itemContent);
		
		return row;
	}
}
