/*
 * Fetches a patient's refill order history as JSON from the versioned data service on a background
 * thread. The orders are shown in an EmptyRecyclerView, in the reverse of the Order model's
 * ordering. A ProgressDialog built in the constructor is shown in onPreExecute and dismissed in
 * onPostExecute. Patient id "0" selects the other-patient endpoint, which is queried with the
 * logged-in user's account id.
 */
package com.elvera.wellspanmobileapp.Data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elvera.wellspanmobileapp.Adapters.RefillHistoryAdapter;
import com.elvera.wellspanmobileapp.Models.Order;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RestClient;
import com.elvera.wellspanmobileapp.Views.EmptyRecyclerView;

import epic.mychart.android.library.api.user.WPAPIUserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RefillHistory extends AsyncTask<String, Void, String> {

    private Context _context;
    private EmptyRecyclerView _recyclerView;
    private ArrayList<Order> _orders = new ArrayList<Order>();
    private ProgressDialog _progressdialog;
    private String _patientId;
    private boolean _isOtherPatient;

    public RefillHistory(){}

    public RefillHistory(Context context, EmptyRecyclerView recyclerView, String patientId) {
        this._context = context;
        this._recyclerView = recyclerView;
        // patientId must not be null here, because equals is called on it.
        this._isOtherPatient = patientId.equals("0");
        // For example, id "0" sets _isOtherPatient and swaps in the current account id from
        // WPAPIUserManager, so the URL becomes the base, then the other-history path, then that
        // account id.
        this._patientId = (this._isOtherPatient == true) ? WPAPIUserManager.getUser().getAccountId() : patientId; //if other we want to use the logged in user
        _progressdialog = new ProgressDialog(_context);
        _progressdialog.setCancelable(true);
        _progressdialog.setCanceledOnTouchOutside(false);
        // The back key hides the dialog instead of cancelling it or the task, so the fetch
        // continues and its results still reach the list.
        _progressdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back button only hides the dialog
                if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                    if(_progressdialog.isShowing())
                        _progressdialog.hide();
                    return true;
                }
                return false;
            }

        });
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // A task cancelled before it starts skips the request entirely and returns an empty
            // string.
            if (isCancelled()) {
                return "";
            } else {
                ParseResults(getOrders());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (isCancelled()) {
        } else {
            try {
                if (_progressdialog.isShowing())
                    _progressdialog.dismiss();
            } catch (Exception ex) {
              ///do nothing
            }
            // Orders are put in the reverse of the Order model's natural ordering. Null and empty
            // lists are not sorted.
            if (_orders != null && !_orders.isEmpty()) {
                Collections.sort(_orders, Collections.reverseOrder());
            }
            // A null list means the request or the parse failed. An empty list, from an empty
            // reply, shows nothing and raises no toast.
            if (_orders == null) {
                Toast.makeText(_context, R.string.history_error_message, Toast.LENGTH_LONG).show();
            }
            // The adapter is set even after a failure, when _orders is null.
            RefillHistoryAdapter adapter = new RefillHistoryAdapter(_context, _orders);
            _recyclerView.checkIfEmpty();
            _recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onPreExecute() {

        try {
            if (isCancelled()) {
            } else {
                if (_progressdialog != null) {
                    _progressdialog.setMessage("Retrieving data ...");
                    _progressdialog.show();
                }
            }
        } catch(Exception ex){
            //do nothing
        }

    }

    private String getOrders() throws Exception {

        String url = _context.getString(R.string.data_service_provider_v7);
        // For a listed patient the URL is the v7 base, then the rx_refill_history path, then the
        // patient id appended on the next line. An "other" request uses the
        // rx_refill_history_other path instead.
        url = (_isOtherPatient == true) ? url + _context.getString(R.string.rx_refill_history_other) : url + _context.getString(R.string.rx_refill_history);
        url += _patientId;
        RestClient c = new RestClient(_context);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String result = null;
        // With no connection the result stays null, and ParseResults turns that into a null
        // _orders.
        if (c.checkConnection()) {
            result = c.GetData(url);
        }

        return result;
    }

    private void ParseResults(String result) {
        try {
            final Type listType = new TypeToken<List<Order>>() {
            }.getType();

            // A null result (no connection) throws on equals and is caught. That and malformed
            // data leave _orders null, which onPostExecute reports. An empty result is skipped and
            // keeps the initial empty list.
            if(!result.equals("")) {
                this._orders = new Gson().fromJson(result, listType);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            this._orders = null;
        }

    }
}
