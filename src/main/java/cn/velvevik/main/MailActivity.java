/*
 * Runs the email login screen, from typing the address to opening the dictionary. Text watchers on
 * both fields call updateLoginButton, which enables the login button only when the address looks
 * plausible and a password is present. A tap sends the encoded credentials and device details
 * through RegisterClient, and the reply comes back as a Message to LoginHandler. A successful
 * reply stores the returned key and the credentials in the default SharedPreferences, reloads
 * MainApp settings and opens MainActivity. killOnDestroy decides whether onDestroy ends the whole
 * process, and every path that opens another screen clears it first.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.RegisterClient;

public class MailActivity extends AppCompatActivity {
    private EditText userNameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Tracks whether updateLoginButton last enabled the button, so colours and background are only
     * reapplied when the state actually flips.
     */
    private boolean loginEnabled = false;
    private boolean passwordVisible = false;
    /**
     * onDestroy reads this flag; any handler that opens another screen sets it to false so that
     * closing this one does not kill the process.
     */
    private boolean killOnDestroy = true;

    /**
     * Shows a one-button dialog whose OK listener does nothing but dismiss it; used for every
     * error and notice on this screen.
     */
    private void showMessage(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Persists a successful login: the masked timestamp, the Base64 result key, the registration
     * mode, the email and the Base64 password, all in one commit, so they are written together.
     */
    private void saveCredentials(String resultKey, long firstRunTime) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        // the timestamp is stored masked
        editor.putLong("RetTSum", firstRunTime ^ 0x5687120356871203L);
        editor.putString("RetMKey", Base64Codec.encode(resultKey.getBytes()));
        // Mode 5 is the same value the login click assigns to MainApp.licenseMode before sending
        // the request.
        editor.putInt("RegMode", 5);
        editor.putString("EMAIL", userNameField.getText().toString());
        editor.putString("MEAILPW",
                Base64Codec.encode(passwordField.getText().toString().getBytes()));
        editor.commit();
    }

    /**
     * Receives RegisterClient's reply as Message.what codes. It is constructed on the UI thread
     * inside the click listener, so handleMessage runs there and may touch views directly.
     */
    private class LoginHandler extends Handler {
        Context context;

        LoginHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The button was disabled when the request went out; any reply, including an unknown
            // code, makes it tappable again.
            if (!loginButton.isEnabled()) loginButton.setEnabled(true);
            int msgId = msg.what;
            switch (msgId) {
                case 10001:
                    showMessageById(R.string.msg_reg_linkerror);
                    break;
                case 10002:
                    showMessageById(R.string.msg_reg_verlow);
                    break;
                case 10003:
                    showMessageById(R.string.msg_reg_passerror);
                    break;
                case 10005:
                    // The changeday string is a format pattern, and msg.arg1 from the server reply
                    // is substituted into it.
                    String messageStr = String.format(
                            getResources().getString(R.string.msg_reg_changeday), msg.arg1);
                    showMessage(messageStr);
                    break;
                case 10004:
                    // For code 10004, msg.obj carries the key string; a null or empty key ends the
                    // case without saving anything.
                    String resultKey = (String) msg.obj;
                    if (resultKey != null && resultKey.length() > 0) {
                        saveCredentials(resultKey, System.currentTimeMillis());
                        // Settings are reloaded right after saving so that checkKey(true) sees the
                        // key just written.
                        MainApp.getInstance().loadSettings();
                        // Only a key that passes checkKey leads on to MainActivity; otherwise the
                        // user stays here with the button re-enabled.
                        if (MainApp.getInstance().checkKey(true)) {
                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);
                            // Cleared before exit() so the finish that follows does not kill the
                            // process MainActivity now runs in.
                            killOnDestroy=false;
                            exit();
                        }
                    }
                    break;
            }
        }
    }

    private void showMessageById(int srcId) {
        String messageText = getResources().getString(srcId);
        showMessage(messageText);
    }

    private void updateLoginButton() {
        String inText = userNameField.getText().toString();
        int goodName;
        goodName = (inText.length() > 5
                && inText.indexOf('@') > 0
                && inText.lastIndexOf('.') > 1) ? 1 : 0;
        // passwordField.length() is the current text length, so any non-empty password is accepted
        // together with a valid address.
        if ((goodName != 0) && (passwordField.length() > 0)) {
            if (loginEnabled) return;
            loginEnabled = true;
            loginButton.setEnabled(true);
            loginButton.setTextColor(0xFFFFFFFF);
            loginButton.setBackgroundResource(R.drawable.login_bt_selector);
            return;
        }
        if (loginEnabled) {
            loginEnabled = false;
            loginButton.setEnabled(false);
            // 0x88FFFFFF is semi-transparent white, which dims the label of the disabled button;
            // the enabled state uses opaque white.
            loginButton.setTextColor(0x88FFFFFF);
            loginButton.setBackgroundResource(R.drawable.login_bt_disable);
        }
    }

    private void exit() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        userNameField = (EditText) findViewById(R.id.editUserName);
        passwordField = (EditText) findViewById(R.id.editPassWord);
        loginButton = ((Button) findViewById(R.id.button_startlogin));

        final ImageView userDelIcon = ((ImageView) findViewById(R.id.imageView_user_del));
        final ImageView passwordDelIcon = ((ImageView) findViewById(R.id.imageView_password_del));
        final ImageView showPasswordIcon = ((ImageView) findViewById(R.id.imageView_show_password));
        TextView lostPasswordLink = ((TextView) findViewById(R.id.textView_Lost));
        TextView registerLink = ((TextView) findViewById(R.id.textView_Regmail));

        userNameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon appears only while the field has text; the same watcher then
                // re-evaluates the login button.
                if (s.length() > 0) userDelIcon.setVisibility(View.VISIBLE);
                else userDelIcon.setVisibility(View.GONE);
                updateLoginButton();
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) passwordDelIcon.setVisibility(View.VISIBLE);
                else passwordDelIcon.setVisibility(View.GONE);
                updateLoginButton();
            }
        });

        userDelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher, which hides the clear icon and disables
                // login; focus then returns to the field for retyping.
                userNameField.setText("");
                userNameField.setFocusable(true);
                userNameField.setFocusableInTouchMode(true);
                userNameField.requestFocus();
            }
        });
        passwordDelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setText("");
                passwordField.setFocusable(true);
                passwordField.setFocusableInTouchMode(true);
                passwordField.requestFocus();
            }
        });
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the flag and swaps both the eye icon and the transformation, so
                // the two always agree.
                passwordVisible = !passwordVisible;
                showPasswordIcon.setImageResource(passwordVisible ? R.drawable.mc_ic_eye_open
                        : R.drawable.mc_ic_eye_closed);
                if (passwordVisible) {
                    passwordField
                            .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordField
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordField.setSelection(passwordField.length());
            }
        });

        TextView serialLink = ((TextView) findViewById(R.id.textView_switch));
        serialLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MailActivity.this, RegActivity.class);
                MailActivity.this.startActivity(intent);
                // The flag is cleared before finish(), so switching to RegActivity closes this
                // screen without ending the process.
                killOnDestroy=false;
                MailActivity.this.finish();
            }
        });
        TextView changeLink = ((TextView) findViewById(R.id.textView_ChangePassword));
        changeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MailActivity.this, ChangePassActivity.class);
                MailActivity.this.startActivity(intent);
                // This screen stays open underneath ChangePassActivity; clearing the flag only
                // affects what happens if this activity is destroyed while the other screen is
                // shown.
                killOnDestroy=false;

            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new LoginHandler(MailActivity.this);
                // Flag 0 is Base64.DEFAULT; the device id and the phone info are both sent as
                // Base64 text.
                String deviceId = Base64.encodeToString(MainApp.getInstance().getDeviceIdString().getBytes(), 0);
                // Unlike the stored copy, the password sent to the server goes through
                // RegisterClient.encodePassword.
                String password = RegisterClient.encodePassword(passwordField.getText().toString());
                String phoneInfo = Base64.encodeToString(
                        (Build.MANUFACTURER + '/' + Build.MODEL + '/' + MainApp.versionName).getBytes(), 0);
                MainApp.licenseMode = 5;
                RegisterClient client = new RegisterClient();
                client.setHandler(handler);
                // Disabled before login starts so repeated taps cannot send duplicate requests;
                // LoginHandler re-enables it on any reply.
                loginButton.setEnabled(false);
                client.login(userNameField.getText().toString(),
                        password, phoneInfo, deviceId, RegisterClient.loginType);
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration link opens an external web page in whatever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("http://www.vendor.example/bluedict/buy");
                intent.setData(uri);
                startActivity(intent);
            }
        });

        lostPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MailActivity.this, LostPasswordActivity.class);
                MailActivity.this.startActivity(intent);
                killOnDestroy=false;
            }
        });

        // Any stored key is blanked whenever this screen is created; a new one is written only by
        // saveCredentials after a successful login.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putString("RetMKey", "");
        editor.commit();

        // Prefilling runs after the watchers are attached, so the clear icons and the login button
        // already reflect the restored values.
        userNameField.setText(MainApp.email);
        passwordField.setText(MainApp.emailPassword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // leaving this screen ends the app unless another screen was opened from it
        if(!killOnDestroy) {
            // The flag is consumed: it is reset so that a later destroy of this activity ends the
            // process again.
            killOnDestroy=true;
            return;
        }
        // Kills the app's own process, so leaving the login screen by back or finish exits the app
        // entirely.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
