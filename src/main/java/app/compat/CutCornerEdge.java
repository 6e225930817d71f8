/*
 * Draws a corner as one straight cut from (0, height × width) to (height × width, 0), so the
 * length the cut reaches along each edge is the product of both arguments.
 */
package app.compat;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.ShapePath;

public final class CutCornerEdge extends CornerTreatment {
    @Override
    public final void getCornerPath(float width, float height, ShapePath builder) {
        builder.reset(0.0F, height * width, 180.0F, 90.0F);
        // sin(90°) is 1 and sin(0°) is 0, so the line goes to (height * width, 0).
        double endX = Math.sin(Math.toRadians(90.0F)) * height * width;
        double endY = Math.sin(Math.toRadians(0.0F)) * height * width;
        builder.lineTo((float) endX, (float) endY);
    }
    protected CutCornerEdge() {
    }
}
