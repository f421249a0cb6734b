/*
 * Stand-in for the family server, which can't be had here: plain Java on com.sun.net.httpserver at
 * 127.0.0.1, all data in memory. One endpoint, POST /api, JSON in and out. Registration prints the
 * SMS code to the console in place of an SMS; every plan is "free", as billing answers unpaid. An
 * account's caregiver and recipient logins share one home: each role's sync stores its device,
 * sees the other's as peer.remote, and records a recipient posts join the home's events as pending.
 */
package care;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses each request, requires a bearer token unless the op is sendRegisterCode, registerVerified
 * or login, and answers it through one synchronized dispatch over in-memory maps, so every op sees
 * one consistent state; a missing or unknown token gives status 401, and any other failure comes
 * back as status 200 with ok false and the error message.
 */
public final class FamilyServer implements AutoCloseable {
    private static final int COOLDOWN = 60, EXPIRES = 300;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** account -> {password, nick, home} */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** challengeId -> {account, code, sent} */
    private final Map<String, JSONObject> challenges = new HashMap<>();
    /** token -> {account, role} */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** home -> events, oldest first */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    /** home + "/" + role -> that device's last status */
    private final Map<String, JSONObject> devices = new HashMap<>();

    public FamilyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(
                    Json.read(exchange.getRequestBody(), 8 * 1024 * 1024), StandardCharsets.UTF_8));
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                JSONObject user = header == null ? null : tokens.get(header.replace("Bearer ", ""));
                String op = body.optString("op");
                if (!List.of("sendRegisterCode", "registerVerified", "login").contains(op)
                        && user == null) {
                    status = 401;
                    reply = Json.obj("ok", false, "error", "登录已失效");
                } else {
                    reply = answer(op, body, user);
                }
            }
        } catch (Exception refused) {
            reply = Json.obj("ok", false, "error", Json.message(refused));
        }
        byte[] out = Json.bytes(reply.toString());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(String op, JSONObject body, JSONObject user) throws Exception {
        String account = body.optString("account");
        long now = System.currentTimeMillis();
        switch (op) {
            case "sendRegisterCode": {
                if (accounts.containsKey(account)) throw new IOException("该手机号已注册，请直接登录");
                for (JSONObject old : challenges.values()) {
                    if (old.optString("account").equals(account)
                            && now - old.optLong("sent") < COOLDOWN * 1000L) {
                        throw new IOException("验证码已发送，请稍后再试");
                    }
                }
                String id = Json.id(), code = String.format("%06d", random.nextInt(1_000_000));
                challenges.put(id, Json.obj("account", account, "code", code, "sent", now));
                System.out.println("[短信] " + account + " 的验证码：" + code);
                return Json.obj("ok", true, "challengeId", id, "cooldown", COOLDOWN,
                        "expiresIn", EXPIRES);
            }
            case "registerVerified": {
                JSONObject challenge = challenges.get(body.optString("challengeId"));
                if (challenge == null || !challenge.optString("account").equals(account)
                        || now - challenge.optLong("sent") > EXPIRES * 1000L) {
                    throw new IOException("验证码已过期，请重新获取");
                }
                if (!challenge.optString("code").equals(body.optString("code"))) {
                    throw new IOException("验证码错误");
                }
                challenges.remove(body.optString("challengeId"));
                accounts.put(account, Json.obj("password", body.optString("password"),
                        "nick", body.optString("nick"), "home", Json.id()));
                return Json.obj("ok", true, "registered", true);
            }
            case "login": {
                JSONObject known = accounts.get(account);
                String role = body.optString("role");
                if (known == null
                        || !known.optString("password").equals(body.optString("password"))) {
                    throw new IOException("账号或密码错误");
                }
                if (!role.equals("caregiver") && !role.equals("recipient")) {
                    throw new IOException("未知的终端类型");
                }
                byte[] secret = new byte[36];
                random.nextBytes(secret);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
                tokens.put(token, Json.obj("account", account, "role", role));
                JSONObject info = Json.obj("role", role, "account", account,
                        "home", known.optString("home"), "serverTime", now);
                if (role.equals("recipient")) Json.put(info, "binding", Json.id());
                return Json.obj("ok", true, "token", token, "info", info);
            }
            default:
                break;
        }
        String home = accounts.get(user.optString("account")).optString("home");
        String role = user.optString("role");
        List<JSONObject> list = events.computeIfAbsent(home, key -> new ArrayList<>());
        switch (op) {
            case "logout":
                tokens.values().remove(user);
                return Json.obj("ok", true);
            case "sync": {
                devices.put(home + "/" + role, body.optJSONObject("device"));
                JSONArray records = body.optJSONArray("records");
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    String id = record.optString("id");
                    if (!Journal.validId(id) || find(list, id) != null) {
                        continue;
                    }
                    Json.put(record, "status", "pending");
                    Json.put(record, "updated", now);
                    Json.put(record, "group", home);
                    list.add(record);
                }
                JSONArray shown = new JSONArray();
                for (int i = list.size() - 1; i >= 0; i--) shown.put(list.get(i));
                JSONObject remote = devices.get(home + "/"
                        + (role.equals("caregiver") ? "recipient" : "caregiver"));
                return Json.obj("ok", true, "plan", "free",
                        "peer", Json.obj("remote", remote == null ? new JSONObject() : remote),
                        "events", shown);
            }
            case "review": {
                JSONObject event = known(list, body.optString("id"));
                String kind = body.optString("kind");
                if (!Core.KINDS.contains(kind) && !Core.OBSERVATIONS.contains(kind)) {
                    throw new IOException("记录类别无效");
                }
                if (event.optLong("updated") != body.optLong("expected")) {
                    throw new IOException("记录已被他人更新，请刷新后重试");
                }
                for (String key : new String[] { "status", "handler", "note", "kind" }) {
                    Json.put(event, key, body.optString(key));
                }
                Json.put(event, "updated", Math.max(now, event.optLong("updated") + 1));
                return Json.obj("ok", true);
            }
            case "observe": {
                String kind = body.optString("kind"), who = body.optString("handler").trim();
                if (!Core.OBSERVATIONS.contains(kind) || who.isEmpty()) {
                    throw new IOException("请选择观察事项并填写记录人");
                }
                JSONObject device = devices.get(home + "/" + role);
                list.add(Json.obj("id", Json.id(), "source", "observe", "kind", kind,
                        "status", "observed", "handler", who, "note", body.optString("note"),
                        "device", device == null ? "" : device.optString("name"), "time", now,
                        "updated", now, "group", home));
                return Json.obj("ok", true);
            }
            case "delete":
                list.remove(known(list, body.optString("id")));
                return Json.obj("ok", true);
            default:
                throw new IOException("未识别的操作");
        }
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject event : list) if (event.optString("id").equals(id)) return event;
        return null;
    }

    private static JSONObject known(List<JSONObject> list, String id) throws IOException {
        JSONObject event = find(list, id);
        if (event == null) throw new IOException("记录不存在或已删除");
        return event;
    }
}
