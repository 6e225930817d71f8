/*
 * Attaches one shared DefaultLifecycleObserver to each created activity that is a LifecycleOwner.
 * Activities that are not LifecycleOwners get no observer, and every other callback does nothing.
 */
package com.velnerix.parsvpnpublic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Adds the application's lifecycle observer to every activity the app creates, so that the
 * observer's onResume/onPause follow the activity on screen.
 */
public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final DefaultLifecycleObserver observer;

    public AppLifecycleCallbacks(DefaultLifecycleObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Adding the observer here, before the activity starts, lets it receive that activity's
        // first onStart and onResume.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(observer);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
