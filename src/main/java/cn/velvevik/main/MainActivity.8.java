package cn.velvevik.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.SkinStyle;

/**
 * Main screen. Reads the settings, applies skins, switches to the history list and reacts to phone
 * call state. Deprecation warnings are suppressed because the class uses deprecated calls such as
 * setBackgroundDrawable and getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener{
	
	/**
	 * With global true, this reads the shared colour and display settings into MainApp; with
	 * false, it reads this screen's toolbar button flags and orders. The common settings above are
	 * read either way. List settings are stored as strings, so a non-numeric stored value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private void loadPreferences(boolean global){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);//获取系统偏好
		//获取到设置选项
		autoSoundCount=Integer.valueOf(prefs.getString("AutoSoundCount", "0"));
		autoNextDelayTime=prefs.getInt("AutoNextDelayTime", 1);
		// This default is autoSoundCount, so it must stay after the AutoSoundCount read above.
		autoNextSoundCount=prefs.getInt("AutoNextSoundCount", autoSoundCount);
		autoFillClipboard=prefs.getBoolean("AutoPaste", true);
		autoClear=prefs.getBoolean("AutoClear", true);
		autoHide=prefs.getBoolean("Shake", false);
		searchOne=prefs.getBoolean("SearchOne", false);
		isCancelled=prefs.getBoolean("SplashScreen", false);
		fullScreen=prefs.getBoolean("FullScreen", false);	
		hideStatusBar=prefs.getBoolean("ScreenOn", false);
		hideToolBar=prefs.getBoolean("HideToolBar", false);
		allowClick=prefs.getBoolean("AutoIME", true);
		trunPageByVolKey=prefs.getBoolean("TrunPageByVolKey", true);
		alwaysBox=prefs.getBoolean("AlwaysBox", false);
		layoutMode=Integer.valueOf(prefs.getString("Split", "1"));
		dictConfigPos=prefs.getInt("DictConfigPos", -1);
		clipboardText=prefs.getString("SaveClipboardText", null);
		favoritesSortMode=prefs.getInt("FavoritesSortMode", 1);
		MainApp.keyIndex=Integer.valueOf(prefs.getString("Orientation", "0"));
		MainApp.schemeVersion=Integer.valueOf(prefs.getString("TakeWord2", "2"));
		MainApp.adjustImage=prefs.getBoolean("AdjustImage", true);
		MainApp.paused=prefs.getBoolean("ScollMode", true);
		MainApp.languageIndex=Integer.valueOf(prefs.getString("Language", "0"));
		updateTime=prefs.getLong("UpdateTime", 0);
		showFloatButtons=prefs.getBoolean("ShowFloatButtons", true);
		MainApp.dictLoaded = prefs.getBoolean("MultiSelectMode", true);
		oneDictPos= prefs.getInt("OneDictPos", 0);
		fontSize=Integer.valueOf(prefs.getString("FontSize", "100"));
		isOffline=prefs.getBoolean("NotificationIcon", false);
		popupWindow=prefs.getBoolean("PopupWindow", false);
		clipboardMonitoring=prefs.getBoolean("ClipboardMonitoring", false);
		backToMain=prefs.getBoolean("QuitConfirm", true);
		MainApp.ready=prefs.getBoolean("UnicodeIpa", true);
		autoPlayEnabled=prefs.getBoolean("OneListMode", true);
		autoUpdate=prefs.getBoolean("Auto_Update", true);
		style=prefs.getInt("Style", -1);
		MainApp.listIndex=Integer.valueOf(prefs.getString("Theme", "1"));
        currentGroupName=prefs.getString("ThemeName", "");
        isVisible=prefs.getBoolean("TTS", false);
        currentMode=Integer.valueOf(prefs.getString("TtsLang", "0"));
        fastScroll=prefs.getBoolean("FastScroll", true);
        
        floatBtLoad=prefs.getBoolean("Float_BT_Load", false);
        floatBtPrev=prefs.getBoolean("Float_BT_Prev", true);
        floatBtNext=prefs.getBoolean("Float_BT_Next", true);
        floatBtUp=prefs.getBoolean("Float_BT_Up", false);
        floatBtDown=prefs.getBoolean("Float_BT_Down", false);
        addCounts=prefs.getBoolean("AddCountBrows", true);
        leftLayoutWeight=prefs.getInt("LeftLayoutWeight", 20);
        if(global){
        	int backColor=prefs.getInt("BackColor", 0xFFFFFFFF);
        	// The derived colours are recomputed only when the background colour changes. Order
        	// matters: singleColor comes from backColor, and both text colours come from
        	// singleColor.
        	if(MainApp.backColor!=backColor){
	        	MainApp.backColor=backColor;
	        	MainApp.singleColor=MainApp.adjustColor(MainApp.backColor, 0);
	        	MainApp.textColorLight=MainApp.adjustColor(MainApp.singleColor, 1);
	        	MainApp.textColorDark=MainApp.adjustColor(MainApp.singleColor, 2);
        	}
        	MainApp.showBorder=prefs.getBoolean("Border", false);
        	// Inverted, so plainTitle is true unless ColorfulTitle is set.
        	MainApp.plainTitle=!prefs.getBoolean("ColorfulTitle", false);
        	MainApp.mergeShow=prefs.getBoolean("MergeShow", true);
        	MainApp.forceSystemTheme=prefs.getBoolean("Webview", false);
        	MainApp.langTrans=Integer.valueOf(prefs.getString("LangTrans", "0"));
        	MainApp.lineHeight=Integer.valueOf(prefs.getString("LineHeight", "0"));
        }else{
	        buttonVisible[0]=prefs.getBoolean("Toolbar1_ButtonPro_" + 0, true);
			buttonVisible[1]=prefs.getBoolean("Toolbar1_ButtonPro_" + 1, true);
			buttonVisible[2]=prefs.getBoolean("Toolbar1_ButtonPro_" + 2, false);
			buttonVisible[3]=prefs.getBoolean("Toolbar1_ButtonPro_" + 3, false);
			buttonVisible[4]=prefs.getBoolean("Toolbar1_ButtonPro_" + 4, true);
			buttonVisible[5]=prefs.getBoolean("Toolbar1_ButtonPro_" + 5, true);
			buttonVisible[6]=prefs.getBoolean("Toolbar1_ButtonPro_" + 6, true);
			buttonVisible[7]=prefs.getBoolean("Toolbar1_ButtonPro_" + 7, true);
			buttonVisible[8]=prefs.getBoolean("Toolbar1_ButtonPro_" + 8, false);
			buttonVisible[9]=prefs.getBoolean("Toolbar1_ButtonPro_" + 9, false);
			
			buttonEnabled[0]=prefs.getBoolean("Toolbar2_ButtonPro_" + 0, true);
			buttonEnabled[1]=prefs.getBoolean("Toolbar2_ButtonPro_" + 1, true);
			buttonEnabled[2]=prefs.getBoolean("Toolbar2_ButtonPro_" + 2, false);
			buttonEnabled[3]=prefs.getBoolean("Toolbar2_ButtonPro_" + 3, true);
			buttonEnabled[4]=prefs.getBoolean("Toolbar2_ButtonPro_" + 4, true);
			buttonEnabled[5]=prefs.getBoolean("Toolbar2_ButtonPro_" + 5, true);
			buttonEnabled[6]=prefs.getBoolean("Toolbar2_ButtonPro_" + 6, false);
			buttonEnabled[7]=prefs.getBoolean("Toolbar2_ButtonPro_" + 7, false);
			buttonEnabled[8]=prefs.getBoolean("Toolbar2_ButtonPro_" + 8, true);
			buttonEnabled[9]=prefs.getBoolean("Toolbar2_ButtonPro_" + 9, false);
			buttonEnabled[10]=prefs.getBoolean("Toolbar2_ButtonPro_" + 10, false);
			buttonEnabled[11]=prefs.getBoolean("Toolbar2_ButtonPro_" + 11, false);
			buttonEnabled[12]=prefs.getBoolean("Toolbar2_ButtonPro_" + 12, false);
			
			// Loop bounds must match the array sizes, 10 here and 13 below, or the index goes out
			// of bounds. hasLeftPanel and fuzzyEnabled are only ever OR-ed here and never reset,
			// so once true they stay true across calls.
			for(int i=0;i<10;i++){
				// An unsaved order defaults to identity: slot i holds button i.
				toolbar1Order[i]=prefs.getInt("Toolbar1_Order_" + i, i);
				hasLeftPanel=hasLeftPanel || this.buttonVisible[i];
			}
			for(int i=0;i<13;i++){
				toolbar2Order[i]=prefs.getInt("Toolbar2_Order_" + i, i);
				fuzzyEnabled=fuzzyEnabled || buttonEnabled[i];
			}
        }
	}



	@SuppressWarnings("unused")
	private void setKeepScreenOn(boolean startSearch) {
        // Does nothing when the state is unchanged; isSearchingAll mirrors whether
        // FLAG_KEEP_SCREEN_ON is currently set.
        if(isSearchingAll==startSearch) return;
        if(startSearch){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
		isSearchingAll=startSearch;
	}
	
	private void animateSearchBox(boolean show){
		updateSearchFocus(searchEdit, show, allowClick, 200);
	}
	
	private void setSortMode(int id) {
		// The restore button is shown only when checkFile returns 1 for the saved preferences
		// file; otherwise it keeps its current visibility.
		if(DictManager.checkFile(MainApp.helper.getDictManager().getAppDir() + "cn.velvevik.bluedict_preferences.xml", false, false)!=1) return;
    	Button btSort=((Button)findViewById(id));
    	btSort.setVisibility(View.VISIBLE);
    	btSort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MainApp.helper.getDictManager().restorePrefs(MainActivity.this)){
					toaster.showResource(R.string.msg_restore_ok, true);
					// Runs off the UI thread so the one-second sleep does not block it and the
					// toast can show before the process is killed.
					Thread timer=new Thread(){
						@Override
						public void run(){
		                    try {
		                          sleep(1000);
		                          // restart the app one second after the process is killed
		                          PendingIntent restartIntent = PendingIntent.getActivity(
		                                  MainActivity.this, 0, new Intent(
		                                  getIntent()), Intent.FLAG_ACTIVITY_NEW_TASK);
		                          AlarmManager mgr =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		                          if(mgr != null){
			                          // RTC is not a wake-up alarm, so on a sleeping device the
			                          // restart fires once the device wakes. It is set for 1000 ms
			                          // after now.
			                          mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000,
			                        		  restartIntent);
									// The process is killed only when the alarm is in place, so
									// without AlarmManager the app keeps running.
									Process.killProcess(Process.myPid());
		                          }
		                    } catch (Exception e) {
		                          e.printStackTrace();
		                    }
						}
					};
					timer.start();
				}
				else toaster.show(getResources().getString(R.string.msg_restore_error), false);
			}
    	});
    }
    

    
	/**
	 * Switches to the history list, view mode 3. Any open action mode is finished first. The
	 * adapter is created on first use and reused afterwards.
	 */
	private void setSpeakMode(boolean fromMenu) {
	    if(ActionModeState.actionMode != null) ActionModeState.actionMode.finish();
	    if(historyAdapter==null) historyAdapter=new KeywordListController(this, this, historyListView2, false);
	    historyListView2.setLayoutAnimation(layoutAnimation);
	    historyAdapter.setOrdered(true);
	    if(fromMenu) historyAdapter.setMode(1);
		historyAdapter.reload(dictManager.getHistory(), dictManager.getDictManager().getTypeface(), MainApp.listIndex, null, false);
		historyAdapter.restorePosition();
		appTitle=getResources().getString(R.string.history_title);
		toolbar.setTitle(appTitle);
		toolbar.setVisibility(View.VISIBLE);
		drawerSideContainer.setVisibility(View.GONE);
		animateSearchBox(false);
		historyFrame.setVisibility(View.VISIBLE);
		// The slide-in and layout swap run only when coming from a mode other than 2 or 3.
		if(viewMode!=2 && viewMode!=3){
			historyFrame.startAnimation(slideInAnimation);
			browseLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
		}
		refreshDrawerGroups(MainActivity.this, false);
		titleText.setText(R.string.menu_histroy_group);
		dictManager.resetAnchors();
		needsRefresh=true;
		viewMode = 3;
		invalidateOptionsMenu();
		refreshMenuState();
		
    	// The count toast is shown only for a non-empty history.
    	if(historyAdapter.getCount2()>0){
    		toaster.show(getResources().getString(R.string.msg_history_count) + historyAdapter.getCount2(), false);	
    	}
    	// Posted 500 ms later, so FocusHandler handles it only after this method has returned.
    	Message msg=new Message();
		msg.arg1=5;
		focusHandler.sendMessageDelayed(msg, 500);
	}
	
	
	
	/**
	 * which must be 0 or more. Indexes below MainApp.themes.size() pick a built-in SkinStyle; any
	 * larger value applies MainApp.currentTheme instead. Only theme 0 uses its own title colour;
	 * all others get white.
	 */
	private void applyTheme2(int which){
		if(which==0) toolbar.setTitleTextColor(MainApp.themes.get(0).titleColor);
		else toolbar.setTitleTextColor(Color.WHITE);
		if(which>=MainApp.themes.size()){
			setTheme(MainApp.currentTheme.themeResId);
			// A colour of 0 means "use the drawable". If both are absent, these backgrounds are
			// left unchanged.
			if(MainApp.currentTheme.backgroundColor!=0){
				bottomBar6.setBackgroundColor(MainApp.currentTheme.backgroundColor);
				historyFrame.setBackgroundColor(MainApp.currentTheme.backgroundColor);
			}else if(MainApp.currentTheme.backgroundDrawable!=null){ 
				bottomBar6.setBackgroundDrawable(MainApp.currentTheme.backgroundDrawable);
				historyFrame.setBackgroundDrawable(MainApp.currentTheme.backgroundDrawable);
			}
			// With no toolbar colour, API 21+ gets a black status bar. API 19 and 20 instead put
			// the toolbar drawable behind the main view and window.
			if(MainApp.currentTheme.toolbarColor==0){
				toolbar.setBackgroundDrawable(MainApp.currentTheme.toolbarDrawable);
				if(Build.VERSION.SDK_INT>=21){
					getWindow().setStatusBarColor(0xFF000000);
				}else if(Build.VERSION.SDK_INT>=19){
					mainView.setBackgroundDrawable(MainApp.currentTheme.toolbarDrawable);
					getWindow().setBackgroundDrawable(MainApp.currentTheme.toolbarDrawable);
				}
			}else{
				toolbar.setBackgroundColor(MainApp.currentTheme.toolbarColor);
				if(Build.VERSION.SDK_INT>=21){
					// The mask lowers the alpha from FF to E0 before blending with opaque black.
					// For example, 0xFF3F51B5 becomes 0xE03F51B5.
					int color=ColorUtil.blendColors(MainApp.currentTheme.toolbarColor & 0xe0FFFFFF, 0xFF000000);
					getWindow().setStatusBarColor(color);
				}else if(Build.VERSION.SDK_INT>=19){
					mainView.setBackgroundColor(MainApp.currentTheme.toolbarColor);	
				}
				// Applied on every API level, replacing any window background set earlier in this
				// call.
				getWindow().setBackgroundDrawable(new ColorDrawable(MainApp.currentTheme.toolbarColor));
			}
			if(MainApp.currentTheme.barColor==0){
				bottomBar3.setBackgroundDrawable(MainApp.currentTheme.barDrawable);
				bottomBar4.setBackgroundDrawable(MainApp.currentTheme.barDrawable);
			}else{
				bottomBar3.setBackgroundColor(MainApp.currentTheme.barColor);
				bottomBar4.setBackgroundColor(MainApp.currentTheme.barColor);
			}
			
			mainListView.setDivider(MainApp.currentTheme.divider);
			mainListView.setDividerHeight(2);
			mainListView.setCacheColorHint(0);//改背景不变黑
			historyListView.setDivider(MainApp.currentTheme.divider);
			historyListView.setDividerHeight(2);
			historyListView.setCacheColorHint(0);//改背景不变黑
			historyListView2.setDivider(MainApp.currentTheme.divider);
			historyListView2.setDividerHeight(2);
			historyListView2.setCacheColorHint(0);//改背景不变黑
			if(historyAdapter!=null) historyAdapter.setTheme(which);
			searchEdit.setBackgroundDrawable(MainApp.currentTheme.editBackground);
			searchEdit.setTextColor(MainApp.currentTheme.textColor);
			searchEdit.setHighlightColor(MainApp.currentTheme.hintColor);
			String originContent=searchEdit.getText().toString(); 
			if(originContent.length()>0){
				// re-set the text so the new colours apply, without triggering a search
				boolean canContinue=inCall;
				inCall=false;
				searchEdit.setText("");
				searchEdit.setHintTextColor(MainApp.currentTheme.hintColor);
				searchEdit.setText(originContent);
				inCall=canContinue;
			}else{
				searchEdit.setHintTextColor(MainApp.currentTheme.hintColor);
			}
			
		}else{
			SkinStyle theme=MainApp.themes.get(which);
			setTheme(theme.themeResId);
			// Replaced by the toolbar-colour window background set at the end of this branch.
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.backgroundColor));
			bottomBar6.setBackgroundColor(theme.backgroundColor);
			toolbar.setBackgroundColor(theme.toolbarColor);
			bottomBar3.setBackgroundColor(theme.barColor);
			bottomBar4.setBackgroundColor(theme.barColor);
			historyFrame.setBackgroundColor(theme.backgroundColor);
			Drawable divider=getResources().getDrawable(theme.dividerRes);
			mainListView.setDivider(divider);
			mainListView.setDividerHeight(2);
			mainListView.setCacheColorHint(0);//改背景不变黑
			
			historyListView.setDivider(divider);
			historyListView.setDividerHeight(2);
			historyListView.setCacheColorHint(0);//改背景不变黑
			historyListView2.setDivider(divider);
			historyListView2.setDividerHeight(2);
			historyListView2.setCacheColorHint(0);//改背景不变黑
			if(historyAdapter!=null) historyAdapter.setTheme(which);
			searchEdit.setBackgroundResource(theme.editBackgroundRes);
			searchEdit.setTextColor(theme.textColor);
			searchEdit.setHighlightColor(theme.hintColor);
			String originContent=searchEdit.getText().toString(); 
			if(originContent.length()>0){
				// This is the same save, clear and restore of inCall as in the other branch, so
				// resetting the text does not trigger a search.
				boolean canContinue=inCall;
				inCall=false;
				searchEdit.setText("");
				searchEdit.setHintTextColor(theme.hintColor);
				searchEdit.setText(originContent);
				inCall=canContinue;
			}else{
				searchEdit.setHintTextColor(theme.hintColor);
			}
			if(Build.VERSION.SDK_INT>=21){
				int color=ColorUtil.blendColors(theme.toolbarColor & 0xe0FFFFFF, 0xFF000000);
				getWindow().setStatusBarColor(color);
			}else if(Build.VERSION.SDK_INT>=19){
				mainView.setBackgroundColor(theme.toolbarColor);	
			}
			getWindow().setBackgroundDrawable(new ColorDrawable(theme.toolbarColor));
		}

	}
	
	/**
	 * Prompts for a name, then builds a path under the app directory: "Favorites/" or "Histroy/"
	 * plus the name and ".txt". Blank input gives just ".txt". The name starts as the current
	 * group name, fully selected.
	 */
	private void setClipboardMode(final boolean isFavorite) {
		final LayoutInflater factory = LayoutInflater.from(this);  
        final View textEntryView = factory.inflate(R.layout.dlg_input, null); 
        final EditText input= (EditText)textEntryView.findViewById(R.id.editText1);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_exprot_title);
        builder.setView(textEntryView);
        input.setText((isFavorite?dictManager.getFavorites():dictManager.getHistory()).getCurrentGroupName());
        input.selectAll();
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputValue=input.getText().toString();
				String groupName=isFavorite?dictManager.getDictManager().getAppDir() + "Favorites/":dictManager.getDictManager().getAppDir() + "Histroy/";
				DictManager.checkFile(groupName, true, false);
				groupName+=inputValue + ".txt";
				// historyAdapter must already exist, which setSpeakMode ensures. A true result
				// shows the success toast with the full path.
				if(historyAdapter.existsKeyword(groupName)){
					toaster.show(getResources().getString(R.string.msg_export_ok) + groupName, true);
				}else toaster.showResource(R.string.msg_export_error, true);
			}
		});
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        builder.show();
	}
    
    public ToastHelper toaster=null; 
	private Handler focusHandler = new FocusHandler();//获取到焦点的handler
	private Animation slideInAnimation;
	private LayoutAnimationController layoutAnimation;
	private boolean showFloatButtons;
	private boolean floatBtLoad;
	private boolean floatBtPrev;
	private boolean floatBtNext;
    private boolean floatBtUp;
    private boolean floatBtDown;
    
	public EditText searchEdit;
	private RefreshListView mainListView; 
	private RefreshListView historyListView;
	private ListView historyListView2;
	private int autoNextDelayTime;
	private int autoNextSoundCount;
	private int oneDictPos;
	boolean inCall=false;
	private boolean autoPlayEnabled;
	private int fontSize;
	private boolean addCounts;
	private boolean fullScreen;
	private boolean hideStatusBar;
	private boolean fastScroll;
	private View mainView;
	private LinearLayout bottomBar2;
	
	private int leftLayoutWeight;
	private LinearLayout drawerSideContainer;
	private LinearLayout bottomBar3;
	private LinearLayout bottomBar4;
	private LinearLayout detailLayout;
	private LinearLayout browseLayout;
	private TextView titleText;
	private FrameLayout bottomBar6;
	private FrameLayout historyFrame;
	private String appTitle;//应用界面的title
	
	private boolean clipboardMonitoring;
	private int favoritesSortMode;
	private long updateTime;
	private boolean autoUpdate;

	private int dictConfigPos;
	private int style;
	private String currentGroupName;
	private Toolbar toolbar; 
	public int currentMode;

	private int viewMode = 0;
	private boolean[] buttonVisible = new boolean[10];
	private int[] toolbar1Order = new int[10];
	private boolean[] buttonEnabled = new boolean[13];
	private boolean hasLeftPanel = false;
	private boolean fuzzyEnabled = false;
	private int[] toolbar2Order = new int[13];
	private String clipboardText = null;
	public DictHelper dictManager = null;
	private KeywordListController historyAdapter = null;
	private boolean searchOne = false;
	private boolean autoClear = true;
	private boolean autoFillClipboard = false;
	private int autoSoundCount = 0;
	private boolean isSearchingAll = false;
	private boolean allowClick = true;
	private boolean hideToolBar = false;
	private boolean autoHide = false;
	private boolean trunPageByVolKey = true;
	private boolean alwaysBox = false;
	private int layoutMode = 1;
	private boolean popupWindow = false;
	private boolean isOffline = false;
	private boolean backToMain = false;
	private boolean needsRefresh = true;
	private boolean isCancelled = false;
	public boolean isVisible = true;

	// listener to handle events of cell phone
    class CallStateListener extends PhoneStateListener {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        //当有电话进入是调用
	        if(inCall){
	        	switch (state) {
		        	case TelephonyManager.CALL_STATE_IDLE:
		        		if(autoNextHandler!=null){
		        			Message msg=new Message();
		        			msg.what=0;
		        			msg.arg1=1;
		        			autoNextHandler.sendMessage(msg);
		            	}
		                break;
		            case TelephonyManager.CALL_STATE_RINGING:
		            	if(autoNextHandler!=null){
		            		autoNextHandler.removeMessages(0);
		            	}
		            	dictManager.stop();
		                break;
		            default:
		                break;
	        	}
	        }
	        super.onCallStateChanged(state, incomingNumber);
	    }
	}

}
