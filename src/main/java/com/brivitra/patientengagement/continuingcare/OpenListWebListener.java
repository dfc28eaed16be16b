package com.brivitra.patientengagement.continuingcare;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.IMyChartWebViewListener;

/**
 * Opens the epichttp:// links of a Continuing Care list page for the current patient.
 */
public class OpenListWebListener implements IMyChartWebViewListener {

    public OpenListWebListener() {
    }

    @Override
    public void onEpicHttpLink(@NonNull Context context, @NonNull String url) {
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // With no deep-link component registered, the link is ignored instead of failing.
        if (deepLinkAPI == null) {
            return;
        }
        // The link API answers null when the link is refused or handled elsewhere.
        Intent intent = deepLinkAPI.makeIntentForActivity(url, context);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is nothing to write because the class has no fields, and createFromParcel likewise
     * reads nothing; adding a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<OpenListWebListener> CREATOR = new Creator<OpenListWebListener>() {
        @Override
        public OpenListWebListener createFromParcel(Parcel in) {
            // Nothing is read back because nothing was written.
            return new OpenListWebListener();
        }

        @Override
        public OpenListWebListener[] newArray(int size) {
            return new OpenListWebListener[size];
        }
    };
}
