/*
 * Exercises the float window and the ways into it: a query extra, typing, a copied word seen by
 * the clipboard service, a tap on the float button and a PROCESS_TEXT intent, plus the
 * search-suggestion provider. Entry tests assert the intent the app started, FloatActivity with
 * EXTRA_QUERY, and pass that intent to openFloat, which builds the activity, runs its lookup setup
 * and waits for the engine. Results are read from what each DictView's WebView last received
 * through loadDataWithBaseURL, and list rows from adapter views.
 */
package cn.velvevik.main;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import cn.velvevik.bluedictpro.R;

import static cn.velvevik.main.TestDicts.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The float window, the float button, the clipboard service, PROCESS_TEXT and the search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class FloatTest {

    /** The gate refuses in onCreate; then the setup it lets run (initLookup) and the engine wait. */
    private static FloatActivity openFloat(Intent intent) throws Exception {
        // Settings are applied before the activity is built, and initLookup is then called by
        // hand.
        TestDicts.settings();
        FloatActivity a = Robolectric.buildActivity(FloatActivity.class, intent).setup().get();
        a.initLookup();
        // Polls in real time, up to 300 times at 100 ms (about 30 s), for
        // MainApp.helper.isStarted; a timeout does not fail here, so the later assertions catch
        // it.
        for (int i = 0; i < 300 && !MainApp.helper.isStarted(); i++) Thread.sleep(100);
        // Runs whatever the started engine posted to the main looper.
        idle();
        return a;
    }

    private static List<String> texts(View view, List<String> out) {
        // Only non-empty TextViews are collected, in pre-order, into the shared out list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The pages of the result view, one per dictionary. */
    private static String pages(FloatActivity a) {
        StringBuilder out = new StringBuilder();
        ViewGroup content = a.findViewById(R.id.linearLayout_Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Children that are not DictViews, or have no WebView, are skipped; a panel never
            // loaded contributes nothing.
            if (v instanceof DictView && ((DictView) v).getWebView() != null) {
                ShadowWebView.LoadDataWithBaseURL page = shadowOf(((DictView) v).getWebView()).getLastLoadDataWithBaseURL();
                // Each page is followed by a newline, so contains checks run on one string
                // spanning all dictionaries.
                if (page != null) out.append(page.data).append('\n');
            }
        }
        return out.toString();
    }

    private static Intent floatIntent(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), FloatActivity.class).putExtra("EXTRA_QUERY", query);
    }

    /** The next activity the app starts (skipping intents without a component, e.g. the overlay settings). */
    private static Intent nextStarted() {
        Intent next;
        // Pops intents from the application's started-activity queue until one has a component or
        // the queue is empty; null means none qualified.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void queryShowsItsEntry() throws Exception {
        FloatActivity a = openFloat(floatIntent("apple"));
        // The result area must be visible, not just filled.
        assertTrue(a.findViewById(R.id.frameLayout_ScrollView).isShown());
        String shown = pages(a);
        assertTrue(shown, shown.contains("a round fruit"));
        assertTrue(shown, shown.contains("Apfel"));
    }

    @Test
    public void typingListsHeadwords() throws Exception {
        FloatActivity a = openFloat(new Intent(RuntimeEnvironment.getApplication(), FloatActivity.class));
        // Typing "pe" lists matching headwords; each row is inflated through getView and all its
        // texts are collected, so one row may add several strings.
        a.<TextView>findViewById(R.id.edit_search).setText("pe");
        idle();
        ListView list = a.findViewById(R.id.listView1);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) texts(adapter.getView(i, null, list), rows);
        assertTrue(rows.toString(), rows.contains("pear"));
        assertTrue(rows.toString(), rows.contains("peach"));
    }

    @Test
    public void copiedWordOpensFloatWindow() throws Exception {
        Application app = TestDicts.settings();
        // Clipboard monitoring must be on before the service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ClipboardMonitoring", true).commit();
        // Started as FloatActivity.exitCleanup starts it.
        Intent service = new Intent(app, BDPService.class).putExtra("ClipboardEnglish", true)
                .putExtra("ClipboardChinese", MainApp.clipboardChinese).putExtra("ClipboardOther", MainApp.clipboardOther);
        // create then startCommand(0, 1) runs onStartCommand with the extras above, with flags 0
        // and start id 1.
        Robolectric.buildService(BDPService.class, service).create().startCommand(0, 1);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copied", "pear"));
        // Lets the clipboard change reach the service's listener, which starts the float window.
        idle();
        Intent next = nextStarted();
        assertEquals(FloatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pear", next.getStringExtra("EXTRA_QUERY"));
        FloatActivity a = openFloat(next);
        // pear's entry comes from the fruit dictionary.
        assertTrue(pages(a), pages(a).contains("grown in an orchard"));
    }

    @Test
    public void floatButtonTapOpensWindow() throws Exception {
        Application app = TestDicts.settings();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PopupWindow", true).commit();
        // The PopupWindow preference and overlay permission let the service create the float
        // button it stores in MainApp.getInstance().floatView.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(BDPService.class, new Intent(app, BDPService.class)).create();
        FloatButton button = MainApp.getInstance().floatView;
        assertNotNull(button);
        long t = SystemClock.uptimeMillis();
        // DOWN then UP 50 ms later at the same point makes a short tap without movement.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(FloatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void processTextReachesFloatWindow() throws Exception {
        TestDicts.settings();
        // The extra is stored as a CharSequence holding a SpannableString; DictXActivity must pass
        // it on as the plain string EXTRA_QUERY.
        Intent in = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, (CharSequence) new SpannableString("pear"));
        DictXActivity x = Robolectric.buildActivity(DictXActivity.class, in).setup().get();
        Intent next = shadowOf(x).getNextStartedActivity();
        assertEquals(FloatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pear", next.getStringExtra("EXTRA_QUERY"));
        FloatActivity a = openFloat(next);
        assertTrue(pages(a), pages(a).contains("grown in an orchard"));
    }

    @Test
    public void suggestionsForAp() throws Exception {
        Application app = TestDicts.settings();
        // The provider serves MainActivity's search: the app was opened from its launcher first.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The authority must match the provider's manifest entry for setupContentProvider to
        // register it.
        SearchPvd provider = Robolectric.setupContentProvider(SearchPvd.class, "cn.velvevik.main.SearchproviderPro");
        // The last path segment "ap" is the typed prefix and limit=10 caps the rows.
        Cursor rows = provider.query(Uri.parse("content://cn.velvevik.main.SearchproviderPro/search_suggest_query/ap?limit=10"),
                null, null, null, null);
        assertNotNull(rows);
        List<String> words = new ArrayList<>();
        while (rows.moveToNext()) words.add(rows.getString(1));
        // Column 1 of each row, read in the loop above, holds the suggested word.
        assertTrue(words.toString(), words.contains("apple"));
    }
}
