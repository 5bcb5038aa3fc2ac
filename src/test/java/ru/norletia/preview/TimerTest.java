/*
 * Exercises the screen's exercise timer under Robolectric, with each test opening MainActivity
 * through HostTest helpers. A started timer schedules an alarm and reports its remaining seconds
 * as JSON. Firing that alarm completes the timer and posts a notification whose stop action clears
 * it. Pausing and resuming the screen arms the alarm again.
 */
package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class TimerTest extends HostTest {
    @Test public void aTimerRingsAtItsEndAndItsStopActionCancelsIt() throws Exception {
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        page.signIn(TOKEN);
        // Exact alarms are not permitted here, yet the start below still succeeds and schedules an
        // alarm.
        assertFalse(page.exactAllowed());
        assertTrue(page.timerStart("breathing", 90));
        // The trigger time is 90 s, or 90_000 ms, past the elapsed-realtime clock, so the alarm is
        // keyed to that clock.
        assertEquals(SystemClock.elapsedRealtime() + 90_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Moving the clock 30 s into a 90 s timer leaves 90 - 30 = 60 seconds.
        assertEquals("{\"remaining\":60,\"completed\":false}", page.timerRead("breathing"));

        fireAlarm(TimerReceiver.class);
        assertEquals("{\"remaining\":0,\"completed\":true}", page.timerRead("breathing"));
        Notification done = notifications().get(0);
        assertEquals("Время упражнения закончилось. Можно завершить и вернуться к своим делам.", text(done));
        assertEquals("Остановить сигнал", done.actions[0].title.toString());

        done.actions[0].actionIntent.send();
        // The main looper is drained so the broadcast sent by the action is handled before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        // Once stopped, the timer's state reads as an empty string.
        assertEquals("", page.timerRead("breathing"));
    }

    @Test public void resumingTheScreenRearmsARunningTimer() {
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        page.signIn(TOKEN);
        page.timerStart("breathing", 60);
        // getNextScheduledAlarm removes the alarm armed by the start, so the peek below can only
        // see one armed again on resume.
        alarms().getNextScheduledAlarm();
        screen.pause().resume();
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void badIdsAndDurationsAreRefused() {
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        // A start before sign-in is refused.
        assertFalse(page.timerStart("breathing", 60));
        page.signIn(TOKEN);
        assertFalse(page.timerStart("Breathing", 60));
        assertFalse(page.timerStart("", 60));
        assertFalse(page.timerStart("breathing", 0));
        assertFalse(page.timerStart("breathing", 1201));
        // None of the refused starts left an alarm behind.
        assertNull(alarms().peekNextScheduledAlarm());
        // Together with the refusals of 0 and 1201, this bounds durations to 1 through 1200
        // seconds inclusive; the one-character id "a" is accepted.
        assertTrue(page.timerStart("breathing", 1200));
        assertTrue(page.timerStart("a", 1));
    }
}
