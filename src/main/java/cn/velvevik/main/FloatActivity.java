/*
 * Runs a slide-in floating lookup panel. It reads layout and display settings, points the shared
 * DictResultController at its own views, and waits on a background thread for that controller to
 * start before it accepts queries from intents, the clipboard, the search box, voice input and
 * list taps. pageMode records which of three views is showing: the word list, the definitions, or
 * selectable text. Only showHomeView, showResultView and showSearchResult change it. Touch
 * listeners let the user drag the panel's edges or move the whole panel, keeping floatHeight,
 * floatMargin and floatGravity in step with the root layout parameters. On leaving, exitCleanup
 * saves settings and history, clears the cache and may restart the background service.
 */
package cn.velvevik.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.WordDatabase.GroupEntry;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import cn.velvevik.lib.RegisterClient;
import cn.velvevik.lib.SkinStyle;
import cn.velvevik.lib.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑出方式显示的浮动窗体
 */
public class FloatActivity extends AppCompatActivity {
    // ==================== 成员变量 ====================

    // 基础控件
    private DictResultController dictionary = null;
    private InputMethodManager inputMethod; // 输入法
    private RelativeLayout rootLayout; // 根布局
    private FrameLayout outerFrame; // 外层透明布局
    /**
     * Holds the definition scroll view and the floating page buttons; it is visible only on the
     * result page.
     */
    private FrameLayout scrollFrame;
    /**
     * Container that the controller fills with dictionary entries; its height is the lower limit
     * for volume-key paging and the target of the long-press jump to the end.
     */
    private LinearLayout contentLayout;
    /**
     * Wraps the matching-word list; it is visible only on the home page (pageMode 0).
     */
    private LinearLayout listLayout;
    /**
     * Scrolls the definitions; the page buttons and volume keys move it by its height minus 30 px.
     */
    private FastScrollView contentScroll;
    /**
     * Holds selectEdit and is visible only while pageMode is 2.
     */
    private ScrollView selectTextScroll;
    /**
     * Inner panel whose margins are contentParams; its width decides whether a short tap counts as
     * outside the panel.
     */
    LinearLayout mainLayout;

    // 控件
    private ImageButton favoriteButton; // 收藏按钮
    private ImageButton deleteButton; // 删除按钮
    private ImageButton loadButton; // 切换按钮
    private ImageButton closeButton; // 关闭按钮
    public EditText searchEdit; // 查询窗口

    private RefreshListView resultList; // 查询结果列表
    private SelectEditText selectEdit; // 查询的文本选择视图

    // 布局参数
    private FrameLayout.LayoutParams windowParams;
    /**
     * Margins of mainLayout. They come from preferences or intent extras, change with horizontal
     * drags of the move handle, and savePreferences writes them back when saveMargins is set.
     */
    private RelativeLayout.LayoutParams contentParams;

    // 状态变量
    private boolean searchEnabled = true; // 允许输入查询 -- 用完整搜索窗口内容时
    private int pageMode = 0; // 显示模式（0：主页，1：结果页，2:选择文本）
    /**
     * Set true by lookupHandler once the controller has started with a non-zero result count;
     * applyTheme clears it briefly. While it is false, onSearchTextChanged, handleIncomingIntent,
     * lookupWithConversion and onNewIntent all return at once.
     */
    private boolean initialized = false; // 初始化完毕
    /**
     * Starts from the FullScreen preference; the EXTRA_FULLSCREEN intent extra can override it.
     */
    private boolean fullScreen = false; // 是否全屏显示
    /**
     * Read from the TTS preference and handed to the controller in initLookup.
     */
    public boolean ttsEnabled;
    public int ttsLang; // TTS语言
    /**
     * Result of MainApp checkKey in onCreate. When it is false, no controller is set up, key
     * handling falls back to the defaults and exitCleanup skips saving.
     */
    private boolean dictReady;

    // 触摸控制变量
    private long touchDownTime;
    /**
     * Raw screen Y of the previous touch event. Both drag listeners share it to compute per-event
     * offsets.
     */
    private int lastRawY;
    /**
     * Raw screen X of the previous move-handle event, used for horizontal margin drags.
     */
    private int lastRawX;
    /**
     * Five density-independent pixels converted to device pixels. It is the rounding radius of the
     * button bar and the base padding of the close button.
     */
    private float cornerRadius;
    /**
     * Background of the right button bar, with only its top corners rounded; applyTheme recolors
     * it.
     */
    private GradientDrawable cornerDrawable = null;

    public ToastHelper toast = null; // 气泡提示
    private String lastClipboardText = null; // 上次剪切板文本
    private int autoSoundCount; // 发音次数

    // 读取设置
    private boolean floatOne;
    /**
     * When false, toggleSoftInput never shows the keyboard and lookupHandler does not force it
     * open.
     */
    private boolean autoIme;
    /**
     * When true, an open or new intent that yields no found word falls back to looking up the
     * clipboard text.
     */
    private boolean autoPaste = false;
    private int backColor;
    private int fontSize;
    private int dictConfigPos;
    /**
     * When true and the result page is showing, the volume keys scroll the definitions instead of
     * changing the volume.
     */
    private boolean volumeKeyPaging = true;
    /**
     * When this or clipboardMonitoring is set, initLookup stops BDPService and exitCleanup starts
     * it again.
     */
    private boolean popupWindow = false;
    private boolean clipboardMonitoring;
    /**
     * These four flags show or hide the matching floating buttons; when all are false, the button
     * overlay is never created.
     */
    private boolean showPrevButton;
    private boolean showNextButton;
    private boolean showUpButton;
    private boolean showDownButton;
    /**
     * Panel height in pixels. The saved default is 0. It is kept in step with windowParams during
     * drags and saved on exit.
     */
    private int floatHeight;
    /**
     * In the drag code this is either Gravity.TOP or Gravity.BOTTOM, and it decides whether
     * floatMargin is the top or the bottom margin.
     */
    private int floatGravity;
    /**
     * Gap between the anchored edge of the outer frame and the panel; on load it is clamped to
     * between 0 and half the screen height.
     */
    private int floatMargin;
    /**
     * Saved mainLayout margins. onCreate copies them into contentParams unless the intent supplies
     * its own.
     */
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;

    // 其他控件
    boolean floatLoad, floatInfo, floatAdd, floatToMain; // 显示自定义按钮
    /**
     * Name of the custom theme loaded when MainApp.listIndex is past the built-in themes.
     */
    private String themeName; // 主题名
    /**
     * Created lazily by setFloatButtons and added to scrollFrame; it is null while the buttons are
     * hidden.
     */
    private View floatButtonView = null; // 浮动按钮的视图

    /**
     * Cleared when the panel geometry comes from EXTRA_HEIGHT, so that savePreferences does not
     * overwrite the saved margins with the caller's.
     */
    private boolean saveMargins = true; // 保存布局边框

    // ==================== 启动查询线程 ====================
    private Thread lookupThread = new Thread() {
        // Started once from initLookup. It polls isStarted every 100 ms up to 600 times, about 60
        // seconds, then posts arg1 = 1 with the result count whether or not the controller
        // started.
        @Override
        public void run() {
            Message msg = new Message();
            int i = 0;
            // 最多等待60秒
            while (i < 600 && !dictionary.isStarted()) {
                try {
                    // An interrupt is only logged; the attempt still counts toward the 600-try
                    // limit.
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
            // Read even if the wait timed out; lookupHandler proceeds only when this count is
            // positive.
            int n = dictionary.getResultCount();
            msg.arg1 = 1;
            msg.arg2 = n;
            // The handler runs on the UI thread, so all view work happens there rather than on
            // this worker.
            lookupHandler.sendMessage(msg);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there. arg1 = 1 is the ready signal from lookupThread; arg1 = 2 is its own delayed request
     * to open the keyboard.
     */
    private Handler lookupHandler = new Handler() {
        public void handleMessage(Message msg) {
            // With a zero count, initialized stays false and the progress bar stays, so typing,
            // intents and config reloads have no effect.
            if (msg.arg1 == 1 && msg.arg2 > 0) {
                initialized = true;
                // initialized has to be set first, because handleIncomingIntent returns false
                // without reading the intent while it is false.
                boolean newQuery = handleIncomingIntent(getIntent());
                // Auto-paste also runs when the intent carried a word that was not found, because
                // handleIncomingIntent then returns false.
                if (!newQuery && autoPaste) {
                    String text = getClipboardText();
                    if (text != null) {
                        int tLen = text.length();
                        // Clipboard text is used only when it is non-empty, shorter than
                        // MainApp.clipboardTextLen, and different from lastClipboardText. This stops
                        // the same clipboard from being looked up on every open. lastClipboardText
                        // is persisted in savePreferences.
                        if (tLen > 0 && tLen < MainApp.clipboardTextLen && !text.equals(lastClipboardText)) {
                            lastClipboardText = text;
                            searchEdit.setText(text);
                            // setText has already fired onSearchTextChanged; the result page opens
                            // only if the controller selects a group by this name.
                            if (dictionary.selectGroupByName(text)) {
                                showResultView();
                                playSound(autoSoundCount, autoSoundCount > 0);
                            }
                        }
                    }
                }

                // Only on the home page: after 300 ms a message with arg1 = 2 arrives and toggles
                // the soft keyboard.
                if (pageMode == 0 && autoIme) {
                    searchEdit.requestFocus();
                    searchEdit.setFocusable(true);
                    searchEdit.setFocusableInTouchMode(true);
                    msg = new Message();
                    msg.arg1 = 2;
                    lookupHandler.sendMessageDelayed(msg, 300);
                }
                ((LinearLayout) findViewById(R.id.linearLayout2)).removeView(findViewById(R.id.progressBar1));
            } else if (msg.arg1 == 2) {
                // SHOW_FORCED opens the keyboard even where the platform would not show it
                // implicitly.
                inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    };

    // ==================== 向上翻页 ====================
    private View.OnClickListener pageUpListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Moves up one viewport but keeps 30 px of overlap; for example, scrollY 1000 with
            // height 800 gives 230.
            int y = contentScroll.getScrollY() - contentScroll.getHeight() + 30;
            contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
            // Manual paging turns off the controller's automatic scrolling.
            dictionary.setAutoScroll(false);
        }
    };

    // ==================== 向下翻页 ====================
    private View.OnClickListener pageDownListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Mirror of page up: scrollY 1000 with height 800 goes to 1770, again keeping 30 px of
            // the previous page in view.
            int y = contentScroll.getScrollY() + contentScroll.getHeight() - 30;
            contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
            dictionary.setAutoScroll(false);
        }
    };

    // ==================== 上一个辞典 ====================
    private View.OnClickListener prevDictListener = new View.OnClickListener() {
        public void onClick(View v) {
            dictionary.scrollUpPage();
        }
    };

    // ==================== 下一个辞典 ====================
    private View.OnClickListener nextDictListener = new View.OnClickListener() {
        public void onClick(View v) {
            dictionary.scrollDownPage();
        }
    };

    // ==================== 打开主窗口 ====================
    private View.OnClickListener openMainListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The trimmed text is passed on so that MainActivity opens on the same query, with
            // EXTRA_NOSPLASH set.
            final String input = searchEdit.getText().toString().trim();
            Intent intent = new Intent();
            intent.setClass(FloatActivity.this, MainActivity.class);
            intent.putExtra("EXTRA_QUERY", input);
            intent.putExtra("EXTRA_NOSPLASH", true);
            startActivity(intent);
            // Setting finishing before finish makes onDestroy skip exitCleanup, so the shared
            // controller is not reset, its cache is not deleted and TTS is not shut down.
            finishing = true;
            finish();
            // A fade-out with no enter animation, the same pair used with most finish calls in
            // this class.
            overridePendingTransition(R.anim.fade_out, 0);
        }
    };


    /**
     * Sends one registration request, and the reply goes to RegistrationHandler. initLookup calls
     * it only in mode 5, with a network, when more than 259200000 ms (72 hours) have passed since
     * MainApp.timestamp.
     */
    private void reportUsage() {
        RegistrationHandler rh = new RegistrationHandler(this);
        // Base64.DEFAULT wraps long input and ends its output with a newline. The register code,
        // the manufacturer/model/version string and the MD5 hex of the device id are sent as built
        // here.
        String uName = Base64.encodeToString(MainApp.getInstance().getRegisterCode().getBytes(), Base64.DEFAULT);
        String mKey = RegisterClient.md5Hex(MainApp.deviceId);
        String info = Base64.encodeToString((android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL + "/"
                + MainApp.versionName).getBytes(), Base64.DEFAULT);
        RegisterClient mRegisterClient = new RegisterClient();
        mRegisterClient.setHandler(rh);
        mRegisterClient.startRequestTask(MainApp.registerServer, uName, info, mKey, RegisterClient.CMD_REQUEST);
    }

    /**
     * Handles RegisterClient replies on the thread that created it, which here is the UI thread.
     * Codes other than the two below are ignored.
     */
    private class RegistrationHandler extends Handler {
        Context context;

        RegistrationHandler(Context c) {
            context = c;
        }

        public void handleMessage(Message msg) {
            String rCode = "";
            switch (msg.what) {
                // Code 10003 stores an empty code. Code 10004 stores the code carried in msg.obj,
                // but only when that code is non-empty. Either way saveRegistration also moves
                // MainApp.timestamp to now.
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    rCode = (String) msg.obj;
                    // An empty code leaves the stored code and MainApp.timestamp unchanged, so the
                    // report is sent again on the next start.
                    if (rCode.length() > 0) {
                        saveRegistration(rCode, System.currentTimeMillis());
                    }
                    break;
            }
        }
    }

    // ==================== 收藏当前词条 ====================
    private View.OnClickListener favoriteListener = new View.OnClickListener() {
        // When saveToDefault is set or there is at most one group, the entry is added directly
        // with group -1. Otherwise the user picks a group in a dialog at the bottom of the screen.
        public void onClick(View v) {
            if (dictionary == null) return;
            if (MainApp.saveToDefault || dictionary.getFavorites().getGroups().size() <= 1) {
                // addFavorite returns an id that also chooses the icon; only a positive id shows
                // the success toast.
                int id = dictionary.addFavorite(dictionary.getCurrentQuery(), 1, -1);
                setFavoriteIcon(id);
                if (id > 0) {
                    toast.showResource(R.string.msg_favorites_ok, false);
                }
            } else {
                showFavoriteGroupDialog(FloatActivity.this, R.layout.dlg_favorite_group);
            }
        }
    };

    /**
     * Opens the group manager; the bar at the bottom of the group dialog calls it.
     */
    private void openFavoriteGroups() {
        Intent intent = new Intent(this, FavoriteGroupActivity.class);
        startActivity(intent);
    }

    // ==================== 选择加入的分组类别 ====================
    private void showFavoriteGroupDialog(Context context, int res) {
        // Builds one row per favorite group, in the order getGroups returns them. Tapping a row
        // adds the current query to that group and closes the dialog.
        final Dialog dialog = new Dialog(context, R.style.dialog);
        final View dialogView = View.inflate(context, res, null);
        MainApp.applyBackground(MainApp.listIndex, dialogView, false);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_group);

        LinearLayout buttonBar = (LinearLayout) dialogView.findViewById(R.id.layout_manage);
        MainApp.applyBackground(MainApp.listIndex, buttonBar, true);

        List<GroupEntry> entries = dictionary.getFavorites().getGroups();

        for (int i = 0, n = entries.size(); i < n; i++) {
            View view = View.inflate(context, R.layout.item_group, null);
            MainApp.applyBackground(MainApp.listIndex, view, true);
            layout.addView(view);
            final TextView tv = (TextView) view.findViewById(R.id.textView);
            tv.setText(entries.get(i).name);

            // Each row gets its own instance holding that row's group id.
            class OnGroupClickListener implements View.OnClickListener {
                private int groupId;

                OnGroupClickListener(int id) {
                    groupId = id;
                }

                public void onClick(View v) {
                    // Same result handling as the direct path in favoriteListener.
                    int i = dictionary.addFavorite(dictionary.getCurrentQuery(), 1, groupId);
                    setFavoriteIcon(i);
                    if (i > 0) {
                        toast.showResource(R.string.msg_favorites_ok, false);
                    }
                    dialog.dismiss();
                }
            }

            view.setOnClickListener(new OnGroupClickListener(entries.get(i).id));
        }

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        // Full width with content height, anchored to the bottom of the screen.
        dialogWindow.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.animation);
        dialog.show();

        buttonBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFavoriteGroups();
                dialog.dismiss();
            }
        });
    }

    // ==================== 保存注册码 ====================
    private void saveRegistration(String code, long timestamp) {
        // Updates MainApp.timestamp in memory, which initLookup compares. It also stores that
        // timestamp XORed with a fixed constant, stores the code encoded with Base64Codec, and
        // sets RegMode to 5.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        MainApp.timestamp = timestamp;
        editor.putLong("RetTSum", (MainApp.timestamp ^ 0x5687120356871203L));
        editor.putString("RetMKey", Base64Codec.encode(code.getBytes()));
        editor.putInt("RegMode", 5);
        // commit writes synchronously on the calling thread, here the UI thread.
        editor.commit();
    }

    // ==================== 取消收藏当前词条 ====================
    private View.OnLongClickListener favoriteLongListener = new View.OnLongClickListener() {
        // Returning true consumes the long press, so the favorite click does not also fire. The
        // icon and toast change only when the removal succeeds.
        public boolean onLongClick(View v) {
            if (dictionary != null && dictionary.removeFavorite(dictionary.getCurrentQuery())) {
                setFavoriteIcon(0);
                toast.showResource(R.string.msg_favorites_del, false);
            }
            return true;
        }
    };

    // ==================== 显示语音识别结果 ====================
    private void showSpeakResults(final ArrayList<String> results) {
        // An empty list shows nothing. Picking an item sets the search text, and the TextWatcher
        // then starts the lookup.
        if (results.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(FloatActivity.this,
                    android.R.layout.select_dialog_item, results);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(FloatActivity.this);
            builder1.setTitle(R.string.dialog_list_speak_title);
            // -1 leaves no item preselected.
            builder1.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    searchEdit.setText(results.get(i));
                    dialogInterface.dismiss();
                }
            });
            builder1.show();
        }
    }

    // ==================== 语音输入 ====================
    private View.OnClickListener speechListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Request code 3 has to match the check in onActivityResult.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        FloatActivity.this.getResources().getString(R.string.dialog_speak_title));
                startActivityForResult(intent, 3);
            } catch (ActivityNotFoundException ex) {
                // Without a speech recognizer the button shows the dictionary about page instead;
                // onCreate also swaps its icon to the info icon in that case.
                if (dictionary.showAboutDicts(floatOne)) {
                    showResultView();
                }
            }
        }
    };

    // ==================== 关闭 ====================
    private View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // finishing stays false here, so onDestroy runs exitCleanup.
            finish();
            overridePendingTransition(R.anim.fade_out, 0);
        }
    };

    // ==================== 设置全屏 ====================
    private void setFullScreenFlag(boolean b) {
        // true adds FLAG_FULLSCREEN and false clears it; onCreate only calls it to turn the flag
        // on.
        if (b) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // ==================== 处理进入的Intent ====================
    private Boolean handleIncomingIntent(Intent intent) {
        // Looks for a query in this order: EXTRA_QUERY, Intent.EXTRA_TEXT, HEADWORD, then the data
        // string of an ACTION_SEARCH intent. Only text from the first two goes through the
        // share-text trimming. Returns true only when a word was found and the result page opened;
        // any exception is swallowed and gives false.
        try {
            // Before the lookup thread reports ready the intent is ignored; lookupHandler calls
            // this again with getIntent() once initialized is set.
            if (!initialized) {
                return false;
            }
            // 获得查询的内容
            String skBuff = intent.getStringExtra("EXTRA_QUERY");
            // When true, a word that is not found closes the panel.
            boolean fromClipboard = intent.getBooleanExtra("CLIPBORD_QUERY", false);

            if (skBuff == null) {
                skBuff = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            if (skBuff != null) {
                // 截取分享文本中的内容
                int p = skBuff.indexOf(" #开卷有益发送#");
                // The first marker counts at any index, even 0, where it leaves an empty query.
                boolean cut = p >= 0;
                if (!cut) {
                    p = skBuff.indexOf(" http:");
                    if (p <= 0) {
                        p = skBuff.indexOf(" —— ");
                    }
                    cut = p > 0;
                }
                if (cut) {
                    skBuff = skBuff.substring(0, p);
                } else {
                    // Only texts longer than 10 characters are checked for a wrapped excerpt. A
                    // text containing the fixed marker keeps what lies between its first “ and ”,
                    // and only when the “ is at index 7 or later.
                    if (skBuff.length() > 10) {
                        if (skBuff.indexOf("iReader") >= 0) {
                            int q = skBuff.indexOf("“");
                            int r = skBuff.indexOf("”");
                            if (q >= 7 && r > q) {
                                skBuff = skBuff.substring(q + 1, r);
                            }
                        } else if (skBuff.substring(0, 7).equals("#多看书摘#\n")) {
                            // A text starting with the fixed 7-character header, which ends in a
                            // newline, keeps the part from index 7 up to the first newline
                            // followed by "#".
                            int q = skBuff.indexOf("\n#");
                            if (q > 7 && q < skBuff.length()) {
                                skBuff = skBuff.substring(7, q);
                            }
                        }
                    }
                }
            }
            // 处理QQ阅读笔记
            if (skBuff != null && skBuff.length() > 12
                    && skBuff.substring(0, 9).equalsIgnoreCase("#QQ阅读笔记#\"")) {
                // For a text longer than 12 characters that starts with the fixed 9-character
                // header (case ignored), the query runs from index 9 up to the first quote
                // followed by "#".
                int p = skBuff.indexOf("\"#");
                if (p > 9) {
                    skBuff = skBuff.substring(9, p);
                }
            }

            // HEADWORD and the search data string are used as they are, without trimming.
            if (skBuff == null) {
                skBuff = intent.getStringExtra("HEADWORD");
            }

            if (skBuff == null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
                skBuff = intent.getDataString();
            }

            if (skBuff != null) {
                // Each setText fires the TextWatcher, which starts a background search before the
                // match is checked.
                searchEdit.setText(skBuff);
                if (dictionary.selectGroupByName(skBuff)) {
                    showResultView();
                    playSound(autoSoundCount, autoSoundCount > 0);
                    return true;
                }
                // 尝试Stemming查询，英语
                String sWord = dictionary.stemWord(skBuff, true);
                // Second try, with the stemWord(..., true) form; it is skipped when stemming
                // returns the same text.
                if (!skBuff.equals(sWord)) {
                    searchEdit.setText(sWord);
                    if (dictionary.selectGroupByName(sWord)) {
                        showResultView();
                        playSound(autoSoundCount, autoSoundCount > 0);
                        return true;
                    }
                }
                // 尝试Stemming查询，词形变换
                sWord = dictionary.stemWord(skBuff, false);
                // Third try, with stemWord(..., false) applied to the original text rather than to
                // the first stem.
                if (!skBuff.equals(sWord)) {
                    searchEdit.setText(sWord);
                    if (dictionary.selectGroupByName(sWord)) {
                        showResultView();
                        playSound(autoSoundCount, autoSoundCount > 0);
                        return true;
                    }
                }
                // Not found: the toast names the word, and returning false lets the caller fall
                // back to the clipboard text.
                toast.show(getResources().getString(R.string.msg_keyword_not_found) + skBuff, false);
                if (fromClipboard) {
                    finish();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // ==================== 显示或隐藏浮动按钮 ====================
    private void setFloatButtons(boolean b) {
        // Creates the overlay once and reuses it. Hiding removes it and drops the reference, so
        // the next show builds a new one with the current visibility flags.
        if (b) {
            if (floatButtonView == null) {
                floatButtonView = LayoutInflater.from(this).inflate(R.layout.float_button_view, null);
                View it = floatButtonView.findViewById(R.id.page_up);
                it.setOnClickListener(pageUpListener);
                it.setVisibility(showUpButton ? View.VISIBLE : View.GONE);

                it = floatButtonView.findViewById(R.id.page_down);
                it.setOnClickListener(pageDownListener);
                it.setVisibility(showDownButton ? View.VISIBLE : View.GONE);

                it = floatButtonView.findViewById(R.id.prev_dict);
                it.setOnClickListener(prevDictListener);
                it.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press on the previous button jumps to the top; on the next button
                        // it jumps to the full content height.
                        contentScroll.scrollTo(0, 0);
                        return true;
                    }
                });
                it.setVisibility(showPrevButton ? View.VISIBLE : View.GONE);

                it = floatButtonView.findViewById(R.id.next_dict);
                it.setOnClickListener(nextDictListener);
                it.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        contentScroll.scrollTo(0, contentLayout.getHeight());
                        return true;
                    }
                });
                it.setVisibility(showNextButton ? View.VISIBLE : View.GONE);

                floatButtonView.findViewById(R.id.forward_search).setOnClickListener(jumpToHeadListener);
                floatButtonView.findViewById(R.id.next_search).setOnClickListener(jumpToEndListener);
                floatButtonView.findViewById(R.id.dict_jmp).setOnClickListener(jumpDictListener);
                floatButtonView.findViewById(R.id.sndButton).setOnClickListener(soundListener);

                scrollFrame.addView(floatButtonView);
            }
        } else {
            if (floatButtonView != null) {
                scrollFrame.removeView(floatButtonView);
                floatButtonView = null;
            }
        }
        // Hands the current overlay, or null when hidden, to the scroll view.
        contentScroll.setFloatPageView(floatButtonView);
    }

    public void setFavoriteIcon(int id) {
        // The icon comes from MainActivity.favoritesIcon(id). 0 is passed after the entry is reported
        // removed.
        favoriteButton.setImageResource(MainActivity.favoritesIcon(id));
    }

    /**
     * Showing is suppressed when autoIme is off; hiding always happens.
     */
    private void toggleSoftInput(boolean on) {
        if (on && autoIme) {
            inputMethod.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else if (!on) {
            inputMethod.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    // ==================== 搜索窗口的回车键 ====================
    private View.OnKeyListener wordKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The key action is not checked, so both the down and up events of Enter reach the
            // lookup. Returning false lets the EditText handle the key as well.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (lookupWithConversion()) {
                    playSound(autoSoundCount, autoSoundCount > 0);
                }
            }
            return false;
        }
    };

    // ==================== 应用主题 ====================
    private void applyTheme(int n) {
        // An index past the built-in list means the custom theme in MainApp.currentTheme;
        // otherwise the SkinStyle at that index is used.
        if (n >= MainApp.themes.size()) {
            // A titleBarColor of 0 means the theme's drawable is used instead of the rounded
            // color panel.
            if (MainApp.currentTheme.titleBarColor == 0) {
                findViewById(R.id.linearLayout_right_buttons).setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
            } else {
                cornerDrawable.setColor(MainApp.currentTheme.titleBarColor);
                findViewById(R.id.linearLayout_right_buttons).setBackgroundDrawable(cornerDrawable);
            }

            resultList.setDivider(MainApp.currentTheme.listDivider);
            resultList.setDividerHeight(2);
            resultList.setCacheColorHint(0);
            searchEdit.setBackgroundDrawable(MainApp.currentTheme.searchBackground);
            searchEdit.setTextColor(MainApp.currentTheme.searchEditColor);
            searchEdit.setHighlightColor(MainApp.currentTheme.searchEditHitColor);
            // The hint color is set between clearing and restoring the text. initialized is false
            // during this, so onSearchTextChanged returns at once and no search starts; the old
            // value is put back afterwards.
            String skBuff = searchEdit.getText().toString();
            if (skBuff.length() > 0) {
                boolean on = initialized;
                initialized = false;
                searchEdit.setText("");
                searchEdit.setHintTextColor(MainApp.currentTheme.searchEditHitColor);
                searchEdit.setText(skBuff);
                initialized = on;
            } else {
                searchEdit.setHintTextColor(MainApp.currentTheme.searchEditHitColor);
            }
        } else {
            SkinStyle st = MainApp.themes.get(n);
            cornerDrawable.setColor(st.titleBarColor);
            findViewById(R.id.linearLayout_right_buttons).setBackgroundDrawable(cornerDrawable);

            Drawable dr = getResources().getDrawable(st.dividerRes);
            resultList.setDivider(dr);
            resultList.setDividerHeight(2);
            resultList.setCacheColorHint(0);
            searchEdit.setBackgroundResource(st.editBackgroundRes);
            searchEdit.setTextColor(st.searchEditColor);
            searchEdit.setHighlightColor(st.searchEditHitColor);
            String skBuff = searchEdit.getText().toString();
            if (skBuff.length() > 0) {
                boolean on = initialized;
                initialized = false;
                searchEdit.setText("");
                searchEdit.setHintTextColor(st.searchEditHitColor);
                searchEdit.setText(skBuff);
                initialized = on;
            } else {
                searchEdit.setHintTextColor(st.searchEditHitColor);
            }
        }
    }

    // ==================== 调整系统音量 ====================
    private void adjustVolume(final int i) {
        // Adjusts the media stream, which onCreate also binds to the hardware keys; FLAG_SHOW_UI
        // shows the system volume panel.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_SHOW_UI);
    }

    // ==================== 向上搜索 ====================
    private void jumpToHead() {
        // A negative index means there is no earlier entry, and the toast reports the start.
        int pIndex = dictionary.selectPrevious();
        if (pIndex < 0) {
            toast.showResource(R.string.msg_jmp_head, false);
        } else {
            dictionary.hideRemainingItems();
            // Passing false as autoSound means sound plays only when autoSoundCount is above 0.
            playSound(autoSoundCount, false);
        }
    }

    // ==================== 向下搜索 ====================
    private void jumpToEnd() {
        // Mirror of jumpToHead in the other direction.
        int pIndex = dictionary.selectNext();
        if (pIndex < 0) {
            toast.showResource(R.string.msg_jmp_end, false);
        } else {
            dictionary.hideRemainingItems();
            playSound(autoSoundCount, false);
        }
    }

    private View.OnClickListener jumpToHeadListener = new View.OnClickListener() {
        public void onClick(View v) {
            jumpToHead();
        }
    };

    private View.OnClickListener jumpToEndListener = new View.OnClickListener() {
        public void onClick(View v) {
            jumpToEnd();
        }
    };

    private View.OnClickListener jumpDictListener = new View.OnClickListener() {
        public void onClick(View v) {
            showJumpDialog();
        }
    };

    private View.OnClickListener clearSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            // On the home page the selected-text view is hidden too. Clearing the text then makes
            // the TextWatcher hide the delete button.
            if (pageMode == 0) {
                selectTextScroll.setVisibility(View.GONE);
            }
            searchEdit.setText("");
            // Shows the keyboard only when autoIme is on.
            toggleSoftInput(true);
        }
    };

    // ==================== 显示辞典列表便于跳转 ====================
    private void showJumpDialog() {
        // Nothing is shown when no dictionary caption is visible. The row of the topmost visible
        // dictionary is preselected, and picking a row opens that item.
        ArrayList<IconEntry> ie = dictionary.getVisibleDictCaptions();
        if (ie.size() > 0) {
            int pIndex = dictionary.findTopVisibleIndex();
            MainActivity.ItemListAdapter ad = new MainActivity.ItemListAdapter(FloatActivity.this, ie, 1, pIndex);
            AlertDialog.Builder builder = new AlertDialog.Builder(FloatActivity.this);
            builder.setTitle(R.string.dialog_jmp_title);
            builder.setSingleChoiceItems(ad, pIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dictionary.openItem(which);
                }
            });
            builder.show();
        }
    }

    // ==================== 读取设置 ====================
    private void loadPreferences() {
        // ListPreference values are stored as strings, so the numeric ones are parsed with
        // Integer.valueOf, which throws NumberFormatException on a non-numeric value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        floatOne = prefs.getBoolean("FloatOne", false);
        autoIme = prefs.getBoolean("AutoIME", true);
        autoPaste = prefs.getBoolean("AutoPaste", true);
        // These assignments write shared MainApp fields, not just this activity's state.
        MainApp.takeWordMode = Integer.valueOf(prefs.getString("TakeWord2", "2"));
        backColor = prefs.getInt("BackColor", Color.WHITE);
        fontSize = Integer.valueOf(prefs.getString("FontSize", "100"));
        popupWindow = prefs.getBoolean("PopupWindow", false);
        MainApp.unicodeIpa = prefs.getBoolean("UnicodeIpa", true);
        MainApp.smoothScroll = prefs.getBoolean("ScollMode", true);
        MainApp.languageIndex = Integer.valueOf(prefs.getString("Language", "0"));
        clipboardMonitoring = prefs.getBoolean("ClipboardMonitoring", false);
        fullScreen = prefs.getBoolean("FullScreen", false);
        autoSoundCount = Integer.valueOf(prefs.getString("AutoSoundCount", "0"));
        ttsEnabled = prefs.getBoolean("TTS", false);// 启用TTS
        volumeKeyPaging = prefs.getBoolean("TrunPageByVolKey", true);// 音量键翻页
        // 浮动按钮
        showPrevButton = prefs.getBoolean("Float_BT_Prev", true);
        showNextButton = prefs.getBoolean("Float_BT_Next", true);
        showUpButton = prefs.getBoolean("Float_BT_Up", true);
        showDownButton = prefs.getBoolean("Float_BT_Down", true);
        // null when nothing was saved, so any clipboard text then counts as new.
        lastClipboardText = prefs.getString("SaveClipboardText", null);
        // 浮动窗体的边界
        leftMargin = prefs.getInt("LeftMargin", 0);
        rightMargin = prefs.getInt("RightMargin", 0);
        topMargin = prefs.getInt("TopMargin", 0);
        bottomMargin = prefs.getInt("BottomMargin", 0);
        // -1 leaves no configuration checked in the config dialog.
        dictConfigPos = prefs.getInt("DictConfigPos", -1); // 词典配置
        // Theme index stored as a string; indexes past MainApp.themes select the custom theme
        // named by ThemeName.
        MainApp.listIndex = Integer.valueOf(prefs.getString("Theme", "1"));
        themeName = prefs.getString("ThemeName", "");
        ttsLang = Integer.valueOf(prefs.getString("TtsLang", "0"));

        floatLoad = prefs.getBoolean("Float_Load", true);
        floatInfo = prefs.getBoolean("Float_Info", false);
        floatAdd = prefs.getBoolean("Float_Add", true);
        floatToMain = prefs.getBoolean("Float_ToMain", false);

        // 取窗口高度和显示方向
        int rootHeight = getResources().getDisplayMetrics().heightPixels;
        // Clamp example: a 1920 px screen limits the margin to 960 and the height to 1920 minus
        // the margin, so a saved height of 1500 with margin 600 becomes 1320.
        floatHeight = prefs.getInt("FloatHeight", 0);
        floatGravity = prefs.getInt("FloatGravity", Gravity.TOP);
        floatMargin = prefs.getInt("FloatMargin", 0);

        // 确保上下边界合理
        if (floatMargin > (rootHeight / 2)) {
            floatMargin = rootHeight / 2;
        }
        if (floatMargin < 0) {
            floatMargin = 0;
        }
        // 确保高度合理
        if (floatHeight > (rootHeight - floatMargin)) {
            floatHeight = rootHeight - floatMargin;
        }
    }

    // ==================== 保存设置 ====================
    private void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // GuangShi holds the save time XORed with a fixed constant.
        editor.putLong("GuangShi", (System.currentTimeMillis() ^ 0x7234AB873214L));
        editor.putInt("FloatHeight", floatHeight);
        editor.putInt("FloatGravity", floatGravity);
        editor.putInt("FloatMargin", floatMargin);
        // Skipped when the geometry came from intent extras, so the user's saved margins stay.
        if (saveMargins) {
            editor.putInt("LeftMargin", contentParams.leftMargin);
            editor.putInt("RightMargin", contentParams.rightMargin);
            editor.putInt("TopMargin", contentParams.topMargin);
            editor.putInt("BottomMargin", contentParams.bottomMargin);
        }
        editor.putInt("DictConfigPos", dictConfigPos); // 词典配置
        editor.putString("SaveClipboardText", lastClipboardText);
        // History is saved only when checkKey passed and MainApp reports valid.
        if (dictReady && MainApp.getInstance().valid) {
            MainApp.getInstance().saveHistory(editor);
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    // ==================== 监听搜索窗口内容变化 ====================
    private void onSearchTextChanged() {
        // Runs after every text change, including setText calls from code, so setting the text is
        // how other methods start a search.
        if (!initialized) {
            return;
        }

        final String word = searchEdit.getText().toString().trim();
        if (word.length() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
            // setSearchTextSilently turns searching off; this return also keeps the result page
            // from being left.
            if (!searchEnabled) {
                return;
            }
            // ":about" in any letter case shows the dictionary information page instead of
            // searching.
            if (word.equalsIgnoreCase(":about")) {
                if (dictionary.showAboutDicts(floatOne)) {
                    showResultView();
                }
                return;
            }
            // 启动查询线程
            dictionary.startSearchThread(word, MainApp.resultSum, floatOne, false, MainApp.listIndex);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // Any edit while a definition is showing returns to the word list.
        if (pageMode == 1) {
            showHomeView();
        }
    }

    // ==================== 显示释义 ====================
    private void showResultView() {
        // Switches to pageMode 1; the favorite button appears only when floatAdd is set.
        if (floatAdd) {
            favoriteButton.setVisibility(View.VISIBLE);
        }
        dictionary.hideRemainingItems();
        listLayout.setVisibility(View.GONE);
        scrollFrame.setVisibility(View.VISIBLE);
        // Leaving the selected-text page unlinks selectEdit from the search box and gives the load
        // button back its config icon.
        if (pageMode == 2) {
            selectTextScroll.setVisibility(View.GONE);
            selectEdit.setSearchEditText(null);
            loadButton.setImageResource(R.drawable.button_load);
        }
        // An open text-selection action mode is closed on every page switch.
        if (DictView.actionMode != null) {
            DictView.actionMode.finish();
        }
        pageMode = 1;
        toggleSoftInput(false);
    }

    // ==================== 切换到输入窗口 ====================
    private void showHomeView() {
        // Switches to pageMode 0. It also stops speech and loading and clears the controller's
        // navigation, which the Back key reads through popNavigation.
        favoriteButton.setVisibility(View.GONE);
        dictionary.hideRemainingItems();
        listLayout.setVisibility(View.VISIBLE);
        scrollFrame.setVisibility(View.GONE);
        if (pageMode == 2) {
            selectTextScroll.setVisibility(View.GONE);
            selectEdit.setSearchEditText(null);
            loadButton.setImageResource(R.drawable.button_load);
        }
        if (DictView.actionMode != null) {
            DictView.actionMode.finish();
        }
        pageMode = 0;
        dictionary.stopTts();
        dictionary.finishLoading();
        dictionary.clearNavigation();
        toggleSoftInput(true);
    }

    // ==================== 清理退出的资源 ====================
    private void exitCleanup() {
        // Can run twice in one session: from onStop when a launcher is in front, and again from
        // onDestroy unless finishing was set. Saving and cache removal happen only when dictReady
        // is true.
        if (dictReady) {
            dictionary.getDictManager().deleteTree(dictionary.getDictManager().getCacheDir());
            dictionary.getDictManager().saveSettings(this);
            dictionary.clearNavigation();
            dictionary.shutdownTts();
            dictionary.resetView();
            savePreferences();
        }
        // initLookup stops BDPService while the panel is open; here it is started again with the
        // clipboard language flags.
        if (popupWindow || clipboardMonitoring) {

            Intent intent = new Intent(this, BDPService.class);
            intent.putExtra("ClipboardEnglish", MainApp.clipboardEnglish);
            intent.putExtra("ClipboardChinese", MainApp.clipboardChinese);
            intent.putExtra("ClipboardOther", MainApp.clipboardOther);

            // From API 26 a background app has to use startForegroundService, and the service then
            // has to call startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 (API 26) 及以上版本，使用 startForegroundService
                startForegroundService(intent);
            } else {
                // Android 8.0 以下版本，使用 startService
                startService(intent);
            }
        }
        // Once the counter returned by incrementCounter is above 20, the controller is released
        // and the process is killed, so the next open starts a new process.
        if (MainApp.getInstance().incrementCounter() > 20) {
            if (dictionary != null) dictionary.release();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // ==================== 选择配置 ====================
    private View.OnClickListener loadListener = new View.OnClickListener() {
        public void onClick(View v) {
            // On the selected-text page this is the search button set by showSearchResult, and a
            // failed lookup returns to the word list.
            if (pageMode == 2) {
                if (!lookupWithConversion()) {
                    showHomeView();
                }
            } else {
                showConfigDialog();
            }
        }
    };

    // ==================== 发音 ====================
    private View.OnClickListener soundListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only on the result page. n = 1 means the players receive n - 1 = 0.
            if (pageMode == 1) {
                playSound(1, true);
            }
        }
    };

    // ==================== 显示配置 ====================
    private void showConfigDialog() {
        // 取配置列表
        if (dictionary == null) return;
        // An empty or missing configuration list only shows a toast.
        List<String> configList = dictionary.getDictManager().configStore.getFolderNames();
        if (configList == null || configList.size() == 0) {
            toast.showResource(R.string.msg_no_config, false);
        } else {
            // 取消线程
            dictionary.cancelSearch();

            List<IconEntry> ie = new ArrayList<IconEntry>();

            Drawable dgrp = getResources().getDrawable(R.drawable.group);
            for (int i = 0; i < configList.size(); i++) {
                IconEntry ix = new IconEntry();
                ix.icon = dgrp;
                ix.name = configList.get(i);
                ie.add(ix);
            }

            // Lists the folder names with the group icon; dictConfigPos preselects the current
            // one, or none when it is -1.
            MainActivity.ItemListAdapter ad = new MainActivity.ItemListAdapter(FloatActivity.this, ie,
                    MainActivity.ItemListAdapter.TYPE_COLOR_ALT, dictConfigPos);

            ArrayAdapter<String> aa = new ArrayAdapter<String>(FloatActivity.this, android.R.layout.select_dialog_item,
                    configList);
            AlertDialog.Builder builder = new AlertDialog.Builder(FloatActivity.this);
            builder.setTitle(R.string.dialog_load_config_title);
            builder.setSingleChoiceItems(ad, dictConfigPos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Waits for any search thread before changing which dictionaries are excluded.
                    dictionary.joinSearch();
                    // On success the choice is remembered, the dictionaries are reloaded and the
                    // settings saved. The current keyword is then searched again synchronously
                    // (start, then joinSearch), so the result page can reselect it right away.
                    if (dictionary.getDictManager().configStore.applyExclusions(i, dictionary.getDictManager().getEntries(),
                            dictionary.getDictManager().getCacheDir())) {
                        dictConfigPos = i;
                        toast.showResource(R.string.msg_load_config_ok, true);
                        dictionary.getDictManager().reloadAll();
                        dictionary.getDictManager().saveSettings(FloatActivity.this);
                        if (!initialized) {
                            return;
                        }
                        String sKeyword = searchEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(sKeyword)) {
                            deleteButton.setVisibility(View.VISIBLE);
                            if (!searchEnabled) {
                                return;
                            }
                            // 启动查询线程
                            dictionary.setPendingEntry(null);
                            dictionary.startSearchThread(sKeyword, MainApp.resultSum, floatOne, false, MainApp.listIndex);
                            dictionary.joinSearch();
                            // On the result page the controller's current query is reselected; if
                            // it is not found under the new configuration, the word list is shown.
                            // In both cases the query is added to history.
                            if (pageMode == 1) {
                                sKeyword = dictionary.getCurrentQuery();
                                if (dictionary.selectGroupByName(sKeyword)) {
                                    dictionary.hideRemainingItems();
                                } else {
                                    showHomeView();
                                }
                                dictionary.addToHistory(sKeyword, false, -1);
                            }
                        }

                    }
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    private List<String> getHomeApps() {
        // Package names of every activity that answers the launcher home intent;
        // isHomeTaskForeground compares against them.
        List<String> homes = new ArrayList<String>();
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            homes.add(info.activityInfo.packageName);
        }
        return homes;
    }

    public void playSound(int n, boolean autoSound) {
        // Callers pass (autoSoundCount, autoSoundCount > 0), which reduces to n > 0. The fallback
        // order is: recorded sound for the query with dots removed, then the trimmed text, then
        // TTS, then the current entry's audio. Example: " U.S. " tries " US ", then "US", then
        // speaks " US ".
        if (autoSound || n > 0) {
            if (dictionary.getCurrentQuery() != null) {
                String query = dictionary.getCurrentQuery();
                query = query.replace(".", "");
                if (!dictionary.playWordSound(query, false, n - 1)) {
                    String query1 = query.trim(); // 去掉首尾空格
                    // The trimmed retry is skipped when trimming changes nothing.
                    if (query.equals(query1) || !dictionary.playWordSound(query1, false, n - 1)) {
                        if (!dictionary.speak(query, false)) { // 调用TTS失败
                            dictionary.playCurrentAudio(n - 1);
                        }
                    }
                }
            }
        }
    }

    public void setSearchTextSilently(String text) {
        // Disables searching for this one setText. onSearchTextChanged still shows the delete
        // button but neither searches nor leaves the result page. Back uses this to restore an
        // earlier query.
        searchEnabled = false;
        searchEdit.setText(text);
        searchEnabled = true;
    }

    public void showSearchResult(final String result, int bgColor) {
        // Switches to pageMode 2. The selectable text replaces both the list and the definitions,
        // the load button becomes a search button, and selectEdit is linked to the search box.
        selectEdit.setBackgroundColor(bgColor);
        loadButton.setImageResource(R.drawable.ic_btn_search);
        loadButton.setVisibility(View.VISIBLE);
        scrollFrame.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        selectTextScroll.setVisibility(View.VISIBLE);
        favoriteButton.setVisibility(View.GONE);
        if (DictView.actionMode != null) {
            DictView.actionMode.finish();
        }
        selectEdit.setSearchEditText(searchEdit);
        pageMode = 2;
        if (result != null) {
            // Only the part from just after "</style>" to the end of the last "</body>" is
            // rendered. If "</style><body" is missing or at index 0, or there is no "</body>"
            // (lastIndexOf gives -1, so r becomes 6, which is below q), the previous text stays.
            int p = result.indexOf("</style><body");
            if (p > 0) {
                int q = p + "</style>".length();
                int r = result.lastIndexOf("</body>");
                r += "</body>".length();
                if (r > q) {
                    p = q;
                    q = r;
                    final String s = result.substring(p, q);
                    selectEdit.setText(Html.fromHtml(s));
                }
            }
            selectEdit.setFocusable(true);
        }
    }

    public boolean lookupWithConversion() {
        // Returns true after opening the result page; it plays no sound, which is left to the
        // callers.
        if (!initialized) {
            return false;
        }
        try {
            final String key = searchEdit.getText().toString().trim();
            if (key.length() > 0) {
                if (dictionary.selectGroupByName(key)) {
                    showResultView();
                    return true;
                }
                // Fallbacks depend on MainApp.langTrans: 1 or 4 convert with PinyinInitialsUtil,
                // and 2 or 5 with PinyinUtil, where 4 and 5 pass true as the third argument. A
                // converted key is looked up only when it differs from the typed one; other values
                // get no fallback.
                String key1 = key;
                if (MainApp.langTrans == 1 || MainApp.langTrans == 4) {
                    key1 = PinyinInitialsUtil.convert(key, false, MainApp.langTrans == 4);
                    if (key1.equals(key) || !dictionary.selectGroupByName(key1)) {
                        key1 = key;
                    } else {
                        showResultView();
                        return true;
                    }
                }
                if (MainApp.langTrans == 2 || MainApp.langTrans == 5) {
                    key1 = PinyinUtil.convert(key, false, MainApp.langTrans == 5);
                    if (!key1.equals(key) && dictionary.selectGroupByName(key1)) {
                        showResultView();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and gives false.
            e.printStackTrace();
        }
        return false;
    }

    public int getPageMode() {
        return pageMode;
    }

    /**
     * Uses the deprecated android.text.ClipboardManager. Its getText returns null when the
     * clipboard holds no text, and the exception that follows also yields null here.
     */
    @SuppressWarnings("deprecation")
    public String getClipboardText() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            return cm.getText().toString();
        } catch (Exception e) {
            return null;
        }
    }

    public int getAutoSoundCount() {
        return autoSoundCount;
    }

    public boolean isHomeTaskForeground() {
        // True when the top task belongs to any launcher package. getRunningTasks is restricted on
        // newer platform versions and may report only this app's own tasks.
        ActivityManager cm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (cm == null)
            return false;
        List<ActivityManager.RunningTaskInfo> rti = cm.getRunningTasks(1);
        if (rti.size() > 0) {
            List<String> s = getHomeApps();
            ActivityManager.RunningTaskInfo ti = rti.get(0);
            for (String n : s) {
                if (n.equals(ti.topActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ==================== 回调 语音输入 ====================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fill the list view with the strings the recognizer thought it could have heard
        if (requestCode == 3 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            showSpeakResults(matches);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainApp.getInstance().applyLanguage(this, false);
        MainApp.getInstance().webMenuLabels = getResources().getStringArray(R.array.web_list_menu);
        super.onCreate(savedInstanceState);

        toast = new ToastHelper(this);
        // When checkKey(false) fails, initLookup never runs and dictionary stays null.
        dictReady = MainApp.instance.checkKey(false);

        setContentView(R.layout.activity_float_main);

        // 初始化变量
        outerFrame = (FrameLayout) findViewById(R.id.frameLayout1);
        scrollFrame = (FrameLayout) findViewById(R.id.frameLayout_ScrollView);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        resultList = (RefreshListView) findViewById(R.id.listView1);
        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        favoriteButton = (ImageButton) findViewById(R.id.btn_favorites);
        loadButton = (ImageButton) findViewById(R.id.btn_load);
        ImageView moveImageView = (ImageView) findViewById(R.id.imageMove);
        ImageButton speakButton = (ImageButton) findViewById(R.id.btn_speak);
        ImageButton mainButton = (ImageButton) findViewById(R.id.tomain);

        searchEdit = (EditText) findViewById(R.id.edit_search);
        selectEdit = (SelectEditText) findViewById(R.id.editSelect);

        contentLayout = (LinearLayout) findViewById(R.id.linearLayout_Content);
        listLayout = (LinearLayout) findViewById(R.id.linearLayoutList);

        contentScroll = (FastScrollView) findViewById(R.id.scrollView_Content);
        selectTextScroll = (ScrollView) findViewById(R.id.scrollView_SelectText);

        mainLayout = (LinearLayout) findViewById(R.id.linearLayout_main1);
        // contentParams is the object the layout already holds; later edits take effect through
        // setLayoutParams.
        contentParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();// 自定义的控件布局
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(closeListener);

        // 读取设置
        loadPreferences();

        // 设置按钮事件
        if (floatToMain) {
            mainButton.setOnClickListener(openMainListener);
        } else {
            mainButton.setVisibility(View.GONE);
        }

        if (floatLoad) {
            loadButton.setOnClickListener(loadListener);
        } else {
            loadButton.setVisibility(View.GONE);
        }

        if (floatInfo) {
            speakButton.setOnClickListener(speechListener);

            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            // When no activity handles speech recognition, the button keeps its listener but shows
            // the info icon, matching the about-page fallback in speechListener.
            if (activities.size() == 0) {
                speakButton.setImageResource(R.drawable.ic_btn_info);
            }
        } else {
            speakButton.setVisibility(View.GONE);
        }

        // 设置滚动窗体的背景色
        boolean tpBack = !MainApp.plainTitle && MainApp.showBorder;
        // Black when a border is drawn and the title is not plain; otherwise the user's BackColor.
        scrollFrame.setBackgroundColor(tpBack ? Color.BLACK : backColor);
        // 将音量按钮绑定为调节媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 不让搜索窗口获得焦点
        searchEdit.clearFocus();
        inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The live layout params of rootLayout inside the outer frame; all the drag code edits
        // this object.
        windowParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();

        // 读取Intent数据
        final int intentHeight = getIntent().getIntExtra("EXTRA_HEIGHT", 0);
        // EXTRA_FULLSCREEN overrides the preference; when the extra is absent the preference value
        // is kept.
        fullScreen = getIntent().getBooleanExtra("EXTRA_FULLSCREEN", fullScreen);
        if (fullScreen) {
            setFullScreenFlag(fullScreen);
        }
        float density = getResources().getDisplayMetrics().density;
        cornerDrawable = new GradientDrawable();
        cornerRadius = density * 5.0f;
        // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded; at density 3 the radius is 15 px.
        float[] r = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0 };
        cornerDrawable.setCornerRadii(r);
        // 如果高度为正，则使用由Intent传入的参数
        if (intentHeight > 0) {
            saveMargins = false; // 保存布局边框
            // A positive EXTRA_HEIGHT makes the caller's geometry win, with gravity defaulting to
            // BOTTOM and margins to 0.
            windowParams.height = intentHeight;
            windowParams.gravity = getIntent().getIntExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
            contentParams.leftMargin = getIntent().getIntExtra("EXTRA_MARGIN_LEFT", 0);
            contentParams.rightMargin = getIntent().getIntExtra("EXTRA_MARGIN_RIGHT", 0);
            contentParams.topMargin = getIntent().getIntExtra("EXTRA_MARGIN_TOP", 0);
            contentParams.bottomMargin = getIntent().getIntExtra("EXTRA_MARGIN_BOTTOM", 0);
        } else {
            // Saved geometry is applied only when it differs from the layout default: a margin, a
            // height, or bottom gravity. The margin goes to the top or bottom side according to
            // the gravity.
            if (floatMargin > 0 || floatHeight > 0 || floatGravity == Gravity.BOTTOM) {
                if (floatGravity == Gravity.TOP) {
                    windowParams.topMargin = floatMargin;
                } else {
                    windowParams.bottomMargin = floatMargin;
                }
                windowParams.gravity = floatGravity;
                windowParams.height = floatHeight;
                rootLayout.setLayoutParams(windowParams);
            }
            contentParams.leftMargin = leftMargin;
            contentParams.rightMargin = rightMargin;
            contentParams.topMargin = topMargin;
            contentParams.bottomMargin = bottomMargin;
        }
        mainLayout.setLayoutParams(contentParams);

        // Pads the close button by the corner radius plus the left and bottom margins.
        closeButton.setPadding((int) (cornerRadius + contentParams.leftMargin), (int) cornerRadius,
                (int) cornerRadius, (int) (cornerRadius + contentParams.bottomMargin));

        // 显示或隐藏浮动按钮
        setFloatButtons(showPrevButton || showNextButton || showUpButton || showDownButton);

        // 点击透明区域退出
        outerFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the transparent area closes the panel; finishing stays false, so
                // cleanup runs.
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
            }
        });

        // 触摸移动事件
        View.OnTouchListener rootOnTouchListener = new View.OnTouchListener() {
            // Shared by outerFrame and rootLayout. Touches above the panel's midpoint drag its top
            // edge, and those below it drag its bottom edge. Shrinking stops at one third of the
            // outer frame height. The anchoring switches between top and bottom whenever the gap
            // on the far side becomes smaller than the current margin.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        // 记录初始状态
                        if (windowParams.height < 0) {
                            // MATCH_PARENT and WRAP_CONTENT are negative, so the measured height
                            // replaces them before any arithmetic.
                            windowParams.height = rootLayout.getHeight();
                        }
                        floatHeight = windowParams.height;
                        floatGravity = windowParams.gravity;
                        // Takes a snapshot of the geometry; which margin is read depends on the
                        // edge the panel is anchored to.
                        floatMargin = floatGravity == Gravity.TOP ? windowParams.topMargin : windowParams.bottomMargin;
                        if (floatMargin < 0) {
                            floatMargin = 0;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // 点击判断
                        long duration = System.currentTimeMillis() - touchDownTime;
                        // Longer presses count as drags and are consumed without closing the
                        // panel.
                        if (duration > 200) {
                            return true;
                        }

                        int x = (int) event.getRawX();
                        // A short tap left or right of mainLayout's span closes the panel; with
                        // leftMargin 40 and width 1000, x below 40 or above 1040 closes it.
                        if (x < contentParams.leftMargin || x > (contentParams.leftMargin + mainLayout.getWidth())) {
                            finish();
                            overridePendingTransition(R.anim.fade_out, 0);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int rawY = (int) event.getRawY();
                        // topY is the panel's current top on screen; a rawY above the panel's
                        // midpoint means the top edge is being dragged.
                        int offY, topY = rootLayout.getTop();
                        int[] location = new int[2];
                        rootLayout.getLocationOnScreen(location);
                        topY = location[1];

                        if (rawY < (topY + floatHeight / 2)) {
                            // A positive offY means the finger moved up, which grows the panel at
                            // the top.
                            offY = lastRawY - rawY;
                            if (offY == 0) {
                                break;
                            }
                            // 处理上方移动的情况
                            if (offY > 0) {
                                // 上移
                                if (floatGravity == Gravity.TOP) {
                                    // 向上扩展高度
                                    if (floatMargin > offY) {
                                        // Growth into the top margin stops at the frame edge: with
                                        // margin 30 and offY 50, the height grows by 30 and the
                                        // margin becomes 0.
                                        floatHeight += offY;
                                        floatMargin -= offY;
                                    } else if (floatMargin > 0) {
                                        floatHeight += floatMargin;
                                        floatMargin = 0;
                                    }
                                    windowParams.height = floatHeight;
                                    windowParams.topMargin = floatMargin;
                                } else {
                                    floatHeight += offY;

                                    // topY is now the free space above the bottom-anchored panel;
                                    // the height is capped so this space never goes negative.
                                    topY = outerFrame.getHeight() - floatHeight - floatMargin;
                                    if (topY < 0) {
                                        floatHeight = outerFrame.getHeight() - floatMargin;
                                        topY = 0;
                                    }
                                    windowParams.height = floatHeight;
                                    // 切换到顶部布局
                                    if (topY < floatMargin) {
                                        // When the free space above is smaller than the bottom
                                        // margin, the panel switches to top anchoring with that
                                        // space as its margin, so it stays where it is on screen.
                                        windowParams.topMargin = topY;
                                        floatMargin = topY;

                                        windowParams.gravity = Gravity.TOP;
                                        floatGravity = Gravity.TOP;

                                        windowParams.bottomMargin = 0;
                                    }
                                }
                                rootLayout.setLayoutParams(windowParams);
                            }
                            // 下移
                            else {
                                // Moving the top edge down shrinks the panel; for a top-anchored
                                // panel the margin grows by the same amount.
                                if (floatGravity == Gravity.TOP) {
                                    // 检查高度是否过小
                                    if (floatHeight + offY < outerFrame.getHeight() / 3)
                                        break;
                                    floatMargin -= offY;
                                    windowParams.topMargin = floatMargin;

                                    floatHeight += offY;
                                    windowParams.height = floatHeight;

                                    // Same switch test as for growth, but toward bottom anchoring.
                                    topY = outerFrame.getHeight() - floatHeight - floatMargin;
                                    // 切换到底部布局
                                    if (topY < floatMargin) {
                                        windowParams.bottomMargin = topY;
                                        floatMargin = topY;

                                        windowParams.gravity = Gravity.BOTTOM;
                                        floatGravity = Gravity.BOTTOM;

                                        windowParams.topMargin = 0;
                                    }
                                } else {
                                    // 减小高度，不小于外框的1/3
                                    floatHeight += offY;
                                    // A bottom-anchored panel only loses height here, clamped at
                                    // one third of the outer frame.
                                    if (floatHeight < outerFrame.getHeight() / 3) {
                                        floatHeight = outerFrame.getHeight() / 3;
                                        windowParams.height = floatHeight;
                                    } else {
                                        windowParams.height = floatHeight;
                                    }
                                }
                                rootLayout.setLayoutParams(windowParams);
                            }
                        }
                        // 处理下方移动的情况
                        else {
                            // Below the midpoint, a positive offY means the finger moved down,
                            // which grows the panel at the bottom.
                            offY = rawY - lastRawY;
                            if (offY == 0) {
                                break;
                            }
                            // 向下移动
                            if (offY > 0) {
                                if (floatGravity != Gravity.BOTTOM) {
                                    // 向下扩展高度，
                                    floatHeight += offY;
                                    topY = outerFrame.getHeight() - floatHeight - floatMargin;
                                    if (topY < 0) {
                                        floatHeight = outerFrame.getHeight() - floatMargin;
                                        topY = 0;
                                    }

                                    windowParams.height = floatHeight;
                                    // 切换到底部布局
                                    if (topY < floatMargin) {
                                        windowParams.bottomMargin = topY;
                                        floatMargin = topY;

                                        windowParams.gravity = Gravity.BOTTOM;
                                        floatGravity = Gravity.BOTTOM;

                                        windowParams.topMargin = 0;
                                    }
                                } else {
                                    // Mirror of the top case: growth is limited by the remaining
                                    // bottom margin.
                                    if (floatMargin > offY) {
                                        floatHeight += offY;
                                        floatMargin -= offY;
                                    } else if (floatMargin > 0) {
                                        floatHeight += floatMargin;
                                        floatMargin = 0;
                                    }
                                    windowParams.height = floatHeight;
                                    windowParams.bottomMargin = floatMargin;
                                }
                                rootLayout.setLayoutParams(windowParams);
                            }
                            // 向上移动
                            else {
                                if (floatGravity != Gravity.BOTTOM) {
                                    // 减小高度，不小于外框的1/3
                                    floatHeight += offY;
                                    if (floatHeight < outerFrame.getHeight() / 3) {
                                        floatHeight = outerFrame.getHeight() / 3;
                                        windowParams.height = floatHeight;
                                    } else {
                                        windowParams.height = floatHeight;
                                    }
                                } else {
                                    // 检查高度是否过小
                                    if (floatHeight + offY < outerFrame.getHeight() / 3)
                                        break;
                                    // Moving the bottom edge up raises a bottom-anchored panel by
                                    // growing its bottom margin while the height shrinks.
                                    floatMargin -= offY;
                                    windowParams.bottomMargin = floatMargin;
                                    floatHeight += offY;
                                    windowParams.height = floatHeight;
                                    // 切换到顶部布局
                                    topY = outerFrame.getHeight() - floatHeight - floatMargin;
                                    if (topY < floatMargin) {
                                        windowParams.topMargin = topY;
                                        floatMargin = topY;

                                        windowParams.gravity = Gravity.TOP;
                                        floatGravity = Gravity.TOP;

                                        windowParams.bottomMargin = 0;
                                    }
                                }
                                rootLayout.setLayoutParams(windowParams);
                            }
                        }
                        break;
                }
                // Updated after every event, including ACTION_DOWN, so the first move is measured
                // from the touch-down point; the early return for long presses skips this.
                lastRawY = (int) event.getRawY();
                // Events are consumed only on rootLayout. On outerFrame, returning false lets its
                // click listener close the panel.
                return v.getId() == R.id.relativeLayout1;
            }
        };

        // 对透明区域和外围边框设置触控事件
        outerFrame.setOnTouchListener(rootOnTouchListener);
        rootLayout.setOnTouchListener(rootOnTouchListener);

        // 移动按钮触摸事件
        moveImageView.setOnTouchListener(new View.OnTouchListener() {
            // Move handle: horizontal drags set equal side margins. Vertical drags shift the whole
            // panel by changing its margin while the height stays the same, except at the bottom
            // edge.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录初始状态
                        if (windowParams.height < 0) {
                            windowParams.height = rootLayout.getHeight();
                        }
                        floatHeight = windowParams.height;
                        floatGravity = windowParams.gravity;
                        // Unlike the frame listener, this does not clamp a negative margin to 0.
                        floatMargin = floatGravity == Gravity.TOP ? windowParams.topMargin : windowParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int rawY = (int) event.getRawY();
                        int rawX = (int) event.getRawX();
                        int offY, offX = rawX - lastRawX;
                        // The side margin is the current left margin plus the offset, clamped to
                        // between 0 and one sixth of the panel width; the top and bottom margins
                        // follow it up to 10. Example: width 1080, margin 150 and a 60 px drag
                        // right give sides of 180 and top and bottom of 10.
                        if (offX != 0) {
                            // 左右移动时调整左右边距
                            offX += contentParams.leftMargin;
                            if (offX < 0) {
                                offX = 0;
                            }
                            if (offX > rootLayout.getWidth() / 6) {
                                offX = rootLayout.getWidth() / 6;
                            }

                            contentParams.leftMargin = contentParams.rightMargin = offX;
                            if (offX > 10) {
                                offX = 10;
                            }
                            contentParams.topMargin = contentParams.bottomMargin = offX;
                            mainLayout.setLayoutParams(contentParams);
                            closeButton.setPadding((int) (cornerRadius + contentParams.leftMargin),
                                    (int) cornerRadius, (int) cornerRadius,
                                    (int) (cornerRadius + contentParams.bottomMargin));
                        }
                        if (windowParams.gravity == Gravity.BOTTOM) {
                            offY = rawY - lastRawY;
                            if (offY == 0) {
                                break;
                            }

                            // Dragging down: once the bottom margin reaches 0, the rest of the
                            // offset shrinks the panel while it is taller than one third of the
                            // frame.
                            if (offY > 0) {
                                // 向下移动
                                if (floatMargin > offY) {
                                    floatMargin -= offY;
                                } else {
                                    offY -= floatMargin;
                                    floatMargin = 0;
                                }
                                // 处理底边移动
                                windowParams.bottomMargin = floatMargin;
                                if (floatMargin <= 0 && floatHeight > outerFrame.getHeight() / 3) {
                                    floatHeight -= offY;
                                    windowParams.height = floatHeight;
                                }
                            }
                            // 向上移动
                            else {
                                // Dragging up grows the bottom margin; when the space above drops
                                // below it, the panel switches to top anchoring.
                                floatMargin -= offY;
                                windowParams.bottomMargin = floatMargin;
                                // 切换到顶部布局
                                offY = outerFrame.getHeight() - floatHeight - floatMargin;
                                if (offY < floatMargin) {
                                    windowParams.topMargin = offY;
                                    floatMargin = offY;

                                    windowParams.gravity = Gravity.TOP;
                                    floatGravity = Gravity.TOP;

                                    windowParams.bottomMargin = 0;
                                }
                            }
                            rootLayout.setLayoutParams(windowParams);
                        } else {
                            // 向上移动
                            offY = lastRawY - rawY;
                            if (offY > 0) {
                                floatMargin -= offY;
                                // Margins under 10 px snap to 0, which docks the panel against the
                                // top edge.
                                if (floatMargin < 10) {
                                    floatMargin = 0;
                                }
                                windowParams.topMargin = floatMargin;
                            }
                            // 向下移动
                            else {
                                floatMargin -= offY;
                                windowParams.topMargin = floatMargin;
                                // 切换到底部布局
                                offY = outerFrame.getHeight() - floatHeight - floatMargin;
                                if (offY < floatMargin) {
                                    windowParams.bottomMargin = offY;
                                    floatMargin = offY;

                                    windowParams.gravity = Gravity.BOTTOM;
                                    floatGravity = Gravity.BOTTOM;

                                    windowParams.topMargin = 0;
                                }
                            }
                            rootLayout.setLayoutParams(windowParams);
                        }
                        break;
                }
                lastRawY = (int) event.getRawY();
                lastRawX = (int) event.getRawX();
                return false;
            }
        });

        // ==================== 监听搜索窗口的输入 ====================
        class SearchTextWatcher implements TextWatcher {
            public void afterTextChanged(Editable s) {
                // Every change, whether typed or set in code, goes through onSearchTextChanged.
                onSearchTextChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }

        searchEdit.addTextChangedListener(new SearchTextWatcher());
        searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                String title = searchEdit.getText().toString().trim();
                // With an empty box and nothing on the clipboard, the input method picker opens.
                // Returning false lets the default long-press behavior run in every case.
                if (title.length() == 0) {
                    String s = getClipboardText();
                    if (s != null && s.length() > 0) {
                        return false;
                    }
                    inputMethod.showInputMethodPicker();
                }
                return false;
            }
        });

        searchEdit.setOnKeyListener(wordKeyListener);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String key = searchEdit.getText().toString().trim();
                // selectGroupItem receives position - 1, so the list's first row maps to -1.
                if (dictionary.selectGroupItem(key, position - 1)) {
                    showResultView();
                    playSound(autoSoundCount, autoSoundCount > 0);
                }
            }
        });

        // 下拉刷新回调
        resultList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            public void onRefresh(boolean b) {
                // true selects all the search text and shows the keyboard even when autoIme is
                // off; false hides it through toggleSoftInput.
                if (b) {
                    searchEdit.selectAll();
                    inputMethod.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    toggleSoftInput(false);
                }
            }
        });

        deleteButton.setOnClickListener(clearSearchListener);
        favoriteButton.setOnClickListener(favoriteListener);
        favoriteButton.setOnLongClickListener(favoriteLongListener);

        if (dictReady) {
            // Without a valid key the panel has no controller and never starts lookupThread.
            initLookup();
        }
    }

    /** The setup that runs once checkKey has passed (dictReady): the shared controller and the lookup. */
    void initLookup() {
            // Takes the controller shared through MainApp and points it at this activity's views
            // and settings.
            dictionary = MainApp.getHelper();
            MainApp.getInstance().initOnce(this);
            // An index past the built-in themes needs the named custom theme; if that fails to
            // load, the index falls back to 1.
            if (MainApp.listIndex >= MainApp.themes.size()) {
                if (!MainApp.instance.loadTheme(themeName)) {
                    MainApp.listIndex = 1;
                }
            }
            applyTheme(MainApp.listIndex);
            dictionary.refreshMultiAdapter(MainApp.listIndex);
            dictionary.setContext(this);
            dictionary.setViews(contentScroll, contentLayout);
            dictionary.setListMode(false);
            dictionary.setGroupListView(resultList);
            dictionary.setFuzzy(floatOne);
            dictionary.setFontSize(fontSize);
            // If the controller is in main-window mode, that activity's auto-next is turned off
            // and the activity finished before the controller is attached here.
            if (dictionary.isMainMode()) {
                dictionary.getMainActivity().setAutoNextEnabled(false);
                dictionary.getMainActivity().finish();
            }
            dictionary.attachFloat(this);
            dictionary.clearNavigation(); // 重置标记,防止影响主窗口
            dictionary.setTtsEnabled(ttsEnabled);
            dictionary.setTtsLanguage(ttsLang);

            // A usage report is sent only in mode 5, with a network and more than 72 hours after
            // MainApp.timestamp; saveRegistration moves that timestamp forward.
            if (MainApp.getInstance().getMode() == 5) {
                if (UpdateChecker.isNetworkAvailable(this)) {
                    if (System.currentTimeMillis() - MainApp.timestamp > 259200000L) {
                        reportUsage();
                    }
                }
            }
            // Comes after the controller setup. A Thread can be started only once, so this method
            // has to run only once per activity.
            lookupThread.start();

            if (popupWindow || clipboardMonitoring) {
                // The service stays stopped while the panel is open; exitCleanup starts it again.
                stopService(new Intent(this, BDPService.class));
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finishing is set only when handing over to MainActivity, and then cleanup is skipped.
        if (!finishing) {
            exitCleanup();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the brand checked here, the menu key is swallowed on down and opens the options menu
        // on key up.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        if (!dictReady) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open text-selection mode; all other Back handling is in
            // onKeyUp.
            if (DictView.actionMode != null) {
                DictView.actionMode.finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // On the result page with paging on, volume up scrolls up unless already at the top;
            // at the top it does nothing but is still consumed. Without paging, or on other pages,
            // it changes the media volume.
            if (pageMode == 1 && volumeKeyPaging && contentScroll.getScrollY() > 0) {
                int y = contentScroll.getScrollY() - contentScroll.getHeight() + 30;
                contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
            } else if (pageMode != 1 || !volumeKeyPaging) {
                adjustVolume(AudioManager.ADJUST_RAISE);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Pages down until the bottom of the viewport reaches contentLayout's height; at the
            // end the key is consumed with no effect.
            if (pageMode == 1 && volumeKeyPaging
                    && contentScroll.getScrollY() + contentScroll.getHeight() < contentLayout.getHeight()) {
                int y = contentScroll.getScrollY() + contentScroll.getHeight() - 30;
                contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
            } else if (pageMode != 1 || !volumeKeyPaging) {
                adjustVolume(AudioManager.ADJUST_LOWER);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set only in openMainListener, before finish, so that onDestroy skips exitCleanup.
     */
    private boolean finishing = false;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        if (!dictReady) {
            return super.onKeyUp(keyCode, event);
        }
        // Key-ups of the volume keys are consumed while they page, so the default handling never
        // sees them.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && pageMode == 1
                && volumeKeyPaging) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps out in order: from selected text to the result page, then a pending
            // scroll restore, then the previous query from the navigation stack, restored silently
            // and searched again. Only after that does Back close the panel.
            if (pageMode == 2) {
                showResultView();
                return true;
            } else {
                if (dictionary.restoreScrollIfNeeded(true)) {
                    return true;
                }
                DictResultController.HistoryEntry he = dictionary.popNavigation();
                if (he != null) {
                    setSearchTextSilently(he.query);
                    dictionary.setPendingEntry(he);
                    dictionary.searchAndShow(he.query, false, floatOne, false, 0, 0, 0);
                    return true;
                }
            }
            // The finish and fade run only when the default handler reports that it handled the
            // key.
            boolean rv = super.onKeyUp(keyCode, event);
            if (rv) {
                finish();
                overridePendingTransition(R.anim.fade_out, 0);
            }
            return rv;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before initialization new intents are dropped, not queued.
        if (!initialized) {
            return;
        }
        boolean newQuery = handleIncomingIntent(intent);
        // Same clipboard fallback as in lookupHandler, with the same length and repeat checks.
        if (!newQuery && autoPaste) {
            String text = getClipboardText();
            if (text != null) {
                int tLen = text.length();
                if (tLen > 0 && tLen < MainApp.clipboardTextLen && !text.equals(lastClipboardText)) {
                    lastClipboardText = text;
                    searchEdit.setText(text);
                    if (dictionary.selectGroupByName(text)) {
                        showResultView();
                        playSound(autoSoundCount, autoSoundCount > 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each time the panel comes to the front, the shared controller is pointed back at this
        // activity's views and flags; dictionary is null when checkKey failed.
        if (dictionary != null) {
            dictionary.setViews(contentScroll, contentLayout);
            dictionary.setFuzzy(floatOne);
            dictionary.setGroupListView(resultList);
            dictionary.attachFloat(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Cleanup on stop runs only when a launcher task is on top; other stops leave the state
        // unchanged.
        if (isHomeTaskForeground()) {
            exitCleanup();
        }
        super.onStop();
    }

}
