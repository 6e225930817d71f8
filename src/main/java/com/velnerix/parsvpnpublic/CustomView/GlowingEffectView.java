/*
 * Paints a soft glow: a circle centered in the view, filled with a radial gradient that fades from
 * a solid color at the center to transparent white at the rim. The color pair comes from one of
 * three presets picked by setShadow, or from a glowColor layout attribute that overrides the red
 * preset applied first in the constructor. glowOpacity scales the alpha of the whole glow.
 */
package com.velnerix.parsvpnpublic.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GlowingEffectView extends View {
    /**
     * Each pair is the center color followed by a fully transparent edge, used as gradient stops 0
     * and 1.
     */
    public final int[] greenColors = {Color.parseColor("#00A093"), Color.argb(0, 255, 255, 255)};
    public final int[] orangeColors = {Color.parseColor("#F57F17"), Color.argb(0, 255, 255, 255)};
    public final int[] redColors = {Color.parseColor("#944747"), Color.argb(0, 255, 255, 255)};

    public Paint paint;
    public float glowOpacity = 1.0f; // Default opacity value

    public int[] shadowColors;

    public GlowingEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Runs before the attributes are read so shadowColors is never null at the first draw and
        // glowColor can still override it.
        setShadow("red");


        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res-auto";
            String opacityValue = attrs.getAttributeValue(namespace, "glowOpacity");
            if (opacityValue != null) {
                // Unlike setGlowOpacity, this path does no 0 to 1 range check.
                glowOpacity = Float.parseFloat(opacityValue);
            }

            opacityValue = attrs.getAttributeValue(namespace, "glowColor");
            if (opacityValue != null) {
                shadowColors = new int[]{Color.parseColor(opacityValue), Color.argb(0, 255, 255, 255)};
            }

        }


    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example: a 300 × 200 view gives radius 200 / 1.8 ≈ 111, larger than half the short side,
        // so the faint rim is clipped at the top and bottom edges.
        float radius = Math.min(width, height) / 1.8f;

        RadialGradient gradient = new RadialGradient(
                width / 2f, height / 2f, radius, shadowColors,
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);

        paint.setShader(gradient);
        // Set after the shader so the alpha scales the gradient colors.
        paint.setAlpha((int) (255 * glowOpacity)); // Apply opacity to the glow

        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
    }

    public void setGlowOpacity(float opacity) {
        // Values outside 0 to 1 are ignored and no redraw is requested.
        if (opacity >= 0f && opacity <= 1f) {
            glowOpacity = opacity;
            invalidate();
        }
    }


    /**
     * An unknown status leaves the colors unchanged but still invalidates; a null argument throws
     * NullPointerException because equals is called on it.
     */
    public void setShadow(String shadowStatus) {
        if (shadowStatus.equals("green")) {
            shadowColors = greenColors;
        } else if (shadowStatus.equals("orange")) {
            shadowColors = orangeColors;
        } else if (shadowStatus.equals("red")) {
            shadowColors = redColors;
        }

        invalidate();
    }


}
