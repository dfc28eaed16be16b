package epic.mychart.android.library.api.user;

/**
 * The signed-in user as the app sees it.
 */
public interface IWPUser {
    String getAccountId();

    String getName();

    String getNickname();
}
