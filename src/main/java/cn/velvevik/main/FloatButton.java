/*
 * Floating button that lives in its own window and can be dragged or tapped. onTouchEvent records
 * the press point and time on ACTION_DOWN. Finger movement under 20 dp still counts as a tap; past
 * that, every ACTION_MOVE moves the window through updatePosition. On ACTION_UP a quick tap opens
 * FloatActivity or MainActivity, chosen by the FloatMode preference. Any other release stores the
 * window's x and y in the default preferences as FloatViewX and FloatViewY.
 */
package cn.velvevik.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatButton extends ImageView {
	private float rawX;
	private float rawY;
	private float downX;
	private float downY;
	private long downTime;
	private boolean isTap;
	private WindowManager windowManager = (WindowManager) getContext().getApplicationContext()
			.getSystemService(Context.WINDOW_SERVICE);
	/**
	 * This is the same object as MainApp.floatParams, so the x and y written here are also seen
	 * through that field.
	 */
	private WindowManager.LayoutParams layoutParams = MainApp.floatParams;

	public FloatButton(Context context) {
		super(context);
	}

	private void openActivity() {
		Intent intent;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (prefs.getBoolean("FloatMode", true))
			intent = new Intent(getContext(), FloatActivity.class);
		else
			intent = new Intent(getContext(), MainActivity.class);
		// NEW_TASK lets the start succeed when the view's context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	private void updatePosition() {
		// The window origin is the finger's screen point minus the touch offset inside the view,
		// so the grabbed point stays under the finger. For example, raw 300 with down 40 gives x
		// 260.
		layoutParams.x = (int) (rawX - downX);
		layoutParams.y = (int) (rawY - downY);
		try {
			windowManager.updateViewLayout(this, layoutParams);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		rawX = event.getRawX();
		rawY = event.getRawY() - 25;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			isTap = true;
			downTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isTap) {
				float offsetX = Math.abs(event.getX() - downX);
				float offsetY = Math.abs(event.getY() - downY);
				float scale = getResources().getDisplayMetrics().density;
				// The 20 threshold is scaled by density. On a density 2 screen the finger must
				// move 40 px on either axis before the press turns into a drag.
				if (offsetX >= 20 * scale || offsetY >= 20 * scale) {
					isTap = false;
				}
			} else {
				updatePosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap released within 300 ms opens the activity. Otherwise (a drag, or a long press)
			// the current window position is saved.
			if (isTap && System.currentTimeMillis() - downTime < 300) {
				openActivity();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("FloatViewX", layoutParams.x);
				editor.putInt("FloatViewY", layoutParams.y);
				editor.commit();
			}
			downY = downX = 0;
			break;
		}
		return false;
	}

}
