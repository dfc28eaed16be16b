/*
 * How a component host presents a fragment handed to it: as a drill-down or as an alert.
 */
package com.brivitra.patientengagement.core.component;

/**
 * How a component host shows a fragment that a component screen hands it.
 */
public enum NavigationType {
    DRILLDOWN,
    ALERT
}
