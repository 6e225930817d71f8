package outline;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import app.compat.ShapeClipDelegate;

/**
 * An outline provider that takes the outline from its delegate. Kind 2: target is a
 * app.compat.ShapeClipDelegate and the outline is its shape path (none while the path is empty).
 */
public final class DelegatingOutlineProvider extends ViewOutlineProvider {

    public final int kind;
    public final Object target;

    public DelegatingOutlineProvider(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        ShapeClipDelegate delegate = (ShapeClipDelegate) target;
        if (!delegate.shapePath.isEmpty()) {
            outline.setPath(delegate.shapePath);
        }
    }
}
