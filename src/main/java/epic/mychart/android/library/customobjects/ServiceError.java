/*
 * Records the outcome of one web-service call so that callers and callbacks can inspect it after
 * the connection is gone. readResponse fills in the status, success, cached flag, body, result
 * and, optionally, the community link header from an HttpURLConnection. Any IOException becomes a
 * failed outcome through setError. Parsers later replace the result with setResult, and clear
 * resets the per-call fields so one object can serve call after call.
 */
package epic.mychart.android.library.customobjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The outcome of one web-service call: success, HTTP status, the response text, the parsed result
 * and any exception. A failed call is handed to ResponseCallback.onError as this object.
 */
public class ServiceError {
    /**
     * Response header listing linked organizations, e.g. "orgA~orgB".
     */
    public static final String COMMUNITY_LINK_HEADER = "X-Epic-H2G-CommunityLinkHeader";

    private String baseUrl;
    private String requestUrl;
    private boolean success;
    private int statusCode;
    private String responseString;
    private String communityLinkHeader;
    private Object result;
    private Throwable exception;
    private boolean cached;
    private boolean handled;

    public ServiceError() {
    }

    public ServiceError(Throwable exception) {
        setError(exception);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Reads status and body; 2xx is success, and the body is then also the result (parsing
     * calls replace it). With readCommunityHeader, the linked-organizations
     * header is kept as "X-Epic-H2G-CommunityLinkHeader~org1~org2".
     */
    public void readResponse(HttpURLConnection connection, boolean readCommunityHeader) {
        try {
            statusCode = connection.getResponseCode();
            // Only 2xx counts as success: a 204 succeeds, while a 304 sets cached and leaves
            // success false.
            success = statusCode >= 200 && statusCode < 300;
            cached = statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
            // A failed response carries its body on the error stream, which can be null; a null
            // stream leaves an empty body string rather than null.
            InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
            responseString = stream == null ? "" : readAll(stream);
            // A successful empty body still gives a non-null result (""), so isSilent stays false
            // for any response that was actually read.
            result = success ? responseString : null;
            if (readCommunityHeader) {
                String header = connection.getHeaderField(COMMUNITY_LINK_HEADER);
                // A missing header leaves null. Without readCommunityHeader the field keeps
                // whatever it held before.
                communityLinkHeader = header == null ? null : COMMUNITY_LINK_HEADER + "~" + header;
            }
        } catch (IOException e) {
            setError(e);
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is copied in 8192-byte chunks and decoded as UTF-8 only at the end, so a
            // multi-byte character split across two chunks stays intact. The finally block closes
            // the stream even when a read fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccessFlag(boolean success) {
        this.success = success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The server refused the session's credentials.
     */
    public boolean isSecurityException() {
        // True for HTTP 401, or when the recorded exception is a java.lang.SecurityException.
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || exception instanceof SecurityException;
    }

    public boolean isCached() {
        return cached;
    }

    public String getResponseString() {
        return responseString;
    }

    /**
     * The linked-organizations header, see readResponse.
     */
    public String getCommunityLinkHeader() {
        return communityLinkHeader;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Sets the response text and whether the call succeeded.
     */
    public void setResult(String responseString, boolean success) {
        // Leaves the result field unchanged; set it separately with setResult(Object).
        this.responseString = responseString;
        this.success = success;
    }

    public void setError(Throwable error) {
        // Unlike setException, this also marks the call failed.
        exception = error;
        success = false;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Forgets the previous call's outcome before the next call through the same client.
     */
    public void clear() {
        // handled, baseUrl and requestUrl are kept across clear.
        success = false;
        statusCode = 0;
        responseString = null;
        communityLinkHeader = null;
        result = null;
        exception = null;
        cached = false;
    }

    /**
     * A call that was skipped (no session, or offline) ends "successful" with no result: nothing to report.
     */
    public boolean isSilent() {
        // True, for example, after setSuccessFlag(true) on a fresh object whose result was never
        // set.
        return success && result == null && exception == null;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
