/*
 * Routes timer broadcasts by action, with stop going to cancel and the alarm going to finish; a
 * null or malformed program extra is rejected inside both.
 */
package ru.norletia.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String program = intent.getStringExtra("program");
        if ("ru.norletia.TIMER_STOP".equals(intent.getAction()))
            TimerEngine.cancel(context, program);
        else if ("ru.norletia.TIMER".equals(intent.getAction()))
            TimerEngine.finish(context, program);
    }
}
