package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnerix.parsvpnpublic.MyVPNApplication;

/**
 * Receiver; kind selects the role: 2 reloads the managed configuration of a MyVPNApplication
 * target when the app restrictions change.
 */
public final class AppRestrictionsReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public AppRestrictionsReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 2:
                ((MyVPNApplication) target).refreshManagedData();
                break;
        }
    }
}
