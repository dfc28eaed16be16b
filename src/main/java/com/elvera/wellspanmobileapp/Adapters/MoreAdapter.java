/*
 * Lists an array of strings, one plain text row per entry, using the list_item layout and its item
 * text view.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.wellspanmobileapp.R;

public class MoreAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private final String[] itemname;

	public MoreAdapter(Activity context, String[] itemname) {
		super(context, R.layout.list_item, itemname);

		this.itemname = itemname;
		this.inflater = context.getLayoutInflater();
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated on each call and the recycled view argument goes unused, so every
		// row is built from scratch.
		View rowView = inflater.inflate(R.layout.list_item, null, true);

		TextView txtTitle = rowView.findViewById(R.id.item);
		txtTitle.setText(itemname[position]);

		return rowView;
	}
}
