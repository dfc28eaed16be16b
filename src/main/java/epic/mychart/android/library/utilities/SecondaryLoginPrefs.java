/*
 * Stores quick sign-in settings in KeyValueStore under keys built from a fixed prefix, a field
 * name and an organization or account id. The secret is stored one step removed: the organization
 * entry names an account, and the secret is stored under that account id. Enabling the passcode
 * writes every field and resets the failed-attempt count. Disabling it removes only the passcode,
 * the flag and the count, so the user name, account and secret remain.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import java.util.UUID;

/**
 * Passcode and biometric sign-in, kept per organization on the device: the user name, the account
 * the secret belongs to, the passcode, the failed-attempt count and the on/off flags. The secret
 * itself is stored under the account id (see store), so clearing an account's entry ends quick
 * sign-in for it.
 */
public final class SecondaryLoginPrefs {
    /**
     * Keys join prefix, field and id with no separator. For example, organization "42" gives
     * "SecondaryLogin_Passcode42".
     */
    private static final String PREFIX = "SecondaryLogin_";

    private SecondaryLoginPrefs() {
    }

    /**
     * One id per install, made on first use.
     */
    public static String getDeviceId() {
        String id = KeyValueStore.getString(PREFIX + "DeviceId");
        // Null means no id has been made yet. The new UUID is stored, so later calls return the
        // same value for as long as the store keeps it.
        if (id == null) {
            id = UUID.randomUUID().toString();
            KeyValueStore.put(PREFIX + "DeviceId", id);
        }
        return id;
    }

    /**
     * Turns on passcode sign-in for the organization with the credentials it will send.
     */
    public static void enablePasscode(String organizationId, String accountId, String username, String secret, String passcode) {
        KeyValueStore.put(PREFIX + "Username" + organizationId, username);
        KeyValueStore.put(PREFIX + "Account" + organizationId, accountId);
        store(accountId, secret);
        KeyValueStore.put(PREFIX + "Passcode" + organizationId, passcode);
        KeyValueStore.putBoolean(PREFIX + "PasscodeEnabled" + organizationId, true);
        // A newly enabled passcode starts with zero failed attempts.
        setFailedAttempts(0, organizationId);
    }

    /**
     * Stores (or with null, removes) the sign-in secret of an account.
     */
    public static void store(String accountId, String secret) {
        KeyValueStore.put(PREFIX + "Secret" + accountId, secret);
    }

    public static String getUsername(String organizationId) {
        return KeyValueStore.getString(PREFIX + "Username" + organizationId);
    }

    public static String getPassword(String organizationId) {
        // Two lookups: the organization maps to an account id, then that account id maps to the
        // secret.
        return KeyValueStore.getString(PREFIX + "Secret" + KeyValueStore.getString(PREFIX + "Account" + organizationId));
    }

    public static String getPasscode(String organizationId) {
        return KeyValueStore.getString(PREFIX + "Passcode" + organizationId);
    }

    public static boolean isPasscodeEnabled(String organizationId) {
        return KeyValueStore.getBoolean(PREFIX + "PasscodeEnabled" + organizationId, false);
    }

    public static boolean isBiometricEnabled(String organizationId) {
        return KeyValueStore.getBoolean(PREFIX + "BiometricEnabled" + organizationId, false);
    }

    public static int getFailedAttempts(String organizationId) {
        // Returns 0 when nothing has been stored.
        return KeyValueStore.getInt(PREFIX + "FailedAttempts" + organizationId, 0);
    }

    public static void setFailedAttempts(int count, String organizationId) {
        KeyValueStore.put(PREFIX + "FailedAttempts" + organizationId, count);
    }

    public static void disablePasscode(Context context, String organizationId) {
        // Only the flag, the passcode and the count change here; the user name, account and secret
        // stay stored.
        KeyValueStore.putBoolean(PREFIX + "PasscodeEnabled" + organizationId, false);
        KeyValueStore.remove(PREFIX + "Passcode" + organizationId);
        setFailedAttempts(0, organizationId);
    }

    public static void disableBiometric(Context context, String organizationId) {
        // Only the flag changes; no credentials are removed.
        KeyValueStore.putBoolean(PREFIX + "BiometricEnabled" + organizationId, false);
    }
}
