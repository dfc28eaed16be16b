/*
 * Lists an array of strings, one row per entry, each row inflated from list_item_connect with the
 * entry written into its item_connect text.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.wellspanmobileapp.R;

public class ConnectAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] itemname;

    public ConnectAdapter(Activity context, String[] itemname) {
        super(context, R.layout.list_item, itemname);

        this.context = context;
        this.itemname = itemname;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Every call inflates a new row and leaves the recycled view argument unused; the
        // list_item layout given to super is not the layout that gets displayed.
        View rowView = inflater.inflate(R.layout.list_item_connect, null, true);

        TextView txtTitle = rowView.findViewById(R.id.item_connect);
        txtTitle.setText(itemname[position]);

        return rowView;
    }
}
