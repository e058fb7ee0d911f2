/*
 * Keeps the app's dictionary collection: local .mdx dictionaries with their sibling .mdd, .css,
 * .js, .ttf and cover files, .mdd audio libraries, numbered spell dictionaries and URL-template
 * online dictionaries. init must run first, because it creates the lists, reads the preferences
 * through loadSettings, scans the dictionary and sound folders for new files, marks which
 * companion files exist and then opens readers through loadEntry. An item's position in entries or
 * audios is both the index that callers pass and the numeric suffix of its preference keys, which
 * saveSettings rewrites from scratch. After flags or lists change, reloadAll reruns the marking
 * passes and opens or closes readers to match.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import cn.velvevik.bluedictpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictManager {

    /**
     * Audio libraries. Each ItemInfo keeps the full .mdd path in name, a display name in path,
     * selected set when the library is switched off, and its open reader.
     */
    public List<ItemInfo> audios;
    /**
     * Local dictionaries in display order. An entry's index here is the index callers use, the
     * suffix of its preference keys, and the location passed to setDictLocation.
     */
    public List<ListItem> entries;
    /**
     * Online dictionary templates. Each TaskInfo holds the caption in name and the URL template in
     * url. progress holds the word class it serves (0 any, 1 printable ASCII, 2 CJK), complete
     * marks it off, running marks it removable, and total holds its ARGB colour.
     */
    private List<TaskInfo> onlineDicts;
    /**
     * Spell dictionaries that opened, in file-number order, with missing numbers closed up.
     */
    private List<MdictReader> spellDicts;
    /**
     * Number of online dictionaries not switched off, recounted by loadSettings and saveSettings.
     * getOnlineCount and buildOnlineHtml treat zero as having no online dictionaries at all.
     */
    private int onlineEnabledCount = 0;

    /**
     * Every directory field ends with "/" so that file names can be appended directly. The
     * constructor sets themeDir and appDir, and loadSettings sets the rest.
     */
    private String mdxDir;
    private String soundDir;
    private String cacheDir;
    private String fontDir;
    private String spellDir;
    private String themeDir;
    private String appDir;
    private String mp3Dir;
    private String fontCss;
    /**
     * Stands for the online dictionaries. getEntryName returns its caption for a negative index,
     * and init gives it the online icon and message.
     */
    private ListItem defaultEntry = new ListItem();
    /**
     * Preferred dictionary index, persisted as OneDictPos. findActiveEntry falls back to the first
     * usable entry when this one cannot be used.
     */
    private int selectedPos = 0;
    private Typeface typeface = null;
    /**
     * Set once bluedict.ttf is seen in the font folder, even when creating the typeface failed.
     * loadEntry passes it to setUseAltTemplate.
     */
    private boolean fontLoaded = false;
    public FolderStore configStore;
    /**
     * Static so that getSplashImage can read it. Every constructor call overwrites it, and it is
     * null when external storage is not mounted.
     */
    private static String storageRoot;
    private Drawable defaultCover;
    /**
     * Cover edge in pixels, set by init from 32dp and the display density. For example, density
     * 2.625 gives 32*2.625+0.5 = 84.5, truncated to 84.
     */
    private int iconSize;

    /**
     * Only the storage root and the two fixed folders are set here. The lists stay null until init
     * runs.
     */
    public DictManager() {
        super();
        storageRoot = getExternalRoot();
        themeDir = storageRoot  + "/BlueDict/Theme/";
        appDir = storageRoot + "/BlueDict/";
    }

    /**
     * Reads the whole file with one read call into a buffer sized by File.length, then decodes it
     * as UTF-8. A missing file has length 0 and yields an empty string. Read errors are printed
     * and whatever the buffer holds is decoded; only a decoding failure returns null.
     */
    public String readTextFile(String path){
        File file = new File(path);
        String str="";
        byte[] bData = new byte[Long.valueOf(file.length()).intValue()];
        try {
            FileInputStream inputStream = new FileInputStream(file);
            inputStream.read(bData);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            str = new String(bData, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return str;
    }

    /**
     * Brings open readers in line with the current flags after the entry list or its switches
     * change. The marking passes run first because loadEntry reads enabled, visible, packageName
     * and expanded. Returns the entry count, or 0 if this first phase throws.
     */
    public int reloadAll(){
        int I, count;
        ListItem item;
        ItemInfo pInfo;
        try{
            markMdd();
            markCss();
            resolveFonts();
            markJs();
            loadCovers();
            loadAudioDicts();

            // Second audio pass after loadAudioDicts, using the same rule: readers of switched-off
            // libraries are closed, and unselected libraries that still have no reader are opened,
            // here with an empty second argument.
            count = audios.size();
            for (I = 0; I < count; I++) {
                pInfo = audios.get(I);
                if (pInfo.selected && pInfo.reader != null) {
                    pInfo.reader.close();
                    pInfo.reader = null;
                } else if (!pInfo.selected && pInfo.reader == null) {
                    pInfo.reader = new MdictReader();
                    if (!pInfo.reader.loadDict(pInfo.name, "", true)) {
                        pInfo.reader = null;
                    }
                }
            }

            count = entries.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        try {
            // checked is saved under "disable" and installed means a reader is open. Only the two
            // mismatched states need work: an entry that is on but closed is opened, and an entry
            // that is off but open is closed.
            for (I = 0; I < count; I++) {
                item = getEntry(I);
                if (item == null)
                    return I;
                if (!item.checked && !item.installed)
                    loadEntry(item);
                else if (item.checked && item.installed)
                    unloadEntry(item);
                // After removeEntry drops an item, the following entries move down one index; this
                // call hands each reader its current index.
                if (item.parent != null)
                    item.parent.setDictLocation(I, cacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Appends to the caller's list the name, without extension, of each .zip directly in the theme
     * folder; for example "Dark.ZIP" adds "Dark". Nothing is added when the folder cannot be
     * listed.
     */
    public void listThemes(ArrayList<String> themes) {
        try {
            // checkFile with isPath set creates the folder when it is missing, so this returns
            // early only when that check throws.
            if (checkFile(themeDir, true, false) == 0)
                return;

            File dir = new File(themeDir);

            File[] buf = dir.listFiles();
            if (buf == null)
                return;

            for (File item : buf) {
                String absolutePath = item.getAbsolutePath();
                // A path shorter than five characters cannot hold a name plus ".zip".
                if (absolutePath.length() < 5)
                    continue;
                absolutePath = absolutePath.toLowerCase();
                if (!absolutePath.endsWith(".zip"))
                    continue;
                absolutePath = item.getName();
                themes.add(absolutePath.substring(0, absolutePath.length() - 4));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new, unloaded entry for an .mdx found on disk and appends it. caption is the file
     * name, and its last four characters (".mdx") are dropped for url and summary. The colour
     * cycles through the 16-entry palette by list position.
     */
    private void addEntry(String caption, String path, boolean isImages) {
        ListItem entry = new ListItem();

        entry.url = caption.substring(0, caption.length() - 4);
        entry.subtitle = path;
        entry.summary = entry.url;
        entry.checked = false;
        entry.alpha = 1;
        entry.level = getColor(entries.size() % 16);

        entry.visible = false;
        entry.installed = false;
        entry.enabled = false;
        entry.packageName = null;
        entry.updatable = false;
        entry.expanded = false;
        entry.children = null;

        // With isImages set, a sibling .png cover is tried first, and a .jpg only when no .png
        // exists. selectable records that a cover of its own decoded; otherwise the shared default
        // cover is used. scanMdxFiles passes false, and those entries get covers later in
        // loadCovers.
        if (isImages) {
            String coverPath = path.substring(0, path.length() - 4) + ".png";
            long size = checkFile(coverPath, false, false);

            if (size > 0) {
                entry.icon = loadScaledDrawable(coverPath, iconSize);
                if (entry.icon != null)
                    entry.selectable = true;
            } else {

                coverPath = path.substring(0, path.length() - 4) + ".jpg";
                size = checkFile(coverPath, false, false);

                if (size > 0) {
                    entry.icon = loadScaledDrawable(coverPath, iconSize);
                    if (entry.icon != null)
                        entry.selectable = true;
                }
            }
            if (!entry.selectable)
                entry.icon = defaultCover;
        }

        entries.add(entry);
    }

    /**
     * True for the listed CJK ideograph blocks and for any high surrogate. As a result, the first
     * half of every supplementary character, emoji included, counts as CJK.
     */
    private boolean isCjkChar(char val) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(val);
        return (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.HIGH_SURROGATES
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
    }

    /**
     * Swaps the last four characters of the .mdx path for ".mdd"; for example "/d/oxford.mdx"
     * gives "/d/oxford.mdd".
     */
    private String getMddPath(ListItem var) {
        if (var == null)
            return null;
        return var.subtitle.substring(0, var.subtitle.length() - 4) + ".mdd";
    }

    /**
     * The .mdx path without its four-character extension, used as the stem for the numbered .mdd
     * volumes.
     */
    private String getBaseName(ListItem var) {
        if (var == null)
            return null;
        return var.subtitle.substring(0, var.subtitle.length() - 4);
    }

    /**
     * Fills onlineDicts, entries and audios from preferences and resolves all folders. init calls
     * it once, after the lists exist and before scanning, so remembered items keep their saved
     * order ahead of newly found files.
     */
    private int loadSettings(Context context) {
        String value;
        int I, total;
        ListItem item;
        ItemInfo item_info;
        String[] str_array_combines, str_array_net_urls;
        int[] int_array_net_paths;
        TaskInfo pInfo;

        // Folder choices come from the default preferences. The lists and switches come from the
        // private "BlueDict" file that saveSettings writes.
        SharedPreferences settingsOfSystem = PreferenceManager.getDefaultSharedPreferences(context);
        mdxDir = settingsOfSystem.getString("Mdx_Dir", null);
        soundDir = settingsOfSystem.getString("Sound_Dir", null);
        fontDir = settingsOfSystem.getString("Font_Dir", null);
        spellDir = settingsOfSystem.getString("spell_Dir", null);

        SharedPreferences settings = context.getSharedPreferences("BlueDict", Context.MODE_PRIVATE);
        selectedPos = settings.getInt("OneDictPos", 0);
        onlineEnabledCount = 0;
        total = settings.getInt("OnlineDSum", 0);

        // With no saved online list, the built-in defaults come from three parallel resource
        // arrays indexed alike, and all of them start switched on.
        if (total == 0) {
            str_array_combines = context.getResources().getStringArray(R.array.net_dictname_list);
            str_array_net_urls = context.getResources().getStringArray(R.array.net_dicturl_list);
            int_array_net_paths = context.getResources().getIntArray(R.array.net_dictlang_list);

            int count2 = str_array_combines.length;
            for (I = 0; I < count2; I++) {
                pInfo = new TaskInfo();
                pInfo.name = str_array_combines[I];
                pInfo.url = str_array_net_urls[I];
                pInfo.progress = int_array_net_paths[I];
                pInfo.complete = false;
                pInfo.running = false;
                // Default colours use I % 15 here, so palette index 15 (white) is never assigned
                // by default. The saved branch below falls back with I % 16.
                pInfo.total = getColor(I % 15);
                onlineDicts.add(pInfo);
            }
            onlineEnabledCount = count2;
        } else {

            // Each online dictionary is stored under its index suffix, for example OnlineDName0,
            // OnlineDUrl0 and OnlineDLang0.
            for (I = 0; I < total; I++) {
                pInfo = new TaskInfo();

                value = "OnlineDName" + I;
                pInfo.name = settings.getString(value, null);
                value = "OnlineDUrl" + I;
                pInfo.url = settings.getString(value, null);
                value = "OnlineDLang" + I;
                pInfo.progress = settings.getInt(value, 0);
                value = "OnlineDDisable" + I;
                pInfo.complete = settings.getBoolean(value, false);
                value = "OnlineDCanDel" + I;
                pInfo.running = settings.getBoolean(value, false);
                value = "OnlineDColor" + I;
                pInfo.total = settings.getInt(value, getColor(I % 16));
                if (!pInfo.complete)
                    onlineEnabledCount += 1;
                onlineDicts.add(pInfo);
            }
        }

        total = settings.getInt("sum", 0);
        for (I = 0; I < total; I++) {
            value = "pathName" + I;
            String subtitle = settings.getString(value, null);

            // A remembered dictionary is kept only while its file still exists. Missing ones are
            // dropped and therefore vanish from the next save.
            if (checkFile(subtitle, false, false) > 0) {
                item = new ListItem();
                value = "fileName" + I;
                item.url = settings.getString(value, subtitle);

                value = "captionName" + I;
                item.summary = settings.getString(value, item.url);
                item.subtitle = subtitle;

                value = "disable" + I;
                item.checked = settings.getBoolean(value, false);

                value = "OnlyShowCaption" + I;
                item.updatable = settings.getBoolean(value, false);

                value = "WebScale" + I;
                // A stored scale below 0.7 is reset to 1, so entries never load with a smaller
                // scale.
                item.alpha = settings.getFloat(value, 1);
                if (item.alpha < 0.7f)
                    item.alpha = 1;

                value = "color" + I;
                // The saved value is the colour itself, which getColor returns unchanged because
                // it lies outside 0..15. With no saved value, the list size is used as a palette
                // index; for example 3 gives 0xFFAAAA00.
                item.level = getColor(settings.getInt(value, entries.size()));

                item.visible = false;
                item.installed = false;
                item.enabled = false;
                item.packageName = null;
                item.expanded = false;
                item.children = null;
                entries.add(item);
            }
        }

        total = settings.getInt("audio_sum", 0);
        for (I = 0; I < total; I++) {
            value = "audioPathName" + I;
            String packageName = settings.getString(value, null);
            // Audio libraries follow the same rule: only files that still exist are kept.
            if (checkFile(packageName, false, false) > 0) {
                item_info = new ItemInfo();

                value = "audioName" + I;
                item_info.path = settings.getString(value, packageName);
                item_info.name = packageName;

                value = "audioDisable" + I;
                item_info.selected = settings.getBoolean(value, false);
                audios.add(item_info);
            }
        }

        // A missing or empty folder setting falls back to a fixed folder under the storage root. A
        // set one gets a trailing "/" if it lacks it.
        if (mdxDir == null || mdxDir.equals(""))
            mdxDir = storageRoot + "/BlueDict/Dicts/";
        else if (!mdxDir.endsWith("/"))
            mdxDir += "/";

        if (soundDir == null || soundDir.equals(""))
            soundDir = storageRoot + "/BlueDict/AudioLib/";
        else if (!soundDir.endsWith("/"))
            soundDir += "/";

        // The external cache folder is preferred. The internal cache folder is used when there is
        // no external one.
        File externalCacheDir = context.getExternalCacheDir();
        cacheDir = externalCacheDir != null ? externalCacheDir.getPath() : null;
        if (cacheDir == null)
            cacheDir = context.getCacheDir().getPath();

        if (!cacheDir.endsWith("/"))
            cacheDir += "/";

        if (spellDir == null || spellDir.equals(""))
            spellDir = storageRoot + "/BlueDict/Spell/";
        else if (!spellDir.endsWith("/"))
            spellDir += "/";

        if (fontDir == null || fontDir.equals(""))
            fontDir = storageRoot + "/BlueDict/Fonts/";
        else if (!fontDir.endsWith("/"))
            fontDir += "/";

        mp3Dir = soundDir + "MP3/";

        // Each call with isPath set creates the folder if it is missing.
        checkFile(appDir, true, false);
        checkFile(appDir + "Favorites/", true, false);
        checkFile(soundDir, true, false);
        checkFile(mdxDir, true, false);
        checkFile(cacheDir, true, false);
        checkFile(spellDir, true, false);
        checkFile(themeDir, true, false);
        // An empty .nomedia file tells the Android media scanner to skip the cache folder.
        createFile(cacheDir + ".nomedia");
        checkFile(fontDir, true, false);
        // The bundled spell1.mdx is copied from raw resources only when that file is absent, so a
        // user-replaced copy is kept.
        if (checkFile(spellDir + "spell1.mdx", false, false) != 1)
            copyRawResource(context, R.raw.spell1, spellDir + "spell1.mdx");

        //定义@font-face
        fontCss = buildFontCss(fontDir);

        return entries.size();
    }

    /**
     * Creates an empty file unless one exists. Errors are printed and ignored.
     */
    private void createFile(String subDir){

        File file = new File(subDir);

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive suffix match in either direction: the longer of the two paths must end with
     * the shorter. For example, with "/sd/Dicts/A.mdx" stored, "dicts/a.MDX" counts as already
     * known.
     */
    public boolean isNewEntry(String path){
        int i,count = entries.size();

        if (count == 0) {
            return true;
        }
        String item, sName = path;
        for (i=0; i< count; i++){
            item = entries.get(i).subtitle;
            if (sName.length() > item.length()) {
                if (sName.toLowerCase().endsWith(item.toLowerCase()))
                    return false;
            }else {
                if (item.toLowerCase().endsWith(sName.toLowerCase()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Same suffix rule as isNewEntry, applied to the stored full .mdd paths.
     */
    public boolean isNewAudio(String path){
        int i,count = audios.size();

        if (count == 0) {
            return true;
        }
        String item, sName = path;
        for (i=0; i< count; i++){
            item = audios.get(i).name;
            if (sName.length() > item.length()) {
                if (sName.toLowerCase().endsWith(item.toLowerCase()))
                    return false;
            }else {
                if (item.toLowerCase().endsWith(sName.toLowerCase()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Opens baseName.1.mdd, baseName.2.mdd and so on up to .30.mdd. It stops at the first number
     * that is missing or fails to load, so volumes must be numbered without gaps. Returns null
     * when not even .1.mdd opens.
     */
    private List<MdictReader> loadMddVolumes(String baseName) {
        List<MdictReader> volumes = null;
        MdictReader instance;
        String filename;
        int idx = 1;

        try {
            while (idx <= 30) {
                filename = baseName + "." + idx + ".mdd";
                if (checkFile(filename, false, false) > 0) {
                    instance = new MdictReader();
                    if (instance.loadDict(filename, "", true)) {
                        if (volumes == null)
                            volumes = new ArrayList<MdictReader>();
                        volumes.add(instance);
                        idx++;
                    } else
                        break;
                } else
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumes;
    }

    /**
     * Returns the text after the last "/". A path without "/" is returned whole, because
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private String getFileName(String path) {
        int pos = path.lastIndexOf('/');
        return path.substring(pos + 1, path.length());
    }

    /**
     * Walks the folder tree depth-first and adds each .mdx, in any letter case, that is not
     * already known. Covers are not loaded at this point.
     */
    private void scanMdxFiles(String currentPath) {

        File dir = new File(currentPath);

        File[] buf = dir.listFiles();
        if (buf == null)
            return;
        for (File item : buf) {
            if (item.isDirectory())
                scanMdxFiles(item.getAbsolutePath());
            else {
                String fileName = item.getName();
                if (fileName.length() < 5)
                    continue;
                fileName = fileName.toLowerCase();
                if (fileName.endsWith(".mdx")) {
                    if (isNewEntry(item.getAbsolutePath()))
                        addEntry(item.getName(), item.getAbsolutePath(), false);
                }
            }
        }
    }

    /**
     * Returns null unless storage is mounted. init uses that null to report -1 when nothing
     * loaded.
     */
    public static String getExternalRoot() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * Walks the sound folder tree the same way and registers each unknown .mdd as an audio library
     * through addMdd.
     */
    private void scanMddFiles(String currentPath) {

        File dir = new File(currentPath);

        File[] buf = dir.listFiles();
        if (buf == null)
            return;

        for (File item : buf) {
            if (item.isDirectory())
                scanMddFiles(item.getAbsolutePath());
            else {
                String fileName = item.getName();
                if (fileName.length() < 5)
                    continue;
                fileName = fileName.toLowerCase();
                if (fileName.endsWith(".mdd")) {
                    if (isNewAudio(item.getAbsolutePath()))
                        addMdd(item.getName(), item.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns the number of bytes copied. It returns 0 when the source is absent or empty, or when
     * any step throws. Both streams are closed by try-with-resources, and callers treat a positive
     * result as success.
     */
    public static long copyFile(File sourceFile, String targetFile) {
        long transferred = 0;
        File file = sourceFile;
        try {

            if (file.exists()) { //文件存在时
                try (InputStream inputStream = new FileInputStream(sourceFile);
                     FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[1444];
                int byteread;
                while ((byteread = inputStream.read(buffer)) != -1) {
                    transferred += byteread;
                    outputStream.write(buffer, 0, byteread);
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return transferred;
    }

    /**
     * Streams a raw resource to the target file in 8 KB chunks until read returns no more bytes.
     * Errors are printed.
     */
    void copyRawResource(Context context, int resId, String targetFile) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        try {
            FileOutputStream outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            try {
                int byteread;
                while ((byteread = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, byteread);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads splash.jpg from the BlueDict folder under the storage root if it exists. The
     * 3000-pixel target means sampling starts only for images larger than that.
     */
    public static Drawable getSplashImage() {
        String fileName = storageRoot + "/BlueDict/splash.jpg";
        Drawable drawable = null;

        if (checkFile(fileName, false, false) == 0)
            return null;

        drawable = loadScaledDrawable(fileName, 3000);
        return drawable;
    }

    /**
     * Returns 0 when the file is absent and isPath is false, or when anything throws, including a
     * null name. With calcSize set on an existing file it returns the length, which may be 0.
     * Otherwise it returns 1, and with isPath set a missing path is first created as folders.
     */
    public static long checkFile(String fileName, boolean isPath, boolean calcSize) {

        try {
            File myFile = new File(fileName);

            if (!myFile.exists()) {
                if (!isPath)
                    return 0;
                myFile.mkdirs();
            }
            else if (calcSize) {
                return myFile.length();
            }
        } catch (Exception e) {
            return 0;
        }
        return 1;
    }

    /**
     * Integer ratio of the image size to the target, on the side that divides less. For example,
     * 1000x600 to 84x84 gives min(11, 7) = 7. Images within the target in both dimensions keep 1.
     */
    private static int calcSampleSize(BitmapFactory.Options options, int expectedWidth, int expectedHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (width > expectedWidth || height > expectedHeight) {
            final int widthRatio = width / expectedWidth;
            final int heightRatio = height / expectedHeight;
            inSampleSize = Math.min(widthRatio, heightRatio);
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first decode, with inJustDecodeBounds set, only fills in the size; the
     * second decodes with the computed sample size. Equal in and target densities stop the decoder
     * from rescaling for screen density. An OutOfMemoryError yields null.
     */
    public static Drawable loadScaledDrawable(String pathName, int width){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calcSampleSize(options, width, width);

        options.inJustDecodeBounds = false;
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Drawable drawable = null;

        try {
            bitmap = BitmapFactory.decodeFile(pathName, options);
            drawable = new BitmapDrawable(bitmap);
        } catch (OutOfMemoryError e) {
            return null;
        }
        return drawable;
    }

    private String buildFontCss(String fontDir) {
        String filename, ext;
        String subdir=null;
        String content = "";
        String fontName = "bluedict.ttf";

        File dir = new File(fontDir);
        File[] buf = dir.listFiles();

        if (buf == null)
            return content;

        for (File item : buf) {
            ext = item.getName();
            filename = ext.toLowerCase();
            // A name shorter than five characters cannot be a name plus ".ttf".
            if (filename.length() < 5) {
                continue;
            }

            // A typeface that fails to load leaves typeface null, but the CSS rule and fontLoaded
            // are still set.
            if (filename.equals(fontName)) {
                try {
                    typeface = Typeface.createFromFile(item.getPath());
                } catch (Exception e) {
                    typeface = null;
                }
                fontLoaded = true;
                content = content + "@font-face {font-family:bluedict"
                        + "; src: url('file://"
                        + fontDir
                        + fontName
                        + "');font-style: normal;"
                        + "font-weight:normal;}";
            } else if (filename.endsWith("-bold.ttf")) {
                content = content + "@font-face {font-family:"
                        + filename.substring(0, filename.length() - 9)
                        + "; src: url('file://"
                        + fontDir + filename + "');"
                        + "font-style: normal;"
                        + "font-weight:bold;}";
            } else if (filename.endsWith("-italic.ttf")) {
                content = content + "@font-face {font-family:"
                        + filename.substring(0, filename.length() - 11)
                        + "; src: url('file://"
                        + fontDir + filename + "');"
                        + "font-style:italic;"
                        + "font-weight:normal;}";
            } else if (filename.endsWith("-bolditalic.ttf")) {
                content = content + "@font-face {font-family:"
                        + filename.substring(0, filename.length() - 15)
                        + "; src: url('file://"
                        + fontDir + filename + "');"
                        + "font-style:italic;"
                        + "font-weight:bold;}";
            } else if (filename.toLowerCase().endsWith(".ttf")) {
                subdir = item.getName();
                subdir = subdir.substring(0, subdir.length() - 4);
                content = content
                        + "@font-face {font-family:"
                        + subdir
                        + "; src: url('file://"
                        + fontDir + filename + "')}";
            }
        }
        return content;
    }

    /**
     * True as soon as one character passes isCjkChar.
     */
    private boolean containsCjk(String text){
        for (char i:text.toCharArray()){
            if (isCjkChar(i))
                return true;
        }
        return false;
    }

    /**
     * Returns null past the end of the list, which checkFile then reports as 0.
     */
    private String getPngPath(int I) {
        String item;
        if (I >= entries.size())
            return null;
        item = entries.get(I).subtitle;
        return item.substring(0, item.length() - 4) + ".png";
    }

    /**
     * True only when every character lies between space (32) and '~' (126). An empty string also
     * passes.
     */
    private boolean isAsciiPrintable(String ch) {
        int sz = ch.length();
        for (int i = 0; i < sz; i++) {
            char c = ch.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts characters but skips high surrogates, so a surrogate pair counts once; for example
     * "a" followed by one emoji gives 2.
     */
    private int countCodePoints(String var){
        int ret = 0;
        for(char item:var.toCharArray()){
            if (item >= 0xD800 && item <=0xDBFF)
                continue;
            ret++;
        }
        return ret;
    }

    private String getJpgPath(int I) {
        String item;
        if (I >= entries.size())
            return null;
        item = entries.get(I).subtitle;
        return item.substring(0, item.length() - 4) + ".jpg";
    }

    private String getCssPath(int I) {
        String item;
        if (I >= entries.size())
            return null;
        item = entries.get(I).subtitle;
        return item.substring(0, item.length() - 4) + ".css";
    }

    /**
     * Concatenates hex code points without separators. A valid surrogate pair is combined into one
     * code point; for example D83D DE00 gives 0x3D*0x400 + 0x10000 + 0x200 = 0x1F600, written
     * "1f600". Any other character keeps its value and gets "00" prepended when its hex has at
     * most two digits, so 'a' gives "0061" while "中" gives "4e2d".
     */
    private String toHexCodePoints(String str){
        char[] charBuf;
        String c;
        int i;

        charBuf = str.toCharArray();
        int hs;
        str = "";
        for (i=0; i<charBuf.length; i++){
            if (i < charBuf.length - 1 && charBuf[i] >= 0xD800 && charBuf[i] <=0xDBFF && charBuf[i + 1] >= 0xDC00 && charBuf[i + 1] <=0xDFFF) {
                hs = (charBuf[i] - 0xD800) * 0x400 + 0x10000 + (charBuf[i + 1] - 0xDC00);
                i++;
                c = Integer.toHexString(hs);
            } else {
                c = Integer.toHexString(charBuf[i]);
                if (c.length()<=2)
                    c = "00" + c;
            }
            str += c;
        }
        return str;
    }

    private String getTtfPath(int I) {
        String item;
        if (I >= entries.size())
            return null;
        item = entries.get(I).subtitle;
        return item.substring(0, item.length() - 4) + ".ttf";
    }

    private String getJsPath(int I) {
        String item;
        if (I >= entries.size())
            return null;
        item = entries.get(I).subtitle;
        return item.substring(0, item.length() - 4) + ".js";
    }

    /**
     * Palette of sixteen opaque ARGB colours for indices 0..15. Any other value is returned
     * unchanged, which lets saved colours pass through loadSettings.
     */
    private int getColor(int idx) {
        switch (idx) {
            case 0:
                return 0xFFFF0000;
            case 1:
                return 0xFF00AA00;
            case 2:
                return 0xFF0000FF;
            case 3:
                return 0xFFAAAA00;
            case 4:
                return 0xFFFF00FF;
            case 5:
                return 0xFF00AAAA;
            case 6:
                return 0xFFFF8000;
            case 7:
                return 0xFFFF0080;
            case 8:
                return 0xFF80AA00;
            case 9:
                return 0xFF8000FF;
            case 10:
                return 0xFF0080FF;
            case 11:
                return 0xFF00AA60;
            case 12:
                return 0xFF40AAAA;
            case 13:
                return 0xFFAA50AA;
            case 14:
                return 0xFFD15D00;
            case 15:
                return 0xFFFFFFFF;
        }
        return idx;
    }

    /**
     * Gives each entry that has no cover of its own a sibling .png, otherwise a .jpg, otherwise
     * the default cover. Entries already marked selectable are skipped, so covers decoded by
     * addEntry are not decoded again.
     */
    private void loadCovers(){
        int i,count = entries.size();
        String path;

        for (i = 0; i< count; i++){
            if (entries.get(i).selectable)
                continue;
            path = getPngPath(i);
            if (checkFile(path, false, false) > 0){
                entries.get(i).icon = loadScaledDrawable(path, iconSize);
                if (entries.get(i).icon != null)
                    entries.get(i).selectable = true;
            } else {
                path = getJpgPath(i);
                if (checkFile(path, false, false) > 0) {
                    entries.get(i).icon = loadScaledDrawable(path, iconSize);
                    if (entries.get(i).icon != null)
                        entries.get(i).selectable = true;
                }
            }

            if (!entries.get(i).selectable)
                entries.get(i).icon = defaultCover;
        }
    }

    /**
     * visible records a sibling .css, which loadEntry links through setLinkCss.
     */
    private void markCss(){
        int i,count = entries.size();

        for (i = 0; i< count; i++){
            if (checkFile(getCssPath(i), false, false) > 0)
                entries.get(i).visible = true;
        }
    }

    /**
     * Sets packageName to the font file for each entry, using the sibling .ttf size as the switch.
     * Over 256 bytes, the path of that .ttf is used. From 1 to 256 bytes, its text is read as a
     * path, and a relative one is resolved against the dictionary's folder; for example, a small
     * oxford.ttf holding "fonts/kai.ttf" beside /sd/Dicts/oxford.mdx yields
     * /sd/Dicts/fonts/kai.ttf.
     */
    private void resolveFonts(){
        int i,count = entries.size();

        for (i = 0; i< count; i++){
            String path = getTtfPath(i);
            long size = checkFile(path, false, true);
            if (size > 256) {
                //较大的文件即字体文件本身，较小的文件内容为字体路径
                entries.get(i).packageName = path;
                continue;
            }
            if (size <= 0){
                entries.get(i).packageName = null;
                continue;
            }

            path = readTextFile(path);
            // The stored text must end exactly in ".ttf"; a trailing newline or other characters
            // after it clear the font.
            if (!path.toLowerCase().endsWith(".ttf")){
                entries.get(i).packageName = null;
                continue;
            }

            if (path.startsWith("/"))
                entries.get(i).packageName = path;
            else
                entries.get(i).packageName = getEntryBaseName(i) + path;
        }
    }

    /**
     * expanded records a sibling .js, which loadEntry passes to setScriptLink.
     */
    private void markJs(){
        int i,count = entries.size();

        for (i = 0; i< count; i++){
            if (checkFile(getJsPath(i), false, false) > 0)
                entries.get(i).expanded = true;
        }
    }

    /**
     * enabled records a sibling .mdd. loadEntry later overwrites it with whether that .mdd
     * actually opened.
     */
    private void markMdd(){
        int i,count = entries.size();

        for (i = 0; i< count; i++){
            if (checkFile(getMddPath(entries.get(i)), false, false) > 0)
                entries.get(i).enabled = true;
        }
    }

    /**
     * Must run before the other instance members. The order matters: the lists and default
     * drawables come first, then loadSettings, the scans for new files, the companion marks and
     * covers, and finally dictionary, audio and spell loading. Returns the number of dictionaries
     * opened, or -1 when none opened and storage is not mounted. Exceptions are printed and the
     * count reached so far is returned.
     */
    public int init(Context context) {
        iconSize = (int)(32.0f * context.getResources().getDisplayMetrics().density + 0.5f);
        int count = 0;
        try {
            audios = new ArrayList<ItemInfo>();
            entries = new ArrayList<ListItem>();
            onlineDicts = new ArrayList<TaskInfo>();
            // Loaded here and saved at the end of saveSettings.
            configStore = new FolderStore(context);
            configStore.load();

            defaultCover = context.getResources().getDrawable(R.drawable.book);

            defaultEntry.icon = context.getResources().getDrawable(R.drawable.online);
            defaultEntry.summary = context.getResources().getString(R.string.msg_net_dict);

            loadSettings(context);

            scanMdxFiles(mdxDir);
            scanMddFiles(soundDir);
            markMdd();
            markCss();
            resolveFonts();
            markJs();
            loadCovers();
            count = loadDictionaries();

            loadAudioDicts();
            loadSpellDicts();
            if (count <= 0 && storageRoot == null)
                return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public Typeface getTypeface () {
        return typeface;
    }

    /**
     * Opens every entry not switched off and counts the successes. setDictLocation is called on
     * the new reader whether or not it loaded. The first exception ends the loop early.
     */
    private int loadDictionaries(){
        int I, count, total;
        ListItem pInfo;

        total = 0;
        count = entries.size();
        for (I = 0; I < count; I++) {
            try {
                pInfo = getEntry(I);
                if (pInfo == null)
                    break;

                if (!pInfo.checked) {
                    if (loadEntry(pInfo))
                        total++;
                    pInfo.parent.setDictLocation(I, cacheDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        return total;
    }

    //加载音频词典，并返回成功加载的数量。
    private int loadAudioDicts(){
        int I, count, total;
        ItemInfo pInfo;

        total = 0;
        count = audios.size();
        for (I = 0; I < count; I++){
            try {
                pInfo = audios.get(I);
                // selected is saved as audioDisable. An unselected library without a reader is
                // opened, and a selected one that still holds a reader is closed.
                if (!pInfo.selected && pInfo.reader == null) {
                    pInfo.reader = new MdictReader();

                    if (pInfo.reader.loadDict(pInfo.name, audios.get(I).path, true))
                        total++;
                    else
                        pInfo.reader = null;
                } else if (pInfo.selected && pInfo.reader != null) {
                    pInfo.reader.close();
                    pInfo.reader = null;
                }
            }catch (Exception e){
                e.printStackTrace();
                break;
            }
        }
        return total;
    }

    //加载spell拼写词典。
    private void loadSpellDicts(){
        int I;
        String path;
        MdictReader item;

        spellDicts = new ArrayList<MdictReader>();
        // Tries spell1.mdx through spell10.mdx and keeps only those that open, so list positions
        // close up; for example, with spell2 missing, spell3 sits at index 1.
        for (I = 1; I<= 10;I++){
            path = spellDir + "spell" + I + ".mdx";
            item = new MdictReader();
            if (item.loadDict(path, "", false))
                spellDicts.add(item);
        }
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    /**
     * 获取合适的激活词典，返回词典索引；无可用词典时返回-1。
     */
    public int findActiveEntry(){
        int I, count;
        ListItem tmpEntry;
        count = entries.size();
        // selectedPos is used only if it is in range, loaded and not switched off. Otherwise the
        // first such entry is searched for.
        I = selectedPos;
        if (I >= 0 && I < count){
            tmpEntry = getEntry(I);
            if (tmpEntry == null)
                return -1;
            if (!tmpEntry.checked && tmpEntry.installed)
                return I;
        }

        for (I = 0; I < count; I++){
            tmpEntry = getEntry(I);
            if (tmpEntry == null){
                I = -1;
                break;
            }
            if (tmpEntry.installed && !tmpEntry.checked){
                break;
            }
        }
        // Running off the end of the list means no usable entry was found.
        if (I == count)
            I = -1;

        return I;
    }

    /**
     * Returns a reader only for a loaded entry that is not switched off. A negative or past-end
     * index gives null.
     */
    public MdictReader getDict(int idx) {
        if (idx < 0)
            return null;
        ListItem entry = getEntry(idx);
        if (entry == null)
            return null;

        if (entry.installed && !entry.checked)
            return entry.parent;
        return null;
    }

    /**
     * A negative index names the online pseudo-entry. fileName chooses url, the file stem, over
     * summary, the caption.
     */
    public String getEntryName(int idx, boolean fileName) {
        if (idx < 0)
            return defaultEntry.summary;
        if (idx >= entries.size())
            return null;
        return fileName ? entries.get(idx).url : entries.get(idx).summary;
    }

    public void setWebScale(int idx, float val){
        ListItem entry = getEntry(idx);
        if (entry == null)
            return;

        entry.alpha = val;
    }

    public boolean isOnlyShowCaption(int idx){
        ListItem entry = getEntry(idx);
        if (entry == null)
            return false;
        return entry.updatable;
    }

    public void setOnlyShowCaption(int idx, boolean state){
        ListItem entry = getEntry(idx);
        if (entry == null)
            return;

        entry.updatable = state;
    }

    public void setAllOnlyShowCaption(boolean state){
        int i,count = entries.size();

        for(i = 0;i<count;i++) {
            entries.get(i).updatable = state;
        }
    }

    public float getWebScale(int idx) {
        ListItem entry = getEntry(idx);
        if (entry == null)
            return 1;
        return entry.alpha;
    }

    /**
     * Writes every list to the private "BlueDict" preferences under index-suffixed keys matching
     * loadSettings, then saves configStore.
     */
    public void saveSettings(Context context) {
        int I, count, total;

        SharedPreferences setting =
                context.getSharedPreferences("BlueDict", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();

        String value;
        count = entries.size();

        // clear() first drops every key in the file, so keys left from a once longer list, such as
        // pathName9 after shrinking to five entries, do not survive.
        edit.clear();
        edit.putInt("sum", count);
        edit.putInt("OneDictPos", selectedPos);

        for (I = 0; I < count; I++) {
            value = "pathName" + I;
            edit.putString(value, entries.get(I).subtitle);
            value = "fileName" + I;
            edit.putString(value, entries.get(I).url);
            value = "captionName" + I;
            edit.putString(value, entries.get(I).summary);
            value = "disable" + I;
            edit.putBoolean(value, entries.get(I).checked);
            value = "OnlyShowCaption" + I;
            edit.putBoolean(value, entries.get(I).updatable);
            value = "WebScale" + I;
            edit.putFloat(value, entries.get(I).alpha);
            value = "color" + I;
            edit.putInt(value, entries.get(I).level);
        }

        total = onlineDicts.size();
        edit.putInt("OnlineDSum", total);
        // onlineEnabledCount is recomputed here from the complete flags.
        onlineEnabledCount = 0;
        for (I = 0; I < total; I++) {
            value = "OnlineDName" + I;
            edit.putString(value, onlineDicts.get(I).name);
            value = "OnlineDUrl" + I;
            edit.putString(value, onlineDicts.get(I).url);
            value = "OnlineDLang" + I;
            edit.putInt(value, onlineDicts.get(I).progress);
            value = "OnlineDDisable" + I;
            edit.putBoolean(value, onlineDicts.get(I).complete);
            value = "OnlineDCanDel" + I;
            edit.putBoolean(value, onlineDicts.get(I).running);
            value = "OnlineDColor" + I;
            edit.putInt(value, onlineDicts.get(I).total);
            if (!onlineDicts.get(I).complete)
                onlineEnabledCount += 1;
        }

        total = audios.size();
        edit.putInt("audio_sum", total);

        for (I = 0; I < total; I++) {
            value = "audioPathName" + I;
            edit.putString(value, audios.get(I).name);
            value = "audioName" + I;
            edit.putString(value, audios.get(I).path);
            value = "audioDisable" + I;
            edit.putBoolean(value, audios.get(I).selected);
        }
        // commit writes synchronously; its result is not checked.
        edit.commit();

        configStore.save();
    }

    /**
     * Does nothing for an entry that is not loaded. For a loaded one, the main reader is closed
     * and dropped first, then the .mdd reader and its volumes.
     */
    public void unloadEntry(ListItem entry){

        if (entry == null)
            return;
        if (entry.parent == null)
            return;
        // The .mdd reader and its volumes are closed whenever next is set, even if the .mdd failed
        // to load (enabled false) while its volumes loaded.
        if (entry.installed) {
            entry.parent.close();
            entry.parent = null;
            entry.installed = false;
            if (entry.next != null){
                entry.next.close();
                entry.next = null;
                if (entry.children != null) {
                    for (MdictReader pInfo : entry.children) {
                        pInfo.close();
                    }
                    entry.children = null;
                }
            }
            entry.installed = false;
        }
    }

    /**
     * Closes the entry's readers and, if asked, deletes the .mdx, the .mdd and the numbered volume
     * files. It then removes the entry and runs reloadAll so that later entries get their new
     * locations. Volume file names are rebuilt from 1-based list positions, matching the gap-free
     * numbering loadMddVolumes opens.
     */
    public void removeEntry(int idx, boolean deleteFiles) {
        ListItem entry = entries.get(idx);
        String baseName = entry.subtitle.substring(0, entry.subtitle.length() - 4);
        if (entry.installed)
            entry.parent.close();
        if (deleteFiles)
            deleteFile(entry.subtitle);
        if (entry.next != null) {
            entry.next.close();
            if (deleteFiles)
                deleteFile(baseName + ".mdd");
            if (entry.children != null) {
                int count = entry.children.size();
                for (int i = 1; i <= count; i++) {
                    entry.children.get(i - 1).close();
                    if (deleteFiles)
                        deleteFile(baseName + "." + i + ".mdd");
                }
            }
        }
        entries.remove(idx);
        reloadAll();
    }

    /**
     * Deletes every file in the tree, depth-first. The folders themselves are left in place, and
     * errors are swallowed.
     */
    public void deleteTree(String path) {
        try {
            File dir = new File(path);
            File temp;
            File[] mBuf = dir.listFiles();
            if (mBuf == null)
                return;

            for (File item : mBuf) {
                if (item.isDirectory())
                    deleteTree(item.getPath());
                else {
                    temp = item;
                    if (temp.exists()){
                        temp.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * After loadEntry, enabled means the .mdd reader opened.
     */
    public boolean hasMdd(int idx) {
        if (idx >= entries.size())
            return false;
        return entries.get(idx).enabled;
    }

    /**
     * Returns the .mdd reader only when enabled is set; otherwise null.
     */
    public MdictReader getMddDict(int idx) {
        ListItem entry = getEntry(idx);
        if (entry == null)
            return null;

        if (!entry.enabled)
            return null;
        return entry.next;
    }

    /**
     * Numbered .mdd volumes of the entry, or null when it has no .mdd or no volume opened.
     */
    public List<MdictReader> getMddVolumes(int idx){
        ListItem entry = getEntry(idx);
        if (entry == null)
            return null;

        if (!entry.enabled)
            return null;
        return entry.children;
    }

    /**
     * A negative or past-end index gives null. Otherwise it returns the cover, which is the
     * default one when the entry has none of its own.
     */
    public Drawable getCover(int idx) {
        if (idx < 0)
            return null;
        if (idx >= entries.size())
            return null;

        return entries.get(idx).icon;
    }

    public boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists())
            return file.delete();
        return false;
    }

    /**
     * Returns the dictionary's folder with a trailing "/", computed once and cached in title. It
     * removes the url stem and the four extension characters from subtitle; for example
     * "/sd/Dicts/oxford.mdx" with url "oxford" loses ten characters and gives "/sd/Dicts/". This
     * relies on url being the file name without extension.
     */
    public String getEntryBaseName(int idx) {
        if(idx >= entries.size())
            return null;
        if (entries.get(idx).title == null)
            entries.get(idx).title = entries.get(idx).subtitle.substring(0, entries.get(idx).subtitle.length() - entries.get(idx).url.length() - 4);
        return entries.get(idx).title;
    }

    public ArrayList<ListItem> getEntries(){
        // The cast holds because init creates entries as an ArrayList.
        return (ArrayList<ListItem>)entries;
    }

    /**
     * Bounds-checked lookup returning null for a negative or past-end index. Many callers here
     * rely on that null instead of catching exceptions.
     */
    public ListItem getEntry(int idx){
        if (idx < 0)
            return null;
        if (idx >= entries.size())
            return null;
        return entries.get(idx);
    }

    public int getEntryCount () {
        return entries.size();
    }

    /**
     * Returns 0 past the end; otherwise the entry's ARGB colour.
     */
    public int getEntryColor (int idx) {
        if (idx >= entries.size())
            return 0;

        return entries.get(idx).level;
    }

    /**
     * Returns null past the end, or when the library is switched off (selected).
     */
    public MdictReader getAudioDict(int idx){
        ItemInfo entry;
        if (idx >= getAudioCount())
            return null;

        entry = audios.get(idx);
        if (entry.selected)
            return null;

        return entry.reader;
    }

    public MdictReader getSpellDictAt(int idx){
        // Returns null past the end of the opened spell dictionaries.
        if (idx < spellDicts.size())
            return spellDicts.get(idx);
        return null;
    }

    public String getSoundDir(){
        return soundDir;
    }

    public String getFontDir(){
        return fontDir;
    }

    public String getMdxDir(){
        return mdxDir;
    }

    public String getThemeDir(){
        return themeDir;
    }

    /**
     * 拷贝程序设置，返回是否成功.
     */
    public boolean backupPrefs(Context context){
        // The parent of the files folder is the app's data folder, which holds shared_prefs.
        String apPath = context.getFilesDir().getPath();
        int pos = apPath.lastIndexOf('/');
        if (pos>0)
            apPath = apPath.substring(0, pos);
        else
            apPath = "/data/data/bluedict";

        // Copies three preference files into the BlueDict folder and returns true if at least one
        // copy moved bytes. The third file is stored under a different name, which restorePrefs
        // maps back.
        boolean ret = copyFile(new File(apPath + "/shared_prefs/Config.xml"), appDir + "Config.xml") > 0;
        ret |= copyFile(new File(apPath + "/shared_prefs/BlueDict.xml"), appDir + "BlueDict.xml") > 0;
        ret |= copyFile(new File(apPath + "/shared_prefs/cn.velvevik.bluedictpro_preferences.xml"), appDir + "cn.velvevik.bluedict_preferences.xml") > 0;
        return ret;
    }

    /**
     * 恢复程序设置，返回是否成功.
     */
    public boolean restorePrefs(Context context){
        String apPath = context.getFilesDir().getPath();
        int pos = apPath.lastIndexOf('/');
        if (pos>0)
            apPath = apPath.substring(0, pos);
        else
            apPath = "/data/data/bluedict";
        // Starting from true, the &= with the first copy and the |= with the others make the
        // result true when any of the three copies moved bytes.
        boolean ret = true;

        // The shared_prefs folder is created first so that the copies have a target.
        checkFile(apPath + "/shared_prefs/", true, false);
        ret &= copyFile(new File(appDir + "Config.xml"), apPath + "/shared_prefs/Config.xml") > 0;
        ret |= copyFile(new File(appDir + "BlueDict.xml"), apPath + "/shared_prefs/BlueDict.xml") > 0;
        ret |= copyFile(new File(appDir + "cn.velvevik.bluedict_preferences.xml"), apPath + "/shared_prefs/cn.velvevik.bluedictpro_preferences.xml") > 0;
        return ret;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getMp3Dir() {
        return mp3Dir;
    }

    /**
     * Closes every dictionary, .mdd and audio reader. Audio items keep their closed reader
     * references, and entries stay in the list.
     */
    public void releaseDicts() {
        int i, count;

        count = entries.size();
        for(i = 0;i < count;i++) {
            unloadEntry(getEntry(i));
        }

        if (audios != null) {
            count = audios.size();
            for (i = 0; i < count; i++){
                if (audios.get(i).reader != null)
                    audios.get(i).reader.close();
            }
        }
    }

    public void clearEntries() {
        // Readers are closed before the list is emptied, so none are left open without an owner.
        releaseDicts();
        entries.clear();
    }
    public ListItem getDefaultEntry() {
        return defaultEntry;
    }

    /**
     * The full path goes in name and the display name, stripped of ".mdd", goes in path. This
     * matches how loadSettings reads audioPathName and audioName.
     */
    public void addMdd(String name, String path) {
        String ext;
        ItemInfo item = new ItemInfo();
        ext = name.toLowerCase();
        if (ext.endsWith(".mdd"))
            name = name.substring(0, name.length() - 4);
        item.path = name;
        item.name = path;
        item.selected = false;
        audios.add(item);
    }

    public int getAudioCount () {
        return audios.size();
    }

    /**
     * Returns zero when every online dictionary is off; otherwise the full list size, switched-off
     * ones included.
     */
    public int getOnlineCount () {
        if (onlineEnabledCount <= 0)
            return 0;

        return onlineDicts.size();
    }

    public int getSpellCount () {
        return spellDicts.size();
    }

    /**
     * 构建包含在线词典检索的html正文。
     */
    public String buildOnlineHtml(String word){
        int I, count, flag=0;
        TaskInfo item;

        if (onlineEnabledCount <= 0)
            return null;
        count = onlineDicts.size();
        if (count == 0)
            return null;

        // flag classes the word: 1 when it is printable ASCII, 2 when it contains CJK, else 0. For
        // example "apple" gives 1, "中文" gives 2 and "café" gives 0. A dictionary with progress 0
        // serves every word; a positive progress serves only its own class.
        if (isAsciiPrintable(word)){
            flag = 1;
        }
        else if (containsCjk(word))
            flag = 2;

        int pos = 0;
        StringBuilder sb = new StringBuilder("<html><head><style> li{list-style: none;padding:3px;margin:8px;display:inline-block;border-radius:5px;}</style></head><body><div><ul>");
        for (I = 0;I<count;I++){
            item = onlineDicts.get(I);
            if (item.progress > 0 && item.progress != flag)
                continue;
            if (!item.complete){
                // Placeholders are checked in order: {one}, then {utf_one}, both only for single
                // code point words. After that, {w} is replaced when no {utf_w} is present, and
                // otherwise {utf_w} gets the hex code points. For example, template "x?q={utf_w}"
                // with "中" gives "x?q=4e2d".
                if (item.url.lastIndexOf("{one}")>=0){
                    if (countCodePoints(word) != 1)
                        continue;
                    sb.append("<a href='");
                    // The finished URL is escaped because it sits inside a single-quoted href.
                    sb.append(escapeAttribute(item.url.replace("{one}", word)));
                } else if (item.url.lastIndexOf("{utf_one}")>=0){
                    if (countCodePoints(word) != 1)
                        continue;
                    sb.append("<a href='");
                    sb.append(escapeAttribute(item.url.replace("{utf_one}", toHexCodePoints(word))));
                } else if (item.url.lastIndexOf("{utf_w}")<0) {
                    sb.append("<a href='");
                    sb.append(escapeAttribute(item.url.replace("{w}", word)));
                } else {
                    sb.append("<a href='");
                    sb.append(escapeAttribute(item.url.replace("{utf_w}", toHexCodePoints(word))));
                }

                sb.append("'><li style='border:1px solid #");
                // total is ARGB, and %X prints a negative int as unsigned hex. For example
                // 0xFFFF0000 gives "FFFF0000", trimmed to its last six digits, "FF0000", for CSS.
                String hexString = String.format("%X", item.total);
                if (hexString.length() > 6)
                    hexString = hexString.substring(hexString.length() - 6);
                sb.append(hexString);
                sb.append(";color:#");
                sb.append(hexString);
                sb.append(";'>");
                sb.append(item.name);
                sb.append("</li></a>");
                pos++;
            }
        }
        // Returns null when no dictionary matched the word, so the caller has nothing to show.
        if (pos == 0)
            return null;
        sb.append("</ul></div></body></html>");
        return sb.toString();
    }

    /**
     * Replaces the five HTML special characters with entities so that the text cannot end the
     * attribute.
     */
    private static String escapeAttribute(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&#39;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public List<TaskInfo> getOnlineDicts(){
        return onlineDicts;
    }

    /**
     * Removes only dictionaries whose running flag is set, saved as OnlineDCanDel and set by
     * addOnlineDict. Returns false for built-in entries or an out-of-range index.
     */
    public boolean removeOnlineDict(int index){
        if (index < 0 || index >= onlineDicts.size())
            return false;

        if (onlineDicts.get(index).running) {
            onlineDicts.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Appends a new online dictionary that is switched on and removable. Its colour comes from
     * palette index (size+1) % 15, and type becomes the word class it serves.
     */
    public void addOnlineDict(String caption, String rule, int type){
        TaskInfo info = new TaskInfo();
        info.name = caption;
        info.complete = false;
        info.total = getColor((onlineDicts.size() + 1) % 15);
        info.url = rule;
        info.running = true;
        info.progress = type;
        onlineDicts.add(info);
    }

    /**
     * Opens the .mdx into parent, which is assigned even when loading fails, and records the
     * result in installed. Only on success are the template, CSS, font and script applied and the
     * .mdd and its numbered volumes opened. enabled then reflects whether the .mdd opened, while
     * the volumes are loaded either way.
     */
    public boolean loadEntry(ListItem item) {
        item.parent = new MdictReader();

        item.installed = item.parent.loadDict(item.subtitle, item.url, false);

        if (item.installed) {
            item.parent.setUseAltTemplate(fontLoaded);
            item.parent.setUserCss(fontCss);
            if (item.visible)
                item.parent.setLinkCss(item.visible, item.url);
            if (item.packageName != null)
                item.parent.setFontFile(item.packageName);
            if (item.expanded)
                item.parent.setScriptLink(item.expanded, item.url);

            if (item.enabled) {
                item.next = new MdictReader();
                item.enabled = item.next.loadDict(getMddPath(item), "", true);
                item.children = loadMddVolumes(getBaseName(item));
            }
        }

        return item.installed;
    }

    public String getAppDir(){
        return appDir;
    }

    /**
     * Adds a single .mdx path if it is not already known, loading its cover at once, and returns
     * whether it was added. No reader is opened here; reloadAll does that.
     */
    public boolean addEntryIfNew(String path) {
        if (isNewEntry(path)) {
            addEntry(getFileName(path), path, true);
            return true;
        }
        return false;
    }
}
