/*
 * Gson model of one earlier screening: its scored status, its non-scored status and its date. The
 * date stays as the server's string and is turned into a Date through DateUtil only when
 * getScreeningDate is called. Being Serializable, the whole object can be put into a Bundle or
 * Intent.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PreviousScreeningSubmission implements Serializable {
    @SerializedName("ScreeningStatus")
    private ScreeningStatus screeningStatus;

    @SerializedName("NonScoredStatus")
    private NonScoredScreeningStatus nonScoredStatus;

    @SerializedName("ScreeningDate")
    private String screeningDate;

    public ScreeningStatus getScreeningStatus() {
        return screeningStatus;
    }

    public NonScoredScreeningStatus getNonScoredStatus() {
        return nonScoredStatus;
    }

    public Date getScreeningDate() {
        return DateUtil.getDateFromServerDateFormat(screeningDate);
    }
}
