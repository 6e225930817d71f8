/*
 * Clips a view to its outline through a delegating outline provider, switching to compat clipping
 * with plain invalidation whenever the inherited forceCompatClipping flag is set.
 */
package app.compat;

import android.view.View;

public final class OutlineClipBehavior extends ShapeClipDelegate {
    public OutlineClipBehavior(View view) {
        setupOutline(view);
    }

    @Override
    public final boolean usesCompatClipping() {
        return forceCompatClipping;
    }

    private void setupOutline(View view) {
        view.setOutlineProvider(new outline.DelegatingOutlineProvider(2, this));
    }

    @Override
    public final void updateClipping(View view) {
        view.setClipToOutline(!forceCompatClipping);
        if (forceCompatClipping) view.invalidate();
        else view.invalidateOutline();
    }
}
