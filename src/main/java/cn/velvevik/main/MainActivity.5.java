package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.ListItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        GestureDetector.OnGestureListener {

    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    private LayoutAnimationController layoutAnimation;
    private boolean floatBtLoad, floatBtShown, floatBtNext, floatBtUp, floatBtDown;
    private LinearLayout bottomBar;
    private RefreshListView mainListView;
    private RefreshListView historyListView;
    private int oneDictPos;
    private LinearLayout leftLinearLayout;
    // 当前配置序号
    private int dictConfigPos;
    private int style;
    public EditText searchEdit;
    private int viewMode = 0;
    private int historyMode = 0;
    private boolean firstLaunch = true;
    private boolean copyrightVisible = true;
    private boolean[] buttonEnabled = new boolean[13];
    private int[] toolbar2Order = new int[13];
    private boolean layoutFirst = true;
    public DictController dictManager = null;
    private boolean searchOne = false;
    private boolean allowClick = true;
    public boolean isVisible = true;

    private List<IconEntry> dictItems = null;

    // Toast助手
    public ToastHelper toaster = null;

    // 当前搜索文本
    private String lastQuery = null;

    // 搜索消息处理句柄
    private SearchTaskHandler searchHandler = null;

    MenuHandler clickHandler = new MenuHandler();

    // 电话状态监听
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Call states are acted on only while inCall is set.
            if (MainActivity.this.inCall == true) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (autoNextHandler != null) {
                            // Message what=0 with arg1=1 is sent to autoNextHandler when the phone
                            // returns to idle.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 1;
                            autoNextHandler.sendMessage(msg);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (autoNextHandler != null) {
                            // A ringing call cancels any pending what=0 auto-next message and
                            // stops audio playback.
                            autoNextHandler.removeMessages(0);
                        }
                        dictManager.stopAudio();
                        break;
                    default:
                        break;
                }
            }
            super.onCallStateChanged(state, phoneNumber);
        }
    }

    private void fullSearch() {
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
        // These preference keys must match the ones written in the OK handler.
        checkbox1.setChecked(preferences.getBoolean("FullSearchCheck1", true));
        checkbox2.setChecked(preferences.getBoolean("FullSearchCheck2", true));
        caseCheck.setChecked(preferences.getBoolean("FullSearchCheck3", false));
        wordCheck.setChecked(preferences.getBoolean("FullSearchCheck4", true));

        // One-element arrays let the anonymous spinner listeners write the chosen index, because
        // captured locals must be effectively final.
        final int[] index1 = {0} , index2 = {0};
        index1[0] = preferences.getInt("FullSearchSpinner1", 2);
        // Stored indices are clamped to the spinner ranges: 0..7 for the eight entries of arr1 and
        // 0..3 for the four of arr3. The defaults are 2 (100) and 3 (100000).
        if (index1[0] < 0 || index1[0] > 7)
            index1[0] = 2;
        index2[0] = preferences.getInt("FullSearchSpinner2", 3);
        if (index2[0] < 0 || index2[0] > 3)
            index2[0] = 3;

        // arr1 is the spinner text and arr2 the numbers actually used. They must stay the same
        // length and order, since index1 selects from both.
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

        // arr3 and arr4 are parallel in the same way, indexed by index2.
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
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linearLayout2.getVisibility() == View.GONE) {
                    updateSearchFocus(input, false, allowClick, 200);
                    linearLayout2.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.dlg_bt_more2);
                } else {
                    linearLayout2.setVisibility(View.GONE);
                    iconView.setImageResource(R.drawable.dlg_bt_more1);
                }
            }
        });

        final ListView listView = (ListView) layout.findViewById(R.id.listView1);
        int initPos = dictManager.getDictManager().findActiveEntry();
        // dictItems is kept between calls so the ticks from the last full search survive. It is
        // rebuilt only when it is null, which happens after a config load or after a search that
        // used only the current dictionary.
        if (dictItems == null) {
            dictItems = new ArrayList<>();
            int total = dictManager.getDictManager().getEntryCount();
            // initPos starts as an index into the full entry list and must end as an index into
            // the filtered list. Each skipped entry before the active one shifts it down by one.
            // For example, with entries 0 to 4, active entry 3 and entry 1 not installed, initPos
            // becomes 2, its place in [0,2,3,4]. If findActiveEntry returns -1, it stays -1.
            for (int i = 0, k = 0; i < total; i++) {
                ListItem entry = dictManager.getDictManager().getEntry(i);
                if (entry == null || !entry.installed || entry.updatable) {
                    if (k < initPos) initPos--;
                    continue;
                }
                IconEntry iconEntry = new IconEntry();
                iconEntry.name = entry.subtitle;
                iconEntry.type = entry.level;
                iconEntry.icon = entry.icon;
                // sortOrder keeps the index in the full entry list, so a row can be mapped back to
                // its entry after filtering.
                iconEntry.sortOrder = i;
                iconEntry.selected = false;
                dictItems.add(iconEntry);
                k++;
            }
        } else {
            // The cached list is reused, but initPos still has to be shifted the same way so it
            // matches the list's filtered positions.
            int total = dictManager.getDictManager().getEntryCount();
            for (int i = 0, k = 0; i < total; i++) {
                ListItem entry = dictManager.getDictManager().getEntry(i);
                if (entry == null || !entry.installed || entry.updatable) {
                    if (k < initPos) initPos--;
                    continue;
                }
                k++;
            }
        }
        // With nothing installed, no list adapter or listeners are set, and the OK handler later
        // searches an empty list.
        if (dictItems.size() > 0) {
            int checkCnt = 0;
            for (int i = 0; i < dictItems.size(); i++)
                if (dictItems.get(i).selected == true)
                    checkCnt++;
            // If every dictionary is ticked, the "all" box starts checked. If none is ticked, the
            // current dictionary is ticked so the search always has at least one target.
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
                        // Clearing "all" leaves the current dictionary ticked rather than an empty
                        // selection.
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
                // commit() writes synchronously, so the choices are stored before the search
                // starts.
                editor.commit();

                updateSearchFocus(input, false, false, 100);

                lastQuery = input.getText().toString();

                // An empty query still saves the options but starts no search.
                if (lastQuery == null || lastQuery.length() < 1) return;

                // 空则创建
                if (searchHandler == null)
                    searchHandler = new SearchTaskHandler();

                int maxResultCount = limitCount[index1[0]];
                int maxResultEach = arr4[index2[0]];

                // When a limit box is unchecked, -1 is passed in place of a count.
                if (!checkbox1.isChecked()) maxResultCount = -1;
                if (!checkbox2.isChecked()) maxResultEach = -1;

                // The list is captured before dictItems may be set to null below, so the search
                // still receives the current selection.
                List<IconEntry> target = dictItems;

                // 只选中当前词典时重置词典列表
                if (dictItems.size() > 0) {
                    int checkCnt = 0;
                    for (int i = 0; i < dictItems.size(); i++)
                        if (dictItems.get(i).selected == true)
                            checkCnt++;
                    // When only the current dictionary is ticked, the cache is dropped. The next
                    // dialog then rebuilds it with the default selection instead of keeping this
                    // one.
                    if (checkCnt == 1 &&
                            limitIndex >= 0 && limitIndex < dictItems.size() &&
                            dictItems.get(limitIndex).selected) {
                        dictItems = null;
                    }
                }

                // 做全文检索
                startFullSearch(lastQuery, target, maxResultCount, maxResultEach, caseCheck.isChecked(), wordCheck.isChecked());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

        updateSearchFocus(input, true, allowClick, 200);
    }



    // 显示载入词典方案对话框
    private void showLoadConfigDialog() {
        List<String> conf = dictManager.getDictManager().configStore.getNames();
        if (conf == null || conf.size() == 0) {
            toaster.showResource(R.string.msg_no_config, false);
            return;
        }

        List<IconEntry> list = new ArrayList<>();
        Drawable icon = (Drawable) getResources().getDrawable(R.drawable.group);
        for (int i = 0; i < conf.size(); i++) {
            IconEntry entry = new IconEntry();
            entry.icon = icon;
            String cof = conf.get(i);
            entry.name = cof;
            list.add(entry);
        }
        final ItemListAdapter adapter = new ItemListAdapter(this, list, ItemListAdapter.TYPE_COLOR_ALT, dictConfigPos);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.dialog_load_config_title);
        builder.setSingleChoiceItems(adapter, dictConfigPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 取消组词典列表
                dictItems = null;

                // 实际载入配置文件
                if (dictManager.getDictManager().configStore.applyConfig(which,
                        dictManager.getDictManager().getEntries(), dictManager.getDictManager().getCacheDir())) {
                    // dictConfigPos changes only when applyConfig succeeds, so a failed load keeps
                    // the old highlighted choice.
                    dictConfigPos = which;
                    toaster.showResource(R.string.msg_load_config_ok, true);
                    dictManager.getDictManager().reloadAll();
                    dictManager.getDictManager().saveSettings(MainActivity.this);

                    // The layout animation is set before the list is rebuilt, so the new rows
                    // animate in.
                    mainListView.setLayoutAnimation(layoutAnimation);
                    if (dictManager.showSingleDictList(MainApp.listIndex)) {
                        dictManager.setPendingEntry(null);
                        oneDictPos = 0;

                        setAutoNext(false, false);
                        String text = searchEdit.getText().toString().trim();
                        if (text.length() > 0) {
                            dictManager.clearGroupList();
                            // In view mode 1 the existing text is searched right away and added to
                            // history. Otherwise setInputText is called with true instead.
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
                        setAutoNext(true, false);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }


    // 显示词典选择列表更换主词典
    private void showDictListDialog() {
        int initPos = dictManager.getDictManager().findActiveEntry();
        List<IconEntry> dicts = new ArrayList<>();

        // 建立词典列表
        int total = dictManager.getDictManager().getEntryCount();
        // This uses the same filtering and initPos shift as fullSearch, so the highlighted row is
        // the active dictionary.
        for (int i = 0, k = 0; i < total; i++) {
            ListItem entry = dictManager.getDictManager().getEntry(i);
            if (entry == null || !entry.installed || entry.updatable) {
                if (k < initPos) initPos--;
                continue;
            }
            IconEntry iconEntry = new IconEntry();
            iconEntry.name = entry.subtitle;
            iconEntry.type = entry.level;
            iconEntry.icon = entry.icon;
            iconEntry.sortOrder = i;
            dicts.add(iconEntry);
            k++;
        }
        // With no installed dictionaries, no dialog is shown.
        if (dicts.size() > 0) {
            final ItemListAdapter adapter = new ItemListAdapter(this, dicts, 1, initPos);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.dialog_list_dic_title);
            builder.setSingleChoiceItems(adapter, initPos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // sortOrder maps the chosen row back to its index in the full entry list.
                    dictManager.getDictManager().setSelectedPos(dicts.get(which).sortOrder);
                    mainListView.setLayoutAnimation(layoutAnimation);
                    dictManager.showSingleDictList(MainApp.listIndex);
                    oneDictPos = 0;

                    dialog.dismiss();
                    String text = searchEdit.getText().toString().trim();
                    if (text.length() > 0) {
                        dictManager.clearGroupList();
                        // Setting the text again is how the search for the new dictionary is
                        // triggered.
                        searchEdit.setText(text);
                    }
                }
            });
            builder.show();
        }
    }

    // 打开设置Activity
    private void openSetupActivity() {
        Intent intent = new Intent(MainActivity.this, SetupActivity.class);
        // 保存设置
        saveSettings();
        // 打开设置页面
        startActivity(intent);
    }

    // 显示帮助文档
    private void showHelp() {
        Locale locale = getResources().getConfiguration().locale;
        // Language and country are joined in lower case with no separator. For example, en_US
        // gives "enus".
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
            builder.setSingleChoiceItems(adapter, MainApp.displayMode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only the mode value is stored here; nothing is redrawn.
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
            builder.setSingleChoiceItems(adapter, MainApp.keyIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Picking the current choice is a no-op, so the orientation is not requested
                    // again.
                    if (which == MainApp.keyIndex)
                        return;

                    MainApp.keyIndex = which;
                    // Index 1 locks portrait, 2 locks landscape, and any other value follows the
                    // user setting.
                    if (MainApp.keyIndex == 1)
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else if (MainApp.keyIndex == 2)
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
        // External themes are appended after the built-in names, so their indices start after the
        // resource array.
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
                        // The external theme's name is stored so it can be found by name rather
                        // than by index.
                        edit.putString("ThemeName", themeArray.get(which));
                        edit.commit();
                    }

                    // 保存主题号
                    MainApp.listIndex = which;

                    // Theme 0 uses style 2; every other theme uses style 0.
                    style = (MainApp.listIndex == 0 ? 2 : 0);
                    setItemChecked(style, true);

                    // 计算新色彩
                    MainApp.singleColor = MainApp.adjustColor(MainApp.backColor, 0);
                    MainApp.textColorLight = MainApp.adjustColor(MainApp.singleColor, 1);
                    MainApp.textColorDark = MainApp.adjustColor(MainApp.singleColor, 2);

                    // The theme is applied and saved before the adapters are refreshed with the
                    // new index.
                    applyTheme2(MainApp.listIndex);
                    saveSettings();
                    dictManager.refreshSingleAdapter(MainApp.listIndex);
                    dictManager.refreshMultiAdapter(MainApp.listIndex);
                }
            });
            builder.show();
        }
    }

    private void refreshAll() {
        showColorMenu();
    }
}
