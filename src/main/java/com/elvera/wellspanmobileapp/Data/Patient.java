/*
 * Fetches the user's patients from WPAPIPatientManager on a background thread and turns each one
 * into a model that holds its account id and name. An "other" entry with id "0" is appended last.
 * On the UI thread the list is bound to the spinner, which then moves to the patient whose id was
 * passed in. If loading failed, an error dialog is shown instead. getPatient and getPatientIndex
 * read the same list, so they work only after the task has filled it.
 */
package com.elvera.wellspanmobileapp.Data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.JsonSyntaxException;
import com.elvera.wellspanmobileapp.R;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's patients from WPAPIPatientManager into model objects. An extra "other" entry is
 * added at the end. Run as a task, it binds them to the spinner on the selected patient.
 */
public class Patient extends AsyncTask<String, Void, String> {

    private Context _context;
    private ArrayList<com.elvera.wellspanmobileapp.Models.Patient> _patients;
    private String _selectedPatientId;
    private Spinner _spinPatients;

    public Patient() {
    }

    public Patient(Context context, Spinner spinPatients, String selectedPatientId) {
        this._context = context;
        this._spinPatients = spinPatients;
        this._selectedPatientId = selectedPatientId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        // _patients is null when getPatients throws. Once the parse loop completes, the list holds
        // at least the "other" entry, so an account with no patients still reaches the spinner
        // branch.
        if (this._patients == null || this._patients.size() == 0) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(_context);
            builderSingle.setCancelable(true);
            builderSingle.setMessage(_context.getString(R.string.patient_error_message));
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
            ArrayAdapter<com.elvera.wellspanmobileapp.Models.Patient> dataAdapter = new ArrayAdapter<com.elvera.wellspanmobileapp.Models.Patient>(_context,
                    android.R.layout.simple_spinner_item, android.R.id.text1,this._patients);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spinPatients.setAdapter(dataAdapter);

            // An id that matches no patient makes getPatientIndex return 0, so the spinner falls
            // back to its first entry.
            if (_selectedPatientId != null && !_selectedPatientId.isEmpty()) {
                if (!_patients.isEmpty()) {
                    _spinPatients.setSelection(getPatientIndex(_selectedPatientId));
                }
            }
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // getPatients runs here, off the UI thread. Its exceptions are only printed, which
            // leaves _patients null for onPostExecute to report.
            List<IWPPatient> patientList = getPatients();
            ParseResults(patientList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public List<IWPPatient> getPatients() throws Exception {
        return WPAPIPatientManager.getPatients();
    }

    private void ParseResults(List<IWPPatient> result) {
        try {
            _patients = new ArrayList<>();
            for (IWPPatient p : result) {
                _patients.add(new com.elvera.wellspanmobileapp.Models.Patient(p.getAccountId(), p.getName()));
            }
            // The "other" entry always goes last with account id "0". RefillHistory treats patient
            // id "0" as someone who is not a listed patient and uses the logged-in user's account
            // instead.
            _patients.add(new com.elvera.wellspanmobileapp.Models.Patient("0", _context.getString(R.string.patient_other)));

        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public com.elvera.wellspanmobileapp.Models.Patient getPatient(int index) {
        // An index out of range, such as -1, returns the first patient instead of throwing.
        if (index >= 0 && index < _patients.size()){
            return _patients.get(index);
        } else
            return _patients.get(0);
    }

    public int getPatientIndex(String accountId) {
        Log.d("getPatientIndex","getPatientIndex");
        com.elvera.wellspanmobileapp.Models.Patient selectedItem = null;
        for (com.elvera.wellspanmobileapp.Models.Patient p : _patients) {
            // The search stops at the first patient with this account id. With no match the method
            // returns 0, the first entry, rather than -1.
            if (p.AccountId.equals(accountId)) {
                selectedItem = p;
                break;
            }
        }

        if (selectedItem == null){
            return 0;
        } else {
            return _patients.indexOf(selectedItem);
        }
    }

}
