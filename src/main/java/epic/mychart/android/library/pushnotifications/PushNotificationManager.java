/*
 * One shared instance. The token and forwarding address are read and written straight through
 * KeyValueStore. The device id is cached in memory and stored only by save or initializeDeviceId.
 * The opened-push state lives only in memory: the link, a copied map of its parameters with named
 * getters over it, the organization id, and the sign-in response that was current when a push was
 * opened. Synchronized methods guard those in-memory fields.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.KeyValueStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This device's push registration: the push token (set by the app's push service when there is
 * one), the address pushes are forwarded to, and the device id the server knows it by. It also
 * holds the link of the last push the user opened, and that link's data once DeepLinkManager has
 * read it (lower-cased query keys, the mode under "feature", the link under "url").
 */
public final class PushNotificationManager {
    private static final String KEY_TOKEN = "Push_Token";
    private static final String KEY_FORWARDING = "Push_ForwardingAddress";
    private static final String KEY_DEVICE_ID = "Push_DeviceId";
    private static final PushNotificationManager sInstance = new PushNotificationManager();

    /**
     * Loaded lazily from the store by getDeviceId.
     */
    private String deviceId;
    private String deepLinkUrl;
    private String organizationId;
    private Map<String, String> eventData = new HashMap<>();
    private AuthenticateResponse launchedSession;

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
        // If the store has no id either, the field stays null and each call reads the store again.
        if (deviceId == null) {
            deviceId = KeyValueStore.getString(KEY_DEVICE_ID);
        }
        return deviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        // Changes memory only; the stored id stays as it was until save runs.
        this.deviceId = deviceId;
    }

    /**
     * Gives the device a new id and saves it.
     */
    public synchronized void initializeDeviceId() {
        // A new random UUID replaces any earlier id, in memory and in the store.
        deviceId = UUID.randomUUID().toString();
        save();
    }

    public synchronized void save() {
        // Writes whatever id is in memory, null included.
        KeyValueStore.put(KEY_DEVICE_ID, deviceId);
    }

    //region opened push link
    /**
     * The link of a push the user opened, kept until DeepLinkManager reads it.
     */
    public synchronized String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public synchronized void setDeepLinkUrl(String url) {
        deepLinkUrl = url;
    }

    public synchronized void clearDeepLinkUrl() {
        deepLinkUrl = null;
    }

    public synchronized Map<String, String> getEventData() {
        // Callers get a read-only snapshot; later changes to the data do not show in it.
        return Collections.unmodifiableMap(new HashMap<>(eventData));
    }

    public synchronized void setEventData(Map<String, String> data) {
        // Copies the map, so the caller's later changes do not leak in; a null map throws from the
        // HashMap constructor.
        eventData = new HashMap<>(data);
    }

    public synchronized void clearEventData() {
        // Also forgets the organization id, but leaves deepLinkUrl as it is.
        eventData = new HashMap<>();
        organizationId = null;
    }

    /**
     * Keys must match exactly; per the class comment, DeepLinkManager stores them lower-cased.
     */
    public synchronized String getParameter(String name) {
        return eventData.get(name);
    }

    public synchronized String getOrganizationId() {
        return organizationId;
    }

    public synchronized void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * The deep-link mode, which DeepLinkManager stores under "feature".
     */
    public String getMode() {
        return getParameter("feature");
    }

    /**
     * The patient account the push is about ("wprid").
     */
    public String getAccountId() {
        return getParameter("wprid");
    }

    /**
     * The item the push is about (a result, message or appointment id), "eid" in the link.
     */
    public String getEntityId() {
        return getParameter("eid");
    }

    /**
     * Marks that the signed-in session has opened a push, so a later one is no fresh launch.
     */
    public synchronized void onNotificationLaunched() {
        // Keeps a reference to the current sign-in response, the object hasLaunchedInSession
        // compares against.
        launchedSession = AppConfig.getAuthenticateResponse();
    }

    /**
     * Whether the signed-in session (its sign-in response) has opened a push already.
     */
    public synchronized boolean hasLaunchedInSession() {
        // Compares by reference, so once AppConfig holds a different response object this is false
        // again. Before any push is opened it is false.
        return launchedSession != null && launchedSession == AppConfig.getAuthenticateResponse();
    }
    //endregion
}
