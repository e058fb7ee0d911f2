/*
 * Mutable style record for a button: padding, text size, gravity, dimensions, color, visibility, a
 * numeric state, and one background drawable per state plus an optional combined
 * StateListDrawable.
 */
package cn.velvevik.lib;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonStyle {
    public int paddingLeft, paddingRight, paddingTop;
    public int textSize, gravity, width, height, textColor;
    public Drawable normalBackground = null;
    public Drawable pressedBackground = null;
    public Drawable focusedBackground = null;
    public Drawable disabledBackground = null;
    public Drawable selectedBackground = null;
    public StateListDrawable stateBackground = null;
    public int state = 0;
    public boolean visible;
}
