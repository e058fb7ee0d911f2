package cn.velvevik.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorListener;
import android.os.Build;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DeviceInfo;
import cn.velvevik.lib.SelectionListener;
import cn.velvevik.lib.UpdateChecker;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    private int viewMode = 0;
    private int historyMode = 0;
    private boolean addCounts;
    private boolean copyrightVisible = true;
    private String appTitle;
    private ImageButton[] menuButtons = new ImageButton[13];
    private boolean[] buttonEnabled = new boolean[13];
    private int[] toolbar1Order = new int[10];
    private Toolbar toolbar;
    public EditText searchEdit;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private RefreshListView mainListView;
    private RefreshListView historyListView;
    private FastScrollView fastScrollView;
    private LinearLayout contentLayout;
    private LinearLayout bottomBar2;
    private FrameLayout bottomBar6;
    private boolean fuzzyEnabled = false;
    private LinearLayout bottomBar3;
    private LinearLayout bottomBar4;
    public int currentMode;
    public DictResultController dictManager = null;
    private KeywordListController historyAdapter = null;
    private FrameLayout contentFrame;
    private FrameLayout historyFrame;
    private LinearLayout detailLayout;
    private LinearLayout browseLayout; // 浏览布局
    private View compactView;
    boolean inCall = false;
    private long lastPlayTime;
    private boolean searchOne = false; // true: one mode, false: all mode
    private boolean hideToolBar = false;
    private boolean alwaysBox = false;
    private boolean fullscreen = false; // 全屏模式标志
    private boolean compactMode = false;
    private boolean active = true;
    private boolean isOffline = false;
    private boolean backToMain = false;
    private boolean floatBtLoad;
    private boolean floatBtDown;
    private boolean floatBtStop;
    private boolean floatBtNext;
    private boolean needsRefresh = true; // 标记是否需要刷新
    private boolean isSwitching = false;
    public boolean isVisible = true;
    
    class CallStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) 
        {
            // Only reacts while inCall is set; otherwise every state change is passed straight to
            // super.
            if ( inCall )
            {   
                switch(state) 
                {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // On ringing, drops pending what-0 messages so auto-next stops advancing,
                        // then silences playback.
                        if ( autoNextHandler != null )
                            autoNextHandler.removeMessages(0);
                        dictManager.stopAudio();
                        break;
                    // Off-hook needs nothing: playback was already stopped when the phone rang.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // When the call ends, sends the same start message as the auto-next
                        // dialog, so auto-next resumes only if a handler exists.
                        if ( autoNextHandler != null )
                        {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 1;
                            autoNextHandler.sendMessage(msg);
                        }
                        break;                    
                }
            }
            
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private int autoNextDelayTime;
    private int autoNextSoundCount;

    private UpdateChecker registerTask = null;

    SensorListener sensor = null;

    public ToastHelper toaster = null;

    private boolean popupSwitch = false;
    private int favoritesSortMode;
    private boolean clipboardMonitoring;
    
    MenuHandler clickHandler = new MenuHandler();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_load:
                loadDictionaries();
                break;
            case R.id.menu_search_mode:
                searchOne = !searchOne;
                toaster.showResource(searchOne ? R.string.msg_search_one_mode : R.string.msg_search_all_mode, true);
                // The fuzzy flag follows the search mode; onResume re-applies it from searchOne.
                dictManager.setFuzzy(searchOne);
                // 如果当前有搜索词，立即更新搜索结果
                String searchWord = searchEdit.getText().toString();
                if (searchWord.length() > 0) {
                    // Clears the old group list before re-running the current word so results from
                    // the previous mode are not kept.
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
                    onSortChanged();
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
                    onSortChanged();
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
                    onSortChanged();
                }
                break;
            case R.id.menu_full_search:
                // Full and fuzzy search are skipped when no entries are loaded.
                if (dictManager.getDictManager().getEntryCount() > 0)
                    fullSearch();
                break;
            case R.id.menu_fuzzy:
                if (dictManager.getDictManager().getEntryCount() > 0)
                    fuzzySearch();
                break;
            case R.id.menu_export:
                setClipboardMode(viewMode == 2);
                break;
            case R.id.menu_import:
                importWords(viewMode == 2);
                break;
            case R.id.menu_editor:
                actionMode = startSupportActionMode(actionModeCallback);
                // From Android M the toolbar is made INVISIBLE, keeping its space; earlier
                // versions remove it with GONE.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    toolbar.setVisibility(View.INVISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
                if (historyAdapter != null) {
                    historyAdapter.setSelectMode(true, new SelectionListener() {
                        @Override
                        public void onSelect(int count) {
                            // The selection callback can fire after the action mode ends, hence
                            // the null check.
                            if (actionMode != null) {
                                actionMode.b(String.format(getResources().getString(R.string.action_mode_selected), count));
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
                // Marks the activity inactive while the password screen is in front.
                active = false;
                break;
            case R.id.menu_add_size:
                // Larger text means a narrower left pane: weight drops by 4 only while at least
                // 10, so it never goes below 6 (e.g. 10 to 6).
                if (leftLinearLayoutWeight >= 10) {
                    leftLinearLayoutWeight -= 4;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, leftLinearLayoutWeight);
                    leftLinearLayout.setLayoutParams(lp);
                }
                // Rebuilt even when the weight did not change.
                invalidateOptionsMenu();
                break;
            case R.id.menu_sub_size:
                // Weight grows by 4 only while at most 60, so it tops out at 64.
                if (leftLinearLayoutWeight <= 60) {
                    leftLinearLayoutWeight += 4;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, leftLinearLayoutWeight);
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
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.dialog_speak_title));
                try {
                    // Result arrives with request code 3; with no speech recognizer installed, a
                    // message is shown instead of failing.
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    this.toaster.showResource(R.string.msg_recognize_speech, true);
                }
                break;
            case R.id.menu_exit:
                // backToMain selects the exit that also handles the service.
                if (backToMain) {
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

        // Every item, handled or not, is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    private int leftLinearLayoutWeight;
    private LinearLayout leftLinearLayout;

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    public void updateToolbarVisibility()
    {
        // In the detail view (mode 1) the toolbar is hidden unless alwaysBox keeps it visible.
        if ( viewMode == 1 && !alwaysBox )
            toolbar.setVisibility(View.GONE);
        else
            toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Request codes 300 and 301 map to indices 0 and 1; any other code is ignored here.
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
        // isSwitching is set only in onStop's foreground branch, so this cleanup runs once per
        // stop that started the service or posted the notification.
        if ( isSwitching ) {
            isSwitching = false;
            if ( isOffline )
                MainApp.cancelNotification(this);
            
            // 停止 BDPService
            if ( popupSwitch || clipboardMonitoring )
                this.stopService(new Intent(this, BDPService.class));
        }
            
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        // When dictManager is not in main mode, its context, views and fuzzy flag are pointed back
        // at this activity before it resumes.
        if ( null != dictManager && !dictManager.isMainMode() )
        {
            dictManager.setContext(this);
            dictManager.setScrollContainer(fastScrollView, contentLayout);
            dictManager.setFuzzy(searchOne);
            dictManager.setResultListView(mainListView);
            dictManager.setGroupListView(historyListView);
            dictManager.attachMain(this);
        }
        
        if ( inCall && viewMode == 0 )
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
        
        if ( isAppInForeground() )
        {
                isSwitching = true;
                
                // 启动 BDPService
                if ( popupSwitch || clipboardMonitoring )
                {
                    Intent intent = new Intent(this, BDPService.class);
                    intent.putExtra("ClipboardEnglish", MainApp.clipboardEnglish);
                    intent.putExtra("ClipboardChinese", MainApp.clipboardChinese);
                    intent.putExtra("ClipboardOther", MainApp.clipboardOther);
                    
                    // From Android O on, a service started from the background must be started as
                    // a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        this.startForegroundService(intent);
                    else
                        this.startService(intent);
                }
                
                // 未启动服务时显示通知
                if ( isOffline && !popupSwitch && !clipboardMonitoring )
                    MainApp.createNotification(R.drawable.notificaiton_icon, this, true);
        }
        
        super.onStop();
        
    }
    
    public boolean isFullscreen2() { return fullscreen; }
    
    public long getStartTime()
    {
        return lastPlayTime;    
    }
    
    private int pageIndex;
    
    public int getPageIndex()
    {
        return pageIndex;
    }
    
    public void showAutoNextDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlg_auto_next, null);
        final TextView caption = (TextView) view.findViewById(R.id.textView01);
        final TextView subtitle = (TextView) view.findViewById(R.id.textView02);
        final SeekBar delayBar = (SeekBar) view.findViewById(R.id.seekBar1);
        // Maps seconds to slider progress at 3.3 steps per second; the added 1 makes the round
        // trip survive truncation: 3 s gives 10.9, so 10, and 10 / 3.3 reads back as 3, where
        // without it 9.9 becomes 9 and reads back as 2.
        delayBar.setProgress((int) ((float) ((double) autoNextDelayTime * 3.3) + 1.0f));
        caption.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg), autoNextDelayTime));
        
        delayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Same mapping in reverse, capped at 30 s, so the caption always matches what the
                // Yes button will store.
                float delay = arg1 / 3.3f;
                delay = delay > 30f ? 30f : delay;
                caption.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg), (int)delay));
            }
        });
        
        final SeekBar countBar = (SeekBar) view.findViewById(R.id.seekBar2);
        subtitle.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg1), autoNextSoundCount));
        countBar.setProgress(10 * autoNextSoundCount);
        countBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }
            
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                subtitle.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg1), (int) (arg1 / 10)));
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
                
                // Repeats the mapping and 30 s cap used by the caption so the stored delay equals
                // the one the user last saw.
                float delay = delayBar.getProgress() / 3.3f;
                delay = delay > 30f ? 30f : delay;
                autoNextDelayTime = (int) delay;
                // Count slider uses 10 steps per play; progress 35 gives 3 plays, matching the
                // caption's integer division.
                autoNextSoundCount = countBar.getProgress() / 10;
                // A fresh handler replaces any previous one, so settings from an earlier run are
                // never reused; intervalMs is in milliseconds, e.g. 5 s gives 5000.
                autoNextHandler = new AutoNextHandler();
                autoNextHandler.intervalMs = autoNextDelayTime * 1000;
                autoNextHandler.currentIndex = autoNextSoundCount;
                setAutoNextFloat(true);
                menuButtons[9].setImageResource(R.drawable.button_auto_next_stop);
                // what 0 with arg1 1 is the same start message the call listener sends after a
                // call ends.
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
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showMainView2()
    {       
        if ( copyrightVisible )
        {
            copyrightVisible = false;
            View copyrightView = contentFrame.findViewById(R.id.layout_copyright);
            // 移除版权视图
            contentFrame.removeView(copyrightView);
            
            // Black background only when the title is not plain and a border is shown.
            if (!MainApp.plainTitle && MainApp.showBorder)
                setContentBackground(0xff000000);
        }
        
        animateSearchBox(false);
        dictManager.hideRemainingItems();

        // Compact mode keeps the toolbar and bottom bars 3 and 6 as they are.
        if ( !compactMode)
        {
            if (!alwaysBox)
                toolbar.setVisibility(View.GONE);

            bottomBar3.setVisibility(View.GONE);
            bottomBar6.setVisibility(View.GONE);
        }
        // 恢复标题
        appTitle = getResources().getString(R.string.app_name);
        compactView.setVisibility(compactMode ? View.VISIBLE : View.GONE);
        
        // Leaving the history (3) or favorites (2) view slides the history frame out and swaps the
        // browse layout for the detail layout.
        if ( viewMode == 3 || viewMode == 2)
        {
            historyFrame.startAnimation(slideOutAnimation);
            historyFrame.setVisibility(View.GONE);
            browseLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }

        // viewMode is set to 1 only after the branch above has read the previous mode.
        viewMode = 1;
        contentFrame.setVisibility(View.VISIBLE);
        if ( !hideToolBar )
            bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
        // Each newly shown result starts at the top.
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
                ProgressDialog pg = new ProgressDialog(MainActivity.this);
                // The update checker is created once and reused; later clicks only hand it the new
                // progress dialog.
                if ( null == registerTask ) {
                    registerTask = new UpdateChecker(MainActivity.this, 801, pg, true);
                } else {
                    registerTask.setProgress(pg, true);
                }
                // Without a network, only a message is shown and the progress dialog is never
                // displayed.
                if ( !UpdateChecker.isNetworkAvailable(getApplicationContext()) ) {
                    toaster.showResource(R.string.msg_update_error2, true);
                    return;
                }
                
                pg.show();
                pg.setMessage(getResources().getString(R.string.msg_update_check));
                registerTask.checkUpdate();
            }
        });
        
        builder.show();
    }

    private AutoNextHandler autoNextHandler = null;
    private ActionMode actionMode = null;
}
