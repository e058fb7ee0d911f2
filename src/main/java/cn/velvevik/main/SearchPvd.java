/*
 * Search suggestion provider that answers queries from the shared DictResultController in
 * MainApp.helper. query blocks the calling thread while it waits for MainApp.initDone and the
 * helper, reloads preferences, and starts the controller if needed. It then runs a stem search on
 * the last path segment and copies the matches into a MatrixCursor with the four columns below.
 */
package cn.velvevik.main;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SearchPvd extends SearchRecentSuggestionsProvider {

    private boolean searchOne = false;
    private int langTrans = 0;
    private int lineHeight = 0;

    private static String[] columns = {"_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    /**
     * Re-read on every query so preference changes apply without a restart; it also updates the
     * static MainApp.takeWordMode.
     */
    private void loadConfig() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        searchOne = prefs.getBoolean("SearchOne", false);
        langTrans = Integer.valueOf(prefs.getString("LangTrans", "0"));
        lineHeight = Integer.valueOf(prefs.getString("LineHeight", "0"));
        MainApp.takeWordMode = Integer.valueOf(prefs.getString("TakeWord1", "1"));
    }

    public SearchPvd() {
        // Registers the suggestion authority in the mode that records queries.
        setupSuggestions("cn.velvevik.main.SearchproviderPro", DATABASE_MODE_QUERIES);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int count = 0;

        // Polls up to 50 times at 100 ms, about 5 seconds, for MainApp.initDone, then does the
        // same for MainApp.helper; a helper still null after that gives no cursor.
        for (int i=0; i<50; i++) {
            if (MainApp.initDone) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        for (int i=0; i<50; i++) {
            if (MainApp.helper != null) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final DictResultController cdr = MainApp.helper;
        if (cdr == null) {
            return null;
        }
        loadConfig();

        // If the controller is not started, initialisation is triggered and polled for up to 600 ×
        // 100 ms, about 60 seconds; the search runs even if it never starts.
        if (!cdr.isStarted()){
            MainApp.getInstance().initOnce(this.getContext());
            for (int i=0; i<600;i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(cdr.isStarted()) break;
            }
        }
        String lastSegment = uri.getLastPathSegment();
        // A missing or non-numeric limit parameter makes valueOf throw, which keeps the default of
        // 30.
        int limit = 30 ;
        try {
            String param = uri.getQueryParameter("limit");
            limit = Integer.valueOf(param);
        } catch (Exception e) {

        }
        // Only a positive match count produces a cursor; zero or a negative count returns null.
        count = cdr.searchWithStem(lastSegment, limit, searchOne);
        if (count > 0) {
            MatrixCursor ret = new MatrixCursor(columns);
            cdr.fillCursor(ret, limit);
            return ret;
        } else {
            return null;
        }
    }
}
