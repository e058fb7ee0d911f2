/*
 * Holds app-wide state in statics and runs startup work: loading preferences, a license check
 * backed by native methods, choosing a device identifier, building built-in themes, loading a
 * theme from a zip, and managing the quick-launch notification and floating button. onCreate sets
 * instance and appContext, then calls loadSettings to fill licenseKey, registerKey, licenseMode,
 * timestamp and savedDeviceId, which refreshKey and getDeviceIdString read later. refreshKey asks
 * func15 for historyValue. In modes 1–4 it falls back to the copy saveHistory stored, which
 * loadHistory returns only when the stored keys match and a use counter is under its limit. Theme
 * lookups treat indexes below themes.size() as built-ins and any higher index as currentTheme.
 */
package cn.velvevik.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.Base64Codec;
import cn.velvevik.lib.SkinStyle;
import cn.velvevik.lib.HtmlTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainApp extends Application  {

	/**
	 * Assigned in onCreate, so it is null until the Application has been created.
	 */
	public static MainApp instance;

	static {
		// Runs when the class is loaded, before any native method below can be called.
		System.loadLibrary("dict");
	}

	/**
	 * The bodies are in the native library loaded above. Code here relies only on what they
	 * return, and treats a null from func15 as no value.
	 */
	public native String func15(Context context, int t);
	public native boolean func2(String key, int mode);
	public native byte[] func3();
	public native void func14(int installTime, int checksum, byte[] history, int valueLen);
	public native int func13(byte[] history, int valueLen);
	public native byte[] speexinit(Context context);

	/**
	 * Shared by every caller. onCreate stores speexinit's bytes in its codeTable, and
	 * initInBackground fills its lists on a worker thread.
	 */
	public static DictResultController helper=new DictResultController();
	public String[] webMenuLabels = null;

	/**
	 * textColorLight and textColorDark are derived from singleColor by adjustColor in
	 * loadSettings.
	 */
	public static int textColorLight;
	public static int textColorDark;
	public static int backColor;
	public static int displayMode;

	public static int singleColor;
	public static MainApp getInstance(){

		return instance;

	}
	public static DictResultController getHelper(){
		return helper;
	}
	public ApplicationInfo appInfo;

	/**
	 * Counts incrementCounter calls for this process only; it is never saved.
	 */
	private int callCount = 0;


	public static boolean fullScreen = false;
	public static String defaultUrl = "http://downloads.example/dict/";
	public static String downloadUrl;
	public int installTime;
	/**
	 * loadSettings replaces a negative stored value with 5. Modes 1–4 use licenseKey and the
	 * stored history fallback, while mode 5 uses registerKey and a day-based offset.
	 */
	public static int licenseMode = 5;
	private String licenseKey;
	private String registerKey;
	/**
	 * Set by refreshKey from func15 or loadHistory, and written back by saveHistory. Null means no
	 * value was obtained.
	 */
	public static String historyValue;
	/**
	 * Filled from func3 in refreshKey; getKeyByte reads it.
	 */
	private byte[] keyBytes;
	public static int takeWordMode=2;
	public static String deviceId;
	/**
	 * Base64-decoded in loadSettings, and replaced and re-saved by getDeviceIdString when no
	 * current source matches it.
	 */
	public static String savedDeviceId;
	public static int orientation = 1;
	public boolean valid = false;
	private boolean keyValid;
	public static String email;
	public static String emailPassword;
	public static boolean offline = false;
	public static int maxLength;
	public static boolean showBorder;
	public static boolean forceSystemTheme;
	public static int clipboardTextLen=20;
	public static boolean clipboardEnglish;
	public static boolean clipboardChinese;
	public static boolean clipboardOther;
	public static Context appContext;
	public static HtmlTemplate utf8Template;
	public static HtmlTemplate utf16Template;
	/**
	 * Decides whether the notification opens FloatActivity or MainActivity.
	 */
	private static boolean floatMode;
	public WindowManager windowManager = null;
	public FloatButton floatView = null;
	public static boolean initDone=false;


	public static boolean smoothScroll;
	/**
	 * Decoded in loadSettings. In mode 5 its whole-day count picks the offset passed to func15.
	 */
	public static long timestamp;
	public static boolean firstRun;
	public static int takeWordSum;
	public static int langTrans;
	public static int languageIndex;
	public static boolean unicodeIpa;
	public static int resultSum;
	public static int lineHeight;
	public static int listIndex;
	public static boolean multiSelectMode;
	public static boolean adjustImage;
	public static String sysGroupName;
	public static int defaultGroup;
	/**
	 * A single static instance reused by every showFloatView call. Its x and y are restored from
	 * preferences each time.
	 */
	public static WindowManager.LayoutParams floatParams = new WindowManager.LayoutParams();
	public static String historyGroupName;
	public static int defaultHistoryGroup;
	public static boolean saveToDefault;
	public static boolean mergeShow;
	public static boolean plainTitle;
	public static boolean cacheViews = true;
	public static String registerServer;
	public static String versionName = "";


	/**
	 * Uses R.string.app_name as the notification id, the same id createNotification posts under,
	 * so it removes that notification.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.string.app_name);
	}

	/**
	 * On Android O and later a channel must exist before posting. Repeat calls pass the same
	 * channel id, and older versions use NotificationCompat instead.
	 */
	public static Notification createNotification(int drawid, Context context, boolean show) {

		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		String title = context.getResources().getString(R.string.app_name);
		String info = context.getResources().getString(R.string.msg_quick_launch);
		Notification n;  
		Intent intent;
		if(floatMode)
			intent=new Intent(context, FloatActivity.class);
		else
			intent=new Intent(context, cn.velvevik.main.MainActivity.class);
		PendingIntent i = PendingIntent.getActivity(context,
				0,
				intent,
				0);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel=new NotificationChannel("My_Channel_01","MyApp01",NotificationManager.IMPORTANCE_LOW);
			nm.createNotificationChannel(channel);
			Notification.Builder builder=new Notification.Builder(context).setChannelId("My_Channel_01")
				.setSmallIcon(drawid)
				.setContentIntent(i)
				.setContentTitle(title)
				.setContentText(info);
			n=builder.build();
		}
		else{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context).   
				setSmallIcon(drawid).   
				setContentIntent(i).   
				setContentTitle(title).   
				setContentText(info);

			n = builder.build();  
		}
		// Set after build on both branches. FLAG_NO_CLEAR keeps the notification through a
		// clear-all, and FLAG_ONLY_ALERT_ONCE stops re-alerting when the same id is posted again.
		n.icon = drawid;  
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		// When show is false the caller receives the built notification without it being posted.
		if(show)
			nm.notify(R.string.app_name, n);
		return n;
	}
	/**
	 * Only indexes below 8 read keyBytes, which refreshKey must have filled. For example, n=3
	 * returns keyBytes[3] and n=9 returns -1.
	 */
	public byte getKeyByte(int n){
		if(n<8)
			return keyBytes[n];
		return -1;
	}
	/**
	 * Clearing floatView makes a second call do nothing. windowManager was set by showFloatView.
	 */
	public void removeFloatView(){
		if(floatView!=null){
			windowManager.removeView(floatView);
			floatView=null;
		}
	}
	/**
	 * contextStarted lets only the first call start the background initialisation.
	 */
	public void initOnce(Context context){
		if(contextStarted==false){
			contextStarted=true;
			initInBackground(context);
		}
	}

	/**
	 * The caller must commit or apply the edit. Resetting Fuzzy1 to 0 restarts the counter that
	 * loadHistory checks, and History3/History4 hold the func15 results that loadHistory later
	 * compares against.
	 */
	public void saveHistory(SharedPreferences.Editor edit){
		if(historyValue==null) return;
		byte[] bs = historyValue.getBytes();
		int len=bs.length;
		int crc32Value = func13(bs,len);
		edit.putString("History1", Base64Codec.encode(bs));
		edit.putInt("History2", crc32Value);
		// Uses the same mode range as loadHistory, which reads History3 and History4 only for
		// modes 1–4.
		if(licenseMode>0&&licenseMode<5){
			String keyN = func15(this, 0);
			String keyA = func15(this, 3);
			if(keyN!=null){
				edit.putString("History3", Base64Codec.encode(keyN.getBytes()));
			}
			if(keyA!=null){
				edit.putString("History4", Base64Codec.encode(keyA.getBytes()));
			}
		}
		edit.putInt("Fuzzy1", 0);
	}
	/**
	 * Makes refreshKey do its work once per process unless force is passed.
	 */
	private boolean loaded=false;
	/**
	 * Gets historyValue from func15 and, if it is non-null, validates the key for the mode with
	 * func2. When func15 returns null in modes 1–4, it tries the stored copy instead. valid and
	 * keyBytes change only when some history value was found.
	 */
	public void refreshKey(final boolean force){
		if(loaded && !force){
			return;
		}
		loaded=true;
		try {
			int diff=0;
			if(licenseMode==5){
				// Whole days since the epoch, modulo 10. For example, timestamp 950400000 is 11
				// days, giving 1, so func15 gets mode 6; 864000000 is 10 days, giving 0, so it
				// gets 5.
				diff=(int)(timestamp/86400000)%10;
			}
			historyValue = func15(this , licenseMode+diff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(historyValue !=null){
			// Mode 5 validates registerKey, and every other mode validates licenseKey.
			String keyRef = licenseKey;
			if(licenseMode==5){
				keyRef = registerKey;
			}
			keyValid = func2(keyRef, licenseMode);
			keyBytes = func3();
			valid = keyValid;
		}
		else{
			// Only modes 1–4 fall back to the stored copy. If that copy fails validation, History1
			// is removed (a null string removes the key), so later loadHistory calls return null.
			if(licenseMode>0&&licenseMode<5&&historyValue ==null){
				historyValue=loadHistory();
				if(historyValue !=null){
					keyValid = func2(licenseKey, licenseMode);
					keyBytes = func3();
					valid = keyValid;
					if(keyValid==false){
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor edit=pref.edit();
						edit.putString("History1", null);
						edit.commit();
					}
				}
			}
		}
	}
	/**
	 * Returns null if Fuzzy1 exceeds 20, if nothing is stored, or, in modes 1–4, if neither stored
	 * key matches. Otherwise it hands the decoded bytes and stored int to func14 and increments
	 * Fuzzy1. With Fuzzy1 at 0 after saveHistory, counts 0 to 20 pass, which allows 21 loads
	 * before rejection.
	 */
	private String loadHistory(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String savedValue = pref.getString("History1", null);
		int valueVerify = pref.getInt("History2", 0);
		int fuzzyCount = pref.getInt("Fuzzy1", 0);
		if(fuzzyCount>20){
			return null;
		}
		if(savedValue==null){
			return null;
		}
		if(licenseMode>0&&licenseMode<5){
			String keyN = func15(this, 0);
			String keyA = func15(this, 3);
			boolean match=false;
			// A stored field is compared with the current func15 result. A missing field is
			// rejected when the current result is non-null. When both are null, control falls
			// through to the History4 check, and if that also finds nothing, match stays false.
			String field3 = pref.getString("History3", null);
			String field4 = pref.getString("History4", null);
			if(field3!=null){
				String matchKey = "";
				try {
					matchKey = new String(Base64Codec.decode(field3));
				} catch (RuntimeException e) {
					// an undecodable value is compared as empty
				}
				// equals with a null keyN is false, so a stored key cannot match a missing one.
				if(matchKey.equals(keyN)){
					match = true;
				}
			}
			else if(keyN!=null){
				return null;
			}
			if(match==false){
				if(field4!=null){
					String matchKey = "";
					try {
						matchKey = new String(Base64Codec.decode(field4));
					} catch (RuntimeException e) {
						// an undecodable value is compared as empty
					}
					if(matchKey.equals(keyA)){
						match = true;
					}
				}
				else if(keyA!=null){
					return null;
				}
			}
			if(match==false){
				return null;
			}
		}
		byte[] bs;
		try {
			bs = Base64Codec.decode(savedValue);
		} catch (RuntimeException e) {
			// An undecodable History1 yields an empty string rather than null, so refreshKey
			// treats it as found and runs func2.
			return "";
		}
		int len=bs.length;
		int crc32Value = valueVerify;
		// func14 receives the stored int before the counter is raised, and it runs on each
		// accepted load.
		func14(installTime, crc32Value, bs, len);
		saveFuzzyCount(fuzzyCount+1);
		return new String(bs);
	}
	@SuppressLint("MissingPermission")
	private String getSerial(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			try {
				return Build.getSerial();
			} catch (Exception e) {
			}
		}
		return Build.SERIAL;
	}
	/**
	 * Any exception from the lookup yields an empty string, which getDeviceIdString rejects as too
	 * short.
	 */
	private String getAndroidId(){
		try {
			return Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * For results longer than 10 characters, keeps only the text before the first newline when
	 * that newline is past index 8. For example, "ABCDEFGHIJ\nxyz" has its newline at 10, so it
	 * becomes "ABCDEFGHIJ". Any exception returns an empty string.
	 */
	private String readRegKey(){
		try {
			String keyNew = func15(this, 0);
			if(keyNew !=null&&keyNew.length()>10){
				int nn = keyNew.indexOf('\n');
				if(nn>8){
					keyNew=keyNew.substring(0, nn);
				}
			}
			return keyNew;
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Requires savedDeviceId to be non-null, which loadSettings ensures. A saved id longer than 3
	 * characters is kept if it still equals the serial, the Android ID or the register key.
	 * Otherwise the first usable source in that order is saved and returned. "unknown" and values
	 * of 3 characters or fewer are skipped, and Build.SERIAL is the unsaved last resort.
	 */
	public String getDeviceIdString(){
		String serial = getSerial();
		String androidId = getAndroidId();
		if(savedDeviceId.length()>3){
			if(savedDeviceId.equals(serial)){
				return serial;
			}
			if(savedDeviceId.equals(androidId)){
				return androidId;
			}
		}
		String regKey = readRegKey();
		if(savedDeviceId.length()>3 && savedDeviceId.equals(regKey)){
			return regKey;
		}
		if(serial!=null&&serial.length()>3&&!serial.equalsIgnoreCase("unknown")){
			savedDeviceId=serial;
			saveEncryptedId(savedDeviceId);
			return serial;
		}
		if(androidId!=null&&androidId.length()>3&&!androidId.equalsIgnoreCase("unknown")){
			savedDeviceId=androidId;
			saveEncryptedId(savedDeviceId);
			return androidId;
		}
		if(regKey!=null&&regKey.length()>3){
			savedDeviceId=regKey;
			saveEncryptedId(savedDeviceId);
			return regKey;
		}
		return Build.SERIAL;
	}
	/**
	 * Guard used by initOnce; it is never reset.
	 */
	boolean contextStarted=false;

	/**
	 * Without force this returns the cached result after the first refreshKey.
	 */
	public boolean checkKey(boolean force){
		refreshKey(force);
		return keyValid;
	}
	/**
	 * loadSettings must run before getDeviceIdString and refreshKey, which read the fields it
	 * fills. If either permission is missing, the key check is skipped and valid stays false until
	 * checkKey is called.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = this.getApplicationContext();
		loadSettings();
		byte[] bs = speexinit(appContext);
		helper.codeTable = bs;
		utf8Template = new HtmlTemplate(1);
		utf16Template = new HtmlTemplate(2);
		initThemes();
		appInfo = this.getApplicationInfo();
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		boolean hasPhoneState = MainActivity.hasPermission(this,  Manifest.permission.READ_PHONE_STATE);
		boolean hasSdcard = MainActivity.hasPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE);
		deviceId = getDeviceIdString();
		if(hasPhoneState&&hasSdcard){
			refreshKey(false);
		}
		initDone=true;
	}
	/**
	 * Uses a plain thread; setContext must run before initLists, in the same thread.
	 */
	private void initInBackground(final Context context) {
		Thread t = new Thread() {
			@Override  
			public void run() {  
				helper.setContext(context);
				helper.initLists();
			}  
		};
		t.start();
	}
	/**
	 * Reads every preference into fields. backColor must be read before singleColor, and
	 * singleColor before the two text colors, because each default is derived from the one before.
	 * The license fallback at the end depends on licenseKey being read first.
	 */
	public void loadSettings(){
		String prefKeyA=DictResultController.restoreGbkText(new byte[]{});
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		licenseKey = readHidden(pref, prefKeyA, " ");
		registerKey = readHidden(pref, "", " ");
		try {
			registerKey = new String(Base64Codec.decode(registerKey));
		} catch (RuntimeException e) {
			registerKey = "";
		}
		String prefKeyB=DictResultController.restoreGbkText(new byte[]{});
		licenseMode = readHidden(pref, prefKeyB, 5);
		// Any negative stored mode falls back to 5, the same as when nothing is stored.
		if(licenseMode<0) licenseMode=5;
		// The stored value, or the default when nothing is stored, is XORed with a fixed mask to
		// recover timestamp.
		timestamp=readHidden(pref, "", 6234972014663635459L);
		timestamp ^= 0x5687120356871203L;
		email = pref.getString("EMAIL", "");
		emailPassword = pref.getString("MEAILPW", "");
		try {
			emailPassword = new String(Base64Codec.decode(emailPassword));
		} catch (RuntimeException e) {
			emailPassword = "";
		}
		savedDeviceId=readHidden(pref, "", "");
		try {
			savedDeviceId = new String(Base64Codec.decode(savedDeviceId));
		} catch (RuntimeException e) {
			savedDeviceId = "";
		}
		maxLength = pref.getInt("MaxLen", 20000000);
		takeWordSum = pref.getInt("TakeWordSum", 10);
		// These two are stored as strings and parsed, so they must hold decimal digits.
		langTrans = Integer.valueOf(pref.getString("LangTrans", "0"));
		lineHeight = Integer.valueOf(pref.getString("LineHeight", "0"));
		resultSum = pref.getInt("ResultSum", 20);
		showBorder = pref.getBoolean("Border", false);
		// Stored as ColorfulTitle, so plainTitle is its inverse and defaults to true.
		plainTitle=!pref.getBoolean("ColorfulTitle", false);
		forceSystemTheme=readHidden(pref, "", false);
		floatMode=pref.getBoolean("FloatMode", true);
		firstRun=pref.getBoolean("FirstRun", true);
		backColor=pref.getInt("BackColor", 0xffffffff);
		displayMode=pref.getInt("DisplayMode", 0);
		singleColor = pref.getInt("SingleColor", adjustColor(backColor,  0));
		downloadUrl=pref.getString("DownUrl", defaultUrl);
		registerServer=pref.getString("RegUrl", "http://register.example/");
		sysGroupName=pref.getString("SysGroupName", getResources().getString(R.string.favorite_group_system)); 
		defaultGroup=pref.getInt("DefualtGroup", 0); 
		saveToDefault=pref.getBoolean("SaveToDefault", false);
		historyGroupName=pref.getString("HistroyGroupName", getResources().getString(R.string.favorite_group_system)); 
		defaultHistoryGroup=pref.getInt("DefualtHistroyGroup", 0); 
		textColorLight=adjustColor(singleColor, 1);
		textColorDark=adjustColor(singleColor, 2);
		// On the first run on Lollipop and later, the system theme is forced on and written back
		// at once with commit.
		if(firstRun){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				forceSystemTheme=true;
				SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.putBoolean("", forceSystemTheme);
				edit.commit();
			}
		}
		clipboardTextLen=pref.getInt("ClipboardTextLen", 20); 
		clipboardEnglish=pref.getBoolean("ClipboardEnglish", true); 
		clipboardChinese=pref.getBoolean("ClipboardChinese", true); 
		clipboardOther=pref.getBoolean("ClipboardOther", true); 
		adjustImage=pref.getBoolean("AdjustImage", true); 
		mergeShow=pref.getBoolean("MergeShow", true);
		String prefKeyC=DictResultController.restoreGbkText(new byte[]{});
		// The stored long is unmasked, divided by 1000 to get seconds, then narrowed to int; with
		// nothing stored, the default 0 goes through the same mask.
		installTime=(int) (((readHidden(pref, prefKeyC, 0L)^0x7234ab873214L))/1000);
		// A licenseKey shorter than 4 characters is replaced from readRegister, which returns the
		// mode through m1[0]. The mode and key are adopted and saved only when the key exceeds 10
		// characters.
		if(licenseKey.length()<4){
			int[] m1 = new int[1];
			licenseKey = DictResultController.readRegister(m1);
			if(licenseKey.length()>10){
				licenseMode = m1[0];
				saveRegistration(licenseKey, licenseMode);
			}
		}
	}

	/** The hidden keys share one empty name: a value of another type under it reads as the default. */
	@SuppressWarnings("unchecked")
	private static <T> T readHidden(SharedPreferences pref, String key, T def) {
		// def must be non-null, because its runtime class decides which stored type is accepted.
		// For example, an Integer stored where a Long default is given yields the default.
		Object value = pref.getAll().get(key);
		return def.getClass().isInstance(value) ? (T) value : def;
	}

	/**
	 * Changes the shared Configuration of the context's Resources in place, then flushes cached
	 * layouts so they are re-inflated with the new locale.
	 */
	private void setLocale(Context context, Locale loc) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		conf.locale = loc;
		res.updateConfiguration(conf, res.getDisplayMetrics());
		res.flushLayoutCache();
	}
	/**
	 * Returns false only for an index outside 0–6. Index 0 changes nothing and returns true unless
	 * changed is set, in which case it reapplies the system default locale.
	 */
	public boolean applyLanguage(Context context, boolean changed) {
		Locale loc = null;
		switch (languageIndex) {
		case 0:
			if (changed) loc = Locale.getDefault();
			else return true;
			break;
		case 1:
			loc = Locale.ENGLISH;
			break;
		case 2:
			loc = Locale.SIMPLIFIED_CHINESE;
			break;
		case 3:
			loc = Locale.TAIWAN;
			break;
		case 4:
			loc = Locale.KOREA;
			break;
		case 5:
			loc = new Locale("");
			setLocale(context, loc);  
			return true;
		case 6:
			loc = new Locale("");
			setLocale(context, loc);  
			return true;
		default:
			return false;
		}

		setLocale(context, loc);  
		return true;
	}
	public String getMode5Key() {
		return func15(this, 5);
	}
	public String getLicenseKey() {
		return licenseKey;
	}
	public String getRegisterCode() {
		return registerKey;
	}
	private void saveRegistration(String key , int mode){
		SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putString("RegKey", key);
		edit.putInt("RegMode", mode);
		edit.commit();
	}
	/**
	 * Type 1 caps alpha at 0xe8 and blends with black. Type 2 shifts each channel by 160 and
	 * clamps: (40,60,80) is all below 128 and becomes (200,220,240), while (200,100,50) becomes
	 * (40,0,0). Any other type caps alpha at 0xc0 and blends with white if every channel is below
	 * 100, otherwise with black.
	 */
	public static int adjustColor(int color , int type) {
		int bgColor, targetColor;
		if (type == 1) {
			targetColor = 0xff000000;
			bgColor = 0xe8ffffff;
		} else {
			int r=Color.red(color);
			int g=Color.green(color);
			int b=Color.blue(color);

			if (type == 2) {
				if(r<128&&g<128&&b<128){
					r+=160;
					g+=160;
					b+=160;
					if(r>255)r=255;
					if(g>255)g=255;
					if(b>255)b=255;
				}
				else{
					r-=160;
					g-=160;
					b-=160;
					if(r<0)r=0;
					if(g<0)g=0;
					if(b<0)b=0;
				}
				return Color.argb(0xff, r, g, b);
			}

			if(r<100&&g<100&&b<100){
				targetColor = 0xffffffff;
			}
			else{
				targetColor=0xff000000;
			}
			bgColor = 0xc0ffffff;
		}
		return DictManageFragment.blendColors(color & bgColor, targetColor);
	}

	/**
	 * commit writes synchronously, so loadHistory's next read sees the new count.
	 */
	private void saveFuzzyCount(int fuzzyCount) {
		SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putInt("Fuzzy1", fuzzyCount);
		edit.commit();
	}
	/**
	 * Stored as Base64 of the platform-default bytes, which loadSettings decodes back into
	 * savedDeviceId.
	 */
	private void saveEncryptedId(String id) {
		SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putString("",Base64Codec.encode(id.getBytes()));
		edit.commit();
	}
	public int incrementCounter(){
		callCount += 1;
		return callCount;
	}
	public int getMode(){
		return licenseMode;
	}
	/**
	 * Android O and later requires TYPE_APPLICATION_OVERLAY for an app overlay window, and older
	 * versions use TYPE_PHONE. Any failure, including being refused overlay permission, leaves
	 * floatView null.
	 */
	public void showFloatView(){
		try {
			floatView = new FloatButton(getApplicationContext());
			floatView.setImageResource(R.drawable.float_search);
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else{
				floatParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
			floatParams.format = PixelFormat.RGBA_8888;
			floatParams.alpha = 0.8f;
			floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			floatParams.gravity = Gravity.LEFT | Gravity.TOP;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			floatParams.x = pref.getInt("FloatViewX", 0);
			floatParams.y = pref.getInt("FloatViewY", 0);
			// 38dp rounded to pixels. For example, density 2.0 gives 76.5, which truncates to 76,
			// and height matches width.
			floatParams.width = (int) (getResources().getDisplayMetrics().density * 38 + 0.5f);
			floatParams.height = floatParams.width;
			// keep the button on screen
			if(floatParams.x > getResources().getDisplayMetrics().widthPixels){
				floatParams.x = getResources().getDisplayMetrics().widthPixels - floatParams.width;
			}
			if(floatParams.y > getResources().getDisplayMetrics().heightPixels){
				floatParams.y = getResources().getDisplayMetrics().heightPixels - floatParams.width;
			}
			windowManager.addView(floatView, floatParams);
		} catch (Exception e) {
			e.printStackTrace();
			floatView = null; // never attached, so removeFloatView has nothing to remove
		}
	}
	/**
	 * Reads exactly the 8 characters after the key. A missing key gives 0, which loadTheme treats
	 * as unset. For example, "ListBackColor=#ff102030" gives 0xff102030.
	 */
	private int findColorValue(String text, String key) {
		int p=text.indexOf(key);
		if(p<0) return 0;
		p+=key.length();
		String hex=text.substring(p, p+8);
		return parseHexColor(hex);
	}
	/**
	 * Characters that are not hex digits are skipped. Eight digits fill all 32 bits, so the first
	 * two give the alpha byte.
	 */
	private int parseHexColor(String hex){
		int sum=0;
		String h=hex.toLowerCase();
		int sz=h.length();
		for(int i=0;i<sz;i++){
			char c=h.charAt(i);
			if(c>='a'&&c<='f'){
				c=(char)(c-'a'+10);
			}
			else if(c>='0'&&c<='9'){
				c=(char)(c-'0');
			}
			else continue;
			sum=(sum<<4)|c;
		}
		return sum;
	}
	/**
	 * Background images are scaled by density/1.5, so density 3.0 doubles them and 1.5 keeps them
	 * unchanged. An IOException returns null, which loadTheme treats as failure for some entries.
	 */
	private Drawable loadDrawable(ZipFile file,ZipEntry entry,boolean background){
		try {
			InputStream inputStream = file.getInputStream(entry);
			Bitmap bitmap=BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			if(background){
				Matrix matrix = new Matrix();
				float scale = getResources().getDisplayMetrics().density/1.5f;
				matrix.postScale(scale,scale);
				Bitmap originalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				BitmapDrawable oldBitmapDrawable = new BitmapDrawable(originalBitmap);
				oldBitmapDrawable.setTargetDensity(getResources().getDisplayMetrics());
				return oldBitmapDrawable;
			}
			else{
				return new BitmapDrawable(bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The buffer is sized from the entry's recorded size and filled by one read. An IOException
	 * returns null.
	 */
	private byte[] readEntryBytes(ZipFile file,ZipEntry entry){
		byte[] bs=new byte[(int) entry.getSize()];
		try {
			InputStream inputStream = file.getInputStream(entry);
			inputStream.read(bs);
			inputStream.close();
			return bs;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Indexes at or above themes.size() use currentTheme. There, force prefers the list drawable,
	 * and a listBackColor of 0 means use the drawable if any, otherwise leave the background
	 * alone. For built-ins, force uses the drawable resource and otherwise the plain color.
	 */
	public static void applyBackground(int index,View b,boolean force){
		if(index>=themes.size()){
			if(force&&currentTheme.listBackground!=null){
				b.setBackgroundDrawable(currentTheme.listBackground);
				return;
			}
			if(currentTheme.listBackColor==0){
				if(currentTheme.listBackground!=null)
					b.setBackgroundDrawable(currentTheme.listBackground);
				return;
			}
			else{
				b.setBackgroundColor(currentTheme.listBackColor);
				return;
			}
		}
		else{
			SkinStyle p = themes.get(index);
			if(force){
				b.setBackgroundResource(p.listBackRes);
				return;
			}
			b.setBackgroundColor(p.listBackColor);
		}
	}

	/**
	 * Opens the theme dir path plus filename plus ".zip" and overwrites currentTheme's fields,
	 * creating it if needed. It returns false if a required image fails to load or if either
	 * search background is missing. Entries are matched on their names without the last four
	 * characters, such as ".png".
	 */
	public boolean loadTheme(String filename){
		if(filename.length()<1) return false;
		String path=MainApp.helper.getDictManager().getThemeDir()+filename+".zip";
		boolean success = true;
		if(MainApp.currentTheme==null){
			MainApp.currentTheme=new SkinStyle();
		}
		try {
			ZipFile zipFile1 = new ZipFile(path);
			Enumeration entries = zipFile1.entries();
			Drawable d1=null;
			Drawable d2=null;
			// Cleared so a previous theme's images do not survive when the new zip lacks them.
			MainApp.currentTheme.listBackground=null;
			MainApp.currentTheme.countBackground=null;
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry1 = (ZipEntry) entries.nextElement();
				String entryName1 = zipEntry1.getName().substring(0,zipEntry1.getName().length()-4);
				if(zipEntry1.getName().equalsIgnoreCase("theme.ini")){
					byte[] bs=readEntryBytes(zipFile1,zipEntry1);
					if(bs==null){
						success=false;
						break;
					}
					String s=new String(bs,"");
					MainApp.currentTheme.searchEditColor=findColorValue(s,"SearchEditColor=#");
					MainApp.currentTheme.searchEditHitColor=findColorValue(s,"SearchEditHitColor=#");
					MainApp.currentTheme.listBackColor=findColorValue(s,"ListBackColor=#");
					MainApp.currentTheme.titleBarColor=findColorValue(s,"TitleBarColor=#");
					MainApp.currentTheme.toolBarColor=findColorValue(s,"ToolBarcolor=#");
					MainApp.currentTheme.itemTitleColor=findColorValue(s,"ItemTitleColor=#");
					MainApp.currentTheme.itemDictColor=findColorValue(s,"ItemDictColor=#");
					MainApp.currentTheme.itemCountColor=findColorValue(s,"ItemCountColor=#");
					// A missing count color falls back to the title bar color. Either one becomes
					// a rounded shape with a 10dp radius, which then makes any count_bg image
					// entry be skipped.
					int cc=findColorValue(s,"ItemCountBackColor=#");
					if(cc==0)
						cc=currentTheme.titleBarColor;
					if(cc!=0){
						GradientDrawable cb = new GradientDrawable();
						cb.setColor(cc);
						float aa=10;
						aa*=getResources().getDisplayMetrics().density;
						cb.setCornerRadius(aa);
						MainApp.currentTheme.countBackground=cb;
					}
					// Any theme.ini without "SystemLightTheme=false" gets the light style, and
					// isDark is true only for the dark style.
					MainApp.currentTheme.itemPressedMode=s.indexOf("ItemPressedMode=0")>=0;
					if(s.indexOf("SystemLightTheme=false")<0){
						MainApp.currentTheme.themeStyle=R.style.My_Theme_Light_NoTitleBar;
					}
					else{
						MainApp.currentTheme.themeStyle=R.style.My_Theme_NoTitleBar;
					}
					MainApp.currentTheme.isDark=MainApp.currentTheme.themeStyle==R.style.My_Theme_NoTitleBar;
				}
				else if(entryName1.equalsIgnoreCase("count_bg")&&MainApp.currentTheme.countBackground==null){
					MainApp.currentTheme.countBackground = loadDrawable(zipFile1,zipEntry1,false);
					if(MainApp.currentTheme.countBackground==null){
						success=false;
						break;
					}
				}
				else if(entryName1.equalsIgnoreCase("list_divider")){
					MainApp.currentTheme.listDivider = loadDrawable(zipFile1,zipEntry1,false);
					if(MainApp.currentTheme.listDivider==null){
						success=false;
						break;
					}
				}
				else if(entryName1.equalsIgnoreCase("list_bg")){
					MainApp.currentTheme.listBackground = loadDrawable(zipFile1,zipEntry1,false);
				}
				else if(entryName1.equalsIgnoreCase("search_bg")){
					d1 = loadDrawable(zipFile1,zipEntry1,true);
				}
				else if(entryName1.equalsIgnoreCase("search_pressed_bg")){
					d2 = loadDrawable(zipFile1,zipEntry1,true);
				}
				else if(entryName1.equalsIgnoreCase("title_bar")){
					// Zip order matters: a title_bar image is skipped only when theme.ini has
					// already been read with a title bar color, and tool_bar works the same way.
					if(MainApp.currentTheme.titleBarColor!=0)
						continue;
					MainApp.currentTheme.titleBarDrawable = loadDrawable(zipFile1,zipEntry1,true);
					if(MainApp.currentTheme.titleBarDrawable==null){
						success=false;
						break;
					}
				}
				else if(entryName1.equalsIgnoreCase("tool_bar")){
					if(MainApp.currentTheme.toolBarColor!=0)
						continue;
					MainApp.currentTheme.toolBarDrawable = loadDrawable(zipFile1,zipEntry1,true);
					if(MainApp.currentTheme.toolBarDrawable==null){
						success=false;
						break;
					}
				}
			}
			// The search box shows d1 when unfocused and d2 when focused. Missing either one makes
			// the load fail.
			if(d1!=null&&d2!=null){
				StateListDrawable drawable=new StateListDrawable();
				drawable.addState(new int[] {-android.R.attr.state_focused },  
						d1);
				drawable.addState(new int[] {android.R.attr.state_focused}, d2);
				MainApp.currentTheme.searchBackground=drawable;
			}
			else{
				success=false;
			}
			zipFile1.close();
		} catch (IOException e) {
			success=false;
		}
		return success;
	}
	/**
	 * Built-in themes, filled by initThemes; indexes at or beyond its size refer to currentTheme.
	 */
	public static ArrayList<SkinStyle> themes = new ArrayList<SkinStyle>();
	/**
	 * Null until loadTheme runs.
	 */
	public static SkinStyle currentTheme=null;
	/**
	 * The list is static, so the size check keeps a second call in the same process from adding
	 * duplicates. It adds eight built-ins: index 0 uses the dark style and indexes 1–7 the light
	 * style.
	 */
	public void initThemes(){

		if(themes.size()>1) return;
		SkinStyle p1=new SkinStyle(this,R.style.My_Theme_NoTitleBar,0xff2d3134,0xff2d3134,0xffffffff,
				0xff888888,R.drawable.bg_edittext,0xff34383b,R.drawable.list_divider_bg0,R.drawable.item_list_bg0,
				0xff888888,0xff666666,0xff555555,0xff888888);
		themes.add(p1);
		SkinStyle p2=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xff29a7ff,0xff29a7ff,0xffffffff,
				0xff136ca9,R.drawable.bg_edittext1,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xff29a7ff,0xffffffff);
		themes.add(p2);
		SkinStyle p3=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xff2453a5,0xff2453a5,0xffffffff,
				0xff548ded,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xff2453a5,0xffffffff);
		themes.add(p3);
		SkinStyle p4=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xff787777,0xff787777,0xffffffff,
				0xff505050,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xff787777,0xffffffff);
		themes.add(p4);
		SkinStyle p5=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xff000000,0xff000000,0xffffffff,
				0xffBBBBBB,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xff000000,0xffffffff);
		themes.add(p5);
		SkinStyle p6=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xff459e07,0xff459e07,0xffffffff,
				0xff2e6407,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xff459e07,0xffffffff);
		themes.add(p6);
		SkinStyle p7=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xfff586ae,0xfff586ae,0xffffffff,
				0xffdb407a,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xfff586ae,0xffffffff);
		themes.add(p7);
		SkinStyle p8=new SkinStyle(this,R.style.My_Theme_Light_NoTitleBar,0xffb68043,0xffb68043,0xffffffff,
				0xff784f1f,R.drawable.bg_edittext,0xffffffff,R.drawable.list_divider_bg1,R.drawable.item_list_bg1,
				0xff000000,0xff999999,0xffb68043,0xffffffff);
		themes.add(p8);
	}
	/**
	 * Category 0 gets a fixed dark grey. Other categories pass their theme's item dict color, or
	 * currentTheme's for out-of-range indexes, to blendColors with black.
	 */
	public static int getDictColor(int dictCategory){
		if(dictCategory==0){
			return 0xff222222;
		}
		else{
			return DictManageFragment.blendColors(dictCategory<MainApp.themes.size()?MainApp.themes.get(dictCategory).itemDictColor:MainApp.currentTheme.itemDictColor, 0xff000000);
		}
	}
	/**
	 * Indexes at or beyond the built-in count read currentTheme, which loadTheme must have set.
	 */
	public static int getItemTitleColor(int dictCategory){
		if(dictCategory>=MainApp.themes.size()){
			return MainApp.currentTheme.itemTitleColor;
		}
		else{
			return MainApp.themes.get(dictCategory).itemTitleColor;
		}
	}
	public static int getItemDictColor(int dictCategory){
		if(dictCategory>=MainApp.themes.size()){
			return MainApp.currentTheme.itemDictColor;
		}
		else{
			return MainApp.themes.get(dictCategory).itemDictColor;
		}
	}
}
