package cn.velvevik.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.MdictReader;
import cn.velvevik.lib.StatsPair;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
	private boolean firstLaunch=true;
	public DictResultController dictManager =null;

    public boolean isVisible=true;
    private Toast toast =null;
    private LinearLayout bottomBar;
    InputMethodManager inputMethodManager;
    SensorListener sensor=null;
    protected void unregisterSensor(){
        // Only a registered listener is removed.
        if(sensor!=null){
            SensorManager viManager = (SensorManager) getSystemService("sensor");
            viManager.unregisterListener(sensor);
        }
    }

    private SearchTaskHandler searchHandler=null;

    private class MessageHandler extends Handler {
        Context context;

        MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10003:
                    saveRegistration("", System.currentTimeMillis());
                    break;
                case 10004:
                    String str = (String) msg.obj;
                    // An empty payload is ignored here, while 10003 always records an empty
                    // string.
                    if (str.length() > 0) saveRegistration(str, System.currentTimeMillis());
                    break;
                default:
            }
        }
    }

    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;
        private Context context;
        private static CrashHandler instance;

        private CrashHandler() {
        }

        public static CrashHandler getInstance() {
            if (instance == null)
                instance = new CrashHandler();
            return instance;
        }

        public void init(Context context) {
            this.context = context;
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (defaultHandler != null) {
                String str;
                StackTraceElement[] arr = ex.getStackTrace();
                String details = "Error\n";
                details += "File：" + arr[0].getFileName() + "\n";
                details += "Line：" + arr[0].getLineNumber();
                details += "\n\nError messages have been dumped into sdcard/bd_error.txt";
                String path = DictManager.getExternalRoot() + "/bd_error.txt";
                try {
                    // Overwrites the file on each crash, so only the last trace is kept.
                    FileWriter writer = new FileWriter(path);
                    str = "";
                    for (int i = 0; i < arr.length; i++) {
                        str += "Class:" + arr[i].getClassName() + " -> File:" + arr[i].getFileName() + " -> Line:" + arr[i].getLineNumber() + "\n";
                    }
                    writer.write(str);
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String info = details;
                // A Toast needs a Looper, so this thread makes its own instead of relying on the
                // crashing thread.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try {
                    // Gives the toast time to appear before the default handler runs.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 对话框列表的adapter
     *
     */
    public static class ItemListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<IconEntry> mItems;
        private int mode;
        private int selectedIndex;
        public static int TYPE_COLOR = 3;
        public static int TYPE_COLOR_ALT = 4;
        ViewHolder holder = null;

        public ItemListAdapter(Context context, List<IconEntry> items, int mode, int selectedIndex) {
            this.mInflater = LayoutInflater.from(context);
            this.mItems = items;
            this.mode = mode;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                // Mode 1 and TYPE_COLOR_ALT check the row at selectedIndex, mode 2 checks each
                // item's own flag, any other mode shows plain text. The mode is fixed per adapter,
                // so recycled rows always have the matching layout.
                if(mode==1||mode==TYPE_COLOR_ALT) {
                    convertView = mInflater.inflate(R.layout.item_dialog_single_list, null);
                    holder.checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                }else if(mode==2) {
                    convertView = mInflater.inflate(R.layout.item_dialog_multiple_list, null);
                    holder.checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                } else
                {
                    convertView = mInflater.inflate(R.layout.item_dialog_single_list1, null);
                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                }
                holder.colorView = (ImageView)convertView.findViewById(R.id.item_color_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            IconEntry item = mItems.get(position);
            if(mode==1||mode==TYPE_COLOR_ALT) {
                holder.checkedText.setText(item.name);
                holder.checkedText.setChecked(position==selectedIndex);
            }else if(mode==2) {
                holder.checkedText.setText(item.name);
                holder.checkedText.setChecked(item.selected);
            }
            else{
                holder.text.setText(item.name);
            }
            // The colour modes leave the row's background untouched and show only the icon.
            if(mode!=TYPE_COLOR&&mode!=TYPE_COLOR_ALT){
                GradientDrawable gd = new GradientDrawable();
                gd.setStroke((int) (2), mItems.get(position).type);
                gd.setCornerRadius((float) 5);
                // Masking keeps the colour but caps alpha: 0xffff0000 becomes 0x60ff0000, blended
                // over black or dark gray.
                gd.setColor(DictManageFragment.blendColors(0x60ffffff & mItems.get(position).type, (!MainApp.plainTitle&&MainApp.showBorder)?Color.BLACK:0xff565656));
                holder.colorView.setBackgroundDrawable(gd);
            }
            holder.colorView.setImageDrawable(mItems.get(position).icon);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
            public CheckedTextView checkedText;
            public ImageView colorView;
        }
    }

    /**
     * Double-buffered reader that fetches the next record block while the search thread scans the
     * current one. All shared state is guarded by the lock on MainActivity.this, the same lock the
     * search takes around findKeyByPosition, so block reads and key lookups on one reader never
     * overlap.
     */
    public class PrefetchThread extends Thread {
        MdictReader source;
        byte[][] buffers = new byte[2][80000];
        int[] firstInfo = new int[2];
        int[] secondInfo = new int[2];
        int readyCount = 0;
        long nextIndex = -1;
        long endIndex = -2;
        boolean readFirst;
        boolean useFirst;
        public volatile boolean cancelled = false;

        /**
         * Resets both buffers' state, so any block left over from the previous dictionary is
         * discarded.
         */
        public void begin(MdictReader reader, long firstRecordIndex) {
            synchronized (MainActivity.this) {
                source = reader;
                nextIndex = firstRecordIndex;
                useFirst = true;
                readFirst = true;
                readyCount = 0;
                endIndex = source.getRecordBlockCount();
            }
        }

        /**
         * Spins until a block is ready and returns null only after cancellation. info[0] receives
         * the block's end bound for matching and info[1] its length in the running record offset.
         */
        public byte[] take(int[] info) {
            while (true) {
                if (readyCount > 0) {
                    synchronized (MainActivity.this) {
                        byte[] buffer;
                        if (readFirst) {
                            buffer = buffers[0];
                            info[0] = firstInfo[0];
                            info[1] = firstInfo[1];
                        } else {
                            buffer = buffers[1];
                            info[0] = secondInfo[0];
                            info[1] = secondInfo[1];
                        }
                        readFirst = !readFirst;
                        readyCount--;
                        return buffer;
                    }
                }
                if (cancelled)
                    break;
            }
            return null;
        }

        @Override
        public void run() {
            while (true) {
                // Idles in 1 ms steps until begin supplies a reader and blocks remain. Begin may
                // be called again for the next dictionary while this loop keeps running.
                if (nextIndex >= endIndex || source == null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (readyCount == 0) {
                    synchronized (MainActivity.this) {
                        if (useFirst) {
                            // The reader may return a different array than the one passed in, so
                            // the result is stored back into the slot.
                            buffers[0] = source.readRecordBlock(nextIndex, buffers[0], firstInfo);
                        } else {
                            buffers[1] = source.readRecordBlock(nextIndex, buffers[1], secondInfo);
                        }
                        useFirst = !useFirst;
                        nextIndex++;
                        readyCount++;
                    }
                }
                if (cancelled)
                    break;
            }
        }
    }

    /**
     * 查词线程
     *
     */
    public class SearchThread extends Thread {
        private String query = null;
        boolean matchCase;
        boolean checkBoundary;
        long startTime = 0;
        private String[] keywords;
        private String statusText;
        List<IconEntry> items;
        public volatile boolean cancelled = false;
        int matchCount;
        int lastReported;
        int currentIndex;
        int maxResults;
        int maxMatches;
        int selectedCount;

        public String getQuery() {
            return query;
        }

        public void configure(String query, List<IconEntry> items, int maxResults, int maxMatches, boolean matchCase, boolean checkBoundary) {
            if (!matchCase)
                query = query.toLowerCase();
            this.query = query;
            // "cat&dog" searches the block for "cat" and then requires "dog" within the same
            // entry.
            keywords = query.split("&");
            this.items = items;
            matchCount = 0;
            lastReported = 0;
            // Starts at 1 for the "(1/3)" label built in searchItem.
            currentIndex = 1;
            this.checkBoundary = checkBoundary;
            // Runs on the already lowercased query, so it is true only when no a-z is present,
            // e.g. "123" or CJK text. Matching is then case-sensitive.
            this.matchCase = matchCase || isUpperCaseOnly(query);
            cancelled = false;
            this.maxResults = maxResults;
            this.maxMatches = maxMatches;
        }

        /**
         * True for an empty string as well.
         */
        private boolean isUpperCaseOnly(String text) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                if (ch >= 'a' && ch <= 'z')
                    return false;
            }
            return true;
        }

        public int getMatchCount() {
            return matchCount;
        }

        PrefetchThread feeder = new PrefetchThread();

        private void searchItem(int index) {
            try {
                MdictReader dict = dictManager.getDictManager().getDictionary(index);
                if (dict != null) {
                    long progressUnit;
                    long[] realKeyPos = new long[1];
                    long recordPos = 0;
                    StatsPair keyRange = new StatsPair();
                    dict.resetCache();
                    if (selectedCount > 1)
                        statusText = dictManager.getDictManager().getEntryName(index, false) + "(" + currentIndex + "/" + selectedCount + ")";
                    else
                        statusText = dictManager.getDictManager().getEntryName(index, false);
                    currentIndex++;
                    byte[][] encodedKeywords = new byte[keywords.length][];
                    for (int i = 0; i < keywords.length; i++) {
                        encodedKeywords[i] = MdictReader.encodeText(keywords[i], dict.getEncoding(), true);
                        // A keyword that cannot be encoded in this dictionary's encoding skips the
                        // whole dictionary.
                        if (encodedKeywords[i] == null)
                            return;
                    }
                    long result = 0, fromIndex;
                    long maxIndex = dict.getRecordBlockCount(), itemCount = dict.getKeyCount();
                    fromIndex = 0;
                    long all = maxIndex;
                    progressUnit = all / 100;
                    if (progressUnit == 0)
                        progressUnit = 1;
                    Message msg1 = new Message();
                    msg1.arg1 = 0;
                    msg1.arg2 = (int) itemCount;
                    msg1.obj = statusText;
                    searchHandler.sendMessage(msg1);
                    int[] recordInfo = new int[2];
                    feeder.begin(dict, fromIndex);
                    int recordItemCount = 0;
                    while (result < maxIndex && !cancelled) {
                        // progressUnit is the block count / 100, at least 1. With 250 blocks it is
                        // 2, so a progress message goes out every 2 blocks.
                        if (result > fromIndex && result % progressUnit == 0 || result == fromIndex) {
                            Message msg = new Message();
                            // what carries the total match count only when it changed since the
                            // last report, otherwise 0.
                            if (lastReported != (int) matchCount)
                                msg.what = matchCount;
                            else
                                msg.what = 0;
                            msg.arg1 = 1;
                            // Scales blocks done to the key count: 50 of 200 blocks with 10000
                            // keys reports 2500. The product is taken in long to avoid int
                            // overflow.
                            msg.arg2 = (int) (result * itemCount / maxIndex);
                            searchHandler.sendMessage(msg);
                            lastReported = (int) matchCount;
                        }
                        byte[] recordBlock = feeder.take(recordInfo);
                        if (recordBlock != null) {
                            int beginPos = 0;
                            int boundaryIndex;
                            do {
                                // Returns the match offset inside the block, or a negative value
                                // when none is left from beginPos on.
                                boundaryIndex = (int) (dict.matchByEncoding(recordBlock, beginPos, recordInfo[0], encodedKeywords[0], matchCase, checkBoundary));
                                if (boundaryIndex >= 0) {
                                    String realKey;
                                    synchronized (MainActivity.this) {
                                        realKey = dict.findKeyByPosition(result, recordPos + boundaryIndex, keyRange, realKeyPos);

                                    }
                                    if (realKey != null) {
                                        boolean keyFound = true;
                                        if (encodedKeywords.length > 1) {
                                            // keyRange.start is absolute, so subtracting recordPos
                                            // gives the entry's offset in this block. Any further
                                            // keyword only has to occur inside that entry's bytes.
                                            int startIndex = (int) (keyRange.start - recordPos), endIndex = (int) (keyRange.start - recordPos + keyRange.end);
                                            for (int i = 1; i < encodedKeywords.length; i++) {
                                                if (dict.matchByEncoding(recordBlock, startIndex, endIndex, encodedKeywords[i], matchCase, checkBoundary) < 0) {
                                                    keyFound = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (keyFound) {
                                            dictManager.addGroupItem(realKey, (int) realKeyPos[0], index, matchCount == 0);
                                            recordItemCount++;
                                            matchCount++;
                                            // maxMatches caps matches across all dictionaries and
                                            // stops the whole search. maxResults below only ends
                                            // this dictionary.
                                            if (maxMatches > 0 && matchCount >= maxMatches) {
                                                cancelled = true;
                                                return;
                                            }
                                            if (maxResults > 0 && recordItemCount >= maxResults) {
                                                return;
                                            }
                                        }
                                        // A zero-length entry would leave beginPos unchanged and
                                        // repeat the same match forever.
                                        if (keyRange.end == 0)
                                            break;
                                        // Resumes after the whole entry, so an entry matching
                                        // several times is added only once.
                                        beginPos = (int) (keyRange.start - recordPos + keyRange.end);
                                    } else {
                                        // No key owns this hit, so the scan moves one byte on.
                                        beginPos = boundaryIndex + 1;
                                    }
                                } else {
                                    break;
                                }
                            } while (!cancelled);
                            // recordPos is the absolute offset of the next block and must advance
                            // even when no block came back, or later positions would be off.
                            recordPos += recordInfo[1];
                        } else {
                            recordPos += recordInfo[1];

                        }
                        result++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int i;
            startTime = System.currentTimeMillis();
            dictManager.setCompact(false);
            // The selected count is needed up front for the "(i/n)" labels.
            int count = items.size();
            selectedCount = 0;
            for (i = 0; i < count; i++) {
                if (items.get(i).selected) {
                    selectedCount++;
                }
            }
            // One prefetcher serves every dictionary in turn. It is cancelled and joined before
            // the final message so no read runs after the search ends.
            feeder.start();
            for (i = 0; i < count && !cancelled; i++) {
                if (items.get(i).selected) {
                    searchItem(items.get(i).sortOrder);
                }
            }
            feeder.cancelled = true;
            try {
                feeder.join();
            } catch (InterruptedException e) {
            }
            dictManager.setCompact(true);
            Message msg = new Message();
            // arg1 tells the handler the phase: 0 start with key count and name, 1 progress, 2
            // finished with elapsed ms.
            msg.arg1 = 2;
            msg.arg2 = (int) (System.currentTimeMillis() - startTime);
            searchHandler.sendMessage(msg);
        }
    }

}
