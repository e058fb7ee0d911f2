package cn.velvevik.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.MdxWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' fixture: two small dictionaries that share "apple", and an audio library with
 * apple.spx, written where the app looks for them (BlueDict/Dicts, BlueDict/AudioLib), and the
 * main screen opened behind the licence gate.
 */
public final class TestDicts {
    private TestDicts() {}

    /** Writes the dictionaries on mounted storage and gives the app a fresh engine, as a new process has. */
    public static File write() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "BlueDict");
        File dicts = new File(root, "Dicts"), audio = new File(root, "AudioLib");
        dicts.mkdirs();
        audio.mkdirs();
        new MdxWriter().add("apple", "<b>apple</b> a round fruit, like a <a href=\"entry://pear\">pear</a>")
                .add("banana", "<b>banana</b> a long yellow fruit")
                .add("pear", "<b>pear</b> grown in an orchard")
                .write(new File(dicts, "fruit.mdx"));
        MdxWriter second = new MdxWriter();
        second.keyComp = 2;
        second.recComp = 2;
        second.add("apple", "<b>Apfel</b> second dictionary").add("peach", "<b>peach</b> soft fruit")
                .add("说汉语", "to speak Chinese")
                .write(new File(dicts, "second.mdx"));
        MdxWriter sounds = new MdxWriter();
        sounds.mdd = true;
        try (InputStream in = TestDicts.class.getResourceAsStream("apple.spx")) {
            sounds.add("\\apple.spx", in.readAllBytes());
        }
        sounds.write(new File(audio, "sound.mdd"));
        if (MainApp.helper.isStarted()) MainApp.helper.release(); // the engine of an earlier test's app
        DictResultController fresh = new DictResultController();
        fresh.codeTable = MainApp.helper.codeTable;
        MainApp.helper = fresh;
        return root;
    }

    /** Permissions granted, the dictionaries in the folders the settings name, no update check, the device report sent here. */
    static Application settings() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = write();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Mdx_Dir", new File(root, "Dicts").getPath()).putString("Sound_Dir", new File(root, "AudioLib").getPath())
                .putBoolean("Auto_Update", false).commit();
        MainApp.registerServer = "http://127.0.0.1:9/"; // the RegUrl setting: the start's device report goes here
        return app;
    }

    static ActivityController<MainActivity> openMain(Intent intent) throws Exception {
        settings();
        return behindGate(intent);
    }

    /** Builds MainActivity from intent; its gate refuses in onCreate, then what initMainView runs behind it, and the engine wait. */
    static ActivityController<MainActivity> behindGate(Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        LayoutInflater inflater = LayoutInflater.from(a);
        set(a, "screenWidth", a.getResources().getDisplayMetrics().widthPixels);
        set(a, "screenHeight", a.getResources().getDisplayMetrics().heightPixels);
        set(a, "mainView", inflater.inflate(R.layout.activity_main, null));
        set(a, "layoutAnimation", new LayoutAnimationController(AnimationUtils.loadAnimation(a, R.anim.listview_enter)));
        set(a, "drawerLayoutAnimation", new LayoutAnimationController(AnimationUtils.loadAnimation(a, R.anim.fade_in)));
        set(a, "slideInAnimation", AnimationUtils.loadAnimation(a, R.anim.fade_in));
        set(a, "slideOutAnimation", AnimationUtils.loadAnimation(a, R.anim.fade_out));
        set(a, "animation", AnimationUtils.loadAnimation(a, R.anim.fade_out));
        Method splash = MainActivity.class.getDeclaredMethod("setSplashView", LayoutInflater.class, int.class, Drawable.class);
        splash.setAccessible(true);
        splash.invoke(a, inflater, 1, null);
        ((Thread) get(a, "engineWaitThread")).join(30000);
        idleUntil(() -> a.dictsReady);
        return c;
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Lets the engine's threads and the main looper run for a while (five seconds of looper time). */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
