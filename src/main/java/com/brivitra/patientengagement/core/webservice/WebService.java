/*
 * run() starts an AsyncTask whose background step, call(), posts the JSON body and parses the
 * reply. Any failure comes back as a WebServiceFailedException value instead of being thrown.
 * onPostExecute then sends the value to one listener, chosen by its type. Listeners are read only
 * when the result arrives, so set them before then; a missing listener drops that outcome.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One JSON call to the organization's web services for a signed-in user. The path follows the
 * Interconnect base directly ("_YYYY/route" for a versioned service, "/route" otherwise).
 * The request object goes as the JSON body, the answer is read into the response type. run()
 * makes the call off the main thread and reports to the listeners on the main thread.
 */
public class WebService<T> {
    private final UserContext context;
    private final String path;
    private final Object request;
    private final Type responseType;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;

    public WebService(UserContext context, String path, Object request, Type responseType) {
        this.context = context;
        this.path = path;
        this.request = request;
        this.responseType = responseType;
    }

    public void setCompleteListener(OnWebServiceCompleteListener<T> listener) {
        completeListener = listener;
    }

    public void setErrorListener(OnWebServiceErrorListener listener) {
        errorListener = listener;
    }

    public void run() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // Exceptions become return values so the main thread sees them. Anything other
                // than a WebServiceFailedException, such as a connection or JSON error, is wrapped
                // with status code 0.
                try {
                    return call();
                } catch (WebServiceFailedException e) {
                    return e;
                } catch (Exception e) {
                    return new WebServiceFailedException(e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                // A result of any other type, null included, goes to the complete listener.
                if (result instanceof WebServiceFailedException) {
                    if (errorListener != null) {
                        errorListener.onWebServiceError((WebServiceFailedException) result);
                    }
                } else if (completeListener != null) {
                    completeListener.onWebServiceComplete((T) result);
                }
            }
        }.execute();
    }

    private Object call() throws IOException, WebServiceFailedException {
        // The path is appended straight to the base URL. If no base URL is set, the string starts
        // with "null" and new URL throws; that error reaches the error listener with status 0.
        URL url = new URL(UrlProvider.getInstance().getUrl(UrlType.Interconnect) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Every call carries the signed-in user's token in the Authorization header.
            connection.setRequestProperty("Authorization", "MyChart " + context.getUser().getToken(TokenType.MyChart));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GsonUtil.getGson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. Any other status, including 201 or 204, fails with the
            // server's message and code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new WebServiceFailedException(connection.getResponseMessage(), code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1, then decodes it as
                // UTF-8 and parses it into responseType.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return GsonUtil.getGson().fromJson(body.toString("UTF-8"), responseType);
            }
        } finally {
            // Runs on every path, error or not, after the streams are closed.
            connection.disconnect();
        }
    }
}
