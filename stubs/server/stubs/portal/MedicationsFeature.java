// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Medications and refills of the portal stand-in: each patient's medication list, the pharmacies a
 * refill may go to (posted for the 2018 service, queried for the older one), the price of a
 * mailed refill, and the refill request itself. A request is checked (medications the patient may
 * refill, a known pharmacy, a pickup time far enough ahead and within the pharmacy's hours, the
 * amount owed) and stored with its comments: the medication then shows its pending refill.
 * Payment is a billing service: a card payment is declined unless a test calls
 * setPaymentsApproved(true).
 */
public final class MedicationsFeature implements PortalFeature {
    static final class Pharmacy {
        String id;
        String name;
        String hours = "";
        String opens;
        String closes;
        String billingId = "";
        boolean pickupTimeAvailable;
        List<Integer> deliveryMethods = new ArrayList<>();
        List<Category> paymentCategories = new ArrayList<>();
    }

    static final class Category {
        String id;
        String name;
        String value;
    }

    static final class Medication {
        String id;
        String name;
        String commonBrandName;
        String refillsRemaining;
        boolean canRefill;
        boolean hasPendingRefill;
        String pharmacyId;
        String price;
        int updates;
    }

    static final class Patient {
        String accountId;
        List<String> pharmacies = new ArrayList<>();
        boolean allowFreeText;
        boolean pickupEnabled;
        List<Medication> medications = new ArrayList<>();
    }

    /** A stored refill request. */
    public static final class Refill {
        public String accountId;
        public List<String> orderIds = new ArrayList<>();
        public String pharmacyId;
        public String pharmacyName;
        public String pickup;
        public String comments;
        /** Each order's own comment, in the order of orderIds. */
        public List<String> orderComments = new ArrayList<>();
        public String confirmationNumber;
    }

    static final class Data {
        List<PortalStore.Account> accounts = new ArrayList<>();
        int minimumLeadMinutes;
        List<Pharmacy> pharmacies = new ArrayList<>();
        List<Patient> patients = new ArrayList<>();
    }

    private static volatile boolean paymentsApproved;
    private static MedicationsFeature sCurrent;
    private Data data;
    private final List<Refill> refills = new ArrayList<>();

    /**
     * Whether the billing stand-in approves card payments (false after each reset).
     */
    public static void setPaymentsApproved(boolean approved) {
        paymentsApproved = approved;
    }

    @Override
    public synchronized void reset(PortalStore store) {
        data = PortalStore.loadJson(MedicationsFeature.class, "medications.json", Data.class);
        for (PortalStore.Account account : data.accounts) {
            store.addAccount(account);
        }
        refills.clear();
        paymentsApproved = false;
        sCurrent = this;
    }

    /**
     * The refills stored so far.
     */
    public static List<Refill> refills() {
        synchronized (sCurrent) {
            return new ArrayList<>(sCurrent.refills);
        }
    }

    @Override
    public void register(PortalServer server) {
        server.route("_2012/medications", true, this::medications);
        server.route("_2018/medication/preferredpharmacies", true, this::preferredPharmacies);
        server.route("_2012/medication/preferredpharmacies", true, this::preferredPharmacies);
        server.route("_2012/medication/refillpaymentinformation", true, this::paymentInformation);
        server.route("_2012/medication/refillrequest", true, this::refillRequest);
    }

    private Patient patient(PortalRequest request) {
        String accountId = request.patient() == null ? null : request.patient().accountId;
        for (Patient patient : data.patients) {
            if (patient.accountId.equals(accountId)) {
                return patient;
            }
        }
        Patient none = new Patient();
        none.accountId = accountId;
        return none;
    }

    private Pharmacy pharmacy(String id) {
        for (Pharmacy pharmacy : data.pharmacies) {
            if (pharmacy.id.equals(id)) {
                return pharmacy;
            }
        }
        return null;
    }

    private static Medication medication(Patient patient, String id) {
        for (Medication medication : patient.medications) {
            if (medication.id.equals(id)) {
                return medication;
            }
        }
        return null;
    }

    private static List<String> all(String xml, String element) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + ">(.*?)</(?:\\w+:)?" + element + ">", Pattern.DOTALL).matcher(xml == null ? "" : xml);
        while (matcher.find()) {
            values.add(matcher.group(1).trim());
        }
        return values;
    }

    private synchronized PortalResponse medications(PortalRequest request) {
        StringBuilder xml = new StringBuilder("<MedicationsResponse><Medications>");
        for (Medication medication : patient(request).medications) {
            xml.append(medicationXml(medication));
        }
        return PortalResponse.xml(xml.append("</Medications></MedicationsResponse>").toString());
    }

    private String medicationXml(Medication medication) {
        StringBuilder xml = new StringBuilder("<Medication>")
                .append(PortalXml.element("ID", medication.id))
                .append(PortalXml.element("Name", medication.name))
                .append(PortalXml.element("CommonBrandName", medication.commonBrandName))
                .append(PortalXml.element("RefillsRemaining", medication.refillsRemaining))
                .append(PortalXml.element("CanRefill", medication.canRefill))
                .append(PortalXml.element("HasPendingRefill", medication.hasPendingRefill))
                .append(PortalXml.element("LastUpdateInstant", medication.id + "-" + medication.updates));
        if (medication.hasPendingRefill) {
            xml.append(PortalXml.element("RefillPendingStatus", "10"));
        }
        Pharmacy pharmacy = pharmacy(medication.pharmacyId);
        if (pharmacy != null) {
            xml.append(pharmacyXml(pharmacy));
        }
        return xml.append("</Medication>").toString();
    }

    private static String pharmacyXml(Pharmacy pharmacy) {
        StringBuilder xml = new StringBuilder("<Pharmacy>")
                .append(PortalXml.element("ID", pharmacy.id))
                .append(PortalXml.element("Name", pharmacy.name))
                .append(PortalXml.element("Hours", pharmacy.hours))
                .append(PortalXml.element("BillingID", pharmacy.billingId))
                .append(PortalXml.element("PickupTimeAvailable", pharmacy.pickupTimeAvailable))
                .append("<DeliveryMethods>");
        for (int type : pharmacy.deliveryMethods) {
            xml.append("<DeliveryMethod>").append(PortalXml.element("Type", type));
            if (type != 1 && !pharmacy.paymentCategories.isEmpty()) {
                xml.append("<PaymentCategories>");
                for (Category category : pharmacy.paymentCategories) {
                    xml.append("<Category>").append(PortalXml.element("ID", category.id))
                            .append(PortalXml.element("Name", category.name))
                            .append(PortalXml.element("Value", category.value)).append("</Category>");
                }
                xml.append("</PaymentCategories>");
            }
            xml.append("</DeliveryMethod>");
        }
        return xml.append("</DeliveryMethods></Pharmacy>").toString();
    }

    /**
     * The order IDs the request names: posted as OrderIDs for the 2018 service, as the orderIds
     * query for the older one.
     */
    private static List<String> requestedOrders(PortalRequest request) {
        if ("POST".equals(request.method())) {
            return all(request.body(), "string");
        }
        List<String> ids = new ArrayList<>();
        String query = request.query() == null ? "" : request.query();
        for (String part : query.split("&")) {
            if (part.startsWith("orderIds=")) {
                for (String id : java.net.URLDecoder.decode(part.substring(9), java.nio.charset.StandardCharsets.UTF_8).split(",")) {
                    if (!id.isEmpty()) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    private synchronized PortalResponse preferredPharmacies(PortalRequest request) {
        Patient patient = patient(request);
        List<String> orders = requestedOrders(request);
        if (orders.isEmpty()) {
            return PortalResponse.status(400, "No orders");
        }
        for (String id : orders) {
            if (medication(patient, id) == null) {
                return PortalResponse.status(400, "Unknown order " + id);
            }
        }
        StringBuilder xml = new StringBuilder("<PreferredPharmaciesResponse><Pharmacies>");
        for (String id : patient.pharmacies) {
            xml.append(pharmacyXml(pharmacy(id)));
        }
        xml.append("</Pharmacies>")
                .append(PortalXml.element("AllowFreeText", patient.allowFreeText))
                .append(PortalXml.element("PickupEnabled", patient.pickupEnabled))
                .append(PortalXml.element("IncludeFillPharmacies", false))
                .append(PortalXml.element("PickupOnly", false));
        return PortalResponse.xml(xml.append("</PreferredPharmaciesResponse>").toString());
    }

    private static BigDecimal price(Medication medication) {
        return medication.price == null ? BigDecimal.ZERO : new BigDecimal(medication.price);
    }

    /**
     * Each order's price and their total; a refill is charged only when it is mailed or couriered
     * by a pharmacy that takes payment.
     */
    private synchronized PortalResponse paymentInformation(PortalRequest request) {
        Patient patient = patient(request);
        BigDecimal total = BigDecimal.ZERO;
        StringBuilder orders = new StringBuilder("<Orders>");
        for (String id : all(request.body(), "OrderID")) {
            Medication medication = medication(patient, id);
            if (medication == null) {
                return PortalResponse.status(400, "Unknown order " + id);
            }
            total = total.add(price(medication));
            orders.append("<MedRefillOrder>").append(PortalXml.element("OrderID", id))
                    .append(PortalXml.element("Price", medication.price)).append("</MedRefillOrder>");
        }
        return PortalResponse.xml("<RefillPaymentInformationResponse>" + PortalXml.element("TotalAmount", total.toPlainString())
                + PortalXml.element("AuthorizationAmount", total.toPlainString()) + orders + "</Orders></RefillPaymentInformationResponse>");
    }

    private static PortalResponse status(String status) {
        return status(status, null);
    }

    private static PortalResponse status(String status, String payment) {
        return PortalResponse.xml("<MedicationRefillResponse>" + PortalXml.element("Status", status)
                + (payment == null ? "" : payment) + "</MedicationRefillResponse>");
    }

    private synchronized PortalResponse refillRequest(PortalRequest request) {
        Patient patient = patient(request);
        String body = request.body();
        List<String> orderIds = all(body, "OrderID");
        List<Medication> chosen = new ArrayList<>();
        for (String id : orderIds) {
            Medication medication = medication(patient, id);
            if (medication == null || !medication.canRefill || medication.hasPendingRefill) {
                return status("NotRefillable");
            }
            chosen.add(medication);
        }
        String pharmacyId = request.field("PharmacyID");
        String pharmacyName = request.field("PharmacyName");
        Pharmacy pharmacy = pharmacy(pharmacyId);
        if (chosen.isEmpty() || (pharmacy == null || !patient.pharmacies.contains(pharmacyId))
                && !(patient.allowFreeText && (pharmacyId == null || pharmacyId.isEmpty()) && pharmacyName != null && !pharmacyName.isEmpty())) {
            return status("InvalidRequest");
        }

        String date = request.field("Date");
        String time = request.field("Time");
        String pickup = null;
        if (date != null && !date.isEmpty() && time != null && !time.isEmpty()) {
            Date when;
            try {
                // The app sends its short date and time of day ("12/16/26", "3:05 PM").
                when = new SimpleDateFormat("M/d/yy h:mm a", Locale.US).parse((date + " " + time).replaceAll("[\\s\\u00a0\\u202f]+", " "));
            } catch (ParseException e) {
                return status("InvalidRequest");
            }
            Calendar earliest = Calendar.getInstance();
            earliest.add(Calendar.MINUTE, data.minimumLeadMinutes);
            if (when.before(earliest.getTime())) {
                return status("PickupTimeTooSoon");
            }
            String clock = new SimpleDateFormat("HH:mm", Locale.US).format(when);
            if (pharmacy != null && pharmacy.opens != null
                    && (clock.compareTo(pharmacy.opens) < 0 || clock.compareTo(pharmacy.closes) >= 0)) {
                return status("PickupTimeOutsideWorkingHours");
            }
            pickup = date + " " + time;
        }

        String payment = null;
        String confirmation = null;
        BigDecimal total = BigDecimal.ZERO;
        String delivery = request.field("DeliveryMethod");
        if (pharmacy != null && !pharmacy.paymentCategories.isEmpty() && delivery != null && !"1".equals(delivery)) {
            for (Medication medication : chosen) {
                total = total.add(price(medication));
            }
        }
        String amount = request.field("Amount");
        if (amount != null && new BigDecimal(amount).signum() > 0 || total.signum() > 0) {
            boolean cardGiven = request.field("Number") != null || request.field("CardID") != null;
            if (amount == null || new BigDecimal(amount).compareTo(total) != 0 || !cardGiven
                    || request.field("Cvv") == null || request.field("Cvv").isEmpty()) {
                return status("InvalidPayment");
            }
            if (!paymentsApproved) {
                return status("PaymentDeclined", "<PaymentResponse>" + PortalXml.element("Status", "Declined") + "</PaymentResponse>");
            }
            confirmation = "PAY-" + (refills.size() + 1001);
            payment = "<PaymentResponse>" + PortalXml.element("Status", "Approved")
                    + PortalXml.element("ConfirmationNumber", confirmation) + "</PaymentResponse>";
        }

        Refill refill = new Refill();
        refill.accountId = patient.accountId;
        refill.orderIds.addAll(orderIds);
        refill.pharmacyId = pharmacyId;
        refill.pharmacyName = pharmacyName;
        refill.pickup = pickup;
        refill.comments = request.field("Comments");
        for (String order : all(body, "MedicationForRefill")) {
            refill.orderComments.add(PortalXml.text(order, "Comment"));
        }
        refill.confirmationNumber = confirmation;
        refills.add(refill);
        StringBuilder updated = new StringBuilder();
        for (Medication medication : chosen) {
            medication.hasPendingRefill = true;
            medication.canRefill = false;
            medication.updates++;
            updated.append(medicationXml(medication));
        }
        return PortalResponse.xml("<MedicationRefillResponse>" + PortalXml.element("Status", "Success")
                + (payment == null ? "" : payment) + "<Medications>" + updated + "</Medications></MedicationRefillResponse>");
    }
}
