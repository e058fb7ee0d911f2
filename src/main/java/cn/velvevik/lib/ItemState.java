/*
 * Mutable list-item record: index, type and flags start at 0, while the View, title, subtitle and
 * icon name start null.
 */
package cn.velvevik.lib;

import android.view.View;

import java.io.Serializable;

public class ItemState implements Serializable{
    public int index = 0;
    public int type = 0;
    public int flags = 0;
    public View view = null;
    public String title = null;
    public String subtitle = null;
    public String iconName = null;
}
