package androidx.appcompat.widget;

import com.velnerix.parsvpnpublic.LoginActivity;

/**
 * Runnable posted to the UI thread. kind selects the role: 6 enables (true) or disables (false)
 * the login button of a LoginActivity target.
 */
public final class SetEnabledTask implements Runnable {
    public final Object target;
    public final int kind;
    public final boolean enabled;

    public SetEnabledTask(Object target, int kind, boolean enabled) {
        this.target = target;
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                ((LoginActivity) target).loginButton.setEnabled(enabled);
                break;
        }
    }
}
