// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.HashMap;
import java.util.Map;

/**
 * An answer of the portal stand-in.
 */
public final class PortalResponse {
    private final int statusCode;
    private final String contentType;
    private final String body;
    private final Map<String, String> headers = new HashMap<>();

    private PortalResponse(int statusCode, String contentType, String body) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.body = body == null ? "" : body;
    }

    public static PortalResponse xml(String xml) {
        return new PortalResponse(200, "text/xml; charset=utf-8", xml);
    }

    public static PortalResponse html(String html) {
        return new PortalResponse(200, "text/html; charset=utf-8", html);
    }

    public static PortalResponse status(int statusCode, String text) {
        return new PortalResponse(statusCode, "text/plain; charset=utf-8", text);
    }

    public PortalResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    int statusCode() {
        return statusCode;
    }

    String contentType() {
        return contentType;
    }

    String body() {
        return body;
    }

    Map<String, String> headers() {
        return headers;
    }
}
