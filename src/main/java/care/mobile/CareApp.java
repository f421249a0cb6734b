/*
 * Android application object that builds Core at startup and serves the host callbacks Core calls.
 * Those callbacks cover models, microphone input, accelerometer motion, keystore encryption,
 * device status and reminder notifications. On the capturing role, microphone does three things:
 * it starts an AudioRecord with a reader thread feeding the sink, registers the accelerometer, and
 * holds a wake lock. stopMic undoes all three, and the reader thread ends once the mic field no
 * longer points at its recorder. onSensorChanged folds accelerometer samples into a motion label,
 * which motion and device report. The methods that touch the recorder or the sensor state are
 * synchronized on the application.
 */
package care.mobile;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import care.Analyzer;
import care.Audio;
import care.Core;
import care.Edition;
import care.Json;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class CareApp extends Application implements Core.Host,
        SensorEventListener {
    /**
     * Notification channel ids: SERVICE is for the ongoing service notice, ALERTS for sounded
     * reminders and QUIET for silent ones.
     */
    static final String SERVICE = "care_service";
    static final String ALERTS = "care_alerts";
    static final String QUIET = "care_quiet";

    Core core;
    NotificationManager notices;
    private SensorManager sensors;
    private Sensor accel;
    /**
     * Volatile so that motion() can read it without taking the lock that onSensorChanged holds.
     */
    private volatile String motion = "";
    /**
     * Volatile because the reader thread checks it on every loop without the lock; it is set only
     * once the recorder is actually recording.
     */
    private volatile AudioRecord mic;
    private PowerManager.WakeLock wake;
    /**
     * Starts at -60,000 so the first device() call always reads the battery: even at elapsed time
     * 0, 0 - (-60,000) = 60,000 is at least 30,000.
     */
    private long batteryRead = -60_000L;
    /**
     * -1 means the level is unknown.
     */
    private int battery = -1;
    private boolean charging;
    /**
     * Running low-pass estimate of gravity on the three axes, in the accelerometer's units.
     */
    private final double[] gravity = new double[3];
    private boolean gravityReady;
    /**
     * Timestamp, in nanoseconds, at which the current motion window began; count and energy add up
     * the samples inside it.
     */
    private long window;
    private int count;
    private double energy;

    @Override public void onCreate() {
        super.onCreate();
        notices = getSystemService(NotificationManager.class);
        sensors = getSystemService(SensorManager.class);
        // Null on the non-capturing role, so microphone never registers a listener and device
        // reports sensor as false.
        accel = Edition.ROLE.captures()
                ? sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        NotificationChannel service = new NotificationChannel(SERVICE,
                "照护运行状态", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel alerts = new NotificationChannel(ALERTS,
                "照护提醒", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel quiet = new NotificationChannel(QUIET,
                "静音照护提醒", NotificationManager.IMPORTANCE_LOW);
        // Clearing the sound is what makes QUIET a silent channel.
        quiet.setSound(null, null);
        notices.createNotificationChannels(Arrays.asList(service, alerts, quiet));
        try {
            // A failure to read the stored records becomes an unchecked exception, so the app does
            // not start without a Core.
            core = new Core(new File(getFilesDir(), "care"),
                    "安卓" + Edition.ROLE.label, this);
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("无法读取照护记录", failure);
        }
    }

    @Override public Analyzer models() throws Exception {
        // Only the capturing role unpacks and opens the models.
        if (!Edition.ROLE.captures()) throw new java.io.IOException("声音采集位于被照护端");
        File directory = new File(getFilesDir(), "engine-paraformer-v2"),
                marker = new File(directory, "ready");
        directory.mkdirs();
        // Engine files listed in the manifest are unpacked once; the marker records completion.
        if (!marker.isFile()) {
            try (BufferedReader manifest = new BufferedReader(new java.io.InputStreamReader(
                    getAssets().open("engine-files.txt"), StandardCharsets.UTF_8))) {
                // Each manifest line is an asset path, copied to the same relative path under the
                // engine directory.
                for (String name; (name = manifest.readLine()) != null;) {
                    File target = new File(directory, name);
                    File parent = target.getParentFile();
                    if (!parent.isDirectory()) parent.mkdirs();
                    try (InputStream input = getAssets().open(name);
                            OutputStream output = new BufferedOutputStream(
                                    new FileOutputStream(target))) {
                        byte[] buffer = new byte[65_536];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
            // The marker is written only after every file has been copied, so an unpack
            // interrupted midway runs again in full next time.
            Json.atomic(marker, Json.bytes("1"));
        }
        // The cry models are rewritten whenever the bundled copy differs.
        for (String name : new String[] {
                "cry-head-v13.bin", "cry-refiner-v14.bin" }) {
            File target = new File(directory, name);
            try (InputStream input = getAssets().open(name)) {
                // Read with a cap of 4 × 1024 × 1024 = 4,194,304 bytes.
                byte[] bytes = Json.read(input, 4 * 1024 * 1024);
                // The length is compared first, so a copy with a different size is replaced
                // without reading it from disk.
                if (!target.isFile() || target.length() != bytes.length
                        || !Arrays.equals(bytes, Files.readAllBytes(target.toPath()))) {
                    Json.atomic(target, bytes);
                }
            }
        }
        return Edition.openModels(new File(directory, "model").getAbsolutePath(),
                new File(directory, "yamnet.onnx"),
                getAssets().open("yamnet_class_map.csv"));
    }

    @Override public InputStream demo() throws java.io.IOException {
        return getAssets().open("demo.wav");
    }

    @Override public synchronized void microphone(Audio.Sink sink, Consumer<String> alarm)
            throws Exception {
        if (!Edition.ROLE.captures()) throw new java.io.IOException("此端没有采音功能");
        if (getSystemService(AudioManager.class).isMicrophoneMute()) {
            throw new java.io.IOException("系统麦克风已静音，请在系统设置中开启");
        }
        // 16 kHz mono 16-bit PCM is the only format requested; a minimum of zero or less means the
        // device cannot supply it.
        int minimum = AudioRecord.getMinBufferSize(Audio.RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new java.io.IOException("此设备未提供 16 kHz 单声道采音");
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, Audio.RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(38_400, minimum << 1));
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new java.io.IOException("无法初始化系统麦克风");
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new java.io.IOException("麦克风没有启动");
            }
        } catch (Exception failure) {
            record.release();
            throw failure;
        }
        // Set only after recording has started; the reader thread and stopMic both key off this
        // field.
        mic = record;
        // The motion state is reset so a new session does not reuse the gravity estimate from an
        // earlier one.
        gravityReady = false;
        motion = "";
        count = 0;
        energy = 0;
        window = 0;
        if (accel != null) {
            // The last argument is the maximum report latency in microseconds, letting the system
            // batch readings for up to 4 s.
            sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL, 4_000_000);
        }
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "ZhihuCare:audio");
        // Not reference-counted, so one release in stopMic frees it however many times it was
        // acquired.
        wake.setReferenceCounted(false);
        wake.acquire();
        // Reads until stopMic replaces the current recorder.
        new Thread(() -> {
            try {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_AUDIO);
                // Holds 6,400 samples, which is 0.4 s at 16 kHz; sink.preferredSamples() must stay
                // at or below this to fit.
                short[] chunk = new short[6_400];
                while (mic == record) {
                    int read = record.read(chunk, 0, sink.preferredSamples(),
                            AudioRecord.READ_BLOCKING);
                    // A negative read is an AudioRecord error code, not a sample count.
                    if (read < 0) throw new java.io.IOException("麦克风已断开");
                    if (read > 0) sink.accept(chunk, read);
                }
            } catch (Exception failure) {
                // An alarm is raised only while this recorder is still current, so the read
                // failure caused by stopMic releasing it stays silent.
                if (mic == record) alarm.accept("采音中断。" + Json.message(failure));
            }
        }, "care-record").start();
    }

    @Override public synchronized void stopMic() {
        AudioRecord record = mic;
        // Cleared before the recorder is stopped, so the reader loop exits and the failure it then
        // hits is not reported.
        mic = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            record.release();
        }
        sensors.unregisterListener(this);
        motion = "";
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override public synchronized void onSensorChanged(SensorEvent event) {
        // Sensor events still queued after stopMic are dropped.
        if (mic == null) return;
        // The first sample seeds the gravity estimate and opens the window; it adds no energy.
        if (!gravityReady) {
            for (int i = 0; i < 3; i++) {
                gravity[i] = event.values[i];
            }
            gravityReady = true;
            window = event.timestamp;
            return;
        }
        // Low-pass gravity estimate; the remainder is movement energy over two-second windows.
        double sumSquares = 0;
        for (int i = 0; i < 3; i++) {
            // Each new sample moves the estimate only 10% of the way, so the estimate follows slow
            // changes such as tilt, not shaking.
            gravity[i] = 0.9 * gravity[i] + 0.1 * event.values[i];
            double delta = event.values[i] - gravity[i];
            sumSquares += delta * delta;
        }
        count++;
        energy += sumSquares;
        if (event.timestamp - window >= 2_000_000_000L) {
            // Root mean square of the movement in the window: an energy of 4.0 over 40 samples
            // gives sqrt(0.1) ≈ 0.32, which is "still", while 1.2 would be "moving".
            double average = Math.sqrt(energy / Math.max(1, count));
            motion = average < 0.65 ? "still" : average < 3 ? "moving" : "vigorous";
            count = 0;
            energy = 0;
            window = event.timestamp;
        }
    }

    @Override public String motion() { return motion; }

    /** Encrypts or decrypts with a keystore AES-GCM key; the output starts with the IV. */
    @Override public byte[] protect(boolean encrypt, byte[] value) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded with null before it can be used.
        store.load(null);
        String alias = "family_session_16";
        // A key is made only when encrypting; decrypting before any key exists finds none, and
        // cipher init fails.
        if (!store.containsAlias(alias) && encrypt) {
            KeyGenerator keys = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keys.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keys.generateKey();
        }
        Key key = store.getKey(alias, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (!encrypt) {
            // The first 12 bytes are the IV and the tag is 128 bits, matching the layout the
            // encrypt branch writes.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, value, 0, 12));
            return cipher.doFinal(value, 12, value.length - 12);
        }
        // No IV is passed in; the cipher makes its own, and getIV reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value);
        byte[] iv = cipher.getIV();
        // Layout is the IV followed by the ciphertext and tag, so a 20-byte value with a 12-byte
        // IV becomes 12 + 20 + 16 = 48 bytes.
        byte[] sealed = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, sealed, iv.length, encrypted.length);
        return sealed;
    }

    /**
     * Sends a refresh so the service notification and its foreground type follow the new capture
     * state.
     */
    @Override public void captureEnded() { CareService.refresh(this); }

    @Override public synchronized JSONObject device() {
        long now = SystemClock.elapsedRealtime();
        // Battery state is read at most every thirty seconds.
        if (now - batteryRead >= 30_000) {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent status = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Scaled to a percentage: level 45 with scale 50 gives 90, and a missing level or
            // scale gives -1.
            battery = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            charging = status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            batteryRead = now;
        }
        return Json.obj("platform", "安卓", "sensor", accel != null,
                "motion", motion, "battery", battery, "charging", charging,
                "notifications", notices.areNotificationsEnabled());
    }

    PendingIntent open() {
        // SINGLE_TOP reuses the activity when it is already on top. The request code stays 0, so
        // each call updates the same pending intent.
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void locked() {
        // Clears every notification and ends the foreground service, so nothing stays visible once
        // the app is locked.
        notices.cancelAll();
        stopService(new Intent(this, CareService.class));
    }

    @Override public void reminder(JSONObject event) {
        // Nothing is posted while Core is not authenticated or notifications are turned off.
        if (!core.authenticated() || !notices.areNotificationsEnabled()) return;
        String[] kinds = { "drink", "toilet", "help", "find", "discomfort",
                "cry", "laugh", "shout", "sos" };
        String[] labels = { "想喝水", "想上厕所", "需要帮忙", "想找照护者",
                "身体不舒服", "疑似哭声", "疑似笑声", "疑似喊声", "主动求助" };
        // The labels array matches kinds index for index; an unknown kind gives -1 and falls back
        // to the general title.
        int index = Arrays.asList(kinds).indexOf(event.optString("kind"));
        // The sound setting defaults to true, which picks the ALERTS channel; false picks the
        // silent QUIET channel.
        Notification notice = new Notification.Builder(this,
                core.settings().optBoolean("sound", true) ? ALERTS : QUIET)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(index < 0 ? "稚护灵环提醒" : labels[index])
                .setContentText(event.optString("device") + " · 点击查看照护台")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open())
                .setAutoCancel(true)
                .build();
        // The event id is the tag, so each event gets its own notification, and posting the same
        // id again replaces it.
        notices.notify(event.optString("id"), 2, notice);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

}
