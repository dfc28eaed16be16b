// Stand-in for the app's own data service (JSON over HTTP; the real one cannot be reached here).
// It listens on 127.0.0.1:8765 and answers what the shell calls: in-app alerts, feedback, pharmacies,
// refill history and refill requests (self and another person), device registration, and the plain
// web pages the shell's *_url strings name. Its in-memory store is seeded from data.json beside
// this file; posts are checked and stored, and later answers show them.
package stubs.dataservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataServiceServer {
    public static final int PORT = 8765;
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final JsonArray alerts, pharmacies, patients, orders;
    private final JsonObject pages;
    private final String regKeyName, regKeyValue;
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();

    private interface Handler {
        void handle(HttpExchange ex, String rest) throws IOException;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private DataServiceServer() throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                DataServiceServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        alerts = seed.getAsJsonArray("alerts");
        pharmacies = seed.getAsJsonArray("pharmacies");
        patients = seed.getAsJsonArray("patients");
        orders = seed.getAsJsonArray("orders");
        pages = seed.getAsJsonObject("pages");
        regKeyName = seed.getAsJsonObject("deviceRegKey").get("name").getAsString();
        regKeyValue = seed.getAsJsonObject("deviceRegKey").get("value").getAsString();
        for (JsonElement o : orders) {
            complete(o.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        route("/api/InAppAlerts/", (ex, rest) -> reply(ex, 200, JSON, get(ex, alerts)));
        route("/api/Pharmacies/", this::pharmacies);
        route("/api/Feedback/", this::feedback);
        route("/api/Devices/", this::device);
        route("/api/v7/Refills/", this::refills);
        route("/pages/", this::page);
        http.start();
    }

    /** Starts a server with a fresh store from data.json. */
    public static DataServiceServer start() throws IOException {
        return new DataServiceServer();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("data service stand-in on http://127.0.0.1:" + PORT + "/");
    }

    private void route(String prefix, Handler handler) {
        http.createContext(prefix, ex -> {
            try {
                synchronized (this) {
                    handler.handle(ex, ex.getRequestURI().getPath().substring(prefix.length()));
                }
            } catch (Refused r) {
                reply(ex, r.status, JSON, message(r.getMessage()));
            } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                reply(ex, 400, JSON, message("malformed request: " + e.getMessage()));
            } finally {
                ex.close();
            }
        });
    }

    private void pharmacies(HttpExchange ex, String rest) throws IOException {
        String query = ex.getRequestURI().getQuery();
        JsonArray answer = get(ex, pharmacies);
        if (query == null || !query.contains("complete=true")) {
            answer = new JsonArray();
            for (JsonElement p : pharmacies) {
                JsonObject brief = new JsonObject();
                brief.add("FacilityID", p.getAsJsonObject().get("FacilityID"));
                brief.add("Name", p.getAsJsonObject().get("Name"));
                answer.add(brief);
            }
        }
        reply(ex, 200, JSON, answer);
    }

    private void feedback(HttpExchange ex, String rest) throws IOException {
        JsonObject form = new JsonObject();
        for (String pair : body(ex, "POST").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        require(form, "subject", "body");
        feedback.add(form);
        reply(ex, 200, JSON, "true");
    }

    private void device(HttpExchange ex, String rest) throws IOException {
        if (!regKeyValue.equals(ex.getRequestHeaders().getFirst(regKeyName))) {
            throw new Refused(401, "missing or wrong " + regKeyName);
        }
        JsonObject device = JsonParser.parseString(body(ex, "POST")).getAsJsonObject();
        require(device, "EpicUserId", "UniqueIdentifier");
        devices.removeIf(d -> d.get("UniqueIdentifier").equals(device.get("UniqueIdentifier")));
        devices.add(device);
        reply(ex, 200, JSON, device);
    }

    private void refills(HttpExchange ex, String rest) throws IOException {
        if (rest.startsWith("History/")) {
            String id = rest.substring("History/".length());
            boolean other = id.startsWith("Other/");
            id = other ? id.substring("Other/".length()) : id;
            JsonArray history = new JsonArray();
            for (JsonElement o : get(ex, orders)) {
                JsonObject order = o.getAsJsonObject();
                if (order.get("UserID").getAsString().equals(id) && order.get("IsOtherEntry").getAsBoolean() == other) {
                    history.add(order);
                }
            }
            reply(ex, 200, JSON, history);
        } else if (rest.equals("Request/") || rest.equals("Request/Other/")) {
            String key = order(JsonParser.parseString(body(ex, "POST")).getAsJsonObject(), rest.contains("Other"));
            reply(ex, 200, JSON, "\"" + key + "\"");
        } else {
            throw new Refused(404, "no such route");
        }
    }

    /** Checks a posted order, stores it with its key, date and pharmacy, and gives back the key. */
    private String order(JsonObject posted, boolean other) {
        require(posted, "LocationID", "UserID");
        if (other) {
            require(posted, "FirstName", "LastName", "DOB");
        }
        if (find(pharmacies, "FacilityID", posted.get("LocationID").getAsString()) == null) {
            throw new Refused(400, "unknown pharmacy " + posted.get("LocationID"));
        }
        JsonArray refills = posted.has("Refills") ? posted.getAsJsonArray("Refills") : new JsonArray();
        if (refills.isEmpty()) {
            throw new Refused(400, "no refills");
        }
        String now = "/Date(" + System.currentTimeMillis() + "-0000)/";
        JsonObject order = posted.deepCopy();
        String key = UUID.randomUUID().toString();
        order.addProperty("RxKey", key);
        order.addProperty("DateCreated", now);
        order.addProperty("IsOtherEntry", other);
        order.remove("DateCompleted");
        order.remove("Pharmacy");
        for (JsonElement r : order.getAsJsonArray("Refills")) {
            require(r.getAsJsonObject(), "Number");
            r.getAsJsonObject().addProperty("DateCreated", now);
        }
        complete(order);
        orders.add(order);
        return key;
    }

    /** Adds the pharmacy record, and for the patient's own orders the patient's name. */
    private void complete(JsonObject order) {
        order.add("Pharmacy", find(pharmacies, "FacilityID", order.get("LocationID").getAsString()));
        JsonObject patient = find(patients, "AccountId", order.get("UserID").getAsString());
        if (!order.get("IsOtherEntry").getAsBoolean() && patient != null) {
            for (String f : new String[] {"FirstName", "LastName", "DOB"}) {
                order.add(f, patient.get(f));
            }
        }
    }

    private void page(HttpExchange ex, String rest) throws IOException {
        get(ex, null);
        JsonObject page = pages.getAsJsonObject(rest);
        if (page == null) {
            reply(ex, 404, "text/html; charset=utf-8", "<html><body><h1>Not found</h1></body></html>");
            return;
        }
        String title = page.get("title").getAsString();
        reply(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + page.get("body").getAsString() + "</p></body></html>");
    }

    private static JsonArray get(HttpExchange ex, JsonArray answer) {
        if (!ex.getRequestMethod().equals("GET")) {
            throw new Refused(405, "use GET");
        }
        return answer;
    }

    private static String body(HttpExchange ex, String method) throws IOException {
        if (!ex.getRequestMethod().equals(method)) {
            throw new Refused(405, "use " + method);
        }
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void require(JsonObject o, String... fields) {
        for (String f : fields) {
            JsonElement v = o.get(f);
            if (v == null || !v.isJsonPrimitive() || v.getAsString().trim().isEmpty()) {
                throw new Refused(400, f + " is required");
            }
        }
    }

    private static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("Message", text);
        return m;
    }

    private static void reply(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = (body instanceof JsonElement ? new Gson().toJson((JsonElement) body) : body.toString())
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
