/*
 * Builds a refill Order from form values and posts it as JSON to the v7 refill endpoint, either
 * for a listed patient or for another person. The user is told the outcome in a dialog. The
 * server's reply counts as success only when it parses as a UUID after its quotes are removed. The
 * dialog's OK button reopens RefillFragment in refill_container for the same patient, so _context
 * has to be a FragmentActivity.
 */
package com.elvera.wellspanmobileapp.Data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvera.wellspanmobileapp.Models.Order;
import com.elvera.wellspanmobileapp.Models.Refill;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RefillFragment;
import com.elvera.wellspanmobileapp.RestClient;

import java.util.ArrayList;
import java.util.UUID;

public class SubmitOrder extends AsyncTask<String, Void, String> {

    private Context _context;
    private ProgressDialog _progressdialog;
    /**
     * Chooses the "other" refill endpoint, sets the Order's other flag, and picks the patient id
     * passed back to RefillFragment.
     */
    private Boolean _isOther = false;
    private String _fname;
    private String _lname;
    private String _dob;
    private String _sms;
    private String _email;
    private String _comments;
    private String _locationId;
    private String _patientId;
    /**
     * Sent in every Order to mark the request as coming from this client.
     */
    private String _sourceSystem = "ANDROID";
    private ArrayList<Refill> _refills;

    public ProgressDialog getProgressDialog() {
        return _progressdialog;
    }

    public void setProgressDialog(ProgressDialog pDialog) {
        this._progressdialog = pDialog;
    }

    /**
     * Used when ordering for someone who is not a listed patient: the name and date of birth are
     * included and _isOther is set.
     */
    public SubmitOrder(Context context, String fname, String lname, String dob, String comments, String sms, String email, String locationId, String patientId, ArrayList<Refill> refills) {
        this._context = context;
        this._isOther = true;
        this._fname = fname;
        this._lname = lname;
        this._dob = dob;
        this._comments = comments;
        this._sms = sms;
        this._email = email;
        this._locationId = locationId;
        this._refills = refills;
        this._patientId = patientId;
    }

    /**
     * Used for a listed patient. First name, last name and date of birth stay null in the Order.
     */
    public SubmitOrder(Context context, String comments, String sms, String email, String locationId, String patientId, ArrayList<Refill> refills) {
        this._context = context;
        this._isOther = false;
        this._sms = sms;
        this._email = email;
        this._comments = comments;
        this._locationId = locationId;
        this._patientId = patientId;
        this._refills = refills;
    }

    @Override
    protected void onPreExecute() {
        _progressdialog = ProgressDialog.show(_context, _context.getString(R.string.please_wait), _context.getString(R.string.submitting_order), true);
    }

    @Override
    protected void onPostExecute(String result) {

        if (_progressdialog.isShowing()) {
            _progressdialog.dismiss();
        }

        UUID uuid = null;
        try {
            // An empty or non-UUID reply makes fromString throw, which leaves uuid null and
            // selects the failure text below.
            uuid = UUID.fromString(result);
        } catch (Exception ignored) {

        }

        String title = "";
        String message = "";

        if (uuid != null) {
            title = _context.getString(R.string.rx_success_title);
            message = _context.getString(R.string.rx_success_message);

            // The notification message is chosen when either contact field is non-null, even if
            // that field is empty.
            if (_email != null || _sms != null) {
                message = _context.getString(R.string.rx_success_with_notification_message);
            }
        } else {
            title = _context.getString(R.string.rx_fail_title);
            message = _context.getString(R.string.rx_fail_message);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        // The dialog cannot be cancelled, so the user must press OK, which is the only path back
        // to the refill screen.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(_context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Fragment fragment = null;
                try {

                    Bundle bundle = new Bundle();
                    // The patient id is passed on so the refill screen reopens for that patient
                    // ("0" for another person).
                    bundle.putString("patient_id", _isOther ? "0" : _patientId);
                    // RefillFragment is created by reflection. If that fails, the exception is
                    // printed.
                    fragment = RefillFragment.class.newInstance();
                    fragment.setArguments(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((FragmentActivity) _context).getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.refill_container,
                                fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        AlertDialog refillDialog = dialogBuilder.create();
        refillDialog.show();
    }


    @Override
    protected String doInBackground(String... strings) {
        try {
            // Any exception that escapes sendOrder yields an empty string, which onPostExecute
            // treats as a failure.
            return sendOrder();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return "";
    }

    private String sendOrder() {

        String result = null;

        try {
            Order order = new Order(_locationId, _fname, _lname, _dob, _sms, _email, _comments, _patientId, _isOther, _sourceSystem, _refills);
            RestClient rc = new RestClient(_context);
            if (rc.checkConnection()) {
                String url = _context.getString(R.string.data_service_provider_v7);
                url = (_isOther == true) ? url + _context.getString(R.string.rx_refill_request_other) : url + _context.getString(R.string.rx_refill_request);
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                result = rc.PostDataString(url, gson.toJson(order));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every double quote is removed, so a reply wrapped in quote marks, as a JSON string would
        // be, becomes bare text that UUID.fromString can parse. With no connection the result is
        // still null and this line throws, and doInBackground turns that into an empty string.
        return result.replace("\"", "");
    }

}
