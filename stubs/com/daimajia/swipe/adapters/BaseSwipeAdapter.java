package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A small working replacement for AndroidSwipeLayout's BaseSwipeAdapter: rows are made by generateView,
 * filled by fillValues, and closeOpenedMenu() closes every open row.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
	private final List<SwipeLayout> swipeLayouts = new ArrayList<SwipeLayout>();

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = generateView(position, parent);
			swipeLayouts.add((SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position)));
		}
		fillValues(position, view);
		return view;
	}

	public void closeOpenedMenu() {
		for (SwipeLayout swipeLayout : swipeLayouts) {
			swipeLayout.close();
		}
	}
}
