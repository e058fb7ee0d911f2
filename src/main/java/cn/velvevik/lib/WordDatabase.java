package cn.velvevik.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a database of words and their frequency-of-search statistics,
 * organized in user defined groups. Words can be added, moved, deleted,
 * exported to and imported from plain files.
 */
public class WordDatabase {

  /**
   * Helper class that represents group entries
   */
  public class GroupEntry {
    public int id;
    public int sortOrder;
    public String name;
  }
  
  private Context context = null;
  
  private SQLiteDatabase writableDb = null;
  private SQLiteDatabase readableDb = null;
  private DatabaseHelper dbHelper = null;
  
  private String dbName = null;
  
  private int currentGroupId = 0;
  private List<GroupEntry> groups = new ArrayList<GroupEntry>();
  private String  createWordTableSql = null;
  private String  createGroupTableSql = null;
  private String defaultGroupName;
 
  /**
   * 
   * @param context application context
   * @param name database name
   * @param sysname name of the default group
   * @param group initial group
   */
  public WordDatabase(Context context, String name,
      String sysname, int group){
    
    this.context = context;
    this.dbName =name;
    this.defaultGroupName = sysname;
    currentGroupId = group;
    
    // In table1, time is seconds since the epoch, sum is the search count, and gp is a group id (0
    // is the default group). In table2, sid is the sort order and gp is the group name.
    createWordTableSql = "CREATE TABLE IF NOT EXISTS table1 (_id INTEGER PRIMARY KEY AUTOINCREMENT," 
        + "keyword TEXT NOT NULL,time INTEGER DEFAULT 0,sum INTEGER DEFAULT 0,gp INTEGER DEFAULT 0,memo TEXT)";
    createGroupTableSql = "CREATE TABLE IF NOT EXISTS table2 (_id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER DEFAULT 1,gp TEXT NOT NULL)";      
    
  }

  /**
   * Save the default ({@code currentGroupId}) group into preference
   */
  private void saveDefaultGroup(boolean partition){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = prefs.edit();  // Change value here and then
    // Values already stored under these key texts would be orphaned if the keys were changed.
    e.putInt(partition?"DefualtGroup":"DefualtHistroyGroup",currentGroupId);
    e.commit();                        // save the change
  }
  
  /**
   * Update total times the {@code word} have been searched.
   * 
   * @param word word's name/keyword
   * @param increment number of times increment,use -1 to reset
   * @param updateFlag update timestamp or not
   * @param groupId Group id in which the the word's name should query
   * @return <b>-1</b> if no such word names in dictionary, otherwise <b>times
   *         searched</b>
   */
  public int updateSum(String word, int increment,
      boolean updateFlag, int groupId) {
    // This is an exact match, and only the first row is used. Increment 0 keeps sum but still
    // rewrites the row, and a negative increment resets it to 1, not 0. For example, sum 3 with +2
    // gives 5, and with -1 gives 1.
    Cursor c = queryWords(word, 0, false, false, groupId);
    
    if (c == null) {
      return -1;
    }

    if (c.getCount() <= 0) {
      c.close();
      return -1;
    }

    int rowId = -1, sum = -1, time=-1;
    
    try{
      c.moveToFirst();
      rowId = c.getInt(c.getColumnIndex("_id"));
      
      sum = c.getInt(c.getColumnIndex("sum"));
      if (increment > 0){
        sum+=increment;
      }else if(increment<0){
        sum = 1;
      }
      
      if(updateFlag){
        time = (int)(System.currentTimeMillis()/1000);
      }else {
        time = c.getInt(c.getColumnIndex("time"));
      }
       
      c.close();
      
      // All values are ints, so the statement needs no escaping.
      String sql = "UPDATE table1 set sum=" + sum + ", time="+time+" WHERE  _id=" + rowId;
      writableDb.execSQL(sql);
      
    }catch( Exception e){
        e.printStackTrace();
        sum = -1;
    }
    
    return sum;
  }

  /**
   * Queries the words stored in database
   * 
   * @param str
   *          Keyword to be searched for, {@code null} means no restrictions
   * @param orderBy
   *          {@code 0} Order by searching times, <br>
   *          {@code 1} order by time, <br>
   *          {@code otherwise} Order by word name
   * @param prefixMatch
   *          {@code true} matches words starting with {@code str}, <br>
   *          {@code false} matches {@code str} exactly.
   * @param sortFlag
   *          Order ascending or descendingly
   * @return Cursor that contains user searched words
   */
  public Cursor queryWords(String str, int orderBy, boolean prefixMatch,
      boolean sortFlag, int groupId) {

    // If currentGroupId is also negative, the query applies no group filter.
    if (groupId < 0) {
      groupId = currentGroupId;
    }
    
    String sqlStr;
    
    if (str == null || str.equals("")){ // select all
      String selectGroup = "";
      if (groupId >= 0) {
        selectGroup = " where gp=" + groupId + " ";
      }
  
      if (orderBy == 0) {// order by times
        sqlStr = "SELECT * FROM table1" + selectGroup
      	    +(sortFlag ? " ORDER BY sum" : " ORDER BY sum DESC");
      } else if (orderBy == 1) {
        sqlStr = "SELECT * FROM table1" + selectGroup
            + (sortFlag ? " ORDER BY time" : " ORDER BY time DESC");
      } else {
        // Here sortFlag true gives descending order, the opposite of the two branches above.
        sqlStr = "SELECT * FROM table1" + selectGroup
            + (sortFlag ? " ORDER BY keyword COLLATE NOCASE DESC" : " ORDER BY keyword COLLATE NOCASE");
      }    
    }else{
        String selectGroup = " where ";
        if (groupId >= 0) {
          selectGroup = " where gp=" + groupId + " and ";
        }
        // Doubling quotes keeps the keyword inside the literal. In prefix mode, % and _ in str
        // still act as LIKE wildcards, and SQLite's LIKE ignores ASCII case by default.
        str=str.replace("'","''");
        if(prefixMatch){
            sqlStr = "SELECT * FROM table1" + selectGroup
                + "keyword LIKE '" + str + "%'";        
        } else {
            sqlStr = "SELECT * FROM table1" + selectGroup
                + "keyword = '" + str + "'";
        }
    }

    try {
      // Returns null on failure. Callers must close a returned cursor.
      return readableDb.rawQuery(sqlStr, null);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public List<GroupEntry> getGroups(){
    // Returns the live list, so reordering it and then calling saveGroupOrder persists the new
    // order.
    return groups;
  }

  /**
   * Change current group specified by {@code groupId}
   * 
   * @param groupId
   *          group_id registered in database, which should be obtained by
   *          getGroups()
   * @param partition
   *          save as system group flag
   * @see #getGroups()
   * 
   */
  public void setCurrentGroup(int groupId, boolean partition) {
    currentGroupId = groupId;
    saveDefaultGroup(partition); // save preference for later reloads
  }

  public void saveGroupName(String name, boolean partition) {
    // Accessing preferences
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = prefs.edit();  // Change value here and then
    e.putString(partition?"SysGroupName":"HistroyGroupName", name);
    e.commit();// save the change
    defaultGroupName = name;
  }
  
  /**
   * Clean up all history(search frequency) records
   * 
   * @param sysgroup
   *          {@code true} clears only the current group
   * 
   */
  public void clearHistory(boolean sysgroup) {
    String sql = "delete from table1";
    if (sysgroup)
      sql = sql + " WHERE gp=" + currentGroupId;

    try {
	    writableDb.execSQL(sql);
    } catch(Exception e) {
    		e.printStackTrace();
    }
  }

  /**
   * Rename a group
   * 
   * @param gid
   *          group id
   * @param newname
   *          new name for gid
   * @return {@code true} for success operation, {@code false} otherwise.
   */
  public boolean renameGroup(int gid, String newname) {

    try {
      // String.valueOf turns a null name into the text "null" instead of throwing.
      String sql = "UPDATE table2 set gp='" + String.valueOf(newname).replace("'", "''") + "' WHERE  _id=" + gid;
      writableDb.execSQL(sql);
    } catch (Exception e) {
	    e.printStackTrace();
	    return false;
    }
    return true;
  }

  /**
   * Remove a word form current group
   * 
   * @param word
   *          the target keyword to be removed
   * @return {@code true} for success operation, {@code false} otherwise.
   */
  public boolean deleteWord(String word) {
    try {
    		// escape '
    		String temp = word.replace("'", "''");
    	    String whereClause = "keyword = '" + temp + "' AND gp=" + currentGroupId;
    	    // Deletes every matching row in the current group, but reports true only when exactly
    	    // one row was removed.
    	    int k = writableDb.delete("table1", whereClause, null);
    	    return (k==1);
    } catch (Exception e) {
	  	  e.printStackTrace();
	  	  return false;
    }
  }
  
  /**
   * Move a word {@code word} from current group to destination group
   * {@code g_id}
   * 
   * @param word
   *          keyword to be moved
   * @param g_id
   *          destination group selector
   * @return {@code true} for success operation, {@code false} otherwise.
   */
  public boolean moveWordToGroup(String word, int g_id) {
    //already exist,no need to move
    if(getWordSum(word,g_id)>=0){
        // The word already exists in the destination, so only the source copy is removed, and
        // false is returned even though the word ends up there.
        deleteWord(word);
        return false;
    }

    try {
      String temp = word.replace("'", "''");
      // Moves every row with this keyword in the current group.
      String sql = "UPDATE table1 set gp=" + g_id + "  WHERE  gp=" + currentGroupId + " AND keyword='"+temp+"'";
      writableDb.execSQL(sql);
    } catch (Exception e) {
    	e.printStackTrace();
    	return false;
    }
    return true;
  }

  /**
   * Insert a single word record into {@code group_id} with time of timestamp.
   * If group_id < 0, use current group instead.<br>
   * Void word is prohibited to be inserted.
   * 
   * @param word
   *          keyword to be inserted
   * @param timestamp
   *          timestamp to be inserted
   * @param group_id
   *          destination group id
   * @return {@code true} for success operation, {@code false} otherwise.
   */
  public boolean insertWord(final String word, final long timestamp,
      final int group_id) {
    
    // word must not be null. No duplicate check is made, so an existing keyword gets a second row.
    if (word.length() <= 0) {
      return false;
    }
    
    int gpId = (group_id < 0) ? currentGroupId : group_id;

    try {

      ContentValues initialValues = new ContentValues();
      initialValues.put("keyword", word);
      initialValues.put("time", timestamp);
      initialValues.put("sum", 1);
      // If both the given group and the current group are negative, the row goes to default group
      // 0.
      initialValues.put("gp", (gpId < 0) ? 0 : gpId);
      writableDb.insert("table1", null, initialValues);

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Add a group specified by {@code name} into group list, sets
   * {@code currentGroupId} to the added one iff
   * <ul>
   * <li> {@code setFlag} iff == {@code true}, and
   * <li> addition successed.
   * </ul>
   * 
   * @param name
   *          name of the group to be added
   * @param setFlag
   *          label if set currentGroup to the added group
   * @param partition
   *          secondary setFlag to indicator we are changing preference or not
   * @return {@code true} for success operation, {@code false} otherwise.
   */
  public boolean addGroup(String name, boolean setFlag, boolean partition) {
    if (name.length() <= 0) {
      return false;
    }
    
    try {
      ContentValues initialValues = new ContentValues();
      // groups includes the default entry, so the new group sorts last. For example, 2 stored
      // groups plus the default give size 3, so sid 4.
      initialValues.put("sid", groups.size() +1);
      initialValues.put("gp", name);
      writableDb.insert("table2", null, initialValues);
      reloadGroups();
      // The new group is the last entry only while its sid is the highest after reload.
      if (setFlag)setCurrentGroup(groups.get(groups.size()-1).id, partition);
    } catch (Exception e) {
      	e.printStackTrace();
      	return false;
    }
    
    return true;
  }

  public String getCurrentGroupName() {
    
    for (GroupEntry group : groups){
      if (group.id == currentGroupId) return group.name;
    }
    
    return "default";
  }
  
  public boolean deleteGroup(int _id, boolean partition) {
    // Group 0 is not stored in table2 and cannot be deleted. The group's words are deleted too,
    // but the result reflects only the table2 row.
    if (_id <= 0) return false;
    
    try {
        int k = writableDb.delete("table2", "_id="
               + _id, null);
      
        if (currentGroupId == _id) {
          currentGroupId = 0;
          saveDefaultGroup(partition); // sync preference for later reloads
        }		// END if
  
        String sql = "DELETE FROM table1 WHERE  gp=" + _id;
        writableDb.execSQL(sql);
        return (k==1);
    } catch (Exception e) {
        e.printStackTrace();
        return false; 
    }
  }
  
  /**
   * Export the words of the current group, newest first, into the plain file
   * {@code outputpath}
   * 
   * @param outputpath
   *          file path for output
   * @return {@code true} for success or {@code false} otherwise.
   */  
  public boolean exportToFile(String outputpath) {
    
	  // Passing orderBy 1 with sortFlag false gives time descending; group -1 means the current
	  // group. The file is overwritten with UTF-8 lines ending in CRLF.
	  Cursor c = queryWords(null, 1, false, false, -1);
    
	  if (c == null) {
		  return false;
	  }

	  if (c.getCount() <= 0) {
		  c.close();
		  return false;
	  }
    
    int len = c.getCount();
    
    if(len<=0)return false;
    
    try {
      
      FileOutputStream fout = new FileOutputStream(outputpath, false);
      OutputStreamWriter writer = new OutputStreamWriter(fout, "utf-8");
      for(int i=0;i<len;i++){
  	    if (!c.moveToPosition(i))break;
       	String keyword = c.getString(c.getColumnIndex("keyword"));
       	writer.write(keyword);
       	writer.write("\r\n");
      }		// END for
      writer.flush();
      writer.close();
      fout.close();
      c.close();
    } catch (Exception e) {
      	e.printStackTrace();
      	return false;
    }
	  
    return true;
  }

  public boolean addWord(final String word,final int group_id){
      return insertWord(word, System.currentTimeMillis()/1000,group_id);
  }
  /**
   * Import word list from a specified file
   * 
   * @param path
   *          file path to be imported
   * @param replaceFlag
   *          {@code true} data in file will replace the current group,
   *          {@code false} otherwise.
   * @return {@code true} for success or {@code false} otherwise.
   */
  public boolean importFromFile(String path, boolean replaceFlag) {
    try {
	    FileInputStream fin = new FileInputStream(path);
	    BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "utf-8"));
      
	    if (replaceFlag){
	      // This runs outside the transaction, so the group stays cleared even if the import fails
	      // later.
	      clearHistory(true);
	    }
      
	    writableDb.beginTransaction();
	    try {
	    
	    // Each line gets a timestamp one second older than the one before (1000, 999, ...), so
	    // exporting newest first reproduces the file order.
	    long tp = System.currentTimeMillis()/1000;

	    String word;
	    while ((word = reader.readLine()) != null) {
	      //prevent duplication
	      if(replaceFlag || updateSum(word, 0, false, -1)<=0){
	      	insertWord(word, tp, -1);
	      }
	      --tp;
	    }
	    writableDb.setTransactionSuccessful();
	    } finally {
	    writableDb.endTransaction();
      
	    reader.close();
	    fin.close();
	    }
	}catch(Exception e){
	    e.printStackTrace();
	    return false;
	}

    return true;
  }

  /**
   * Returns -1 if the word is absent or the query fails.
   */
  public int getWordSum(String word, int groupId){
    Cursor c = queryWords(word, 0, false, false,groupId);
    
	  if (c == null) {
		  return -1;
	  }

	  if (c.getCount() <= 0) {
		  c.close();
		  return -1;
	  }

	  int sum = -1;
  
	  try{
	    c.moveToFirst();
	    sum = c.getInt(c.getColumnIndex("sum"));
	    c.close();
	  }catch(Exception e){
	      e.printStackTrace();
	      sum = -1;
	  }
	  
	  return sum;
  }
  /**
   * Open a database, if not --load an empty one
   */
  public void open(){
    // This must run before any other method; until then both database handles are null.
    dbHelper = new DatabaseHelper(context,dbName,null,2,createWordTableSql,createGroupTableSql);
    writableDb = dbHelper.getWritableDatabase();
    readableDb = dbHelper.getReadableDatabase();
    //create default group
    reloadGroups();
  }

  public void close(){
    dbHelper.close();
  }

  public int getCurrentGroup(){
    return currentGroupId;
  }
  
  /**
   * Save group order of database, which is given with field sid
   */
  public void saveGroupOrder() {
    int size = groups.size();
    for (int k = 0; k < size; k++) {
      // Skips the default entry. sid is list position plus 1, so the first stored group gets 2.
      if (groups.get(k).id == 0) continue;
      try {
    	  String sql = "UPDATE table2 set sid=" + (k+1) + " WHERE  _id=" + groups.get(k).id; 
          writableDb.execSQL(sql);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }	// END try
    }
  }
  

  /**
   * Load groups from database using table2
   * 
   * NOTE: the default group with sid/group_id 0 is not stored in table2; it is
   * always added first, named with the default group name given to the
   * constructor.
   */
  public void reloadGroups() {
    String groupsSql = "SELECT * FROM table2 ORDER BY sid";
    groups.clear();

    // The default group is always first, so the list holds at least this entry even if the query
    // below fails.
    GroupEntry entry = new GroupEntry();
    entry.id=0;
    entry.sortOrder=0;
    entry.name = defaultGroupName;
    groups.add(entry);

    try{
      Cursor resultCursor = readableDb.rawQuery(groupsSql, null);
      int length = resultCursor.getCount();
      resultCursor.moveToFirst();
      for (int k=0; k<length; ++k)
      {
    	entry = new GroupEntry();
    	entry.id = resultCursor.getInt(resultCursor.getColumnIndex("_id"));
    	entry.sortOrder = resultCursor.getInt(resultCursor.getColumnIndex("sid"));
    	entry.name = resultCursor.getString(resultCursor.getColumnIndex("gp"));
    	groups.add(entry);
  
    	resultCursor.moveToNext();
      } 
      
    } catch( Exception e){ 
    	e.printStackTrace();
    }
  }
}
