/*
 * Receives the text chosen in a system text-selection menu and forwards it to one of two
 * activities of this app. In main mode the text goes to MainActivity; otherwise it goes to
 * FloatActivity. The activity then finishes.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class DictXActivity extends Activity {

	private void handleProcessText(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
			CharSequence query = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
			if (!TextUtils.isEmpty(query)) {
				final Intent mIntent;
				final ComponentName mComp;
				String dName = "";

				// MainActivity receives the text as HEADWORD with result id 110; FloatActivity
				// receives it as EXTRA_QUERY.
				if (MainApp.getHelper().isMainMode()) {
					mIntent = new Intent(Intent.ACTION_MAIN);
					mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					mComp = new ComponentName("cn.velvevik.bluedictpro", "cn.velvevik.main.MainActivity");
					mIntent.putExtra("EXTRA_RESULT_ID", 110);
					dName = "HEADWORD";
				}
				else {
					mIntent = new Intent(Intent.ACTION_MAIN);
					mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					mComp = new ComponentName("cn.velvevik.bluedictpro", "cn.velvevik.main.FloatActivity");
					dName = "EXTRA_QUERY";
				}
				mIntent.putExtra(dName, query.toString());
				mIntent.setComponent(mComp);
				startActivity(mIntent);
				finish();
			}
		}
		// Reached for other actions and for empty text as well, so the activity closes on every
		// path.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleProcessText(getIntent());
	}

}
