/*
 * Describes one sender or recipient of a message: identity, primary-care flags, template type,
 * out-of-contact end date, photo source and organization. It is filled from a From or To XML
 * element by parse, from a messaging provider object, or from a Parcel. Message delegates its
 * photo lookups to it. formatDisplayName builds a decorated label from string resources, and
 * resolveDisplayName caches that label for getDisplayName.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.images.IPhotoSource;
import epic.mychart.android.library.images.ImageUrlHelper;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageRecipient implements IParcelable, IPhotoSource
{
    /**
     * id and serId start as empty strings, so a recipient built without parse still returns
     * non-null values from getId and getSerId.
     */
    private String id = "";
    private String name;
    /**
     * Cached result of formatDisplayName, set only by resolveDisplayName and never parcelled.
     */
    private String composedName;
    private String legalName;
    private boolean pcp;
    private String pcpType = "";
    private Date outOfContactEndDate;
    private TemplateType templateType;
    private String photoUrl;
    private OrganizationInfo organizationInfo;
    private String serId = "";
    /**
     * Set only by parse and not parcelled, so it reads false after a Parcel restore or after the
     * provider constructor.
     */
    private boolean hasProviderPhotoOnBlob;

    private void setId(String id)
    {
        this.id = id;
    }

    private void setLegalName(String legalName)
    {
        this.legalName = legalName;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    private void setTemplateType(String templateType)
    {
        // Only the two exact server strings map to LIST and OFFICE; any other text, including a
        // different case, gives UNKNOWN.
        switch (templateType)
        {
            case "WPMessageRecipientTemplateList":
                this.templateType = TemplateType.LIST;
                break;
            case "WPMessageRecipientTemplateOffice":
                this.templateType = TemplateType.OFFICE;
                break;
            default:
                this.templateType = TemplateType.UNKNOWN;
                break;
        }
    }

    private Date getOutOfContactEndDate()
    {
        return outOfContactEndDate;
    }

    private TemplateType getTemplateType()
    {
        return templateType;
    }

    private boolean isPcp()
    {
        return pcp;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String getImageUrl()
    {
        return getPhotoUrl();
    }

    @Override
    public String getImageProviderId()
    {
        // Passes serId through StringChecks.encodeId; getImageKey treats a blank result as no
        // provider id.
        return StringChecks.encodeId(getSerId());
    }

    public String getLegalName()
    {
        return legalName;
    }

    public String getName()
    {
        return name;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

    String getSerId()
    {
        return serId;
    }

    private enum TemplateType
    {
        UNKNOWN, OFFICE, LIST
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the private Parcel constructor; composedName and
     * hasProviderPhotoOnBlob are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(id);
        dest.writeInt(pcp ? 1 : 0);
        dest.writeString(pcpType);
        // A null photoUrl is written as an empty string, so it comes back as "" rather than null.
        dest.writeString(photoUrl == null ? "" : photoUrl);
        // -1 marks a missing out-of-contact date for the reader.
        dest.writeLong(outOfContactEndDate == null ? -1 : outOfContactEndDate.getTime());
        // A null template type is written as "", which TemplateType.valueOf rejects, so the reader
        // restores it as null.
        dest.writeString(templateType != null ? templateType.name() : "");
        dest.writeString(serId);
        dest.writeParcelable(organizationInfo, flags);
    }

    public MessageRecipient()
    {
    }

    private void setPcp(boolean pcp)
    {
        this.pcp = pcp;
    }

    private void setPcpType(String pcpType)
    {
        this.pcpType = pcpType;
    }

    void resolveDisplayName(Context context)
    {
        this.composedName = formatDisplayName(context);
    }

    @Override
    public OrganizationInfo getOrganizationInfo()
    {
        return organizationInfo;
    }

    /**
     * Prefers a key built from the encoded provider id and the organization, then falls back to a
     * key built from the photo URL, and returns null when both are blank.
     */
    @Override
    public String getImageKey()
    {
        if (!StringUtils.isNullOrWhiteSpace(getImageProviderId()))
        {
            return ImageUrlHelper.getProviderImageKey(getImageProviderId(), getOrganizationInfo());
        }
        if (!StringUtils.isNullOrWhiteSpace(getImageUrl()))
        {
            return ImageUrlHelper.getUrlImageKey(getImageUrl());
        }
        return null;
    }

    private MessageRecipient(Parcel parcel)
    {
        name = parcel.readString();
        legalName = parcel.readString();
        id = parcel.readString();
        pcp = parcel.readInt() != 0;
        pcpType = parcel.readString();
        photoUrl = parcel.readString();
        long outOfContact = parcel.readLong();
        if (outOfContact != -1)
        {
            outOfContactEndDate = new Date(outOfContact);
        }
        try
        {
            templateType = TemplateType.valueOf(parcel.readString());
        }
        catch (IllegalArgumentException e)
        {
            templateType = null;
        }
        serId = parcel.readString();
        organizationInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * Wraps the name in up to three resource templates in a fixed order: first the PCP template
     * with the PCP indicator, then the office or list template, then the out-of-contact template
     * with the end date. For example, a PCP with an OFFICE template and an end date yields
     * ooc(office(pcp(name, indicator)), date).
     */
    String formatDisplayName(Context context)
    {
        String name = getName();
        if (isPcp())
        {
            name = String.format(context.getString(R.string.wp_compose_templatepcp), name, AccessErrorHelper.resolveString(context, AccessErrorHelper.AccessErrorType.PCP_INDICATOR));
        }
        switch (getTemplateType())
        {
            case OFFICE:
                name = String.format(context.getString(R.string.wp_compose_templateoffice), name);
                break;
            case LIST:
                name = String.format(context.getString(R.string.wp_compose_templatelist), name);
                break;
            default:
                break;
        }
        if (getOutOfContactEndDate() != null)
        {
            name = String.format(context.getString(R.string.wp_compose_ooctemplate), name, DateFormatter.formatDate(context, getOutOfContactEndDate(), DateFormatter.DateFormatType.DATE));
        }
        return name;
    }

    public String getDisplayName()
    {
        // Returns the cached label from resolveDisplayName when it is non-empty, otherwise the
        // plain name.
        if (!StringChecks.isNullOrEmpty(composedName))
        {
            return composedName;
        }
        else
        {
            return getName();
        }
    }

    /**
     * Determines if the given recipient has this recipient in its recipient list
     *
     * @param other The recipient which may be have this recipient in its recipient list
     * @return True if the given recipient has this recipient in its recipient list. False otherwise
     */
    boolean isInRecipientList(MessageRecipient other)
    {
        // The other id holds "|"-separated tokens. A token matches when it splits on whitespace
        // into exactly "s" (any case) followed by this recipient's id. For example, the other id
        // "x 7|s 42" matches a recipient with id "42" through its last token. Scanning from the
        // end changes only which token is found first, not the result.
        String idTokens[] = other.getId().split("\\|");
        for (int i = idTokens.length - 1; i >= 0; i--)
        {
            String[] parts = idTokens[i].split("\\s+");
            if (
                    parts.length == 2 && // This is the ID for a sender component
                            parts[0].equalsIgnoreCase("s") && // The type component is "s" for sender
                            parts[1].equals(id) // The sender ID is this recipient
                    )
            {
                return true;
            }
        }
        return false;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo)
    {
        this.organizationInfo = organizationInfo;
    }

    /**
     * Copies the provider's fields. legalName and organizationInfo stay null and serId stays "",
     * and templateType is UNKNOWN, so no office or list template is applied.
     */
    MessageRecipient(IMessagingComponentAPI.IMessageProvider provider)
    {
        name = provider.getName();
        id = provider.getId();
        pcp = provider.isPcp();
        pcpType = provider.getPcpType();
        outOfContactEndDate = provider.getOutOfContactEndDate();
        templateType = TemplateType.UNKNOWN;
        photoUrl = provider.getPhotoUrl();
    }

    private void setOutOfContactEndDate(Date date)
    {
        outOfContactEndDate = date;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        // Reset before the loop, so a From or To element without reciptemplate ends with UNKNOWN.
        templateType = TemplateType.UNKNOWN;

        while (JsonUtil.continueParsing(parser, event, returnTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Tag names are lowercased before the switch, so the case labels below must be
                // written in lowercase.
                String tag = StringChecks.toLowerCase(JsonUtil.getTagName(parser));

                switch (tag)
                {
                    case "legalname":
                    {
                        setLegalName(parser.nextText());
                        break;
                    }
                    case "name":
                    {
                        setName(parser.nextText());
                        break;
                    }
                    case "objectid":
                    {
                        setId(parser.nextText());
                        break;
                    }
                    case "ispcp":
                    {
                        setPcp(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "pcptype":
                    {
                        setPcpType(parser.nextText());
                        break;
                    }
                    case "oocenddate":
                    {
                        setOutOfContactEndDate(DateFormatter.parseDate(parser.nextText()));
                        break;
                    }
                    case "reciptemplate":
                    {
                        setTemplateType(parser.nextText());
                        break;
                    }
                    // Both photo tags fill the same field after trimming; if both appear, the
                    // later one wins.
                    case "photourl":
                    case "providerphotourl":
                    {
                        photoUrl = parser.nextText().trim();
                        break;
                    }
                    case "serid":
                    {
                        serId = parser.nextText();
                        break;
                    }
                    case "hasproviderphotoonblob":
                    {
                        hasProviderPhotoOnBlob = Boolean.valueOf(parser.nextText());
                        break;
                    }
                }
            }

            event = parser.next();
        }
    }

    @Override
    public boolean hasImageOnBlob()
    {
        return hasProviderPhotoOnBlob;
    }

    public static final Creator<MessageRecipient> CREATOR = new Creator<MessageRecipient>()
    {
        public MessageRecipient createFromParcel(Parcel in)
        {
            return new MessageRecipient(in);
        }

        public MessageRecipient[] newArray(int size)
        {
            return new MessageRecipient[size];
        }
    };
}
