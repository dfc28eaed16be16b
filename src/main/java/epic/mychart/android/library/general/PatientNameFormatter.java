/*
 * Static pass-throughs to PatientAccess: the display name comes from getNickname with the same
 * truncation flag, the name from getFullname.
 */
package epic.mychart.android.library.general;

import android.content.Context;

public final class PatientNameFormatter {
    private PatientNameFormatter() {
    }

    public static String getDisplayName(Context context, PatientAccess access, boolean truncateName) {
        return access.getNickname(context, truncateName);
    }

    public static String getName(PatientAccess access) {
        return access.getFullname();
    }
}
