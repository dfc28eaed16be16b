package com.brivitra.patientengagement.core.component;

public interface IMyChartNowComponentAPI extends IComponentAPI {
    void onPatientContextChanged();

    void setMyChartNowHasShownForCurrPatient(boolean hasShown);
}
