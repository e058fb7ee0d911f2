/*
 * Drives the account screens (MailActivity, ChangePassActivity, LostPasswordActivity, RegActivity)
 * under Robolectric against a LocalServer serving an empty temporary folder, and checks that each
 * refusal appears as the expected string resource in a dialog or toast. Each test starts with both
 * permissions granted and a new server, and closes the server afterwards. The screens answer
 * asynchronously, so tests poll through waitFor, which alternates sleeping with draining the main
 * looper until a dialog appears, and then read that dialog's message. The last test seeds a stored
 * key in the default preferences and waits for the main screen's start-up to blank it.
 */
package cn.velvevik.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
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

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, password change, lost password, serial key and the device report, against the refusing stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so that screens reading the phone state or writing
        // storage do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new LocalServer(Files.createTempDirectory("site").toFile());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds, and runs pending main-looper work each
     * round so that callbacks posted from background threads are delivered. On timeout it returns
     * silently and leaves the caller's assertion to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog the screen shows once the server has answered. */
    private static String answer() throws InterruptedException {
        // If no dialog appears within the wait, this returns null, so the test's assertEquals
        // fails with a readable mismatch rather than a NullPointerException.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        screen.<TextView>findViewById(id).setText(text);
    }

    @Test
    public void loginIsRefusedAndStaysOnTheMailScreen() throws Exception {
        MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
        type(mail, R.id.editUserName, "reader@mail.example");
        type(mail, R.id.editPassWord, "secret12");
        // The button must be enabled before the click, because a disabled view ignores
        // performClick and the test would then time out waiting for a dialog instead of failing
        // here.
        assertTrue(mail.findViewById(R.id.button_startlogin).isEnabled());
        mail.findViewById(R.id.button_startlogin).performClick();
        assertEquals(app.getString(R.string.msg_reg_passerror), answer());
        // A refusal must neither finish the screen nor start another activity.
        assertFalse(mail.isFinishing());
        assertEquals(null, shadowOf(mail).getNextStartedActivity());
    }

    @Test
    public void loginButtonStaysDisabledForANonEmail() {
        MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
        type(mail, R.id.editUserName, "reader.mail");
        type(mail, R.id.editPassWord, "secret12");
        // Without an at sign the user name is not taken as an email address, so the button stays
        // disabled even though a password is filled in.
        assertFalse(mail.findViewById(R.id.button_startlogin).isEnabled());
    }

    @Test
    public void passwordChangeShowsItsError() throws Exception {
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        type(change, R.id.editUserName, "reader@mail.example");
        type(change, R.id.editOldPassWord, "secret12");
        type(change, R.id.editNewPassWord, "secret34");
        type(change, R.id.editRePassWord, "secret34");
        change.findViewById(R.id.button_change).performClick();
        assertEquals(app.getString(R.string.msg_password_change_error), answer());
    }

    @Test
    public void lostPasswordFindsNoSuchUser() throws Exception {
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        type(lost, R.id.editUserName, "reader@mail.example");
        lost.findViewById(R.id.button_send_pin).performClick();
        assertEquals(app.getString(R.string.msg_lostpass_notuser), answer());
    }

    @Test
    public void serialKeyWithBadChecksumIsRefused() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.editRegKey, "ABCDEFGHIJKLMNOPQRSTUVWXAA");
        reg.findViewById(R.id.button_reg).performClick();
        // A single idle of the main looper is expected to bring the toast, with no polling for a
        // server answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_reg_error), ShadowToast.getTextOfLatestToast());
    }

    /** The main screen behind the gate (what initMainView would run), whose start reports the device; the refusal clears the key. */
    @Test
    public void refusedDeviceReportClearsTheStoredKey() throws Exception {
        TestDicts.write();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The key is stored Base64-encoded under RetMKey, and Auto_Update is switched off before
        // the main screen starts.
        prefs.edit().putString("RetMKey", Base64Codec.encode("account-key".getBytes())).putBoolean("Auto_Update", false).commit();

        TestDicts.behindGate(null);
        // A refusal shows as RetMKey becoming an empty string rather than being removed. A removed
        // key would read as null here and would never match.
        waitFor(() -> "".equals(prefs.getString("RetMKey", null)));
        assertEquals("", prefs.getString("RetMKey", null));
        // MainApp.timestamp must have been set within the last 60000 ms, that is, during this
        // test's start-up.
        assertTrue(System.currentTimeMillis() - MainApp.timestamp < 60000);
    }
}
