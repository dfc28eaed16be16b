/*
 * Hands out one Gson instance with default settings, shared by all callers.
 */
package com.brivitra.patientengagement.core.utilities;

import com.google.gson.Gson;

public final class GsonUtil {
    private static final Gson sGson = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return sGson;
    }
}
