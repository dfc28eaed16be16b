/*
 * Holds one medication record and moves it between three forms: XML read by parse, an Android
 * Parcel written by writeToParcel and read back through CREATOR and the Parcel constructor, and
 * the getters the rest of the app calls. parse fills most fields through the setters, so side
 * effects such as the expiry check in setExpirationDate apply. The Parcel constructor assigns
 * fields directly and restores the stored flags instead. The ImageDataSource methods expose the
 * provider's photo URL, encoded provider id and organization so an image loader can fetch and key
 * that photo. Two nested enums turn server codes into refill status and reported-type values.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageDataSource;
import epic.mychart.android.library.images.ImageUrlHelper;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Medication implements IParcelable, ImageDataSource {
    private String productName;
    private String commonBrandName;
    private String shortName;
    private String mdlName;
    private String dosageInfo;
    private String instructions;
    private String provider;
    private String providerId;
    private String providerPhotoUrl;
    private String refillsTotal;
    private String refillsRemaining;
    private Date expirationDate;
    private ReportedType reportedType;
    private String prescriptionNumber;
    private Pharmacy pharmacy;
    private Date startDate;
    /**
     * Kept in step with startDate only at the end of parse and when read from a Parcel;
     * setStartDate leaves it unchanged, so after a direct setter call the flag can disagree with
     * the date until the next parse. The end and ordering flags below follow the same rule.
     */
    private boolean startDateIsNull;
    private Date endDate;
    private boolean endDateIsNull;
    private Date orderingDate;
    private boolean orderingDateIsNull;
    private String ndcCode;
    private String genericProductIndicator;
    private String id;
    private String name;
    private RefillStatus refillStatus;
    private String lastUpdateInstant;

    /**
     * Set to true by setExpirationDate when the date is already past, and restored from the Parcel
     * flags; no shown code sets it back to false.
     */
    private boolean isExpired;
    private boolean possibleDuplicate;
    private boolean canRefill;
    private boolean hasPendingRefill;
    private boolean hasPendingUpdate;
    private boolean waitingForInsuranceAuthorization;
    private boolean hasProviderPhotoOnBlob;
    private boolean antiCoagOrder;
    private boolean ignoreFutureStartDate;

    /**
     * Created empty so parse and the Parcel constructor can fill it in place;
     * getPatientFriendlyNames returns this same list, not a copy.
     */
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<>();

    private OrganizationInfo organizationInfo;

    /**
     * Android looks up this static field to rebuild instances from a Parcel; createFromParcel
     * delegates to the Parcel constructor and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {

        public Medication createFromParcel(Parcel parcel) {
            return new Medication(parcel);
        }

        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    /**
     * Instantiates a new medication.
     */
    public Medication() {
        // parse fills this instance in place when it meets a pharmacy tag, so an object built here
        // has a non-null Pharmacy before parse runs.
        pharmacy = new Pharmacy();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * read on one side without the other shifts every later value onto the wrong field.
     */
    public Medication(Parcel parcel) {
        productName = parcel.readString();
        commonBrandName = parcel.readString();
        shortName = parcel.readString();
        mdlName = parcel.readString();
        dosageInfo = parcel.readString();
        instructions = parcel.readString();
        provider = parcel.readString();
        providerId = parcel.readString();
        providerPhotoUrl = parcel.readString();
        refillsTotal = parcel.readString();
        refillsRemaining = parcel.readString();
        // The expiration date travels as SERVER_DATE text rather than milliseconds, and it is
        // assigned directly, so isExpired comes from the stored flags below rather than from a
        // fresh comparison with the current time.
        expirationDate = DateFormatter.parseDate(parcel.readString(), DateFormatter.DateFormatType.SERVER_DATE);

        String parcelReportedType = parcel.readString();
        // writeToParcel writes an empty string for a null type, and this check maps it back to
        // null; any other text must be an exact constant name, or valueOf throws
        // IllegalArgumentException.
        if (!StringUtils.isNullOrWhiteSpace(parcelReportedType)) {
            reportedType = ReportedType.valueOf(parcelReportedType);
        }

        prescriptionNumber = parcel.readString();
        pharmacy = parcel.readParcelable(Pharmacy.class.getClassLoader());

        // Each date is preceded by a flag telling whether it was null when written
        boolean[] hasNullDate = new boolean[1];
        parcel.readBooleanArray(hasNullDate);
        startDateIsNull = hasNullDate[0];
        // The long is always present; for a null date it holds the placeholder 0 and is read only
        // to keep the read position in step.
        Long timeInMillis = parcel.readLong();
        if (!startDateIsNull) { startDate = new Date(timeInMillis); }

        parcel.readBooleanArray(hasNullDate);
        endDateIsNull = hasNullDate[0];
        timeInMillis = parcel.readLong();
        if (!endDateIsNull) { endDate = new Date(timeInMillis); }

        parcel.readBooleanArray(hasNullDate);
        orderingDateIsNull = hasNullDate[0];
        timeInMillis = parcel.readLong();
        if (!orderingDateIsNull) { orderingDate = new Date(timeInMillis); }

        ndcCode = parcel.readString();
        genericProductIndicator = parcel.readString();
        id = parcel.readString();
        name = parcel.readString();

        String refillStatusString = parcel.readString();
        // An empty string stands for a null status, mirroring the write side.
        if (refillStatusString != null && refillStatusString.length() > 0) {
            refillStatus = RefillStatus.valueOf(refillStatusString);
        }

        lastUpdateInstant = parcel.readString();

        // Nine flags are packed in one array whose index order must match the array built in
        // writeToParcel; for example, index 2 is canRefill on both sides.
        boolean[] medFlags = new boolean[9];
        parcel.readBooleanArray(medFlags);
        isExpired = medFlags[0];
        possibleDuplicate = medFlags[1];
        canRefill = medFlags[2];
        hasPendingRefill = medFlags[3];
        hasPendingUpdate = medFlags[4];
        waitingForInsuranceAuthorization = medFlags[5];
        hasProviderPhotoOnBlob = medFlags[6];
        antiCoagOrder = medFlags[7];
        ignoreFutureStartDate = medFlags[8];

        // Appends to the list created at field initialization, which is still empty at this point.
        parcel.readList(patientFriendlyNames, PatientFriendlyName.class.getClassLoader());

        organizationInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * Reads pull-parser events and hands the stop decision to JsonUtil.continueParsing with
     * elementName. For each start tag, it copies that child's text into the matching field. Tag
     * names are compared after lowercasing, so ProductName and productname both match. Tags with
     * no case fall through the switch and are skipped. Boolean fields use Boolean.valueOf, so only
     * text equal to true, ignoring case, gives true.
     */
    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        String tagName;
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {

            if (event == XmlPullParser.START_TAG) {
                tagName = JsonUtil.getTagName(xpp);

                switch (tagName.toLowerCase(Locale.US)) {
                    case "id":
                        setId(xpp.nextText());
                        break;
                    case "productname":
                        setProductName(xpp.nextText());
                        break;
                    case "commonbrandname":
                        setCommonBrandName(xpp.nextText());
                        break;
                    case "shortname":
                        setShortName(xpp.nextText());
                        break;
                    case "mdlname":
                        setMdlName(xpp.nextText());
                        break;
                    case "pharmacy":
                        // Parses into the Pharmacy created by the no-arg constructor and passes it
                        // the element name so it handles that subtree itself; the setter then
                        // stores the same object again.
                        pharmacy.parse(xpp, "Pharmacy");
                        setPharmacy(pharmacy);
                        break;
                    case "provider":
                        setProvider(xpp.nextText());
                        break;
                    case "providerid":
                        setProviderId(xpp.nextText());
                        break;
                    case "hasproviderphotoonblob":
                        hasProviderPhotoOnBlob = Boolean.valueOf(xpp.nextText());
                        break;
                    case "providerphotourl":
                        setProviderPhotoUrl(xpp.nextText());
                        break;
                    case "startdateiso":
                        setStartDate(DateFormatter.parseDate(xpp.nextText(), DateFormatter.DateFormatType.SERVER_DATE));
                        break;
                    case "enddateiso":
                        setEndDate(DateFormatter.parseDate(xpp.nextText(), DateFormatter.DateFormatType.SERVER_DATE));
                        break;
                    case "orderingdateiso":
                        setOrderingDate(DateFormatter.parseDate(xpp.nextText(), DateFormatter.DateFormatType.SERVER_DATE));
                        break;
                    case "expirationdateiso":
                        // Because this goes through setExpirationDate, a date earlier than the
                        // current time marks the medication expired while parsing.
                        setExpirationDate(DateFormatter.parseDate(xpp.nextText(), DateFormatter.DateFormatType.SERVER_DATE));
                        break;
                    case "ndccode":
                        setNdcCode(xpp.nextText());
                        break;
                    case "prescriptionnumber":
                        setPrescriptionNumber(xpp.nextText());
                        break;
                    case "dosageinfo":
                        // Dosage and instructions pass through StringChecks.normalize before they
                        // are stored; the other text fields are stored as received.
                        setDosageInfo(StringChecks.normalize(xpp.nextText()));
                        break;
                    case "instructions":
                        setInstructions(StringChecks.normalize(xpp.nextText()));
                        break;
                    case "refillsremaining":
                        setRefillsRemaining(xpp.nextText());
                        break;
                    case "possibleduplicate":
                        setPossibleDuplicate(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "refillstotal":
                        setRefillsTotal(xpp.nextText());
                        break;
                    case "genericproductindicator":
                        setGenericProductIndicator(xpp.nextText());
                        break;
                    case "canrefill":
                        setCanRefill(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "haspendingrefill":
                        setHasPendingRefill(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "refillpendingstatus":
                        // Maps numeric codes through getEnum, so text 50 gives kWPMedRefillFilled
                        // and unmatched text gives kWPMedRefillUnknown.
                        setRefillStatus(RefillStatus.getEnum(xpp.nextText()));
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "lastupdateinstant":
                        setLastUpdateInstant(xpp.nextText());
                        break;
                    case "haspendingupdate":
                        setHasPendingUpdate(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "waitingforinsuranceauthorization":
                        setWaitingForInsuranceAuthorization(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "medicationreportedtype":
                        String reportedTypeText = xpp.nextText();
                        // Text that StringChecks.isNullOrEmpty accepts becomes
                        // kWPMedReportedUnknown. Otherwise the text must be an integer, because
                        // Integer.valueOf throws NumberFormatException on anything else, and
                        // toType maps it: 1 gives kWPMedReportedProvider and 7 gives
                        // kWPMedReportedUnknown.
                        setReportedType(StringChecks.isNullOrEmpty(reportedTypeText) ? ReportedType.kWPMedReportedUnknown : ReportedType.toType(Integer.valueOf(reportedTypeText)));
                        break;
                    case "patientfriendlyname":
                        // The list is cleared first so a repeated element replaces it instead of
                        // appending; JsonUtil.parseList reads the nested PatientFriendlyName
                        // items.
                        patientFriendlyNames.clear();
                        patientFriendlyNames.addAll(JsonUtil.parseList(xpp, "PatientFriendlyNameNode", "PatientFriendlyName", PatientFriendlyName.class).getItems());
                        break;
                    case "isanticoagorder":
                        setAntiCoagOrder(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "ignorefuturestartdate":
                        setIgnoreFutureStartDate(Boolean.valueOf(xpp.nextText()));
                        break;
                }
            }

            // nextText leaves the parser on the child's end tag, so this step moves on to whatever
            // follows it before the loop condition is checked again.
            event = xpp.next();
        }

        // The null flags are derived only after every tag is read, so a document with no date tag
        // leaves that date null and its flag true.
        startDateIsNull = getStartDate() == null;
        endDateIsNull = getEndDate() == null;
        orderingDateIsNull = getOrderingDate() == null;
    }

    public boolean canRefill() {
        return canRefill;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Two medications are equal when their ids are equal or both null; no other field is compared,
     * so records with the same id but different names or dates count as equal. The exact class
     * check means a subclass instance never equals a plain Medication.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Medication.class != obj.getClass()) {
            return false;
        }
        Medication other = (Medication) obj;
        if (id == null) {
            if (other.getId() != null) {
                return false;
            }
        }
        else if (!id.equals(other.getId())) {
            return false;
        }
        return true;
    }

    public String getCommonBrandName() {
        return commonBrandName;
    }

    public String getDosageInfo() {
        return dosageInfo;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getPhotoId() {
        // The provider id passes through StringChecks.encodeId before it serves as the photo id,
        // and getImageKey builds on this encoded value.
        return StringChecks.encodeId(providerId);
    }

    public String getInstructions() {
        return instructions;
    }

    public String getLastUpdateInstant() {
        return lastUpdateInstant;
    }

    public String getName() {
        return name;
    }

    public Date getOrderingDate() {
        return orderingDate;
    }

    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    public String getPrescriptionNumber() {
        return prescriptionNumber;
    }

    public ReportedType getReportedType() {
        return reportedType;
    }

    @Override
    public int hashCode() {
        // Hashes only id, matching equals; a null id gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Returns the name field, which is null when no name tag was parsed or set.
        return name;
    }

    public boolean hasPendingRefill() {
        return hasPendingRefill;
    }

    public boolean hasPendingUpdate() {
        return hasPendingUpdate;
    }

    public boolean isAntiCoagOrder() {
        return antiCoagOrder;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public boolean isPossibleDuplicate() {
        return possibleDuplicate;
    }

    public boolean isWaitingForInsuranceAuthorization() {
        return waitingForInsuranceAuthorization;
    }

    public boolean ignoreFutureStartDate() {
        return ignoreFutureStartDate;
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasProviderPhotoOnBlob;
    }

    public void setAntiCoagOrder(boolean antiCoagOrder) {
        this.antiCoagOrder = antiCoagOrder;
    }

    public void setCanRefill(boolean canRefill) {
        this.canRefill = canRefill;
    }

    public void setCommonBrandName(String commonBrandName) {
        this.commonBrandName = commonBrandName;
    }

    public void setDosageInfo(String dosage) {
        this.dosageInfo = dosage;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
        // Marks the medication expired only when the date is before the moment of the call, for
        // example yesterday's date. A null date, or a later call with a future date, leaves an
        // existing true flag as it is.
        if (expirationDate != null && expirationDate.before(new Date())) {
            isExpired = true;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGenericProductIndicator(String genericProductIndicator) {
        this.genericProductIndicator = genericProductIndicator;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setLastUpdateInstant(String lastUpdateInstant) {
        this.lastUpdateInstant = lastUpdateInstant;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderingDate(Date orderingDate) {
        this.orderingDate = orderingDate;
    }

    public void setPossibleDuplicate(boolean possibleDuplicate) {
        this.possibleDuplicate = possibleDuplicate;
    }

    public void setPrescriptionNumber(String prescriptionNumber) {
        this.prescriptionNumber = prescriptionNumber;
    }

    public void setReportedType(ReportedType reportedType) {
        this.reportedType = reportedType;
    }

    public void setRefillsRemaining(String refillsRemaining) {
        this.refillsRemaining = refillsRemaining;
    }

    public void setNdcCode(String ndcCode) {
        this.ndcCode = ndcCode;
    }

    public void setHasPendingRefill(boolean hasPendingRefill) {
        this.hasPendingRefill = hasPendingRefill;
    }

    public void setHasPendingUpdate(boolean hasPendingUpdate) {
        this.hasPendingUpdate = hasPendingUpdate;
    }

    public void setMdlName(String mdlName) {
        this.mdlName = mdlName;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setProviderPhotoUrl(String providerPhotoUrl) {
        this.providerPhotoUrl = providerPhotoUrl;
    }

    public void setRefillsTotal(String refillsTotal) {
        this.refillsTotal = refillsTotal;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setIgnoreFutureStartDate(boolean ignoreFutureStartDate) {
        this.ignoreFutureStartDate = ignoreFutureStartDate;
    }

    public void setRefillStatus(RefillStatus refillStatus) {
        this.refillStatus = refillStatus;
    }

    public void setWaitingForInsuranceAuthorization(boolean waitingForInsuranceAuthorization) {
        this.waitingForInsuranceAuthorization = waitingForInsuranceAuthorization;
    }

    @Override
    public String getUrl() {
        // The image URL is the provider's photo URL, so the image for a medication is that
        // provider's photo.
        return getProviderPhotoUrl();
    }

    @Override
    public String getImageKey() {
        // ImageUrlHelper builds the key from the encoded provider id and the organization info,
        // which stays null unless setOrganizationInfo or a Parcel supplied it.
        return ImageUrlHelper.getProviderImageKey(getPhotoId(), getOrganizationInfo());
    }

    @Override
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }


    /**
     * Writes in the exact order the Parcel constructor reads. Each nullable date is written as a
     * one-element null flag followed by a long, with 0 in place of a missing time, so every date
     * takes the same two slots whether or not it is set.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(productName);
        parcel.writeString(commonBrandName);
        parcel.writeString(shortName);
        parcel.writeString(mdlName);
        parcel.writeString(dosageInfo);
        parcel.writeString(instructions);
        parcel.writeString(provider);
        parcel.writeString(providerId);
        parcel.writeString(providerPhotoUrl);
        parcel.writeString(refillsTotal);
        parcel.writeString(refillsRemaining);
        // Formatted as SERVER_DATE text so the reader can parse it back with the same format type.
        String expirDate = DateFormatter.formatDate(null, expirationDate, DateFormatter.DateFormatType.SERVER_DATE);
        parcel.writeString(expirDate);
        // Enum values are written by constant name, with an empty string for null, which the
        // reader maps back to null.
        String parcelReportedType = reportedType != null ? reportedType.name() : "";
        parcel.writeString(parcelReportedType);
        parcel.writeString(prescriptionNumber);
        parcel.writeParcelable(pharmacy, flags);
        if (startDate == null) {
            parcel.writeBooleanArray(new boolean[] {true});
            parcel.writeLong(0);
        } else {
            parcel.writeBooleanArray(new boolean[] {false});
            parcel.writeLong(startDate.getTime());
        }

        if (endDate == null) {
            parcel.writeBooleanArray(new boolean[] {true});
            parcel.writeLong(0);
        } else {
            parcel.writeBooleanArray(new boolean[] {false});
            parcel.writeLong(endDate.getTime());
        }

        if (orderingDate == null) {
            parcel.writeBooleanArray(new boolean[] {true});
            parcel.writeLong(0);
        } else {
            parcel.writeBooleanArray(new boolean[] {false});
            parcel.writeLong(orderingDate.getTime());
        }

        parcel.writeString(ndcCode);
        parcel.writeString(genericProductIndicator);
        parcel.writeString(id);
        parcel.writeString(name);
        String refillStatusString = refillStatus != null ? refillStatus.name() : "";
        parcel.writeString(refillStatusString);
        parcel.writeString(lastUpdateInstant);

        // The index order here defines the meaning of each slot on the read side, which unpacks
        // the same nine positions.
        parcel.writeBooleanArray(new boolean[] {
                isExpired,
                possibleDuplicate,
                canRefill,
                hasPendingRefill,
                hasPendingUpdate,
                waitingForInsuranceAuthorization,
                hasProviderPhotoOnBlob,
                antiCoagOrder,
                ignoreFutureStartDate
        });

        // Read back by readList into the existing list, using the PatientFriendlyName class
        // loader.
        parcel.writeList(patientFriendlyNames);

        parcel.writeParcelable(organizationInfo, flags);
    }

    public String getProductName() {
        return productName;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderPhotoUrl() {
        return providerPhotoUrl;
    }

    public String getRefillsRemaining() {
        return refillsRemaining;
    }

    public RefillStatus getRefillStatus() {
        return refillStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    /**
     * Refill states in the order of their numeric server codes, with kWPMedRefillUnknown first for
     * any code that has no constant. Parcels store the constant name, not the code, so renaming a
     * constant makes valueOf fail on parcels written under the old name.
     */
    public enum RefillStatus {
        kWPMedRefillUnknown,

        /**
         * kWPMedRefillNew: 10
         */
        kWPMedRefillNew,

        /**
         * kWPMedRefillNeedsRx: 20
         */
        kWPMedRefillNeedsRx,

        /**
         * kWPMedRefillPendFill: 30
         */
        kWPMedRefillPendFill,

        /**
         * kWPMedRefillSent: 35
         */
        kWPMedRefillSent,

        /**
         * kWPMedRefillFillInitiated: 40
         */
        kWPMedRefillFillInitiated,

        /**
         * kWPMedRefillFilled: 50
         */
        kWPMedRefillFilled,

        /**
         * kWPMedRefillFillRejected: 55
         */
        kWPMedRefillFillRejected,

        /**
         * kWPMedRefillVerified: 60
         */
        kWPMedRefillVerified,

        /**
         * kWPMedRefillReadyForDispense: 70
         */
        kWPMedRefillReadyForDispense,

        /**
         * kWPMedRefillDispensed: 80
         */
        kWPMedRefillDispensed;

        /**
         * Switching on a String throws NullPointerException for null, so callers must pass text.
         * Any text not listed here, such as 45 or an empty string, returns kWPMedRefillUnknown.
         */
        public static RefillStatus getEnum(String refillStatusString) {
            switch (refillStatusString) {
                case "10":
                    return kWPMedRefillNew;
                case "20":
                    return kWPMedRefillNeedsRx;
                case "30":
                    return kWPMedRefillPendFill;
                case "35":
                    return kWPMedRefillSent;
                case "40":
                    return kWPMedRefillFillInitiated;
                case "50":
                    return kWPMedRefillFilled;
                case "55":
                    return kWPMedRefillFillRejected;
                case "60":
                    return kWPMedRefillVerified;
                case "70":
                    return kWPMedRefillReadyForDispense;
                case "80":
                    return kWPMedRefillDispensed;
                default:
                    return kWPMedRefillUnknown;
            }
        }
    }

    /**
     * Reported-type values keyed by an integer that the server sends; unlike RefillStatus, each
     * constant stores its own code.
     */
    public enum ReportedType {
        kWPMedReportedUnknown(0),
        kWPMedReportedProvider(1),
        kWPMedReportedPatient(2);

        private final int type;
        ReportedType(int type) {
            this.type = type;
        }
        public int getType() {
            return type;
        }

        /**
         * Searches the three constants in order. For example, toType(2) returns
         * kWPMedReportedPatient, while a value with no constant, such as -1, falls through to
         * kWPMedReportedUnknown. Since that constant carries 0, toType(0) returns it as well.
         */
        public static ReportedType toType(int type){
            for (ReportedType reportedType : ReportedType.values()) {
                if (reportedType.getType() == type) {
                    return reportedType;
                }
            }
            return kWPMedReportedUnknown;
        }
    }
}
