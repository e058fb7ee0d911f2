/*
 * Holds one colour theme as public fields that the app reads directly. The no-argument constructor
 * leaves every colour 0, every drawable null and both flags false. The full constructor copies the
 * given colours and resource ids and builds only one drawable, countBackground. The other drawable
 * fields stay null until something assigns them.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cn.velvevik.bluedictpro.R;

/**
 * A colour theme: the built-in ones (MainApp.initThemes) and the one a theme zip loads into
 * MainApp.currentTheme (MainApp.loadTheme). Colours of 0 and null drawables mean "not set".
 */
public class SkinStyle {
    public int themeStyle;
    public boolean isDark;
    public int titleBarColor;
    public Drawable titleBarDrawable;
    public int toolBarColor;
    public Drawable toolBarDrawable;
    public int searchEditColor;
    public int searchEditHitColor;
    public int editBackgroundRes;
    public Drawable searchBackground;
    public int listBackColor;
    public int listBackRes;
    public Drawable listBackground;
    public int dividerRes;
    public Drawable listDivider;
    public int itemTitleColor;
    public int itemDictColor;
    public int itemCountColor;
    public Drawable countBackground;
    public boolean itemPressedMode;

    public SkinStyle() {
    }

    public SkinStyle(Context context, int themeStyle, int titleBarColor, int toolBarColor, int searchEditColor,
            int searchEditHitColor, int editBackgroundRes, int listBackColor, int dividerRes, int listBackRes,
            int itemTitleColor, int itemDictColor, int countBackColor, int itemCountColor) {
        this.themeStyle = themeStyle;
        // isDark is true only for the one style resource compared here; every other themeStyle
        // counts as light.
        this.isDark = themeStyle == R.style.My_Theme_NoTitleBar;
        this.titleBarColor = titleBarColor;
        this.toolBarColor = toolBarColor;
        this.searchEditColor = searchEditColor;
        this.searchEditHitColor = searchEditHitColor;
        this.editBackgroundRes = editBackgroundRes;
        this.listBackColor = listBackColor;
        this.dividerRes = dividerRes;
        this.listBackRes = listBackRes;
        this.itemTitleColor = itemTitleColor;
        this.itemDictColor = itemDictColor;
        this.itemCountColor = itemCountColor;
        // countBackColor is not kept as a field. It exists only inside this drawable, so changing
        // it later means building a new drawable.
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(countBackColor);
        // The corner radius is 10 dp converted to pixels, so at density 3 it is 30 px.
        cb.setCornerRadius(10 * context.getResources().getDisplayMetrics().density);
        this.countBackground = cb;
    }
}
