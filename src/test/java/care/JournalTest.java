/*
 * Journal's rules that the jobs rest on: reviews, the group filter, clear, prune and settings.
 */
package care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void reviewRefusesStaleAndUnknown() throws Exception {
        Journal journal = new Journal(folder.getRoot(), "手机");
        JSONObject record = journal.create("button", "drink", Json.obj(), null, 1, "");
        long shown = record.optLong("updated");
        journal.update(record.optString("id"), "done", "", "小王", "已喂水", "drink", shown);
        IOException stale = assertThrows(IOException.class, () -> journal.update(
                record.optString("id"), "done", "", "小李", "", "drink", shown));
        assertEquals("记录已被更新，请刷新后重试", stale.getMessage());
        assertThrows(IOException.class, () -> journal.delete(Json.id()));
        JSONObject saved = new Journal(folder.getRoot(), "手机").list(Role.CAREGIVER, "")
                .getJSONObject(0);
        assertEquals("小王", saved.optString("handler"));
        assertEquals("done", saved.optString("status"));
    }

    @Test public void listFiltersByGroupNewestFirst() throws Exception {
        Journal journal = new Journal(folder.getRoot(), "手机");
        journal.create("button", "drink", Json.obj(), null, 1, "");
        journal.create("button", "help", Json.obj(), null, 3, "home");
        journal.create("button", "sos", Json.obj(), null, 2, "other");
        JSONArray shown = journal.list(Role.CAREGIVER, "home");
        assertEquals(2, shown.length());
        assertEquals("help", shown.getJSONObject(0).optString("kind"));
        assertEquals("drink", shown.getJSONObject(1).optString("kind"));
        journal.clear();
        assertEquals(0, new Journal(folder.getRoot(), "手机").list(Role.CAREGIVER, "").length());
    }

    @Test public void pruneDropsOldClips() throws Exception {
        Journal journal = new Journal(folder.getRoot(), "手机");
        journal.configure(Json.obj("audioHours", 1));
        long now = System.currentTimeMillis();
        String old = journal.create("sound", "cry", Json.obj(), new short[160], now - 7_200_000L, "")
                .optString("id");
        String fresh = journal.create("sound", "cry", Json.obj(), new short[160], now, "")
                .optString("id");
        journal.prune();
        assertFalse(journal.audio(old).exists());
        assertTrue(journal.audio(fresh).exists());
    }

    @Test public void settingsDefaultAndConfigure() throws Exception {
        Journal journal = new Journal(folder.getRoot(), "手机");
        assertEquals("手机", journal.settings().optString("device"));
        journal.configure(Json.obj("device", "平板", "sound", false));
        JSONObject saved = new Journal(folder.getRoot(), "手机").settings();
        assertEquals("平板", saved.optString("device"));
        assertFalse(saved.optBoolean("sound", true));
    }
}
