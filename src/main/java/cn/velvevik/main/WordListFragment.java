/*
 * Lists the folder names held by FolderStore and lets the user act on them. A tap hands the row
 * position to DictManageActivity, and a long press opens a menu to rename or delete a folder or
 * move it to the top or bottom. Every change is saved to the store, then refreshList rebuilds the
 * shared names list the adapter shows, so the list keeps the store's order. The fragment must be
 * hosted by DictManageActivity, whose listAnimation and sendToFirstTab it uses.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.FolderStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiles tab: the saved dictionary sets of FolderStore. A tap loads one into the first tab; a
 * long press renames, removes or moves it.
 */
public class WordListFragment extends Fragment {

	/**
	 * Shared by getInstance, which ignores its sectionNumber argument.
	 */
	static WordListFragment instance;
	private ArrayAdapter<String> adapter;
	/**
	 * Backs the adapter directly, so refreshList edits this list in place instead of creating a
	 * new adapter.
	 */
	private List<String> names = new ArrayList<String>();
	private FolderStore configStore;

	public static WordListFragment getInstance(int sectionNumber) {
		if (instance == null) {
			instance = new WordListFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A row's position in the list equals the folder's index in this store, which the menu
		// actions rely on.
		configStore = MainApp.getHelper().getDictManager().configStore;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_dialog_select, names);
		listView.setAdapter(adapter);
		listView.setLayoutAnimation(((DictManageActivity) getActivity()).listAnimation);
		MainApp.applyBackground(MainApp.listIndex, listView, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((DictManageActivity) getActivity()).sendToFirstTab(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(position);
				return true;
			}
		});
		refreshList();
		return listView;
	}

	public void refreshList() {
		// When called before onCreateView has built the adapter, there is nothing to update, so it
		// returns.
		if (adapter == null) {
			return;
		}
		names.clear();
		List<String> folderNames = configStore.getFolderNames();
		// A null folder list leaves the view empty.
		if (folderNames != null) {
			names.addAll(folderNames);
		}
		adapter.notifyDataSetChanged();
	}

	/** Menu entries come from file_list_menu1: rename, delete, top and bottom (its 2nd entry does not apply). */
	private void showItemMenu(final int position) {
		String[] items = getResources().getStringArray(R.array.file_list_menu1);
		String[] entries = { items[0], items[2], items[3], items[4] };
		new AlertDialog.Builder(getActivity()).setItems(entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Rename returns at once because its dialog saves and refreshes only after the
					// user confirms.
					showRenameDialog(position);
					return;
				case 1:
					configStore.removeFolder(position);
					break;
				case 2:
					configStore.moveFolder(position, 0);
					break;
				case 3:
					// The bottom is the last index of the current list, e.g. index 4 when five
					// folders are shown.
					configStore.moveFolder(position, names.size() - 1);
					break;
				}
				// Runs after delete and both moves, so the store is saved before the list is
				// reread from it.
				configStore.save();
				refreshList();
			}
		}).show();
	}

	private void showRenameDialog(final int position) {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_input, null);
		final EditText input = (EditText) layout.findViewById(R.id.editText1);
		input.setText(names.get(position));
		input.selectAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_mode_rename);
		builder.setView(layout);
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();
				// An empty name is ignored. When renameFolder returns false, nothing is saved or
				// refreshed.
				if (!name.equals("") && configStore.renameFolder(name, position)) {
					configStore.save();
					refreshList();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		builder.show();
	}
}
