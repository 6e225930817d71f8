/*
 * Draws a filled circle sized to the view and, on top, an open stroked arc lit by a
 * white-to-transparent radial gradient centered at the top middle, so the arc is brightest near
 * the top and fades lower down. The fill color starts from a resource and is replaced by
 * setColors; the arc paint does not change.
 */
package com.velnerix.parsvpnpublic.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velnerix.parsvpnpublic.R;

public class StartBtnView extends View {
    public Paint circlePaint;
    public Paint glowPaint;

    public StartBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);

        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.start_btn_disconnected));
        circlePaint.setStyle(Paint.Style.FILL);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(10f);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        // 0.49 leaves a small margin; a 400 × 300 view gives radius 147.
        float circleRadius = Math.min(width, height) * 0.49f;
        float centerX = width / 2f;
        float centerY = height / 2f;

        canvas.drawOval(new RectF(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius), circlePaint);

        // The glow has a fixed 400 px radius; CLAMP keeps the transparent end color beyond it, so
        // arc parts farther than 400 px from the top center are not visible.
        RadialGradient radialGradient = new RadialGradient(
                centerX, 0, 400,
                Color.WHITE, Color.TRANSPARENT,
                Shader.TileMode.CLAMP);

        glowPaint.setShader(radialGradient);

        // Arc bounds are inset 70 px from every edge.
        RectF arcRect = new RectF(10 + 60, 10 + 60, width - 10 - 60, height - 10 - 60);
        Path path = new Path();
        // Starts at 50° (lower right, angles clockwise from three o'clock) and sweeps 280°
        // counterclockwise to 130°, leaving an 80° gap at the bottom.
        path.arcTo(arcRect, 50, -280);

        canvas.drawPath(path, glowPaint);

    }

    /**
     * Changes only the circle fill; the arc is unaffected.
     */
    public void setColors(int color) {
        Log.d("StartBtnView", "setColors: new color seted");
        circlePaint.setColor(color);

        invalidate();
    }



}
