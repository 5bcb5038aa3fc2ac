/*
 * Tells the user of the changes that a snapshot's "alerts" lists as {"items":[{"id","text"}]}. An
 * item whose id has not been told before is posted as a notification while the app is not
 * visible, and only remembered while it is. The told ids are kept in SecureStore, so no change is
 * told twice, and sign-out, which clears the store, forgets them.
 */
package ru.norletia.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChangeNotifier {
    private static final String CHANNEL = "change-alerts-v1";
    private static final int NOTE = 6301;

    public static synchronized void sync(Context context, JSONObject alerts, boolean visible) {
        if (alerts == null) return;
        try {
            JSONArray items = alerts.getJSONArray("items"), told;
            try { told = new JSONArray(SecureStore.get(context, "alerts-told")); } catch (Exception error) { told = new JSONArray(); }
            Set<String> known = new HashSet<>();
            for (int i = 0; i < told.length(); i++) known.add(told.getString(i));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); String id = item.getString("id");
                if (!known.add(id)) continue;
                if (!visible) show(context, id, item.optString("text"));
                told.put(id);
            }
            SecureStore.put(context, "alerts-told", told.toString());
        } catch (Exception ignored) {}
    }

    private static void show(Context context, String id, String text) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Изменения", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pending = PendingIntent.getActivity(context, NOTE, new Intent(context, MainActivity.class).setData(Uri.parse("norletia://program/")).putExtra("program", "").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The change id is the tag, so each change keeps a notification of its own.
        manager.notify("alert:" + id, NOTE, new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("МИРА · Без маски").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }
}
