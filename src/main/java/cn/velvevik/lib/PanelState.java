package cn.velvevik.lib;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Panel state for all types of the list panel.
 */
public class PanelState {
    /**
     * Panel states
     */
    public int state = 0;   
    /**
     * Title for the panel.
     */
    public String title = null;
    /**
     * Total results for this panel.
     */
    public int count = 0;
    /**
     * All the list items for panel.
     */
    public List<ItemState> items = null;
    
    /**
     * The container for UI control.
     */
    public LinearLayout container = null;
}
