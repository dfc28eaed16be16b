/*
 * The two outcomes of a service call: the parsed response or a ServiceError. Either handler may
 * throw any Throwable back to whoever invokes it.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * The outcome of a ServiceCallTask, delivered on the main thread.
 */
public interface ResponseCallback<T> {
    void onResponse(T response) throws Throwable;

    void onError(ServiceError error) throws Throwable;
}
