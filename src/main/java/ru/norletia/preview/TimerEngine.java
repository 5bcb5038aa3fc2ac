/*
 * Keeps exercise countdown timers per program id that outlive the process. Each start stores a
 * JSON record under "timer:<program>" in SecureStore holding a token hash, the boot count and an
 * end time on the elapsed-realtime clock, adds the id to a "timer-index" list, and sets a wakeup
 * alarm aimed at TimerReceiver. state() accepts a record only while the same account is signed in
 * and the device has not rebooted, so read, reschedule and finish see nothing after either
 * changes. When the alarm fires, finish marks the record completed and posts a notification with a
 * stop action; cancel removes alarm, notification and record. The public methods are synchronized
 * on the class, so their read-modify-write of records and the index never interleave.
 */
package ru.norletia.preview;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimerEngine {
    private static final int COMPLETION_ID = 8001;
    private static final int STOP_ID = 8002;

    /**
     * Ids are limited to 1–80 lowercase letters, digits and hyphens because they end up in store
     * keys, intent URIs and notification tags.
     */
    private static boolean valid(String program) {
        return program != null && program.matches("[a-z0-9-]{1,80}");
    }

    /**
     * If the setting is absent, -1 is stored and compared on every call, so the boot check then
     * never rejects a record.
     */
    private static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * Records hold a Base64 SHA-256 of the token, not the token itself; an empty result means
     * signed out, and start refuses then.
     */
    private static String fingerprint(Context context) {
        String token = SecureStore.get(context, "token");
        if (token.isEmpty()) return "";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Returns null for a bad id, a missing or cleared record, another account or another boot;
     * elapsed realtime counts from boot, so an end time saved before a reboot would be
     * meaningless.
     */
    private static JSONObject state(Context context, String program) {
        if (!valid(program)) return null;
        try {
            JSONObject object = new JSONObject(SecureStore.get(context, "timer:" + program));
            if (!fingerprint(context).equals(object.getString("account"))
                    || object.getInt("boot") != boot(context)) return null;
            return object;
        } catch (Exception ignored) { return null; }
    }

    /**
     * All programs share the request code; the per-program data URI keeps the intents distinct, so
     * each program gets its own alarm and cancel removes only that one.
     */
    private static PendingIntent pending(Context context, String program) {
        return PendingIntent.getBroadcast(context, COMPLETION_ID,
                new Intent(context, TimerReceiver.class)
                        .setAction("ru.norletia.TIMER")
                        .setData(android.net.Uri.parse("norletia://timer/" + program))
                        .putExtra("program", program),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean exactAllowed(Context context) {
        // Below API 31 exact alarms need no runtime grant.
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    private static void schedule(Context context, String program, JSONObject object) throws JSONException {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long ends = object.getLong("endElapsed");
        // ELAPSED_REALTIME_WAKEUP matches the clock endElapsed was taken from; without the exact
        // grant the alarm may fire late, which finish accepts because it only checks that the end
        // time has passed.
        if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                ends, pending(context, program));
        else alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                ends, pending(context, program));
    }

    /**
     * Accepts 1 to 1200 seconds; for example, 90 seconds started at elapsed 1_000_000 ms stores
     * endElapsed 1_090_000.
     */
    public static synchronized boolean start(Context context, String program, int seconds) {
        if (!valid(program) || seconds < 1 || seconds > 1_200 || fingerprint(context).isEmpty())
            return false;
        try {
            // Cancelling first clears the old alarm, notification and completed flag, so a restart
            // begins from a clean state.
            cancel(context, program);
            JSONObject state = new JSONObject()
                    .put("account", fingerprint(context))
                    .put("boot", boot(context))
                    .put("endElapsed", SystemClock.elapsedRealtime() + seconds * 1_000L)
                    .put("completed", false);
            // No alarm is set when the record cannot be written.
            if (!SecureStore.put(context, "timer:" + program, state.toString())) return false;

            JSONArray programs;
            // A missing or unreadable index starts a new list; ids are only ever added here, and
            // reschedule skips those whose record is gone.
            try { programs = new JSONArray(SecureStore.get(context, "timer-index")); }
            catch (Exception ignored) { programs = new JSONArray(); }
            boolean listed = false;
            for (int i = 0; i < programs.length(); i++)
                if (program.equals(programs.optString(i))) listed = true;
            if (!listed) programs.put(program);
            SecureStore.put(context, "timer-index", programs.toString());
            schedule(context, program, state);
            return true;
        } catch (Exception ignored) {
            // Clearing the record makes state() return null for this program even though its index
            // entry may remain.
            SecureStore.put(context, "timer:" + program, "");
            return false;
        }
    }

    public static synchronized String read(Context context, String program) {
        JSONObject state = state(context, program);
        if (state == null) return "";
        try {
            // Rounds up to whole seconds: 1_500 ms left gives (1500 + 999) / 1000 = 2, and once
            // the end time has passed, the value is clamped to 0.
            long remaining = Math.max(0, (state.getLong("endElapsed")
                    - SystemClock.elapsedRealtime() + 999L) / 1_000L);
            return new JSONObject().put("remaining", remaining)
                    .put("completed", state.optBoolean("completed")).toString();
        } catch (Exception ignored) { return ""; }
    }

    public static synchronized void cancel(Context context, String program) {
        if (!valid(program)) return;
        context.getSystemService(AlarmManager.class).cancel(pending(context, program));
        // The program tag combined with the shared id gives each program its own notification.
        context.getSystemService(NotificationManager.class).cancel("timer:" + program, COMPLETION_ID);
        SecureStore.put(context, "timer:" + program, "");
    }

    /**
     * Re-arms alarms for timers still running; completed, expired or unreadable records are
     * skipped, and an unreadable index silently ends the whole pass.
     */
    public static synchronized void reschedule(Context context) {
        try {
            JSONArray programs = new JSONArray(SecureStore.get(context, "timer-index"));
            for (int i = 0; i < programs.length(); i++) {
                String program = programs.getString(i);
                JSONObject state = state(context, program);
                if (state == null || state.optBoolean("completed")) continue;
                if (state.getLong("endElapsed") <= SystemClock.elapsedRealtime()) continue;
                schedule(context, program, state);
            }
        } catch (Exception ignored) {}
    }

    public static synchronized boolean finish(Context context, String program) {
        JSONObject state = state(context, program);
        if (state == null || state.optBoolean("completed")) return false;
        try {
            // 500 ms of slack lets a slightly early alarm complete; an earlier call returns false
            // and changes nothing.
            if (state.getLong("endElapsed") > SystemClock.elapsedRealtime() + 500L) return false;
            // The record is marked completed and the alarm cancelled before the permission check,
            // so read reports completed even when no notification can be posted.
            state.put("completed", true);
            SecureStore.put(context, "timer:" + program, state.toString());
            context.getSystemService(AlarmManager.class).cancel(pending(context, program));
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;

            String soundUri = SecureStore.get(context, "timer-sound-uri");
            android.net.Uri sound = soundUri.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    : android.net.Uri.parse(soundUri);
            // A channel's sound is fixed once the channel exists, so the id is derived from the
            // chosen URI and a new sound produces a new channel instead of editing the old one.
            String channelId = "exercise-timer-" + Integer.toHexString(soundUri.hashCode());
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Сигнал таймера упражнения", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            manager.createNotificationChannel(channel);
            // Step ids 1 to 6 open the parent program screen and get step-specific text; matches()
            // covers the whole string, so other suffixes fall through.
            boolean honestConversationStep = program.matches("honest-conversation--step-[1-6]");
            String routeProgram = honestConversationStep ? "honest-conversation" : program;

            PendingIntent content = PendingIntent.getActivity(context, COMPLETION_ID,
                    new Intent(context, MainActivity.class)
                            .setData(android.net.Uri.parse("norletia://program/" + routeProgram))
                            .putExtra("program", routeProgram)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Same receiver as the alarm but with its own action and URI scheme, so TimerReceiver
            // routes this tap to cancel rather than finish.
            PendingIntent stop = PendingIntent.getBroadcast(context, STOP_ID,
                    new Intent(context, TimerReceiver.class)
                            .setAction("ru.norletia.TIMER_STOP")
                            .setData(android.net.Uri.parse("norletia://timer-stop/" + program))
                            .putExtra("program", program),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("МИРА · Без маски")
                    .setContentText(honestConversationStep
                            ? "Время этапа закончилось. Можно продолжить или завершить упражнение."
                            : "Время упражнения закончилось. Можно завершить и вернуться к своим делам.")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(content).setAutoCancel(true)
                    .addAction(new Notification.Action.Builder(null, "Остановить сигнал", stop).build())
                    .build();
            manager.notify("timer:" + program, COMPLETION_ID, notification);
            return true;
        } catch (Exception ignored) { return false; }
    }
}
