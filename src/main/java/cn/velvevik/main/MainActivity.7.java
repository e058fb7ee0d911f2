package cn.velvevik.main;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.RegisterClient;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends  AppCompatActivity
		implements GestureDetector.OnGestureListener {

    private int viewMode = 0;
    private boolean compactMode = false;
    private boolean copyrightVisible = true;
    private boolean fuzzyEnabled = false;
    public EditText searchEdit;
    public boolean isVisible = true;
    InputMethodManager inputMethodManager;

    public DictResultController dictManager = null;

    private Toolbar toolbar;
    private LinearLayout bottomBar2;
	private LinearLayout bottomBar4;
    private LinearLayout bottomBar;
    private TextView emptyText;

    private FrameLayout contentFrame;
    private FrameLayout drawerFrame;
    private View drawerView;

	private View mainView;
	private ListView historyListView2;
	private KeywordListController historyAdapter = null;

	private boolean confirmDelete = false;

	private int autoSoundCount=0;

    boolean inCall = false;

    MainHandler mainHandler = new MainHandler();
	
	SensorListener  sensor = null;
	/**
	 * The listener is built once and then reused, so repeated calls register the same instance
	 * again.
	 */
	private void registerShakeSensor() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensor == null) {
			sensor = new SensorListener(){
	            long lastTime;
	            float curX, curY;
	            long lastShakeTime=0;
	            float prevX  = 0;
	            float prevY = 0;
	            float shakeSpeed = 0;

	            @Override
	            public void onAccuracyChanged(int sensor, int accuracy) {
	            }

	            @Override
	            public void onSensorChanged(int sensor, float[] values) {
	                if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
	                    long currentTime = System.currentTimeMillis();
	                    // Samples closer than 100 ms apart are dropped, so diffTime is always
	                    // above 100 and never zero. lastTime starts at 0, so the first event
	                    // always passes.
	                    if (currentTime - lastTime > 100) {
	                        long diffTime = currentTime - lastTime;
	                        lastTime = currentTime;
	                        curX = values[0];
	                        curY = values[1];
	                        // The first reading only seeds prevX/prevY. While prevX is 0,
	                        // shakeSpeed keeps its previous value.
	                        if (prevX != 0) {
	                            // Speed is the change in x+y per millisecond, times 10000. For
	                            // example, a change of 9 over 110 ms gives 9/110*10000 ≈ 818,
	                            // which is just above the 800 threshold.
	                            shakeSpeed = Math.abs((curX + curY - prevX-prevY)) / diffTime * 10000;
	                        }
	                        // A shake triggers at most once per 1000 ms, and only viewMode 1 acts
	                        // on it.
	                        if (shakeSpeed > 800 && (currentTime-lastShakeTime)>1000) {//唯一确定 摇晃 强度
	                        	lastShakeTime=currentTime;
	                        	if(viewMode==1){
	                        		jumpNext(autoSoundCount);
	                        	}
	                        }
	                        prevX = curX;
	                        prevY = curY;
	                    }

	                }
	            }

	        };
		}

        sensorManager.registerListener(sensor, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Maps an index to a favorites drawable. Both -1 and 0 give the base image, and any other
	 * value outside 1..9 gives button_favorites10.
	 */
	public static int dpToPx(int i) {
        switch (i) {
            case (-1):
            case (0):
                return R.drawable.button_favorites;
            case (1):
                return R.drawable.button_favorites1;
            case (2):
                return R.drawable.button_favorites2;
            case (3):
                return R.drawable.button_favorites3;
            case (4):
                return R.drawable.button_favorites4;
            case (5):
                return R.drawable.button_favorites5;
            case (6):
                return R.drawable.button_favorites6;
            case (7):
                return R.drawable.button_favorites7;
            case (8):
                return R.drawable.button_favorites8;
            case (9):
                return R.drawable.button_favorites9;
            default:
                return R.drawable.button_favorites10;

        }
    }
    /**
     * 10003 stores an empty registration. 10004 stores the returned string, but an empty string is
     * ignored. Both record the current time.
     */
    private class MessageHandler extends Handler {
        Context context;

        MessageHandler(Context cxt) {
            context = cxt;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    String rn = (String) msg.obj;
                    if (rn.length() > 0) {
                        saveRegistration(rn, System.currentTimeMillis());
                    }
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Returns null only when the query returns null; otherwise the list may be empty. A package
     * with several home activities appears once per activity.
     */
    private List<String> listHomeApps() {
        List<String> name = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos == null)
            return null;
        for (ResolveInfo info : resolveInfos) {
            name.add(info.activityInfo.packageName);
        }
        return name;
    }
    /**
     * Base64.DEFAULT wraps long output and appends a newline, so the encoded fields carry line
     * breaks. getBytes uses the platform default charset.
     */
    private void reportDevice() {
        MessageHandler hd = new MessageHandler(this);
        byte[] von = MainApp.getInstance().getDeviceId().getBytes();

        String inputEn = RegisterClient.encode(MainApp.registerCode);

        String data = Build.MANUFACTURER + "/"
                + Build.MODEL
                + "/" + MainApp.versionName;
        String device = Base64.encodeToString(
                data.getBytes(), Base64.DEFAULT);
        RegisterClient ic = new RegisterClient();

        String deviceCount = Base64.encodeToString(von, Base64.DEFAULT);

        ic.setHandler(hd);
        ic.startRequestTask(MainApp.registerServer, inputEn, device, deviceCount, RegisterClient.CMD_REQUEST);
    }

    /**
     * Returns true only when both permissions are held. If both are missing they are requested
     * together; otherwise only the missing one is requested, phone state before storage. Every
     * request uses code 300, so the result handler cannot tell them apart.
     */
    public static boolean checkPermissions(Activity activity, Context ctx) {
		boolean hasPhoneState = hasPermission(ctx, Manifest.permission.READ_PHONE_STATE);
		boolean hasDeskStorage = hasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasDeskStorage|| hasPhoneState)
		{
			if(!hasPhoneState){
				String[] perms=new String[1];
				perms[0]=Manifest.permission.READ_PHONE_STATE;
				askPermissions(activity, perms, 300);
				return false;
			}

			if(!hasDeskStorage){
				String[] perms=new String[1];
				perms[0]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
				askPermissions(activity, perms, 300);
				return false;
			}
		}
		else{
			String[] perms=new String[2];
			perms[0]=Manifest.permission.READ_PHONE_STATE;
			perms[1]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
			askPermissions(activity, perms, 300);
			return false;
		}

		return true;
	}

	/**
	 * Below Android M permissions are granted at install time, so this always returns true there.
	 */
	public static boolean hasPermission(Context context, String perm) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Reacts only while inCall is set; otherwise it only passes the event to the superclass.
	 */
	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(!inCall){
				super.onCallStateChanged(state, incomingNumber);
				return;
			}
			switch (state) {
			// When the call ends, a what=0, arg1=1 message is sent to autoNextHandler.
			case TelephonyManager.CALL_STATE_IDLE:
				if (autoNextHandler != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = 1;
					autoNextHandler.sendMessage(msg);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				// When the phone rings, pending what=0 messages are dropped and audio stops.
				// Off-hook falls to default and is ignored.
				if (autoNextHandler != null) {
					autoNextHandler.removeMessages(0);
				}
				dictManager.stopAudio();
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	}

	private  void refreshMenuState() {
		View menu = drawerView;
		// Only list modes 2 and 3 have this menu. 0xffeeeeee marks the selected entry.
		if (this.viewMode == 2 || this.viewMode == 3) {

			switch (historyAdapter.getMenuIndex()) {
			case 0:
				menu.findViewById(R.id.menu201).setBackgroundColor(0xffeeeeee);
				menu.findViewById(R.id.menu202).setBackgroundResource(R.drawable.menu_press_white_bg);
				break;
			case 1:
				menu.findViewById(R.id.menu201).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu202).setBackgroundColor(0xffeeeeee);


				break;

			// Index 2 returns early so menu203 keeps its highlight. Unknown indexes change
			// nothing.
			case 2:
				menu.findViewById(R.id.menu201).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu202).setBackgroundResource(R.drawable.menu_press_white_bg);
				menu.findViewById(R.id.menu203).setBackgroundColor(0xffeeeeee);
				return;
			default:
				return;
	    	} /* End Switch */
			// Reached only for index 0 or 1, which clears menu203's highlight.
			menu.findViewById(R.id.menu203).setBackgroundResource(R.drawable.menu_press_white_bg);
        }
    }

    /**
     * Children are matched by id, not identity, and the first match wins. The result is counted
     * from first; -1 means no match or first >= count.
     */
    private int indexOfChild(int first, ViewGroup parent, View child) {
        final int count = parent.getChildCount();

        for (int i = first; i < count; i++) {
            if (parent.getChildAt(i).getId() == child.getId()) {
                return i-first;
            }
        }
        return -1;

    }

	private View.OnClickListener autoSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openDictManage(true, 0);
		}
	};

	private View.OnClickListener modeBottomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openDictManage(false, 3);
		}
	};

	private View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSetupActivity();
		}
	};

    // Drops the dictionary controller on a blocked device id.
    private void checkBlacklist(String deviceId) {
        String[] blocked = new String[1];
        int i = 0;
        blocked[0] = "359543052685126";
        for (; i < blocked.length; i++) {
            if (blocked[i].equals(deviceId)) {
                dictManager = null;
                return;
            }
        }
    }

    /**
     * Does nothing unless inCall is set. The text is cut down to the query in a fixed order: known
     * share suffixes first, then app-specific excerpt formats.
     */
    private Boolean handleIncomingIntent(Intent incomingIntent) {
        if (inCall) {
            // EXTRA_QUERY takes precedence over EXTRA_TEXT.
            String strCharSequence = incomingIntent.getStringExtra("EXTRA_QUERY");
            if (strCharSequence == null) {
                strCharSequence = incomingIntent.getStringExtra(Intent.EXTRA_TEXT);
            }
            if (strCharSequence != null) {
                int pos = strCharSequence.indexOf(" #开卷有益发送#");
                // The share marker is cut even at index 0, which leaves an empty query.
                if (pos >= 0) {
                    strCharSequence = strCharSequence.substring(0, pos);
                } else {
                    pos = strCharSequence.indexOf(" http:");//网址
                    // A URL or dash separator is cut only when something precedes it (pos > 0).
                    if (pos > 0) {
                        strCharSequence = strCharSequence.substring(0, pos);
                    } else if ((pos = strCharSequence.indexOf(" \u2014\u2014 ")) > 0) {
                        strCharSequence = strCharSequence.substring(0, pos);
                    } else if ((strCharSequence.length() > 10)) {
                        if (strCharSequence.indexOf("iReader") >= 0) {
                            int lp = strCharSequence.indexOf('“');
                            int rp = strCharSequence.indexOf('”');
                            // Keeps only the text inside the first pair of curly quotes, and only
                            // when the opening quote sits at index 7 or later.
                            if (lp >= 7 && rp > lp) {
                                strCharSequence = strCharSequence.substring(lp + 1, rp);
                            }
                        } else if (strCharSequence.substring(0, 7).equals("#多看书摘#\n")) {
                            int i = strCharSequence.indexOf("\n#");
                            if (i > 7 && i < strCharSequence.length())
                                strCharSequence = strCharSequence.substring(7, i);
						}
					}
				}
			}

            // The prefix is 9 chars; requiring length > 12 keeps substring(0, 9) valid.
            if (strCharSequence != null && strCharSequence.length() > 12 &&
                    strCharSequence.substring(0, 9).equalsIgnoreCase("#QQ阅读笔记#\"")) {
                int i = strCharSequence.indexOf("\"#");
                if (i > 9)
                    strCharSequence = strCharSequence.substring(9, i);
			}

            // A search action's data string and HEADWORD are fallbacks used only when no text was
            // found.
            if (strCharSequence == null && Intent.ACTION_SEARCH.equals(incomingIntent.getAction())) {
                strCharSequence = incomingIntent.getDataString();
            }
            if (strCharSequence == null) {
                strCharSequence = incomingIntent.getStringExtra("HEADWORD");
            }
            // Tries the raw word, then stemWord(…, true), then stemWord on that result with false.
            // The search box is left showing the last form tried. The toast reports the original
            // text.
            if (strCharSequence != null) {
                searchEdit.setText(strCharSequence);
                if (dictManager.selectGroupByName(strCharSequence)) {
                    showMainView2();
                    searchWithDelay(autoSoundCount, false);
                    confirmDelete = true;
                    // Success opens the result view and sets confirmDelete. Every success path
                    // must do the same three steps.
                    return true;
                }
                String w1 = dictManager.stemWord(strCharSequence, true);
                if (!strCharSequence.equals(w1)) {
                    searchEdit.setText(w1);
                    if (dictManager.selectGroupByName(w1)) {
                        showMainView2();
                        searchWithDelay(autoSoundCount, false);
                        confirmDelete = true;
                        return true;
                    }
                }
                String w2 = dictManager.stemWord(w1, false);
                if (!w2.equals(w1)) {
                    searchEdit.setText(w2);
                    if (dictManager.selectGroupByName(w2)) {
                        showMainView2();
                        searchWithDelay(autoSoundCount, false);
                        confirmDelete = true;
                        return true;
                    }
                }

                toaster.show(getResources().getString(R.string.msg_keyword_not_found)+strCharSequence, false);
			}
		}
        return false;
	}

	private void openDictManage(boolean autoSearch, int page) {
		Intent intent = new Intent(this, DictManageActivity.class);
		intent.putExtra("AutoSearch", autoSearch);
		intent.putExtra("Page", page);
		// Settings are saved before the manage screen starts.
		saveSettings();
		startActivity(intent);
	}
	
	private void setAutoNext(boolean firstLoad, boolean lostSdcard) {
		// A first load shows the empty-state screen; the message depends on whether the sdcard was
		// lost.
		if (firstLoad) {
			Button btn = (Button) mainView.findViewById(R.id.button_dict_autosearch);
			btn.setOnClickListener(autoSearchListener);
			btn = (Button) mainView.findViewById(R.id.button_dict_online_down);
			btn.setOnClickListener(modeBottomListener);
			btn = (Button) mainView.findViewById(R.id.button_soft_setup);
			btn.setOnClickListener(settingsListener);
			toolbar.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.GONE);
			drawerFrame.setVisibility(View.VISIBLE);
			emptyText.setText(lostSdcard? R.string.msg_sdcard_not_ready : R.string.msg_dic_not_found);
			setSortMode(R.id.button_restore);
		} else {
			// The toolbar is only made visible here, never hidden. In viewMode 1 without compact
			// mode it keeps its current state.
			if (this.viewMode != 1 || this.compactMode) {
				toolbar.setVisibility(View.VISIBLE);
			}
			bottomBar2.setVisibility(View.VISIBLE);
			drawerFrame.setVisibility(View.GONE);
		}
	}
	
    /**
     * Style index 0..11. The background color changes only when showMsg is set, but the CSS
     * fragment is always recorded. Other values only set the item style.
     */
    private void setItemChecked(int which, boolean showMsg) {
        dictManager.setItemStyle(which);
        switch (which) {
            case 1:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFF222528;
                }
                // Each fragment closes an open style block and opens the body, so it must follow a
                // <style> that is still open.
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #369;}</style><body style=\"color:#374d66\">");

                break;
            case 2:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFF34383B;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #a0a0bb;}</style><body style=\"color:#888888\">");

                break;
            case 3:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFF34383B;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #a0a0ee;}</style><body style=\"color:#d7d7d7\">");

                break;
            case 0:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFFFFFFF;

                }
                dictManager.recordSearch("</style><body>");
                break;
            case 4:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFF312818;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #F90;}</style><body style=\"color:#d5ba9c\">");

                break;

            case 5:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFCDEACD;
                }
                dictManager.recordSearch("</style><body style=\"color:#082c52\">");

                break;
            case 6:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFDFDFDF;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #3232b0;}</style><body style=\"color:#323232\">");

                break;
            case 7:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFF333333;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #09f;}</style><body style=\"color:#aeaeae\">");

                break;
            case 8:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFFEE2D7;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #2c1be0;}</style><body style=\"color:#2c1b1b\">");

                break;
            case 9:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFF8E9BE;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #a40;}</style><body style=\"color:#3e2d28\">");
                break;
            case 10:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFD2C9FE;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #22f;}</style><body style=\"color:#306\">");
                break;
            case 11:
                if (showMsg) {
                    MainApp.backgroundColor = 0xFFC8DFFF;
                }
                dictManager.recordSearch("a:link, a:visited,a:hover{color: #900;}</style><body style=\"color:#03f\">");
                break;
		}
	}

	private void setSearchFlags(boolean toolbarOn, boolean showMessage) {
        // The fuzzy bar shows only when fuzzyEnabled is set, the toolbar is off, and the view is
        // not viewMode 0 in non-compact mode.
        boolean hideFuzzyBar = toolbarOn || (viewMode == 0 && !compactMode);
				
		bottomBar4.setVisibility((!hideFuzzyBar && fuzzyEnabled) ? View.VISIBLE : View.GONE);
        // bottomBar may be null here.
        if (bottomBar != null) {
            bottomBar.setVisibility(toolbarOn ? View.VISIBLE : View.GONE);
        }
        if (showMessage)
            toaster.showResource(toolbarOn ? R.string.msg_toolbar_on : R.string.msg_toolbar_off, false);
    }

	public ToastHelper toaster = null;

}
