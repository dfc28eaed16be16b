/*
 * Gson model holding the "Message" text of a server answer, or null when the key is missing.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.google.gson.annotations.SerializedName;

/**
 * A server answer that carries only a message for the user.
 */
public class LoadResponse {
    @SerializedName("Message")
    private String message;

    public String getMessage() {
        return message;
    }
}
