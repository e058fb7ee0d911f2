/*
 * Shows the group names from db in a list and changes them through WordDatabase calls, then
 * refreshes. Tapping a group opens a four-action menu, and the add button opens the name dialog
 * with position -1. db is the favourites or the history store, depending on the extra. names is
 * the adapter's backing list and is rebuilt from db.getGroups() after every change.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.WordDatabase;

/**
 * The group manager of the favourites (extra "IsFavorites" true, the default) or of the history:
 * lists the groups and adds, renames, deletes and orders them through WordDatabase. The default
 * group (id 0) stays first; renaming it stores its name in the preferences. Always ends with
 * RESULT_OK so the caller refreshes its lists.
 */
public class FavoriteGroupActivity extends Activity {

	private WordDatabase db;
	private boolean favorites;
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favorites = getIntent().getBooleanExtra("IsFavorites", true);
		db = favorites ? MainApp.getHelper().getFavorites() : MainApp.getHelper().getHistory();
		// The result is set before the null check, so even an immediate finish returns RESULT_OK.
		setResult(RESULT_OK);
		if (db == null) {
			finish();
			return;
		}
		setContentView(R.layout.favorite_group);
		((TextView) findViewById(R.id.favorite_group_title))
				.setText(favorites ? R.string.menu_favorite_group : R.string.menu_histroy_group);
		ListView list = (ListView) findViewById(R.id.favorite_group_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(FavoriteGroupActivity.this)
						.setTitle(names.get(position))
						.setItems(R.array.favorite_group_menu, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onGroupAction(position, which);
							}
						}).show();
			}
		});
		findViewById(R.id.favorite_group_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askName("", -1);
			}
		});
		refresh();
	}

	private void refresh() {
		names.clear();
		// names must keep the same index order as db.getGroups(), because menu positions are used
		// to look groups up there.
		for (WordDatabase.GroupEntry g : db.getGroups()) {
			names.add(g.name);
		}
		adapter.notifyDataSetChanged();
	}

	// which: 0 rename, 1 delete, 2 move up, 3 move down
	private void onGroupAction(int position, int which) {
		List<WordDatabase.GroupEntry> groups = db.getGroups();
		WordDatabase.GroupEntry g = groups.get(position);
		if (which == 0) {
			askName(g.name, position);
			return;
		}
		if (which == 1) {
			// deleteGroup receives the favourites flag, then reloadGroups rereads the groups
			// before refresh lists them.
			db.deleteGroup(g.id, favorites);
			db.reloadGroups();
		} else {
			// to < 1 keeps any group from moving into slot 0, and position == 0 keeps the default
			// group from moving. Example: moving position 1 up gives to = 0, which is rejected.
			int to = which == 2 ? position - 1 : position + 1;
			if (position == 0 || to < 1 || to >= groups.size()) return;
			// The swap changes the list object getGroups returned, and saveGroupOrder takes no
			// argument, so this order change relies on that list being the one db saves.
			Collections.swap(groups, position, to);
			db.saveGroupOrder();
		}
		refresh();
	}

	// position -1 adds a group, otherwise renames the group at position
	private void askName(String name, final int position) {
		final EditText edit = new EditText(this);
		edit.setSingleLine();
		edit.setText(name);
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_input_title)
				.setView(edit)
				.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = edit.getText().toString().trim();
						// The text is trimmed, and blank input closes the dialog with no change.
						if (text.length() == 0) return;
						if (position < 0) {
							db.addGroup(text, false, favorites);
						} else {
							WordDatabase.GroupEntry g = db.getGroups().get(position);
							// The default group's name goes to saveGroupName and is set on the
							// entry directly, because this branch calls no reload. Other groups
							// are renamed by id and then reloaded.
							if (g.id == 0) {
								db.saveGroupName(text, favorites);
								g.name = text;
							} else {
								db.renameGroup(g.id, text);
								db.reloadGroups();
							}
						}
						refresh();
					}
				})
				.setNegativeButton(R.string.dialog_button_cancel, null)
				.show();
	}
}
