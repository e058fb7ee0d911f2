/*
 * Runs dictionary lookups and shows their results for whichever activity is attached, the main one
 * or the floating one. Lookups query every loaded dictionary, or only the active one, into sorted
 * SortKey lists. Runs of equal neighbouring keys are grouped, and each matching entry becomes a
 * DictView in a shared content layout. A background SearchThread fills allResults, groups it, and
 * posts a Message to messageHandler so the list views are switched on the UI thread. The
 * navigation fields navStack, pendingEntry and the anchor fields let a link jump push history and
 * later scroll back to the view it came from. Audio comes from mdd resources, loose or cached
 * files, or text-to-speech. initLists must run before any lookup, because it creates the result
 * lists and opens the word databases.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.IconEntry;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.ErrorInfo;
import cn.velvevik.lib.ListItem;
import cn.velvevik.lib.MdictReader;
import cn.velvevik.lib.PinyinInitialsUtil;
import cn.velvevik.lib.PinyinUtil;
import cn.velvevik.lib.WordDatabase;
import cn.velvevik.lib.SkinStyle;
import cn.velvevik.lib.SortKey;
import cn.velvevik.lib.Span;
import cn.velvevik.lib.SpxPlayer;
import cn.velvevik.lib.StatsPair;
import cn.velvevik.lib.StatusRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Dictionary result display logic: lookups, result views, lists and audio.
 * Shared by both MainActivity and FloatActivity.
 */
public class DictResultController implements TextToSpeech.OnInitListener {

    public DictManager getDictManager() { return dictManager; }

    private DictManager dictManager = new DictManager();
    /**
     * Number of result views that load their content as soon as addResultView creates them. Each
     * later view is queued to load after the view that many places before it finishes, so with the
     * value 1 the views load one after another down the page.
     */
    private int preloadCount = 1;

    public int getResultCount() { return resultCount; }
    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    /**
     * Filled from dictManager.init by initLists; callers may also overwrite it with
     * setResultCount.
     */
    private int resultCount = 0;
    /**
     * Set to true before a page of views is built and cleared only by finishLoading, so it stays
     * true until a caller reports that loading ended.
     */
    public boolean loadingPage;
    /**
     * Character pairs used by swapChar: a character equal to a first-column entry is replaced by
     * the second-column entry of the same row. There are 36 rows, which matches the bound in
     * swapChar's loop.
     */
    private static char[][] exchangeTab =
    {
    	{'0','J'},{'1','E'},{'2','L'},{'3','N'},{'4','K'},
        {'5','S'},{'6','V'},{'7','I'},{'8','Y'},{'9','B'},{'A','G'},{'B','9'},
        {'C','M'},{'D','P'},{'E','1'},{'F','H'},{'G','A'},{'H','F'},{'I','7'},
        {'J','0'},{'K','4'},{'L','2'},{'M','C'},{'N','3'},{'O','U'},{'P','D'},
        {'Q','Z'},{'R','T'},{'S','5'},{'T','R'},{'U','O'},{'V','6'},{'W','X'},
        {'X','W'},{'Y','8'},{'Z','Q'},
    };

    /**
     * Short candidate list refilled by searchAndShow and containsWord; it is separate from
     * allResults, so a quick lookup does not disturb the grouped full results.
     */
    private ArrayList<SortKey> suggestions;
    /**
     * Full sorted results, filled either by the search thread or by searchWithStem. Equal
     * neighbouring keys form the runs that groupResults and renderRange work on.
     */
    private ArrayList<SortKey> allResults;

    //grouped search results
    private int groupCount = 0;
    /**
     * Records are reused between searches, so only the first groupCount entries are current. For
     * each group, message holds the word, errorCode holds the dictionary index, status holds the
     * entry count, and size holds the key offset written by addGroupItem.
     */
    private ArrayList<StatusRecord> groupItems;
    //start offset of each group in allResults
    private ArrayList<Integer> groupStarts;

    /**
     * Recreated by showMultiList whenever the requested colour index differs from the one it was
     * built with; otherwise only its items are swapped.
     */
    private MultiDictAdapter multiAdapter = null;
    private SingleDictAdapter singleAdapter = null;   //for the active dictionary

    private LinearLayout contentLayout;

    /**
     * Assigned by startSearchThread and set back to null by the thread itself as the last step of
     * run, so a null value means no search is running.
     */
    private SearchThread searchThread = null;
    private FastScrollView scrollView;
    /**
     * Public byte table read through getCodeByte, which returns 0 while the table is unset; the
     * direct reads elsewhere need it to be set first.
     */
    public byte[] codeTable = null;
    public boolean isStarted(){return started;}

    /**
     * Holds the resource picked in a result view. playCurrentAudio reads its dictInfo and
     * dictIndex, and clearSelection drops dictInfo before every new render so a stale sound is not
     * replayed.
     */
    DictEntry selection = new DictEntry();
    private void clearSelection(){selection.dictInfo = null;}

    public DictEntry getSelection()
    {
        return selection;
    }

    /**
     * While true, syncScrollTo keeps scrolling to the restored or anchored view as views load;
     * manual paging clears it so it no longer fights the user.
     */
    private boolean autoScrollPending;
    //history for go back
    public class HistoryEntry
    {
        public String query;
        public int dictId; //dictionary id
        /**
         * Position among the views produced for the same dictionary; it lets addResultView pick
         * the right view when one dictionary yields several.
         */
        public int viewIndex;   //view index
        /**
         * Left null when the entry is pushed; addResultView fills it in once the entry is restored
         * and its view is rebuilt.
         */
        public DictView view;
        /**
         * Offset inside the entry's web view, stored divided by the zoom scale so syncScrollTo can
         * multiply it by the scale in force when the page is restored.
         */
        public int scroll;

    }
    /**
     * Pushed by searchAndShow when a recorded lookup changes the shown word, and emptied or popped
     * by clearNavigation and popNavigation.
     */
    private Stack<HistoryEntry> navStack = new Stack<HistoryEntry>();

    /**
     * Entry being restored after going back. While it is set, addResultView binds its view and
     * syncScrollTo scrolls by it instead of by the anchor fields.
     */
    private HistoryEntry pendingEntry = null;
    /**
     * Dictionary whose view should be kept in sight after a link jump; -1 means no anchor.
     */
    private int anchorDictId = -1;  //dictionary id
    private DictView anchorItem = null;

    /**
     * Anchor name handed to DictView.scrollToAnchor once the anchored view has a web view.
     */
    private String anchorText = null;
    private String currentQuery = null;

    /**
     * Last value given to scrollView.setLayerType. It is compared before each call so the layer is
     * only changed when needed; 0 and 1 are the Android constants for no layer and a software
     * layer.
     */
    private int layerType = 1;
    /**
     * In sorted or grouped mode this is a group index. Otherwise it is the index in allResults
     * where the shown run begins.
     */
    private int currentIndex = -1;
    /**
     * One past the last allResults index shown by the latest run render; selectNext continues from
     * here.
     */
    private int endIndex = -1;

    /**
     * Set through setSortState; while either flag is set, selectNext and selectPrevious step
     * through groupItems instead of allResults.
     */
    private boolean sortedMode = false;
    private boolean groupedMode = false;
    private String pendingQuery = null;
    /**
     * One-shot request checked by restoreScrollIfNeeded; restoreScrollY is the position it scrolls
     * back to.
     */
    private boolean restoreScrollFlag = false;
    private int restoreScrollY;

    /**
     * Last spoken word and its spx bytes, so playWordSound can replay the same word without
     * searching the audio dictionaries again.
     */
    private String lastSpeechWord = null;
    private byte[] lastSpeechData = null;
    /**
     * Repeats still owed by the MediaPlayer; -1 means no repeat is pending.
     */
    private int repeatCount = -1;
    private MediaPlayer mediaPlayer = null;

    /**
     * Posted 500 ms after each completion to restart playback while repeats remain.
     */
    private PlaybackTicker repeatTicker = new PlaybackTicker();
    private boolean fuzzySearch;
    private MainActivity mainActivity = null;
    private FloatActivity floatActivity = null;
    private WordDatabase favoritesDb = null;
    private WordDatabase historyDb = null;
    private ListView groupListView = null;
    private Context context;
    /**
     * Number of leading children of contentLayout in use for the current result. Children past it
     * are hidden spares that addResultView reuses before creating new views.
     */
    private int visibleCount = 0;
    private ListView resultListView = null;

    /**
     * True while the single-dictionary key list is shown, false while the multi-dictionary group
     * list is shown.
     */
    private boolean listMode = true;
    private boolean randomOrder = false;

    public int getCurrentDictIndex() {
        return currentDictIndex;
    }

    /**
     * Active dictionary, refreshed by findActiveEntry in both query methods and in
     * showSingleDictList.
     */
    private int currentDictIndex = -1;
    /**
     * Key offset in the active dictionary that list-mode navigation last showed.
     */
    private int randomIndex = -1;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    private boolean started = false;

    /**
     * The flag is passed on as queryDicts' useLibrary argument by containsWord, jumpToWord and
     * selectGroupItem, so while it is set those lookups only consult the active dictionary.
     */
    public void setFuzzy(boolean fuzzy)
    {
        fuzzySearch = fuzzy;
    }

    public boolean isFuzzy(){return fuzzySearch;}

    public MainActivity getMainActivity()
    {
        return mainActivity;
    }

    private boolean mainMode = true;

    /**
     * Attaching one host detaches the other, so messages, sound and favourite icons go to exactly
     * one activity.
     */
    public void attachMain(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
        floatActivity = null;
        mainMode = true;
    }

    public boolean isMainMode(){return mainMode && mainActivity!=null;}

    /**
     * Switches to the floating host and drops the main activity, which turns isMainMode false.
     */
    public void attachFloat(FloatActivity floatActivity)
    {
        this.floatActivity = floatActivity;
        this.mainActivity = null;
        mainMode = false;
    }

    /**
     * Must be called before anything is rendered or scrolled. Every child of contentLayout is cast
     * to DictView, so the layout may only hold result views.
     */
    public void setViews(FastScrollView scrollView, LinearLayout contentLayout)
    {
        this.scrollView = scrollView;
        this.contentLayout = contentLayout;
    }

    /**
     * Lookup on a worker thread; results are written into the shared allResults list and the UI
     * thread is told through messageHandler.
     */
    public class SearchThread extends Thread {

        private String word;
        private int index;
        private boolean fuzzy;
        private boolean showList;
        private int selectIndex;
        private List<SortKey> results;
        /**
         * Element 0 is the cancel request. cancelSearch and startSearchThread set it, and
         * queryDictsCancelable checks it between dictionaries.
         */
        public volatile boolean[] cancelFlag = new boolean[1];
        /**
         * Must be called before start. It resets the cancel flag, so a thread object is ready for
         * one run at a time.
         */
        public void configure(String str, int idx, boolean fuz, boolean show, int sel, List<SortKey> lst)
        {
            word = str;
            index = idx;
            fuzzy = fuz;
            results = lst;
            selectIndex = sel;
            showList = show;
            cancelFlag[0] = false;
        }

        @Override
        public void run() {
            // The configured index is used as the maximum result count, and the lookup covers all
            // dictionaries unless fuzzy selects the active one.
            int sum = queryDictsCancelable(word, index, results, fuzzy, true, cancelFlag);

            // Only when nothing was found and no cancel was requested is the stemmed form tried,
            // for example "studied" becoming "study".
            if(sum==0 && !cancelFlag[0])
            {
                String stem = stemWord(word, false);
                if(!word.equalsIgnoreCase(stem))
                {
                    sum = queryDictsCancelable(stem, index, results, fuzzy, true, cancelFlag);
                }

            }
            //results are handed to the UI thread through a Message
            if(!cancelFlag[0] && sum>0)
            {
                // Grouping happens on this worker thread, before the message is posted, so the UI
                // handler only attaches adapters.
                groupResults(allResults);
                Message msg = new Message();
                // arg1 picks the handler branch: 1 scrolls the single list, 2 builds the group
                // list. arg2 is passed to showMultiList as its colour index.
                msg.arg1 = showList?1:2;
                msg.arg2 = selectIndex;
                messageHandler.sendMessage(msg);
            }
            // Cleared last so that cancelSearch, joinSearch and startSearchThread see no running
            // search after this point.
            searchThread = null;

        }
    }

    /**
     * Only requests a stop; the thread exits after the dictionary it is querying and posts
     * nothing.
     */
    public void cancelSearch(){

        SearchThread thread = searchThread; // the thread clears the field when it ends
        if(thread!=null)thread.cancelFlag[0] = true;
    }
    /**
     * Blocks the caller until the running search ends, so allResults is not being written when the
     * caller reads it. An interrupt is logged and the wait ends early.
     */
    public void joinSearch(){

        SearchThread thread = searchThread; // the thread clears the field when it ends
        if(thread!=null)
        {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public FloatActivity getFloatActivity(){return floatActivity;}

    /**
     * Resets only the views in use (cached when caching is on and the index is below 100) and
     * leaves them attached for reuse. It also stops speech and audio, and discards a pending
     * scroll restore without scrolling.
     */
    public void clearVisibleItems()
    {
        int count = contentLayout.getChildCount();
        for(int i=0; i<visibleCount && i<count;i++)
        {
            ((DictView) contentLayout.getChildAt(i)).reset(MainApp.cacheViews && i < 100);
        }
        visibleCount = codeTable[47]-99;

        stopTts();
        stopAudio();
        restoreScrollIfNeeded(false);
    }

    public void refreshVisibleItems(int visibility)
    {
        int count = contentLayout.getChildCount() + (codeTable[15]-78);
        for(int i=MainApp.getInstance().getKeyByte(2); i<count ;i++)
        {
            ((DictView) contentLayout.getChildAt(i)).setContentVisibility(visibility, true);
        }
    }

    /**
     * Must follow rendering, because it hides and resets every child from the new visibleCount on
     * and then decides whether the page returns to the top.
     */
    public void hideRemainingItems()
    {
        int count = contentLayout.getChildCount();
        for(int i= visibleCount; i<count;i++)
        {
            DictView item = (DictView) contentLayout.getChildAt(i);
            item.setVisibility(View.GONE);
            item.reset(MainApp.cacheViews && i < 100);
        }

        // Display mode 8 always starts at the top. While a history entry is restored, the top is
        // used only when that entry has no view or belongs to another query. Otherwise the top is
        // used when there is no anchor, which leaves the anchored view to syncScrollTo.
        if(MainApp.displayMode==8)
        {
            scrollView.scrollTo(0, 0);
        }
        else if(pendingEntry !=null)
        {
            // A restored entry keeps its scroll position only if it was made for the word now
            // shown.
            if(pendingEntry.view==null || pendingEntry.query==null || !pendingEntry.query.equalsIgnoreCase(getCurrentQuery()))
            {
                scrollView.scrollTo(0, 0);
            }
        }
        else if(anchorItem==null || anchorDictId<0)
        {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Turns allResults into cursor rows, one row per run of equal keys, stopping after sum rows.
     * The row label is the first key's dictionary name, with the run length added when the run has
     * more than one key; for example, a run of three equal keys gives a row labelled with that
     * name followed by "(3)".
     */
    public void fillCursor(MatrixCursor cursor, int sum)
    {
        int resultCount = allResults.size();
        if(resultCount<=0)return;
        SortKey search = allResults.get(0);
        int count = 1;
        String name = dictManager.getEntryName(allResults.get(0).priority, false);

        int index = 0;
        // The loop runs one step past the end, so the final run is flushed by the same else branch
        // as the others.
        for(int i=1; i<=resultCount; i++)
        {
            if(i!=resultCount && search.compareKeys(allResults.get(i), search)==0)
            {
                count++;
            }
            else
            {
                // The label comes from the first key of the run, so later dictionaries in the run
                // appear only in the count.
                if(count>1)
                    cursor.addRow(buildRowValues(index, search.text, name+"("+count+")"));
                else
                    cursor.addRow(buildRowValues(index, search.text, name));

                // After the last row there is no next key to start a run from, so the loop ends
                // here.
                if(i==resultCount) break;
                name = dictManager.getEntryName(allResults.get(i).priority, false);
                search = allResults.get(i);
                count = codeTable[74]-84;

                index++;
                if(index>=sum) break;

            }

        }
    }

    /**
     * Row values in column order: the row id, the word, the dictionary label, and the word again.
     * The order must match the columns of the cursor passed to fillCursor.
     */
    private Object[] buildRowValues(int id, String word, String name) {
        return new Object[]{
                id, word, name, word
        } ;
    }

    public void saveHistory()
    {
        historyDb.clearHistory(true);
    }

    /**
     * Both templates get the same CSS, so UTF-8 and UTF-16 dictionaries render alike.
     */
    public void setCustomCss(String css)
    {
        MainApp.utf8Template.setCustomCss(css);
        MainApp.utf16Template.setCustomCss(css);
    }

    public String getCurrentQuery() {
        return currentQuery;
    }

    /**
     * Builds the about page of one dictionary: a localized path label with the entry subtitle,
     * followed by the reader's own description. Returns null when the entry has no reader.
     */
    public String getAboutText(int index)
    {
        ListItem item = dictManager.getEntry(index);
        MdictReader mdx = item.parent;
        if(mdx==null) return null;
        List<ErrorInfo> list = new ArrayList<ErrorInfo>();
        String html = getContext().getResources().getString(R.string.dict_path) + item.subtitle +"<br>";
        // buildDescription also adds the resources the description refers to into the list, which
        // the loop below extracts.
        html += mdx.buildDescription(list);
        if(item.enabled)
        {
            MdictReader mdd = item.next;
            List<MdictReader> mddList = item.children;
            // Each referenced resource is written beside the dictionary from the main mdd; if that
            // fails, the extra volumes are tried in order until one of them succeeds.
            if(mdd!=null)
            {
                for(int i=0; i<list.size(); i++)
                {
                    if(writeAudioFile(mdd, list.get(i).detail, mdx.getDictPath(), false)<=0 && mddList!=null){
                        for(int j=0; j<mddList.size(); j++){
                            if(writeAudioFile(mddList.get(j),list.get(i).detail , mdx.getDictPath(), false)>0)
                                break;
                        }
                    }
                }
            }
        }
        return html;

    }

    /**
     * Looks a word up and renders its entries. record pushes the current view on the history
     * stack, first becomes queryDicts' active-dictionary-only flag, and accurate refuses anything
     * but an exact match. dictId, viewIndex and scroll describe where the user was, for going
     * back. Returns true when at least one view was rendered.
     */
    public boolean searchAndShow(String word, boolean record, boolean first, boolean accurate, int dictId, int viewIndex, int scroll)
    {
        // Set first so that views loaded by this render may scroll to the anchor.
        setAutoScroll(true);
        joinSearch();
        // Waits for any background search so it does not race this lookup on the dictionaries.
        int sum = queryDicts(word, MainApp.resultSum, suggestions, first,true, false, true);
        if(sum<=0) return false;
        if(suggestions.size()<0) return false;

        int pos=-1;
        String trans;
        if(codeTable[20]-13!=0)return false;
        // For langTrans 1 and 2 the typed word is converted with the pinyin-initials or
        // full-pinyin converter, and for 4 and 5 with the same converters given true as the third
        // argument. Other values compare the word as typed.
        switch(MainApp.langTrans)
        {
            case 1:
                trans = PinyinInitialsUtil.convert(word, false, false);
                break;
            case 2:
                trans = PinyinUtil.convert(word, false, false);
                break;
            case 4:
                trans = PinyinInitialsUtil.convert(word, false, true);
                break;
            case 5:
                trans = PinyinUtil.convert(word, false, true);
                break;
            default:
                trans = word;
        }

        // The search is case-insensitive and keeps the first exact match, so the shown spelling is
        // the dictionary's.
        for(int i=0; i<suggestions.size(); i++)
        {
            if(suggestions.get(i).text.compareToIgnoreCase(trans)==0)
            {
                pos = i;
                break;
            }
        }

        // With accurate set, a miss returns false and leaves the suggestions for the caller to
        // show.
        if(accurate && pos<0) return false;//no exact match, leave it in the suggestion list
        // Without an exact match, the first suggestion is shown in its place.
        if(pos<0)
        {
            trans = suggestions.get(0).text;
            pos = 0;
        }

        // History is pushed only when the shown word actually changes, so re-showing the same word
        // does not add an entry. pendingEntry is dropped because this is a new navigation, not a
        // restore.
        if(record && !trans.equals(getCurrentQuery()))
        {
            HistoryEntry navData = new HistoryEntry();
            navData.query = getCurrentQuery();
            navData.dictId = dictId;
            navData.viewIndex = viewIndex;
            // Left null here; when this entry is restored later, addResultView fills it in.
            navData.view = null;
            navData.scroll = scroll;
            navStack.push(navData);
            pendingEntry = null;
        }

        int ret = -1;

        // Order matters: clearing resets the used count, rendering refills from the start, and
        // hiding then acts on the children past the new count.
        clearVisibleItems();
        ret = renderRange(trans, pos, 0, suggestions);
        hideRemainingItems();

        return ret>0?true:false;
    }

    /**
     * Created by the no-argument constructor, it binds to the looper of the thread that builds the
     * controller, so delayed audio ticks run there.
     */
    Handler uiHandler = new Handler();
    /**
     * Receives the search thread's message on the thread that created the controller. arg1 values
     * other than 1 and 2 are ignored.
     */
    private Handler messageHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.arg1){
                case 1:
                    scrollToGroupSelection();
                    setListMode(true);
                    break;
                case 2:
                    showMultiList(msg.arg2);
                    setListMode(false);
                    break;
                default :
                    return;
            }

        }
    };

    /**
     * Adds count to the stored count of word in the given dictionary's favourites. Returns 0 for a
     * null word, the updated count when the word already exists, and 1 after a new word is added.
     */
    public int addFavorite(String word, int count, int dict)
    {
        if(word==null)
        {
            return 0;
        }

        // A result of 0 or below means no row was updated, so the word is inserted below.
        int result = favoritesDb.updateSum(word, count, true, dict);

        if(result>0)
        {
            return result;
        }

        // The result of addWord is not checked; a new word always reports 1.
        favoritesDb.addWord(word,dict);
        return 1;

    }

    public boolean removeFavorite(String word)
    {
        if(word==null) return false;
        return favoritesDb.deleteWord(word);
    }

    public WordDatabase getHistory() {
        return historyDb;
    }
    public WordDatabase getFavorites() {
        return favoritesDb;
    }

    /**
     * Opens the group at groupIndex, or, in sorted or grouped mode, shows the single-dictionary
     * key that the record points to. Returns false past groupCount.
     */
    public boolean selectGroupItem(String groupWord,  int groupIndex)
    {
        if(groupIndex>=groupCount) return false;


        // In these modes the record was written by addGroupItem, so errorCode is a dictionary
        // index and size is a key offset in it.
        if(sortedMode || groupedMode)
        {
            currentIndex = groupIndex;
            // Despite its name, speakItem renders the key's entry.
            boolean ret = speakItem(groupItems.get(groupIndex).errorCode, (int)groupItems.get(groupIndex).size);
            if(groupedMode)
                highlightFind(pendingQuery);

            return ret;
        }

        // When the typed word equals the group's word, the group's run is rendered directly.
        if(groupWord.compareToIgnoreCase(groupItems.get(groupIndex).message)==0)
            return openGroupItem(groupIndex, groupWord);

        // Otherwise the group's first key is compared with the typed word using non-numeric rules,
        // which can match where the plain case-insensitive comparison above failed.
        if(groupIndex<groupStarts.size())
        {
            int resultCount = allResults.size();
            int start = groupStarts.get(groupIndex);
            if(start<resultCount)
            {
                SortKey key = new SortKey();
                key.text = groupWord;
                key.kind = 0;
                key.numeric = false;
                if(allResults.get(start).compareKeys(allResults.get(start), key)==0)
                {
                    return openGroupItem(groupIndex, groupWord);
                }



            }
        }

        // The last resort is a fresh lookup of the group's word, without recording history and
        // without requiring an exact match.
        return searchAndShow(groupItems.get(groupIndex).message, false,isFuzzy(), false,0,0,0);
    }

    /**
     * Renders the run that starts at the group's offset in allResults and records the shown range
     * in currentIndex and endIndex. Returns false when the group or its offset is out of range, or
     * when nothing was rendered.
     */
    public boolean openGroupItem(int groupIndex, String word)
    {
        if(groupIndex>=groupStarts.size())
            return false;
        int totalResultCount = allResults.size();
        int start = groupStarts.get(groupIndex);
        if(start>=totalResultCount)
            return false;
        currentIndex = start;
        clearVisibleItems();
        int ret = renderRange(word, start, 0, allResults);
        // endIndex marks where selectNext resumes.
        endIndex = currentIndex + ret;
        return ret>0;
    }

    /**
     * Selects the list row given by the length of the first result's first range, plus one.
     */
    public void scrollToGroupSelection()
    {
        if(allResults.size()>0)
            resultListView.setSelection((int)(allResults.get(0).ranges.get(0).length)+1);
    }

    public void setResultListView(ListView list)
    {
        resultListView = list;
    }

    public void setResultSelection(int position)
    {
        resultListView.setSelection(position);
    }

    /**
     * Unlike clearVisibleItems, this resets every child and detaches them all, so the next render
     * builds fresh views. It returns quietly when setViews was never called.
     */
    public void resetView()
    {
        if(contentLayout==null)return;
        int count = contentLayout.getChildCount();
        for(int i=0; i<count; i++)
        {
            ((DictView) contentLayout.getChildAt(i)).reset(MainApp.cacheViews && i < 100);
        }
        // Removing the views also makes the history and anchor references to them stale; callers
        // rebuild before scrolling.
        contentLayout.removeAllViews();
        visibleCount = codeTable[47]-99;
        stopTts();
        stopAudio();
        restoreScrollIfNeeded(false);
    }

    /**
     * One caption per view in use, in screen order. The online view has no dictionary, so it is
     * labelled from the default entry.
     */
    public ArrayList<IconEntry> getVisibleDictCaptions()
    {
        ArrayList<IconEntry> list = new ArrayList<IconEntry>();
        int count = contentLayout.getChildCount();
        for(int i=0; i<visibleCount && i<count; i++)
        {
            MdictReader dict = ((DictView) contentLayout.getChildAt(i)).getDict();
            ListItem item;
            // The online view has no reader, which is why the default entry is used for it.
            if(dict!=null)
                item = getDictManager().getEntry(dict.getDictIndex());
            else
                item = dictManager.getDefaultEntry();
            IconEntry caption = new IconEntry();
            caption.name = item.summary;
            caption.type = item.level;
            caption.icon = item.icon;
            list.add(caption);
        }
        return list;
    }

    /**
     * Pages down one result view. In display mode 2, where one view is expanded at a time, paging
     * moves the expanded view instead of scrolling by pixels.
     */
    public void scrollDownPage()
    {
        if(visibleCount<1)return;

        autoScrollPending = false;
        // The tallest view is taken as the expanded one; it is collapsed and the next one
        // expanded. Collapsed views are assumed equal in height, so the target is index ×
        // (smallest height + border). For example, with a smallest height of 60, density 2 (border
        // int(5×2+0.5) = 10) and next index 3, the scroll goes to 210.
        if(MainApp.displayMode==2 )
        {
            boolean showBorder = MainApp.showBorder;
            if(MainApp.plainTitle)showBorder = false;
            int height = 0;
            int largestIndex = 0, largestHeight = 0;
            // Starting at 1000 means any view shorter than 1000 px sets the smallest height.
            int smallestH = 1000;
            DictView item;
            for(int i=0; i<visibleCount; i++)
            {
                item = (DictView)contentLayout.getChildAt(i);
                if(item==null) break;
                if(item.getHeight()>largestHeight)
                {
                    largestHeight=item.getHeight();
                    largestIndex = i;
                }
                if(item.getHeight()<smallestH)
                {
                    smallestH = item.getHeight();
                }

            }

            // When the expanded view is already the last one, the page goes to the bottom instead.
            if(largestIndex== visibleCount -1)
            {//if the last one, scroll to end
                scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
                return;
            }

            DictView theItem = ((DictView)contentLayout.getChildAt(largestIndex));
            theItem.setContentVisibility(View.GONE,true);
            if(largestIndex<visibleCount -1)
            {
                largestIndex++;
            }
            theItem = ((DictView)contentLayout.getChildAt(largestIndex));
            theItem.setContentVisibility(View.VISIBLE,true);
            theItem.markShown();
            int offset = 0;
            // The border spacing is 5 dp rounded to pixels, and is only added when borders are
            // shown without plain titles.
            offset = smallestH +(showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0);

            height = largestIndex*offset;
            scrollView.scrollTo(0, height);
            return;

        }

        // In other modes the heights are summed in order, and the page scrolls to the bottom of
        // the first view that reaches past the current position. For example, with heights 400 and
        // 300, no spacing and scrollY 100, the first view ends at 400, which is past 100, so the
        // page scrolls to 400.
        int pos = scrollView.getScrollY();
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        int spacing = showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;
        int height = 0;
        DictView item;
        for(int i=0; i<visibleCount; i++)
        {
            item = (DictView)contentLayout.getChildAt(i);
            if(item==null) break;
            // next is the bottom edge of this view; the spacing is added only when moving on to
            // the following view.
            int next = height + item.getHeight();
            if(next>pos)
            {
                scrollView.scrollTo(0, next);
                break;
            }
            height = next + spacing;
        }

    }



    /**
     * Pages up one result view, mirroring scrollDownPage. In mode 2 the expanded view moves one
     * place up and stays on the first view.
     */
    public void scrollUpPage()
    {
        if(visibleCount<1)return;
        autoScrollPending = false;
        if(MainApp.displayMode==2 )
        {
            boolean showBorder = MainApp.showBorder;
            if(MainApp.plainTitle)showBorder = false;
            int height = 0;
            int largestIndex = 0, largestHeight = 0;
            int smallestH = 1000;
            DictView item;
            for(int i=0; i< visibleCount; i++)
            {
                item = (DictView)contentLayout.getChildAt(i);
                if(item==null) break;
                if(item.getHeight()>largestHeight)
                {
                    largestHeight=item.getHeight();
                    largestIndex = i;
                }
                if(item.getHeight()<smallestH)
                {
                    smallestH = item.getHeight();
                }

            }


            // Views are collapsed and expanded before scrolling, so the target position uses
            // collapsed heights.
            DictView theItem = ((DictView)contentLayout.getChildAt(largestIndex));
            theItem.setContentVisibility(View.GONE,true);
            // At the first view the same view is expanded again, so paging up stops there.
            if(largestIndex>0)
            {
                largestIndex--;
            }
            theItem = ((DictView)contentLayout.getChildAt(largestIndex));
            theItem.setContentVisibility(View.VISIBLE,true);
            theItem.markShown();
            int offset = 0;
            offset = smallestH +(showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0);

            height = largestIndex*offset;
            scrollView.scrollTo(0, height);
            return;

        }

        // In other modes, whole view heights are subtracted from the content height, working from
        // the last view upward, until the top of a view lies above the current position. For
        // example, with content height 1000, a last view of 300 and scrollY 800, 1000 − 300 = 700
        // is below 800, so the page scrolls to 700.
        int pos = scrollView.getScrollY();
        int height = contentLayout.getHeight();
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        DictView item;
        for(int i= visibleCount -1; i>MainApp.getInstance().getKeyByte(3); i--)
        {
            item = (DictView)contentLayout.getChildAt(i);
            if(item==null) return;

            height -= item.getHeight()+(showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0);
            if(height<pos)
            {
                scrollView.scrollTo(0, height);
                return;
            }

        }

        // If no view top lies above the current position, the page goes to the very top.
        scrollView.scrollTo(0, 0);

    }

    /**
     * Returns the index of the first view in use whose bottom edge passes the current scroll
     * position, or -1 when the page is scrolled past them all.
     */
    public int findTopVisibleIndex()
    {
        int scrollY = scrollView.getScrollY();
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        int spacing = showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;
        int total = 0;
        DictView item;

        for(int i=0; i< visibleCount; i++)
        {
            item = (DictView)contentLayout.getChildAt(i);
            int next = total + item.getHeight();
            if(next>scrollY)
            {
                return i;
            }
            total = next + spacing;
        }
        return -1;
    }



    /**
     * Scrolls so the given view's top is at the top of the page. With hideBefore, every other view
     * in use is collapsed as well, which is why the loop then runs past the target.
     */
    public void scrollToItem(DictView dictView, boolean hideBefore)
    {
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        int spacing = showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;
        int height = 0;
        DictView item;
        for(int i=0; i< visibleCount; i++)
        {
            item = (DictView)contentLayout.getChildAt(i);
            if(item!=dictView)
            {
                if(hideBefore)item.setContentVisibility(View.GONE,true);
                height += item.getHeight()+spacing;
            }
            else
            {
                // Scrolling happens when the target is reached, using the heights summed so far.
                scrollView.scrollTo(0, height);
                //when hiding, keep going to hide the items after it too
                if(!hideBefore) return;
            }
        }
    }
    /**
     * Expands the view at index, scrolls to it (collapsing the others in mode 2), and makes it the
     * anchor that syncScrollTo keeps in sight while later views load.
     */
    public void openItem(int index)
    {
        if(index<0 || index>= contentLayout.getChildCount()) return;
        DictView  item = (DictView)contentLayout.getChildAt(index);
        item.setContentVisibility(View.VISIBLE, true);
        // Mode 2 shows one expanded view at a time, so the other views are collapsed there.
        scrollToItem(item, MainApp.displayMode==2);
        // Re-enabled so loading views scroll back to this one instead of shifting it.
        autoScrollPending = true;
        anchorItem = null;
        anchorText = null;
        if(item.getDict()!=null)anchorDictId = item.getDict().getDictIndex();
        anchorItem = item;
        item.markShown();
    }

    private SpxPlayer spxPlayer = null;
    /**
     * Looks uri up as a key in reader, copies that record's bytes, and hands them to the spx
     * player. Returns the copied bytes only if the player accepted them, and null when the key,
     * the record or playback fails.
     */
    public byte[] loadSpxBytes(MdictReader reader, String uri, int repeat)
    {
        if(reader==null || uri==null)return null;
        StatsPair pair = new StatsPair();
        // On success the pair holds the record's start offset in the read buffer and, in end, its
        // length.
        if(reader.findKeyPosition(uri, pair, false))
        {
            byte[] data = reader.readRecordAt(pair);
            if(data!=null)
            {
                // The copy is exactly the record: for example, start 100 and end 50 copy bytes 100
                // to 149 into a new 50-byte array.
                byte[] newData = new byte[(int)pair.end];
                System.arraycopy(data, (int)pair.start, newData, 0, (int)pair.end);
                //try to play and return
                if(spxPlayer==null)
                {
                    spxPlayer = new SpxPlayer();
                }
                // The player is created on first use and kept for later calls.
                if(spxPlayer.play(uri, newData, codeTable[33], newData.length,repeat))
                {
                    return newData;
                }

            }
        }
        return null;
    }

    /**
     * The .spx key gets a leading backslash (a slash in v3 mdds) and is looked up in the main mdd, then in each extra
     * volume; the first one that plays wins.
     */
    public boolean tryPlayFile(int dictId,String word, int repeat)
    {
        if(word==null) return false;
        MdictReader mdd = dictManager.getMddDict(dictId);
        List<MdictReader> mddList = dictManager.getMddVolumes(dictId);
        if(mdd!=null)
        {
            String uri = (mdd.getVersion()>=3 ? "/" : "\\")+word;
            if(loadSpxBytes(mdd, uri,repeat)!=null) return true;
            if(mddList!=null){
                for(int j=0; j<mddList.size(); j++){
                    if(loadSpxBytes(mddList.get(j),uri,repeat)!=null)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Besides answering the question, this writes the resource into the cache directory, which
     * openFileMatch then plays. The main mdd is tried first and then each extra volume, and the
     * answer is true as soon as one of them wrote bytes.
     */
    public boolean hasWordFile(int dict,String word)
    {
        MdictReader reader = dictManager.getMddDict(dict);
        List<MdictReader> list = dictManager.getMddVolumes(dict);
        if(reader!=null)
        {
            // Without force, backslashes in the name become underscores, so the cached file sits
            // flat in the cache directory.
            if(writeAudioFile(reader, word, dictManager.getCacheDir(),false)>0)
                return true;
            if(list!=null) {
                for (int j = 0; j < list.size(); j++)
                {
                    if(writeAudioFile(list.get(j),word, dictManager.getCacheDir(), false)>0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads four bytes as a little-endian int, lowest byte first: for example, the bytes 0x10 0x00
     * 0x00 0x00 give 16.
     */
    private int readLittleEndianInt(byte[] buf, int offset)
    {
        int ret = ((buf[offset] & 0xFF) | (buf[offset+1]&0xFF)<<8 |
                        (buf[offset+2]&0xFF)<<16 | (buf[offset+3]&0xFF)<<24);
        return ret;
    }

    /**
     * Copies the payload of a RIFF .wav file into a file of the same name ending in .mp3, and
     * returns that path or null. The layout it walks is a 16-byte header, a length-prefixed fmt
     * chunk, one more chunk, and then the data chunk, whose bytes are written out unchanged.
     */
    public String convertWavToMp3(String wav)
    {
        if(wav.toLowerCase().endsWith(".wav"))
        {
            // The last three characters are swapped, so "a.wav" becomes "a.mp3" in the same
            // folder.
            String mp3 = wav.substring(0, wav.length()-3)+"mp3";
            RandomAccessFile ir;
            try{
                ir = new RandomAccessFile(wav, "r");
            }catch(FileNotFoundException e){
                return null;
            }

            FileOutputStream fos;
            try{
                fos = new FileOutputStream(mp3);
            }catch(FileNotFoundException e){
                try{ir.close();}catch(IOException ee){};
                return null;
            }

            // The 16 bytes are the RIFF tag, the total size, the WAVE tag and the fmt chunk id;
            // none of them are checked.
            byte[] buf = new byte[16];
            int length;

            try{
                ir.read(buf);

                byte[] lenbuf = new byte[4];
                ir.read(lenbuf);
                // Each skip reads the chunk body plus the next chunk's 4-byte id. For example, a
                // fmt length of 16 skips 20 bytes, which leaves the next read at the following
                // chunk's length.
                length = readLittleEndianInt(lenbuf, 0);
                if(length>1000 || length<=0)
                    return null;
                // Chunk lengths above 1000 or not positive are rejected, so a malformed header
                // cannot cause a huge allocation.
                byte[] uselessbuf = new byte[length+4];
                ir.read(uselessbuf);

                ir.read(lenbuf);
                // The second chunk is skipped the same way, which puts the next read on the data
                // chunk's length.
                length = readLittleEndianInt(lenbuf, 0);
                if(length>1000 || length<=0)
                    return null;
                uselessbuf = new byte[length+4];
                ir.read(uselessbuf);

                ir.read(lenbuf);
                length = readLittleEndianInt(lenbuf, 0);
                // The data length only has to be positive and no larger than the whole file.
                if(length>ir.length() || length<=0)
                    return null;

                // The payload is written out as-is; this only plays if the wav actually carries
                // mp3 data.
                byte[] newbuf = new byte[length];
                ir.read(newbuf);
                fos.write(newbuf);
                ir.close();
                fos.close();
            }catch(IOException e){
                return null;
            }

            return mp3;
        }

        return null;
    }

    /**
     * Plays a sound resource of a dictionary's mdd through MediaPlayer after extracting it to the
     * cache. If the player rejects the file, the same path is tried again after pulling an mp3
     * payload out of it as a wav.
     */
    public boolean openFileMatch(int dict, String word, int repeat)
    {
        if(hasWordFile(dict, word)!=true)
        {
            return false;
        }

        // This path repeats the underscore naming that writeAudioFile used in hasWordFile, so it
        // points at the file just written.
        String uri = dictManager.getCacheDir() + word.replace('\\','_');

        if(DictManager.checkFile(uri, false, false)>0)
        {
            if(playMp3(uri,repeat)==true)
            {
                return true;
            }
            // A failed play may mean the file is a wav container; its payload is copied to a .mp3
            // beside it and played.
            String mp3 = convertWavToMp3(uri);
            if(mp3!=null)
            {
                return playMp3(mp3,repeat);
            }
        }
        return false;

    }

    /**
     * Returns null for a null or empty input. Otherwise the input is uppercased and every
     * character is passed through swapChar, with separ written at the start and after each
     * newline. When separ is '2', an operator name from string resources is put before separ,
     * chosen by the five-digit code that opens the text and each following line.
     */
    public static String formatWithCarrier(String pwd, char separ, Context ctx)
    {
        if(pwd==null || pwd.length()<=0)return null;
        // Uppercasing first means lower-case letters also reach the table, which only holds digits
        // and capital letters.
        pwd = pwd.toUpperCase();
        StringBuilder ret = new StringBuilder();
        // When no listed code matches, nothing is put before separ.
        if(separ=='2')
        {
            String mobile = ctx.getResources().getString(R.string.china_mobile);
            String unicom = ctx.getResources().getString(R.string.china_unicom);
            String telecom = ctx.getResources().getString(R.string.china_telecom);

            if(pwd.startsWith("46000"))
                ret.append(mobile);
            else if(pwd.startsWith("46001"))
                ret.append(unicom);
            else if(pwd.startsWith("46002"))
                ret.append(mobile);
            else if(pwd.startsWith("46003"))
                ret.append(telecom);
            else if(pwd.startsWith("46005"))
                ret.append(telecom);
            else if(pwd.startsWith("46006"))
                ret.append(unicom);
            else if(pwd.startsWith("46007"))
                ret.append(mobile);
            else if(pwd.startsWith("46011"))
                ret.append(telecom);
        }
        // separ always follows the optional operator name, even when no name was added.
        ret.append(separ);
        for(int i=0; i<pwd.length(); i++)
        {
            char c = pwd.charAt(i);
            ret.append(swapChar(c));
            // The newline is not in the table, so it is copied unchanged before the next line's
            // name and separator.
            if(c=='\n')
            {
                if(separ=='2')
                {
                    String mobile = ctx.getResources().getString(R.string.china_mobile);
                    String unicom = ctx.getResources().getString(R.string.china_unicom);
                    String telecom = ctx.getResources().getString(R.string.china_telecom);

                    if(pwd.startsWith("46000", i+1))
                        ret.append(mobile);
                    else if(pwd.startsWith("46001", i+1))
                        ret.append(unicom);
                    else if(pwd.startsWith("46002", i+1))
                        ret.append(mobile);
                    else if(pwd.startsWith("46003", i+1))
                        ret.append(telecom);
                    else if(pwd.startsWith("46005", i+1))
                        ret.append(telecom);
                    else if(pwd.startsWith("46006", i+1))
                        ret.append(unicom);
                    else if(pwd.startsWith("46007", i+1))
                        ret.append(mobile);
                    else if(pwd.startsWith("46011", i+1))
                        ret.append(telecom);
                }
                ret.append(separ);
            }

        }
        return ret.toString();
    }

    /**
     * Replaces a character found in the first column of exchangeTab with its partner; any other
     * character is returned unchanged.
     */
    private static char swapChar(char c) {
        for(int i=0; i<36; i++)
        {

            if(c == exchangeTab[i][0])
            {
                c = exchangeTab[i][1];
                break;
            }

        }
        return c;
    }

    /**
     * Despite the name, this shows an entry: it reads the key at offset index in a dictionary,
     * records it in history, and renders that record. Returns false when the dictionary or the key
     * is missing.
     */
    public boolean speakItem(int dict, int index)
    {
        MdictReader reader = dictManager.getDict(dict);
        if(reader!=null)
        {
            int shift = codeTable[3]-77;
            if(dict==currentDictIndex)
            {
                randomIndex = MainApp.getInstance().getKeyByte(1)+index;
            }
            StatsPair pair = new StatsPair();
            String word = dictManager.getDict(shift+dict).getKeyAtOffset((long)index, pair);
            if (word != null) {
                // Recording history also sets currentQuery, which later steps read.
                addToHistory(word, true, -1);
                // The pair returned with the key gives the record span that playSegment decodes.
                playSegment(word, pair.start, pair.end, dict);
                return true;
            }
        }
        return false;
    }
    /**
     * Shows the first entry. In list mode this is offset 0 of the active dictionary, and
     * randomIndex is returned, or -1 on failure. Otherwise the first run of allResults is shown
     * and endIndex is returned. Any history restore in progress is abandoned.
     */
    public int selectFirst()
    {
        if(pendingEntry !=null) {
            pendingEntry =null;
        }
        // In list mode the single-dictionary list drives navigation rather than allResults.
        if(listMode==true)
        {
            return speakItem(currentDictIndex, 0)?randomIndex:-1;
        }
        // Non-list mode starts again at the first run of allResults.
        currentIndex = 0;
        clearVisibleItems();
        int sum = renderRange(null, currentIndex, 0, allResults);
        endIndex = currentIndex + sum;
        return endIndex;
    }

    /**
     * Steps forward. In sorted or grouped mode it moves to the next group record; in list mode to
     * the next key offset, or a random one; otherwise to the run after the one shown. Returns the
     * new position, or -1 at the end.
     */
    public int selectNext()
    {

        if(pendingEntry !=null) {
            pendingEntry =null;
        }

        // In grouped mode the find text is applied again to the newly rendered views.
        if(sortedMode||groupedMode)
        {
            if(currentIndex<groupCount-1)
            {
                currentIndex++;
                speakItem(groupItems.get(currentIndex).errorCode, (int)groupItems.get(currentIndex).size);
                if(groupedMode)
                    highlightFind(pendingQuery);
                return currentIndex;
            }

            return -1;
        }

        // List mode returns -1 when no single-dictionary adapter is set.
        if(listMode==true) {
            if (singleAdapter == null) {
                return -1;
            } else if (randomOrder == true) {
                // The random start is in [0, count−2] and the entry shown is the next offset, so
                // with 100 keys the shown offset is 1 to 99. The message shows randomIndex + 2,
                // the 1-based position of the shown entry.
                randomIndex = (int) (Math.random() * (singleAdapter.getCount() - 1));
                showMessage(String.format(context.getResources().getString(R.string.msg_random_show), randomIndex + 2), false);
            }
            // At the last offset there is nothing further to show.
            if (randomIndex >=singleAdapter.getCount()-1)
                return -1;
            return speakItem(currentDictIndex, randomIndex+1)?randomIndex:-1;
        }
        // endIndex must point inside allResults and past a shown range, so selectNext does nothing
        // before the first render.
        if(endIndex<allResults.size() && endIndex>0)
        {
            clearVisibleItems();
            currentIndex = endIndex + codeTable[41]-3;
            int sum = renderRange(null, endIndex, 0, allResults);
            endIndex = currentIndex + sum;
            return endIndex;
        }

        return -1;
    }

    /**
     * The index selectNext would step to, or -1, without moving or showing anything.
     */
    public int peekNextIndex()
    {
        if(sortedMode||groupedMode)
            return currentIndex<groupCount-1 ? currentIndex+1 : -1;
        if(listMode)
            return (singleAdapter==null || randomIndex>=singleAdapter.getCount()-1) ? -1 : randomIndex+1;
        return (endIndex<allResults.size() && endIndex>0) ? endIndex : -1;
    }

    /**
     * Steps back, mirroring selectNext. Group mode and list mode move one place back; otherwise
     * the run before the current one is rendered. Returns -1 at the start.
     */
    public int selectPrevious()
    {
        if(pendingEntry !=null) {
            pendingEntry =null;
        }
        if(sortedMode||groupedMode)
        {
            if(currentIndex>0)
            {
                currentIndex--;
                speakItem(groupItems.get(currentIndex).errorCode, (int)groupItems.get(currentIndex).size);
                if(groupedMode)
                    highlightFind(pendingQuery);
                return currentIndex;
            }
            return -1;
        }
        if(listMode==true)
        {
            if(singleAdapter==null)
                return -1;
            if(randomOrder==true)
            {
                // The random start is in [1, count−1] and the entry shown is the offset before it,
                // so offset 0 can be reached. The message shows randomIndex, the 1-based position
                // of the shown entry.
                randomIndex = (int)(Math.random()*(singleAdapter.getCount()-1))+1;
                showMessage(String.format(context.getResources().getString(R.string.msg_random_show), randomIndex), false);
            }
            // Offset 0 has no previous entry.
            if(randomIndex<=0)
                return -1;
            return speakItem(currentDictIndex, randomIndex-1)?randomIndex:-1;
        }

        // The start of the current run is moved back, the index is walked back across the previous
        // keys the loop accepts, and it is then moved forward one step onto the first key to
        // render.
        currentIndex--;
        if(currentIndex>=0 && currentIndex<allResults.size())
        {
            SortKey search = allResults.get(currentIndex);
            while(currentIndex>=0 && search.compareKeys(allResults.get(currentIndex), search)== codeTable[46]-2)
            {
                currentIndex--;
            }
            currentIndex++;
            clearVisibleItems();
            int sum = renderRange(null, currentIndex, 0, allResults);
            endIndex = currentIndex + sum;
            return endIndex;
        }

        return -1;

    }

    /**
     * pos is where the page should return to; auto decides whether the next restoreScrollIfNeeded
     * call may act.
     */
    public void setRestoreScroll(int pos, boolean auto) {
        restoreScrollFlag = auto;
        restoreScrollY=pos;
    }

    /**
     * One-shot: the request is used up on the first call even when scroll is false, which is how
     * clearVisibleItems discards it. Returns true only if it actually moved the page and showed
     * the jump message.
     */
    public boolean restoreScrollIfNeeded(boolean scroll)
    {
        if(restoreScrollFlag == false) return false;
        restoreScrollFlag = false;
        if(scroll!=true)return false;
        if(scrollView.getScrollY()!=restoreScrollY) {
            scrollView.smoothScrollTo(0,restoreScrollY);
            showMessage(getContext().getResources().getString(R.string.msg_web_jmp), false);
            return true;
        }
        return false;
    }

    /**
     * Each view in use stores the text and highlights it once its content is loaded.
     */
    public void highlightFind(String find)
    {
        final int count = contentLayout.getChildCount();
        for(int i=0; i<count && i<visibleCount; i++)
        {
            DictView dictView = (DictView)contentLayout.getChildAt(i);
            dictView.setFindAtLoaded(find);
        }
    }

    public void setPendingEntry(HistoryEntry navData)
    {
        this.pendingEntry = navData;
    }

    /**
     * Drops all back history and anchors, so nothing restores or scrolls automatically afterwards.
     */
    public void clearNavigation()
    {
        if(navStack!=null) navStack.clear();
        pendingEntry = null;
        anchorDictId = -1;
        anchorItem = null;
        anchorText = null;
    }

    /**
     * Returns null when there is no history. Anchors are cleared so that only the popped entry
     * steers scrolling once it is set as pending.
     */
    public HistoryEntry popNavigation()
    {
        if(navStack.isEmpty()) return null;
        anchorDictId = -1;
        anchorItem = null;
        anchorText = null;
        return navStack.pop();
    }

    /**
     * Returns the nearest view above startItem, among those in use, that has a web view. startItem
     * is returned in mode 2 or when there is none.
     */
    public DictView prevWebItem(DictView startItem)
    {
        if(MainApp.displayMode==2) return startItem;

        DictView item;
        for(int i=visibleCount-1; i>=0; i--)
        {
            item = (DictView)contentLayout.getChildAt(i);
            if(item==startItem)
            {
                // The inner search starts just above startItem and stops at the first view with a
                // web view.
                for(int j=i-1; j>=0; j--)
                {
                    if(((DictView)contentLayout.getChildAt(j)).getWebView()!=null)
                    {
                        return (DictView)contentLayout.getChildAt(j);
                    }
                }
            }

        }

        return startItem;
    }
    /**
     * Returns the nearest view below startItem that has a web view, with the same fallbacks as
     * prevWebItem.
     */
    public DictView nextWebItem(DictView startItem)
    {
        if(MainApp.displayMode==2) return startItem;

        DictView item;
        int count = visibleCount;
        for(int i=0; i<count; i++)
        {
            item = (DictView)contentLayout.getChildAt(i);
            if(item==startItem)
            {
                for(int j=i+1; j<count; j++)
                {
                    if(((DictView)contentLayout.getChildAt(j)).getWebView()!=null)
                    {
                        return (DictView)contentLayout.getChildAt(j);
                    }
                }
            }

        }

        return startItem;
    }



    /**
     * Scrolls the page by an amount and returns the scroll position before the move, or -1 when
     * webView is not in the layout. A non-negative scrollY is an offset inside webView and is
     * first turned into a page-relative delta; a negative scrollY is used directly as the delta.
     */
    public int scrollToWebView(WebView webView, int scrollY)
    {
        final int count = contentLayout.getChildCount();
        // The delta is the view's top plus its title height plus the inner offset, minus the
        // current scroll. For example, a top of 800, a title of 40, an inner offset of 100 and a
        // current scroll of 600 give a scroll of 340.
        if(scrollY>=0)
        {
            boolean showBorder = MainApp.showBorder;
            if(MainApp.plainTitle)showBorder = false;
            final int spacing = showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;
            int height = 0;
            int i;
            for(i=0; i<count; i++)
            {
                DictView item = (DictView)contentLayout.getChildAt(i);
                if(item.getWebView()==webView)
                {
                    scrollY += height + item.getTextView().getHeight() - scrollView.getScrollY();
                    break;
                }
                height += item.getHeight()+spacing;
            }
            // The loop reached the end without finding webView, so the page is not moved.
            if(i>=count) return -1;
        }

        int oldScrollY = scrollView.getScrollY();
        scrollView.scrollBy(scrollView.getScrollX(), scrollY);

        return oldScrollY;
    }

    /**
     * True when the page has scrolled past item's top plus offset pixels.
     */
    public boolean isBelowItem(DictView item, int offset)
    {
        int height = offsetOf(item) + offset;
        return scrollView.getScrollY()>height?true:false;
    }

    /**
     * Follows a link to word from inside a result view. It remembers which view and where in it
     * the link was, shows the word (or its stem), and plays its sound. Returns false when the word
     * is already shown, unless the single list shows exactly one entry, or when nothing is found.
     */
    public boolean jumpToWord(String word, String anchor, WebView webView)
    {
        int scrollY = scrollView.getScrollY();
        // A jump to the word already shown is refused, except when the single list has exactly one
        // view shown.
        if(word.equals(getCurrentQuery()) && (!listMode || visibleCount!=1)) return false;
        setAutoScroll(true);
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        final int spacing = showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;
        int count = contentLayout.getChildCount();
        int viewIndex = -1;
        int dictId = -1;
        for(int i=0; i<count; i++)
        {
            DictView item = (DictView)contentLayout.getChildAt(i);
            // && binds tighter than ||, so a view matches when it owns webView, or, with no
            // webView given, when the page is at the top, in which case the first view matches.
            if(item.getWebView()==webView || webView==null && scrollY<=0)
            {
                // At this point scrollY is the offset inside the matched view; dividing by the
                // zoom scale stores it unscaled, and syncScrollTo multiplies it back when
                // restoring.
                if(item.getWebView()!=null) scrollY = (int)(scrollY/item.getWebView().getScale());
                // the online view has no dictionary
                dictId = item.getDict()!=null ? item.getDict().getDictIndex() : -1;
                viewIndex = i;
                break;
            }
            // Subtracting each earlier view makes scrollY relative to the next view. For example,
            // a scroll of 900 with a first view of 700 and spacing 10 becomes 190 at the second
            // view.
            scrollY -= item.getHeight()+spacing;
        }
        // The anchor fields are set before rendering so addResultView can bind the anchored view
        // as it is built.
        anchorText = anchor;
        anchorItem = null;
        anchorDictId = dictId;
        // The first try needs an exact match; if it fails, the stem is tried below without that
        // restriction.
        if(searchAndShow(word, true, isFuzzy(), true, dictId, viewIndex, scrollY))
        {
            if(isMainMode())
                mainActivity.autoPlaySound(mainActivity.getCurrentCount(), false);
            else if(floatActivity!=null)
            {
                floatActivity.setSearchTextSilently(word);
                floatActivity.playSound(floatActivity.getAutoSoundCount(), false);
            }
            return true;
        }
        // A null stem only comes from a null input, so the method gives up here in that case.
        String stem = stemWord(word, false);
        if(stem==null) return false;
        // Encoded spaces in a link become real spaces before the second lookup.
        stem = stem.replace("%20", " ");
        if(searchAndShow(stem, true, isFuzzy(), false, dictId, viewIndex, scrollY))
        {
            if(isMainMode())
                mainActivity.autoPlaySound(mainActivity.getCurrentCount(), false);
            else if(floatActivity!=null)
            {
                floatActivity.setSearchTextSilently(word);
                floatActivity.playSound(floatActivity.getAutoSoundCount(), false);
            }
            return true;
        }
        // Nothing matched, so the missing word is reported in a toast.
        showMessage(getContext().getResources().getString(R.string.msg_keyword_not_found) + word, false);
        return false;
    }

    /**
     * The main activity's toaster is preferred; with neither host attached, the message is
     * dropped.
     */
    public void showMessage(String message, boolean longTime)
    {
        ToastHelper tipView;
        if(mainActivity!=null)
        {
            tipView = mainActivity.toaster;
        }
        else
        {
            if(floatActivity==null) return;
            tipView = floatActivity.toast;
        }
        tipView.show(message, longTime);
    }

    /**
     * Adapter for the multi-dictionary group list. It keeps a row count separate from the list
     * size, because groupItems records are reused and only the first count are current.
     */
    public class MultiDictAdapter extends BaseAdapter {
        ArrayList<StatusRecord> items;
        /**
         * Row count set by setItems; it must not exceed the size of the items list.
         */
        private int count;
        private LayoutInflater inflater;
        private int colorIndex;

        public MultiDictAdapter(Context context, ArrayList<StatusRecord> group, int count, int index) {
            inflater = LayoutInflater.from(context);
            colorIndex = index;
            setItems(group, count);
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public void setColorIndex(int index) {
            colorIndex = index;
        }

        public void setItems(ArrayList<StatusRecord> group, int count) {
            items = group;
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MultiViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_multidict,null);//create item layout and bind it to holder

                holder = new MultiViewHolder();
                //bind holders
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.dictname = (TextView) convertView.findViewById(R.id.dictname);
                holder.count = (TextView) convertView.findViewById(R.id.count);


                // The title font is chosen once, when a row view is created; a recycled row keeps
                // the font of the dictionary it was first made for.
                MdictReader dict = dictManager.getDict(items.get(position).errorCode);

                // Online rows have a negative errorCode and use the shared typeface, if one is
                // set.
                if(items.get(position).errorCode >=0 && dict.hasFont())
                {
                    holder.title.setTypeface(dict.getFont());
                }
                else
                {
                    Typeface font = dictManager.getTypeface();
                    if(font!=null) holder.title.setTypeface(font);
                }

                convertView.setTag(holder);
            } else {
                holder = (MultiViewHolder) convertView.getTag();
            }

            // Colours are reapplied only when the row was styled for another colour index. Indexes
            // past the theme list fall back to the current theme.
            if(holder.colorIndex != colorIndex)
            {
                // Indexes within the theme list use that theme's background, text colours and
                // count badge.
                if(colorIndex<MainApp.themes.size())
                {
                    SkinStyle lt = MainApp.themes.get(colorIndex);
                    holder.colorIndex = colorIndex;
                    convertView.setBackgroundResource(lt.listBackRes);
                    holder.title.setTextColor(lt.itemTitleColor);
                    holder.dictname.setTextColor(lt.itemDictColor);
                    holder.count.setBackgroundDrawable(lt.countBackground);
                    holder.count.setTextColor(lt.itemCountColor);
                }
                else
                {
                    holder.colorIndex = colorIndex;
                    convertView.setBackgroundResource(MainApp.currentTheme.isDark ? R.drawable.item_list_darker_bg : R.drawable.item_list_light_bg);
                    holder.title.setTextColor(MainApp.currentTheme.itemTitleColor);
                    holder.dictname.setTextColor(MainApp.currentTheme.itemDictColor);
                    holder.count.setBackgroundDrawable(MainApp.currentTheme.countBackground);
                    holder.count.setTextColor(MainApp.currentTheme.itemCountColor);
                }
            }

            holder.title.setText(items.get(position).message);
            holder.dictname.setText(dictManager.getEntryName(items.get(position).errorCode, false));
            // The entry count is shown with two digits, so 3 appears as "03".
            String str = String.format("%02d",items.get(position).status);
            holder.count.setText(str);

            if(getCodeByte(110) != 15)return null;

            return convertView;
        }

        /**
         * viewHolder
         */
        public final class MultiViewHolder {
            public TextView title;
            public TextView dictname;
            public TextView count;
            public int colorIndex = 1;
        }
    }

    /**
     * Restarts the player for each repeat that is still owed. With a repeat of 2 the sound plays
     * three times: once at start, then twice from this ticker, after which repeatCount goes from 0
     * to -1.
     */
    public class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            // A released player (null) or exhausted repeats end the cycle and mark it idle.
            if(mediaPlayer!=null && repeatCount>0)
            {
                if(!mediaPlayer.isPlaying())mediaPlayer.start();
                repeatCount--;
            }
            else{
                repeatCount=-1;
            }
        }
    }

    /**
     * Reports spx or MediaPlayer playback. While repeats are still owed between plays it also
     * counts as playing, and it posts the ticker again.
     */
    public boolean isPlayingAudio()
    {
        if(spxPlayer!=null && spxPlayer.isPlaying()==true ) return true;
        if (mediaPlayer == null) return false;
        if(mediaPlayer.isPlaying()) return true;
        // This branch posts another tick each time it is reached while waiting for a repeat.
        if(repeatCount>0){
            uiHandler.postDelayed(repeatTicker, 500);
            return true;
        }

        return false;
    }

    /**
     * Stops both players. The MediaPlayer is released and set to null, and the repeat count is
     * reset, so a tick already posted finds nothing to restart.
     */
    public void stopAudio()
    {
        if(spxPlayer!=null)
        {
            spxPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Resetting to -1 stops further repeats even if a tick still runs.
        repeatCount = -1;
    }

    /**
     * Engine exceptions during shutdown are ignored; speech must be enabled and initialized again
     * before it can be used.
     */
    public void shutdownTts()
    {
        if(tts!=null)
        {
            try{
                tts.shutdown();
            }catch (Exception e){}
            tts = null;
            ttsEnabled = false;
            ttsReady = false;
        }
    }

    /**
     * Plays a file through a new MediaPlayer and sets the number of extra repeats. Returns false,
     * with the player released and repeats cleared, when the source cannot be set, prepared or
     * started.
     */
    private boolean playMp3(String uri, int repeat)
    {
        // Set before starting so the completion listener sees the right count.
        repeatCount = repeat;
        // Only one MediaPlayer exists at a time; the previous one is released before it is
        // replaced.
        if(mediaPlayer!=null)
        {
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(uri);
            // prepare blocks until the file is ready, so a large file delays the caller.
            mediaPlayer.prepare();
            // Each completion schedules the ticker 500 ms later; the ticker decides whether to
            // play again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer mp) {
                    uiHandler.postDelayed(repeatTicker, 500);
                }});
            // A playback error releases the player and clears repeats; returning false lets
            // MediaPlayer also report completion.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    repeatCount = -1;
                    return false;
                }});
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            repeatCount = -1;
            return false;
        } catch (IllegalStateException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            repeatCount = -1;
            return false;
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            repeatCount = -1;
            return false;
        }

        return true;
    }

    /**
     * Renders one dictionary record, given as a start and end span, as a single result view titled
     * word. Files the record refers to are first made available beside the dictionary. Always
     * returns 1.
     */
    private int playSegment(String word, long start, long end, int dict)
    {
        MdictReader dictRd = dictManager.getDict(dict);
        List<MdictReader>list = dictManager.getMddVolumes(dict);
        clearSelection();
        String html = null;
        List<ErrorInfo> list2 = new ArrayList<ErrorInfo>();
        if(dictRd!=null)
        {
            ArrayList<Span> spans = new ArrayList<Span>();
            Span span = new Span();
            span.startOffset= start;
            span.endOffset = end;
            spans.add(span);
            // The span list holds one span, so exactly one record is decoded. The error list
            // receives the resource names the record refers to.
            html = dictRd.decodeEntries(spans, list2, dictManager.hasMdd(dict));
        }

        //save referenced mdd resources into the cache beside the mdx
        if(list2.size()>0){
            // For each resource, an existing copy from the dictionary's folder is tried first,
            // then the main mdd, then each extra volume. When there is no main mdd, the extra
            // volumes are not tried.
            MdictReader mdd = dictManager.getMddDict(dict);
            for(int i=0; i<list2.size(); i++)
            {
                // cacheFile returns the existing or copied size, so a positive value means the
                // file is already in place.
                if(cacheFile(dictRd, list2.get(i).detail, dictRd.getDictPath(), false)>0)//firstly find them in cache directory
                    continue;
                // When there is no main mdd, or it provides the file, the loop moves on to the
                // next resource.
                if(mdd==null || writeAudioFile(mdd,list2.get(i).detail, dictRd.getDictPath(), false)>0)
                    continue;
                if(list!=null)
                {
                    for(int j=0; j<list.size(); j++)
                    {
                        if(writeAudioFile(list.get(j),list2.get(i).detail, dictRd.getDictPath(), false)>0)
                            break;
                    }
                }
            }

        }
        int mode = codeTable[7]+74;
        if(html!=null && mode==0)
        {
            clearVisibleItems();
            // A single page needs no special layer, so the layer is turned off if another one was
            // set.
            if(MainApp.smoothScroll && Build.VERSION.SDK_INT>=11 && layerType !=0)
            {
                layerType = 0;
                scrollView.setLayerType(layerType, null);
            }


            // Marked as loading before the view is added; finishLoading clears it.
            loadingPage = true;
            addResultView(word, null, dictManager.getEntry(dict),html,dictManager.getEntryColor(dict),dictManager.getCover(dict));

        }

        return 1;
    }

    /**
     * Extracts the mdd resource keyName to a file under prefix and returns the number of bytes
     * written, or 0. Without force, backslashes in the key become underscores and the file lands
     * flat: prefix "/cache/" and key "sound\a.mp3" give "/cache/sound_a.mp3". With force, they
     * become slashes and form subfolders. Exceptions are logged and give 0.
     */
    public long writeAudioFile(MdictReader mdd,String keyName, String prefix, boolean force)
    {
        long ret = 0;
        try{
            StatsPair pair = new StatsPair();
            // The path is checked against prefix's directory before anything is written, so keys
            // containing ".." cannot place files outside it.
            String outPath = prefix+(force ?keyName.replace('\\','/'): keyName.replace('\\','_'));
            if(!isUnderPrefixDir(prefix, outPath))
                return 0;

            //in mdd before version 3, file names use Windows separators, like "\sound\a.mp3"
            String realName;
            // Version 3 and later keys start with a slash, older ones with a backslash, so the
            // same keyName is found in either format.
            if(mdd.getVersion()>=3)
                realName = "/"+keyName;
            else
                realName = "\\"+keyName;
            // The pair returned gives the record's offset in the read buffer and its length.
            if(mdd.findKeyPosition(realName, pair, false))
            {
                byte[] data = mdd.readRecordAt(pair);
                if(data!=null){
                    if(writeBytesToFile(data, (int)pair.start, (int)pair.end, outPath))
                    {
                        // The size returned is the record length, which is also how many bytes
                        // were written.
                        ret = pair.end;
                    }
                }

            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Makes keyName available under prefix by copying it from the dictionary's own folder. Returns
     * the size of the existing or copied file, or 0 when the path escapes prefix or no source file
     * exists.
     */
    public long cacheFile(MdictReader mdx, String keyName, String prefix, boolean force)
    {
        long ret = 0;

        // The output name follows the same rules as writeAudioFile, so both methods produce the
        // same path for the same key.
        String outPath = prefix+(force?keyName.replace('\\','/'): keyName.replace('\\','_'));
        if(!isUnderPrefixDir(prefix, outPath))
        {
            return 0;
        }
        // An existing cached copy is reused without copying again.
        ret = DictManager.checkFile(outPath, false, true);

        if(ret>0)
        {
            return ret;
        }

        // The source is looked up next to the dictionary, using its base name with the key's
        // backslashes turned into slashes.
        String inPath = dictManager.getEntryBaseName(mdx.getDictIndex())+keyName.replace('\\','/');
        if(DictManager.checkFile(inPath, false, false)==0)
        {
            return 0;
        }

        // The result of the copy is returned as the method's result.
        return DictManager.copyFile(new File(inPath),outPath);
    }

    /**
     * True when outPath resolves inside the directory that prefix points into. Appending "_"
     * before taking the parent covers both a folder prefix ("/a/b/" gives "/a/b") and a file-name
     * prefix ("/a/b/dict" gives "/a/b"). Any IOException counts as outside.
     */
    private static boolean isUnderPrefixDir(String prefix, String outPath)
    {
        try{
            // getAbsoluteFile makes a relative prefix resolve against the working directory before
            // the parent is taken.
            File baseDir = new File(prefix + "_").getAbsoluteFile().getParentFile();
            if(baseDir==null) return false;
            String base = baseDir.getCanonicalPath();
            String target = new File(outPath).getCanonicalPath();
            // Comparing canonical paths, with a trailing separator, rejects ".." escapes and also
            // sibling folders such as "/a/bc" when the base is "/a/b".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Writes length bytes starting at offset into a new file at outPath, replacing any existing
     * file. Returns false when the file cannot be opened or written.
     */
    private boolean writeBytesToFile(byte[] data, int offset, int length, String outPath)
    {
        FileOutputStream fos;
        try{
            fos = new FileOutputStream(outPath);
            try{
                fos.write(data, offset, length);
                fos.close();
            }catch(IOException e)
            {
                return false;
            }
        }catch(FileNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Counts back from the last shown view, skipping caption-only dictionaries; which=1 returns
     * the nearest one. It is called before visibleCount is incremented, so the view being added is
     * never counted. Returns null when fewer views qualify. The online view, which has no
     * dictionary, counts as shown.
     */
    private DictView findVisibleItem(int which)
    {
        int j=0;
        DictView data;
        for(int i = visibleCount -1; i>=0; i--)
        {
            data = (DictView)contentLayout.getChildAt(i);
            if(data.getDict()!=null && getDictManager().isOnlyShowCaption(data.getDict().getDictIndex())) continue;
            j++;
            if(j==which)
            {
                return data;
            }
        }
        return null;
    }

    public void setRandomOrder(boolean set)
    {
        randomOrder = set;
    }

    /**
     * Puts one result in the next view slot and decides, by display mode, whether its content
     * loads now, waits for the view before it, or stays collapsed. It also binds the view to a
     * history entry being restored or to the jump anchor when the dictionary matches.
     */
    private void addResultView(String word, SortKey sort, ListItem item, String html, int color, Drawable bkgnd)
    {
        int myChildCount = contentLayout.getChildCount();
        DictView resultItem;
        // The spare views left hidden by earlier results are reused in order before any new view
        // is created.
        if(visibleCount < myChildCount)
        {
            resultItem =  (DictView)contentLayout.getChildAt(visibleCount);
            resultItem.setVisibility(View.VISIBLE);
            resultItem.setContentVisibility(View.VISIBLE, false);
        }
        else
        {
            // The last argument tells the view whether it is the first child of the layout.
            resultItem = new DictView(context, this, mainActivity, floatActivity, myChildCount==0);
            contentLayout.addView(resultItem);
        }

        // The sort key is null for pages built from ready HTML, such as the about page or the
        // online page.
        resultItem.setSource(item, sort);
        resultItem.setFontSize(fontSize);
        resultItem.setBackColor(MainApp.backColor);
        resultItem.applyTheme(color, bkgnd, itemStyle);
        if(item!=null)
            resultItem.setTitleText(word, item.summary, itemStyle);

        // Mode 0 loads views one after another. Mode 1 collapses all views. Mode 2 expands only
        // the first or anchored view. Modes 3 to 6 expand the first 3, 5, 10 or 20. Mode 7
        // collapses caption-only dictionaries. Mode 8 behaves like mode 0 but drops a pending auto
        // scroll.
        switch(MainApp.displayMode)
        {
            case 8:
                if(autoScrollPending)
                {
                    autoScrollPending = false;
                }
                //fall through, same handling as mode 0
            case 0:
            {
                // The first preloadCount views, and any view of the restored or anchored
                // dictionary, load at once so they can be scrolled to without waiting for the
                // chain.
                boolean anchored = visibleCount<preloadCount;
                if(pendingEntry !=null) {
                    if(item.parent!=null&&item.parent.getDictIndex()==pendingEntry.dictId)
                    {
                        // The first matching view is taken, unless a later one sits at the
                        // recorded position, which is needed when one dictionary gives several
                        // views.
                        if(pendingEntry.view==null || pendingEntry.viewIndex==visibleCount)
                            pendingEntry.view = resultItem;
                        anchored = true;
                    }
                }
                else if(item.parent!=null && item.parent.getDictIndex() ==anchorDictId){
                    // Only the first view of the anchor dictionary becomes the anchor.
                    if(anchorItem == null) anchorItem = resultItem;
                    anchored = true;
                }
                if(anchored)
                {
                    resultItem.loadContent(html, MainApp.langTrans,true);
                    resultItem.setContentVisibility(View.VISIBLE,true);
                }
                else
                {
                    // Shown expanded but loaded without starting; the content starts when the view
                    // preloadCount places earlier finishes.
                    resultItem.setContentVisibility(View.VISIBLE,false);
                    resultItem.loadContent(html, MainApp.langTrans,false);
                    //content is loaded after the previous view finishes
                    DictView prevItem = (DictView)contentLayout.getChildAt(visibleCount - preloadCount);
                    prevItem.setNextContentStringByLoaded(resultItem);
                }
                break;
            }
            // Mode 1 shows only titles, and content is loaded without being started.
            case 1:
                resultItem.setContentVisibility(View.GONE,true);
                resultItem.loadContent(html, MainApp.langTrans,false);
                break;
            case 2:
            {
                // In mode 2 the first view is expanded and loaded at once, and is also checked for
                // the history or anchor binding.
                if(visibleCount==0)
                {
                    resultItem.loadContent(html, MainApp.langTrans, true);
                    resultItem.setContentVisibility(View.VISIBLE, false);
                    if(pendingEntry !=null)
                    {
                        if((item.parent!=null&&item.parent.getDictIndex()==pendingEntry.dictId))
                        {
                            if(pendingEntry.view==null || pendingEntry.viewIndex==visibleCount)
                                pendingEntry.view = resultItem;
                        }

                    }
                    else if(item.parent!=null && item.parent.getDictIndex() ==anchorDictId)
                    {
                        if(anchorItem == null) anchorItem = resultItem;
                    }
                    break;
                }
                boolean anchored = false;
                // For later views, a match with the restored or anchored dictionary collapses the
                // first view so that this one becomes the single expanded view.
                if(pendingEntry !=null) {
                    if(item.parent!=null&&item.parent.getDictIndex()==pendingEntry.dictId)
                    {
                        if(pendingEntry.view==null || pendingEntry.viewIndex==visibleCount)
                            pendingEntry.view = resultItem;

                        ((DictView) contentLayout.getChildAt(0)).setContentVisibility(View.GONE, true);
                        anchored = true;
                    }
                }
                else if(item.parent!=null && item.parent.getDictIndex() ==anchorDictId){
                    if(anchorItem == null)
                    {
                        anchorItem = resultItem;
                        ((DictView) contentLayout.getChildAt(0)).setContentVisibility(View.GONE, true);
                    }
                    anchored = true;
                }
                if(anchored)
                {
                    resultItem.loadContent(html, MainApp.langTrans, true);
                    resultItem.setContentVisibility(View.VISIBLE, false);
                }
                else
                {
                    resultItem.loadContent(html, MainApp.langTrans, false);
                    resultItem.setContentVisibility(View.GONE, true);
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            {
                // Mode 3 keeps 3 views expanded, mode 4 keeps 5, mode 5 keeps 10 and mode 6 keeps
                // 20; views past the limit are collapsed.
                int limit = 3;
                if(MainApp.displayMode == 4) limit = 5;
                else if(MainApp.displayMode == 5) limit = 10;
                else if(MainApp.displayMode == 6) limit = 20;

                // Only the expanded views are checked for the history or anchor binding.
                if(visibleCount < limit) {
                    if(pendingEntry !=null)
                    {
                        if(item.parent!=null&&item.parent.getDictIndex()==pendingEntry.dictId)
                        {
                            if(pendingEntry.view==null || pendingEntry.viewIndex==visibleCount)
                                pendingEntry.view = resultItem;

                        }
                    }
                    else if(item.parent!=null && item.parent.getDictIndex() ==anchorDictId)
                    {
                        if(anchorItem == null) anchorItem = resultItem;
                    }
                    resultItem.setContentVisibility(View.VISIBLE,false);
                }
                else
                {
                    resultItem.setContentVisibility(View.GONE,true);
                }

                // The first preloadCount views start loading at once; the others wait.
                if(visibleCount<preloadCount)
                {
                    resultItem.loadContent(html, MainApp.langTrans, true);

                }
                else
                {
                    // Later views inside the limit are chained behind an earlier view. Views past
                    // the limit get no chain and stay collapsed.
                    resultItem.loadContent(html, MainApp.langTrans, false);
                    if (visibleCount < limit) {

                        //set next webview
                        DictView prevItem = (DictView)contentLayout.getChildAt(visibleCount - preloadCount);
                        prevItem.setNextContentStringByLoaded(resultItem);
                    }

                }

                break;
            }
            case 7:
            {
                // Caption-only dictionaries are collapsed and never join the load chain;
                // findVisibleItem also skips them when choosing what to chain behind.
                boolean onlyShowCaption = item.parent!=null && getDictManager().isOnlyShowCaption(item.parent.getDictIndex());
                if(onlyShowCaption)
                {
                    resultItem.setContentVisibility(View.GONE,true);
                    resultItem.loadContent(html, MainApp.langTrans,false);
                }
                else{
                    if(pendingEntry !=null) {
                        if(item.parent!=null&&item.parent.getDictIndex()==pendingEntry.dictId)
                        {
                            if(pendingEntry.view==null || pendingEntry.viewIndex==visibleCount)
                                pendingEntry.view = resultItem;
                        }
                    }
                    else if(item.parent!=null && item.parent.getDictIndex() ==anchorDictId){
                        if(anchorItem == null) anchorItem = resultItem;
                    }
                    resultItem.setContentVisibility(View.VISIBLE,false);

                    //set next webview
                    DictView prevItem = findVisibleItem(preloadCount);
                    // With no earlier qualifying view, this one starts the chain and loads at
                    // once.
                    if(prevItem==null)
                        resultItem.loadContent(html, MainApp.langTrans, true);
                    else
                    {
                        resultItem.loadContent(html, MainApp.langTrans, false);
                        prevItem.setNextContentStringByLoaded(resultItem);
                    }
                }
                break;
            }
            default:
                break;

        }

        visibleCount+=codeTable[30];
    }

    /**
     * Stops speech in progress; engine exceptions are ignored.
     */
    public void stopTts(){
        try{
            if(tts!=null)
                tts.stop();
        }catch(Exception e){};
    }
    /**
     * Speaks word with text-to-speech. Unless forced, speech must be enabled. While the engine is
     * starting, the word is kept in pendingSpeech and true is returned, meaning it was queued.
     * Once the engine is ready, the return value is ttsEnabled, so forced speech with speech
     * disabled still plays but reports false.
     */
    public boolean speak(String word, boolean forced)
    {
        // Without forced, a disabled setting refuses to speak at all.
        if(forced==false && ttsEnabled==false) return false;

        // The engine is created on the first request; onInit later sets ttsReady and speaks the
        // pending word.
        if(ttsReady==false)
        {
            try{
                if(tts==null)
                    tts = new TextToSpeech(getContext(), this);
            }catch(Exception e)
            {
                tts = null;
                ttsReady = false;
                return false;
            }


            // Only the latest word is kept; a second request before init replaces the first.
            if(ttsEnabled==true || forced)pendingSpeech = word;
            return true;
        }
        else
        {
            if(ttsReady)
            {
                try {
                    int length = word.length();
                    int read = 0;
                    // Text is cut into pieces of this many characters. On API 18 and later the
                    // size is half the engine's stated input limit, otherwise 1000.
                    int size = 1000;
                    String substr;
                    //API 18+ reports the engine's input limit
                    if(Build.VERSION.SDK_INT>=18)
                    {
                        size = TextToSpeech.getMaxSpeechInputLength()/2;
                    }
                    // Short text replaces anything queued; long text is added piece by piece. For
                    // example, 2500 characters with size 1000 give pieces [0,1000), [1000,2000)
                    // and [2000,2500).
                    if(length<size)
                        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                    else
                    {
                        while(length>0)
                        {
                            substr = word.substring(read, (length>size?size:length)+read);
                            length -= size;
                            tts.speak(substr, TextToSpeech.QUEUE_ADD, null);
                            read += size;
                        }
                    }
                    // Engine exceptions while speaking turn into false.
                    return ttsEnabled;
                } catch (Exception e) {
                    return false;
                }
            }

        }
        return false;
    }

    private int ttsLanguage = 0;

    /**
     * The code is stored even when the engine is not ready, so onInit can apply it later. Codes 1
     * to 6 pick a locale; any other code leaves the engine's language unchanged.
     */
    public void setTtsLanguage(int lang)
    {
        ttsLanguage = lang;
        try{
            if(ttsReady!=true || tts==null) return;
            switch(lang)
            {
                case 1:
                    tts.setLanguage(Locale.UK);
                    break;
                case 2:
                    tts.setLanguage(Locale.US);
                    break;
                case 3:
                    tts.setLanguage(Locale.GERMAN);
                    break;
                case 4:
                    tts.setLanguage(Locale.FRENCH);
                    break;
                case 5:
                    // Spanish is built from three-letter language and country codes.
                    tts.setLanguage(new Locale("spa","ESP"));
                    break;
                case 6:
                    tts.setLanguage(Locale.ITALIAN);
                    break;
                default:
                    return;
            }

        }catch(Exception e) {}
    }
    /**
     * Created on demand by speak; set back to null on failed init, by shutdownTts and by release.
     */
    private TextToSpeech tts=null;
    /**
     * True only after onInit reports success; before that, speak queues instead of speaking.
     */
    private boolean ttsReady=false;
    private boolean ttsEnabled=false;

    public void setTtsEnabled(boolean enable)
    {
        ttsEnabled = enable;
    }

    private int itemStyle = 0;

    public void setItemStyle(int style)
    {
        itemStyle = style;
    }
    /**
     * Word waiting for the engine to finish starting; onInit speaks it with forced set and then
     * clears it.
     */
    private String pendingSpeech=null;
    /**
     * On failure the engine is dropped and speech is turned off. On success the stored language is
     * applied before the queued word is spoken.
     */
    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            tts = null;
            ttsEnabled=false;
            ttsReady=false;
            return;
        }

        ttsReady=true;
        setTtsLanguage(ttsLanguage);
        if(pendingSpeech!=null) {
            speak(pendingSpeech, true);
            pendingSpeech=null;
        }
    }

    /**
     * left is used as the new colour index, and the list is redrawn so every row restyles itself.
     */
    public void refreshMultiAdapter(int left) {
        if(multiAdapter!=null)
        {
            multiAdapter.setColorIndex(left);
            multiAdapter.notifyDataSetChanged();
        }

    }
    public void setGroupListView(ListView list)
    {
        groupListView = list;
    }

    public void refreshSingleAdapter(int left) {
        if(singleAdapter!=null)
        {
            singleAdapter.setColorIndex(left);
            singleAdapter.notifyDataSetChanged();
        }
    }

    public void setSingleListVisible(boolean visible)
    {
        if(singleAdapter!=null)
        {
            singleAdapter.setVisible(visible);
        }
    }

    /**
     * Lists every key of one dictionary by offset; keys are read from the reader as rows are
     * drawn, so no list of keys is built in memory.
     */
    public class SingleDictAdapter extends BaseAdapter {
        MdictReader dict = null;
        String title = null;
        int colorIndex = 1;
        boolean visible = true;
        private LayoutInflater inflater;
        public SingleDictAdapter(Context context, MdictReader dict,String title, int index) {
            inflater = LayoutInflater.from(context);
            this.dict = dict;
            this.title = title;
            colorIndex = index;
        }
        public void setColorIndex(int index) {
            colorIndex = index;
        }
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public int getCount() {
            // The row count is the dictionary's key count, narrowed to int.
            return (int)dict.getKeyCount();
        }

        @Override
        public Object getItem(int position) {
            // The item for a position is the key read from the dictionary at that offset.
            return dict.getKeyByOffset((long)position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // While hidden, recycled rows are returned untouched, so no key is read for them.
            if(visible==false && convertView!=null)return convertView;
            SingleViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_onedict,null);//create item layout and bind it to holder

                holder = new SingleViewHolder();
                //bind holders
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.dictname = (TextView) convertView.findViewById(R.id.dictname);
                convertView.setTag(holder);

                if(dict.hasFont())
                {
                    holder.title.setTypeface(dict.getFont());
                }
                else
                {
                    Typeface font = dictManager.getTypeface();
                    if(font!=null) holder.title.setTypeface(font);
                }
            } else {
                holder = (SingleViewHolder) convertView.getTag();
            }

            // As in the multi-dictionary adapter, colours are reapplied only when the row's colour
            // index is stale, with the current theme used past the theme list.
            if(holder.colorIndex != colorIndex)
            {
                if(colorIndex<MainApp.themes.size())
                {
                    SkinStyle lt = MainApp.themes.get(colorIndex);
                    holder.colorIndex = colorIndex;
                    convertView.setBackgroundResource(lt.listBackRes);
                    holder.title.setTextColor(lt.itemTitleColor);
                    holder.dictname.setTextColor(lt.itemDictColor);
                }
                else
                {
                    holder.colorIndex = colorIndex;
                    convertView.setBackgroundResource(MainApp.currentTheme.isDark ? R.drawable.item_list_darker_bg : R.drawable.item_list_light_bg);
                    holder.title.setTextColor(MainApp.currentTheme.itemTitleColor);
                    holder.dictname.setTextColor(MainApp.currentTheme.itemDictColor);
                }
            }

            holder.title.setText(dict.getKeyByOffset((long)(position+codeTable[107] -49)));
            holder.dictname.setText(title);

            return convertView;
        }

        /**
         * viewHolder
         */
        public final class SingleViewHolder {
            public TextView title;
            public TextView dictname;
            public int colorIndex = 1;

        }
    }

    /**
     * Attaches a list of all keys of the active dictionary to the result list. When there is no
     * active dictionary, the adapter is removed, which also makes list-mode navigation return -1.
     */
    public boolean showSingleDictList(int colorIndex)
    {

        currentDictIndex = dictManager.findActiveEntry();
        int mode = codeTable[2] -2;
        if(currentDictIndex>=0 && mode==0)
        {
            singleAdapter = new SingleDictAdapter(getContext(),dictManager.getDict(currentDictIndex),dictManager.getEntryName(currentDictIndex, false),colorIndex);
            resultListView.setAdapter(singleAdapter);
            return true;
        }
        else
        {
            // Clearing the adapter makes getSingleCount report 0.
            singleAdapter = null;
            resultListView.setAdapter(null);
            return false;
        }

    }

    /**
     * Detaches the group list's adapter and leaves sorted and grouped mode.
     */
    public void clearGroupList()
    {
        groupListView.setAdapter(null);
        setSortState(false, false, null);
    }

    /**
     * Shows the current groups in the group list, keeping the adapter when the colour index is
     * unchanged. Returns false when there are no groups to show.
     */
    public boolean showMultiList(int colorIndex)
    {
        if(groupCount>0 && MainApp.getInstance().getKeyByte(7)==0)
        {
            groupListView.setVisibility(View.VISIBLE);
            // A colour change builds a new adapter so every row restyles; otherwise only the items
            // and count are refreshed.
            if(multiAdapter==null || multiAdapter.getColorIndex() != colorIndex)
            {
                multiAdapter = new MultiDictAdapter(getContext(), groupItems, groupCount, colorIndex);

            }
            else
            {
                multiAdapter.setItems(groupItems, groupCount);
            }

            groupListView.setAdapter(multiAdapter);
            return true;
        }



        return false;
    }

    private int fontSize = 0;

    public void setFontSize(int size)
    {
        fontSize = size;
    }
    /**
     * Switches between the single-dictionary list and the group list. Asking for the current mode
     * does nothing.
     */
    public void setListMode(boolean list)
    {
        if(listMode==list) return;
        listMode = list;
        // Entering list mode leaves sorted and grouped mode and detaches the group adapter, so
        // group navigation stops.
        if(list)
        {
            setSortState(false, false, null);
            if(resultListView!=null)
                resultListView.setVisibility(View.VISIBLE);
            if(groupListView!=null)
            {
                groupListView.setVisibility(View.GONE);
                groupListView.setAdapter(null);
            }
        }
        else
        {
            if(resultListView!=null)
                resultListView.setVisibility(View.GONE);
            if(groupListView!=null)
                groupListView.setVisibility(View.VISIBLE);
        }


    }

    public boolean isListMode()
    {
        return listMode;
    }
    /**
     * Appends a group record that points at one key offset in one dictionary, reusing old records.
     * With clear, the list is restarted from its first record.
     */
    public void addGroupItem(String word, long itemCount, int dictIndex, boolean clear)
    {
        StatusRecord item;
        if(clear)groupCount = 0;
        if(groupCount<groupItems.size())
        {
            item = groupItems.get(groupCount);
        }
        else
        {
            item = new StatusRecord();
            groupItems.add(item);
        }

        item.message = word;
        // Each record added here counts a single entry.
        item.status = 1;
        item.errorCode = dictIndex;
        item.size = itemCount;
        groupCount++;
    }


    /**
     * Renders the entries of list from offset onward whose keys compare equal to the entry at
     * offset (mode > 0 caps the count at mode). Returns how many were rendered. For example, with
     * apple from dictionary A, apple from B and then apply, starting at 0 renders two views.
     */
    private int renderRange(String word, int offset, int mode, List<SortKey> list)
    {
        int itemAmount = list.size()+codeTable[99]-115;
        if(offset>= itemAmount) return 0;
        // The probe key copies the first entry's kind; word, when given, replaces the text it is
        // compared by.
        SortKey input = new SortKey();
        input.kind = list.get(offset).kind;

        if(word!=null)
            input.text = word;
        else
            input.text = list.get(offset).text;

        // Recording history sets currentQuery, which the online branch below uses to build its
        // page.
        addToHistory(list.get(offset).text, true, -1);
        // A new page clears any resource selected on the previous one.
        clearSelection();

        loadingPage = true;
        int index;
        for(index=offset; index<itemAmount; index++)
        {
            // The numeric flag is taken from each entry before comparing, so each comparison uses
            // that entry's own rules.
            input.numeric = list.get(index).numeric;
            // The first entry that does not compare equal, or the count cap, ends the run.
            if(input.compareKeys(list.get(index), input)==0 && (mode<=0 || index-offset<mode))
            {
                int dy = list.get(index).priority;


                // Priority -2 marks the online entry that the query methods insert; its page is
                // built from the current query instead of a dictionary.
                if(dy ==-2)
                {
                    // When the online page cannot be built, no view is added for this entry.
                    String html = dictManager.buildOnlineHtml(getCurrentQuery());
                    if(html!=null)
                    {
                        addResultView(input.text, null, dictManager.getDefaultEntry(), html,
                                dictManager.getDefaultEntry().level,
                                dictManager.getDefaultEntry().icon);
                    }
                }
                else
                {
                    // Dictionary entries pass null HTML and the sort key, so the view loads the
                    // record named by the key itself.
                    addResultView(list.get(index).text, list.get(index), dictManager.getEntry(dy),null,
                            dictManager.getEntryColor(dy), dictManager.getCover(dy));
                }

            }
            else
            {
                break;
            }

        }

        // In modes 0 and 8, more than 50 views switch the scroll view to a software layer;
        // otherwise no layer is set.
        if(MainApp.smoothScroll && Build.VERSION.SDK_INT>=11)
        {
            int needLayer = 0;
            if(MainApp.displayMode==0 || MainApp.displayMode==8)
            {
                if(visibleCount>50)
                    needLayer = 1;
            }
            if(layerType != needLayer)
            {
                layerType = needLayer;
                scrollView.setLayerType(layerType, null);
            }

        }
        // index stopped at the first entry outside the run, so the difference is the number of
        // views added.
        return index-offset;
    }

    public boolean isSpeaking()
    {
        return tts!=null && tts.isSpeaking();
    }

    public int getScrollY()
    {
        return scrollView.getScrollY();
    }

    /**
     * A negative y scrolls to the content height, which is the bottom of the page.
     */
    public void scrollToPosition(int y)
    {
        int pos = y<0 ? contentLayout.getHeight() : y;
        scrollView.scrollTo(scrollView.getScrollX(), pos);
    }

    /**
     * The sound is taken from dictionary selection.dictIndex. .spx files go to the spx player; all others
     * go through the cache and MediaPlayer.
     */
    public boolean playCurrentAudio(int repeat)
    {
        // The selected resource's name decides the player: .spx names go to the spx path, all
        // others to the cached file and MediaPlayer.
        if(selection.dictInfo==null) return false;
        if(selection.dictInfo.detail.endsWith(".spx"))
        {
            return tryPlayFile(selection.dictIndex, selection.dictInfo.detail,repeat);
        }
        return openFileMatch(selection.dictIndex, selection.dictInfo.detail, repeat);

    }

    /**
     * True when a case-insensitive exact match for word, after any pinyin conversion, is among the
     * suggestions. The lookup is capped at one result, which queryDicts raises to its minimum.
     */
    public boolean containsWord(String word)
    {
        // fuzzySearch is passed as useLibrary, so with fuzzy on only the active dictionary is
        // searched.
        queryDicts(word, 1, suggestions, fuzzySearch, true, false, false);

        int sum = suggestions.size();
        if(sum<0) return false;
        String trans;
        if(codeTable[20]-13!=0)return false;
        switch(MainApp.langTrans)
        {
            case 1:
                trans = PinyinInitialsUtil.convert(word, false, false);
                break;
            case 2:
                trans = PinyinUtil.convert(word, false, false);
                break;
            case 4:
                trans = PinyinInitialsUtil.convert(word, false, true);
                break;
            case 5:
                trans = PinyinUtil.convert(word, false, true);
                break;
            default:
                trans = word;
        }

        // The conversion and comparison follow searchAndShow, so both agree on what counts as an
        // exact match.
        for(int i=0; i<sum; i++)
        {
            if(suggestions.get(i).text.compareToIgnoreCase(trans)==0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a loose mp3 named after word in the sound directory, first directly and then in a
     * subfolder named after its first character. For example, "apple" tries ".../apple.mp3" and
     * then ".../a/apple.mp3". An empty word returns false.
     */
    public boolean playAudioFile(String word, int repeat)
    {
        if(word.length()<=0) return false;
        String path = dictManager.getSoundDir() + word + ".mp3";
        if(DictManager.checkFile(path, false, false)!=0)
        {
            return playMp3(path, repeat);
        }
        // The subfolder is named after the first character, taken as typed.
        path = dictManager.getSoundDir() + word.substring(0, 1) + "/" + word + ".mp3";
        if(DictManager.checkFile(path, false, false)==0)
        {
            return false;
        }
        return playMp3(path, repeat);
    }

    /**
     * Plays a word's sound, trying in order: loose mp3 files, the spx bytes cached for the same
     * word, then each audio dictionary. Without exactName, ".spx" is added to the key.
     */
    public boolean playWordSound(String word, boolean exactName, int repeat)
    {
        if(word==null) return false;
        if(playAudioFile(word, repeat)) return true;

        // The cached bytes are replayed only when the word matches the last one, ignoring case.
        if (word.equalsIgnoreCase(lastSpeechWord) && lastSpeechData != null) {
            lastSpeechWord = word;
            if(spxPlayer==null)
            {
                spxPlayer = new SpxPlayer();
            }
            spxPlayer.play(lastSpeechWord, lastSpeechData, codeTable[33], lastSpeechData.length, repeat);
            return true;
        }

        // Each audio dictionary is tried in turn; the first one whose key plays wins.
        int count = dictManager.getAudioCount();
        for (int j=0; j<count; j++)
        {
            MdictReader dict = dictManager.getAudioDict(j);
            if(dict!=null)
            {
                String realName = (dict.getVersion()>=3 ? "/" : "\\") + word;
                if (!exactName)
                    realName += ".spx";
                // Every miss overwrites the cached bytes with null.
                lastSpeechData = loadSpxBytes(dict, realName, repeat);
                if (lastSpeechData != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Shows a dialog listing the dictionaries in one group, labelled from their entries. Picking
     * one renders just that entry and updates the shown range.
     */
    public void showGroupDialog(int groupIndex)
    {
        if(groupIndex>=groupStarts.size()) return;
        int size = allResults.size();
        final int start = groupStarts.get(groupIndex);
        if(start>=size) return;
        // status holds the group's entry count, as set by groupResults.
        int amount = groupItems.get(groupIndex).status;
        List<IconEntry> list = new ArrayList<IconEntry>();
        for(int i=0; i<amount && i<size; i++)
        {
            ListItem item = dictManager.getEntry(allResults.get(start+i).priority);
            IconEntry caption = new IconEntry();
            // Keys with no entry, such as the online one, are labelled from the default entry.
            if(item==null)
            {
                caption.name = dictManager.getDefaultEntry().summary;
                caption.type = dictManager.getDefaultEntry().level;
                item = dictManager.getDefaultEntry();
            }
            else
            {
                caption.name = item.summary;
                caption.type = item.level;
            }
            caption.icon = item.icon;
            list.add(caption);
        }
        if(list.size()>0)
        {
            MainActivity.ItemListAdapter adapter = new MainActivity.ItemListAdapter(getContext(), list, 0, -1);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(allResults.get(start).text);
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The chosen row's index is added to the group's start offset to get its
                    // position in allResults.
                    currentIndex = start + which;
                    clearVisibleItems();
                    // A count cap of 1 renders only the chosen entry, even though the whole run
                    // shares its key.
                    int sum = renderRange(null, start + which, 1, allResults);
                    endIndex = currentIndex + sum;
                    if(mainActivity!=null)
                    {
                        // Only the main activity switches page and plays sound after the choice.
                        mainActivity.setPageMode(1);
                        mainActivity.autoPlaySound(mainActivity.getCurrentCount(), false);
                    }
                }
            });
            builder.show();
        }
    }

    public byte getCodeByte(int index)
    {
        if(codeTable==null) return 0;
        return codeTable[index];
    }

    public int getCodeLength()
    {
        return codeTable.length;
    }

    public void finishLoading()
    {
        loadingPage = false;
    }

    /**
     * With highlighted, shows the about page of the active dictionary only. Otherwise, one about
     * page is shown for every installed entry whose checked flag is false. Returns false when
     * there is nothing to show.
     */
    public boolean showAboutDicts(boolean highlighted)
    {
        // Returns false when no dictionary is active or it has no reader.
        if(highlighted)
        {
            int currentDict = dictManager.findActiveEntry();

            if(currentDict<0) return false;

            String html = getAboutText(currentDict);
            if(html==null) return false;
            clearVisibleItems();
            if(MainApp.smoothScroll && Build.VERSION.SDK_INT>=11 && layerType !=0)
            {
                layerType = 0;
                scrollView.setLayerType(layerType, null);
            }


            // ":about" is recorded without counting, so it sets the current query but does not
            // enter history or favourites.
            addToHistory(":about", false, -1);
            loadingPage = true;

            addResultView(":about", null,dictManager.getEntry(currentDict),html,dictManager.getEntryColor(currentDict),dictManager.getCover(currentDict));

            return true;
        }

        // Returns false when there are no entries.
        List<ListItem> dictList = dictManager.getEntries();
        int dictCount = dictList.size();
        if(dictCount<=0) return false;
        clearVisibleItems();

        String html;

        // The layer choice follows renderRange, with the entry count standing in for the number of
        // views.
        if(MainApp.smoothScroll && Build.VERSION.SDK_INT>=11)
        {
            int needLayer = 0;
            if(MainApp.displayMode==0 || MainApp.displayMode==8)
            {
                if(dictCount>50)
                    needLayer = 1;
            }
            if(layerType != needLayer)
            {
                layerType = needLayer;
                scrollView.setLayerType(layerType, null);
            }

        }

        loadingPage = true;
        for(int i=0; i<dictCount; i++)
        {
            ListItem tmpDict = dictManager.getEntries().get(i);
            // Only installed entries whose checked flag is false get an about page.
            if(tmpDict.installed && !tmpDict.checked)
            {

                html = getAboutText(i);
                if(html!=null)
                {
                    addToHistory(":about", false, -1);
                    addResultView(":about", null,dictManager.getEntry(i),html,dictManager.getEntryColor(i),dictManager.getCover(i));

                }



            }
        }
        return true;
    }

    /**
     * Makes word the current query. With count, it also updates the favourite icon of the attached
     * host and adds one to the word's history count.
     */
    public void addToHistory(String word, boolean count, int errorCode)
    {
        // currentQuery is set even when count is false, as showAboutDicts relies on.
        currentQuery = word;
        // The favourite count shown is the word's stored count for errorCode.
        if(count)
        {
            if(mainActivity!=null)
            {
                int sum = favoritesDb.getWordSum(word, errorCode);
                mainActivity.updateButtonIcon( sum);

            }
            else if(floatActivity!=null)
            {
                int sum = favoritesDb.getWordSum(word, errorCode);
                floatActivity.setFavoriteIcon(sum);
            }

            // A result of 0 or below means the word had no history row yet.
            if(historyDb.updateSum(word,1,true,errorCode)<=0)
            {
                //new word, append entry
                historyDb.addWord(word,errorCode);
            }

        }
    }
    /**
     * query is the find text applied again by selectNext and selectPrevious in grouped mode.
     */
    public void setSortState(boolean sorted, boolean groupList, String query) {
        sortedMode = sorted;
        groupedMode = groupList;
        pendingQuery = query;
    }

    /**
     * Opens the first group whose word equals query ignoring case. If none does, groups are
     * compared again with numeric keys and trimmed group words. Returns false when no group
     * matches.
     */
    public boolean selectGroupByName(String query)
    {
        joinSearch();
        int itemCount=groupCount;

        if(codeTable[69]-17!=1)itemCount=0;
        for(int i=0; i<itemCount; i++)
        {
            if(groupItems.get(i).message.compareToIgnoreCase(query)==0)
            {
                return openGroupItem(i, query);
            }
        }

        // The second pass compares with both keys flagged numeric, which the first, plain
        // comparison did not.
        SortKey inputKey = new SortKey();
        inputKey.numeric = true;
        inputKey.text = query;

        SortKey probeKey = new SortKey();
        probeKey.numeric = true;

        for(int i=0; i<itemCount; i++)
        {
            // Group words are trimmed before this comparison; the query is not.
            probeKey.text = groupItems.get(i).message.trim();
            if(inputKey.compareKeys(inputKey, probeKey)==0)
            {
                return openGroupItem(i, query);
            }
        }

        return false;
    }

    /**
     * Replaces a file under the external storage root with two lines: extra and then a type digit.
     * Types other than 1 and 2 are stored as 0. Returns false on any exception, after logging it.
     */
    public static boolean writeRegister(String extra, int type)
    {
        String path = DictManager.getExternalRoot()+"/BlueDict/regkey.info";
        try {
            FileOutputStream fos = new FileOutputStream(path, false);
            OutputStreamWriter writer = new OutputStreamWriter(fos, "utf-8");
            writer.write(extra);
            // The parameter is reused to hold the second line, since extra has already been
            // written.
            switch(type){
                case 1:
                    extra = "\n1";
                    break;
                case 2:
                    extra = "\n2";
                    break;
                default:
                    extra="\n0";
                    break;
            }
            writer.write(extra);
            writer.flush();
            writer.close();
            fos.close();
            return true;
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

     /**
      * Reads the file written by writeRegister: returns its first line and stores 1, 2 or 0 in
      * res[0] according to the second line. On any failure it returns " " and res[0] stays 5.
      */
     public static String readRegister(int[] res)
     {
        String path = DictManager.getExternalRoot()+"/BlueDict/regkey.info";
        try {
            // Set before anything is read, so every exception path leaves this value.
            res[0] = 5;//error
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader reader = new InputStreamReader(fis, "utf-8");
            BufferedReader buf = new BufferedReader(reader);
            String str = buf.readLine();
            String type = buf.readLine();
            // Any second line other than "1" or "2" maps to 0.
            if(type.equals("1"))
                res[0] = 1;
            else if(type.equals("2"))
            {
                res[0] = 2;
            }
            else{
                res[0] = 0;
            }
            buf.close();
            fis.close();
            return str;
        }catch(Exception e)
        {
            return " ";
        }
    }

     /**
      * Changes data in place: each byte pair is bit-inverted and swapped, and the result is
      * decoded as GBK. For example, the pair 0x3E 0x4F becomes 0xC1 0xB0 and then 0xB0 0xC1. An
      * odd last byte is left untouched.
      */
     public static String restoreGbkText(byte[] data)    {
        // Only whole pairs are processed; the loop bound halves the length.
        for(int i=0; i<data.length/2; i++){
            data[i*2+1] = (byte) (~data[i*2+1]);
            data[i*2] = (byte) (~data[i*2]);
            byte tmp = data[i*2];
            data[i*2] = data[i*2+1];
            data[i*2+1] = tmp;
        }


        // Returns null, after logging, if the platform lacks the GBK charset.
        try{
            return new String(data, "gbk");
        }catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Called with a view whose content has loaded; it moves the page back to the history or anchor
     * target while views above it may still change height. Only the first dictionaries up to the
     * target, plus three past an anchor, trigger this, so views loading further down do not pull
     * the page.
     */
    public void syncScrollTo(DictView dictItem) {
        // The lock is the controller itself, so concurrent calls scroll one at a time.
        synchronized (this) {
            //scroll to the anchor once the views before it are loaded
            if (autoScrollPending == false) return;
            try {
                // A history restore scrolls to the restored view's top plus its stored offset
                // times the current zoom. For example, a stored 100 at scale 1.5 adds 150.
                if (pendingEntry !=null) {
                    if (pendingEntry.query==null) return;
                    if (pendingEntry.query.equalsIgnoreCase(getCurrentQuery()) == false) return;
                    if (dictItem.getDict().getDictIndex() <= pendingEntry.dictId && pendingEntry.view!=null && pendingEntry.view.getWebView()!=null)
                    {
                        int offset = (int) (pendingEntry.scroll * pendingEntry.view.getWebView().getScale());
                        int scrollTo = offsetOf(pendingEntry.view);
                        scrollView.scrollTo(scrollView.getScrollX(), scrollTo + offset);
                    }
                }
                else if (anchorText != null && anchorItem != null) {
                    // With anchor text, the anchored view scrolls its own page to the anchor once
                    // it has a web view.
                    if (dictItem.getDict().getDictIndex() <= (anchorItem.getDict().getDictIndex() + 3) && anchorItem.getWebView() != null)
                        anchorItem.scrollToAnchor(anchorText, false);
                }
                else if (anchorItem != null && dictItem.getDict().getDictIndex() <= (anchorItem.getDict().getDictIndex() + 3)) {
                    // Without anchor text, the page goes to the anchored view's top.
                    int scrollTo = offsetOf(anchorItem);
                    scrollView.scrollTo(scrollView.getScrollX(), scrollTo);
                }
            } catch (Exception e) {}
        }

    }

    /**
     * Returns the y position of item's top in the layout, summing earlier view heights and border
     * spacing.
     */
    private int offsetOf(DictView item)
    {
        boolean showBorder = MainApp.showBorder;
        if(MainApp.plainTitle)showBorder = false;
        final int spacing= showBorder?(int)(5*context.getResources().getDisplayMetrics().density+0.5f):0;

        int yOffset = 0;
        int count = contentLayout.getChildCount();
        DictView tmpItem;
        for(int i=0; i<count; i++)
        {
            tmpItem = (DictView)contentLayout.getChildAt(i);
            if(tmpItem==item)
            {
                return yOffset;
            }
            yOffset += tmpItem.getHeight()+spacing;
        }

        // A view that is not found gives 0, the same as the first view.
        return 0;
    }

    /**
     * Reduces str to a base form. With force, up to three leading and up to three trailing
     * punctuation or digit characters are removed, so "12word!" becomes "word". Otherwise a
     * spelling dictionary is asked first, and then an English suffix rule is applied. The input is
     * trimmed first.
     */
    public String stemWord(String str, boolean force)
    {
        str = str.trim();
        final int MAX_WORDS=3;
        // force only strips surrounding characters; it does no suffix handling.
        if(force)
        {
            int i;
            int len = str.length();
            int end;
            //strip up to three trailing punctuation or digit characters
            for(end = len; end>0&&(len-end) < MAX_WORDS; --end)
            {
                char ch=str.charAt(end-1);
                if(!MdictReader.isPunctuationChar(ch) && (ch<'0'||ch>'9'))
                    break;
            }
            //and up to three leading ones
            for(i = 0; i<MAX_WORDS&&i<len; ++i)
            {
                char ch=str.charAt(i);
                if(!MdictReader.isPunctuationChar(ch) && (ch<'0'||ch>'9'))
                    break;
            }
            // When nothing was stripped, or stripping would leave nothing, the trimmed input is
            // returned.
            if(end>=len && i<=0 || end<=i)
                return str;

            return str.substring(i, end);
        }
        // A spelling dictionary's first line, when it differs from the word ignoring case, is
        // taken as the base form and returned at once.
        String lower = lookupFirstLine(str);
        if(lower==null)lower=str.toLowerCase();
        else {
            // An answer that equals the word ignoring case gives no new form, so the suffix rules
            // still run on it.
            if(lower.equalsIgnoreCase(str)==false)
                return lower;
        }


        // The first matching rule wins, checked in this order: "studied" becomes "study", "walked"
        // becomes "walk", "going" becomes "go", "cat's" becomes "cat", and "dogs" or "dogs'" lose
        // the last character.
        if(lower.endsWith("ied"))
        {
            str = str.substring(0,lower.length()-3) + "y";
        }
        else if(lower.endsWith("ed"))
        {
            str = str.substring(0,lower.length()-2);
        }
        else if(lower.endsWith("ing"))
        {
            str = str.substring(0,lower.length()-3);
        }
        else if(lower.endsWith("'s"))
        {
            str = str.substring(0,lower.length()-2);
        }
        else if(lower.endsWith("s")||lower.endsWith("'"))
        {
            str = str.substring(0,lower.length()-1);
        }
        else
        {
            // Only a word matching no suffix loses a leading apostrophe.
            if(lower.startsWith("'"))
            {
                str = str.substring(1,lower.length());
            }
        }

        return str;

    }

    /**
     * Fills allResults for word and, if nothing is found, for its stem. This is the same fallback
     * as SearchThread, but it runs on the caller's thread and cannot be cancelled. useLibrary
     * limits the lookup to the active dictionary.
     */
    public int searchWithStem(String word, int maxCount, boolean useLibrary)
    {
        int sum = queryDicts(word, maxCount, allResults, useLibrary, true, true, true);
        // The stem is tried only when nothing matched and it differs from the word ignoring case.
        if(sum==0)
        {
            String stem = stemWord(word, false);
            if(!word.equalsIgnoreCase(stem))
            {
                sum = queryDicts(stem, maxCount, allResults, useLibrary, true, true, true);
            }
        }
        return sum;
    }

    /**
     * Returns the first line of word's record in the first spelling dictionary that has it, or
     * null when none has it or reading fails.
     */
    private String lookupFirstLine(String text)
    {
        String result = null;
        try{
            MdictReader dict;
            int count = dictManager.getSpellCount();

            for(int i=0; i<count; i++)
            {
                dict = dictManager.getSpellDictAt(i);
                if(dict==null) continue;
                StatsPair pair = new StatsPair();
                // Dictionaries that are missing or whose record cannot be read are skipped, and
                // the next one is tried.
                if(dict.findKeyPosition(text, pair, false))
                {
                    byte[] array = dict.readRecordAt(pair);
                    if(array==null) continue;

                    // The record is decoded as UTF-8 from its start offset for its length within
                    // the read buffer.
                    String content = new String(array, (int)pair.start,(int)pair.end, "utf-8");

                    // A carriage return is looked for first, then a line feed, so both CRLF and LF
                    // text end the line correctly.
                    int idx = content.indexOf("\r");
                    if(idx<0)
                        idx = content.indexOf("\n");
                    // With no line break, or one at the very start, the whole record is returned.
                    if(idx<=0)
                        return content;
                    return content.substring(0,idx);

                }


            }

        }
        catch(Exception ex){}
        return result;
    }
    //only neighbouring keys are compared, the list is already sorted
    public ArrayList<StatusRecord> groupResults(ArrayList<SortKey> keys)
    {
        // Splits sorted keys into runs of equal neighbours and records each run's word, first
        // dictionary, length and start offset in groupItems and groupStarts. For example, apple
        // from A, apple from B and then apply give the groups ("apple", A, 2, start 0) and
        // ("apply", C, 1, start 2).
        int count = keys.size();
        // Empty input returns null and leaves groupCount and groupStarts as they were.
        if(count<=0) return null;
        SortKey sort = keys.get(0);
        String str = keys.get(0).text;
        int priority = keys.get(0).priority;
        int sum = 0;
        groupStarts.clear();

        // The flag is set on the first key object itself, so that entry in the list is changed
        // too.
        sort.numeric=true;
        groupCount = 0;
        int i;
        int last = 0;

        // As in fillCursor, the loop runs one step past the end so the last run is recorded by the
        // same branch.
        for(i=1; i<=count; i++)
        {
            if(i!=count && sort.compareKeys(keys.get(i), sort)==0)
            {
                sum++;
            }
            else
            {
                StatusRecord item;
                if(groupCount<groupItems.size())
                {
                    item = groupItems.get(groupCount);
                }
                else
                {
                    item = new StatusRecord();
                    groupItems.add(item);
                }
                // Records are reused from earlier searches; only groupCount of them are current
                // afterwards.
                groupCount++;
                // last is the index where this run began.
                groupStarts.add(last);
                item.message = str;
                item.errorCode = priority;
                item.status = sum+1;

                // After the last run there is no next key to start from.
                if(i==count)
                    break;

                priority = keys.get(i).priority;
                sort = keys.get(i);

                str = keys.get(i).text;
                sum = 0;//reset sum
                //start index of the next group
                last = i;

            }

        }

        // New groups come from allResults, so group-record navigation stops.
        setSortState(false, false, null);
        return groupItems;
    }

    /**
     * Returns 0 when no single-dictionary list is attached.
     */
    public int getSingleCount() {
        if(singleAdapter==null)
            return 0;

        return singleAdapter.getCount();
    }

    /**
     * Allows or stops the scrolling that syncScrollTo does as views load.
     */
    public void setAutoScroll(boolean auto)
    {
        autoScrollPending = auto;
    }

    /**
     * Creates the result lists, loads the dictionaries, and opens the favourites and history
     * databases; setContext must be called first. Returns the count reported by dictManager.init.
     */
    public int initLists()
    {

        resultCount = 0;
        // The lists are replaced with new ones, so references to the old lists no longer see
        // updates.
        allResults = new ArrayList<>();
        allResults.ensureCapacity(1000);
        suggestions = new ArrayList<>();
        suggestions.ensureCapacity(100);

        groupItems = new ArrayList<>();
        groupItems.ensureCapacity(1000);
        groupStarts = new ArrayList<>();//store offset of group
        groupStarts.ensureCapacity(1000);

        selection.dictInfo = null;
        // The dictionaries are loaded before the databases are opened.
        resultCount = dictManager.init(context);

        // Both databases stay open until release.
        favoritesDb = new WordDatabase(context, "favorites", MainApp.sysGroupName, MainApp.defaultGroup);
        favoritesDb.open();
        historyDb = new WordDatabase(context, "history", MainApp.historyGroupName, MainApp.defaultHistoryGroup);
        historyDb.open();
        // started gates release, so release before initLists does nothing.
        started = true;

        return resultCount;
    }

    /**
     * Frees dictionaries, databases and speech once; later calls do nothing until initLists runs
     * again.
     */
    public void release(){
        if(started)
        {
            dictManager.releaseDicts();
            favoritesDb.close();
            historyDb.close();
            if(tts!=null){
                tts.shutdown();
                tts = null;
            }
            started = false;
            MainApp.getInstance().contextStarted = false; // a restart (new dictionary folder) starts the engine again
        }

    }

    /**
     * Fills list with up to maxCount keys for key and returns the list size. With useLibrary, only
     * the active dictionary is asked, and its own return value is passed back. Otherwise every
     * dictionary appends to the list, and, with highlight, an online entry is inserted.
     */
    private int queryDicts(String key, int maxCount, List<SortKey> list, boolean useLibrary, boolean fuzzy, boolean force, boolean highlight)
    {
        // Small non-zero limits are raised, to 30 for the active dictionary or to 5 across
        // dictionaries; 0 is passed through unchanged.
        if(useLibrary)
        {
            if(maxCount<30 && maxCount!=0)maxCount=30;
        }
        else
        {
            //add at least 5 suggestions
            if(maxCount<5 && maxCount!=0)maxCount=5;
        }
        // The list is cleared even when no dictionary is consulted, so an inactive library lookup
        // leaves it empty.
        list.clear();
        MdictReader dict;
        // This also refreshes currentDictIndex as a side effect.
        if(useLibrary)
        {
            currentDictIndex = dictManager.findActiveEntry();
            dict = dictManager.getDict(currentDictIndex);
            if(dict!=null)
            {
                return dict.lookupWords(key, list, maxCount, fuzzy, force);
            }

        }
        else
        {
            int total = dictManager.getEntryCount();
            if(total<=0) return 0;

            for(int i=0; i<total; i++)
            {

                dict = dictManager.getDict(i);
                if(dict!=null && MainApp.getInstance().getKeyByte(6)==0)
                    dict.lookupWords(key, list, maxCount, fuzzy, force);
            }

            // The online entry has priority -2 so renderRange builds a web page for it. Here it is
            // numeric; the cancelable version inserts it non-numeric.
            if(highlight && dictManager.getOnlineCount()>0)
            {
                SortKey keyUnknown = new SortKey();
                keyUnknown.numeric = true;
                keyUnknown.priority = -2;//online entry
                keyUnknown.text = key;
                keyUnknown.kind = 0;
                MdictReader.insertEntry(key, key, list, keyUnknown);
            }

        }

        // Across dictionaries, the count is the combined list size, including any online entry.
        return list.size();
    }

    /**
     * Starts a background search into allResults, first cancelling and waiting for any running
     * one, so only one thread ever writes the list. pos becomes the message's arg2. Always returns
     * 0.
     */
    public int startSearchThread(String key, int maxCount, boolean fuzzy, boolean showList, int pos)
    {
        // Waiting here blocks the caller until the old search has finished its current dictionary.
        if(searchThread!=null)
        {
            searchThread.cancelFlag[0] = true;
            try{
                searchThread.join();
            }catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // A new thread object is made for each search, because a Thread can only be started once.
        searchThread = new SearchThread();

        // The thread writes into allResults itself, and groupResults later reads that same list.
        searchThread.configure(key, maxCount, fuzzy, showList, pos, allResults);
        searchThread.start();
        return 0;
    }

    /**
     * Background version of queryDicts. It checks pCancel between dictionaries, always passes true
     * as the last argument to lookupWords, and always inserts the online entry when there are
     * online sources. In active-dictionary mode the single lookup is not interrupted.
     */
    public int queryDictsCancelable(String key, int maxCount, List<SortKey> list,
                                    boolean useLibrary, boolean fuzzy, boolean[] pCancel)
    {
        if(useLibrary)
        {
            // Here only limits of 2 to 29 are raised to 30, so 0 and 1 keep their value, unlike in
            // queryDicts.
            if(maxCount<30 && maxCount>1)maxCount=30;
        }
        else
        {
            //add at least 5 suggestions
            if(maxCount<5 && maxCount!=0)maxCount=5;
        }
        //clear status first
        list.clear();
        int sum = 0;
        MdictReader dict;
        if(useLibrary)
        {
            currentDictIndex = dictManager.findActiveEntry();
            dict = dictManager.getDict(currentDictIndex);
            if(dict!=null)
            {
                return dict.lookupWords(key, list, maxCount, fuzzy, true);
            }

        }
        else
        {
            int total = dictManager.getEntryCount();
            if(total<=0) return 0;
            int i;
            // A cancel stops before the next dictionary, but what is already in the list stays;
            // SearchThread posts nothing in that case.
            for(i=0; i<total && !pCancel[0]; i++)
            {
                dict = dictManager.getDict(i);
                if(dict!=null && MainApp.getInstance().getKeyByte(6)==0)
                    dict.lookupWords(key, list, maxCount, fuzzy, true);
            }

            //online search entry
            if(dictManager.getOnlineCount()>0)
            {
                SortKey keyUnknown = new SortKey();
                // This entry is non-numeric, unlike the one queryDicts inserts.
                keyUnknown.numeric = false;
                keyUnknown.priority = -2;//online entry
                keyUnknown.text = key;
                keyUnknown.kind = 0;
                MdictReader.insertEntry(key, key, list, keyUnknown);
            }
        }
        // The count includes the online entry, so a word found nowhere still gives 1 when online
        // sources exist.
        sum = list.size();

        return sum;
    }



}
