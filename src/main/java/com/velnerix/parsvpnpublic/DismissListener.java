/*
 * Adapts Android's dialog dismiss event to a DismissCallback, calling onComplete for each
 * dismissal the dialog reports.
 */
package com.velnerix.parsvpnpublic;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final DismissCallback callback;

    public DismissListener(DismissCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        callback.onComplete();
    }
}
