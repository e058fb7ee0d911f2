/*
 * Backs a list of folder entries shown by name only, reusing FileEntry and its type-then-name
 * ordering. The caller fills it through setEntries, may set the directory with setPath, and orders
 * it with sortEntries; getView then inflates or recycles a row and writes the entry's name into
 * it. Unlike the file adapter it keeps no selection state and attaches no click listeners.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<FileEntry> entries = null;
    /**
     * Holds the directory with a trailing "/" once setPath has been called.
     */
    private String currentPath = null;

    /**
     * Constructor.
     */
    public FolderListAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);

        entries = new ArrayList<FileEntry>();
    }

    /**
     * Get the entry at position n
     */
    public FileEntry getEntry(int n)
    {
        return entries.get(n);
    }

    /**
     * Get the current path
     */
    public String getPath()
    {
        return currentPath;
    }

    /**
     * Set the path of the listing
     */
    public void setPath(String path)
    {
        // "/sdcard/dict" is stored as "/sdcard/dict/"; a path already ending in "/" is kept as is.
        if ( !path.endsWith( "/" ) )
            path = path + "/";
        currentPath = path;
    }
    
    /**
     * Set the entries to display in the listview
     */
    public void setEntries(List<FileEntry> e)
    {
        // The caller's list is kept by reference and the view is not notified here.
        entries = e;
    }

    /**
     * Get the type of the entry at position
     */
    public int getType(int position)
    {
        FileEntry entry = getEntry(position);
        
        return entry.type;
    }
    
    /**
     * Sort the list
     */
    public void sortEntries()
    {
        // Orders by ascending type, then by name ignoring case, through FileEntry's compare.
        FileEntry temp = new FileEntry();
        
        Collections.sort( entries, temp );
    }

    /**
     * Clear the list
     */
    public void clearEntries()
    {
        entries.clear();
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int pos) {
        return getEntry(pos);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int pos) {
        // Position doubles as the id, so ids shift when the list is sorted.
        return pos;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        FolderViewHolder holder;
        
        // The holder caches the child lookups in the tag so recycled rows skip findViewById.
        if (view == null) {
            holder = new FolderViewHolder();
            view = inflater.inflate(R.layout.dlg_folder_list, null);
            holder.icon = (ImageView) view.findViewById(R.id.book_image);
            holder.nameView = (TextView) view.findViewById( R.id.fileNameView1 );

            view.setTag(holder);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }
        
        // Only the name is bound; the icon keeps whatever the layout supplies.
        holder.nameView.setText( entries.get(pos).name );
        
        return view;
    }
    
    final public class FolderViewHolder
    {
        public ImageView icon;
        public TextView nameView;
    }

}
