package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.KeyValueStore;

import java.util.UUID;

/**
 * This device's push registration: the push token (set by the app's push service when there is
 * one), the address pushes are forwarded to, and the device id the server knows it by.
 */
public final class PushNotificationManager {
    private static final String KEY_TOKEN = "Push_Token";
    private static final String KEY_FORWARDING = "Push_ForwardingAddress";
    private static final String KEY_DEVICE_ID = "Push_DeviceId";
    private static final PushNotificationManager sInstance = new PushNotificationManager();

    private String deviceId;

    private PushNotificationManager() {
    }

    public static PushNotificationManager getInstance() {
        return sInstance;
    }

    public String getToken() {
        return KeyValueStore.getString(KEY_TOKEN);
    }

    public void setToken(String token) {
        KeyValueStore.put(KEY_TOKEN, token);
    }

    public String getForwardingAddress() {
        return KeyValueStore.getString(KEY_FORWARDING);
    }

    public void setForwardingAddress(String address) {
        KeyValueStore.put(KEY_FORWARDING, address);
    }

    public synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = KeyValueStore.getString(KEY_DEVICE_ID);
        }
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Gives the device a new id and saves it.
     */
    public synchronized void initializeDeviceId() {
        deviceId = UUID.randomUUID().toString();
        save();
    }

    public synchronized void save() {
        KeyValueStore.put(KEY_DEVICE_ID, deviceId);
    }
}
