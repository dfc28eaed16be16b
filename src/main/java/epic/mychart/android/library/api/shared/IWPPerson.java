/*
 * Holds only the account id that users and patients share.
 */
package epic.mychart.android.library.api.shared;

/**
 * A person the app acts for: the signed-in user or a patient they may open.
 */
public interface IWPPerson {
    String getAccountId();
}
