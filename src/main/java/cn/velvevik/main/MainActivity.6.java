package cn.velvevik.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.OnValueListener;
import cn.velvevik.lib.SearchHistory;
import cn.velvevik.lib.ToolbarPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    InputMethodManager inputMethodManager;

    private int viewMode = 0;
    private boolean isFreshLaunch = true;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private LayoutAnimationController layoutAnimation;
    private boolean firstLandscape = true;
    private boolean hasLeftPanel = false;

    private boolean resumed;
    /**
     * True while bottomPanel sits in bottomBar3; see layoutItems.
     */
    private boolean autoScroll = true;
    private View hoverView = null;
    private LinearLayout bottomPanel;

    private LinearLayout bottomBar2;
    private LinearLayout bottomBar3;
    private LinearLayout bottomBar4;
    private LinearLayout bottomBar5;
    private LinearLayout browseLayout;
    private LinearLayout detailLayout;
    private LinearLayout drawerSideContainer;
    private int dictIndex;
    private boolean addCounts;
    private int firstBarIndex;
    private int favoritesSortMode;
    private View mainView;
    private ProgressDialog progressDialog;
    public DictController dictManager = null;
    private FrameLayout historyFrame;
    private KeywordListController historyAdapter = null;
    boolean inCall = false;
    private int layoutMode = 1;
    private boolean compactMode = false;
    private int style;
    /**
     * Set when a favorite is added, and cleared once showFavorites has reloaded the list.
     */
    private boolean needsRefresh = true;
    private RefreshListView historyListView;
    private ListView historyListView2;
    private ToolbarPopup colorMenu;
    private Toolbar toolbar;
    private TextView titleText;
    public EditText searchEdit;
    private String appTitle;

    public ToastHelper toaster = null;
    private SearchThread autoScrollThread = null;
    private SearchThread2 fuzzySearchThread = null;

    MenuHandler clickHandler = new MenuHandler();

    private Handler focusHandler = new ActionHandler();

    private android.support.v7.view.b actionMode = null;

    private class MessageHandler extends Handler {
        Context context;

        MessageHandler(Context ctx) {
            context = ctx;
        }
        @Override
        public void handleMessage(Message message) {
            String value;
            switch (message.what) {
                // An empty string in obj is ignored here, so it never overwrites a stored key.
                // Case 10003 is the only path that saves an empty key.
                case 10004:
                    value = (String) message.obj;
                    if (value.length() > 0)
                        saveRegistration(value, System.currentTimeMillis());
                    break;

                case 10003:
                    value = "";
                    saveRegistration(value, System.currentTimeMillis());
                    break;
            }
        }
    }

    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Calls are acted on only while inCall is true. Ringing drops every pending what=0
            // message on autoNextHandler and stops audio; idle posts a fresh what=0 message with
            // arg1 = 1.
            if (inCall) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (autoNextHandler != null) {
                            autoNextHandler.removeMessages(0);
                        }
                        dictManager.stopAudio();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (autoNextHandler != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.arg1 = 1;
                            autoNextHandler.sendMessage(message);
                        }
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private void showColorMenu() {
        if (colorMenu == null) {
            String[] titles = getResources().getStringArray(R.array.menu_dict_color);
            int[] icons = new int[]
                    {
                            R.drawable.menu_color1, R.drawable.menu_color2, R.drawable.menu_color3,
                            R.drawable.menu_color4, R.drawable.menu_color5, R.drawable.menu_color6,
                            R.drawable.menu_color7, R.drawable.menu_color8, R.drawable.menu_color9,
                            R.drawable.menu_color10, R.drawable.menu_color11, R.drawable.menu_color12
                    };

            colorMenu = new ToolbarPopup(this, titles, icons, new OnValueListener() {
                @Override
                public void onValue(int value) {
                    style = value;
                    setItemChecked(style, true);
                    // singleColor has to be recomputed before the two text colors, because both
                    // are derived from it.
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

        // The smaller of the two indexes, e.g. firstBarIndex 3 and dictIndex 1 gives 1.
        int detectIdx = (firstBarIndex < dictIndex ? firstBarIndex : dictIndex);
        int gravity;
        // Reads as (viewMode == 0 && firstBarIndex > dictIndex) || compactMode. In that case the
        // popup hangs below the toolbar, at y = toolbar screen top + height; a toolbar at y 48
        // with height 112 gives 160.
        if (viewMode == 0 && firstBarIndex > dictIndex || compactMode) {
            gravity = Gravity.TOP | Gravity.RIGHT;
            int[] location;
            location = new int[2];
            toolbar.getLocationOnScreen(location);
            colorMenu.show(drawerSideContainer, MainApp.listIndex != 0, detectIdx, gravity, 0, location[1] + toolbar.getHeight());
        } else {
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
            int offset = bottomBar3.getHeight();
            colorMenu.show(bottomBar3, MainApp.listIndex != 0, detectIdx, gravity, 0, offset);
        }
    }

    /**
     * Returns null when the folder cannot be listed, and an empty list when it has no matching
     * files.
     */
    private List<String> listTextFiles(String folder) {
        File[] files;
        File dir = new File(folder);

        files = dir.listFiles();
        if (files == null)
            return null;

        int t;
        String name;
        List<String> result = new ArrayList<String>();

        for (t = 0; t < files.length; t++) {
            name = files[t].getName();
            // The match ignores case. The length check rejects a file named just ".txt" (4
            // characters).
            if (name.length() >= 5 && name.toLowerCase().endsWith(".txt")) {
                result.add(name);
            }
        }
        return result;
    }

    private void layoutItems(int width, int height) {
        // && binds tighter than ||. layoutMode 2 always counts as landscape and layoutMode 1
        // follows orientation. With any other mode, only a wide screen counts: 1280x800 is
        // landscape, 600x400 is not.
        boolean landscape = (width >= 800 && width > height) || layoutMode == 2 || (layoutMode == 1 && width > height);
        // autoScroll records where bottomPanel lives: true means inside bottomBar3, false means
        // inside drawerSideContainer. Moving only on a change of state keeps the panel from being
        // added to a second parent, which addView rejects. A square size that is not forced to
        // landscape matches neither branch and leaves the panel where it is.
        if (landscape && autoScroll) {
            autoScroll = false;
            // The panel must be removed from its old parent before addView, because a view can
            // have only one parent.
            bottomBar3.removeView(bottomPanel);
            bottomBar3.setVisibility(View.GONE);
            bottomPanel.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
            drawerSideContainer.addView(bottomPanel);

        } else if (!landscape && (width < height) && !autoScroll) {
            autoScroll = true;
            drawerSideContainer.removeView(bottomPanel);
            bottomBar3.addView(bottomPanel);
            bottomBar3.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
            bottomPanel.setVisibility(hasLeftPanel ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the first i with indexes[i] == order is used; with no match nothing moves. count must
     * not exceed the length of indexes or children.
     */
    private void applyLayout(int startIndex, int order, int count, int[] indexes, ViewGroup parentView, View[] children) {
        int i;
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
                // The target is relative to startIndex, e.g. startIndex 2 and order 1 gives child
                // position 3.
                int target = startIndex + order;
                if (target == i)
                    break;
                parentView.removeViewAt(i);
                // sourceView, not the removed child, is inserted. If they differ but share an id,
                // sourceView takes the found child's place.
                parentView.addView(sourceView, target);
                break;
            }
        }
    }

    // Moves the child with the same id as sourceView, found after startIndex, one position up.
    private void setupView(int startIndex, ViewGroup parentView, View sourceView) {
        int i, count;
        count = parentView.getChildCount();
        // The search starts one past startIndex, so the child can rise no higher than startIndex.
        // With startIndex 2, a child found at 5 moves to 4.
        startIndex++;
        for (i = startIndex; i < count; i++) {
            if (parentView.getChildAt(i).getId() == sourceView.getId()) {
                parentView.removeViewAt(i);
                parentView.addView(sourceView, i - 1);
                break;
            }
        }
    }

    public static void askPermissions(Activity cxt, String[] permissions, int requestID) {
        // Below API 23 permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else
            android.support.v4.app.a.a(cxt, permissions, requestID);
    }

    private void showFavoriteGroupDialog(final Context context, int layoutId) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View contentView = View.inflate(context, layoutId, null);
        MainApp.applyBackground(MainApp.listIndex, contentView, false);
        LinearLayout groupPanel = (LinearLayout) contentView.findViewById(R.id.layout_group);
        LinearLayout menuPanel = (LinearLayout) contentView.findViewById(R.id.layout_manage);
        MainApp.applyBackground(MainApp.listIndex, menuPanel, true);

        List<SearchHistory.GroupEntry> list = dictManager.getFavorites().getGroups();
        int groupCount = list.size();

        // setModeIcon runs on every click. The favorites list is flagged for reload only when at
        // least one entry was actually added.
        class ClickListener implements View.OnClickListener {
            private int groupId;

            ClickListener(int groupId) {
                this.groupId = groupId;
            }

            @Override
            public void onClick(View view) {
                String title = dictManager.getCurrentQuery();
                int addCount = dictManager.addFavorite(title, 1, groupId);
                setModeIcon(addCount);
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

        menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFavoriteGroups(true);
                dialog.dismiss();
            }
        });
    }

    private void showMessageWithCancel(final Context context, int layoutId, boolean isGroup) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View contentView = View.inflate(context, layoutId, null);
        MainApp.applyBackground(MainApp.listIndex, contentView, false);
        LinearLayout groupPanel = (LinearLayout) contentView.findViewById(R.id.layout_group);

        List<SearchHistory.GroupEntry> list = dictManager.getFavorites().getGroups();
        int groupCount = list.size();

        // Moves the checked entries into a group. The loop below chooses it when isGroup is set;
        // otherwise GroupClickListener2 adds the entries instead. History groups always use this
        // mover.
        class GroupClickListener implements View.OnClickListener {
            private int groupId;

            GroupClickListener(int groupId) {
                this.groupId = groupId;
            }

            @Override
            public void onClick(View view) {
                if (historyAdapter != null) {
                    int checkedCount = historyAdapter.moveCheckedToGroup(groupId);
                    toaster.show(String.format(getString(R.string.msg_group_move), checkedCount), true);
                }
                if (actionMode != null)
                    actionMode.c();
                dialog.dismiss();
            }
        }

        int i;
        for (i = 0; i < groupCount; i++) {
            // In group mode the current favorites group is left out as a target.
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
                        int addCheckCount = historyAdapter.addCheckedCounts(groupId);
                        toaster.show(String.format(getString(R.string.msg_group_move), addCheckCount), true);
                    }
                    if (actionMode != null)
                        actionMode.c();
                    dialog.dismiss();
                }
            }

            groupView.setOnClickListener(isGroup ? new GroupClickListener(list.get(i).id) : new GroupClickListener2(list.get(i).id));
        }

        List<SearchHistory.GroupEntry> splitGroupList = dictManager.getHistory().getGroups();
        // History groups appear only when there is more than one, under a split line, and the
        // current history group is skipped.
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

    private View.OnClickListener drawerItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view id is passed on, and refreshDrawerGroups sets it to position + 10000. The
            // click is handled 180 ms later through clickHandler, and the drawer call runs right
            // away.
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = view.getId();
            clickHandler.sendMessageDelayed(msg, 180);
            drawerLayout.b();
        }
    };

    private void refreshDrawerGroups(Context context, boolean isFavorites) {
        List<SearchHistory.GroupEntry> groups;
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
            // The third group gets id 10002.
            groupView.setId(i + 10000);
            // The current group is shaded and gets no listener, so tapping it does nothing.
            if (isFavorites && groups.get(i).id == dictManager.getFavorites().getCurrentGroup() || !isFavorites && groups.get(i).id == dictManager.getHistory().getCurrentGroup()) {
                groupView.setBackgroundColor(0xffeeeeee);
            } else
                groupView.setOnClickListener(drawerItemListener);
        }
    }

    /**
     * Style 1 shows mainView directly and clears hoverView. Styles 2, 3 and any other value show
     * an inflated overlay, and style 3 puts backImage on it. initViews runs only after the content
     * view is set.
     */
    private void setSplashView(LayoutInflater inflater, int imageStyle, Drawable backImage) {
        View splashView;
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
        // Nothing happens unless inCall is true. When visible is true but focusable is false,
        // nothing happens either.
        if (!inCall)
            return;
        if (visible && focusable) {
            searchEdit.requestFocus();
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            Message msg = new Message();
            msg.arg1 = 1;
            msg.obj = edit;
            // The message keeps what = 0; arg1 = 1 and the EditText are delivered after delay ms.
            focusHandler.sendMessageDelayed(msg, delay);
        } else if (!visible) {
            inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            if (MainApp.debugMode) {
                setCopyrightVisible(true);
            }
        }
    }

    // Stores the registration key together with a masked timestamp.
    private void saveRegistration(String reg_mkey, long reg_tsum) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        MainApp.timestamp = reg_tsum;
        // The timestamp is stored XOR-masked with a fixed 64-bit constant, while MainApp.timestamp
        // keeps the plain value. XOR undoes itself, so a reader must XOR the stored long with the
        // same constant to get the time back.
        sp.putLong("RetTSum", (reg_tsum ^ 0x5687120356871203L));
        // The key is stored as Base64 of its bytes in the platform default charset; a reader has
        // to decode with the same charset to get the same string.
        sp.putString("RetMKey", Base64Codec.encode(reg_mkey.getBytes()));
        // commit() writes synchronously, so the mask, the key and the mode are on disk together
        // before this method returns.
        sp.putInt("RegMode", 5);
        sp.commit();
    }

    private void startFuzzySearch(String searchkey, List<IconEntry> searchlib, int startIndex, int intelligenceLevel) {
        // A null or empty key returns without creating a dialog or thread.
        if (searchkey == null || searchkey.equals(""))
            return;
        // Only one fuzzy search runs at a time; a call made while fuzzySearchThread is non-null is
        // ignored.
        if (fuzzySearchThread == null) {
            progressDialog = new ProgressDialog(this);
            fuzzySearchThread = new SearchThread2();
            fuzzySearchThread.prepare(searchkey, searchlib, startIndex, intelligenceLevel);

            progressDialog.setTitle(R.string.fuzzy_dlg_title);
            progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
            // Back cannot close the dialog; only the stop button can.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (progressDialog != null && fuzzySearchThread == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        // This sets the stop flag and then join() blocks the calling thread until
                        // the search thread returns.
                        if (fuzzySearchThread != null) {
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

    private void startFullSearch(String searchkey, List<IconEntry> searchlib, int startIndex, int intelligenceLevel, boolean matchCase, boolean matchWord) {
        if (searchkey == null || searchkey.equals(""))
            return;
        // Only one full search runs at a time; a call made while autoScrollThread is non-null is
        // ignored.
        if (autoScrollThread == null) {
            progressDialog = new ProgressDialog(this);
            autoScrollThread = new SearchThread();
            autoScrollThread.configure(searchkey, searchlib, startIndex, intelligenceLevel, matchCase, matchWord);

            progressDialog.setTitle(R.string.dialog_full_search_title);
            progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (progressDialog != null && autoScrollThread == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        // This sets cancelled and then waits in join() for the thread to finish.
                        if (autoScrollThread != null) {
                            autoScrollThread.cancelled = true;
                            try {
                                autoScrollThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            progressDialog.show();
            autoScrollThread.start();
        }
    }

    private void showSpeakList(final ArrayList<String> words) {
        // An empty list shows no dialog. With -1 no row starts checked, and a tap puts
        // words[which] into the search box.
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
        // An open DictView action mode is closed before the list is switched.
        if (DictView.actionMode != null)
            DictView.actionMode.c();

        if (historyAdapter == null) {
            historyAdapter = new KeywordListController(this, this, historyListView2, true);
        }
        historyListView2.setLayoutAnimation(layoutAnimation);
        // The ordering follows addCounts on every call, not only when the adapter is created.
        if (addCounts)
            historyAdapter.setOrdered(true);
        else
            historyAdapter.setOrdered(false);
        if (reload) {

            // The list reloads only after needsRefresh was set, for example by adding a favorite.
            // The sort mode is applied only on such a reload when forceTab is set.
            if (needsRefresh) {
                if (forceTab)
                    historyAdapter.setMode(favoritesSortMode);
                historyAdapter.reload(dictManager.getFavorites(), dictManager.getDictManager().getDictList(), MainApp.listIndex, null, true);

                needsRefresh = false;
            }
            // The count toast is skipped when there are no favorites.
            if (historyAdapter.getCount2() > 0) {
                toaster.show(getResources().getString(R.string.msg_myfavorites_count) + historyAdapter.getCount2(), false);
            }

            historyAdapter.restorePosition();
        }
        appTitle = getResources().getString(R.string.favorites_title);
        toolbar.setTitle(appTitle);
        toolbar.setVisibility(View.VISIBLE);
        drawerSideContainer.setVisibility(View.GONE);
        animateSearchBox(false);
        historyFrame.setVisibility(View.VISIBLE);
        // The slide-in and layout switch run only when coming from a mode other than 2 or 3.
        // viewMode is set to 2 further down, so this check still sees the previous mode.
        if (viewMode != 3 && viewMode != 2) {
            historyFrame.startAnimation(slideInAnimation);
            browseLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }
        titleText.setText(R.string.menu_favorite_group);
        refreshDrawerGroups(this, true);
        dictManager.resetAnchors();
        viewMode = 2;
        invalidateOptionsMenu();
        refreshMenuState();
        // After 500 ms a focus message with arg1 = 5 is posted.
        Message msg = new Message();
        msg.arg1 = 5;
        focusHandler.sendMessageDelayed(msg, 500);
    }

}
