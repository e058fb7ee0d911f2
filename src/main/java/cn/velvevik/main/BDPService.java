/*
 * Runs as a foreground service that watches the system clipboard and opens FloatActivity with a
 * newly copied short text as its query, provided the text's language kind is enabled. onCreate
 * reads the popup and monitoring preferences and registers as the clipboard listener. It also
 * listens for the unlock broadcast so it can register that listener again. The three language
 * filters only arrive through onStartCommand; until then they are false, which rejects every text
 * in checkClipboard. onDestroy undoes each registration that onCreate made, using the same flags
 * as guards.
 */
package cn.velvevik.main;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import cn.velvevik.bluedictpro.R;

// Service to run in background for dectecting clipboard data changes
public class BDPService extends Service implements ClipboardManager.OnPrimaryClipChangedListener
{
    /**
     * Fetched on first use by registerClipListener and left null when monitoring is off, which is
     * what the null checks in the unlock receiver and onDestroy rely on.
     */
    private ClipboardManager clipboard = null;
    private boolean showPopup;
    private boolean clipboardMonitoring;
    /**
     * Per-kind switches taken from the start intent; a false value makes checkClipboard drop texts
     * of that kind.
     */
    private boolean clipEnglish;
    private boolean clipChinese;
    private boolean clipOther;
    /**
     * Stays null when onCreate returns early for the overlay permission, so onDestroy unregisters
     * it only when set.
     */
    private BroadcastReceiver unlockReceiver;

    /** Reads the popup and clipboard monitoring settings. */
    private void loadSettings()
    {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once in onCreate; onDestroy uses these same values to decide what to undo, so
        // changing the preferences while running does not alter cleanup.
        showPopup = settings.getBoolean("PopupWindow", false);
        // monitor the clipboard to search automatically
        clipboardMonitoring = settings.getBoolean("ClipboardMonitoring", false);
    }

    /**
     * The new-task flag is required because a service has no activity task to start into; the
     * CLIPBORD_QUERY extra marks the query as clipboard-sourced.
     */
    private void showQuery(String query)
    {
        Intent intent = new Intent(this.getApplicationContext(), FloatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Set the intent as a
        // new Activity
        intent.putExtra("EXTRA_QUERY", query);
        intent.putExtra("CLIPBORD_QUERY", true);
        startActivity(intent);
    }

    /**
     * The unlock receiver removes the listener before calling this, so the service is re-added
     * rather than added a second time.
     */
    private void registerClipListener()
    {
        if (clipboard == null)
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
    }

    /**
     * True when every character, after lower-casing, is a to z or a space, comma, period or
     * apostrophe (char 39); "Don't stop." passes, "café" fails on é, and an empty string passes.
     */
    private boolean isEnglish(String wd)
    {
        wd = wd.toLowerCase();
        int strLen = wd.length();
        char cc;
        for (int i = 0; i < strLen; i++)
        {
            cc = wd.charAt(i);
            if (cc == ' ' || cc == ',' || cc == '.' || cc == 39) continue;
            if (!(cc >= 'a' && cc <= 'z')) return false;
        }
        return true;
    }

    /**
     * Opens the first clip item as a query when its length is from 1 to MainApp.clipboardTextLen
     * minus one and its kind is enabled. Any exception, such as a null from getText on a non-text
     * item, is swallowed and reported as false.
     */
    private boolean checkClipboard()
    {
        try
        {
            if (clipboard.hasPrimaryClip())
            {
                ClipData cp = clipboard.getPrimaryClip();
                String cliptxt = cp.getItemAt(0).getText().toString();
                if (cliptxt.length() > 0 && cliptxt.length() < MainApp.clipboardTextLen)
                {
                    if (!clipEnglish && isEnglish(cliptxt)) return false;
                    if (!clipChinese && isChinese(cliptxt)) return false;
                    // Text that is neither all-English nor all-CJK falls into the other kind:
                    // "123" fails isEnglish on '1' and fails isChinese, and so does a mix like
                    // "abc中".
                    if (!clipOther && !isEnglish(cliptxt) && !isChinese(cliptxt)) return false;
                    showQuery(cliptxt); // display the query in string
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * True only when every character lies in the listed CJK, fullwidth comma, kana or Hangul
     * ranges; lower-casing does not change those. Empty text also returns true, but checkClipboard
     * never passes one.
     */
    private boolean isChinese(String cliptxt)
    {
        cliptxt = cliptxt.toLowerCase();
        int strLen = cliptxt.length();
        char cc;
        for (int i = 0; i < strLen; i++)
        {
            cc = cliptxt.charAt(i);
            if (cc >= 0x4E00 && cc <= 0x9FA5 || cc == 0xFF0C || cc >= 0x3040 && cc < 0x31ff // CJK ideographs, fullwidth comma, kana
                    || cc >= 0xAC00 && cc < 0xD7AF // Hangul syllables
            ) continue;
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding yields no interface; the service is driven by start commands only.
        return null;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreate()
    {
        // Must run first, since the listener, popup and receiver steps below read these flags.
        loadSettings();
        if (clipboardMonitoring) registerClipListener();

        // Promotes the service to the foreground before any early return, so the notification
        // shows even without overlay permission; onDestroy cancels it.
        startForeground(30600, MainApp.createNotification(R.drawable.notificaiton_icon, this, false));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Without overlay permission the settings screen is opened and onCreate returns,
            // skipping the float view and unlock receiver; the clipboard listener added above
            // stays active.
            if (!Settings.canDrawOverlays(this))
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Set the intent as a new Activity
                startActivity(intent);
                return;
            }
        }
		
		if (showPopup)
			MainApp.getInstance().showFloatView();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // After each unlock, and only when monitoring obtained a manager, the listener is removed
        // and added again with a short toast.
        this.registerReceiver(unlockReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (clipboardMonitoring && clipboard != null)
                {
                	Toast.makeText(BDPService.this,  R.string.setup_service_title, Toast.LENGTH_SHORT).show();
                	clipboard.removePrimaryClipChangedListener(BDPService.this);
                    registerClipListener();
                }
            }
        }, filter);

        super.onCreate();
    }

    @Override
    public void onDestroy()

    {
        if (clipboardMonitoring && clipboard != null)
            clipboard.removePrimaryClipChangedListener(this);

        if (showPopup)
        	MainApp.getInstance().removeFloatView();
        
        if (unlockReceiver != null)
            unregisterReceiver(unlockReceiver);
        MainApp.cancelNotification(this);
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrimaryClipChanged()
    {
        // The result is ignored; checkClipboard already opens the query when the text qualifies.
        checkClipboard();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Each filter falls back to the matching MainApp default when the extra is absent.
        clipEnglish = intent.getBooleanExtra("ClipboardEnglish", MainApp.clipboardEnglish);
        clipChinese = intent.getBooleanExtra("ClipboardChinese", MainApp.clipboardChinese);
        clipOther = intent.getBooleanExtra("ClipboardOther", MainApp.clipboardOther);
        // The system restarts the service after a kill and redelivers this intent, so the filters
        // come back from the same extras.
        return START_REDELIVER_INTENT;
    }
}
