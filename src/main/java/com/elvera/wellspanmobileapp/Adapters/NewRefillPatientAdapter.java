/*
 * Adapts a list of Patient objects for a spinner, labelling each entry with its Name. Both the
 * closed view and the drop-down rows come from the superclass TextView for the given resource,
 * then get restyled and relabelled.
 */
package com.elvera.wellspanmobileapp.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.wellspanmobileapp.Models.Patient;

import java.util.ArrayList;

public class NewRefillPatientAdapter extends ArrayAdapter<Patient> {
    private Context context;
    private ArrayList<Patient> patients;

    public NewRefillPatientAdapter(Context context, int textViewResourceId, ArrayList<Patient> allpatients) {
        super(context, textViewResourceId, allpatients);

        this.context = context;
        this.patients = allpatients;
    }

    /**
     * This constructor leaves patients unset, while getCount, getItem and both view methods read
     * it, so those need the three-argument constructor.
     */
    public NewRefillPatientAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
       return patients.size();
    }

    @Override
    public Patient getItem(int position) {
       return patients.get(position);
    }

    @Override
    public long getItemId(int position) {
       return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast requires the resource passed to the constructor to be a bare TextView; the
        // superclass text is overwritten with Name below.
        TextView label = (TextView)super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setTextSize(18);
        // Only the left padding changes, to 5 px; the other three sides keep the layout's values.
        label.setPadding(5, label.getPaddingTop(), label.getPaddingRight(), label.getPaddingBottom());

        label.setText(patients.get(position).Name);

        return label;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        TextView label = (TextView)super.getDropDownView(position, convertView, parent);
        label.setTextSize(18);

        label.setPadding(15,15,5,15);

        label.setText(patients.get(position).Name);

        return label;
    }
}
