package com.elvera.wellspanmobileapp.Data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvera.wellspanmobileapp.MainActivity;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RestClient;
import com.elvera.wellspanmobileapp.Utilities;

import java.util.HashMap;

/**
 * Sends user feedback with a progress dialog. Once sent it shows a thank-you toast and opens
 * MainActivity; otherwise it tells the user that the feedback could not be sent.
 */
public class Feedback extends AsyncTask<String, Void, String> {

    private ProgressDialog _progressdialog;
    private Context _context;
    private String _email;
    private String _message;
    private HashMap<String, String> _params;

    public ProgressDialog getProgressDialog() {
        return _progressdialog;
    }

    public void setProgressDialog(ProgressDialog pDialog) {
        this._progressdialog = pDialog;
    }

    public Feedback(){}

    public Feedback(Context context, String email, String message) {
        this._context = context;
        this._email = email;
        this._message = message;
    }

    @Override
    protected void onPreExecute() {
        // The indeterminate dialog created here is the one onPostExecute dismisses.
        _progressdialog = ProgressDialog.show(_context, "Please wait...", "Submitting feedback...", true);
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means there was no connection or the post threw; the form stays open so
        // the user can send it again.
        _progressdialog.dismiss();
        if (result == null) {
            Toast.makeText(_context, "Your feedback could not be sent. Please try again later.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(_context, "Thank you, your feedback is appreciated.",
                Toast.LENGTH_SHORT).show();
        //go back to main
        Intent intent = new Intent(_context, MainActivity.class);
        _context.startActivity(intent);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            makeRequest();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return "";
    }

    public void makeRequest() throws Exception {

        String url = _context.getString(R.string.data_service_provider) + "/Feedback/";
        _params = new HashMap<String, String>();
        _params.put("email", _email);
        _params.put("subject", "Android Feedback");
        // The body is HTML: two <br /> line breaks and a marker line, then the user's message,
        // then the device info.
        _params.put("body", "<br /><br />--- USER FEEDBACK ---<br />" + _message + Utilities.getDeviceInfo(_context));
        RestClient rc = new RestClient(_context);
        if (rc.checkConnection()) {
            rc.PostData(url, _params);
        } else {
            throw new Exception("No connection");
        }
    }
}
