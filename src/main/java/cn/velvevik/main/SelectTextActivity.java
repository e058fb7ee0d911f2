/*
 * Screen that shows a dictionary result as selectable text so a word can be picked and looked up.
 * onCreate applies theme and language, colours the toolbar and status bar, and puts the body of
 * the static htmlContent into a SelectEditText whose selection fills the search field. The search
 * button finishes this screen and opens MainActivity with the chosen word as the HEADWORD extra.
 * The BackColor and Orientation extras set the text background and lock the orientation.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.lang.reflect.Field;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.SkinStyle;

public class SelectTextActivity extends AppCompatActivity {
    private  EditText searchInput;
    /**
     * Static input read once in onCreate; when it is null the text area stays empty.
     */
    public static String htmlContent;

    private void openHeadword(String headword) {
        Intent intent = new Intent(SelectTextActivity.this, MainActivity.class);
        intent.putExtra("HEADWORD", headword);
        finish();
        startActivity(intent);
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String str = searchInput.getText().toString();
            if (str != null) {
                openHeadword(str);
            }

        }
    };
    // Reads the internal status bar height resource via reflection; 0 on failure.
    public int getStatusBarHeight() {
        int result = 0;
        try {
            // The field holds a resource id, which getDimensionPixelSize turns into pixels for the
            // current display.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The NoTitleBar theme for index 0 is set before super.onCreate and setContentView so it
        // affects the inflated layout.
        if (MainApp.listIndex == 0) {
            setTheme(R.style.My_Theme_NoTitleBar);
        }
        MainApp.getInstance().applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_text);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (MainApp.fullScreen)  {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // On API 19 and 20 the status bar becomes translucent and the toolbar is padded down
            // by its height so its content is not covered. fullScreen is false in this branch, so
            // the padding is always the status bar height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < 21) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                toolbar.setPadding(0, MainApp.fullScreen ? 0 : getStatusBarHeight(), 0, 0);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectTextActivity.this.finish();
            }
        });
        // An index at or past the built-in theme list means the current theme is used. A
        // titleBarColor of 0 means it has a drawable background instead of a colour.
        if (MainApp.listIndex >= MainApp.themes.size()) {
            if (MainApp.currentTheme.titleBarColor == 0)  {
                toolbar.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);

                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(0xff000000);
                }
            } else {
                toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
                if (Build.VERSION.SDK_INT >= 21) {
                    int r = MainApp.currentTheme.titleBarColor;
                    // The colour's alpha byte is masked with 0xE0 before blending with opaque
                    // black; for example, 0xFF3366CC becomes 0xE03366CC.
                    getWindow().setStatusBarColor(DictManageFragment.blendColors(r & 0xE0FFFFFF, 0xff000000));
                }
            }
        } else {
            // Built-in themes supply only a colour, so this branch always colours the toolbar
            // directly.
            SkinStyle skin = MainApp.themes.get(MainApp.listIndex);
            toolbar.setBackgroundColor(skin.titleBarColor);
            if (Build.VERSION.SDK_INT >= 21) {
                int c = skin.titleBarColor;
                getWindow().setStatusBarColor(DictManageFragment.blendColors(c & 0xE0FFFFFF, 0xff000000));
            }
        }
        searchInput = (EditText) findViewById(R.id.edit_search);
        SelectEditText body = (SelectEditText) findViewById(R.id.editText1);
        body.setSearchEditText(searchInput);
        ImageButton  searchButton = (ImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(searchClickListener);

        String htmlText = htmlContent;
        // Defaults to opaque white when the extra is absent.
        int BackColor = getIntent().getIntExtra("BackColor", 0xffffffff);
        body.setBackgroundColor(BackColor);
        if (htmlText != null) {

            // Adding 8, the length of "</style>", starts the substring at "<body", and adding 7 to
            // the "</body>" index keeps that closing tag. A missing "</body>" gives -1 + 7 = 6,
            // which is below the start, so nothing is set. The bodyStartTag > 0 test also skips
            // text where the marker is absent or at index 0.
            int bodyStartTag = htmlText.indexOf("</style><body");
            if (bodyStartTag > 0) {
                bodyStartTag += 8;
                int bodyEndTag = htmlText.lastIndexOf("</body>");
                bodyEndTag += 7;
                if (bodyEndTag > bodyStartTag) {
                    body.setText(Html.fromHtml(htmlText.substring(bodyStartTag, bodyEndTag)));
                }
            }
        }

        // 1 locks portrait and 2 locks landscape; 0 or any other value leaves the orientation
        // unchanged.
        int Orientation = getIntent().getIntExtra("Orientation", 0);
        if (Orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }
}
