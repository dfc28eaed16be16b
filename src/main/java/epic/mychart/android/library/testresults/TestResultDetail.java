/*
 * Holds the full detail of one test result on top of the header fields inherited from
 * TestResultHeader. It adds components, comments, plain and HTML transcriptions and addenda,
 * specimens, scans, recipients, narrative text and a set of flags. parse walks the parent's child
 * elements: header fields go to inherited setters, and list elements go to JsonUtil.parseList with
 * their item and list tag names. The class also answers the inline education questions using the
 * organization, name and object ID. It parcels itself after the header and reads back in the same
 * order, and setting the organization passes it to each comment already in the list.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.ObjectListImpl;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestResultDetail extends TestResultHeader implements IParcelable, ResponseObject,IInlineEducationSource {
    /**
     * Parsed from HasEducationSource. hasEducationSource() consults it only after the name or
     * object ID checks pass.
     */
    private boolean hasEducationSource;
    private String impression;
    private String narrative;
    private boolean showFlag;
    /**
     * Each list starts empty, so its getter and the has*Text checks have a list to work with
     * before parse fills it.
     */
    private ObjectListImpl<TestComment> comments = new ObjectListImpl<TestComment>(0);
    private ObjectListImpl<TestComponent> components = new ObjectListImpl<TestComponent>(0);
    private boolean hasScans;
    private boolean isEcg;
    private boolean hasRtfComponents;
    private String htmlNarrativeImpression;
    private ObjectListImpl<MessageRecipient> recipients = new ObjectListImpl<MessageRecipient>(0);
    private String resultNote;
    private ObjectListImpl<TestTranscription> transcriptions = new ObjectListImpl<>(0);
    private ObjectListImpl<TestTranscription> htmlTranscriptions = new ObjectListImpl<>(0);
    private ObjectListImpl<TestResultAddenda> addenda = new ObjectListImpl<>(0);
    private ObjectListImpl<TestResultAddenda> htmlAddenda = new ObjectListImpl<>(0);
    private ObjectListImpl<TestSpecimen> specimens = new ObjectListImpl<TestSpecimen>(0);
    private String fdiid;
    private ObjectListImpl<TestScan> scans = new ObjectListImpl<>(0);
    private String encryptedOrderId;
    private boolean shouldUseCustomReport;
    private boolean hasAccessToCommCenter;

    public TestResultDetail()
    {

    }

    public ObjectList<MessageRecipient> getRecipients() {
        return recipients;
    }

    public String getResultNote() {
        return resultNote;
    }

    public ObjectList<TestScan> getScans() {
        return scans;
    }

    public ObjectList<TestSpecimen> getSpecimens() {
        return specimens;
    }

    public boolean hasAccessToCommCenter() {
        return hasAccessToCommCenter;
    }

    public boolean hasScans() {
        return hasScans;
    }

    public boolean isEcg() {
        return isEcg;
    }

    public boolean shouldUseCustomReport() {
        return shouldUseCustomReport;
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {

        int eventType = xpp.next();

        while (JsonUtil.continueParsing(xpp, eventType, parentName)) {

            if (eventType == XmlPullParser.START_TAG) {

                // Get the current tag.
                String tag = JsonUtil.getTagName(xpp);

                // Tags are lower-cased before the switch, so every case label must stay
                // lower-case.
                switch (StringChecks.toLowerCase(tag)) {
                    case "comments":
                        // Replaces the whole list. These comments get the organization only if the
                        // Organization element comes after Comments, because setOrganization
                        // reaches only comments already in the list.
                        comments = JsonUtil.parseList(xpp, "Comment", "Comments", TestComment.class);
                        break;
                    case "components":
                        components = JsonUtil.parseList(xpp, "Component", "Components", TestComponent.class);
                        break;
                    case "hasscans":
                        // Boolean.parseBoolean is true only for "true" in any case; an empty or
                        // other value gives false.
                        hasScans = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "impression":
                        impression = StringChecks.cleanText(xpp.nextText());
                        break;
                    case "isecg":
                        isEcg = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "narrative":
                        narrative = StringChecks.cleanText(xpp.nextText());
                        break;
                    case "recipients":
                        recipients = JsonUtil.parseList(xpp, "WPMessageRecipient", "Recipients", MessageRecipient.class);
                        break;
                    case "resultnote":
                        resultNote = StringChecks.cleanText(xpp.nextText());
                        break;
                    case "showflag":
                        showFlag = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "transcriptions":
                        // The item and list tag names both go to parseList. Transcriptions and
                        // HtmlTranscriptions share the item tag "Transcription" and differ only in
                        // the list tag, as Addenda and HtmlAddenda do with "Addendum".
                        transcriptions = JsonUtil.parseList(xpp, "Transcription", "Transcriptions", TestTranscription.class);
                        break;
                    case "htmltranscriptions":
                        htmlTranscriptions = JsonUtil.parseList(xpp, "Transcription", "HtmlTranscriptions", TestTranscription.class);
                        break;
                    case "addenda":
                        addenda = JsonUtil.parseList(xpp, "Addendum", "Addenda", TestResultAddenda.class);
                        break;
                    case "htmladdenda":
                        htmlAddenda = JsonUtil.parseList(xpp, "Addendum", "HtmlAddenda", TestResultAddenda.class);
                        break;
                    case "previewbody":
                        // The preview fields, name, object ID, date, flags and status below belong
                        // to the inherited header and go through its setters.
                        setPreviewBody(xpp.nextText());
                        break;
                    case "previewname":
                        setPreviewName(xpp.nextText());
                        break;
                    case "previewproviderphotourl":
                        setPreviewProviderPhotoUrl(xpp.nextText());
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "objectid":
                        setObjectId(xpp.nextText());
                        break;
                    case "dat":
                        setDat(xpp.nextText());
                        break;
                    case "isabnormal":
                        setAbnormal(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "isresulttimenull":
                        setResultTimeNull(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "orderedby":
                        setOrderedBy(xpp.nextText());
                        break;
                    case "read":
                        setRead(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "resultdate":
                        setResultDate(DateFormatter.parseDate(xpp.nextText()));
                        break;
                    case "status":
                        setStatus(xpp.nextText());
                        break;
                    case "hasrtfcomponents":
                        hasRtfComponents = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "htmlnarrativeimpression":
                        htmlNarrativeImpression = xpp.nextText();
                        break;
                    case "specimens":
                        specimens = JsonUtil.parseList(xpp, "Specimen", "Specimens", TestSpecimen.class);
                        break;
                    case "fdiid":
                        fdiid = xpp.nextText();
                        break;
                    case "scans":
                        scans = JsonUtil.parseList(xpp, "Scan", "Scans", TestScan.class);
                        break;
                    case "organization":
                        // Organization is the one nested object parsed in place. A fresh
                        // OrganizationInfo parses the element with "Organization" as its parent
                        // name, and setOrganization then stores it and passes it to the comments.
                        OrganizationInfo organizationInfo = new OrganizationInfo();
                        organizationInfo.parse(xpp, "Organization");
                        setOrganization(organizationInfo);
                        break;
                    case "haseducationsource":
                        hasEducationSource = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "encryptedorderid":
                        encryptedOrderId = xpp.nextText();
                        break;
                    case "shouldusecustomreport":
                        shouldUseCustomReport = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "hasaccesstocommcenter":
                        hasAccessToCommCenter = Boolean.parseBoolean(xpp.nextText());
                        break;
                    // Unknown tags are not consumed, and the loop moves on to the next event.
                    default:
                        break;
                }
            }

            eventType = xpp.next();
        }
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getInlineEducationContext() {
        // Keyword education applies only when an organization is present and uses it. With no
        // organization, or one that does not, the plain lab results type is used.
        if(getOrganization()!=null && getOrganization().usesKeywordEducation())
            return InlineEducationContextProvider.InlineEducationType.KEYWORD_LAB_RESULTS;
        else
            return InlineEducationContextProvider.InlineEducationType.LAB_RESULTS;
    }

    @Override
    public String getInlineEducationContextID() {
        // Returns "" rather than null when there is no object ID.
        return (getObjectId()!=null?getObjectId():"");
    }

    @Override
    public String getInlineEducationSearchTerm() {
        // The result name is the search term only in keyword mode; otherwise "" is returned.
        return (getOrganization()!=null && getOrganization().usesKeywordEducation()? getName():"");
    }

    @Override
    public boolean hasEducationSource() {
        // In keyword mode a blank name rules out education, and outside keyword mode a blank
        // object ID does. For example, with no organization and object ID "" the result is false
        // whatever the flags say.
        if(getOrganization()!=null && getOrganization().usesKeywordEducation() && StringUtils.isNullOrWhiteSpace(getName()))
            return false;
        if((getOrganization() == null || !getOrganization().usesKeywordEducation()) && StringUtils.isNullOrWhiteSpace(getObjectId()))
            return false;
        // Once those checks pass, the result is true if the provider offers the chosen context
        // type or the parsed HasEducationSource flag is set.
        return ((InlineEducationContextProvider.getInlineEducationContextProviderInstance().isContextAvailable(getInlineEducationContext()) || (hasEducationSource)));

    }

    /*
     * This method is used to check whether this test result has HTML Addenda associated with it.
     */
    public boolean hasHtmlAddendaText() {
        // True as soon as one HTML addendum has non-blank text. An empty list, or one whose texts
        // are all blank, gives false.
        if (htmlAddenda != null && htmlAddenda.hasItems()) {
            for (TestResultAddenda addendum : htmlAddenda.getList()) {
                if (StringUtils.isNullOrWhiteSpace(addendum.getText())) {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    /*
     * This method is used to check whether this test result has HTML Transcription associated with it.
     */
    public boolean hasHtmlTranscriptionText() {
        // Same early-return scan as the addenda checks, over the HTML transcriptions.
        if (htmlTranscriptions != null && htmlTranscriptions.hasItems()) {
            for (TestTranscription transcription : htmlTranscriptions.getList()) {
                if (StringUtils.isNullOrWhiteSpace(transcription.getText())) {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    /*
     * This method is used to check whether this test result has Addenda associated with it.
     */
    public boolean hasAddendaText() {
        // Uses the same rule as hasHtmlAddendaText, applied to the plain addenda.
        if (addenda != null && addenda.hasItems()) {
            for (TestResultAddenda addendum : addenda.getList()) {
                if (StringUtils.isNullOrWhiteSpace(addendum.getText())) {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    /*
     * This method is used to check whether this test result has Transcription associated with it.
     */
    public boolean hasTranscriptionText() {
        // Uses the same rule again, applied to the plain transcriptions.
        if (transcriptions != null && transcriptions.hasItems()) {
            for (TestTranscription transcription : transcriptions.getList()) {
                if (StringUtils.isNullOrWhiteSpace(transcription.getText())) {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    public ObjectList<TestResultAddenda> getAddenda() {
        return addenda;
    }

    public ObjectList<TestComment> getComments() {
        return comments;
    }

    public ObjectList<TestComponent> getComponents() {
        return components;
    }

    public String getEncryptedOrderId() {
        return encryptedOrderId;
    }

    public String getFdiid()
    {
        return fdiid;
    }

    public ObjectList<TestResultAddenda> getHtmlAddenda() {
        return htmlAddenda;
    }

    public String getHtmlNarrativeImpression()
    {
        return htmlNarrativeImpression;
    }

    public ObjectList<TestTranscription> getHtmlTranscriptions() {
        return htmlTranscriptions;
    }

    public String getImpression()
    {
        return impression;
    }

    public String getNarrative()
    {
        return narrative;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header's fields go first, so the Parcel constructor must call super(source) before
        // it reads anything else.
        super.writeToParcel(dest, flags);
        // Each list travels as a Bundle from toBundle and is rebuilt through the ObjectListImpl
        // Bundle constructor.
        dest.writeBundle(comments.toBundle());
        dest.writeBundle(components.toBundle());
        // Seven flags go in one array. Parcel.readBooleanArray needs the written length to match
        // the array it fills, so a new flag means changing this array, the array size in the
        // constructor and its index list together.
        dest.writeBooleanArray(new boolean[] { hasScans, isEcg, showFlag, hasRtfComponents, hasEducationSource, shouldUseCustomReport, hasAccessToCommCenter});
        dest.writeString(impression);
        dest.writeString(narrative);
        dest.writeString(htmlNarrativeImpression);
        dest.writeBundle(recipients.toBundle());
        dest.writeString(resultNote);
        dest.writeBundle(transcriptions.toBundle());
        dest.writeBundle(htmlTranscriptions.toBundle());
        dest.writeBundle(addenda.toBundle());
        dest.writeBundle(htmlAddenda.toBundle());
        // previewBody is written on both sides of previewName, and the constructor reads the same
        // three slots in the same order.
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewBody);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeBundle(specimens.toBundle());
        dest.writeString(fdiid);
        dest.writeBundle(scans.toBundle());
        dest.writeString(encryptedOrderId);
    }

    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>() {

        @Override
        public TestResultDetail[] newArray(int size) {
            return new TestResultDetail[size];
        }

        @Override
        public TestResultDetail createFromParcel(Parcel source) {
            return new TestResultDetail(source);
        }
    };


    @Override
    public void setOrganization(OrganizationInfo organizationInfo) {
        // The header keeps the organization. The loop then hands it to each comment, so each
        // comment's getImageKey can pass it along with the provider ID.
        super.setOrganization(organizationInfo);

        // Add the organization to the associated TestComments
        if (getComments() != null) {
            for (TestComment currentComment : getComments().getList()) {
                currentComment.setOrganization(organizationInfo);
            }
        }
    }

    public TestResultDetail(Parcel source) {
        super(source);
        // Reads in the same order that writeToParcel writes. The class loader passed to readBundle
        // is used to recreate the parcelled items inside each Bundle.
        comments = new ObjectListImpl<TestComment>(source.readBundle(TestResultDetail.class.getClassLoader()));
        components = new ObjectListImpl<TestComponent>(source.readBundle(TestResultDetail.class.getClassLoader()));
        // Sized to match the seven-entry array written in writeToParcel, with indices 0 to 6 in
        // that array's order.
        boolean[] flags = new boolean[7];
        source.readBooleanArray(flags);
        hasScans = flags[0];
        isEcg = flags[1];
        showFlag = flags[2];
        hasRtfComponents = flags[3];
        hasEducationSource = flags[4];
        shouldUseCustomReport = flags[5];
        hasAccessToCommCenter = flags[6];
        impression = source.readString();
        narrative = source.readString();
        htmlNarrativeImpression = source.readString();
        recipients = new ObjectListImpl<MessageRecipient>(source.readBundle(TestResultDetail.class.getClassLoader()));
        resultNote = source.readString();
        transcriptions = new ObjectListImpl<>(source.readBundle((TestResultDetail.class.getClassLoader())));
        htmlTranscriptions = new ObjectListImpl<>(source.readBundle((TestResultDetail.class.getClassLoader())));
        addenda = new ObjectListImpl<>(source.readBundle((TestResultDetail.class.getClassLoader())));
        htmlAddenda = new ObjectListImpl<>(source.readBundle((TestResultDetail.class.getClassLoader())));
        previewBody = source.readString();
        previewName = source.readString();
        // Matches the repeated write in writeToParcel
        previewBody = source.readString();
        previewProviderPhotoUrl = source.readString();
        specimens = new ObjectListImpl<TestSpecimen>(source.readBundle(TestResultDetail.class.getClassLoader()));
        fdiid = source.readString();
        scans = new ObjectListImpl<>(source.readBundle((TestResultDetail.class.getClassLoader())));
        encryptedOrderId = source.readString();
    }
}
