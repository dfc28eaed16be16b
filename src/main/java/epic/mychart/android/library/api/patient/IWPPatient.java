/*
 * Adds a display name to the account id that every person carries, describing a patient the user
 * may open.
 */
package epic.mychart.android.library.api.patient;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * A patient whose record the signed-in user may open (their own or one they have proxy access to).
 */
public interface IWPPatient extends IWPPerson {
    String getName();
}
