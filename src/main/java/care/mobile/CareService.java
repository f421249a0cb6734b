/*
 * Foreground service whose start commands drive Core's capture. On the capturing role, "start" and
 * "speak" begin capture and "pause" stops it. Any other action, including a restart with no
 * intent, just refreshes. update keeps the service in the foreground with a notice and a type that
 * match capture and link state, and stops it when neither holds. A default-network callback asks
 * Core to reconnect whenever a network becomes available.
 */
package care.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;

import care.Edition;
import care.Json;

/** Foreground service that keeps capture and the family link running. */
public final class CareService extends Service {
    /**
     * True while this service believes capture is running; only its own commands and Core's
     * capture mode change it.
     */
    private boolean listening;
    private CareApp app;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reconnects are requested only while
     * the service exists.
     */
    private final ConnectivityManager.NetworkCallback network =
            new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    app.core.reconnect();
                }
            };

    @Override public void onCreate() {
        super.onCreate();
        app = (CareApp) getApplication();
        try {
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
        } catch (Exception ignored) {
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without authentication the service takes down its notice and stops before handling any
        // action. A foreground start still owes the system a notice, so one is posted first; a
        // plain start that may not go foreground just stops.
        if (!app.core.authenticated()) {
            listening = false;
            try {
                Notification notice = new Notification.Builder(this, CareApp.SERVICE)
                        .setSmallIcon(android.R.drawable.ic_btn_speak_now).build();
                if (Build.VERSION.SDK_INT >= 30) {
                    startForeground(1, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(1, notice);
                }
            } catch (Exception ignored) {
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The system restarts a sticky service with a null intent, which is treated as a refresh.
        String action = intent == null ? "refresh" : intent.getAction();
        // On the non-capturing role, "start" and "speak" fall through to the refresh branch.
        if (("start".equals(action) || "speak".equals(action))
                && Edition.ROLE.captures()) {
            listening = true;
            try {
                // update runs first, so the foreground notice with the microphone type is posted
                // before Core starts capturing.
                update();
                app.core.start("speak".equals(action));
            } catch (Exception failure) {
                listening = false;
                app.core.failure("无法启动前台采音。" + Json.message(failure));
                update();
            }
        } else if ("pause".equals(action)) {
            listening = false;
            app.core.pause();
            update();
        } else {
            // A refresh drops the capture state once Core reports its mode as "off".
            if (app.core.captureMode().equals("off")) listening = false;
            update();
        }
        // Sticky only while linked, so the system brings the service back just when there is a
        // link to keep.
        return app.core.linked() ? START_STICKY : START_NOT_STICKY;
    }

    private void update() {
        boolean linked = app.core.linked();
        // Nothing to keep alive: neither capturing nor linked.
        if (!listening && !linked) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        Notification.Builder notice = new Notification.Builder(this, CareApp.SERVICE)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("稚护灵环 · " + Edition.ROLE.label)
                .setContentText(listening ? "正在采音，可随时暂停"
                        : Edition.ROLE.captures() ? "正在同步请求和回执" : "正在接收照护请求")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(app.open());
        if (listening) {
            // The pause button sends the "pause" action back to this service; request code 1 keeps
            // it apart from the activity intent.
            notice.addAction(new Notification.Action.Builder(null, "暂停采音",
                    PendingIntent.getService(this, 1,
                            new Intent(this, CareService.class).setAction("pause"),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the foreground type is declared: both flags when capturing while linked,
            // and only the connected-device type when linked alone.
            startForeground(1, notice.build(),
                    (listening ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0)
                            | (linked ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0));
        } else {
            startForeground(1, notice.build());
        }
    }

    @Override public void onDestroy() {
        try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
        } catch (Exception ignored) {
        }
        // Capture is paused if it was running, so destroying the service does not leave Core
        // recording.
        if (listening) app.core.pause();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    static void command(Context context, String action) {
        // Used for capture commands, which must lead to a foreground notice.
        context.startForegroundService(new Intent(context, CareService.class).setAction(action));
    }

    static void refresh(Context context) {
        Intent intent = new Intent(context, CareService.class).setAction("refresh");
        try {
            // A plain start can throw, for example while the app is in the background; the refresh
            // is then skipped.
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }
}
