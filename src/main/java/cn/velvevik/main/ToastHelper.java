/*
 * Shows messages through one Toast. The first call creates it with makeText. Each later call
 * cancels the previous toast and builds a new one that reuses the earlier view, so a new message
 * replaces the old one on screen instead of waiting behind it.
 */
package cn.velvevik.main;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {
	private Toast toast = null;
	private Context context = null;

	ToastHelper(Context ctx) {
		context = ctx;
	}

	public void showResource(int rid, boolean longTime) {
		show(context.getResources().getString(rid), longTime);
	}

	public void show(String s, boolean longTime) {
		if (toast == null) {
			toast = Toast.makeText(context, s, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			View view = toast.getView();
			toast.cancel();
			toast = new Toast(context);
			toast.setView(view);
			toast.setText(s);
			toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}
		toast.show();
	}
}
