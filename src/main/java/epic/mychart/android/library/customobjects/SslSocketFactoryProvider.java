/*
 * Keeps one process-wide factory in a static field: setInstance replaces it, setInstance(null)
 * removes it, and getInstance returns null until one is set.
 */
package epic.mychart.android.library.customobjects;

import javax.net.ssl.SSLSocketFactory;

/**
 * An app may install its own socket factory (e.g. with pinned certificates) for every HTTPS call
 * of the library; without one the platform default is used.
 */
public abstract class SslSocketFactoryProvider extends SSLSocketFactory {
    private static SslSocketFactoryProvider sInstance;

    public static SslSocketFactoryProvider getInstance() {
        return sInstance;
    }

    public static void setInstance(SslSocketFactoryProvider factory) {
        sInstance = factory;
    }
}
