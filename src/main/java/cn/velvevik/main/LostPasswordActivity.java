/*
 * Two-step password reset screen. The user enters an account email and taps send to request a pin
 * through RegisterClient. When the server's reply reaches ResultHandler, some result codes reveal
 * the pin and new-password fields. The change button then sends the email, the pin and an MD5 hex
 * of the new password. Every text edit reruns changeButtonState, which enables or greys out the
 * two buttons, and the sendPinOK and changeOK flags remember each button's current state so a
 * button is restyled only when its validity flips. Each request disables its button until the
 * handler answers.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.RegisterClient;

public class LostPasswordActivity extends AppCompatActivity {

	private EditText editTextUserName;
	private EditText editTextPin;
	private EditText editTextNewPass;
	private EditText editTextRePass;
	private Button buttonSendPin;
	private Button buttonChange;
	/**
	 * True while the new password is shown in plain text; each tap on its eye icon flips it.
	 */
	private boolean newPassFlag = false;
	private boolean rePassFlag = false;
	/**
	 * Mirrors whether buttonChange currently has its enabled look; the handler reads it to decide
	 * whether to re-enable the button after a request.
	 */
	private boolean changeOK = false;
	/**
	 * Same role as changeOK, for buttonSendPin.
	 */
	private boolean sendPinOK = false;
	
    /**
     * Resolves a string resource and shows it in a dialog.
     */
    private void showMessage(int id, boolean closeActivity){
    	String s = getResources().getString(id);
    	showMessage(s, closeActivity);
    }
    
    private void showMessage(String s, boolean closeActivity){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(s);
    	// Copied into a final local so the anonymous listener can read it.
    	final boolean closed = closeActivity;
    	builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// When closed is set, tapping OK ends the activity; only the successful-change
				// result uses this.
				if (closed)
					finish();
			}
		});
    	builder.show();
    }
    
    private void showErrorMessage(int id){
    	showMessage(id, false);
    }
    
    /**
     * Recomputes both button states from the current field contents; every TextWatcher calls it.
     */
    private void changeButtonState(){
    	String userName = editTextUserName.getText().toString();
    	int valid = userName.length() > 5 ? (userName.indexOf('@') > 0 && userName.lastIndexOf('.') > 1 ? 1 : 0) : 0;
    	if ( valid == 1) {
    		// The flag guard means colours and background are set only when validity changes, not
    		// on every keystroke.
    		if (!sendPinOK) {
    			sendPinOK = true;
                buttonSendPin.setEnabled(true);
                buttonSendPin.setTextColor(0xffffffff);
                buttonSendPin.setBackgroundResource(R.drawable.login_bt_selector);
    		}
    	} else {
    		if (sendPinOK) {
    			sendPinOK = false;
    			buttonSendPin.setEnabled(false);
    			// An alpha of 0x88 dims the white text for the disabled look.
    			buttonSendPin.setTextColor(0x88ffffff);
    			buttonSendPin.setBackgroundResource(R.drawable.login_bt_disable);    			
    		}
    	}
    	
    	// The change button also needs a valid email, so editing the email after the pin step can
    	// disable it again.
    	if (valid == 1 && editTextPin.length() > 0 && editTextNewPass.length() > 0 && editTextRePass.length() > 0){
    		if (!changeOK){
    			changeOK = true;
    			buttonChange.setEnabled(true);
    			buttonChange.setTextColor(0xffffffff);
    			buttonChange.setBackgroundResource(R.drawable.login_bt_selector);
    		}
    	} else {
    		if (changeOK){
    			changeOK = false;
    			buttonChange.setEnabled(false);
    			buttonChange.setTextColor(0x88ffffff);
    			buttonChange.setBackgroundResource(R.drawable.login_bt_disable);    			
    		}
    	}
    }
    
    /**
     * Switches the form to its second step; nothing in this class shows the send button again.
     */
    private void showPasswdFields() {
    	buttonSendPin.setVisibility(View.GONE);
    	
    	buttonChange.setVisibility(View.VISIBLE);
    	this.findViewById(R.id.lyaout_verification_code).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.lyaout_newpassword).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.lyaout_repassword).setVisibility(View.VISIBLE);
        
    	// Focus moves to the pin field so the user can type the pin at once.
    	editTextPin.setFocusable(true);
    	editTextPin.setFocusableInTouchMode(true);
    	editTextPin.requestFocus();            
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_password);
		
        editTextUserName = (EditText)findViewById(R.id.editUserName);
        editTextPin = (EditText)findViewById(R.id.editPin);
        editTextNewPass = (EditText)findViewById(R.id.editNewPassWord);
        editTextRePass = (EditText)findViewById(R.id.editRePassWord);
        
        buttonSendPin = (Button)findViewById(R.id.button_send_pin);
        buttonChange = (Button)findViewById(R.id.button_change);
        
        final ImageView ic_user_del = (ImageView)findViewById(R.id.imageView_user_del);
        final ImageView ic_pin_del = (ImageView)findViewById(R.id.imageView_pin_del);
        final ImageView ic_newpass_del = (ImageView)findViewById(R.id.imageView_newpassword_del);
        final ImageView ic_newpass_visible = (ImageView)findViewById(R.id.imageView_show_newpassword);
        final ImageView ic_repass_del = (ImageView)findViewById(R.id.imageView_repassword_del);
        final ImageView ic_repass_visible = (ImageView)findViewById(R.id.imageView_show_repassword);
        
        ic_user_del.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editTextUserName.setText("");
				editTextUserName.setFocusable(true);
				editTextUserName.setFocusableInTouchMode(true);
				editTextUserName.requestFocus();
			}
		});
        
		ic_pin_del.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editTextPin.setText("");
				editTextPin.setFocusable(true);
				editTextPin.setFocusableInTouchMode(true);
				editTextPin.requestFocus();
			}
		});
        
        ic_newpass_del.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				editTextNewPass.setText("");
				editTextNewPass.setFocusable(true);
				editTextNewPass.setFocusableInTouchMode(true);
				editTextNewPass.requestFocus();				
			}
		});
        
        ic_repass_del.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				editTextRePass.setText("");
				editTextRePass.setFocusable(true);
				editTextRePass.setFocusableInTouchMode(true);
				editTextRePass.requestFocus();				
			}
		});
        
        ic_newpass_visible.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				newPassFlag = !newPassFlag;
				// The icon shows an open eye while the text is visible.
				ic_newpass_visible.setImageResource(newPassFlag ? R.drawable.mc_ic_eye_open
						: R.drawable.mc_ic_eye_closed);
				
				if (newPassFlag)
					editTextNewPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					editTextNewPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				// Places the cursor at the end of the text after the transformation changes.
				editTextNewPass.setSelection(editTextNewPass.length());
			}
		});
        
        ic_repass_visible.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				rePassFlag = !rePassFlag;
				ic_repass_visible.setImageResource(rePassFlag ? R.drawable.mc_ic_eye_open
						: R.drawable.mc_ic_eye_closed);
				
				if (rePassFlag)
					editTextRePass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					editTextRePass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				editTextRePass.setSelection(editTextRePass.length());
			}
		});

        // Each watcher shows its field's clear icon only while the field has text, then rechecks
        // both buttons.
        editTextUserName.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ic_user_del.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				changeButtonState();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
        
		editTextPin.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ic_pin_del.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				changeButtonState();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		
        editTextNewPass.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ic_newpass_del.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				changeButtonState();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
        
        editTextRePass.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ic_repass_del.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				changeButtonState();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		
        // Set after the watchers are attached so the prefilled email also drives the clear icon
        // and the button states.
        editTextUserName.setText(MainApp.email);
        
		OnClickListener sendPin = new OnClickListener() {			
			public void onClick(View v) {
				final String username = editTextUserName.getText().toString();
				ResultHandler handler = new ResultHandler(LostPasswordActivity.this);
				RegisterClient client = new RegisterClient();
				
				client.setHandler(handler);
				// Disabled to block repeat taps while the request is pending; ResultHandler
				// re-enables it if the fields are still valid.
				buttonSendPin.setEnabled(false);
				client.startActivateTask(username);
				
			}
		};
		
		buttonSendPin.setOnClickListener(sendPin);
		
		OnClickListener change = new OnClickListener() {
			
			public void onClick(View v) {
				final String pin = editTextPin.getText().toString();
				final String newpass = editTextNewPass.getText().toString();
				final String repass = editTextRePass.getText().toString();
				
		        // Length is checked before the match, so a short password reports only the length
		        // error even when the two fields differ.
		        if (newpass.length()<8)
		        	showErrorMessage(R.string.msg_password_above8);
		        else if (!newpass.equals(repass)) 
		        	showErrorMessage(R.string.msg_password_difference);
		        else {
		        	ResultHandler handler = new ResultHandler(LostPasswordActivity.this);
		        	// Only the MD5 hex of the new password goes to the client, never the plain
		        	// text.
		        	String md5Str = RegisterClient.md5Hex(newpass);
		        	RegisterClient client = new RegisterClient();
		        	
		        	client.setHandler(handler);
		        	buttonChange.setEnabled(false);
		        	// The email is read again at tap time and sent together with the pin and hash
		        	// in one query task.
		        	client.startQueryTask(editTextUserName.getText().toString(), pin, md5Str);
		        }
				
			}
		};
		
		buttonChange.setOnClickListener(change);
		
		TextView returntxtView = (TextView) findViewById(R.id.textView_Return);
		
		returntxtView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Receives RegisterClient's results on the main thread; msg.what picks which message to show,
	 * using the outer activity's dialog methods rather than the stored context.
	 */
	private class ResultHandler extends Handler {
		Context context;
		
		ResultHandler(Context context){
			this.context = context;
		}
		
		// Result codes reported by RegisterClient
		@Override
		public void handleMessage(Message msg) {
			
			// a button disabled for the request comes back only while its fields are valid
			if (!buttonSendPin.isEnabled() && sendPinOK) buttonSendPin.setEnabled(true);
			if (!buttonChange.isEnabled() && changeOK) buttonChange.setEnabled(true);
			
			// Codes not listed below show nothing, although the buttons have already been
			// re-enabled above.
			switch (msg.what) {
			// Codes 10009, 10010 and 10011 all reveal the pin fields, so the user can still enter
			// a pin after a reported send error.
			case 10009:
			case 10010:
				showErrorMessage(R.string.msg_lostpass_senderror);
				showPasswdFields();
				break;
			case 10011:
				showErrorMessage(R.string.msg_lostpass_ok);
				showPasswdFields();
				break;
			case 10008:
				showErrorMessage(R.string.msg_lostpass_notuser);
				break;
			case 10012:
				showErrorMessage(R.string.msg_password_pin_notfound);
				break;
			case 10003:
				showErrorMessage(R.string.msg_reg_passerror);
	    		
				break;
			case 10013:
				showErrorMessage(R.string.msg_password_change_error);
	    		break;
			case 10014:
				// The only outcome that closes the activity, once the dialog's OK is tapped.
				showMessage(R.string.msg_password_changed, true);
				break;
	    	case 10001:
				showErrorMessage(R.string.msg_reg_linkerror);
				break;
	    	case 10002:
	    		showErrorMessage(R.string.msg_reg_verlow);
	    		break;
			}
		}
	}
	
}
