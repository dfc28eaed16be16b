package com.brivitra.patientengagement.continuingcare;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.IMyChartWebViewListener;
import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Opens the Continuing Care page's epichttp:// links for the encounter's patient.
 */
public class ContinuingCareWebListener implements IMyChartWebViewListener {
    /**
     * This is the only state, so writeToParcel and CREATOR must both carry it or the patient is
     * lost when the fragment is recreated.
     */
    private final EncounterContext encounterContext;

    private ContinuingCareWebListener(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    public static ContinuingCareWebListener create(EncounterContext encounterContext) {
        return new ContinuingCareWebListener(encounterContext);
    }

    @Override
    public void onEpicHttpLink(@NonNull Context context, @NonNull String url) {
        // The component is looked up on every link rather than cached, so a registration made or
        // removed later is seen. When no deep-link component is registered, the link does nothing.
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            deepLinkAPI.launchActivity(context, encounterContext.getPatient(), url, "");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exactly one parcelable is written, and createFromParcel reads it back from the same
        // position, so the two must change together.
        dest.writeParcelable(encounterContext, flags);
    }

    public static final Creator<ContinuingCareWebListener> CREATOR = new Creator<ContinuingCareWebListener>() {
        @Override
        public ContinuingCareWebListener createFromParcel(Parcel in) {
            // EncounterContext's class loader lets the parcel find that class when the fragment's
            // arguments are restored.
            return new ContinuingCareWebListener(in.<EncounterContext>readParcelable(EncounterContext.class.getClassLoader()));
        }

        @Override
        public ContinuingCareWebListener[] newArray(int size) {
            return new ContinuingCareWebListener[size];
        }
    };
}
