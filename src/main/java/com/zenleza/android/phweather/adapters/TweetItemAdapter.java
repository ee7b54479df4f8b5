/*
 * Shows RSS items from a feed of short posts as tweet-style rows: a fixed username, the formatted
 * publication date, and the post text with the username prefix and HTML tags removed.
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

public class TweetItemAdapter extends ArrayAdapter<RssItem> {

	private final Activity context;
	private final List<RssItem> tweets;
	
	public TweetItemAdapter(Activity context, int textViewResourceId, List<RssItem> tweets) {
		super(context, textViewResourceId, tweets);
		this.context = context;
		this.tweets = tweets;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row==null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.tweet_item, null, true);
		}
		
		TextView textTwitterUser = (TextView) row.findViewById(R.id.textTwitterUsername);
		// The username is a constant, not read from the item, so every row shows the same account
		// name.
		textTwitterUser.setText("dost_pagasa");
		
		TextView textTwitterDate = (TextView) row.findViewById(R.id.textTwitterDate);
		textTwitterDate.setText(DateTimeHelper.getPrettyRSSFormat(tweets.get(position).pubDate));
		
		TextView textRssItemContent = (TextView) row.findViewById(R.id.textTwitterContent);
		// Order matters: the prefix is removed and the text trimmed before the non-greedy tag
		// pattern strips each <...> run, so a description made of the username, a colon and "
		// Heavy <b>rain</b>" ends as "Heavy rain".
		String itemContent;
		// remove the username prefix and any HTML tags from the content
		itemContent = tweets.get(position).description
				.replace("dost_pagasa:", "")
				.trim()
				.replaceAll("<[^>]*?>", "");
		textRssItemContent.setText(itemContent); 
		
		return row;
	}
}
