// Stand-in for the patient-portal server (XML over HTTP; the real one cannot be reached here): it listens on
// 127.0.0.1:8766 and serves the routes each PortalFeature registers, from an in-memory store seeded from data files.
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the organization's patient-portal server (XML over HTTP on 127.0.0.1:8766), used
 * by the tests and the start command in place of the real portal. Web services live under
 * /portal/[{site}/]PortalServices{_YYYY}/[{patientIndex}/]{route}[/{segment}...] (a site is an
 * account's home elsewhere, see PortalStore.Account.homeUrl); web pages under
 * /portal/... Each feature (see PortalFeatures) registers its routes here and keeps its own
 * in-memory data, seeded from a data file beside it; accounts and sessions are in PortalStore.
 */
public final class PortalServer {
    public static final int PORT = 8766;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/portal/";
    private static final Pattern SERVICE_PATH = Pattern.compile("^/portal/(?:\\w+/)?PortalServices(_\\d{4})?/(?:(\\d+)/)?(.+)$");
    /** Key under which the running server's stop action is kept for the whole JVM (all class loaders). */
    private static final String RUNNING_KEY = "stubs.portal.PortalServer.stop";

    /** Answers one request. */
    public interface Handler {
        PortalResponse handle(PortalRequest request) throws Exception;
    }

    private static final class Route {
        final boolean authenticated;
        final Handler handler;

        Route(boolean authenticated, Handler handler) {
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    private static PortalServer sInstance;

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Handler> pages = new HashMap<>();
    private final PortalStore store = new PortalStore();
    private final List<PortalFeature> features = new ArrayList<>();
    private HttpServer httpServer;

    private PortalServer() {
    }

    /**
     * Starts the server once (stopping one a different class loader started) with every feature
     * registered and its data loaded, and returns it.
     */
    public static synchronized PortalServer start() throws IOException {
        if (sInstance != null) {
            return sInstance;
        }
        Object previous = System.getProperties().get(RUNNING_KEY);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        PortalServer server = new PortalServer();
        for (PortalFeature feature : PortalFeatures.all()) {
            server.features.add(feature);
            feature.register(server);
        }
        server.reset();
        server.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.httpServer.createContext("/", server::dispatch);
        server.httpServer.setExecutor(Executors.newCachedThreadPool());
        server.httpServer.start();
        final HttpServer running = server.httpServer;
        System.getProperties().put(RUNNING_KEY, (Runnable) () -> running.stop(0));
        sInstance = server;
        return server;
    }

    /**
     * Forgets everything posted: accounts, sessions and every feature's data are loaded again.
     */
    public synchronized void reset() {
        store.clear();
        for (PortalFeature feature : features) {
            feature.reset(store);
        }
    }

    public PortalStore store() {
        return store;
    }

    /**
     * Registers a web service: key is "{route}" for the 2010 services or "_YYYY/{route}";
     * further path segments reach the handler as PortalRequest.segments(). An authenticated
     * route is answered 401 unless the Authorization header names a live session.
     */
    public synchronized void route(String key, boolean authenticated, Handler handler) {
        routes.put(key.toLowerCase(), new Route(authenticated, handler));
    }

    /**
     * Registers a web page (any method) at a path under /portal/, e.g. "signup", matched ignoring
     * case as the portal's web server does.
     */
    public synchronized void page(String path, Handler handler) {
        pages.put(("/portal/" + path).toLowerCase(), handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        PortalResponse response;
        try {
            response = answer(exchange);
        } catch (Exception e) {
            response = PortalResponse.status(500, e.toString());
        }
        byte[] body = response.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        for (Map.Entry<String, String> header : response.headers().entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private PortalResponse answer(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String body = readBody(exchange.getRequestBody());
        Handler page;
        synchronized (this) {
            page = pages.get(path.toLowerCase());
        }
        if (page != null) {
            return page.handle(new PortalRequest(exchange, "", -1, path, new ArrayList<String>(), body, null, store));
        }
        Matcher matcher = SERVICE_PATH.matcher(path);
        if (!matcher.matches()) {
            return PortalResponse.status(404, "No such page: " + path);
        }
        String version = matcher.group(1) == null ? "" : matcher.group(1);
        int index = matcher.group(2) == null ? -1 : Integer.parseInt(matcher.group(2));
        List<String> segments = new ArrayList<>(Arrays.asList(matcher.group(3).split("/")));
        List<String> params = new ArrayList<>();
        Route route = null;
        String key = null;
        while (!segments.isEmpty()) {
            key = (version.isEmpty() ? "" : version + "/") + String.join("/", segments);
            synchronized (this) {
                route = routes.get(key.toLowerCase());
            }
            if (route != null) {
                break;
            }
            params.add(0, segments.remove(segments.size() - 1));
        }
        if (route == null) {
            return PortalResponse.status(404, "No such service: " + path);
        }
        PortalStore.Session session = null;
        if (route.authenticated) {
            session = store.authorize(exchange.getRequestHeaders().getFirst("Authorization"));
            if (session == null) {
                return PortalResponse.status(401, "Authorization refused");
            }
            if (index >= session.account.accesses().size()) {
                return PortalResponse.status(403, "No patient " + index);
            }
        }
        return route.handler.handle(new PortalRequest(exchange, version, index, key, params, body, session, store));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the server on its own until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Portal stand-in listening on " + BASE_URL);
    }
}
