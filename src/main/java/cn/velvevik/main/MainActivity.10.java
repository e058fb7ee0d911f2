package cn.velvevik.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.ListItem;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements
        GestureDetector.OnGestureListener {
    private LayoutAnimationController listAnimation;
    private boolean pendingRefresh;
    private boolean paused;
    private RefreshListView refreshListView;
    private int layoutWidth;
    private int layoutHeight;
    private int retryCount;
    private int resultMode;
    private boolean addCounts;
    private boolean splitMode;
    private boolean fullScreen;
    private boolean fastScroll;
    private ListView historyListView2;
    private FrameLayout contentFrame;
    private int leftLayoutWeight;
    private LinearLayout bottomBar;
    private LinearLayout contentLayout;
    private FastScrollView fastScrollView;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private boolean clipboardMonitoring;
    private boolean initialized;
    private Toolbar toolbar;
    public EditText searchEdit;
    public int dictLevel;
    private int viewMode = 0;
    private int historyMode = 0;
    private boolean firstStart = true;
    /**
     * Toolbar1 has 10 slots and toolbar2 has 13. Indices are used directly in the menu and
     * settings code.
     */
    private boolean[] toolbar1Enable = new boolean[10];
    private ImageButton[] toolbar1Buttons = new ImageButton[10];
    private int[] toolbar1Order = new int[10];
    private boolean[] toolbar2Enable = new boolean[13];
    private ImageButton[] toolbar2Buttons = new ImageButton[13];
    private boolean toolbar1Changed = false;
    private boolean toolbar2Changed = false;
    public DictResultController dictManager = null;
    private KeywordListController historyAdapter = null;
    boolean inCall = false;
    private boolean searchOne = false;
    private int autoSoundCount = 0;
    private boolean clipboardSearch = false;
    private boolean notificationEnabled = false;
    private boolean turnPageByVolKey = true;
    private boolean toolbarVisible = false;
    private int compactSetting = 1;
    private boolean compactMode = false;
    private boolean exitOnDestroy = true;
    private boolean popupWindow = false;
    private boolean backToMain = false;
    private boolean confirmDelete = false;
    private boolean groupChanged = true;
    public boolean dictFlag = true;
    private boolean hasSpeechRecognizer = true;
    private List<ListItem> cachedItems = null;
    
	MenuHandler clickHandler = new MenuHandler();
    private android.support.v7.view.b actionMode = null;

    class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {// 当电话状态改变时触发
			// Events are ignored unless inCall is set. When a call ends, message 0 with arg1 1 is
			// posted. On ringing, pending message-0 posts are dropped and audio stops.
			if (inCall) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (autoNextHandler != null) {
						Message message = new Message();
						message.what = 0;
						message.arg1 = 1;
						autoNextHandler.sendMessage(message);
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (autoNextHandler != null)
						autoNextHandler.removeMessages(0);
					dictManager.stopAudio();
					break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only just before a deliberate restart in onNewIntent, so destroying this
		// instance then keeps the process alive. It is set back to true so the next destroy
		// behaves normally.
		if (!exitOnDestroy) {
			exitOnDestroy = true;
			return;
		}

		// When setup never finished or inCall is false, the process is killed here and none of the
		// steps below run.
		if (!initialized || !inCall) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		// With popupWindow or clipboardMonitoring on, the process is kept and the background
		// service is started with the three clipboard flags. From API 26 such a start must go
		// through startForegroundService.
		if (!popupWindow && !clipboardMonitoring) {
			// When confirmDelete is set, nothing is released and the process stays alive.
			if (!confirmDelete) {
				if (dictManager != null) {
					dictManager.release();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			Intent intent = new Intent(this, BDPService.class);
			intent.putExtra("ClipboardEnglish", MainApp.clipboardEnglish);
			intent.putExtra("ClipboardChinese", MainApp.clipboardChinese);
			intent.putExtra("ClipboardOther", MainApp.clipboardOther);
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(intent);
			else
				startService(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On LGE and Meizu devices the menu key is swallowed on both key-down and key-up.
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		
		if (!initialized) {
			return super.onKeyDown(keyCode, event);
		}
		
		// Keys are handled in this order: an open action mode, then the open drawer. While
		// dictManager is null or not ready, every key is consumed.
		if (actionMode != null) {
			actionMode.c();
			return true;
		}

		if (drawerLayout.j(drawerView)) {
			drawerLayout.b();
			return true;
		}
		
		if (dictManager == null) {
			return true;
		}
		
		if (!dictManager.isReady()) {
			return true;
		}

		// Back in view 1 unwinds step by step: the DictView action mode, dictManager's own back
		// handling, then the result history. Only when all of these have nothing left does it
		// exit, close a panel, or leave for view 0.
		if (viewMode == 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (DictView.actionMode != null) {
					DictView.actionMode.c();
					return true;
				}

				if (dictManager.handleBack(true)) {
					return true;
				}

                DictResultController.HistoryEntry history = dictManager.popHistory();
                if (history != null) {
                    dictManager.restoreHistory(history);
                    // The sound plays only when the restored query is found again.
                    if (dictManager.search(history.query, false, searchOne, false, 0, 0, 0)) {
                        autoPlaySound(autoSoundCount, false);
                    }
                    return true;
                }

				if (confirmDelete) {
					requestExit();
					return true;
				}

				if (historyMode == 3) {
					toggleFavoritePanel(false);
				} else if (historyMode == 2) {
					toggleHistoryPanel(false, false, true);
				} else if (compactMode) {
					if (backToMain) {
						goBackToMain();
					} else {
						requestExit();
					}
				} else {
					switchView(0);
					searchEdit.selectAll();
				}
				return true;
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				switchView(0);
				searchEdit.selectAll();
				return true;
			}
		} else if (viewMode == 2 || viewMode == 3) {
			// viewMode 2 lists history and 3 lists favorites; back in either returns to view 0.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switchView(0);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				switchView(0);
				searchEdit.selectAll();
				return true;
			}
		} else if (viewMode == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (backToMain) {
					goBackToMain();
				} else {
					requestExit();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys go to onVolumeKey (+1 for up, -1 for down) while media is active,
			// outside view 1, or with page turning off. Otherwise they scroll the result.
			if (dictManager.isMediaActive() || viewMode != 1 || !turnPageByVolKey) {
                onVolumeKey(1);
			} else {
				if (viewMode == 1 && turnPageByVolKey && fastScrollView.getScrollY() > 0) {
					// A page turn keeps 30 px of overlap. With scrollY 1000 and height 800, volume
					// up scrolls to 230 and volume down to 1770. Up acts only while scrollY is
					// above 0, and down only while the viewport ends short of contentLayout's
					// height.
					int position = fastScrollView.getScrollY() - fastScrollView.getHeight() + 30;
					fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), position);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (dictManager.isMediaActive() || viewMode != 1 || !turnPageByVolKey) {
                onVolumeKey(-1);
			} else {
				if (viewMode == 1 && turnPageByVolKey && fastScrollView.getScrollY() + fastScrollView.getHeight() < contentLayout.getHeight()) {
					int position = fastScrollView.getScrollY() + fastScrollView.getHeight() - 30;
					fastScrollView.smoothScrollTo(fastScrollView.getScrollX(), position);
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		
		// This mirrors onKeyDown. While volume keys turn pages in view 1, the key-up is consumed
		// too and is not passed to super.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && viewMode == 1 && turnPageByVolKey) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private class SearchCallBack implements SearchView.c {
		@Override
		public boolean a(String newText) {
			return true;
		}

		/**
		 * Filtering happens only in this callback, with the trimmed query. The last argument is
		 * true for history and false for favorites.
		 */
		@Override
		public boolean b(String query) {
			if (historyAdapter != null) {
				if (viewMode == 2) {
					// 更新历史列表
					historyAdapter.filter(dictManager.getHistory(),
							dictManager.getConfig().getTypeface(), MainApp.listIndex, query.trim(), true);
				} else if (viewMode == 3) {
					// 更新收藏夹列表
					historyAdapter.filter(dictManager.getFavorites(),
							dictManager.getConfig().getTypeface(), MainApp.listIndex, query.trim(), false);
				}
			}
			return true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// Both extras default to 0. Goto values 1, 2 and 3 switch to views 0, 2 and 3; any
			// other value keeps the current view.
			int resultId = intent.getIntExtra("EXTRA_RESULT_ID", 0);
			switch (intent.getIntExtra("EXTRA_GOTO_ID", 0)) {
			case 1:
				switchView(0);
				break;
			case 2:
				switchView(2);
				break;
			case 3:
				switchView(3);
				break;
			}

			if (resultId == 100) {
				// 从设置页返回：先记下旧值，重新读取设置后比较哪些需要刷新
				int oldListIndex = MainApp.listIndex;
				boolean oldFastScroll = fastScroll;
				boolean oldNotification = notificationEnabled;
				boolean oldNightMode = MainApp.nightMode;
				boolean oldKeepBackground = MainApp.keepBackground;
				boolean oldCompactMode = compactMode;
				boolean oldToolbarVisible = toolbarVisible;
				int oldUiMode = MainApp.uiMode;
				loadPreferences(true);
				MainApp.mainStyle.setStyle(MainApp.contentStyle);
				MainApp.mainStyle.setScale(MainApp.contentScale);
				MainApp.mainStyle.setTheme(MainApp.contentTheme);
				MainApp.popupStyle.setStyle(MainApp.contentStyle);
				MainApp.popupStyle.setScale(MainApp.contentScale);
				MainApp.popupStyle.setTheme(MainApp.contentTheme);

				// A uiMode change restarts the activity. exitOnDestroy is cleared first so
				// onDestroy of this instance skips the process kill.
				if (oldUiMode != MainApp.uiMode) {
					Intent restart = new Intent();
					restart.setClass(this, MainActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					exitOnDestroy = false;
					if (MainApp.uiMode == 0) {
						MainApp.getInstance().applyUiMode(this, true);
					}
					finish();
					startActivity(restart);
					return;
				}

				// 词典、声音或字体目录改变时需要重新启动
				String mdxDir = dictManager.getConfig().getMdxDir();
				String soundDir = dictManager.getConfig().getSoundDir();
				String fontDir = dictManager.getConfig().getFontDir();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String mdxDirSetting = prefs.getString("Mdx_Dir", mdxDir);
				String soundDirSetting = prefs.getString("Sound_Dir", soundDir);
				String fontDirSetting = prefs.getString("Font_Dir", fontDir);
				// An empty directory preference keeps the current directory. Any directory change
				// releases and saves state before the restart, again with exitOnDestroy cleared.
				String newMdxDir = mdxDirSetting.equals("") ? mdxDir : mdxDirSetting;
				String newSoundDir = soundDirSetting.equals("") ? soundDir : soundDirSetting;
				String newFontDir = fontDirSetting.equals("") ? fontDir : fontDirSetting;
				if (!mdxDir.equals(newMdxDir) || !soundDir.equals(newSoundDir) || !fontDir.equals(newFontDir)) {
					dictManager.release();
					dictManager.saveState();
					Intent restart = new Intent();
					restart.setClass(this, MainActivity.class);
					restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					exitOnDestroy = false;
					startActivity(restart);
					return;
				}

				if (oldNotification != notificationEnabled) {
					if (notificationEnabled) {
						showNotification();
					} else {
						cancelNotification();
					}
				}

				if (oldToolbarVisible != toolbarVisible && viewMode == 1 && !compactMode) {
					toolbar.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
				}

				applySplitMode(splitMode, false);
				setFullScreen(fullScreen);

				if (oldFastScroll != fastScroll) {
					fastScrollView.setFastScroll(fastScroll);
				}

				if (oldListIndex != MainApp.listIndex) {
					groupChanged = true;
					selectGroup(MainApp.listIndex);
					dictManager.setGroup(MainApp.listIndex);
					dictManager.updateGroup(MainApp.listIndex);
					refreshLists();
				}

				// Both toolbars keep the search-mode icon at index 2, and it is refreshed on every
				// return from settings.
				toolbar1Buttons[2].setImageResource(searchOne ? R.drawable.button_book
						: R.drawable.button_books);
				toolbar2Buttons[2].setImageResource(searchOne ? R.drawable.button_book
						: R.drawable.button_books);

				// The background is black only in night mode with keepBackground off; otherwise
				// the configured color is used.
				if (oldKeepBackground != MainApp.keepBackground || oldNightMode != MainApp.nightMode) {
					resetLayout();
					applyBackgroundColor(!MainApp.keepBackground && MainApp.nightMode ? Color.BLACK : MainApp.backgroundColor);
					dictManager.refreshStyle();
				}

				// 0：从不使用紧凑布局；1：仅在横屏时使用；其他：总是使用
				compactMode = compactSetting != 0 && (compactSetting != 1 || layoutWidth >= layoutHeight);
				updateLayoutSize(layoutWidth, layoutHeight);
				if (compactMode != oldCompactMode) {
					if (compactMode) {
						enterCompactMode();
					} else if (viewMode == 1) {
						showResultView();
					} else {
						resetLayout();
					}
				}

				applyClipboardSearch(clipboardSearch, false);
				dictManager.applySettings((Context) this);
				dictManager.setSearchOne(searchOne);
				dictManager.setResultMode(resultMode);
				dictManager.setDictFlag(dictFlag);
				dictManager.setDictLevel(dictLevel);
				if (viewMode == 0) {
					refreshInputList(true);
				}
			} else if (resultId == 101) {
				// On group reload the cached list is dropped. inCall follows whether loadGroup
				// succeeded, which also picks the empty view.
				refreshListView.setLayoutAnimation(listAnimation);
				cachedItems = null;
				if (dictManager.loadGroup(MainApp.listIndex)) {
					inCall = true;
					retryCount = 0;
					updateEmptyView(false, false);
				} else {
					inCall = false;
					updateEmptyView(true, false);
				}
				String text = searchEdit.getText().toString().trim();
				if (text.length() > 0) {
					searchEdit.setText(text);
				}
			} else if (resultId == 102) {
				String headword = intent.getStringExtra("HEADWORD");
				if (headword != null && !headword.equals("")) {
					dictManager.lookup(headword, null, null);
				}
			} else {
				// An empty HEADWORD is ignored. In view 1 the word is looked up in place;
				// otherwise it goes through handleIncomingIntent.
				if (resultId == 110) {
					String headword = intent.getStringExtra("HEADWORD");
					if (headword == null || headword.equals("")) {
						return;
					}
					if (viewMode == 1) {
						dictManager.lookup(headword, null, null);
						return;
					}
				} else {
					// Other result IDs replace the stored intent, so later getIntent calls return
					// this one.
					setIntent(intent);
				}
				handleIncomingIntent(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until inCall is set, an empty menu is shown.
		if (!inCall) {
			return true;
		}

		// While the drawer is open, no app menu items are added.
		if (drawerLayout.j(drawerView)) {
			return super.onCreateOptionsMenu(menu);
		}

		if (viewMode == 0 || viewMode == 1) {
			getMenuInflater().inflate(R.menu.main, menu);
			
			if (MainApp.getInstance().getLockType() != 5) {
				menu.findItem(R.id.menu_change_password).setVisible(false);
			}

			if (!hasSpeechRecognizer) {
				MenuItem menuItem = menu.findItem(R.id.menu_speak);
				android.support.v4.view.f.a(menuItem, 0);
			}
			
			if (compactMode) {
				// In compact layout, enlarging is disabled when the weight is below 10, and
				// shrinking when it is above 60.
				if (leftLayoutWeight < 10) {
					menu.findItem(R.id.menu_add_size).setEnabled(false);
				}
				
				if (leftLayoutWeight > 60) {
					menu.findItem(R.id.menu_sub_size).setEnabled(false);
				}
			} else {
				menu.findItem(R.id.menu_add_size).setVisible(false);
				menu.findItem(R.id.menu_sub_size).setVisible(false);
			}

			// A menu entry is hidden when the toolbar1 button at the matching index is enabled.
			// Index 3 has no menu entry here.
			if (toolbar1Enable[0]) {
				menu.findItem(R.id.menu_list).setVisible(false);
			}
			
			if (toolbar1Enable[1]) {
				menu.findItem(R.id.menu_load).setVisible(false);
			}
			
			if (toolbar1Enable[2]) {
				menu.findItem(R.id.menu_search_mode).setVisible(false);
			}
			
			if (toolbar1Enable[4]) {
				menu.findItem(R.id.menu_fuzzy).setVisible(false);
			}

			if (toolbar1Enable[5]) {
				menu.findItem(R.id.menu_full_search).setVisible(false);
			}
		} else if (viewMode == 2 || viewMode == 3) {
			getMenuInflater().inflate(R.menu.history, menu);

			if (viewMode == 2) {
				menu.findItem(R.id.menu_add_counts).setChecked(addCounts);
			} else {
				menu.findItem(R.id.menu_add_counts).setVisible(false);
				menu.findItem(R.id.menu_group).setTitle(R.string.menu_histroy_group);
			}

			// Adapter mode 0 checks sort by count, 1 by time, and 2 by name.
			switch (historyAdapter.getMode()) {
			case 0:
				MenuItem menuItem = menu.findItem(R.id.menu_sort_count);
				menuItem.setChecked(true);
				break;
			case 1:
				menuItem = menu.findItem(R.id.menu_sort_time);
				menuItem.setChecked(true);
				break;
			case 2:
				menuItem = menu.findItem(R.id.menu_sort_name);
				menuItem.setChecked(true);
				break;
			}

			SearchView searchView = (SearchView) android.support.v4.view.g.a(menu.findItem(R.id.menu_search));
			if (searchView != null) {
				searchView.setOnQueryTextListener(new SearchCallBack());
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
}
