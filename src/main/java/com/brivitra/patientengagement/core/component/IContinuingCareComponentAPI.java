package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Continuing Care component ABC
 */
public interface IContinuingCareComponentAPI extends IComponentAPI {

    /**
     * The third argument here is the screen title. In getOpenListFragment the third argument
     * selects which view to show.
     */
    Fragment getContinuingCareFragment(@NonNull EncounterContext encounterContext, @NonNull Context context, @NonNull String title);
    Fragment getOpenListFragment(@NonNull EncounterContext encounterContext, @NonNull Context context, @NonNull String epicHttpValue);
    ComponentAccessResult hasAccessForContinuingCare(@NonNull EncounterContext encounterContext);

}
