/*
 * A thin wrapper over an androidx ActivityResultLauncher that starts its contract with an Intent
 * as input and can release the registration.
 */
package result;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

/** The launcher BaseActivity.registerForResult returns: starts the registered contract. */
public final class ResultLauncher {
    public final ActivityResultLauncher launcher;

    public ResultLauncher(ActivityResultLauncher launcher) {
        this.launcher = launcher;
    }

    /**
     * The launcher is raw-typed, so passing the Intent is unchecked.
     */
    @SuppressWarnings("unchecked")
    public void launch(Intent intent) {
        launcher.launch(intent);
    }

    public void unregister() {
        launcher.unregister();
    }
}
