/*
 * Gson model of one vaccine dose: its name, the date string of when it was given, and five flags.
 * The flags are primitives, so a key missing from the JSON leaves that flag false. VaccineItemView
 * shows its pending text when either of the two pending flags is true.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One dose of the vaccine series: given, due or waiting for an update.
 */
public class VaccineDose implements Serializable {
    @SerializedName("Name")
    private String name;

    @SerializedName("AdministeredDate")
    private String administeredDate;

    @SerializedName("IsAdministered")
    private boolean administered;

    @SerializedName("IsCompleted")
    private boolean completed;

    @SerializedName("IsRequired")
    private boolean required;

    @SerializedName("HasPendingUpdate")
    private boolean pendingUpdate;

    @SerializedName("HasPendingRequest")
    private boolean pendingRequest;

    public String getName() {
        return name;
    }

    /**
     * Converts through DateUtil on every call; the field keeps the string exactly as the server
     * sent it.
     */
    public Date getAdministeredDate() {
        return DateUtil.getDateFromServerDateFormat(administeredDate);
    }

    public boolean isAdministered() {
        return administered;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean hasPendingUpdate() {
        return pendingUpdate;
    }

    public boolean hasPendingRequest() {
        return pendingRequest;
    }
}
