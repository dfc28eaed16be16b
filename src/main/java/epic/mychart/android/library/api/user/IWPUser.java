/*
 * Describes the signed-in user by account id, full name and nickname.
 */
package epic.mychart.android.library.api.user;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * The signed-in user as the app sees it.
 */
public interface IWPUser extends IWPPerson {
    String getAccountId();

    String getName();

    String getNickname();
}
