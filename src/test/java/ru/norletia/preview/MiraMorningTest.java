package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MiraMorningTest extends HostTest {
    /** The client's snapshot with the morning feature on and two messages planned for today. */
    static JSONObject morning() throws Exception {
        JSONObject snapshot = new JSONObject(SNAPSHOT).put("mira", new JSONObject()
                .put("preferences", new JSONObject("{'enabled':true,'thisDevice':true,'timezone':'Asia/Yekaterinburg','lockscreen':'text'}"))
                .put("cacheUntil", SERVER + 3 * 86_400_000L)
                .put("plan", new JSONArray()
                        .put(new JSONObject().put("date", "2026-03-02").put("at", SERVER + 600_000L).put("receipt", "r-1").put("text", "Доброе утро.").put("shownAt", JSONObject.NULL))
                        .put(new JSONObject().put("date", "2026-03-02").put("at", SERVER + 1_200_000L).put("receipt", "r-2").put("text", "Ещё раз.").put("shownAt", JSONObject.NULL))));
        snapshot.remove("programs");
        return snapshot;
    }

    @Test public void oneMorningMessageADayWithItsReceiptQueued() throws Exception {
        MainActivity page = signedInInBackground();
        page.sync(morning().toString());
        JSONObject status = new JSONObject(page.miraStatus());
        assertTrue(status.getBoolean("scheduled"));
        assertEquals(2, status.getInt("cachedDays"));

        fireAlarm(MiraMorningReceiver.class);
        assertEquals("Доброе утро.", text(notifications().get(0)));
        assertEquals("2026-03-02", new JSONArray(page.miraHistory()).getJSONObject(0).getString("date"));
        JSONArray pending = new JSONArray(page.miraPending());
        assertEquals(1, pending.length());
        assertEquals("r-1", pending.getJSONObject(0).getString("receipt"));
        // The second item of the same day is not scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(false, new JSONObject(page.miraStatus()).getBoolean("scheduled"));

        assertTrue(page.miraTest());
        assertEquals("Проверка: уведомления МИРЫ работают.", text(notifications().get(1)));
    }

    @Test public void anotherUsersSnapshotDropsTheFormerUsersMessagesAfterTheFeatureWasOff() throws Exception {
        MainActivity page = signedInInBackground();
        page.sync(morning().toString());
        fireAlarm(MiraMorningReceiver.class);
        page.sync(SNAPSHOT);
        page.sync(morning().put("user", new JSONObject("{'id':'client-2','role':'client'}")).toString());
        assertEquals("", page.miraHistory());
        assertEquals("", page.miraPending());
        assertTrue(new JSONObject(page.miraStatus()).getBoolean("scheduled"));
    }
}
