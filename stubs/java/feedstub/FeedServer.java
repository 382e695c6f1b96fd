// Stands in for the FEED fair server (its API and its event web site) for tests and the start command.
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small in-memory replacement of the fair's server. It loads stubs/data/feed.json (or the file or
 * folder named by the system property feedstub.data), binds 127.0.0.1 on a free port and answers
 * the API under wp-json/feed/v7/ plus the stand plan image. Nothing is written back to disk.
 */
public class FeedServer {

    static final String API = "/wp-json/feed/v7/";
    static final String PLAN = "/wp-content/uploads/map/plano.jpg";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JSONObject data;
    private final byte[] plan;
    private final Set<String> sessions = new HashSet<>(); // "app_user app_token" pairs issued by login
    private HttpServer server;
    private ExecutorService executor;

    /** An HTTP error answered as {"error": message}. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private FeedServer(JSONObject data, byte[] plan) { this.data = data; this.plan = plan; }

    public static FeedServer start() throws IOException {
        File file = new File(System.getProperty("feedstub.data", "stubs/data/feed.json"));
        if (file.isDirectory()) file = new File(file, "feed.json");
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad JSON in " + file, e);
        }
        File planFile = new File(file.getAbsoluteFile().getParentFile(), "plano.jpg");
        byte[] plan = planFile.isFile() ? Files.readAllBytes(planFile.toPath()) : null;
        FeedServer fs = new FeedServer(data, plan);
        fs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("feedstub.port", 0)), 0);
        fs.executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "feedstub"); t.setDaemon(true); return t; });
        fs.server.setExecutor(fs.executor);
        fs.server.createContext("/", fs::handle);
        fs.server.start();
        return fs;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The live array of one table (created empty if missing); lock on this server to iterate it while requests run. */
    public synchronized JSONArray table(String name) {
        try {
            if (!data.has(name)) data.put(name, new JSONArray());
            return data.getJSONArray(name);
        } catch (JSONException e) { // checked in Android's org.json
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        FeedServer fs = start();
        System.out.println("FEED stub server at " + fs.url() + " (API " + fs.url() + "wp-json/feed/v7/)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.equals(PLAN)) {
                if (plan == null) throw new Fail(404, "no plan image");
                send(ex, 200, "image/jpeg", plan);
                return;
            }
            if (!path.startsWith(API)) throw new Fail(404, "unknown path " + path);
            String route = path.substring(API.length());
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            JSONObject reply;
            synchronized (this) {
                if (route.isEmpty() && ex.getRequestMethod().equals("POST"))
                    reply = form(parse(new String(body, StandardCharsets.UTF_8)));
                else
                    reply = api(route, q);
            }
            sendJson(ex, 200, reply.toString());
        } catch (Fail f) {
            sendJson(ex, f.status, error(f.getMessage()));
        } catch (Exception e) { // JSONException (checked in Android's org.json) or a bug
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String error(String message) { return "{\"error\":" + JSONObject.quote(message) + "}"; }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Decodes "a=1&b=x%20y" (a form body or a raw query) into a map. */
    static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing parameter " + key);
        return v;
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    // ---------------------------------------------------------------- routes

    private JSONObject api(String route, Map<String, String> q) throws JSONException {
        switch (route) {
            case "login": return login(need(q, "userid"));
            case "presentations": return new JSONObject().put("presentations", updated("presentations", q.getOrDefault("last_update_time", "")));
            case "stands": return new JSONObject().put("stands", stands(q.getOrDefault("last_update_time", "")));
            case "attendance": return attendance(q);
            default:
        }
        switch (route) { // the routes below need a session from login
            case "offers": auth(q); return offers(q);
            case "offer_application": auth(q); return apply(q);
            case "scan": auth(q); return scan(q);
            case "applicants": auth(q); return applicants(q);
            case "offer_applicants": auth(q); return offerApplicants(q);
            default: throw new Fail(404, "unknown API route " + route);
        }
    }

    private void auth(Map<String, String> q) {
        if (!sessions.contains(q.get("app_user") + " " + q.get("app_token")))
            throw new Fail(401, "missing or unknown app_user/app_token");
    }

    private JSONObject login(String id) throws JSONException {
        JSONObject user;
        if (id.startsWith("w")) {
            user = copy(find("applicants", "id", id, "applicant"));
            JSONArray suggestions = new JSONArray(), applications = new JSONArray();
            for (JSONObject s : rows("offer_suggestions"))
                if (s.getString("applicant_id").equals(id)) suggestions.put(offerWithStand(offer(s)));
            for (JSONObject a : rows("offer_applications"))
                if (a.getString("applicant_id").equals(id)) applications.put(applicationFull(a));
            user.put("offer_suggestions", suggestions).put("offer_applications", applications);
        } else if (id.startsWith("s")) {
            user = standOut(find("stands", "id", id, "stand"));
            JSONArray offers = new JSONArray(), applications = new JSONArray(), applicants = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (JSONObject o : rows("offers")) if (o.getString("stand_id").equals(id)) offers.put(copy(o));
            for (JSONObject a : rows("offer_applications")) {
                if (!offer(a).getString("stand_id").equals(id)) continue;
                applications.put(copy(a));
                if (seen.add(a.getString("applicant_id")))
                    applicants.put(copy(find("applicants", "id", a.getString("applicant_id"), "applicant")));
            }
            user.put("offers", offers).put("offer_applications", applications).put("offer_applicants", applicants);
        } else {
            throw new Fail(404, "no applicant or stand with id " + id);
        }
        String token = UUID.randomUUID().toString();
        sessions.add(id + " " + token);
        return new JSONObject().put("app_user", id).put("app_token", token).put("user", user);
    }

    private JSONArray stands(String since) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : rows("stands")) if (later(s, since)) out.put(standOut(s));
        return out;
    }

    private JSONObject offers(Map<String, String> q) throws JSONException {
        String since = q.getOrDefault("last_update_time", "");
        JSONObject reply = new JSONObject();
        if (q.containsKey("applicant_id")) { // the offers suggested to and applied for by one applicant
            String w = q.get("applicant_id");
            find("applicants", "id", w, "applicant");
            JSONArray suggestions = new JSONArray(), applications = new JSONArray();
            for (JSONObject s : rows("offer_suggestions")) {
                if (!s.getString("applicant_id").equals(w)) continue;
                JSONObject offer = offer(s);
                if (later(s, since) || later(offer, since)) suggestions.put(offerWithStand(offer));
            }
            for (JSONObject a : rows("offer_applications"))
                if (a.getString("applicant_id").equals(w) && later(a, since)) applications.put(applicationFull(a));
            return reply.put("offer_suggestions", suggestions).put("offer_applications", applications);
        }
        if (q.containsKey("stand_id")) { // one stand's offers with their applications and applicants
            String s = q.get("stand_id");
            find("stands", "id", s, "stand");
            JSONArray offers = new JSONArray();
            for (JSONObject o : rows("offers")) {
                if (!o.getString("stand_id").equals(s)) continue;
                JSONArray applications = new JSONArray();
                boolean fresh = later(o, since);
                for (JSONObject a : applicationsOf(o)) {
                    fresh |= later(a, since);
                    applications.put(copy(a).put("applicant", applicant(a)));
                }
                if (fresh) offers.put(copy(o).put("applications", applications));
            }
            return reply.put("offers", offers);
        }
        return reply.put("stands", stands(since)).put("offers", updated("offers", since));
    }

    private JSONObject apply(Map<String, String> q) throws JSONException {
        JSONObject offer = find("offers", "id", need(q, "offer_id"), "offer");
        String w = need(q, "applicant_id");
        find("applicants", "id", w, "applicant");
        if (offer.getInt("deleted") == 1) return new JSONObject().put("result", "KO");
        JSONObject application = null;
        for (JSONObject a : applicationsOf(offer)) if (a.getString("applicant_id").equals(w)) application = a;
        if (application == null) table("offer_applications").put(application = new JSONObject());
        application.put("stand_id", offer.getString("stand_id")).put("offer_id", offer.getInt("id"))
                .put("applicant_id", w).put("status", 1).put("platform", q.getOrDefault("platform", ""))
                .put("__updatedat", now());
        return new JSONObject().put("result", "OK");
    }

    private JSONObject scan(Map<String, String> q) throws JSONException {
        String stand = need(q, "stand_id"), visitor = need(q, "visitor_id");
        find("stands", "id", stand, "stand");
        JSONObject v = find(visitor.startsWith("p") ? "professionals" : "applicants", "id", visitor, "visitor");
        table("scans").put(new JSONObject().put("stand_id", stand).put("visitor_id", visitor)
                .put("platform", q.getOrDefault("platform", "")).put("__createdat", now()));
        return new JSONObject().put("result", "OK").put("visitor", copy(v));
    }

    private JSONObject applicants(Map<String, String> q) throws JSONException {
        String s = need(q, "stand_id");
        find("stands", "id", s, "stand");
        Set<String> offerIds = new HashSet<>();
        for (JSONObject o : rows("offers")) if (o.getString("stand_id").equals(s)) offerIds.add(String.valueOf(o.get("id")));
        return suggestionsOrApplications(q, offerIds);
    }

    private JSONObject offerApplicants(Map<String, String> q) throws JSONException {
        JSONObject offer = find("offers", "id", need(q, "offer_id"), "offer");
        return suggestionsOrApplications(q, Set.of(String.valueOf(offer.get("id"))));
    }

    /** The applicants suggested for the offers (with their offer_id), or the applications to them, later than the given time. */
    private JSONObject suggestionsOrApplications(Map<String, String> q, Set<String> offerIds) throws JSONException {
        JSONArray out = new JSONArray();
        if (q.containsKey("last_suggestion_update_time")) {
            String since = q.get("last_suggestion_update_time");
            for (JSONObject sg : rows("offer_suggestions"))
                if (offerIds.contains(String.valueOf(sg.get("offer_id"))) && later(sg, since))
                    out.put(applicant(sg).put("offer_id", sg.getInt("offer_id")));
            return new JSONObject().put("applicant_suggestions", out);
        }
        String since = q.get("last_application_update_time"); // may be empty: everything
        if (since == null) throw new Fail(400, "missing last_application_update_time or last_suggestion_update_time");
        for (JSONObject a : rows("offer_applications"))
            if (offerIds.contains(String.valueOf(a.get("offer_id"))) && later(a, since)) out.put(copy(a).put("applicant", applicant(a)));
        return new JSONObject().put("offer_applications", out);
    }

    private JSONObject attendance(Map<String, String> q) throws JSONException {
        find("stands", "id", need(q, "staff_id"), "staff stand");
        table("attendances").put(new JSONObject().put("staff_id", q.get("staff_id"))
                .put("visitor_id", need(q, "visitor_id")).put("visitor_type", q.getOrDefault("visitor_type", ""))
                .put("day", q.getOrDefault("day", "")).put("__createdat", now()));
        return new JSONObject().put("result", "OK");
    }

    /** POST wp-json/feed/v7/ with a form body: only action=send_cv is served. */
    private JSONObject form(Map<String, String> f) throws JSONException {
        if (!"send_cv".equals(f.get("action"))) throw new Fail(400, "unsupported action " + f.get("action"));
        JSONObject row = new JSONObject();
        for (Map.Entry<String, String> e : f.entrySet()) row.put(e.getKey(), e.getValue());
        table("cv_sends").put(row.put("__createdat", now()));
        return new JSONObject().put("result", "OK");
    }

    // ---------------------------------------------------------------- data helpers

    /** The rows of a table as JSONObjects (a snapshot list, so callers may append to the table meanwhile). */
    private List<JSONObject> rows(String name) throws JSONException {
        JSONArray a = table(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    /** The row whose key equals id (compared as text, so int ids match too), else 404. */
    private JSONObject find(String table, String key, String id, String what) throws JSONException {
        for (JSONObject row : rows(table)) if (String.valueOf(row.opt(key)).equals(id)) return row;
        throw new Fail(404, "unknown " + what + " " + id);
    }

    private static boolean sameId(Object a, Object b) { return String.valueOf(a).equals(String.valueOf(b)); }

    /** Whether the row's __updatedat (or __createdat) is later than since ("yyyy-MM-dd HH:mm:ss" sorts like time). */
    private static boolean later(JSONObject row, String since) throws JSONException {
        String t = row.has("__updatedat") ? row.getString("__updatedat") : row.optString("__createdat", "");
        return t.compareTo(since == null ? "" : since) > 0;
    }

    private static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

    /** A copy of the stand with num_offers computed from its non-deleted offers. */
    private JSONObject standOut(JSONObject stand) throws JSONException {
        int n = 0;
        for (JSONObject o : rows("offers"))
            if (o.getString("stand_id").equals(stand.getString("id")) && o.optInt("deleted") != 1) n++;
        return copy(stand).put("num_offers", n);
    }

    private JSONObject offer(JSONObject row) throws JSONException { return find("offers", "id", String.valueOf(row.get("offer_id")), "offer"); }

    private JSONObject applicant(JSONObject row) throws JSONException { return copy(find("applicants", "id", row.getString("applicant_id"), "applicant")); }

    private JSONObject offerWithStand(JSONObject offer) throws JSONException {
        return copy(offer).put("stand", standOut(find("stands", "id", offer.getString("stand_id"), "stand")));
    }

    /** An application copy with its nested offer and stand. */
    private JSONObject applicationFull(JSONObject a) throws JSONException {
        JSONObject offer = offer(a);
        return copy(a).put("offer", copy(offer)).put("stand", standOut(find("stands", "id", offer.getString("stand_id"), "stand")));
    }

    private List<JSONObject> applicationsOf(JSONObject offer) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : rows("offer_applications")) if (sameId(a.get("offer_id"), offer.get("id"))) list.add(a);
        return list;
    }

    /** Copies of the rows of a table later than since. */
    private JSONArray updated(String table, String since) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows(table)) if (later(row, since)) out.put(copy(row));
        return out;
    }
}
