/*
 * Gson wrapper whose only field is the query state under "QueryResult"; it is null when that key
 * is absent.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a registry query poll or submission.
 */
public class VaccineStatusResponse {
    @SerializedName("QueryResult")
    private VaccineQueryResult queryResult;

    public VaccineQueryResult getQueryResult() {
        return queryResult;
    }
}
