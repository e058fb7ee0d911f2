/*
 * Shows a grid menu of icon-and-label items in a focusable PopupWindow and reports the tapped
 * position to a ValueCallback. The constructor inflates the layout, fills the grid through
 * createAdapter and installs listeners. Those listeners dismiss the popup on touches that reach
 * the content view and on the menu and back keys. show() picks the background and animation on
 * each call before placing the window, and onItemClick forwards the position before dismissing.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cn.velvevik.bluedictpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToolbarPopup implements AdapterView.OnItemClickListener{
    PopupWindow popupWindow;
    private Context context;
    /**
     * Records which background the layout has, so show() swaps it only when the requested choice
     * differs. It starts true, so a first call with true keeps the inflated background.
     */
    boolean darkBackground = true;
    private ValueCallback callback;
    View contentView;
    public ToolbarPopup(Context context, String[] textArray,
                        int[] imageArray, ValueCallback callback){
        contentView = LayoutInflater.from(context).
                inflate(R.layout.mymenu,null);
        popupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // context must be set before createAdapter runs below, since the adapter is built with
        // this field.
        this.context = context;
        this.callback = callback;
        GridView gridView = (GridView) contentView.findViewById(R.id.GridView_toolbar);
        gridView.setAdapter(createAdapter(textArray, imageArray));
        gridView.setOnItemClickListener(this);
        contentView.setOnTouchListener(new View.OnTouchListener() {
                                                           public boolean onTouch(View v, MotionEvent event) {
                                                               if (popupWindow != null && popupWindow.isShowing()){
                                                                   popupWindow.dismiss();
                                                               }
                                                               // Touches reaching the content view itself dismiss
                                                               // the popup; returning false leaves the event
                                                               // unconsumed.
                                                               return false;
                                                           }
                                                       });


            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_MENU ||
                            keyCode == KeyEvent.KEYCODE_BACK) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                    return false;
                }
        });


    }

    /**
     * Builds one map per label, pairing textArray[i] with imageArray[i], so imageArray must be at
     * least as long as textArray. The keys itemImage and itemText bind to item_image and item_text
     * in item_menu.
     */
    public SimpleAdapter createAdapter(
            String[] textArray, int[] imageArray){
        List<HashMap<String,Object>> data =
                new ArrayList<HashMap<String,Object>>();
        for (int i = 0; i< textArray.length;i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageArray[i]);
            map.put("itemText", textArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(context, data,R.layout.item_menu,
                new String[] {"itemImage", "itemText"},
                new int[] {R.id.item_image, R.id.item_text});
    }

    /**
     * A width of 0 or less keeps the current width. The gravity bits choose the animation, with
     * BOTTOM tested first. FILL_VERTICAL contains both the BOTTOM and TOP bits and gets the bottom
     * animation; CENTER matches neither and gets the default.
     */
    public void show(View parent, boolean darkBackground, int width, int gravity, int x, int y) {
        if (darkBackground != this.darkBackground) {
            contentView.findViewById(R.id.mainlayout)
                    .setBackgroundResource(darkBackground ? R.drawable.mymenu_dialog_bgk
                            : R.drawable.mymenu_dialog_bgk1);
            this.darkBackground = darkBackground;
        }
        if (width > 0)
            popupWindow.setWidth(width);
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            popupWindow.setAnimationStyle(R.style.Animation_Dialog_Buttom);
        else if ((gravity & Gravity.TOP) == Gravity.TOP)
            popupWindow.setAnimationStyle(R.style.Animation_Dialog_Top);
        else
            popupWindow.setAnimationStyle(R.style.Animation_Dialog_Default);
        // Lets the content view take focus so the key listener can receive menu and back presses.
        contentView.setFocusableInTouchMode(true);
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
 @Override
 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     // The position is reported before dismissal; it indexes textArray as passed to the
     // constructor.
     callback.onValue(position);
     popupWindow.dismiss();
 }
}
