/*
 * Holds the result of a login web-service call and then serves as the signed-in user. parse walks
 * an XML pull parser through the response's child tags, matching names without regard to case, and
 * fills fields: yearly feature bit masks, enabled and disabled security point sets, the ticket and
 * its timeouts, login and two-factor statuses, branding values, photo text and allowed host and
 * service area lists. Callers read these through getters and the two user interfaces the class
 * implements. The name, nickname, photo and color methods defer to the patient from AppConfig
 * whenever isPatient is true, and fall back to the parsed fields otherwise. The photo is kept as
 * base64 text and decoded into a Bitmap on first use, and writeToParcel flattens most fields in a
 * fixed order.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Base64;

import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.session.SessionResetter;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.EncryptionHelper;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LoadStatus;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.SpannableHelper;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.utilities.WebServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Session, timeout, locale, token and URL lookups from both user interfaces go to app-wide helpers
 * rather than to fields of this object, so two instances give the same answers for those.
 */
public class AuthenticateResponse implements IParcelable, IWPUser, IPEUser {

    //
    // Community Consent Statuses
    //
    private LoadStatus.ConsentStatus communityConsentStatus = LoadStatus.ConsentStatus.NoStatus;

    //
    // Features
    //
    private long features2011;
    private long features2012;
    private long features2013;
    private long features2014;
    private long features2015;
    private long features2016;
    private long features2017;
    private long features2018;
    private long features2019;
    private long features2020;
    private long features2021;

    /**
     * Each getter returns the raw mask parsed from the matching available<year>features tag, or 0
     * if that tag never appeared.
     */
    public long getFeatures2011()
    {
        return features2011;
    }
    public long getFeatures2012()
    {
        return features2012;
    }
    public long getFeatures2013()
    {
        return features2013;
    }
    public long getFeatures2014()
    {
        return features2014;
    }
    public long getFeatures2015()
    {
        return features2015;
    }
    public long getFeatures2016()
    {
        return features2016;
    }
    public long getFeatures2017()
    {
        return features2017;
    }
    public long getFeatures2018()
    {
        return features2018;
    }
    public long getFeatures2019()
    {
        return features2019;
    }
    public long getFeatures2020()
    {
        return features2020;
    }
    public long getFeatures2021()
    {
        return features2021;
    }

    //Security Points
    private final Set<String> disabledFeatures = new HashSet<>(200);
    /**
     * Both sets are cleared when their tag begins, so a repeated tag replaces the earlier entries
     * instead of adding to them.
     */
    private final Set<String> enabledFeatures = new HashSet<>(200);

    /**
     * These getters hand out the live sets, so a caller that changes one also changes what
     * hasSecurityPoint reports.
     */
    public Set<String> getDisabledFeatures()
    {
        return disabledFeatures;
    }
    public Set<String> getEnabledFeatures()
    {
        return enabledFeatures;
    }

    /**
     * Defaults to true, so getPatient looks up AppConfig's patient unless the response sends
     * ispatient as something other than true.
     */
    private boolean isPatient = true;
    private String accountId;
    /**
     * Holds the plain ticket after parse, and the encrypted form once encryptTicket has run.
     */
    private String ticket;
    private PreLoginFlow.LoginResult status;
    private String showTerms;
    private String homeUrl;
    private String name;
    private String legalName;
    private String ssoUsernameForCache;
    private String authUsername;
    /**
     * Both timeouts are stored in milliseconds, converted from the minutes the response sends.
     */
    private long ticketTimeout;
    private long deviceTimeout;
    private boolean readOnlyServer;
    private EncryptionHelper.EncryptionType encryptionType;
    /**
     * Cache of the decoded photo. getPhotoBitmap fills it from photoData, and updatePhoto sets it
     * directly.
     */
    private Bitmap photo;
    /**
     * Starts empty, so getPhotoBitmap does no decoding until a photo tag supplies base64 text.
     */
    private String photoData = "";
    private String displayName;
    private String nowContextId;
    /**
     * Index passed to ServerSettingsStore to pick a color. It is 0 until parsed or changed by
     * updateColorIndex.
     */
    private int colorIndex;

    private boolean canRedirectToPasswordReset;
    private boolean maxPasswordResetTriesReached;

    private boolean admitted;

    private boolean authorized;
    private boolean allowRxRefill;
    private boolean showNonProductionWarning;

    private boolean inEd;

    private boolean isFinlandEnvFlag;
    private boolean isCareCompanionEnrolled;
    private boolean usingBluetoothBeacons;

    private TwoFactorStatus twoFactorStatus;
    private String twoFactorAllowedDestinations;
    private boolean allowTrustedDevices;

    private String bannerLogoFileName;
    private String brandingConfigurationUrl;

    /**
     * Neither list is cleared by parse, so a repeated tag appends to the entries already present.
     */
    private ArrayList<String> allowedServiceAreas = new ArrayList<>();
    private ArrayList<String> allowedHosts = new ArrayList<>();

    /**
     * Returns the live list rather than a copy of it.
     */
    public ArrayList<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Raw base64 text from the photo tag. Updating the photo with a non-null Bitmap leaves this
     * text as it was.
     */
    String getPhotoData() {
        return photoData;
    }

    public EncryptionHelper.EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public String getShowTerms() {
        return showTerms;
    }

    public String getSsoUsernameForCache() { return ssoUsernameForCache; }

    public PreLoginFlow.LoginResult getStatus() {
        return status;
    }

    public String getTicket() {
        return ticket;
    }

    /**
     * Milliseconds: a response value of 20 minutes gives 1,200,000 here.
     */
    public long getTicketTimeout() {
        return ticketTimeout;
    }

    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getLegalName() {
        return legalName;
    }

    public boolean isAllowRxRefill() {
        return allowRxRefill;
    }

    boolean isCareCompanionEnrolled() {
        return isCareCompanionEnrolled;
    }

    public boolean isFinlandEnv() {
        return isFinlandEnvFlag;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isPatient() {
        return isPatient;
    }

    public boolean isReadOnlyServer() {
        return readOnlyServer;
    }

    public boolean isShowNonProductionWarning() { return showNonProductionWarning; }

    public boolean isMaxPasswordResetTriesReached() {
        return maxPasswordResetTriesReached;
    }

    public boolean isUsingBluetoothBeacons() {
        return usingBluetoothBeacons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each constant wraps a single-bit mask returned by getValue. Bits such as 0x02 and 0x04 have
     * no constant here.
     */
    public enum PatientFeature {
        TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(0x01),
        UPCOMING_ORDERS(0x08),
        HP_REMOVE_FUN_ICONS(0x10),
        HOW_TO_VIDEOS(0x20),
        MO_PERSONAL_INFORMATION(0x40),
        MO_IMMUNIZATIONS(0x200),
        COVID_PDF(0x800),
        EMMI_EDUCATION(0x2000),
        COVID_REGISTRY_QUERY(0x8000),
        COVID_VACCINE_RECONCILIATION(0x40000);

        long _value;

        PatientFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Declaration order differs from bit order (0x80 comes before 0x20), so ordinal() does not
     * follow the mask values, and getValue must be used for the bit.
     */
    public enum MessageFeature{
        MO_MESSAGES(0x01),
        MO_SHORTCUT_PERSONALIZATION(0x02),
        EXPLORE_MORE_AUDITING(0x04),
        COVID_STATUS(0x08),
        MO_CONTACT_VERIFICATION(0x10),
        BRANDING_PATHS_LOOKUP(0x80),
        MO_TO_DO_CHANGE_DETAILS(0x20),
        TO_DO_PERSISTENT_QUESTIONNAIRES(0x200);

        long _value;

        MessageFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }

    }

    /**
     * Single-bit masks, with 0x8000 unnamed. TREATMENT_TEAM here is 0x20000, while the
     * AccountFeature constant of the same name is 0x400, so the two are not interchangeable.
     */
    public enum HomeFeature{
        SCREENINGS(0x01),
        HomePage(0x02),
        TwoFactorOptIn(0x4),
        MO_DOCUMENT_CENTER(0x8),
        MO_MEDICATIONS(0x10),
        HMScheduling(0x20),
        CUSTOMER_SERVICE_MESSAGES(0x40),
        PANEL_APPOINTMENTS(0x80),
        Patient_Created_Task(0x100),
        PushNotificationDeepLink(0x200),
        TODO_PROGRESS(0x400),
        NewCommunityConnectionAlert(0x800),
        H2GActions(0x1000),
        MYC3_TASK_TYPE_NOTIFICATIONS(0x2000),
        H2GPPR2D2(0x4000),
        UPCOMING_ED_VISITS(0x10000),
        TREATMENT_TEAM(0x20000),
        GENERIC_MO_JUMP(0x40000),
        PAST_ADMISSIONS(0x80000),
        H2GAffiliateBranding(0x100000),
        H2GPP_ASYN_LOADING(0x200000),
        UseHomePage(0x400000);

        long _value;

        HomeFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Single-bit masks. 0x800 and 0x2000 have no constant.
     */
    public enum AccountFeature{
        LOGOUT(0x01),
        SENT_MESSAGES(0x02),
        MO_BILLING(0x04),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(0x08),
        MYC3_NOTIFICATION_SETTINGS(0x10),
        ON_MY_WAY(0x20),
        MO_SYMPTOMCHECKER(0x40),
        RECENT_ENCOUNTER_ALERT(0x80),
        MO_LETTERS(0x100),
        WEB_ONLY_ALERT_JUMP(0x200),
        TREATMENT_TEAM(0x400),
        EDUCATION(0x1000),
        HAPPENING_SOON(0x4000),
        NEW_EMAIL_VALIDATE_API(0x8000),
        PHARMACY_FILTERING(0x10000),
        ENCOUNTER_PROBLEM_LIST(0x20000),
        NPP_MOBILE_OPTIMIZED_JUMP(0x40000),
        ENCOUNTERSPECIFIC_MEDICATIONS(0x80000),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(0x100000),
        XORG_TELEHEALTH(0x200000),
        MO_HAPPYTOGETHER(0x400000),
        MO_PREMIUM_BILLING(0x800000),
        MO_DIRECT_URL(0x1000000),
        MYCVC_TIMEZONE_CUSTOMIZATION(0x2000000);

        long _value;

        AccountFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }

    }

    /**
     * Single-bit masks beginning at 0x02, with 0x400 unnamed.
     */
    public enum PatientAction{
        MESSAGE_VIEWERS(0x02),
        GEOLOCATION_SIGNIN(0x04),
        VISIT_GUIDE(0x08),
        APPOINTMENT_FDI_LINKS(0x10),
        H2G_ENABLED(0x20),
        PASSWORD_SERVICES(0x40),
        EXTERNALBILLINGPAGE(0x80),
        CARETEAM_SCHEDULING(0x100),
        PATIENT_ESTIMATES(0x200),
        MARK_HMTOPIC_COMPLETE(0x800),
        MED_LEVEL_COMMENTS(0x1000),
        MYC3_PERSONALIZATION(0x2000),
        TODO(0x4000),
        EVISIT(0x8000),
        CAMPAIGNS(0x10000),
        SHARE_EVERYWHERE(0x20000),
        GOOGLE_FIT(0x40000),
        TICKET_SCHEDULING(0x80000);

        long _value;

        PatientAction(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Single-bit masks. 0x40 and 0x80 have no constant.
     */
    public enum PatientPreference{
        PUSH_NOTIFICATIONS(0x01),
        CLINICAL_INFO(0x02),
        PREFERENCES_EDIT(0x04),
        ALERTS(0x08),
        SPLIT_MESSAGES(0x10),
        TEST_RESULTS_LIST(0x20),
        PROVIDER_PHOTOS(0x100),
        GET_PREFERENCES(0x200),
        PATIENT_FRIENDLY_NAME(0x400);

        long _value;

        PatientPreference(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Three consecutive low bits, one per constant.
     */
    public enum MobileFeature{
        MobileOptimizedWeb(0x01),
        CheckMessageReply(0x02),
        NonPatientBilling(0x04);

        long _value;

        MobileFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Six consecutive low bits, from 0x01 through 0x20.
     */
    public enum FlowsheetFeature{
        CustomFeatures(0x01),
        PatientEnteredFlowsheets(0x02),
        GetMedications(0x04),
        AutoWaitList(0x08),
        Insurance(0x10),
        GoogleFitMultiRow(0x20);

        long _value;

        FlowsheetFeature(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    /**
     * Defines the various two-factor statuses.
     *
     */
    public enum TwoFactorStatus{
        /**
         * Represents a default/unknown status.
         */
        Unknown(0),
        /**
         * Represents a status meaning that the two-factor code has been successfully sent to the selected destination.
         */
        CodeSent(1),
        /**
         * Represents a status meaning that two-factor authentication is not required on the server.
         */
        NotRequired(2),
        /**
         * Represents a status meaning that the system was unable to send the two-factor code because there were no registered two-factor destinations.
         */
        NoDestinations(3),
        /**
         * Represents a status meaning that the selected two-factor destination is invalid.
         */
        InvalidDestination(4),
        /**
         * Represents a status meaning that two-factor authentication is disabled in the system.
         */
        Disabled(5),
        /**
         * Represents a status meaning that the user must select a destination before the two-factor code can be sent.
         */
        MustChooseDestination(6),
        /**
         * Represents a status meaning that an exclusive lock could not be obtained in the system.
         */
        CouldNotObtainLock(7),
        /**
         * Represents a status meaning that a destination must be selected before authentication may continue.
         */
        EnrollmentRequired(8);

        /**
         * Numeric code the response uses for this status. getEnum maps a code back to its
         * constant.
         */
        private final int _value;

        TwoFactorStatus(int value) {
            _value = value;
        }

        /**
         * Scans the constants in order and returns the first whose code matches. For example, 3
         * gives NoDestinations, 0 gives Unknown, and an unlisted code such as 42 also falls back
         * to Unknown.
         */
        public static TwoFactorStatus getEnum(int value) {
            for(TwoFactorStatus status : TwoFactorStatus.values()) {
                if(status.getValue() == value) {
                    return status;
                }
            }
            return TwoFactorStatus.Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    @Override
    public void parse(XmlPullParser parser, String parentTagName) throws XmlPullParserException, IOException {
        // Advances once before the loop, so the first event examined is the one after where the
        // caller left the parser.
        int eventType = parser.next();

        // Only START_TAG events are acted on. Tag names are lower-cased before the switch, so
        // "TicketTimeout" and "tickettimeout" both match. Tags with no case fall through the
        // switch and are stepped over one event at a time.
        while (JsonUtil.continueParsing(parser, eventType, parentTagName)) {
            if(eventType == XmlPullParser.START_TAG)
            {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "enabledfeatures":
                        // Clearing first makes a repeated EnabledFeatures tag replace the set. The
                        // same holds for DisabledFeatures below.
                        enabledFeatures.clear();
                        readStringSet(parser, eventType, enabledFeatures, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        disabledFeatures.clear();
                        readStringSet(parser, eventType, disabledFeatures, "DisabledFeatures");
                        break;
                    case "allowrxrefill":
                        // Boolean.parseBoolean gives true only for "true" in any letter case.
                        // Empty, null or other text gives false, and it never throws.
                        allowRxRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "shownonproductionwarning":
                        showNonProductionWarning = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "accountid":
                        accountId = parser.nextText();
                        break;
                    case "homeurl":
                        homeUrl = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "legalname":
                        legalName = parser.nextText();
                        break;
                    // An empty status is mapped to LoginServerError before lookup. A name that
                    // valueOf cannot match (the lookup is case-sensitive) throws, and the catch
                    // maps that to LoginServerError too.
                    case "status":
                        try {
                            String responseStatus = parser.nextText();
                            if (StringChecks.isNullOrEmpty(responseStatus)) {
                                responseStatus = PreLoginFlow.LoginResult.LoginServerError.toString();
                            }
                            status = PreLoginFlow.LoginResult.valueOf(responseStatus);
                        } catch (Exception ex) // If this happens, set the status to be a server error
                        {
                            status = PreLoginFlow.LoginResult.LoginServerError;
                        }
                        break;
                    case "ticket":
                        ticket = parser.nextText();
                        break;
                    case "ispatient":
                        isPatient = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "showterms":
                        showTerms = parser.nextText();
                        break;
                    case "devicetimeout":
                        try {
                            // Minutes to milliseconds: 15 becomes 15 × 60 × 1000 = 900,000.
                            // Non-numeric text leaves the previous value, which is 0 if never set.
                            deviceTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "tickettimeout":
                        try {
                            ticketTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "readonlyserver":
                        try {
                            // parseBoolean itself cannot throw, so this catch only sees failures
                            // from reading the tag text. Those set the flag to false and let
                            // parsing continue.
                            setReadOnlyServer(Boolean.parseBoolean(parser.nextText()));
                        } catch (Exception ignored) {
                            setReadOnlyServer(false);
                        }
                        break;
                    case "isadmitted":
                        admitted = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isined":
                        inEd = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "available2011features":
                        // Unlike the timeout cases, these feature tags have no catch, so
                        // non-numeric text ends parse with a NumberFormatException.
                        setFeatures2011(Long.parseLong(parser.nextText()));
                        break;
                    case "available2012features":
                        setFeatures2012(Long.parseLong(parser.nextText()));
                        break;
                    case "available2013features":
                        setFeatures2013(Long.parseLong(parser.nextText()));
                        break;
                    case "available2014features":
                        setFeatures2014(Long.parseLong(parser.nextText()));
                        break;
                    case "available2015features":
                        setFeatures2015(Long.parseLong(parser.nextText()));
                        break;
                    case "available2016features":
                        setFeatures2016(Long.parseLong(parser.nextText()));
                        break;
                    case "available2017features":
                        setFeatures2017(Long.parseLong(parser.nextText()));
                        break;
                    case "available2018features":
                        setFeatures2018(Long.parseLong(parser.nextText()));
                        break;
                    case "available2019features":
                        setFeatures2019(Long.parseLong(parser.nextText()));
                        break;
                    case "available2020features":
                        setFeatures2020(Long.parseLong(parser.nextText()));
                        break;
                    case "available2021features":
                        setFeatures2021(Long.parseLong(parser.nextText()));
                        break;
                    case "twofactoralloweddestinations":
                        twoFactorAllowedDestinations = parser.nextText();
                        break;
                    case "twofactorstatus":
                        // Read once before the try, so both the numeric and the by-name branches
                        // work on the same text.
                        String statusString = parser.nextText();
                        try {
                            // A numeric status goes through getEnum, where an unmatched number
                            // such as 42 gives Unknown. Any text that does not parse as a number
                            // is looked up by constant name, and an empty or unknown name also
                            // gives Unknown. Each branch breaks out of the switch itself.
                            int statusNum = Integer.parseInt(statusString);
                            twoFactorStatus = TwoFactorStatus.getEnum(statusNum);
                            break;
                        } catch(NumberFormatException ex) {
                            // Not numeric: read the status by its name instead.
                            try {
                                twoFactorStatus = TwoFactorStatus.valueOf(statusString);
                            } catch (IllegalArgumentException unknownName) {
                                twoFactorStatus = TwoFactorStatus.Unknown;
                            }
                            break;
                        }
                    case "allowtrusteddevices":
                        // Read back through isTrustedDevicesAllowed.
                        allowTrustedDevices = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "method":
                        try {
                            // An empty method id is treated as "0" and passed to
                            // EncryptionType.parse as 0. Any exception is swallowed, leaving
                            // encryptionType unchanged, which is null if no earlier method tag set
                            // it.
                            String methodId = parser.nextText();
                            if (StringChecks.isNullOrEmpty(methodId)) {
                                methodId = "0";
                            }
                            setEncryptionType(EncryptionHelper.EncryptionType.parse(Integer.parseInt(methodId)));
                        } catch (Exception ignored) {
                        }
                        break;
                    case "photo":
                        // Only the text is replaced. A Bitmap already decoded into photo is kept,
                        // and getPhotoBitmap goes on returning it.
                        photoData = parser.nextText();
                        break;
                    case "colorindex":
                        // Integer.valueOf has no catch here, so non-numeric text ends parse with a
                        // NumberFormatException.
                        colorIndex = Integer.valueOf(parser.nextText());
                        break;
                    case "displayname":
                        // Stored after StringChecks.normalize. getNickname prefers this value when
                        // no patient is available.
                        displayName = StringChecks.normalize(parser.nextText());
                        break;
                    case "communityconsentstatus":
                        String loadStatus = parser.nextText();
                        try{
                            // Non-numeric text is ignored, so the field keeps its earlier value,
                            // which starts as NoStatus.
                            communityConsentStatus = LoadStatus.ConsentStatus.getEnum(Integer.parseInt(loadStatus));
                        }
                        catch(NumberFormatException ignored)
                        {
                        }
                        break;
                    case "isfinlandenv":
                        isFinlandEnvFlag = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowedserviceareas":
                        // Reads the nested list into the existing field list, adding to what is
                        // already there.
                        JsonUtil.readStringList(parser, eventType, allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "nowcontextid":
                        nowContextId = parser.nextText();
                        break;
                    case "allowedhosts":
                        JsonUtil.readStringList(parser, eventType, allowedHosts, "allowedhosts");
                        break;
                    case "ssousernameforcache":
                        ssoUsernameForCache = parser.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        isCareCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "mychartbrandingconfigurationurl":
                        brandingConfigurationUrl = parser.nextText();
                        break;
                    case "bannerlogofilename":
                        bannerLogoFileName = parser.nextText();
                        break;
                    case "canredirecttopasswordreset":
                        canRedirectToPasswordReset = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "maxpasswordresettriesreached":
                        maxPasswordResetTriesReached = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "educationcontentsourceflags":
                        try{
                            ArrayList<String> availableInlineEduContexts = new ArrayList<String>();
                            JsonUtil.readStringList(parser, eventType, availableInlineEduContexts, "educationcontentsourceflags");
                            // The parsed list is handed to the shared provider instance rather
                            // than kept on this object. Any failure while reading or storing is
                            // swallowed, and parsing moves on to the next event.
                            InlineEducationContextProvider.getInlineEducationContextProviderInstance().setAvailableContexts(availableInlineEduContexts);
                        }
                        catch(Exception ignored)
                        {
                        }
                        break;
                    case "isusingbluetoothbeacons":
                        usingBluetoothBeacons = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "authusername":
                        authUsername = parser.nextText();
                        break;
                }
            }
            // nextText leaves the parser on the tag's END_TAG, so this step moves past it. A
            // missing step would re-examine the same event.
            eventType = parser.next();
        }
    }

    /**
     * Passes the set straight to JsonUtil.readStringList and returns its int result unchanged.
     */
    private int readStringSet(XmlPullParser parser, int eventType, Set<String> securityPoints, String baseTagName) throws XmlPullParserException, IOException {
        return JsonUtil.readStringList(parser, eventType, securityPoints, baseTagName);
    }

    private void setReadOnlyServer(boolean readonlyserver) {
        readOnlyServer = readonlyserver;
    }

    private void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * parse never sets authorized, so it stays false until this is called.
     */
    public void setAuthorized(boolean authorize){
        authorized = authorize;
    }

    private void setEncryptionType(EncryptionHelper.EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }
    private void setFeatures2011(long f2011){
        features2011 = f2011;
    }
    private void setFeatures2012(long f2012){
        features2012 = f2012;
    }
    private void setFeatures2013(long f2013)
    {
        features2013 = f2013;
    }
    private void setFeatures2014(long f2014){
        features2014 = f2014;
    }
    private void setFeatures2015(long f2015)
    {
        features2015 = f2015;
    }
    private void setFeatures2016(long f2016)
    {
        features2016 = f2016;
    }
    private void setFeatures2017(long f2017)
    {
        features2017 = f2017;
    }
    private void setFeatures2018(long f2018)
    {
        features2018 = f2018;
    }
    private void setFeatures2019(long f2019)
    {
        features2019 = f2019;
    }
    private void setFeatures2020(long f2020)
    {
        features2020 = f2020;
    }
    private void setFeatures2021(long f2021)
    {
        features2021 = f2021;
    }
    public boolean isTrustedDevicesAllowed()
    {
        return allowTrustedDevices;
    }
    /**
     * Replaces the ticket with its encrypted form using the parsed encryption type, so it needs
     * both the ticket and method tags parsed first. Calling it again encrypts the
     * already-encrypted value.
     */
    public void encryptTicket(){
        setTicket(EncryptionHelper.encrypt(getTicket(), getEncryptionType()));
    }

    public ArrayList<String> getAllowedServiceAreas()
    {
        return allowedServiceAreas;
    }
    public long getDeviceTimeout()
    {
        return deviceTimeout;
    }
    boolean isAdmitted() {
        return admitted;
    }
    public boolean isInED() { return inEd; }

    /**
     * Returns the two-factor status.
     *
     * @return two factor status variable
     */
    public TwoFactorStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    public String getBannerLogoFileName()
    {
        return bannerLogoFileName;
    }

    /**
     * Gets the color index for this authenticate response.
     * @return The color index.
     */
    public int getColorIndex()
    {
        return colorIndex;
    }

    public String getBrandingConfigurationUrl()
    {
        return brandingConfigurationUrl;
    }

    /**
     * Decodes the base64 text once and caches the Bitmap. It returns null when there is no text or
     * BitmapFactory cannot decode the bytes, and in that case it decodes again on the next call.
     */
    private Bitmap getPhotoBitmap()
    {
        if (photo != null)
        {
            return photo;
        }

        if(!StringChecks.isNullOrEmpty(photoData)){
            byte[] photoByteArr = Base64.decode(photoData, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(photoByteArr, 0, photoByteArr.length );
        }
        return photo;
    }

    /**
     * Reads the app-wide session state from SessionEventLogger, not a field of this response.
     */
    @Override
    public boolean isTimeout() {
        return SessionEventLogger.isTimedOut();
    }

    @Override
    public String getLocaleString() {
        return LocaleUtil.getLocale();
    }

    @Override
    public void updateColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }


    /**
     * Returns an empty string instead of null when no account id was parsed, unlike getIdentifier.
     */
    @Override
    public String getAccountId() {
        return (accountId == null ? "" : accountId);
    }

    @Override
    public String getDeviceID() {
        return SecondaryLoginPrefs.getDeviceId();
    }

    /**
     * May return null when the response had no account id.
     */
    @Override
    public String getIdentifier() {
        return accountId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Takes the first available of three sources: the patient's full name, then name if it is not
     * blank, then legalName. legalName itself may be null.
     */
    @Override
    public String getFullname() {
        IPEPerson patient = getPatient();

        if (patient != null) {
            return patient.getFullname();
        }
        else if (!StringUtils.isNullOrWhiteSpace(getName()))
        {
            return getName();
        }

        return getLegalName();
    }

    /**
     * Prefers legalName and uses name only when legalName is null or blank. The parsed
     * authusername value is returned separately by getAuthUsernameValue.
     */
    public String getAuthUsername() {
        return StringUtils.isNullOrWhiteSpace(legalName) ? name : legalName;
    }

    public String getAuthUsernameValue() {
        return authUsername;
    }

    /**
     * Uses no context and no truncation. Those settings only reach the patient's nickname lookup.
     */
    @Override
    public String getNickname() {
        return getNickname(null, false);
    }

    /**
     * With a patient, the patient's nickname is used and displayName is ignored. Otherwise
     * displayName is used, and if it is blank the result falls back to getFullname.
     */
    @Override
    public String getNickname(Context context, boolean truncateName) {
        IPEPerson patient = getPatient();
        String nickname = "";

        if (patient != null) {
            nickname = patient.getNickname(context, truncateName);
        }
        else {
            nickname = displayName;
            if (StringUtils.isNullOrWhiteSpace(nickname)) {
                nickname = getFullname();
            }
        }

        return nickname;
    }

    /**
     * Returns the patient AppConfig holds at index 0 when isPatient is true, and null otherwise.
     * Null sends the name, photo and color methods to this object's own fields.
     */
    @Override
    public IPEPatient getPatient() {
        if(isPatient()) {
            return AppConfig.getPatient(0);
        }
        return null;
    }

    @Override
    public String getAppID() {
        return MyChartManager.getAppId();
    }

    @Override
    public Bitmap getPhoto(Context context) {
        return getPhoto(context, true);
    }

    /**
     * Without a patient and with displayColorIfNoPhoto set, SpannableHelper builds a 150 dp image
     * from the decoded photo, the user color and the nickname. The photo may be null there.
     * Without the flag, only the decoded photo is returned, and it may be null.
     */
    @Override
    public Bitmap getPhoto(Context context, boolean displayColorIfNoPhoto) {
        IPEPerson patient = getPatient();

        if (patient != null) {
            return patient.getPhoto(context, displayColorIfNoPhoto);
        }

        Bitmap loggedInUserPhoto = null;

        if (displayColorIfNoPhoto) {
            int dpToPixels = (int) UiUtil.convertDPtoPX(context, 150);
            loggedInUserPhoto = SpannableHelper.createPersonBitmap(context, getPhotoBitmap(), getColor(context), getNickname(), dpToPixels);
        } else {
            loggedInUserPhoto = getPhotoBitmap();
        }
        return loggedInUserPhoto;
    }

    /**
     * ServerSettingsStore is asked for the color at colorIndex. A result of 0 counts as no color
     * and falls back to the store's default for this user.
     */
    @Override
    public int getColor(Context context) {
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getColor(context);
        }

        int color = ServerSettingsStore.getColor(context, colorIndex);
        if (color == 0) {
            color = ServerSettingsStore.getDefaultColor(context, this);
        }

        return color;
    }

    /**
     * Same lookup as getColor, with 0 again treated as no text color and replaced by the default.
     */
    @Override
    public int getTextColor(Context context) {
        IPEPerson patient = getPatient();
        if (patient != null) {
            return patient.getTextColor(context);
        }

        int textColor = ServerSettingsStore.getTextColor(context, colorIndex);
        if (textColor == 0) {
            textColor = ServerSettingsStore.getDefaultTextColor(context, this);
        }

        return textColor;
    }

    /**
     * Changes only displayName, so the new nickname shows only when there is no patient.
     */
    @Override
    public void updateNickname(String newNickname) {
        displayName = newNickname;
    }
    /**
     * Passing null also empties photoData, so getPhotoBitmap cannot decode the old text again. A
     * non-null Bitmap becomes the cache while photoData stays as it was.
     */
    @Override
    public void updatePhoto(Bitmap newPhoto) {
        photo = newPhoto;
        if (photo == null) {
            photoData = "";
        }
    }

    /**
     * Only the query is upper-cased, so only entries stored in upper case can match: "view" is
     * looked up as "VIEW". A null featureId throws a NullPointerException.
     */
    @Override
    public boolean hasSecurityPoint(String featureId) {
        return getEnabledFeatures().contains(featureId.toUpperCase());
    }

    /**
     * Returns WebServiceClient's authorization header for the one token type checked. Any other
     * type gives null.
     */
    @Override
    public String getToken(TokenType tokenType)
    {
        if (tokenType == TokenType.MyChart)
        {
            return WebServiceClient.getAuthorizationHeader();
        }
        return null;
    }

    /**
     * Blank tokens are ignored, so neither the stored ticket nor the session changes.
     */
    @Override
    public void setToken(String token, TokenType tokenType)
    {
        if (StringUtils.isNullOrWhiteSpace(token))
        {
            return;
        }

        // The token is stored under "keep_sTicket", encrypted with AppConfig's method number when
        // one is set and stored as-is otherwise. The session reset is then notified of the new
        // token.
        AppConfig.put("keep_sTicket", !StringChecks.isNullOrEmpty(AppConfig.getEncryptionMethod()) ? EncryptionHelper.encrypt(token, EncryptionHelper.EncryptionType.parse(Integer.valueOf(AppConfig.getEncryptionMethod()))) : token);
        SessionResetter.onTokenUpdated();
    }

    @Override
    public String getWebServiceUrl(UrlType urlType)
    {
        // Only the Interconnect URL type is answered, from MyChartManager. Every other type gives
        // null.
        if (urlType == UrlType.Interconnect)
        {
            return MyChartManager.getUrlForWebServices();
        }
        return null;
    }

    public LoadStatus.ConsentStatus getCommunityConsentStatus()
    {
        return communityConsentStatus;
    }

    String getNowContextId() {
        return nowContextId;
    }

    public boolean canRedirectToPasswordReset() {
        return canRedirectToPasswordReset;
    }

    // region - IParcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here fixes the parcel layout, so any reader must take the values back in
        // exactly this order. Each feature set is preceded by an int count of its entries.
        dest.writeInt(disabledFeatures.size());
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));

        dest.writeInt(enabledFeatures.size());
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));

        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(showTerms);
        // The status is written by its constant name.
        dest.writeString(status.toString());
        dest.writeString(ticket);
        dest.writeLong(ticketTimeout);
        dest.writeLong(deviceTimeout);

        dest.writeLong(features2011);
        dest.writeLong(features2012);
        dest.writeLong(features2013);
        dest.writeLong(features2014);
        dest.writeLong(features2015);
        dest.writeLong(features2016);
        dest.writeLong(features2017);
        dest.writeLong(features2018);
        dest.writeLong(features2019);
        dest.writeLong(features2020);
        dest.writeLong(features2021);

        // The encryption type is written as its toString text rather than as a number.
        dest.writeString(getEncryptionType().toString());
        // Eleven flags go in a single array. A reader must unpack them by position in this order.
        dest.writeBooleanArray(new boolean[] {isPatient, readOnlyServer, admitted, allowRxRefill, showNonProductionWarning, inEd, isFinlandEnvFlag, isCareCompanionEnrolled, canRedirectToPasswordReset, maxPasswordResetTriesReached, usingBluetoothBeacons});
        dest.writeString(displayName);
        dest.writeString(brandingConfigurationUrl);
        dest.writeString(bannerLogoFileName);

        // allowedServiceAreas and allowedHosts are written with the nowContextId string between
        // them, matching the order a reader takes them back.
        dest.writeStringList(allowedServiceAreas);

        dest.writeString(nowContextId);
        dest.writeStringList(allowedHosts);
        dest.writeInt(colorIndex);
    }

    // endregion
}
