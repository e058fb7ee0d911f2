/*
 * Plain holder of public fields with no methods. Whatever creates an item sets and reads the
 * fields directly, and children stays null until assigned.
 */
package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One dictionary of the library: its files, flags and open readers (parent .mdx, next .mdd,
 * children the numbered .mdd volumes).
 */
public class ListItem {
    public String url, subtitle, summary, packageName, title;
    public boolean checked, visible, installed, enabled, updatable, expanded, selectable;
    public float alpha;
    public int level;
    public Drawable icon;
    public MdictReader parent, next;
    public List<MdictReader> children;
}
