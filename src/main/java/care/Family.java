/*
 * The link to the family server for one logged-in session. It keeps the login reply's token and
 * info, and one background thread syncs every few seconds (wake hurries it): the device's status
 * goes up, and plan, peer and the home's events come back, changed under this object's lock, which
 * CareSession also holds while it reads them. Each pending event not seen before goes to
 * notifyCare; a 401 runs reauth, which ends in close on the sync thread itself. send is the one
 * way to the server; HTTPS goes only through PrivateEndpoint.secure.
 */
package care;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class Family implements AutoCloseable {
    /** The server answered 401: the token is no longer known. */
    static final class Expired extends IOException {
        Expired() { super("登录已失效，请重新登录"); }
    }

    private static final long PERIOD = 5_000;
    private final Journal journal;
    private final String token;
    private final JSONObject info;
    private final Consumer<JSONObject> notifyCare;
    private final Function<String, JSONObject> shareDevice;
    private final Runnable reauth;
    private final Set<String> seen = new HashSet<>();
    private boolean logged = true, active, woken;
    private String plan = "", error = "";
    private JSONObject peer = Json.obj("remote", new JSONObject());
    private JSONArray events = new JSONArray();

    Family(Journal journal, JSONObject loginReply, Consumer<JSONObject> notifyCare,
            Function<String, JSONObject> shareDevice, Runnable reauth) {
        this.journal = journal;
        this.notifyCare = notifyCare;
        this.shareDevice = shareDevice;
        this.reauth = reauth;
        token = loginReply.optString("token");
        info = loginReply.optJSONObject("info");
        Thread worker = new Thread(this::run, "care-family");
        worker.setDaemon(true);
        worker.start();
    }

    /** Waits for a wake or the period, then syncs, until close. */
    private void run() {
        while (true) {
            synchronized (this) {
                try {
                    if (!woken && logged) wait(PERIOD);
                } catch (InterruptedException stop) {
                    return;
                }
                if (!logged) return;
                woken = false;
            }
            sync();
        }
    }

    private void sync() {
        JSONObject body = Json.obj("op", "sync", "device", shareDevice.apply(group()));
        if (Edition.ROLE.captures()) Json.put(body, "records", journal.list(Edition.ROLE, group()));
        List<JSONObject> fresh = new ArrayList<>();
        try {
            JSONObject reply = send(token, body);
            if (!reply.optBoolean("ok")) {
                throw new IOException(reply.optString("error", "同步失败"));
            }
            synchronized (this) {
                if (!logged) return;
                plan = reply.optString("plan", "free");
                JSONObject remote = reply.optJSONObject("peer");
                peer = remote != null && remote.optJSONObject("remote") != null ? remote
                        : Json.obj("remote", new JSONObject());
                JSONArray shown = reply.optJSONArray("events");
                events = shown == null ? new JSONArray() : shown;
                active = true;
                error = "";
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event != null && "pending".equals(event.optString("status"))
                            && seen.add(event.optString("id"))) fresh.add(event);
                }
            }
        } catch (Expired expired) {
            reauth.run();
            return;
        } catch (Exception failure) {
            synchronized (this) {
                active = false;
                error = Json.message(failure);
            }
        }
        for (JSONObject event : fresh) notifyCare.accept(event);
    }

    synchronized void wake() {
        woken = true;
        notifyAll();
    }

    synchronized boolean logged() { return logged; }

    /** The home id from the login reply. */
    String group() { return info == null ? "" : info.optString("home"); }

    synchronized boolean active() { return logged && active; }

    synchronized JSONObject state() {
        return Json.obj("logged", logged, "account", info == null ? "" : info.optString("account"),
                "home", group(), "plan", plan, "active", active(), "error", error);
    }

    synchronized JSONObject peer() { return peer; }

    synchronized JSONArray events() { return events; }

    String bearer() { return token; }

    /** Task refresh syncs now; review, observe and delete go to the server while active. */
    JSONObject action(JSONObject request) throws Exception {
        String op = request.optString("op");
        if (op.equals("family") && request.optString("task").equals("refresh")) {
            wake();
            return Json.obj("ok", true);
        }
        if (!List.of("review", "observe", "delete").contains(op) || !active()) {
            throw new IOException("家庭连接不支持该操作");
        }
        JSONObject reply = send(token, request);
        if (!reply.optBoolean("ok")) {
            throw new IOException(reply.optString("error", "家庭服务拒绝了该操作"));
        }
        wake();
        return Json.obj("ok", true);
    }

    /** Ends the link; called from the sync thread too on expiry, so it never joins it. */
    @Override public synchronized void close() {
        logged = false;
        active = false;
        notifyAll();
    }

    /** Posts body as JSON to the server's api and returns the reply; a 401 is Expired. */
    static JSONObject send(String bearer, JSONObject body) throws Exception {
        String base = System.getProperty("care.server", PrivateEndpoint.ADDRESS);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api").openConnection();
        if (base.startsWith("https:")) PrivateEndpoint.secure(connection, base);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Json.bytes(body.toString()));
            }
            int status = connection.getResponseCode();
            if (status == 401) throw new Expired();
            InputStream in = status < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (in == null) throw new IOException("家庭服务无应答 (HTTP " + status + ")");
            return new JSONObject(
                    new String(Json.read(in, 4 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
