/*
 * Exercises the dictionary management screen end to end: disabling, reordering by drag, renaming
 * and deleting dictionaries, adding one through the file picker, saving and loading profiles,
 * adding an online dictionary and editing the audio library. Setup clears the static fragment
 * instances and writes the test dictionaries. It also starts a local HTTP server for the download
 * tab's group list, starts the engine, and only then opens DictManageActivity. Tests call back()
 * before reading mainList or saved(), so those checks see what the screen applied when it was
 * left. Rows are found by their title, and dialogs are driven through the latest shown
 * AlertDialog.
 */
package cn.velvevik.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.MdxWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dictionary management screen: its dictionary, profile, online and audio tabs. */
@RunWith(RobolectricTestRunner.class)
public class DictManageTest {
    private Application app;
    private File root;
    private DictManageActivity activity;
    private HttpServer site;

    /** A fresh process: the engine the main screen starts (behind the gate), then the manage screen. */
    @Before
    public void openManageScreen() throws Exception {
        // Fragment instances are static and outlive a test. They are cleared first so that each
        // instance refers to a fragment created by this test's activity, not a stale one from an
        // earlier test.
        DictManageFragment.instance = null;
        OnlineDictFragment.instance = null;
        AudioLibraryFragment.instance = null;
        WordListFragment.instance = null;
        // DictDownloadFragment's instance is reset through reflection with setAccessible, so it
        // can be cleared like the others even though this class does not assign it directly.
        Field download = DictDownloadFragment.class.getDeclaredField("instance");
        download.setAccessible(true);
        download.set(null, null);

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = TestDicts.write();
        // This static flag is reset so that a previous test's setting cannot carry over into this
        // one.
        MainApp.multiSelectMode = false;
        // the third dictionary lies outside the dictionary folder, for the file picker
        new File(root, "More").mkdirs();
        new MdxWriter().add("cherry", "<b>cherry</b> a small red fruit").add("plum", "<b>plum</b> a stone fruit")
                .write(new File(root, "More/third.mdx"));
        // the download tab (made beside the online and audio tabs) reads its group list from here
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path ending in _group.xml gets a 200 response with one group named Fruit. Every
        // other path gets a 404 with no body, because a length of -1 means no response body.
        site.createContext("/", x -> {
            byte[] b = "<groups>\n\t<group_info>\n\t\t<id>1</id>\n\t\t<type>0</type>\n\t\t<name>Fruit</name>\n\t</group_info>\n</groups>".getBytes();
            boolean found = x.getRequestURI().getPath().endsWith("_group.xml");
            x.sendResponseHeaders(found ? 200 : 404, found ? b.length : -1);
            if (found) x.getResponseBody().write(b);
            x.close();
        });
        site.start();
        // Port 0 lets the system choose a free port. The chosen port is read back to build
        // DownUrl, which is stored with a trailing slash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DownUrl", "http://127.0.0.1:" + site.getAddress().getPort() + "/").commit();
        // Settings are loaded after DownUrl is committed so that the engine picks up this address.
        MainApp.getInstance().loadSettings();
        assertFalse(MainApp.getInstance().checkKey(false)); // the main screen's start asks the gate: refused
        MainApp.getInstance().initOnce(app); // and starts the engine, as initViews does
        // Waits up to 300 rounds of 50 ms, about 15 seconds, for the engine to start; the manage
        // screen is built only after that.
        for (int i = 0; i < 300 && !MainApp.helper.isStarted(); i++) Thread.sleep(50);
        activity = Robolectric.buildActivity(DictManageActivity.class).setup().get();
        idle();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    /**
     * Four rounds of idling with a 50 ms pause let work posted from background threads reach the
     * main looper. The final idle then runs whatever that work posted in turn.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Words and dictionary names the main list shows for what was typed. */
    private List<String> mainList(String typed) throws Exception {
        // A new ListView is given to the helper as its group list. The search then runs for the
        // typed text with MainApp's current resultSum and listIndex, and joinSearch blocks until
        // the search thread ends, so the adapter is complete when it is read.
        ListView list = new ListView(app);
        MainApp.helper.setGroupListView(list);
        MainApp.helper.startSearchThread(typed, MainApp.resultSum, false, false, MainApp.listIndex);
        MainApp.helper.joinSearch();
        idle();
        List<String> shown = new ArrayList<>();
        // Each row is rendered through the adapter and reported as title@dictname, for example
        // peach@second. If the adapter is null, the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.title)).getText() + "@" + ((TextView) row.findViewById(R.id.dictname)).getText());
        }
        return shown;
    }

    private ListView list(Object fragment) {
        return (ListView) ((android.support.v4.app.Fragment) fragment).getView().findViewById(R.id.drag_list);
    }

    /** The shown row whose title is the given text. */
    private View row(ListView list, String title) {
        // Only the children currently laid out are searched, so a row outside the visible part of
        // the list is not found and an AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.mainTitle)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.mainTitle)).getText().toString());
        return out;
    }

    private void tab(int page) throws InterruptedException {
        // The tab strip is the first child of the tabs view. Clicking its child at the given index
        // switches the pager to that page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(page).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into a field of the dialog that is showing. */
    private void enter(int field, String text) throws InterruptedException {
        ((TextView) dialog().findViewById(field)).setText(text);
    }

    private void ok() throws InterruptedException {
        // The positive button is clicked on whichever dialog is latest, so a step that opens no
        // new dialog would click the previous dialog again.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void longPress(View row, int item) throws InterruptedException {
        // A long press on the title opens an item list dialog. The item argument is the index of
        // the option picked from it: 0 in the rename test and 2 in the delete test.
        row.findViewById(R.id.mainTitle).performLongClick();
        idle();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private void back() throws InterruptedException {
        // The back key goes straight to the activity's onKeyDown rather than through view
        // dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private SharedPreferences saved() {
        // Dictionary order, captions and audio settings are read back from the BlueDict
        // preferences file, opened with mode 0.
        return app.getSharedPreferences("BlueDict", 0);
    }

    @Test
    public void disabledDictionaryLeavesTheMainList() throws Exception {
        ListView list = list(DictManageFragment.instance);
        assertEquals("[peach@second]", mainList("peach").toString());
        // A short click on the title turns second off. After that, peach is found only under
        // Online dictionaries, while apple from fruit is unaffected.
        row(list, "second").findViewById(R.id.mainTitle).performClick();
        back();
        assertEquals("[peach@Online dictionaries]", mainList("peach").toString());
        assertEquals("[apple@fruit]", mainList("apple").toString());
    }

    @Test
    public void draggedToTopAndTheOrderIsSaved() throws Exception {
        ListView list = list(DictManageFragment.instance);
        assertEquals("[second, fruit]", titles(list).toString());
        View from = row(list, "fruit"), handle = from.findViewById(R.id.dict_up_button);
        // The drag starts at the centre of the row's handle and moves in two steps to y = 2, near
        // the top of the list, before lifting. All events share downTime t and are 50 ms apart.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 2, 0));
        idle();
        assertEquals("[fruit, second]", titles(list).toString());
        back();
        // The order is saved as pathName0, pathName1 and so on, in list order, so after the drag
        // index 0 holds fruit.mdx.
        assertTrue(saved().getString("pathName0", "").endsWith("/fruit.mdx"));
        assertTrue(saved().getString("pathName1", "").endsWith("/second.mdx"));
    }

    @Test
    public void renamed() throws Exception {
        ListView list = list(DictManageFragment.instance);
        longPress(row(list, "second"), 0);
        enter(R.id.editText1, "Deutsch");
        ok();
        assertEquals("[Deutsch, fruit]", titles(list).toString());
        back();
        // The new caption is saved as captionName0 because the renamed dictionary is still the
        // first in the list.
        assertEquals("Deutsch", saved().getString("captionName0", ""));
        assertEquals("[peach@Deutsch]", mainList("peach").toString());
    }

    @Test
    public void deletedWithItsFiles() throws Exception {
        ListView list = list(DictManageFragment.instance);
        longPress(row(list, "second"), 2);
        ((android.widget.CheckBox) dialog().findViewById(R.id.delete_dict)).setChecked(true);
        ok();
        assertEquals("[fruit]", titles(list).toString());
        assertFalse(new File(root, "Dicts/second.mdx").exists());
        assertTrue(new File(root, "Dicts/fruit.mdx").exists());
        assertEquals("[peach@Online dictionaries]", mainList("peach").toString());
    }

    @Test
    public void addedThroughTheFilePicker() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_dict_add);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, request.intent).setup().get();
        idle();
        ListView files = picker.findViewById(R.id.of_lv);
        // The picker is walked by name: into BlueDict, then More, then the file third.mdx. If a
        // name is missing, the inner loop runs past the adapter's end and throws.
        for (String name : new String[]{"BlueDict", "More", "third.mdx"}) {
            int i = 0;
            while (!((cn.velvevik.lib.FileEntry) files.getAdapter().getItem(i)).name.equals(name)) i++;
            files.performItemClick(null, i, i);
            idle();
        }
        // Picking the file finishes the picker, and its result code and intent are then delivered
        // by hand to the manage screen.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The added dictionary joins at the end, after the two existing ones.
        assertEquals("[second, fruit, third]", titles(list(DictManageFragment.instance)).toString());
        back();
        assertEquals("[cherry@third]", mainList("cherry").toString());
    }

    @Test
    public void profileSavedAndLoadedFromTheProfilesTab() throws Exception {
        ListView list = list(DictManageFragment.instance);
        // The first click disables second, so the profile saved as Fruit only holds just fruit.
        // This second click turns second back on before the save-to-existing-profile action, which
        // overwrites nothing because no profile is picked.
        row(list, "second").findViewById(R.id.mainTitle).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_dict_saveasprofile);
        enter(R.id.editText1, "Fruit only");
        ok();
        row(list, "second").findViewById(R.id.mainTitle).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_dict_saveprofile);
        ok(); // no profile picked: none is overwritten
        back();
        // On leaving the screen, peach comes from second again, so the enabled state applied is
        // the one on screen and not the saved profile.
        assertEquals("[peach@second]", mainList("peach").toString());
        tab(1);
        // On tab 1 the WordListFragment's view is itself the ListView of profiles.
        ListView profiles = (ListView) WordListFragment.instance.getView();
        assertEquals("Fruit only", ((TextView) profiles.getChildAt(0)).getText().toString());
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        idle();
        // Loading a profile returns the pager to page 0 and applies the profile, so second is
        // disabled again.
        assertEquals(0, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("[peach@Online dictionaries]", mainList("peach").toString());
    }

    @Test
    public void onlineDictionaryLinkShownForAnOpenedWord() throws Exception {
        tab(2);
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        enter(R.id.editText1, "Local");
        // {w} in the link is replaced by the opened word, as the expected link for apple below
        // shows.
        enter(R.id.editText2, "http://127.0.0.1/look?q={w}");
        ok();
        ListView list = list(OnlineDictFragment.instance);
        assertTrue(titles(list).contains("Local"));
        back();
        // The intent started when the manage screen closes is passed to TestDicts.behindGate,
        // which builds the main screen the search results are shown on.
        MainActivity main = TestDicts.behindGate(shadowOf(activity).getNextStartedActivity()).get();
        assertTrue(MainApp.helper.searchAndShow("apple", true, false, false, 0, 0, 0));
        List<String> pages = new ArrayList<>();
        // Runs up to 40 rounds. Each round collects the pages loaded so far, advances the main
        // looper clock by one second and idles, and the loop stops once a page mentions 127.0.0.1.
        for (int i = 0; i < 40 && !pages.toString().contains("127.0.0.1"); i++) {
            // panels load one after another, each when the one before reports its page finished
            pages.clear();
            pages(main.findViewById(R.id.linearLayout_Content), pages);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            idle();
        }
        assertTrue(pages.toString(), pages.toString().contains("<a href='http://127.0.0.1/look?q=apple'>"));
    }

    /** The pages the opened word's panels have loaded. */
    private static void pages(View view, List<String> out) {
        if (view instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
            if (data != null) {
                out.add(data.data);
                // Calling onPageFinished by hand plays the part of the browser finishing this
                // page, which is what lets the next panel start loading.
                shadowOf((android.webkit.WebView) view).getWebViewClient().onPageFinished((android.webkit.WebView) view, data.baseUrl);
            }
        }
        // Recurses through every child depth first, so panels nested at any depth are visited in
        // layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pages(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void audioLibraryToggledAndRenamed() throws Exception {
        tab(4);
        ListView list = list(AudioLibraryFragment.instance);
        View row = row(list, "sound");
        // The click on the title disables the library, and the click on the image opens the rename
        // dialog that is filled in below.
        row.findViewById(R.id.mainTitle).performClick();
        row.findViewById(R.id.imageView).performClick();
        idle();
        enter(R.id.editText1, "Voices");
        ok();
        assertEquals("[Voices]", titles(list).toString());
        back();
        assertTrue(saved().getBoolean("audioDisable0", false));
        assertEquals("Voices", saved().getString("audioName0", ""));
        assertTrue(saved().getString("audioPathName0", "").endsWith("/AudioLib/sound.mdd"));
        // With the library disabled, the engine holds no audio dictionary at index 0.
        assertEquals(null, MainApp.helper.getDictManager().getAudioDict(0));
    }
}
