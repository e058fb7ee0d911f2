package cn.velvevik.main;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.SearchHistory;
import java.util.List;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener{
	
	private LayoutAnimationController layoutAnimationController;
	private Animation animation;
	private boolean stateFlag;
	private boolean modeFlag;
	private LinearLayout mainLayout;
	private LinearLayout toolbarLayout;
	private LinearLayout panelLayout;
	public EditText editText;
    private int historyMode = 0;
    private boolean firstLaunch = true;
    private int[] toolbar1Order = new int[10];
    private boolean[] buttonEnabled = new boolean[13];
    private boolean hasLeftPanel = false;
    private int[] toolbar2Order = new int[13];
	
    private int viewMode = 0;
	private boolean autoSearch = true;
    public DictResultController dictManager = null;
	private KeywordListController historyAdapter = null;
	private RefreshListView mainListView;
	InputMethodManager inputMethodManager;
	boolean inCall = false;
	private int favoritesSortMode;
	private boolean searchOne = false;
	private boolean allowClick = true;
	private boolean backToMain = false;
	private boolean needsRefresh = true;
	public boolean isVisible = true;
	private AutoNextHandler autoNextHandler = null;
	
	private class MessageHandler extends Handler{
		Context context;
		MessageHandler(Context context){
			this.context = context;
		}
		public void handleMessage(Message msg){
			switch(msg.what){
			case 10003:
				saveRegistration("", System.currentTimeMillis());
				break;
			case 10004:
				String filename = (String)msg.obj;
				// An empty file name is skipped, while 10003 always records with an empty name.
				if(filename.length() > 0) saveRegistration(filename, System.currentTimeMillis());
				break;
			}
		}
	};
	
	public class ActionHandler extends Handler{
		public void handleMessage(Message msg){ 
			if(msg == null) return;
			// Actions are keyed on arg1, not what, so senders must set arg1.
			switch(msg.arg1){
			case 0: 
				restoreState();
				break;
			case 1:
				if(inputMethodManager == null) break;
				View v = (View)msg.obj;
				// With a view the keyboard is shown for it; with no view it is toggled instead.
				if(v != null) inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				else inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
				break;
			case 2:
				animateSearchBox(allowClick);
				break;
			case 4:
				resetState();
				break;
			case 5:
				if(historyAdapter != null) historyAdapter.setTheme(MainApp.listIndex);
				break;
			case 6:
				// Page mode 1 is entered only when speaking the current dictionary's item
				// succeeds.
				if(dictManager.speakItem(dictManager.getCurrentDictIndex(), 0)) setPageMode(1);
				break;
			case 7:
				finish();
				break;
			}
		}
	};
	
	public class MenuHandler extends Handler{
		public void handleMessage(Message msg){ 
			switch(msg.arg1){
			case R.id.menu_exit: 
				// backToMain selects the exit that goes through the service.
				if(backToMain) exitWithService();
				else exitApp();
				break;
			case R.id.menu1:
			// Each pair of menu ids maps to the same action.
			case R.id.menu101:
				restoreMainView();
				break;
				
			case R.id.menu2:
			case R.id.menu102:
				setHideToolbar(false);
				break;
				
			case R.id.menu3:
			case R.id.menu103:
				setHideToolbar(true);
				break;
				
			case R.id.menu201:
				if(historyAdapter != null) {
					historyAdapter.setSortMode(0);
					// The chosen sort is only remembered for favorites; history sorting is applied
					// without being stored here.
					if(viewMode == 2) favoritesSortMode = 0;
					refreshMenuState();
				}
				break;
				
			case R.id.menu202:
				if(historyAdapter != null){
					historyAdapter.setSortMode(1);
					if(viewMode == 2) favoritesSortMode = 1;
					refreshMenuState();
				}
				break;
				
			case R.id.menu203:
				if(historyAdapter != null){
					historyAdapter.setSortMode(2);
					if(viewMode == 2) favoritesSortMode = 2;
					refreshMenuState();
				}
				break;
				
			case R.id.textView_Manage_Group:
				openFavoriteGroups(viewMode == 2);
				break;
				
			case R.id.menu4:
				openDictManage(false, 0);
				break;
				
			case R.id.menu_about:
				showAboutDialog();
				break;
				
			case R.id.menu5:
				openSetupActivity();
				break;
				
			case R.id.menu6:
				showThemeDialog();
				break;
				
			case R.id.menu7:
				refreshAll();
				break;
				
			case R.id.menu8:
				showOrientationDialog();
				break;
				
			case R.id.menu9:
				resetState();
				break;
				
			case R.id.menu10:
				showMiniModeDialog();
				break;
				
			case R.id.menu11:
				if(dictManager.showAboutDicts(searchOne)) 
					setPageMode(1);
				break;
				
			case R.id.menu_import_txt:
				importWords(viewMode == 2);
				break;
				
			case R.id.menu_export_txt:
				setClipboardMode(viewMode == 2);
				break;
			
			case R.id.menu12:
				showBackupRestoreDialog(true);
				break;
			
			case R.id.menu13:
				showBackupRestoreDialog(false);
				break;
				
			default:
				// ids from 10000 upward select a group by its position
				int index = msg.arg1 - 10000;
				List<SearchHistory.GroupEntry> groups = (viewMode == 2) ? dictManager.getFavorites().getGroups() : dictManager.getHistory().getGroups();
				// Positions past the end of the current group list are ignored, so a stale menu id
				// does nothing.
				if(index < groups.size()){
					// Favorites (viewMode 2) and history keep separate groups, and the same
					// position selects from whichever list is shown.
					if(viewMode == 2){
						dictManager.getFavorites().setCurrentGroup(groups.get(index).id, true);
						// Set before showFavorites so that call sees the flag.
						needsRefresh = true;
						showFavorites(true, false, true);
					}
					else{
						dictManager.getHistory().setCurrentGroup(groups.get(index).id, false);
						setSpeakMode(false);
					}
				}
				break;
			}
		}
	};
	
	class CallStateListener extends PhoneStateListener{
    	public void onCallStateChanged(int state, String incomingNumber){
            // Calls are only acted on while inCall is set; every state change still reaches the
            // superclass.
            if(inCall) switch(state){
            case TelephonyManager.CALL_STATE_IDLE:
            	if(autoNextHandler != null) {
	        		Message msg = new Message();
	        		msg.what = 0;
	        		msg.arg1 = 1;
	        		autoNextHandler.sendMessage(msg);
            	}
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	// Dropping all what 0 messages cancels queued auto-next steps while the phone
            	// rings; the idle case posts what 0 again with arg1 1.
            	if(autoNextHandler != null) autoNextHandler.removeMessages(0);
            	dictManager.stopAudio();
                break;
            default:
                break;
            }
    		super.onCallStateChanged(state, incomingNumber);
    	}
    }
	
}
