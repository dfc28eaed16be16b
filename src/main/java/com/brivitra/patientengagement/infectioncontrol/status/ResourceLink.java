/*
 * Gson model of a titled link, read from the "Title" and "Url" keys; it is Serializable so it can
 * be stored or passed whole.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResourceLink implements Serializable {
    @SerializedName("Title")
    private String title;

    @SerializedName("Url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
