/*
 * Pairs each SAML error status with a numeric code and a message resource, and formats the two
 * into one string.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * Error statuses a SAML error page may name in its status parameter; each shows its message with
 * its code.
 */
enum SamlErrorStatus {
    UNKNOWN_ERROR(1, R.string.wp_saml_error_unknown),
    ACCOUNT_DISABLED(2, R.string.wp_saml_error_accountdisabled);

    private final int code;
    private final int messageId;

    SamlErrorStatus(int code, int messageId) {
        this.code = code;
        this.messageId = messageId;
    }

    String getErrorMessageWithCode(Context context) {
        // For example, ACCOUNT_DISABLED formats wp_saml_error_withcode with its own message text
        // and the code 2.
        return context.getString(R.string.wp_saml_error_withcode, context.getString(messageId), code);
    }
}
