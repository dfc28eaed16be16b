/*
 * Its one constant selects the token WebService sends in the Authorization header.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of authorization token a component can ask for.
 */
public enum TokenType {
    MyChart
}
