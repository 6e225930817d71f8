package app.compat;

public final class ArcPathEdge extends common.Strategy {
    @Override
    public final void getCornerPath(float width, float height, PathBuilder builder) {
        builder.reset(height * width, 180.0F, 90.0F);
        // sin(90°) is 1 and sin(0°) is 0, so the line goes to (height * width, 0).
        double startX = Math.sin(Math.toRadians(90.0F)) * height * width;
        double startY = Math.sin(Math.toRadians(0.0F)) * height * width;
        builder.lineTo((float) startX, (float) startY);
    }
    protected ArcPathEdge() {
        super((base.InitToken) null);
    }
}
