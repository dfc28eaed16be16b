/*
 * Reads and writes one device flag through KeyValueStore under a fixed key. The class only holds
 * static methods and cannot be created.
 */
package epic.mychart.android.library.personalize;

import epic.mychart.android.library.utilities.KeyValueStore;

/**
 * Whether the user turned personalization (nicknames, colours, formatted ids) off on this device.
 */
public final class PersonalizationSettings {
    private static final String KEY_PERSONALIZATION_OFF = "Personalization_Off";

    private PersonalizationSettings() {
    }

    public static boolean isPersonalizationOff() {
        // Falls back to false, meaning personalization is on, when the flag was never stored.
        return KeyValueStore.getBoolean(KEY_PERSONALIZATION_OFF, false);
    }

    public static void setPersonalizationOff(boolean off) {
        KeyValueStore.putBoolean(KEY_PERSONALIZATION_OFF, off);
    }
}
