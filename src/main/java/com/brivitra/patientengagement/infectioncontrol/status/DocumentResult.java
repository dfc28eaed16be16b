/*
 * Gson model of the answer to a vaccination record request. It adds a generation status, read from
 * the "Status" key, to the document id it inherits from VaccinePdfInfo.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a vaccination record request: the document, or how far its generation got.
 */
public class DocumentResult extends VaccinePdfInfo {
    public enum DocumentStatus {
        GeneratingDocument,
        DocumentGenerated,
        Failed
    }

    @SerializedName("Status")
    private DocumentStatus status;

    public DocumentStatus getStatus() {
        return status;
    }
}
