package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.main.DictEntry;
import cn.velvevik.lib.DictItem;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener
{
	private FrameLayout contentFrame;		
	private LinearLayout leftLinearLayout;		
	private LinearLayout drawerSideContainer;		
	private LinearLayout bottomBar3;					
	private LinearLayout bottomBar4;
	private LinearLayout detailLayout;				
	private LinearLayout browseLayout;				
	private FrameLayout historyFrame;	
	private LayoutAnimationController drawerLayoutAnimation;
	private Animation slideOutAnimation;
	private ImageButton btnSearch;
	private ImageButton backButton;
	private View copyrightView;
	private FrameLayout headerBar6;
	private String appTitle;

	private Toolbar toolbar;
	public EditText searchEdit;
	
	private int viewMode = 0;		
	private int historyMode = 0;		
	private boolean firstLaunch = true;			
	private boolean autoScroll = true;						
	private boolean hasLeftPanel = false;			
	private boolean copyrightVisible = true;		
	

	private boolean[] buttonVisible = new boolean[10];		
	private ImageButton[] buttonImages = new ImageButton[10];		
	private int[] toolbar1Order = new int[10]; 	 		
	private boolean[] buttonEnabled = new boolean[13]; 	
	private ImageButton[] menuButtons = new ImageButton[13];
	
	private boolean autoSearch = true;
	private boolean autoPlayEnabled;
	private boolean floatBtUp;
	private boolean floatBtDown;
	private boolean floatBtPrev;
	private boolean floatBtNext;
	private int oneDictPos;
	
	private boolean fuzzyEnabled = false;		
	private String fuzzyQuery = null;
	private SearchThreadHandler fuzzyWorker = null;
	
	private String clipboardText = null;		
	private boolean autoFillClipboard = false;
	private boolean clipboardMonitoring;
	
	private boolean isOffline = false;				
	private boolean autoClear = true;				
	private boolean searchOne = false;
	
	public DictController dictManager = null;
	private HistoryList historyAdapter = null;
	boolean inCall = false;				
	boolean ignoreTextChange = true;	
	private int autoSoundCount = 0;
	private boolean confirmDelete = false;
	
	class CallStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				// Only acts when inCall is already true. A return to idle posts what=0 with
				// arg1=1, and ringing removes pending what=0 messages and stops audio, so the two
				// cases pair up.
				if (inCall)
				{
					if (autoNextHandler != null)
					{
						Message msg = new Message(); 
						msg.what = 0;
						msg.arg1 = 1;
						autoNextHandler.sendMessage(msg);
					}
				}
				break;			// 初始状态
			case TelephonyManager.CALL_STATE_RINGING:
				if (inCall)
				{
					if (autoNextHandler != null)
						autoNextHandler.removeMessages(0);
					dictManager.stopAudio();
				}
				break;			// 来电状态
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateSearchBox()
	{
		String text = searchEdit.getText().toString().trim();
		if (text.length() > 0)
		{
			if (backButton.getVisibility() != View.VISIBLE)
			{
				// Converts dp to px, rounding to nearest: at density 2.0, 3dp gives 6 px and 32dp
				// gives 64 px. The 32dp right padding leaves room for the back button over the
				// edit box.
				float density = getResources().getDisplayMetrics().density;
				int y = (int) (3 * density + 0.5f);
				backButton.setVisibility(View.VISIBLE);
				searchEdit.setPadding(0, y, (int) (32 * density + 0.5f), y);		
			}
			if (autoSearch)
			{
				autoSearch = false;
				btnSearch.setImageResource(R.drawable.ic_btn_search);
			}
			if (inCall == false || ignoreTextChange == false)
				return;
			// Typing ":about" in any letter case shows dictionary info instead of running a
			// search, and switches to page mode 1 only when there is something to show.
			if (text.equalsIgnoreCase(":about"))
			{		// 显示词典信息
				if (dictManager.showAboutDicts(searchOne))
					setPageMode(1);
				return;
			}
			// With auto play and single-dictionary search both on, the search uses mode 1 and
			// fixed flags instead of the user's MainApp.searchMode.
			if (autoPlayEnabled && searchOne)
			{
				dictManager.startSearchThread(text, 1, true, true, MainApp.searchOption);
			}
			else
			{
				dictManager.startSearchThread(text, MainApp.searchMode, searchOne, false, MainApp.searchOption);
			}
		}
		else 
		{		// empty input 
			// Any running search is cancelled as soon as the box is emptied, even when the
			// list-mode switch below is skipped.
			dictManager.cancelSearch();
			if (backButton.getVisibility() != View.GONE)
			{
				float density = getResources().getDisplayMetrics().density;
				int y = (int) (3 * density + 0.5f);
				backButton.setVisibility(View.GONE);
				searchEdit.setPadding(0, y, 0, y);
			}
			if (autoSearch == false)
			{
				autoSearch = true;
				btnSearch.setImageResource(R.drawable.ic_btn_random);
			}
			if (inCall == false || ignoreTextChange == false)
				return;
			dictManager.setListMode(true);
		}
	}
	
	private void showJumpDialog()
	{
		ArrayList<DictItem> items = dictManager.collectVisibleDicts();
		// No dialog is shown when there are no visible dictionaries. The top visible one is
		// preselected.
		if (items.size() > 0)
		{
			int pos = dictManager.findTopVisibleIndex();
			ItemListAdapter adapter = new ItemListAdapter(this, items, 1, pos);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_jmp_title);
            builder.setSingleChoiceItems(adapter, pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dictManager.openItem(which);
				}
			});
            builder.show();
		}
	}
	
	private void jumpToHead()
	{
		// History modes 2 and 3 step back through the history list. Every other mode steps back
		// through dictionary results.
		if (historyMode == 2 || historyMode == 3)
		{			// 显示全屏历史记录
			if (historyAdapter == null)
				return;
			if (historyAdapter.openPrevious(autoSoundCount) == false)
				toaster.showResource(R.string.msg_jmp_head, false);
		}
		else 
		{
			int pos = dictManager.selectPrevious();
			// oneDictPos only tracks the position in list mode, even when pos is negative.
			if (dictManager.isListMode())
				oneDictPos = pos;
			// A negative position means there is nothing before the current item.
			if (pos < 0)
			{
				toaster.showResource(R.string.msg_jmp_head, false);
			}
			else 
			{
				dictManager.hideRemainingItems();
				if (copyrightVisible)
				{
					copyrightVisible = false;
					View view = contentFrame.findViewById(R.id.layout_copyright);
					contentFrame.removeView(view);
					if (MainApp.plainTitle == false && MainApp.showBorder)
						setContentBackground(Color.BLACK);
				}
				searchWithDelay(autoSoundCount, false);
			}
		}
		
	}
	
	private boolean allowClick = true;
	private boolean hideToolBar = false;
	private boolean compactMode = false;
	private boolean popupWindow = false;
    public boolean isVisible = true;
	
	private void exitApp()
	{
		// Settings are saved before the null check, so they persist even when dictManager was
		// never created.
		saveSettings();
		setKeepScreenOn(false);
		if (dictManager == null)
			return;
		
		dictManager.getDictManager().getDictionary(dictManager.getDictManager().getCacheDir());
		dictManager.attachMain(null);
		dictManager.getDictManager().saveSettings(this);
		dictManager.resetView();
		dictManager.shutdownTts();
		if (autoClear)
			dictManager.saveHistory();
		if (clipboardMonitoring)
		{
			toaster.showResource(R.string.setup_service_title, false);
		}
		// The notification is only created when isOffline is set and neither the popup window nor
		// clipboard monitoring was chosen.
		if (isOffline && popupWindow == false && clipboardMonitoring == false)
		{
			MainApp.createNotification(R.drawable.notificaiton_icon, MainActivity.this, true);
		}
		finish();
	}
	
	private void exitWithService()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.exit_clear, null);
		final CheckBox clearCheckBox = (CheckBox)view.findViewById(R.id.clear_CheckBox);
		final CheckBox monitorCheckBox = (CheckBox)view.findViewById(R.id.Monitor_CheckBox);
		final CheckBox popupCheckBox = (CheckBox)view.findViewById(R.id.PopupWindows_CheckBox);
		final LinearLayout clipSwitchLayout = (LinearLayout)view.findViewById(R.id.layout_clip_switch);
		// The per-language clipboard switches are only shown while monitoring is ticked. The
		// listener below keeps this in step with the checkbox.
		clipSwitchLayout.setVisibility(clipboardMonitoring ? View.VISIBLE : View.GONE);
		final Switch switch1 = (Switch)view.findViewById(R.id.switch1);
		final Switch switch2 = (Switch)view.findViewById(R.id.switch2);
		final Switch switch3 = (Switch)view.findViewById(R.id.switch3);
		switch1.setChecked(MainApp.clipboardEnglish);
		switch2.setChecked(MainApp.clipboardChinese);
		switch3.setChecked(MainApp.clipboardOther);
		monitorCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clipSwitchLayout.setVisibility(monitorCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		clearCheckBox.setChecked(autoClear);
		monitorCheckBox.setChecked(clipboardMonitoring);
		popupCheckBox.setChecked(popupWindow);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_quit_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Choices from the dialog are applied only on Yes. No leaves every field unchanged
				// and does not exit.
				autoClear = clearCheckBox.isChecked();
				clipboardMonitoring = monitorCheckBox.isChecked();
				popupWindow = popupCheckBox.isChecked();
				MainApp.clipboardEnglish = switch1.isChecked();
				MainApp.clipboardChinese = switch2.isChecked();
				MainApp.clipboardOther = switch3.isChecked();
				exitApp();
			}

		});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		builder.show();
	}
	
	private void showMainView()
	{
		animateSearchBox(false);
		dictManager.hideRemainingItems();
		contentFrame.setVisibility(View.VISIBLE);
		if (hideToolBar == false)
			bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
		drawerSideContainer.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		headerBar6.setVisibility(View.VISIBLE);
		bottomBar3.setVisibility(autoScroll ? View.VISIBLE : View.GONE);
		copyrightView.setVisibility(View.VISIBLE);
	}
	
	private void restoreMainView()
	{
		dictManager.setRandomOrder(false);		//确保直接显示字典主页面时，总是按原序排列。
		if (ActionModeManager.actionMode != null)
		{
			ActionModeManager.actionMode.prepareContent();
		}
        if (compactMode == false)
        {
            contentFrame.setVisibility(View.GONE);
            if (hideToolBar == false)
                bottomBar4.setVisibility(View.GONE);
        }
        else
        {
            if (hideToolBar == false)
                bottomBar4.setVisibility(fuzzyEnabled ? View.VISIBLE : View.GONE);
        }
		appTitle = getResources().getString(R.string.app_name);
		copyrightView.setVisibility(compactMode ? View.VISIBLE : View.GONE);
		// The layout animation is attached only when the container is not yet visible, so it plays
		// when the container appears, not on every restore.
		if (drawerSideContainer.getVisibility() != View.VISIBLE)
		{
			drawerSideContainer.setLayoutAnimation(drawerLayoutAnimation);
		}
		drawerSideContainer.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		headerBar6.setVisibility(View.VISIBLE);
		bottomBar3.setVisibility((autoScroll && hasLeftPanel) ? View.VISIBLE : View.GONE);
		// Only view modes 2 and 3 have the history panel open. It slides out and the detail layout
		// comes back before viewMode is reset to 0.
		if (viewMode == 3 || viewMode == 2)
		{
			historyFrame.startAnimation(slideOutAnimation);
			historyFrame.setVisibility(View.GONE);
			browseLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			this.invalidateOptionsMenu();
		}
		viewMode = 0;
		dictManager.clearLoading();
		dictManager.stopTts();
		dictManager.stopAudio();
		dictManager.resetAnchors();
		confirmDelete = false;
		
		if (autoFillClipboard)
		{
			String text = this.readClipboard();
			// Clipboard text is copied in only if it is non-empty, shorter than
			// MainApp.maxInputLength, and different from the text last copied. This stops the same
			// clipboard text from refilling the box on each restore.
			if (text != null && text.length() > 0 && text.length() < MainApp.maxInputLength && text.equals(clipboardText) == false)
			{
				clipboardText = text;
				searchEdit.setText(text);
			}
		}
		animateSearchBox(true);
	}
	
	private List<DictItem> dictItems = null;
	public Toaster toaster = null;
	private void fuzzySearch()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.fuzzy_dlg_input, null);
		final EditText editText = (EditText)view.findViewById(R.id.editText1);
		final CheckBox allCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
		final CheckBox oldModeCheckBox = (CheckBox)view.findViewById(R.id.checkBox2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fuzzy_dlg_title);
		builder.setView(view);
		editText.setText(fuzzyQuery);
		editText.selectAll();
        final CheckBox limitCheckBox1 = (CheckBox) view.findViewById(R.id.check_limit1);
		final CheckBox limitCheckBox2 = (CheckBox) view.findViewById(R.id.check_limit2);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		limitCheckBox1.setChecked(sp.getBoolean("FuzzySearchCheck1", true));
		limitCheckBox2.setChecked(sp.getBoolean("FuzzySearchCheck2", true));
		oldModeCheckBox.setChecked(sp.getBoolean("FuzzyOldMode", true));
		
		// One-element arrays let the anonymous spinner listeners change these indices.
		final int[] spinner1Index = new int[1];
		spinner1Index[0] = sp.getInt("FuzzySearchSpinner1", 2);
		// Stored indices are clamped to the bounds of items and items2 below (0..7 and 0..3). The
		// defaults 2 and 3 select 100 and 100000.
		if (spinner1Index[0] < 0 || spinner1Index[0] > 7)
			spinner1Index[0] = 2;
		final int[] spinner2Index = new int[1];
		spinner2Index[0] = sp.getInt("FuzzySearchSpinner2", 3);
		if (spinner2Index[0] < 0 || spinner2Index[0] > 3)
			spinner2Index[0] = 3;
		
		String[] array = { "10", "50", "100", "200", "300", "500", "1000", "10000" };
		final int[] items = { 10, 50, 100, 200, 300, 500, 1000, 10000 };
		Spinner spinner1 = (Spinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter1);
		spinner1.setSelection(spinner1Index[0], true);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        @Override  
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
	        	spinner1Index[0] = arg2;
	        }  
	        @Override  
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }  
	    });  
		
		String[] array2 = { "100", "1000", "10000", "100000" };
		final int[] items2 = { 100, 1000, 10000, 100000 };
		Spinner spinner2 = (Spinner) view.findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array2);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		spinner2.setSelection(spinner2Index[0], true);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	        @Override  
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
	        	spinner2Index[0] = arg2;
	        }  
	        @Override  
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }  
	    });  
		
		final ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
		final LinearLayout morelinearLayout1 = (LinearLayout)view.findViewById(R.id.morelinearLayout1);
		final LinearLayout morelinearLayout2 = (LinearLayout)view.findViewById(R.id.morelinearLayout2);
		morelinearLayout1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (morelinearLayout2.getVisibility() == View.GONE)
				{
					updateSearchFocus(editText, false, allowClick, 200);
					morelinearLayout2.setVisibility(View.VISIBLE);
					imageView1.setImageResource(R.drawable.dlg_bt_more2);
				}
				else 
				{
					morelinearLayout2.setVisibility(View.GONE);
					imageView1.setImageResource(R.drawable.dlg_bt_more1);
				}
			}
		});

		final ListView listView1 = (ListView)view.findViewById(R.id.listView1);
		final ItemListAdapter adapter;
		int currentEntry = dictManager.getDictManager().findActiveEntry();
		// dictItems is built once and reused, so selections carry over between dialogs. Entries
		// that are null, not installed or checked are left out.
		if (dictItems == null)
		{
			dictItems = new ArrayList<DictItem>();
			int j=0, count = dictManager.getDictManager().getEntryCount();
			for (int i=0; i<count; i++)
			{
				DictEntry entry = dictManager.getDictManager().getEntry(i);
				if (entry == null || entry.installed == false || entry.checked == true)
				{
					// currentEntry is turned from an entry index into an index in dictItems. For
					// example, with active entry 3 and entry 1 skipped, it becomes 2.
					if (j < currentEntry)
						currentEntry--;
					continue;
				}
				DictItem item = new DictItem();
				item.name = entry.summary;
				item.type = entry.level;
				item.icon = entry.icon;
				item.sortOrder = i;
				item.selected = false;
				dictItems.add(item);
				j++;
			}
		}
		else 
		{
			// The reused list still needs the same index adjustment, so the skip rules here must
			// match the building loop above.
			int j=0, count = dictManager.getDictManager().getEntryCount();
			for (int i=0; i<count; i++)
			{
				DictEntry entry = dictManager.getDictManager().getEntry(i);
				if (entry == null || entry.installed == false || entry.checked == true)
				{
					if (j < currentEntry)
						currentEntry--;
					continue;
				}
				j++;
			}
		}
		if (dictItems.size() > 0)
		{
			int i, count = 0;
			for (i=0; i<dictItems.size(); i++)
			{
				if (dictItems.get(i).selected)
					count++;
			}
			// If every item is selected, "all" starts ticked. If none is selected, the current
			// dictionary is selected so the search has a target.
			if (count == dictItems.size())
			{
				allCheckBox.setChecked(true);
			}
			else if (count == 0 && currentEntry >= 0 && currentEntry < dictItems.size())
			{
				dictItems.get(currentEntry).selected = true;
			}
			
	        adapter = new ItemListAdapter(this, dictItems, 2, currentEntry);
	        listView1.setAdapter(adapter);
	        listView1.setSelection(currentEntry);
	        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
				{		// 确定是否选中
					DictItem item = dictItems.get(pos);
					item.selected = !item.selected;
					adapter.notifyDataSetChanged();
				}
			});
	        final int currentItem = currentEntry;
	        allCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					boolean flag = allCheckBox.isChecked();
					int i, count = dictItems.size();
					if (flag)
					{
						for (i=0; i<count; i++)
						{
							dictItems.get(i).selected = true;
						}
					}
					else 
					{
						for (i=0; i<count; i++)
						{
							dictItems.get(i).selected = false;
						}
						// Unticking "all" still leaves the current dictionary selected.
						if (currentItem >= 0 && currentItem < dictItems.size())
						{
							dictItems.get(currentItem).selected = true;
						}
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		final int[] items3 = items;
		final int[] items4 = items2;
		final int currentItem = currentEntry;
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				editor.putBoolean("FuzzySearchCheck1", limitCheckBox1.isChecked());
				editor.putBoolean("FuzzySearchCheck2", limitCheckBox2.isChecked());
				editor.putBoolean("FuzzyOldMode", oldModeCheckBox.isChecked());
				editor.putInt("FuzzySearchSpinner1", spinner1Index[0]);
				editor.putInt("FuzzySearchSpinner2", spinner2Index[0]);
				// Preferences are committed before the empty-query check, so the limits and
				// options are kept even when no search starts.
				editor.commit();
				
				updateSearchFocus(editText, false, false, 50);
				fuzzyQuery = editText.getText().toString();
				if (fuzzyQuery == null || fuzzyQuery.length() < 1)
					return;
				if (fuzzyWorker == null)
					fuzzyWorker = new SearchThreadHandler();
				// Full-width ？ and ＊ are turned into ASCII wildcards. In old mode the query is
				// then wrapped in *, e.g. "ab?" becomes "*ab?*".
				fuzzyQuery = fuzzyQuery.replace('？', '?');
				fuzzyQuery = fuzzyQuery.replace('＊', '*');
				if (oldModeCheckBox.isChecked())
				{
					if (fuzzyQuery.startsWith("*") == false)
						fuzzyQuery = "*" + fuzzyQuery;
					if (fuzzyQuery.endsWith("*") == false)
						fuzzyQuery = fuzzyQuery + "*";
				}
				int limit1 = items3[spinner1Index[0]];
				int limit2 = items4[spinner2Index[0]];
				// An unticked limit is passed as -1.
				if (limitCheckBox1.isChecked() == false)
					limit1 = -1;
				if (limitCheckBox2.isChecked() == false)
					limit2 = -1;
				
				// The list is taken before dictItems may be cleared, so this search still gets the
				// current selection.
				List<DictItem> list = dictItems;
				if (dictItems.size() > 0)
				{
					int i, count = 0;
					for (i=0; i<dictItems.size(); i++)
					{
						if ((dictItems.get(i)).selected)
							count++;
					}
					// The list is only rebuilt next time when exactly the current dictionary is
					// selected.
					if (count == 1 && currentItem >= 0 && currentItem < dictItems.size() && (dictItems.get(currentItem)).selected)
					{
						// only the current dictionary is selected: rebuild the list next time
						dictItems = null;
					}
				}
				
				startFuzzySearch(fuzzyQuery, list, limit1, limit2);
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.show();
		updateSearchFocus(editText, true, allowClick, 200);
	}
}
