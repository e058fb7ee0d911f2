package cn.velvevik.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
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

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.UpdateChecker;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private View mainView;
    private FrameLayout contentFrame;
    private FrameLayout historyFrame;
    private LinearLayout bottomBar4;

    private ListView historyListView2;
    private RefreshListView historyListView, mainListView;
    private FastScrollView fastScrollView;
    private LinearLayout contentLayout;
    private DrawerLayout drawerLayout;
    private View drawerView;

    private FrameLayout drawerFrame;
    private TextView emptyText;
    private Toolbar toolbar;
    private LinearLayout drawerSideContainer, bottomBar3;

    private View hoverView = null;

    public DictResultController dictManager = null;
    public EditText searchEdit;
    InputMethodManager inputMethodManager;

    private LinearLayout detailLayout, browseLayout, bottomBar5;
    private TextView titleText;
    private Animation animation, slideOutAnimation;

    private LayoutAnimationController layoutAnimation, drawerLayoutAnimation;

    private String appTitle, currentGroupName, clipboardText = null;

    boolean inCall = false;
    public int currentMode;
    private int style, fontSize, firstBarIndex, dictIndex;
    private int viewMode = 0, oneDictPos;

    private long updateTime;
    private boolean fullScreen, hideStatusBar, pendingRefresh, cardMode,
            hasLeftPanel = false, compactMode = false, fuzzyEnabled = false, fastScroll, clipboardMonitoring,
            popupWindow = false, autoUpdate;
    private boolean searchOne = false, autoFillClipboard = false, hideToolBar = false,
            autoHide = false;
    public boolean isVisible = true;
    private int layoutMode = 1;

    private ImageButton backButton;
    private ImageButton[] buttonImages = new ImageButton[10];

    private UpdateChecker registerTask = null;
    public ToastHelper toaster = null;

    private boolean active = true;

    private boolean[] buttonEnabled = new boolean[13];
    private ImageButton[] menuButtons = new ImageButton[13];

    private View.OnClickListener prevClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Paging does nothing until restoreState has shown results and set inCall.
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

    /**
     * Stores registration data by message code. Codes other than the two below are ignored.
     */
    private class MessageHandler extends Handler {
        Context context;

        MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    // For this code msg.obj must be a non-null String. An empty string is skipped,
                    // so this path never stores empty text; the other code stores an empty string
                    // deliberately.
                    String currentText = (String) msg.obj;
                    if (currentText.length() > 0)
                        saveRegistration(currentText, System.currentTimeMillis());
                    break;
            }
        }
    }

    private View.OnClickListener drawerItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves every drawer entry and the group title, so the clicked view's id
            // travels in arg1 and clickHandler has to branch on it. The message is delivered 180
            // ms after the click.
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = v.getId();
            clickHandler.sendMessageDelayed(msg, 180);
            drawerLayout.b();
        }
    };

    private View.OnClickListener searchFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEdit.selectAll();
            if (!compactMode)
                setPageMode(0);
            else
                animateSearchBox(true);
        }
    };

    /**
     * Builds the main screen from mainView. The settings fields it reads (hideStatusBar,
     * fullScreen, layoutMode, firstBarIndex, dictIndex, hasLeftPanel, fuzzyEnabled, searchOne,
     * autoHide) must be loaded before it runs, because they decide visibility and modes here.
     */
    private void initViews() {
        setKeepScreenOn(hideStatusBar);

        toolbar = (Toolbar) mainView.findViewById(R.id.toolbar);
        a(toolbar);
        setFullscreen(fullScreen, false);

        g().a(true);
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
            public void a(
                    View view) {
                if (actionMode != null)
                    actionMode.c();
                toolbar.setTitle(appTitle);
                if (toolbar.getVisibility() == View.VISIBLE && drawerSideContainer.getVisibility() == View.VISIBLE) {
                    drawerSideContainer.startAnimation(animation);
                } else
                    invalidateOptionsMenu();
                animateSearchBox(false);
            }

            @Override
            public void b(
                    View view) {
                if (viewMode == 0 || viewMode == 1) {
                    // The layout animation is attached only when the container was hidden, so it
                    // plays on the change from hidden to visible and not on every call.
                    if (drawerSideContainer.getVisibility() != View.VISIBLE)
                        drawerSideContainer
                                .setLayoutAnimation(drawerLayoutAnimation);
                    drawerSideContainer.setVisibility(View.VISIBLE);
                }
                invalidateOptionsMenu();
            }
        };

        drawerToggle.a();

        drawerLayout.setDrawerListener(drawerToggle);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contentFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_Main);
        historyFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_History);
        bottomBar4 = (LinearLayout) mainView.findViewById(R.id.linearLayout_ToolBar2);


        fastScrollView = (FastScrollView) mainView.findViewById(R.id.scrollView_Content);
        drawerFrame = (FrameLayout) mainView.findViewById(R.id.frameLayout_Nosdcard);
        emptyText = (TextView) mainView.findViewById(R.id.textView_Nosdcard);
        contentLayout = (LinearLayout) mainView.findViewById(R.id.linearLayout_Content);

        fastScrollView.setFastScroll(fastScroll);

        historyListView2 = (ListView) mainView.findViewById(R.id.keywordListView1);

        dictManager = MainApp.getHelper();

        MainApp.instance.initOnce(this);

        initViews2();
        // Slot order here is what the listener wiring below relies on. Slots 11 and 12 are the
        // dictionary up and down buttons, and both arrays hold 13 entries.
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

        layoutItems(firstBarIndex, dictIndex);

        // The content frame is hidden and compact mode is off when layoutMode is 0, or when it is
        // 1 and firstBarIndex is below dictIndex. For example, layoutMode 1 with firstBarIndex 2
        // and dictIndex 3 hides it. Any other combination keeps the frame and turns compact mode
        // on.
        if (layoutMode == 0 || (layoutMode == 1 && firstBarIndex < dictIndex)) {
            contentFrame.setVisibility(View.GONE);
            compactMode = false;
        } else
            compactMode = true;

        updateButtonVisibility();

        setSearchFlags(hideToolBar, false);

        if (!hasLeftPanel)
            bottomBar3.setVisibility(View.GONE);
        if (!fuzzyEnabled)
            bottomBar4.setVisibility(View.GONE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        menuButtons[0].setOnClickListener(searchFocusListener);

        menuButtons[1].setOnClickListener(favoriteListener);
        menuButtons[1].setOnLongClickListener(favoriteLongListener);

        menuButtons[2].setOnClickListener(oneWordToggleListener);
        menuButtons[3].setOnClickListener(jumpClickListener);
        menuButtons[4].setOnClickListener(nextWordListener);
        menuButtons[5].setOnClickListener(nextPageClickListener);
        menuButtons[6].setOnClickListener(collapseListener);
        menuButtons[7].setOnClickListener(expandListener);
        menuButtons[8].setOnClickListener(soundClickListener);
        menuButtons[9].setOnClickListener(autoPlayListener);
        menuButtons[10].setOnClickListener(exitClickListener);

        menuButtons[11].setOnClickListener(prevClickListener);
        menuButtons[12].setOnClickListener(nextClickListener);

        // Previous and next share one long-click listener, alongside their separate click
        // listeners.
        menuButtons[4].setOnLongClickListener(autoPlayLongListener);
        menuButtons[5].setOnLongClickListener(autoPlayLongListener);

        initPageUpDownViews();

        // The searchOne icon is set on both buttonImages[2] and menuButtons[2], so both bars show
        // the same mode.
        if (searchOne) {
            toaster.showResource(R.string.msg_search_one_mode, true);
            buttonImages[2].setImageResource(R.drawable.button_book);
            menuButtons[2].setImageResource(R.drawable.button_book);
        }

        // An index past the end of MainApp.themes first tries loading the theme named by
        // currentGroupName. If that fails, index 1 is used instead.
        if (MainApp.listIndex >= MainApp.themes.size()) {
            if (!MainApp.instance.loadTheme(currentGroupName))
                MainApp.listIndex = 1;
        }

        applyTheme2(MainApp.listIndex);

        if (MainApp.listIndex == 0)
            contentFrame.findViewById(R.id.layout_copyright)
                    .setBackgroundColor(0xFF000000);

        // dictManager receives its context, containers, lists, font and speech settings before
        // engineWaitThread is started.
        dictManager.setContext((Context) this);
        dictManager.setScrollContainer(fastScrollView, contentLayout);
        dictManager.setFuzzy(searchOne);
        dictManager.setResultListView(mainListView);
        dictManager.setGroupListView(historyListView);
        dictManager.attachMain(this);

        dictManager.setFontSize(fontSize);
        dictManager.setTtsEnabled(isVisible);
        dictManager.setTtsLanguage(currentMode);
        engineWaitThread.start();

        // the stored value may hold two lines; each one is handled separately
        int newline = MainApp.historyValue.indexOf(10);
        String v = MainApp.historyValue;
        // The value is copied in two parts when it holds a newline: the text before it, then the
        // text after it. For example, "a\nb" copies "a" and then "b". Without a newline, the whole
        // value is copied once.
        if (newline >= 0) {
            copyToClipboard(MainApp.historyValue.substring(0, newline));
            v = MainApp.historyValue.substring(newline + 1, MainApp.historyValue.length());
        }
        copyToClipboard(v);
        // When either the popup or clipboard monitoring is enabled, BDPService is stopped here.
        if (popupWindow || clipboardMonitoring) {
            Intent pi = new Intent(MainActivity.this, BDPService.class);
            stopService(pi);

        }

        // Failing to obtain the telephony service or register the call-state listener is logged
        // and does not abort the rest of setup.
        try {
            TelephonyManager tMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            tMgr.listen(new CallStateListener(),
                    PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shake sensor is registered only when autoHide is on.
        if (autoHide)
            registerShakeSensor();
    }

    /**
     * Opens RegActivity when getMode() is below 5 and MailActivity otherwise. In both cases active
     * is cleared and this activity finishes.
     */
    private void openRegisterOrMail() {
        if (MainApp.getInstance().getMode() < 5)
            startActivity(new Intent(this, RegActivity.class));
        else
            startActivity(new Intent(this, MailActivity.class));
        active = false;
        finish();
    }

    /**
     * mainView is set as the content again only when a hover view replaced it. Orientation then
     * follows MainApp.keyIndex: 1 is portrait, 2 is landscape, and any other value follows the
     * user setting.
     */
    private void restoreState() {
        if (hoverView != null)
            setContentView(mainView);
        hoverView = null;
        if (MainApp.keyIndex == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (MainApp.keyIndex == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // Result display, the update check and the report run only when at least one result
        // exists. Otherwise setAutoNext gets a flag for a count of exactly -1, and the rest is
        // skipped.
        if (dictManager.getResultCount() > 0) {
            setItemChecked(style, false);
            MainApp.cancelNotification(this);
            mainListView.setLayoutAnimation(layoutAnimation);
            dictManager.showSingleDictList(MainApp.listIndex);
            dictManager.setListMode(true);
            dictManager.setSelectionIndex(oneDictPos);
            // inCall is set only here, and every toolbar listener returns early until it is true.
            inCall = true;
            invalidateOptionsMenu();
            if (UpdateChecker.isNetworkAvailable(this)) {
                // A negative gap means the clock is earlier than the stored updateTime. Resetting
                // it to now means later gaps are measured from this point instead of from a future
                // time. No update check runs in this pass, because the gap is below zero.
                long time = System.currentTimeMillis() - updateTime;
                if (time < 0)
                    updateTime = System.currentTimeMillis();
                // check for updates at most once every seven days
                if (autoUpdate && time > 604800000) {
                    registerTask = new UpdateChecker(MainActivity.this,
                            801, null, false);
                    registerTask.checkUpdate();
                    // The window restarts as soon as a check is started, whether or not the check
                    // succeeds.
                    updateTime = System.currentTimeMillis();
                }
                // report at most once every three days
                if (MainApp.getInstance().getMode() == 5
                        && (System.currentTimeMillis() - MainApp.timestamp) > 259200000) {
                    reportDevice();
                }
            }
        } else {
            setAutoNext(true, dictManager.getResultCount() == -1);
            return;
        }

        // Clipboard fill and the delayed focus message happen only when the launching intent was
        // not handled.
        if (!handleIncomingIntent(getIntent())) {
            if (autoFillClipboard) {
                String text = readClipboard();
                if (text != null) {
                    // Text is filled in only if it is non-empty, shorter than
                    // MainApp.maxInputLength and different from the last text taken. Returning to
                    // the screen with the same clipboard content therefore leaves the search box
                    // alone.
                    if (text.length() > 0 && text.length() < MainApp.maxInputLength
                            && !text.equals(clipboardText)) {
                        clipboardText = text;
                        searchEdit.setText(text);
                    }
                }
            }
            // Only the delay and arg1 differ between the branches: 500 ms with 4 on first run, 100
            // ms with 2 otherwise.
            if (MainApp.firstRun) {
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

    private Handler focusHandler = new ActionHandler();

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

    private View.OnClickListener exitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // backToMain chooses between exiting through the service and exiting the app directly.
            // This button is not gated by inCall.
            if (backToMain)
                exitWithService();
            else
                exitApp();
        }
    };

    private View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!inCall)
                return;
            showJumpDialog();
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


    private ActionMode actionMode = null;

}
