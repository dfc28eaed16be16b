/*
 * Failure callback for WebService, called on the main thread with the wrapped error.
 */
package com.brivitra.patientengagement.core.webservice;

public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException exception);
}
