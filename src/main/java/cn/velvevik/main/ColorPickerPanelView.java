/*
 * Draws a rectangular color swatch. onSizeChanged builds an outer rectangle from the view size
 * minus padding and an inner rectangle inset 4 pixels on each side, and onDraw paints them. With a
 * white overlay it draws a border in borderColor around an inner fill of the current color;
 * otherwise it paints the outer area in the color, the inner area in innerColor, then a layer of
 * overlayColor bitwise-ANDed with the color. onDraw depends on onSizeChanged having run first,
 * since both rectangles start null.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {
    /**
     * Colors here and in the fields below are packed ARGB ints.
     */
    private int borderColor = 0xff6E6E6E;

    private int color = 0xff000000;

    private Paint fillPaint;

    private Paint overlayPaint;

    private RectF outerRect;

    private RectF innerRect;

    private int innerColor = Color.WHITE;

    private int overlayColor = Color.WHITE;

    /**
     * Create a new color picker panel view.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    /**
     * Create a new color picker panel view.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create a new color picker panel view.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *          The default style to apply to this view. If 0, no style
     *        will be applied (beyond what is included in the theme). This may
     *        either be an attribute resource, whose value will be retrieved
     *        from the current theme, or an explicit style resource.
     */
    public ColorPickerPanelView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Initialize the paint instances.
     */
    private void initPaints() {
        fillPaint = new Paint();
        overlayPaint = new Paint();
    }

    /**
     * Compute the inner rectangle based on the position and the size of the
     * current view.
     */
    private void computeInnerRect() {
        // For a 100x60 outer rectangle at (0,0) the inner one spans (4,4) to (96,56); below 8
        // pixels in either dimension the inner rectangle ends up inverted.
        final float rLeft = outerRect.left + 4f;
        final float rTop = outerRect.top + 4f;
        final float rBottom = outerRect.bottom - 4f;
        final float rRight = outerRect.right - 4f;
        this.innerRect = new RectF(rLeft, rTop, rRight, rBottom);
    }

    /**
     * No invalidate is called here, so new colors appear only at the next redraw, such as one
     * triggered by setColor.
     */
    public void setInnerColors(int inner, int overlay){
        innerColor = inner;
        overlayColor = overlay;
    }

    public int getBorderColor(){
        return borderColor;
    }

    public int getColor(){
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final RectF rect = innerRect;
        // A white overlay selects the plain bordered style; any other overlay paints the two-tone
        // style before the overlay layer.
        if(overlayColor != Color.WHITE) {
            fillPaint.setColor(color);
            canvas.drawRect(outerRect, fillPaint);
            fillPaint.setColor(innerColor);
            canvas.drawRect(rect, fillPaint);
        } else {
            fillPaint.setColor(borderColor);
            canvas.drawRect(outerRect, fillPaint);
        }
        // The AND works per channel: an overlay of 0xFF00FF00 with color 0xFFFF8800 gives
        // 0xFF008800, while a white overlay leaves the color unchanged, so the inner rectangle
        // then shows the color itself.
        overlayPaint.setColor(overlayColor&color);
        canvas.drawRect(rect, overlayPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // The size is taken from both specs whatever their mode, so the view fills whatever its
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outer rectangle is rebuilt on every size change, and the inner one is derived from
        // it right after, keeping both in step with the padding.
        outerRect = new RectF();

        final float outerRectWidth = w - getPaddingLeft() - getPaddingRight();
        final float outerRectHeight = h - getPaddingTop() - getPaddingBottom();
        final float outerRectLeft = getPaddingLeft();
        final float outerRectTop = getPaddingTop();

        this.outerRect.left = outerRectLeft;
        this.outerRect.right = outerRectLeft + outerRectWidth;
        this.outerRect.top = outerRectTop;
        this.outerRect.bottom = outerRectTop + outerRectHeight;
        computeInnerRect();
    }

    /**
     * @param color The border color.
     */
    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }
    public void setColor(int c){
        color = c;
        invalidate();
    }
}
