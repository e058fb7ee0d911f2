/*
 * Callback that receives the index of a chosen item through onSelect.
 */
package cn.velvevik.lib;

public interface SelectionListener {
    public void onSelect(int index);
}
