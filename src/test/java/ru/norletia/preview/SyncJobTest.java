/*
 * Needs the booking server stand-in (stubs/booking/server.py) running, as .ci/run starts it.
 */
package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class SyncJobTest extends HostTest {
    /** The second account of stubs/booking/accounts.json, whose sign-in is still pending. */
    private static final String PENDING = "66c4d728fb28e09b8972593b421181c727d921eb3162bbbfb7d6eca704911402";

    /** Runs the job as JobScheduler does and waits for its worker to call jobFinished. */
    private ShadowJobService run() throws Exception {
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        JobParameters parameters = JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class, Network.class)
                .newInstance(null, null, 7002, null, null, null, 0, false, false, false, null, null, null);
        assertTrue(job.onStartJob(parameters));
        ShadowJobService shadow = shadowOf(job);
        for (int wait = 0; wait < 300 && !shadow.getIsJobFinished(); wait++) Thread.sleep(50);
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    private void signIn(String token) {
        // The install id that the account enabled for the morning message.
        app.getSharedPreferences("mira-install", 0).edit().putString("device", "2c73b334-1264-499a-ac46-5eed3c5df803").commit();
        assertTrue(signedInInBackground().signIn(token));
    }

    @Test public void theJobFetchesTheBootstrapAndSendsTheReceipts() throws Exception {
        signIn(TOKEN);
        assertFalse(run().getIsRescheduleNeeded());
        assertEquals("client-1", new JSONObject(SecureStore.get(app, "reminders")).getJSONObject("user").getString("id"));
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(new JSONObject(MiraMorningEngine.status(app)).getBoolean("scheduled"));

        fireAlarm(MiraMorningReceiver.class);
        JSONArray pending = new JSONArray(MiraMorningEngine.pending(app));
        String date = pending.getJSONObject(0).getString("date");
        pending.put(new JSONObject(pending.getJSONObject(0).toString()).put("date", "2026-01-01").put("receipt", "forged"));
        SecureStore.put(app, "mira-pending", pending.toString());
        assertFalse(run().getIsRescheduleNeeded());
        pending = new JSONArray(MiraMorningEngine.pending(app));
        assertEquals(1, pending.length());
        assertEquals("forged", pending.getJSONObject(0).getString("receipt"));
        JSONArray plan = new JSONObject(SecureStore.get(app, "mira-state")).getJSONObject("mira").getJSONArray("plan");
        assertEquals(date, plan.getJSONObject(0).getString("date"));
        assertFalse(plan.getJSONObject(0).isNull("shownAt"));
    }

    @Test public void aMissingSessionIsRetriedAndKeepsTheSignIn() throws Exception {
        signIn(PENDING);
        assertTrue(run().getIsRescheduleNeeded());
        assertEquals(PENDING, SecureStore.get(app, "token"));
    }

    @Test public void anUnknownSessionSignsOut() throws Exception {
        signIn(TOKEN.replace('5', '6'));
        SyncJob.ensure(app);
        assertFalse(run().getIsRescheduleNeeded());
        assertEquals("", SecureStore.get(app, "token"));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void anotherStatusIsRetried() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(0, "Nowhere"));
        try {
            signIn(TOKEN);
            assertTrue(run().getIsRescheduleNeeded());
            assertEquals(TOKEN, SecureStore.get(app, "token"));
            assertEquals("", SecureStore.get(app, "reminders"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
