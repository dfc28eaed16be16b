package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.UserContext;

public interface IHomePageComponentAPI extends IComponentAPI {
    ComponentAccessResult hasAccessForHomePage(@NonNull UserContext userContext);
}
