/*
 * Carries the HTTP status for a rejected response, or 0 when a lower-level error was wrapped.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * A web-service call that did not succeed; carries the HTTP status when there was one.
 */
public class WebServiceFailedException extends Exception {
    private final int statusCode;

    public WebServiceFailedException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public WebServiceFailedException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }

    /**
     * Zero marks a wrapped cause rather than a server answer.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
