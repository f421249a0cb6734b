/*
 * Static JSON and byte helpers shared by the app. Android's org.json throws the checked
 * JSONException, so put and obj wrap it; the rest are small file, stream and text utilities.
 */
package care;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
    private Json() {}

    /** Builds an object from alternating keys and values. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject out = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(out, (String) keyValues[i], keyValues[i + 1]);
        }
        return out;
    }

    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    public static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    /** 32 lowercase hex characters, as Journal.validId expects. */
    public static String id() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Writes a temporary file beside the target, then renames it over the target. */
    public static void atomic(File file, byte[] data) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        File temporary = new File(parent, file.getName() + ".tmp");
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads the whole stream and closes it; more than limit bytes is an IOException. */
    public static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
                if (out.size() > limit) throw new IOException("数据超过 " + limit + " 字节");
            }
            return out.toByteArray();
        }
    }

    public static String message(Throwable error) {
        String text = error.getMessage();
        return text == null || text.isEmpty() ? error.getClass().getSimpleName() : text;
    }

    public static String shortText(String text, int max) {
        String value = text == null ? "" : text.trim();
        return value.length() > max ? value.substring(0, max) : value;
    }
}
