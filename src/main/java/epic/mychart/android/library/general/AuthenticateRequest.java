/*
 * Lets the sign-in call build its post body for a given service version without knowing which kind
 * of credential is used.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.ServiceCallTask;

import java.io.IOException;

/**
 * The body of a sign-in post.
 */
public interface AuthenticateRequest {
    String buildBody(ServiceCallTask.ServiceVersion version) throws IOException;
}
