/*
 * Draws a ring of 80 small rounded bars pointing out from the center and spins the ring with a
 * property animator that drives setRotationAngle. The constructor builds the animator to turn from
 * 0 to -360 degrees every 5 seconds, repeating forever, but does not start it, so the ring stays
 * still until a caller starts it. The view measures itself square and sizes every bar from that
 * side, and setColors repaints all bars in one color.
 */
package com.velnerix.parsvpnpublic.CustomView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velnerix.parsvpnpublic.R;

public class LoadingSpinnerView extends View {
    public Paint paint;
    public Path arcPath;
    public int[] segmentColors;

    public ObjectAnimator animator;
    public float rotationAngle;

    /**
     * Getter and setter for the "rotationAngle" property that ObjectAnimator finds by name;
     * renaming them stops the animation.
     */
    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        invalidate();
    }


    /**
     * Square side chosen in onMeasure; onDraw uses it instead of getWidth and getHeight.
     */
    public int size;

    /**
     * Ratios of the side: with size 600 the ring radius is 200 and each bar is 21 px long, 6 px
     * wide, with 12 px corners.
     */
    public final int segmentCount = 80;
    public final float segmentLengthRatio = 0.035f;
    public final float segmentWidthRatio = 0.01f;
    public final float cornerRadiusRatio = 0.02f;

    public LoadingSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        rotationAngle = 0f; // Initial rotation angle

        paint = new Paint();


        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // One color per bar, all starting as the disconnected color.
        segmentColors = new int[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            segmentColors[i] = getResources().getColor(R.color.start_btn_disconnected);
        }

        // A negative angle turns the canvas counterclockwise, so the ring spins counterclockwise.
        animator = ObjectAnimator.ofFloat(this, "rotationAngle", 0f, -360f);
        animator.setDuration(5000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);

    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller spec size and ignores the measure mode.
        int desiredSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        size = desiredSize;
        setMeasuredDimension(size, size);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = size / 2;
        int centerY = size / 2;
        int radius = size / 3;
        int segmentLength = (int) (size * segmentLengthRatio);
        int segmentWidth = (int) (size * segmentWidthRatio);
        float cornerRadius = size * cornerRadiusRatio;

        canvas.save(); // Save the current canvas matrix for later restoration

        // Rotation for the whole ring, applied once; each bar's own rotation is added on top of
        // it.
        canvas.rotate(rotationAngle, centerX, centerY);

        for (int i = 0; i < segmentCount; i++) {
            canvas.save(); // Save the canvas state before rotation
            // 360 / 80 = 4.5 degrees between bars.
            float angle = 360f / segmentCount * i;
            canvas.rotate(angle, centerX, centerY);

            paint.setColor(segmentColors[i]);

            arcPath = new Path();
            // Each bar is drawn straight up from the center, between radius and radius +
            // segmentLength, and the canvas rotation moves it into place.
            arcPath.addRoundRect(centerX - segmentWidth / 2f, centerY - radius - segmentLength,
                    centerX + segmentWidth / 2f, centerY - radius, cornerRadius, cornerRadius, Path.Direction.CW);

            canvas.drawPath(arcPath, paint);

            canvas.restore(); // Restore the canvas state to avoid accumulation of transformations
        }

        canvas.restore(); // Restore the original canvas matrix
    }

    public void setColors(int color) {
        // Every slot is overwritten, so per-bar colors cannot be set through this method.
        for (int i = 0; i < segmentCount; i++) {
            segmentColors[i] = color;
        }
        invalidate();
    }



}
