package epic.mychart.android.library.prelogin;

/**
 * The library's sign-in screen.
 */
public class LoginActivity {
    /**
     * How the user signs in: with user name and password, or with a passcode or biometrics set
     * up on this device.
     */
    public enum LoginMode {
        PASSWORD,
        PASSCODE,
        BIOMETRIC
    }
}
