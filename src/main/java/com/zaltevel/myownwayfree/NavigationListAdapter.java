package com.zaltevel.myownwayfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Rows of the action bar's list navigation, one per entry of the three arrays: icon, title and
 * subtitle. Row 0 is the compass search, 1 the favorites, 2 the history.
 */
public class NavigationListAdapter extends BaseAdapter implements SpinnerAdapter {

	private final Context mContext;
	private final TypedArray mIcons;
	private final TypedArray mTitles;
	private final TypedArray mSubtitles;

	public NavigationListAdapter(Context context, TypedArray icons, TypedArray titles, TypedArray subtitles) {
		mContext = context;
		mIcons = icons;
		mTitles = titles;
		mSubtitles = subtitles;
	}

	@Override
	public int getCount() {
		return mTitles.length();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.getString(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.navigation_list_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.nav_icon)).setImageDrawable(mIcons.getDrawable(position));
		((TextView) convertView.findViewById(R.id.nav_title)).setText(mTitles.getString(position));
		((TextView) convertView.findViewById(R.id.nav_subtitle)).setText(mSubtitles.getString(position));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
