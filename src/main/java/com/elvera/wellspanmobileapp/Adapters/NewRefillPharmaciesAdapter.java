/*
 * Adapts a list of Pharmacy objects for a spinner whose first entry acts as a hint. Each label
 * shows the entry's Property; entry 0 is drawn grey and reported disabled, while every other entry
 * is black and selectable.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.wellspanmobileapp.Models.Pharmacy;

import java.util.ArrayList;

public class NewRefillPharmaciesAdapter extends ArrayAdapter<Pharmacy> {
    private LayoutInflater inflater;
    private ArrayList<Pharmacy> _pharmacies;

    public NewRefillPharmaciesAdapter(Context context, int textViewResourceId, ArrayList<Pharmacy> pharmacies) {
        super(context, textViewResourceId, pharmacies);

        _pharmacies = pharmacies;
    }

    @Override
    public int getCount() {
        return _pharmacies.size();
    }

    @Override
    public Pharmacy getItem(int position) {
        return _pharmacies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Colour is set on both branches because the superclass may hand back a recycled TextView
        // that still carries the other colour.
        TextView label = (TextView)super.getView(position, convertView, parent);

        if(position == 0){
            label.setTextColor(Color.GRAY);
        }else{
            label.setTextColor(Color.BLACK);
        }

        label.setTextSize(18);
        // Only the left padding is changed, to 5 px.
        label.setPadding(5, label.getPaddingTop(), label.getPaddingRight(), label.getPaddingBottom());

        label.setText(_pharmacies.get(position).Property);

        return label;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        TextView label = (TextView)super.getDropDownView(position, convertView, parent);
        label.setTextSize(18);

        if(position == 0){
            label.setTextColor(Color.GRAY);
        }else{
            label.setTextColor(Color.BLACK);
        }

        // Drop-down rows get fixed padding in px: 15 left, top and bottom, 5 right.
        label.setPadding(15,15,5,15);

        label.setText(_pharmacies.get(position).Property);

        return label;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled row cannot be tapped in the drop-down, yet a spinner still starts with
        // position 0 selected, so the hint shows until the user picks another entry.
        if(position == 0) {
            // Disable the first item from Spinner
            // First item will be use for hint
            return false;
        }
        else {
            return true;
        }
    }
}
