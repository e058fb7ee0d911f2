/*
 * Covers the main screen's lookup flow: typing lists headwords from every dictionary, searching
 * shows one panel per dictionary, entry links move between words and back returns, panels
 * collapse, text can be selected, the list steps to neighbouring words, missing words raise a
 * toast and pronunciation plays a sound or speaks. openMain can switch the online dictionary off
 * beforehand through saved preferences. pages reduces the shown panels to sorted "title: text"
 * strings taken from each WebView's last loaded page, so assertions hold whatever order the
 * dictionaries load in. followLink feeds URLs straight to a panel's WebViewClient, since
 * Robolectric's WebView renders nothing.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.StatusRecord;
import cn.velvevik.lib.ToolbarPopup;

import static cn.velvevik.main.TestDicts.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4 on the main screen, behind the licence gate, with the TestDicts folder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The main screen behind the gate, with the TestDicts folder; offline, the online tab's one dictionary is switched off. */
    private static MainActivity openMain(boolean online) throws Exception {
        // Must be written before the screen opens, which is when it reads the list; offline tests
        // then see no Online dictionaries panel, only the two file dictionaries.
        if (!online) { // the online tab's saved list, its one dictionary switched off
            RuntimeEnvironment.getApplication().getSharedPreferences("BlueDict", 0).edit().putInt("OnlineDSum", 1)
                    .putBoolean("OnlineDDisable0", true).commit();
        }
        MainActivity a = TestDicts.openMain(null).get();
        idle();
        return a;
    }

    private static void type(MainActivity a, String text) throws InterruptedException {
        a.<TextView>findViewById(R.id.edit_search).setText(text);
        idle();
    }

    private static void click(MainActivity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        idle();
    }

    private static DictView panel(MainActivity a, String title) {
        ViewGroup content = a.findViewById(R.id.linearLayout_Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every child of linearLayout_Content is cast to DictView; the title must match
            // exactly, hidden panels are skipped, and null means no match.
            DictView v = (DictView) content.getChildAt(i);
            if (v.isShown() && v.<TextView>findViewById(R.id.textView1).getText().toString().equals(title)) return v;
        }
        return null;
    }

    /** The shown panels, sorted (dictionary order follows the folder listing): title, and the page text given to the WebView. */
    private static List<String> pages(MainActivity a) {
        List<String> out = new ArrayList<>();
        ViewGroup content = a.findViewById(R.id.linearLayout_Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            DictView v = (DictView) content.getChildAt(i);
            if (!v.isShown()) continue;
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(v.getWebView()).getLastLoadDataWithBaseURL();
            // Each shown panel must have a loaded page containing <body>; tags are stripped, e.g.
            // "apple - fruit: apple a round fruit, like a pear".
            String body = page.data.substring(page.data.indexOf("<body>"));
            out.add(v.<TextView>findViewById(R.id.textView1).getText() + ": " + body.replaceAll("<[^>]*>", "").trim());
        }
        Collections.sort(out);
        return out;
    }

    private static boolean followLink(DictView v, String url) {
        WebView web = v.getWebView();
        // Calls shouldOverrideUrlLoading directly; true means the app handled the link itself
        // instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void typingListsHeadwordsOfAllDictionaries() throws Exception {
        MainActivity a = openMain(true);
        type(a, "ap");
        Adapter list = a.<ListView>findViewById(R.id.listView2).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) { // 0 is the pull header
            StatusRecord row = (StatusRecord) list.getItem(i);
            // Rows with a negative errorCode are skipped; the rest read as message, " x", status,
            // e.g. "apple x2".
            if (row.errorCode >= 0) rows.add(row.message + " x" + row.status);
        }
        assertEquals(List.of("apple x2"), rows);

        // A leading colon, here ":about", shows each dictionary's description page without
        // pressing search.
        type(a, ":about");
        assertEquals(List.of(":about - fruit: test", ":about - second: test"), pages(a)); // the fixture's descriptions
    }

    @Test
    public void openingAWordShowsEveryDictionaryFollowsLinksAndGoesBack() throws Exception {
        MainActivity a = openMain(true);
        type(a, "apple");
        click(a, R.id.btn_search);
        List<String> apple = List.of("apple - Online dictionaries: WiktionaryWikipedia",
                "apple - fruit: apple a round fruit, like a pear", "apple - second: Apfel second dictionary");
        assertEquals(apple, pages(a));

        assertTrue(followLink(panel(a, "apple - fruit"), "entry://pear"));
        idle();
        assertEquals(List.of("pear - Online dictionaries: WiktionaryWikipedia", "pear - fruit: pear grown in an orchard"), pages(a));

        // Back must be consumed (true) and restore the apple pages.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(apple, pages(a));

        // a title tap collapses its panel and a second tap expands it; a long press does it for all
        View title = panel(a, "apple - fruit").findViewById(R.id.textView1);
        View fruit = panel(a, "apple - fruit").findViewById(R.id.linearLayout2), second = panel(a, "apple - second").findViewById(R.id.linearLayout2);
        title.performClick();
        assertEquals(View.GONE, fruit.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, fruit.getVisibility());
        // A long press on one title collapses the other panels too, checked through second.
        title.performLongClick();
        assertEquals(View.GONE, second.getVisibility());
        title.performLongClick();
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void selectTextShowsTheEntrysTextNotItsMarkup() throws Exception {
        MainActivity a = openMain(false);
        type(a, "apple");
        click(a, R.id.btn_search);
        DictView v = panel(a, "apple - fruit");
        WebView web = v.getWebView();
        // Robolectric's WebView fires no page callbacks, so onPageFinished is called by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) // a double tap opens the entry's menu
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        ((ToolbarPopup) TestDicts.get(v, "actionMenu")).onItemClick(null, null, 4, 4); // select text
        // The select item starts SelectTextActivity, which is built from that intent; its box must
        // hold the entry's plain text.
        Intent select = shadowOf(a).getNextStartedActivity();
        SelectTextActivity s = Robolectric.buildActivity(SelectTextActivity.class, select).setup().get();
        assertEquals("apple a round fruit, like a pear", s.<TextView>findViewById(R.id.editText1).getText().toString().trim());
    }

    @Test
    public void browsingTheListStepsToNextAndPreviousWord() throws Exception {
        MainActivity a = openMain(true);
        ListView list = a.findViewById(R.id.listView1); // the start list: one dictionary's headwords
        // Which dictionary lists at the start follows folder order, so the fruit flag picks the
        // expected next word: banana in fruit, peach in second.
        list.performItemClick(null, 1, 1);
        idle();
        List<String> apple = pages(a);
        assertEquals(1, apple.size());
        boolean fruit = apple.get(0).startsWith("apple - fruit");
        click(a, R.id.button_next);
        assertEquals(List.of(fruit ? "banana - fruit: banana a long yellow fruit" : "peach - second: peach soft fruit"), pages(a));
        click(a, R.id.button_prev);
        assertEquals(apple, pages(a));
    }

    @Test
    public void aMissingWordShowsNotFound() throws Exception {
        MainActivity a = openMain(false);
        type(a, "apple");
        click(a, R.id.btn_search);
        // Offline, only the two file dictionaries show.
        assertEquals(2, pages(a).size());
        // quince is in no dictionary; the toast is the not-found message followed by the word.
        followLink(panel(a, "apple - fruit"), "entry://quince");
        idle();
        assertEquals(a.getString(R.string.msg_keyword_not_found) + "quince", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pronouncingPlaysTheSpeexSoundElseSpeaks() throws Exception {
        // TTS is enabled before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("TTS", true).commit();
        MainActivity a = openMain(true);
        type(a, "apple");
        click(a, R.id.btn_search);
        // A one-element array lets the lambda add to the count.
        final int[] pcm = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm[0] += data.length);
        click(a, R.id.button_sound);
        // Polls up to 30 times until decoded audio reaches an AudioTrack.
        for (int i = 0; i < 30 && pcm[0] == 0; i++) idle();
        assertTrue(pcm[0] > 0); // apple.spx from the audio library, decoded to PCM

        type(a, "peach"); // no sound file: text-to-speech, once its engine is up
        click(a, R.id.btn_search);
        click(a, R.id.button_sound);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports SUCCESS to the app's init listener by hand; only then is peach spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("peach", tts.getLastSpokenText());
    }
}
