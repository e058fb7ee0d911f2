package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.velvevik.bluedictpro.R;

import static cn.velvevik.main.TestDicts.get;
import static cn.velvevik.main.TestDicts.idleUntil;
import static cn.velvevik.main.TestDicts.openMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wildcard and full-text search, auto-next and shared text on the main screen, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SearchModesTest {

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> listed(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void allDictionaries() {
        android.widget.CheckBox all = dialog().findViewById(R.id.checkBox1);
        if (!all.isChecked()) all.performClick();
    }

    /** A wildcard search in all dictionaries; old mode wraps the pattern in *. */
    private static void wildcardSearch(MainActivity a, String pattern, boolean oldMode) throws Exception {
        a.findViewById(R.id.button_fuzzy).performClick();
        dialog().<EditText>findViewById(R.id.editText1).setText(pattern);
        dialog().<android.widget.CheckBox>findViewById(R.id.checkBox2).setChecked(oldMode);
        allDictionaries();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> get(a, "fuzzySearchThread") == null);
    }

    @Test
    public void wildcardAndFullTextSearch() throws Exception {
        MainActivity a = openMain(null).get();
        ListView results = a.findViewById(R.id.listView2);

        wildcardSearch(a, "a*e", true);
        assertTrue(listed(results).contains("apple"));
        assertFalse(listed(results).contains("banana"));

        MainApp.langTrans = 1; // patterns tried in both Chinese scripts too
        wildcardSearch(a, "?汉語", false); // mixed scripts: only its all-simplified form matches
        assertTrue(listed(results).contains("说汉语"));

        a.findViewById(R.id.button_full_search).performClick();
        dialog().<EditText>findViewById(R.id.editText1).setText("orchard");
        allDictionaries();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> get(a, "fullSearchThread") == null);
        assertTrue(listed(results).contains("pear"));
        assertFalse(listed(results).contains("apple"));
    }

    @Test
    public void autoNextStepsAndStopsOnRingingCall() throws Exception {
        ActivityController<MainActivity> c = openMain(null);
        MainActivity a = c.get();
        ListView words = a.findViewById(R.id.listView1); // the current dictionary's headwords
        String first = texts(words.getAdapter().getView(1, null, words), new ArrayList<>()).get(0);
        String second = texts(words.getAdapter().getView(2, null, words), new ArrayList<>()).get(0);
        words.performItemClick(null, 1, 1);
        idleUntil(() -> true);
        assertEquals(first, a.dictManager.getCurrentQuery());

        a.findViewById(R.id.button_auto_next).performClick();
        dialog().<SeekBar>findViewById(R.id.seekBar1).setProgress(4); // 1 s
        dialog().<SeekBar>findViewById(R.id.seekBar2).setProgress(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(second, a.dictManager.getCurrentQuery());
        MainActivity.AutoNextHandler handler = (MainActivity.AutoNextHandler) get(a, "autoNextHandler");
        assertTrue(handler.hasMessages(0));

        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(handler.hasMessages(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(second, a.dictManager.getCurrentQuery());

        c.destroy(); // a closed screen no longer hears the phone
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(handler.hasMessages(0));
    }

    @Test
    public void sharedTextOpensItsEntry() throws Exception {
        ActivityController<MainActivity> c = openMain(null);
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "pear"));
        idleUntil(() -> true);
        MainActivity a = c.get();
        assertEquals(1, a.getCurrentMode());
        assertEquals("pear", a.dictManager.getCurrentQuery());
        assertTrue(pages(a).contains("grown in an orchard"));
    }

    static String pages(MainActivity a) {
        StringBuilder out = new StringBuilder();
        ViewGroup content = a.findViewById(R.id.linearLayout_Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof DictView && ((DictView) content.getChildAt(i)).getWebView() != null) {
                org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL l = shadowOf(((DictView) content.getChildAt(i)).getWebView()).getLastLoadDataWithBaseURL();
                if (l != null) out.append(l.data);
            }
        }
        return out.toString();
    }
}
