/*
 * Its one constant selects the base URL that both web callers build on.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of service base URL a component can ask for.
 */
public enum UrlType {
    Interconnect
}
