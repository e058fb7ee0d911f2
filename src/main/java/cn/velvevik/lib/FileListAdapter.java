/*
 * Backs a ListView of file and folder entries in which file entries (type 2) get a checkbox and a
 * bottom bar of controls follows the selection. The caller supplies entries through setEntries,
 * the directory through setPath and the bar controls through setButtons, then sorts. getView binds
 * each row and attaches an ItemClickListener that toggles that entry's selected flag and
 * re-evaluates which controls are visible. Selection is stored in the FileEntry objects rather
 * than in the row views, so it survives view recycling and is read back by getSelectedPaths
 * together with currentPath.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FileEntry> entries = null;
    private LinearLayout bottomBar = null;
    private ImageButton selectButton = null;
    private ImageButton actionButton = null;
    /**
     * Directory of the listing; once set through setPath it ends in "/", so entry names can be
     * appended directly.
     */
    private String currentPath = null;
    /**
     * 0 draws entry names in white; any other value, including this default of 1, draws them in
     * black.
     */
    private int textColorMode = 1;

    /**
     * Constructor.
     */
    public FileListAdapter( Context context, int mode )
    {
        textColorMode = mode;
        inflater = LayoutInflater.from(context);

        // Starts empty so getCount and the selection helpers work before setEntries is called.
        entries = new ArrayList<FileEntry>();
    }
    
    /**
     * Auxiliary function to count how many items are selected
     */
    private int countSelected(){
        // Counts selected entries of every type; onClick compares this with countFiles to decide
        // whether every file is already selected.
        int k = 0;
        int count = entries.size();
        
        for (int i = 0 ; i < count; i++){
            if (entries.get(i).selected)
                k++;
        }
        
        return k;
    }

    /**
     * Get the entry at position n
     */
    public FileEntry getEntry(int n){
        // Uses List.get directly, so a position outside the list throws IndexOutOfBoundsException.
        return entries.get(n);
    }

    /**
     * Get the current path
     */
    public String getPath(){
        return currentPath;
    }
    
    /**
     * Set the controls whose visibility follows the selection
     */
    public void setButtons( LinearLayout list, ImageButton select, ImageButton action )
    {
        // Stored without checks; ItemClickListener.onClick uses all three directly, so this must
        // be called before any row is clicked.
        bottomBar = list;
        selectButton = select;
        actionButton = action;
    }

    /**
     * Set the path of the listing
     */
    public void setPath(String path){
        // Appending the slash lets getSelectedPaths concatenate: "/sdcard/dict" becomes
        // "/sdcard/dict/", and a selected "a.mdx" then yields "/sdcard/dict/a.mdx".
        if ( !path.endsWith( "/" ) )
            path = path + "/";
        currentPath = path;
    }
    
    /**
     * Set the entries to display in the listview
     */
    public void setEntries(List<FileEntry> e){
        // The caller's list is kept by reference, so sortEntries and clearEntries later change
        // that same list; nothing is redrawn here.
        entries = e;
    }

    /**
     * Get the type of the entry at position
     */
    public int getType(int position){
        FileEntry entry = getEntry(position);
        
        return entry.type;
    }
    
    /**
     * Sort the list
     */
    public void sortEntries(){
        // FileEntry serves as the comparator: ascending type first, then name ignoring case, so
        // entries of type 1 come before those of type 2. The view is not notified.
        FileEntry temp = new FileEntry();
        
        Collections.sort(entries, temp);
    }

    /**
     * Clear the list
     */
    public void clearEntries(){
        entries.clear();
    }

    /**
     * Clear all selections
     */
    public void clearSelection(){
        int count = entries.size();
        for (int i = 0 ; i < count; i++){
            entries.get(i).selected = false;
        }
        
        // Redraws the rows so the checkboxes show the cleared state.
        notifyDataSetChanged();
    }
    
    /**
     * Select all files
     * @return number of files selected
     */
    public int selectAllFiles(){
        // Every type-2 entry is counted, including ones that were already selected.
        int k = 0;
        int count = entries.size();
        
        for (int i = 0; i < count; i++){
            if (entries.get(i).type == 2){
                entries.get(i).selected = true;
                k++;
            }
        }
        
        notifyDataSetChanged();
        return k;
    }
    
    /**
     * Count how many files we have
     * @return number of files we have
     */
    public int countFiles(){
        int k = 0;
        int count = entries.size();
        
        for (int i = 0; i < count; i++){
            if (entries.get(i).type == 2)
                k++;
        }
        
        return k;
    }
    
    /**
     * Get paths of all selected entries
     */
    public List<String> getSelectedPaths(){
        // Unselected entries and selected entries of other types are skipped; paths follow the
        // current list order.
        List<String> result = new ArrayList<String>();
        int count = entries.size();
        
        for (int i = 0; i < count; i++){
            if (entries.get(i).selected){
                if (entries.get(i).type == 2)
                    result.add(currentPath + entries.get(i).name);
            }
        }
        return result;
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
        // The id is just the position, so it changes whenever the list is sorted or replaced.
        return pos;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        FileViewHolder holder;
        
        // A new row is inflated only when no recycled view is given; the holder caches the child
        // lookups in the view's tag for reuse.
        if (view == null) {
            holder = new FileViewHolder();
            view = inflater.inflate(R.layout.file_list, null);
            holder.icon = (ImageView) view.findViewById(R.id.imageView1);
            holder.nameView = (TextView) view.findViewById( R.id.fileNameView1 );
            holder.subtitleView = (TextView) view.findViewById(R.id.subTitle);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

            view.setTag(holder);
        } else {
            holder = (FileViewHolder) view.getTag();
        }

        int color = Color.BLACK;
        if ( textColorMode != 0 )
        {
            color = Color.BLACK;
        }
        else
        {
            color = Color.WHITE;
        }
        holder.nameView.setTextColor( color );
        
        holder.nameView.setText( entries.get(pos).name );
        // Type 2 rows are files: they get the notes icon and a checkbox reflecting the stored
        // selected flag.
        if (getType(pos) == 2){
            holder.icon.setImageResource( R.drawable.notes );
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked( entries.get(pos).selected );
            
            // A fresh listener on each bind ties clicks to this position and holder, since a
            // recycled row may previously have shown another entry.
            ItemClickListener listener = new ItemClickListener(pos, holder);
            holder.nameView.setClickable(true);
            holder.subtitleView.setClickable(true);
            holder.checkBox.setOnClickListener( listener );
            holder.nameView.setOnClickListener(listener);
            holder.subtitleView.setOnClickListener(listener);
        }else{
            // Other types get the folder icon, no checkbox, and non-clickable name and subtitle,
            // so taps on them are not handled by these views.
            holder.subtitleView.setClickable(false);
            holder.nameView.setClickable(false);
            holder.icon.setImageResource( R.drawable.folder );
            holder.checkBox.setVisibility(View.GONE);
        }
        // The subtitle comes from the entry's path field for both files and folders.
        holder.subtitleView.setText( entries.get(pos).path );

        return view;
    }
    
    /**
     * Class to represent the holder for the view.
     */
    final public class FileViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView subtitleView;
        public CheckBox checkBox;
    }

    class ItemClickListener implements OnClickListener {
        FileViewHolder holder = null;
        private int position;

        ItemClickListener( int position, FileViewHolder holder )
        {
            this.position = position;
            this.holder = holder;
        }
        
        @Override
        public void onClick(View v) {

            // Flips the stored flag first so that countSelected below already includes this click.
            entries.get(position).selected = !entries.get(position).selected;
            holder.checkBox.setChecked( entries.get(position).selected );
            
            // With 3 files and 2 now selected, the bar and action button show and the select
            // button stays visible; selecting the third (k == 3) hides the select button.
            int k = countSelected();
            if (k > 0){
                if (bottomBar.getVisibility() == View.GONE)
                    bottomBar.setVisibility(View.VISIBLE);

                if (actionButton.getVisibility() == View.GONE)
                    actionButton.setVisibility(View.VISIBLE);
                                
                if (k == countFiles())
                    selectButton.setVisibility(View.GONE);
                else
                    selectButton.setVisibility(View.VISIBLE);
            }else{
                if (bottomBar.getVisibility() == View.VISIBLE)
                    bottomBar.setVisibility(View.GONE);

                if (actionButton.getVisibility() == View.VISIBLE)
                    actionButton.setVisibility(View.GONE);
                
                // Nothing is selected now: the bar and action button hide, and the select button
                // stays visible only if there is at least one file to select.
                if (countFiles() == 0)
                    selectButton.setVisibility(View.GONE);
                else
                    selectButton.setVisibility(View.VISIBLE);
            }
        }

    }

}
