/*
 * What Android and the page do for the tests: the keystore stand-in in place, notifications
 * granted, the screen started as the launcher or a notification starts it (its bridge standing in
 * for the page), alarms fired when their time comes, and what was posted.
 */
package ru.norletia.preview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String TOKEN = "5704de18fc6045e4d08c3a261162795689ba6a0383964109350f8fad3c4ad972";
    /** Monday 2 March 2026, 11:00 in Asia/Yekaterinburg. */
    static final long SERVER = 1_772_431_200_000L;
    /** A client's snapshot as the page hands it on: one program reminded on Mondays at 11:30 and 12:00. */
    static final String SNAPSHOT = ("{'user':{'id':'client-1','role':'client'},'serverTime':'2026-03-02T06:00:00Z',"
            + "'access':{'active':true,'unlimited':true},'workspacePreferences':{'timezone':'Asia/Yekaterinburg','dailyLimit':1},"
            + "'programs':[{'id':'breathing','settings':{'connected':true,'effectiveReminders':{'enabled':true,"
            + "'days':[1],'times':['11:30','12:00'],'timezone':'Asia/Yekaterinburg'}}}]}").replace('\'', '"');
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> screen;

    @Before public void device() {
        DeviceKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    MainActivity open(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return screen.get();
    }

    /** The screen started and signed in, then left, so that the app is not visible. */
    MainActivity signedInInBackground() {
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        page.signIn(TOKEN);
        screen.pause();
        return page;
    }

    ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    /** Lets the clock reach the alarm aimed at the receiver and sends its PendingIntent, as AlarmManager does. */
    void fireAlarm(Class<?> receiver) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().stream().filter(scheduled -> receiver.getName()
                .equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
