package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class ReminderTest extends HostTest {
    private static final String ZONE = "Asia/Yekaterinburg";

    @Test public void syncSetsTheAlarmThatPostsTheReminderAndUsesTheDailyLimit() throws Exception {
        MainActivity page = signedInInBackground();
        page.sync(SNAPSHOT);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireAlarm(ReminderReceiver.class);
        Notification reminder = notifications().get(0);
        assertEquals("Можно уделить несколько минут своей программе.", text(reminder));
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("norletia://program/breathing"), tap.getData());
        assertEquals("breathing", tap.getStringExtra("program"));
        // The limit of one a day skips 12:00: the next reminder is next Monday's.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime() > 6 * 86_400_000L);
    }

    @Test public void afterBootTheAlarmAndTheSyncJobAreSetAgain() {
        signedInInBackground().sync(SNAPSHOT);
        ReminderEngine.cancelReminders(app);
        assertNull(alarms().peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(7001).isPeriodic());
        assertEquals(1_000L, jobs.getPendingJob(7002).getMinLatencyMillis());
    }

    @Test public void theAccessWarningAndTheExpiryNoticeAreEachToldOnce() throws Exception {
        JSONObject snapshot = new JSONObject(SNAPSHOT).put("access", new JSONObject().put("active", true)
                .put("until", "2026-03-04T07:00:00Z"));
        snapshot.remove("programs");
        MainActivity page = signedInInBackground();
        page.sync(snapshot.toString());
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        fireAlarm(ReminderReceiver.class);
        assertEquals("Срок доступа скоро закончится. Подробности в приложении.", text(notifications().get(0)));
        assertEquals(SystemClock.elapsedRealtime() + 48 * 60 * 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        fireAlarm(ReminderReceiver.class);
        assertEquals("Срок доступа закончился. Сохранённая история доступна в приложении.", text(notifications().get(0)));
        assertNull(alarms().peekNextScheduledAlarm());

        page.sync(snapshot.toString());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void newChangesAreToldOnceAndOnlyWhileTheAppIsNotVisible() throws Exception {
        MainActivity page = signedInInBackground();
        JSONObject snapshot = new JSONObject(SNAPSHOT).put("alerts", new JSONObject(
                "{'items':[{'id':'a1','text':'Встреча перенесена.'},{'id':'a2','text':'Новая программа.'}]}"));
        page.sync(snapshot.toString());
        assertEquals(Arrays.asList("Встреча перенесена.", "Новая программа."),
                Arrays.asList(text(notifications().get(0)), text(notifications().get(1))));
        app.getSystemService(NotificationManager.class).cancelAll();
        page.sync(snapshot.toString());
        assertTrue(notifications().isEmpty());

        snapshot.getJSONObject("alerts").getJSONArray("items").put(new JSONObject().put("id", "a3").put("text", "Изменение."));
        screen.resume();
        page.sync(snapshot.toString());
        screen.pause();
        page.sync(snapshot.toString());
        assertTrue(notifications().isEmpty());
    }

    @Test public void quietHoursWrapMidnightWithTheEndExclusive() {
        long evening = java.time.Instant.parse("2026-03-02T18:15:00Z").toEpochMilli(); // 23:15 local
        long eight = java.time.Instant.parse("2026-03-03T03:00:00Z").toEpochMilli(); // 08:00 local
        assertFalse(ReminderPolicy.allowed(evening, ZONE, "22:00", "08:00", false, 3, "", 0));
        assertFalse(ReminderPolicy.allowed(eight - 1, ZONE, "22:00", "08:00", false, 3, "", 0));
        assertTrue(ReminderPolicy.allowed(eight, ZONE, "22:00", "08:00", false, 3, "", 0));
        assertTrue(ReminderPolicy.allowed(evening, ZONE, "08:00", "22:00", false, 3, "", 0));
        assertTrue(ReminderPolicy.allowed(evening, ZONE, "22:00", "22:00", false, 3, "", 0));
    }

    @Test public void theDailyLimitCountsOnlyTheSameLocalDay() {
        assertFalse(ReminderPolicy.allowed(SERVER, ZONE, "22:00", "08:00", false, 2, "2026-03-02", 2));
        assertTrue(ReminderPolicy.allowed(SERVER, ZONE, "22:00", "08:00", false, 2, "2026-03-02", 1));
        assertTrue(ReminderPolicy.allowed(SERVER, ZONE, "22:00", "08:00", false, 2, "2026-03-01", 5));
        assertFalse(ReminderPolicy.allowed(SERVER, ZONE, "22:00", "08:00", false, 0, "", 0));
        assertFalse(ReminderPolicy.allowed(SERVER, ZONE, "22:00", "08:00", true, 3, "", 0));
    }

    @Test public void nextPicksTheFollowingSlotOnTheGivenWeekdays() {
        long wednesdayNine = java.time.Instant.parse("2026-03-04T04:00:00Z").toEpochMilli();
        assertEquals(wednesdayNine, ScheduleMath.next(SERVER, ZONE, Arrays.asList(3, 5), Arrays.asList("18:00", "09:00")));
        assertEquals(wednesdayNine + 9 * 3_600_000L, ScheduleMath.next(wednesdayNine, ZONE, Arrays.asList(3, 5), Arrays.asList("18:00", "09:00")));
        assertEquals(SERVER + 7 * 86_400_000L, ScheduleMath.next(SERVER, ZONE, Collections.singletonList(1), Collections.singletonList("11:00")));
        assertEquals(Long.MAX_VALUE, ScheduleMath.next(SERVER, ZONE, Collections.emptyList(), Collections.singletonList("11:00")));
    }
}
