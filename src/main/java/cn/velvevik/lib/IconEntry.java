package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

/**
 * Data class for an entry with a name, a type and an icon
 */
public class IconEntry {
    /**
     * Plain holder with public fields and no checks; callers set and read every field directly.
     */
    public String name;
    public int type;
    public boolean selected;
    public int sortOrder;
    
    public Drawable icon;
}
