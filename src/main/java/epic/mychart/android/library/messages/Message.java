/*
 * Holds one message as read from XML or restored from a Parcel, and serves it to the message
 * screens and as a photo source. parse walks the child elements of a message element. It fills
 * plain fields directly and hands nested From, To, MessageTask, MessageViewer, Attachment and
 * orgInfo elements to their own parse methods before storing them. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order. The photo methods pick the
 * sender or the recipient according to the folder the message was given, and equality and hashing
 * use objectId alone.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.IPhotoSource;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Message implements IParcelable, IPhotoSource
{
    /**
     * Identity of the message: equals, hashCode and the Parcel round trip all rely on it.
     */
    private String objectId;
    private String sortKey;
    private boolean read;
    private String subject;
    private String displayName;
    /**
     * Starts as unspecified, so a message whose XML has no note_id element still has a reason.
     */
    private NoReplyReason noReplyReason = NoReplyReason.kNoReplyReasonUnspecified;
    private Date date;
    private MessageRecipient to;
    private MessageRecipient from;
    private String body;
    private String htmlBody;
    private boolean canBeReplied;
    private boolean allowAttachmentsForReply;
    private boolean hasIncompleteTask;
    private boolean hasAttachments;
    private String note;
    private String extraId;
    /**
     * The three lists are final and their getters return them directly, so a caller that changes a
     * returned list changes this message. parse appends to them and setAttachments replaces their
     * contents in place.
     */
    private final List<MessageViewer> viewers = new ArrayList<>();
    private final List<MessageTask> tasks = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    private OrganizationInfo organizationInfo;
    /**
     * Read from the attachmentcount element and kept apart from the attachments list, so it can be
     * nonzero while the list is empty.
     */
    private int attachmentCount;
    /**
     * Carried through the Parcel as the sixth entry of the boolean flag array.
     */
    private boolean pendingFlag = false;
    private MessageType messageType;
    private GetMessageViewersResponse.MessageViewerSetting viewerSetting;
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;
    /**
     * Start as empty strings rather than null; parse overwrites them when userwpr or patientwpr is
     * present.
     */
    private String userWpr = "";
    private String patientWpr = "";
    /**
     * Not written to the Parcel, so a restored message has a null folder and its photo methods
     * take the recipient branch.
     */
    private MessageListHelper.Folder folder;

    /**
     * Gives a new message an empty organization and unspecified viewer and confidentiality
     * settings, so writeToParcel can call getType on both settings even if parse never set them.
     */
    public Message()
    {
        organizationInfo = new OrganizationInfo();
        viewerSetting = GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED;
        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED;
    }

    List<MessageViewer> getViewers()
    {
        return viewers;
    }

    public void setFrom(MessageRecipient from)
    {
        this.from = from;
    }

    public void setTo(MessageRecipient to)
    {
        this.to = to;
    }

    public void setHtmlBody(String htmlBody)
    {
        this.htmlBody = htmlBody;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    /**
     * Equality depends only on objectId. Two messages with the same id are equal whatever their
     * other fields hold, and two messages with no id are equal to each other.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof Message))
        {
            return false;
        }

        Message o = (Message) obj;

        if (objectId == null)
        {
            return o.objectId == null;
        }

        return objectId.equals(o.objectId);
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    List<Attachment> getAttachments()
    {
        return attachments;
    }

    @Override
    public int hashCode()
    {
        // Mirrors equals by hashing objectId alone: a null id gives 31 * 1 + 0 = 31, otherwise 31
        // plus the id's hash, so equal messages always share a hash code.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((objectId == null) ? 0 : objectId.hashCode());
        return result;
    }

    public String getBody()
    {
        return body;
    }

    boolean isCanBeReplied()
    {
        return canBeReplied;
    }

    public Date getDate()
    {
        return date;
    }

    public MessageRecipient getFrom()
    {
        return from;
    }

    boolean hasAttachments()
    {
        return hasAttachments;
    }

    boolean hasIncompleteTask()
    {
        return hasIncompleteTask;
    }

    public String getHtmlBody()
    {
        return htmlBody;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

    public String getNote()
    {
        return note;
    }

    NoReplyReason getNoReplyReason()
    {
        return noReplyReason;
    }

    public String getPatientWpr()
    {
        return patientWpr;
    }

    public boolean isRead()
    {
        return read;
    }

    public GetMessageViewersResponse.MessageViewerSetting getViewerSetting()
    {
        return viewerSetting;
    }

    public String getSubject()
    {
        return subject;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here is the contract with the Parcel constructor below; adding, removing
        // or reordering a write without the matching read shifts every later value.
        dest.writeString(objectId);
        dest.writeString(sortKey);
        dest.writeParcelable(to, flags);
        dest.writeParcelable(from, flags);
        dest.writeString(subject);
        dest.writeString(displayName);
        dest.writeString(body);
        dest.writeString(htmlBody);
        // A null date is written as 0, which the reader turns back into a null date.
        dest.writeLong(date == null ? 0 : date.getTime());
        // The six booleans share one array that the reader maps back by index: read, canBeReplied,
        // allowAttachmentsForReply, hasIncompleteTask, hasAttachments, pendingFlag.
        dest.writeBooleanArray(new boolean[]{read, canBeReplied, allowAttachmentsForReply, hasIncompleteTask,
                hasAttachments, pendingFlag});
        dest.writeString(note);
        // A null reason is written as 0; no NoReplyReason has id 0, so getEnum returns null on the
        // way back in. messageType below is handled the same way.
        dest.writeInt(noReplyReason == null ? 0 : noReplyReason.getValue());
        dest.writeList(viewers);
        dest.writeList(tasks);
        dest.writeList(attachments);
        dest.writeInt(messageType != null ? messageType.getValue() : 0);
        dest.writeString(extraId);
        dest.writeParcelable(organizationInfo, flags);
        dest.writeInt(attachmentCount);
        // Both settings are written as their integer types and rebuilt by toMessageViewerSetting
        // and toConfidentialitySetting on read.
        dest.writeInt(viewerSetting.getType());
        dest.writeInt(confidentialitySetting.getType());
        dest.writeString(userWpr);
        dest.writeString(patientWpr);
    }

    public List<MessageTask> getTasks()
    {
        return tasks;
    }

    public MessageRecipient getTo()
    {
        return to;
    }

    public String getUserWpr()
    {
        return userWpr;
    }

    private void setHasAttachments(boolean attachments)
    {
        hasAttachments = attachments;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public void setDate(String date)
    {
        // Stores the Date that DateFormatter.parseDate produces from the server's date text.
        this.date = DateFormatter.parseDate(date);
    }

    void setHasIncompleteTask(boolean incompleteTask)
    {
        hasIncompleteTask = incompleteTask;
    }

    public void setExtraId(String extraId)
    {
        this.extraId = extraId;
    }

    private void setNoReplyReason(NoReplyReason noReplyReason)
    {
        this.noReplyReason = noReplyReason;
    }

    void setCanBeReplied(boolean canBeReplied)
    {
        this.canBeReplied = canBeReplied;
    }

    int getAttachmentCount()
    {
        return attachmentCount;
    }

    private void setAllowAttachmentsForReply(boolean allowAttachmentsForReply)
    {
        this.allowAttachmentsForReply = allowAttachmentsForReply;
    }

    boolean isAllowAttachmentsForReply()
    {
        return allowAttachmentsForReply;
    }

    void setAttachments(List<Attachment> attachments)
    {
        // Clears and refills the existing final list rather than keeping the caller's list, so
        // references handed out earlier by getAttachments see the new contents.
        this.attachments.clear();
        this.attachments.addAll(attachments);
    }

    /**
     * Also copies the organization onto the sender when one is already set. During parse this
     * reaches the sender only if the From element came before orgInfo.
     */
    public void setOrganizationInfo(OrganizationInfo organizationInfo)
    {
        this.organizationInfo = organizationInfo;

        if (getFrom() != null)
        {
            getFrom().setOrganizationInfo(getOrganizationInfo());
        }
    }

    void setFolder(MessageListHelper.Folder folder)
    {
        this.folder = folder;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException
    {
        // Steps past the opening element first; the loop then reads events until
        // JsonUtil.continueParsing reports the end of returnTag.
        int event = parser.next();

        while (JsonUtil.continueParsing(parser, event, returnTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes tag matching case-insensitive and independent
                // of the device locale; a tag with no case here is passed over.
                String tag = JsonUtil.getTagName(parser).toLowerCase(Locale.US);

                switch (tag)
                {
                    case "objectid":
                    {
                        setObjectId(parser.nextText());
                        break;
                    }
                    case "date":
                    {
                        setDate(parser.nextText());
                        break;
                    }
                    case "from":
                    {
                        // A fresh recipient is built for each From or To element, so a repeated
                        // element replaces the earlier one.
                        MessageRecipient from = new MessageRecipient();
                        from.parse(parser, "From");
                        setFrom(from);
                        break;
                    }
                    case "to":
                    {
                        MessageRecipient to = new MessageRecipient();
                        to.parse(parser, "To");
                        setTo(to);
                        break;
                    }
                    case "subject":
                    {
                        setSubject(parser.nextText());
                        break;
                    }
                    case "note":
                    {
                        setNote(parser.nextText());
                        break;
                    }
                    case "name":
                    {
                        // The name element fills extraId, not any display name.
                        setExtraId(parser.nextText());
                        break;
                    }
                    case "hasattachments":
                    {
                        // Boolean.valueOf yields true only for the text "true" in any case; any
                        // other text, including empty, gives false. The other boolean elements
                        // below follow the same rule.
                        setHasAttachments(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "hasincompletetask":
                    {
                        setHasIncompleteTask(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "body":
                    {
                        // Only the plain body passes through cleanText. htmlBody is stored as
                        // received.
                        setBody(StringChecks.cleanText(parser.nextText()));
                        break;
                    }
                    case "messagetype":
                    {
                        // Non-numeric text leaves messageType null. A number with no matching
                        // constant also gives null through getEnum; for example "21", since no
                        // MessageType has value 21.
                        try
                        {
                            int type = Integer.valueOf(parser.nextText());
                            messageType = MessageType.getEnum(type);
                        }
                        catch (NumberFormatException e)
                        {
                            messageType = null;
                        }
                        break;
                    }
                    case "attachmentcount":
                    {
                        try
                        {
                            // Non-numeric text sets the count to 0 instead of failing the whole
                            // parse.
                            attachmentCount = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            attachmentCount = 0;
                        }
                        break;
                    }
                    case "htmlbody":
                    {
                        setHtmlBody(parser.nextText());
                        break;
                    }
                    case "canbereplied":
                    {
                        setCanBeReplied(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "allowattachmentsforreply":
                    {
                        setAllowAttachmentsForReply(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "note_id":
                    {
                        // Non-numeric text gives the unspecified reason at once. A number with no
                        // constant, such as 50, makes getEnum return null, and the check after the
                        // loop turns that into the unspecified reason.
                        try
                        {
                            int id = Integer.valueOf(parser.nextText());
                            setNoReplyReason(NoReplyReason.getEnum(id));
                        }
                        catch (NumberFormatException e)
                        {
                            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
                        }
                        break;
                    }
                    case "read":
                    {
                        setRead(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "messagetask":
                    {
                        // Each repeated messagetask, messageviewer or attachment element adds one
                        // entry. Nothing clears the lists first, so parsing into a message that
                        // already has entries keeps the old ones.
                        MessageTask task = new MessageTask();
                        task.parse(parser, "MessageTask");
                        tasks.add(task);
                        break;
                    }
                    case "messageviewer":
                    {
                        MessageViewer viewer = new MessageViewer();
                        viewer.parse(parser, "MessageViewer");
                        viewers.add(viewer);
                        break;
                    }
                    case "attachment":
                    {
                        Attachment attachment = new Attachment();
                        attachment.parse(parser, "Attachment");
                        attachments.add(attachment);
                        break;
                    }
                    case "orginfo":
                    {
                        OrganizationInfo orgInfo = new OrganizationInfo();
                        orgInfo.parse(parser, "orgInfo");
                        setOrganizationInfo(orgInfo);
                        break;
                    }
                    case "showviewerssetting":
                    {
                        // The element text becomes 1 for "true" in any case and 0 otherwise, and
                        // that number is mapped to the setting enum.
                        this.viewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(Boolean.parseBoolean(parser.nextText()) ? 1 : 0);
                        break;
                    }
                    case "confidentialmessagingsetting":
                    {
                        this.confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(Boolean.parseBoolean(parser.nextText()) ? 1 : 0);
                        break;
                    }

                    case "userwpr":
                    {
                        userWpr = parser.nextText();
                        break;
                    }

                    case "patientwpr":
                    {
                        patientWpr = parser.nextText();
                        break;
                    }
                }
            }
            // nextText leaves the parser on the element's end tag, so this call steps past it to
            // the next event.
            event = parser.next();
        }

        // Fall back to an unspecified reason when no valid reason was parsed
        if (getNoReplyReason() == null)
        {
            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
        }
    }

    /**
     * Inbox messages show the sender's photo; messages in any other folder, or with no folder set,
     * show the recipient's. All four photo methods follow this rule.
     */
    @Override
    public String getImageUrl()
    {
        return folder == MessageListHelper.Folder.INBOX ? getFrom().getImageUrl() : getTo().getImageUrl();
    }

    @Override
    public String getImageProviderId()
    {
        return folder == MessageListHelper.Folder.INBOX ? getFrom().getImageProviderId() : getTo().getImageProviderId();
    }

    @Override
    public boolean hasImageOnBlob()
    {
        return folder == MessageListHelper.Folder.INBOX ? getFrom().hasImageOnBlob() : getTo().hasImageOnBlob();
    }

    @Override
    public String getImageKey()
    {
        return folder == MessageListHelper.Folder.INBOX ? getFrom().getImageKey() : getTo().getImageKey();
    }

    @Override
    public OrganizationInfo getOrganizationInfo()
    {
        return organizationInfo;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>()
    {
        public Message createFromParcel(Parcel in)
        {
            return new Message(in);
        }

        public Message[] newArray(int size)
        {
            return new Message[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public Message(Parcel in)
    {
        objectId = in.readString();
        sortKey = in.readString();
        to = in.readParcelable(MessageRecipient.class.getClassLoader());
        from = in.readParcelable(MessageRecipient.class.getClassLoader());
        subject = in.readString();
        displayName = in.readString();
        body = in.readString();
        htmlBody = in.readString();
        long time = in.readLong();
        // 0 is the writer's marker for no date, so date stays null.
        if (time != 0)
        {
            date = new Date(time);
        }
        // The array length must match the six booleans the writer packed.
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        read = flags[0];
        canBeReplied = flags[1];
        allowAttachmentsForReply = flags[2];
        hasIncompleteTask = flags[3];
        hasAttachments = flags[4];
        pendingFlag = flags[5];
        note = in.readString();
        // Ids with no constant come back as null here, including the 0 written for a null reason.
        noReplyReason = NoReplyReason.getEnum(in.readInt());
        in.readList(viewers, MessageViewer.class.getClassLoader());
        in.readList(tasks, MessageTask.class.getClassLoader());
        in.readList(attachments, Attachment.class.getClassLoader());
        messageType = MessageType.getEnum(in.readInt());
        extraId = in.readString();
        organizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());

        // A missing organization is replaced by a new one with isExternal set to "false", so
        // getOrganizationInfo returns an object after a restore.
        if (organizationInfo == null)
        {
            organizationInfo = new OrganizationInfo();
            organizationInfo.setIsExternal("false");
        }

        attachmentCount = in.readInt();
        viewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    /**
     * Server ids read from the note_id element, with -1 as the unspecified default.
     */
    public enum NoReplyReason
    {
        kNoReplyReasonUnspecified(-1),
        kNoReplyReasonWebMessage(87),
        kNoReplyReasonAutomatedMessage(88),
        kNoReplyReasonMarkedNoReply(89),
        kNoReplyReasonExpired(90),
        kNoReplyReasonCrossDeployment(91),
        kNoReplyReasonClosedEncounter(92),
        kNoReplyReasonMaintenance(93);

        private final int id;

        NoReplyReason(int id)
        {
            this.id = id;
        }

        public int getValue()
        {
            return id;
        }

        /**
         * Linear scan over the constants that returns null when no constant has the id, so callers
         * must handle null.
         */
        public static NoReplyReason getEnum(int id)
        {
            for (NoReplyReason e : values())
            {
                if (e.getValue() == id)
                {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Integer codes read from the messagetype element. The codes have gaps; for example 21, 23 and
     * 24 have no constant.
     */
    public enum MessageType
    {
        kMessageTypeReply(-1),
        kMessageTypeMedicalAdvice(11),
        kMessageTypeAppointmentRequest(12),
        kMessageTypeAppointmentCancel(13),
        kMessageTypeCustomerService(14),
        kMessageTypeHMSchedule(15),
        kMessageTypeMedsRenewal(16),
        kMessageTypeDemographicsUpdate(17),
        kMessageTypeReferralRequest(18),
        kMessageTypeCreditCardPayment(19),
        kMessageTypePreferencesUpdate(20),
        kMessageTypeHistoryQuestionnaire(22),
        kMessageTypeEvisit(25);


        private final int _value;

        MessageType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Same lookup as NoReplyReason.getEnum: null for any value without a constant, including
         * the 0 that writeToParcel uses for a null type.
         */
        public static MessageType getEnum(int value)
        {
            for (MessageType x : values())
            {
                if (x.getValue() == value)
                {
                    return x;
                }
            }
            return null;
        }
    }
}
