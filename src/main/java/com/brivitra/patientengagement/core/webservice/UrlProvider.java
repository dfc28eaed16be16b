/*
 * Process-wide table from URL type to base URL; WebService and MenusLiveModel append their own
 * paths to an entry from here.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the service base URL for each URL type.
 */
public final class UrlProvider {
    private static final UrlProvider sInstance = new UrlProvider();

    private final Map<UrlType, String> urls = new EnumMap<>(UrlType.class);

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return sInstance;
    }

    /**
     * A later call replaces the earlier URL.
     */
    public synchronized void setUrl(UrlType type, String url) {
        urls.put(type, url);
    }

    /**
     * Returns null for a type that was never set.
     */
    public synchronized String getUrl(UrlType type) {
        return urls.get(type);
    }
}
