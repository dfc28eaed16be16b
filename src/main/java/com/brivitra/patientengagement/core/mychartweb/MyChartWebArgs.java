/*
 * Parcelable arguments for the web fragment. They hold the patient context, whose user supplies
 * the base URL and token; an encounter context; the relative page path; and the query parameters.
 * The fragment reads them back from its arguments, so writeToParcel and CREATOR must handle the
 * fields in the same order.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Names the portal web page a MyChartWebViewFragment loads, for whom, and with which query parameters.
 */
public class MyChartWebArgs implements Parcelable {
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String webPage;
    private final ArrayList<Parameter> parameters;

    public MyChartWebArgs(PatientContext patientContext, EncounterContext encounterContext, String webPage, ArrayList<Parameter> parameters) {
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.webPage = webPage;
        // Null parameters become an empty list, so the fragment can loop over getParameters
        // without a null check. A non-null list is kept as given, not copied.
        this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public EncounterContext getEncounterContext() {
        return encounterContext;
    }

    public String getWebPage() {
        return webPage;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in these arguments.
     */
    public ArrayList<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is patient, encounter, page, parameters; createFromParcel reads them in
        // exactly this order.
        dest.writeParcelable(patientContext, flags);
        dest.writeParcelable(encounterContext, flags);
        dest.writeString(webPage);
        dest.writeTypedList(parameters);
    }

    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel in) {
            // One class loader serves both nested parcelables, so it must be able to see
            // PatientContext and EncounterContext.
            ClassLoader loader = MyChartWebArgs.class.getClassLoader();
            // Going back through the constructor reapplies the empty-list default to the
            // parameters.
            return new MyChartWebArgs(in.<PatientContext>readParcelable(loader), in.<EncounterContext>readParcelable(loader),
                    in.readString(), in.createTypedArrayList(Parameter.CREATOR));
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
