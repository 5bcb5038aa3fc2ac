package ru.norletia.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends HostTest {
    private static ShadowWebView page(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test public void opensTheWebAppWithTheBridgeAndTheNotificationsProgram() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = open(new Intent(app, MainActivity.class).setData(Uri.parse("norletia://program/breathing"))
                .putExtra("program", "breathing"));
        assertEquals("https://app-service.example/booking/?program=breathing", page(activity).getLastLoadedUrl());
        assertSame(activity, page(activity).getJavascriptInterface("NorletiaNative"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(MainActivity.visible);

        screen.newIntent(new Intent(app, MainActivity.class).putExtra("program", "__mira__"));
        assertEquals("https://app-service.example/booking/?program=__mira__", page(activity).getLastLoadedUrl());
        screen.pause();
        assertFalse(MainActivity.visible);
    }

    @Test public void exportsOpensAndCopiesThroughTheBridge() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        activity.ui(0, "Итог дня");
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        Uri document = Uri.parse("content://documents/mira.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Итог дня", saved.toString(StandardCharsets.UTF_8));

        activity.ui(1, "https://example.org/help");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        activity.ui(2, "код 1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("код 1234", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void signInKeepsOnlyAWellFormedTokenAndSignOutStopsEverything() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        assertFalse(activity.signIn(TOKEN.toUpperCase()));
        assertFalse(activity.signIn(TOKEN.substring(1)));
        assertEquals("", SecureStore.get(app, "token"));
        assertTrue(activity.signIn(TOKEN));
        assertEquals(TOKEN, SecureStore.get(app, "token"));
        activity.sync(SNAPSHOT);
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        activity.signOut();
        assertEquals("", SecureStore.get(app, "token"));
        assertEquals("", SecureStore.get(app, "reminders"));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test public void theOfflineCacheKeepsOnlyItsOwnKeys() {
        MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.cachePut("mvp/bootstrap", "{\"a\":1}"));
        assertTrue(activity.cachePut("mvp/programs/breathing-2/events", "[1]"));
        assertEquals("{\"a\":1}", activity.cacheGet("mvp/bootstrap"));
        assertEquals("[1]", activity.cacheGet("mvp/programs/breathing-2/events"));

        assertFalse(activity.cachePut("token", "x"));
        assertFalse(activity.cachePut("mvp/programs/Breathing/events", "[2]"));
        assertFalse(activity.cachePut("mvp/programs//events", "[2]"));
        assertTrue(activity.signIn(TOKEN));
        assertEquals("", activity.cacheGet("token"));
    }
}
