/*
 * Gates every operation on one logged-in CareSession held in a volatile field, and refuses most
 * calls when there is none. Login and registration go through enter, which checks the request,
 * sends it with Family.send and, only for a login, builds a CareSession in a per-account folder
 * under accounts17. The changes lock orders login, expiry, logout and close. Other calls read the
 * session once into a local, then re-check authenticated. A login action must succeed before
 * start, reconnect or delegated actions have any effect.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class Core implements AutoCloseable {
  public static final List<String> KINDS = CareSession.KINDS;
  public static final List<String> OBSERVATIONS = CareSession.OBSERVATIONS;

  private final File root;
  private final String device;
  private final Host host;
  /**
   * Lock for changes to session and closed; detach is only called while it is held.
   */
  private final Object changes = new Object();
  private volatile CareSession session;
  private volatile boolean closed;
  /**
   * Message for the locked state; detach sets it and a successful enter clears it.
   */
  private volatile String notice = "";

  public interface Host {
    JSONObject device();
    void reminder(JSONObject reminder);
    void microphone(Audio.Sink sink, Consumer<String> errors) throws Exception;
    void stopMic();
    byte[] protect(boolean encrypt, byte[] data) throws Exception;
    Analyzer models() throws Exception;
    InputStream demo() throws Exception;
    default void analysisPower(boolean active) {}
    default void captureEnded() {}
    default void passiveCapturePower(boolean active) {}
    default void locked() {}
    default String motion() { return ""; }
  }

  public Core(File root, String device, Host host) throws IOException {
    this.root = root;
    this.device = device;
    this.host = host;
  }

  /**
   * False once close has run, while no session exists, or when its family is not logged in.
   */
  public boolean authenticated() {
    CareSession current = session;
    return !closed && current != null && current.family.logged();
  }

  /** Same as authenticated(). */
  public boolean linked() { return authenticated(); }

  public void reconnect() {
    CareSession current = session;
    if (current != null && authenticated()) current.reconnect();
  }

  public void start(boolean speech) {
    CareSession current = session;
    if (current != null && authenticated()) current.start(speech);
  }

  /**
   * Unlike its neighbours, it skips the authenticated check and needs only a present session.
   */
  public void pause() {
    CareSession current = session;
    if (current != null) current.pause();
  }

  public void failure(String warning) {
    CareSession current = session;
    if (current != null && authenticated()) current.failure(warning);
  }

  public String captureMode() {
    CareSession current = session;
    return current != null && authenticated() ? current.captureMode() : "off";
  }

  public File audio(String id) {
    CareSession current = session;
    return current != null && authenticated() && Edition.ROLE.captures()
        ? current.db.audio(id) : null;
  }

  public JSONObject settings() {
    CareSession current = session;
    return current != null && authenticated() ? current.db.settings() : Json.obj();
  }

  /**
   * The session may be replaced while state() is built, so the value is returned only if the same
   * session is still current and authenticated; otherwise a locked placeholder is returned.
   */
  public JSONObject state() {
    CareSession current = session;
    if (current != null && authenticated()) {
      JSONObject value = current.state();
      if (current == session && authenticated()) return value;
    }
    return Json.obj("role", Edition.ROLE.id, "version", PrivateEndpoint.VERSION,
        "locked", true, "family", Json.obj("logged", false), "notice", notice,
        "desktop", isDesktop());
  }

  private boolean isDesktop() {
    // A missing os.name gives "", so the result is false.
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  /**
   * Creates the identifier on first use, writing it through host.protect(true) atomically, and
   * decodes it with host.protect(false) on every call; a value failing Journal.validId raises
   * IOException.
   */
  private String installation() throws Exception {
    File saved = new File(root, "installation17.bin");
    if (!saved.isFile()) {
      Json.atomic(saved, host.protect(true, Json.bytes(Json.id())));
    }
    String value = new String(host.protect(false, Files.readAllBytes(saved.toPath())),
        StandardCharsets.UTF_8);
    if (!Journal.validId(value)) throw new IOException("无法读取设备标识");
    return value;
  }

  /**
   * Handles sendRegisterCode (returns challenge data), registerVerified (returns registered
   * without logging in) and login (creates and publishes the session). Registration accepts only
   * an 11-digit phone given exactly as typed, while login accepts any 4 to 36 character account
   * name.
   */
  private JSONObject enter(JSONObject body, String operation) throws Exception {
    if (!Boolean.TRUE.equals(body.opt("consent"))) {
      throw new IOException("请阅读并勾选家庭数据使用说明");
    }
    String account = body.optString("account").trim().toLowerCase(Locale.ROOT);
    boolean phone = account.matches("1[3-9][0-9]{9}");
    boolean loginOnly = operation.equals("login");
    boolean requestCode = operation.equals("sendRegisterCode");
    // Comparing with the raw value rejects input that had spaces or capitals, or was not a string.
    if (!loginOnly && (!phone || !account.equals(body.opt("account")))) {
      throw new IOException("请输入 11 位中国大陆手机号");
    }
    if (!account.matches("[a-z0-9_][a-z0-9_.-]{3,35}")) {
      throw new IOException("请输入手机号或原有账号");
    }
    JSONObject out = Json.obj("op", operation, "role", Edition.ROLE.id, "account", account);
    if (!loginOnly) Json.put(out, "consent", true);
    if (!requestCode) {
      String password = body.optString("password");
      // Length 8 to 100 and not all whitespace; "        " (eight spaces) fails.
      if (password.length() < 8 || password.length() > 100 || password.trim().isEmpty()) {
        throw new IOException("密码请使用 8 至 100 位字符");
      }
      Json.put(out, "password", password);
    }
    if (operation.equals("registerVerified")) {
      String challenge = body.optString("challengeId");
      String code = body.optString("code");
      // The equality check requires the raw value to be that exact string, not a coerced number.
      if (!challenge.equals(body.opt("challengeId")) || !challenge.matches("[0-9a-f]{32}")) {
        throw new IOException("请先获取短信验证码");
      }
      if (!code.equals(body.opt("code")) || !code.matches("[0-9]{6}")) {
        throw new IOException("请输入 6 位短信验证码");
      }
      Json.put(out, "challengeId", challenge);
      Json.put(out, "code", code);
      Json.put(out, "nick", body.optString("nick").trim());
    } else if (loginOnly && Edition.ROLE.captures()) {
      Json.put(out, "installation", installation());
    }
    JSONObject reply = Family.send("", out);
    if (!reply.optBoolean("ok")) {
      throw new IOException(Json.shortText(reply.optString("error", "账号验证失败"), 120));
    }
    if (requestCode) {
      String challenge = reply.optString("challengeId");
      int cooldown = reply.optInt("cooldown");
      int expires = reply.optInt("expiresIn");
      // Cooldown must be at least 1 second and expiry no shorter than it; any reply carrying a
      // token is refused.
      if (!challenge.matches("[0-9a-f]{32}") || cooldown < 1 || expires < cooldown
          || reply.has("token")) {
        throw new IOException("未取得有效的短信验证信息，请稍后重试");
      }
      return Json.obj("ok", true, "challengeId", challenge, "cooldown", cooldown,
          "expiresIn", expires);
    }
    if (!loginOnly) {
      if (!reply.optBoolean("registered") || reply.has("token")) {
        throw new IOException("服务版本不匹配，请重新登录");
      }
      notice = "";
      return Json.obj("ok", true, "registered", true);
    }
    JSONObject user = reply.optJSONObject("info");
    // The login reply must echo this role and account and carry a valid home, positive server time
    // and a 40 to 64 character token; capturing roles also need a binding.
    if (user == null || !Edition.ROLE.id.equals(user.optString("role"))
        || !account.equals(user.optString("account"))
        || !Journal.validId(user.optString("home"))
        || user.optLong("serverTime") <= 0
        || !reply.optString("token").matches("[a-zA-Z0-9_-]{40,64}")
        || (Edition.ROLE.captures() && !Journal.validId(user.optString("binding")))) {
      throw new IOException("账号验证失败，请更新应用");
    }
    // Mask the middle digits of a phone number before it is kept in the session info.
    if (phone) {
      // For 13812345678 this keeps "138" and "5678", giving 138****5678; the local account
      // variable stays unmasked.
      Json.put(user, "account", account.substring(0, 3) + "****" + account.substring(7));
    }
    // A name-based UUID, so the same role, account and home always map to the same folder across
    // logins.
    String folder = UUID.nameUUIDFromBytes(Json.bytes(Edition.ROLE.id + "/" +
        account + "/" + user.optString("home"))).toString();
    CareSession created = new CareSession(new File(new File(root, "accounts17"), folder),
        device, host, reply, this::expire);
    notice = "";
    // Published before reconnect so the session is already current when it starts.
    session = created;
    created.reconnect();
    return Json.obj("ok", true);
  }

  /**
   * Comparing identity keeps a stale session's expiry from detaching a newer one.
   */
  private void expire(CareSession source) {
    synchronized (changes) {
      if (source == session) detach("登录已失效，请重新登录");
    }
  }

  /**
   * Clears the field before closing so concurrent readers see no session; host.locked fires only
   * if a session existed.
   */
  private void detach(String message) {
    CareSession old = session;
    session = null;
    notice = message;
    if (old != null) {
      old.close();
      host.locked();
    }
  }

  /**
   * Login-type tasks run under the lock only when no session exists and close has not run; any
   * exception becomes ok false with its message cut to 140 characters.
   */
  public JSONObject action(JSONObject body) {
    String op = body.optString("op");
    String task = op.equals("family") ? body.optString("task") : "";
    try {
      if (!Edition.ROLE.permits(op)) throw new IOException("此终端不支持该操作");
      if (task.equals("login") || task.equals("sendRegisterCode") ||
          task.equals("registerVerified")) {
        synchronized (changes) {
          if (closed || session != null) throw new IOException("请先退出当前账号");
          return enter(body, task);
        }
      }
      CareSession current = session;
      if (current == null || !authenticated()) throw new IOException("请先登录");
      if (task.equals("logout")) {
        synchronized (changes) {
          // current was read outside the lock, so a replacement in between is refused.
          if (current != session) throw new IOException("请重新登录");
          // Taken before detach, which closes the session.
          String refresh = current.family.bearer();
          detach("");
          try {
            Family.send(refresh, Json.obj("op", "logout"));
          } catch (Exception ignored) {
            // Local state is already cleared, so a failed server logout still reports ok.
            return Json.obj("ok", true, "localOnly", true);
          }
          return Json.obj("ok", true);
        }
      }
      return current.action(body);
    } catch (Exception error) {
      return Json.obj("ok", false, "error", Json.shortText(Json.message(error), 140));
    }
  }

  @Override public void close() {
    synchronized (changes) {
      // Set before detach so authenticated turns false and later logins are refused; repeating
      // close only resets notice.
      closed = true;
      detach("");
    }
  }
}
