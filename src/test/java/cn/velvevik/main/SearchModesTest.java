package cn.velvevik.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.velvevik.bluedictpro.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wildcard and full-text search, auto-next and shared text on the main screen, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SearchModesTest {

    /** The gate refuses in onCreate; then what initMainView runs behind it, and the engine wait. */
    static ActivityController<MainActivity> openMain(Intent intent) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = TestDicts.write();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Mdx_Dir", new File(root, "Dicts").getPath()).putString("Sound_Dir", new File(root, "AudioLib").getPath())
                .putBoolean("Auto_Update", false).commit();
        MainApp.registerServer = "http://127.0.0.1:9/"; // the RegUrl setting: the start's device report goes here
        return behindGate(intent);
    }

    /** Builds MainActivity from intent; its gate refuses, then the main view is built as initMainView would. */
    static ActivityController<MainActivity> behindGate(Intent intent) throws Exception {
        MainApp.helper.release(); // one engine per JVM: a fresh start waits for this test's dictionaries
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        LayoutInflater inflater = LayoutInflater.from(a);
        set(a, "firstBarIndex", a.getResources().getDisplayMetrics().widthPixels);
        set(a, "dictIndex", a.getResources().getDisplayMetrics().heightPixels);
        set(a, "mainView", inflater.inflate(R.layout.activity_main, null));
        set(a, "layoutAnimation", new LayoutAnimationController(AnimationUtils.loadAnimation(a, R.anim.listview_enter)));
        Method splash = MainActivity.class.getDeclaredMethod("setSplashView", LayoutInflater.class, int.class, Drawable.class);
        splash.setAccessible(true);
        splash.invoke(a, inflater, 1, null);
        ((Thread) get(a, "engineWaitThread")).join(30000);
        idleUntil(() -> a.inCall);
        return c;
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    @Test
    public void wildcardAndFullTextSearch() throws Exception {
        MainActivity a = openMain(null).get();
        ListView results = a.findViewById(R.id.listView2);

        a.findViewById(R.id.button_fuzzy).performClick();
        dialog().<EditText>findViewById(R.id.editText1).setText("a*e");
        allDictionaries();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> get(a, "fuzzySearchThread") == null);
        assertTrue(listed(results).contains("apple"));
        assertFalse(listed(results).contains("banana"));

        a.findViewById(R.id.button_full_search).performClick();
        dialog().<EditText>findViewById(R.id.editText1).setText("orchard");
        allDictionaries();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> get(a, "autoScrollThread") == null);
        assertTrue(listed(results).contains("pear"));
        assertFalse(listed(results).contains("apple"));
    }

    @Test
    public void autoNextStepsAndStopsOnRingingCall() throws Exception {
        MainActivity a = openMain(null).get();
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
