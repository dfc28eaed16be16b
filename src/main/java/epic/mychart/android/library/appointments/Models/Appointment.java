/*
 * Models one appointment, or a bundle of component appointments, as read from a pull parser by
 * parse and carried between Android components through a Parcel. parse walks child elements by
 * lower-cased tag name and fills the fields. writeToParcel and the Parcel constructor move those
 * fields in one fixed order that both must keep. Getters answer display and permission questions,
 * and several of them combine results across the component appointments recursively. Some lookups
 * fill fields lazily on the first call (primary provider, primary department, time zone,
 * organization list), so what they return depends on the state at that first call.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.appointments.utilities.AppointmentUtil;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.utilities.WebServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Appointment object represents an appointment with information about the provider, department,
 * and parameters.
 */
public class Appointment implements IParcelable, IWPAppointment
{
    /**
     * Confirmation state parsed from the confirmstatus element. The constructor argument is not
     * stored, so the mapping from text codes lives only in getEnum.
     */
    public enum ConfirmStatus
    {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        /**
         * Maps the text code to a constant: null, empty and "0" give Unconfirmed, "1" gives
         * Confirmed, "2" gives CannotBeConfirmed, and "3" also gives Unconfirmed. Any other text,
         * such as "4" or " 1" with a space, returns null, and parse stores that null as is.
         */
        public static ConfirmStatus getEnum(@Nullable String value)
        {
            if(StringChecks.isNullOrEmpty(value) || value.equals("0"))
            {
                return Unconfirmed;

            }
            if(value.equals("1"))
            {
                return Confirmed;
            }
            if(value.equals("2"))
            {
                return CannotBeConfirmed;
            }
            if(value.equals("3"))
            {
                return Unconfirmed;
            }
            return null;
        }

        ConfirmStatus(int value)
        {
        }
    }

    /**
     * Arrival status of the appointment.
     */
    public enum ArrivalStatus
    {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2);

        private int _value;

        ArrivalStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Overloads the generated valueOf(String) with a lookup by numeric code. A code with no
         * matching constant, for example 7, falls back to DEFAULT instead of throwing.
         */
        public static ArrivalStatus valueOf(int value)
        {
            for(ArrivalStatus status : ArrivalStatus.values())
            {
                if(status.getValue() == value)
                {
                    return status;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Codes start at 1. Unknown carries -1 and is the fallback for any unmatched code, including
     * 0.
     */
    public enum EcheckinStatus
    {
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;

        EcheckinStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over the constants. writeToParcel stores getValue, so this lookup restores
         * the same constant when the parcel is read.
         */
        public static EcheckinStatus valueOf(int value)
        {
            for(EcheckinStatus status : EcheckinStatus.values())
            {
                if(status.getValue() == value)
                {
                    return status;
                }
            }
            return Unknown;
        }
    }

    /**
     * Unknown, with code 0, is the default. It also tells isSurgeryAppointment to fall back to the
     * parsed isSurgery flag.
     */
    public enum VisitCategory
    {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        private int _value;

        VisitCategory(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Unmatched codes such as 10 or -1 give Unknown rather than an exception, which is what
         * parse and the Parcel constructor rely on.
         */
        public static VisitCategory valueOf(int value)
        {
            for(VisitCategory category : VisitCategory.values())
            {
                if(category.getValue() == value)
                {
                    return category;
                }
            }
            return Unknown;
        }
    }

    public enum AvsType
    {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;

        AvsType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Same lookup pattern as the other enums: a code with no constant, for example 9, gives
         * Unknown.
         */
        public static AvsType valueOf(int value)
        {
            for(AvsType type : AvsType.values())
            {
                if(type.getValue() == value)
                {
                    return type;
                }
            }
            return Unknown;
        }
    }

    /**
     * Holds the visit type name. It is final, so parse and parseVisitType fill it in place rather
     * than replace it.
     */
    private final Category category;

    /**
     * Non-empty only for a bundle. Each entry is itself an Appointment and may hold its own
     * components, so the aggregating getters recurse.
     */
    private final List<Appointment> componentAppointments = new ArrayList<>(0);
    private String contactSerialNumber;
    private String appointmentKey;
    private String auxiliaryString;
    private Provider primaryProvider;
    /**
     * Replaced wholesale by the provider and providers elements. Its first entry is the fallback
     * used by getPrimaryProvider.
     */
    private final ArrayList<Provider> providers = new ArrayList<>(1);
    private Department primaryDepartment;
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0);
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0);
    private final ArrayList<ECheckInStep> eCheckInSteps = new ArrayList<>(0);
    private ConfirmStatus confirmStatus;
    private String displayName;
    private String htmlPatientInstructions;
    private String surgeryTimeOfDay;
    private boolean isTimeNull;
    private boolean cancelRequestAllowed;
    private boolean cancelDirectAllowed;
    private boolean cancelRequestSent;
    private boolean isSurgery;
    private boolean clinicalInformationAvailable;
    private boolean isTelemedicine;
    private boolean canJoinVideoVisit;
    private boolean isTimeTbd;
    private boolean canAddToWaitList;
    private boolean hasPdfSnapshot;
    private boolean canDisplayDuration;
    private boolean isOnWaitList;
    private boolean areAdditionalStepsRequired;
    private boolean canReschedule;
    private boolean hasPatientInstructions;
    private boolean hasPvg;
    private boolean isInHomeVisit;
    private boolean isOnDemand;
    private boolean isNotViewed;
    private boolean isCanceled;
    private boolean isNoShow;
    private boolean leftWithoutSeen;
    private boolean isDxrAppointment;
    private boolean clinicalNoteAvailable;
    private boolean isEVisit;
    private boolean showOnlyArrivalTime;
    private boolean isUserInitiatedArrivalAllowed;
    private boolean hasNotificationBeenSent;
    private boolean isHovPreAdmission;
    private WaitListEntry waitListEntry;
    /**
     * This appointment's own status. For bundles, getEcheckinStatus ignores it and combines the
     * component statuses instead.
     */
    private EcheckinStatus echeckinStatus = EcheckinStatus.Unknown;
    /**
     * Raw image bytes decoded from the barcode element. It stays null when no such element
     * arrives, and writeToParcel then sends it as length 0.
     */
    private byte[] barcode = null;
    private String barcodeKey;
    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;

    @NonNull
    private final ArrayList<String> additionalActions = new ArrayList<>();

    @NonNull
    private OrganizationInfo primaryOrganizationInfo = new OrganizationInfo();

    /**
     * getOrganizationInfos seeds this list with primaryOrganizationInfo when it is empty. Its
     * first entry is what getPrimaryOrganizationInfo returns.
     */
    @NonNull
    private List<OrganizationInfo> organizationInfos = new ArrayList<>();

    private InitVideoResponse.CannotJoinReason cannotJoinReason = InitVideoResponse.CannotJoinReason.UNDEFINED;
    /**
     * Stays at -1 from the constructor until parsed. parse writes 0 for non-numeric text, so -1
     * means the element never came.
     */
    private int vendorId;
    private String fdiId;
    private String waitingRoomFdiId;
    private int earlyStartDuration;
    private int selfArrivalMechanism;
    private Date arrivalDateTime;
    /**
     * Set by either the date element or the datetime element. Whichever comes later in the input
     * wins.
     */
    private Date date;
    private Date dischargeDate;
    /**
     * Time zone id string. It is second in getTimeZone's order of preference, after the location's
     * own id.
     */
    private String deptTimeZone;
    private Copay copay;
    private Date arrivalWindowStart;
    private Date arrivalWindowEnd;
    private String referenceId;
    private VisitCategory visitCategory = VisitCategory.Unknown;
    private String primaryProcedureName;
    /**
     * When positive, getProcedureTotal returns it directly without looking at surgicalCases.
     */
    private int procedureCount;
    private AppointmentLocation location = new AppointmentLocation();
    /**
     * parse replaces this list with the parsed one. getSurgicalCases swaps a null for an empty
     * list.
     */
    private List<SurgicalCase> surgicalCases = new ArrayList<>();
    private boolean hasMoavs = false;
    private AvsType avsType = AvsType.Unknown;
    private String patientNextStepInstructions;
    private EVisit eVisit;
    private int duration;
    private String earlyArrivalReason;
    /**
     * Cache for getTimeZone. Once set it is never recomputed, even if the location or department
     * changes later.
     */
    private TimeZone timeZone;

    /**
     * category must be created here because it is final and parse writes into it. vendorId starts
     * at -1 to mark that no vendor was parsed.
     */
    public Appointment()
    {
        category = new Category();
        vendorId = -1;
    }

    /**
     * True only when four things all hold: the appointment shows just an arrival time, that
     * arrival time is known, the time is not to be determined, and the time is not flagged null.
     */
    public boolean canCheckIn()
    {
        return showOnlyArrivalTime && getArrivalDateTime() != null && !isTimeTbd && !isTimeNull();
    }

    /**
     * Gets the history questionnaires associated with this appointment
     * @return Returns the list of history questionnaires associated with this appointment
     */
    public List<HistoryQuestionnaire> getHistoryQuestionnaires()
    {
        return historyQuestionnaires;
    }

    /**
     * With VisitCategory Unknown, the parsed isSurgery flag decides. Any known category decides by
     * itself, and only UpcomingSurgery counts, so isSurgery is ignored even when it is true.
     */
    public boolean isSurgeryAppointment()
    {
        return getVisitCategory() == VisitCategory.Unknown ? isSurgery : getVisitCategory() == VisitCategory.UpcomingSurgery;
    }

    public String getHtmlPatientInstructions()
    {
        return htmlPatientInstructions;
    }

    /**
     * Set only from the htmlpatientinstructions element. The plain patientinstruction element
     * records presence through hasPatientInstructions instead.
     */
    private void setHtmlPatientInstructions(String instructions) { htmlPatientInstructions = instructions; }

    public boolean isTelemedicine() { return isTelemedicine; }

    public AppointmentLocation getLocation() { return location; }

    /**
     * Whitespace-only text counts as absent here, so getDateWithTime leaves the date unchanged for
     * it.
     */
    public boolean hasSurgeryTimeOfDay() { return !StringUtils.isNullOrWhiteSpace(surgeryTimeOfDay); }

    /**
     * Changes the list on the first call when it is empty: the primary organization is added,
     * created first if null. After that the returned list has at least one entry, and later calls
     * return it unchanged.
     */
    public List<OrganizationInfo> getOrganizationInfos() {
        if(organizationInfos.size() == 0) {
            if(primaryOrganizationInfo == null) {
                primaryOrganizationInfo = new OrganizationInfo();
            }
            organizationInfos.add(primaryOrganizationInfo);
        }
        return organizationInfos;
    }

    public boolean isTimeNull() {
        return isTimeNull;
    }

    @NonNull
    public OrganizationInfo getPrimaryOrganizationInfo() {
        // Returns the first entry of the list, which getOrganizationInfos keeps non-empty. After
        // setOrganizationInfos, that entry may differ from the primaryOrganizationInfo field,
        // which equals and hasOrgInfoFlag read directly.
        return (getOrganizationInfos().size() > 0) ? organizationInfos.get(0) : new OrganizationInfo();
    }

    /**
     * A TBD time still counts as known when a surgery time-of-day string such as "AM" is present.
     * The check here uses isEmpty, so whitespace-only text counts as present, unlike in
     * hasSurgeryTimeOfDay.
     */
    public boolean isTimeUndetermined()
    {
        return isTimeTbd && (surgeryTimeOfDay == null || surgeryTimeOfDay.isEmpty());
    }

    /**
     * Can return an empty string when every linked case lacks a procedure name, because joining an
     * empty list gives "". Outside that branch, displayName may be null.
     */
    public String getVisitTitle()
    {
        // If this appointment represents an upcoming admission and there are linked surgical cases.
        if (getVisitCategory() == VisitCategory.UpcomingAdmission && surgicalCases != null && surgicalCases.size() > 0)
        {
            // Loop through the surgical cases and gather the non-empty procedure names.
            List<String> procedureNames = new ArrayList<>();
            String procedureName;
            for (SurgicalCase surgicalCase : this.surgicalCases)
            {
                procedureName = surgicalCase.getProcedureName();
                if (!StringChecks.isNullOrEmpty(procedureName))
                {
                    procedureNames.add(procedureName);
                }
            }

            // Join the procedure names with newlines and return the result.
            return TextUtils.join("\n", procedureNames);
        }

        // Otherwise, simply return the display name.
        return this.displayName;
    }

    public boolean isUpcomingEd()
    {
        return visitCategory == VisitCategory.UpcomingED;
    }

    public String getPatientNextStepInstructions()
    {
        return patientNextStepInstructions;
    }

    public boolean isUserInitiatedArrivalAllowed()
    {
        return isUserInitiatedArrivalAllowed;
    }

    /**
     * Get the primary department associated with this appointment.
     * @return The primary department
     */
    @SuppressWarnings("WeakerAccess") //Is a public method
    public Department getPrimaryDepartment()
    {
        // The fallback runs only while the PANEL_APPOINTMENTS feature is off. Its result is cached
        // in the field, so later calls return it even if the provider changes. A null result is
        // retried on every call.
        if (primaryDepartment == null && !AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.PANEL_APPOINTMENTS))
        {
            // Sometimes, the primary department is nested within the primary provider. Try to retrieve it from there.
            Provider provider = getPrimaryProvider();
            primaryDepartment = (provider == null) ? null : provider.getDepartment();
        }

        return primaryDepartment;
    }

    /**
     * Get the display name of the department for this appointment
     * @return The string name of the department. If there is no such name, return null.
     */
    @Nullable
    public String getDisplayDepartmentName()
    {
        {
            //For bundles, return the name we find first
            if(hasComponentAppointments())
            {
                // Each component answers with its own lookup, and the first non-blank name in
                // component order wins. The bundle's own department is not consulted.
                for(Appointment component : getComponentAppointments())
                {
                    if(component.hasDisplayDepartmentName())
                    {
                        return component.getDisplayDepartmentName();
                    }
                }
                // A bundle with no named component returns null rather than falling back to its
                // own department or provider.
                return null;
            }

            //Search in order: primary department, provider department, null
            Department department = getPrimaryDepartment();
            Provider provider = getPrimaryProvider();

            // Whitespace-only names are treated as missing, so the provider's department name can
            // stand in.
            if(department != null && !StringUtils.isNullOrWhiteSpace(department.getName()))
            {
                return department.getName();
            }
            if(provider != null && !StringUtils.isNullOrWhiteSpace(provider.getDepartmentName()))
            {
                return provider.getDepartmentName();
            }
            return null;
        }
    }

    /**
     * Get the primary provider associated with this appointment
     * @return The primary provider
     */
    @Nullable
    @SuppressWarnings("WeakerAccess") //Is a public method
    public Provider getPrimaryProvider()
    {
        // Falls back to the first entry of providers and caches it in the field. With the
        // PANEL_APPOINTMENTS feature on, an unset primary provider stays null.
        if(primaryProvider == null && !AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.PANEL_APPOINTMENTS) && providers.size() > 0) {
            primaryProvider = providers.get(0);
        }
        return primaryProvider;
    }

    public int getProcedureTotal()
    {
        // A server-sent count wins. For example, a procedureCount of 4 returns 4 even if the cases
        // list only 2 procedures.
        if (procedureCount > 0)
        {
            return procedureCount;
        }

        if (!getSurgicalCases().isEmpty())
        {
            int total = 0;
            // Side effect: after each case, if the running total is exactly 1, that case's first
            // procedure name becomes primaryProcedureName. Cases [A] then [B, C] set the name to A
            // and return 3. A single case [A, B] never sets it and returns 2.
            for (SurgicalCase surgicalCase : surgicalCases)
            {
                List<SurgicalProcedure> procedures = surgicalCase.getProcedures();
                if (procedures == null) // Couldn't find any procedures.
                {
                    continue;
                }

                total += procedures.size();
                if (total == 1)
                {
                    primaryProcedureName = procedures.get(0).getName();
                }
            }

            return total;
        }

        return 0;
    }

    public List<Questionnaire> getQuestionnaires()
    {
        return questionnaires;
    }

    public int getSlotCapacity()
    {
        // Both provider and department must resolve, otherwise 100 is returned. Because the
        // getters cache their fallbacks, calling this can fill primaryProvider and
        // primaryDepartment.
        return getPrimaryProvider() != null && getPrimaryDepartment() != null ? getPrimaryDepartment().getSlotCapacity() : 100;
    }

    /**
     * Get the reference id associated with this appointment.
     * @return The reference id associated with this appointment.
     */
    public String getReferenceId()
    {
        return referenceId;
    }

    /**
     * Get the code for how a user can self-arrive their appointment.
     * @return The self-arrival mechanism for this appointment.
     */
    public int getSelfArrivalMechanism()
    {
        return selfArrivalMechanism;
    }

    public String getSurgeryTimeOfDay()
    {
        return surgeryTimeOfDay;
    }

    /**
     * Get the timezone associated with this appointment.
     * @return The timezone associated with this appointment.
     */
    public TimeZone getTimeZone() {
        // Order of preference: the location's time zone id, then the deptTimeZone string, then the
        // primary department's TimeZone object, then the device default. TimeZone.getTimeZone
        // returns GMT for an id it does not recognize, so a bad id yields GMT instead of falling
        // through to the next option.
        if (timeZone == null)
        {
            if(!StringChecks.isNullOrEmpty(location.getTimeZoneId()))
            {
                timeZone = TimeZone.getTimeZone(location.getTimeZoneId());
            }
            else if (!StringChecks.isNullOrEmpty(deptTimeZone))
            {
                timeZone = TimeZone.getTimeZone(deptTimeZone);
            }
            else if(getPrimaryDepartment() != null && getPrimaryDepartment().getTimeZone() != null)
            {
                timeZone = getPrimaryDepartment().getTimeZone();
            }
            else
            {
                timeZone = TimeZone.getDefault();
            }
        }

        return timeZone;
    }

    public int getVendorId()
    {
        return vendorId;
    }

    public VisitCategory getVisitCategory()
    {
        return visitCategory;
    }

    public DisplayText getHospitalVisitType()
    {
        return new DisplayText.ResourceText(R.string.wp_appointment_type_hospital_visit);
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * Chooses the display text by visit category. PastAdmission, UpcomingAdmission and UpcomingLD
     * use fixed or procedure-based text. Every other category uses the category name, a bundle
     * summary or e-visit text.
     */
    public DisplayText getVisitType()
    {
        switch(getVisitCategory())
        {
            case PastAdmission:
                return getHospitalVisitType();
            case UpcomingAdmission:
                {
                    // getProcedureTotal must run first because it may set primaryProcedureName,
                    // which the single-procedure case reads.
                    int procedureTotal = getProcedureTotal();
                    switch(procedureTotal)
                    {
                        case 0:
                            return getHospitalVisitType();
                        case 1:
                            // Try to return the procedure text.
                            if (StringUtils.isNullOrWhiteSpace(primaryProcedureName))
                            {
                                // We didn't have a procedure description, so just return the HV type.
                                return getHospitalVisitType();
                            }
                            else
                            {
                                return new DisplayText.LiteralText(primaryProcedureName);
                            }
                        // Two or more procedures, for example a procedureCount of 3, show the
                        // generic upcoming-procedures text.
                        default:
                            return new DisplayText.ResourceText(R.string.wp_appointment_type_upcoming_procedures);
                    }
                }
            case UpcomingLD:
                return new DisplayText.ResourceText(R.string.wp_appointment_type_upcoming_delivery);
            default:
                // Only a blank category name lets a bundle summarize its components. A named
                // category skips this block and is shown as e-visit text or as the name itself.
                if (StringUtils.isNullOrWhiteSpace(category.getName()))
                {
                    int componentAppointmentCount = getComponentAppointments().size();
                    if (hasComponentAppointments() && componentAppointmentCount > 0)
                    {
                        //Only have one component appointment
                        if(componentAppointmentCount == 1)
                        {
                            // Delegates to the only component, recursing if that component is
                            // itself a bundle.
                            return getComponentAppointments().get(0).getVisitType();
                        }
                        //Otherwise, have multiple component appointments
                        else
                        {

                            // Deferred to display time because component names need a Context. The
                            // count is fixed now, while the names are read when the text is built.
                            return new DisplayText.ComputedText(new DisplayText.ComputedText.TextProvider()
                            {
                                @Override
                                public String createText(Context context)
                                {
                                    String firstComponentText = getComponentAppointments().get(0).getDisplayName(context);
                                    // Exactly two components are named side by side. Three or more
                                    // show the first name plus a count of the others.
                                    if(componentAppointmentCount == 2)
                                    {
                                        String secondComponentText = getComponentAppointments().get(1).getDisplayName(context);
                                        return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments, firstComponentText, secondComponentText);

                                    }

                                    // For five components this passes 4, the number of components
                                    // after the first.
                                    int extraComponentCount = componentAppointmentCount - 1;
                                    return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments, firstComponentText, Integer.toString(extraComponentCount));
                                }
                            });
                        }
                    }

                    return new DisplayText.ResourceText(R.string.wp_appointment_visit_default_name);
                }
                // Reached only when the category name is not blank. getEVisit must be non-null
                // here, and parse sets isEVisit only together with eVisit.
                if (isEVisit())
                {
                    // The reason is read now, when the text object is created, not later when the
                    // text is built.
                    final String reason = getEVisit().getReasonForVisit();
                    return new DisplayText.ComputedText(new DisplayText.ComputedText.TextProvider()
                    {
                        @Override
                        public String createText(Context context)
                        {
                            String visitTitle = AccessErrorHelper.resolveString(context, AccessErrorHelper.AccessErrorType.EVISIT_NAME);
                            return context.getString(R.string.wp_evisit_visit_type_display, visitTitle, reason);
                        }
                    });
                }

                return new DisplayText.LiteralText(category.getName());
        }
    }

    public void setAppointmentKey(String appointmentKey)
    {
        this.appointmentKey = appointmentKey;
    }

    @Nullable
    public WaitListEntry getWaitListEntry()
    {
        return waitListEntry;
    }

    public void setCancelRequestAllowed(boolean cancelRequestAllowed)
    {
        this.cancelRequestAllowed = cancelRequestAllowed;
    }

    /**
     * Blank or null ids come back as an empty string, so callers need no null check.
     */
    public String getWaitingRoomFdiId()
    {
        return hasWaitingRoomFdiId() ? waitingRoomFdiId : "";
    }

    /** Returns a list of all of the additional actions
     * If the appointment has component appointments, the list will contain the additional actions from the component appointments as well
     * @see #additionalActions
     */
    public List<String> getAllAdditionalActions()
    {
        //For bundles, we need to also add the additional actions from the component appointments
        if(hasComponentAppointments())
        {
            // Own actions come first, then each component's full list, gathered recursively.
            // Repeats are removed by string equality, so own ["A"] plus a component with ["A",
            // "B"] gives A and B once each.
            List<String> allAdditionalActions = new ArrayList<>(additionalActions);
            for(Appointment component : getComponentAppointments())
            {
                allAdditionalActions.addAll(component.getAllAdditionalActions());
            }

            return ListUtil.removeDuplicates(allAdditionalActions, new ListUtil.IDuplicateDetector<String>()
            {
                @Override
                public boolean isDuplicate(String item1, String item2)
                {
                    return item1.equals(item2);
                }
            });
        }

        // Without components, the field list itself is returned, so a caller that modifies it
        // changes this appointment.
        return additionalActions;
    }

    public boolean hasFdiId()
    {
        return !StringUtils.isNullOrWhiteSpace(fdiId);
    }

    /**
     *
     * @param title The title that will be displayed for the upcoming activity
     */
    public void setDisplayName(String title)
    {
        displayName = title;
    }

    /**
     * Gets whether or not the appointment has MOAVs.
     * @return Returns true if the appointment has MOAVs.
     */
    public boolean hasMoavs()
    {
        return hasMoavs;
    }

    /**
     * Identity rules, in order: different non-blank organization ids mean different appointments;
     * otherwise contact serial numbers decide if both are set; otherwise appointment keys decide
     * if both are set; otherwise the result is equal only when both keys are null. Example: null
     * serial numbers with keys "K1" and "K1" give true, while a key on only one side gives false.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) { return true; }
        if(obj == null) { return false; }

        if(obj instanceof Appointment)
        {
            Appointment other = (Appointment)obj;
            String otherContactSerialNumber = other.getContactSerialNumber();
            String otherAppointmentKey = other.getAppointmentKey();
            // The other side is read through its getter, which may seed its organization list.
            // This side reads its field directly.
            String otherOrgId = other.getPrimaryOrganizationInfo() == null ? null : other.getPrimaryOrganizationInfo().getOrganizationId();

            //If other and this use different organization we can assume they are different appts
            if(primaryOrganizationInfo != null && primaryOrganizationInfo.getOrganizationId() != null && !StringUtils
                    .isNullOrWhiteSpace(primaryOrganizationInfo.getOrganizationId()) && !StringUtils.isNullOrWhiteSpace(otherOrgId) && !primaryOrganizationInfo
                    .getOrganizationId().equals(otherOrgId))
            {
                return false;
            }

            //If the contact serial numbers are not null, compare the contact serial numbers
            if(otherContactSerialNumber != null && contactSerialNumber != null)
            {
                return otherContactSerialNumber.equals(contactSerialNumber);
            }

            //Otherwise, compare the appointment keys
            if(otherAppointmentKey != null && appointmentKey != null)
            {
                return otherAppointmentKey.equals(appointmentKey);
            }

            //If appointment keys aren't null, but this appointment key is...
            if(otherAppointmentKey != null && appointmentKey == null)
            {
                return false;
            }

            //If appointment key is null, but the other appointment isn't.
            return !(otherAppointmentKey == null && appointmentKey != null);
        }
        return false;
    }

    public void setHasNotificationBeenSent(boolean hasNotificationBeenSent) {
        this.hasNotificationBeenSent = hasNotificationBeenSent;
    }

    /**
     * Whether this appointment has multiple component appointments within it
     * @return True iff this appointment consists of multiple appointments
     */
    public boolean hasMultipleComponents()
    {
        return (getComponentAppointments().size() > 1);
    }

    public void setCancelRequestSent(boolean cancelRequestSent)
    {
        this.cancelRequestSent = cancelRequestSent;
    }

    public boolean hasDisplayDepartmentName()
    {
        return !StringUtils.isNullOrWhiteSpace(getDisplayDepartmentName());
    }

    public void setClinicalInformationAvailable(boolean clinicalInformationAvailable)
    {
        this.clinicalInformationAvailable = clinicalInformationAvailable;
    }

    public boolean hasWaitingRoomFdiId()
    {
        return !StringUtils.isNullOrWhiteSpace(waitingRoomFdiId);
    }

    /**
     * Depends on the contact serial number when there is one, else on appointmentKey, the order
     * equals compares them in.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        String key = (contactSerialNumber != null) ? contactSerialNumber : appointmentKey;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    public void setClinicalNoteAvailable(boolean clinicalNoteAvailable)
    {
        this.clinicalNoteAvailable = clinicalNoteAvailable;
    }

    public boolean canAddToWaitList()
    {
        return canAddToWaitList;
    }

    public AvsType getAvsType()
    {
        return avsType;
    }

    public void setOnWaitList(boolean onWaitList) {
        isOnWaitList = onWaitList;
    }

    public boolean isDepartmentAddressVisible()
    {
        // With no department at all, the address is treated as visible. The phone and map checks
        // below do the same.
        return getPrimaryDepartment() == null || getPrimaryDepartment().isAddressVisible();
    }

    public void setSurgery(boolean surgery)
    {
        isSurgery = surgery;
    }

    public boolean isDepartmentPhoneVisible()
    {
        return getPrimaryDepartment() == null || getPrimaryDepartment().isPhoneVisible();
    }

    /**
     * Retrieve barcode.
     * @return The barcode Bitmap
     */
    public Bitmap getBarcodeBitmap()
    {
        // Decodes at 16-bit RGB_565 with no dithering or density scaling, so the bitmap keeps the
        // encoded pixel size. It expects barcode to be set. decodeByteArray returns null for bytes
        // it cannot decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, options);

    }

    /**
     * Returns the barcode key.
     * @return Returns the barcode key.
     */
    public String getBarcodeKey()
    {
        return barcodeKey;
    }

    public void setTimeNull(boolean timeNull)
    {
        isTimeNull = timeNull;
    }

    /**
     * Indicates whether the patient can cancel the appointment.
     * @return Returns true if yes; otherwise, false.
     */
    public boolean canCancelDirect()
    {
        // An external primary organization allows this regardless of the APPTDIRCANCEL flag. The
        // per-appointment cancelDirectAllowed flag must still be true.
        return (hasOrgInfoFlag() || AppConfig.isFeatureAvailable("APPTDIRCANCEL")) && cancelDirectAllowed;
    }

    /**
     * Returns whether the duration should be displayed on the UI.
     * @return Returns true if yes; otherwise, false.
     */
    public Boolean getCanDisplayDuration()
    {
        return canDisplayDuration;
    }

    /**
     * Sets whether the patient left without being seen.
     */
    public void setLeftWithoutSeen(boolean leftWithoutSeen)
    {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    /*
     * Indicates whether the patient can cancel the appointment.
     * @return Returns true if yes; otherwise, false.
     */
    public boolean canCancel()
    {
        // Same shape as canCancelDirect, but uses the APPTCANCEL flag and the cancelRequestAllowed
        // field.
        return (hasOrgInfoFlag() || AppConfig.isFeatureAvailable("APPTCANCEL")) && cancelRequestAllowed;
    }

    /**
     * Sets whether the appointment has MOAVs.
     */
    public void setHasMoavs(boolean loadThroughMoavs)
    {
        hasMoavs = loadThroughMoavs;
    }

    /*
     * Indicates whether the patient has requested for cancellation.
     * @return Returns true if yes; otherwise, false.
     */
    public boolean isCancelRequestSent()
    {
        return cancelRequestSent;
    }

    public void setNoShow(boolean isNoShow)
    {
        this.isNoShow = isNoShow;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    /**
     * Returns the list of component appointments that make up this appointment
     * @return Returns the list of component appointments that make up this appointment
     */
    public List<Appointment> getComponentAppointments()
    {
        return componentAppointments;
    }

    public void setNotViewed(boolean notViewed)
    {
        isNotViewed = notViewed;
    }

    /**
     * Indicates whether clinical information is available for this appointment.
     * @return Returns true if yes; otherwise, false.
     */
    public boolean isClinicalInformationAvailable()
    {
        return clinicalInformationAvailable;
    }

    /** Gets the confirmation status of this appointment.
     * @return Returns the confirmation status.
     */
    public ConfirmStatus getConfirmStatus()
    {
        return confirmStatus;
    }
    public void setShowOnlyArrivalTime(boolean showOnlyArrivalTime)
    {
        this.showOnlyArrivalTime =  showOnlyArrivalTime;
    }

    /**
     * Indicates whether clinical note is available for this appointment.
     * @return Returns true if yes; otherwise, false.
     */
    public boolean isClinicalNoteAvailable()
    {
        return clinicalNoteAvailable;
    }
    public Copay getCopay()
    {
        return copay;
    }
    public void setUserInitiatedArrivalAllowed(boolean isUserInitiatedArrivalAllowed) {
        this.isUserInitiatedArrivalAllowed = isUserInitiatedArrivalAllowed;
    }

    public boolean hasComponentAppointments() {
        return componentAppointments.size() > 0;
    }

    public String getContactSerialNumber()
    {
        return contactSerialNumber;
    }

    /**
     * Indicates whether this appointment is a DXR appointment
     * @return Returns true if this is a DXR appointment
     */
    public boolean isDxrAppointment()
    {
        return isDxrAppointment;
    }

    public String getAppointmentKey()
    {
        return appointmentKey;
    }

    public boolean isEVisit()
    {
        return isEVisit;
    }

    /**
     * For surgery times given as a half-day, moves the hour to the start of that half in the
     * display time zone: text containing "am" sets hour 00 and "pm" sets hour 12, while minutes
     * and seconds come from date. "am" is checked first. Text matching neither returns date
     * unchanged. Example: 09:30 with "PM" becomes 12:30 that day.
     */
    public Date getDateWithTime()
    {
        if (hasSurgeryTimeOfDay())
        {
            // The display time zone is used so the hour is set in the zone the user sees.
            // Telemedicine and in-home visits use the device zone.
            Calendar cal = Calendar.getInstance(getDisplayTimeZone());
            cal.setTime(date);

            if (surgeryTimeOfDay.toLowerCase().contains("am"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                return cal.getTime();
            }

            if (surgeryTimeOfDay.toLowerCase().contains("pm"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                return cal.getTime();
            }
        }

        return date;
    }

    /**
     * Reads the field, not the organization list, so an external flag on another list entry has no
     * effect here.
     */
    public boolean hasOrgInfoFlag() {
        return primaryOrganizationInfo != null && primaryOrganizationInfo.isExternal();
    }

    /**
     * Get the timezone of the primary department.
     * @return The timezone associated with the primary department or the timezone of the primary department, if such is specified.
     */
    public TimeZone getDeptTimeZone()
    {
        // Unlike getTimeZone, this skips the location, does not cache, and reads the department
        // field without the provider fallback.
        if(StringChecks.isNullOrEmpty(deptTimeZone))
        {
            return (primaryDepartment == null) ? TimeZone.getDefault() : primaryDepartment.getTimeZone();
        }
        // An unrecognized id gives GMT, as TimeZone.getTimeZone does.
        return TimeZone.getTimeZone(deptTimeZone);
    }

    public boolean isDepartmentMapVisible()
    {
        return getPrimaryDepartment() == null || getPrimaryDepartment().isMapVisible();
    }

    public Date getDischargeDate()
    {
        return dischargeDate;
    }

    /**
     * Returns whether or not this appointment is a HOV pre-admission.
     * @return Returns true if the appointment is a HOV pre-admission.
     */
    public boolean isHovPreAdmission() { return isHovPreAdmission; }

    /**
     * The field order here must match the Parcel constructor exactly. A new field has to be
     * written and read at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(componentAppointments);
        dest.writeString(appointmentKey);
        dest.writeString(contactSerialNumber);
        dest.writeParcelable(category, flags);
        dest.writeString(auxiliaryString);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        dest.writeTypedList(eCheckInSteps);
        // Stores the enum name. The empty string written for null makes valueOf throw when
        // reading, and the constructor turns that back into null.
        dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(displayName);
        dest.writeString(htmlPatientInstructions);
        dest.writeString(surgeryTimeOfDay);
        // Thirty-two flags by position. Slot 5 is always written as false and skipped on reading,
        // so the slots after it keep their indexes. The reader allocates exactly 32, which must
        // equal this array's length.
        dest.writeBooleanArray(new boolean[]{
                isTimeNull,
                cancelRequestAllowed,
                cancelDirectAllowed,
                cancelRequestSent,
                isSurgery,
                false,
                clinicalInformationAvailable,
                isTelemedicine,
                canJoinVideoVisit,
                isTimeTbd,
                canAddToWaitList,
                hasPdfSnapshot,
                canDisplayDuration,
                isOnWaitList,
                areAdditionalStepsRequired,
                canReschedule,
                hasPatientInstructions,
                hasPvg,
                isInHomeVisit,
                isOnDemand,
                isNotViewed,
                isCanceled,
                isNoShow,
                leftWithoutSeen,
                hasMoavs,
                isDxrAppointment,
                clinicalNoteAvailable,
                isEVisit,
                showOnlyArrivalTime,
                isUserInitiatedArrivalAllowed,
                hasNotificationBeenSent,
                isHovPreAdmission});
        // Null dates go out as -1. The reader rebuilds only positive values, so any non-positive
        // time comes back as null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeLong(dischargeDate == null ? -1 : dischargeDate.getTime());
        dest.writeParcelable(copay, flags);
        dest.writeString(deptTimeZone);
        dest.writeTypedList(providers);
        dest.writeParcelable(waitListEntry, flags);
        dest.writeInt(echeckinStatus.getValue());
        dest.writeLong(arrivalDateTime == null ? -1 : arrivalDateTime.getTime());
        dest.writeLong(arrivalWindowStart == null ? -1 : arrivalWindowStart.getTime());
        dest.writeLong(arrivalWindowEnd == null ? -1 : arrivalWindowEnd.getTime());
        // The explicit length lets the reader size the array that readByteArray fills. A null
        // barcode is sent as length 0 and returns as an empty array, not null.
        dest.writeInt(barcode == null ? 0 : barcode.length);
        dest.writeByteArray(barcode == null ? new byte[0] : barcode);
        dest.writeInt(duration);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getValue());
        dest.writeInt(vendorId);
        dest.writeString(fdiId);
        dest.writeString(waitingRoomFdiId);
        dest.writeInt(earlyStartDuration);
        dest.writeParcelable(primaryOrganizationInfo, flags);
        dest.writeTypedList(organizationInfos);
        dest.writeString(referenceId);
        dest.writeInt(visitCategory.getValue());
        dest.writeParcelable(location, flags);
        dest.writeInt(avsType.getValue());
        dest.writeParcelable(eVisit, flags);
        dest.writeString(patientNextStepInstructions);
        dest.writeInt(selfArrivalMechanism);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Rebuilds each appointment through the Parcel constructor. The constructor also uses it for
     * nested component appointments.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public Appointment(Parcel in) {
        // Component appointments come first and are read recursively with this same creator.
        in.readTypedList(componentAppointments, Appointment.CREATOR);
        appointmentKey = in.readString();
        contactSerialNumber = in.readString();
        // The final category is assigned from the parcel here instead of being created empty.
        category = in.readParcelable(Category.class.getClassLoader());
        auxiliaryString = in.readString();
        primaryProvider = in.readParcelable(Provider.class.getClassLoader());
        primaryDepartment = in.readParcelable(Department.class.getClassLoader());
        in.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        in.readTypedList(questionnaires, Questionnaire.CREATOR);
        in.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        try {
            confirmStatus = ConfirmStatus.valueOf(in.readString());
        }
        catch (IllegalArgumentException e) {
            confirmStatus = null;
        }
        displayName = in.readString();
        htmlPatientInstructions = in.readString();
        surgeryTimeOfDay = in.readString();
        boolean[] booleans = new boolean[32];
        in.readBooleanArray(booleans);
        isTimeNull = booleans[0];
        cancelRequestAllowed = booleans[1];
        cancelDirectAllowed = booleans[2];
        cancelRequestSent = booleans[3];
        isSurgery = booleans[4];
        clinicalInformationAvailable = booleans[6];
        isTelemedicine = booleans[7];
        canJoinVideoVisit = booleans[8];
        isTimeTbd = booleans[9];
        canAddToWaitList = booleans[10];
        hasPdfSnapshot = booleans[11];
        canDisplayDuration = booleans[12];
        isOnWaitList = booleans[13];
        areAdditionalStepsRequired = booleans[14];
        canReschedule = booleans[15];
        hasPatientInstructions = booleans[16];
        hasPvg = booleans[17];
        isInHomeVisit = booleans[18];
        isOnDemand = booleans[19];
        isNotViewed = booleans[20];
        isCanceled = booleans[21];
        isNoShow = booleans[22];
        leftWithoutSeen = booleans[23];
        hasMoavs = booleans[24];
        isDxrAppointment = booleans[25];
        clinicalNoteAvailable = booleans[26];
        isEVisit = booleans[27];
        showOnlyArrivalTime = booleans[28];
        isUserInitiatedArrivalAllowed = booleans[29];
        hasNotificationBeenSent = booleans[30];
        isHovPreAdmission = booleans[31];
        long dateTime = in.readLong();
        if (dateTime > 0) { date = new Date(dateTime); }
        dateTime = in.readLong();
        if (dateTime > 0) { dischargeDate = new Date(dateTime); }
        copay = in.readParcelable(Copay.class.getClassLoader());
        deptTimeZone = in.readString();
        in.readTypedList(providers, Provider.CREATOR);
        waitListEntry = in.readParcelable(WaitListEntry.class.getClassLoader());
        echeckinStatus = EcheckinStatus.valueOf(in.readInt());
        dateTime = in.readLong();
        if (dateTime > 0) { arrivalDateTime = new Date(dateTime); }

        dateTime = in.readLong();
        if (dateTime > 0) { arrivalWindowStart = new Date(dateTime); }

        dateTime = in.readLong();
        if (dateTime > 0) { arrivalWindowEnd = new Date(dateTime); }

        barcode = new byte[in.readInt()];
        in.readByteArray(barcode);
        duration = in.readInt();
        earlyArrivalReason = in.readString();
        barcodeKey = in.readString();
        cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(in.readInt());
        vendorId = in.readInt();
        fdiId = in.readString();
        waitingRoomFdiId = in.readString();
        earlyStartDuration = in.readInt();
        // The primary organization and the list are restored separately, so the list's first entry
        // need not be the same object as the field.
        primaryOrganizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        in.readTypedList(organizationInfos, OrganizationInfo.CREATOR);
        referenceId = in.readString();
        visitCategory = VisitCategory.valueOf(in.readInt());
        location = in.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(in.readInt());
        eVisit = in.readParcelable(EVisit.class.getClassLoader());
        patientNextStepInstructions = in.readString();
        // Last value read, matching the last one written by writeToParcel.
        selfArrivalMechanism  = in.readInt();
    }

    public EVisit getEVisit()
    {
        return eVisit;
    }

    public boolean isNoShow()
    {
        return isNoShow;
    }

    public String getEarlyArrivalReason()
    {
        return earlyArrivalReason;
    }

    public Integer getDuration()
    {
        return duration;
    }

    public boolean isNotViewed()
    {
        return isNotViewed;
    }

    public int getEarlyStartDuration()
    {
        return earlyStartDuration;
    }

    public boolean isOnDemand()
    {
        return isOnDemand;
    }

    public String getFdiId()
    {
        return hasFdiId() ? fdiId : "";
    }

    public boolean isOnWaitList()
    {
        return isOnWaitList;
    }

    public TimeZone getDisplayTimeZone()
    {
        //Always return default time zone for VVs or in-home visits since these are location agnostic.
        if (isTelemedicineOrInHome())
        {
            return TimeZone.getDefault();
        }

        //For in-person visits, retrieve time zone of the department the visit is occurring
        TimeZone timeZone = getTimeZone();
        // getTimeZone never returns null, so this default is only reached if that changes.
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    /**
     * Whether this appointment is a video visit or an in-home visit.
     */
    public boolean isTelemedicineOrInHome()
    {
        return isTelemedicine() || isInHomeVisit;
    }

    public boolean hasPvg()
    {
        return hasPvg;
    }

    public boolean hasNotificationBeenSent()
    {
        return hasNotificationBeenSent;
    }

    /**
     * Get whether this appointment is an admission visit.
     * @return true if the visit category is {@link VisitCategory#UpcomingAdmission}, {@link VisitCategory#UpcomingLD}
     * or {@link VisitCategory#PastAdmission}
     */
    public boolean isAdmissionVisit()
    {
        return getVisitCategory() == VisitCategory.UpcomingAdmission ||
                getVisitCategory() == VisitCategory.UpcomingLD ||
                getVisitCategory() == VisitCategory.PastAdmission;
    }

    public List<ECheckInStep> getECheckInSteps() {
        return eCheckInSteps;
    }

    /**
     * Gets the eCheck-In status. For bundles, the statuses of the matching component appointments are combined.
     */
    public EcheckinStatus getEcheckinStatus()
    {
        // Only components for which AppointmentUtil.isECheckInAvailable holds take part. If none
        // qualify, the bundle reports Unknown.
        if (hasComponentAppointments())
        {
            List<Appointment> components = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>()
            {
                @Override
                public boolean apply(Appointment appointment)
                {
                    return AppointmentUtil.isECheckInAvailable(appointment);
                }
            });
            if (components == null || components.size() == 0)
            {
                return EcheckinStatus.Unknown;
            }

            // Precedence: all Completed gives Completed; otherwise any InProgress beats any
            // NotStarted; anything else gives Unknown. Examples: Completed plus NotStarted gives
            // NotStarted, InProgress plus NotStarted gives InProgress, Completed plus NotNeeded
            // gives Unknown.
            boolean allCompleted = true;
            boolean anyInProgress = false;
            boolean anyNotStarted = false;
            for (Appointment component : components)
            {
                // Each component's status comes from this same method, so nested bundles are
                // combined first.
                switch (component.getEcheckinStatus())
                {
                    case NotStarted:
                        allCompleted = false;
                        anyNotStarted = true;
                        break;
                    case InProgress:
                        allCompleted = false;
                        anyInProgress = true;
                        break;
                    case Completed:
                        break;
                    // NotOffered, NotYetAvailable, NotNeeded and Unknown only block the
                    // all-completed result. They do not set a status of their own.
                    default:
                        allCompleted = false;
                        break;
                }
            }

            if (allCompleted)
            {
                return EcheckinStatus.Completed;
            }
            if (anyInProgress)
            {
                return EcheckinStatus.InProgress;
            }
            if (anyNotStarted)
            {
                return EcheckinStatus.NotStarted;
            }
            return EcheckinStatus.Unknown;
        }

        return echeckinStatus;
    }

    public boolean isLeftWithoutSeen()
    {
        return leftWithoutSeen;
    }

    public void setContactSerialNumber(String csn)
    {
        contactSerialNumber = csn;
    }

    public void setDischargeDate(Date dischargeDate)
    {
        this.dischargeDate = dischargeDate;
    }

    public void setDeptTimeZone(String timeZoneString)
    {
        deptTimeZone = timeZoneString;
    }

    public void setHasPatientInstructions(boolean value)
    {
        hasPatientInstructions = value;
    }

    public Date getArrivalDateTime()
    {
        return arrivalDateTime;
    }

    public void setReferenceId(String referenceId)
    {
        this.referenceId = referenceId;
    }

    public void setSurgeryTimeOfDay(String timeOfDay)
    {
        surgeryTimeOfDay = timeOfDay;
    }

    public Date getArrivalWindowStart()
    {
        return arrivalWindowStart;
    }

    public InitVideoResponse.CannotJoinReason getCannotJoinReason()
    {
        return cannotJoinReason;
    }

    public List<SurgicalCase> getSurgicalCases()
    {
        // Replaces a null list with an empty one so that getProcedureTotal and other callers can
        // iterate without checks.
        if (surgicalCases == null)
        {
            surgicalCases = new ArrayList<>();
        }
        return surgicalCases;
    }

    public void setCancelDirectAllowed(boolean cancelDirectAllowed)
    {
        this.cancelDirectAllowed = cancelDirectAllowed;
    }

    public boolean canReschedule() {
         return canReschedule;
    }

    /**
     * No further change can be made to a canceled appointment or one whose cancel request is
     * already sent; only a phone call is left.
     */
    public boolean isSchedulingDisabled()
    {
        return isCanceled() || isCancelRequestSent();
    }

    /**
     * The patient can phone about the appointment when its department shows a phone number.
     */
    public boolean canCallToSchedule()
    {
        Department department = getPrimaryDepartment();
        // Requires a visible, non-empty phone number. The department comes through the getter, so
        // its fallback to the provider's department applies.
        return department != null && department.isPhoneVisible() && !StringChecks.isNullOrEmpty(department.getPhone());
    }

    /**
     * Uses the same test as canCancelDirect, including the organization and feature checks.
     */
    public boolean canDirectSchedule()
    {
        return canCancelDirect();
    }

    /**
     * Uses the same test as canCancel.
     */
    public boolean canRequestSchedule()
    {
        return canCancel();
    }

    public LatLng getLatLng()
    {
        // Falls back to 0,0 when the provider or department cannot be resolved, with the same
        // guard as getSlotCapacity.
        return getPrimaryProvider() != null && getPrimaryDepartment() != null ? getPrimaryDepartment().getLatLng() :  new LatLng(0.0, 0.0);
    }

    public void setPatientNextStepInstructions(String instructions)
    {
        patientNextStepInstructions = instructions;
    }

    public ArrivalStatus getArrivalStatus()
    {
        return arrivalStatus;
    }

    public Date getArrivalWindowEnd()
    {
        return arrivalWindowEnd;
    }

    public boolean canJoinVideoVisit() {
        return canJoinVideoVisit;
    }

    /**
     * Get the display name in the correct language
     * @param context The context used to resolve the name
     * @return The appointment name
     */
    public String getDisplayName(Context context)
    {
        // Resolves getVisitType against the Context. For bundles, this is how component names
        // reach the combined title.
        return getVisitType().getText(context);
    }

    public void setPrimaryProvider(Provider provider)
    {
        this.primaryProvider = provider;
    }

    public void setConfirmStatus(ConfirmStatus confirmStatus)
    {
        this.confirmStatus = confirmStatus;
    }

    public void setPrimaryOrganizationInfo(@NonNull OrganizationInfo org)
    {
        this.primaryOrganizationInfo = org;
    }

    /**
     * Replaces the contents of the existing list with the given entries; the caller's list object
     * is not kept. primaryOrganizationInfo is left unchanged.
     */
    public void setOrganizationInfos(@NonNull List<OrganizationInfo> orgInfo)
    {
        this.organizationInfos.clear();
        this.organizationInfos.addAll(orgInfo);
    }

    public void setVisitCategory(VisitCategory visitCategory)
    {
        this.visitCategory = visitCategory;
    }

    public boolean hasAdditionalSteps()
    {
        return areAdditionalStepsRequired;
    }

    public void setAvsType(AvsType type)
    {
        avsType = type;
    }

    public void setSelfArrivalMechanism(int method)
    {
        selfArrivalMechanism = method;
    }

    /**
     * In the namespace checked here, the visit type is a structured element that category parses
     * itself. In any other namespace, the element text is taken as the name.
     */
    void parseVisitType(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getNamespace().equalsIgnoreCase(WebServiceConfig.Namespace.MyChart_2014_Service.getUri()))
        {
            category.parse(parser, "VisitType");
        }
        else
        {
            category.setName(parser.nextText());
        }
    }

    @Override
    public void parse(@NonNull XmlPullParser parser, @NonNull String parentElementName) throws XmlPullParserException, IOException {
        // Loops over tokens until JsonUtil.continueParsing reports the end of parentElementName.
        // Tag names are lower-cased, so matching ignores case, and tags with no case here are
        // skipped.
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            String tag;
            if(tokenType == XmlPullParser.START_TAG) {
                tag = StringChecks.toLowerCase(JsonUtil.getTagName(parser));
                switch (tag) {
                    case "componentappointments":
                        componentAppointments.clear();
                        // A later componentappointments or detailedcomponentappointments element
                        // replaces the list from an earlier one.
                        componentAppointments.addAll(JsonUtil.parseList(parser, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        break;
                    case "detailedcomponentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(JsonUtil.parseList(parser, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        break;
                    case "csn":
                        setContactSerialNumber(parser.nextText());
                        break;
                    case "showonlyarrivaltime":
                        setShowOnlyArrivalTime(Boolean.valueOf(parser.nextText()));
                        break;
                    case "canceldirectallowed":
                        setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestallowed":
                        setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestsent":
                        setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "confirmstatus":
                        // getEnum returns null for unrecognized codes, and that null is stored.
                        setConfirmStatus(ConfirmStatus.getEnum(parser.nextText()));
                        break;
                    case "copay":
                        // A nil copay element leaves any earlier copay in place.
                        if(!JsonUtil.isNilElement(parser))
                        {
                            Copay copay =  new Copay();
                            copay.parse(parser, "copay");
                            this.copay = copay;
                        }
                        break;
                    case "dat":
                        setAppointmentKey(parser.nextText());
                        break;
                    case "date":
                        // date and datetime set the same field from different formats; the later
                        // element wins.
                        setDate(DateFormatter.parseDate(parser.nextText()));
                        break;
                    case "dischargedateiso":
                        setDischargeDate(DateFormatter.parseFormattedDate(parser.nextText(),
                                DateFormatter.Format.ISO_8601));
                        break;
                    case "datetime":
                        setDate(DateFormatter.parseFormattedDate(parser.nextText(),
                                DateFormatter.Format.ISO_8601));
                        break;
                    case "haspdfsnapshot":
                        setHasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isclinicalinformationavailable":
                        setClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isclinicalnoteavailable":
                        setClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "issurgery":
                        setSurgery(Boolean.valueOf(parser.nextText()));
                        break;
                    case "istimenull":
                        setTimeNull(Boolean.valueOf(parser.nextText()));
                        break;
                    case "patientinstruction":
                        // Only the presence of instruction text is kept; the text itself is
                        // dropped here, while htmlpatientinstructions keeps its value.
                        setHasPatientInstructions(!StringChecks.isNullOrEmpty(parser.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        setHtmlPatientInstructions(parser.nextText());
                        break;
                    case "primarydepartment":
                        // Parses into a fresh Department and assigns it only after parsing. This
                        // replaces any department cached earlier from the provider fallback.
                        Department primaryDepartment = new Department();
                        primaryDepartment.parse(parser, "PrimaryDepartment");
                        this.primaryDepartment = primaryDepartment;
                        break;
                    case "primaryprovider":
                        Provider primaryProvider = new Provider(true);
                        primaryProvider.parse(parser, "PrimaryProvider");
                        setPrimaryProvider(primaryProvider);
                        break;
                    // A single provider element makes that provider both the primary provider and
                    // the only entry in providers.
                    case "provider":
                        Provider provider = new Provider(true);
                        provider.parse(parser, "provider");
                        setPrimaryProvider(provider);
                        providers.clear();
                        providers.add(provider);
                        break;
                    case "providers":
                        providers.clear();
                        providers.addAll(JsonUtil.parseList(parser, "provider", "providers", Provider.class).getItems());
                        // An empty providers element still leaves one placeholder Provider, so the
                        // list has a first entry for getPrimaryProvider.
                        if (providers.size() == 0) {
                            providers.add(new Provider(true));
                        }

                        break;
                    case "surgerytimeofday":
                        setSurgeryTimeOfDay(parser.nextText());
                        break;
                    case "visittype":
                        parseVisitType(parser);
                        break;
                    case "istelemedicine":
                        isTelemedicine = Boolean.valueOf(parser.nextText());
                        break;
                    case "isondemand":
                        isOnDemand = Boolean.valueOf(parser.nextText());
                        break;
                    case "vendorid":
                        try {
                            // Non-numeric text gives 0, which differs from the -1 the constructor
                            // sets when the element is absent.
                            vendorId = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            vendorId = 0;
                        }
                        break;
                    case "fdiid":
                        fdiId = parser.nextText();
                        break;
                    case "waitingroomfdiid":
                        waitingRoomFdiId = parser.nextText();
                        break;
                    case "evisit":
                        // isEVisit is set only together with a parsed eVisit, and getVisitType
                        // depends on both being present.
                        if(!JsonUtil.isNilElement(parser)) {
                            isEVisit = true;
                            eVisit = EVisitParser.parse(parser, "evisit");
                        }
                        break;
                    case "earlystartduration":
                        try
                        {
                            earlyStartDuration = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            earlyStartDuration = 0;
                        }
                        break;
                    case "depttimezone":
                        setDeptTimeZone(parser.nextText());
                        break;
                    case "canjoinvideovisit":
                        canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "istimetbd":
                        isTimeTbd = Boolean.valueOf(parser.nextText());
                        break;
                    case "canaddtowaitlist":
                        canAddToWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "barcodekey":
                        barcodeKey = parser.nextText();
                        break;
                    case "echeckinstatus":
                        try {
                                // Non-numeric text gives Unknown, and numbers with no matching
                                // constant also give Unknown through valueOf.
                                echeckinStatus = EcheckinStatus.valueOf(Integer.valueOf(parser.nextText()).intValue());
                            }
                            catch (NumberFormatException e) {
                                echeckinStatus = EcheckinStatus.Unknown;
                            }
                        break;
                    case "arrivaldatetime":
                        arrivalDateTime = DateFormatter.parseFormattedDate(parser.nextText(),
                                DateFormatter.Format.ISO_8601);
                        break;
                    case "arrivalwindowstartdatetime":
                        arrivalWindowStart = DateFormatter.parseFormattedDate(parser.nextText(),
                                DateFormatter.Format.ISO_8601);
                        break;
                    case "arrivalwindowenddatetime":
                        arrivalWindowEnd = DateFormatter.parseFormattedDate(parser.nextText(),
                                DateFormatter.Format.ISO_8601);
                        break;
                    case "barcode":
                        // The element text is decoded into the raw bytes that getBarcodeBitmap
                        // later turns into an image.
                        barcode = CurrencyFormatter.decodeBytes(parser.nextText());
                        break;
                    case "candisplayduration":
                        canDisplayDuration = Boolean.valueOf(parser.nextText());
                        break;
                    // Both element names feed the same duration field, in minutes by the first
                    // name. Non-numeric text gives 0.
                    case "durationminutes":
                    case "duration":
                        try
                        {
                            duration = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            duration = 0;
                        }
                        break;
                    case "historyquestionnaires":
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(JsonUtil.parseList(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    case "questionnaires":
                        questionnaires.clear();
                        questionnaires.addAll(JsonUtil.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    case "echeckinsteps":
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(JsonUtil.parseList(parser, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    case "earlyarrivalreason":
                        earlyArrivalReason = StringChecks.normalize(parser.nextText());
                        break;
                    case "isonwaitlist":
                        isOnWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        areAdditionalStepsRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "canreschedule":
                        canReschedule = Boolean.valueOf(parser.nextText());
                        break;
                    case "cannotjoinreason":
                        cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(Integer.valueOf(parser.nextText()));
                        break;
                    case "arrivalstatus":
                        try
                        {
                            // Non-numeric text and unmatched codes both end as DEFAULT.
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                        }
                        catch(NumberFormatException e)
                        {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "haspvg":
                        hasPvg = Boolean.valueOf(parser.nextText());
                        break;
                    case "isinhomevisit":
                        isInHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "additionalactions":
                        additionalActions.clear();
                        // The list is cleared first, so a repeated element replaces the earlier
                        // actions instead of adding to them.
                        JsonUtil.readStringList(parser, tokenType, additionalActions, "AdditionalActions");
                        break;
                    case "orginfo":
                        // Parses into the existing primary organization object in place; the
                        // setter call then reassigns the same object.
                        primaryOrganizationInfo.parse(parser, "orgInfo");
                        setPrimaryOrganizationInfo(primaryOrganizationInfo);
                        break;
                    case "orginfolist":
                        // Replaces the list contents but leaves primaryOrganizationInfo untouched,
                        // so getPrimaryOrganizationInfo then returns the list's first entry.
                        setOrganizationInfos(JsonUtil.parseList(parser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                        break;
                    case "isdxrappointment":
                        isDxrAppointment = Boolean.valueOf(parser.nextText());
                        break;
                    case "referenceid":
                        setReferenceId(parser.nextText());
                        break;
                    case "visitcategory":
                        // Unmatched codes map to Unknown through valueOf.
                        setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    case "location":
                        // Parsed into the existing location object. getTimeZone reads its time
                        // zone id before any other source.
                        location.parse(parser, "location");
                        break;
                    case "cases":
                        // The parsed list replaces surgicalCases outright; getVisitTitle and
                        // getProcedureTotal both read it.
                        surgicalCases = JsonUtil.parseList(parser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    case "isnotviewed":
                        setNotViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "iscanceled":
                        setCanceled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isnoshow":
                        setNoShow(Boolean.valueOf(parser.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                        break;
                    case "primaryprocedurename":
                        primaryProcedureName = parser.nextText();
                        break;
                    case "procedurecount":
                        // A positive count here overrides the per-case sum in getProcedureTotal.
                        procedureCount = Integer.valueOf(parser.nextText());
                        break;
                    case "hasmoavs":
                        setHasMoavs(Boolean.valueOf(parser.nextText()));
                        break;
                    case "avstype":
                        setAvsType(AvsType.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    case "hasnotificationbeensent":
                        setHasNotificationBeenSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "patientnextstepinstructions":
                        setPatientNextStepInstructions(parser.nextText());
                        break;
                    case "isuserinitiatedarrivalallowed":
                        setUserInitiatedArrivalAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "selfarrivalmechanism":
                        setSelfArrivalMechanism(Integer.valueOf(parser.nextText()));
                        break;
                    case "ishovpreadmission":
                        isHovPreAdmission = Boolean.valueOf(parser.nextText());
                        break;
                }
            }
            // Advances to the next token. Handlers that call nextText or a nested parse have
            // already consumed their whole element.
            tokenType = parser.next();
        }
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot)
    {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public void setWaitListEntry(WaitListEntry entry) {
        waitListEntry = entry;
    }
}
