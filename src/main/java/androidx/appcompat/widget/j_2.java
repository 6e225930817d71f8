package androidx.appcompat.widget;

import com.velnerix.parsvpnpublic.LoginActivity;

/**
 * Runnable posted to the UI thread. kind selects the role: 6 enables (true) or disables (false)
 * the login button of a LoginActivity target.
 */
public final class j_2 implements Runnable {
    public final Object target;
    public final int kind;
    public final boolean flag;

    public j_2(Object target, int kind, boolean flag) {
        this.target = target;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                ((LoginActivity) target).loginButton.setEnabled(flag);
                break;
        }
    }
}
