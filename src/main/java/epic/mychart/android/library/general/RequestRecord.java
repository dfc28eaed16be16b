/*
 * Holds one request as immutable data: the route named by a RequestId, the verb, the body text and
 * an authentication flag, all fixed in the constructor and only read back through getters.
 */
package epic.mychart.android.library.general;

/**
 * A request to send without waiting for its answer (see CurrencyFormatter.sendRequest).
 */
public class RequestRecord {
    public enum RequestId {
        /**
         * Each constant carries its route text, returned by getRoute; a new kind of request needs
         * a new constant with its route.
         */
        DeclineTermsAndConditions("declineTermsConditions");

        private final String route;

        RequestId(String route) {
            this.route = route;
        }

        public String getRoute() {
            return route;
        }
    }

    public enum RequestMethod {
        Get,
        Put,
        Post
    }

    private final RequestId id;
    private final RequestMethod method;
    private final String body;
    private final boolean authenticated;

    public RequestRecord(RequestId id, RequestMethod method, String body, boolean authenticated) {
        this.id = id;
        this.method = method;
        this.body = body;
        this.authenticated = authenticated;
    }

    public RequestId getId() {
        return id;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
