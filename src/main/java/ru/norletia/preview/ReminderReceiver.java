/*
 * Routes the reminder alarm action to ReminderEngine.fire with its item extra; any other broadcast
 * it receives reschedules both reminder engines, ensures the sync job and requests a sync.
 */
package ru.norletia.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ru.norletia.REMINDER".equals(intent.getAction())) ReminderEngine.fire(context, intent.getStringExtra("item"));
        else {
            ReminderEngine.schedule(context);
            MiraMorningEngine.schedule(context);
            SyncJob.ensure(context);
            SyncJob.request(context);
        }
    }
}
