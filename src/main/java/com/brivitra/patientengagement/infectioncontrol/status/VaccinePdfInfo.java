/*
 * Gson model of a generated vaccination record, holding only its "DocumentId". DocumentResult
 * extends it, so a document answer carries the id next to its status.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The vaccination record document, once the server has generated one.
 */
public class VaccinePdfInfo implements Serializable {
    @SerializedName("DocumentId")
    private String documentId;

    public String getDocumentId() {
        return documentId;
    }
}
