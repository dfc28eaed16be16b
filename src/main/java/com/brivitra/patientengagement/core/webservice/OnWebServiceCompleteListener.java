/*
 * Success callback for WebService, called on the main thread with the parsed response.
 */
package com.brivitra.patientengagement.core.webservice;

public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T result);
}
