/*
 * Posts the device, serialized to JSON, to a registration URL taken from string resources, on a
 * background thread. The request is sent only when RestClient reports a connection. Any exception
 * is printed and the task result is always an empty string, so the caller never learns whether
 * registration succeeded.
 */
package com.elvera.wellspanmobileapp.Data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvera.wellspanmobileapp.Models.Device;
import com.elvera.wellspanmobileapp.R;
import com.elvera.wellspanmobileapp.RestClient;

import java.util.HashMap;

public class DeviceRegistration extends AsyncTask<String, Void, String> {

    private Context _context;
    private Device _device;

    public DeviceRegistration(){}

    public DeviceRegistration(Context context, Device device) {
        this._context = context;
        this._device = device;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
                registerDevice();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private String registerDevice() throws Exception {
        String url = this._context.getString(R.string.device_registration_url);
        // HTML escaping is turned off so that characters such as < and & in device fields reach
        // the server as they are, not as unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        RestClient c = new RestClient(this._context);
        String result = null;
        if (c.checkConnection()) {
            HashMap<String, String> params = new HashMap<String, String>();
            // One key/value pair, with both parts read from string resources, goes to
            // PostDataString along with the JSON body.
            params.put(_context.getString(R.string.device_reg_key), _context.getString(R.string.device_reg_value));
            result = c.PostDataString(url, gson.toJson(_device),params);
        }
        return result;
    }

}
