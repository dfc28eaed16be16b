/*
 * Wraps HttpURLConnection for JSON and form requests. Every public call builds its body and
 * headers and hands them to send, which makes one round trip and returns the whole reply as UTF-8
 * text. GetData turns any IOException into a printed stack trace and null, while the POST methods
 * pass it on to the caller. checkConnection only reads the device's network state and sends
 * nothing, so callers can test it before a request.
 */
package com.elvera.wellspanmobileapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the app's data service over HTTP. Replies come back as the body text; a failed GET gives
 * null, a failed POST throws.
 */
public class RestClient
{
    private Context _context;

    public RestClient(Context context)
    {
        this._context = context;
    }

    public boolean checkConnection()
    {
        // Needs the network-state permission. getActiveNetworkInfo gives null when no network is
        // active, and that reads as not connected.
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public String GetData(String url)
    {
        try
        {
            return send("GET", url, null, null, null);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public String PostDataString(String url, String json) throws IOException
    {
        return send("POST", url, "application/json; charset=utf-8", json, null);
    }

    /**
     * The params go along as request headers.
     */
    public String PostDataString(String url, String json, HashMap<String, String> params) throws IOException
    {
        return send("POST", url, "application/json; charset=utf-8", json, params);
    }

    /**
     * The params are sent as a form.
     */
    public String PostData(String url, HashMap<String, String> params) throws IOException
    {
        // Pairs are joined with '&' in the map's iteration order, which a HashMap leaves
        // unspecified. Each key and value is URL-encoded and a null value becomes empty, so {a: "x
        // y", b: null} sends a=x+y and b= in some order.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet())
        {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        return send("POST", url, "application/x-www-form-urlencoded; charset=utf-8", form.toString(), null);
    }

    private String send(String method, String url, String contentType, String body, HashMap<String, String> headers) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            conn.setRequestMethod(method);
            // Waits up to 15 s to connect and 30 s for data. Running out throws a
            // SocketTimeoutException, which GetData turns into null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/json");
            // Caller headers are set after Accept, so they can replace it. A Content-Type among
            // them is in turn replaced below when there is a body.
            if (headers != null)
            {
                for (Map.Entry<String, String> h : headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null)
            {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it has not gone out yet. Any status outside 200 to 299, such as
            // 404, becomes an IOException naming the method, URL and status.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException(method + " " + url + " answered " + status);
            try (InputStream in = conn.getInputStream())
            {
                // All bytes are collected before decoding, so a UTF-8 character split across two
                // 4096-byte reads is still decoded whole.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; )
                    buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        }
        finally
        {
            // Runs on success and on failure alike, so the connection is released either way.
            conn.disconnect();
        }
    }
}
