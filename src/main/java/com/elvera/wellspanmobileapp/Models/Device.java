/*
 * Holds a device registration record: user id, platform and app codes, push token, unique
 * identifier and an active flag, each set once by the constructor.
 */
package com.elvera.wellspanmobileapp.Models;

public class Device {
    public String EpicUserId;
    public int Platform;
    public int App;
    public String PushNotificationToken;
    public String UniqueIdentifier;
    public boolean IsActive;

    public Device (String epicUserId, int platform, int app, String pushNotificationToken, String identifier, boolean isActive) {
        this.EpicUserId = epicUserId;
        this.Platform = platform;
        this.App = app;
        this.PushNotificationToken = pushNotificationToken;
        this.UniqueIdentifier = identifier;
        this.IsActive = isActive;
    }
}
