/*
 * Runs one listening session: start() opens the microphone on the control thread, an Audio.Gate
 * turns raw samples into clips, and submit() analyzes each clip on a one-thread inference pool
 * before storing it in the Journal and notifying family. Every start and pause bumps generation,
 * and each callback carries the token it was created with, so work from an older run is dropped
 * quietly. account() and the clock thread meter usage in whole seconds. action() is the single
 * entry point for UI operations, state() builds the snapshot the UI reads, and close() stops
 * everything.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CareSession implements AutoCloseable {
	/**
	 * KINDS lists the alert kinds accepted by review and focus; OBSERVATIONS lists the manual
	 * entries accepted by observe and review.
	 */
	public static final List<String> KINDS = Arrays.asList("drink", "toilet", "help", "find", "discomfort", "cry", "laugh", "shout", "sos"), OBSERVATIONS = Arrays.asList("drank", "usedToilet", "restBegin", "restEnd", "quiet", "walk", "run", "active");
	/**
	 * links serializes family connection changes against the capture check in action(); modelLock
	 * guards the one-time model load.
	 */
	private final Object links = new Object(), modelLock = new Object();
	private final ExecutorService control = Executors.newSingleThreadExecutor();
	/**
	 * One worker and a queue of 8, so a tenth clip in flight makes execute() throw
	 * RejectedExecutionException, which submit() counts in dropped.
	 */
	private final ThreadPoolExecutor inference = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
	private final Core.Host host;
	final Journal db;
	final Family family;
	/**
	 * mode moves from "off" to "loading" to "on" and back to "off"; problem holds the last error
	 * shown by state().
	 */
	private volatile String mode = "off", problem = "", demoState = "";
	private volatile Audio.Gate gate; private ScheduledFuture<?> speechTimer; private volatile long speechUntil, generation;
	private volatile Analyzer models; private volatile int dropped;
	private volatile boolean closed; private boolean stopping, meterPending;
	/**
	 * coveredSamples holds audio not yet metered. recordGeneration and clearedAt are advanced by a
	 * clear so analyses already queued cannot re-add records.
	 */
	private long coveredSamples, clearedAt; private int recordGeneration;
	/**
	 * Prune errors are caught and stored in problem because an exception escaping a fixed-delay
	 * task would cancel every later run.
	 */
	CareSession(File folder, String device, Core.Host host, JSONObject login, Consumer<CareSession> reauth) throws IOException { this.host = host; db = new Journal(folder, device); family = new Family(db, login, this::notifyCare, this::shareDevice, () -> reauth.accept(this)); clock.scheduleWithFixedDelay(() -> { try { db.prune(); } catch (IOException ex) { problem = Json.message(ex); } }, 5, 5, TimeUnit.MINUTES); }
	public void reconnect() { family.wake(); }
	private void wake(boolean reminder) { family.wake(); }
	// Samples arrive at 16 kHz; usage is recorded in whole seconds.
	private synchronized void meter(boolean force) throws IOException { int seconds = (int) (coveredSamples / Audio.RATE); if (seconds > 0 && (force || seconds >= 5)) { db.meter(seconds, host.motion(), System.currentTimeMillis(), family.group()); coveredSamples -= seconds * (long) Audio.RATE; } db.saveUsage(force); }
	/**
	 * 80,000 samples is 5 s at 16 kHz, the smallest amount meter(false) will write. For example,
	 * 48,000 samples return early; at 80,000, one metering task is queued and meter subtracts 5 ×
	 * 16,000. meterPending keeps more tasks from piling up while one waits, and the token check
	 * stops late samples from a paused run being counted.
	 */
	private synchronized void account(long token, int samples) { if (generation != token || closed) return; coveredSamples += samples; if (coveredSamples < 80_000 || meterPending) return; meterPending = true; clock.execute(() -> { synchronized (this) { try { meter(false); } catch (IOException ex) { problem = Json.message(ex); } finally { meterPending = false; } } }); }
	/**
	 * models is volatile so submit()'s error path can see that loading failed and the field is
	 * still null.
	 */
	private Analyzer load() throws Exception { synchronized (modelLock) { if (models == null) models = host.models(); return models; } }
	/**
	 * Only caregiver builds send reminders. Errors from the host are swallowed so a failed
	 * reminder never undoes a record already created.
	 */
	private void notifyCare(JSONObject record) { if (closed || !family.logged() || Edition.ROLE != Role.CAREGIVER) return; try { host.reminder(record); } catch (Exception ignored) {} }
	/**
	 * A battery value of -1 means the device gave none.
	 */
	private JSONObject shareDevice(String group) { JSONObject device = host.device(); return Json.obj("name", db.settings().optString("device"), "platform", device.optString("platform"), "battery", device.optInt("battery", -1), "charging", device.optBoolean("charging"), "sensor", device.optBoolean("sensor"), "motion", device.optString("motion"), "mode", mode, "dropped", dropped, "usage", db.sharedUsage(group)); }
	public String captureMode() { return mode; }
	public void start() { start(false); }
	/**
	 * The guard and the token are taken under the lock, but the microphone is opened on the
	 * control thread, so the token is checked again there in case pause() ran first. Speech mode
	 * uses no room profile, asks for 2,560-sample chunks (160 ms), and stops itself after 8 s
	 * through pause(token), so a timer from an old run cannot stop a newer one.
	 */
	public void start(boolean speech) { long token; synchronized (this) { if (!family.logged() || !Edition.ROLE.captures() || !mode.equals("off") || closed || stopping) return; token = ++generation; mode = "loading"; problem = ""; } control.execute(() -> { try { synchronized (this) { if (token != generation || closed) return; Audio.RoomProfile profile = speech ? null : new Audio.RoomProfile(); Audio.Gate current = gate = new Audio.Gate((samples, end) -> submit(samples, end, false, speech, profile)); if (!speech) host.passiveCapturePower(true); host.microphone(new Audio.Sink() { public void accept(short[] samples, int count) { if (generation != token) return; current.push(samples, count); account(token, count); } public int preferredSamples() { return speech ? Audio.REQUEST_READ : current.preferredSamples(); } }, reason -> { if (generation == token) failure(reason); }); if (generation == token) { mode = "on"; wake(false); if (speech) { speechUntil = System.currentTimeMillis() + 8_000; speechTimer = clock.schedule(() -> { if (pause(token)) host.captureEnded(); }, 8, TimeUnit.SECONDS); } } } } catch (Throwable ex) { if (token == generation) failure("采音未开始。" + Json.message(ex)); } }); }
	/**
	 * Stops capture first, then records the reason, so the problem string set by pause()'s
	 * metering is replaced.
	 */
	public void failure(String reason) { pause(); problem = reason; host.captureEnded(); }
	public void pause() { pause(-1); }
	/**
	 * expected -1 pauses whatever run is active, and a stale token returns false. The stopping
	 * flag makes a second pause return at once. The state changes under the lock, but the slow
	 * work runs outside it: stopping the mic, flushing the gate (which can still hand a last clip
	 * to submit), and forcing a meter. The finally block always turns passive power off and clears
	 * stopping.
	 */
	private boolean pause(long expected) { Audio.Gate current; synchronized (this) { if (stopping || (expected >= 0 && generation != expected)) return false; stopping = true; ++generation; mode = "off"; current = gate; gate = null; speechUntil = 0; if (speechTimer != null) { speechTimer.cancel(false); speechTimer = null; } } try { host.stopMic(); if (current != null) current.finish(); try { meter(true); } catch (Exception ex) { problem = Json.message(ex); } if (current != null && !closed) wake(false); } finally { host.passiveCapturePower(false); synchronized (this) { stopping = false; } } return true; }
	/**
	 * The group and both tokens are read before queuing, so a clip keeps the context it was
	 * recorded in. With a room profile, clips that match learned background are skipped before
	 * power is raised. The key is the first intent, else the first sound's kind, else empty, and
	 * an empty key creates no record. A clip is thrown away if a clear happened after it was
	 * queued or if it ended before the clear. A load failure during live capture stops capture.
	 */
	private void submit(short[] samples, long clipEnd, boolean sample, boolean instant, Audio.RoomProfile profile) { String group = family.group(); int clearToken; long workToken; synchronized (this) { clearToken = recordGeneration; workToken = generation; } try { inference.execute(() -> { try { if (profile != null) { if (profile.matches(samples)) return; host.analysisPower(true); } JSONObject result; try { result = load().analyze(samples, instant); } finally { if (profile != null) host.analysisPower(false); } if (profile != null) profile.learn(samples, result.optBoolean("stationaryRoom")); JSONArray intents = result.optJSONArray("intents"), sounds = result.optJSONArray("sounds"); String key = intents.length() > 0 ? intents.optString(0) : sounds.length() > 0 ? sounds.optJSONObject(0).optString("kind") : ""; synchronized (this) { if (clearToken != recordGeneration || clipEnd <= clearedAt || closed) return; JSONObject record = key.isEmpty() ? null : db.create(sample ? "demo" : "mic", key, result, samples, clipEnd, sample ? "" : group); if (record != null && !sample) { wake(true); notifyCare(record); } if (sample) demoState = key.isEmpty() ? "样例已分析，未形成候选提醒" : "样例识别完成"; } } catch (Throwable ex) { if (sample) demoState = "样例失败。" + Json.message(ex); else if (models == null && generation == workToken && mode.equals("on")) failure("无法打开声音模型。" + Json.message(ex)); else problem = "声音分析失败。" + Json.message(ex); } }); } catch (RejectedExecutionException full) { ++dropped; if (sample) demoState = "分析繁忙，稍后可重试"; } }
	/**
	 * Re-entry is refused while a demo is being analyzed. The sample file is read with a 3 MiB
	 * limit and goes through the sample path, so its record is stored as "demo" with no group.
	 */
	private void demo() { if ("分析中".equals(demoState)) return; demoState = "分析中"; control.execute(() -> { try { submit(Audio.pcmWav(Json.read(host.demo(), 3 * 1024 * 1024)), System.currentTimeMillis(), true, true, null); } catch (Throwable ex) { demoState = "样例失败。" + Json.message(ex); } }); }
	/**
	 * The level maps RMS in decibels to 0–100 at 40 units per 10× of amplitude: an RMS of 32768
	 * gives 100, 328 gives about 20, and 1 is clamped to 0. Roles that do not capture show the
	 * family's events when linked, and the local list otherwise.
	 */
	public JSONObject state() { JSONObject local = db.settings(), share, remote; JSONArray shown; synchronized (family) { share = family.state(); remote = family.peer(); shown = family.active() && !Edition.ROLE.captures() ? family.events() : db.list(Edition.ROLE, family.group()); } JSONObject settings = Json.obj("device", local.optString("device"), "handler", local.optString("handler"), "focus", local.optString("focus", "drink"), "audioHours", local.optInt("audioHours", 0), "sound", local.optBoolean("sound", true), "uid", local.optString("uid"), "inputId", local.optString("inputId")); Audio.Gate live = gate; int meter = live == null ? 0 : (int) Math.min(100, Math.max(0, Math.log10(Math.max(1, live.rms) / 32768.0) * 40 + 100)); JSONObject usage = Edition.ROLE.captures() ? db.usage() : remote.optJSONObject("remote").optJSONObject("usage"); return Json.obj("role", Edition.ROLE.id, "mode", mode, "speechUntil", speechUntil, "error", problem, "demo", demoState, "queued", inference.getQueue().size(), "dropped", dropped, "level", meter, "device", host.device(), "settings", settings, "peer", remote, "events", shown, "family", share, "usage", usage == null ? Json.obj() : usage, "version", PrivateEndpoint.VERSION, "locked", false); }
	/**
	 * Every failure comes back as ok false with a message, never as an exception. Family changes
	 * on a capturing device require capture to be off unless the task is "refresh". When family
	 * sharing is active, record edits go to the family, and clear is refused. Changing audioHours
	 * must pick 0, 1, 24 or 72, and prune runs at once so a shorter retention takes effect.
	 */
	public JSONObject action(JSONObject request) { try { String op = request.optString("op"); if (closed || !family.logged()) throw new IOException("请先登录"); if (!Edition.ROLE.permits(op)) throw new IOException("此操作不属于" + Edition.ROLE.label); if (op.equals("family")) { synchronized (links) { if (Edition.ROLE.captures() && !opSafe(request) && !mode.equals("off")) throw new IOException("请先暂停采音再变更家庭连接"); return family.action(request); } } if (List.of("review", "observe", "delete", "clear").contains(op)) { if (family.active()) { if (op.equals("clear")) throw new IOException("请在家庭页管理共享记录"); return family.action(request); } if (!request.optString("home").isEmpty()) throw new IOException("请先打开远程照护"); } switch (op) { case "demo" -> demo(); case "start" -> start(); case "speak" -> start(true); case "pause" -> pause(); case "signal" -> { String kind = request.optString("kind"); if (!List.of("sos", "drink", "toilet", "find", "help", "discomfort").contains(kind)) throw new IOException("未识别的按钮"); JSONObject record = db.create("button", kind, Json.obj(), null, System.currentTimeMillis(), family.group()); wake(true); notifyCare(record); return Json.obj("ok", true, "id", record.optString("id")); } case "review" -> { String kind = request.optString("kind"); if (!KINDS.contains(kind) && !OBSERVATIONS.contains(kind)) throw new IOException("记录类别无效"); db.update(request.optString("id"), request.optString("status"), request.optString("source"), request.optString("handler"), request.optString("note"), kind, request.optLong("expected")); } case "observe" -> { String kind = request.optString("kind"), who = Json.shortText(request.optString("handler"), 32); if (!OBSERVATIONS.contains(kind) || who.isEmpty()) throw new IOException("请选择观察事项并填写记录人"); JSONObject observation = db.observe(kind, who, Json.shortText(request.optString("note"), 200), System.currentTimeMillis(), ""); return Json.obj("ok", true, "id", observation.optString("id")); } case "delete" -> db.delete(request.optString("id")); case "forgetClip" -> db.forgetClip(request.optString("id")); case "clear" -> { synchronized(this) { db.clear(); ++recordGeneration; clearedAt = System.currentTimeMillis(); coveredSamples = 0; demoState = ""; } } case "focus" -> { String focus = request.optString("kind"); if (!KINDS.contains(focus) || !"pro".equals(family.state().optString("plan"))) throw new IOException("请检查关注类别和高级会员状态"); db.configure(Json.obj("focus", focus)); } case "settings" -> { String name = Json.shortText(request.optString("device"), 32); if (name.isEmpty()) throw new IOException("请输入设备名称"); if (Edition.ROLE.captures()) { int hours = request.optInt("audioHours", 0); if (!List.of(0, 1, 24, 72).contains(hours)) throw new IOException("音频保留时间无效"); db.configure(Json.obj("device", name, "audioHours", hours, "inputId", Json.shortText(request.optString("inputId", db.settings().optString("inputId")), 64))); db.prune(); } else db.configure(Json.obj("device", name, "handler", Json.shortText(request.optString("handler"), 32), "sound", request.optBoolean("sound", true))); } default -> throw new IOException("未识别的操作"); } return Json.obj("ok", true); } catch (Throwable ex) { return Json.obj("ok", false, "error", Json.message(ex)); } }
	private boolean opSafe(JSONObject request) { return "refresh".equals(request.optString("task")); }
	/**
	 * closed is set first so that callbacks and notifyCare stop. The models are closed only if
	 * both pools finish within 4 s each, so no analysis is still using them.
	 */
	@Override public void close() { closed = true; pause(); family.close(); clock.shutdownNow(); control.shutdownNow(); inference.shutdownNow(); try { if (inference.awaitTermination(4, TimeUnit.SECONDS) && control.awaitTermination(4, TimeUnit.SECONDS) && models != null) models.close(); } catch (Exception ignored) {} }
}
