/*
 * Loads the pharmacy list as JSON from the data service, sorts it and puts a "[Select Pharmacy]"
 * placeholder with id "-1" at the top. The result is bound to a spinner through
 * NewRefillPharmaciesAdapter. The spinner's selection listener then keeps _selectedPharm and
 * _selectedPharmId in step with the user's choice, and getSelectedPharmacy exposes that choice. If
 * fetching or parsing fails, the list stays null and an error dialog is shown instead.
 */
package com.elvera.wellspanmobileapp.Data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elvera.wellspanmobileapp.Adapters.NewRefillPharmaciesAdapter;
import com.elvera.wellspanmobileapp.Helpers.LoadingHelper;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Pharmacy extends AsyncTask<String, Void, String> {

    private Context _context;
    private Spinner _spinPharmacies;
    private LoadingHelper _loadingHelper;
    private ArrayList<com.elvera.wellspanmobileapp.Models.Pharmacy> _pharm_results;
    private Fragment _activity;
    private com.elvera.wellspanmobileapp.Models.Pharmacy _selectedPharm;
    private String _selectedPharmId;
    private ProgressDialog _progressdialog;

    public com.elvera.wellspanmobileapp.Models.Pharmacy getSelectedPharmacy(){
        return _selectedPharm;
    }

    public ProgressDialog getProgressDialog() {
        return _progressdialog;
    }

    public void setProgressDialog(ProgressDialog pDialog) {
        this._progressdialog = pDialog;
    }

    public Pharmacy(Context context, Spinner spinPharmacies, String selectedPharmId) {
        this._context = context;
        this._spinPharmacies = spinPharmacies;
        this._loadingHelper = new LoadingHelper();
        this._selectedPharmId = selectedPharmId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        // The placeholder is added after every successful parse, so an empty JSON array still
        // yields one entry and the spinner branch runs. Only a null list, left by a failed request
        // or parse, reaches the dialog.
        if (this._pharm_results == null || this._pharm_results.size() == 0) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(_context);
            builderSingle.setCancelable(true);
            builderSingle.setMessage(_context.getString(R.string.pharmacy_error_message));
            builderSingle.setTitle(_context.getString(R.string.service_error));
            builderSingle.setInverseBackgroundForced(true);
            builderSingle.setPositiveButton(_context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builderSingle.create();
            dialog.show();
        } else {
            NewRefillPharmaciesAdapter dataAdapter = new NewRefillPharmaciesAdapter(_context,
                    android.R.layout.simple_spinner_item, _pharm_results);
            _spinPharmacies.setDropDownHorizontalOffset(_context.getResources().getInteger(R.integer.spinner_horizontal_offset));
            _spinPharmacies.setDropDownVerticalOffset(_context.getResources().getInteger(R.integer.spinner_vertical_offset));
            _spinPharmacies.setAdapter(dataAdapter);
            if (_selectedPharmId != null) {
                // getPharmacyIndex returns -1 when the id is not in the list, and Math.max turns
                // that into 0, the placeholder entry.
                _spinPharmacies.setSelection(Math.max(getPharmacyIndex(_selectedPharmId), 0));
            }

            _spinPharmacies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // pos is used as an index into _pharm_results, the same list the adapter was
                    // built from.
                    _selectedPharm = _pharm_results.get(pos);
                    _selectedPharmId = _selectedPharm.FacilityID;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            ParseResults(getPharmacies());
            // The placeholder is inserted after ParseResults has sorted the list, so it stays
            // first. When parsing left the list null, this call throws and the catch below absorbs
            // it.
            _pharm_results.add(0,
                    new com.elvera.wellspanmobileapp.Models.Pharmacy("-1", "Select Pharmacy", "[Select Pharmacy]", "", "", "", ""));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public String getPharmacies() throws Exception {

        String url = this._context.getString(R.string.data_service_provider) + "/Pharmacies/?complete=true";
        RestClient c = new RestClient(this._context);
        String result = null;
        // Without a connection the result stays null. Gson returns null for null input, so
        // ParseResults ends with no list.
        if (c.checkConnection()) {
            result = c.GetData(url);
        }

        return result;
    }

    private void ParseResults(String result) {

        try {
            final Type listType = new TypeToken<List<com.elvera.wellspanmobileapp.Models.Pharmacy>>() {
            }.getType();
            this._pharm_results = new Gson().fromJson(result, listType);

            // Sorting uses the natural ordering of the Pharmacy model. A null list from fromJson
            // makes this call throw, and the catch below absorbs it.
            Collections.sort(_pharm_results);

        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public com.elvera.wellspanmobileapp.Models.Pharmacy getPharmacy(int index) {
        // Once the task has run, index 0 is the placeholder and not a real pharmacy.
        return _pharm_results.get(index);
    }

    public int getPharmacyIndex(String facilityId) {
        Log.d("getPharmacyIndex","getPharmacyIndex");
        com.elvera.wellspanmobileapp.Models.Pharmacy selectedItem = null;
        for (com.elvera.wellspanmobileapp.Models.Pharmacy p : _pharm_results) {
            // The loop has no break, so with duplicate facility ids the last match is kept. With
            // no match, selectedItem stays null and indexOf yields -1, which onPostExecute clamps
            // to 0.
            if (p.FacilityID.equals(facilityId)) {
                selectedItem = p;
            }
        }

        return _pharm_results.indexOf(selectedItem);
    }
}
