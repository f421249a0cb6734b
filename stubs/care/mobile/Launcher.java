/*
 * The start command's Android host, a stand-in for a phone: runs the real CareApp and MainActivity
 * under Robolectric. It starts the family server stand-in on PORT + 1 unless care.server is given,
 * serves the page at http://127.0.0.1:PORT/ (care.port, default 8080) with a shim whose bridge calls
 * reach the activity's "care" object on the main looper, runs the services the app starts and
 * stops, and prints each notification posted and each activity started. Runs until stopped.
 */
package care.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import care.FamilyServer;
import care.Json;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * A JUnit test that never returns: its own thread owns the main looper and, after each wait of up
 * to 300 ms, runs any bridge call the page server's pool threads queued, idles the looper, then
 * acts as the system in host().
 */
@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    private static final String SHIM = "<script>function careCall(path, body) {"
            + " var x = new XMLHttpRequest(); x.open('POST', path, false); x.send(body);"
            + " return x.responseText; }"
            + " window.care = { state: function () { return careCall('/state', ''); },"
            + " action: function (json) { return careCall('/action', json); } };</script>";

    private final BlockingQueue<FutureTask<String>> tasks = new LinkedBlockingQueue<>();
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private ActivityController<MainActivity> screen;
    private ServiceController<CareService> service;

    @Test public void run() throws Exception {
        int port = Integer.getInteger("care.port", 8080);
        if (System.getProperty("care.server") == null) {
            System.setProperty("care.server", new FamilyServer(port + 1).address());
        }
        System.out.println("家庭服务器：" + System.getProperty("care.server"));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        page.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "application/json; charset=utf-8";
            try (InputStream input = exchange.getRequestBody()) {
                String sent = new String(Json.read(input, 1 << 20), StandardCharsets.UTF_8);
                if (path.equals("/state")) {
                    body = Json.bytes(main(() -> bridge().state()));
                } else if (path.equals("/action")) {
                    body = Json.bytes(main(() -> bridge().action(sent)));
                } else {
                    type = "text/html; charset=utf-8";
                    body = Json.bytes(main(() -> new String(Json.read(screen.get().getAssets()
                            .open("index.html"), 1 << 20), StandardCharsets.UTF_8)
                            .replaceFirst("<head>", "<head>" + SHIM)));
                }
            } catch (Exception error) {
                body = Json.bytes(Json.obj("ok", false, "error", Json.message(error)).toString());
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        page.setExecutor(Executors.newCachedThreadPool());
        page.start();
        System.out.println("照护端页面：http://127.0.0.1:" + port + "/");
        while (true) {
            FutureTask<String> task = tasks.poll(300, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
            shadowOf(Looper.getMainLooper()).idle();
            host();
        }
    }

    /** Runs a bridge call on the main looper, where the test thread loops. */
    private String main(Callable<String> call) throws Exception {
        // Unlike an Android WebView, which calls JavaScript interface methods on its own
        // background thread, every bridge call here runs on the thread that loops the main looper.
        FutureTask<String> task = new FutureTask<>(call);
        tasks.put(task);
        return task.get();
    }

    private MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(screen.get().view).getJavascriptInterface("care");
    }

    /** Does what the system would: services, notices, started activities, a closed screen. */
    private void host() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent start; (start = app.getNextStartedService()) != null;) {
            if (service == null) service = Robolectric.buildService(CareService.class).create();
            // Every start gets start ID 1 and flags 0, whereas Android gives each start of a
            // service a new, increasing ID.
            service.withIntent(start).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) stopService();
        }
        for (Intent stop; (stop = app.getNextStoppedService()) != null;) if (service != null) stopService();
        NotificationManager notices = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        for (Notification notice : shadowOf(notices).getAllNotifications()) {
            if (shown.add(notice)) {
                System.out.println("[通知] " + notice.getChannelId() + " · "
                        + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                        + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent started; (started = app.getNextStartedActivity()) != null;) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("[打开] " + started.getAction() + (inner == null ? ""
                    : "\n" + inner.getStringExtra(Intent.EXTRA_TEXT)));
        }
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            System.out.println("照护端已退出；刷新页面即重新打开");
            screen = Robolectric.buildActivity(MainActivity.class).setup();
        }
    }

    private void stopService() {
        service.destroy();
        service = null;
        System.out.println("[服务] CareService 已停止");
    }
}
