/*
 * Fills the lower part of the view with two stacked waves: a back wave with a horizontal blue
 * gradient and a front wave in the wave_fill color. Both paths and the gradient are rebuilt only
 * in onSizeChanged and merely replayed in onDraw, so shape changes belong there. setWaveColor
 * swaps the back wave to a flat color.
 */
package com.velnerix.parsvpnpublic.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.velnerix.parsvpnpublic.R;

public class WaveView extends View {
    public Path gradientWavePath;
    public Path whiteWavePath;
    public Paint gradientPaint;
    public Paint whitePaint;
    public Paint bluePaint;
    public Paint topPaint;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);


        topPaint = new Paint();
        topPaint.setStyle(Paint.Style.FILL);
        topPaint.setAntiAlias(true);

        gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setAntiAlias(true);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(getResources().getColor(R.color.wave_fill));

        bluePaint = new Paint();
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);

        // Allocated once and refilled on each size change.
        gradientWavePath = new Path();
        whiteWavePath = new Path();




    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Without reset, each size change would append new segments to the old outline.
        gradientWavePath.reset();
        whiteWavePath.reset();

        float width = getWidth();
        float height = getHeight();
        // Example: height 1000 gives a 90 px wave amplitude.
        float waveHeight = height * 0.09f;



        // Spans the full current width; since it is reinstalled on every size change, a resize
        // after setWaveColor brings the gradient back.
        LinearGradient gradient = new LinearGradient(0, 0, width, 0,
                Color.parseColor("#49a4fc"), Color.parseColor("#ADD8E6"),
                Shader.TileMode.CLAMP);

        gradientPaint.setShader(gradient);

        // Back wave: starts at x = 50 at one third of the height, reaches the middle 100 px
        // higher, and ends at the right edge at one quarter of the height. With width 800 and
        // height 900 that is (50, 300), (400, 200), (800, 225).
        gradientWavePath.moveTo(50, height / 3);
        gradientWavePath.quadTo(width / 4, height / 3 - waveHeight, width / 2, height / 3 - 100);
        gradientWavePath.quadTo(3 * width / 4, height / 3 + waveHeight - 150, width, height / 4);
        gradientWavePath.lineTo(width, height);
        gradientWavePath.lineTo(0, height);
        gradientWavePath.close();

        // Front wave: starts and ends at one third of the height, rising over the left half and
        // dipping over the right half by the waveHeight control offset.
        whiteWavePath.moveTo(0, height / 3);
        whiteWavePath.quadTo(width / 4, height / 3 - waveHeight, width / 2, height / 3);
        whiteWavePath.quadTo(3 * width / 4, height / 3 + waveHeight, width, height / 3);
        whiteWavePath.lineTo(width, height);
        whiteWavePath.lineTo(0, height);
        whiteWavePath.close();

    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The back wave is drawn first so the front wave covers it where they overlap.
        canvas.drawPath(gradientWavePath, gradientPaint);
        canvas.drawPath(whiteWavePath, whitePaint);


    }

    /**
     * Clearing the shader lets the plain color show.
     */
    public void setWaveColor(int color) {
        // The gradient shader would paint over the plain color.
        gradientPaint.setShader(null);
        gradientPaint.setColor(color);
        invalidate();
    }


}
