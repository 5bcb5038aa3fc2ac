/*
 * Keeps one morning notification per day from a server-supplied plan and reports delivery receipts
 * back. sync stores a snapshot under KEY: the user, the plan, access, and server time with
 * monotonic-clock and boot markers. schedule then picks the earliest eligible plan item, remembers
 * it under "mira-alarm" and sets one elapsed-realtime alarm. When the alarm arrives, fire rechecks
 * everything against the estimated server time, records the item as received, queues a receipt,
 * shows the notification and asks SyncJob to run. flush later posts the queued receipts. Entry
 * points that change state lock the class so the alarm, snapshot and lists stay consistent.
 */
package ru.norletia.preview;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MiraMorningEngine {
    /**
     * KEY holds the whole snapshot written by sync. CHANNEL is both created in show and checked in
     * allowed.
     */
    private static final String KEY = "mira-state",
        CHANNEL = "mira-morning-v1";
    /**
     * Separate ids: ALARM is the broadcast request code, NOTE is the real message and TEST the
     * test notification, so a test never replaces a real message and clear can cancel both.
     */
    private static final int ALARM = 6201, NOTE = 6202, TEST = 6203;

    /**
     * Creates a random id once per install and keeps it in plain preferences. The class lock stops
     * two first calls from storing different ids, and commit writes synchronously before the id is
     * returned.
     */
    public static String device(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mira-install", Context.MODE_PRIVATE);
        synchronized (MiraMorningEngine.class) {
            String id = preferences.getString("device", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("device", id).commit();
            }
            return id;
        }
    }

    /**
     * Missing, empty or malformed stored JSON yields an empty object, so a caller's later
     * getJSONObject throws into its own catch.
     */
    private static JSONObject readObject(Context context, String name) {
        try { return new JSONObject(SecureStore.get(context, name)); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * An empty list here means nothing received or nothing pending.
     */
    private static JSONArray readList(Context context, String name) {
        try { return new JSONArray(SecureStore.get(context, name)); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns -1 if the counter is unavailable. now compares it with a stored default of -2, so a
     * missing stored value never matches.
     */
    private static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    // Server time estimate: monotonic clock since the last sync if the device has not rebooted, otherwise wall clock plus the stored offset.
    private static long now(Context context, JSONObject state) {
        long elapsed = state.optLong("elapsed"), server = state.optLong("server");
        // Same boot and a clock that has not gone backwards: advance the synced server time by
        // monotonic time. Example: server=1,000,000 and elapsed=500 at sync, now elapsed=2,500,
        // giving 1,002,000.
        if (server > 0 && state.optInt("boot", -2) == boot(context) && SystemClock.elapsedRealtime() >= elapsed) {
            return server + SystemClock.elapsedRealtime() - elapsed;
        }
        // After a reboot, fall back to wall clock plus the offset from sync, never earlier than
        // the synced server time.
        return Math.max(server, System.currentTimeMillis() + state.optLong("offset"));
    }

    /**
     * Same request code, action and target each time, so cancel in schedule and clear reaches an
     * alarm set earlier.
     */
    private static PendingIntent intent(Context context) {
        return PendingIntent.getBroadcast(context, ALARM,
            new Intent(context, MiraMorningReceiver.class).setAction("ru.norletia.MIRA_MORNING"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Acts only for an online client session with a stored token and otherwise leaves state alone.
     * Any parse error is swallowed, keeping the previous snapshot and alarm.
     */
    public static synchronized void sync(Context context, JSONObject bootstrap) {
        try {
            JSONObject user = bootstrap.getJSONObject("user"), mira = bootstrap.optJSONObject("mira");
            if (bootstrap.optBoolean("offline") || !"client".equals(user.optString("role"))
                || SecureStore.get(context, "token").isEmpty()) return;
            JSONObject previous = readObject(context, KEY);
            // A snapshot from a different user wipes the alarm, notifications, history and pending
            // receipts before anything new is stored.
            if (!previous.optString("user").isEmpty() && !previous.optString("user").equals(user.getString("id"))) clear(context);
            // No mira block turns the feature off: the alarm and snapshot are dropped, keeping only
            // the user for the check above, and received history and pending receipts stay.
            if (mira == null) { context.getSystemService(AlarmManager.class).cancel(intent(context));
                SecureStore.put(context, "mira-alarm", ""); SecureStore.put(context, KEY, new JSONObject().put("user", user.getString("id")).toString()); return;
            }
            long server = ScheduleMath.iso(bootstrap.getString("serverTime"));
            // A non-positive server time keeps the previous snapshot untouched.
            if (server <= 0) return;
            SecureStore.put(context, KEY, new JSONObject().put("user", user.getString("id")).put("mira", mira)
                .put("access", bootstrap.getJSONObject("access")).put("server", server)
                .put("elapsed", SystemClock.elapsedRealtime()).put("boot", boot(context))
                .put("offset", server - System.currentTimeMillis()).toString());
            JSONObject today = mira.optJSONObject("today");
            // A message the server already marks as shown is recorded locally without a receipt,
            // so schedule and fire skip that date.
            if (today != null && !today.isNull("shownAt")) remember(context, today, false);
            schedule(context);
        } catch (Exception ignored) {}
    }

    /**
     * Always cancels the alarm and forgets the remembered item first, so every early return leaves
     * nothing scheduled. It runs after sync and after every fire.
     */
    public static synchronized void schedule(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        manager.cancel(intent(context)); SecureStore.put(context, "mira-alarm", "");
        if (SecureStore.get(context, "token").isEmpty()) return;
        try {
            JSONObject state = readObject(context, KEY), mira = state.getJSONObject("mira"),
                preferences = mira.getJSONObject("preferences"), access = state.getJSONObject("access");
            long current = now(context, state), until = ScheduleMath.iso(access.optString("until"));
            // No alarm unless access is active and not expired, the cached plan is still valid,
            // and the feature is enabled for this device.
            if (!access.optBoolean("active") || (!access.optBoolean("unlimited") && until <= current)
                || mira.optLong("cacheUntil") <= current || !preferences.optBoolean("enabled") || !preferences.optBoolean("thisDevice")) return;
            // Dates are ISO yyyy-MM-dd in the user's timezone, so string comparison matches date
            // order.
            String today = Instant.ofEpochMilli(current).atZone(ZoneId.of(preferences.getString("timezone"))).toLocalDate().toString();
            JSONArray plan = mira.optJSONArray("plan"); if (plan == null) return;
            // Pick the earliest planned message that is still due (up to two hours late) and not yet shown.
            JSONObject earliest = null;
            for (int index = 0; index < plan.length(); index++) {
                JSONObject item = plan.getJSONObject(index); long at = item.optLong("at");
                // Example: at 08:30, an item at 06:00 is 2.5 hours late and skipped, while one at
                // 07:00 stays. With limited access, items at or after until are dropped.
                if (item.optString("date").compareTo(today) < 0 || at < current - 2 * 60 * 60 * 1000L || (!access.optBoolean("unlimited") && at >= until)
                    || !item.isNull("shownAt") || received(context, item.optString("date"))) continue;
                if (earliest == null || at < earliest.optLong("at")) earliest = item;
            }
            if (earliest == null) return;
            SecureStore.put(context, "mira-alarm", earliest.toString());
            // The delay is at least one second, so an overdue item fires about 1 s later. The
            // elapsed clock ignores wall-clock changes, but the system may defer an idle-allowed
            // alarm.
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Math.max(1000, earliest.optLong("at") - current), intent(context));
        } catch (Exception ignored) {}
    }

    /**
     * One entry per date in the received list limits delivery to one message per day.
     */
    private static boolean received(Context context, String date) {
        JSONArray items = readList(context, "mira-received");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && date.equals(item.optString("date"))) return true;
        }
        return false;
    }

    /**
     * Works on a copy, stamping shownAt with estimated server time and the notification channel
     * when it is missing. With retry, a receipt is queued, and a missing date or receipt throws.
     */
    private static void remember(Context context, JSONObject item, boolean retry) throws JSONException {
        // A date already received is ignored, so neither list grows twice for the same day.
        if (received(context, item.getString("date"))) return;
        JSONObject copy = new JSONObject(item.toString());
        if (copy.isNull("shownAt")) copy.put("shownAt", Instant.ofEpochMilli(now(context, readObject(context, KEY))).toString()).put("channel", "notification");
        JSONArray received = readList(context, "mira-received"); received.put(copy);
        SecureStore.put(context, "mira-received", received.toString());
        if (retry) {
            // Queue a receipt to be reported to the server by flush().
            JSONArray pending = readList(context, "mira-pending");
            pending.put(new JSONObject().put("date", item.getString("date")).put("receipt", item.getString("receipt"))
                .put("at", now(context, readObject(context, KEY))));
            SecureStore.put(context, "mira-pending", pending.toString());
        }
    }

    /**
     * Every check is repeated because state may have changed since scheduling. The item must be
     * today's and at most two hours late or one second early. Any failure reschedules without
     * showing anything.
     */
    public static synchronized void fire(Context context) {
        try {
            JSONObject item = new JSONObject(SecureStore.get(context, "mira-alarm")), state = readObject(context, KEY),
                mira = state.getJSONObject("mira"), preferences = mira.getJSONObject("preferences"), access = state.getJSONObject("access");
            long current = now(context, state); String today = Instant.ofEpochMilli(current).atZone(ZoneId.of(preferences.getString("timezone"))).toLocalDate().toString();
            long until = ScheduleMath.iso(access.optString("until"));
            if (SecureStore.get(context, "token").isEmpty() || !preferences.optBoolean("enabled") || !preferences.optBoolean("thisDevice")
                || !access.optBoolean("active") || (!access.optBoolean("unlimited") && until <= current) || current >= mira.optLong("cacheUntil")
                || !today.equals(item.optString("date")) || item.optLong("at") < current - 2 * 60 * 60 * 1000L || item.optLong("at") > current + 1000L
                || received(context, today)) { schedule(context); return; }
            // The item is recorded before showing, so the day counts as delivered and its receipt
            // is queued even if notifications are blocked and show returns false.
            remember(context, item, true);
            show(context, item.optString("text"), "text".equals(preferences.optString("lockscreen")), NOTE, false);
            SyncJob.request(context);
        } catch (Exception ignored) {}
        // Also runs after an exception, and after success it moves the alarm to the next eligible
        // item.
        schedule(context);
    }

    /**
     * True when permission is granted on API 33 and above, app notifications are on, and the
     * channel is either not yet created or not set to none.
     */
    public static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Returns false without posting anything when notifications are not allowed.
     */
    private static boolean show(Context context, String text, boolean lockscreen, int id, boolean test) {
        if (!allowed(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "МИРА · Утренние сообщения", NotificationManager.IMPORTANCE_DEFAULT));
        // A tap opens MainActivity on the mira program and reuses a running instance. The request
        // code id keeps the test and real intents separate.
        PendingIntent target = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class)
            .setData(Uri.parse("norletia://program/__mira__")).putExtra("program", "__mira__")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String publicText = test ? "Проверка: уведомления МИРЫ работают." : "Для вас новое утреннее сообщение";
        // Generic version shown on the lock screen instead of the message text.
        Notification publicNotification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("МИРА · Без маски").setContentText(publicText).setContentIntent(target).build();
        // The real text is shown only with lockscreen "text" and outside a test. Otherwise the
        // generic line is used even when unlocked, with private visibility so the lock screen uses
        // the public version.
        String visible = lockscreen && !test ? text : publicText;
        Notification notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("МИРА · Без маски").setContentText(visible).setStyle(new Notification.BigTextStyle().bigText(visible))
            .setContentIntent(target).setAutoCancel(true).setVisibility(lockscreen ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification).build();
        manager.notify(id, notification); return true;
    }
    /**
     * Posts only the generic check line under TEST, ignoring the text argument.
     */
    public static boolean test(Context context) { return show(context, "", false, TEST, true); }
    public static String history(Context context) { return SecureStore.get(context, "mira-received"); }
    public static String pending(Context context) { return SecureStore.get(context, "mira-pending"); }
    /**
     * cachedDays counts plan entries, and any error yields "{}".
     */
    public static String status(Context context) {
        try {
            JSONObject mira = readObject(context, KEY).optJSONObject("mira");
            return new JSONObject().put("allowed", allowed(context)).put("scheduled", !SecureStore.get(context, "mira-alarm").isEmpty())
                .put("cachedDays", mira == null || mira.optJSONArray("plan") == null ? 0 : mira.optJSONArray("plan").length())
                .put("powerSaving", context.getSystemService(PowerManager.class).isPowerSaveMode()).toString();
        } catch (Exception error) { return "{}"; }
    }

    /**
     * Sends only when receipts are pending and the token still matches the stored one. Network and
     * parse errors reach the caller, and any non-200 response leaves the queue as it was.
     */
    public static void flush(Context context, String token) throws Exception {
        JSONArray pending = readList(context, "mira-pending"); if (pending.length() == 0 || !token.equals(SecureStore.get(context, "token"))) return;
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.example/booking/app-api.php?route=mvp%2Fmira%2Freceipts").openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("X-BM-Session", token);
            byte[] body = new JSONObject().put("items", pending).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length); try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != 200) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) { byte[] chunk = new byte[4096]; int count;
                // Reading stops with an IOException once the body passes 100,000 bytes.
                while ((count = input.read(chunk)) != -1) { bytes.write(chunk, 0, count); if (bytes.size() > 100000) throw new IOException("Response too large"); }
            }
            JSONArray accepted = new JSONObject(bytes.toString("UTF-8")).optJSONArray("accepted"); if (accepted == null) return;
            // The request runs outside the lock. The queue is re-read under the lock so receipts
            // queued meanwhile are kept, and a changed token discards the result.
            synchronized (MiraMorningEngine.class) {
                if (!token.equals(SecureStore.get(context, "token"))) return;
                // Keep receipts the server did not accept, dropping those older than 30 days.
                JSONArray current = readList(context, "mira-pending"), remaining = new JSONArray();
                for (int index = 0; index < current.length(); index++) {
                    JSONObject item = current.getJSONObject(index); boolean confirmed = false;
                    // Accepted entries are matched against pending items by date string only.
                    for (int sent = 0; sent < accepted.length(); sent++) if (item.optString("date").equals(accepted.getString(sent))) confirmed = true;
                    // Age uses wall clock against at, which was stamped in estimated server time.
                    if (!confirmed && System.currentTimeMillis() - item.optLong("at") < 30L * 24 * 60 * 60 * 1000) remaining.put(item);
                }
                SecureStore.put(context, "mira-pending", remaining.toString());
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Cancels the alarm and both notifications and empties all four stored values. The install id
     * is kept.
     */
    public static synchronized void clear(Context context) {
        context.getSystemService(AlarmManager.class).cancel(intent(context));
        context.getSystemService(NotificationManager.class).cancel(NOTE); context.getSystemService(NotificationManager.class).cancel(TEST);
        for (String key : new String[]{KEY, "mira-alarm", "mira-received", "mira-pending"}) SecureStore.put(context, key, "");
    }

}
