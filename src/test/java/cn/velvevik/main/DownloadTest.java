/*
 * Covers the download side against a LocalServer serving a temporary site folder: the group and
 * book lists on the download tab, a book's details page, downloading a dictionary fresh and
 * resuming a partial one, and the version check. Setup builds the site files (group, list and
 * detail XML, three book files and two version text files), starts the server and starts the
 * engine. openBook wires a created DownloadService into bindService by hand and opens
 * BookDownActivity for a book id, waiting until the size is shown. download clicks the button and
 * waits for the completion toast, and every wait polls with looper idling for up to about 10
 * seconds.
 */
package cn.velvevik.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.ListItem;
import cn.velvevik.lib.MdxWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download tab, a book's details, its download (fresh and resumed) and the update check, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Application app;
    private File root, site;
    private LocalServer server;

    /** A download site with two groups and three books; a fresh process with the storage mounted and the engine started. */
    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = TestDicts.write();
        // The download tab's static instance is cleared through reflection so that getInstance
        // builds a fresh fragment for this test.
        Field tab = DictDownloadFragment.class.getDeclaredField("instance");
        tab.setAccessible(true);
        tab.set(null, null);

        site = Files.createTempDirectory("site").toFile();
        new File(site, "books").mkdirs();
        new MdxWriter().add("cherry", "<b>cherry</b> a small red fruit").add("plum", "<b>plum</b> a stone fruit")
                .write(new File(site, "books/cherry.mdx"));
        // 51200 bytes of random data from seed 1 give the audio file a fixed size and fixed
        // content. Since 51200 / 1024 = 50, the details page shows 50K.
        byte[] sounds = new byte[51200];
        new Random(1).nextBytes(sounds);
        Files.write(new File(site, "books/fruit sounds.mdd").toPath(), sounds);
        write("books/serif.ttf", "font");
        // Names are XML-escaped: Audio &amp; Speech shows on screen as Audio & Speech, as the list
        // test asserts.
        write("en_group.xml", "<groups>\n" + group(1, "Dictionaries") + group(2, "Audio &amp; Speech") + "</groups>\n");
        // The arguments are group, id, type, file and name: Cherry and Serif sit in group 1, Fruit
        // Sounds in group 2, and all three share the path books.
        write("en_list.xml", "<books>\n" + book(1, 1, 0, "cherry.mdx", "Cherry") + book(1, 2, 3, "serif.ttf", "Serif &amp; Sans")
                + book(2, 3, 1, "fruit sounds.mdd", "Fruit Sounds") + "</books>\n");
        // Cherry's stated size is taken from the written file, so it matches whatever MdxWriter
        // produced.
        write("books/1.xml", details("Cherry", new File(site, "books/cherry.mdx").length(), 0, "cherry.mdx", "Cherries and plums."));
        // The \\n in the source becomes a backslash and an n in the XML, and the details page
        // shows it as a line break, as bookDetailsShowSizeAndDescription expects.
        write("books/3.xml", details("Fruit Sounds", 51200, 1, "fruit sounds.mdd", "Spoken fruit names &amp; sounds.\\nOgg Speex."));
        // dict_pro.txt holds the site's version number, and update_pro.txt the text offered with
        // it.
        write("dict_pro.txt", "802\n");
        write("update_pro.txt", "Version 8.0.2: faster search\n");
        server = new LocalServer(site);

        MainApp.getInstance().initOnce(app);
        waitFor(() -> MainApp.helper.isStarted());
    }

    @After
    public void stopSite() {
        server.close();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(site, name).toPath(), text.getBytes("UTF-8"));
    }

    private static String group(int id, String name) {
        return "\t<group_info>\n\t\t<id>" + id + "</id>\n\t\t<type>0</type>\n\t\t<name>" + name + "</name>\n\t</group_info>\n";
    }

    private static String book(int group, int id, int type, String file, String name) {
        return "\t<book_info>\n\t\t<group>" + group + "</group>\n\t\t<id>" + id + "</id>\n\t\t<type>" + type + "</type>\n\t\t<file>"
                + file + "</file>\n\t\t<name>" + name + "</name>\n\t\t<path>books</path>\n\t</book_info>\n";
    }

    private static String details(String name, long size, int type, String file, String description) {
        return "<book>\n\t<name>" + name + "</name>\n\t<encoding>UTF-8</encoding>\n\t<size>" + size + "</size>\n\t<type>" + type
                + "</type>\n\t<entry>2</entry>\n\t<lang>EN</lang>\n\t<file>" + file + "</file>\n\t<description>" + description
                + "</description>\n</book>\n";
    }

    /**
     * Polls up to 200 rounds of 50 ms, about 10 seconds, then idles once more so that work posted
     * around the final check also runs, even when the condition was already true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view, List<String> out) {
        // Collects the non-empty TextView texts depth first in layout order, which is the order
        // the list test compares against.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** BookDownActivity for a book, as the download tab opens it, bound to the download service. */
    private BookDownActivity openBook(int id) throws InterruptedException {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Any bindService for DownloadService now receives this service's binder, so the activity
        // works with a service created here in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        Intent intent = new Intent(app, BookDownActivity.class).putExtra("ID", id).putExtra("STAT", 0).putExtra("URL", "books");
        BookDownActivity book = Robolectric.buildActivity(BookDownActivity.class, intent).setup().get();
        // A non-empty size field is taken as the sign that the book's details have been fetched
        // and shown.
        waitFor(() -> book.<TextView>findViewById(R.id.textview_size).length() > 0);
        return book;
    }

    private boolean dictionaryListHolds(String name) {
        // Dictionaries are matched by the summary of their entry; the tests look for cherry.
        for (ListItem entry : MainApp.helper.getDictManager().entries) if (name.equals(entry.summary)) return true;
        return false;
    }

    private void download(BookDownActivity book) throws InterruptedException {
        book.findViewById(R.id.button_down).performClick();
        // String.valueOf turns a missing toast into the text null, so the comparison works before
        // any toast exists.
        waitFor(() -> app.getString(R.string.msg_download_complete).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void downloadTabListsGroupsAndBooks() throws Exception {
        Intent intent = new Intent(app, DictManageActivity.class).putExtra("Page", 3);
        DictManageActivity manage = Robolectric.buildActivity(DictManageActivity.class, intent).setup().get();
        ViewGroup groups = DictDownloadFragment.getInstance(3).getView().findViewById(R.id.linearLayout1);
        // Waits for the last book of the last group, so that both groups have been read before the
        // full list is compared.
        waitFor(() -> texts(groups, new ArrayList<>()).contains("Fruit Sounds"));
        assertEquals(Arrays.asList("Dictionaries", "Cherry", "Serif & Sans", "Audio & Speech", "Fruit Sounds"), texts(groups, new ArrayList<>()));

        // Clicking the first group's header expands its sub list, whose first child is Cherry.
        groups.getChildAt(0).performClick();
        View cherry = groups.getChildAt(0).findViewById(R.id.subLinearLayout);
        assertTrue(cherry.isShown());
        ((ViewGroup) cherry).getChildAt(0).performClick();
        Intent started = shadowOf(manage).getNextStartedActivity();
        assertEquals(BookDownActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("ID", 0));
        assertEquals("books", started.getStringExtra("URL"));
    }

    @Test
    public void bookDetailsShowSizeAndDescription() throws Exception {
        BookDownActivity book = openBook(3);
        assertEquals("50K", book.<TextView>findViewById(R.id.textview_size).getText().toString());
        assertEquals("Fruit Sounds", book.<TextView>findViewById(R.id.textview_name).getText().toString());
        assertEquals("Spoken fruit names & sounds.\nOgg Speex.", book.<TextView>findViewById(R.id.textview_description).getText().toString());
    }

    @Test
    public void downloadedDictionaryJoinsTheList() throws Exception {
        BookDownActivity book = openBook(1);
        File saved = new File(MainApp.helper.getDictManager().getMdxDir(), "cherry.mdx");
        assertFalse(dictionaryListHolds("cherry"));
        download(book);
        assertArrayEquals(Files.readAllBytes(new File(site, "books/cherry.mdx").toPath()), Files.readAllBytes(saved.toPath()));
        // The downloaded file lands in the Dicts folder that TestDicts created under root.
        assertEquals(new File(root, "Dicts"), saved.getParentFile());
        assertTrue(dictionaryListHolds("cherry"));
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        BookDownActivity book = openBook(1);
        byte[] whole = Files.readAllBytes(new File(site, "books/cherry.mdx").toPath());
        String saved = MainApp.helper.getDictManager().getMdxDir() + "cherry.mdx";
        // what an interrupted download left: the first half, with a mark the server's copy does not have
        byte[] half = Arrays.copyOf(whole, whole.length / 2);
        // Flipping the first byte marks the partial file. If the download resumes from the .tmp
        // length, the flipped byte survives, whereas a restart from zero would overwrite it. For
        // example, a 1000-byte file leaves 500 bytes in .tmp, and only the last 500 are fetched.
        half[0] ^= 0x55;
        Files.write(new File(saved + ".tmp").toPath(), half);
        download(book);
        byte[] got = Files.readAllBytes(new File(saved).toPath());
        assertEquals(whole.length, got.length);
        assertEquals((byte) (whole[0] ^ 0x55), got[0]);
        assertArrayEquals(Arrays.copyOfRange(whole, 1, whole.length), Arrays.copyOfRange(got, 1, got.length));
        // No .tmp file remains once the download completes.
        assertFalse(new File(saved + ".tmp").exists());
    }

    @Test
    public void updateCheckOffersNewerVersionOnly() throws Exception {
        DictManageActivity manage = Robolectric.buildActivity(DictManageActivity.class).setup().get();
        manage.showAboutDialog();
        // The negative button of the about dialog starts the version check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits until the latest dialog carries the update title. The message asserted next is
        // update_pro.txt's text without its trailing newline.
        waitFor(() -> app.getString(R.string.dialog_update_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Version 8.0.2: faster search", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the site's version lowered to 801, nothing newer is offered, and a msg_update_new
        // toast appears instead of the update dialog.
        write("dict_pro.txt", "801\n");
        manage.showAboutDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.msg_update_new), ShadowToast.getTextOfLatestToast());
    }
}
