/*
 * Alarm broadcast receiver that passes every morning alarm to MiraMorningEngine.fire, which
 * handles all checks.
 */
package ru.norletia.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiraMorningReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        MiraMorningEngine.fire(context);
    }
}
