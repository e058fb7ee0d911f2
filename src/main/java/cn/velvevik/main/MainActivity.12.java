package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import cn.velvevik.bluedictpro.R;

// Builds and shows the custom toolbar configuration dialog and stores the chosen
// button layout and floating button settings.
public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

	private int viewMode = 0;
	private int historyMode = 0;
	
	private boolean[] buttonVisible = new boolean[10];//是否显示按钮
	private int[] toolbar1Order = new int[10];//按钮顺序
	/**
	 * buttonEnabled has thirteen entries for toolbar2, while buttonVisible has ten for toolbar1.
	 */
	private boolean[] buttonEnabled = new boolean[13];
	private boolean hasLeftPanel = false;
	private boolean fuzzyEnabled = false;
	private int[] toolbar2Order = new int[13];//按钮顺序
	private boolean hideToolBar = false;
	private boolean compactMode = false;
	
	private boolean settingsFlag;
	private ImageButton backButton;
	private boolean floatBtLoad;
	private boolean floatBtPrev;
	private boolean floatBtNext;
	private boolean floatBtUp;
	private boolean floatBtDown;
	private int firstBarIndex;
	private int dictIndex;
	
	private LinearLayout bottomPanel;
	private LinearLayout bottomBar3;
	private LinearLayout bottomBar4;
	private DrawerLayout drawerLayout;
	private View drawerView;
	
	/**
	 * Opens the toolbar customisation dialog, filled from the current fields and preferences.
	 * State changes only when OK is pressed; cancel keeps everything as it was.
	 */
	public void resetState() {
        // Showing a dialog needs a live activity window, so nothing is built once the activity is
        // finishing.
        if (this.isFinishing()) {
            return;
        }
        // The layout is inflated with no parent because the dialog supplies the container through
        // setView.
        final View toolsLayout = LayoutInflater.from(this)
                                               .inflate(R.layout.custom_toolbar, null);
        AlertDialog.Builder b=new AlertDialog.Builder(this);

        b.setTitle(R.string.custom_toolbar_title);
        b.setIcon(R.drawable.icon);
        b.setView(toolsLayout);
        // The background is 0xffcccccc when MainApp.listIndex is 0 or the platform is below
        // Honeycomb, and 0xffdddddd otherwise.
        toolsLayout.setBackgroundColor((MainApp.listIndex == 0 ||
                                           Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                ? 0xffcccccc : 0xffdddddd);

        // Array sizes follow the toolbars: ten toolbar1 entries, thirteen toolbar2 entries, four
        // float options and five float buttons. Index i of checkBox1, layout1, button1,
        // buttonVisible and toolbar1Order all refer to the same toolbar1 button, and likewise for
        // the toolbar2 arrays.
        final CheckBox[] checkBox1 = new CheckBox[10];
        final CheckBox[] checkBox2 = new CheckBox[13];final CheckBox[] checkBoxF = new CheckBox[4];	final CheckBox[] checkBoxFBT = new CheckBox[5];
        final LinearLayout[] layout1 = new LinearLayout[10];
        final LinearLayout[] layout2 = new LinearLayout[13];
        final LinearLayout mainLayout = (LinearLayout) toolsLayout.findViewById(
                R.id.mainLayout);
        final ImageButton[] button1 = new ImageButton[10];
        final ImageButton[] button2 = new ImageButton[13];

        button1[0] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button1);
        button1[1] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button2);
        button1[2] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button3);
        button1[3] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button4);
        button1[4] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button5);
        button1[5] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button6);
        button1[6] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button7);
        button1[7] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button8);
        button1[8] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button9);
        button1[9] = (ImageButton) toolsLayout.findViewById(R.id.toolbar1Button10);
        button2[0] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button1);
        button2[1] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button2);
        button2[2] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button3);
        button2[3] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button4);
        button2[4] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button5);
        button2[5] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button6);
        button2[6] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button7);
        button2[7] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button8);
        button2[8] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button9);
        button2[9] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button10);
        button2[10] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button11);
        button2[11] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button12);
        button2[12] = (ImageButton) toolsLayout.findViewById(R.id.toolbar2Button13);
        layout1[0] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout1);
        layout1[1] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout2);
        layout1[2] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout3);
        layout1[3] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout4);
        layout1[4] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout5);
        layout1[5] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout6);
        layout1[6] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout7);
        layout1[7] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout8);
        layout1[8] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout9);
        layout1[9] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar1Layout10);
        layout2[0] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout1);
        layout2[1] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout2);
        layout2[2] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout3);
        layout2[3] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout4);
        layout2[4] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout5);
        layout2[5] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout6);
        layout2[6] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout7);
        layout2[7] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout8);
        layout2[8] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout9);
        layout2[9] = (LinearLayout) toolsLayout.findViewById(R.id.toolbar2Layout10);
        layout2[10] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout11);
        layout2[11] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout12);
        layout2[12] = (LinearLayout) toolsLayout.findViewById(
                R.id.toolbar2Layout13);
        // The order of these lookups fixes which stored flag each checkbox shows and saves.
        // Reordering them swaps buttonVisible or buttonEnabled entries.
        checkBox1[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_list);
        checkBox1[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_load);
        checkBox1[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_search_mode);
        checkBox1[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_style);
        checkBox1[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_fuzzy);
        checkBox1[5] = (CheckBox) toolsLayout.findViewById(R.id.chk_full_search);
        checkBox1[6] = (CheckBox) toolsLayout.findViewById(R.id.chk_myfavorites);
        checkBox1[7] = (CheckBox) toolsLayout.findViewById(R.id.chk_history);
        checkBox1[8] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_setup);
        checkBox1[9] = (CheckBox) toolsLayout.findViewById(R.id.chk_setup);
        checkBox2[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_back);
        checkBox2[1] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_addfavorites);
        checkBox2[2] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_search_mode1);
        checkBox2[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_jmp);
        checkBox2[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_prev);
        checkBox2[5] = (CheckBox) toolsLayout.findViewById(R.id.chk_next);
        checkBox2[6] = (CheckBox) toolsLayout.findViewById(
                R.id.chk_myfavorites1);
        checkBox2[7] = (CheckBox) toolsLayout.findViewById(R.id.chk_history1);
        checkBox2[8] = (CheckBox) toolsLayout.findViewById(R.id.chk_sound);
        checkBox2[9] = (CheckBox) toolsLayout.findViewById(R.id.chk_auto_next);
        checkBox2[10] = (CheckBox) toolsLayout.findViewById(R.id.chk_exit);
        checkBox2[11] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_up);
        checkBox2[12] = (CheckBox) toolsLayout.findViewById(R.id.chk_dict_down);
	    checkBoxF[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_load);
	    checkBoxF[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_info);
	    checkBoxF[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_myfavorites);
	    checkBoxF[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_to_main);
	    checkBoxFBT[0] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_load);
	    checkBoxFBT[1] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_prev);
	    checkBoxFBT[2] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_next);
	    checkBoxFBT[3] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_up);
	    checkBoxFBT[4] = (CheckBox) toolsLayout.findViewById(R.id.chk_float_bt_down);
	    // When a key is absent, Float_Load and Float_Add default to checked and Float_Info and
	    // Float_ToMain to unchecked. The OK handler writes the same four keys, so names must
	    // match.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean timeUnfold_Load = prefs.getBoolean("Float_Load", true);
	    boolean timeUnfold_Info = prefs.getBoolean("Float_Info", false);
	    boolean timeUnfold_Favorites = prefs.getBoolean("Float_Add", true);
	    boolean timeUnfold_ToMain = prefs.getBoolean("Float_ToMain", false);
	    checkBoxF[0].setChecked(timeUnfold_Load);
	    checkBoxF[1].setChecked(timeUnfold_Info);
	    checkBoxF[2].setChecked(timeUnfold_Favorites);
	    checkBoxF[3].setChecked(timeUnfold_ToMain);
	    // The five float button boxes come from fields, not preferences, and OK writes them back
	    // only to those fields.
	    checkBoxFBT[0].setChecked(floatBtLoad);
	    checkBoxFBT[1].setChecked(floatBtPrev);
	    checkBoxFBT[2].setChecked(floatBtNext);
	    checkBoxFBT[3].setChecked(floatBtUp);
	    checkBoxFBT[4].setChecked(floatBtDown);
        // Rows are arranged from the saved orders before the listeners are attached.
        for (int i = 0; i < 10; i++) {
            applyLayout(1, i, 10, toolbar1Order, mainLayout,
                layout1);
        }

        for (int i = 0; i < 13; i++) {
            applyLayout(12, i, 13, toolbar2Order, mainLayout, layout2);
        }

        // One listener serves all 23 buttons and dispatches by view id. Toolbar1 buttons pass 1
        // with layout1[k] and toolbar2 buttons pass 12 with layout2[k]. Toolbar1 has only ten
        // cases.
        View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.toolbar1Button1:
                        setupView(1, mainLayout, layout1[0]);

                        break;

                    case R.id.toolbar2Button1:
                        setupView(12, mainLayout, layout2[0]);

                        break;

                    case R.id.toolbar1Button2:
                        setupView(1, mainLayout, layout1[1]);

                        break;

                    case R.id.toolbar2Button2:
                        setupView(12, mainLayout, layout2[1]);

                        break;

                    case R.id.toolbar1Button3:
                        setupView(1, mainLayout, layout1[2]);

                        break;

                    case R.id.toolbar2Button3:
                        setupView(12, mainLayout, layout2[2]);

                        break;

                    case R.id.toolbar1Button4:
                        setupView(1, mainLayout, layout1[3]);

                        break;

                    case R.id.toolbar2Button4:
                        setupView(12, mainLayout, layout2[3]);

                        break;

                    case R.id.toolbar1Button5:
                        setupView(1, mainLayout, layout1[4]);

                        break;

                    case R.id.toolbar2Button5:
                        setupView(12, mainLayout, layout2[4]);

                        break;

                    case R.id.toolbar1Button6:
                        setupView(1, mainLayout, layout1[5]);

                        break;

                    case R.id.toolbar2Button6:
                        setupView(12, mainLayout, layout2[5]);

                        break;

                    case R.id.toolbar1Button7:
                        setupView(1, mainLayout, layout1[6]);

                        break;

                    case R.id.toolbar2Button7:
                        setupView(12, mainLayout, layout2[6]);

                        break;

                    case R.id.toolbar1Button8:
                        setupView(1, mainLayout, layout1[7]);

                        break;

                    case R.id.toolbar2Button8:
                        setupView(12, mainLayout, layout2[7]);

                        break;

                    case R.id.toolbar1Button9:
                        setupView(1, mainLayout, layout1[8]);

                        break;

                    case R.id.toolbar2Button9:
                        setupView(12, mainLayout, layout2[8]);

                        break;

                    case R.id.toolbar1Button10:
                        setupView(1, mainLayout, layout1[9]);

                        break;

                    case R.id.toolbar2Button10:
                        setupView(12, mainLayout, layout2[9]);

                        break;

                    case R.id.toolbar2Button11:
                        setupView(12, mainLayout, layout2[10]);

                        break;

                    case R.id.toolbar2Button12:
                        setupView(12, mainLayout, layout2[11]);

                        break;

                    case R.id.toolbar2Button13:
                        setupView(12, mainLayout, layout2[12]);

                        break;
                    }
                }
            };

        for (int i = 0; i < 10; i++) {
            button1[i].setOnClickListener(listener);
        }

        for (int i = 0; i < 13; i++) {
            button2[i].setOnClickListener(listener);
        }

        // The boxes start from the current fields. Since the fields are untouched until OK,
        // cancelling leaves them unchanged.
        for (int i = 0; i < 10; i++) {
            checkBox1[i].setChecked(buttonVisible[i]);
        }

        for (int i = 0; i < 13; i++) {
            checkBox2[i].setChecked(buttonEnabled[i]);
        }
        
        b.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both flags are reset before the loops below because the loops only OR into them.
				// Without the reset, a true left from an earlier save would survive even if every
				// box is now unchecked.
				hasLeftPanel = false;
				fuzzyEnabled = false;
		        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
		                .edit();
		        edit.putBoolean("Float_Load", checkBoxF[0].isChecked());
		        edit.putBoolean("Float_Info", checkBoxF[1].isChecked());
		        edit.putBoolean("Float_Add", checkBoxF[2].isChecked());
		        edit.putBoolean("Float_ToMain", checkBoxF[3].isChecked());
				// commit writes synchronously, so the four float keys are stored before the rest
				// of this handler runs.
				edit.commit();
		        floatBtLoad = checkBoxFBT[0].isChecked();
		        floatBtPrev = checkBoxFBT[1].isChecked();
		        floatBtNext = checkBoxFBT[2].isChecked();
		        floatBtUp = checkBoxFBT[3].isChecked();
		        floatBtDown = checkBoxFBT[4].isChecked();
			    // This runs only after the five float button fields are assigned, so anything it
			    // reads from them sees the new choices.
			    initPageUpDownViews();
				for (int i = 0; i < 10; i++) {
					buttonVisible[i] = checkBox1[i].isChecked();
					// For button i, the stored order is the value indexOfChild gives for row i
					// after the user's moves. It uses the same first argument (1 for toolbar1, 12
					// for toolbar2) as applyLayout and setupView.
					toolbar1Order[i] = indexOfChild(1, mainLayout, layout1[i]);
					// hasLeftPanel ends true if at least one toolbar1 box is checked. With all ten
					// unchecked, bottomPanel is hidden.
					hasLeftPanel = hasLeftPanel || buttonVisible[i];
				}
				for (int i = 0; i < 13; i++) {
					buttonEnabled[i] = checkBox2[i].isChecked();
					toolbar2Order[i] = indexOfChild(12, mainLayout, layout2[i]);
					// fuzzyEnabled ends true if any of the thirteen toolbar2 boxes is checked, and
					// it decides bottomBar4's visibility below.
					fuzzyEnabled = fuzzyEnabled || buttonEnabled[i];
				}
				// Called after both arrays are filled, so it sees the full new selection.
				updateButtonVisibility();
				bottomPanel.setVisibility(hasLeftPanel?View.VISIBLE:View.GONE);
				// bottomBar3 is changed only when firstBarIndex is below dictIndex, compact mode
				// is off and viewMode is 0. Otherwise its current visibility is kept.
				if (firstBarIndex<dictIndex&&!compactMode&&viewMode==0) {
					bottomBar3.setVisibility(hasLeftPanel?View.VISIBLE:View.GONE);
				}				
				// bottomBar4 is changed only when the toolbar is not hidden and either compact
				// mode is on or viewMode is 1.
				if (!hideToolBar&&(compactMode||viewMode==1)) {
					bottomBar4.setVisibility(fuzzyEnabled?View.VISIBLE:View.GONE);
				}
				
				invalidateOptionsMenu();// 刷新菜单
				// The same first-run block appears in the OK, cancel-button and
				// back/outside-cancel paths, so it runs whichever way the dialog closes. The flag
				// is cleared first, so the call happens only once.
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.h(drawerView);
				}
			}
		});
        b.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.h(drawerView);
				}
			}
		});
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (MainApp.firstRun) {
					MainApp.firstRun = false;
					drawerLayout.h(drawerView);
				}
			}
		});
        // All listeners are set on the builder before show, since they are taken at creation.
        b.show();
    }
}
