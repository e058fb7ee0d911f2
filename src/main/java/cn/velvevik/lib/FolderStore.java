package cn.velvevik.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory list of named folders, each holding file urls. Changes set dirty, and only save writes
 * them to the "Config" preferences.
 */
public class FolderStore {
    
    /**
     * Context of the application
     */
    Context context = null; 
    /**
     * Internal list of folders
     */
    private List<FolderEntry> folders = new ArrayList<FolderEntry>();
    /**
     * Dirty bit
     */
    private boolean dirty = false;

    /**
     * Constructor.
     */
    public FolderStore(Context context){
        this.context = context;
    }
    
    /**
     * Retrieve the index of a list item using its url
     * @return index, or <b>-1</b> if not found
     */
    private int indexOfName(List<ListItem> items, String name)
    {
        int k = items.size();
        
        for (int i = 0; i < k; i++) {
            // Matches urls ignoring case; the first match wins.
            if (items.get(i).url.compareToIgnoreCase(name) == 0)
                return i; // Return the index of the item if it's found
        }
        
        return -1;
    }
    
    /**
     * Extract the name of the folder from a file's pathname
     */
    private String parentFolderName(String path)
    {
        // Returns the directory just above the file, e.g. "/sdcard/dict/a.mdx" gives "dict",
        // "a/b.mdx" gives "a", and a file at the root ("/a.mdx") or with no folder gives "".
        int last = path.lastIndexOf('/');
        if (last < 0) return "";

        int prev = path.lastIndexOf('/', last - 1);
        
        return path.substring(prev + 1, last);
    }
    
    /**
     * Set all elements of a list to Checked state
     */
    private void markAllExcluded( List<ListItem> items )
    {
        int k = items.size();

        for (int i = 0; i < k; i++) {
            // Checked means excluded from the folder.
            items.get(i).checked = true; // Mark all items as excluded
        }
    }
    
    /**
     * Move an item to the first position of a list of items
     * @precondition position valid
     * @postcondition item at position 0 is unchecked
     * @return <b>false</b> if the position is invalid
     */
    private boolean moveToFront( List<ListItem> items, int position )
    {
        // Validate precondition
        if (position < 0 || position >= items.size()){
            // Something's wrong with the index
            return false;
        }
        
        // Already at the front: it is only unchecked.
        if (position == 0){
            // Item is already at position 0
            items.get(0).checked = false; // Unmark current item
            return true;
        }
        
        // Save current item
        ListItem temp = items.get(position);
        // Unmark current item
        temp.checked = false;
        
        // Move item to first position
        items.remove(position);
        // Removing first and then inserting shifts items 0..position-1 down by one.
        items.add(0, temp);
        
        return true;
    }
    
    /**
     * Retrieve a folder using its name
     * @return the FolderEntry for the folder if found, or <b>null</b>
     */
    private FolderEntry findFolder(String name)
    {
        int k = folders.size();
        
        for (int i = 0; i < k; i++){
            if (folders.get(i).name.equalsIgnoreCase(name))
                return folders.get(i);
        }
        
        return null;
    }
    
    public void save(){
        // Writes only after a change; nothing is written if no change happened since the last save
        // or load.
        if (dirty){
            SharedPreferences settings = context.getSharedPreferences( "Config", Context.MODE_PRIVATE );
            // The editor clears every key in the "Config" file, so no other data can live there.
            // This also drops keys left by removed folders.
            SharedPreferences.Editor editor = settings.edit();
            // First clear all latest values
            editor.clear();
            // Key layout: Size, NameI, Sum_I and Name_I_J. E.g. two folders, the first with 3
            // files, gives Size=2, Name0, Sum_0=3 and Name_0_0..Name_0_2.
            int k = folders.size();

            // Insert the folders first
            editor.putInt( "Size", k );
            for (int i = 0; i < k; i++){
                FolderEntry temp = folders.get( i );
                editor.putString( "Name" + String.valueOf( i ), temp.name );
                
                // Now insert a list of files for the folder
                int m = temp.files.size();
                editor.putInt( "Sum_" + String.valueOf( i ), m );
                for (int j = 0; j < m; j++) {
                    editor.putString( "Name_" + String.valueOf( i ) + "_" + String.valueOf( j ), temp.files.get( j ) );
                }
            }
            
            // dirty is cleared only after the commit call.
            editor.commit();
            
            dirty = false;
        }
    }
    
    /**
     * removeFolder
     * Remove a folder
     * @param position
     * @return <b>true</b> if successful; <b>false</b> otherwise
     */
    public boolean removeFolder(int position){
        int k = folders.size();
        if (position >= 0 && position < k){
            folders.remove( position );
            dirty = true;
            return true;
        }else
            return false;
    }
    
    /**
     * moveFolder
     * Move a folder to another position
     * @param position1 index of folder to be moved
     * @param position2 new folder index
     * @return <b>true</b> if successful; <b>false</b> otherwise
     */
    public boolean moveFolder(int position1, int position2){
        // Both indices must lie in the current range.
        if (position1 < 0 || position1 >= folders.size()
            || position2 < 0 || position2 >= folders.size()){
            // Something's wrong with the index
            return false;
        }
        
        // Move the folder to its new index
        FolderEntry folder = folders.get( position1 );
        folders.remove( position1 );
        // After removal the list holds n-1 items, so a target equal to the old last index appends.
        // E.g. 4 folders, move 0 to 3: 3 is not below 3, so the folder is appended and ends at
        // index 3.
        if (position2 < folders.size())
            folders.add( position2, folder );
        else
            folders.add( folder );

        dirty = true;
        return true;
    }
    
    /**
     * setFolderFiles
     * Set the list of files filed under a folder
     * @param folderPosition Index of the folder to be set
     * @param items List of book filenames
     * @return <b>false</b> if any error occurred; otherwise, return <b>true</b>
     */
    public boolean setFolderFiles( int folderPosition, List<ListItem> items )
    {
        if (folderPosition < 0 || folderPosition >= folders.size())
            return false;
                
        int k = items.size();
        FolderEntry temp = folders.get( folderPosition );
        // Replaces the file list in place, keeping unchecked items in list order.
        temp.files.clear();
        
        for (int i = 0; i < k; i++) {
            // Only unchecked items will be added to the list
            if (items.get(i).checked == false)
                temp.files.add( items.get( i ).url );
        }
        
        dirty = true;
        return true;
    }

    /**
     * applyExclusions
     * Set an exclusion list according to saved folder data
     * @return <b>false</b> if any error occurred; otherwise, return <b>true</b>
     */
    public boolean applyExclusions( int folderPosition, List<ListItem> items, String mdxPath )
    {
        if (folderPosition < 0 || folderPosition >= folders.size())
            return false;
        
        FolderEntry folder = folders.get( folderPosition );

        // Get how many files the folder has
        int k = folder.files.size();
        // First mark all items as excluded
        markAllExcluded( items );
        
        // Iterate backwards so the folder's files end up at the top in their saved order
        for (int i = k - 1; i >= 0; i--) {
            // Find this file's number in the listitems
            int n = indexOfName( items, folder.files.get( i ) );
            
            // If not found, continue
            if (n >= 0){
                // Saved urls missing from items are skipped, and unmatched items stay checked
                // below the moved ones.
                moveToFront(items, n);
            }
        }
                
        // Notify each installed item
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).installed){
                // Called with the index after reordering; every installed item needs a parent.
                items.get( i ).parent.setDictLocation( i, mdxPath );
            }
        }
        
        return true;
    }

    /**
     * renameFolder
     * Rename a folder at a specific position
     * @param newName new name of the folder (String)
     * @param position index of the folder (int)
     * @return <b>true</b> on success, otherwise <b>false</b>
     */
    public boolean renameFolder( String newName, int position )
    {
        int k = folders.size();
        if (position >= 0 && position < k){
            folders.get( position ).name = newName;
            dirty = true;
            return true;
        }else
            return false;
    }

    /**
     * addFolder
     * Add a folder to the existing list of folders
     * @param newName new name of the folder
     * @param items items in the folder
     * @return <b>true</b> on success, otherwise <b>false</b>
     */
    public boolean addFolder( String newName, List<ListItem> items )
    {
        // Empty items are rejected. A folder is still added when all items are checked, with an
        // empty file list, and duplicate names are not checked.
        int k = items.size();
        if (k <= 0)
            return false;
        
        FolderEntry temp = new FolderEntry();
        temp.name = newName;
        temp.files = new ArrayList<String>();
        for (int i = 0; i < k; i++){
            // Add items to new folder entry ONLY IF it's NOT checked
            if (!items.get( i ).checked)
                temp.files.add( items.get( i ).url );
        }
        folders.add(temp);
        
        dirty = true;
        return true;
    }

    /**
     * addFiles
     * Add a new list of files to our storage for folder maintenance later
     * @param items List of files to be added to the maintainance storage
     * @param replace Whether to replace old files, or append to them. true = replace; false = append
     */
    public boolean addFiles(List<ListItem> items, boolean replace)
    {
        int k = items.size();
        if (k <= 0)
            return false;
        
        if (replace){
            // Clear all the folders
            folders.clear();
        }
        
        // Add each file into the respective folders
        for (int i = 0; i < k; i++) {
            String folder = null, file = null;
            
            // Extract the folder name and file name
            folder = parentFolderName( items.get( i ).subtitle );
            // Find the right folder
            FolderEntry temp = findFolder( folder );
            if (temp == null){
                // Create a new folder if not found
                temp = new FolderEntry();
                temp.name = folder;
                temp.files = new ArrayList<String>(); // Create new file list
                folders.add(temp);
            }
            file = items.get( i ).url; 
            // Only add if the file name doesn't match
            int m = temp.files.size();
            boolean found = false;
            for (int j = 0; j < m; j++) {
                // Duplicate urls are ignored, compared ignoring case.
                if (temp.files.get( j ).equalsIgnoreCase( file ))
                    found = true; // The file already exists in the folder
            }
            if (!found)
                temp.files.add(file);
        }
        
        // After all the items have been added, we sort the items
        FolderEntry temp = new FolderEntry();
        // Sorting by name runs after appending too, so existing folders are reordered as well.
        Collections.sort( folders, temp );
        dirty = true;
        
        return true;
    }
    
    /**
     * Load folder/file data from stored configuration data so the program
     * could retrieve book exclusion data as needed
     * @return Number of folders that were loaded
     */
    public int load()
    {
        // Read stored data
        SharedPreferences settings = context.getSharedPreferences( "Config", Context.MODE_PRIVATE );
        // Create supporting variables
        FolderEntry folder; // Temp local folder object
        // Appends to the in-memory list without clearing it and leaves dirty unchanged.
        int m = 0; // m = number of files under a folder
        // First, get how many folders we have
        int k = settings.getInt( "Size", 0 );
        
        if (k > 0){
            for (int i = 0; i < k; i++) {
                // Initiate a temporary FolderEntry var
                folder = new FolderEntry();
                // Missing keys fall back to 0 files and "" names.
                m = settings.getInt( "Sum_" + String.valueOf( i ), 0 );

                folder.name = settings.getString( "Name" + String.valueOf( i ), "" );
                // Extract files to the temporary store
                folder.files = new ArrayList<String>();
                for (int j = 0; j < m; j++) {
                    folder.files.add( settings.getString( "Name_" + String.valueOf( i ) + "_" + String.valueOf( j ), "" ) );
                }
                // Finally add the temporary folder, along with its list of files
                folders.add( folder );
            }
        }
        
        return k;
    }

    /**
     * getFolderNames
     * Get a list of the names of all the folders in the store
     * @return NULL if the list is empty; otherwise, return a 
     * list of folder names
     */
    public List<String> getFolderNames()
    {
        int k = folders.size();
        // Returns null, not an empty list, when there are no folders.
        if (k == 0)
            return null;
        
        List<String> result = new ArrayList<String>();
        
        for (int i = 0; i < k; i++) {
            result.add(folders.get(i).name);
        }
        
        return result;
    }

}
