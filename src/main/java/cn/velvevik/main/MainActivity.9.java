package cn.velvevik.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import cn.velvevik.lib.SplashLoader;
import java.util.List;

/**
 * Main screen. Many public members are read by other classes; viewMode and previousViewMode hold
 * the page codes used by setPageMode (0 word list, 1 result, 2 history, 3 favorites).
 */
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private LayoutAnimationController listEnterLayoutAnimation;
    private Animation panelFadeOutAnimation;
    private LayoutAnimationController fadeInLayoutAnimation;
    private boolean toggled;
    private int screenWidth;
    private int screenHeight;
    private int lastJumpIndex;
    private int soundTimes;
    private boolean soundPlaying;
    private long soundStartTime;
    private FrameLayout contentFrame;
    private View mainView;
    private LinearLayout listLayout;
    private LinearLayout fadingPanel;
    private FastScrollView fastScrollView;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private String appName;
    private boolean appReady;
    public EditText searchEdit;
    InputMethodManager inputMethodManager;
    public int currentIndex;
    private int viewMode = 0;
    private int previousViewMode = 0;
    private boolean searchOnTextChange = true;
    private boolean copyrightVisible = true;
    private boolean[] buttonEnabled = new boolean[13];
    private ImageButton[] menuButtons = new ImageButton[13];
    private boolean compactMode = false;
    private View autoNextFloatView = null;
    private View hoverView = null;
    public DictResultController dictManager = null;
    private KeywordListController historyAdapter = null;
    boolean initialized = false;
    private boolean searchOne = false;
    private int currentState = 0;
    private boolean toolbarHidden = false;
    private int splitViewMode = 1;
    private boolean splitView = false;
    private boolean optionEnabled = true;
    private boolean needReload = true;
    private boolean launchedBySearch = false;
    private boolean showSplash = false;
    public boolean active = true;
    public ToastHelper toaster = null;
    UiHandler uiHandler = new UiHandler();

    /**
     * Handles two message codes. 10003 always saves an empty registration text with the current
     * time; 10004 saves the String in obj only when it is not empty.
     */
    private class RegistrationHandler extends Handler {
        Context context;

        RegistrationHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 10003:
                    MainActivity.this.saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    {
                        String text = (String) message.obj;
                        if (text.length() > 0) {
                            MainActivity.this.saveRegistration(text, System.currentTimeMillis());
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Call events are ignored until the activity has set initialized. Only idle (0) and ringing
     * (1) are acted on; off-hook (2) falls to the default branch and changes nothing.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (MainActivity.this.initialized) {
                switch (state) {
                    case 0:
                        // call ended: resume auto play
                        if (MainActivity.this.autoPlayHandler != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.arg1 = 1;
                            MainActivity.this.autoPlayHandler.sendMessage(message);
                        }
                        break;
                    case 1:
                        // incoming call: pause auto play
                        if (MainActivity.this.autoPlayHandler != null) {
                            MainActivity.this.autoPlayHandler.removeMessages(0);
                        }
                        // dictManager is not null-checked here; this relies on initialized being
                        // set only after it exists.
                        MainActivity.this.dictManager.pauseAutoPlay();
                        break;
                    default:
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Lists the files in the Favorites or Histroy folder under the storage data path. A null or
     * empty listing shows the import error toast instead of the dialog.
     */
    private void importWords(boolean favorites) {
        StringBuilder builder;
        String s;
        if (favorites) {
            builder = new StringBuilder();
            builder.append(dictManager.getStorage().getDataPath());
            s = "Favorites/";
        } else {
            builder = new StringBuilder();
            builder.append(dictManager.getStorage().getDataPath());
            s = "Histroy/";
        }
        List<String> files = getFileNames(builder.append(s).toString());
        if (files != null && files.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, files);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(cn.velvevik.bluedictpro.R.string.dialog_import_title);
            dialogBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                    StringBuilder pathBuilder;
                    String folder;
                    if (favorites) {
                        pathBuilder = new StringBuilder();
                        pathBuilder.append(MainActivity.this.dictManager.getStorage().getDataPath());
                        folder = "Favorites/";
                    } else {
                        pathBuilder = new StringBuilder();
                        pathBuilder.append(MainActivity.this.dictManager.getStorage().getDataPath());
                        folder = "Histroy/";
                    }
                    // The path is rebuilt from the same folder rule as above, and which indexes
                    // the same files list shown in the adapter.
                    String path = pathBuilder.append(folder).append(files.get(which)).toString();
                    String title = MainActivity.this.getResources()
                            .getString(favorites ? cn.velvevik.bluedictpro.R.string.favorites_title
                            : cn.velvevik.bluedictpro.R.string.history_title);
                    MainActivity.this.historyAdapter.importFile(path, title);
                }
            });
            dialogBuilder.show();
        } else {
            toaster.show(cn.velvevik.bluedictpro.R.string.msg_import_error, true);
        }
    }

    /**
     * After the history or favorites page (previousViewMode 2 or 3), stepping is delegated to
     * historyAdapter. Otherwise a negative peekNextIndex means there is no next entry.
     */
    private boolean canJumpNext(int times) {
        if (previousViewMode != 2 && previousViewMode != 3) {
            if (dictManager.peekNextIndex() < 0) {
                return false;
            }
        } else {
            if (historyAdapter == null) {
                return false;
            }
            if (!historyAdapter.hasNext(times)) {
                return false;
            }
        }
        return true;
    }

    private void showBackupRestoreDialog(boolean backup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(backup ? cn.velvevik.bluedictpro.R.string.dialog_backup_title
                : cn.velvevik.bluedictpro.R.string.dialog_restore_title);
        builder.setMessage(backup ? cn.velvevik.bluedictpro.R.string.dialog_backup_msg
                : cn.velvevik.bluedictpro.R.string.dialog_restore_msg);
        builder.setPositiveButton(cn.velvevik.bluedictpro.R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (backup) {
                    ToastHelper helper;
                    int msgId;
                    if (MainActivity.this.dictManager.getStorage().backup(MainActivity.this)) {
                        helper = MainActivity.this.toaster;
                        msgId = cn.velvevik.bluedictpro.R.string.msg_backup_ok;
                    } else {
                        helper = MainActivity.this.toaster;
                        msgId = cn.velvevik.bluedictpro.R.string.msg_backup_error;
                    }
                    helper.show(msgId, false);
                } else if (MainActivity.this.dictManager.getStorage().restore(MainActivity.this)) {
                    MainActivity.this.dictManager.reloadSettings();
                    MainActivity.this.toaster.show(cn.velvevik.bluedictpro.R.string.msg_restore_ok, true);
                    // The registration values held in memory are written back after the restore.
                    // commit() is synchronous, so they reach disk before the process is killed
                    // below.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .edit();
                    editor.putString("RegKey", MainApp.getInstance().getRegKey());
                    editor.putInt("RegMode", MainApp.getInstance().getRegMode());
                    editor.commit();
                    // restart the app so the restored data is loaded
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            PendingIntent activity = PendingIntent.getActivity(MainActivity.this, 0,
                                    new Intent(MainActivity.this.getIntent()), 268435456);
                            ((AlarmManager) MainActivity.this.getSystemService("alarm"))
                                    .set(1, System.currentTimeMillis() + 1000L, activity);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }.start();
                } else {
                    MainActivity.this.toaster.show(MainActivity.this.getResources()
                            .getString(cn.velvevik.bluedictpro.R.string.msg_restore_error), false);
                }
            }
        });
        builder.setNegativeButton(cn.velvevik.bluedictpro.R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {}
        });
        builder.show();
    }

    /**
     * Returns true only when a next entry was shown. Every failure path ends in the end-of-list
     * toast except a null historyAdapter, which returns silently.
     */
    private boolean jumpNext(int times) {
        if (previousViewMode != 2 && previousViewMode != 3) {
            int index = dictManager.moveNext();
            if (dictManager.isSequentialMode()) {
                // In sequential mode, lastJumpIndex is recorded even when moveNext returns a
                // negative index.
                lastJumpIndex = index;
            }
            if (index >= 0) {
                dictManager.showCurrentEntry();
                if (copyrightVisible) {
                    copyrightVisible = false;
                    contentFrame.removeView(contentFrame.findViewById(cn.velvevik.bluedictpro.R.id.layout_copyright));
                    if (!MainApp.customBackground && MainApp.darkMode) {
                        // Opaque black (0xFF000000), used for dark mode when no custom background
                        // is set.
                        setListBackgroundColor(-16777216);
                    }
                }
                searchWithDelay(times, false);
                return true;
            }
        } else {
            if (historyAdapter == null) {
                return false;
            }
            if (historyAdapter.jumpNext(times)) {
                return true;
            }
        }
        toaster.show(cn.velvevik.bluedictpro.R.string.msg_jmp_end, false);
        return false;
    }

    /**
     * Stream 3 is the music stream. Flag 1 shows the system volume UI.
     */
    private void adjustVolume(int direction) {
        ((AudioManager) getSystemService("audio")).adjustStreamVolume(3, direction, 1);
    }

    private void openFavoriteGroups(boolean favorites) {
        Intent intent = new Intent(this, FavoriteGroupActivity.class);
        intent.putExtra("IsFavorites", favorites);
        startActivityForResult(intent, 220);
    }

    private void showSavedWordsPage(boolean favorites) {
        setPageMode(favorites ? 3 : 2);
    }

    /**
     * Any failure, including a missing task list or a missing home package list, yields false.
     */
    public boolean isHomeOnTop() {
        boolean result = false;
        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService("activity"))
                    .getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() != 0) {
                List<String> list = getHomePackages();
                if (list != null && list.contains(runningTasks.get(0).topActivity.getPackageName())) {
                    result = true;
                }
            }
        } catch (Exception e) {}
        return result;
    }

    public void searchWithDelay(int times, boolean showError) {
        playSound(false, times, showError);
    }

    /**
     * The text goes through a static field rather than an intent extra, so it must be set before
     * startActivity.
     */
    public void showSelectText(String text, int backColor) {
        Intent intent = new Intent(this, SelectTextActivity.class);
        SelectTextActivity.text = text;
        intent.putExtra("BackColor", backColor);
        startActivity(intent);
    }

    /**
     * The flag is restored right after setText. Only listeners that run during setText see the
     * value passed here.
     */
    public void setInputText(String text, boolean search) {
        this.searchOnTextChange = search;
        searchEdit.setText(text);
        this.searchOnTextChange = true;
    }

    /**
     * Only for API 19 and 20, the same range in which initMainView adds the translucent status
     * flag. There the content would otherwise be drawn under the status bar.
     */
    public void setStatusBarPadding(boolean fullscreen, int statusBarHeight) {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && mainView != null) {
            mainView.setPadding(0, fullscreen ? 0 : statusBarHeight, 0, 0);
        }
    }

    /**
     * Tries sources in order: the word with every "." removed (for example "e.g." becomes "eg"),
     * then the trimmed form if it differs, then speech, then online sound. soundPlaying is cleared
     * only when all of them fail. Exceptions are swallowed.
     */
    public void playSound(boolean force, int soundTimes, boolean showError) {
        if (force || soundTimes > 0) {
            try {
                String word = this.dictManager.getCurrentWord();
                if (word == null) {
                    return;
                }
                String key = word.replace(".", "");
                soundStartTime = System.currentTimeMillis();
                soundPlaying = true;
                this.soundTimes = soundTimes;
                DictResultController manager = this.dictManager;
                // The sound index is zero-based; soundTimes 1 gives index 0.
                int index = soundTimes - 1;
                if (!manager.playWordSound(key, false, index)) {
                    String trimmed = key.trim();
                    if (!trimmed.equals(key) && this.dictManager.playWordSound(trimmed, false, index)) {
                        return;
                    }
                    if (!this.dictManager.speakWord(key, false) && !this.dictManager.playOnlineSound(index)) {
                        soundPlaying = false;
                        if (showError) {
                            toaster.show(getResources().getString(cn.velvevik.bluedictpro.R.string.msg_sound_not_found)
                                    + this.dictManager.getCurrentWord(), false);
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The padding is applied before the early return, so it is refreshed even when the fullscreen
     * state does not change.
     */
    public void setFullscreen(boolean fullscreen, boolean showToast) {
        setStatusBarPadding(fullscreen, getStatusBarHeight());
        if (fullscreen == MainApp.fullscreen) {
            return;
        }
        if (fullscreen) {
            // 1024 is WindowManager FLAG_FULLSCREEN.
            getWindow().addFlags(1024);
            setImmersiveMode(true);
        } else {
            getWindow().clearFlags(1024);
            setImmersiveMode(false);
        }
        MainApp.fullscreen = fullscreen;
        if (showToast) {
            toaster.show(fullscreen ? cn.velvevik.bluedictpro.R.string.msg_fullscreen_off
                    : cn.velvevik.bluedictpro.R.string.msg_fullscreen_on, false);
        }
    }

    public void setImmersiveMode(boolean immersive) {
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView;
            int flags;
            if (immersive) {
                decorView = getWindow().getDecorView();
                // 2050 is SYSTEM_UI_FLAG_HIDE_NAVIGATION (2) plus SYSTEM_UI_FLAG_IMMERSIVE (2048).
                // The value 0 below clears all system UI flags.
                flags = 2050;
            } else {
                decorView = getWindow().getDecorView();
                flags = 0;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * For a non-empty query, tries in order: ":about", the exact group name, then initials and
     * full pinyin conversions. The langTrans value decides which conversions run, and a conversion
     * is used only if it differs from the query. An empty query can instead show a random item.
     */
    public boolean searchInput(boolean speakItem, int speakDelay) {
        if (!initialized) {
            return false;
        }

        try {
            String query = searchEdit.getText().toString().trim();
            if (query.length() > 0) {
                if (query.equalsIgnoreCase(":about")) {
                    if (dictManager.showAboutDicts(searchOne)) setPageMode(1);
                    return true;
                }
                if (dictManager.selectGroupByName(query)) {
                    setPageMode(1);
                    searchWithDelay(speakDelay, false);
                    return true;
                }
                if (MainApp.langTrans == 1 || MainApp.langTrans == 3 || MainApp.langTrans == 4) {
                    String pinyin = PinyinInitialsUtil.convert(query, false, MainApp.langTrans == 4);
                    if (!pinyin.equals(query) && dictManager.selectGroupByName(pinyin)) {
                        setPageMode(1);
                        searchWithDelay(speakDelay, false);
                        return true;
                    }
                }
                if (MainApp.langTrans == 2 || MainApp.langTrans == 3 || MainApp.langTrans == 5) {
                    String pinyin = PinyinUtil.convert(query, false, MainApp.langTrans == 5);
                    if (!pinyin.equals(query) && dictManager.selectGroupByName(pinyin)) {
                        setPageMode(1);
                        searchWithDelay(speakDelay, false);
                        return true;
                    }
                }
                return false;
            }
            if (!speakItem) return false;
            int total = dictManager.getSingleCount();
            if (total <= 0) return false;
            // Picks a zero-based index in [0, total-1]; the toast shows it one-based. Example:
            // total 500 and k 0.42 give index 210, shown as 211.
            double k = Math.random();
            total = (int) (total * k);
            if (dictManager.speakItem(dictManager.getCurrentDictIndex(), total)) {
                String msg = getResources().getString(cn.velvevik.bluedictpro.R.string.msg_random_show);
                toaster.show(String.format(msg, total + 1), false);
                setPageMode(1);
                searchWithDelay(speakDelay, false);
                dictManager.setRandomOrder(true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If verification fails, only the light theme and onNotReady run; no views are built.
     */
    public void initMainView(int mode) {
        appReady = MainApp.checker.verify(false);
        if (!appReady) {
            setTheme(cn.velvevik.bluedictpro.R.style.My_Theme_Light_NoTitleBar);
            onNotReady();
            return;
        }
        if ("android.intent.action.SEARCH".equals(getIntent().getAction()) && getIntent().getDataString() != null) {
            launchedBySearch = true;
        }
        if (getIntent().getBooleanExtra("EXTRA_NOSPLASH", false)) {
            showSplash = false;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        int startMode;
        Drawable splash;
        // startMode codes: 2 for launch by search intent, 1 with no splash, 3 with a loaded
        // splash, 0 when a splash was wanted but none could be loaded.
        if (launchedBySearch) {
            startMode = 2;
            splash = null;
        } else if (!showSplash) {
            splash = null;
            startMode = 1;
        } else {
            splash = SplashLoader.loadSplash();
            if (splash != null) {
                startMode = 3;
            } else {
                startMode = 0;
            }
        }
        mainView = inflater.inflate(cn.velvevik.bluedictpro.R.layout.activity_main, null);
        fadeInAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_out);
        Animation enterAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.listview_enter);
        listEnterLayoutAnimation = new LayoutAnimationController(enterAnimation);
        // Order 0 is ORDER_NORMAL. The delay of 0.1 is a fraction of the animation duration
        // between children.
        listEnterLayoutAnimation.setOrder(0);
        listEnterLayoutAnimation.setDelay(0.1F);
        Animation fadeIn = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_in);
        fadeInLayoutAnimation = new LayoutAnimationController(fadeIn);
        fadeInLayoutAnimation.setOrder(0);
        fadeInLayoutAnimation.setDelay(0.1F);
        panelFadeOutAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_out);
        panelFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (MainActivity.this.drawerLayout.j(MainActivity.this.drawerView)) {
                    MainActivity.this.fadingPanel.setVisibility(View.GONE);
                }
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            // 67108864 is FLAG_TRANSLUCENT_STATUS, paired with setStatusBarPadding for the same
            // API range.
            getWindow().addFlags(67108864);
        }
        if (startMode == 1) {
            setupContentView(inflater, startMode, null);
        } else {
            setupContentView(inflater, startMode, splash);
        }
    }

    /**
     * Idempotent: at most one float view is ever attached to contentFrame.
     */
    public void setAutoNextFloatVisible(boolean visible) {
        if (visible) {
            if (autoNextFloatView == null) {
                autoNextFloatView = LayoutInflater.from(this).inflate(cn.velvevik.bluedictpro.R.layout.float_auto_next, null);
                contentFrame.addView(autoNextFloatView);
            }
        } else if (autoNextFloatView != null) {
            contentFrame.removeView(autoNextFloatView);
            autoNextFloatView = null;
        }
    }

    public void setOptionEnabled(boolean optionEnabled) {
        this.optionEnabled = optionEnabled;
    }

    public void updateButtonIcon(int iconIndex) {
        // Requires menuButtons[1] to have been assigned before this is called.
        menuButtons[1].setImageResource(getIconResource(iconIndex));
    }

    public void setPageMode(int mode) {
        // previousViewMode changes only on a real mode change, so re-showing the same page keeps
        // the earlier origin.
        if (mode != viewMode) {
            previousViewMode = viewMode;
        }
        switch (mode) {
            case 0:
                showWordListView();
                break;
            case 1:
                showResultView();
                break;
            case 2:
                showHistoryView(true, true, true);
                break;
            case 3:
                showFavoritesView(true);
                break;
            default:
                break;
        }
    }

    public void setListBackgroundColor(int color) {
        listLayout.setBackgroundColor(color);
        fastScrollView.setBackgroundColor(color);
    }

    public String getClipboardText() {
        try {
            // Returns null on any failure, including an empty clipboard where getText() is null.
            return ((ClipboardManager) getSystemService("clipboard")).getText().toString();
        } catch (Exception e) {
            return null;
        }
    }

    public int getCurrentMode() {
        return viewMode;
    }

    public int getCurrentState() {
        return currentState;
    }

    public boolean isFullscreen() {
        return MainApp.fullscreen;
    }

    /**
     * Reads the internal status_bar_height resource id by reflection. Returns 0 if the lookup
     * fails.
     */
    public int getStatusBarHeight() {
        int dimensionPixelSize;
        try {
            // read the status bar height from the internal dimension resource
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object instance = dimenClass.newInstance();
            int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(instance).toString());
            dimensionPixelSize = getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
            dimensionPixelSize = 0;
        }
        return dimensionPixelSize;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is RESULT_OK. Code 3 carries speech recognition results; code 220 is the request sent
        // by openFavoriteGroups.
        if (requestCode == 3 && resultCode == -1) {
            showSpeakList(intent.getStringArrayListExtra("android.speech.extra.RESULTS"));
        } else if (requestCode == 220 && resultCode == -1) {
            // Both pages are refreshed because the group activity may have changed their contents.
            needReload = true;
            if (viewMode == 2) {
                showHistoryView(true, false, true);
            }
            if (viewMode == 3) {
                showFavoritesView(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (appReady) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Screen sizes are updated first, but layout is left untouched while hoverView is
            // shown.
            if (hoverView != null) {
                return;
            }
            boolean wasSplitView = this.splitView;
            // splitViewMode 0 never splits, 1 splits only when width >= height (for example
            // 1920x1080 but not 1080x1920), and any other value always splits.
            this.splitView = splitViewMode != 0 && (splitViewMode != 1 || screenWidth >= screenHeight);
            layoutForSize(screenWidth, screenHeight);
            if (this.splitView != wasSplitView) {
                invalidateOptionsMenu();
                if (this.splitView) {
                    showSplitView();
                } else if (viewMode == 1) {
                    showResultView();
                } else if (viewMode == 0) {
                    showWordListView();
                }
            }
            setSearchFlags(toolbarHidden, false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Preferences, the toaster and the language are set up before super.onCreate. The web menu
        // strings are read after applyLanguage.
        loadPreferences(false);
        toaster = new ToastHelper(this);
        MainApp.getInstance().applyLanguage(this, false);
        MainApp.getInstance().webMenuItems = getResources().getStringArray(cn.velvevik.bluedictpro.R.array.web_list_menu);
        super.onCreate(bundle);
        appName = getResources().getString(cn.velvevik.bluedictpro.R.string.app_name);
        CrashHandler.getInstance().init(getApplicationContext());
        // initMainView runs only when canStart allows it; otherwise the activity stays without its
        // main view.
        if (canStart(this, this)) {
            initMainView(0);
        }
    }
}
