package com.velnerix.parsvpnpublic;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * Counts up once per second. Each countdown lasts 824 000 ms and starts again when it ends, so the
 * time goes on for as long as the timer is not cancelled.
 */
public final class StopwatchTimer extends CountDownTimer {
    public final MainActivity activity;

    @Override
    public final void onFinish() {
        start();
    }

    @Override
    public final void onTick(long t) {
        // Displays the time before advancing it, so the first tick shows the starting value.
        // 00:59:59 rolls over to 01:00:00.
        activity.elapsedTimeText = (MainActivity.padTime(activity, activity.hours) + ":" + MainActivity.padTime(activity, activity.minutes) + ":" + MainActivity.padTime(activity, activity.seconds));
        if (activity.seconds == 59) {
            ++activity.minutes;
            activity.seconds = 0;
        } else {
            activity.seconds++;
        }
        if (activity.minutes == 60) {
            activity.minutes = 0;
            activity.hours++;
        }

        Log.d("marshal_mainACtivity", "onTick: " + activity.elapsedTimeText);
        activity.connectionTime.setText(activity.elapsedTimeText);
    }

    public StopwatchTimer(MainActivity activity) {
        super(824000L, 1000L);
        this.activity = activity;
    }
}
