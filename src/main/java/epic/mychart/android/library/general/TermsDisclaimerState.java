/*
 * Names five terms and disclaimer display states, UNKNOWN among them.
 */
package epic.mychart.android.library.general;

public enum TermsDisclaimerState {
    DONOTSHOW,
    NEWTERMS,
    UPDATEDTERMS,
    PROXYDISCLAIMERONLY,
    UNKNOWN
}
