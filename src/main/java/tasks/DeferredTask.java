package tasks;

import com.velnerix.parsvpnpublic.MainActivity;

/**
 * Work posted on the main screen's handler. Kind 18 (posted at the end of onResume): onResume
 * starts from the disconnected look, so a session that is still up gets its connected look and
 * its running stopwatch back, counted from the stored start time.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 18) {
            MainActivity activity = (MainActivity) target;
            if (activity.appConfig.isConnected() && !activity.connectedLookShown) {
                activity.connectedLookShown = Boolean.TRUE;
                activity.updateElapsedTime();
                activity.startConnectionTimer();
            }
        }
    }
}
