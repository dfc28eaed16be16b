// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in services of the portal stand-in: password, device (passcode/biometric) and token
 * sign-in, patient accesses and information, terms and conditions (accept and decline are
 * recorded on the account), custom strings, affiliate branding and password change. Data:
 * signin.json (organization, accounts with their patients, terms, custom strings).
 */
final class SignInFeature implements PortalFeature {
    /** Failed password sign-ins after which the account is locked. */
    private static final int MAX_FAILED_SIGN_INS = 5;

    static final class Data {
        Organization organization;
        List<PortalStore.Account> accounts = new ArrayList<>();
        Terms terms;
        Map<String, Map<String, String>> customStrings = new HashMap<>();
    }

    static final class Organization {
        String name;
        List<String> websiteNames = new ArrayList<>();
        int ticketTimeoutMinutes;
        int deviceTimeoutMinutes;
    }

    static final class Terms {
        int version;
        String text;
        String proxyDisclaimer;
    }

    private Data data;

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(SignInFeature.class, "signin.json", Data.class);
        for (PortalStore.Account account : data.accounts) {
            store.addAccount(account);
        }
    }

    @Override
    public void register(PortalServer server) {
        server.route("authenticate", false, this::authenticate);
        server.route("_2015/auth/device/authenticate", false, this::authenticateDevice);
        server.route("_2016/token/authenticate", false, this::authenticateToken);
        server.route("patientAccesses", true, this::patientAccesses);
        server.route("patientInformation", true, this::patientInformation);
        server.route("termsConditions", true, r -> terms(data.terms.text));
        server.route("_2011/termsConditions", true, r -> terms(data.terms.text));
        server.route("proxyDisclaimer", true, r -> terms(data.terms.proxyDisclaimer));
        server.route("_2011/proxyDisclaimer", true, r -> terms(data.terms.proxyDisclaimer));
        server.route("acceptTermsConditions", true, this::acceptTerms);
        server.route("declineTermsConditions", true, this::declineTerms);
        server.route("customStrings", true, this::customStrings);
        server.route("_2011/customStrings", true, this::customStrings);
        server.route("_2019/setaffiliatebranding", true, this::setAffiliateBranding);
        server.route("_2012/changePassword", true, this::changePassword);
    }

    private PortalResponse authenticate(PortalRequest request) {
        if (!data.organization.websiteNames.contains(request.field("WebsiteName"))) {
            return status("UnauthorizedWebsite");
        }
        PortalStore.Account account = request.store().account(request.field("Username"));
        if (account == null) {
            return failed(null);
        }
        synchronized (account) {
            if (account.failedSignIns >= MAX_FAILED_SIGN_INS || !account.password.equals(request.field("Password"))) {
                account.failedSignIns++;
                return failed(account);
            }
            account.failedSignIns = 0;
        }
        return signedIn(request, account, account.passwordExpired ? "PasswordExpired" : "Success");
    }

    /**
     * A set-up device signs in with the user name and the secret stored with it.
     */
    private PortalResponse authenticateDevice(PortalRequest request) {
        PortalStore.Account account = request.store().account(request.field("Username"));
        if (account == null || !account.password.equals(request.field("Secret"))) {
            return status("SecondaryLoginInvalidAuthToken");
        }
        return signedIn(request, account, account.passwordExpired ? "PasswordExpired" : "Success");
    }

    private PortalResponse authenticateToken(PortalRequest request) {
        PortalResponse redirect = redirectHome(request, request.store().account(request.field("Username")));
        if (redirect != null) {
            return redirect;
        }
        String username = request.store().consumeSignInToken(request.field("Token"));
        PortalStore.Account account = request.store().account(username);
        if (account == null || !account.username.equalsIgnoreCase(request.field("Username"))) {
            return failed(null);
        }
        return signedIn(request, account, "Success");
    }

    private static PortalResponse status(String status) {
        return PortalResponse.xml("<AuthenticateResponse>" + PortalXml.element("Status", status) + "</AuthenticateResponse>");
    }

    private static PortalResponse failed(PortalStore.Account account) {
        boolean locked = account != null && account.failedSignIns >= MAX_FAILED_SIGN_INS;
        return PortalResponse.xml("<AuthenticateResponse>" + PortalXml.element("Status", "Failed")
                + PortalXml.element("CanRedirectToPasswordReset", true)
                + PortalXml.element("MaxPasswordResetTriesReached", locked) + "</AuthenticateResponse>");
    }

    /**
     * An account whose home is another site is sent there when it signs in anywhere else; null
     * when the sign-in came to its home.
     */
    private static PortalResponse redirectHome(PortalRequest request, PortalStore.Account account) {
        if (account == null || account.homeUrl == null || request.path().startsWith(URI.create(account.homeUrl).getPath())) {
            return null;
        }
        return PortalResponse.xml("<AuthenticateResponse>" + PortalXml.element("Status", "RedirectToHome")
                + PortalXml.element("HomeURL", account.homeUrl) + "</AuthenticateResponse>");
    }

    private String showTerms(PortalStore.Account account) {
        if (account.acceptedTermsVersion == 0) {
            return "NewTerms";
        }
        return account.acceptedTermsVersion < data.terms.version ? "UpdatedTerms" : "DoNotShow";
    }

    private PortalResponse signedIn(PortalRequest request, PortalStore.Account account, String status) {
        PortalResponse redirect = redirectHome(request, account);
        if (redirect != null) {
            return redirect;
        }
        PortalStore.Session session = request.store().openSession(account);
        StringBuilder xml = new StringBuilder("<AuthenticateResponse>");
        xml.append(PortalXml.element("Status", status))
                .append(PortalXml.element("Ticket", session.ticket))
                .append(PortalXml.element("Method", 1))
                .append(PortalXml.element("AccountID", account.accountId))
                .append(PortalXml.element("Name", account.name))
                .append(PortalXml.element("DisplayName", account.displayName))
                .append(PortalXml.element("IsPatient", account.isPatient))
                .append(PortalXml.element("ColorIndex", account.colorIndex))
                .append(PortalXml.element("HomeURL", account.homeUrl == null ? PortalServer.BASE_URL : account.homeUrl))
                .append(PortalXml.element("ShowTerms", showTerms(account)))
                .append(PortalXml.element("TicketTimeout", data.organization.ticketTimeoutMinutes))
                .append(PortalXml.element("DeviceTimeout", data.organization.deviceTimeoutMinutes))
                .append(PortalXml.element("TwoFactorStatus", account.twoFactorStatus))
                .append(PortalXml.element("TwoFactorAllowedDestinations", String.join(",", account.twoFactorDestinations)))
                .append(PortalXml.element("AllowTrustedDevices", false))
                .append(PortalXml.element("CanRedirectToPasswordReset", true));
        for (int year = 2011; year <= 2021; year++) {
            Long word = account.features.get(String.valueOf(year));
            xml.append(PortalXml.element("Available" + year + "Features", word == null ? 0L : word));
        }
        xml.append("<EnabledFeatures>");
        for (String point : account.securityPoints) {
            xml.append(PortalXml.element("string", point));
        }
        xml.append("</EnabledFeatures></AuthenticateResponse>");
        return PortalResponse.xml(xml.toString());
    }

    private PortalResponse patientAccesses(PortalRequest request) {
        if (!request.account().securityPoints.contains("PROXYACCESS")) {
            return PortalResponse.status(403, "No proxy access");
        }
        StringBuilder xml = new StringBuilder("<ArrayOfPatientAccess>");
        for (PortalStore.Patient patient : request.account().proxies) {
            xml.append("<PatientAccess>")
                    .append(PortalXml.element("Name", patient.name))
                    .append(PortalXml.element("DisplayName", patient.displayName))
                    .append(PortalXml.element("AccountID", patient.listAccountId ? patient.accountId : ""))
                    .append(PortalXml.element("HomeURL", PortalServer.BASE_URL))
                    .append(PortalXml.element("ColorIndex", patient.colorIndex))
                    .append("<EnabledFeatures>");
            for (String point : patient.securityPoints) {
                xml.append(PortalXml.element("string", point));
            }
            xml.append("</EnabledFeatures></PatientAccess>");
        }
        return PortalResponse.xml(xml.append("</ArrayOfPatientAccess>").toString());
    }

    private PortalResponse patientInformation(PortalRequest request) {
        PortalStore.Patient patient = request.patient();
        if (patient == null) {
            return PortalResponse.status(404, "No patient");
        }
        return PortalResponse.xml("<PatientInformation>" + PortalXml.element("AccountID", patient.accountId)
                + PortalXml.element("Name", patient.name) + "</PatientInformation>");
    }

    private static PortalResponse terms(String html) {
        return PortalResponse.xml(PortalXml.element("string", html));
    }

    private PortalResponse acceptTerms(PortalRequest request) {
        request.account().acceptedTermsVersion = data.terms.version;
        return PortalResponse.xml(PortalXml.element("boolean", true));
    }

    /**
     * Declining ends the session.
     */
    private PortalResponse declineTerms(PortalRequest request) {
        request.account().termsDeclines++;
        request.store().endSession(request.session().ticket);
        return PortalResponse.xml(PortalXml.element("boolean", true));
    }

    private PortalResponse customStrings(PortalRequest request) {
        String locale = request.segments().isEmpty() ? "en-US" : request.segments().get(0);
        Map<String, String> strings = data.customStrings.get(locale);
        StringBuilder xml = new StringBuilder("<dicts><dict>");
        if (strings != null) {
            for (Map.Entry<String, String> entry : strings.entrySet()) {
                xml.append(PortalXml.element("key", entry.getKey())).append(PortalXml.element("string", entry.getValue()));
            }
        }
        return PortalResponse.xml(xml.append("</dict></dicts>").toString());
    }

    private PortalResponse setAffiliateBranding(PortalRequest request) {
        String websiteName = request.field("WebsiteName");
        boolean known = data.organization.websiteNames.contains(websiteName);
        if (known) {
            request.session().affiliateWebsiteName = websiteName;
        }
        return PortalResponse.xml("<SetAffiliateBrandingWebsiteResponse>" + PortalXml.element("Success", known)
                + "</SetAffiliateBrandingWebsiteResponse>");
    }

    private PortalResponse changePassword(PortalRequest request) {
        PortalStore.Account account = request.account();
        String newPassword = request.field("NewPassword");
        String message = null;
        if (!account.password.equals(request.field("CurrentPassword"))) {
            message = "The current password is incorrect.";
        } else if (newPassword == null || newPassword.length() < 8 || newPassword.equals(account.password)) {
            message = "The new password must have at least 8 characters and differ from the current one.";
        }
        if (message == null) {
            account.password = newPassword;
            account.passwordExpired = false;
        }
        return PortalResponse.xml("<ChangePasswordResponse>" + PortalXml.element("Success", message == null)
                + PortalXml.element("Message", message) + "</ChangePasswordResponse>");
    }
}
