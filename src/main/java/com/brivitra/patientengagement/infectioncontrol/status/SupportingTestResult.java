/*
 * Gson model of one test result: its testing status, the server's date string and the organization
 * that reported it. getDate converts the stored string through DateUtil on every read. The
 * organization is passed on so views can show where the result came from, as DetailRowView does
 * with the first result in the list.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A test result behind the testing status, with the organization that reported it.
 */
public class SupportingTestResult implements Serializable {
    @SerializedName("Status")
    private TestingStatus status;

    @SerializedName("Date")
    private String date;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organization;

    public TestingStatus getStatus() {
        return status;
    }

    public Date getDate() {
        return DateUtil.getDateFromServerDateFormat(date);
    }

    public PEOrganizationInfo getOrganization() {
        return organization;
    }
}
