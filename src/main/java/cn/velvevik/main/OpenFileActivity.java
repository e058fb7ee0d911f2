/*
 * Lets the user browse the device's folders and pick .mdx dictionary files to return to the
 * calling screen. Browsing starts in the folder saved under "OpenPath" (default: external root)
 * and shows parent, subfolder and .mdx entries through FileListAdapter. Tapping a folder descends
 * into it, and the back key climbs one level. Tapping a file returns that single path with result
 * code 100. Select-all mode shows a toolbar, and the add button, the Up arrow or the first menu
 * item return every selected path instead. When a folder cannot be listed, the storage volumes
 * found by reflection are offered, and the current folder is saved again on destroy.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.FileEntry;
import cn.velvevik.lib.FileListAdapter;
import cn.velvevik.lib.SkinStyle;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity extends AppCompatActivity {

    private ToastHelper toaster;
    /**
     * The folder being shown; item clicks and the back key replace it and then call loadDirectory,
     * and onDestroy persists it.
     */
    private File currentDir;
    private LinearLayout toolbarLayout;
    private ImageButton enableButton = null;
    private ImageButton disableButton = null;
    private TextView titleView;
    private FileListAdapter fileAdapter;
    /**
     * Filled by loadVolumePaths; stays null when the hidden StorageManager method is unavailable,
     * and then a failed listing only shows a toast.
     */
    private String[] volumePaths = null;
    private String openPath;

    /**
     * Picks the largest unit that keeps the value below 1024 and prints two decimals. 500 gives
     * "500 B", 1536 gives "1.50 KB" and 3 145 728 gives "3.00 MB". The long file length is
     * converted to float, so very large sizes lose exact digits.
     */
    private String formatSize(float size) {
        if (size < 1.0f * 1024) {
            return String.format("%d B", (int) size);
        } else if (size < 1.0f * 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0f);
        } else if (size < 1.0f * 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / 1024.0f / 1024.0f);
        } else {
            return String.format("%.2f GB", size / 1024.0f / 1024.0f / 1024.0f);
        }
    }

    /**
     * Rebuilds the adapter for a folder and returns false when listing fails. Callers always pass
     * currentDir, and the adapter path and title are taken from currentDir. Entry types: 0 is the
     * parent link, 1 a folder and 2 an .mdx file. The entry's path field holds the subtitle text,
     * such as a label or a size, not a real path.
     */
    private boolean loadDirectory(File dir) {
        File[] files;
        List<FileEntry> entries = new ArrayList<FileEntry>();
        try {
            int count = 0;
            // The root has no parent, so the ".." entry is left out there.
            if (!dir.getPath().equals("/")) {
                FileEntry entry = new FileEntry();
                entry.name = "..";
                entry.type = 0;
                entry.path = getResources().getString(R.string.openfile_backdir);
                entry.selected = false;
                entries.add(entry);
            }
            // listFiles returns null for an unreadable folder; the for-each loop then throws
            // NullPointerException, which sends control to the catch block and its fallback.
            files = dir.listFiles();
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Only files ending in .mdx, in any letter case, are listed; other files are
                    // skipped and not counted.
                    if (file.getName().toLowerCase().endsWith(".mdx")) {
                        FileEntry entry = new FileEntry();
                        entry.name = file.getName();
                        entry.type = 2;
                        entry.path = formatSize(file.length());
                        entry.selected = false;
                        entries.add(entry);
                        // count holds only .mdx files, so the select-all button appears only when
                        // there is something to select.
                        count++;
                    }
                } else {
                    FileEntry entry = new FileEntry();
                    entry.name = file.getName();
                    entry.type = 1;
                    entry.path = getResources().getString(R.string.openfile_dir);
                    entry.selected = false;
                    entries.add(entry);
                }
            }

            fileAdapter.setPath(currentDir.getPath());
            titleView.setText(fileAdapter.getPath());
            fileAdapter.clearEntries();
            fileAdapter.setEntries(entries);
            fileAdapter.sortEntries();
            fileAdapter.notifyDataSetChanged();

            if (count > 0) {
                enableButton.setVisibility(View.VISIBLE);
            } else {
                enableButton.setVisibility(View.GONE);
            }
            // A fresh listing always starts outside selection mode, with the cancel button and the
            // toolbar hidden.
            if (disableButton.getVisibility() == View.VISIBLE) {
                disableButton.setVisibility(View.GONE);
            }
            if (toolbarLayout.getVisibility() == View.VISIBLE) {
                toolbarLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // unreadable folder: offer the storage volumes instead
            FileEntry entry;
            // Volume names are absolute paths, so tapping one goes through the startsWith("/")
            // branch in the item listener.
            if (volumePaths != null && volumePaths.length > 0) {
                for (int i = 0; i < volumePaths.length; i++) {
                    entry = new FileEntry();
                    entry.name = volumePaths[i];
                    entry.type = 1;
                    entry.path = getResources().getString(R.string.openfile_dir);
                    entry.selected = false;
                    entries.add(entry);
                }
            } else {
                toaster.showResource(R.string.msg_file_folder_error, false);
            }
            titleView.setText(fileAdapter.getPath());
            fileAdapter.setPath(currentDir.getPath());
            titleView.setText(fileAdapter.getPath());
            // The fallback list is shown unsorted, in the order the volumes were reported.
            fileAdapter.clearEntries();
            fileAdapter.setEntries(entries);
            fileAdapter.notifyDataSetChanged();
            enableButton.setVisibility(View.GONE);
            if (disableButton.getVisibility() == View.VISIBLE) {
                disableButton.setVisibility(View.GONE);
            }
            if (toolbarLayout.getVisibility() == View.VISIBLE) {
                toolbarLayout.setVisibility(View.GONE);
            }
            // Both callers ignore this result; currentDir keeps pointing at the folder that
            // failed.
            return false;
        }
        return true;
    }

    /**
     * Returns whatever the adapter reports as selected, possibly nothing, under "file" with result
     * code 100, the same code used for a single tapped file.
     */
    private void returnSelection() {
        Intent intent = new Intent(this, DictManageActivity.class);
        intent.putStringArrayListExtra("file", (ArrayList) fileAdapter.getSelectedPaths());
        setResult(100, intent);
        finish();
    }

    /**
     * Calls the hidden getVolumePaths through reflection; on any of the caught reflection failures
     * volumePaths simply stays null.
     */
    private void loadVolumePaths() {
        StorageManager mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
        Method getVolumePaths;
        try {
            getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            volumePaths = (String[]) getVolumePaths.invoke(mStorageManager);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Reads the status bar height resource id from the internal dimen class by reflection and
     * converts it to pixels; any failure is logged and 0 is returned, which means no padding.
     */
    public int getStatusBarHeight() {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        toaster = new ToastHelper(this);

        // Theme and language must be applied before super.onCreate and setContentView to affect
        // the inflated views.
        if (MainApp.listIndex == 0)
            setTheme(R.style.My_Theme_NoTitleBar);
        MainApp.getInstance().applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Default start folder is the external root plus a trailing slash; onDestroy overwrites
        // the key with the last folder shown.
        openPath = sp.getString("OpenPath", DictManager.getExternalRoot() + "/");
        currentDir = new File(openPath);
        loadVolumePaths();

        if (MainApp.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Only KitKat gets a translucent status bar, so the toolbar is pushed down by the
            // status bar height to stay clear of it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                toolbar.setPadding(0, MainApp.fullScreen ? 0 : getStatusBarHeight(), 0, 0);
            }
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        // Orientation 1 locks portrait and 2 locks landscape; any other value leaves orientation
        // to the system.
        if (MainApp.orientation == 1)
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (MainApp.orientation == 2)
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        enableButton = (ImageButton) findViewById(R.id.button_enable);
        disableButton = (ImageButton) findViewById(R.id.button_disable);
        titleView = (TextView) findViewById(R.id.file_title);

        // An index inside the themes list picks a built-in skin; otherwise the custom currentTheme
        // is used.
        if (MainApp.listIndex < MainApp.themes.size()) {
            SkinStyle skin = MainApp.themes.get(MainApp.listIndex);
            toolbar.setBackgroundColor(skin.titleBarColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The mask caps the title colour's alpha at 0xE0 while keeping its RGB: 0xFF3366CC
                // becomes 0xE03366CC. It is then blended with opaque black for the status bar.
                int darkColor = DictManageFragment.blendColors(
                        0xE0FFFFFF & skin.titleBarColor, 0xFF000000);
                getWindow().setStatusBarColor(darkColor);
            }
        } else {
            // A title colour of 0 means the theme supplies a drawable instead, so the status bar
            // falls back to plain black.
            if (MainApp.currentTheme.titleBarColor == 0) {
                toolbar.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(0xFF000000);
                }
            } else {
                toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int darkColor = DictManageFragment.blendColors(
                            0xE0FFFFFF & MainApp.currentTheme.titleBarColor, 0xFF000000);
                    getWindow().setStatusBarColor(darkColor);
                }
            }
        }

        toolbarLayout = (LinearLayout) findViewById(R.id.linearLayout_Toolbar);
        Button add_bt = (Button) findViewById(R.id.add_button);
        Button clear_bt = (Button) findViewById(R.id.clear_button);

        ListView listView = (ListView) findViewById(R.id.of_lv);
        fileAdapter = new FileListAdapter(this, MainApp.listIndex);
        // The adapter receives the toolbar and both selection buttons along with the list rows.
        fileAdapter.setButtons(toolbarLayout, enableButton, disableButton);

        enableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // selectAllFiles returns how many entries it marked; zero means the folder has no
                // .mdx files and selection mode is not entered. The menu items repeat this logic
                // and must stay in step with it.
                if (fileAdapter.selectAllFiles() == 0) {
                    toaster.showResource(R.string.msg_file_not_found, false);
                } else {
                    toolbarLayout.setVisibility(View.VISIBLE);
                    disableButton.setVisibility(View.VISIBLE);
                    enableButton.setVisibility(View.GONE);
                }
            }
        });
        disableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fileAdapter.clearSelection();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            }
        });
        add_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnSelection();
            }
        });
        clear_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fileAdapter.clearSelection();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            }
        });

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapt, View view, int pos, long id) {
                // Types 0 and 1 (parent link and folder) navigate; anything else is treated as a
                // picked file.
                int type = fileAdapter.getType((int) id);
                if (type == 0 || type == 1) {
                    String newSubDir = fileAdapter.getEntry((int) id).name;
                    String fullPath = currentDir.getPath();
                    // ".." is only offered below the root, so getParent has a folder to return
                    // here.
                    if (newSubDir.equals(".."))
                        fullPath = currentDir.getParent();
                    else {
                        if (newSubDir.startsWith("/"))
                            fullPath = newSubDir + "/";
                        else
                            fullPath = fullPath + "/" + newSubDir + "/";
                    }
                    currentDir = new File(fullPath);
                    loadDirectory(currentDir);
                } else {
                    Bundle bundle = new Bundle();
                    ArrayList<String> file = new ArrayList<String>();
                    file.add(currentDir.getPath() + "/"
                            + fileAdapter.getEntry((int) id).name);
                    bundle.putStringArrayList("file", file);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // A tapped file ends the screen at once with just that one path, and ignores
                    // any selection made with select-all.
                    setResult(100, intent);
                    finish();
                }
            }
        };
        // The first listing is built before the adapter is attached, so the list shows the saved
        // folder straight away.
        loadDirectory(currentDir);
        listView.setOnItemClickListener(listener);
        listView.setAdapter(fileAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.menu_file_back);
        menu.add(0, 1, 1, R.string.menu_file_select);
        menu.add(0, 2, 2, R.string.menu_file_clear);
        return true;
    }

    @Override
    protected void onDestroy() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // Saving here makes the next opening of this screen start in the last folder shown.
        editor.putString("OpenPath", currentDir.getPath());
        editor.commit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        try {
            if (keyCoder == KeyEvent.KEYCODE_BACK) {
                // Back climbs one folder until the root, where it falls through to the default
                // behaviour, which closes the screen without setting a result.
                if (!currentDir.getPath().equals("/")) {
                    String newSubDir = currentDir.getPath();
                    // If getParent returns null, new File(null) throws, the catch swallows it and
                    // the key is passed to the default handling.
                    currentDir = new File(currentDir.getParent());
                    loadDirectory(currentDir);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return super.onKeyDown(keyCoder, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Cases mirror the Up arrow, the select-all button and the clear button, and every item is
        // reported as handled.
        switch (item.getItemId()) {
            case 0:
                returnSelection();
                break;
            case 1:
                if (fileAdapter.selectAllFiles() == 0) {
                    toaster.showResource(R.string.msg_file_not_found, false);
                } else {
                    toolbarLayout.setVisibility(View.VISIBLE);
                    disableButton.setVisibility(View.VISIBLE);
                    enableButton.setVisibility(View.GONE);
                }
                break;
            case 2:
                fileAdapter.clearSelection();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }

}
