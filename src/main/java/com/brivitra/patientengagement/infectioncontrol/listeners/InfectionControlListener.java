/*
 * Callback contract for a refresh request and for receiving a changed infection-control status.
 */
package com.brivitra.patientengagement.infectioncontrol.listeners;

import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;

public interface InfectionControlListener {
    void onRefresh();
    void onStatusChanged(PatientInfectionControlStatus status);
}
