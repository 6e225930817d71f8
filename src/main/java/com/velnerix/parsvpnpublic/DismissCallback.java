/*
 * Single-method callback that DismissListener invokes when a dialog is dismissed.
 */
package com.velnerix.parsvpnpublic;

public interface DismissCallback {
    void onComplete();
}
