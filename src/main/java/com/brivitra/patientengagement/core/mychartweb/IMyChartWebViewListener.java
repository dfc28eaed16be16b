package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What a MyChartWebViewFragment's owner does with the epichttp:// links its page opens. It travels
 * in the fragment's arguments.
 */
public interface IMyChartWebViewListener extends Parcelable {
    void onEpicHttpLink(@NonNull Context context, @NonNull String url);
}
