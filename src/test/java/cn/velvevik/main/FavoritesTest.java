/*
 * Drives the main screen's favourites and history pages through Robolectric. The tests check that
 * lookups land in history, that favourites go into groups and can be moved, deleted, exported,
 * cleared and imported, and that group renames reach the drawer. Every test starts from openMain
 * and then acts through view clicks, menu items and dialogs, calling idle after each step so
 * posted main-looper work runs before the next assertion. The helpers walk view trees: rows
 * flattens a tree, texts and drawerGroups read TextViews out of it, tap clicks the first clickable
 * match, and shown reads the word list's adapter. Shared state lives in MainApp.helper, which
 * tests also call directly to add groups or read the current query.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.velvevik.bluedictpro.R;

import static cn.velvevik.main.TestDicts.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, history and their groups on the main screen, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** The main screen behind the gate, with the TestDicts folder. */
    private static MainActivity openMain() throws Exception {
        ActivityController<MainActivity> c = TestDicts.openMain(null);
        // The first activity the screen starts must be MailActivity; getNextStartedActivity pops
        // that intent from the queue, so later checks see only what the tests themselves trigger.
        assertEquals(MailActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        idle();
        return c.get();
    }

    private static void idle() {
        // Advances the paused main looper by 600 ms of virtual time, running every task posted or
        // delayed within that window; work delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Types the word and presses enter. */
    private static void lookUp(MainActivity a, String word) {
        a.<TextView>findViewById(R.id.edit_search).setText(word);
        // searchInput(false, 0) must return true; the word is the assertion message, so a failure
        // names the word that did not look up.
        assertTrue(word, a.searchInput(false, 0));
        idle();
    }

    /** The words of the favourites/history page. */
    private static List<String> shown(MainActivity a) {
        ListView list = a.findViewById(R.id.keywordListView1);
        List<String> words = new ArrayList<>();
        // Reads the adapter rather than child views, so rows not laid out still count; items are
        // cast to String, so the adapter must hold plain words.
        for (int i = 0; i < list.getAdapter().getCount(); i++) words.add((String) list.getAdapter().getItem(i));
        return words;
    }

    /** Taps the row showing text inside a panel (drawer groups, group dialogs). */
    private static void tap(View panel, String text) {
        // rows puts the panel first and then its descendants in pre-order, so the outermost
        // clickable view whose subtree has a TextView with exactly this text wins.
        for (View row : rows(panel, new ArrayList<>())) {
            if (row.isClickable() && texts(row).contains(text)) {
                row.performClick();
                idle();
                return;
            }
        }
        // Throwing instead of returning keeps a misspelled or missing group name from passing
        // silently.
        throw new AssertionError("no row " + text);
    }

    private static List<View> rows(View v, List<View> out) {
        // Parent before children, with one out list shared through the recursion and returned for
        // chaining.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // v itself is included when it is a TextView, so a row that is a bare TextView matches on
        // its own text.
        for (View c : rows(v, new ArrayList<>())) if (c instanceof TextView) out.add(((TextView) c).getText().toString());
        return out;
    }

    /** The group names in the drawer of the favourites/history page. */
    private static List<String> drawerGroups(MainActivity a) {
        List<String> out = new ArrayList<>();
        // Only views with id textView_Caption count, in tree order, which gives the drawer's
        // captions in display order.
        for (View c : rows(a.findViewById(R.id.layout_favorite_group), new ArrayList<>()))
            if (c.getId() == R.id.textView_Caption) out.add(((TextView) c).getText().toString());
        return out;
    }

    private static void menu(MainActivity a, int id) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem of that id, without inflating
        // any menu.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static void favouritesPage(MainActivity a) {
        a.findViewById(R.id.button_myfavorites1).performClick();
        idle();
    }

    @Test
    public void favouritesGoIntoGroupsAndLongPressRemoves() throws Exception {
        MainActivity a = openMain();
        // The group is added straight through the helper before any add click, so the
        // add-to-favourites dialog below lists it.
        MainApp.helper.getFavorites().addGroup("Fruit", false, true);
        // Captured before any group switch; it names the group the screen starts on and is the
        // second filing target.
        String home = MainApp.helper.getFavorites().getCurrentGroupName();
        lookUp(a, "apple");
        a.findViewById(R.id.button_addfavorites).performClick();
        // The add click opens a group picker; tapping the Fruit row files apple there.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.layout_group), "Fruit");
        lookUp(a, "banana");
        a.findViewById(R.id.button_addfavorites).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.layout_group), home);

        favouritesPage(a);
        // The drawer lists home before Fruit, and the page opens on home, which holds only banana.
        assertEquals(Arrays.asList(home, "Fruit"), drawerGroups(a));
        assertEquals(Arrays.asList("banana"), shown(a));
        tap(a.findViewById(R.id.layout_favorite_group), "Fruit");
        assertEquals(Arrays.asList("apple"), shown(a));

        lookUp(a, "apple");
        // A long press on the add button removes the looked-up word; the empty list shows the page
        // stayed on Fruit, the group tapped last, whose only word was apple.
        a.findViewById(R.id.button_addfavorites).performLongClick();
        favouritesPage(a);
        assertEquals(Arrays.asList(), shown(a));
    }

    @Test
    public void historyRecordsLookupsInOrder() throws Exception {
        MainActivity a = openMain();
        for (String w : new String[]{"pear", "apple", "banana"}) {
            lookUp(a, w);
            Thread.sleep(1100); // the history keeps times in seconds
        }
        // Looking pear up again moves it to the top, giving newest first: pear, banana, apple.
        lookUp(a, "pear");
        a.findViewById(R.id.button_history1).performClick();
        idle();
        assertEquals(Arrays.asList("pear", "banana", "apple"), shown(a));
        ListView list = a.findViewById(R.id.keywordListView1);
        // The count of row 0 reads "02": pear was looked up twice, shown as two digits.
        assertEquals("02", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.count)).getText().toString());
        shadowOf(list).performItemClick(2); // tapping a saved word looks it up
        idle();
        assertEquals("apple", MainApp.helper.getCurrentQuery());
        assertEquals(1, a.getCurrentMode());
    }

    @Test
    public void selectModeMovesAndDeletes() throws Exception {
        MainActivity a = openMain();
        // Fruit is added only after these clicks and no dialog is answered here; the page then
        // listing all three words shows each click saved its word.
        for (String w : new String[]{"apple", "banana", "pear"}) {
            lookUp(a, w);
            a.findViewById(R.id.button_addfavorites).performClick();
        }
        MainApp.helper.getFavorites().addGroup("Fruit", false, true);
        favouritesPage(a);
        // Sorting by name fixes the order to apple, banana, pear, so the positional item clicks
        // below hit known words.
        menu(a, R.id.menu_sort_name);
        assertEquals(Arrays.asList("apple", "banana", "pear"), shown(a));

        // Enters select mode, where the item click marks a row for the action bar items instead of
        // looking it up.
        menu(a, R.id.menu_editor);
        ListView list = a.findViewById(R.id.keywordListView1);
        shadowOf(list).performItemClick(0);
        // Moving apple to Fruit takes it off this page, leaving banana and pear.
        actionItem(a, R.id.menu_moveto);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.layout_group), "Fruit");
        assertEquals(Arrays.asList("banana", "pear"), shown(a));

        menu(a, R.id.menu_editor);
        // Position 1 is now pear, the row the delete removes.
        shadowOf(list).performItemClick(1);
        actionItem(a, R.id.menu_delete);
        assertEquals(Arrays.asList("banana"), shown(a));
        // Fruit holds the apple moved there earlier.
        tap(a.findViewById(R.id.layout_favorite_group), "Fruit");
        assertEquals(Arrays.asList("apple"), shown(a));
    }

    @Test
    public void historyWordsAddedToFavouritesCountUpAWordAlreadyThere() throws Exception {
        MainActivity a = openMain();
        String home = MainApp.helper.getFavorites().getCurrentGroupName();
        lookUp(a, "apple");
        a.findViewById(R.id.button_addfavorites).performClick();
        a.findViewById(R.id.button_history1).performClick();
        idle();
        // Select mode on the history page; its move item adds words to a favourites group rather
        // than moving them.
        menu(a, R.id.menu_editor);
        shadowOf((ListView) a.findViewById(R.id.keywordListView1)).performItemClick(0);
        actionItem(a, R.id.menu_moveto); // on the history page: add to a favourites group
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.layout_group), home);
        favouritesPage(a);
        // apple shows once: adding a word already in the group does not make a second row.
        assertEquals(Arrays.asList("apple"), shown(a));
    }

    /** Taps an item of the select mode's action bar. */
    private static void actionItem(MainActivity a, int id) throws Exception {
        ((ActionMode.Callback) get(a, "actionModeCallback")).onActionItemClicked((ActionMode) get(a, "actionMode"), new RoboMenuItem(id));
        // Reaches MainActivity's private fields actionModeCallback and actionMode through
        // TestDicts.get and calls onActionItemClicked as the action bar would, so select mode must
        // already be on.
        idle();
    }

    @Test
    public void exportClearAndImportTxt() throws Exception {
        MainActivity a = openMain();
        for (String w : new String[]{"apple", "banana"}) {
            lookUp(a, w);
            a.findViewById(R.id.button_addfavorites).performClick();
        }
        favouritesPage(a);
        // Sorted so the assertion does not depend on both words sharing one saved second.
        menu(a, R.id.menu_sort_name);
        assertEquals(Arrays.asList("apple", "banana"), shown(a));

        menu(a, R.id.menu_export);
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) export.findViewById(R.id.editText1)).setText("fruit");
        // The export dialog's text field gives the file name; fruit becomes fruit.txt in the
        // Favorites folder.
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Built by plain string concatenation, so getAppDir must end with a path separator.
        File txt = new File(MainApp.helper.getDictManager().getAppDir() + "Favorites/fruit.txt");
        List<String> lines = Files.readAllLines(txt.toPath());
        Collections.sort(lines); // newest first, and both were added within one second
        assertEquals(Arrays.asList("apple", "banana"), lines);

        // Clear asks for confirmation; only the positive button empties the list.
        menu(a, R.id.menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(), shown(a));

        menu(a, R.id.menu_import);
        // Picks the first listed file, expected to be the fruit.txt written above, then confirms
        // the import.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Sorted again so the comparison ignores the order in which the import added the words.
        menu(a, R.id.menu_sort_name);
        assertEquals(Arrays.asList("apple", "banana"), shown(a));
    }

    @Test
    public void groupManagerRenamesTheDefaultGroupAndAddsAndRenamesAGroup() throws Exception {
        MainActivity a = openMain();
        favouritesPage(a);
        menu(a, R.id.menu_group);
        // The group menu starts FavoriteGroupActivity; the same intent is used below to build it
        // and to deliver its result.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(FavoriteGroupActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the manager is built
        // and set up by hand.
        Activity manager = Robolectric.buildActivity(FavoriteGroupActivity.class, intent).setup().get();
        ListView list = manager.findViewById(R.id.favorite_group_list);
        // Row 0 is the default group; its click opens an options dialog whose item 0 renames it,
        // and the rename dialog's custom view is the EditText.
        shadowOf(list).performItemClick(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // rename the default group
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Everyday");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        manager.findViewById(R.id.favorite_group_add).performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Fruit");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The newly added Fruit group sits at row 1.
        shadowOf(list).performItemClick(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // rename
        idle();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Orchard");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        manager.finish();
        // Finishing the manager and passing its result code back through receiveResult lets the
        // main screen rebuild its drawer, which must show both renamed groups.
        shadowOf(a).receiveResult(intent, shadowOf(manager).getResultCode(), null);
        idle();
        assertEquals(Arrays.asList("Everyday", "Orchard"), drawerGroups(a));
    }
}
