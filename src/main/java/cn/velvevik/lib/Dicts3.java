package cn.velvevik.lib;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cn.velvevik.main.FloatActivity;
import cn.velvevik.main.MainApp;

/**
 * 系统服务<br>
 * Watches the clipboard and opens a query popup for copied text.
 * @see android.app.Service
 */
@SuppressWarnings("deprecation")
public class Dicts3 extends Service implements ClipboardManager.OnPrimaryClipChangedListener{
	private boolean showPopup,
					monitorClipboard;
	private ClipboardManager clipboardManager = null;
	
	private void loadSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		showPopup = preferences.getBoolean("PopupWindow", false);
		monitorClipboard = preferences.getBoolean("ClipboardMonitoring", false);
	}
	
	private void showQueryPopup(String query){
		Intent intent = new Intent(getApplicationContext(),FloatActivity.class);
		// Starting an activity from a service context requires a new task flag; without it
		// startActivity throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_QUERY", query);
		startActivity(intent);		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service only runs when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		loadSettings();
		
		if(monitorClipboard){
			// Guards against registering the listener twice.
			if(clipboardManager==null){
				clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.addPrimaryClipChangedListener(this);
			}			
		}
		
		if(showPopup){
			MainApp.getInstance().showFloatView();
		}
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If killed, let the system restart the service and redeliver the last intent.
	    return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		// Uses the flags read in onCreate rather than current preferences, so teardown undoes
		// exactly what was set up.
		if(monitorClipboard){
			if(clipboardManager!=null){
				clipboardManager.removePrimaryClipChangedListener(this);	
			}			
		}
		
		if(showPopup){
			MainApp.getInstance().removeFloatView();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Opens a query popup for newly copied text
	 */
	@Override
	public void onPrimaryClipChanged() {
		try {
			if(clipboardManager.hasPrimaryClip()){
				String copied = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
				// Only non-empty text shorter than clipboardTextLen opens a popup; longer copies are
				// dropped silently.
				if(copied.length() > 0 && copied.length() < MainApp.clipboardTextLen){
					showQueryPopup(copied);
				}
			}
		} catch (Exception e) {}// clips without text are ignored
	}
}
