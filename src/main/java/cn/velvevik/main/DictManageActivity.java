/*
 * Builds a settings screen with a toolbar, a side drawer and a five-page tab pager whose pages are
 * fragments for dictionaries, word lists, online dictionaries, downloads and audio libraries.
 * onCreate takes the theme colors into primaryColor and textColor before setupViewPager reads them
 * for the tab strip. Drawer clicks are posted to menuHandler, which either switches tabs, shows
 * the about dialog, or saves dictionary settings, reloads them and replaces this activity with
 * another one. A broadcast receiver registered in onCreate and unregistered in onDestroy forwards
 * download progress to the download page.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import java.lang.reflect.Field;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.SkinStyle;
import cn.velvevik.lib.UpdateChecker;

/**
 * 管理词典和用户词库
 *
 */
public class DictManageActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private MsgReceiver msgReceiver;
	/**
	 * Set from the "AutoSearch" intent extra in onCreate and cleared the first time
	 * consumeAutoSearch reads it.
	 */
	boolean autoSearch;
	/**
	 * Default colors used only when no theme supplies a title bar color; onCreate may overwrite
	 * both before the tab strip is styled.
	 */
	int primaryColor = 0xFF29A8FF;
	int textColor = 0xFF1F5D5C;

	/**
	 * Kept in step with the drawer by the toggle callbacks in onCreate and exposed through
	 * isDrawerOpen.
	 */
	private boolean drawerOpen = false;
	/**
	 * Tab index requested by the "Page" intent extra; applied once at the end of setupViewPager.
	 */
	private int initialPage = 0;
	//菜单事件处理
	MenuHandler menuHandler = new MenuHandler();

	public LayoutAnimationController listAnimation;
	public ToastHelper toastHelper;

	//按比例加深颜色
	private int darken(int color, float k) {
		// Scales each RGB channel by 1 - k and drops alpha, since Color.rgb returns an opaque
		// color. For 0xFF29A8FF with k = 0.2: red 41 becomes floor(32.8) = 32, green 168 becomes
		// 134 and blue 255 becomes 204.
		float q = 1 - k;
		int r = (int) Math.floor(q * ((color >> 16) & 0xFF));
		int g = (int) Math.floor(q * ((color >> 8) & 0xFF));
		int b = (int) Math.floor(q * (color & 0xFF));
		return Color.rgb(r, g, b);
	}

	/**
	 * pageIndex is not read, so every page gets the same strip and toolbar colors.
	 */
	private void applyColors(int pageIndex) {
		tabStrip.setBackgroundColor(primaryColor);
		tabStrip.setTextColor(textColor);
		tabStrip.setIndicatorColor(darken(primaryColor, 0.2f));
		toolbar.setBackgroundColor(primaryColor);
	}

	/**
	 * Settings are saved and reloaded before the main activity starts, so it sees the current
	 * dictionary state. finish runs before startActivity so this screen is not left on the back
	 * stack.
	 */
	private void openMainPage(int pageId) {
		MainApp.getHelper().getDictManager().saveSettings(this);
		MainApp.getHelper().getDictManager().reloadAll();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("EXTRA_RESULT_ID", 101);
		intent.putExtra("EXTRA_GOTO_ID", pageId);
		finish();
		startActivity(intent);
	}

	/**
	 * Must run after the theme colors are chosen in onCreate, because setupTabStrip reads
	 * primaryColor and textColor.
	 */
	private void setupViewPager() {
		//ViewPager控件，对应于<android.support.v4.view.ViewPager>
		//设置导航条
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		//滑动控件
		viewPager = (ViewPager) findViewById(R.id.pager);
		//创建适配器
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
		//设置ViewPager适配器
		viewPager.setAdapter(pagerAdapter);
		//加载导航条控件
		tabStrip.setViewPager(viewPager);
		//设置切换监听器，便于切换页时更新页样式
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				applyColors(pageIndex);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		//设置pagerTabStrip控件的样式，如导航条颜色
		setupTabStrip();

		// Page 0 is already the pager's default, so only positive indexes need a call; negative
		// values are ignored here.
		if (initialPage > 0) {
			viewPager.setCurrentItem(initialPage);
		}
	}

	//设置pagerTabStrip控件的样式，如导航条颜色
	private void setupTabStrip() {
		tabStrip.setIndicatorColor(darken(primaryColor, 0.2f));
		tabStrip.setDividerColor(Color.TRANSPARENT);
		tabStrip.setBackgroundColor(primaryColor);
		// Converts dp to pixels for the current density and truncates; at density 2.0 the 1 dp
		// underline is 2 px and the 5 dp indicator 10 px.
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics()));
		tabStrip.setSelectedTextColor(Color.WHITE);
		tabStrip.setTextColor(textColor);
	}

	private void openSetup() {
		MainApp.getHelper().getDictManager().saveSettings(this);
		MainApp.getHelper().getDictManager().reloadAll();
		Intent intent = new Intent(this, SetupActivity.class);
		finish();
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		autoSearch = false;
		toastHelper = new ToastHelper(this);
		// setTheme and applyLanguage run before super.onCreate and setContentView so the inflated
		// layout uses that theme and locale.
		if (MainApp.listIndex == 0) {
			setTheme(R.style.My_Theme_NoTitleBar);
		}
		MainApp.getInstance().applyLanguage(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dict_manage);
		setTitle(R.string.filesetup_name);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.listview_enter);
		listAnimation = new LayoutAnimationController(anim);
		listAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
		listAnimation.setDelay(0.1f);

		// Registration here is paired with unregisterReceiver in onDestroy; the receiver handles
		// only the single action added to the filter.
		msgReceiver = new MsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.velvevik.main.RECEIVER");
		registerReceiver(msgReceiver, filter);

		autoSearch = intent.getBooleanExtra("AutoSearch", false);
		initialPage = intent.getIntExtra("Page", 0);
		if (MainApp.fullScreen) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			// Only on KitKat, where the status bar is made translucent, the toolbar is pushed down
			// by the status bar height. In this branch fullScreen is false, so the padding is
			// always getStatusBarHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				toolbar.setPadding(0, MainApp.fullScreen ? 0 : getStatusBarHeight(), 0, 0);
			}
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Value 1 locks portrait, 2 locks landscape, and any other value leaves the requested
		// orientation unchanged.
		if (MainApp.orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (MainApp.orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// A listIndex inside the themes list picks that SkinStyle; otherwise the current theme is
		// used, and a titleBarColor of 0 there keeps the default colors with a black status bar.
		if (MainApp.listIndex < MainApp.themes.size()) {
			SkinStyle style = MainApp.themes.get(MainApp.listIndex);
			toolbar.setBackgroundColor(style.titleBarColor);
			primaryColor = style.titleBarColor;
			textColor = style.searchEditColor;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The mask keeps the RGB bits and reduces alpha to at most 0xE0 before the color
				// is passed to blendColors.
				getWindow().setStatusBarColor(DictManageFragment.blendColors(style.titleBarColor & 0xe0ffffff, 0xFF000000));
			}
		}
		else {
			if (MainApp.currentTheme.titleBarColor == 0) {
				toolbar.setBackgroundColor(primaryColor);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(0xFF000000);
				}
			}
			else {
				toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
				primaryColor = MainApp.currentTheme.titleBarColor;
				textColor = MainApp.currentTheme.searchEditColor;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(DictManageFragment.blendColors(MainApp.currentTheme.titleBarColor & 0xe0ffffff, 0xFF000000));
				}
			}
		}
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// Not null here because setSupportActionBar was called with the toolbar earlier in this
		// method.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		View drawerView = drawerLayout.findViewById(R.id.drawer_view);
		// All seven drawer items share one listener, which tells them apart by view id.
		drawerView.findViewById(R.id.menu1).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu2).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu3).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu4).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu5).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu_about).setOnClickListener(menuClickListener);
		drawerView.findViewById(R.id.menu_return).setOnClickListener(menuClickListener);
		
		android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerOpened(View view) {
				drawerOpen = true;
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View view) {
				drawerOpen = false;
				invalidateOptionsMenu();
			}
		};
		// syncState makes the toolbar icon reflect the drawer's current open state before the
		// listener is attached.
		drawerToggle.syncState();
		
		drawerLayout.setDrawerListener(drawerToggle);

		// Called last so the pager and tab strip are built with the final theme colors.
		setupViewPager();
	}

	//通过反射读取系统状态栏高度，失败时返回0
	public int getStatusBarHeight() {
		// Looks up the platform's internal status_bar_height dimension id by reflection and
		// converts it to pixels; any failure along the way is caught and 0 is returned.
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//各标签页适配器
	public class TabPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Loaded once from resources; getPageTitle indexes it directly by page position.
		 */
		private final String[] tabTitles;

		public TabPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
			super(fm);
			this.tabTitles = context.getResources().getStringArray(R.array.dict_manage_tab);
		}

		@Override
		public int getCount() {
			// The page count must match the cases 0 to 4 below. The dict_manage_tab array needs at
			// least 5 entries, or getPageTitle(position) throws.
			return 5;
		}

		/**
		 * 决定每页的显示对象
		 */
		@Override
		public Fragment getItem(int position) {
			// Any position outside 1 to 4 falls through to the dictionary page fragment.
			switch (position) {
				case 0:
				default:
					return DictManageFragment.getInstance(position);
				case 1:
					return WordListFragment.getInstance(position);
				case 2:
					return OnlineDictFragment.getInstance(position);
				case 3:
					return DictDownloadFragment.getInstance(position);
				case 4:
					return AudioLibraryFragment.getInstance(position);
			}
		}

		/**
		 * 决定每页标题
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return this.tabTitles[position];
		}
	}

	public void sendToFirstTab(final int profileIndex) {
		try {
			// Any exception, including a failed cast, is swallowed; if loadProfileAt throws, the
			// pager stays on its current page.
			DictManageFragment fragment = (DictManageFragment) pagerAdapter.getItem(0);
			fragment.loadProfileAt(profileIndex);
			viewPager.setCurrentItem(0);
		}
		catch (Exception error) {
		}
	}

	public boolean consumeAutoSearch() {
		// Returns true at most once per true extra, so a later caller sees false.
		boolean result = autoSearch;
		autoSearch = false;
		return result;
	}

	public boolean isDrawerOpen() {
		return drawerOpen;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 100 is forwarded to the first page, whatever the request code was.
		if (resultCode == 100) {
			DictManageFragment fragment = (DictManageFragment) pagerAdapter.getItem(0);
			fragment.handleOpenFileResult(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view id travels in arg1. The drawer starts closing at once, and the chosen
			// action runs 180 ms later on menuHandler.
			Message message = new Message();
			message.what = 0;
			message.arg1 = v.getId();
			menuHandler.sendMessageDelayed(message, 180);
			drawerLayout.closeDrawers();
		}
	};

	public class MenuHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// Items 1 to 3 and the return item open the main page with ids 1, 2, 3 and 0; item 4
			// stays here and shows the first tab. Unknown ids do nothing.
			switch (message.arg1) {
				case R.id.menu1:
					openMainPage(1);
					break;
				case R.id.menu2:
					openMainPage(2);
					break;
				case R.id.menu3:
					openMainPage(3);
					break;
				case R.id.menu4:
					viewPager.setCurrentItem(0);
					break;
				case R.id.menu5:
					openSetup();
					break;
				case R.id.menu_return:
					openMainPage(0);
					break;
				case R.id.menu_about:
					showAboutDialog();
					break;
			}
		}
	}

	/**
	 * The OK button only dismisses the dialog. The update button first checks the network and
	 * shows an error toast without a progress dialog when none is available.
	 */
	public void showAboutDialog() {
		View aboutView = LayoutInflater.from(this).inflate(R.layout.dlg_about, null);
		Builder aboutBuilder = new Builder(this);
		aboutBuilder.setTitle(R.string.about_bluedict);
		aboutBuilder.setIcon(R.drawable.icon);
		aboutBuilder.setView(aboutView);
		aboutBuilder.setPositiveButton(R.string.dialog_about_button_ok,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramDialogInterface,
										int paramInt) {
					}
				});
		aboutBuilder.setNegativeButton(R.string.dialog_about_button_update,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramDialogInterface,
										int paramInt) {
						final ProgressDialog checkProgress = new ProgressDialog(
								DictManageActivity.this);
						UpdateChecker checker = new UpdateChecker(
								DictManageActivity.this, 0x321, checkProgress, true);
						if (!UpdateChecker
								.isNetworkAvailable(getApplicationContext())) {
							checker.showToast(
									getResources().getString(
											R.string.msg_update_error2),
									true);
							return;
						}
						// The progress dialog is shown before checkUpdate so it is visible while
						// the check runs.
						checkProgress.show();
						checkProgress.setMessage(getResources().getString(
								R.string.msg_update_check));
						checker.checkUpdate();
					}
				});
		aboutBuilder.show();
	}

	public void refreshDictList() {
		// Relies on page 1 being a WordListFragment, as getItem returns for that position.
		WordListFragment fragment = (WordListFragment) pagerAdapter.getItem(1);
		fragment.refreshList();
	}

	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An id of 0, which is also the default when the extra is missing, means no update is
			// forwarded.
			int dictId = intent.getIntExtra("id", 0);
			int state = intent.getIntExtra("stat", 0);
			// 更新下载页中对应词典的状态
			if (dictId != 0) {
				try {
					// Exceptions from the cast or the update are ignored, so a bad broadcast
					// cannot crash the activity.
					DictDownloadFragment fragment = (DictDownloadFragment) pagerAdapter.getItem(3);
					if (fragment != null) {
						fragment.updateDownloadState(dictId, state);
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the two listed brands the menu key is consumed on both down and up. Back saves
		// settings and goes to the main page instead of the default back
		// action.
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainApp.getHelper().getDictManager().saveSettings(this);
			MainApp.getHelper().getDictManager().reloadAll();
			openMainPage(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown so the menu key is consumed on the way up too on those brands.
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "Meizu".equalsIgnoreCase(Build.BRAND))) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
