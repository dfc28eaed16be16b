/*
 * Keeps the patient's infection-control status in a LiveData that survives configuration changes,
 * and fills it from a web service. The first getStatus call creates the LiveData and starts one
 * fetch. Later calls return the same instance without fetching, and refreshStatus fetches again
 * into it. setStatus relies on getStatus having run first, because statusData is created only
 * there.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public class InfectionControlViewModel extends ViewModel {
    private MutableLiveData<PatientInfectionControlStatus> statusData;

    private void fetchStatus(PatientContext patientContext) {
        WebService<PatientInfectionControlStatus> ws = PatientInfectionControlStatus.loadStatus(patientContext);
        ws.setCompleteListener(new OnWebServiceCompleteListener<PatientInfectionControlStatus>() {
            @Override
            public void onWebServiceComplete(PatientInfectionControlStatus result) {
                // setValue must run on the main thread, so the web service has to deliver this
                // callback there.
                statusData.setValue(result);
            }
        });
        ws.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // A failed load publishes null, so observers must treat a null status as the error
                // state.
                statusData.setValue(null);
            }
        });
        ws.run();
    }

    public LiveData<PatientInfectionControlStatus> getStatus(PatientContext patientContext) {
        if (statusData == null) {
            statusData = new MutableLiveData<>();
            fetchStatus(patientContext);
        }

        return statusData;
    }

    public void setStatus(PatientInfectionControlStatus status) {
        statusData.setValue(status);
    }

    public void refreshStatus(PatientContext patientContext) {
        fetchStatus(patientContext);
    }
}
