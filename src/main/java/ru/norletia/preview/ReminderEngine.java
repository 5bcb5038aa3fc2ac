/*
 * Keeps one pending alarm for the next due notification: a program reminder, the daily summary, or
 * an access warning or expiry notice. Each is computed from a server snapshot that sync stores
 * encrypted. sync records the server time with elapsed-realtime and boot anchors, then calls
 * schedule. schedule cancels the old alarm, picks the earliest candidate and stores its JSON under
 * "alarm". When the alarm goes off, fire accepts only an item equal to that stored JSON, shows or
 * skips the notification, records markers or the daily budget, and schedules again; all public
 * methods are synchronized on the class, so these steps never interleave.
 */
package ru.norletia.preview;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderEngine {
    /**
     * Channel id shared by every notification posted here; show recreates it before each post.
     */
    private static final String CHANNEL = "program-reminders-v2";
    /**
     * Single request code for the reminder alarm, so only one alarm intent is ever pending and a
     * new one replaces the old.
     */
    private static final int ALARM = 6001;

    /**
     * A missing entry decrypts to "" and fails to parse, giving an empty object; callers then
     * throw on getJSONObject("access") and give up quietly.
     */
    private static JSONObject state(Context context) {
        try { return new JSONObject(SecureStore.get(context, "reminders")); } catch (Exception error) { return new JSONObject(); }
    }
    /**
     * Device boot counter, or -1 where the setting cannot be read; stored with each sync so a
     * reboot can be detected.
     */
    private static int boot(Context context) { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
    /** Estimates server time from the last sync; elapsed realtime is trusted only while the device has not rebooted. */
    private static long now(Context context, JSONObject state) {
        // Wall clock stands in as the server base when no sync has been stored.
        long serverBase = state.optLong("receivedServer", System.currentTimeMillis()), localBase = state.optLong("receivedElapsed");
        // Same boot and a non-decreasing elapsed clock means server time advances by the elapsed
        // time since sync. Example: receivedServer 1,000,000, receivedElapsed 500 and elapsed now
        // 2,500 give 1,002,000. The default -2 never equals boot(), so a snapshot without a boot
        // field uses the fallback.
        if (state.optInt("boot", -2) == boot(context) && SystemClock.elapsedRealtime() >= localBase) return serverBase + SystemClock.elapsedRealtime() - localBase;
        // After a reboot the wall clock, corrected by the offset seen at sync, is used, but never
        // earlier than the synced server time.
        return Math.max(serverBase, System.currentTimeMillis() + state.optLong("offset"));
    }
    /**
     * Does nothing without a stored token, for a user role other than client, for offline
     * snapshots, or for a missing or unparsable serverTime; any exception drops the snapshot
     * silently.
     */
    public static synchronized void sync(Context context, String snapshot) {
        if (SecureStore.get(context, "token").isEmpty()) return;
        try {
            JSONObject source = new JSONObject(snapshot); if (!"client".equals(source.getJSONObject("user").optString("role")) || source.optBoolean("offline")) return;
            long server = ScheduleMath.iso(source.getString("serverTime")); if (server == 0) return;
            // These are the anchors now() reads; boot is stored with the elapsed time because
            // elapsed realtime restarts at every boot.
            source.put("receivedServer", server).put("receivedElapsed", SystemClock.elapsedRealtime()).put("offset", server - System.currentTimeMillis()).put("boot", boot(context));
            SecureStore.put(context, "reminders", source.toString());
            // The snapshot must be saved first, because schedule reads it back from the store
            // rather than taking it as an argument.
            schedule(context); MiraMorningEngine.sync(context, source); SyncJob.ensure(context); ChangeNotifier.sync(context, source.optJSONObject("alerts"), MainActivity.visible);
        } catch (Exception ignored) {}
    }
    /**
     * Extras are not part of PendingIntent matching, so the item-less intent built for cancel
     * matches the one carrying an item, and FLAG_UPDATE_CURRENT swaps in the newest item's extras.
     */
    private static PendingIntent alarmIntent(Context context, JSONObject item) {
        Intent intent = new Intent(context, ReminderReceiver.class).setAction("ru.norletia.REMINDER");
        if (item != null) intent.putExtra("item", item.toString());
        return PendingIntent.getBroadcast(context, ALARM, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Sent-count record holding a date and a count for the daily limit; empty when absent or
     * unreadable.
     */
    private static JSONObject budget(Context context) { try { return new JSONObject(SecureStore.get(context, "program-budget")); } catch (Exception error) { return new JSONObject(); } }
    /**
     * Without workspace preferences there are no quiet hours or limit, so every instant passes;
     * otherwise the defaults are quiet 22:00 to 08:00 and three per day.
     */
    private static boolean allowed(Context context, JSONObject state, long at) {
        JSONObject preferences = state.optJSONObject("workspacePreferences"); if (preferences == null) return true;
        JSONObject sent = budget(context);
        return ReminderPolicy.allowed(at, preferences.optString("timezone", "Asia/Yekaterinburg"), preferences.optString("quietStart", "22:00"), preferences.optString("quietEnd", "08:00"), preferences.optBoolean("remindersPaused"), preferences.optInt("dailyLimit", 3), sent.optString("date"), sent.optInt("count"));
    }
    /**
     * Counts a shown program reminder against the local day of at: the same date increments, a new
     * date restarts at 1. Skipped without preferences, matching allowed.
     */
    private static void countSent(Context context, JSONObject state, long at) throws JSONException {
        JSONObject preferences = state.optJSONObject("workspacePreferences"); if (preferences == null) return;
        JSONObject sent = budget(context); String date = ReminderPolicy.date(at, preferences.optString("timezone", "Asia/Yekaterinburg"));
        sent.put("count", date.equals(sent.optString("date")) ? sent.optInt("count") + 1 : 1).put("date", date);
        SecureStore.put(context, "program-budget", sent.toString());
    }
    private static JSONObject item(String kind, String program, long at, String until) throws JSONException { return new JSONObject().put("kind", kind).put("program", program).put("at", at).put("until", until); }
    /**
     * Key of the "sent" flag for one-time notices; it pairs the kind with the access end or
     * summary date, so a new date or a renewed access gets a fresh flag.
     */
    private static String marker(JSONObject item) { return item.optString("kind") + ":" + item.optString("until"); }
    public static synchronized void schedule(Context context) {
        // The previous alarm is cancelled and forgotten first, so every early return or exception
        // below leaves no alarm set.
        AlarmManager manager = context.getSystemService(AlarmManager.class); manager.cancel(alarmIntent(context, null)); SecureStore.put(context, "alarm", "");
        if (SecureStore.get(context, "token").isEmpty()) return;
        try {
            // Access counts as active when flagged and either unlimited or ending after the
            // estimated server time; an unparsable until is 0 and so already past.
            JSONObject source = state(context), access = source.getJSONObject("access"); long now = now(context, source), until = ScheduleMath.iso(access.optString("until")); boolean active = access.optBoolean("active") && (access.optBoolean("unlimited") || until > now);
            JSONArray programs = source.optJSONArray("programs"); JSONObject preferences = source.optJSONObject("workspacePreferences");
            JSONObject best = null; long bestAt = Long.MAX_VALUE;
            // Program reminders are skipped entirely while paused or with a daily limit of zero,
            // since allowed would reject every slot.
            if (active && programs != null && (preferences == null || (!preferences.optBoolean("remindersPaused") && preferences.optInt("dailyLimit", 3) > 0))) {
                for (int i = 0; i < programs.length(); i++) {
                    JSONObject program = programs.getJSONObject(i), settings = program.optJSONObject("settings"); if (settings == null || !settings.optBoolean("connected")) continue;
                    JSONObject reminders = settings.optJSONObject("effectiveReminders"); if (reminders == null || !reminders.optBoolean("enabled")) continue;
                    List<Integer> days = new ArrayList<>(); List<String> times = new ArrayList<>(); JSONArray dayArray = reminders.optJSONArray("days"), timeArray = reminders.optJSONArray("times"); if (dayArray == null || timeArray == null) continue;
                    for (int d = 0; d < dayArray.length(); d++) days.add(dayArray.getInt(d));
                    for (int t = 0; t < timeArray.length(); t++) times.add(timeArray.getString(t));
                    // First slot strictly after now in the program's own timezone, or
                    // Long.MAX_VALUE if none falls in the scan window.
                    long at = ScheduleMath.next(now, reminders.getString("timezone"), days, times);
                    // Steps past slots blocked by quiet hours or the budget, at most 32 times.
                    for (int tries = 0; tries < 32 && at < Long.MAX_VALUE && !allowed(context, source, at); tries++) at = ScheduleMath.next(at, reminders.getString("timezone"), days, times);
                    // allowed is checked again because the loop can stop on a 32nd blocked slot;
                    // limited access also drops slots at or after its end.
                    if (at != Long.MAX_VALUE && allowed(context, source, at) && at < bestAt && (access.optBoolean("unlimited") || at < until)) {
                        bestAt = at; best = item("program", program.getString("id"), at, access.optString("until"));
                    }
                }
            }
            JSONObject settings = source.optJSONObject("dailySettings"), summary = source.optJSONObject("dailySummary");
            if (active && settings != null && settings.optBoolean("enabled") && summary != null && summary.optInt("entries") > 0) {
                ZoneId zone = ZoneId.of(settings.optString("timezone", "Asia/Yekaterinburg")); LocalDate day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
                // Only a summary dated with the current local day in the summary timezone is
                // scheduled.
                if (day.toString().equals(summary.optString("date"))) {
                    // Fires at the configured local time today, or one second from now if that
                    // time has passed. Example: time 20:30 and now 21:00 local gives now + 1000
                    // ms.
                    JSONObject summaryItem = item("daily-summary", "__daily-summary__", Math.max(now + 1000L, day.atTime(LocalTime.parse(settings.optString("time", "20:30"))).atZone(zone).toInstant().toEpochMilli()), day.toString());
                    if (!"sent".equals(SecureStore.get(context, marker(summaryItem))) && summaryItem.getLong("at") < bestAt) { bestAt = summaryItem.getLong("at"); best = summaryItem; }
                }
            }
            // Expiry notices apply only to limited access with a parsable end whose status is
            // neither revoked nor pending.
            if (!access.optBoolean("unlimited") && until > 0 && !"revoked".equals(access.optString("status")) && !"pending".equals(access.optString("status"))) {
                for (String kind : new String[]{"warning", "expired"}) {
                    if ("warning".equals(kind) && until <= now) continue;
                    // The warning is due 172,800,000 ms (48 hours) before the end and the expiry
                    // notice at the end, both at least one second ahead; kinds already marked sent
                    // are not chosen.
                    JSONObject item = item(kind, "", Math.max(now + 1000L, "warning".equals(kind) ? until - 172_800_000L : until), access.optString("until"));
                    if (!"sent".equals(SecureStore.get(context, marker(item))) && item.getLong("at") < bestAt) { bestAt = item.getLong("at"); best = item; }
                }
            }
            // The delay runs on elapsed realtime, at least one second, so wall-clock changes do
            // not move the alarm; the stored copy is what fire compares against.
            if (best != null) { SecureStore.put(context, "alarm", best.toString()); manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(1000, bestAt - now), alarmIntent(context, best)); }
        } catch (Exception ignored) {}
    }
    /**
     * An intent whose extra differs from the stored alarm JSON is ignored without rescheduling.
     */
    public static synchronized void fire(Context context, String serialized) {
        try {
            if (serialized == null || !serialized.equals(SecureStore.get(context, "alarm"))) return;
            JSONObject item = new JSONObject(serialized), source = state(context), access = source.getJSONObject("access"); long now = now(context, source), until = ScheduleMath.iso(access.optString("until"));
            // An alarm delivered more than one second before its time, by the estimated server
            // clock, is rescheduled instead of shown.
            if (item.optLong("at") > now + 1000) { schedule(context); return; }
            String kind = item.getString("kind"), program = item.optString("program");
            if ("program".equals(kind)) {
                // Access may have ended, or the budget or quiet hours changed, since the alarm was
                // set; these cases reschedule instead of showing.
                if (!access.optBoolean("active") || (!access.optBoolean("unlimited") && until <= now)) { schedule(context); return; }
                if (!allowed(context, source, now)) { schedule(context); return; }
                String body = "Можно уделить несколько минут своей программе.";
                // Only a notification that was actually posted uses up the daily budget.
                if (show(context, program, body, 6002)) countSent(context, source, now);
            } else if ("daily-summary".equals(kind)) {
                if (access.optBoolean("active") && (access.optBoolean("unlimited") || until > now)) show(context, "__daily-summary__", "Ваш итог дня готов. Его можно посмотреть в приложении.", 6004);
                // Marked sent whether or not access was active or the notice posted, so the
                // summary is offered at most once per date.
                SecureStore.put(context, marker(item), "sent");
            } else if (!"revoked".equals(access.optString("status"))) {
                String body = "warning".equals(kind) ? "Срок доступа скоро закончится. Подробности в приложении." : "Срок доступа закончился. Сохранённая история доступна в приложении.";
                show(context, "", body, 6003); SecureStore.put(context, marker(item), "sent");
            }
        } catch (Exception ignored) {}
        // Reached after handling or an exception; the early returns above have already
        // rescheduled, except the mismatch check.
        schedule(context);
    }
    private static boolean show(Context context, String program, String text, int requestCode) {
        // On API 33 and later, returns false without posting when the notification permission is
        // not granted.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания и доступ", NotificationManager.IMPORTANCE_DEFAULT));
        // The request code doubles as the notification id, so program reminders, access notices
        // and the summary each replace their own previous notification; the deep link carries the
        // program id, empty for access notices.
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, new Intent(context, MainActivity.class).setData(Uri.parse("norletia://program/" + program)).putExtra("program", program).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(requestCode, new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("МИРА · Без маски").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
        return true;
    }
    /**
     * Stops alarms, notifications and the sync job but keeps stored data, including the snapshot
     * and token.
     */
    public static synchronized void cancelReminders(Context context) {
        MiraMorningEngine.clear(context);
        context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, null));
        context.getSystemService(NotificationManager.class).cancelAll();
        SyncJob.cancel(context);
    }
    public static synchronized void clear(Context context) {
        cancelReminders(context);
        // With the token gone, sync and schedule return early afterwards.
        SecureStore.clear(context);
    }
}
