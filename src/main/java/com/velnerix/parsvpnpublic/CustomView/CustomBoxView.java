/*
 * Draws a rounded card whose bottom edge has a curved notch, with a lens-shaped shadow in a status
 * color filling that notch and two glowing stroked corner brackets on top. Opacity and the card
 * fill come from layout attributes read once in the constructor, while the shadow color is changed
 * at runtime through setStatusColor, which triggers a redraw. All geometry is rebuilt in every
 * onDraw from the current width and height, mostly with fixed pixel sizes that do not scale with
 * the view.
 */
package com.velnerix.parsvpnpublic.CustomView;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velnerix.parsvpnpublic.R;

public class CustomBoxView extends View {
    public Paint paint;
    /**
     * Multiplier from 0 to 1 applied as alpha to the shadow and the card body, so 0.5 gives alpha
     * (int) 127.5 = 127.
     */
    public float opacity = 1.0f;

    /**
     * Kept as text and passed to Color.parseColor on every draw, so it must be in a format
     * parseColor accepts or onDraw throws IllegalArgumentException.
     */
    public String backgroundColor = "#ffffff";
    /**
     * Resolved color int, not a resource id, used only for the shadow lens.
     */
    public int statusColor;





    public CustomBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        statusColor = getResources().getColor(R.color.shadow_disconnected);



        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY); // Set the line color to gray
        paint.setStyle(Paint.Style.FILL); // Set the paint style to fill

        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res-auto";
            String attrValue;

            // Raw attribute text from the app namespace, so the value must be a literal number;
            // anything Float.parseFloat rejects throws NumberFormatException from the constructor.
            attrValue = attrs.getAttributeValue(namespace, "setOpacity");
            if (attrValue != null) {
                opacity = Float.parseFloat(attrValue);
            }

            // Stored unparsed; it is first checked when onDraw parses it.
            attrValue = attrs.getAttributeValue(namespace, "setBackground");
            if (attrValue != null) {
                backgroundColor = attrValue;
            }

        }



    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float cornerRadius = 50f;
        float shadowHeight = 150f;
        // Example: width 1000 gives a 50 px offset, so with bottomIndent 150 the notch runs from x
        // = 200 to x = 800.
        float shadowOffset = width * 0.05f;
        float bottomIndent = 150f;

        // ********************************* Shadow Object ***********************************************

        Path shadowOvalPath = new Path();
        // The lens starts at the notch's right end, curves to its left end through control
        // height-200, and returns through the shallower control height-150. The curve midpoints
        // sit at height-100 and height-75, so with height 600 the lens spans y 500 to 525 at the
        // center.
        shadowOvalPath.moveTo(width - shadowOffset - bottomIndent, height);
        shadowOvalPath.quadTo(width / 2, height - 200, shadowOffset + bottomIndent, height);
        shadowOvalPath.quadTo(width / 2, height - shadowHeight, width - shadowOffset - bottomIndent, height);

        Paint shadowPaint = new Paint();
        shadowPaint.setColor(statusColor); // Shadow color
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        // Alpha is set after setColor because setColor also replaces the alpha with the color's
        // own alpha channel.
        shadowPaint.setAlpha((int) (255 * opacity));
        canvas.drawPath(shadowOvalPath, shadowPaint);

        // ********************************* Main Object ***********************************************

        Path path = new Path();
        // Outline runs clockwise from the top-left, each corner rounded by a quadratic whose
        // control point is the sharp corner. The bottom edge between the notch ends follows the
        // same control-height-200 curve as the lens top, so the lens fills the notch directly
        // under the body.
        path.moveTo(cornerRadius, 0);
        path.lineTo(width - cornerRadius, 0);
        path.quadTo(width, 0, width, cornerRadius);
        path.lineTo(width, height - cornerRadius);
        path.quadTo(width, height, width - cornerRadius, height);
        path.lineTo(width - shadowOffset - bottomIndent, height);
        path.quadTo(width / 2, height - 200, shadowOffset + bottomIndent, height);
        path.lineTo(cornerRadius, height);
        path.quadTo(0, height, 0, height - cornerRadius);
        path.lineTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);
        path.close();

        // Local paint that shadows the field of the same name; each draw builds its own.
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(backgroundColor));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setAlpha((int) (255 * opacity));
        canvas.drawPath(path, paint);



        // ********************************* Left line ***********************************************

        float horizontalLineWidth = 150f;
        float cornerRightRadius = 40f;
        float desiredOffset = 0.03f;

        float horizontalLineWidth1 = getWidth();
        float rightPadding1 = getHeight() - 25;
        // The bracket's top starts 3% of the width down, e.g. y = 30 for width 1000; its bottom
        // runs 25 px above the view's bottom edge.
        float desiredOffset1 = horizontalLineWidth1 * desiredOffset;

        Path borderPath = new Path();

        // Left bracket: vertical at x = 40 from near the top, curving at the bottom-left into a
        // horizontal stroke that ends at x = 150.
        borderPath.moveTo(cornerRightRadius, desiredOffset1);
        borderPath.lineTo(cornerRightRadius, rightPadding1 - cornerRightRadius);

        borderPath.quadTo(cornerRightRadius, rightPadding1,
                cornerRightRadius + 40, rightPadding1);

        borderPath.lineTo(horizontalLineWidth, rightPadding1);

        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(10);
        paint1.setAntiAlias(true);
        paint1.setColor(getResources().getColor(R.color.primary_start_bg));
        // SOLID keeps the stroke opaque and adds a 15 px blurred halo outside it.
        paint1.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID)); // Add the blur effect

        canvas.drawPath(borderPath, paint1);


        // ********************************* Right line ***********************************************

        float r_cornerRadius = 40f;
        float r_horizontalLineWidth = 150f;
        float r_topPadding = 25f;
        float desiredOffset2 = 0.03f;

        float r_horizontalLineWidth1 = getWidth();
        float r_topPadding1 = getHeight() - 25;
        float r_desiredOffset1 = r_horizontalLineWidth1 * desiredOffset2;

        Path r_borderPath = new Path();

        // Right bracket mirrors the left one: vertical at x = width-40 from 25 px above the bottom
        // up to the top, curving at y = 25 into a horizontal stroke that ends 150 px from the
        // right edge.
        r_borderPath.moveTo(r_horizontalLineWidth1 - r_cornerRadius, r_topPadding1);
        r_borderPath.lineTo(r_horizontalLineWidth1 - r_cornerRadius, r_desiredOffset1);
        r_borderPath.lineTo(r_horizontalLineWidth1 - r_cornerRadius, r_cornerRadius);
        r_borderPath.quadTo(r_horizontalLineWidth1 - r_cornerRadius, r_topPadding,
                r_horizontalLineWidth1 - r_cornerRadius - r_cornerRadius, r_topPadding);
        r_borderPath.lineTo(r_horizontalLineWidth1 - r_horizontalLineWidth, r_topPadding);

        Paint r_borderPaint = new Paint();
        r_borderPaint.setStyle(Paint.Style.STROKE);
        r_borderPaint.setStrokeWidth(10);
        r_borderPaint.setAntiAlias(true);
        r_borderPaint.setColor(getResources().getColor(R.color.primary_start_bg));
        r_borderPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID)); // Add the blur effect

        canvas.drawPath(r_borderPath, r_borderPaint);



    }


    /**
     * Invalidates so the new shadow color appears on the next frame.
     */
    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
        invalidate();
    }




}
