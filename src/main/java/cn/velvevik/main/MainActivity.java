/*
 * Runs the dictionary's main screen. It reads stored preferences, builds the word list, the result
 * pane, the favorites and history pages and two customizable toolbars, and hands searches, audio
 * and paging to the shared DictResultController held in dictManager. Start-up runs in this order:
 * onCreate, checkPermissions, initMainView, setSplashView, initViews. engineWaitThread then polls
 * the engine and posts to focusHandler, whose restoreState sets dictsReady; most listeners return
 * early until that flag is true. viewMode and previousViewMode, changed through setPageMode,
 * decide which panels show and how Back, the volume keys and the shake sensor act. Fuzzy and
 * full-text searches run on worker threads that report to UI-thread Handlers with arg1 0 (start),
 * 1 (progress) and 2 (done).
 */
package cn.velvevik.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.SensorListener;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.ToolbarPopup;
import cn.velvevik.lib.UpdateChecker;
import java.util.List;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.ArrayList;
import android.graphics.drawable.Drawable;
import cn.velvevik.lib.ListItem;
import java.util.Arrays;
import java.util.Locale;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.ValueCallback;
import cn.velvevik.lib.WordDatabase;
import java.io.File;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Base64;
import android.widget.Button;
import cn.velvevik.lib.RegisterClient;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.SkinStyle;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.animation.AnimationUtils;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.content.ActivityNotFoundException;
import android.widget.SeekBar;
import cn.velvevik.lib.DeviceInfo;
import cn.velvevik.lib.SelectionListener;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import cn.velvevik.lib.MdictReader;
import cn.velvevik.lib.StatsPair;
import java.io.FileWriter;
import java.io.IOException;
import android.widget.ProgressBar;

/**
 * Main screen with the search box, result and history lists, two configurable toolbars and
 * floating page buttons. Settings are persisted through the default SharedPreferences in
 * saveSettings.
 * Main screen. Reads the settings, applies skins, switches to the history list and reacts to phone
 * call state. Deprecation warnings are suppressed because the class uses deprecated calls such as
 * setBackgroundDrawable and getDrawable(int).
 * Main screen. Many public members are read by other classes; viewMode and previousViewMode hold
 * the page codes used by setPageMode (0 word list, 1 result, 2 favorites, 3 history).
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {


    /**
     * Receives the reply to the RegisterClient request built in reportDevice. Each handled code
     * writes the registration through saveRegistration with the current time. That also resets
     * MainApp.timestamp, which restartes the three-day report interval checked in restoreState.
     */
    private class MessageHandler extends Handler {

        Context context;

        MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 10003 stores an empty key; the current time becomes the new report
                // timestamp.
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    // msg.obj is cast to String for this code. An empty string leaves the stored
                    // registration and timestamp unchanged.
                    String note = (String) msg.obj;
                    if (note.length() > 0)
                        saveRegistration(note, System.currentTimeMillis());
                    break;
                default:
            }
        }
    }

    // Pauses automatic browsing while the phone rings and resumes it once the call is over
    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // When dictsReady is false, call states are passed on without touching auto browsing or
            // audio.
            if (!dictsReady) {
                super.onCallStateChanged(state, incomingNumber);
                return;
            }
            // Only RINGING and IDLE are acted on; OFFHOOK and any other state fall through to the
            // superclass call unchanged.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (autoNextHandler != null) {
                        // Every AutoNextHandler step reposts itself with what 0, so removing
                        // what-0 messages halts the whole timer chain until a new message is sent.
                        autoNextHandler.removeMessages(0);
                    }

                    dictManager.stopAudio();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (autoNextHandler != null) {
                        // arg1 1 restarts AutoNextHandler at its wait-for-audio step, so browsing
                        // resumes. This happens whenever IDLE is reported while auto-next is on,
                        // whether or not a call came before it.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = 1;
                        autoNextHandler.sendMessage(msg);
                    }

                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }

    }

    private Animation inAnimation;
    private Animation outAnimation;
    private LayoutAnimationController layoutAnimation;
    private Animation animation;
    private LayoutAnimationController drawerLayoutAnimation;
    private ImageButton navButton;
    private ImageButton searchButton;
    private boolean lightTone;
    private boolean keypadTone;
    private boolean normalTone;
    private boolean yxTrack;
    private boolean floatBtLoad;
    /**
     * Word list for the active single dictionary. initViews hands it to
     * dictManager.setResultListView, and a click on a row opens that word's result page.
     */
    private RefreshListView mainListView;
    /**
     * Result list for groups across dictionaries. initViews hands it to
     * dictManager.setGroupListView, and the fuzzy and full-text search handlers fill it through
     * showMultiList.
     */
    private RefreshListView historyListView;
    private int globalIndex;
    private int volume;
    private int maxVolume;
    private int style;
    private boolean showFloatButtons;
    private int screenWidth;
    private boolean floatBtNext;
    private int selectedItemCount;
    private boolean floatBtUp;
    private long lastTimeMillis;
    private boolean floatBtDown;
    private boolean floatBtMid;
    private boolean autoSearchSelection;
    /**
     * Full-page list used by the favorites and history pages. historyAdapter fills it, and
     * applyTheme2 styles its divider together with the other two lists.
     */
    private ListView historyListView2;
    private FrameLayout frameLayout;
    private View mainView;
    private LinearLayout leftLinearLayout;
    private LinearLayout lyClear;
    private int weight;
    private LinearLayout bottomBar;
    private LinearLayout bottomBar2;
    private LinearLayout bottomBar3;
    private LinearLayout bottomBar5;
    private LinearLayout detailLayout;
    private LinearLayout articleLayout;
    private TextView emptyText;
    private ProgressDialog progressDialog;
    private FrameLayout mainFrame;
    private FrameLayout drawerFrame;
    private TextView titleText;
    private LinearLayout bottomPanel;
    private LinearLayout linearLayout;
    private FastScrollView fastScrollView;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private String appTitle;
    private boolean filterNotFound;
    private boolean isFiltered;
    private long updateTime;
    private boolean firstTab;
    /**
     * Seconds between auto-next steps. showAutoNextDialog stores it, capped at 30, and
     * AutoNextHandler gets it multiplied by 1000 as intervalMs.
     */
    private int autoNextDelayTime;
    /**
     * Sound count handed to AutoNextHandler.currentIndex. jumpNext passes it on as the number of
     * times to play the next word's sound.
     */
    private int autoNextSoundCount;
    private String filterText;
    private ToolbarPopup toolbarPopup;
    private Toolbar toolbar;
    public EditText searchEdit;
    public int ttsLang;
    private int viewMode = 0;
    /**
     * Index of the last dictionary configuration that was applied, used as the checked row in
     * showLoadConfigDialog. loadPreferences defaults it to -1, so no row is checked at first.
     */
    private int dictConfigPos = 0;
    private boolean copyrightVisible = true;
    private boolean toolBarVisible = true;
    /**
     * buttonVisible, buttonList and toolbar1Order are parallel 10-slot arrays for the left
     * toolbar. Slot i always means the same button and the same Toolbar1_* preference suffix;
     * toolbar1Order[i] is that button's display position.
     */
    private boolean[] buttonVisible = new boolean[10];
    private ImageButton[] buttonList = new ImageButton[10];
    private int[] toolbar1Order = new int[10];
    /**
     * The 13-button right toolbar follows the same scheme with buttonEnabled, menuButtons and
     * toolbar2Order, saved under the Toolbar2_* keys.
     */
    private boolean[] buttonEnabled = new boolean[13];
    private ImageButton[] menuButtons = new ImageButton[13];
    private boolean down = false;
    private boolean updating = false;
    private int[] toolbar2Order = new int[13];
    private boolean bottomBarVisible = true;
    private boolean autoSearch = true;
    private View focusView = null;
    private View hoverView = null;
    private String themeName = null;
    /**
     * Shared controller from MainApp.getHelper(), set in initViews. Nearly every search, audio and
     * favorites action goes through it.
     */
    public DictResultController dictManager = null;
    /**
     * Created the first time showFavorites or showHistory runs and then reused by both pages. Many
     * paths null-check it because it stays null until one of those pages has been opened.
     */
    private KeywordListController historyAdapter = null;
    boolean dictsReady = false;
    boolean active = true;
    /**
     * true searches only the current dictionary, false searches all of them. It is persisted as
     * SearchOne and passed to dictManager.setFuzzy whenever it changes.
     */
    private boolean searchOne = false;
    private boolean autoClear = true;
    private boolean oneListMode = false;
    private int autoSoundCount = 0;
    private boolean keepScreenOn = false;
    private boolean panelInBottomBar = true;
    private boolean fastScroll = false;
    private boolean sepSearch = false;
    private boolean morekeySupport = true;
    private boolean markNotations = false;
    /**
     * Read from the string preference Split. 0 never keeps the result frame beside the list, 1
     * keeps it only when the screen is at least as wide as it is tall, and any other value always
     * keeps it.
     */
    private int layoutMode = 1;
    /**
     * true when the result frame stays visible next to the word list. It is recomputed from
     * layoutMode and the screen size in initViews, onConfigurationChanged and the settings branch
     * of onNewIntent.
     */
    private boolean compactMode = false;
    private boolean identity = true;
    private boolean popupWindow = false;
    private boolean alwaysBox = false;
    private boolean quitConfirm = false;
    private boolean notificationIcon = false;
    /**
     * Set whenever favorites change. showFavorites reloads from the database only while it is true
     * and clears it after reloading.
     */
    private boolean needsRefresh = true;
    private boolean evaDict = false;
    private boolean hasLeftPanel = false;
    private boolean landscapeMode = false;
    public boolean autoIme = true;
    private UpdateChecker updateChecker = null;
    private Toast toast = null;
    private boolean reloadDicts = true;
    private List<IconEntry> iconEntries = null;
    /**
     * Toast helper created in onCreate before any view, so every later path can show messages
     * through it.
     */
    public ToastHelper toaster = null;
    /**
     * Last clipboard text taken into the search box. It is persisted as SaveClipboardText so the
     * same clipboard content is not taken again after a restart.
     */
    private String clipboardText = null;
    private String newScanning = null;
    /**
     * Drawer items post their view id here with a 180 ms delay and then close the drawer, so
     * MenuHandler runs the action only after closeDrawers has been called.
     */
    MenuHandler clickHandler = new MenuHandler();
    /**
     * ActionHandler that runs deferred UI work by arg1 code: restoreState, showing the keyboard,
     * the first-run toolbar dialog, the list theme and others.
     */
    private Handler focusHandler = new ActionHandler();

    // Waits up to 60 seconds for the dictionary engine to start, then reports the result count
    private Thread engineWaitThread = new Thread() {
        @Override
        public void run() {
            // 600 polls of 100 ms give the 60-second limit. The count below is read even when the
            // engine never reported itself started.
            for (int i = 0; i < 600 && !dictManager.isStarted(); i++) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int count = dictManager.getResultCount();
            // arg1 0 makes ActionHandler call restoreState on the UI thread. arg2 carries the
            // count, but restoreState reads the count again itself.
            Message msg = new Message();
            msg.arg1 = 0;
            msg.arg2 = count;
            focusHandler.sendMessage(msg);
        }
    };

    /**
     * Clearing the box goes through the TextWatcher: updateSearchBox cancels the search and hides
     * this button. Focus and the keyboard come back 200 ms later, and only when dictsReady is set.
     */
    private View.OnClickListener clearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEdit.setText("");
            updateSearchFocus(searchEdit, true, true, 200);
        }
    };

    /**
     * A long press on the search button with an empty box shows the about page of the dictionaries
     * instead of picking a random word. The press is consumed either way.
     */
    private View.OnLongClickListener searchLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (searchEdit.getText().toString().trim().length() <= 0) {
                if (dictManager.showAboutDicts(searchOne)) {
                    setPageMode(1);
                }
            }
            return true;
        }

    };

    /**
     * Calls searchInput with speakItem true: text in the box is looked up, and an empty box opens
     * a random word.
     */
    private View.OnClickListener searchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchInput(true, autoSoundCount);
        }
    };

    private View.OnClickListener scrollUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls up one screen less 30 px of overlap; for example scrollY 1000 and height 800
            // give 230. Auto scroll is turned off so this manual position is kept.
            int sy = fastScrollView.getScrollY();
            sy = sy - fastScrollView.getHeight() + 30;
            fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), sy);
            dictManager.setAutoScroll(false);
        }
    };

    private View.OnClickListener scrollDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls down one screen less 30 px of overlap; for example scrollY 1000 and height
            // 800 give 1770.
            int sy = fastScrollView.getScrollY();
            sy = sy + fastScrollView.getHeight() - 30;
            fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), sy);
            dictManager.setAutoScroll(false);
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            dictManager.scrollUpPage();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            dictManager.scrollDownPage();
        }
    };

    private View.OnClickListener drawerItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view id picks the MenuHandler case. Group rows built by refreshDrawerGroups
            // carry ids from 10000 upward, which reach its default branch.
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = v.getId();
            clickHandler.sendMessageDelayed(msg, 180);

            drawerLayout.closeDrawers();
        }
    };

    private View.OnClickListener autoSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used by the no-dictionary panel: opens dictionary management at page 0 with
            // AutoSearch true.
            openDictManage(true, 0);
        }
    };

    private View.OnClickListener onlineDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens dictionary management at page 3 with AutoSearch false.
            openDictManage(false, 3);
        }
    };

    private View.OnClickListener searchFocusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Selects the whole query so typing replaces it. Outside compact mode it goes back to
            // the word list page; in compact mode it only brings up the keyboard.
            searchEdit.selectAll();
            if (!compactMode) {
                setPageMode(0);
            } else {
                animateSearchBox(true);
            }
        }

    };

    private View.OnClickListener listButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            showDictListDialog();
        }
    };

    private View.OnClickListener loadConfigListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            showLoadConfigDialog();
        }
    };

    private View.OnClickListener favoritesPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            showSavedWordsPage(false);

        }
    };

    private View.OnClickListener historyPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            showSavedWordsPage(true);
        }
    };

    private View.OnClickListener settingsListener = new View.OnClickListener() {  //设置按钮点击响应
        @Override
        public void onClick(View v) {
            openSetupActivity();
        }
    };

    private View.OnClickListener dictSetupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            openDictManage(false, 0);
        }
    };

    private View.OnClickListener oneWordToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            searchOne = !searchOne;
            if (searchOne) {
                toaster.showResource(R.string.msg_search_one_mode, true);
            } else {
                toaster.showResource(R.string.msg_search_all_mode, true);
            }
            // The controller is told the new mode before the box is refreshed, so the refresh
            // below already uses it.
            dictManager.setFuzzy(searchOne);
            String key = searchEdit.getText().toString();
            // clearGroupList empties the group list. setInputText with false re-sets the text
            // while ignoreTextChange is false, so updateSearchBox starts no search during the
            // call.
            if (key.length() > 0) {
                dictManager.clearGroupList();
                setInputText(key, false);
            }

            // On the result page the current query is looked up again so the entry shows in the
            // new mode.
            if (viewMode == 1) {
                dictManager.searchAndShow(dictManager.getCurrentQuery(), false, searchOne, false, 0, 0, 0);
            }

            // Both toolbars carry a copy of this toggle, so both icons are switched: one book for
            // a single dictionary, several books for all.
            buttonList[2].setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books);
            menuButtons[2].setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books);
        }
    };

    private View.OnClickListener fuzzySearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            // Fuzzy search needs at least one dictionary entry; with none the click does nothing.
            if (dictManager.getDictManager().getEntryCount() > 0)
                fuzzySearch();
        }
    };

    private View.OnClickListener fullSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            // Full-text search needs at least one dictionary entry; with none the click does
            // nothing.
            if (dictManager.getDictManager().getEntryCount() > 0)
                fullSearch();
        }
    };

    private View.OnClickListener colorMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;

            refreshAll();
        }
    };

    private View.OnClickListener autoPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            // Toggles auto-next. Without a handler the setup dialog starts it; otherwise it stops,
            // hides the progress view, restores the icon and stops audio, the same steps as
            // setAutoNextEnabled(false).
            if (autoNextHandler == null) {
                showAutoNextDialog();
            } else {
                setAutoNextFloatVisible(false);
                autoNextHandler.removeMessages(0);
                autoNextHandler = null;
                menuButtons[9].setImageResource(R.drawable.button_auto_next);
                dictManager.stopAudio();
            }

        }
    };

    private View.OnLongClickListener autoPlayLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!dictsReady)
                return true;
            // Long-press variant of autoPlayListener with the same toggle. It is attached to the
            // previous and next buttons and always consumes the press.
            if (autoNextHandler == null) {
                showAutoNextDialog();
            } else {
                setAutoNextFloatVisible(false);
                autoNextHandler.removeMessages(0);
                autoNextHandler = null;
                menuButtons[9].setImageResource(R.drawable.button_auto_next);
                dictManager.stopAudio();
            }
            return true;
        }
    };

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // quitConfirm chooses between the two exit paths.
            if (quitConfirm) {
                exitWithService();
            } else {
                exitApp();
            }
        }
    };

    private View.OnClickListener jumpToHeadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            jumpToHead();
        }
    };

    /**
     * Non-null while auto-next runs. Every stop path sets it to null and restores the
     * menuButtons[9] icon, and the handler stops itself once the result page is left.
     */
    private AutoNextHandler autoNextHandler = null;

    private View.OnClickListener nextPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            jumpNext(autoSoundCount);
        }
    };

    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            playSound(true, 1, true);
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            // With several favorite groups the user picks the group first
            if (!MainApp.saveToDefault && dictManager.getFavorites().getGroups().size() > 1) {
                showFavoriteGroupDialog(MainActivity.this, R.layout.dlg_favorite_group);
            } else {
                // Group -1 adds to the default group. The returned value picks the button icon
                // through favoritesIcon, and a positive value means the word was added.
                int added = dictManager.addFavorite(dictManager.getCurrentQuery(), 1, -1);
                updateButtonIcon(added);
                if (added > 0) {
                    needsRefresh = true;
                    toaster.showResource(R.string.msg_favorites_ok, false);
                }
            }
        }
    };

    private View.OnLongClickListener favoriteLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!dictsReady)
                return true;
            // A long press removes the current word from favorites. On success the icon goes back
            // to index 0 and the favorites page is marked for reload.
            if (dictManager.removeFavorite(dictManager.getCurrentQuery())) {
                updateButtonIcon(0);
                toaster.showResource(R.string.msg_favorites_del, false);
                needsRefresh = true;
            }
            return true;
        }
    };

    private ActionMode actionMode = null;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            toolbar.setVisibility(View.VISIBLE);
            // Restores the themed status-bar colour on API 21 and later, which onCreateActionMode
            // had set to 0 while the mode was shown.
            tintStatusBar(Build.VERSION.SDK_INT >= 21, getTintColor());
            if (historyAdapter != null) {
                historyAdapter.setSelectMode(false, null);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // While the mode is active the status bar is tinted with 0, a fully transparent
            // colour.
            mode.getMenuInflater().inflate(R.menu.history_edit, menu);
            tintStatusBar(Build.VERSION.SDK_INT >= 21, 0);
            // Moving needs a second group to move to
            if (viewMode == 2 && dictManager.getFavorites().getGroups().size() == 1) {
                menu.findItem(R.id.menu_moveto).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Delete removes the checked rows and closes the mode. Move-to leaves the mode open
            // until a group is picked in showMoveToGroupDialog, which then closes it. Select-all
            // toggles every row.
            if (itemId == R.id.menu_delete) {
                if (historyAdapter != null) {
                    historyAdapter.deleteChecked();
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
            } else if (itemId == R.id.menu_moveto) {
                if (historyAdapter != null) {
                    showMoveToGroupDialog(MainActivity.this, R.layout.dlg_moveto_group, viewMode == 2);
                }
            } else if (itemId == R.id.menu_select_all && historyAdapter != null) {
                historyAdapter.toggleSelectAll();
            }
            // Returning false reports the click as not consumed, while each action above has
            // already run.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false reports that the menu was not changed before it is shown.
            return false;
        }
    };
    private FrameLayout contentFrame;
    private FrameLayout historyFrame;
    private LinearLayout bottomBar4;
    private LinearLayout contentLayout;
    InputMethodManager inputMethodManager;
    public boolean ttsEnabled = true;

    /**
     * Clear button inside the search box. updateSearchBox shows it only while the box holds text.
     */
    private ImageButton backButton;

    /**
     * Builds the main screen from mainView. The settings fields it reads (keepScreenOn,
     * fullScreen, layoutMode, screenWidth, screenHeight, hasLeftPanel, fuzzyEnabled, searchOne,
     * shakeEnabled) must be loaded before it runs, because they decide visibility and modes here.
     */
    private void initViews() {
        setKeepScreenOn(keepScreenOn);

        // The toolbar becomes the support action bar before fullscreen is applied. setFullscreen
        // compares against MainApp.fullScreen, so window flags change only when the saved state
        // differs, while the status-bar padding is applied in every case.
        toolbar = (Toolbar) mainView.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setFullscreen(fullScreen, false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer);
        drawerView = drawerLayout.findViewById(R.id.drawer_view);
        detailLayout = (LinearLayout) drawerView
                .findViewById(R.id.drawer_layout_main);
        browseLayout = (LinearLayout) drawerView
                .findViewById(R.id.drawer_layout_favorite);
        bottomBar5 = (LinearLayout) drawerView
                .findViewById(R.id.layout_favorite_group);
        titleText = (TextView) drawerView
                .findViewById(R.id.textView_Manage_Group);
        // All drawer entries share drawerItemListener; MenuHandler later branches on the id of the
        // clicked view.
        drawerView.findViewById(R.id.menu1).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu2).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu3).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu4).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu5).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu6).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu7).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu8).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu9).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu10).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu11).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu12).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu13).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu_exit).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu_about).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu101).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu102).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu103).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu201).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu202).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu203).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu_import_txt).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.menu_export_txt).setOnClickListener(
                drawerItemListener);
        drawerView.findViewById(R.id.textView_Manage_Group).setOnClickListener(
                drawerItemListener);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close) {
            @SuppressLint("NewApi")
            @Override
            public void onDrawerOpened(
                    View view) {
                // Opening the drawer ends any history edit mode. When the side list is visible it
                // fades out through animation, whose end listener hides it and refreshes the menu;
                // otherwise the menu is refreshed at once.
                if (actionMode != null)
                    actionMode.finish();
                toolbar.setTitle(appTitle);
                if (toolbar.getVisibility() == View.VISIBLE && drawerSideContainer.getVisibility() == View.VISIBLE) {
                    drawerSideContainer.startAnimation(animation);
                } else
                    invalidateOptionsMenu();
                animateSearchBox(false);
            }

            @Override
            public void onDrawerClosed(
                    View view) {
                // Back on the word list or result page, the side container reappears, fading in
                // through drawerLayoutAnimation if it had been hidden.
                if (viewMode == 0 || viewMode == 1) {
                    if (drawerSideContainer.getVisibility() != View.VISIBLE)
                        drawerSideContainer
                                .setLayoutAnimation(drawerLayoutAnimation);
                    drawerSideContainer.setVisibility(View.VISIBLE);
                }
                invalidateOptionsMenu();
            }
        };

        drawerToggle.syncState();

        drawerLayout.setDrawerListener(drawerToggle);

        // The hardware volume keys adjust the music stream, which plays word audio, while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_Main);
        historyFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_History);
        bottomBar4 = (LinearLayout) mainView.findViewById(R.id.linearLayout_ToolBar2);
        bottomBar2 = (LinearLayout) mainView.findViewById(R.id.linear_left);
        copyrightView = contentFrame.findViewById(R.id.layout_copyright);

        fastScrollView = (FastScrollView) mainView.findViewById(R.id.scrollView_Content);
        drawerFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_Nosdcard);
        emptyText = (TextView) mainView.findViewById(R.id.textView_Nosdcard);
        contentLayout = (LinearLayout) mainView.findViewById(R.id.linearLayout_Content);

        // Fast scrolling on the result pane follows the FastScroll preference, which the settings
        // branch of onNewIntent can change later.
        fastScrollView.setFastScroll(fastScroll);

        historyListView2 = (ListView) mainView.findViewById(R.id.keywordListView1);

        // dictManager must be set before initViews2 and the controller calls further down use it.
        dictManager = MainApp.getHelper();

        MainApp.instance.initOnce(this);

        // initViews2 must run before layoutItems, because it looks up bottomPanel, bottomBar3 and
        // drawerSideContainer, which layoutItems moves.
        initViews2();
        // menuButtons slots follow toolbar2 order and the Toolbar2_* preference suffixes. For
        // example slot 1 is add-to-favorites and slot 9 is auto-next, whose icon the auto-next
        // code swaps.
        menuButtons[0] = (ImageButton) mainView.findViewById(R.id.button_back);
        menuButtons[1] = (ImageButton) mainView.findViewById(R.id.button_addfavorites);
        menuButtons[2] = (ImageButton) mainView.findViewById(R.id.button_search_mode1);
        menuButtons[3] = (ImageButton) mainView.findViewById(R.id.button_jmp);
        menuButtons[4] = (ImageButton) mainView.findViewById(R.id.button_prev);
        menuButtons[5] = (ImageButton) mainView.findViewById(R.id.button_next);
        menuButtons[6] = (ImageButton) mainView.findViewById(R.id.button_myfavorites1);
        menuButtons[7] = (ImageButton) mainView.findViewById(R.id.button_history1);
        menuButtons[8] = (ImageButton) mainView.findViewById(R.id.button_sound);
        menuButtons[9] = (ImageButton) mainView.findViewById(R.id.button_auto_next);
        menuButtons[10] = (ImageButton) mainView.findViewById(R.id.button_exit);
        menuButtons[11] = (ImageButton) mainView.findViewById(R.id.button_dict_up);
        menuButtons[12] = (ImageButton) mainView.findViewById(R.id.button_dict_down);

        // Puts the left toolbar panel in the side container or the bottom bar for the screen as
        // measured in initMainView.
        layoutItems(screenWidth, screenHeight);

        // The content frame is hidden and compact mode is off when layoutMode is 0, or when it is
        // 1 and screenWidth is below screenHeight. For example, layoutMode 1 with screenWidth 2
        // and screenHeight 3 hides it. Any other combination keeps the frame and turns compact mode
        // on.
        if (layoutMode == 0 || (layoutMode == 1 && screenWidth < screenHeight)) {
            contentFrame.setVisibility(View.GONE);
            compactMode = false;
        } else
            compactMode = true;

        updateButtonVisibility();

        // bottomBar is still null here, because initPageUpDownViews sets it further down, so this
        // call only sets bottomBar4.
        setSearchFlags(hideToolBar, false);

        // hasLeftPanel and fuzzyEnabled were computed by loadPreferences(false) from the button
        // flags: false means no button of that toolbar is enabled, so its bar is hidden.
        if (!hasLeftPanel)
            bottomBar3.setVisibility(View.GONE);
        if (!fuzzyEnabled)
            bottomBar4.setVisibility(View.GONE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        menuButtons[0].setOnClickListener(searchFocusListener);

        menuButtons[1].setOnClickListener(favoriteClickListener);
        menuButtons[1].setOnLongClickListener(favoriteLongListener);

        menuButtons[2].setOnClickListener(oneWordToggleListener);
        menuButtons[3].setOnClickListener(jumpClickListener);
        menuButtons[4].setOnClickListener(jumpToHeadListener);
        menuButtons[5].setOnClickListener(nextPageClickListener);
        menuButtons[6].setOnClickListener(favoritesPageListener);
        menuButtons[7].setOnClickListener(historyPageListener);
        menuButtons[8].setOnClickListener(soundClickListener);
        menuButtons[9].setOnClickListener(autoPlayListener);
        menuButtons[10].setOnClickListener(exitClickListener);

        menuButtons[11].setOnClickListener(prevClickListener);
        menuButtons[12].setOnClickListener(nextClickListener);

        // A long press on the previous or next button starts or stops auto-next.
        menuButtons[4].setOnLongClickListener(autoPlayLongListener);
        menuButtons[5].setOnLongClickListener(autoPlayLongListener);

        // Wires the floating buttons in the content frame once; later calls only change their
        // visibility.
        initPageUpDownViews();

        // With single-dictionary mode restored from preferences, a toast says so and both toolbar
        // icons show one book.
        if (searchOne) {
            toaster.showResource(R.string.msg_search_one_mode, true);
            buttonList[2].setImageResource(R.drawable.button_book);
            menuButtons[2].setImageResource(R.drawable.button_book);
        }

        // An index past the end of MainApp.themes first tries loading the theme named by
        // themeName. If that fails, index 1 is used instead.
        if (MainApp.listIndex >= MainApp.themes.size()) {
            if (!MainApp.instance.loadTheme(themeName))
                MainApp.listIndex = 1;
        }

        // Applies the chosen theme. It runs after the theme index was corrected above, so
        // applyTheme2 never sees an external index whose theme failed to load.
        applyTheme2(MainApp.listIndex);

        if (MainApp.listIndex == 0)
            contentFrame.findViewById(R.id.layout_copyright)
                    .setBackgroundColor(0xFF000000);

        // Binds the controller to this activity's views. onResume repeats the same six calls
        // whenever the controller is not in main mode.
        dictManager.setContext(this);
        dictManager.setViews(fastScrollView, contentLayout);
        dictManager.setFuzzy(searchOne);
        dictManager.setResultListView(mainListView);
        dictManager.setGroupListView(historyListView);
        dictManager.attachMain(this);

        // Font size, TTS switch and TTS language come from loadPreferences and are passed on
        // before the engine wait starts.
        dictManager.setFontSize(fontSize);
        dictManager.setTtsEnabled(ttsEnabled);
        dictManager.setTtsLanguage(ttsLang);
        // A Thread can be started only once, so a second initViews call on the same activity would
        // throw here.
        engineWaitThread.start();

        // the stored value may hold two lines; each one is handled separately
        int newline = MainApp.historyValue != null ? MainApp.historyValue.indexOf(10) : -1;
        // With no newline the whole value is copied once; a null value reaches copyToClipboard,
        // which ignores it.
        String v = MainApp.historyValue;
        if (newline >= 0) {
            copyToClipboard(MainApp.historyValue.substring(0, newline));
            v = MainApp.historyValue.substring(newline + 1, MainApp.historyValue.length());
        }
        copyToClipboard(v);
        // A running BDPService is stopped while the main screen is open; onStop and onDestroy
        // start it again when popup or clipboard monitoring is on.
        if (popupWindow || clipboardMonitoring) {
            Intent pi = new Intent(MainActivity.this, BDPService.class);
            stopService(pi);

        }

        // Any exception from the telephony service is logged and call handling is skipped; the
        // listener is kept in callStateListener so onDestroy can remove it.
        try {
            TelephonyManager tMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            tMgr.listen(callStateListener = new CallStateListener(),
                    PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shake sensor is registered only when shakeEnabled is on.
        if (shakeEnabled)
            registerShakeSensor();
    }

    private void openRegisterOrMail() {
        // Registration mode below 5 opens the registration screen, otherwise the mail screen.
        // active false and finish then close the main screen.
        if (MainApp.getInstance().getMode() < 5)
            startActivity(new Intent(this, RegActivity.class));
        else
            startActivity(new Intent(this, MailActivity.class));
        active = false;
        finish();
    }

    /**
     * mainView is set as the content again only when a hover view replaced it. Orientation then
     * follows MainApp.orientation: 1 is portrait, 2 is landscape, and any other value follows the
     * user setting.
     */
    private void restoreState() {
        if (hoverView != null)
            setContentView(mainView);
        hoverView = null;
        if (MainApp.orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (MainApp.orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // Result display, the update check and the report run only when at least one result
        // exists. Otherwise showNoDictPanel gets a flag for a count of exactly -1, and the rest is
        // skipped.
        if (dictManager.getResultCount() > 0) {
            // style is passed with showMsg false, so MainApp.backColor keeps the value loaded from
            // preferences.
            applyColorScheme(style, false);
            MainApp.cancelNotification(this);
            // Shows the single-dictionary list for the theme and selects the saved oneDictPos.
            mainListView.setLayoutAnimation(layoutAnimation);
            dictManager.showSingleDictList(MainApp.listIndex);
            dictManager.setListMode(true);
            dictManager.setResultSelection(oneDictPos);
            // dictsReady is set only here, and every toolbar listener returns early until it is true.
            dictsReady = true;
            invalidateOptionsMenu();
            if (UpdateChecker.isNetworkAvailable(this)) {
                // A negative difference means the clock is behind the stored time. updateTime is
                // then reset to now, so no check runs and the seven-day count starts again.
                long time = System.currentTimeMillis() - updateTime;
                if (time < 0)
                    updateTime = System.currentTimeMillis();
                // check for updates at most once every seven days
                if (autoUpdate && time > 604800000) {
                    // UpdateChecker is created with no progress dialog and false here, unlike the
                    // about dialog, which passes a progress dialog and true.
                    updateChecker = new UpdateChecker(MainActivity.this,
                            801, null, false);
                    updateChecker.checkUpdate();
                    updateTime = System.currentTimeMillis();
                }
                // report at most once every three days
                if (MainApp.getInstance().getMode() == 5
                        && (System.currentTimeMillis() - MainApp.timestamp) > 259200000) {
                    reportDevice();
                }
            }
        } else {
            showNoDictPanel(true, dictManager.getResultCount() == -1);
            return;
        }

        // An incoming share or search intent comes first. Only without one does the clipboard fill
        // the box, followed by the keyboard or the first-run toolbar dialog.
        if (!handleIncomingIntent(getIntent())) {
            applyClipboardSearch(autoFillClipboard, false);
            if (MainApp.firstRun) {
                // On first run arg1 4 opens showToolbarDialog after 500 ms; otherwise arg1 2
                // brings up the keyboard, subject to autoIme, after 100 ms.
                Message msg = new Message();
                msg.arg1 = 4;
                focusHandler.sendMessageDelayed(msg, 500);
            } else {
                Message msg = new Message();
                msg.arg1 = 2;
                focusHandler.sendMessageDelayed(msg, 100);
            }
        }

    }

    private View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dictsReady)
                return;
            showJumpDialog();
        }
    };
    private boolean floatBtPrev;
    /**
     * Raw position of the last opened row in the single-dictionary list, persisted as OneDictPos.
     * It is one more than the item index passed to speakItem.
     */
    private int oneDictPos;
    /**
     * When true the favorites list is shown ordered; it is persisted as AddCountBrows and toggled
     * by menu_add_counts.
     */
    private boolean addCounts;
    /**
     * Layout weight of the left panel, persisted as LeftLayoutWeight and changed in steps of 4 by
     * the size menu items.
     */
    private int leftLayoutWeight;
    private LinearLayout linearLayoutHome;
    private View divider;
    private boolean clipboardMonitoring;
    private boolean saveAppState;
    private int favoritesSortMode;
    private boolean firstLaunch = true;
    private boolean animateList = true;
    private boolean editing = false;
    private boolean multicastSearch = true;
    private boolean hideToolBar = false;
    /**
     * Cleared in initViews2 when no activity handles speech recognition; the menu then moves the
     * speak item to the overflow.
     */
    private boolean hasSpeechRecognizer = true;

    /**
     * 初始化主界面的搜索框、列表和工具栏按钮。
     */
    private void initViews2() {
        View contentView = mainView;
        bottomBar6 = (FrameLayout) contentView.findViewById(R.id.frameLayout_list);
        drawerSideContainer = (LinearLayout) contentView.findViewById(R.id.linearlayout_main);
        leftLinearLayout = (LinearLayout) contentView.findViewById(R.id.linear_left);
        // The left panel takes its weight from leftLayoutWeight, which the size menu items change
        // in steps of 4.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, leftLayoutWeight);
        leftLinearLayout.setLayoutParams(bottomParams);
        divider = contentView.findViewById(R.id.split_view);
        backButton = (ImageButton) contentView.findViewById(R.id.btn_delete);
        searchButton = (ImageButton) contentView.findViewById(R.id.btn_search);
        searchEdit = (EditText) contentView.findViewById(R.id.edit_search);

        mainListView = (RefreshListView) contentView.findViewById(R.id.listView1);
        historyListView = (RefreshListView) contentView.findViewById(R.id.listView2);
        mainListView.setFadingEdgeLength(0);
        historyListView.setFadingEdgeLength(0);
        linearLayoutHome = (LinearLayout) contentView.findViewById(R.id.linearLayout_HomeBar);
        bottomBar3 = (LinearLayout) contentView.findViewById(R.id.linearLayout_Search_ToolBar);
        bottomPanel = (LinearLayout) contentView.findViewById(R.id.linearLayout_ToolButton);
        backButton.setOnClickListener(clearButtonListener);
        searchButton.setOnClickListener(searchButtonListener);
        searchButton.setOnLongClickListener(searchLongClick);

        // No installed activity handles ACTION_RECOGNIZE_SPEECH, so voice input is marked
        // unavailable.
        if (getPackageManager().queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0) {
            hasSpeechRecognizer = false;
        }

        // buttonList slots must match the Toolbar1_* preference suffixes and toolbar1Order;
        // showToolbarDialog and onCreateOptionsMenu index them the same way.
        buttonList[0] = (ImageButton) contentView.findViewById(R.id.button_list);//词典选择
        buttonList[1] = (ImageButton) contentView.findViewById(R.id.button_load);
        buttonList[2] = (ImageButton) contentView.findViewById(R.id.button_search_mode);//查词模式
        buttonList[3] = (ImageButton) contentView.findViewById(R.id.button_style);//风格

        buttonList[4] = (ImageButton) contentView.findViewById(R.id.button_fuzzy);//模糊查词
        buttonList[5] = (ImageButton) contentView.findViewById(R.id.button_full_search);//全拼查词
        buttonList[6] = (ImageButton) contentView.findViewById(R.id.button_myfavorites);//我的收藏
        buttonList[7] = (ImageButton) contentView.findViewById(R.id.button_history);//历史记录

        buttonList[8] = (ImageButton) contentView.findViewById(R.id.button_dict_setup);//词典管理
        buttonList[9] = (ImageButton) contentView.findViewById(R.id.button_setup);//应用设置
        buttonList[0].setOnClickListener(listButtonClick);
        buttonList[1].setOnClickListener(loadConfigListener);
        buttonList[2].setOnClickListener(oneWordToggleListener);//查词模式

        buttonList[3].setOnClickListener(colorMenuListener);

        buttonList[4].setOnClickListener(fuzzySearchListener);//模糊查词
        buttonList[5].setOnClickListener(fullSearchListener);//全拼查词

        buttonList[6].setOnClickListener(favoritesPageListener);//我的收藏
        buttonList[7].setOnClickListener(historyPageListener);//历史记录
        buttonList[8].setOnClickListener(dictSetupClick);//词典管理
        buttonList[9].setOnClickListener(settingsListener);//应用设置

        // Without multicastSearch the box starts without focus.
        if (!multicastSearch)
            searchEdit.clearFocus();


        // Every text change, typed or set by code, reaches updateSearchBox through
        // afterTextChanged. Code that must change the text without a search uses
        // setInputText(text, false) or clears dictsReady around setText, as applyTheme2 does.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // On the result page, while firstLaunch holds, typing first brings back the word
                // list and then searches.
                if (viewMode == 1 && firstLaunch)
                    restoreMainView();
                updateSearchBox();

            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keycode, KeyEvent event) {
                // Only the key press searches, not its release. Returning false lets the EditText
                // still handle the key itself.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {

                    searchInput(true, autoSoundCount);

                    return false;
                }
                return false;
            }

        });

        // Pulling either list brings the search box back with its text selected; up decides
        // whether focus and the keyboard are requested or the keyboard is hidden.
        mainListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean up) {
                searchEdit.selectAll();
                updateSearchFocus(searchEdit, up, true, 200);
            }

        });

        historyListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean up) {
                searchEdit.selectAll();
                updateSearchFocus(searchEdit, up, true, 200);
            }

        });

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // arg2 - 1 turns the list position into the item index, so the list has one
                // leading row before the first word. On success the result page opens and sound
                // plays autoSoundCount times.
                if (dictManager.speakItem(dictManager.getCurrentDictIndex(), arg2 - 1)) {
                    oneDictPos = arg2;
                    setPageMode(1);
                    autoPlaySound(autoSoundCount, false);
                }
            }

        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                String query = searchEdit.getText().toString().trim();
                // Opens the clicked group row for the trimmed query; the same one-row offset as
                // the word list applies.
                if (dictManager.selectGroupItem(query, arg2 - 1)) {
                    setPageMode(1);
                    autoPlaySound(autoSoundCount, false);

                }
            }

        });

        historyListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {

                        // A long press hides the keyboard and opens the controller's dialog for
                        // that group row.
                        animateSearchBox(false);
                        dictManager.showGroupDialog(position - 1);

                        return true;
                    }
                });

    }

    private void saveSettings() {
        // Writes every setting this screen owns and commits once. Keys must match what
        // loadPreferences and the other screens read.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("HideToolBar", hideToolBar);
        editor.putBoolean("ClipboardMonitoring", clipboardMonitoring);
        editor.putBoolean("AutoClear", autoClear);
        editor.putBoolean("PopupWindow", popupWindow);
        editor.putBoolean("FullScreen", MainApp.fullScreen);
        editor.putInt("OneDictPos", oneDictPos);
        editor.putInt("BackColor", MainApp.backColor);
        editor.putInt("SingleColor", MainApp.singleColor);
        editor.putInt("Style", style);
        editor.putLong("UpdateTime", updateTime);
        editor.putBoolean("SearchOne", searchOne);
        // Theme and Orientation are stored as strings because loadPreferences parses them back
        // with Integer.valueOf.
        editor.putString("Theme", MainApp.listIndex + "");
        editor.putString("Orientation", MainApp.orientation + "");

        editor.putString("SaveClipboardText", clipboardText);

        editor.putInt("DictConfigPos", dictConfigPos);
        editor.putBoolean("ShowFloatButtons", showFloatButtons);
        editor.putInt("AutoNextDelayTime", autoNextDelayTime);
        editor.putInt("AutoNextSoundCount", autoNextSoundCount);
        editor.putInt("DisplayMode", MainApp.displayMode);

        editor.putBoolean("Float_BT_Load", floatBtLoad);
        editor.putBoolean("Float_BT_Prev", floatBtPrev);
        editor.putBoolean("Float_BT_Next", floatBtNext);
        editor.putBoolean("Float_BT_Up", floatBtUp);
        editor.putBoolean("Float_BT_Down", floatBtDown);
        editor.putInt("FavoritesSortMode", favoritesSortMode);
        editor.putBoolean("ClipboardEnglish", MainApp.clipboardEnglish);
        editor.putBoolean("ClipboardChinese", MainApp.clipboardChinese);
        editor.putBoolean("ClipboardOther", MainApp.clipboardOther);
        editor.putBoolean("MultiSelectMode", MainApp.multiSelectMode);
        editor.putString("DownUrl", MainApp.downloadUrl);
        editor.putBoolean("AddCountBrows", addCounts);
        editor.putInt("LeftLayoutWeight", leftLayoutWeight);

        // Stores the current time XOR-combined with a fixed mask under GuangShi; a reader must
        // apply the same mask to get the time back.
        editor.putLong("GuangShi", System.currentTimeMillis() ^ 0x7234ab873214L);

        if (saveAppState && MainApp.getInstance().valid) {
            MainApp.getInstance().saveHistory(editor);
        }

        // The key suffix i is the button's fixed slot, not its display position; the order arrays
        // hold the positions.
        for (int i = 0; i < 10; i++) {
            editor.putBoolean("Toolbar1_ButtonPro_" + i, buttonVisible[i]);
            editor.putInt("Toolbar1_Order_" + i, toolbar1Order[i]);
        }
        for (int i = 0; i < 13; i++) {
            editor.putBoolean("Toolbar2_ButtonPro_" + i, buttonEnabled[i]);
            editor.putInt("Toolbar2_Order_" + i, toolbar2Order[i]);
        }
        // HelpFirstRun is always written as false here, while FirstRun keeps the app-wide flag
        // that showToolbarDialog clears.
        editor.putBoolean("FirstRun", MainApp.firstRun);
        editor.putBoolean("HelpFirstRun", false);

        // commit writes synchronously, so the values are on disk before openSetupActivity or
        // openDictManage starts the next screen.
        editor.commit();

    }

    private void updateButtonVisibility() {
        // The right toolbar's parent is looked up by id on each call.
        LinearLayout linearLayout = (LinearLayout) mainView.findViewById(R.id.linearLayout_right_buttons);

        // For each display position i, applyLayout moves the button whose order equals i to that
        // position, building the order from left to right. For example, with toolbar1Order {1, 0,
        // ...} position 0 places button 1 first, then position 1 places button 0 second.
        for (int i = 0; i < 10; i++) {
            buttonList[i].setVisibility(buttonVisible[i] ? View.VISIBLE : View.GONE);
            //手动排列按钮
            applyLayout(0, i, 10, toolbar1Order, bottomPanel, buttonList);
        }

        for (int i = 0; i < 13; i++) {
            menuButtons[i].setVisibility(buttonEnabled[i] ? View.VISIBLE : View.GONE);
            //动态排列布局
            applyLayout(0, i, 13, toolbar2Order, linearLayout, menuButtons);
        }

    }

    /**
     * The first call finds the floating panel in contentFrame and wires its buttons; later calls
     * only update the five optional float buttons from their flags.
     */
    private void initPageUpDownViews() {

        if (focusView == null) {
            focusView = contentFrame.findViewById(R.id.relativelayout_pageupdown);

            View view;

            view = focusView.findViewById(R.id.load_profile);
            view.setOnClickListener(loadConfigListener);
            view.setVisibility(floatBtLoad ? View.VISIBLE : View.GONE);

            view = focusView.findViewById(R.id.page_up);
            view.setOnClickListener(scrollUpListener);
            view.setVisibility(floatBtUp ? View.VISIBLE : View.GONE);

            view = focusView.findViewById(R.id.page_down);
            view.setOnClickListener(scrollDownListener);
            view.setVisibility(floatBtDown ? View.VISIBLE : View.GONE);

            view = focusView.findViewById(R.id.prev_dict);
            view.setOnClickListener(prevClickListener);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on previous-dictionary jumps to the top of the result.
                    fastScrollView.scrollTo(0, 0);
                    return true;
                }
            });
            view.setVisibility(floatBtPrev ? View.VISIBLE : View.GONE);

            view = focusView.findViewById(R.id.next_dict);
            view.setOnClickListener(nextClickListener);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on next-dictionary scrolls to the content height; ScrollView
                    // clamps the value, so the view ends at the bottom.
                    fastScrollView.scrollTo(0, contentLayout.getHeight());
                    return true;
                }
            });
            view.setVisibility(floatBtNext ? View.VISIBLE : View.GONE);

            // bottomBar holds the floating bottom buttons. setSearchFlags shows it when the
            // toolbar is hidden.
            bottomBar = (LinearLayout) focusView.findViewById(R.id.linearLayout_bottom_buttons);
            view = focusView.findViewById(R.id.searchButton);
            view.setOnClickListener(searchFocusListener);
            // 长按切换悬浮按钮的显示
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (focusView != null) {
                        View favorites = focusView.findViewById(R.id.favorites_search);
                        int visibility;
                        if (favorites.getVisibility() == View.VISIBLE) {
                            visibility = View.GONE;
                            showFloatButtons = false;
                        } else {
                            showFloatButtons = true;
                            visibility = View.VISIBLE;
                        }
                        favorites.setVisibility(visibility);
                        focusView.findViewById(R.id.favorites_search).setVisibility(visibility);
                        focusView.findViewById(R.id.dict_jmp).setVisibility(visibility);
                        focusView.findViewById(R.id.forward_search).setVisibility(visibility);
                        focusView.findViewById(R.id.next_search).setVisibility(visibility);
                        focusView.findViewById(R.id.sndButton).setVisibility(visibility);
                    }
                    return true;
                }
            });

            // The sound, jump, previous-word, next-word and favorite float buttons start hidden
            // when showFloatButtons is off; the search button's long press toggles all five
            // together.
            view = focusView.findViewById(R.id.sndButton);
            view.setOnClickListener(soundClickListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.dict_jmp);
            view.setOnClickListener(jumpClickListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.forward_search);
            view.setOnClickListener(jumpToHeadListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.next_search);
            view.setOnClickListener(nextPageClickListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.favorites_search);
            if (!showFloatButtons) {
                view.setVisibility(View.GONE);

            }
            view.setOnClickListener(favoriteClickListener);
            view.setOnLongClickListener(favoriteLongListener);

            // With the toolbar hidden, the floating bottom bar is shown so its buttons stay
            // reachable.
            if (hideToolBar) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            // fastScrollView gets the right-hand button column so it can handle that view while
            // scrolling.
            fastScrollView.setFloatPageView(focusView.findViewById(R.id.linearLayout_right_buttons));
        }
        else {
            // Only the five buttons driven by the float flags are refreshed; the group toggled by
            // the search button's long press keeps its state.
            focusView.findViewById(R.id.load_profile).setVisibility(floatBtLoad ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.page_up).setVisibility(floatBtUp ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.page_down).setVisibility(floatBtDown ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.prev_dict).setVisibility(floatBtPrev ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.next_dict).setVisibility(floatBtNext ? View.VISIBLE : View.GONE);
        }
    }
	private LinearLayout drawerSideContainer;		
	private LinearLayout browseLayout;				
	private Animation slideOutAnimation;
	private View copyrightView;
	private FrameLayout bottomBar6;
	/**
	 * The page shown before the last change made by setPageMode. jumpToHead, jumpNext and
	 * canJumpNext browse through the history adapter when it is 2 or 3.
	 */
	private int previousViewMode = 0;		
	
	/**
	 * true when at least one of the 13 right-toolbar buttons is enabled. loadPreferences and
	 * showToolbarDialog compute it, and it decides whether bottomBar4 may show.
	 */
	private boolean fuzzyEnabled = false;		
	/**
	 * Last pattern entered in the fuzzy dialog, pre-filled the next time the dialog opens.
	 */
	private String fuzzyQuery = null;
	/**
	 * Handler for fuzzy search progress, created on first use in the dialog's OK handler before
	 * the thread starts posting to it.
	 */
	private SearchThreadHandler fuzzyWorker = null;
	/**
	 * From the AutoPaste preference; restoreState and restoreMainView pass it to
	 * applyClipboardSearch.
	 */
	private boolean autoFillClipboard = false;
	/**
	 * When false, updateSearchBox still updates the buttons but starts no search. setInputText and
	 * the search-result handlers lower it around setText.
	 */
	boolean ignoreTextChange = true;	
	/**
	 * Set when an incoming intent opened a word directly. Back on the result page then exits
	 * instead of returning to the list, and onDestroy skips releasing the controller and killing
	 * the process. restoreMainView clears it.
	 */
	private boolean confirmDelete = false;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateSearchBox()
	{
		// Runs after every text change, so the button state always follows the trimmed text.
		String text = searchEdit.getText().toString().trim();
		if (text.length() > 0)
		{
			// The clear button is shown once, with 32 dp of right padding so the text does not run
			// under it. Padding rounds dp times density; at density 2 the vertical padding is 6
			// and the right padding 64.
			if (backButton.getVisibility() != View.VISIBLE)
			{
				float density = getResources().getDisplayMetrics().density;
				int y = (int) (3 * density + 0.5f);
				backButton.setVisibility(View.VISIBLE);
				searchEdit.setPadding(0, y, (int) (32 * density + 0.5f), y);		
			}
			// autoSearch tracks the search button icon: true shows the random icon for an empty
			// box, false the search icon.
			if (autoSearch)
			{
				autoSearch = false;
				searchButton.setImageResource(R.drawable.ic_btn_search);
			}
			// Icons are updated even before the dictionaries are ready or while setInputText
			// suppresses searching; only the search itself is skipped.
			if (dictsReady == false || ignoreTextChange == false)
				return;
			if (text.equalsIgnoreCase(":about"))
			{		// 显示词典信息
				if (dictManager.showAboutDicts(searchOne))
					setPageMode(1);
				return;
			}
			// With one-list mode and single-dictionary search both on, the search uses mode 1 and
			// fixed flags instead of the user's MainApp.searchMode.
			if (oneListMode && searchOne)
			{
				dictManager.startSearchThread(text, 1, true, true, MainApp.listIndex);
			}
			else
			{
				// Normal path: MainApp.resultSum as the result count and the current searchOne
				// flag.
				dictManager.startSearchThread(text, MainApp.resultSum, searchOne, false, MainApp.listIndex);
			}
		}
		else 
		{		// empty input 
			// An empty box cancels any running background search before the list goes back to
			// single-dictionary mode.
			dictManager.cancelSearch();
			if (backButton.getVisibility() != View.GONE)
			{
				float density = getResources().getDisplayMetrics().density;
				int y = (int) (3 * density + 0.5f);
				backButton.setVisibility(View.GONE);
				searchEdit.setPadding(0, y, 0, y);
			}
			// An empty box turns the search button into the random-word button, matching
			// searchInput's random branch.
			if (autoSearch == false)
			{
				autoSearch = true;
				searchButton.setImageResource(R.drawable.ic_btn_random);
			}
			if (dictsReady == false || ignoreTextChange == false)
				return;
			// The list goes back to showing the whole single dictionary.
			dictManager.setListMode(true);
		}
	}
	
	private void showJumpDialog()
	{
		// Lists the dictionaries visible in the current result and checks the one at the top of
		// the view. Picking one closes the dialog and opens that item; an empty list shows
		// nothing.
		ArrayList<IconEntry> items = dictManager.getVisibleDictCaptions();
		if (items.size() > 0)
		{
			int pos = dictManager.findTopVisibleIndex();
			ItemListAdapter adapter = new ItemListAdapter(this, items, 1, pos);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_jmp_title);
            builder.setSingleChoiceItems(adapter, pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dictManager.openItem(which);
				}
			});
            builder.show();
		}
	}
	
	private void jumpToHead()
	{
		// After browsing from favorites or history (previousViewMode 2 or 3), the history adapter
		// steps back; otherwise the controller selects the previous list entry.
		if (previousViewMode == 2 || previousViewMode == 3)
		{			// 显示全屏历史记录
			if (historyAdapter == null)
				return;
			if (historyAdapter.openPrevious(autoSoundCount) == false)
				toaster.showResource(R.string.msg_jmp_head, false);
		}
		else 
		{
			int pos = dictManager.selectPrevious();
			// oneDictPos follows the position only in single-list mode, so the saved position
			// always refers to the single-dictionary list.
			if (dictManager.isListMode())
				oneDictPos = pos;
			// A negative position means there is no previous entry, and only a toast is shown.
			if (pos < 0)
			{
				toaster.showResource(R.string.msg_jmp_head, false);
			}
			else 
			{
				dictManager.hideRemainingItems();
				if (copyrightVisible)
				{
					copyrightVisible = false;
					View view = contentFrame.findViewById(R.id.layout_copyright);
					contentFrame.removeView(view);
					// With coloured titles and border mode both on, the content background turns
					// black.
					if (MainApp.plainTitle == false && MainApp.showBorder)
						setListBackgroundColor(Color.BLACK);
				}
				autoPlaySound(autoSoundCount, false);
			}
		}
		
	}
	
	private void exitApp()
	{
		// Settings are saved before the null check, so they are written even without a controller.
		// The teardown then runs in order: delete cache, detach, save dictionary settings, reset
		// view, stop TTS, optionally save history, finish.
		saveSettings();
		setKeepScreenOn(false);
		if (dictManager == null)
			return;
		
		dictManager.getDictManager().deleteTree(dictManager.getDictManager().getCacheDir());
		// Detaching means controller callbacks no longer reach this activity.
		dictManager.attachMain(null);
		dictManager.getDictManager().saveSettings(this);
		dictManager.resetView();
		dictManager.shutdownTts();
		// History is saved only when autoClear is on.
		if (autoClear)
			dictManager.saveHistory();
		if (clipboardMonitoring)
		{
			toaster.showResource(R.string.setup_service_title, false);
		}
		// The notification is only created when notificationIcon is set and neither the popup window nor
		// clipboard monitoring was chosen.
		if (notificationIcon && popupWindow == false && clipboardMonitoring == false)
		{
			MainApp.createNotification(R.drawable.notificaiton_icon, MainActivity.this, true);
		}
		finish();
	}
	
	private void exitWithService()
	{
		// Exit dialog where the user can change autoClear, clipboard monitoring, the popup window
		// and the three clipboard language switches before leaving. No leaves everything as it was
		// and keeps the app open.
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.exit_clear, null);
		final CheckBox clearCheckBox = (CheckBox)view.findViewById(R.id.clear_CheckBox);
		final CheckBox monitorCheckBox = (CheckBox)view.findViewById(R.id.Monitor_CheckBox);
		final CheckBox popupCheckBox = (CheckBox)view.findViewById(R.id.PopupWindows_CheckBox);
		final LinearLayout clipSwitchLayout = (LinearLayout)view.findViewById(R.id.layout_clip_switch);
		// The language switches are shown only while monitoring is checked; the checkbox listener
		// below keeps that in step.
		clipSwitchLayout.setVisibility(clipboardMonitoring ? View.VISIBLE : View.GONE);
		final Switch switch1 = (Switch)view.findViewById(R.id.switch1);
		final Switch switch2 = (Switch)view.findViewById(R.id.switch2);
		final Switch switch3 = (Switch)view.findViewById(R.id.switch3);
		switch1.setChecked(MainApp.clipboardEnglish);
		switch2.setChecked(MainApp.clipboardChinese);
		switch3.setChecked(MainApp.clipboardOther);
		monitorCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clipSwitchLayout.setVisibility(monitorCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		clearCheckBox.setChecked(autoClear);
		monitorCheckBox.setChecked(clipboardMonitoring);
		popupCheckBox.setChecked(popupWindow);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_quit_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Values are stored before exitApp, so its saveSettings persists them, and
				// onDestroy reads popupWindow and clipboardMonitoring to decide whether to start
				// BDPService.
				autoClear = clearCheckBox.isChecked();
				clipboardMonitoring = monitorCheckBox.isChecked();
				popupWindow = popupCheckBox.isChecked();
				MainApp.clipboardEnglish = switch1.isChecked();
				MainApp.clipboardChinese = switch2.isChecked();
				MainApp.clipboardOther = switch3.isChecked();
				exitApp();
			}

		});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		builder.show();
	}
	
	private void showMainView()
	{
		animateSearchBox(false);
		dictManager.hideRemainingItems();
		contentFrame.setVisibility(View.VISIBLE);
		// bottomBar4 is left alone while the toolbar is hidden, because setSearchFlags owns it
		// then.
		if (hideToolBar == false)
			bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
		drawerSideContainer.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		bottomBar6.setVisibility(View.VISIBLE);
		bottomBar3.setVisibility(panelInBottomBar ? View.VISIBLE : View.GONE);
		copyrightView.setVisibility(View.VISIBLE);
	}
	
	private void restoreMainView()
	{
		// Returns to the word list page (viewMode 0). It hides or keeps the result frame by
		// compactMode, closes the favorites or history page, stops audio and TTS, clears
		// navigation and checks the clipboard again.
		dictManager.setRandomOrder(false);		//确保直接显示字典主页面时，总是按原序排列。
		// An open text-selection action mode on the result view is closed first.
		if (DictView.actionMode != null)
		{
			DictView.actionMode.finish();
		}
        if (compactMode == false)
        {
            contentFrame.setVisibility(View.GONE);
            if (hideToolBar == false)
                bottomBar4.setVisibility(View.GONE);
        }
        else
        {
            if (hideToolBar == false)
                bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
        }
		appTitle = getResources().getString(R.string.app_name);
		copyrightView.setVisibility(compactMode ? View.VISIBLE : View.GONE);
		if (drawerSideContainer.getVisibility() != View.VISIBLE)
		{
			drawerSideContainer.setLayoutAnimation(drawerLayoutAnimation);
		}
		drawerSideContainer.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		bottomBar6.setVisibility(View.VISIBLE);
		// The bottom toolbar needs both the bottom placement and at least one enabled left button.
		bottomBar3.setVisibility((panelInBottomBar && hasLeftPanel) ? View.VISIBLE : View.GONE);
		// The old viewMode is read here before viewMode is set to 0 below, so the fade-out and
		// drawer swap run only when leaving favorites or history.
		if (viewMode == 3 || viewMode == 2)
		{
			historyFrame.startAnimation(slideOutAnimation);
			historyFrame.setVisibility(View.GONE);
			browseLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			this.invalidateOptionsMenu();
		}
		viewMode = 0;
		// Finishes loading, stops TTS and audio and clears navigation, so Back from a later result
		// starts with an empty navigation history.
		dictManager.finishLoading();
		dictManager.stopTts();
		dictManager.stopAudio();
		dictManager.clearNavigation();
		confirmDelete = false;
		
		// The clipboard check runs before the keyboard is requested; a new clipboard word
		// therefore starts its search through the TextWatcher first.
		applyClipboardSearch(autoFillClipboard, false);
		animateSearchBox(true);
	}
	
	/**
	 * Cached dictionary pick list shared by fuzzySearch and fullSearch, so checked dictionaries
	 * carry over between the two dialogs. null forces a rebuild; loading a configuration,
	 * reloading dictionaries and a search on only the current dictionary all set it to null.
	 */
	private List<IconEntry> dictItems = null;
	private void fuzzySearch()
	{
		// Builds the fuzzy search dialog: pattern, optional per-dictionary and total limits,
		// old-mode wrapping and the dictionaries to search. The choices are saved to preferences
		// when OK is pressed.
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.fuzzy_dlg_input, null);
		final EditText editText = (EditText)view.findViewById(R.id.editText1);
		final CheckBox allCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
		final CheckBox oldModeCheckBox = (CheckBox)view.findViewById(R.id.checkBox2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fuzzy_dlg_title);
		builder.setView(view);
		editText.setText(fuzzyQuery);
		editText.selectAll();
        final CheckBox limitCheckBox1 = (CheckBox) view.findViewById(R.id.check_limit1);
		final CheckBox limitCheckBox2 = (CheckBox) view.findViewById(R.id.check_limit2);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		limitCheckBox1.setChecked(sp.getBoolean("FuzzySearchCheck1", true));
		limitCheckBox2.setChecked(sp.getBoolean("FuzzySearchCheck2", true));
		oldModeCheckBox.setChecked(sp.getBoolean("FuzzyOldMode", true));
		
		// One-element arrays let the anonymous spinner listeners write the chosen index where the
		// OK handler can read it.
		final int[] spinner1Index = new int[1];
		spinner1Index[0] = sp.getInt("FuzzySearchSpinner1", 2);
		// A stored index outside 0..7 falls back to 2, which is 100 per dictionary.
		if (spinner1Index[0] < 0 || spinner1Index[0] > 7)
			spinner1Index[0] = 2;
		final int[] spinner2Index = new int[1];
		spinner2Index[0] = sp.getInt("FuzzySearchSpinner2", 3);
		// A stored index outside 0..3 falls back to 3, which is 100000 in total.
		if (spinner2Index[0] < 0 || spinner2Index[0] > 3)
			spinner2Index[0] = 3;
		
		// Labels and values are parallel arrays, so one spinner index selects both.
		String[] array = { "10", "50", "100", "200", "300", "500", "1000", "10000" };
		final int[] items = { 10, 50, 100, 200, 300, 500, 1000, 10000 };
		Spinner spinner1 = (Spinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter1);
		spinner1.setSelection(spinner1Index[0], true);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        @Override  
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
	        	spinner1Index[0] = arg2;
	        }  
	        @Override  
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }  
	    });  
		
		String[] array2 = { "100", "1000", "10000", "100000" };
		final int[] items2 = { 100, 1000, 10000, 100000 };
		Spinner spinner2 = (Spinner) view.findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array2);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		spinner2.setSelection(spinner2Index[0], true);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        @Override  
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
	        	spinner2Index[0] = arg2;
	        }  
	        @Override  
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }  
	    });  
		
		final ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
		final LinearLayout morelinearLayout1 = (LinearLayout)view.findViewById(R.id.morelinearLayout1);
		final LinearLayout morelinearLayout2 = (LinearLayout)view.findViewById(R.id.morelinearLayout2);
		// Tapping the header expands or collapses the extra options; expanding hides the keyboard
		// first.
		morelinearLayout1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (morelinearLayout2.getVisibility() == View.GONE)
				{
					updateSearchFocus(editText, false, autoIme, 200);
					morelinearLayout2.setVisibility(View.VISIBLE);
					imageView1.setImageResource(R.drawable.dlg_bt_more2);
				}
				else 
				{
					morelinearLayout2.setVisibility(View.GONE);
					imageView1.setImageResource(R.drawable.dlg_bt_more1);
				}
			}
		});

		final ListView listView1 = (ListView)view.findViewById(R.id.listView1);
		final ItemListAdapter adapter;
		// findActiveEntry gives the active dictionary's index among all entries. The loops below
		// shift it down once for each skipped entry before it, giving its index in dictItems; for
		// example active 4 with entries 1 and 2 skipped gives 2.
		int currentEntry = dictManager.getDictManager().findActiveEntry();
		if (dictItems == null)
		{
			dictItems = new ArrayList<IconEntry>();
			int j=0, count = dictManager.getDictManager().getEntryCount();
			for (int i=0; i<count; i++)
			{
				ListItem entry = dictManager.getDictManager().getEntry(i);
				// Entries that are null, not installed or have checked set are left out of the
				// list.
				if (entry == null || entry.installed == false || entry.checked == true)
				{
					if (j < currentEntry)
						currentEntry--;
					continue;
				}
				IconEntry item = new IconEntry();
				item.name = entry.summary;
				item.type = entry.level;
				item.icon = entry.icon;
				item.sortOrder = i;
				item.selected = false;
				dictItems.add(item);
				j++;
			}
		}
		else 
		{
			// With a cached list only the index is recomputed; the cached selected flags stay as
			// they were.
			int j=0, count = dictManager.getDictManager().getEntryCount();
			for (int i=0; i<count; i++)
			{
				ListItem entry = dictManager.getDictManager().getEntry(i);
				if (entry == null || entry.installed == false || entry.checked == true)
				{
					if (j < currentEntry)
						currentEntry--;
					continue;
				}
				j++;
			}
		}
		if (dictItems.size() > 0)
		{
			int i, count = 0;
			for (i=0; i<dictItems.size(); i++)
			{
				if (dictItems.get(i).selected)
					count++;
			}
			// If every dictionary is selected, the All box starts ticked. If none is, the active
			// dictionary is pre-selected so the search has a target.
			if (count == dictItems.size())
			{
				allCheckBox.setChecked(true);
			}
			else if (count == 0 && currentEntry >= 0 && currentEntry < dictItems.size())
			{
				dictItems.get(currentEntry).selected = true;
			}
			
	        adapter = new ItemListAdapter(this, dictItems, 2, currentEntry);
	        listView1.setAdapter(adapter);
	        listView1.setSelection(currentEntry);
	        // Tapping a row toggles that dictionary's selection.
	        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
				{		// 确定是否选中
					IconEntry item = dictItems.get(pos);
					item.selected = !item.selected;
					adapter.notifyDataSetChanged();
				}
			});
	        final int currentItem = currentEntry;
	        // Unticking All clears every selection except the active dictionary, which stays
	        // selected.
	        allCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					boolean flag = allCheckBox.isChecked();
					int i, count = dictItems.size();
					if (flag)
					{
						for (i=0; i<count; i++)
						{
							dictItems.get(i).selected = true;
						}
					}
					else 
					{
						for (i=0; i<count; i++)
						{
							dictItems.get(i).selected = false;
						}
						if (currentItem >= 0 && currentItem < dictItems.size())
						{
							dictItems.get(currentItem).selected = true;
						}
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		final int[] items3 = items;
		final int[] items4 = items2;
		final int currentItem = currentEntry;
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which)
			{
				// The dialog settings are saved before the pattern is checked, so they are kept
				// even when the pattern is empty.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				editor.putBoolean("FuzzySearchCheck1", limitCheckBox1.isChecked());
				editor.putBoolean("FuzzySearchCheck2", limitCheckBox2.isChecked());
				editor.putBoolean("FuzzyOldMode", oldModeCheckBox.isChecked());
				editor.putInt("FuzzySearchSpinner1", spinner1Index[0]);
				editor.putInt("FuzzySearchSpinner2", spinner2Index[0]);
				editor.commit();
				
				updateSearchFocus(editText, false, false, 50);
				fuzzyQuery = editText.getText().toString();
				if (fuzzyQuery == null || fuzzyQuery.length() < 1)
					return;
				if (fuzzyWorker == null)
					fuzzyWorker = new SearchThreadHandler();
				// Full-width wildcards are mapped to ASCII so they split and match like typed
				// ones.
				fuzzyQuery = fuzzyQuery.replace('？', '?');
				fuzzyQuery = fuzzyQuery.replace('＊', '*');
				// Old mode wraps the pattern in stars; for example abc becomes *abc*.
				if (oldModeCheckBox.isChecked())
				{
					if (fuzzyQuery.startsWith("*") == false)
						fuzzyQuery = "*" + fuzzyQuery;
					if (fuzzyQuery.endsWith("*") == false)
						fuzzyQuery = fuzzyQuery + "*";
				}
				// An unticked limit becomes -1; the search thread applies limits only when they
				// are above 0.
				int limit1 = items3[spinner1Index[0]];
				int limit2 = items4[spinner2Index[0]];
				if (limitCheckBox1.isChecked() == false)
					limit1 = -1;
				if (limitCheckBox2.isChecked() == false)
					limit2 = -1;
				
				// The list is captured before dictItems may be set to null, so the search still
				// gets the dictionaries chosen now.
				List<IconEntry> list = dictItems;
				if (dictItems.size() > 0)
				{
					int i, count = 0;
					for (i=0; i<dictItems.size(); i++)
					{
						if ((dictItems.get(i)).selected)
							count++;
					}
					if (count == 1 && currentItem >= 0 && currentItem < dictItems.size() && (dictItems.get(currentItem)).selected)
					{
						// only the current dictionary is selected: rebuild the list next time
						dictItems = null;
					}
				}
				
				// Does nothing if a fuzzy search is already running.
				startFuzzySearch(fuzzyQuery, list, limit1, limit2);
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.show();
		// Focus and the keyboard go to the pattern field 200 ms after the dialog opens, subject to
		// autoIme.
		updateSearchFocus(editText, true, autoIme, 200);
	}
    private Animation slideInAnimation;
    private boolean layoutFirst = true;

    // 当前搜索文本
    private String lastQuery = null;

    // 搜索消息处理句柄
    private SearchTaskHandler searchHandler = null;

    private void fullSearch() {
        // Builds the full-text dialog, which mirrors fuzzySearch and adds case and whole-word
        // options. The keyword may hold several terms joined by &.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.full_dlg_input, null);
        final EditText input = (EditText) layout.findViewById(R.id.editText1);
        final CheckBox allCheck = (CheckBox) layout.findViewById(R.id.checkBox1);
        final CheckBox caseCheck = (CheckBox) layout.findViewById(R.id.checkBox2);
        final CheckBox wordCheck = (CheckBox) layout.findViewById(R.id.checkBox3);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_full_search_title);
        builder.setView(layout);

        // 设置初始文本
        input.setText((lastQuery == null || lastQuery.length() == 0) ? searchEdit.getText().toString() : lastQuery);
        input.selectAll();

        final CheckBox checkbox1 = (CheckBox) layout.findViewById(R.id.check_limit1);
        final CheckBox checkbox2 = (CheckBox) layout.findViewById(R.id.check_limit2);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        checkbox1.setChecked(preferences.getBoolean("FullSearchCheck1", true));
        checkbox2.setChecked(preferences.getBoolean("FullSearchCheck2", true));
        // Defaults: case sensitivity off, whole-word matching on.
        caseCheck.setChecked(preferences.getBoolean("FullSearchCheck3", false));
        wordCheck.setChecked(preferences.getBoolean("FullSearchCheck4", true));

        final int[] index1 = {0} , index2 = {0};
        // Stored spinner indexes outside their ranges fall back to 2 (100) and 3 (100000), as in
        // fuzzySearch.
        index1[0] = preferences.getInt("FullSearchSpinner1", 2);
        if (index1[0] < 0 || index1[0] > 7)
            index1[0] = 2;
        index2[0] = preferences.getInt("FullSearchSpinner2", 3);
        if (index2[0] < 0 || index2[0] > 3)
            index2[0] = 3;

        final String[] arr1 = new String[]{"10", "50", "100", "200", "300", "500", "1000", "10000"};
        final int[] arr2 = new int[]{10, 50, 100, 200, 300, 500,  1000, 10000};
        Spinner spinner1 = (Spinner)layout.findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, arr1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        spinner1.setSelection(index1[0], true);	//设置默认选中项
        spinner1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                index1[0] = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        final String[] arr3 = new String[]{"100", "1000", "10000", "100000"};
        final int[] arr4 = new int[]{100, 1000, 10000, 100000};
        Spinner spinner2 = (Spinner)layout.findViewById(R.id.spinner2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, arr3);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        spinner2.setSelection(index2[0], true);	//设置默认选中项
        spinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                index2[0] = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        final ImageView iconView = (ImageView) layout.findViewById(R.id.imageView1);
        final LinearLayout linearLayout1 = (LinearLayout) layout.findViewById(R.id.morelinearLayout1);
        final LinearLayout linearLayout2 = (LinearLayout) layout.findViewById(R.id.morelinearLayout2);
        // The expander hides the keyboard before showing the extra options, as in fuzzySearch.
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linearLayout2.getVisibility() == View.GONE) {
                    updateSearchFocus(input, false, autoIme, 200);
                    linearLayout2.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.dlg_bt_more2);
                } else {
                    linearLayout2.setVisibility(View.GONE);
                    iconView.setImageResource(R.drawable.dlg_bt_more1);
                }
            }
        });

        final ListView listView = (ListView) layout.findViewById(R.id.listView1);
        // Converted to an index in dictItems the same way as in fuzzySearch, by counting down over
        // the skipped entries before it.
        int initPos = dictManager.getDictManager().findActiveEntry();
        if (dictItems == null) {
            dictItems = new ArrayList<>();
            int total = dictManager.getDictManager().getEntryCount();
            for (int i = 0, k = 0; i < total; i++) {
                ListItem entry = dictManager.getDictManager().getEntry(i);
                if (entry == null || !entry.installed || entry.checked) {
                    if (k < initPos) initPos--;
                    continue;
                }
                IconEntry iconEntry = new IconEntry();
                iconEntry.name = entry.summary;
                iconEntry.type = entry.level;
                iconEntry.icon = entry.icon;
                iconEntry.sortOrder = i;
                iconEntry.selected = false;
                dictItems.add(iconEntry);
                k++;
            }
        } else {
            int total = dictManager.getDictManager().getEntryCount();
            for (int i = 0, k = 0; i < total; i++) {
                ListItem entry = dictManager.getDictManager().getEntry(i);
                if (entry == null || !entry.installed || entry.checked) {
                    if (k < initPos) initPos--;
                    continue;
                }
                k++;
            }
        }
        if (dictItems.size() > 0) {
            int checkCnt = 0;
            for (int i = 0; i < dictItems.size(); i++)
                if (dictItems.get(i).selected == true)
                    checkCnt++;
            // All selected ticks All; none selected pre-selects the active dictionary.
            if (checkCnt == dictItems.size())
                allCheck.setChecked(true);
            else if (checkCnt == 0 && initPos >= 0 && initPos < dictItems.size())
                dictItems.get(initPos).selected = true;

            final ItemListAdapter adapter = new ItemListAdapter(this, dictItems, 2, initPos);
            listView.setAdapter(adapter);
            listView.setSelection(initPos);

            final int anchorPos = initPos;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int which, long arg3) {
                    dictItems.get(which).selected = !dictItems.get(which).selected;
                    adapter.notifyDataSetChanged();
                }
            });
            // Unticking All keeps only the active dictionary selected.
            allCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean status = allCheck.isChecked();
                    int total = dictItems.size();
                    if (status) {
                        for (int i = 0; i < total; i++)
                            dictItems.get(i).selected = true;
                    } else {
                        for (int i = 0; i < total; i++)
                            dictItems.get(i).selected = false;
                        if (anchorPos >= 0 && anchorPos < dictItems.size())
                            dictItems.get(anchorPos).selected = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        final int[] limitCount = arr2;
        final int limitIndex = initPos;

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 保存界面参数
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("FullSearchCheck1", checkbox1.isChecked());
                editor.putBoolean("FullSearchCheck2", checkbox2.isChecked());
                editor.putBoolean("FullSearchCheck3", caseCheck.isChecked());
                editor.putBoolean("FullSearchCheck4", wordCheck.isChecked());
                editor.putInt("FullSearchSpinner1", index1[0]);
                editor.putInt("FullSearchSpinner2", index2[0]);
                editor.commit();

                // The keyboard is hidden before the search starts.
                updateSearchFocus(input, false, false, 100);

                lastQuery = input.getText().toString();

                if (lastQuery == null || lastQuery.length() < 1) return;

                // 空则创建
                if (searchHandler == null)
                    searchHandler = new SearchTaskHandler();

                // Limits follow fuzzySearch: an unticked limit becomes -1, meaning no limit.
                int maxResults = limitCount[index1[0]];
                int maxMatches = arr4[index2[0]];

                if (!checkbox1.isChecked()) maxResults = -1;
                if (!checkbox2.isChecked()) maxMatches = -1;

                // Captured before dictItems may be set to null below, so the search still covers
                // the current selection.
                List<IconEntry> target = dictItems;

                // 只选中当前词典时重置词典列表
                if (dictItems.size() > 0) {
                    int checkCnt = 0;
                    for (int i = 0; i < dictItems.size(); i++)
                        if (dictItems.get(i).selected == true)
                            checkCnt++;
                    if (checkCnt == 1 &&
                            limitIndex >= 0 && limitIndex < dictItems.size() &&
                            dictItems.get(limitIndex).selected) {
                        dictItems = null;
                    }
                }

                // 做全文检索
                startFullSearch(lastQuery, target, maxResults, maxMatches, caseCheck.isChecked(), wordCheck.isChecked());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

        updateSearchFocus(input, true, autoIme, 200);
    }



    // 显示载入词典方案对话框
    private void showLoadConfigDialog() {
        // Configuration names come from the configuration store's folders; with none a toast
        // appears and no dialog opens.
        List<String> conf = dictManager.getDictManager().configStore.getFolderNames();
        if (conf == null || conf.size() == 0) {
            toaster.showResource(R.string.msg_no_config, false);
            return;
        }

        List<IconEntry> list = new ArrayList<>();
        Drawable icon = getResources().getDrawable(R.drawable.group);
        for (int i = 0; i < conf.size(); i++) {
            IconEntry entry = new IconEntry();
            entry.icon = icon;
            String cof = conf.get(i);
            entry.name = cof;
            list.add(entry);
        }
        // TYPE_COLOR_ALT uses single-choice rows with the row at dictConfigPos checked and no
        // coloured border.
        final ItemListAdapter adapter = new ItemListAdapter(this, list, ItemListAdapter.TYPE_COLOR_ALT, dictConfigPos);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.dialog_load_config_title);
        builder.setSingleChoiceItems(adapter, dictConfigPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 取消组词典列表
                dictItems = null;

                // 实际载入配置文件
                if (dictManager.getDictManager().configStore.applyExclusions(which,
                        dictManager.getDictManager().getEntries(), dictManager.getDictManager().getCacheDir())) {
                    dictConfigPos = which;
                    toaster.showResource(R.string.msg_load_config_ok, true);
                    dictManager.getDictManager().reloadAll();
                    dictManager.getDictManager().saveSettings(MainActivity.this);

                    mainListView.setLayoutAnimation(layoutAnimation);
                    // false from showSingleDictList means nothing can be shown, so the
                    // no-dictionary panel appears.
                    if (dictManager.showSingleDictList(MainApp.listIndex)) {
                        dictManager.setPendingEntry(null);
                        oneDictPos = 0;

                        showNoDictPanel(false, false);
                        String text = searchEdit.getText().toString().trim();
                        // With text in the box: on the result page the current query is shown
                        // again without a TextWatcher search and added to history; on other pages
                        // the text is set again with searching on so the list refreshes.
                        if (text.length() > 0) {
                            dictManager.clearGroupList();
                            if (viewMode == 1) {
                                setInputText(text, false);

                                String query = dictManager.getCurrentQuery();
                                dictManager.searchAndShow(dictManager.getCurrentQuery(),
                                        false, searchOne, false, 0, 0, 0);
                                dictManager.addToHistory(query, false, -1);
                            } else {
                                setInputText(text, true);
                            }
                        }
                    } else
                        showNoDictPanel(true, false);
                }
                // The dialog closes whether or not the configuration applied.
                dialog.dismiss();
            }
        });
        builder.show();
    }


    // 显示词典选择列表更换主词典
    private void showDictListDialog() {
        // Builds the pick list for the main dictionary with the same skip rules as the search
        // dialogs and checks the active entry.
        int initPos = dictManager.getDictManager().findActiveEntry();
        List<IconEntry> dicts = new ArrayList<>();

        // 建立词典列表
        int total = dictManager.getDictManager().getEntryCount();
        for (int i = 0, k = 0; i < total; i++) {
            ListItem entry = dictManager.getDictManager().getEntry(i);
            if (entry == null || !entry.installed || entry.checked) {
                if (k < initPos) initPos--;
                continue;
            }
            IconEntry iconEntry = new IconEntry();
            iconEntry.name = entry.summary;
            iconEntry.type = entry.level;
            iconEntry.icon = entry.icon;
            iconEntry.sortOrder = i;
            dicts.add(iconEntry);
            k++;
        }
        if (dicts.size() > 0) {
            final ItemListAdapter adapter = new ItemListAdapter(this, dicts, 1, initPos);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.dialog_list_dic_title);
            builder.setSingleChoiceItems(adapter, initPos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // sortOrder maps the picked row back to the original entry index.
                    dictManager.getDictManager().setSelectedPos(dicts.get(which).sortOrder);
                    mainListView.setLayoutAnimation(layoutAnimation);
                    dictManager.showSingleDictList(MainApp.listIndex);
                    oneDictPos = 0;

                    dialog.dismiss();
                    String text = searchEdit.getText().toString().trim();
                    if (text.length() > 0) {
                        dictManager.clearGroupList();
                        // Setting the same text fires the TextWatcher again, which searches in the
                        // newly chosen dictionary.
                        searchEdit.setText(text);
                    }
                }
            });
            builder.show();
        }
    }

    // 打开设置Activity
    private void openSetupActivity() {
        // Settings are saved before the setup screen opens, so it reads the current values.
        Intent intent = new Intent(MainActivity.this, SetupActivity.class);
        // 保存设置
        saveSettings();
        // 打开设置页面
        startActivity(intent);
    }

    // 显示帮助文档
    private void showHelp() {
        // The help address carries the app version code, the language and country run together in
        // lower case (zh and CN give zhcn) and the theme index.
        Locale locale = getResources().getConfiguration().locale;
        String url = "http://www.dictsoft.example/helps/index.php?ver=801&lang=" +
                locale.getLanguage().toLowerCase() + locale.getCountry().toLowerCase() +
                "&theme=" + MainApp.listIndex;

        Intent intent = new Intent(MainActivity.this, HelpActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("Title", getResources().getString(R.string.menu_main_help));
        startActivity(intent);
    }

    // 显示迷你列表选择对话框
    private void showMiniModeDialog() {
        String[] miniMode = getResources().getStringArray(R.array.mini_list_preference);
        if (miniMode.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_select_dialog_singlechoice, miniMode);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.setup_mini_title);
            // Picking a row stores its index in MainApp.displayMode; saveSettings writes it as
            // DisplayMode.
            builder.setSingleChoiceItems(adapter, MainApp.displayMode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MainApp.displayMode = which;
                }
            });
            builder.show();
        }
    }

    // 显示屏幕方向选择对话框
    private void showOrientationDialog() {
        String[] oriArray = getResources().getStringArray(R.array.orientation_list_preference);
        if (oriArray.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_select_dialog_singlechoice, oriArray);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.setup_orientation_dlg_title);
            builder.setSingleChoiceItems(adapter, MainApp.orientation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Picking the current value does nothing; otherwise the orientation changes at
                    // once with the same mapping as restoreState.
                    if (which == MainApp.orientation)
                        return;

                    MainApp.orientation = which;
                    if (MainApp.orientation == 1)
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else if (MainApp.orientation == 2)
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
            builder.show();
        }
    }

    // 显示主题选择对话框
    private void showThemeDialog() {
        // 读取主题资源
        String[] themes = getResources().getStringArray(R.array.theme_list_preference);
        // 读取外部主题
        final ArrayList<String> themeArray = new ArrayList<>(Arrays.asList(themes));
        // External theme names are appended after the built-in ones, so indexes at or past
        // MainApp.themes.size() are external.
        dictManager.getDictManager().listThemes(themeArray);

        if (themeArray.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_select_dialog_singlechoice, themeArray);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.setup_theme_summary);
            builder.setSingleChoiceItems(adapter, MainApp.listIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == MainApp.listIndex)
                        return;

                    // 加载外部样式
                    if (which >= MainApp.themes.size()) {
                        if (!MainApp.instance.loadTheme(themeArray.get(which)))
                            return;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("ThemeName", themeArray.get(which));
                        edit.commit();
                    }

                    // 保存主题号
                    MainApp.listIndex = which;

                    // Theme 0 gets colour scheme 2 and the others scheme 0. showMsg true resets
                    // MainApp.backColor to that scheme's colour.
                    style = (MainApp.listIndex == 0 ? 2 : 0);
                    applyColorScheme(style, true);

                    // 计算新色彩
                    MainApp.singleColor = MainApp.adjustColor(MainApp.backColor, 0);
                    MainApp.textColorLight = MainApp.adjustColor(MainApp.singleColor, 1);
                    MainApp.textColorDark = MainApp.adjustColor(MainApp.singleColor, 2);

                    // The new theme is applied and saved, and both list adapters are redrawn with
                    // it.
                    applyTheme2(MainApp.listIndex);
                    saveSettings();
                    dictManager.refreshSingleAdapter(MainApp.listIndex);
                    dictManager.refreshMultiAdapter(MainApp.listIndex);
                }
            });
            builder.show();
        }
    }

    /**
     * Only opens the colour scheme menu.
     */
    private void refreshAll() {
        showColorMenu();
    }
    private boolean isFreshLaunch = true;
    private boolean firstLandscape = true;

    private boolean resumed;
    private int screenHeight;
    private ToolbarPopup colorMenu;
    /**
     * Non-null while a search runs. The handlers set them to null when the done message arrives,
     * which allows the next search to start.
     */
    private FullSearchThread fullSearchThread = null;
    private FuzzySearchThread fuzzySearchThread = null;

    private void showColorMenu() {
        // The menu is built once. Its callback value 0-11 becomes style, and applyColorScheme then
        // resets the background colour and saves the settings.
        if (colorMenu == null) {
            String[] titles = getResources().getStringArray(R.array.menu_dict_color);
            int[] icons = new int[]
                    {
                            R.drawable.menu_color1, R.drawable.menu_color2, R.drawable.menu_color3,
                            R.drawable.menu_color4, R.drawable.menu_color5, R.drawable.menu_color6,
                            R.drawable.menu_color7, R.drawable.menu_color8, R.drawable.menu_color9,
                            R.drawable.menu_color10, R.drawable.menu_color11, R.drawable.menu_color12
                    };

            colorMenu = new ToolbarPopup(this, titles, icons, new ValueCallback() {
                @Override
                public void onValue(int value) {
                    style = value;
                    applyColorScheme(style, true);
                    MainApp.singleColor = MainApp.adjustColor(MainApp.backColor, 0);
                    MainApp.textColorLight = MainApp.adjustColor(MainApp.singleColor, 1);
                    MainApp.textColorDark = MainApp.adjustColor(MainApp.singleColor, 2);
                    saveSettings();
                    if (viewMode == 1) {
                        toaster.showResource(R.string.msg_scheme_msg, true);
                    }
                }
            });
        }

        // The smaller of the two indexes, e.g. screenWidth 3 and screenHeight 1 gives 1.
        int popupWidth = (screenWidth < screenHeight ? screenWidth : screenHeight);
        int gravity;
        // Reads as (viewMode == 0 && screenWidth > screenHeight) || compactMode. In that case the
        // popup hangs below the toolbar, at y = toolbar screen top + height; a toolbar at y 48
        // with height 112 gives 160.
        if (viewMode == 0 && screenWidth > screenHeight || compactMode) {
            gravity = Gravity.TOP | Gravity.RIGHT;
            int[] location;
            location = new int[2];
            toolbar.getLocationOnScreen(location);
            colorMenu.show(drawerSideContainer, MainApp.listIndex != 0, popupWidth, gravity, 0, location[1] + toolbar.getHeight());
        } else {
            // Otherwise the popup is anchored to bottomBar3 at the bottom right, offset by that
            // bar's height.
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
            int offset = bottomBar3.getHeight();
            colorMenu.show(bottomBar3, MainApp.listIndex != 0, popupWidth, gravity, 0, offset);
        }
    }

    private List<String> listTextFiles(String folder) {
        File[] files;
        File dir = new File(folder);

        // Returns file names, not paths, of files ending in .txt in any case; null when the folder
        // cannot be listed. The length of at least 5 leaves out a bare .txt.
        files = dir.listFiles();
        if (files == null)
            return null;

        int t;
        String name;
        List<String> result = new ArrayList<String>();

        for (t = 0; t < files.length; t++) {
            name = files[t].getName();
            if (name.length() >= 5 && name.toLowerCase().endsWith(".txt")) {
                result.add(name);
            }
        }
        return result;
    }

    private void layoutItems(int width, int height) {
        // Wide screens of at least 800 px, layoutMode 2, or layoutMode 1 with width above height
        // count as landscape. For example 720x1280 with layoutMode 1 is portrait, and 1280x720 is
        // landscape.
        boolean landscape = (width >= 800 && width > height) || layoutMode == 2 || (layoutMode == 1 && width > height);
        // panelInBottomBar records where bottomPanel lives: true means inside bottomBar3, false means
        // inside drawerSideContainer. Moving only on a change of state keeps the panel from being
        // added to a second parent, which addView rejects. A square size that is not forced to
        // landscape matches neither branch and leaves the panel where it is.
        if (landscape && panelInBottomBar) {
            panelInBottomBar = false;
            bottomBar3.removeView(bottomPanel);
            bottomBar3.setVisibility(View.GONE);
            bottomPanel.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
            drawerSideContainer.addView(bottomPanel);

        } else if (!landscape && (width < height) && !panelInBottomBar) {
            panelInBottomBar = true;
            drawerSideContainer.removeView(bottomPanel);
            bottomBar3.addView(bottomPanel);
            bottomBar3.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
            bottomPanel.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
        }
    }

    private void applyLayout(int startIndex, int order, int count, int[] indexes, ViewGroup parentView, View[] children) {
        int i;
        // Finds the slot whose indexes entry equals order and moves that child to startIndex +
        // order in parentView. If no slot has that order, nothing moves.
        for (i = 0; i < count; i++) {
            if (indexes[i] == order) {
                bindView(startIndex, order, parentView, children[i]);
                return;
            }
        }
    }

    // Moves the child with the same id as sourceView to position startIndex + order.
    private void bindView(int startIndex, int order, ViewGroup parentView, View sourceView) {
        int i, count;
        count = parentView.getChildCount();
        for (i = startIndex; i < count; i++) {
            if (parentView.getChildAt(i).getId() == sourceView.getId()) {
                int target = startIndex + order;
                // The child is already at its target position, so nothing moves.
                if (target == i)
                    break;
                // After the child is removed, the later children shift left and addView inserts it
                // at target in the shortened list.
                parentView.removeViewAt(i);
                parentView.addView(sourceView, target);
                break;
            }
        }
    }

    // Moves the child with the same id as sourceView, found after startIndex, one position up.
    private void setupView(int startIndex, ViewGroup parentView, View sourceView) {
        int i, count;
        count = parentView.getChildCount();
        // Starting at startIndex + 1 means the child already at startIndex, the first slot of its
        // group, is never found and stays in place.
        startIndex++;
        for (i = startIndex; i < count; i++) {
            if (parentView.getChildAt(i).getId() == sourceView.getId()) {
                parentView.removeViewAt(i);
                // Inserting at i - 1 swaps the row with the one above it.
                parentView.addView(sourceView, i - 1);
                break;
            }
        }
    }

    public static void askPermissions(Activity cxt, String[] permissions, int requestID) {
        // Below Android M permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else
            ActivityCompat.requestPermissions(cxt, permissions, requestID);
    }

    private void showFavoriteGroupDialog(final Context context, int layoutId) {
        // Bottom-sheet dialog with one row per favorites group; picking a row adds the current
        // word to that group.
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View contentView = View.inflate(context, layoutId, null);
        MainApp.applyBackground(MainApp.listIndex, contentView, false);
        LinearLayout groupPanel = (LinearLayout) contentView.findViewById(R.id.layout_group);
        LinearLayout menuPanel = (LinearLayout) contentView.findViewById(R.id.layout_manage);
        MainApp.applyBackground(MainApp.listIndex, menuPanel, true);

        List<WordDatabase.GroupEntry> list = dictManager.getFavorites().getGroups();
        int groupCount = list.size();

        class ClickListener implements View.OnClickListener {
            private int groupId;

            ClickListener(int groupId) {
                this.groupId = groupId;
            }

            @Override
            public void onClick(View view) {
                String title = dictManager.getCurrentQuery();
                // Adds to the chosen group id. The return value updates the favorite icon, and a
                // positive value marks the favorites page for reload and shows a toast.
                int addCount = dictManager.addFavorite(title, 1, groupId);
                updateButtonIcon(addCount);
                if (addCount > 0) {
                    needsRefresh = true;
                    toaster.showResource(R.string.msg_favorites_ok, false);
                }
                dialog.dismiss();
            }
        }

        int i;
        for (i = 0; i < groupCount; i++) {
            View groupView = View.inflate(context, R.layout.item_group, null);
            MainApp.applyBackground(MainApp.listIndex, groupView, true);
            groupPanel.addView(groupView);
            TextView itemTextView = (TextView) groupView.findViewById(R.id.textView);
            itemTextView.setText(list.get(i).name);
            groupView.setOnClickListener(new ClickListener(list.get(i).id));
        }

        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.animation);
        dialog.show();

        // The manage row opens group management for favorites and closes this dialog.
        menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFavoriteGroups(true);
                dialog.dismiss();
            }
        });
    }

    private void showMoveToGroupDialog(final Context context, int layoutId, boolean isGroup) {
        // On the favorites page (isGroup true) the checked rows move to another favorites group,
        // and the current group is not offered. On the history page all favorites groups are
        // offered through GroupClickListener2, which adds the checked words; after a divider, the
        // other history groups, which move them.
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View contentView = View.inflate(context, layoutId, null);
        MainApp.applyBackground(MainApp.listIndex, contentView, false);
        LinearLayout groupPanel = (LinearLayout) contentView.findViewById(R.id.layout_group);

        List<WordDatabase.GroupEntry> list = dictManager.getFavorites().getGroups();
        int groupCount = list.size();

        class GroupClickListener implements View.OnClickListener {
            private int groupId;

            GroupClickListener(int groupId) {
                this.groupId = groupId;
            }

            @Override
            public void onClick(View view) {
                if (historyAdapter != null) {
                    // The count of moved rows is shown with the msg_group_move format, and the
                    // edit mode ends.
                    int checkedCount = historyAdapter.moveCheckedToGroup(groupId);
                    toaster.show(String.format(getString(R.string.msg_group_move), checkedCount), true);
                }
                if (actionMode != null)
                    actionMode.finish();
                dialog.dismiss();
            }
        }

        int i;
        for (i = 0; i < groupCount; i++) {
            if (isGroup && list.get(i).id == dictManager.getFavorites().getCurrentGroup()) {
                continue;
            }

            View groupView = View.inflate(context, R.layout.item_group, null);
            MainApp.applyBackground(MainApp.listIndex, groupView, true);
            groupPanel.addView(groupView);
            TextView itemTextView = (TextView) groupView.findViewById(R.id.textView);
            itemTextView.setText(list.get(i).name);

            class GroupClickListener2 implements View.OnClickListener {
                private int groupId;

                GroupClickListener2(int groupId) {
                    this.groupId = groupId;
                }

                @Override
                public void onClick(View view) {
                    if (historyAdapter != null) {
                        // Adds the checked history words to a favorites group and reports the
                        // count with the same message as a move.
                        int addCheckCount = historyAdapter.addCheckedToGroup(groupId);
                        toaster.show(String.format(getString(R.string.msg_group_move), addCheckCount), true);
                    }
                    if (actionMode != null)
                        actionMode.finish();
                    dialog.dismiss();
                }
            }

            groupView.setOnClickListener(isGroup ? new GroupClickListener(list.get(i).id) : new GroupClickListener2(list.get(i).id));
        }

        List<WordDatabase.GroupEntry> splitGroupList = dictManager.getHistory().getGroups();
        // History groups are offered only when more than one exists, since the current one is left
        // out.
        if (!isGroup && splitGroupList.size() > 1) {
            groupPanel.addView(View.inflate(context, R.layout.item_split_line, null));
            groupCount = splitGroupList.size();
            for (i = 0; i < groupCount; i++) {
                if (splitGroupList.get(i).id == dictManager.getHistory().getCurrentGroup())
                    continue;
                View groupView = View.inflate(context, R.layout.item_group, null);
                MainApp.applyBackground(MainApp.listIndex, groupView, true);
                groupPanel.addView(groupView);
                TextView itemTextView = (TextView) groupView.findViewById(R.id.textView);
                itemTextView.setText(splitGroupList.get(i).name);
                groupView.setOnClickListener(new GroupClickListener(splitGroupList.get(i).id));
            }
        }

        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.animation);
        dialog.show();
    }

    /**
     * Rebuilds the drawer's group rows for favorites or history. Each row gets id i + 10000, which
     * MenuHandler's default branch turns back into i.
     */
    private void refreshDrawerGroups(Context context, boolean isFavorites) {
        List<WordDatabase.GroupEntry> groups;
        if (isFavorites) {
            groups = dictManager.getFavorites().getGroups();
        } else {
            groups = dictManager.getHistory().getGroups();
        }
        bottomBar5.removeAllViews();
        int groupCount = groups.size();
        int i;
        for (i = 0; i < groupCount; i++) {
            View groupView = View.inflate(context, R.layout.item_drawer_group, null);
            bottomBar5.addView(groupView);
            TextView itemTextView = (TextView) groupView.findViewById(R.id.textView_Caption);
            itemTextView.setText(groups.get(i).name);
            groupView.setId(i + 10000);
            // && binds tighter than ||, so this reads as (favorites and current favorites group)
            // or (history and current history group). The current group is shaded grey and gets no
            // click listener.
            if (isFavorites && groups.get(i).id == dictManager.getFavorites().getCurrentGroup() || !isFavorites && groups.get(i).id == dictManager.getHistory().getCurrentGroup()) {
                groupView.setBackgroundColor(0xffeeeeee);
            } else
                groupView.setOnClickListener(drawerItemListener);
        }
    }

    private void setSplashView(LayoutInflater inflater, int imageStyle, Drawable backImage) {
        View splashView;
        // Style 1 shows mainView at once. Styles 2 and 3 and any other value show a splash layout
        // as hoverView, which restoreState later replaces with mainView. initViews runs in every
        // case and finds its views in mainView even when it is not on screen.
        switch (imageStyle) {
            case 1:
                hoverView = null;
                splashView = mainView;
                break;
            case 2:
                hoverView = inflater.inflate(R.layout.main_black_splash, null);
                splashView = hoverView;
                break;
            case 3:
                hoverView = inflater.inflate(R.layout.main_mysplash, null);
                hoverView.setBackgroundDrawable(backImage);
                splashView = hoverView;
                break;
            default:
                hoverView = inflater.inflate(R.layout.main_splash, null);
                splashView = hoverView;
                break;
        }
        setContentView(splashView);
        initViews();
    }

    private void updateSearchFocus(EditText edit, boolean visible, boolean focusable, int delay) {
        // Nothing happens unless dictsReady is true. When visible is true but focusable is false,
        // nothing happens either.
        if (!dictsReady)
            return;
        if (visible && focusable) {
            edit.requestFocus();
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            // The keyboard opens later through ActionHandler arg1 1, after delay ms, with edit as
            // its target.
            Message msg = new Message();
            msg.arg1 = 1;
            msg.obj = edit;
            focusHandler.sendMessageDelayed(msg, delay);
        } else if (!visible) {
            // Hiding the keyboard can bring the navigation bar back, so immersive mode is set
            // again in fullscreen.
            inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            if (MainApp.fullScreen) {
                setImmersiveMode(true);
            }
        }
    }

    // Stores the registration key together with a masked timestamp.
    private void saveRegistration(String reg_mkey, long reg_tsum) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        MainApp.timestamp = reg_tsum;
        // The time is stored XOR-masked and the key as Base64 of its default-charset bytes.
        // RegMode 5 is written in every case.
        sp.putLong("RetTSum", (reg_tsum ^ 0x5687120356871203L));
        sp.putString("RetMKey", Base64Codec.encode(reg_mkey.getBytes()));
        sp.putInt("RegMode", 5);
        sp.commit();
    }

    private void startFuzzySearch(String searchkey, List<IconEntry> searchlib, int passLimit, int totalLimit) {
        // An empty pattern does nothing, and a second call while a fuzzy search runs is ignored.
        // The progress dialog cannot be cancelled with Back, only with its Stop button.
        if (searchkey == null || searchkey.equals(""))
            return;
        if (fuzzySearchThread == null) {
            progressDialog = new ProgressDialog(this);
            fuzzySearchThread = new FuzzySearchThread();
            fuzzySearchThread.prepare(searchkey, searchlib, passLimit, totalLimit);

            progressDialog.setTitle(R.string.fuzzy_dlg_title);
            progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Once the handler has finished and cleared the thread field, Stop only closes
                    // the dialog.
                    if (progressDialog != null && fuzzySearchThread == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        if (fuzzySearchThread != null) {
                            // Stop raises the flag and waits on the UI thread, through join, until
                            // the scan loops see it. The done message then arrives through
                            // fuzzyWorker.
                            fuzzySearchThread.stopped = true;
                            try {
                                fuzzySearchThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            progressDialog.show();
            fuzzySearchThread.start();
        }
    }

    private void startFullSearch(String searchkey, List<IconEntry> searchlib, int maxResults, int maxMatches, boolean matchCase, boolean matchWord) {
        if (searchkey == null || searchkey.equals(""))
            return;
        // Only one full search runs at a time; a call made while fullSearchThread is non-null is
        // ignored.
        if (fullSearchThread == null) {
            progressDialog = new ProgressDialog(this);
            fullSearchThread = new FullSearchThread();
            fullSearchThread.configure(searchkey, searchlib, maxResults, maxMatches, matchCase, matchWord);

            progressDialog.setTitle(R.string.dialog_full_search_title);
            progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stop behaves as in startFuzzySearch: it only closes the dialog when the
                    // thread field is already null, otherwise it flags the thread and joins it.
                    if (progressDialog != null && fullSearchThread == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        if (fullSearchThread != null) {
                            fullSearchThread.cancelled = true;
                            try {
                                fullSearchThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            progressDialog.show();
            fullSearchThread.start();
        }
    }

    private void showSpeakList(final ArrayList<String> words) {
        // Lists the recognised phrases. Picking one fills the search box, which starts the search
        // through the TextWatcher.
        if (words.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, words);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_list_speak_title);
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    searchEdit.setText(words.get(which));
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showFavorites(boolean flip, boolean forceTab, boolean reload) {
        // Opens the favorites page (viewMode 2). forceTab applies the saved favoritesSortMode
        // before reloading; reload false skips both the reload and the count toast.
        if (DictView.actionMode != null)
            DictView.actionMode.finish();

        if (historyAdapter == null) {
            historyAdapter = new KeywordListController(this, this, historyListView2, true);
        }
        historyListView2.setLayoutAnimation(layoutAnimation);
        if (addCounts)
            historyAdapter.setOrdered(true);
        else
            historyAdapter.setOrdered(false);
        if (reload) {

            // The database is read only when needsRefresh is set, so repeat visits keep the loaded
            // list.
            if (needsRefresh) {
                if (forceTab)
                    historyAdapter.setMode(favoritesSortMode);
                historyAdapter.reload(dictManager.getFavorites(), dictManager.getDictManager().getTypeface(), MainApp.listIndex, null, true);

                needsRefresh = false;
            }
            if (historyAdapter.getCount() > 0) {
                toaster.show(getResources().getString(R.string.msg_myfavorites_count) + historyAdapter.getCount(), false);
            }

            historyAdapter.restorePosition();
        }
        appTitle = getResources().getString(R.string.favorites_title);
        toolbar.setTitle(appTitle);
        toolbar.setVisibility(View.VISIBLE);
        drawerSideContainer.setVisibility(View.GONE);
        animateSearchBox(false);
        historyFrame.setVisibility(View.VISIBLE);
        // The fade-in and the drawer swap run only when coming from a page other than favorites or
        // history.
        if (viewMode != 3 && viewMode != 2) {
            historyFrame.startAnimation(slideInAnimation);
            browseLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }
        titleText.setText(R.string.menu_favorite_group);
        refreshDrawerGroups(this, true);
        dictManager.clearNavigation();
        // viewMode is set after the check above, which needed the old value.
        viewMode = 2;
        invalidateOptionsMenu();
        refreshMenuState();
        // arg1 5 applies the theme to the list adapter again after 500 ms.
        Message msg = new Message();
        msg.arg1 = 5;
        focusHandler.sendMessageDelayed(msg, 500);
    }
	
	SensorListener  sensor = null;
	private CallStateListener callStateListener = null;
	private void registerShakeSensor() {
		// Uses the SensorListener API with the accelerometer. The listener is created once and
		// re-registered on later calls; unregisterSensor removes it.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensor == null) {
			sensor = new SensorListener(){
	            long lastTime;
	            float curX, curY;
	            long lastShakeTime=0;
	            float prevX  = 0;
	            float prevY = 0;
	            float shakeSpeed = 0;

	            @Override
	            public void onAccuracyChanged(int sensor, int accuracy) {
	            }

	            @Override
	            public void onSensorChanged(int sensor, float[] values) {
	                if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
	                    long currentTime = System.currentTimeMillis();
	                    // Samples are taken at most every 100 ms.
	                    if (currentTime - lastTime > 100) {
	                        long diffTime = currentTime - lastTime;
	                        lastTime = currentTime;
	                        curX = values[0];
	                        curY = values[1];
	                        // The first sample only records the position, because prevX is still
	                        // 0.
	                        if (prevX != 0) {
	                            // Speed is the change in x + y per millisecond times 10000. For
	                            // example a change of 8 over 100 ms gives 800, which is not yet
	                            // above the threshold.
	                            shakeSpeed = Math.abs((curX + curY - prevX-prevY)) / diffTime * 10000;
	                        }
	                        if (shakeSpeed > 800 && (currentTime-lastShakeTime)>1000) {//唯一确定 摇晃 强度
	                        	lastShakeTime=currentTime;
	                        	// A shake only moves to the next word on the result page.
	                        	if(viewMode==1){
	                        		jumpNext(autoSoundCount);
	                        	}
	                        }
	                        prevX = curX;
	                        prevY = curY;
	                    }

	                }
	            }

	        };
		}

        // Registered at game rate for the accelerometer.
        sensorManager.registerListener(sensor, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}

	public static int favoritesIcon(int i) {
        // Maps the count returned by addFavorite to an icon: -1 and 0 show the plain icon, 1 to 9
        // the numbered ones, and any other value the last one.
        switch (i) {
            case (-1):
            case (0):
                return R.drawable.button_favorites;
            case (1):
                return R.drawable.button_favorites1;
            case (2):
                return R.drawable.button_favorites2;
            case (3):
                return R.drawable.button_favorites3;
            case (4):
                return R.drawable.button_favorites4;
            case (5):
                return R.drawable.button_favorites5;
            case (6):
                return R.drawable.button_favorites6;
            case (7):
                return R.drawable.button_favorites7;
            case (8):
                return R.drawable.button_favorites8;
            case (9):
                return R.drawable.button_favorites9;
            default:
                return R.drawable.button_favorites10;

        }
    }


    private List<String> listHomeApps() {
        // Package names of activities that handle the home intent; isHomeOnTop compares the top
        // task against them.
        List<String> name = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos == null)
            return null;
        for (ResolveInfo info : resolveInfos) {
            name.add(info.activityInfo.packageName);
        }
        return name;
    }
    private void reportDevice() {
        // Sends the encoded register code, Base64 of manufacturer/model/version and Base64 of the
        // device id string to MainApp.registerServer. The reply reaches MessageHandler.
        MessageHandler hd = new MessageHandler(this);
        byte[] von = MainApp.getInstance().getDeviceIdString().getBytes();

        String inputEn = RegisterClient.encode(MainApp.getInstance().getRegisterCode());

        String data = Build.MANUFACTURER + "/"
                + Build.MODEL
                + "/" + MainApp.versionName;
        String device = Base64.encodeToString(
                data.getBytes(), Base64.DEFAULT);
        RegisterClient ic = new RegisterClient();

        String deviceCount = Base64.encodeToString(von, Base64.DEFAULT);

        ic.setHandler(hd);
        ic.startRequestTask(MainApp.registerServer, inputEn, device, deviceCount, RegisterClient.CMD_REQUEST);
    }

    public static boolean checkPermissions(Activity activity, Context ctx) {
		// Returns true only when both the phone-state and the storage permission are held.
		// Otherwise it requests the missing ones with code 300 and returns false, and
		// onRequestPermissionsResult later starts the main view through onPermissionResult.
		boolean hasPhoneState = hasPermission(ctx, Manifest.permission.READ_PHONE_STATE);
		boolean hasDeskStorage = hasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasDeskStorage|| hasPhoneState)
		{
			if(!hasPhoneState){
				String[] perms=new String[1];
				perms[0]=Manifest.permission.READ_PHONE_STATE;
				askPermissions(activity, perms, 300);
				return false;
			}

			if(!hasDeskStorage){
				String[] perms=new String[1];
				perms[0]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
				askPermissions(activity, perms, 300);
				return false;
			}
		}
		else{
			String[] perms=new String[2];
			perms[0]=Manifest.permission.READ_PHONE_STATE;
			perms[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
			askPermissions(activity, perms, 300);
			return false;
		}

		return true;
	}

	public static boolean hasPermission(Context context, String perm) {
		// Before Android M permissions count as granted.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
	}

	private  void refreshMenuState() {
		// Shades the drawer sort entry for the adapter's mode grey and gives the others the press
		// background. It needs historyAdapter on pages 2 and 3, which showFavorites and
		// showHistory create before calling it.
		View menu = drawerView;
		if (this.viewMode == 2 || this.viewMode == 3) {

			switch (historyAdapter.getMode()) {
			case 0:
				menu.findViewById(R.id.menu201).setBackgroundColor(0xffeeeeee);
				menu.findViewById(R.id.menu202).setBackgroundResource(R.drawable.menu_press_white_bg);
				break;
			case 1:
				menu.findViewById(R.id.menu201).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu202).setBackgroundColor(0xffeeeeee);


				break;

			case 2:
				menu.findViewById(R.id.menu201).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu202).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu203).setBackgroundColor(0xffeeeeee);
				// Mode 2 sets all three entries and returns; modes 0 and 1 leave the switch and
				// reset menu203 below.
				return;
			default:
				return;
	    	} /* End Switch */
			menu.findViewById(R.id.menu203).setBackgroundResource(R.drawable.menu_press_white_bg);
        }
    }

    private int indexOfChild(int first, ViewGroup parent, View child) {
        // Position of child counted from first, or -1 if absent. For example a row found at child
        // 14 with first 12 gives 2, which becomes its toolbar order.
        final int count = parent.getChildCount();

        for (int i = first; i < count; i++) {
            if (parent.getChildAt(i).getId() == child.getId()) {
                return i-first;
            }
        }
        return -1;

    }

    // Drops the dictionary controller on a blocked device id.
    private void checkBlacklist(String deviceId) {
        String[] blocked = new String[1];
        int i = 0;
        blocked[0] = "359543052685126";
        for (; i < blocked.length; i++) {
            if (blocked[i].equals(deviceId)) {
                dictManager = null;
                return;
            }
        }
    }

    /**
     * Does nothing unless dictsReady is set. The text is cut down to the query in a fixed order: known
     * share suffixes first, then app-specific excerpt formats.
     */
    private Boolean handleIncomingIntent(Intent incomingIntent) {
        if (dictsReady) {
            // EXTRA_QUERY takes precedence over shared text.
            String strCharSequence = incomingIntent.getStringExtra("EXTRA_QUERY");
            if (strCharSequence == null) {
                strCharSequence = incomingIntent.getStringExtra(Intent.EXTRA_TEXT);
            }
            if (strCharSequence != null) {
                int pos = strCharSequence.indexOf(" #开卷有益发送#");
                if (pos >= 0) {
                    strCharSequence = strCharSequence.substring(0, pos);
                } else {
                    // A link cuts the text only when it is not at the very start (pos above 0).
                    pos = strCharSequence.indexOf(" http:");//网址
                    if (pos > 0) {
                        strCharSequence = strCharSequence.substring(0, pos);
                    } else if ((pos = strCharSequence.indexOf(" \u2014\u2014 ")) > 0) {
                        strCharSequence = strCharSequence.substring(0, pos);
                    } else if ((strCharSequence.length() > 10)) {
                        if (strCharSequence.indexOf("iReader") >= 0) {
                            // Keeps the text between the curly quotes when the opening quote is at
                            // index 7 or later.
                            int lp = strCharSequence.indexOf('“');
                            int rp = strCharSequence.indexOf('”');
                            if (lp >= 7 && rp > lp) {
                                strCharSequence = strCharSequence.substring(lp + 1, rp);
                            }
                        } else if (strCharSequence.substring(0, 7).equals("#多看书摘#\n")) {
                            int i = strCharSequence.indexOf("\n#");
                            if (i > 7 && i < strCharSequence.length())
                                strCharSequence = strCharSequence.substring(7, i);
						}
					}
				}
			}

            // The note format drops its 9-character header, which ends in a straight quote, and
            // keeps the text up to the closing quote and #.
            if (strCharSequence != null && strCharSequence.length() > 12 &&
                    strCharSequence.substring(0, 9).equalsIgnoreCase("#QQ阅读笔记#\"")) {
                int i = strCharSequence.indexOf("\"#");
                if (i > 9)
                    strCharSequence = strCharSequence.substring(9, i);
			}

            // A search action's data string is used only when no text was found.
            if (strCharSequence == null && Intent.ACTION_SEARCH.equals(incomingIntent.getAction())) {
                strCharSequence = incomingIntent.getDataString();
            }
            if (strCharSequence == null) {
                strCharSequence = incomingIntent.getStringExtra("HEADWORD");
            }
            if (strCharSequence != null) {
                // Tries the exact text first, then a stemmed form, then a second stem of that
                // form. The box shows the last form tried, and a hit opens the result, plays the
                // sound and sets confirmDelete.
                searchEdit.setText(strCharSequence);
                if (dictManager.selectGroupByName(strCharSequence)) {
                    showResultView();
                    autoPlaySound(autoSoundCount, false);
                    confirmDelete = true;
                    return true;
                }
                String w1 = dictManager.stemWord(strCharSequence, true);
                if (!strCharSequence.equals(w1)) {
                    searchEdit.setText(w1);
                    if (dictManager.selectGroupByName(w1)) {
                        showResultView();
                        autoPlaySound(autoSoundCount, false);
                        confirmDelete = true;
                        return true;
                    }
                }
                String w2 = dictManager.stemWord(w1, false);
                if (!w2.equals(w1)) {
                    searchEdit.setText(w2);
                    if (dictManager.selectGroupByName(w2)) {
                        showResultView();
                        autoPlaySound(autoSoundCount, false);
                        confirmDelete = true;
                        return true;
                    }
                }

                // The not-found toast names the text as it came in, not the stemmed forms.
                toaster.show(getResources().getString(R.string.msg_keyword_not_found)+strCharSequence, false);
			}
		}
        // false also when there is no text, so restoreState falls back to the clipboard.
        return false;
	}

	private void openDictManage(boolean autoSearch, int page) {
		Intent intent = new Intent(this, DictManageActivity.class);
		intent.putExtra("AutoSearch", autoSearch);
		intent.putExtra("Page", page);
		// Settings are saved first so the management screen reads current values.
		saveSettings();
		startActivity(intent);
	}
	
	private void showNoDictPanel(boolean show, boolean lostSdcard) {
		// show true hides the toolbar and left pane and shows the empty panel with its buttons,
		// and the restore button when a backup exists. false hides the panel but keeps the toolbar
		// hidden on the full-page result view.
		if (show) {
			Button btn = (Button) mainView.findViewById(R.id.button_dict_autosearch);
			btn.setOnClickListener(autoSearchListener);
			btn = (Button) mainView.findViewById(R.id.button_dict_online_down);
			btn.setOnClickListener(onlineDownListener);
			btn = (Button) mainView.findViewById(R.id.button_soft_setup);
			btn.setOnClickListener(settingsListener);
			toolbar.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.GONE);
			drawerFrame.setVisibility(View.VISIBLE);
			emptyText.setText(lostSdcard? R.string.msg_sdcard_not_ready : R.string.msg_dic_not_found);
			showRestoreButton(R.id.button_restore);
		} else {
			if (this.viewMode != 1 || this.compactMode) {
				toolbar.setVisibility(View.VISIBLE);
			}
			bottomBar2.setVisibility(View.VISIBLE);
			drawerFrame.setVisibility(View.GONE);
		}
	}
	
    private void applyColorScheme(int which, boolean showMsg) {
        // Sets the item style and a CSS fragment for schemes 0-11. backColor changes only when
        // showMsg is true, so restoreState, which passes false, keeps the saved colour. Other
        // values, such as the default -1 for Style, set no CSS.
        dictManager.setItemStyle(which);
        switch (which) {
            case 1:
                if (showMsg) {
                    MainApp.backColor = 0xFF222528;
                }
                // Each fragment ends a style block and opens the body, so it is placed after the
                // page's own style rules.
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #369;}</style><body style=\"color:#374d66\">");

                break;
            case 2:
                if (showMsg) {
                    MainApp.backColor = 0xFF34383B;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #a0a0bb;}</style><body style=\"color:#888888\">");

                break;
            case 3:
                if (showMsg) {
                    MainApp.backColor = 0xFF34383B;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #a0a0ee;}</style><body style=\"color:#d7d7d7\">");

                break;
            case 0:
                if (showMsg) {
                    MainApp.backColor = 0xFFFFFFFF;

                }
                dictManager.setCustomCss("</style><body>");
                break;
            case 4:
                if (showMsg) {
                    MainApp.backColor = 0xFF312818;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #F90;}</style><body style=\"color:#d5ba9c\">");

                break;

            case 5:
                if (showMsg) {
                    MainApp.backColor = 0xFFCDEACD;
                }
                dictManager.setCustomCss("</style><body style=\"color:#082c52\">");

                break;
            case 6:
                if (showMsg) {
                    MainApp.backColor = 0xFFDFDFDF;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #3232b0;}</style><body style=\"color:#323232\">");

                break;
            case 7:
                if (showMsg) {
                    MainApp.backColor = 0xFF333333;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #09f;}</style><body style=\"color:#aeaeae\">");

                break;
            case 8:
                if (showMsg) {
                    MainApp.backColor = 0xFFFEE2D7;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #2c1be0;}</style><body style=\"color:#2c1b1b\">");

                break;
            case 9:
                if (showMsg) {
                    MainApp.backColor = 0xFFF8E9BE;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #a40;}</style><body style=\"color:#3e2d28\">");
                break;
            case 10:
                if (showMsg) {
                    MainApp.backColor = 0xFFD2C9FE;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #22f;}</style><body style=\"color:#306\">");
                break;
            case 11:
                if (showMsg) {
                    MainApp.backColor = 0xFFC8DFFF;
                }
                dictManager.setCustomCss("a:link, a:visited,a:hover{color: #900;}</style><body style=\"color:#03f\">");
                break;
		}
	}

	private void setSearchFlags(boolean toolbarOn, boolean showMessage) {
        // Callers pass hideToolBar. When it is true, bottomBar4 is hidden and the floating
        // bottomBar is shown instead; when false, bottomBar4 shows only if fuzzyEnabled holds and
        // the page is not the non-compact word list.
        boolean hideFuzzyBar = toolbarOn || (viewMode == 0 && !compactMode);
				
		bottomBar4.setVisibility((!hideFuzzyBar && fuzzyEnabled) ? View.VISIBLE : View.GONE);
        if (bottomBar != null) {
            bottomBar.setVisibility(toolbarOn ? View.VISIBLE : View.GONE);
        }
        if (showMessage)
            toaster.showResource(toolbarOn ? R.string.msg_toolbar_on : R.string.msg_toolbar_off, false);
    }

	
	private void loadPreferences(boolean global){
		// global true is used after settings or a restore and also reloads colours and display
		// options. false, used in onCreate, loads the toolbar layout instead.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);//获取系统偏好
		//获取到设置选项
		autoSoundCount=Integer.valueOf(prefs.getString("AutoSoundCount", "0"));
		autoNextDelayTime=prefs.getInt("AutoNextDelayTime", 1);
		// The default for AutoNextSoundCount is the autoSoundCount just read, so this line must
		// stay after it.
		autoNextSoundCount=prefs.getInt("AutoNextSoundCount", autoSoundCount);
		autoFillClipboard=prefs.getBoolean("AutoPaste", true);
		autoClear=prefs.getBoolean("AutoClear", true);
		shakeEnabled=prefs.getBoolean("Shake", false);
		searchOne=prefs.getBoolean("SearchOne", false);
		showSplash=prefs.getBoolean("SplashScreen", false);
		fullScreen=prefs.getBoolean("FullScreen", false);	
		keepScreenOn=prefs.getBoolean("ScreenOn", false);
		hideToolBar=prefs.getBoolean("HideToolBar", false);
		autoIme=prefs.getBoolean("AutoIME", true);
		turnPageByVolKey=prefs.getBoolean("TrunPageByVolKey", true);
		alwaysBox=prefs.getBoolean("AlwaysBox", false);
		layoutMode=Integer.valueOf(prefs.getString("Split", "1"));
		// -1 means no configuration row is checked in showLoadConfigDialog.
		dictConfigPos=prefs.getInt("DictConfigPos", -1);
		clipboardText=prefs.getString("SaveClipboardText", null);
		favoritesSortMode=prefs.getInt("FavoritesSortMode", 1);
		MainApp.orientation=Integer.valueOf(prefs.getString("Orientation", "0"));
		MainApp.takeWordMode=Integer.valueOf(prefs.getString("TakeWord2", "2"));
		MainApp.adjustImage=prefs.getBoolean("AdjustImage", true);
		MainApp.smoothScroll=prefs.getBoolean("ScollMode", true);
		MainApp.languageIndex=Integer.valueOf(prefs.getString("Language", "0"));
		updateTime=prefs.getLong("UpdateTime", 0);
		showFloatButtons=prefs.getBoolean("ShowFloatButtons", true);
		MainApp.multiSelectMode = prefs.getBoolean("MultiSelectMode", true);
		oneDictPos= prefs.getInt("OneDictPos", 0);
		fontSize=Integer.valueOf(prefs.getString("FontSize", "100"));
		notificationIcon=prefs.getBoolean("NotificationIcon", false);
		popupWindow=prefs.getBoolean("PopupWindow", false);
		clipboardMonitoring=prefs.getBoolean("ClipboardMonitoring", false);
		quitConfirm=prefs.getBoolean("QuitConfirm", true);
		MainApp.unicodeIpa=prefs.getBoolean("UnicodeIpa", true);
		oneListMode=prefs.getBoolean("OneListMode", true);
		autoUpdate=prefs.getBoolean("Auto_Update", true);
		// -1 matches no colour scheme, so applyColorScheme sets no CSS until a scheme is chosen.
		style=prefs.getInt("Style", -1);
		MainApp.listIndex=Integer.valueOf(prefs.getString("Theme", "1"));
        themeName=prefs.getString("ThemeName", "");
        ttsEnabled=prefs.getBoolean("TTS", false);
        ttsLang=Integer.valueOf(prefs.getString("TtsLang", "0"));
        fastScroll=prefs.getBoolean("FastScroll", true);
        
        floatBtLoad=prefs.getBoolean("Float_BT_Load", false);
        floatBtPrev=prefs.getBoolean("Float_BT_Prev", true);
        floatBtNext=prefs.getBoolean("Float_BT_Next", true);
        floatBtUp=prefs.getBoolean("Float_BT_Up", false);
        floatBtDown=prefs.getBoolean("Float_BT_Down", false);
        addCounts=prefs.getBoolean("AddCountBrows", true);
        leftLayoutWeight=prefs.getInt("LeftLayoutWeight", 20);
        if(global){
        	// The derived colours are recomputed only when the stored background differs from the
        	// current one.
        	int backColor=prefs.getInt("BackColor", 0xFFFFFFFF);
        	if(MainApp.backColor!=backColor){
	        	MainApp.backColor=backColor;
	        	MainApp.singleColor=MainApp.adjustColor(MainApp.backColor, 0);
	        	MainApp.textColorLight=MainApp.adjustColor(MainApp.singleColor, 1);
	        	MainApp.textColorDark=MainApp.adjustColor(MainApp.singleColor, 2);
        	}
        	MainApp.showBorder=prefs.getBoolean("Border", false);
        	MainApp.plainTitle=!prefs.getBoolean("ColorfulTitle", false);
        	MainApp.mergeShow=prefs.getBoolean("MergeShow", true);
        	MainApp.forceSystemTheme=prefs.getBoolean("Webview", false);
        	MainApp.langTrans=Integer.valueOf(prefs.getString("LangTrans", "0"));
        	MainApp.lineHeight=Integer.valueOf(prefs.getString("LineHeight", "0"));
        }else{
	        buttonVisible[0]=prefs.getBoolean("Toolbar1_ButtonPro_" + 0, true);
			buttonVisible[1]=prefs.getBoolean("Toolbar1_ButtonPro_" + 1, true);
			buttonVisible[2]=prefs.getBoolean("Toolbar1_ButtonPro_" + 2, false);
			buttonVisible[3]=prefs.getBoolean("Toolbar1_ButtonPro_" + 3, false);
			buttonVisible[4]=prefs.getBoolean("Toolbar1_ButtonPro_" + 4, true);
			buttonVisible[5]=prefs.getBoolean("Toolbar1_ButtonPro_" + 5, true);
			buttonVisible[6]=prefs.getBoolean("Toolbar1_ButtonPro_" + 6, true);
			buttonVisible[7]=prefs.getBoolean("Toolbar1_ButtonPro_" + 7, true);
			buttonVisible[8]=prefs.getBoolean("Toolbar1_ButtonPro_" + 8, false);
			buttonVisible[9]=prefs.getBoolean("Toolbar1_ButtonPro_" + 9, false);
			
			buttonEnabled[0]=prefs.getBoolean("Toolbar2_ButtonPro_" + 0, true);
			buttonEnabled[1]=prefs.getBoolean("Toolbar2_ButtonPro_" + 1, true);
			buttonEnabled[2]=prefs.getBoolean("Toolbar2_ButtonPro_" + 2, false);
			buttonEnabled[3]=prefs.getBoolean("Toolbar2_ButtonPro_" + 3, true);
			buttonEnabled[4]=prefs.getBoolean("Toolbar2_ButtonPro_" + 4, true);
			buttonEnabled[5]=prefs.getBoolean("Toolbar2_ButtonPro_" + 5, true);
			buttonEnabled[6]=prefs.getBoolean("Toolbar2_ButtonPro_" + 6, false);
			buttonEnabled[7]=prefs.getBoolean("Toolbar2_ButtonPro_" + 7, false);
			buttonEnabled[8]=prefs.getBoolean("Toolbar2_ButtonPro_" + 8, true);
			buttonEnabled[9]=prefs.getBoolean("Toolbar2_ButtonPro_" + 9, false);
			buttonEnabled[10]=prefs.getBoolean("Toolbar2_ButtonPro_" + 10, false);
			buttonEnabled[11]=prefs.getBoolean("Toolbar2_ButtonPro_" + 11, false);
			buttonEnabled[12]=prefs.getBoolean("Toolbar2_ButtonPro_" + 12, false);
			
			// hasLeftPanel and fuzzyEnabled are only ever set to true here; showToolbarDialog
			// resets them before it counts again.
			for(int i=0;i<10;i++){
				toolbar1Order[i]=prefs.getInt("Toolbar1_Order_" + i, i);
				hasLeftPanel=hasLeftPanel || this.buttonVisible[i];
			}
			for(int i=0;i<13;i++){
				toolbar2Order[i]=prefs.getInt("Toolbar2_Order_" + i, i);
				fuzzyEnabled=fuzzyEnabled || buttonEnabled[i];
			}
        }
	}



	@SuppressWarnings("unused")
	private void setKeepScreenOn(boolean keepOn) {
        // Does nothing when the state is unchanged; screenKeptOn mirrors whether
        // FLAG_KEEP_SCREEN_ON is currently set.
        if(screenKeptOn==keepOn) return;
        if(keepOn){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
		screenKeptOn=keepOn;
	}
	
	private void animateSearchBox(boolean show){
		// show true asks for focus and the keyboard, false hides it, both with autoIme as the
		// focusable flag. With autoIme off, showing does nothing.
		updateSearchFocus(searchEdit, show, autoIme, 200);
	}
	
	private void showRestoreButton(int id) {
		// The restore button appears only when checkFile reports 1 for the backup preferences file
		// in the app directory.
		if(DictManager.checkFile(MainApp.helper.getDictManager().getAppDir() + "cn.velvevik.bluedict_preferences.xml", false, false)!=1) return;
    	Button btSort=((Button)findViewById(id));
    	btSort.setVisibility(View.VISIBLE);
    	btSort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// On success the app restarts: one second later an alarm is set for the same
				// intent one more second ahead, and the process is killed.
				if(MainApp.helper.getDictManager().restorePrefs(MainActivity.this)){
					toaster.showResource(R.string.msg_restore_ok, true);
					Thread timer=new Thread(){
						@Override
						public void run(){
		                    try {
		                          sleep(1000);
		                          // restart the app one second after the process is killed
		                          PendingIntent restartIntent = PendingIntent.getActivity(
		                                  MainActivity.this, 0, new Intent(
		                                  getIntent()), Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
		                          AlarmManager mgr =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		                          // The process is killed only after the alarm is set.
		                          if(mgr != null){
			                          mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000,
			                        		  restartIntent);
									Process.killProcess(Process.myPid());
		                          }
		                    } catch (Exception e) {
		                          e.printStackTrace();
		                    }
						}
					};
					timer.start();
				}
				else toaster.show(getResources().getString(R.string.msg_restore_error), false);
			}
    	});
    }
    

    
	private void showHistory(boolean fromMenu) {
	    // Opens the history page (viewMode 3). fromMenu forces sort mode 1, and unlike favorites
	    // the list is always reloaded and always ordered.
	    if(DictView.actionMode != null) DictView.actionMode.finish();
	    if(historyAdapter==null) historyAdapter=new KeywordListController(this, this, historyListView2, false);
	    historyListView2.setLayoutAnimation(layoutAnimation);
	    historyAdapter.setOrdered(true);
	    if(fromMenu) historyAdapter.setMode(1);
		historyAdapter.reload(dictManager.getHistory(), dictManager.getDictManager().getTypeface(), MainApp.listIndex, null, false);
		historyAdapter.restorePosition();
		appTitle=getResources().getString(R.string.history_title);
		toolbar.setTitle(appTitle);
		toolbar.setVisibility(View.VISIBLE);
		drawerSideContainer.setVisibility(View.GONE);
		animateSearchBox(false);
		historyFrame.setVisibility(View.VISIBLE);
		if(viewMode!=2 && viewMode!=3){
			historyFrame.startAnimation(slideInAnimation);
			browseLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
		}
		refreshDrawerGroups(MainActivity.this, false);
		titleText.setText(R.string.menu_histroy_group);
		dictManager.clearNavigation();
		// needsRefresh is set because the shared adapter now holds history, so the next favorites
		// visit must reload.
		needsRefresh=true;
		viewMode = 3;
		invalidateOptionsMenu();
		refreshMenuState();
		
    	// The count toast appears only when the list has rows, then arg1 5 applies the theme to
    	// the adapter again after 500 ms.
    	if(historyAdapter.getCount()>0){
    		toaster.show(getResources().getString(R.string.msg_history_count) + historyAdapter.getCount(), false);	
    	}
    	Message msg=new Message();
		msg.arg1=5;
		focusHandler.sendMessageDelayed(msg, 500);
	}
	
	
	
	private void applyTheme2(int which){
		// Applies theme which: a built-in theme from MainApp.themes when which is below its size,
		// otherwise the external MainApp.currentTheme. It covers the title colour, list and
		// toolbar backgrounds, dividers, search box and status bar.
		if(which==0) toolbar.setTitleTextColor(MainApp.themes.get(0).itemTitleColor);
		else toolbar.setTitleTextColor(Color.WHITE);
		if(which>=MainApp.themes.size()){
			setTheme(MainApp.currentTheme.themeStyle);
			// The list background uses a colour if the external theme has one, otherwise its
			// drawable.
			if(MainApp.currentTheme.listBackColor!=0){
				bottomBar6.setBackgroundColor(MainApp.currentTheme.listBackColor);
				historyFrame.setBackgroundColor(MainApp.currentTheme.listBackColor);
			}else if(MainApp.currentTheme.listBackground!=null){ 
				bottomBar6.setBackgroundDrawable(MainApp.currentTheme.listBackground);
				historyFrame.setBackgroundDrawable(MainApp.currentTheme.listBackground);
			}
			// A title colour of 0 means the title bar uses a drawable, and the status bar is set
			// to black on API 21 and later.
			if(MainApp.currentTheme.titleBarColor==0){
				toolbar.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
				if(Build.VERSION.SDK_INT>=21){
					getWindow().setStatusBarColor(0xFF000000);
				}else if(Build.VERSION.SDK_INT>=19){
					mainView.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
					getWindow().setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
				}
			}else{
				toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
				if(Build.VERSION.SDK_INT>=21){
					// The status-bar colour is the title colour with its alpha masked to 0xe0,
					// blended with black.
					int color=DictManageFragment.blendColors(MainApp.currentTheme.titleBarColor & 0xe0FFFFFF, 0xFF000000);
					getWindow().setStatusBarColor(color);
				}else if(Build.VERSION.SDK_INT>=19){
					mainView.setBackgroundColor(MainApp.currentTheme.titleBarColor);	
				}
				getWindow().setBackgroundDrawable(new ColorDrawable(MainApp.currentTheme.titleBarColor));
			}
			if(MainApp.currentTheme.toolBarColor==0){
				bottomBar3.setBackgroundDrawable(MainApp.currentTheme.toolBarDrawable);
				bottomBar4.setBackgroundDrawable(MainApp.currentTheme.toolBarDrawable);
			}else{
				bottomBar3.setBackgroundColor(MainApp.currentTheme.toolBarColor);
				bottomBar4.setBackgroundColor(MainApp.currentTheme.toolBarColor);
			}
			
			// All three lists get the theme divider at height 2, and a cache colour of 0 so
			// scrolling does not paint a solid colour.
			mainListView.setDivider(MainApp.currentTheme.listDivider);
			mainListView.setDividerHeight(2);
			mainListView.setCacheColorHint(0);//改背景不变黑
			historyListView.setDivider(MainApp.currentTheme.listDivider);
			historyListView.setDividerHeight(2);
			historyListView.setCacheColorHint(0);//改背景不变黑
			historyListView2.setDivider(MainApp.currentTheme.listDivider);
			historyListView2.setDividerHeight(2);
			historyListView2.setCacheColorHint(0);//改背景不变黑
			if(historyAdapter!=null) historyAdapter.setTheme(which);
			searchEdit.setBackgroundDrawable(MainApp.currentTheme.searchBackground);
			searchEdit.setTextColor(MainApp.currentTheme.searchEditColor);
			searchEdit.setHighlightColor(MainApp.currentTheme.searchEditHitColor);
			String originContent=searchEdit.getText().toString(); 
			if(originContent.length()>0){
				// re-set the text so the new colours apply, without triggering a search
				boolean canContinue=dictsReady;
				dictsReady=false;
				searchEdit.setText("");
				searchEdit.setHintTextColor(MainApp.currentTheme.searchEditHitColor);
				searchEdit.setText(originContent);
				dictsReady=canContinue;
			}else{
				searchEdit.setHintTextColor(MainApp.currentTheme.searchEditHitColor);
			}
			
		}else{
			SkinStyle theme=MainApp.themes.get(which);
			setTheme(theme.themeStyle);
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.listBackColor));
			bottomBar6.setBackgroundColor(theme.listBackColor);
			toolbar.setBackgroundColor(theme.titleBarColor);
			bottomBar3.setBackgroundColor(theme.toolBarColor);
			bottomBar4.setBackgroundColor(theme.toolBarColor);
			historyFrame.setBackgroundColor(theme.listBackColor);
			Drawable divider=getResources().getDrawable(theme.dividerRes);
			mainListView.setDivider(divider);
			mainListView.setDividerHeight(2);
			mainListView.setCacheColorHint(0);//改背景不变黑
			
			historyListView.setDivider(divider);
			historyListView.setDividerHeight(2);
			historyListView.setCacheColorHint(0);//改背景不变黑
			historyListView2.setDivider(divider);
			historyListView2.setDividerHeight(2);
			historyListView2.setCacheColorHint(0);//改背景不变黑
			if(historyAdapter!=null) historyAdapter.setTheme(which);
			searchEdit.setBackgroundResource(theme.editBackgroundRes);
			searchEdit.setTextColor(theme.searchEditColor);
			searchEdit.setHighlightColor(theme.searchEditHitColor);
			String originContent=searchEdit.getText().toString(); 
			if(originContent.length()>0){
				// This is the same save, clear and restore of dictsReady as in the other branch, so
				// resetting the text does not trigger a search.
				boolean canContinue=dictsReady;
				dictsReady=false;
				searchEdit.setText("");
				searchEdit.setHintTextColor(theme.searchEditHitColor);
				searchEdit.setText(originContent);
				dictsReady=canContinue;
			}else{
				searchEdit.setHintTextColor(theme.searchEditHitColor);
			}
			// Built-in themes tint the status bar the same way as external themes with a title
			// colour.
			if(Build.VERSION.SDK_INT>=21){
				int color=DictManageFragment.blendColors(theme.titleBarColor & 0xe0FFFFFF, 0xFF000000);
				getWindow().setStatusBarColor(color);
			}else if(Build.VERSION.SDK_INT>=19){
				mainView.setBackgroundColor(theme.titleBarColor);	
			}
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.titleBarColor));
		}

	}
	
	private void exportWords(final boolean isFavorite) {
		// Export dialog pre-filled with the current group name. The file goes to Favorites/ or
		// Histroy/ in the app directory as name.txt, after checkFile is called on that folder.
		final LayoutInflater factory = LayoutInflater.from(this);  
        final View textEntryView = factory.inflate(R.layout.dlg_input, null); 
        final EditText input= (EditText)textEntryView.findViewById(R.id.editText1);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_exprot_title);
        builder.setView(textEntryView);
        input.setText((isFavorite?dictManager.getFavorites():dictManager.getHistory()).getCurrentGroupName());
        input.selectAll();
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputValue=input.getText().toString();
				String groupName=isFavorite?dictManager.getDictManager().getAppDir() + "Favorites/":dictManager.getDictManager().getAppDir() + "Histroy/";
				DictManager.checkFile(groupName, true, false);
				groupName+=inputValue + ".txt";
				// historyAdapter must already exist, which showHistory ensures. A true result
				// shows the success toast with the full path.
				if(historyAdapter.exportToFile(groupName)){
					toaster.show(getResources().getString(R.string.msg_export_ok) + groupName, true);
				}else toaster.showResource(R.string.msg_export_error, true);
			}
		});
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        builder.show();
	}
	private int fontSize;
	private boolean fullScreen;
	private boolean autoUpdate;
	private boolean screenKeptOn = false;
	private boolean shakeEnabled = false;
	private boolean turnPageByVolKey = true;
	private boolean showSplash = false;
    private boolean toggled;
    /**
     * soundTimes, soundPlaying and soundStartTime are set by playSound and read through the public
     * getters.
     */
    private int soundTimes;
    private boolean soundPlaying;
    private long soundStartTime;
    private String appName;
    private boolean appReady;
    public int currentIndex;
    /**
     * Progress view shown in contentFrame while auto-next runs; setAutoNextFloatVisible adds and
     * removes it.
     */
    private View autoNextFloatView = null;
    private int currentState = 0;
    private boolean optionEnabled = true;
    private boolean launchedBySearch = false;

    private void importWords(boolean favorites) {
        // Lists the .txt files in Favorites/ or Histroy/. Picking one asks historyAdapter to
        // confirm the import, so a favorites or history page must have been opened first.
        StringBuilder builder;
        String s;
        if (favorites) {
            builder = new StringBuilder();
            builder.append(dictManager.getDictManager().getAppDir());
            s = "Favorites/";
        } else {
            builder = new StringBuilder();
            builder.append(dictManager.getDictManager().getAppDir());
            s = "Histroy/";
        }
        List<String> files = listTextFiles(builder.append(s).toString());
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
                        pathBuilder.append(MainActivity.this.dictManager.getDictManager().getAppDir());
                        folder = "Favorites/";
                    } else {
                        pathBuilder = new StringBuilder();
                        pathBuilder.append(MainActivity.this.dictManager.getDictManager().getAppDir());
                        folder = "Histroy/";
                    }
                    String path = pathBuilder.append(folder).append(files.get(which)).toString();
                    String title = MainActivity.this.getResources()
                            .getString(favorites ? cn.velvevik.bluedictpro.R.string.favorites_title
                            : cn.velvevik.bluedictpro.R.string.history_title);
                    MainActivity.this.historyAdapter.confirmImport(path, title);
                }
            });
            dialogBuilder.show();
        } else {
            // The error toast covers both a folder that cannot be listed and a folder with no text
            // files.
            toaster.showResource(cn.velvevik.bluedictpro.R.string.msg_import_error, true);
        }
    }

    private boolean canJumpNext(int times) {
        // Reports whether a next word exists without moving, choosing its source the same way as
        // jumpNext.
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
        // backup true saves preferences and shows the result. false restores them, reloads
        // settings and restarts the app, as the restore button in showNoDictPanel does.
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
                    if (MainActivity.this.dictManager.getDictManager().backupPrefs(MainActivity.this)) {
                        helper = MainActivity.this.toaster;
                        msgId = cn.velvevik.bluedictpro.R.string.msg_backup_ok;
                    } else {
                        helper = MainActivity.this.toaster;
                        msgId = cn.velvevik.bluedictpro.R.string.msg_backup_error;
                    }
                    helper.showResource(msgId, false);
                } else if (MainActivity.this.dictManager.getDictManager().restorePrefs(MainActivity.this)) {
                    // Restored preferences are loaded into memory before the restart, and the
                    // toast shows first.
                    MainActivity.this.loadPreferences(true);
                    MainActivity.this.toaster.showResource(cn.velvevik.bluedictpro.R.string.msg_restore_ok, true);
                    // The registration values held in memory are written back after the restore.
                    // commit() is synchronous, so they reach disk before the process is killed
                    // below. MODE_MULTI_PROCESS rereads the restored file first, so the commit does
                    // not write the old in-memory values over it.
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS)
                            .edit();
                    editor.putString("RegKey", MainApp.getInstance().getLicenseKey());
                    editor.putInt("RegMode", MainApp.getInstance().getMode());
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
                                    new Intent(MainActivity.this.getIntent()), Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
                            ((AlarmManager) MainActivity.this.getSystemService("alarm"))
                                    .set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, activity);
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

    private boolean jumpNext(int times) {
        // Moves to the next word and plays its sound times times; returns false with an
        // end-of-list toast when there is none. The source follows previousViewMode as in
        // jumpToHead.
        if (previousViewMode != 2 && previousViewMode != 3) {
            int index = dictManager.selectNext();
            if (dictManager.isListMode()) {
                // oneDictPos follows only in single-list mode.
                oneDictPos = index;
            }
            if (index >= 0) {
                dictManager.hideRemainingItems();
                if (copyrightVisible) {
                    copyrightVisible = false;
                    contentFrame.removeView(contentFrame.findViewById(cn.velvevik.bluedictpro.R.id.layout_copyright));
                    if (!MainApp.plainTitle && MainApp.showBorder) {
                        setListBackgroundColor(Color.BLACK);
                    }
                }
                autoPlaySound(times, false);
                return true;
            }
        } else {
            if (historyAdapter == null) {
                return false;
            }
            if (historyAdapter.openNext(times)) {
                return true;
            }
        }
        toaster.showResource(cn.velvevik.bluedictpro.R.string.msg_jmp_end, false);
        return false;
    }

    private void adjustVolume(int direction) {
        ((AudioManager) getSystemService("audio")).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }

    private void openFavoriteGroups(boolean favorites) {
        // Opens group management with request code 220; onActivityResult then reloads the page
        // that is showing.
        Intent intent = new Intent(this, FavoriteGroupActivity.class);
        intent.putExtra("IsFavorites", favorites);
        startActivityForResult(intent, 220);
    }

    private void showSavedWordsPage(boolean history) {
        setPageMode(history ? 3 : 2);
    }

    public boolean isHomeOnTop() {
        // true when the top task's top activity belongs to one of the home apps; any exception
        // gives false. onStop uses it to tell a switch to the launcher apart.
        boolean result = false;
        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService("activity"))
                    .getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() != 0) {
                List<String> list = listHomeApps();
                if (list != null && list.contains(runningTasks.get(0).topActivity.getPackageName())) {
                    result = true;
                }
            }
        } catch (Exception e) {}
        return result;
    }

    public void autoPlaySound(int times, boolean showError) {
        // force false means the sound plays only when times is above 0.
        playSound(false, times, showError);
    }

    public void showSelectText(String text, int backColor) {
        Intent intent = new Intent(this, SelectTextActivity.class);
        // The HTML goes through a static field, not the intent.
        SelectTextActivity.htmlContent = text;
        intent.putExtra("BackColor", backColor);
        startActivity(intent);
    }

    public void setInputText(String text, boolean search) {
        // search false sets the text without starting a search; ignoreTextChange always goes back
        // to true afterwards.
        this.ignoreTextChange = search;
        searchEdit.setText(text);
        this.ignoreTextChange = true;
    }

    public void setStatusBarPadding(boolean fullscreen, int statusBarHeight) {
        // Only on API 19 and 20, where initMainView makes the status bar translucent, the top
        // padding leaves room for it unless fullscreen.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && mainView != null) {
            mainView.setPadding(0, fullscreen ? 0 : statusBarHeight, 0, 0);
        }
    }

    public void playSound(boolean force, int soundTimes, boolean showError) {
        // Tries in order: word audio for the query with dots removed (a.m. becomes am), the same
        // with spaces trimmed, TTS, then the current entry's audio. soundPlaying stays true unless
        // all of them fail; any exception is swallowed.
        if (force || soundTimes > 0) {
            try {
                String word = this.dictManager.getCurrentQuery();
                if (word == null) {
                    return;
                }
                String key = word.replace(".", "");
                soundStartTime = System.currentTimeMillis();
                soundPlaying = true;
                this.soundTimes = soundTimes;
                DictResultController manager = this.dictManager;
                // The audio index is soundTimes - 1.
                int index = soundTimes - 1;
                if (!manager.playWordSound(key, false, index)) {
                    String trimmed = key.trim();
                    if (!trimmed.equals(key) && this.dictManager.playWordSound(trimmed, false, index)) {
                        return;
                    }
                    if (!this.dictManager.speak(key, false) && !this.dictManager.playCurrentAudio(index)) {
                        soundPlaying = false;
                        if (showError) {
                            toaster.show(getResources().getString(cn.velvevik.bluedictpro.R.string.msg_sound_not_found)
                                    + this.dictManager.getCurrentQuery(), false);
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    public void setFullscreen(boolean fullscreen, boolean showToast) {
        // The padding is updated first, then the call returns if nothing changed. Otherwise the
        // fullscreen and immersive flags change together and MainApp.fullScreen records the new
        // state.
        setStatusBarPadding(fullscreen, getStatusBarHeight());
        if (fullscreen == MainApp.fullScreen) {
            return;
        }
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setImmersiveMode(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setImmersiveMode(false);
        }
        MainApp.fullScreen = fullscreen;
        if (showToast) {
            toaster.showResource(fullscreen ? cn.velvevik.bluedictpro.R.string.msg_fullscreen_on
                    : cn.velvevik.bluedictpro.R.string.msg_fullscreen_off, false);
        }
    }

    public void setImmersiveMode(boolean immersive) {
        // Only on API 21 and later: the navigation bar is hidden with IMMERSIVE, or all flags are
        // cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView;
            int flags;
            if (immersive) {
                decorView = getWindow().getDecorView();
                flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                decorView = getWindow().getDecorView();
                flags = 0;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    public boolean searchInput(boolean speakItem, int speakDelay) {
        if (!dictsReady) {
            return false;
        }

        try {
            // Lookup order: :about, the exact name, pinyin initials (langTrans 1, 3 or 4), then
            // full pinyin (2, 3 or 5). A converted form is tried only when it differs from the
            // query.
            String query = searchEdit.getText().toString().trim();
            if (query.length() > 0) {
                if (query.equalsIgnoreCase(":about")) {
                    if (dictManager.showAboutDicts(searchOne)) setPageMode(1);
                    return true;
                }
                if (dictManager.selectGroupByName(query)) {
                    setPageMode(1);
                    autoPlaySound(speakDelay, false);
                    return true;
                }
                if (MainApp.langTrans == 1 || MainApp.langTrans == 3 || MainApp.langTrans == 4) {
                    String pinyin = PinyinInitialsUtil.convert(query, false, MainApp.langTrans == 4);
                    if (!pinyin.equals(query) && dictManager.selectGroupByName(pinyin)) {
                        setPageMode(1);
                        autoPlaySound(speakDelay, false);
                        return true;
                    }
                }
                if (MainApp.langTrans == 2 || MainApp.langTrans == 3 || MainApp.langTrans == 5) {
                    String pinyin = PinyinUtil.convert(query, false, MainApp.langTrans == 5);
                    if (!pinyin.equals(query) && dictManager.selectGroupByName(pinyin)) {
                        setPageMode(1);
                        autoPlaySound(speakDelay, false);
                        return true;
                    }
                }
                return false;
            }
            if (!speakItem) return false;
            // An empty box picks a random word. For example 500 words and a random value of 0.37
            // give index 185, and the toast shows 186.
            int total = dictManager.getSingleCount();
            if (total <= 0) return false;
            double k = Math.random();
            total = (int) (total * k);
            if (dictManager.speakItem(dictManager.getCurrentDictIndex(), total)) {
                String msg = getResources().getString(cn.velvevik.bluedictpro.R.string.msg_random_show);
                toaster.show(String.format(msg, total + 1), false);
                setPageMode(1);
                autoPlaySound(speakDelay, false);
                // Random order is set after the page opens; restoreMainView switches it back off.
                dictManager.setRandomOrder(true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void initMainView(int mode) {
        // A failed key check opens registration or mail instead of the main screen.
        appReady = MainApp.getInstance().checkKey(false);
        if (!appReady) {
            setTheme(cn.velvevik.bluedictpro.R.style.My_Theme_Light_NoTitleBar);
            openRegisterOrMail();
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
        // Modes: a search launch uses 2 (black splash), no splash uses 1 (main view at once), a
        // splash image uses 3, and otherwise 0 (default splash).
        if (launchedBySearch) {
            startMode = 2;
            splash = null;
        } else if (!showSplash) {
            splash = null;
            startMode = 1;
        } else {
            splash = DictManager.getSplashImage();
            if (splash != null) {
                startMode = 3;
            } else {
                startMode = 0;
            }
        }
        mainView = inflater.inflate(cn.velvevik.bluedictpro.R.layout.activity_main, null);
        slideInAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_out);
        Animation enterAnimation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.listview_enter);
        layoutAnimation = new LayoutAnimationController(enterAnimation);
        layoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
        layoutAnimation.setDelay(0.1F);
        Animation fadeIn = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_in);
        drawerLayoutAnimation = new LayoutAnimationController(fadeIn);
        drawerLayoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
        drawerLayoutAnimation.setDelay(0.1F);
        animation = AnimationUtils.loadAnimation(this, cn.velvevik.bluedictpro.R.anim.fade_out);
        // When the fade ends the side container is hidden only if the drawer is still open, then
        // the menu is refreshed.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (MainActivity.this.drawerLayout.isDrawerOpen(MainActivity.this.drawerView)) {
                    MainActivity.this.drawerSideContainer.setVisibility(View.GONE);
                }
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        // On API 19 and 20 the status bar is made translucent; setStatusBarPadding makes room for
        // it.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (startMode == 1) {
            setSplashView(inflater, startMode, null);
        } else {
            setSplashView(inflater, startMode, splash);
        }
    }

    public void setAutoNextFloatVisible(boolean visible) {
        // The view is inflated and added once and reused until it is removed.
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
        menuButtons[1].setImageResource(favoritesIcon(iconIndex));
    }

    public void setPageMode(int mode) {
        // previousViewMode changes only when the page really changes, so opening the same page
        // again keeps the earlier previous page. Unknown modes do nothing.
        if (mode != viewMode) {
            previousViewMode = viewMode;
        }
        switch (mode) {
            case 0:
                restoreMainView();
                break;
            case 1:
                showResultView();
                break;
            case 2:
                showFavorites(true, true, true);
                break;
            case 3:
                showHistory(true);
                break;
            default:
                break;
        }
    }

    public void setListBackgroundColor(int color) {
        contentLayout.setBackgroundColor(color);
        fastScrollView.setBackgroundColor(color);
    }

    public String getClipboardText() {
        // An empty clipboard makes getText return null, and the resulting exception turns into
        // null too.
        try {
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
        return MainApp.fullScreen;
    }

    public int getStatusBarHeight() {
        int dimensionPixelSize;
        // Reads the status bar height through the internal dimension resource; any failure gives
        // 0.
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
        // Code 3 carries speech results; code 220 returns from group management and reloads
        // favorites or history, whichever page is open.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            showSpeakList(intent.getStringArrayListExtra("android.speech.extra.RESULTS"));
        } else if (requestCode == 220 && resultCode == RESULT_OK) {
            needsRefresh = true;
            if (viewMode == 2) {
                showFavorites(true, false, true);
            }
            if (viewMode == 3) {
                showHistory(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Before the key check passes nothing is laid out. During the splash only the sizes are
        // stored.
        if (appReady) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            if (hoverView != null) {
                return;
            }
            boolean wasSplitView = this.compactMode;
            // Same rule as in initViews; for example layoutMode 1 at 1080x1920 gives false.
            this.compactMode = layoutMode != 0 && (layoutMode != 1 || screenWidth >= screenHeight);
            layoutItems(screenWidth, screenHeight);
            // Only a change of compact mode redraws the page: compact shows everything, otherwise
            // the result or word list page is laid out again.
            if (this.compactMode != wasSplitView) {
                invalidateOptionsMenu();
                if (this.compactMode) {
                    showMainView();
                } else if (viewMode == 1) {
                    showResultView();
                } else if (viewMode == 0) {
                    restoreMainView();
                }
            }
            setSearchFlags(hideToolBar, false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Preferences load before the views are built, and the language is applied before
        // super.onCreate.
        loadPreferences(false);
        toaster = new ToastHelper(this);
        MainApp.getInstance().applyLanguage(this, false);
        MainApp.getInstance().webMenuLabels = getResources().getStringArray(cn.velvevik.bluedictpro.R.array.web_list_menu);
        super.onCreate(bundle);
        appName = getResources().getString(cn.velvevik.bluedictpro.R.string.app_name);
        // The crash handler is installed once per Activity creation; init keeps it from chaining
        // to itself.
        CrashHandler.getInstance().init(getApplicationContext());
        if (checkPermissions(this, this)) {
            initMainView(0);
        }
    }
    private boolean pendingRefresh;
    private boolean paused;
    private int retryCount;
    private int resultMode;
    public int dictLevel;
    private boolean firstStart = true;
    private boolean toolbar1Changed = false;
    private boolean toolbar2Changed = false;
    private boolean clipboardSearch = false;
    /**
     * Cleared before a self-restart so the next onDestroy skips the teardown once, then reset to
     * true.
     */
    private boolean exitOnDestroy = true;
    private boolean groupChanged = true;
    public boolean dictFlag = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sensor and call-state listener are removed before any early return.
		unregisterSensor();
		if (callStateListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		if (!exitOnDestroy) {
			exitOnDestroy = true;
			return;
		}

		// When setup never finished or dictsReady is false, the process is killed here and none of the
		// steps below run.
		if (!dictsReady) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		// Without popup or clipboard monitoring the controller is released and the process killed,
		// unless confirmDelete is set. With either option BDPService starts with the clipboard
		// language flags, as a foreground service on API 26 and later.
		if (!popupWindow && !clipboardMonitoring) {
			if (!confirmDelete) {
				if (dictManager != null) {
					dictManager.release();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			Intent intent = new Intent(this, BDPService.class);
			intent.putExtra("ClipboardEnglish", MainApp.clipboardEnglish);
			intent.putExtra("ClipboardChinese", MainApp.clipboardChinese);
			intent.putExtra("ClipboardOther", MainApp.clipboardOther);
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else
				startService(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed on two device brands.
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		
		if (!dictsReady) {
			return super.onKeyDown(keyCode, event);
		}
		
		// Back and the other keys first close edit mode, then the drawer; with no controller, or
		// before the engine starts, they are consumed without any action.
		if (actionMode != null) {
			actionMode.finish();
			return true;
		}

		if (drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawers();
			return true;
		}
		
		if (dictManager == null) {
			return true;
		}
		
		if (!dictManager.isStarted()) {
			return true;
		}

		if (viewMode == 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (DictView.actionMode != null) {
					DictView.actionMode.finish();
					return true;
				}

				// Back first undoes a pending scroll, then returns to the previous lookup on the
				// navigation stack and searches it again.
				if (dictManager.restoreScrollIfNeeded(true)) {
					return true;
				}

                DictResultController.HistoryEntry history = dictManager.popNavigation();
                if (history != null) {
                    dictManager.setPendingEntry(history);
                    if (dictManager.searchAndShow(history.query, false, searchOne, false, 0, 0, 0)) {
                        autoPlaySound(autoSoundCount, false);
                    }
                    return true;
                }

				if (confirmDelete) {
					exitApp();
					return true;
				}

				// With an empty stack, Back returns to history or favorites if the result came
				// from there. In compact mode it exits; otherwise it goes back to the word list
				// with the text selected.
				if (previousViewMode == 3) {
					showHistory(false);
				} else if (previousViewMode == 2) {
					showFavorites(false, false, true);
				} else if (compactMode) {
					if (quitConfirm) {
						exitWithService();
					} else {
						exitApp();
					}
				} else {
					setPageMode(0);
					searchEdit.selectAll();
				}
				return true;
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				setPageMode(0);
				searchEdit.selectAll();
				return true;
			}
		} else if (viewMode == 2 || viewMode == 3) {
			// viewMode 2 lists favorites and 3 lists history; back in either returns to view 0.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setPageMode(0);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				setPageMode(0);
				searchEdit.selectAll();
				return true;
			}
		} else if (viewMode == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (quitConfirm) {
					exitWithService();
				} else {
					exitApp();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys page the result only on the result page, with the option on and no audio
			// or speech playing; otherwise they change the volume. Up stops at the top, and each
			// step is the view height less 30.
			if ((dictManager.isPlayingAudio() || dictManager.isSpeaking()) || viewMode != 1 || !turnPageByVolKey) {
                adjustVolume(1);
			} else {
				if (viewMode == 1 && turnPageByVolKey && fastScrollView.getScrollY() > 0) {
					int position = fastScrollView.getScrollY() - fastScrollView.getHeight() + 30;
					fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), position);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if ((dictManager.isPlayingAudio() || dictManager.isSpeaking()) || viewMode != 1 || !turnPageByVolKey) {
                adjustVolume(-1);
			} else {
				// Down pages only while the bottom of the content is below the visible area.
				if (viewMode == 1 && turnPageByVolKey && fastScrollView.getScrollY() + fastScrollView.getHeight() < contentLayout.getHeight()) {
					int position = fastScrollView.getScrollY() + fastScrollView.getHeight() - 30;
					fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), position);
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		
		// The key-up that belongs to a volume page turn is consumed as well.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && viewMode == 1 && turnPageByVolKey) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private class SearchCallBack implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String newText) {
			// Submitting does nothing further; the list already follows each change.
			return true;
		}

		/**
		 * Filtering happens only in this callback, with the trimmed query. The last argument is
		 * true for favorites and false for history.
		 */
		@Override
		public boolean onQueryTextChange(String query) {
			if (historyAdapter != null) {
				if (viewMode == 2) {
					// 更新收藏夹列表
					historyAdapter.reload(dictManager.getFavorites(),
							dictManager.getDictManager().getTypeface(), MainApp.listIndex, query.trim(), true);
				} else if (viewMode == 3) {
					// 更新历史列表
					historyAdapter.reload(dictManager.getHistory(),
							dictManager.getDictManager().getTypeface(), MainApp.listIndex, query.trim(), false);
				}
			}
			return true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// EXTRA_GOTO_ID switches the page first, then EXTRA_RESULT_ID decides the follow-up; any
		// exception is logged.
		super.onNewIntent(intent);
		try {
			int resultId = intent.getIntExtra("EXTRA_RESULT_ID", 0);
			switch (intent.getIntExtra("EXTRA_GOTO_ID", 0)) {
			case 1:
				setPageMode(0);
				break;
			case 2:
				setPageMode(2);
				break;
			case 3:
				setPageMode(3);
				break;
			}

			if (resultId == 100) {
				// 从设置页返回：先记下旧值，重新读取设置后比较哪些需要刷新
				int oldListIndex = MainApp.listIndex;
				boolean oldFastScroll = fastScroll;
				boolean oldNotification = notificationIcon;
				boolean oldNightMode = MainApp.showBorder;
				boolean oldKeepBackground = MainApp.plainTitle;
				boolean oldCompactMode = compactMode;
				boolean oldToolbarVisible = alwaysBox;
				int oldUiMode = MainApp.languageIndex;
				loadPreferences(true);
				// Both text templates get the new word-taking script, image resizing and line
				// height.
				MainApp.utf8Template.selectScript(MainApp.takeWordMode);
				MainApp.utf8Template.setResizeImage(MainApp.adjustImage);
				MainApp.utf8Template.setLineHeight(MainApp.lineHeight);
				MainApp.utf16Template.selectScript(MainApp.takeWordMode);
				MainApp.utf16Template.setResizeImage(MainApp.adjustImage);
				MainApp.utf16Template.setLineHeight(MainApp.lineHeight);

				// A language change restarts the activity with CLEAR_TOP. exitOnDestroy false
				// keeps onDestroy from killing the process.
				if (oldUiMode != MainApp.languageIndex) {
					Intent restart = new Intent();
					restart.setClass(this, MainActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					exitOnDestroy = false;
					if (MainApp.languageIndex == 0) {
						MainApp.getInstance().applyLanguage(this, true);
					}
					finish();
					startActivity(restart);
					return;
				}

				// 词典、声音或字体目录改变时需要重新启动
				String mdxDir = dictManager.getDictManager().getMdxDir();
				String soundDir = dictManager.getDictManager().getSoundDir();
				String fontDir = dictManager.getDictManager().getFontDir();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String mdxDirSetting = prefs.getString("Mdx_Dir", mdxDir);
				String soundDirSetting = prefs.getString("Sound_Dir", soundDir);
				String fontDirSetting = prefs.getString("Font_Dir", fontDir);
				// An empty stored folder counts as unchanged.
				String newMdxDir = mdxDirSetting.equals("") ? mdxDir : mdxDirSetting;
				String newSoundDir = soundDirSetting.equals("") ? soundDir : soundDirSetting;
				String newFontDir = fontDirSetting.equals("") ? fontDir : fontDirSetting;
				// A new dictionary, sound or font folder releases the controller, saves its
				// settings and restarts like a language change.
				if (!mdxDir.equals(newMdxDir) || !soundDir.equals(newSoundDir) || !fontDir.equals(newFontDir)) {
					dictManager.release();
					dictManager.getDictManager().saveSettings(this);
					Intent restart = new Intent();
					restart.setClass(this, MainActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					exitOnDestroy = false;
					finish();
					startActivity(restart);
					return;
				}

				// The notification icon follows the setting at once.
				if (oldNotification != notificationIcon) {
					if (notificationIcon) {
						MainApp.createNotification(R.drawable.notificaiton_icon, this, true);
					} else {
						MainApp.cancelNotification(this);
					}
				}

				// On the full-page result view the toolbar appears or hides at once when alwaysBox
				// changes.
				if (oldToolbarVisible != alwaysBox && viewMode == 1 && !compactMode) {
					toolbar.setVisibility(alwaysBox ? View.VISIBLE : View.GONE);
				}

				setSearchFlags(hideToolBar, false);
				setFullscreen(fullScreen, false);

				if (oldFastScroll != fastScroll) {
					fastScrollView.setFastScroll(fastScroll);
				}

				// A theme change reapplies the theme and redraws all lists.
				if (oldListIndex != MainApp.listIndex) {
					groupChanged = true;
					applyTheme2(MainApp.listIndex);
					dictManager.refreshSingleAdapter(MainApp.listIndex);
					dictManager.refreshMultiAdapter(MainApp.listIndex);
					refreshLists();
				}

				buttonList[2].setImageResource(searchOne ? R.drawable.button_book
						: R.drawable.button_books);
				menuButtons[2].setImageResource(searchOne ? R.drawable.button_book
						: R.drawable.button_books);

				// A change of title or border style redraws the word list and sets the content
				// background: black for coloured titles with borders, otherwise backColor.
				if (oldKeepBackground != MainApp.plainTitle || oldNightMode != MainApp.showBorder) {
					resetLayout();
					setListBackgroundColor(!MainApp.plainTitle && MainApp.showBorder ? Color.BLACK : MainApp.backColor);
				}

				// 0：从不使用紧凑布局；1：仅在横屏时使用；其他：总是使用
				compactMode = layoutMode != 0 && (layoutMode != 1 || screenWidth >= screenHeight);
				// Placement and compact mode are checked again with the new layoutMode, with the
				// same branches as onConfigurationChanged.
				layoutItems(screenWidth, screenHeight);
				if (compactMode != oldCompactMode) {
					if (compactMode) {
						showMainView();
					} else if (viewMode == 1) {
						showResultView();
					} else {
						resetLayout();
					}
				}

				applyClipboardSearch(clipboardSearch, false);
				// The controller gets the reloaded font size, TTS settings and search mode.
				dictManager.setFontSize(fontSize);
				dictManager.setTtsEnabled(ttsEnabled);
				dictManager.setTtsLanguage(ttsLang);
				dictManager.setFuzzy(searchOne);
				// On the word list, the text is set again with searching on so the list reflects
				// the new settings.
				if (viewMode == 0) {
					setInputText(searchEdit.getText().toString(), true);
				}
			} else if (resultId == 101) {
				// On group reload the cached list is dropped. dictsReady follows whether loadGroup
				// succeeded, which also picks the empty view.
				mainListView.setLayoutAnimation(layoutAnimation);
				// After a reload, dictsReady follows the outcome, which also decides whether the
				// empty panel shows. Any text is set again to search once more.
				dictItems = null;
				if (dictManager.getDictManager().reloadAll() > 0 && dictManager.showSingleDictList(MainApp.listIndex)) {
					dictsReady = true;
					retryCount = 0;
					showNoDictPanel(false, false);
				} else {
					dictsReady = false;
					showNoDictPanel(true, false);
				}
				String text = searchEdit.getText().toString().trim();
				if (text.length() > 0) {
					searchEdit.setText(text);
				}
			} else if (resultId == 102) {
				// Code 102 jumps straight to a headword.
				String headword = intent.getStringExtra("HEADWORD");
				if (headword != null && !headword.equals("")) {
					dictManager.jumpToWord(headword, null, null);
				}
			} else {
				// Code 110 jumps directly on the result page; elsewhere, as every other intent, it
				// goes through handleIncomingIntent, and only other intents also replace
				// getIntent.
				if (resultId == 110) {
					String headword = intent.getStringExtra("HEADWORD");
					if (headword == null || headword.equals("")) {
						return;
					}
					if (viewMode == 1) {
						dictManager.jumpToWord(headword, null, null);
						return;
					}
				} else {
					setIntent(intent);
				}
				handleIncomingIntent(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The gesture callbacks consume nothing.
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until dictsReady is set, an empty menu is shown.
		if (!dictsReady) {
			return true;
		}

		// With the drawer open the menu stays empty.
		if (drawerLayout.isDrawerOpen(drawerView)) {
			return super.onCreateOptionsMenu(menu);
		}

		if (viewMode == 0 || viewMode == 1) {
			getMenuInflater().inflate(R.menu.main, menu);
			
			// The change-password item shows only in registration mode 5.
			if (MainApp.getInstance().getMode() != 5) {
				menu.findItem(R.id.menu_change_password).setVisible(false);
			}

			// Without speech recognition the speak item moves to the overflow.
			if (!hasSpeechRecognizer) {
				MenuItem menuItem = menu.findItem(R.id.menu_speak);
				MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
			}
			
			// In compact mode the size items are disabled at their limits, weight below 10 or
			// above 60, the same bounds that onOptionsItemSelected checks.
			if (compactMode) {
				if (leftLayoutWeight < 10) {
					menu.findItem(R.id.menu_add_size).setEnabled(false);
				}
				
				if (leftLayoutWeight > 60) {
					menu.findItem(R.id.menu_sub_size).setEnabled(false);
				}
			} else {
				menu.findItem(R.id.menu_add_size).setVisible(false);
				menu.findItem(R.id.menu_sub_size).setVisible(false);
			}

			// Items whose button already sits in the left toolbar are hidden from the menu.
			if (buttonVisible[0]) {
				menu.findItem(R.id.menu_list).setVisible(false);
			}
			
			if (buttonVisible[1]) {
				menu.findItem(R.id.menu_load).setVisible(false);
			}
			
			if (buttonVisible[2]) {
				menu.findItem(R.id.menu_search_mode).setVisible(false);
			}
			
			if (buttonVisible[4]) {
				menu.findItem(R.id.menu_fuzzy).setVisible(false);
			}

			if (buttonVisible[5]) {
				menu.findItem(R.id.menu_full_search).setVisible(false);
			}
		} else if (viewMode == 2 || viewMode == 3) {
			getMenuInflater().inflate(R.menu.history, menu);

			if (viewMode == 2) {
				menu.findItem(R.id.menu_add_counts).setChecked(addCounts);
			} else {
				menu.findItem(R.id.menu_add_counts).setVisible(false);
				menu.findItem(R.id.menu_group).setTitle(R.string.menu_histroy_group);
			}

			// historyAdapter exists on these pages because showFavorites or showHistory created
			// it.
			switch (historyAdapter.getMode()) {
			case 0:
				MenuItem menuItem = menu.findItem(R.id.menu_sort_count);
				menuItem.setChecked(true);
				break;
			case 1:
				menuItem = menu.findItem(R.id.menu_sort_time);
				menuItem.setChecked(true);
				break;
			case 2:
				menuItem = menu.findItem(R.id.menu_sort_name);
				menuItem.setChecked(true);
				break;
			}

			// The search field filters the list through SearchCallBack.
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
			if (searchView != null) {
				searchView.setOnQueryTextListener(new SearchCallBack());
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
    private boolean floatBtStop;
    private boolean isSwitching = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_load:
                showLoadConfigDialog();
                break;
            case R.id.menu_search_mode:
                // Same toggle as oneWordToggleListener, but only the menuButtons[2] icon is
                // updated here.
                searchOne = !searchOne;
                toaster.showResource(searchOne ? R.string.msg_search_one_mode : R.string.msg_search_all_mode, true);
                dictManager.setFuzzy(searchOne);
                // 如果当前有搜索词，立即更新搜索结果
                String searchWord = searchEdit.getText().toString();
                if (searchWord.length() > 0) {
                    dictManager.clearGroupList();
                    setInputText(searchWord, false);
                }
                // 如果在查看词典详情页面，也需要重新加载
                if (viewMode == 1) {
                    dictManager.searchAndShow(dictManager.getCurrentQuery(), false, searchOne, false, 0, 0, 0);
                }
                // 更新按钮图标
                menuButtons[2].setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books);
                break;
            case R.id.menu_group:
                openFavoriteGroups(viewMode == 2);
                break;
            case R.id.menu_list:
                showDictListDialog();
                break;
            case R.id.menu_add_counts:
                // Toggles ordered display for the shared adapter and the checkmark.
                addCounts = !addCounts;
                if (historyAdapter != null) {
                    historyAdapter.setOrdered(addCounts);
                }
                item.setChecked(addCounts);
                break;
            case R.id.menu_sort_time:
                if (historyAdapter != null) {
                    historyAdapter.setSortMode(1); // 按时间排序
                    // 保存排序模式
                    if (viewMode == 2) {
                        favoritesSortMode = 1;
                    }
                    item.setChecked(true);
                    refreshMenuState();
                }
                break;
            case R.id.menu_sort_count:
                if (historyAdapter != null) {
                    historyAdapter.setSortMode(0); // 按次数排序
                    // 保存排序模式
                    if (viewMode == 2) {
                        favoritesSortMode = 0;
                    }
                    item.setChecked(true);
                    refreshMenuState();
                }
                break;
            case R.id.menu_sort_name:
                if (historyAdapter != null) {
                    historyAdapter.setSortMode(2); // 按名称排序
                    // 保存排序模式
                    if (viewMode == 2) {
                        favoritesSortMode = 2;
                    }
                    item.setChecked(true);
                    refreshMenuState();
                }
                break;
            case R.id.menu_full_search:
                if (dictManager.getDictManager().getEntryCount() > 0)
                    fullSearch();
                break;
            case R.id.menu_fuzzy:
                if (dictManager.getDictManager().getEntryCount() > 0)
                    fuzzySearch();
                break;
            case R.id.menu_export:
                exportWords(viewMode == 2);
                break;
            case R.id.menu_import:
                importWords(viewMode == 2);
                break;
            case R.id.menu_editor:
                // Starts the edit mode. The toolbar becomes INVISIBLE on M and later, GONE before;
                // the selection listener puts the count in the title.
                actionMode = startSupportActionMode(actionModeCallback);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    toolbar.setVisibility(View.INVISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
                if (historyAdapter != null) {
                    historyAdapter.setSelectMode(true, new SelectionListener() {
                        @Override
                        public void onSelect(int count) {
                            if (actionMode != null) {
                                actionMode.setTitle(String.format(getResources().getString(R.string.action_mode_selected), count));
                            }
                        }
                    });
                }
                break;
            case R.id.menu_return:
                setPageMode(0);
                break;
            case R.id.menu_change_password:
                startActivity(new Intent(this, ChangePassActivity.class));
                active = false;
                break;
            case R.id.menu_add_size:
                // add_size takes 4 from leftLayoutWeight while it is at least 10, for example 20
                // to 16; sub_size adds 4 while it is at most 60. The menu is refreshed to update
                // the limits.
                if (leftLayoutWeight >= 10) {
                    leftLayoutWeight -= 4;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, leftLayoutWeight);
                    leftLinearLayout.setLayoutParams(lp);
                }
                invalidateOptionsMenu();
                break;
            case R.id.menu_sub_size:
                if (leftLayoutWeight <= 60) {
                    leftLayoutWeight += 4;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, leftLayoutWeight);
                    leftLinearLayout.setLayoutParams(lp);
                }
                invalidateOptionsMenu();
                break;
            case R.id.menu_help:
                showHelp();
                break;
            case R.id.menu_clear:
                if (historyAdapter != null) {
                    historyAdapter.confirmClear();
                }
                break;
            case R.id.menu_speak:
                // Starts free-form speech recognition with request 3; with no recognizer a toast
                // explains.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.dialog_speak_title));
                try {
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    this.toaster.showResource(R.string.msg_recognize_speech, true);
                }
                break;
            case R.id.menu_exit:
                // quitConfirm selects the exit that also handles the service.
                if (quitConfirm) {
                    exitWithService();
                } else {
                    exitApp();
                }
                break;
            case 100:
                DeviceInfo.getSerialNumber(1);
                DeviceInfo.getMacAddress();
                break;
                
        }

        // The superclass call runs after every handled item as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    public void updateToolbarVisibility()
    {
        // On the result page the toolbar hides unless alwaysBox keeps it.
        if ( viewMode == 1 && !alwaysBox )
            toolbar.setVisibility(View.GONE);
        else
            toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Code 300 comes from checkPermissions and maps to 0, which onPermissionResult acts on;
        // 301 maps to 1, which it ignores.
        switch (requestCode) {
            case 300:
                onPermissionResult(0);
                break;
            case 301:
                onPermissionResult(1);
                break;
        }
    }
    
    @Override
    protected void onRestart()
    {
        // isSwitching was set by onStop when the launcher was on top. Coming back cancels the
        // notification and stops the service started then.
        if ( isSwitching ) {
            isSwitching = false;
            if ( notificationIcon )
                MainApp.cancelNotification(this);
            
            // 停止 BDPService
            if ( popupWindow || clipboardMonitoring )
                this.stopService(new Intent(this, BDPService.class));
        }
            
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        // The controller is bound to this activity's views again when another screen took it over.
        if ( null != dictManager && !dictManager.isMainMode() )
        {
            dictManager.setContext(this);
            dictManager.setViews(fastScrollView, contentLayout);
            dictManager.setFuzzy(searchOne);
            dictManager.setResultListView(mainListView);
            dictManager.setGroupListView(historyListView);
            dictManager.attachMain(this);
        }
        
        if ( dictsReady && viewMode == 0 )
            animateSearchBox(true);
        
        super.onResume();
    }
    
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
    
    @Override
    protected void onStop()
    {
        // 保存设置
        saveSettings();
        
        // Only when the launcher is on top does the service start (with popup or clipboard
        // monitoring) or the notification appear (with neither).
        if ( isHomeOnTop() )
        {
                isSwitching = true;
                
                // 启动 BDPService
                if ( popupWindow || clipboardMonitoring )
                {
                    Intent intent = new Intent(this, BDPService.class);
                    intent.putExtra("ClipboardEnglish", MainApp.clipboardEnglish);
                    intent.putExtra("ClipboardChinese", MainApp.clipboardChinese);
                    intent.putExtra("ClipboardOther", MainApp.clipboardOther);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        this.startForegroundService(intent);
                    else
                        this.startService(intent);
                }
                
                // 未启动服务时显示通知
                if ( notificationIcon && !popupWindow && !clipboardMonitoring )
                    MainApp.createNotification(R.drawable.notificaiton_icon, this, true);
        }
        
        super.onStop();
        
    }
    
    public boolean isSoundPlaying() { return soundPlaying; }
    
    public long getStartTime()
    {
        return soundStartTime;
    }
    
    public int getSoundTimes()
    {
        return soundTimes;
    }
    
    public void showAutoNextDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlg_auto_next, null);
        final TextView caption = (TextView) view.findViewById(R.id.textView01);
        final TextView subtitle = (TextView) view.findViewById(R.id.textView02);
        final SeekBar delayBar = (SeekBar) view.findViewById(R.id.seekBar1);
        // The delay bar's progress is the delay times 3.3 plus 1; 5 s gives 17, and 17 reads back
        // as 5.15, shown as 5.
        delayBar.setProgress((int) ((float) ((double) autoNextDelayTime * 3.3) + 1.0f));
        caption.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg), autoNextDelayTime));
        
        delayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                float delay = arg1 / 3.3f;
                delay = delay > 30f ? 30f : delay;
                caption.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg), (int)delay));
            }
        });
        
        final SeekBar countBar = (SeekBar) view.findViewById(R.id.seekBar2);
        subtitle.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg1), autoNextSoundCount));
        // The count bar uses 10 per sound; 2 sounds gives 20.
        countBar.setProgress(10 * autoNextSoundCount);
        countBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                subtitle.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg1), arg1 / 10));
            }
        });
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.auto_next_dlg_title);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {   
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = 1;
                
                // The delay is capped at 30 s and handed over in ms. The handler starts at arg1 1,
                // waiting for audio.
                float delay = delayBar.getProgress() / 3.3f;
                delay = delay > 30f ? 30f : delay;
                autoNextDelayTime = (int) delay;
                autoNextSoundCount = countBar.getProgress() / 10;
                autoNextHandler = new AutoNextHandler();
                autoNextHandler.intervalMs = autoNextDelayTime * 1000;
                autoNextHandler.currentIndex = autoNextSoundCount;
                setAutoNextFloatVisible(true);
                menuButtons[9].setImageResource(R.drawable.button_auto_next_stop);
                autoNextHandler.sendMessage(msg);
            }
        });
        dialog.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            { }
        });
        dialog.show();
    }
    
    public void allowResume()
    {
        needsRefresh = true; // 允许刷新
    }
    
    public void hideToolbar()
    {
        // INVISIBLE on M and later keeps the toolbar's space; GONE before that frees it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showResultView()
    {       
        if ( copyrightVisible )
        {
            copyrightVisible = false;
            View copyrightView = contentFrame.findViewById(R.id.layout_copyright);
            // 移除版权视图
            contentFrame.removeView(copyrightView);
            
            if (!MainApp.plainTitle && MainApp.showBorder)
                setListBackgroundColor(Color.BLACK);
        }
        
        animateSearchBox(false);
        dictManager.hideRemainingItems();

        // Outside compact mode the result fills the screen: the toolbar hides unless alwaysBox,
        // and the bottom toolbar and list frame hide.
        if ( !compactMode)
        {
            if (!alwaysBox)
                toolbar.setVisibility(View.GONE);

            bottomBar3.setVisibility(View.GONE);
            bottomBar6.setVisibility(View.GONE);
        }
        // 恢复标题
        appTitle = getResources().getString(R.string.app_name);
        copyrightView.setVisibility(compactMode ? View.VISIBLE : View.GONE);
        
        // Leaving favorites or history fades the list out and swaps the drawer back.
        if ( viewMode == 3 || viewMode == 2)
        {
            historyFrame.startAnimation(slideOutAnimation);
            historyFrame.setVisibility(View.GONE);
            browseLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }

        // viewMode is set after the check above, which needed the old value.
        viewMode = 1;
        contentFrame.setVisibility(View.VISIBLE);
        if ( !hideToolBar )
            bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
        // Each result opens scrolled to the top.
        fastScrollView.scrollTo(0, 0);
    }
    
    public void showAboutDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlg_about, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_bluedict);
        builder.setIcon(R.drawable.icon);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_about_button_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface arg0, int arg1) { }
        });
        
        builder.setNegativeButton(R.string.dialog_about_button_update, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The update check reuses the UpdateChecker with a new progress dialog; without a
                // network it shows a toast and returns before the dialog opens.
                ProgressDialog pg = new ProgressDialog(MainActivity.this);
                if ( null == updateChecker ) {
                    updateChecker = new UpdateChecker(MainActivity.this, 801, pg, true);
                } else {
                    updateChecker.setProgress(pg, true);
                }
                if ( !UpdateChecker.isNetworkAvailable(getApplicationContext()) ) {
                    toaster.showResource(R.string.msg_update_error2, true);
                    return;
                }
                
                pg.show();
                pg.setMessage(getResources().getString(R.string.msg_update_check));
                updateChecker.checkUpdate();
            }
        });
        
        builder.show();
    }
	
	private boolean settingsFlag;
	
	// Builds and shows the custom toolbar configuration dialog and stores the chosen
	// button layout and floating button settings.
	public void showToolbarDialog() {
        // The dialog is not built once the activity is finishing.
        if (this.isFinishing()) {
            return;
        }
        final View toolsLayout = LayoutInflater.from(this)
                                               .inflate(R.layout.custom_toolbar, null);
        AlertDialog.Builder b=new AlertDialog.Builder(this);

        b.setTitle(R.string.custom_toolbar_title);
        b.setIcon(R.drawable.icon);
        b.setView(toolsLayout);
        // The background is 0xffcccccc for theme 0 or before Honeycomb, 0xffdddddd otherwise.
        toolsLayout.setBackgroundColor((MainApp.listIndex == 0 ||
                                           Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                ? 0xffcccccc : 0xffdddddd);

        final CheckBox[] checkBox1 = new CheckBox[10];
        final CheckBox[] checkBox2 = new CheckBox[13];final CheckBox[] checkBoxF = new CheckBox[4];	final CheckBox[] checkBoxFBT = new CheckBox[5];
        final LinearLayout[] layout1 = new LinearLayout[10];
        final LinearLayout[] layout2 = new LinearLayout[13];
        final LinearLayout mainLayout = (LinearLayout) toolsLayout.findViewById(
                R.id.mainLayout);
        final ImageButton[] button1 = new ImageButton[10];
        final ImageButton[] button2 = new ImageButton[13];

        button1[0] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button1);
        button1[1] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button2);
        button1[2] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button3);
        button1[3] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button4);
        button1[4] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button5);
        button1[5] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button6);
        button1[6] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button7);
        button1[7] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button8);
        button1[8] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button9);
        button1[9] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button10);
        button2[0] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button1);
        button2[1] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button2);
        button2[2] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button3);
        button2[3] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button4);
        button2[4] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button5);
        button2[5] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button6);
        button2[6] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button7);
        button2[7] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button8);
        button2[8] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button9);
        button2[9] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button10);
        button2[10] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button11);
        button2[11] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button12);
        button2[12] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button13);
        layout1[0] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout1);
        layout1[1] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout2);
        layout1[2] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout3);
        layout1[3] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout4);
        layout1[4] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout5);
        layout1[5] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout6);
        layout1[6] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout7);
        layout1[7] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout8);
        layout1[8] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout9);
        layout1[9] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout10);
        layout2[0] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout1);
        layout2[1] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout2);
        layout2[2] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout3);
        layout2[3] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout4);
        layout2[4] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout5);
        layout2[5] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout6);
        layout2[6] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout7);
        layout2[7] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout8);
        layout2[8] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout9);
        layout2[9] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout10);
        layout2[10] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout11);
        layout2[11] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout12);
        layout2[12] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout13);
        checkBox1[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_list);
        checkBox1[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_load);
        checkBox1[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_search_mode);
        checkBox1[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_style);
        checkBox1[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_fuzzy);
        checkBox1[5] = (CheckBox) toolsLayout.findViewById(R.id.chk_full_search);
        checkBox1[6] = (CheckBox) toolsLayout.findViewById(R.id.chk_myfavorites);
        checkBox1[7] = (CheckBox) toolsLayout.findViewById(R.id.chk_history);
        checkBox1[8] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_setup);
        checkBox1[9] = (CheckBox) toolsLayout.findViewById(R.id.chk_setup);
        checkBox2[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_back);
        checkBox2[1] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_addfavorites);
        checkBox2[2] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_search_mode1);
        checkBox2[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_jmp);
        checkBox2[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_prev);
        checkBox2[5] = (CheckBox) toolsLayout.findViewById(R.id.chk_next);
        checkBox2[6] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_myfavorites1);
        checkBox2[7] = (CheckBox) toolsLayout.findViewById(R.id.chk_history1);
        checkBox2[8] = (CheckBox) toolsLayout.findViewById(R.id.chk_sound);
        checkBox2[9] = (CheckBox) toolsLayout.findViewById(R.id.chk_auto_next);
        checkBox2[10] = (CheckBox) toolsLayout.findViewById(R.id.chk_exit);
        checkBox2[11] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_up);
        checkBox2[12] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_down);
	    checkBoxF[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_load);
	    checkBoxF[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_info);
	    checkBoxF[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_myfavorites);
	    checkBoxF[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_to_main);
	    checkBoxFBT[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_load);
	    checkBoxFBT[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_prev);
	    checkBoxFBT[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_next);
	    checkBoxFBT[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_up);
	    checkBoxFBT[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_down);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The Float_* flags are read from and written to preferences directly and kept in no
	    // field.
	    boolean timeUnfold_Load = prefs.getBoolean("Float_Load", true);
	    boolean timeUnfold_Info = prefs.getBoolean("Float_Info", false);
	    boolean timeUnfold_Favorites = prefs.getBoolean("Float_Add", true);
	    boolean timeUnfold_ToMain = prefs.getBoolean("Float_ToMain", false);
	    checkBoxF[0].setChecked(timeUnfold_Load);
	    checkBoxF[1].setChecked(timeUnfold_Info);
	    checkBoxF[2].setChecked(timeUnfold_Favorites);
	    checkBoxF[3].setChecked(timeUnfold_ToMain);
	    checkBoxFBT[0].setChecked(floatBtLoad);
	    checkBoxFBT[1].setChecked(floatBtPrev);
	    checkBoxFBT[2].setChecked(floatBtNext);
	    checkBoxFBT[3].setChecked(floatBtUp);
	    checkBoxFBT[4].setChecked(floatBtDown);
        // Lays out the dialog rows in the saved order: toolbar 1 rows start at child 1 and toolbar
        // 2 rows at child 12. For example toolbar2Order[3] = 0 puts row 3 at child 12.
        for (int i = 0; i < 10; i++) {
            applyLayout(1, i, 10, toolbar1Order, mainLayout,
                layout1);
        }

        for (int i = 0; i < 13; i++) {
            applyLayout(12, i, 13, toolbar2Order, mainLayout, layout2);
        }

        // Each row's arrow button moves that row up by one through setupView.
        View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.toolbar1Button1:
                        setupView(1, mainLayout, layout1[0]);

                        break;

                    case R.id.toolbar2Button1:
                        setupView(12, mainLayout, layout2[0]);

                        break;

                    case R.id.toolbar1Button2:
                        setupView(1, mainLayout, layout1[1]);

                        break;

                    case R.id.toolbar2Button2:
                        setupView(12, mainLayout, layout2[1]);

                        break;

                    case R.id.toolbar1Button3:
                        setupView(1, mainLayout, layout1[2]);

                        break;

                    case R.id.toolbar2Button3:
                        setupView(12, mainLayout, layout2[2]);

                        break;

                    case R.id.toolbar1Button4:
                        setupView(1, mainLayout, layout1[3]);

                        break;

                    case R.id.toolbar2Button4:
                        setupView(12, mainLayout, layout2[3]);

                        break;

                    case R.id.toolbar1Button5:
                        setupView(1, mainLayout, layout1[4]);

                        break;

                    case R.id.toolbar2Button5:
                        setupView(12, mainLayout, layout2[4]);

                        break;

                    case R.id.toolbar1Button6:
                        setupView(1, mainLayout, layout1[5]);

                        break;

                    case R.id.toolbar2Button6:
                        setupView(12, mainLayout, layout2[5]);

                        break;

                    case R.id.toolbar1Button7:
                        setupView(1, mainLayout, layout1[6]);

                        break;

                    case R.id.toolbar2Button7:
                        setupView(12, mainLayout, layout2[6]);

                        break;

                    case R.id.toolbar1Button8:
                        setupView(1, mainLayout, layout1[7]);

                        break;

                    case R.id.toolbar2Button8:
                        setupView(12, mainLayout, layout2[7]);

                        break;

                    case R.id.toolbar1Button9:
                        setupView(1, mainLayout, layout1[8]);

                        break;

                    case R.id.toolbar2Button9:
                        setupView(12, mainLayout, layout2[8]);

                        break;

                    case R.id.toolbar1Button10:
                        setupView(1, mainLayout, layout1[9]);

                        break;

                    case R.id.toolbar2Button10:
                        setupView(12, mainLayout, layout2[9]);

                        break;

                    case R.id.toolbar2Button11:
                        setupView(12, mainLayout, layout2[10]);

                        break;

                    case R.id.toolbar2Button12:
                        setupView(12, mainLayout, layout2[11]);

                        break;

                    case R.id.toolbar2Button13:
                        setupView(12, mainLayout, layout2[12]);

                        break;
                    }
                }
            };

        for (int i = 0; i < 10; i++) {
            button1[i].setOnClickListener(listener);
        }

        for (int i = 0; i < 13; i++) {
            button2[i].setOnClickListener(listener);
        }

        for (int i = 0; i < 10; i++) {
            checkBox1[i].setChecked(buttonVisible[i]);
        }

        for (int i = 0; i < 13; i++) {
            checkBox2[i].setChecked(buttonEnabled[i]);
        }
        
        b.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both flags start over here, and the loops below set them again from the new
				// choices.
				hasLeftPanel = false;
				fuzzyEnabled = false;
		        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
		                .edit();
		        edit.putBoolean("Float_Load", checkBoxF[0].isChecked());
		        edit.putBoolean("Float_Info", checkBoxF[1].isChecked());
		        edit.putBoolean("Float_Add", checkBoxF[2].isChecked());
		        edit.putBoolean("Float_ToMain", checkBoxF[3].isChecked());
				edit.commit();
		        floatBtLoad = checkBoxFBT[0].isChecked();
		        floatBtPrev = checkBoxFBT[1].isChecked();
		        floatBtNext = checkBoxFBT[2].isChecked();
		        floatBtUp = checkBoxFBT[3].isChecked();
		        floatBtDown = checkBoxFBT[4].isChecked();
			    // initPageUpDownViews updates the float buttons from the new flags.
			    initPageUpDownViews();
				for (int i = 0; i < 10; i++) {
					buttonVisible[i] = checkBox1[i].isChecked();
					// A row's position in the dialog becomes its order.
					toolbar1Order[i] = indexOfChild(1, mainLayout, layout1[i]);
					hasLeftPanel = hasLeftPanel || buttonVisible[i];
				}
				for (int i = 0; i < 13; i++) {
					buttonEnabled[i] = checkBox2[i].isChecked();
					toolbar2Order[i] = indexOfChild(12, mainLayout, layout2[i]);
					fuzzyEnabled = fuzzyEnabled || buttonEnabled[i];
				}
				updateButtonVisibility();
				bottomPanel.setVisibility(hasLeftPanel?View.VISIBLE:View.GONE);
				// bottomBar3 is changed only when screenWidth is below screenHeight, compact mode
				// is off and viewMode is 0. Otherwise its current visibility is kept.
				if (screenWidth<screenHeight&&!compactMode&&viewMode==0) {
					bottomBar3.setVisibility(hasLeftPanel?View.VISIBLE:View.GONE);
				}				
				// bottomBar4 changes only where it is visible: the toolbar is shown and the page
				// is compact or the result page.
				if (!hideToolBar&&(compactMode||viewMode==1)) {
					bottomBar4.setVisibility(fuzzyEnabled?View.VISIBLE:View.GONE);
				}
				
				invalidateOptionsMenu();// 刷新菜单
				// On first run, OK, Cancel and Back each open the drawer once and clear the flag.
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.openDrawer(drawerView);
				}
			}
		});
        b.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.openDrawer(drawerView);
				}
			}
		});
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.openDrawer(drawerView);
				}
			}
		});
        b.show();
    }
    protected void unregisterSensor(){
        // Does nothing if the sensor listener was never created.
        if(sensor!=null){
            SensorManager viManager = (SensorManager) getSystemService("sensor");
            viManager.unregisterListener(sensor);
        }
    }

    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Singleton crash handler. It writes the stack to bd_error.txt in the external root, shows
         * a toast from a thread with its own Looper, waits 3 s so the toast can appear, then hands
         * over to the earlier handler. With no earlier handler it does nothing.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;
        private Context context;
        private static CrashHandler instance;

        private CrashHandler() {
        }

        public static CrashHandler getInstance() {
            if (instance == null)
                instance = new CrashHandler();
            return instance;
        }

        public void init(Context context) {
            this.context = context;
            // A second MainActivity in the same process must not chain the handler to itself.
            if (Thread.getDefaultUncaughtExceptionHandler() != this)
                this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (defaultHandler != null) {
                String str;
                StackTraceElement[] arr = ex.getStackTrace();
                String details = "Error\n";
                details += "File：" + arr[0].getFileName() + "\n";
                details += "Line：" + arr[0].getLineNumber();
                details += "\n\nError messages have been dumped into sdcard/bd_error.txt";
                String path = DictManager.getExternalRoot() + "/bd_error.txt";
                try {
                    FileWriter writer = new FileWriter(path);
                    str = "";
                    for (int i = 0; i < arr.length; i++) {
                        str += "Class:" + arr[i].getClassName() + " -> File:" + arr[i].getFileName() + " -> Line:" + arr[i].getLineNumber() + "\n";
                    }
                    writer.write(str);
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String info = details;
                // A Toast needs a Looper, so the thread prepares one and loops.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 对话框列表的adapter
     *
     */
    public static class ItemListAdapter extends BaseAdapter {
        /**
         * Modes 1 and TYPE_COLOR_ALT give single-choice rows with selectedIndex checked; mode 2
         * gives multiple choice from item.selected; other modes give plain text. TYPE_COLOR and
         * TYPE_COLOR_ALT skip the coloured border.
         */
        private LayoutInflater mInflater;
        private List<IconEntry> mItems;
        private int mode;
        private int selectedIndex;
        public static int TYPE_COLOR = 3;
        public static int TYPE_COLOR_ALT = 4;
        ViewHolder holder = null;

        public ItemListAdapter(Context context, List<IconEntry> items, int mode, int selectedIndex) {
            this.mInflater = LayoutInflater.from(context);
            this.mItems = items;
            this.mode = mode;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                if(mode==1||mode==TYPE_COLOR_ALT) {
                    convertView = mInflater.inflate(R.layout.item_dialog_single_list, null);
                    holder.checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                }else if(mode==2) {
                    convertView = mInflater.inflate(R.layout.item_dialog_multiple_list, null);
                    holder.checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                } else
                {
                    convertView = mInflater.inflate(R.layout.item_dialog_single_list1, null);
                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                }
                holder.colorView = (ImageView)convertView.findViewById(R.id.item_color_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            IconEntry item = mItems.get(position);
            if(mode==1||mode==TYPE_COLOR_ALT) {
                holder.checkedText.setText(item.name);
                holder.checkedText.setChecked(position==selectedIndex);
            }else if(mode==2) {
                holder.checkedText.setText(item.name);
                holder.checkedText.setChecked(item.selected);
            }
            else{
                holder.text.setText(item.name);
            }
            if(mode!=TYPE_COLOR&&mode!=TYPE_COLOR_ALT){
                GradientDrawable gd = new GradientDrawable();
                // The border uses the item colour in type. The fill is that colour with alpha
                // 0x60, blended onto black for coloured titles with borders, otherwise onto dark
                // grey.
                gd.setStroke(2, mItems.get(position).type);
                gd.setCornerRadius(5);
                gd.setColor(DictManageFragment.blendColors(0x60ffffff & mItems.get(position).type, (!MainApp.plainTitle&&MainApp.showBorder)?Color.BLACK:0xff565656));
                holder.colorView.setBackgroundDrawable(gd);
            }
            holder.colorView.setImageDrawable(mItems.get(position).icon);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
            public CheckedTextView checkedText;
            public ImageView colorView;
        }
    }

    public class PrefetchThread extends Thread {
        /**
         * Reads record blocks one ahead into two buffers: run fills the next buffer whenever none
         * is waiting, and take hands them out in turn. begin points it at a new reader.
         * MainActivity.this is the lock, also taken around findKeyByPosition.
         */
        MdictReader source;
        byte[][] buffers = new byte[2][80000];
        int[] firstInfo = new int[2];
        int[] secondInfo = new int[2];
        int readyCount = 0;
        long nextIndex = -1;
        /**
         * endIndex starts below nextIndex, so run idles until begin is called.
         */
        long endIndex = -2;
        boolean readFirst;
        boolean useFirst;
        public volatile boolean cancelled = false;

        public void begin(MdictReader reader, long firstRecordIndex) {
            synchronized (MainActivity.this) {
                // begin resets both buffer flags and the count, so reading and taking start again
                // at buffer 0.
                source = reader;
                nextIndex = firstRecordIndex;
                useFirst = true;
                readFirst = true;
                readyCount = 0;
                endIndex = source.getRecordBlockCount();
            }
        }

        /**
         * take polls without sleeping until a block is ready or cancelled is set, then returns
         * null.
         */
        public byte[] take(int[] info) {
            while (true) {
                if (readyCount > 0) {
                    synchronized (MainActivity.this) {
                        byte[] buffer;
                        if (readFirst) {
                            buffer = buffers[0];
                            info[0] = firstInfo[0];
                            info[1] = firstInfo[1];
                        } else {
                            buffer = buffers[1];
                            info[0] = secondInfo[0];
                            info[1] = secondInfo[1];
                        }
                        readFirst = !readFirst;
                        readyCount--;
                        return buffer;
                    }
                }
                if (cancelled)
                    break;
            }
            return null;
        }

        @Override
        public void run() {
            while (true) {
                // With nothing to read, run sleeps 1 ms per loop.
                if (nextIndex >= endIndex || source == null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (readyCount == 0) {
                    synchronized (MainActivity.this) {
                        if (useFirst) {
                            // readRecordBlock's return value is stored back, so the buffer can be
                            // replaced by a different array.
                            buffers[0] = source.readRecordBlock(nextIndex, buffers[0], firstInfo);
                        } else {
                            buffers[1] = source.readRecordBlock(nextIndex, buffers[1], secondInfo);
                        }
                        useFirst = !useFirst;
                        nextIndex++;
                        readyCount++;
                    }
                }
                if (cancelled)
                    break;
            }
        }
    }

    /**
     * 查词线程
     *
     */
    public class FullSearchThread extends Thread {
        /**
         * Full-text search over the selected dictionaries. configure must run before start, and
         * results go to dictManager.addGroupItem with progress sent to searchHandler.
         */
        private String query = null;
        boolean matchCase;
        boolean checkBoundary;
        long startTime = 0;
        private String[] keywords;
        private String statusText;
        List<IconEntry> items;
        public volatile boolean cancelled = false;
        int matchCount;
        int lastReported;
        int currentIndex;
        int maxResults;
        int maxMatches;
        int selectedCount;

        public String getQuery() {
            return query;
        }

        public void configure(String query, List<IconEntry> items, int maxResults, int maxMatches, boolean matchCase, boolean checkBoundary) {
            // Without case matching the query is lower-cased.
            if (!matchCase)
                query = query.toLowerCase();
            this.query = query;
            // The terms split on &, and all must occur in one entry; for example red&apple.
            keywords = query.split("&");
            this.items = items;
            matchCount = 0;
            lastReported = 0;
            currentIndex = 1;
            this.checkBoundary = checkBoundary;
            // Case matching is forced when the query has no a-z letters left after lower-casing,
            // such as digits or Chinese text.
            this.matchCase = matchCase || isUpperCaseOnly(query);
            cancelled = false;
            this.maxResults = maxResults;
            this.maxMatches = maxMatches;
        }

        private boolean isUpperCaseOnly(String text) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                if (ch >= 'a' && ch <= 'z')
                    return false;
            }
            return true;
        }

        public int getMatchCount() {
            return matchCount;
        }

        /**
         * One prefetch thread per search, pointed at each dictionary in turn by begin.
         */
        PrefetchThread feeder = new PrefetchThread();

        /**
         * Scans one dictionary's record blocks for the first term, maps each hit to its entry and
         * checks the other terms inside that entry. Any exception ends this dictionary only.
         */
        private void searchItem(int index) {
            try {
                MdictReader dict = dictManager.getDictManager().getDict(index);
                if (dict != null) {
                    long progressUnit;
                    long[] realKeyPos = new long[1];
                    long recordPos = 0;
                    StatsPair keyRange = new StatsPair();
                    dict.resetCache();
                    // With several dictionaries the status shows the position, for example
                    // name(2/3).
                    if (selectedCount > 1)
                        statusText = dictManager.getDictManager().getEntryName(index, false) + "(" + currentIndex + "/" + selectedCount + ")";
                    else
                        statusText = dictManager.getDictManager().getEntryName(index, false);
                    currentIndex++;
                    // Terms are encoded in the dictionary's own encoding; if any term cannot be
                    // encoded, the dictionary is skipped.
                    byte[][] encodedKeywords = new byte[keywords.length][];
                    for (int i = 0; i < keywords.length; i++) {
                        encodedKeywords[i] = MdictReader.encodeText(keywords[i], dict.getEncoding(), true);
                        if (encodedKeywords[i] == null)
                            return;
                    }
                    long result = 0, fromIndex;
                    long maxIndex = dict.getRecordBlockCount(), itemCount = dict.getKeyCount();
                    fromIndex = 0;
                    long all = maxIndex;
                    // Progress is reported about every 1% of blocks, at least every block; 250
                    // blocks give every 2.
                    progressUnit = all / 100;
                    if (progressUnit == 0)
                        progressUnit = 1;
                    // arg1 0 sets the dialog maximum to the key count and the title to the status
                    // text.
                    Message msg1 = new Message();
                    msg1.arg1 = 0;
                    msg1.arg2 = (int) itemCount;
                    msg1.obj = statusText;
                    searchHandler.sendMessage(msg1);
                    int[] recordInfo = new int[2];
                    feeder.begin(dict, fromIndex);
                    int recordItemCount = 0;
                    while (result < maxIndex && !cancelled) {
                        // Progress is sent at the first block and every progressUnit blocks. arg2
                        // scales the block index to keys; block 50 of 250 with 10000 keys gives
                        // 2000. what carries the match count only when it changed.
                        if (result > fromIndex && result % progressUnit == 0 || result == fromIndex) {
                            Message msg = new Message();
                            if (lastReported != matchCount)
                                msg.what = matchCount;
                            else
                                msg.what = 0;
                            msg.arg1 = 1;
                            msg.arg2 = (int) (result * itemCount / maxIndex);
                            searchHandler.sendMessage(msg);
                            lastReported = matchCount;
                        }
                        byte[] recordBlock = feeder.take(recordInfo);
                        if (recordBlock != null) {
                            int beginPos = 0;
                            int boundaryIndex;
                            do {
                                // Searches the block from beginPos up to its decoded length
                                // recordInfo[0].
                                boundaryIndex = dict.searchInRecord(recordBlock, beginPos, recordInfo[0], encodedKeywords[0], matchCase, checkBoundary);
                                if (boundaryIndex >= 0) {
                                    String realKey;
                                    synchronized (MainActivity.this) {
                                        // Turns the absolute offset into the entry's key, its byte
                                        // range and its key position.
                                        realKey = dict.findKeyByPosition(result, recordPos + boundaryIndex, keyRange, realKeyPos);

                                    }
                                    if (realKey != null) {
                                        boolean keyFound = true;
                                        // The other terms are checked only inside the entry's byte
                                        // range.
                                        if (encodedKeywords.length > 1) {
                                            int startIndex = (int) (keyRange.start - recordPos), endIndex = (int) (keyRange.start - recordPos + keyRange.end);
                                            for (int i = 1; i < encodedKeywords.length; i++) {
                                                if (dict.searchInRecord(recordBlock, startIndex, endIndex, encodedKeywords[i], matchCase, checkBoundary) < 0) {
                                                    keyFound = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (keyFound) {
                                            // The last argument is true only for the first match
                                            // of the whole search.
                                            dictManager.addGroupItem(realKey, (int) realKeyPos[0], index, matchCount == 0);
                                            recordItemCount++;
                                            matchCount++;
                                            // maxMatches ends the whole search; maxResults ends
                                            // only this dictionary.
                                            if (maxMatches > 0 && matchCount >= maxMatches) {
                                                cancelled = true;
                                                return;
                                            }
                                            if (maxResults > 0 && recordItemCount >= maxResults) {
                                                return;
                                            }
                                        }
                                        // The next search starts after the entry; an empty range
                                        // stops searching this block.
                                        if (keyRange.end == 0)
                                            break;
                                        beginPos = (int) (keyRange.start - recordPos + keyRange.end);
                                    } else {
                                        // An offset that maps to no key moves on one byte.
                                        beginPos = boundaryIndex + 1;
                                    }
                                } else {
                                    break;
                                }
                            } while (!cancelled);
                            // recordPos advances by the block size in every case, so offsets stay
                            // aligned with the dictionary.
                            recordPos += recordInfo[1];
                        } else {
                            recordPos += recordInfo[1];

                        }
                        result++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int i;
            startTime = System.currentTimeMillis();
            // Counts the selected dictionaries for the status, then searches them in list order.
            // The feeder is stopped and joined, then arg1 2 reports the elapsed time.
            int count = items.size();
            selectedCount = 0;
            for (i = 0; i < count; i++) {
                if (items.get(i).selected) {
                    selectedCount++;
                }
            }
            feeder.start();
            for (i = 0; i < count && !cancelled; i++) {
                if (items.get(i).selected) {
                    searchItem(items.get(i).sortOrder);
                }
            }
            feeder.cancelled = true;
            try {
                feeder.join();
            } catch (InterruptedException e) {
            }
            Message msg = new Message();
            msg.arg1 = 2;
            msg.arg2 = (int) (System.currentTimeMillis() - startTime);
            searchHandler.sendMessage(msg);
        }
    }
	private boolean statusFlag;
    public boolean allowAction=true;

	/**
	 *  在选中的词典中按通配符搜索词条的线程
	 */
	public class FuzzySearchThread extends Thread {
		/**
		 * Wildcard search over the selected dictionaries: * joins parts and ? is handled by the
		 * reader. prepare builds up to three patterns: the text, its pinyin and its pinyin
		 * initials.
		 */
		List<IconEntry> items;
		int matchedItemCount;
		private String []keywordParts;
		private boolean firstPartValid;
		private String [] fallbackParts;
		private boolean fallbackValid;
		private String [] altParts;
		private boolean altValid;
		int foundCount;
		private String displayText;
		public volatile boolean stopped=false;
		private String keyword=null;
		private String fallbackKeyword=null;
		private String altKeyword=null;
		long startTime=0;
		int totalLimit;
		int passLimit;
		int	passIndex;

		/**
		 * Scans one dictionary's keys with the first pattern and, only when that misses, the
		 * second and third. A pattern ending in * gets an extra empty part; for example ab*cd*
		 * splits into ab and cd plus the empty part, three in all.
		 */
		private void scanDictionary(int sortOrder,boolean isPrefix,
					String first, String[] firstParts,
					String second, String[] secondParts,
					String third, String[] thirdParts
					){
			try {
				MdictReader dictionary = dictManager.getDictManager().getDict(sortOrder);
				StatsPair statsPair = new StatsPair();
				if (dictionary != null) {
					long dictKeyCount = dictionary.getKeyCount();
					long totalBlocks = dictionary.getKeyBlockCount();

					int requiredMatchCount=firstParts.length;
					if(first.endsWith("*")){
						requiredMatchCount++;
					}
					byte [][]keyBytes=new byte[requiredMatchCount][];
					for(int ki=0;ki<firstParts.length;ki++){
						keyBytes[ki] = MdictReader.encodeText(firstParts[ki],dictionary.getEncoding(),true);
						if(keyBytes[ki]==null) return;
					}
					if(requiredMatchCount>firstParts.length){
						keyBytes[firstParts.length]=new byte[0];
					}

					byte [][]secondBytes = null;
					if(secondParts!=null&&second!=null){
						requiredMatchCount=secondParts.length;
						if(second.endsWith("*")){
							requiredMatchCount++;
						}
						secondBytes=new byte[requiredMatchCount][];
						for(int ki=0;ki<secondParts.length;ki++){
							secondBytes[ki] = MdictReader.encodeText(secondParts[ki],dictionary.getEncoding(),true);
							if(secondBytes[ki]==null) return;
						}
						if(requiredMatchCount>secondParts.length){
							secondBytes[secondParts.length]=new byte[0];
						}
					}

					byte [][]thirdBytes = null;
					if(thirdParts!=null&&third!=null){
						requiredMatchCount=thirdParts.length;
						if(third.endsWith("*")){
							requiredMatchCount++;
						}
						thirdBytes=new byte[requiredMatchCount][];
						for(int ki=0;ki<thirdParts.length;ki++){
							thirdBytes[ki] = MdictReader.encodeText(thirdParts[ki],dictionary.getEncoding(),true);
							if(thirdBytes[ki]==null) return;
						}
						if(requiredMatchCount>thirdParts.length){
							thirdBytes[thirdParts.length]=new byte[0];
						}
					}

					// With several dictionaries the title shows the pass, for example name(2/3).
					if(matchedItemCount>1){
						displayText=dictManager.getDictManager().getEntryName(sortOrder,false)+"("+passIndex+"/"+matchedItemCount+")";
						passIndex++;
					}else{
						displayText=dictManager.getDictManager().getEntryName(sortOrder,false);
					}

					// Progress is sent about every 1% of key blocks, at least every block.
					long blockNum = totalBlocks / 100;//分段
					if(blockNum==0) blockNum=1;

					Message startMessage = new Message();
					startMessage.arg1 = 0;
					startMessage.arg2 = (int) dictKeyCount;
					fuzzyWorker.sendMessage(startMessage);

					boolean boundarySearch=false;
                    long searchStartIdx = 0;
                    long skippedCount = 0;
					int matchLength = 1;
					// When the first part starts with a literal character, the scan starts at the
					// key block for that character, and skippedCount counts the keys before it.
					if (isPrefix) {
						String searchChar = firstParts[0].substring(0, 1);
						byte []singleKey = MdictReader.encodeText(searchChar,dictionary.getEncoding(),true);
						if(singleKey==null) return;
						matchLength = singleKey.length;
						searchStartIdx = dictionary.findKeyIndexFor(searchChar, singleKey);
						if (searchStartIdx < 0) return;
						skippedCount = dictionary.sumKeySizes(searchStartIdx);
						boundarySearch = true;
					}

                    int lastMatches=0;
                    int matches=0;
                    boolean hasPrefix = false;
                    for (long ki= searchStartIdx; ki<totalBlocks && !stopped;ki++) {
						int searchIdx=0;
                        long searchCount=dictionary.countEntriesFrom(ki);
						if(searchCount>0)
                        for (int ei = 0; ei < searchCount && !stopped; ei++) {
                            // The boolean tells the comparison whether the pattern has a single
                            // part; the later calls mark the last part the same way.
                            int matchIdx=dictionary.compareKeyAt(ei,keyBytes[0],keyBytes.length==1);
                            if(matchIdx<0){
                                // The second pattern is tried only when the first one fails, and
                                // the third when the second is absent or found nothing.
                                int foundBefore = foundCount;
                                if(secondBytes!=null){
                                    int matchIdx2 = dictionary.compareKeyAt(ei, secondBytes[0], secondBytes.length == 1);
                                    if (matchIdx2 >= 0) {
                                        boolean matches2 = true;
                                        for (int mi2 = 1; mi2 < secondBytes.length; mi2++) {
                                            matchIdx2 = dictionary.findKeyIndexFrom(ei, matchIdx2, secondBytes[mi2], mi2 + 1 == secondBytes.length);
                                            if (matchIdx2 < 0) {
                                                matches2 = false;
                                                break;
                                            }
                                        }
                                        if (matches2) {//secondBytes matches
                                            String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
                                            if (itemKey != null) {
                                                // The key position is the keys skipped so far plus
                                                // the index inside this block.
                                                dictManager.addGroupItem(itemKey, skippedCount+searchIdx, sortOrder, foundCount == 0);
	                                            matches++;
	                                            foundCount++;
	                                            if (totalLimit > 0 && foundCount >= totalLimit) {
	                                                stopped = true;
                                                    return;
	                                            }
	                                            if (passLimit > 0 && matches >= passLimit) {
                                                    return;
	                                            }
                                            }
                                        }
                                    }
                                }
                                if(thirdBytes!=null && foundCount==foundBefore){
	                                {
	                                    int matchIdx3 = dictionary.compareKeyAt(ei, thirdBytes[0], thirdBytes.length == 1);
	                                    if (matchIdx3 >= 0) {
	                                        boolean matches3 = true;
	                                        for (int mi3 = 1; mi3 < thirdBytes.length; mi3++) {
	                                            matchIdx3 = dictionary.findKeyIndexFrom(ei, matchIdx3, thirdBytes[mi3], mi3 + 1 == thirdBytes.length);
	                                            if (matchIdx3 < 0) {
                                                    matches3 = false;
	                                                break;
	                                            }
	                                        }
	                                        if (matches3) {//thirdBytes matches
	                                            String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
	                                            if (itemKey != null) {
	                                                dictManager.addGroupItem(itemKey, skippedCount+searchIdx, sortOrder, foundCount == 0);
	                                                matches++;
	                                                foundCount++;
	                                                if (totalLimit > 0 && foundCount >= totalLimit) {
	                                                    stopped = true;
                                                        return;
	                                                }
	                                                if (passLimit > 0 && matches >= passLimit) {
                                                        return;
	                                                }
	                                            }
	                                        }
	                                    }
	                                }
                                }else if(secondBytes==null && matchIdx!=-1000){
                                    int negLength = -matchLength;
                                    if(matchIdx<negLength){
                                        hasPrefix=true;
                                    }else if(matchIdx<=negLength&&hasPrefix&&boundarySearch){
                                        // 已越过前缀范围
                                        return;
                                    }
                                }
                            }else{
                                // The first pattern's later parts must match in order from the
                                // first part's position.
                                int matchIdx2 = matchIdx;
                                boolean matches2 = true;
                                for (int mi2 = 1; mi2 < keyBytes.length; mi2++) {
                                    matchIdx2 = dictionary.findKeyIndexFrom(ei, matchIdx2, keyBytes[mi2], mi2 + 1 == keyBytes.length);
                                    if (matchIdx2 < 0) {
                                        matches2 = false;
                                        break;
                                    }
                                }
                                if (matches2) {//firstBytes matches
                                    String itemKey = dictionary.getKeyAtIndex(ei, statsPair);
                                    if (itemKey != null) {
                                        dictManager.addGroupItem(itemKey, skippedCount + searchIdx, sortOrder, foundCount == 0);
                                        matches++;
                                        foundCount++;
                                        if (totalLimit > 0 && foundCount >= totalLimit) {
                                            stopped = true;
                                            return;
                                        }
                                        if (passLimit > 0 && matches >= passLimit) {
                                            return;
                                        }
                                    }
                                    hasPrefix=true;
                                }
                            }

                            searchIdx++;
                        }

						// Every blockNum blocks the progress goes to fuzzyWorker; what carries the
						// total only when this dictionary found more.
						if (ki % blockNum == 0) {
						Message message = new Message();
						message.what = lastMatches!=matches ? foundCount : 0;
						message.arg1 = 1;
						message.arg2 = (int)(skippedCount+searchIdx);
						fuzzyWorker.sendMessage(message);
						lastMatches=matches;
						}
                        skippedCount += dictionary.getKeySize((int) ki);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public int getFoundCount(){
			return foundCount;
		}

		/**
		 * langTrans above 3 builds both pinyin forms with the flag true, 1 to 3 with false, and 0
		 * builds none. Forms equal to the text are dropped.
		 */
		public void prepare(String word,List<IconEntry> items,int passLimit,int totalLimit) {

			if (MainApp.langTrans > 3){
				fallbackKeyword = PinyinUtil.convert(word, false, true);
				altKeyword=PinyinInitialsUtil.convert(word, false, true);
			}else if (MainApp.langTrans > 0){
				fallbackKeyword = PinyinUtil.convert(word, false, false);
				altKeyword=PinyinInitialsUtil.convert(word,false,false);
			}

			if(word.equals(fallbackKeyword)){
				fallbackKeyword=null;
				fallbackValid=false;
			}else if(fallbackKeyword!=null){
				fallbackParts = fallbackKeyword.split("\\*");
				// A pattern is valid for the prefix scan when its first part is not empty and does
				// not start with ?. For example c*t is valid, while ?at and *at are not.
				if (fallbackParts[0].length() > 0 && fallbackParts[0].charAt(0) != '?') fallbackValid=true;
				else fallbackValid=false;
			}

			if(word.equals(altKeyword)){
				altKeyword=null;
				altValid=false;
			}else if(altKeyword!=null){
				altParts = altKeyword.split("\\*");
				if (altParts[0].length() > 0 && altParts[0].charAt(0) != '?') altValid=true;
				else altValid=false;
			}

			this.keyword=word;
			this.keywordParts = keyword.split("\\*");
			if (keywordParts[0].length() > 0 && keywordParts[0].charAt(0) != '?') firstPartValid=true;
            else firstPartValid=false;

			this.items = items;
			this.foundCount = 0;
			this.passIndex=1;
			this.stopped = false;
			this.passLimit=passLimit;
			this.totalLimit=totalLimit;
		}

		public String getKeyword() {
			return keyword;
		}

		public String getDisplayText(){
			return displayText;
		}

		@Override
		public void run() {
			startTime=System.currentTimeMillis();
			{
						{
							// A valid prefix gives up to three separate scans per dictionary.
							// Otherwise one scan checks all patterns together, and the second and
							// third are tried only when the first misses.
							int count = items.size();
							matchedItemCount=0;
							for (int i = 0; i < count; i++) if(items.get(i).selected) matchedItemCount++;
							for (int i = 0; i < count && !stopped; i++)
								if(items.get(i).selected) {
									if(firstPartValid){
										scanDictionary(items.get(i).sortOrder, firstPartValid,keyword, keywordParts,null,null,null,null);
										if (fallbackKeyword != null) {
											scanDictionary(items.get(i).sortOrder, fallbackValid, fallbackKeyword,fallbackParts,null,null,null,null);
										}
										if (altKeyword != null) {
											scanDictionary(items.get(i).sortOrder, altValid, altKeyword,altParts,null,null,null,null);
										}
									}else{
										scanDictionary(items.get(i).sortOrder, firstPartValid,
												keyword, keywordParts,
												fallbackKeyword,fallbackParts,
												altKeyword,altParts);
									}
								}
						}
		    }
			// arg1 2 reports the elapsed time once all dictionaries are done or the search
			// stopped.
			Message message = new Message();
			message.arg1 = 2;
			message.arg2 = (int)(System.currentTimeMillis()-startTime);
			fuzzyWorker.sendMessage(message);
		}
	}
	
	/**
	 * Auto-next steps by arg1, always with what 0. 1 waits for audio, polling every 200 ms; it
	 * falls into 2, which resets progress and schedules step 4 after intervalMs; that falls into
	 * 3, which moves the bar every 200 ms while no audio plays; 4 goes to the next word and starts
	 * again at 1.
	 */
	public class AutoNextHandler extends Handler {

        public int intervalMs = 5000;
        public int currentIndex = 0;
		private int elapsedMs =0;
		ProgressBar progressBar = null;

		@Override
		public void handleMessage(Message msg) {
				// Leaving the result page stops auto-next entirely.
				if (viewMode != 1) {
					setAutoNextFloatVisible(false);
					autoNextHandler.removeMessages(0);
					autoNextHandler = null;
					menuButtons[9].setImageResource(R.drawable.button_auto_next);
					return;
				}
				switch (msg.arg1) {
				case 1://waiting for audio
					if (dictManager.isPlayingAudio()){
						Message message=new Message();
						message.what=0;
						message.arg1=1;
						autoNextHandler.sendMessageDelayed(message,200);
						return;
					}
					// 音频已结束，开始计时
					case 2://start progress increasing
						if ( autoNextFloatView != null) {
							progressBar =(ProgressBar) autoNextFloatView.findViewById(R.id.progressBar1);
						}
						elapsedMs=0;

					Message message=new Message();
					message.what=0;
					message.arg1=4;
					autoNextHandler.sendMessageDelayed(message,intervalMs);

					// Each tick adds 200 ms; at intervalMs 5000 that is 4% per tick, and ticks
					// stop at 100% or past the interval.
					case 3:
							if(progressBar!=null&&!dictManager.isPlayingAudio()) {
						elapsedMs += 200;
						if(elapsedMs>intervalMs) break;
                        int progress = elapsedMs * 100 / intervalMs;
                        progressBar.setProgress(progress);
						if(progress>=100) break;
						Message message2=new Message();
						message2.what=0;
						message2.arg1=3;
						autoNextHandler.sendMessageDelayed(message2,200);
							}
						break;
					case 4:
						if(progressBar!=null) progressBar.setProgress(0);
				// currentIndex is passed to jumpNext as the number of times to play the sound.
				if(!jumpNext(currentIndex)){
					canJumpNext(currentIndex);
				}
					// Pending ticks are removed before the cycle starts again.
					autoNextHandler.removeMessages(0);
				Message message3=new Message();
				message3.what=0;
				message3.arg1=1;
				autoNextHandler.sendMessageDelayed(message3,200);
						break;
					default:
						break;
				}
			}
	}
	
	private class SearchThreadHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:
				if(progressDialog!=null) {
					progressDialog.setTitle(fuzzySearchThread.getDisplayText());
					progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(0);
				}else if(fuzzyWorker!=null){
					// Without a dialog yet, the start message is posted again after 200 ms.
					fuzzyWorker.sendMessageDelayed(Message.obtain(msg), 200);
				}
				break;
				case 1:
					if(progressDialog!=null) {
						progressDialog.setProgress(msg.arg2);
						if(msg.what>0) {
							String format = String.format(getResources().getString(R.string.msg_search_found), msg.what);
							progressDialog.setMessage(format);
						}
					}
					break;
			case 2:
				// When done the results show in the group list, and the box shows the pattern
				// without starting a new search. Over 10000 ms the time shows in whole seconds
				// (12345 gives 12), otherwise with two decimals (1500 gives 1.50).
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
		    	String format=null;
		    	int count=fuzzySearchThread.getFoundCount();
		    	if(count>0){
		    			dictManager.showMultiList(MainApp.listIndex);
			    		historyListView.setLayoutAnimation(layoutAnimation);//启用动画
		    			dictManager.setListMode(false);
		    			ignoreTextChange=false;
		    			searchEdit.setText(fuzzySearchThread.getKeyword());
		    			ignoreTextChange=true;
			    		dictManager.setSortState(true,false,null);
		    			if(msg.arg2>10000){
		    				format = String.format("%d", msg.arg2/1000);
		    			}else{
		    				format = String.format("%.2f", msg.arg2/1000f);
		    			}
		    			format=String.format(MainActivity.this.getResources().getString(R.string.msg_search_over_found),count,format);
		    			toaster.show(format,true);
		    	}else{
		    		dictManager.setSortState(false,false,null);
		    				if(msg.arg2>10000){
		    					format = String.format("%d", msg.arg2/1000);
		    			}else{
		    				format = String.format("%.2f", msg.arg2/1000f);
		    			}
		    			format=String.format(MainActivity.this.getResources().getString(R.string.msg_search_over),format);
		    		toaster.show(format,true);
		    	}
		    	// Clearing the thread lets the next fuzzy search start.
		    	fuzzySearchThread=null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	private class SearchTaskHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:
				if(progressDialog!=null) {
					progressDialog.setMax(msg.arg2);
					progressDialog.setTitle((String) msg.obj);
				}else if(searchHandler!=null){
					searchHandler.sendMessageDelayed(Message.obtain(msg), 200);
				}
				break;
				case 1:
					if(progressDialog!=null) {
						progressDialog.setProgress(msg.arg2);
						if(msg.what>0) {
							String format = String.format(getResources().getString(R.string.msg_search_found), msg.what);
							progressDialog.setMessage(format);
						}
					}
					break;
			case 2:
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog=null;
				}
		    	String format=null;
		    	// When done, as in the fuzzy handler, the results show and the query is put in the
		    	// box without searching; setSortState also gets the query.
		    	int count=fullSearchThread.getMatchCount();
		    	if(count>0){
	    			dictManager.showMultiList(MainApp.listIndex);
		    		historyListView.setLayoutAnimation(layoutAnimation);//启用动画
	    			dictManager.setListMode(false);
	    			ignoreTextChange=false;
	    			searchEdit.setText(fullSearchThread.getQuery());
	    			ignoreTextChange=true;
		    		dictManager.setSortState(false,true,fullSearchThread.getQuery());

	    			if(msg.arg2>10000){
	    				format = String.format("%d", msg.arg2/1000);
	    			}else{
	    				format = String.format("%.2f", msg.arg2/1000f);
	    			}
	    			format=String.format(getResources().getString(R.string.msg_search_over_found),count,format);
	    			toaster.show(format,true);
		    	}else{
	    				if(msg.arg2>10000){
	    					format = String.format("%d", msg.arg2/1000);
	    				}else{
	    					format = String.format("%.2f", msg.arg2/1000f);
	    				}
	    			dictManager.setSortState(false,false,null);

	    			format=String.format(getResources().getString(R.string.msg_search_over),format);
		    		toaster.show(format,true);
		    	}
		    	// Clearing the thread lets the next full-text search start.
		    	fullSearchThread=null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	
	private LayoutAnimationController layoutAnimationController;
	private boolean stateFlag;
	private boolean modeFlag;
	private LinearLayout toolbarLayout;
	private LinearLayout panelLayout;
	public EditText editText;
	
	/**
	 * arg1 codes: 0 restoreState, 1 show the keyboard for msg.obj, 2 focus by autoIme, 4 toolbar
	 * dialog, 5 list theme, 6 open the first word, 7 finish.
	 */
	public class ActionHandler extends Handler{
		public void handleMessage(Message msg){ 
			if(msg == null) return;
			switch(msg.arg1){
			case 0: 
				restoreState();
				break;
			case 1:
				if(inputMethodManager == null) break;
				View v = (View)msg.obj;
				if(v != null) inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				else inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
				break;
			case 2:
				animateSearchBox(autoIme);
				break;
			case 4:
				showToolbarDialog();
				break;
			case 5:
				if(historyAdapter != null) historyAdapter.setTheme(MainApp.listIndex);
				break;
			case 6:
				if(dictManager.speakItem(dictManager.getCurrentDictIndex(), 0)) setPageMode(1);
				break;
			case 7:
				finish();
				break;
			}
		}
	};
	
	/**
	 * Runs drawer actions by clicked view id, after the drawer has started closing.
	 */
	public class MenuHandler extends Handler{
		public void handleMessage(Message msg){ 
			switch(msg.arg1){
			case R.id.menu_exit: 
				// quitConfirm selects the exit that goes through the service.
				if(quitConfirm) exitWithService();
				else exitApp();
				break;
			case R.id.menu1:
			case R.id.menu101:
				restoreMainView();
				break;
				
			case R.id.menu2:
			case R.id.menu102:
				showSavedWordsPage(false);
				break;
				
			case R.id.menu3:
			case R.id.menu103:
				showSavedWordsPage(true);
				break;
				
			case R.id.menu201:
				if(historyAdapter != null) {
					historyAdapter.setSortMode(0);
					if(viewMode == 2) favoritesSortMode = 0;
					refreshMenuState();
				}
				break;
				
			case R.id.menu202:
				if(historyAdapter != null){
					historyAdapter.setSortMode(1);
					if(viewMode == 2) favoritesSortMode = 1;
					refreshMenuState();
				}
				break;
				
			case R.id.menu203:
				if(historyAdapter != null){
					historyAdapter.setSortMode(2);
					if(viewMode == 2) favoritesSortMode = 2;
					refreshMenuState();
				}
				break;
				
			case R.id.textView_Manage_Group:
				openFavoriteGroups(viewMode == 2);
				break;
				
			case R.id.menu4:
				openDictManage(false, 0);
				break;
				
			case R.id.menu_about:
				showAboutDialog();
				break;
				
			case R.id.menu5:
				openSetupActivity();
				break;
				
			case R.id.menu6:
				showThemeDialog();
				break;
				
			case R.id.menu7:
				refreshAll();
				break;
				
			case R.id.menu8:
				showOrientationDialog();
				break;
				
			case R.id.menu9:
				showToolbarDialog();
				break;
				
			case R.id.menu10:
				showMiniModeDialog();
				break;
				
			case R.id.menu11:
				if(dictManager.showAboutDicts(searchOne)) 
					setPageMode(1);
				break;
				
			case R.id.menu_import_txt:
				importWords(viewMode == 2);
				break;
				
			case R.id.menu_export_txt:
				exportWords(viewMode == 2);
				break;
			
			case R.id.menu12:
				showBackupRestoreDialog(true);
				break;
			
			case R.id.menu13:
				showBackupRestoreDialog(false);
				break;
				
			default:
				// ids from 10000 upward select a group by its position
				int index = msg.arg1 - 10000;
				List<WordDatabase.GroupEntry> groups = (viewMode == 2) ? dictManager.getFavorites().getGroups() : dictManager.getHistory().getGroups();
				// Group ids come from refreshDrawerGroups. The index selects the group on the
				// current page and reloads that page.
				if(index < groups.size()){
					if(viewMode == 2){
						dictManager.getFavorites().setCurrentGroup(groups.get(index).id, true);
						needsRefresh = true;
						showFavorites(true, false, true);
					}
					else{
						dictManager.getHistory().setCurrentGroup(groups.get(index).id, false);
						showHistory(false);
					}
				}
				break;
			}
		}
	};

    // Sets the status-bar colour as applyTheme2 does; the action mode passes 0 while it shows.
    private void tintStatusBar(boolean tint, int color) {
        if (tint)
            getWindow().setStatusBarColor(color);
    }

    private int getTintColor() {
        // Same colour as applyTheme2: the title colour with alpha masked to 0xe0, blended with
        // black.
        int color = MainApp.listIndex < MainApp.themes.size() ? MainApp.themes.get(MainApp.listIndex).titleBarColor
                : MainApp.currentTheme.titleBarColor;
        return DictManageFragment.blendColors(color & 0xe0FFFFFF, 0xFF000000);
    }

    private void copyToClipboard(String text) {
        // null is ignored, so callers can pass a missing value.
        if (text != null)
            ((ClipboardManager) getSystemService("clipboard")).setText(text);
    }

    // Lays the current page out again: the word list is restored, other pages keep their layout.
    private void resetLayout() {
        if (viewMode == 0)
            restoreMainView();
    }

    private void refreshLists() {
        // Redraws the rows of both result lists with the current adapters.
        mainListView.invalidateViews();
        historyListView.invalidateViews();
    }

    // Clipboard text is taken into the search box only if it is non-empty, shorter than
    // MainApp.clipboardTextLen and different from the text last taken, so returning to the screen
    // with the same clipboard content leaves the search box alone.
    private void applyClipboardSearch(boolean enabled, boolean showMessage) {
        String text = enabled ? getClipboardText() : null;
        if (text != null && text.length() > 0 && text.length() < MainApp.clipboardTextLen && !text.equals(clipboardText)) {
            clipboardText = text;
            searchEdit.setText(text);
        }
    }

    // Request 300 comes from checkPermissions; once both permissions are held the main view starts.
    private void onPermissionResult(int request) {
        if (request == 0 && hasPermission(this, Manifest.permission.READ_PHONE_STATE)
                && hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            initMainView(0);
    }

    /**
     * The sound count used for normal lookups.
     */
    public int getCurrentCount() {
        return autoSoundCount;
    }

    // false stops auto-next as the stop branch of autoPlayListener does; nothing happens when it is off.
    public void setAutoNextEnabled(boolean enabled) {
        if (!enabled && autoNextHandler != null) {
            setAutoNextFloatVisible(false);
            autoNextHandler.removeMessages(0);
            autoNextHandler = null;
            menuButtons[9].setImageResource(R.drawable.button_auto_next);
            dictManager.stopAudio();
        }
    }
}
