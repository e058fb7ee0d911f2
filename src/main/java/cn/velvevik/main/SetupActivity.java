/*
 * Shows the preference screen defined in res/xml/setup.xml and, when the user backs out, reopens
 * MainActivity instead of simply returning.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import cn.velvevik.bluedictpro.R;

/**
 * The settings screen over res/xml/setup.xml. Leaving it brings MainActivity (singleTask) back
 * with EXTRA_RESULT_ID 100, so its onNewIntent reloads the preferences.
 */
public class SetupActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and before the preferences are inflated.
		MainApp.getInstance().applyLanguage(this, false);
		super.onCreate(savedInstanceState);
		setTitle(R.string.setup_title);
		addPreferencesFromResource(R.xml.setup);
	}

	@Override
	public void onBackPressed() {
		// super is never called, so the default back handling does not run. This activity finishes
		// and MainActivity is started with the result extra instead.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("EXTRA_RESULT_ID", 100);
		finish();
		startActivity(intent);
	}
}
