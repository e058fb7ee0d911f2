/*
 * Shows the dictionary entries held by a DictManager in a draggable list and lets the user
 * reorder, rename, recolor, enable or disable, delete and inspect them, and save or load the list
 * as named profiles through configStore. DictAdapter draws each ListItem and keeps a boolean
 * selection array that runs parallel to list positions; every reordering path ends in moveItem,
 * which also renumbers each installed dictionary's location. A background SearchThread walks
 * storage roots for .mdx files and posts progress, found paths and completion to MessageHandler on
 * the UI thread, which adds new entries and closes the progress dialog. onCreate must run first,
 * because it sets activity, dictManager and dictList, which the other methods use.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.ListItem;
import cn.velvevik.lib.DictManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DictManageFragment extends Fragment 
{
	/**
	 * Lets the hint toast show once, on the first title tap that toggles an entry, and only while
	 * no profile is pending save.
	 */
	private boolean firstMenuHint = true;
	/**
	 * Filled in onCreate from dictManager.getEntries(); the adapter, dialogs and profile code read
	 * and change entries through this list.
	 */
	private List<ListItem> dictList;
	private DragListView dragList = null;	
	private DictAdapter dictAdapter;
	private DictManager dictManager;
	private DictManageActivity activity;
	private ProgressDialog progressDialog = null;
	/**
	 * Profile index recorded by loadProfileAt; -1 means none. While it is set, the Save menu item
	 * is shown and saveProfile writes to that profile. Hiding the fragment resets it.
	 */
	private int pendingSaveIndex = -1;
	private DictResultController resultController;
	/**
	 * Non-null only while a search runs; startSearch creates it, and the completion message clears
	 * it together with searchThread.
	 */
	private MessageHandler searchHandler = null;
	/**
	 * A non-null value blocks startSearch from starting a second search.
	 */
	private SearchThread searchThread = null;
	/**
	 * Recursion depth shared by the nested scanDirectory calls; run resets it, and no directory is
	 * entered once it reaches 16.
	 */
	private int searchDepth;
	/**
	 * Replaced in onCreate by MainApp.listIndex, then passed to every color helper and to the file
	 * picker.
	 */
	int lightTheme = 1;
	/**
	 * Inflated on the first showDictInfo and added over the activity's content; after that it is
	 * only hidden and shown again, never added a second time.
	 */
	private View infoView = null;
	private WebView webView;
	
	/**
	 * After a drag ends, moveItem reorders the list and renumbers dictionary locations, then the
	 * rows are redrawn.
	 */
	private DragListView.DropListener dropListener = new DragListView.DropListener() 
	{
		public void onDrop(int from, int to) {
			dictAdapter.moveItem(from, to);		
			dictAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Cached by getInstance so that one fragment object is handed out.
	 */
	static DictManageFragment instance;
	/**
	 * Opens a text prompt filled with the entry's current title, fully selected. The position
	 * check only guards the prefill; the OK handler indexes dictList at position directly.
	 */
	public void renameDict(final int position) 
	{					
	    LayoutInflater inflater = LayoutInflater.from(this.getActivity());
	    View layout = inflater.inflate(R.layout.dlg_input, null);
	    final EditText input = (EditText)layout.findViewById(R.id.editText1);
	    InputMethodManager imm =(InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) ; 	    
		// Asks the input method to show the keyboard for the edit field before the dialog appears.
		imm. toggleSoftInput (InputMethodManager. HIDE_NOT_ALWAYS , InputMethodManager. SHOW_IMPLICIT ) ;
		if(position < dictList.size()){
			input.setText(dictList.get(position).summary);
			input.selectAll();
		}
		
		AlertDialog.Builder dlgBuilder =  new AlertDialog.Builder(this.getActivity());
		dlgBuilder.setTitle(R.string.action_mode_rename);
		dlgBuilder.setView(layout);
		dlgBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
				String newTitle = input.getText().toString();
				// An empty title is not kept: the summary falls back to the entry's url, so a
				// cleared field restores the path as the name.
				if(!newTitle.equals(""))dictList.get(position).summary = newTitle;
				else dictList.get(position).summary = dictList.get(position).url;
				if(dictAdapter!=null)dictAdapter.notifyDataSetChanged();
			}
		});
		dlgBuilder.setNegativeButton(R.string.dialog_button_cancel,  new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);				
			}
		});
		dlgBuilder.show();
	}
	
	/**
	 * Caches a row's four child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder
	{
		public ImageButton colorButton;
		public TextView titleView;
		public TextView subtitleView;
		public CheckBox checkBox;

	}
	
	/**
	 * Records the last row tapped in a single-choice dialog so the OK button can read it
	 * afterwards; it stays -1 until a row is tapped.
	 */
	private class SelectedIndexListener implements DialogInterface.OnClickListener
	{
		private int selectedIndex = -1;
		public int getSelectedIndex()
		{
			return selectedIndex;
			
		}
		public void onClick(DialogInterface dialog, int which)
		{
			selectedIndex = which;				
		}		
	};
	
	/**
	 * Hides the info overlay and loads an empty URL so the previous dictionary's page does not
	 * remain in the WebView.
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) {
			infoView.setVisibility(View.GONE);
			webView.loadUrl("");
		}
	};
	
	/**
	 * Binds dictList to the rows and owns the multi-select state. The selection and move
	 * operations here keep the selected flags aligned with the items as the items change index.
	 */
	public class DictAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		ViewHolder holder = null;
		/**
		 * One flag per list position, starting at 500 slots; growSelection doubles it when a
		 * position falls outside. selectedCount is adjusted by checkbox taps and by the bulk
		 * operations.
		 */
		private boolean[] selected = new boolean[500];
		private int selectedCount = 0;
		
		public DictAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return dictList.size();
		}
		
		public int getSelectedCount()
		{
			return selectedCount;
		}
		
		public void showToast(String msg, boolean islong)
		{
			int what = Toast.LENGTH_SHORT;
			if(islong)what = Toast.LENGTH_LONG;
			Toast.makeText(activity, msg, what).show();			
		}
		
		/**
		 * A checked entry counts as disabled and shows the disabled text; an entry that is not
		 * installed shows the not-loaded text. Otherwise the sizes are summed: the parent file,
		 * the next file when enabled, and every child file. Example: a 3,000,000 byte parent plus
		 * a 500,000 byte child gives 3,500,000, which formats as "3.34 MB".
		 */
		private String getStatusText(ListItem item)
		{	
			String status = "";
			if(item.checked)status = getResources().getString(R.string.dict_manage_disabled);
			else if(!item.installed) status = getResources().getString(R.string.dict_manage_notload);
			else{
				long totalSize = new File(item.parent.getFilePath()).length();
				if(item.enabled)totalSize += new File(item.next.getFilePath()).length();
				if(item.children!=null){
					for( int i = 0; i < item.children.size(); i++){
						totalSize += new File(item.children.get(i).getFilePath()).length();
					}
				}
				status = formatSize(totalSize);
			}
			return status;
		}
		
		//移动item
		public boolean moveItem(int from, int to){
			// Both indices must lie in 0..size-1; out-of-range or equal indices leave the list
			// alone and return false, so callers redraw only after a real move.
			if(from < 0 || from >= dictList.size() || to < 0 || to >= dictList.size())
				return false;
			if(from == to)return false;
			ListItem item = dictList.get(from);
			dictList.remove(from);
			// After the removal the list is one shorter. A target equal to the new size was the
			// last slot, so the item is appended: from 1 to 4 in a list of five removes to size 4,
			// then appends, and the item lands at index 4.
			if(to < dictList.size())dictList.add(to, item);
			else dictList.add(item);
			// Every installed entry gets its new index as its location, so the stored order
			// follows the visible order after any move.
			for(int i = 0; i < dictList.size(); i++){
				if(dictList.get(i).installed)dictList.get(i).parent.setDictLocation(i,resultController.getDictManager().getCacheDir());
			}
			return true;			
		}
		
		/**
		 * Runs only when exactly two rows are selected. It finds the first selected row and
		 * selects every row after it up to the second one. Example: rows 2 and 5 selected gives 3
		 * and 4 selected too, and the count becomes 4.
		 */
		public void fillSelectionGap()
		{
			if(selectedCount!=2)return;
			int length = getCount();
			int top = 0;
			for( top = 0; top < length && !selected[top]; top++);
			for(int i = top+1; i < length && !selected[i]; i++){
				selected[i] = true;
				selectedCount++;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * If any row is unselected, every row is selected; when all are already selected, all are
		 * cleared. The count is set directly to match.
		 */
		public void toggleSelectAll()
		{
			int length = getCount();
			if(selectedCount!=length){
				for(int i = 0; i < length; i++)selected[i] = true;
				selectedCount = length;
			}else	{
				for(int i = 0; i < length; i++) selected[i] = false;
				selectedCount = 0;
			}
			this.notifyDataSetChanged();
		}
	
		/**
		 * Clearing checked enables an entry, so reloadAll runs to load the entries that were just
		 * enabled.
		 */
		public void enableSelected()
		{
			for(int i = 0; i < selected.length && i < dictList.size(); i++){
				if(selected[i])dictList.get(i).checked = false;
			}
			dictManager.reloadAll();
			this.notifyDataSetChanged();
		}
		
		public void disableSelected()
		{
			for(int i = 0; i < selected.length && i < dictList.size(); i++){
				if(selected[i])dictList.get(i).checked = true;
			}
			dictManager.reloadAll();
			this.notifyDataSetChanged();
		}
		
		/**
		 * Top to bottom, a selected row with an unselected row above it swaps with that row, and
		 * its flag moves with it, so a block that is already at the top stays put. Example:
		 * selected {0,2,3} becomes {0,1,2}: row 2 moves to 1, then row 3 moves to 2.
		 */
		public void moveSelectedUp()
		{
			for(int i = 1; i < selected.length && i < dictList.size(); i++){
				if(selected[i] && !selected[i - 1]){
					selected[i - 1] = true;
					selected[i] = false;
					moveItem(i,i-1);
				}
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Mirror of moveSelectedUp, scanning from the bottom. The start is size-2 so that i+1 is
		 * the last row at most.
		 */
		public void moveSelectedDown()
		{
			int len = dictList.size() - 2;
			if(len >= selected.length)len = selected.length - 1;
			for(int i = len; i >=0; i--){
				if(selected[i] && !selected[i + 1]){
					selected[i + 1] = true;
					selected[i] = false;
					moveItem(i,i+1);
				}
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Removing row idx pulls the rows below it up by one, so their flags are shifted the same
		 * way. The last flag is then set for the item that moves to the end.
		 */
		private void moveSelectionToBottom(int idx)
		{
			int len = dictList.size() - 1;
			for(int i = idx; i < len && i < selected.length-1; i++){
				selected[i] = selected[i+1];
			}
			selected[len] = true;
			moveItem(idx,len);			
		}
		
		/**
		 * Inserting at 0 pushes rows 0..idx-1 down by one, so their flags shift down, and flag 0
		 * marks the moved item.
		 */
		private void moveSelectionToTop(int idx)
		{
			int i = idx;
			while(i > 0){
				selected[i] = selected[i-1];
				i--;
			}
			selected[0] = true;
			moveItem(idx,0);
		}
		
		/**
		 * Scans upward from the last row. After a selected row is moved to the top, subcount grows
		 * so the rows already placed are not rescanned, and i++ re-checks the same index, which
		 * now holds the shifted flag. Example: A B C D with B and D selected becomes D A B C, then
		 * B D A C, with flags {0,1}, and the original order is kept.
		 */
		public void moveSelectedToTop()
		{
			int idx = dictList.size() - 1;
			if(idx >= selected.length)idx = selected.length - 1;
			for(int i = idx,subcount = 0; i >= subcount; i--){
				if(selected[i]){
					moveSelectionToTop(i);
					subcount++;
					i++;
				}
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Scans downward from the top. Each move shortens len so the rows already sent to the end
		 * are skipped, and i-- re-checks the index that the next row shifted into. Example: A B C
		 * D with A and C selected becomes B C D A, then B D A C.
		 */
		public void moveSelectedToBottom()
		{
			int len = dictList.size() - 1;
			for(int i = 0; i < len && i < selected.length; i++){
				if(selected[i]){
					moveSelectionToBottom(i);
					len --;
					i--;
				}
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Doubles the array and keeps the existing flags; the new slots start false.
		 */
		private void growSelection()
		{
			boolean newselected[] = new boolean[selected.length*2];
			for(int i = 0; i < selected.length; i++)newselected[i] = selected[i];
			selected = newselected;
		}

	    /**
	     * One listener per bound row, holding that row's position and views. onClick dispatches by
	     * view id to the color picker, the enable toggle or the checkbox selection.
	     */
	    class ItemClickListener implements View.OnClickListener
	    {
	    	private ImageButton colorButton;
	    	private TextView titleView;
	    	private TextView subtitleView;
	    	private int position;
	    	private CheckBox checkBox;
	    	ItemClickListener(int position, ImageButton imgbutton, TextView titleView, TextView subtitleView, CheckBox checkBox)
	    	{
	    		colorButton = imgbutton;
	    		this.titleView = titleView;
	    		this.subtitleView = subtitleView;
	    		this.position = position;
	    		this.checkBox = checkBox;
	    	}

	    	public void onClick(View view)
	    	{
	    		try{
	    			int id = view.getId();
	    			if(id == colorButton.getId()){
		    			ColorPickerDialog.ColorPickListener cpl = new ColorPickerDialog.ColorPickListener() {								
							public void onColorPicked(int c) {
								// Stores the picked color as the entry's level and rebuilds the
								// button background in place, the same way getView builds it.
								dictList.get(position).level = c;
			    				GradientDrawable colorBack = (GradientDrawable)colorButton.getBackground();
			    				colorBack.setStroke(2, c);
			    				// The mask cuts the alpha of an opaque color to 0x60 before it is
			    				// blended over an opaque dark base, so the fill is a muted shade
			    				// of the stroke color.
			    				colorBack.setColor(blendColors(c&0x60ffffff, MainApp.showBorder? 0xFF000000 : 0xFF565656));
			    				colorButton.invalidate();								
							}
						};
						ColorPickerDialog pickerDialog = new ColorPickerDialog(activity, dictList.get(position).level );
						if(MainApp.showBorder)pickerDialog.setColors(0xFF000000, 0x60ffffff);
						else pickerDialog.setColors( 0xFF565757 , 0x60ffffff );
						pickerDialog.setColorPickListener(cpl);
						pickerDialog.show();
	    			}else if(id == titleView.getId() || id == subtitleView.getId()){
						// checked means disabled. The flag is flipped; when an entry is
						// re-enabled, loadEntry runs, and installed then decides between the
						// normal colors and the fixed not-loaded color.
						boolean disabled = dictList.get(position).checked;
						dictList.get(position).checked = !disabled;
						if(disabled){
							dictManager.loadEntry(dictList.get(position));
							if(dictList.get(position).installed){
								titleView.setTextColor(MainApp.getItemTitleColor(lightTheme));
								subtitleView.setTextColor(MainApp.getItemDictColor(lightTheme));
							}
							else {
								titleView.setTextColor(0xFF008800);
								subtitleView.setTextColor(0xFF008800);
							}
						} else{
							titleView.setTextColor(MainApp.getDictColor(lightTheme));
							subtitleView.setTextColor(MainApp.getDictColor(lightTheme));
						}
						subtitleView.setText(getStatusText(dictList.get(position)));
						if(firstMenuHint && pendingSaveIndex < 0){
							firstMenuHint = false;
							showToast(getResources().getString(R.string.msg_dict_menu), true);
						}
					}else if(id == checkBox.getId()){
						// A position past the array grows it, with at most ten doublings.
						if(position > selected.length){
							for(int i = 0; i < 10; i++){
								growSelection();
								if(position < selected.length)break;
							}							
						}
						if(position < selected.length){
							// Updating the count and rebuilding the options menu lets
							// onCreateOptionsMenu switch to the selection menu once something is
							// selected.
							selected[position] = checkBox.isChecked();
							if(selected[position]){
								selectedCount++;
								if(selectedCount < 1 && selectedCount > 3)return;
								activity.invalidateOptionsMenu();
							}else{
								selectedCount--;
								if(selectedCount < 0 && selectedCount > 3)return;
								activity.invalidateOptionsMenu();
							}
						}
					}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
	    }

	    /**
	     * Opens the per-entry action menu and consumes the long press so no click follows it.
	     */
	    class ItemLongClickListener implements View.OnLongClickListener
	    {
	    	private int position;
	    	private TextView titleView;
	    	private TextView subtitleView;
	    	ItemLongClickListener(int position, TextView titleView, TextView subtitleView)
	    	{
	    		this.position = position;
	    		this.titleView = titleView;
	    		this.subtitleView = subtitleView;
	    	}
	    	public boolean onLongClick(View v) 
	    	{
	    		showItemMenu(position, titleView, subtitleView);
				return true;	    			
			}	    	
	    }
		
	    /**
	     * The menu array depends on whether the entry is disabled. Enabled installed entries get
	     * an extra info row at index 5. The switch maps row indices to actions: 0 rename, 1
	     * toggle, 2 delete, 3 top, 4 bottom, 5 info, so both arrays must list their rows in that
	     * order.
	     */
	    private void showItemMenu(final int position, final TextView titleView, final TextView subtitleView)
	    {

			final boolean disabled = dictList.get(position).checked;
			String[] items;
			if(!disabled)items = getResources().getStringArray(R.array.file_list_menu1);
			else items = getResources().getStringArray(R.array.file_list_menu2);
			ArrayAdapter<String> arrayAdapter ;
			if(!disabled && dictList.get(position).installed){
				List<String> nitems = new ArrayList<String>();
				for( int i = 0; i < items.length; i++){
					nitems.add(items[i]);
				}
				nitems.add(getResources().getString(R.string.menu_dict_info));				
				arrayAdapter = new ArrayAdapter<String>(activity, R.layout.item_dialog_select, nitems);		
			}	else {
				arrayAdapter = new ArrayAdapter<String>(activity, R.layout.item_dialog_select, items);		
			}
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(activity);
			lBuilder.setSingleChoiceItems(arrayAdapter, -1, 
					new DialogInterface.OnClickListener() 
			{				
				public void onClick(DialogInterface dlg, int which) {
					switch(which){
					case 0:
						renameDict(position);
						break;
					case 1:
						// disabled was captured when the menu opened, so this sets the opposite
						// state even if the list changed in the meantime.
						dictList.get(position).checked = !disabled;
						if(disabled){
							dictManager.loadEntry(dictList.get(position));
							if(dictList.get(position).installed){
								titleView.setTextColor(MainApp.getItemTitleColor(lightTheme));
								subtitleView.setTextColor(MainApp.getItemDictColor(lightTheme));
							}
							else {
								titleView.setTextColor(0xFF008800);
								subtitleView.setTextColor(0xFF008800);
							}
						} else{
							titleView.setTextColor(MainApp.getDictColor(lightTheme));
							subtitleView.setTextColor(MainApp.getDictColor(lightTheme));
						}
						subtitleView.setText(getStatusText(dictList.get(position)));
						break;
					case 2:
						delete(position);
						break;
					case 3:
						if(moveItem(position, 0))notifyDataSetChanged();
						break;
					case 4:
						if(moveItem(position, dictList.size()-1))notifyDataSetChanged();
						break;
					case 5: {
						showDictInfo(position);
					}
					}
					dlg.dismiss();
				}		
			});
			lBuilder.show();
	    }

		public Object getItem(int position)
		{
			return dictList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled, so every piece of state is rebound on each call. New listeners are
		 * created on every bind to capture the current position.
		 */
		public View getView(final int position, //The position of the item within the adapter's data set of the item whose view we want.
				View convertView, //The old view to reuse, if possible.
				ViewGroup parent)	{
	        if(convertView == null){
	        	holder = new ViewHolder();
	            convertView = inflater.inflate(R.layout.item_dict_manage, null );
	            //由于我们只需要将XML转化为View，并不涉及到具体的布局，所以第二个参数通常设置为null
	            holder.colorButton = (ImageButton)convertView.findViewById(R.id.dict_color_button);
	            holder.titleView = (TextView)convertView.findViewById(R.id.mainTitle);
	            holder.subtitleView = (TextView)convertView.findViewById(R.id.subTitle);
	            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
	            convertView.setTag(holder);//绑定ViewHolder对象
	        }
	        else{
	            holder = (ViewHolder)convertView.getTag();
	        }
	        final TextView titleView = holder.titleView;
	        final TextView subtitleView = holder.subtitleView;
	        final ImageButton colorButton = holder.colorButton;
	        final CheckBox checkBox = holder.checkBox;
	        // MainApp.multiSelectMode is the flag the multiselect menu entry toggles, and it controls
	        // whether checkboxes are shown.
	        checkBox.setVisibility(MainApp.multiSelectMode?View.VISIBLE:View.GONE);
			ListItem item = dictList.get(position);
			titleView.setText(item.summary);
			// A new drawable is built on each bind because the color picker edits the button's
			// background in place; reusing one drawable would change other rows as well.
			GradientDrawable colorBack = new GradientDrawable();
			colorBack.setStroke(2, item.level );
			colorBack.setCornerRadius(5);
			colorBack.setColor(blendColors(item.level & 0x60ffffff, MainApp.showBorder? 0xFF000000 : 0xFF565656));
			subtitleView.setText(getStatusText(item));
			MainApp.applyBackground(lightTheme, convertView, true);
			if(item.checked){
				subtitleView.setTextColor(MainApp.getDictColor(lightTheme));
				titleView.setTextColor(MainApp.getDictColor(lightTheme));
			}
			else {
				if(item.installed){
					titleView.setTextColor(MainApp.getItemTitleColor(lightTheme));
					subtitleView.setTextColor(MainApp.getItemDictColor(lightTheme));
				}
				else {
					titleView.setTextColor(0xFF008800);
					subtitleView.setTextColor(0xFF008800);
				}
			}
			//设置按钮背景
			colorButton.setBackgroundDrawable(colorBack);
			colorButton.setImageDrawable(dictList.get(position).icon);
			ItemClickListener itemClickListener = new ItemClickListener(position,colorButton,titleView, subtitleView,checkBox);
			//itemLongClickListener
			ItemLongClickListener itemLongClickListener = new ItemLongClickListener(position,titleView, subtitleView);
			
			// The checkbox is wired only in multi-select mode. A position beyond the flag array
			// grows it once and is shown unchecked.
			if(MainApp.multiSelectMode){				
				boolean checked;
				if(position < selected.length)checked = selected[position];
				else {
					growSelection(); 
					checked = false;
				}
				checkBox.setChecked(checked);
				checkBox.setOnClickListener(itemClickListener);
			}

			//添加长按列表事件到列表控件项
			colorButton.setOnClickListener(itemClickListener);
			titleView.setOnClickListener(itemClickListener);
			subtitleView.setOnClickListener(itemClickListener);			
			subtitleView.setOnLongClickListener(itemLongClickListener);
			titleView.setOnLongClickListener(itemLongClickListener);
			return convertView;
		}
	
	}
    
    /**
     * Created in startSearch on the UI thread, so the search thread's messages are handled there.
     * arg1 gives the kind: 0 shows a folder path as progress, 1 adds a found file unless it is
     * already present, 2 ends the search.
     */
    private class MessageHandler extends Handler
    {
    	@Override
		public void handleMessage(Message msg)
    	{
    		switch(msg.arg1){
    		case 0:
    			if(progressDialog!=null)progressDialog.setMessage((String)msg.obj);
    			break;
    		case 1:
    			if(dictManager.addEntryIfNew((String)msg.obj)){
    				dictAdapter.notifyDataSetChanged();
    			}
    			break;
    		case 2:
    			try{
    				if(progressDialog!=null){
    					progressDialog.dismiss();
    					progressDialog = null;
    				}
    			}catch(Exception e){}
    			// Clearing both references lets startSearch accept a new search.
    			searchHandler = null;
    			searchThread = null;
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };

    public class SearchThread extends Thread
    {
    	/**
    	 * Volatile so the scanning thread sees the flag set by the stop button on the UI thread.
    	 */
    	public volatile boolean cancelled = false;    	
    	private String[] paths = null;
    	/**
    	 * Throttles progress messages to at most one every 300 ms.
    	 */
    	private long lastUpdate = 0;
    	/**
    	 * Returns the number of .mdx files found under folder. An unreadable folder, where
    	 * listFiles gives null, counts 0. Subdirectories are entered only while searchDepth is
    	 * below 16.
    	 */
    	private int scanDirectory(final String folder)
    	{

    		int dictsFound = 0;
    		try{
    			File dirFile = new File(folder);
        		File files[] = dirFile.listFiles();
        		if(files==null)return 0;
        		searchDepth++;
        		if(searchHandler!=null && System.currentTimeMillis() - lastUpdate > 300){
        			lastUpdate = System.currentTimeMillis();
        			Message msg = new Message();
        			msg.arg1 = 0;
        			msg.obj = folder;
        			searchHandler.sendMessage(msg);
        		}
        		for(File f:files){
        			if(cancelled)return dictsFound;
        			// Any path containing "/." goes to the file branch, so hidden directories are
        			// never descended into.
        			if(!f.isDirectory() || f.getAbsolutePath().indexOf("/.")>=0){
            			String fileName = f.getName();
            			// ".mdx" alone is four characters, so shorter names cannot be a dictionary
            			// file with a name before the extension.
            			if(fileName.length() < 5)continue;
            			// The extension test ignores case; files under the excluded spell path are
            			// skipped.
            			if(fileName.toLowerCase().endsWith(".mdx") && f.getAbsolutePath().indexOf("/BlueDict/Spell/spell") < 0){
                			if(searchHandler!=null){
                				Message msg = new Message();
                				msg.arg1 = 1;
                				msg.obj = f.getAbsolutePath();
                				searchHandler.sendMessage(msg);
                			}
                			dictsFound++;                			
                		}
            		}
        			else if(searchDepth < 16){
        				dictsFound += scanDirectory(f.getAbsolutePath());
        			}
        		}
        		searchDepth--;
    		}catch(Exception e){
    			
    		}
    		return dictsFound;
    	}
		
		public void setPaths(String[] paths)
		{
			this.paths = paths;
			cancelled = false;
		}
		
		/**
		 * Scans each root in order, then posts the completion message whether or not the search
		 * was cancelled, so the dialog is always torn down.
		 */
		public void run()
		{
			searchDepth = 0;
			for(int i = 0; i < paths.length; i++){
				scanDirectory(paths[i]);
			}
			Message msg = new Message();
			msg.arg1 = 2;
			searchHandler.sendMessage(msg);
		}
    }

	/**
	 * Does nothing for a null or empty path list, or while a search is running. The dialog cannot
	 * be dismissed by back; its stop button sets cancelled and joins the thread, which blocks the
	 * UI thread until the current scan returns.
	 */
	private void startSearch(String paths[])
	{
		if(paths == null || paths.length == 0 || searchThread!=null)return;
		progressDialog = new ProgressDialog(activity);
		searchThread = new SearchThread();
		searchThread.setPaths(paths);
		searchHandler = new MessageHandler();
		progressDialog.setTitle(R.string.dialog_search_dicts_title);
		progressDialog.setCancelable(false);
		progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				if(searchThread==null)return;
				searchThread.cancelled = true;
				try {
					searchThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		progressDialog.show();
		searchThread.start();
	}
	
	//获取扩展存储器路径
	private void searchVolumes()
	{
		StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
		 //调用getVolumePaths()方法
		try {   
            Method methodGetPaths = StorageManager.class.getMethod("getVolumePaths");
            //make everything accessible
            methodGetPaths.setAccessible(true);
            //invoke the method
            String paths[] = (String[])methodGetPaths.invoke(storageManager);
            
            for(int i = 0; i < paths.length; i++){
            	startSearch(paths);
            }
        } 
		catch (NoSuchMethodException nsme) 
        {
			searchDefaultPath();
        }
		catch (IllegalArgumentException e1) 
		{
			searchDefaultPath();	
		} 
		catch (IllegalAccessException e1) 
		{ 
			searchDefaultPath();
		} 
		catch (InvocationTargetException e1) 
		{ 
			searchDefaultPath();
		} 
			
	}

	private void searchDefaultPath()
	{
		startSearch(new String[]{DictManager.getExternalRoot()});
	}
	
	//建立对话框,用于加载应用的配置
	private void showLoadProfileDialog()
	{
		final List<String> profileList = dictManager.configStore.getFolderNames();
		if(profileList == null) return;
		final List<ListItem> entries = dictList; 
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.activity, android.R.layout.select_dialog_item, profileList);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this.activity);		
		lBuilder.setTitle(R.string.dialog_load_config_title);
		lBuilder.setSingleChoiceItems(arrayAdapter, -1,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Loads into dictList in place, because entries refers to the same list.
				if(dictManager.configStore.applyExclusions(which, entries, dictManager.getCacheDir())){
					dictAdapter.notifyDataSetChanged();	
					showToast(getResources().getString(R.string.msg_load_config_ok), true);
				}
				dlg.dismiss();
			}		
		});
		lBuilder.show();
	}
	/**
	 * Writes the current list into the pending profile and persists the store. The confirmation
	 * names the profile only when the index is still inside the name list.
	 */
	private void saveProfile()
	{
		if(dictManager.configStore.setFolderFiles(pendingSaveIndex, dictList)){
			dictManager.configStore.save();
			List<String> profileList = dictManager.configStore.getFolderNames();
			if(profileList.size()>pendingSaveIndex)
				showToast(profileList.get(pendingSaveIndex)+"<-"+getResources().getString(R.string.msg_save_ok), true);
		}
	}

	/**
	 * An empty name is ignored. On success the store is saved and the activity refreshes its list.
	 */
	private void showSaveAsDialog()
	{
	    LayoutInflater inflater = LayoutInflater.from(activity);
	    View layout = inflater.inflate(R.layout.dlg_input, null);
	    final EditText input = (EditText)layout.findViewById(R.id.editText1);
	    InputMethodManager imm =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE) ; 	    
		imm. toggleSoftInput (InputMethodManager. HIDE_NOT_ALWAYS , InputMethodManager. SHOW_IMPLICIT ) ;
		
		AlertDialog.Builder dlgBuilder =  new AlertDialog.Builder(activity);
		dlgBuilder.setTitle(R.string.dialog_input_title);
		dlgBuilder.setView(layout);
		dlgBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				String path = input.getText().toString();
				if(!path.equals("") && dictManager.configStore.addFolder(path, dictList)){
					dictManager.configStore.save();
					showToast(getResources().getString(R.string.msg_saveas_ok), true);
					activity.refreshDictList();
				}
				
			}
		});
		dlgBuilder.setNegativeButton(R.string.dialog_button_cancel,  new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dlgBuilder.show();
	}

	/**
	 * Without any profiles there is nothing to overwrite, so this falls back to Save As.
	 */
	private void showSaveProfileDialog()
	{
		List<String> profileList = dictManager.configStore.getFolderNames();
		if(profileList == null){
			showSaveAsDialog();
			return;
		}
		// The listener starts at -1, so OK without picking a row saves nothing.
		final SelectedIndexListener selectedListener = new SelectedIndexListener();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, profileList);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(activity);
		lBuilder.setTitle(R.string.dialog_save_title);
		lBuilder.setSingleChoiceItems(arrayAdapter, -1,selectedListener);
		lBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				if(selectedListener.getSelectedIndex()>=0
						&&dictManager.configStore.setFolderFiles(selectedListener.getSelectedIndex(), dictList)){
					dictManager.configStore.save();
					showToast(getResources().getString(R.string.msg_save_ok), true);
				}
			}
		});
		lBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		lBuilder.show();
	}
	
	/**
	 * Starts the file picker for a result with request code 0 and passes the current theme index.
	 */
	private void startOpenFile()
	{
        Intent intent = new Intent(activity, OpenFileActivity.class);	  
        intent.putExtra("LightTheme", lightTheme);
        this.startActivityForResult(intent, 0);
	}

    /**
     * Clears all entries only after confirmation; the method returns true whatever the user
     * chooses.
     */
    private boolean showClearAllDialog()
    {		
		AlertDialog.Builder dlgBuilder =  new AlertDialog.Builder(activity);
		dlgBuilder.setTitle(R.string.dialog_clear_all_title);
		dlgBuilder.setMessage(R.string.dialog_clear_all_msg);
		dlgBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			   dictManager.clearEntries();
			   dictAdapter.notifyDataSetChanged();
			       
			}
		});
		dlgBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			     //nothing to do  
			}
		});
		dlgBuilder.show();
		return true;
    }
	
	/**
	 * Composites color1 over color2. Example: color1 with alpha 96 (ratio about 0.376) over an
	 * opaque color2 gives alpha 1, and each channel is about 0.376 of color1 plus 0.624 of color2.
	 */
	public static int blendColors(int color1, int color2)
	{
		float ratio1 = Color.alpha(color1)/255f;
		float ratio2 = Color.alpha(color2)/255f;
	    float r1 = Color.red(color1);
	    float g1 = Color.green(color1);
	    float b1 = Color.blue(color1);
	    float r2 = Color.red(color2);
	    float g2 = Color.green(color2);
	    float b2 = Color.blue(color2);
	    float alpha = 1-(1-ratio1)*(1-ratio2);
	    int newAlpha = (int) (255*alpha);
	    int newR = (int)((r1*ratio1+r2*ratio2*(1-ratio1))/alpha);
	    int newG =  (int)((g1*ratio1+g2*ratio2*(1-ratio1))/alpha);
	    int newB =  (int)((b1*ratio1+b2*ratio2*(1-ratio1))/alpha);
	    return Color.argb(newAlpha,newR,newG,newB);
	}

	/**
	 * The index argument is ignored; every call returns the same cached fragment.
	 */
	public static DictManageFragment getInstance(int idx)
	{
		if ( instance == null )
			instance = new DictManageFragment();
		return instance;
	}
	
	/**
	 * Binary units with two decimals. Example: 1536 bytes is at least 1024 but below 1048576,
	 * giving "1.50 KB"; below 1024 the whole byte count is printed.
	 */
	private String formatSize(float fileSize)
	{
		if(fileSize < 1024)
			return String.format("%d B", (int)fileSize);
		else if(fileSize < 1048576)
			return String.format("%.2f KB", fileSize/1024);
		else if(fileSize < 1073741824)
			return String.format("%.2f MB", fileSize/1024/1024);
		else
			return String.format("%.2f GB", fileSize/1024/1024/1024);
	}
	
	/**
	 * Returning true keeps link taps inside the info page from navigating the WebView.
	 */
	public class DictWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }
	
	/**
	 * Only enabled, installed entries with about text get a page. The same position selects both
	 * the about text and the dictionary whose file URL becomes the base for relative links.
	 */
	private void showDictInfo(int position)
	{
		if(dictList.get(position).checked || !dictList.get(position).installed)return;
		final String aboutText = resultController.getAboutText(position);
		if(aboutText == null)return;

		if(infoView==null){
		    LayoutInflater inflater = LayoutInflater.from(activity);	   
		    infoView = inflater.inflate(R.layout.dlg_dict_info, null);
		    webView = (WebView)infoView.findViewById(R.id.webView1);
		    Button okButton = (Button)infoView.findViewById(R.id.button_ok);
		    okButton.setOnClickListener(this.okClickListener);
		    webView.setWebViewClient(new DictWebViewClient());  
			activity.addContentView(infoView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		else {
			infoView.setVisibility(View.VISIBLE);			
		}
		webView.loadDataWithBaseURL(dictManager.getDict(position).getFileUrl(), aboutText, "text/html", "utf-8", "");
	}
	
	/**
	 * Confirms the removal; the dialog checkbox's state is passed as removeEntry's second
	 * argument. Returns true whatever the user chooses.
	 */
	private boolean delete(int position)
	{
		AlertDialog.Builder dlgBuilder =  new AlertDialog.Builder(activity);
		dlgBuilder.setTitle(R.string.dialog_delete_title);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.delete_dict, null);
		final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.delete_dict);
		dlgBuilder.setView(layout);
		dlgBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			   dictManager.removeEntry(position, checkBox.isChecked());
			   dictAdapter.notifyDataSetChanged();
			       
			}
		});
		dlgBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
			     //nothing to do  
			}
		});
		dlgBuilder.show();
		return true;
	}

	/**
	 * Enabling clears every checked flag and reloads. Disabling only sets the flags and does not
	 * reload.
	 */
	private void setAllEnabled(boolean enabled)
	{
		int count = dictList.size();
		if(enabled){
			for(int i = 0; i < count; i++){
				dictList.get(i).checked = false;
			}
			dictManager.reloadAll();
		}	
		else {
			for(int i = 0; i < count; i++){
				dictList.get(i).checked = true;
			}
		}
		dictAdapter.notifyDataSetChanged();
	}
	
	public DictManageFragment() 
	{
		// Required empty public constructor
	}

	/**
	 * Uses activity.listAnimation, so onCreate must already have set activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.fragment_dict_manage, null);
		dragList = (DragListView)root.findViewById(R.id.drag_list);
        dictAdapter = new DictAdapter(getActivity());
        dragList.setLayoutAnimation(activity.listAnimation);
		dragList.setAdapter(dictAdapter);
		dragList.setDropListener(dropListener);
        MainApp.applyBackground(lightTheme, dragList,false);
		return root;
	}

	/**
	 * Adds nothing while the drawer is open. In multi-select with a selection, the selection menu
	 * is shown, and its gap-fill item appears only at exactly two selected, matching
	 * fillSelectionGap. Otherwise the normal menu is shown, with Save hidden unless a profile is
	 * pending.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		if(!activity.isDrawerOpen()){
			if(MainApp.multiSelectMode && dictAdapter.getSelectedCount()>0){
				inflater.inflate(R.menu.dict_manage_mutlisel, menu);
				menu.findItem(R.id.menu_dict_sel).setVisible(dictAdapter.getSelectedCount()==2);
				//管理被选择的字典的top,bottom等的菜单显示和操作等
			}
			else {
				inflater.inflate(R.menu.dict_manage, menu);
				if(pendingSaveIndex < 0)menu.findItem(R.id.menu_dict_save).setVisible(false);
				if(MainApp.multiSelectMode)
					menu.findItem(R.id.menu_dict_multiselect).setTitle(R.string.menu_dict_exit_multiselect);
			}
		}
	}
	
	public void showToast(String msg, boolean longshow)
    {
		activity.toastHelper.show(msg, longshow);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_dict_multiselect:
			// Redrawing shows or hides the checkboxes, and rebuilding the menu changes the entry's
			// title.
			MainApp.multiSelectMode = !MainApp.multiSelectMode;
			dictAdapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			break;
		case R.id.menu_dict_seltop:
			dictAdapter.moveSelectedToTop();
			break;
		case R.id.menu_dict_selbottom:
			dictAdapter.moveSelectedToBottom();
			break;
		case R.id.menu_dict_selall:
			dictAdapter.toggleSelectAll();
			activity.invalidateOptionsMenu();
			break;
		case R.id.menu_dict_sel:
			dictAdapter.fillSelectionGap();
			activity.invalidateOptionsMenu();
			break;
		case R.id.menu_dict_selup:
			dictAdapter.moveSelectedUp();
			break;
		case R.id.menu_dict_seldown:
			dictAdapter.moveSelectedDown();
			break;	
		case R.id.menu_dict_enable:
			setAllEnabled(true);
			break;		
		case R.id.menu_dict_disable:
			setAllEnabled(false);
			break;
		case R.id.menu_dict_disable_selbottom:
			dictAdapter.disableSelected();
			break;
		case R.id.menu_dict_enable_bottom:
			dictAdapter.enableSelected();
			break;
		case R.id.menu_dict_save:
			saveProfile();
			// Hides Save after one use; pendingSaveIndex itself is kept.
			item.setVisible(false);
			break;
		case R.id.menu_dict_saveasprofile:
			showSaveAsDialog();
			break;
		case R.id.menu_dict_clear:
			showClearAllDialog();
			break;
		case R.id.menu_dict_load:
			this.showLoadProfileDialog();
			break;
		case R.id.menu_dict_saveprofile:
			showSaveProfileDialog();
			break;
		case R.id.menu_dict_search:{
			AlertDialog.Builder dlgBuilder =  new AlertDialog.Builder(getContext());
			dlgBuilder.setTitle(R.string.dialog_search_dicts_title);
			dlgBuilder.setMessage(R.string.dialog_search_dicts_msg);
			dlgBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				   // The volume search starts only after the user confirms.
				   searchVolumes();
				}
			});
			dlgBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {  
				     //nothing to do  
				}
			});
			dlgBuilder.show();
			break;
		}
		case R.id.menu_dict_add:
			startOpenFile();
			break;
		default:break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Null data is ignored. Otherwise each path in the "file" string list extra is added unless
	 * already present, then the list is redrawn once.
	 */
	public void handleOpenFileResult(Intent data)
	{
        if(data!=null){
        	List<String> paths = data.getStringArrayListExtra("file");
        	int dictCount = paths.size();
        	for(int i = 0; i < dictCount; i++)dictManager.addEntryIfNew(paths.get(i));
    		dictAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * When the page is hidden, any drag in progress stops and the pending profile is forgotten, so
	 * Save disappears. Exceptions from this are swallowed.
	 */
	@Override
	public void setUserVisibleHint(boolean bVisible)
	{
		try{
			super.setUserVisibleHint(bVisible);			
			if(!bVisible){		
				if(dragList!=null)dragList.stopDrag();
				pendingSaveIndex = -1;
			}
		}catch(Exception e){			
		}
	}	
	
	/**
	 * The index is recorded even when the fragment is not added or the apply fails. Only a
	 * successful apply reloads, redraws and shows the toast.
	 */
	public void loadProfileAt(int index) 
	{
		pendingSaveIndex = index;
		if(isAdded() && dictManager.configStore.applyExclusions(index, dictList, dictManager.getCacheDir())){
			dictManager.reloadAll();
			dictAdapter.notifyDataSetChanged();	
			showToast(getResources().getString(R.string.msg_load_config_ok), true);
		}
	}
	/**
	 * The order matters: resultController yields dictManager, which yields dictList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        activity = (DictManageActivity)getActivity();
        lightTheme = MainApp.listIndex;
        infoView  = null;
        resultController = MainApp.getHelper();
        dictManager = resultController.getDictManager();
        dictList = dictManager.getEntries();
	}	
	
	@Override
    public void onResume() 
    {
        activity = (DictManageActivity)getActivity();        
        // The activity is fetched again on resume. A volume search starts when the activity's
        // consumeAutoSearch returns true.
        if(activity.consumeAutoSearch())searchVolumes();
        super.onResume();
    }

}
