/*
 * Builds a list whose row 0 is a fixed panel of four buttons and whose other rows are text rows
 * from list_item. The panel is inflated once in the constructor, and the getters hand out its
 * buttons so callers can attach listeners to the same views the list shows.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.wellspanmobileapp.R;

public class FeatureAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] itemname;
	private View rowButtonView;
	private View mwsView;
	private View urgentcareView;
	private View scheduleView;
	private View providersView;
	private LayoutInflater inflater;

	public FeatureAdapter(Activity context, String[] itemname) {
		super(context, R.layout.list_item, itemname);
		this.context = context;
		this.itemname = itemname;
		this.inflater = context.getLayoutInflater();

		// Inflated once and kept, so row 0 always returns this same instance and the button
		// getters stay in step with it.
		rowButtonView = inflater.inflate(R.layout.main_features_buttons, null, true);

		mwsView = rowButtonView.findViewById(R.id.mywellspan_button);
		urgentcareView = rowButtonView.findViewById(R.id.urgent_care_button);
		scheduleView = rowButtonView.findViewById(R.id.schedule_button);
		providersView = rowButtonView.findViewById(R.id.providers_button);
	}

	public View getView(int position, View view, ViewGroup parent) {
		View rowView;
		// itemname[0] is never shown; that slot only counts toward the row total.
		if(position == 0){
			rowView = rowButtonView;
		}else {
			rowView = inflater.inflate(R.layout.list_item, null, true);

			TextView txtTitle = rowView.findViewById(R.id.item);
			txtTitle.setText(itemname[position]);

			// Row 1 text is red; all later rows keep the layout's colour.
			if(position == 1){
				txtTitle.setTextColor(Color.RED);
			}
		}

		return rowView;
	}

	public View getMwsView(){
		return mwsView;
	}

	public View getUrgentcareView(){
		return urgentcareView;
	}

	public View getLocationsView(){
		return scheduleView;
	}

	public View getProvidersView(){
		return providersView;
	}

	public View getButtonView(){return rowButtonView;}
}
