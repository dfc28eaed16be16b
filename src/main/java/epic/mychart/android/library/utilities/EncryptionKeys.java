/*
 * Holds one fixed Base64 AES key as a public constant; the private constructor keeps the class
 * from being instantiated.
 */
package epic.mychart.android.library.utilities;

/**
 * The AES-128 key (Base64) for tickets the server asks to have encrypted (sign-in response
 * Method 2). Made for this project; the portal stand-in server shares it.
 */
public final class EncryptionKeys {
    public static final String aesKey = "H5Lbmd34Alm2U2m2dnB4WV==";

    private EncryptionKeys() {
    }
}
