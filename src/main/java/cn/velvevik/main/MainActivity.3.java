package cn.velvevik.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.velvevik.bluedictpro.R;

/**
 * Main screen with the search box, result and history lists, two configurable toolbars and
 * floating page buttons. Settings are persisted through the default SharedPreferences in
 * saveSettings.
 */
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    private LayoutAnimationController layoutAnimation;
    private boolean showFloatButtons;
    private ImageButton deleteButton;
    private ImageButton searchButton;
    private boolean floatBtLoad;
    private boolean floatBtPrev;
    private boolean floatBtNext;
    private boolean floatBtUp;
    private boolean floatBtDown;
    private LinearLayout content_bottombar;
    private RefreshListView mainList;
    private RefreshListView historyList;
    private int autoNextDelayTime;
    private int autoNextSoundCount;
    private int menuSoundPos;
    private boolean add;
    private FrameLayout contentFrame;
    private View contentView;
    private LinearLayout mainLayout;
    private LinearLayout rLayout;
    private int leftLayoutWeight;
    private LinearLayout linearLayoutHome;
    private LinearLayout mainLayout_bottombar;
    private LinearLayout pageLayout;
    private View divider;
    private FrameLayout frameLayout_list;
    private LinearLayout bottombar;
    private LinearLayout scrollContent;
    private FastScrollView fastScrollView;
    private boolean clipboardMonitoring;
    private boolean saveAppState;
    private int favoritesSortMode;
    private long updateTime;
    private int dictConfigPos;
    private int style;
    public EditText gIn;
    private int viewMode = 0;
    private boolean firstLaunch = true;
    private boolean animateList = true;
    /**
     * Toolbar 1 has 10 buttons and toolbar 2 has 13. The loops in saveSettings and
     * updateButtonVisibility hard-code these sizes.
     */
    private boolean[] buttonPro = new boolean[10];
    private ImageButton[] buttonList = new ImageButton[10];
    private int[] buttonOrder = new int[10];
    private boolean[] buttonPro2 = new boolean[13];
    private ImageButton[] bt_list2 = new ImageButton[13];
    private boolean editing = false;
    private int[] buttonOrder2 = new int[13];
    private View focusView = null;
    private String clipboardText = null;
    public DictResultController dictManager = null;
    private boolean nextWord = false;
    private boolean autoClear = true;
    private int voiceOffset = 0;
    private boolean multicastSearch = true;
    private boolean hideToolBar = false;
    private boolean popupWindow = false;
    public boolean active = true;
    private boolean hasSpeechRecognizer = true;

    /*
     *清除按钮响应
     */
    private View.OnClickListener clearButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Setting empty text fires afterTextChanged, which updates the search box before the
            // focus call.
            gIn.setText("");
            updateSearchFocus(gIn, true, true, 200);
        }

    };
    /**
     * 长按搜索按钮，输入框为空时显示词典简介。
     */
    private View.OnLongClickListener searchLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            // Whitespace-only input counts as empty. Returning true below consumes the long press,
            // so no click follows.
            if (gIn.getText().toString().trim().length() <= 0) {
                if (dictManager.showAboutDicts(nextWord))
                    setPageMode(1);
            }
            return true;
        }
    };
    /**
     * 搜索按钮点击，查询输入框中的词
     */
    private View.OnClickListener historyOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchInput(true, voiceOffset);
        }

    };
    /*
     *词典列表
     */
    private View.OnClickListener listButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Most listeners repeat this guard, so taps before initialization finishes are
            // ignored.
            if (!initialized) return;
            showDictListDialog();
        }

    };
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!initialized) return;
            loadProfile();
        }

    };
    private View.OnClickListener collapseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes false to setHideToolbar, while expandListener passes true.
            if (!initialized)
                return;
            setHideToolbar(false);
        }

    };
    private View.OnClickListener expandListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!initialized)
                return;
            setHideToolbar(true);
        }

    };
    /**
     * 打开参数设置窗口
     */
    private View.OnClickListener settingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openSetupActivity();
        }

    };
    /**
     * 打开词典管理
     */
    private View.OnClickListener dictSetupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!initialized)
                return;
            openDictManage(false, 0);
        }
    };
    /**
     * 模糊搜索
     */
    private View.OnClickListener bt_list2_3 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!initialized)
                return;
            // Fuzzy search runs only when at least one dictionary is present; otherwise the tap
            // does nothing.
            if (dictManager.getDictManager().getCount() > 0) {
                fuzzySearch();
            }
        }

    };
    /**
     *全拼查词
     */
    private View.OnClickListener bt_list2_4 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!initialized)
                return;
            if (dictManager.getDictManager().getCount() > 0) {
                fullSearch();
            }
        }

    };
    private View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!initialized)
                return;

            refreshAll();
        }

    };

    /**
     * Pauses auto next and audio while the phone rings, and resumes auto next when the call ends.
     */
    class CallStateListener extends PhoneStateListener {
        // 在这个方法里，我们对手机的通话状态进行监听，然后做不同的处理。
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Call state changes are ignored until the activity is initialized, but the superclass
            // is still notified.
            if (initialized) {
                switch (state) {
                    // 如果手机呼叫时间结束后
                    case TelephonyManager.CALL_STATE_IDLE:
                        // When the call ends, auto next is resumed by posting what 0 with arg1 1.
                        // This is skipped if the handler does not exist yet.
                        if (autoNextHandler != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.arg1 = 1;

                            autoNextHandler.sendMessage(message);
                        }
                        break;
                    // 如果手机呼叫时间开始的时候
                    case TelephonyManager.CALL_STATE_RINGING:
                        // On ringing, pending what 0 messages are dropped and audio stops.
                        // Off-hook falls to the default branch and changes nothing.
                        if (autoNextHandler != null)
                            autoNextHandler.removeMessages(0);
                        dictManager.stopAudio();
                        break;
                    default:
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * 初始化主界面的搜索框、列表和工具栏按钮。
     */
    private void initViews2() {

        frameLayout_list = (FrameLayout) contentView.findViewById(R.id.frameLayout_list);
        mainLayout = (LinearLayout) contentView.findViewById(R.id.linearlayout_main);
        rLayout = (LinearLayout) contentView.findViewById(R.id.linear_left);
        // The left panel's share of the row comes from the saved weight. These params replace
        // whatever the layout XML set.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, leftLayoutWeight);
        rLayout.setLayoutParams(bottomParams);
        divider = contentView.findViewById(R.id.split_view);
        deleteButton = (ImageButton) contentView.findViewById(R.id.btn_delete);
        searchButton = (ImageButton) contentView.findViewById(R.id.btn_search);
        gIn = (EditText) contentView.findViewById(R.id.edit_search);

        mainList = (RefreshListView) contentView.findViewById(R.id.listView1);
        historyList = (RefreshListView) contentView.findViewById(R.id.listView2);
        mainList.setFadingEdgeLength(0);
        historyList.setFadingEdgeLength(0);
        linearLayoutHome = (LinearLayout) contentView.findViewById(R.id.linearLayout_HomeBar);
        mainLayout_bottombar = (LinearLayout) contentView.findViewById(R.id.linearLayout_Search_ToolBar);
        bottombar = (LinearLayout) contentView.findViewById(R.id.linearLayout_ToolButton);
        deleteButton.setOnClickListener(clearButtonListener);
        searchButton.setOnClickListener(historyOpenListener);
        searchButton.setOnLongClickListener(searchLongClick);

        // The flag starts as true and is cleared here, once, when no installed activity handles
        // speech recognition.
        if (getPackageManager().queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0) {
            hasSpeechRecognizer = false;
        }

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
        buttonList[1].setOnClickListener(backListener);
        buttonList[2].setOnClickListener(bt_list2_1);//查词模式

        buttonList[3].setOnClickListener(historyClickListener);

        buttonList[4].setOnClickListener(bt_list2_3);//模糊查词
        buttonList[5].setOnClickListener(bt_list2_4);//全拼查词

        buttonList[6].setOnClickListener(collapseListener);//我的收藏
        buttonList[7].setOnClickListener(expandListener);//历史记录
        buttonList[8].setOnClickListener(dictSetupClick);//词典管理
        buttonList[9].setOnClickListener(settingsListener);//应用设置

        if (!multicastSearch)
            gIn.clearFocus();


        gIn.addTextChangedListener(new TextWatcher() {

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
                // The main view is restored on a text change only while viewMode is 1 and
                // firstLaunch is still set.
                if (viewMode == 1 && firstLaunch)
                    restoreMainView();
                updateSearchBox();

            }
        });
        gIn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keycode, KeyEvent event) {
                // No action check is made, so this runs for every key event with the Enter code.
                // Returning false lets the EditText still handle the key itself.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    searchInput(true, voiceOffset);

                    return false;
                }
                return false;
            }

        });

        mainList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean up) {
                // Selecting all text first means the next keystroke replaces the old query. The
                // pull direction is passed through as up.
                gIn.selectAll();
                updateSearchFocus(gIn, up, true, 200);
            }

        });

        historyList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean up) {
                gIn.selectAll();
                updateSearchFocus(gIn, up, true, 200);
            }

        });

        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // Adapter positions are shifted down by one before being passed on, so a click at
                // position 3 selects item 2, while menuSoundPos keeps the unshifted 3. Page mode
                // and the delayed search happen only when speakItem returns true.
                if (dictManager.speakItem(dictManager.getCurrentDictIndex(), arg2 - 1)) {
                    menuSoundPos = arg2;
                    setPageMode(1);
                    searchWithDelay(voiceOffset, false);
                }
            }

        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                String query = gIn.getText().toString().trim();
                // Uses the same offset by one as the main list, and passes it with the trimmed
                // query text.
                if (dictManager.selectGroupItem(query, arg2 - 1)) {
                    setPageMode(1);
                    searchWithDelay(voiceOffset, false);

                }
            }

        });

        historyList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {

                        animateSearchBox(false);
                        // Uses the same position minus one. Returning true consumes the long press
                        // so the item click listener does not also fire.
                        dictManager.showGroupDialog(position - 1);

                        return true;
                    }
                });

    }

    /**
     * Writes all settings in one editor batch. Renaming a key leaves values saved under the old
     * name unread.
     */
    private void saveSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("HideToolBar", hideToolBar);
        editor.putBoolean("ClipboardMonitoring", clipboardMonitoring);
        editor.putBoolean("AutoClear", autoClear);
        editor.putBoolean("PopupWindow", popupWindow);
        editor.putBoolean("FullScreen", MainApp.debugMode);
        editor.putInt("OneDictPos", menuSoundPos);
        editor.putInt("BackColor", MainApp.backColor);
        editor.putInt("SingleColor", MainApp.singleColor);
        editor.putInt("Style", style);
        editor.putLong("UpdateTime", updateTime);
        editor.putBoolean("SearchOne", nextWord);
        // Both indexes are saved as strings, so a reader must parse them. For example, index 2 is
        // stored as "2".
        editor.putString("Theme", MainApp.listIndex + "");
        editor.putString("Orientation", MainApp.keyIndex + "");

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
        editor.putBoolean("MultiSelectMode", MainApp.dictLoaded);
        editor.putString("DownUrl", MainApp.downUrl);
        editor.putBoolean("AddCountBrows", add);
        editor.putInt("LeftLayoutWeight", leftLayoutWeight);

        // The stored value is the current time in milliseconds XORed with a fixed constant. A
        // reader must XOR with the same constant to get the time back, and changing the constant
        // breaks values saved earlier.
        editor.putLong("GuangShi", System.currentTimeMillis() ^ 0x7234ab873214L);

        // History is written only when app state saving is on and the history changed since the
        // last save, so unchanged history is not rewritten on every save.
        if (saveAppState && MainApp.getInstance().historyDirty) {
            MainApp.getInstance().saveHistory(editor);
        }

        // Keys are indexed by array position: 0 to 9 here and 0 to 12 below. These bounds must
        // stay equal to the sizes of buttonPro, buttonOrder, buttonPro2 and buttonOrder2, or the
        // loop throws or drops entries.
        for (int i = 0; i < 10; i++) {
            editor.putBoolean("Toolbar1_ButtonPro_" + i, buttonPro[i]);
            editor.putInt("Toolbar1_Order_" + i, buttonOrder[i]);
        }
        for (int i = 0; i < 13; i++) {
            editor.putBoolean("Toolbar2_ButtonPro_" + i, buttonPro2[i]);
            editor.putInt("Toolbar2_Order_" + i, buttonOrder2[i]);
        }
        editor.putBoolean("FirstRun", MainApp.firstRun);
        // Every save marks the help as already seen.
        editor.putBoolean("HelpFirstRun", false);

        // commit writes synchronously and blocks the calling thread until it finishes. Its boolean
        // result is not checked here.
        editor.commit();

    }

    private void updateButtonVisibility() {
        LinearLayout linearLayout = (LinearLayout) pageLayout.findViewById(R.id.linearLayout_right_buttons);

        // Visibility follows the saved flags. The bounds 10 and 13 must match the button arrays,
        // and pageLayout must already be set.
        for (int i = 0; i < 10; i++) {
            buttonList[i].setVisibility(buttonPro[i] ? View.VISIBLE : View.GONE);
            //手动排列按钮
            applyLayout(0, i, 10, buttonOrder, bottombar, buttonList);
        }

        for (int i = 0; i < 13; i++) {
            bt_list2[i].setVisibility(buttonPro2[i] ? View.VISIBLE : View.GONE);
            //动态排列布局
            applyLayout(0, i, 13, buttonOrder2, linearLayout, bt_list2);
        }

    }

    private void initPageUpDownViews() {

        // Views are looked up and listeners attached only on the first call. Later calls only
        // refresh the five float button visibilities and leave the sound, jump, forward, next and
        // favorites buttons as they are.
        if (focusView == null) {
            focusView = contentFrame.findViewById(R.id.relativelayout_pageupdown);

            View view;

            view = focusView.findViewById(R.id.load_profile);
            view.setOnClickListener(backListener);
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
                    // Long press jumps straight to the top of the content.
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
                    // Scrolls to a y equal to the full content height to reach the end.
                    fastScrollView.scrollTo(0, scrollContent.getHeight());
                    return true;
                }
            });
            view.setVisibility(floatBtNext ? View.VISIBLE : View.GONE);

            content_bottombar = (LinearLayout) focusView.findViewById(R.id.linearLayout_bottom_buttons);
            view = focusView.findViewById(R.id.searchButton);
            view.setOnClickListener(searchFocusListener);
            // 长按切换悬浮按钮的显示
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The new state is derived from the favorites button's current visibility, and
                    // all five extra buttons follow it. showFloatButtons is updated so
                    // saveSettings stores the choice.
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

            view = focusView.findViewById(R.id.sndButton);
            view.setOnClickListener(soundClickListener);
            // These five buttons start hidden when showFloatButtons is false. The long press on
            // the search button can show them later.
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.dict_jmp);
            view.setOnClickListener(jumpClickListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.forward_search);
            view.setOnClickListener(nextWordListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.next_search);
            view.setOnClickListener(nextPageClickListener);
            if (!showFloatButtons) view.setVisibility(View.GONE);

            view = focusView.findViewById(R.id.favorites_search);
            if (!showFloatButtons) {
                view.setVisibility(View.GONE);

            }
            view.setOnClickListener(favoriteListener);
            view.setOnLongClickListener(favoriteLongListener);

            // This method only makes the floating bottom bar visible when the toolbar is hidden;
            // it never hides it.
            if (hideToolBar) {
                content_bottombar.setVisibility(View.VISIBLE);
            }

            fastScrollView.setFloatPageView(focusView.findViewById(R.id.linearLayout_right_buttons));
        }
        else {
            focusView.findViewById(R.id.load_profile).setVisibility(floatBtLoad ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.page_up).setVisibility(floatBtUp ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.page_down).setVisibility(floatBtDown ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.prev_dict).setVisibility(floatBtPrev ? View.VISIBLE : View.GONE);
            focusView.findViewById(R.id.next_dict).setVisibility(floatBtNext ? View.VISIBLE : View.GONE);
        }
    }

}
