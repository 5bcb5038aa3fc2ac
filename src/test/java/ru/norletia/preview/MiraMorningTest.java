package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MiraMorningTest extends HostTest {
    @Test public void oneMorningMessageADayWithItsReceiptQueued() throws Exception {
        MainActivity page = signedInInBackground();
        JSONObject snapshot = new JSONObject(SNAPSHOT).put("mira", new JSONObject()
                .put("preferences", new JSONObject("{'enabled':true,'thisDevice':true,'timezone':'Asia/Yekaterinburg','lockscreen':'text'}"))
                .put("cacheUntil", SERVER + 3 * 86_400_000L)
                .put("plan", new JSONArray()
                        .put(new JSONObject().put("date", "2026-03-02").put("at", SERVER + 600_000L).put("receipt", "r-1").put("text", "Доброе утро.").put("shownAt", JSONObject.NULL))
                        .put(new JSONObject().put("date", "2026-03-02").put("at", SERVER + 1_200_000L).put("receipt", "r-2").put("text", "Ещё раз.").put("shownAt", JSONObject.NULL))));
        snapshot.remove("programs");
        page.sync(snapshot.toString());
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
}
