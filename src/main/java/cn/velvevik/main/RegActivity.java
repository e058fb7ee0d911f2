/*
 * Registration screen that shows a device serial built from one of three identifiers, accepts a
 * license key and stores it. onCreate reads the identifiers through MainApp.instance.func15. It
 * picks the serial to show from the stored mode, with a fixed fallback order, and wires the radio
 * buttons to switch the serial and MainApp.licenseMode. The register button normalizes the key,
 * saves it with the current licenseMode, tests its checksum and then asks MainApp to verify it
 * before opening MainActivity. The goback flag ties navigation to onDestroy: any path that moves
 * to another screen or recreates this one clears it first, and otherwise destroying this screen
 * ends the process.
 */
package cn.velvevik.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;

public class RegActivity extends AppCompatActivity {
    private ToastHelper toastHelper;
    /**
     * Read once when the activity object is constructed, before onCreate runs; a non-empty value
     * pre-fills the key field.
     */
    String savedRegKey = MainApp.getInstance().getLicenseKey();
    /**
     * True means the next onDestroy kills the process; every path that leaves on purpose sets it
     * to false just before finish or recreate.
     */
    private boolean goback = true;

    /**
     * commit() writes synchronously before returning. With toEtc set, the key and mode are also
     * passed to DictResultController.writeRegister.
     */
    private void saveRegKey(String key, int mode, boolean toEtc)
    {
        SharedPreferences.Editor prefEditor = (PreferenceManager.getDefaultSharedPreferences(this)).edit();
        prefEditor.putString("RegKey", key);
        prefEditor.putInt("RegMode", mode);
        prefEditor.commit();
        if (toEtc) {
            DictResultController.writeRegister(key, mode);
        }
    }

    /**
     * Turns the given TextView into a restore action only when a preferences backup file exists in
     * the app directory (checkFile returning 1); otherwise no listener is attached.
     */
    private void setupRestoreButton(int TextViewId)
    {
        final String fname = MainApp.helper.getDictManager().getAppDir()+"cn.velvevik.bluedict_preferences.xml";
        TextView backupTextView = (TextView) findViewById(TextViewId);
        if (DictManager.checkFile(fname, false, false) == 1) {
            backupTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A successful restore is followed by a process restart so the restored
                    // preferences are loaded from scratch; a failed restore only shows an error
                    // toast.
                    if (MainApp.helper.getDictManager().restorePrefs(RegActivity.this)) {
                        toastHelper.showResource(R.string.msg_restore_ok, true);
                        // Runs off the UI thread so the success toast can show during the
                        // one-second sleep before the restart is scheduled.
                        new Thread() {
                            public void run() {
                                try {
                                    sleep(1000);
                                    Context context = RegActivity.this;
                                    // Reuses the intent that opened this screen, so the relaunch
                                    // comes back to registration.
                                    Intent intent = new Intent(getIntent());
                                    PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    // The process is killed only when an AlarmManager was
                                    // obtained, so without one the app keeps running instead of
                                    // closing with no relaunch scheduled.
                                    if (mgr != null) {
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, restartIntent); // 1秒钟后重启应用
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }.start();
                    } else {
                        toastHelper.showResource(R.string.msg_restore_error, false);
                    }
                }
            });
        } else {
            // An alpha of 0x33 makes the label mostly transparent, showing there is nothing to
            // restore.
            backupTextView.setTextColor(0x33005774);
        }
    }

    // The last two letters encode the XOR checksum of the first 24 bytes.
    private  boolean checkRegNum(String regKey) 
    {
        // Called only with a normalized key, so every character is A to Z and takes one byte.
        byte[] key = regKey.getBytes();
        if (key.length != 26) return false;
        byte checksum = 0;
        for (int i=0; i<24; i++) checksum ^= key[i];
        // Worked example: if the XOR of the first 24 bytes is 0x5A, checksum0 is 10 and checksum1
        // is 5, so the key must end in 'F' then 'K'.
        int checksum0 = checksum & 0x0F;
        int checksum1 = (checksum>>4) & 0x0F;
        if (checksum0 != key[25] - 'A') return false;
        if (checksum1 != key[24] - 'A') return false;
        return true;
    }

    /**
     * Uses the text-only ClipboardManager; any failure is swallowed so copying never stops the
     * screen.
     */
    public  void copyToClipboard(String clipStr) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(clipStr);
        } catch (Exception e) {

        }
    }

    /**
     * Keeps only letters after upper-casing, so "abcd-efgh 12" becomes "ABCDEFGH"; dashes, spaces
     * and digits the user types are dropped.
     */
    String normalizeKey(String s)
    {
        StringBuilder key = new StringBuilder();
        int keylen = s.length();
        s = s.toUpperCase();
        for (int i=0; i<keylen; i++) {
            char c = s.charAt(i);
            if ( c >= 'A'  && c <= 'Z') key.append(c);
        }
        return key.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        toastHelper = new ToastHelper(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final EditText editSN = (EditText)findViewById(R.id.editSN);
        final EditText editRegKey = (EditText)findViewById(R.id.editRegKey);
        final Button regButton = (Button)findViewById(R.id.button_reg);
        final RadioButton radioIMEI = (RadioButton)findViewById(R.id.radio_IMEI);
        final RadioButton radioIMSI = (RadioButton)findViewById(R.id.radio_IMSI);
        final RadioButton radioMAC = (RadioButton)findViewById(R.id.radio_MAC);
        String phoneIMSI = null, phoneMAC = null, phoneIMEI = null;


        // Enables the register button once the raw text exceeds 25 characters. The count includes
        // separators that normalizeKey later strips, so an enabled button does not guarantee 26
        // letters.
        editRegKey.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {	}
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 25) {
                    regButton.setBackgroundResource(R.drawable.login_bt_selector);
                    regButton.setEnabled(true);
                    regButton.setTextColor(0xFFFFFFFF);
                } else {
                    regButton.setTextColor(0x88FFFFFF);
                    regButton.setEnabled(false);
                    regButton.setBackgroundResource(R.drawable.login_bt_disable);
                }
            }
        });
        final TextView switchTextView = (TextView) findViewById(R.id.textView_switch);
        switchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goback is cleared before finish so onDestroy does not end the process while
                // switching to MailActivity.
                Intent intent = new Intent(RegActivity.this, MailActivity.class);
                RegActivity.this.startActivity(intent);
                goback = false;
                RegActivity.this.finish();
            }
        });

        // An exception skips the remaining calls, leaving that identifier and the ones after it
        // null; each null identifier later hides its radio button.
        try {
            phoneMAC  = MainApp.instance.func15(this,  2);
            phoneIMEI = MainApp.instance.func15(this,  0);
            phoneIMSI = MainApp.instance.func15(this,  1);
        } catch (Exception e) {
        }

        // Tapping the serial field copies its text for the user to send along with a purchase
        // request.
        editSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = editSN.getEditableText().toString();
                copyToClipboard(sn);
                toastHelper.showResource(R.string.reg_sn_copy, true);
            }
        });



        // Final copies so the radio button listeners can capture them.
        final String serPhoneIMSI = phoneIMSI;
        final String serPhoneMAC = phoneMAC;
        final String serPhoneIMEI = phoneIMEI;

        if (savedRegKey != null) {
            if (savedRegKey.length() > 0) {
                editRegKey.setText(savedRegKey);
            }
        }

        String snText = null;
        // The stored mode picks the preferred serial: 1 uses phoneIMSI with carrier '2', 2 uses
        // phoneMAC with '3', and anything else uses phoneIMEI with '1'. licenseMode records which
        // one is shown, and snText stays null if that identifier is missing.
        int reqMode = MainApp.getInstance().getMode();
        switch(reqMode) {
            case 1:
                if (serPhoneIMSI != null) {
                    snText = DictResultController.formatWithCarrier(serPhoneIMSI, '2',this);
                    editSN.setText(snText);
                    radioIMSI.setChecked(true);
                    MainApp.licenseMode = 1;
                }
                break;
            case 2:
                if (serPhoneMAC != null) {
                    snText = DictResultController.formatWithCarrier(serPhoneMAC, '3',this);
                    editSN.setText(snText);
                    radioMAC.setChecked(true);
                    MainApp.licenseMode = 2;
                }
                break;
            default:
                if (serPhoneIMEI != null) {
                    snText = DictResultController.formatWithCarrier(serPhoneIMEI, '1',this);
                    editSN.setText(snText);
                    radioIMEI.setChecked(true);
                    MainApp.licenseMode = 0;
                }
                break;
        }

        // Fallback pass in the order IMEI, IMSI, MAC, where the first non-null identifier fills
        // the serial if the preferred one was null. For example, mode 2 with no MAC shows the IMEI
        // serial.
        if (serPhoneIMEI != null) {
            if (snText == null) {
                snText = DictResultController.formatWithCarrier(serPhoneIMEI, '1',this);
                editSN.setText(snText);
                radioIMEI.setChecked(true);
                MainApp.licenseMode = 0;
            }
        } else {
            radioIMEI.setVisibility(View.GONE);
        }


        if (serPhoneIMSI != null) {
            if (snText == null) {
                snText = DictResultController.formatWithCarrier(serPhoneIMSI, '2',this);
                editSN.setText(snText);
                radioIMSI.setChecked(true);
                MainApp.licenseMode = 1;
            }
        } else {
            radioIMSI.setVisibility(View.GONE);
        }

        if (serPhoneMAC != null) {
            if (snText == null) {
                snText = DictResultController.formatWithCarrier(serPhoneMAC, '3',this);
                editSN.setText(snText);
                radioMAC.setChecked(true);
                MainApp.licenseMode = 2;
            }
        } else {
            radioMAC.setVisibility(View.GONE);
        }

        // Radio buttons for null identifiers are hidden, so each listener only runs with a
        // non-null value.
        radioIMEI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = DictResultController.formatWithCarrier(serPhoneIMEI, '1',RegActivity.this);
                editSN.setText(sn);
                MainApp.licenseMode = 0;
            }
        });

        radioIMSI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = DictResultController.formatWithCarrier(serPhoneIMSI, '2',RegActivity.this);
                editSN.setText(sn);
                MainApp.licenseMode = 1;
            }
        });

        radioMAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = DictResultController.formatWithCarrier(serPhoneMAC, '3',RegActivity.this);
                editSN.setText(sn);
                MainApp.licenseMode = 2;
            }
        });


        // Without READ_PHONE_STATE a dialog asks for it together with WRITE_EXTERNAL_STORAGE under
        // request code 301, which onRequestPermissionsResult handles.
        if (!MainActivity.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.dialog_permission_title);
            alertDialog.setMessage(R.string.dialog_permission_msg);
            alertDialog.setPositiveButton(R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] params = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            MainActivity.askPermissions(RegActivity.this, params, 301);
                        }
                    });
            alertDialog.show();
        }

        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. The normalized key is saved, including the toEtc path,
                // before the checksum is tested, so a key that fails checkRegNum is still stored.
                String regKey = editRegKey.getText().toString();
                if (regKey.length() > 0) {
                    regKey = normalizeKey(regKey);
                    saveRegKey(regKey, MainApp.licenseMode, true);
                    if (checkRegNum(regKey)) {
                        // Settings are reloaded so checkKey sees the key just saved. Only a true
                        // result moves on to MainActivity, with goback cleared first.
                        MainApp.getInstance().loadSettings();
                        if ( MainApp.getInstance().checkKey(true) ){
                            Intent i = new Intent(RegActivity.this, MainActivity.class);
                            RegActivity.this.startActivity(i);
                            goback = false;
                            RegActivity.this.finish();
                        }
                    } else {
                        toastHelper.showResource(R.string.msg_reg_error, true);
                    }
                }
            }
        });

        setupRestoreButton(R.id.textView_Restore);


        // 购买链接
        final TextView regTextView = (TextView) findViewById(R.id.textView_Regmail);
        regTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.dict-vendor.example/app/buy"));
                RegActivity.this.startActivity(i);
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once request 301 is granted the identifiers are read again.
        if (requestCode == 301 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate destroys this instance, so goback must be false or onDestroy would end the
            // process.
            goback = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cleared flag is reset for the next destroy. Otherwise, for example when the user backs
        // out without registering, the whole process is killed.
        if ( goback == false) {
            goback = true;
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
