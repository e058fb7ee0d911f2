/*
 * Shows a web page, named by the URL and Title intent extras, in a WebView under a themed toolbar.
 * When no network is connected, it shows a notice text instead. onCreate applies the app-wide
 * theme, language, fullscreen and orientation settings from MainApp around super.onCreate, colours
 * the toolbar and status bar, and then wires the WebView client. The progress bar hides when a
 * page finishes or, through ProgressHandler, two seconds after a page starts, whichever comes
 * first. The back key walks the WebView history before leaving the activity.
 */
package cn.velvevik.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.SkinStyle;

public class HelpActivity extends AppCompatActivity {
	
	ProgressBar progressBar;
	WebView webView;
	ProgressHandler progressHandler;
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		if (cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo().isConnected();
		else
			return false;
	}
	
	/**
	 * Reads the status bar height from the platform's internal dimension resource by reflection;
	 * any failure is printed and 0 is returned, so the toolbar gets no extra top padding.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			resourceId = Integer.parseInt(clazz.getField("status_bar_height")
					.get(object).toString());
			result = getResources().getDimensionPixelSize(resourceId);

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		return result;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Shared theme index: 0 also selects a no-title-bar theme, values below themes.size() pick
		// a built-in skin, and larger values use MainApp.currentTheme.
		int i = MainApp.listIndex;
		String urlString = intent.getStringExtra("URL");
		String title = intent.getStringExtra("Title");
		
		if (i == 0){
			// setTheme has to run before super.onCreate and setContentView to affect the inflated
			// views.
			this.setTheme(R.style.My_Theme_NoTitleBar);
		}
		
		MainApp.getInstance().applyLanguage(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setTitle(title);
		
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		progressHandler = new ProgressHandler();

		boolean fullScreen = MainApp.fullScreen;
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Only on KitKat is the status bar made translucent, so the toolbar is padded down by
			// the status bar height to sit below it; fullScreen is false in this branch, so the
			// padding is always the full height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				toolbar.setPadding(0, fullScreen ? 0 : getStatusBarHeight(), 0, 0);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if (MainApp.orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (MainApp.orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (i >= MainApp.themes.size()) { 
			// A transparent title colour means the theme uses a drawable, so the status bar falls
			// back to plain black.
			if (MainApp.currentTheme.titleBarColor == Color.TRANSPARENT) {
				toolbar.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.BLACK);
				}
			} else {
				toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Masking with 0xe0ffffff caps the alpha at 0xe0 before blending with black;
					// for example, 0xff3366cc becomes 0xe03366cc.
					getWindow().setStatusBarColor(DictManageFragment.blendColors(MainApp.currentTheme.titleBarColor & 0xe0ffffff, Color.BLACK));
				}
			}
		} else {
			SkinStyle s = MainApp.themes.get(i);
			toolbar.setBackgroundColor(s.titleBarColor);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(DictManageFragment.blendColors(s.titleBarColor & 0xe0ffffff, Color.BLACK));
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow simply finishes the activity.
		toolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
            	finish();
            }
		});
				
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webView1);
		MainApp.applyBackground(i, webView, false);
		
		if (isNetworkAvailable()) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageFinished(WebView view,String url) {
			        super.onPageFinished(view, url);
			    	progressBar.setVisibility(View.GONE);
			    }

			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    	
			        super.onPageStarted(view, url, favicon);
			        // Guarantees that the progress bar hides after 2000 ms even if onPageFinished
			        // is slow to arrive.
			        progressHandler.sendEmptyMessageDelayed(0, 2000);
			    }
			    
			    @SuppressLint("NewApi")
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			    @Override
			    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			    	try {
				    	// Filtering applies only on API level O and above; getLastPathSegment can
				    	// be null, and the catch absorbs the resulting exception so the request
				    	// proceeds normally.
				    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				    		String filename = request.getUrl().getLastPathSegment().toLowerCase();
				    		
				    		// Block short ad-like script files
				    		if (filename.length() < 50 && filename.contains("ad") && filename.endsWith(".js")) {
			    				// An empty response with null MIME type, encoding and data
			    				// replaces the script, so nothing from it runs.
			    				return new WebResourceResponse(null, null, null);
				    		}
				    	}
			    	} catch(Exception e) {
			    		e.printStackTrace();
			    	}
			    	return super.shouldInterceptRequest(view, request);
			    }
			    
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
				      // Every link opens in this same WebView; returning true tells WebView the
				      // load has been handled here.
				      view.loadUrl(url);
				      return true;
			    }
			});
			webView.loadUrl(urlString);
		} else {
			// Offline, no URL is ever loaded, so canGoBack stays false and the back key closes the
			// activity normally.
			TextView textView = (TextView)findViewById(R.id.textView);
			
			textView.setVisibility(TextView.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first and only closes the activity from the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Created in onCreate on the main thread, so its messages run there and may touch the progress
     * bar directly.
     */
    public class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
