/*
 * Lets a user change an account password from a form with an e-mail field and old, new and
 * repeated password fields. Each field's text watcher toggles its clear icon and calls
 * updateSubmitButton, which enables the change button only when the e-mail looks plausible and all
 * three password fields hold text. On click the new password is checked for length and match, both
 * passwords are turned into RegisterClient.md5Hex digests, and a request is started that reports
 * back to a ResultHandler. The handler re-enables the button and, on result 10006, saves the new
 * password locally and shows a dialog that closes the activity; the other listed codes show an
 * error dialog.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.RegisterClient;

public class ChangePassActivity extends AppCompatActivity {

    /**
     * All four are looked up in onCreate before any listener is attached, so the watchers and
     * handlers can use them freely.
     */
    private EditText userNameEdit, oldPasswordEdit, newPasswordEdit, rePasswordEdit;

    private Button changeButton;

    /**
     * Per-field flags toggled by the eye icons; they start false, so the first tap on an icon
     * switches that field to plain text.
     */
    private boolean oldPasswordVisible = false;
    private boolean newPasswordVisible = false;
    private boolean rePasswordVisible = false;

    /**
     * Mirrors the enabled state last applied by updateSubmitButton, so the styling is reapplied
     * only when the state flips; because it starts false, the first passing check always applies
     * the enabled style.
     */
    private boolean buttonEnabled = false;

    private void showMessageById(int resid, final boolean finish) {
        String msg = getResources().getString(resid);
        showMessage(msg, finish);
    }

    /**
     * Shows a one-button dialog; when finish is true, pressing OK also closes this activity.
     * Dismissing the dialog another way, such as with back since builders are cancelable by
     * default, skips onClick and leaves the activity open.
     */
    private void showMessage(String msg, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            ChangePassActivity.this.finish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Error dialogs never finish the activity, so the user can correct the form and retry.
     */
    private void showErrorById(int resid) {
        String msg = getResources().getString(resid);
        showMessage(msg, false);
    }

    // Enable the button only for a plausible e-mail address and non-empty password fields.
    private void updateSubmitButton() {
        String username = userNameEdit.getText().toString();
        boolean usernameOk = false;
        // The do/while(false) block lets each failed check break out early with usernameOk still
        // false.
        do {
            if (username.length() <= 5) {
                break;
            }
            if (username.indexOf('@') <= 0) {
                break;
            }
            if (username.lastIndexOf('.') <= 1) {
                break;
            }
            usernameOk = true;
        } while (false);
        // Any single character in each password field is enough here; the 8-character rule and the
        // match check are enforced only when the button is tapped.
        if (usernameOk && (oldPasswordEdit.length() > 0)
                && (newPasswordEdit.length() > 0)
                && (rePasswordEdit.length() > 0)) {
            if (!buttonEnabled) {
                buttonEnabled = true;
                changeButton.setEnabled(buttonEnabled);
                changeButton.setTextColor(Color.WHITE);
                changeButton.setBackgroundResource(R.drawable.login_bt_selector);
            }
        } else {
            if (buttonEnabled) {
                buttonEnabled = false;
                changeButton.setEnabled(buttonEnabled);
                changeButton.setTextColor(0x88ffffff);
                changeButton.setBackgroundResource(R.drawable.login_bt_disable);
            }
        }
    }

    /**
     * Stores the new password Base64-encoded under "MEAILPW" in the default preferences and keeps
     * the raw text in MainApp.emailPassword. commit writes synchronously, so the value is saved
     * before the success dialog appears; getBytes uses the platform default charset.
     */
    private void savePassword() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        String enpwd = newPasswordEdit.getText().toString();
        enpwd = Base64Codec.encode(enpwd.getBytes());
        ed.putString("MEAILPW", enpwd);
        ed.commit();
        MainApp.emailPassword = newPasswordEdit.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        userNameEdit = (EditText) findViewById(R.id.editUserName);
        oldPasswordEdit = (EditText) findViewById(R.id.editOldPassWord);
        newPasswordEdit = (EditText) findViewById(R.id.editNewPassWord);
        rePasswordEdit = (EditText) findViewById(R.id.editRePassWord);
        changeButton = (Button) findViewById(R.id.button_change);
        TextView textViewreturn = (TextView) findViewById(R.id.textView_Return);

        final ImageView userNameDelete = (ImageView) findViewById(R.id.imageView_user_del);
        final ImageView oldPasswordDelete = (ImageView) findViewById(R.id.imageView_oldpassword_del);
        final ImageView oldPasswordShow = (ImageView) findViewById(R.id.imageView_show_oldpassword);
        final ImageView newPasswordDelete = (ImageView) findViewById(R.id.imageView_newpassword_del);
        final ImageView newPasswordShow = (ImageView) findViewById(R.id.imageView_show_newpassword);
        final ImageView rePasswordDelete = (ImageView) findViewById(R.id.imageView_repassword_del);
        final ImageView rePasswordShow = (ImageView) findViewById(R.id.imageView_show_repassword);

        // Each clear icon empties its field and moves focus back to it; setText("") also fires
        // that field's watcher, which hides the icon and rechecks the button.
        userNameDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameEdit.setText("");
                userNameEdit.setFocusable(true);
                userNameEdit.setFocusableInTouchMode(true);
                userNameEdit.requestFocus();
            }
        });

        oldPasswordDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPasswordEdit.setText("");
                oldPasswordEdit.setFocusable(true);
                oldPasswordEdit.setFocusableInTouchMode(true);
                oldPasswordEdit.requestFocus();
            }
        });

        newPasswordDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordEdit.setText("");
                newPasswordEdit.setFocusable(true);
                newPasswordEdit.setFocusableInTouchMode(true);
                newPasswordEdit.requestFocus();
            }
        });

        rePasswordDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rePasswordEdit.setText("");
                rePasswordEdit.setFocusable(true);
                rePasswordEdit.setFocusableInTouchMode(true);
                rePasswordEdit.requestFocus();
            }
        });

        // Each eye icon flips its field between plain and masked text and swaps the icon to match;
        // setSelection puts the cursor back at the end of the text after the transformation method
        // is replaced.
        oldPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPasswordVisible = !oldPasswordVisible;
                oldPasswordShow.setImageResource(oldPasswordVisible ? R.drawable.mc_ic_eye_open
                        : R.drawable.mc_ic_eye_closed);
                oldPasswordEdit.setTransformationMethod(oldPasswordVisible ?
                        HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                oldPasswordEdit.setSelection(oldPasswordEdit.length());
            }
        });

        newPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordVisible = !newPasswordVisible;
                newPasswordShow.setImageResource(newPasswordVisible ? R.drawable.mc_ic_eye_open
                        : R.drawable.mc_ic_eye_closed);
                newPasswordEdit.setTransformationMethod(newPasswordVisible ?
                        HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                newPasswordEdit.setSelection(newPasswordEdit.length());
            }
        });

        rePasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rePasswordVisible = !rePasswordVisible;
                rePasswordShow.setImageResource(rePasswordVisible ? R.drawable.mc_ic_eye_open
                        : R.drawable.mc_ic_eye_closed);
                rePasswordEdit.setTransformationMethod(rePasswordVisible ?
                        HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                rePasswordEdit.setSelection(rePasswordEdit.length());
            }
        });

        // Watchers run on every change, including programmatic setText calls, and show the clear
        // icon only while the field has text.
        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userNameDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                oldPasswordDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newPasswordDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rePasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                rePasswordDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after the watchers are registered, so the prefilled e-mail immediately updates the
        // clear icon and the button state.
        userNameEdit.setText(MainApp.email);

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                String rePassword = rePasswordEdit.getText().toString();
                // Validation happens before any request is made: fewer than 8 characters, or a
                // mismatch with the repeated field, shows an error and leaves the form unchanged.
                if (newPassword.length() < 8) {
                    showErrorById(R.string.msg_password_above8);
                    return;
                }
                if (!newPassword.equals(rePassword)) {
                    showErrorById(R.string.msg_password_difference);
                    return;
                }
                // The Handler is created inside the click callback on the UI thread, so the result
                // messages it receives are handled where views can be touched.
                Handler handler = new ResultHandler(ChangePassActivity.this);
                // Only the md5Hex digests of the old and new passwords are passed on; the e-mail
                // is sent exactly as typed.
                String oldpass = RegisterClient.md5Hex(oldPassword);
                String enpass = RegisterClient.md5Hex(newPassword);

                RegisterClient regClient = new RegisterClient();
                regClient.setHandler(handler);
                // The button is disabled while the request is pending so a second tap cannot start
                // another task; ResultHandler turns it back on for any message it receives.
                changeButton.setEnabled(false);
                regClient.startRegisterTask(userNameEdit.getText().toString(), oldpass, enpass);
            }
        });

        textViewreturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Receives the outcome of the RegisterClient task as Message.what and reacts on the activity's
     * views.
     */
    private class ResultHandler extends Handler {
        Context context;

        ResultHandler(Context c) {
            context = c;
        }

        @Override
        public void handleMessage(Message msg) {
            // The button is re-enabled before the code is examined, so every result, including an
            // unlisted one, leaves the form usable.
            if (!changeButton.isEnabled()) {
                changeButton.setEnabled(true);
            }
            // Result codes reported by the password change request
            switch (msg.what) {
                // Only this code saves the password and passes finish as true, closing the
                // activity once OK is pressed; codes not listed in this switch do nothing beyond
                // re-enabling the button.
                case 10006:
                    savePassword();
                    showMessageById(R.string.msg_password_changed, true);
                    break;
                case 10007:
                    showErrorById(R.string.msg_password_change_error);
                    break;
                case 10001:
                    showErrorById(R.string.msg_reg_linkerror);
                    break;
                case 10003:
                    showErrorById(R.string.msg_reg_passerror);
                    break;
                case 10002:
                    showErrorById(R.string.msg_reg_verlow);
                    break;
            }
        }
    }
}
