/*
 * One account's local store in the folder Core gives: settings, care records with their clips,
 * and metered usage. Each part is a JSON file rewritten whole through Json.atomic. Every method is
 * synchronized, because the UI, the family sync and the session's clock all call in.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Journal {
    private final File folder;
    private final String defaultDevice;
    private final JSONObject settings, usage;
    private final List<JSONObject> records = new ArrayList<>();
    private boolean usageChanged;
    private long usageSaved;

    public static boolean validId(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    public Journal(File folder, String defaultDeviceName) throws IOException {
        this.folder = folder;
        defaultDevice = defaultDeviceName;
        settings = load("settings.json");
        usage = load("usage.json");
        JSONArray saved = load("records.json").optJSONArray("records");
        for (int i = 0; saved != null && i < saved.length(); i++) {
            records.add(saved.optJSONObject(i));
        }
    }

    private JSONObject load(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) return new JSONObject();
        try {
            return new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException broken) {
            throw new IOException("照护记录已损坏：" + name, broken);
        }
    }

    private void save(String name, JSONObject value) throws IOException {
        Json.atomic(new File(folder, name), Json.bytes(value.toString()));
    }

    private void saveRecords() throws IOException {
        save("records.json", Json.obj("records", new JSONArray(records)));
    }

    /** A copy, so callers never share an object that a later change rewrites. */
    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject find(String id) throws IOException {
        for (JSONObject record : records) if (record.optString("id").equals(id)) return record;
        throw new IOException("记录不存在或已删除");
    }

    public File audio(String id) { return new File(folder, "audio/" + id + ".wav"); }

    public synchronized JSONObject settings() {
        JSONObject out = copy(settings);
        if (out.optString("device").isEmpty()) Json.put(out, "device", defaultDevice);
        return out;
    }

    public synchronized void configure(JSONObject changes) throws IOException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
            String key = keys.next();
            Json.put(settings, key, changes.opt(key));
        }
        save("settings.json", settings);
    }

    /** Records of the group or of none, newest first. */
    public synchronized JSONArray list(Role role, String group) {
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject record : records) {
            String own = record.optString("group");
            if (own.isEmpty() || own.equals(group)) shown.add(copy(record));
        }
        shown.sort(Comparator.comparingLong((JSONObject record) -> record.optLong("time"))
                .reversed());
        return new JSONArray(shown);
    }

    private JSONObject add(String source, String kind, String status, long time, String group,
            boolean clip) throws IOException {
        JSONObject record = Json.obj("id", Json.id(), "source", source, "kind", kind,
                "status", status, "device", settings().optString("device"), "time", time,
                "updated", System.currentTimeMillis(), "group", group, "clip", clip);
        records.add(record);
        return record;
    }

    /** A pending record; its clip is kept only when samples are given and audioHours is set. */
    public synchronized JSONObject create(String source, String kind, JSONObject result,
            short[] samples, long time, String group) throws IOException {
        boolean clip = samples != null && settings.optInt("audioHours", 0) > 0;
        JSONObject record = add(source, kind, "pending", time, group, clip);
        Json.put(record, "result", result);
        if (clip) Json.atomic(audio(record.optString("id")), Audio.wav(samples));
        saveRecords();
        return copy(record);
    }

    /** expected must be the updated time the record was shown with, else it is refused. */
    public synchronized void update(String id, String status, String source, String handler,
            String note, String kind, long expected) throws IOException {
        JSONObject record = find(id);
        long updated = record.optLong("updated");
        if (updated != expected) throw new IOException("记录已被更新，请刷新后重试");
        Json.put(record, "status", status);
        if (!source.isEmpty()) Json.put(record, "source", source);
        Json.put(record, "handler", handler);
        Json.put(record, "note", note);
        Json.put(record, "kind", kind);
        Json.put(record, "updated", Math.max(System.currentTimeMillis(), updated + 1));
        saveRecords();
    }

    public synchronized JSONObject observe(String kind, String who, String note, long time,
            String group) throws IOException {
        JSONObject record = add("observe", kind, "observed", time, group, false);
        Json.put(record, "handler", who);
        Json.put(record, "note", note);
        saveRecords();
        return copy(record);
    }

    public synchronized void delete(String id) throws IOException {
        JSONObject record = find(id);
        audio(id).delete();
        records.remove(record);
        saveRecords();
    }

    public synchronized void forgetClip(String id) throws IOException {
        JSONObject record = find(id);
        audio(id).delete();
        Json.put(record, "clip", false);
        saveRecords();
    }

    public synchronized void clear() throws IOException {
        for (JSONObject record : records) audio(record.optString("id")).delete();
        records.clear();
        saveRecords();
    }

    /** Drops the clips recorded longer ago than audioHours. */
    public synchronized void prune() throws IOException {
        long cutoff = System.currentTimeMillis() - settings.optInt("audioHours", 0) * 3_600_000L;
        boolean changed = false;
        for (JSONObject record : records) {
            if (record.optBoolean("clip") && record.optLong("time") < cutoff) {
                audio(record.optString("id")).delete();
                Json.put(record, "clip", false);
                changed = true;
            }
        }
        if (changed) saveRecords();
    }

    /** Adds metered seconds to the day of time, in total and under the motion label. */
    public synchronized void meter(int seconds, String motion, long time, String group) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(time));
        JSONObject days = usage.optJSONObject(group), today;
        if (days == null) Json.put(usage, group, days = new JSONObject());
        if ((today = days.optJSONObject(day)) == null) {
            Json.put(days, day, today = new JSONObject());
        }
        Json.put(today, "seconds", today.optInt("seconds") + seconds);
        if (!motion.isEmpty()) Json.put(today, motion, today.optInt(motion) + seconds);
        usageChanged = true;
    }

    /** Writes metered usage when forced, else at most once a minute. */
    public synchronized void saveUsage(boolean force) throws IOException {
        long now = System.currentTimeMillis();
        if (!usageChanged || (!force && now - usageSaved < 60_000)) return;
        save("usage.json", usage);
        usageChanged = false;
        usageSaved = now;
    }

    public synchronized JSONObject usage() { return copy(usage); }

    /** The group's usage as plain seconds per day. */
    public synchronized JSONObject sharedUsage(String group) {
        JSONObject days = usage.optJSONObject(group), out = new JSONObject();
        if (days == null) return out;
        for (Iterator<String> keys = days.keys(); keys.hasNext();) {
            String day = keys.next();
            Json.put(out, day, days.optJSONObject(day).optInt("seconds"));
        }
        return out;
    }
}
