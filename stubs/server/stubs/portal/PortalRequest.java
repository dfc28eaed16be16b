// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

/**
 * One request to the portal stand-in: the service version ("" or "_YYYY"), the patient index
 * (-1: the user's own account), the route, the path segments after it, the body and, for
 * authenticated routes, the session.
 */
public final class PortalRequest {
    private final HttpExchange exchange;
    private final String version;
    private final int patientIndex;
    private final String route;
    private final List<String> segments;
    private final String body;
    private final PortalStore.Session session;
    private final PortalStore store;

    PortalRequest(HttpExchange exchange, String version, int patientIndex, String route, List<String> segments,
                  String body, PortalStore.Session session, PortalStore store) {
        this.exchange = exchange;
        this.version = version;
        this.patientIndex = patientIndex;
        this.route = route;
        this.segments = segments;
        this.body = body;
        this.session = session;
        this.store = store;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    public String query() {
        return exchange.getRequestURI().getRawQuery();
    }

    public String version() {
        return version;
    }

    public String route() {
        return route;
    }

    public List<String> segments() {
        return segments;
    }

    public String body() {
        return body;
    }

    /**
     * The text of the first element of that name in the XML body, or null.
     */
    public String field(String element) {
        return PortalXml.text(body, element);
    }

    public PortalStore store() {
        return store;
    }

    public PortalStore.Session session() {
        return session;
    }

    public PortalStore.Account account() {
        return session == null ? null : session.account;
    }

    public int patientIndex() {
        return patientIndex;
    }

    /**
     * The patient the call is for: the one at the index, else the account's own record (null for
     * an account that is not a patient).
     */
    public PortalStore.Patient patient() {
        List<PortalStore.Patient> accesses = session.account.accesses();
        if (patientIndex >= 0) {
            return accesses.get(patientIndex);
        }
        return session.account.isPatient ? accesses.get(0) : null;
    }
}
