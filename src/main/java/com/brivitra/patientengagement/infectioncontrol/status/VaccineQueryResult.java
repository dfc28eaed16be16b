/*
 * Gson model of the registry query state: its status, whether it may be retried, and whether
 * querying is enabled at all.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The state of the patient's immunization registry query.
 */
public class VaccineQueryResult implements Serializable {
    public enum QueryStatus {
        NotStarted,
        InProgress,
        CompleteNewData,
        CompleteNoData,
        Disabled,
        Failed
    }

    @SerializedName("Status")
    private QueryStatus status;

    /**
     * Both flags are primitives, so a key missing from the JSON reads as false.
     */
    @SerializedName("CanRetry")
    private boolean canRetry;

    @SerializedName("IsQueryEnabled")
    private boolean queryEnabled;

    public QueryStatus getStatus() {
        return status;
    }

    public boolean canRetry() {
        return canRetry;
    }

    public boolean isQueryEnabled() {
        return queryEnabled;
    }
}
