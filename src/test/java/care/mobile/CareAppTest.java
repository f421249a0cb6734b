/*
 * The jobs through the page's bridge, as CareApp and MainActivity join them, against the family
 * server stand-in started on a free port: register, login, care requests and their reminders,
 * review, observe, delete, clear, focus, settings, refresh, reconnect, logout, expiry and the host
 * ops export, notices and quit.
 */
package care.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import care.FamilyServer;
import care.Json;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CareAppTest {
    private static final String PHONE = "13800000000", PASSWORD = "secret123";
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private FamilyServer server;
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before public void open() throws Exception {
        System.setOut(new PrintStream(console, true, "UTF-8"));
        server = new FamilyServer(0);
        System.setProperty("care.server", server.address());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(activity.view).getJavascriptInterface("care");
    }

    @After public void close() {
        System.setOut(out);
        server.close();
    }

    private JSONObject act(Object... keyValues) throws Exception {
        return new JSONObject(bridge.action(Json.obj(keyValues).toString()));
    }

    private JSONObject state() throws Exception { return new JSONObject(bridge.state()); }

    private JSONObject await(Predicate<JSONObject> done) throws Exception {
        long end = System.currentTimeMillis() + 3_000;
        JSONObject state = state();
        while (!done.test(state) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            state = state();
        }
        assertTrue(state.toString(), done.test(state));
        return state;
    }

    private void register() throws Exception {
        String challenge = act("op", "family", "task", "sendRegisterCode", "account", PHONE,
                "consent", true).getString("challengeId");
        Matcher code = Pattern.compile("验证码：([0-9]{6})")
                .matcher(console.toString(StandardCharsets.UTF_8));
        assertTrue(code.find());
        assertEquals("验证码错误", act("op", "family", "task", "registerVerified",
                "account", PHONE, "challengeId", challenge, "code",
                code.group(1).equals("000000") ? "111111" : "000000", "password", PASSWORD,
                "nick", "小王", "consent", true).optString("error"));
        assertTrue(act("op", "family", "task", "registerVerified", "account", PHONE,
                "challengeId", challenge, "code", code.group(1), "password", PASSWORD,
                "nick", "小王", "consent", true).optBoolean("ok"));
    }

    private void login() throws Exception {
        register();
        assertTrue(act("op", "family", "task", "login", "account", PHONE, "password", PASSWORD,
                "consent", true).optBoolean("ok"));
    }

    /** Runs the service starts the app asked for, as the system would. */
    private ServiceController<CareService> service() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        return Robolectric.buildService(CareService.class, start).create().startCommand(0, 1);
    }

    /** Posts as the cared-for device: login as recipient, then a sync with one record. */
    private static JSONObject recipient(String base, String kind) throws Exception {
        String token = post(base, "", Json.obj("op", "login", "account", PHONE,
                "password", PASSWORD, "role", "recipient", "installation", "phone-1"))
                .getString("token");
        String id = Json.id();
        post(base, token, Json.obj("op", "sync", "device", Json.obj("name", "奶奶的手机",
                "battery", 80), "records", new org.json.JSONArray().put(Json.obj("id", id,
                "kind", kind, "source", "button", "device", "奶奶的手机", "status", "pending",
                "time", System.currentTimeMillis()))));
        return Json.obj("id", id);
    }

    private static JSONObject post(String base, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api").openConnection();
        connection.setDoOutput(true);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(Json.bytes(body.toString()));
        }
        return new JSONObject(new String(Json.read(connection.getInputStream(), 1 << 20),
                StandardCharsets.UTF_8));
    }

    private Notification reminder(String id) {
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        return shadowOf(notices).getNotification(id, 2);
    }

    @Test public void registerAndLogin() throws Exception {
        assertTrue(state().optBoolean("locked"));
        assertEquals("请先登录", act("op", "settings", "device", "平板").optString("error"));
        assertEquals("请输入 11 位中国大陆手机号", act("op", "family", "task",
                "sendRegisterCode", "account", "1380000", "consent", true).optString("error"));
        assertEquals("密码请使用 8 至 100 位字符", act("op", "family", "task", "login",
                "account", PHONE, "password", "short", "consent", true).optString("error"));
        ServiceController<CareService> locked = Robolectric.buildService(CareService.class,
                new Intent().setAction("start")).create().startCommand(0, 1);
        assertEquals(1, shadowOf(locked.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(locked.get()).isStoppedBySelf());
        login();
        assertFalse(state().optBoolean("locked"));
        ServiceController<CareService> service = service();
        assertEquals("正在接收照护请求", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void careRequestsAndReviews() throws Exception {
        login();
        ServiceController<CareService> service = service();
        String id = recipient(server.address(), "drink").getString("id");
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        shadowOf(network).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        JSONObject state = await(s -> s.optJSONArray("events").length() == 1
                && s.optJSONObject("peer").optJSONObject("remote").has("name")
                && reminder(id) != null);
        assertEquals("奶奶的手机", state.getJSONObject("peer").getJSONObject("remote")
                .getString("name"));
        Notification notice = reminder(id);
        assertEquals(CareApp.ALERTS, notice.getChannelId());
        assertEquals("想喝水", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        long shown = state.getJSONArray("events").getJSONObject(0).getLong("updated");
        assertTrue(act("op", "review", "id", id, "status", "done", "handler", "小王",
                "note", "已喂水", "kind", "drink", "expected", shown).optBoolean("ok"));
        assertFalse(act("op", "review", "id", id, "status", "done", "handler", "小李",
                "note", "", "kind", "drink", "expected", shown).optBoolean("ok"));
        assertTrue(act("op", "observe", "kind", "drank", "handler", "小王", "note", "半杯").optBoolean("ok"));
        assertEquals("请在家庭页管理共享记录", act("op", "clear").optString("error"));
        assertEquals("请检查关注类别和高级会员状态", act("op", "focus", "kind", "drink")
                .optString("error"));
        assertEquals("请输入设备名称", act("op", "settings", "device", " ").optString("error"));
        assertTrue(act("op", "settings", "device", "客厅平板", "handler", "小王", "sound", false)
                .optBoolean("ok"));
        await(s -> s.optJSONArray("events").length() == 2);
        assertTrue(act("op", "delete", "id", id).optBoolean("ok"));

        String quiet = recipient(server.address(), "sos").getString("id");
        assertTrue(act("op", "family", "task", "refresh").optBoolean("ok"));
        await(s -> s.optJSONArray("events").length() == 2
                && s.optJSONArray("events").toString().contains(quiet)
                && reminder(quiet) != null);
        assertEquals(CareApp.QUIET, reminder(quiet).getChannelId());
        service.destroy();
    }

    @Test public void logoutAndExpiry() throws Exception {
        login();
        String id = recipient(server.address(), "help").getString("id");
        act("op", "family", "task", "refresh");
        await(s -> s.optJSONArray("events").length() == 1 && reminder(id) != null);
        assertTrue(act("op", "family", "task", "logout").optBoolean("ok"));
        assertTrue(state().optBoolean("locked"));
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(CareService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());

        assertTrue(act("op", "family", "task", "login", "account", PHONE, "password", PASSWORD,
                "consent", true).optBoolean("ok"));
        int port = Integer.parseInt(server.address().replaceAll(".*:", ""));
        server.close();
        server = new FamilyServer(port);
        act("op", "family", "task", "refresh");
        JSONObject state = await(s -> s.optBoolean("locked"));
        assertEquals("登录已失效，请重新登录", state.optString("notice"));
    }

    @Test public void hostOps() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(activity.view).getLastLoadedUrl());
        assertTrue(new String(Json.read(activity.getAssets().open("index.html"), 1 << 20),
                StandardCharsets.UTF_8).contains("care.action"));
        assertEquals("请先登录", act("op", "export").optString("error"));
        login();
        recipient(server.address(), "toilet");
        act("op", "family", "task", "refresh");
        await(s -> s.optJSONArray("events").length() == 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) { }
        assertTrue(act("op", "export").optBoolean("ok"));
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT).contains("toilet pending 奶奶的手机"));
        assertTrue(act("op", "notices").optBoolean("ok"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                app.getNextStartedActivity().getAction());
        assertTrue(act("op", "quit").optBoolean("ok"));
        assertEquals(CareService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
