/*
 * Shows the details of one downloadable dictionary and lets the user start or cancel its download.
 * onCreate reads the book id, sub-path and earlier state from the launching intent and builds the
 * base URL. On a worker thread it fetches the book's XML and parses it into bookInfo with
 * BookXmlHandler, then posts to handler, which fills the text views on the main thread. The
 * download itself runs in DownloadService. The activity binds to it for start and cancel calls and
 * learns of progress from a broadcast handled by MsgReceiver. downloadState moves between ready,
 * downloading and complete and drives the button's label and visibility.
 */
package cn.velvevik.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DownloadRequest;
import cn.velvevik.lib.HttpFetcher;
import cn.velvevik.lib.SkinStyle;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookDownActivity extends AppCompatActivity
{
    // download states
    private static final int STATE_READY = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_COMPLETE = 2;

    private ProgressBar progressBar;
    private Button downloadButton;
    private MsgReceiver msgReceiver;
    private ToastHelper notifier;
    private int bookId;
    /**
     * onCreate overwrites this from the STAT extra, so a page reopened during a download starts in
     * the downloading state.
     */
    private int downloadState = STATE_READY;
    /**
     * Set in onCreate from MainApp.downloadUrl; an http url element in the book XML replaces it
     * and is normalised to end in a slash.
     */
    private String baseUrl;
    /**
     * Null until the binding connects and again after a disconnect; the click listener ignores
     * taps while it is null.
     */
    private DownloadService downloadService = null;

    private LinearLayout layout;
    /**
     * Filled by BookXmlHandler on the worker thread, read by handler on the main thread, and
     * handed to the service when a download starts.
     */
    private DownloadRequest bookInfo = new DownloadRequest();

    // 用于更新xml mlg的Handler
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 is 0 only when parseXml succeeded; any other value leaves the views as they
            // are.
            if (msg.arg1 == 0)
            {
                // Exceptions are swallowed, so a missing element, for example a null description
                // whose replace throws, stops the remaining views from being filled. The replace
                // turns literal backslash-n pairs from the XML into real line breaks.
                try
                {
                    // When the download is complete the button stays hidden; otherwise its label
                    // follows the state.
                    if (downloadState != STATE_COMPLETE)
                    {
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setText(downloadState == STATE_READY
                                ? R.string.download_button_start : R.string.download_button_stop);
                    }
                    ((TextView) layout.findViewById(R.id.textview_name))
                            .setText(bookInfo.title);
                    ((TextView) layout.findViewById(R.id.textview_encoding))
                            .setText(bookInfo.encoding);
                    ((TextView) layout.findViewById(R.id.textview_size))
                            .setText(formatSize(bookInfo.offset));
                    ((TextView) layout.findViewById(R.id.textview_entry))
                            .setText(bookInfo.entry);
                    ((TextView) layout.findViewById(R.id.textview_lang))
                            .setText(bookInfo.lang);
                    ((TextView) layout.findViewById(R.id.textview_description))
                            .setText(bookInfo.description.replace("\\n", "\n"));
                }
                catch (Exception e)
                {
                }
            }
        }
    };

    /**
     * Divides by 1024 step by step and picks the first unit that fits. Values under one unit get
     * two decimals padded to width ten, and values under 1000 are truncated to whole units. So 512
     * gives 0.5 and "      0.50K", 300000 gives 292.97 and "292K", and 5000000 gives 4882.8K, then
     * 4.77 and "4M". A value between 1000K and 1024K prints as, say, "      0.98M", and anything
     * of 1000M or more ends in G.
     */
    private String formatSize(long len)
    {
        String fmt = "";

        float tmp = len / 1024.0f;
        if (tmp < 1)
        {
            fmt = "%10.2fK";
            return String.format(fmt, tmp);
        }
        else if (tmp < 1000)
        {
            fmt = "%dK";
            return String.format(fmt, (int) (tmp));
        }

        tmp = tmp / 1024.0f;
        if (tmp < 1)
        {
            fmt = "%10.2fM";
            return String.format(fmt, tmp);
        }
        else if (tmp < 1000)
        {
            fmt = "%dM";
            return String.format(fmt, (int) (tmp));
        }

        tmp = tmp / 1024.0f;
        if (tmp < 1)
        {
            fmt = "%10.2fG";
            return String.format(fmt, tmp);
        }
        else
        {
            fmt = "%dG";
            return String.format(fmt, (int) (tmp));
        }
    }

    // 开始下载按钮
    View.OnClickListener downloadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// startService keeps the service running apart from this activity's binding before the
        	// task is handed the id, parsed details and base URL.
        	if(downloadState == STATE_READY) {
            	if(downloadService != null) {
               	    downloadButton.setText(R.string.download_button_stop);
                    Intent intent = new Intent(BookDownActivity.this, DownloadService.class);
                    startService(intent);
                    downloadService.startTask(bookId, bookInfo, baseUrl);
            	    downloadState = STATE_DOWNLOADING;
            	}
        	}
        	else if(downloadState == STATE_DOWNLOADING) {
            	if(downloadService != null) {
                    downloadService.cancelTask(bookId);
            	}
        	}
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps a direct reference obtained through the service's LocalBinder.
            downloadService = ((DownloadService.LocalBinder)service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    // 解析xml
    public class BookXmlHandler extends DefaultHandler
    {

        /**
         * Text of the current element: reset in startElement and appended to in characters, so
         * each end tag sees its own content even when it arrives in several chunks.
         */
        String text;

        @Override
        public void characters(char[] ch, int start, int length)
        {

            // A chunk is dropped when its first character is a tab, newline or NUL, which discards
            // indentation between elements; a real text chunk that begins with one of these is
            // dropped as well.
            if (ch[start] != '\t' && ch[start] != '\n' && ch[start] != 0)
                text = (text == null ? "" : text) + new String(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException
        {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Copies the collected text into the bookInfo field named by the tag and ignores other
            // tags. A non-numeric size or type throws from parseLong or parseInt, which ends the
            // parse and makes parseXml return false. Each file element adds one more name to
            // fileNames.
            if (qName.equals("name"))
            {
                bookInfo.title = text;// bookName
            }
            else if (qName.equals("encoding"))
            {
                bookInfo.encoding = text;// bookEncoding
            }
            else if (qName.equals("size"))
            {
                bookInfo.offset = Long.parseLong(text);// bookSize

            }
            else if (qName.equals("type"))
            {
                bookInfo.requestType = Integer.parseInt(text);// bookType

            }
            else if (qName.equals("entry"))
            {
                bookInfo.entry = text;// bookEntry

            }
            else if (qName.equals("lang"))
            {
                bookInfo.lang = text;// bookLang

            }
            else if (qName.equals("url"))
            {
                if (text.startsWith("http://"))
                {
                	if(!text.endsWith("/"))	baseUrl = text + "/";
                	else baseUrl = text;
                }
            }
            else if (qName.equals("file"))
            {
                bookInfo.fileNames.add(text);// bookFile
            }
            else if (qName.equals("description"))
            {
                bookInfo.description = text;// bookDescription
            }
        }

        @Override
        public void startDocument()
        {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
        {
            // each element's text starts empty; characters may hand it over in several chunks
            text = null;
        }
    }

    // 解析url中的的xml
    private boolean parseXml(String url)
    {
        // Runs on the worker thread and fills bookInfo as a side effect. It returns true only when
        // the whole document parsed; on any failure it prints the trace and returns false, so
        // handler skips the views.
        try
        {
            HttpFetcher hf = new HttpFetcher();
            InputStream inputstream = hf.openStream(url);
            SAXParserFactory sf = SAXParserFactory.newInstance();// 生成工厂类的实例
            SAXParser sp = sf.newSAXParser();// 生成SAX解析类的实例
            sp.parse(inputstream, new BookXmlHandler());
            inputstream.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Finishes with result code 101 and an intent naming DictManageActivity, the same result the
     * back key gives.
     */
    private void returnToDictManage()
    {
        Intent intent = new Intent(this, DictManageActivity.class);
        setResult(101, intent);
        finish();
    }

    /**
     * Gets progress broadcasts for all downloads and ignores those for another book id. A value of
     * 200 hides the bar and button and marks the download complete. A value of -100 restores the
     * start label and returns a downloading state to ready. Any other value is shown as progress,
     * revealing the bar and, if hidden, the button with the stop label, and moves a ready state to
     * downloading.
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("id", 0);
            if(bookId == id) {
                int pos = intent.getIntExtra("progress", 0);
                if(pos == 200) {
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);

                    downloadState = STATE_COMPLETE;
                    notifier.showResource(R.string.msg_download_complete, true);
                }
                else if(pos == -100) {
                    downloadButton.setText(R.string.download_button_start);

                    if(downloadState == STATE_DOWNLOADING) {
                        downloadState = STATE_READY;
                    }
                }
                else {
                    if(progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        if(downloadButton.getVisibility() == View.GONE) {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setText(R.string.download_button_stop);
                        }
                    }
                    progressBar.setProgress(pos);

                    if(downloadState == STATE_READY) {
                        downloadState = STATE_DOWNLOADING;
                    }
                }
            }
        }
    }


    //判断网络是否联通
    private boolean isNetworkConnected()
    {
        // True only when an active network exists and reports itself connected; with no active
        // network the call returns null and the result is false.
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null)
        {
            return cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Reads the platform's internal status_bar_height resource id by reflection and converts it to
     * pixels. If any step fails, the trace is printed and 0 is returned, which leaves the toolbar
     * unpadded.
     */
    public int getStatusBarHeight()
    {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        int statusBarHeight = 0;
        try
        {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();

            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registered at the start and unregistered in onDestroy, so progress broadcasts reach this
        // page for its whole life.
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.velvevik.main.PROGRESS_RECEIVER");
        registerReceiver(msgReceiver, intentFilter);
        notifier = new ToastHelper(this);

        final Intent intent = getIntent();
        // Theme and language are applied before super.onCreate and setContentView so that this
        // activity's views are built with them.
        if (MainApp.listIndex == 0)
        {
            setTheme(R.style.My_Theme_NoTitleBar);
        }
        MainApp.getInstance().applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_down);
        this.setTitle(R.string.app_name);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getStringExtra returns null when URL is absent, so the launching intent must always
        // carry it, even if empty.
        bookId = intent.getIntExtra("ID", 0);
        String args = intent.getStringExtra("URL");
        downloadState = intent.getIntExtra("STAT", STATE_READY);
        // A non-empty URL extra is a sub-path: with "en" the base becomes MainApp.downloadUrl +
        // "en/", while an empty one keeps MainApp.downloadUrl as is.
        if (args.length() > 0) args = MainApp.downloadUrl + args + "/";
        else args = MainApp.downloadUrl;

        if (MainApp.fullScreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {

            // Only on KitKat is the status bar made translucent, so the toolbar is padded down by
            // the status bar height to stay visible below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                toolbar.setPadding(0, MainApp.fullScreen ? 0 : getStatusBarHeight(), 0, 0);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Must be set before the worker thread below builds the XML address from it.
        baseUrl = args;
        // 1 locks portrait and 2 landscape; any other value leaves the orientation to the system.
        if (MainApp.orientation == 1)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (MainApp.orientation == 2)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        layout = (LinearLayout) findViewById(R.id.LinearLayout1);
        MainApp.applyBackground(MainApp.listIndex, layout, false);

        downloadButton = (Button)layout.findViewById(R.id.button_down);
        progressBar = (ProgressBar)layout.findViewById(R.id.progressBar1);
        downloadButton.setOnClickListener(downloadClickListener);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnToDictManage();
            }
        });

        // An index past the built-in theme list selects MainApp.currentTheme, whose title bar is a
        // drawable when its color is 0 and a color otherwise.
        if (MainApp.listIndex >= MainApp.themes.size())
        {
            if (MainApp.currentTheme.titleBarColor == 0)
            {
                toolbar.setBackgroundDrawable(MainApp.currentTheme.titleBarDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().setStatusBarColor(Color.BLACK);
                }
            }
            else
            {
                toolbar.setBackgroundColor(MainApp.currentTheme.titleBarColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Masking with 0xe0ffffff keeps the RGB and limits alpha to the 0xE0 bits, so
                    // an opaque 0xFF becomes 0xE0 and compositing over black gives a slightly
                    // darker status bar.
                    getWindow().setStatusBarColor(ColorUtils.compositeColors((MainApp.currentTheme.titleBarColor & 0xe0ffffff), Color.BLACK));
                }
            }
        }
        else
        {
            SkinStyle style = MainApp.themes.get(MainApp.listIndex);
            toolbar.setBackgroundColor(style.titleBarColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor(ColorUtils.compositeColors(style.titleBarColor & 0xe0ffffff, Color.BLACK));
            }
        }

        // The XML is fetched off the main thread, where network access is not allowed. With no
        // network only a toast is shown and the details stay empty, but the service is still bound
        // below.
        if (isNetworkConnected())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    Message msg = new Message();
                    // With a base ending in "en/" and id 12 the request goes to "en/12.xml" under
                    // that base.
                    msg.arg1 = parseXml(baseUrl + bookId + ".xml") ? 0 : 1;
                    handler.sendMessage(msg);
                    super.run();
                }
            }.start();
        }
        else
        {
            // 弹出提示网络不能联通
            notifier.showResource(R.string.download_net_error, true);
        }

        //首先启动下载服务
        bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Balances the registration made at the start of onCreate.
        unregisterReceiver(msgReceiver);
        // bound in onCreate, whether or not the service has connected yet
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * the back key returns to the dictionary manager
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled here so it returns result code 101 like the toolbar button, instead of
        // the default cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(this, DictManageActivity.class);
            setResult(101, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
