/*
 * Gson-mapped record of an organization: its ID, its name and whether it is external, read from
 * the JSON keys OrganizationID, OrganizationName and IsExternal. It is Serializable, so it can be
 * passed in Intents or Bundles.
 */
package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The organization a piece of data came from. An external organization is one other than the
 * signed-in user's own.
 */
public class PEOrganizationInfo implements Serializable {
    @SerializedName("OrganizationID")
    private String organizationId;

    @SerializedName("OrganizationName")
    private String organizationName;

    /**
     * If the IsExternal key is missing, the field keeps false, so the organization counts as the
     * user's own.
     */
    @SerializedName("IsExternal")
    private boolean external;

    public String getOrganizationID() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public boolean isExternal() {
        return external;
    }
}
