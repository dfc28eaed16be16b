/*
 * Adapts a list of Patient objects for a spinner, labelling each entry with its Name at 20 sp; the
 * closed view is black and the drop-down rows are padded.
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

public class PatientSpinnerAdapter extends ArrayAdapter<Patient> {
    private Context context;
    private ArrayList<Patient> patients;

    public PatientSpinnerAdapter(Context context, int textViewResourceId, ArrayList<Patient> allpatients) {
        super(context, textViewResourceId, allpatients);

        this.context = context;
        this.patients = allpatients;
    }

    /**
     * With this constructor patients is never assigned, while getCount, getItem and both view
     * methods read it; use the three-argument form.
     */
    public PatientSpinnerAdapter(Context context, int textViewResourceId) {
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
        // The cast needs the constructor's resource to be a bare TextView; its default text is
        // replaced by Name below.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setTextSize(20);

        label.setText(patients.get(position).Name);

        return label;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setTextSize(20);

        // Drop-down padding in px: 15 left, top and bottom, 5 right.
        label.setPadding(15,15,5,15);

        label.setText(patients.get(position).Name);

        return label;
    }
}
