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

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private class MessageHandler extends Handler {

        Context context;

        MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Saves a registration with an empty note and the current time.
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    // msg.obj must be a String here; an empty note is ignored and nothing is
                    // saved.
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

            // When inCall is false, call states are passed on without touching auto browsing or
            // audio.
            if (!inCall) {
                super.onCallStateChanged(state, incomingNumber);
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (autoNextHandler != null) {
                        // Drops the pending auto-browse step (what 0) so nothing advances while
                        // the phone rings.
                        autoNextHandler.removeMessages(0);
                    }

                    dictManager.stopAudio();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (autoNextHandler != null) {
                        // Any return to idle queues a step with arg1 = 1 whenever auto browsing is
                        // on, even if no ringing came first.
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
    private boolean initialized;
    private ImageButton navButton;
    private ImageButton searchButton;
    private boolean lightTone;
    private boolean keypadTone;
    private boolean normalTone;
    private boolean yxTrack;
    private boolean floatBtLoad;
    private LinearLayout bottomBar6;
    private RefreshListView mainListView;
    private RefreshListView historyListView;
    private int globalIndex;
    private int volume;
    private int maxVolume;
    private int pageIndex;
    private int style;
    private boolean showFloatButtons;
    private int firstBarIndex;
    private boolean floatBtNext;
    private int selectedItemCount;
    private boolean floatBtUp;
    private long lastTimeMillis;
    private boolean floatBtDown;
    private boolean floatBtMid;
    private boolean autoSearchSelection;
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
    private View backButton;
    private ProgressDialog progressDialog;
    private FrameLayout mainFrame;
    private FrameLayout drawerFrame;
    private FrameLayout bottomBar4;
    private TextView titleText;
    private LinearLayout bottomPanel;
    private LinearLayout linearLayout;
    private FastScrollView fastScrollView;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private String appTitle;
    private boolean filterNotFound;
    private boolean isFiltered;
    private int historyMode;
    private long updateTime;
    private boolean firstTab;
    private int autoNextDelayTime;
    private int autoNextSoundCount;
    private String filterText;
    private ToolbarPopup toolbarPopup;
    private Toolbar toolbar;
    public EditText searchEdit;
    InputMethodManager mInputMethodManager;
    public int currentMode;
    private int viewMode = 0;
    private int dictConfigPos = 0;
    private boolean copyrightVisible = true;
    private boolean toolBarVisible = true;
    /**
     * Entries 0 to 9 of buttonVisible, buttonImages and toolbar1Order refer to the same toolbar
     * buttons.
     */
    private boolean[] buttonVisible = new boolean[10];
    private ImageButton[] buttonImages = new ImageButton[10];
    private int[] toolbar1Order = new int[10];
    /**
     * Entries 0 to 12 of buttonEnabled, menuButtons and toolbar2Order refer to the same menu
     * buttons.
     */
    private boolean[] buttonEnabled = new boolean[13];
    private ImageButton[] menuButtons = new ImageButton[13];
    private boolean down = false;
    private boolean updating = false;
    private int[] toolbar2Order = new int[13];
    private boolean bottomBarVisible = true;
    private boolean autoSearch = true;
    private View focusView = null;
    private View autoNextView = null;
    private View hoverView = null;
    private String currentGroupName = null;
    public DictResultController dictManager = null;
    private KeywordListController historyAdapter = null;
    boolean inCall = false;
    boolean active = true;
    private boolean searchOne = false;
    private boolean autoClear = true;
    private boolean autoPlayEnabled = false;
    private int autoSoundCount = 0;
    private boolean hideStatusBar = false;
    private boolean autoScroll = true;
    private boolean fastScroll = false;
    private boolean sepSearch = false;
    private boolean morekeySupport = true;
    private boolean markNotations = false;
    private int layoutMode = 1;
    private boolean compactMode = false;
    private boolean identity = true;
    private boolean popupWindow = false;
    private boolean alwaysBox = false;
    private boolean backToMain = false;
    private boolean isOffline = false;
    private boolean needsRefresh = true;
    private boolean evaDict = false;
    private boolean hasLeftPanel = false;
    private boolean landscapeMode = false;
    public boolean allowClick = true;
    private UpdateChecker registerTask = null;
    private Toast toast = null;
    private boolean reloadDicts = true;
    private List<IconEntry> iconEntries = null;
    SensorListener sensorListener = null;
    public ToastHelper toaster = null;
    private String clipboardText = null;
    private String newScanning = null;
    private BackgroundThread backgroundThread = null;
    private WorkerThread workerThread = null;
    private SearchThreadHandler searchThreadHandler = null;
    private SearchTaskHandler searchTaskHandler = null;
    MenuHandler clickHandler = new MenuHandler();
    private Handler focusHandler = new ActionHandler();

    // Waits up to 60 seconds for the dictionary engine to start, then reports the result count
    private Thread engineWaitThread = new Thread() {
        @Override
        public void run() {
            // Polls every 100 ms for at most 600 rounds, so the wait ends after about 60 seconds
            // even if the engine never starts. An interrupt only skips one sleep and does not end
            // the wait.
            for (int i = 0; i < 600 && !dictManager.isStarted(); i++) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Read even when the wait timed out, so the count may come from an engine that has not
            // started.
            int count = dictManager.getResultCount();
            Message msg = new Message();
            // The message keeps what = 0; arg1 = 0 and the result count in arg2 are what
            // focusHandler receives.
            msg.arg1 = 0;
            msg.arg2 = count;
            focusHandler.sendMessage(msg);
        }
    };

    private View.OnClickListener clearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEdit.setText("");
            updateSearchFocus(searchEdit, true, true, 200);
        }
    };

    private View.OnLongClickListener searchLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Only works on a blank search box; text made only of spaces counts as blank.
            if (searchEdit.getText().toString().trim().length() <= 0) {
                if (dictManager.showAboutDicts(searchOne)) {
                    setPageMode(1);
                }
            }
            // Always consumes the long press, so a normal click does not follow it.
            return true;
        }

    };

    private View.OnClickListener historyOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchInput(true, autoSoundCount);
        }
    };

    private View.OnClickListener scrollUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int sy = fastScrollView.getScrollY();
            // Moves up one view height less 30 px, so part of the old page stays in sight. With
            // scrollY 1000 and height 800 the target is 230.
            sy = sy - fastScrollView.getHeight() + 30;
            fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), sy);
            // A manual page move turns automatic scrolling off.
            dictManager.setAutoScroll(false);
        }
    };

    private View.OnClickListener scrollDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int sy = fastScrollView.getScrollY();
            // Moves down one view height less 30 px. With scrollY 1000 and height 800 the target
            // is 1770.
            sy = sy + fastScrollView.getHeight() - 30;
            fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), sy);
            // A manual page move turns automatic scrolling off.
            dictManager.setAutoScroll(false);
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            dictManager.scrollUpPage();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            dictManager.scrollDownPage();
        }
    };

    private View.OnClickListener drawerItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg = new Message();
            msg.what = 0;
            // The clicked view id goes in arg1. The action runs 180 ms later, after closeDrawers
            // below has started.
            msg.arg1 = v.getId();
            clickHandler.sendMessageDelayed(msg, 180);

            drawerLayout.closeDrawers();
        }
    };

    private View.OnClickListener autoSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDictManage(true, 0);
        }
    };

    private View.OnClickListener modeBottomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDictManage(false, 3);
        }
    };

    private View.OnClickListener searchFocusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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
            if (!inCall)
                return;
            showDictListDialog();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            goBack();
        }
    };

    private View.OnClickListener collapseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            setHideToolbar(false);

        }
    };

    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            setHideToolbar(true);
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
            if (!inCall)
                return;
            openDictManage(false, 0);
        }
    };

    private View.OnClickListener oneWordToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            // Toggles between one-dictionary and all-dictionary search; the same flag drives the
            // fuzzy setting below.
            searchOne = !searchOne;
            if (searchOne) {
                toaster.showResource(R.string.msg_search_one_mode, true);
            } else {
                toaster.showResource(R.string.msg_search_all_mode, true);
            }
            dictManager.setFuzzy(searchOne);
            String key = searchEdit.getText().toString();
            // An empty key triggers no new search; otherwise the group list is cleared before the
            // key is set again.
            if (key.length() > 0) {
                dictManager.clearGroupList();
                setInputText(key, false);
            }

            // In result view the current query is shown again under the new mode.
            if (viewMode == 1) {
                dictManager.searchAndShow(dictManager.getCurrentQuery(), false, searchOne, false, 0, 0, 0);
            }

            // Index 2 in both button arrays is the search-mode button, and both icons must stay in
            // step.
            buttonImages[2].setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books);
            menuButtons[2].setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books);
        }
    };

    private View.OnClickListener favoriteAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            // Needs at least one dictionary; with none the tap does nothing.
            if (dictManager.getDictManager().getCount() > 0)
                fuzzySearch();
        }
    };

    private View.OnClickListener favoriteRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            // Needs at least one dictionary; with none the tap does nothing.
            if (dictManager.getDictManager().getCount() > 0)
                fullSearch();
        }
    };

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;

            refreshAll();
        }
    };

    private View.OnClickListener autoPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            // A null autoNextHandler means auto browsing is off. The tap either opens the setup
            // dialog or stops browsing.
            if (autoNextHandler == null) {
                showAutoNextDialog();
            } else {
                setAutoNextFloat(false);
                // Pending steps are removed before the handler is dropped, so none can fire
                // afterwards.
                autoNextHandler.removeMessages(0);
                autoNextHandler = null;
                // Index 9 of menuButtons is the auto-browse button; its icon returns to the idle
                // image.
                menuButtons[9].setImageResource(R.drawable.button_auto_next);
                dictManager.stopAudio();
            }

        }
    };

    private View.OnLongClickListener autoPlayLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!inCall)
                return true;
            // Same behaviour as a normal tap. Returns true even when ignored, so no click follows.
            if (autoNextHandler == null) {
                showAutoNextDialog();
            } else {
                setAutoNextFloat(false);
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
            // backToMain chooses between the two exit paths.
            if (backToMain) {
                exitWithService();
            } else {
                exitApp();
            }
        }
    };

    private View.OnClickListener nextWordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            jumpToHead();
        }
    };

    private View.OnClickListener jumpTailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            jumpToTail();
        }
    };

    /**
     * Null while auto browsing is off. Listeners test it before sending or removing what 0 steps.
     */
    private AutoNextHandler autoNextHandler = null;

    private View.OnClickListener nextPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            jumpNext(autoSoundCount);
        }
    };

    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            lookupSelection(true, 1, true);
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            // With several favorite groups the user picks the group first
            if (!MainApp.defaultGroupOnly && dictManager.getFavorites().getGroups().size() > 1) {
                showFavoriteGroupDialog(MainActivity.this, R.layout.dlg_favorite_group);
            } else {
                // The returned count sets the mode icon. Only a positive count marks the lists for
                // reload and shows the success message.
                int added = dictManager.addFavorite(dictManager.getCurrentQuery(), 1, -1);
                setModeIcon(added);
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
            if (!inCall)
                return true;
            // The icon, message and reload flag change only when the current query is a favorite.
            if (dictManager.favoritesContains(dictManager.getCurrentQuery())) {
                setModeIcon(0);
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
            // 0 is View.VISIBLE, so the toolbar is shown again when the action mode ends.
            toolbar.setVisibility(0);
            tintStatusBar(MainApp.tintEnabled, getTintColor());
            if (historyAdapter != null) {
                // Leaves edit mode so list rows stop showing selection state.
                historyAdapter.setEditMode(false, null);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.history_edit, menu);
            // The status bar tint is set to 0 while the action mode is shown. onDestroyActionMode
            // puts the normal tint back.
            tintStatusBar(MainApp.tintEnabled, 0);
            // Moving needs a second group to move to
            if (viewMode == 2 && dictManager.getFavorites().getGroups().size() == 1) {
                menu.findItem(R.id.menu_moveto).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_delete) {
                if (historyAdapter != null) {
                    historyAdapter.deleteSelected();
                }
                if (actionMode != null) {
                    // Finishing the action mode runs onDestroyActionMode, which restores the
                    // toolbar and ends edit mode.
                    actionMode.finish();
                }
            } else if (itemId == R.id.menu_moveto) {
                if (historyAdapter != null) {
                    // The last argument tells the dialog whether the entries are favorites
                    // (viewMode 2).
                    showMoveToGroupDialog(MainActivity.this, R.layout.dlg_moveto_group, viewMode == 2);
                }
            } else if (itemId == R.id.menu_select_all && historyAdapter != null) {
                historyAdapter.selectAll();
            }
            // Always returns false, whichever item was clicked.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after creation.
            return false;
        }
    };
}
