package app.compat;

import android.graphics.Path;

/**
 * Builds the path of one shape corner or edge. It starts on the left edge at (0, startY) and
 * records the shadow angles with the end point of each segment.
 */
public class PathBuilder {

    public final Path path = new Path();
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float currentShadowAngle;
    public float endShadowAngle;

    public void reset(float startY, float shadowStartAngle, float shadowSweepAngle) {
        this.startX = 0.0F;
        this.startY = startY;
        this.endX = 0.0F;
        this.endY = startY;
        this.currentShadowAngle = shadowStartAngle;
        this.endShadowAngle = (shadowStartAngle + shadowSweepAngle) % 360.0F;
        path.reset();
        path.moveTo(0.0F, startY);
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        this.endX = x;
        this.endY = y;
    }
}
