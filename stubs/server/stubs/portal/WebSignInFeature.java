// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The organization directory (orginfo.xml) and the web sign-in pages of the portal stand-in: the
 * mobile sign-in page, the SAML start, the identity provider's form, the SAML mobile pages the
 * app watches for (showmobileloginpage hands a one-time token that _2016/token/authenticate takes;
 * showmobileerrorpage and default.asp carry errors), the SAML logout, which ends the web session
 * named by its cookie, and plain pages (sign-up, password reset, user name recovery). Data:
 * websignin.json (directory, servers down for maintenance, identity provider users with the portal
 * account each is linked to, plain pages by path).
 */
final class WebSignInFeature implements PortalFeature {
    private static final String SESSION_COOKIE = "SamlSession";

    static final class Organization {
        String orgId;
        String name;
        String brandName;
        String url;
        String websiteName;
        String locations;
        Map<String, String> options = new HashMap<>();
    }

    static final class IdpUser {
        String username;
        String password;
        /** The portal account the user is linked to (none: signed in at the provider only). */
        String portalUser;
        boolean disabled;
    }

    static final class Data {
        List<Organization> directory = new ArrayList<>();
        List<String> maintenance = new ArrayList<>();
        String identityProvider;
        List<IdpUser> idpUsers = new ArrayList<>();
        Map<String, String> pages = new HashMap<>();
    }

    private Data data;
    /** Web sessions: cookie value to provider user name. */
    private final Map<String, String> webSessions = new HashMap<>();

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(WebSignInFeature.class, "websignin.json", Data.class);
        synchronized (webSessions) {
            webSessions.clear();
        }
    }

    @Override
    public void register(PortalServer server) {
        server.page("orginfo.xml", r -> directory());
        server.page("mobilelogin", this::mobileLogin);
        server.page("Authentication/SAML/Login", r -> redirect("idp/signin"));
        server.page("idp/signin", this::idpSignIn);
        server.page("Authentication/SAML/ShowMobileLoginPage", r -> PortalResponse.html("<p>Signing in...</p>"));
        server.page("Authentication/SAML/ShowMobileErrorPage", r -> message(query(r, "message")));
        server.page("default.asp", r -> message("logout".equals(query(r, "action")) ? "You are signed out." : query(r, "msg")));
        server.page("Authentication/SAML/Logout", this::logout);
        Data start = PortalStore.loadJson(WebSignInFeature.class, "websignin.json", Data.class);
        for (String page : start.maintenance) {
            server.page(page, r -> PortalResponse.status(503, "Down for maintenance"));
        }
        for (String page : start.pages.keySet()) {
            server.page(page, r -> PortalResponse.html(data.pages.get(page)));
        }
    }

    private PortalResponse directory() {
        StringBuilder xml = new StringBuilder("<ArrayOfWebServer>");
        for (Organization org : data.directory) {
            xml.append("<WebServer>").append(PortalXml.element("OrgID", org.orgId))
                    .append(PortalXml.element("name", org.name))
                    .append(PortalXml.element("MyChartBrandName", org.brandName))
                    .append(PortalXml.element("locations", org.locations))
                    .append(PortalXml.element("url", org.url))
                    .append(PortalXml.element("WebsiteName", org.websiteName))
                    .append("<ArrayOfOptions>");
            for (Map.Entry<String, String> option : org.options.entrySet()) {
                xml.append("<Option>").append(PortalXml.element("key", option.getKey()))
                        .append(PortalXml.element("value", option.getValue())).append("</Option>");
            }
            xml.append("</ArrayOfOptions></WebServer>");
        }
        return PortalResponse.xml(xml.append("</ArrayOfWebServer>").toString());
    }

    private PortalResponse mobileLogin(PortalRequest request) {
        String signedIn = query(request, "samlloggedin") == null ? ""
                : "<p>You are signed in with " + PortalXml.escape(data.identityProvider) + ".</p>";
        return PortalResponse.html("<h1>Valley Health Portal</h1>" + signedIn
                + "<a href=\"" + PortalServer.BASE_URL + "Authentication/SAML/Login\">Sign in with "
                + PortalXml.escape(data.identityProvider) + "</a>"
                + "<a href=\"epicmychart://openlogin\">Sign in with a user name</a>");
    }

    /**
     * GET shows the form; POST checks it and hands the result to the SAML mobile pages.
     */
    private PortalResponse idpSignIn(PortalRequest request) {
        if (!"POST".equals(request.method())) {
            return PortalResponse.html("<h1>" + PortalXml.escape(data.identityProvider) + "</h1><form method=\"post\" action=\""
                    + PortalServer.BASE_URL + "idp/signin\"><input name=\"username\"><input name=\"password\" type=\"password\"></form>");
        }
        Map<String, String> form = parse(request.body());
        IdpUser user = null;
        for (IdpUser candidate : data.idpUsers) {
            if (candidate.username.equalsIgnoreCase(form.getOrDefault("username", ""))) {
                user = candidate;
            }
        }
        if (user == null || !user.password.equals(form.get("password"))) {
            return redirect("Authentication/SAML/ShowMobileErrorPage?message=" + encode("The user name or password is incorrect."));
        }
        if (user.disabled) {
            return redirect("Authentication/SAML/ShowMobileErrorPage?status=ACCOUNT_DISABLED");
        }
        String session = UUID.randomUUID().toString();
        synchronized (webSessions) {
            webSessions.put(session, user.username);
        }
        PortalResponse response = user.portalUser == null
                ? redirect("default.asp?msg=" + encode("No portal account is linked to " + user.username + ".") + "&samlLoggedIn=1")
                : redirect("Authentication/SAML/ShowMobileLoginPage?username=" + encode(user.portalUser)
                        + "&token=" + encode(request.store().issueSignInToken(user.portalUser)));
        return response.header("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
    }

    /**
     * Ends the web session named by the cookie and expires it; without a live session there is
     * nothing to sign out of.
     */
    private PortalResponse logout(PortalRequest request) {
        String cookies = request.header("Cookie");
        String ended = null;
        synchronized (webSessions) {
            for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && webSessions.remove(pair[1]) != null) {
                    ended = pair[1];
                }
            }
        }
        if (ended == null) {
            return message("You are not signed in.");
        }
        return redirect("default.asp?action=logout")
                .header("Set-Cookie", SESSION_COOKIE + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
    }

    private static PortalResponse redirect(String page) {
        return PortalResponse.status(302, "").header("Location", PortalServer.BASE_URL + page);
    }

    private static PortalResponse message(String text) {
        return PortalResponse.html("<p>" + PortalXml.escape(text) + "</p>");
    }

    private static String query(PortalRequest request, String name) {
        return parse(request.query()).get(name);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8).toLowerCase(),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
