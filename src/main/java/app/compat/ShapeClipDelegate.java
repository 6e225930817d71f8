package app.compat;

import android.graphics.Path;
import android.view.View;

/**
 * Clips a view to a shape: by its outline, or, when forceCompatClipping is set, by drawing (the
 * subclass decides). shapePath holds the shape the outline follows.
 */
public abstract class ShapeClipDelegate {

    public boolean forceCompatClipping;
    public final Path shapePath = new Path();

    public abstract boolean usesCompatClipping();

    public abstract void updateClipping(View view);
}
