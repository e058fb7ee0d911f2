package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;

import static cn.velvevik.main.TestDicts.behindGate;
import static cn.velvevik.main.SearchModesTest.dialog;
import static cn.velvevik.main.TestDicts.idleUntil;
import static cn.velvevik.main.TestDicts.openMain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, backup/restore of the settings and the settings screen, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    static String enabled(DictManager dicts) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < dicts.getEntryCount(); i++)
            if (!dicts.getEntry(i).checked) out.append(dicts.getEntry(i).url).append(' ');
        return out.toString().trim();
    }

    @Test
    public void loadingAProfileEnablesOnlyItsDictionaries() throws Exception {
        // A profile as the dictionary manager saves it: one folder holding fruit.mdx.
        RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putInt("Size", 1).putString("Name0", "Fruit only").putInt("Sum_0", 1).putString("Name_0_0", "fruit").commit();
        MainActivity a = openMain(null).get();
        assertEquals(2, enabled(a.dictManager.getDictManager()).split(" ").length);

        a.findViewById(R.id.button_load).performClick();
        shadowOf(dialog()).clickOnItem(0);
        idleUntil(() -> true);
        assertEquals("fruit", enabled(a.dictManager.getDictManager()));
    }

    @Test
    public void restoreBringsABackedUpSettingBack() throws Exception {
        MainActivity a = openMain(null).get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putString("FontSize", "120").commit();
        a.findViewById(R.id.menu12).performClick(); // backup
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_backup_ok), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("FontSize", "90").commit();
        a.findViewById(R.id.menu13).performClick(); // restore, then the app restarts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_restore_ok), ShadowToast.getTextOfLatestToast());
        // What the restarted app reads from disk.
        SharedPreferences restored = a.getSharedPreferences(a.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        assertEquals("120", restored.getString("FontSize", null));
    }

    @Test
    public void settingsScreenChangesTheDictionaryFolder() throws Exception {
        ActivityController<MainActivity> main = openMain(null);
        File more = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "More");
        more.mkdirs();
        Files.copy(new File(Environment.getExternalStorageDirectory(), "BlueDict/Dicts/fruit.mdx").toPath(), new File(more, "orchard.mdx").toPath());

        main.get().findViewById(R.id.button_setup).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        FolderPreference folder = (FolderPreference) setup.findPreference("Mdx_Dir");
        folder.performClick(setup.getPreferenceScreen());
        AlertDialog d = (AlertDialog) folder.getDialog();
        d.<EditText>findViewById(R.id.editText1).setText(more.getPath());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setup.onBackPressed();

        main.newIntent(shadowOf(setup).getNextStartedActivity()); // EXTRA_RESULT_ID 100
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(main.get().isFinishing()); // singleTask: a live instance would take the restart as a new intent
        MainActivity reloaded = behindGate(restart).get();
        assertTrue(enabled(reloaded.dictManager.getDictManager()).contains("orchard"));
    }
}
