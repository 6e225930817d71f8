/*
 * Drives the app under Robolectric much as Android would. launch builds an activity, and runUntil
 * loops: it idles the main looper, calls follow, and tests the condition. follow first drains
 * started services and then opens at most one started activity, recording intents without a
 * component in outside. Services are cached by class name in services, so starting and binding
 * share one instance. bindable hands a service's binder to the shadow application for bindService.
 */
package com.velnerix.parsvpnpublic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as Android would under Robolectric: starts each activity the shown one asks for. */
public final class AppDriver {
    /**
     * The activity conditions are tested on; launch and follow replace it. It is null until the
     * first launch.
     */
    public Activity current;
    /** Intents the app sent out of itself (no component), in order. */
    public final List<Intent> outside = new ArrayList<>();
    public final Map<String, Service> services = new HashMap<>();

    /** Services run as Android runs them: one instance each, started and bound through it. */
    public Service service(Class<? extends Service> type, Intent intent) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create runs only once per class and keeps the intent of the first request;
            // onStartCommand is delivered separately by follow.
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type.getName(), service);
        }
        return service;
    }

    public void bindable(Class<? extends Service> type) {
        bindable(type, null);
    }

    public void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(action);
        // onBind is called once, now, and that binder is returned for this exact intent from then
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service(type, intent).onBind(intent));
    }

    public Activity launch(Class<? extends Activity> screen) {
        current = Robolectric.buildActivity(screen).setup().get();
        return current;
    }

    /** Lets the app run (main looper, timers, background threads) until the condition holds or the time is up. */
    public boolean runUntil(Predicate<Activity> done, long millis) throws Exception {
        // The deadline is wall-clock time. Each pass advances the looper clock 100 ms and then
        // sleeps 50 ms, so simulated time runs ahead of real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            // The condition is never tested while no activity is shown.
            if (current != null && done.test(current)) return true;
            // The real sleep lets background threads such as HTTP calls make progress between
            // passes.
            Thread.sleep(50);
        }
        return false;
    }

    /** Opens the next activity the app started, if any. */
    public void follow() throws Exception {
        Intent started;
        // Every started service gets onStartCommand, with flags 0 and startId 1, before any
        // activity is opened.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            service(type.asSubclass(Service.class), started).onStartCommand(started, 0, 1);
        }
        // Only one activity is opened per call; any later ones wait for the next call.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return;
        if (next.getComponent() == null) {
            outside.add(next);
            return;
        }
        Class<?> type = Class.forName(next.getComponent().getClassName());
        // A component that is not an Activity is consumed and ignored.
        if (Activity.class.isAssignableFrom(type)) {
            current = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
        }
    }

    /** A finger's tap at the middle of the view, dispatched through the window as a touch would be. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the view's centre in window coordinates. For example, a 200x50 view at
        // (20,100) is tapped at (120,125).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click that the UP event posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public File screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        DisplayMetrics display = current.getResources().getDisplayMetrics();
        int width = display.widthPixels, height = display.heightPixels;
        // Lays the decor view out at exactly the display size before drawing, so the bitmap
        // matches the screen. At AppStart's 360x640dp xxhdpi, that is 1080x1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
