/*
 * Holds one alert message with its ids, type, display text, colours, image, action, start and end
 * times, persistence flag and duration.
 */
package com.elvera.wellspanmobileapp.Models;

public class Message {
    public int AlertID;
    public String UID;
    public int AppId;
    public int PlatformId;
    public int AlertType;
    public String Title;
    public String Body;
    public String Background;
    public String TextColor;
    public String ImageUrl;
    public String BannerAction;
    public String StartDateTime;
    public String EndDateTime;
    /**
     * The constructor takes primitives for IsPersistent and MessageDuration and autoboxes them, so
     * objects built through it never hold null in these two fields.
     */
    public Boolean IsPersistent;
    public Integer MessageDuration;

    public Message(int id, String uid, int appid, int platformid, int type, String title, String body, String background, String textColor, String imageUrl, String bannerAction, String startDateTime, String endDateTime, boolean isPersistent, int duration) {
        AlertID = id;
        UID = uid;
        AppId = appid;
        PlatformId = platformid;
        AlertType = type;
        Title = title;
        Body = body;
        Background = background;
        TextColor = textColor;
        ImageUrl = imageUrl;
        BannerAction = bannerAction;
        StartDateTime = startDateTime;
        EndDateTime = endDateTime;
        IsPersistent = isPersistent;
        MessageDuration = duration;
    }
}
