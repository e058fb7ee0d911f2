/*
 * Lists dictStore.audios in a draggable list. Each row shows an item's path and its selected
 * state. Tapping the title or subtitle flips selected, tapping the icon opens a rename dialog, and
 * dropping a dragged row calls moveItem. The adapter keeps the same list object as dictStore, so
 * toggles, renames and moves change the manager's data directly. onCreate must run before
 * onCreateView, because it sets activity, theme and dictStore.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.ItemInfo;

import java.util.List;

public class AudioLibraryFragment extends Fragment {

	/**
	 * A static field, so every getInstance call returns the same fragment object.
	 */
	static AudioLibraryFragment instance;
	private DragListView listView = null;
	private DictAdapter adapter;
	private DictManageActivity activity;
	private DictManager dictStore;
	/**
	 * Stays 1 until onCreate copies MainApp.listIndex. It picks the colours and backgrounds for
	 * the list and its rows.
	 */
	int theme = 1;
	private DragListView.DropListener dropListener = new DragListView.DropListener() {
		@Override
		public void onDrop(int from, int to) {
			// moveItem returns false for an out-of-range or equal pair, but the list is redrawn
			// either way.
			adapter.moveItem(from, to);
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity=(DictManageActivity)getActivity();
		theme=MainApp.listIndex;
		dictStore=MainApp.getHelper().getDictManager();
	}
	
	/**
	 * sectionNumber is not used; the first call creates the instance and later calls return it.
	 */
	public static AudioLibraryFragment getInstance(int sectionNumber){
	    if(instance ==null){
	        instance=new AudioLibraryFragment();
	    }
	    return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v= inflater.inflate(R.layout.fragment_dict_manage, null);
		listView =(DragListView)v.findViewById(R.id.drag_list);
		listView.setLayoutAnimation(activity.listAnimation);
		// The adapter wraps the audios list itself, not a copy, so later edits land in dictStore.
		adapter=new DictAdapter(this.getActivity(),dictStore.audios);
		listView.setAdapter(adapter);
		listView.setDropListener(dropListener);
		MainApp.applyBackground(theme,listView,false);
		return v;
	}
	
	//刷新列表功能
	//Refresh list.
	public void refreshList(){
		// Rebinds to dictStore.audios and redraws. The rename dialog calls this after changing a
		// path.
		adapter.setItems(dictStore.audios);
	}
	
	public class DictAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		List<ItemInfo> items;
		/**
		 * One holder field is shared by all getView calls and points only at the row being bound.
		 */
		ViewHolder holder = null;
		
		public DictAdapter(Context context, List<ItemInfo> items) {
			this.inflater = LayoutInflater.from(context);
			this.items=items;
		}
		
		public void setItems(List<ItemInfo> items){
			this.items=items;
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the item and reinserts it at the target. Example with 4 items: moving 0 to 3
		 * leaves 3 items after the removal, 3 is not below 3, so the item is appended and ends at
		 * index 3. Moving 3 to 0 inserts at 0.
		 */
		public boolean moveItem(int index1,int index2)
		{
			if(index1<0||index1>=items.size()) return false;
			if(index2<0||index2>=items.size()) return false;
			if(index1==index2) return false;
			ItemInfo info=items.get(index1);
			items.remove(index1);
			if(index2<items.size())
				items.add(index2, info);
			else//在末尾之外
				items.add(info);
			return true;
		}
		
		public int getCount() {
			return items==null?0:items.size();
		}

		public Object getItem(int position) {
			return items==null?null: items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		//重命名功能
		//Rename an item.
		public void showRenameDialog(final int position) {
			View layout=LayoutInflater.from(getActivity())
					.inflate(R.layout.dlg_input, null);
			//设置文件库名弹出窗口内容
			//Load content into the popupwindow
			final EditText input = (EditText)layout.findViewById(R.id.editText1);
			// The field is pre-filled and selected only while position is still inside the list.
			if(position<items.size())
			{
				input.setText(items.get(position).path);
				input.selectAll();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(R.string.action_mode_rename);
	        builder.setView(layout);
	        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//隐藏输入法
					//Hide soft keyboard
			        ((InputMethodManager)getActivity().getSystemService(
			        		Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
			        		input.getWindowToken(),
			        		0);
					String name=input.getText().toString();
					// Only an exactly empty name is ignored; the text is not trimmed, so spaces
					// count as a name.
					if(!name.equals("")){
						items.get(position).path=name;
						refreshList();
					}
				}
	        });
	        builder.setNegativeButton(R.string.dialog_button_cancel, 
	        		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			//隐藏输入法
					//Hide soft keyboard
        			((InputMethodManager)getActivity().getSystemService(
        					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
        					input.getWindowToken(),
        					0);
        		}
	        });
	        // The keyboard is forced up after the dialog shows, and each button hides it again
	        // from the input field's window.
	        builder.show();
	        //显示输入法
			//Show soft keyboard
	        ((InputMethodManager)getActivity().getSystemService(
	        		Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
	        		InputMethodManager.SHOW_FORCED,
	        		InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
		/**
		 * Flips the item's selected flag and recolours the two views it was given, without a
		 * redraw. The colours and labels match what getView draws for each state.
		 */
		class ToggleClickListener implements android.view.View.OnClickListener {
			private int position;
			TextView titleView;
			TextView statusView;
			
			ToggleClickListener(int pos, TextView v1, TextView v2){
				this.position = pos;
				titleView=v1;
				statusView=v2;
			}
			
			public void onClick(View v){
				// A position past the end of the list, for example after the list shrank, does
				// nothing.
				if(!(position<items.size())) return;
				items.get(position).selected = !items.get(position).selected;
				if(items.get(position).selected){
					int color=MainApp.getDictColor(theme);
					titleView.setTextColor(color);
					statusView.setTextColor(color);
					statusView.setText(R.string.menu_dict_disable_sel);
				}
				else{
					titleView.setTextColor(MainApp.getItemTitleColor(theme));
					statusView.setTextColor(MainApp.getItemDictColor(theme));
					statusView.setText(R.string.menu_dict_enable_sel);
				}
			}
		}

		class RenameClickListener implements android.view.View.OnClickListener {
			private int position;
			
			RenameClickListener(int pos){
				this.position = pos;
			}
			
			public void onClick(View v) {
				showRenameDialog(position);
			}
		};
		
		/**
		 * New listeners are attached on every bind, so a recycled row always acts on the position
		 * it now shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_group_double, null);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
				holder.title = (TextView) convertView.findViewById(R.id.mainTitle);
				holder.subtitle  = (TextView) convertView.findViewById(R.id.subTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The background is applied on each bind, before the text colours are chosen from the
			// selected flag.
			MainApp.applyBackground(theme,convertView,true);
			if(items.get(position).selected){
				int color=MainApp.getDictColor(theme);
				holder.title.setTextColor(color);
				holder.subtitle.setTextColor(color);
				holder.subtitle.setText(R.string.menu_dict_disable_sel);
			}
			else{
				holder.title.setTextColor(MainApp.getItemTitleColor(theme));
				holder.subtitle.setTextColor(MainApp.getItemDictColor(theme));
				holder.subtitle.setText(R.string.menu_dict_enable_sel);
			}
			holder.title.setText(items.get(position).path);
			ToggleClickListener tcl=new ToggleClickListener(position, holder.title,holder.subtitle);
			holder.title.setOnClickListener(tcl);
			holder.subtitle.setOnClickListener(tcl);
			RenameClickListener rcl=new RenameClickListener(position); 
			holder.icon.setOnClickListener(rcl);
			return convertView;
		}

	}
	
	public final class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
	}
	
	/**
	 * Hiding the fragment stops any drag that is in progress. Exceptions from the base call or
	 * from stopDrag are swallowed.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {  
        try{
        super.setUserVisibleHint(isVisibleToUser);  
        if (!isVisibleToUser && listView!=null) {  
        	listView.stopDrag();
        }
        }catch(Exception e){}
    }
}
