/*
 * Manages the online dictionary list from dictManager.getOnlineDicts() in a draggable list. Each
 * row shows a TaskInfo's name, a swatch in its total colour, and a label for its complete flag.
 * Tapping the titles toggles complete, tapping the swatch opens the colour picker, and a long
 * press opens a menu to toggle, edit, move to the top or bottom, or remove. The adapter holds the
 * manager's list itself, so toggles, colours and moves write straight into it. Adding, editing and
 * removing also call saveSettings and then refreshList.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class OnlineDictFragment extends Fragment {
	/**
	 * A static field, so the same fragment object is reused across getInstance calls.
	 */
	static OnlineDictFragment instance = null;

	/**
	 * Null until onCreateView builds it; refreshList and the drop listener depend on it.
	 */
	private DictAdapter adapter = null;
	private DictManageActivity activity;
	/**
	 * Set in onCreateView. setUserVisibleHint checks it for null because the hint may come before
	 * any view exists.
	 */
	private DragListView listView = null;
	private DictManager dictManager;
	/**
	 * Stays 1 until onCreate copies MainApp.listIndex.
	 */
	int theme = 1;

	/**
	 * A position of -1 means a new entry, and dicts may then be null because it is never read. A
	 * position of 0 or more edits that list item in place.
	 */
	private void showEditDialog(final List<TaskInfo> dicts, final int position) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dlg_new_online, null);
		final EditText nameField = (EditText) dialogView
				.findViewById(R.id.editText1);
		final EditText urlField = (EditText) dialogView
				.findViewById(R.id.editText2);
		final RadioButton radioButton1 = (RadioButton) dialogView
				.findViewById(R.id.radioButton1);
		final RadioButton radioButton2 = (RadioButton) dialogView
				.findViewById(R.id.radioButton2);
		final RadioButton radioButton3 = (RadioButton) dialogView
				.findViewById(R.id.radioButton3);

		// Editing pre-fills both fields from the TaskInfo. A new entry starts empty with the first
		// button checked, the same as progress 0.
		if (position >= 0) {
			TaskInfo taskInfo = dicts.get(position);
			nameField.setText(taskInfo.name);
			urlField.setText(taskInfo.url);
			// Progress 1 and 2 select the second and third buttons. Any other value falls back to
			// the first.
			switch (taskInfo.progress) {
			case 1:
				radioButton2.setChecked(true);
				break;
			case 2:
				radioButton3.setChecked(true);
				break;
			default:
				radioButton1.setChecked(true);
				break;
			}
		} else {
			radioButton1.setChecked(true);
		}

		// The keyboard is toggled as the dialog opens and hidden from nameField's window on either
		// button, so it does not stay up after the dialog closes.
		final InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(
				position >= 0 ? R.string.menu_online_edit
						: R.string.menu_online_new).setView(dialogView);
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputManager.hideSoftInputFromWindow(
								nameField.getWindowToken(), 0);
						String name = nameField.getText().toString();
						String url = urlField.getText().toString();
						// An empty name or URL closes the dialog without saving anything.
						if (name.equals("") || url.equals("")) {
							return;
						}
						// The buttons map back to progress 0, 1 and 2, the reverse of the switch
						// above; radioButton3 is tested last, so it would win over radioButton2.
						// Example: an entry with progress 2 opens with the third button and saves
						// 2 again.
						int newState = 0;
						if (radioButton2.isChecked()) {
							newState = 1;
						}
						if (radioButton3.isChecked()) {
							newState = 2;
						}
						// An edit changes the existing TaskInfo fields, while a new entry goes
						// through dictManager. Both cases then save and reload the list.
						if (position >= 0) {
							TaskInfo task = dicts.get(position);
							task.name = name;
							task.url = url;
							task.progress = newState;
						} else {
							dictManager.addOnlineDict(name, url, newState);
						}
						// Settings are saved for edits and for additions alike, before refreshList
						// rebinds the adapter to the manager's list.
						dictManager.saveSettings(getContext());
						refreshList();
					}
				});
		builder.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputManager.hideSoftInputFromWindow(
								nameField.getWindowToken(), 0);
					}
				});
		builder.show();
	}

	/**
	 * sectionNumber is ignored. Every call returns the same static instance.
	 */
	public static OnlineDictFragment getInstance(int sectionNumber) {
		if (instance == null) {
			instance = new OnlineDictFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dict_manage, null);
		listView = (DragListView) rootView.findViewById(R.id.drag_list);
		// dictManager is assigned in onCreate, so this relies on onCreate having run first.
		adapter = new DictAdapter(getActivity(), dictManager.getOnlineDicts());
		listView.setLayoutAnimation(activity.listAnimation);
		listView.setAdapter(adapter);
		listView.setDropListener(dropListener);
		MainApp.applyBackground(theme, listView, false);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is added only while the drawer is closed.
		if (!activity.isDrawerOpen()) {
			inflater.inflate(R.menu.dict_online_dict, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new) {
			showEditDialog(null, -1);
		}
		// Even for menu_new, the result is whatever the base class returns rather than true.
		return super.onOptionsItemSelected(item);
	}

	public void refreshList() {
		// Before onCreateView has run there is no adapter, so this does nothing.
		if (adapter != null) {
			adapter.setData(dictManager.getOnlineDicts());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		try {
			super.setUserVisibleHint(visible);
			// When the fragment is not visible, any drag in progress is stopped. Exceptions here
			// are swallowed.
			if (!visible) {
				if (listView != null) {
					listView.stopDrag();
				}
			}
		} catch (Exception e) {
		}
	}

	private DragListView.DropListener dropListener = new DragListView.DropListener() {
		@Override
		public void onDrop(int from, int to) {
			// moveItem may return false, but the list is redrawn either way.
			adapter.moveItem(from, to);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = (DictManageActivity) getActivity();
		// theme picks the text colours and backgrounds used by this fragment and its rows.
		theme = MainApp.listIndex;
		dictManager = MainApp.getHelper().getDictManager();
	}

	/**
	 * Row adapter over the manager's TaskInfo list. It keeps that list itself, not a copy, so
	 * every change it makes is a change to the manager's data.
	 */
	public class DictAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		List<TaskInfo> dicts;

		public DictAdapter(Context context, List<TaskInfo> dicts) {
			inflater = LayoutInflater.from(context);
			this.dicts = dicts;
		}

		/**
		 * This holder is shared by every getView call and points only at the row being bound.
		 */
		private ViewHolder holder = null;

		/**
		 * Swaps in a list and redraws; refreshList calls this after an addition, edit or removal.
		 */
		public void setData(List<TaskInfo> dicts) {
			this.dicts = dicts;
			notifyDataSetChanged();
		}

		/**
		 * The views passed in belong to the long-pressed row, so menu case 0 can restyle them
		 * without a redraw.
		 */
		private void showItemMenu(final int position,
				final TextView mainTitleView, final TextView subTitleView) {
			// The first entry depends on the complete flag, and entries 0-4 line up with the cases
			// in the click handler below.
			boolean status = dicts.get(position).complete;
			String[] menuTitles = getResources().getStringArray(
					R.array.dlg_online_menu);
			List<String> menuList = new ArrayList<String>();
			menuList.add(status ? menuTitles[1] : menuTitles[0]);
			menuList.add(menuTitles[2]);
			menuList.add(menuTitles[3]);
			menuList.add(menuTitles[4]);

			// Entry 5 is added only for running tasks. It has no case below, so choosing it just
			// closes the dialog.
			if (dicts.get(position).running)
				menuList.add(menuTitles[5]);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					activity, R.layout.item_dialog_select, menuList);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// -1 means no entry starts checked. Choosing any entry runs the switch and then
			// dismisses the dialog.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// This toggles the complete flag and restyles the row directly,
								// matching what getView would draw.
								boolean newStatus = !dicts.get(position).complete;
								dicts.get(position).complete = newStatus;

								if (!newStatus) {
									mainTitleView
											.setTextColor(MainApp
													.getItemTitleColor(theme));
									subTitleView
											.setTextColor(MainApp
													.getItemDictColor(theme));
								} else {
									mainTitleView
											.setTextColor(MainApp
													.getDictColor(theme));
									subTitleView
											.setTextColor(MainApp
													.getDictColor(theme));
								}
								subTitleView
										.setText(newStatus ? R.string.menu_dict_disable_sel
												: R.string.menu_dict_enable_sel);
								break;
							case 1:
								// Editing reuses showEditDialog with this adapter's list, which is
								// the list that dialog changes in place.
								showEditDialog(dicts, position);
								break;
							case 2:
								// Case 2 moves the item to the top and case 3 to the bottom.
								// moveItem returns false when the item is already there, and then
								// no redraw happens.
								if (moveItem(position, 0)) {
									DictAdapter.this.notifyDataSetChanged();
								}
								break;
							case 3:
								// dicts.size() - 1 is the last index, and after the removal
								// moveItem reaches it by appending.
								if (moveItem(position, dicts.size() - 1)) {
									DictAdapter.this.notifyDataSetChanged();
								}
								break;
							case 4:
								// Removal is by position. The settings are saved and the list
								// reloaded only if the manager reports success.
								if (dictManager.removeOnlineDict(position)) {
									dictManager.saveSettings(getContext());
									refreshList();
								}
								break;
							}
							dialog.dismiss();
						}
					});
			builder.show();
		}

		/**
		 * Reorders the adapter's list by removing the item and reinserting it. It returns false
		 * for an index outside 0..size-1 or when from equals to, so callers only refresh after a
		 * real change. Example: with 5 items, moving 1 to 4 leaves 4 items after the removal, so
		 * index 4 is appended at the end.
		 */
		public boolean moveItem(int from, int to) {
			if (from < 0 || from >= dicts.size() || to < 0
					|| to >= dicts.size()) {
				return false;
			}

			if (from == to)
				return false;

			TaskInfo item = this.dicts.get(from);
			this.dicts.remove(from);
			// After the removal the list is one shorter, so a target equal to the new size means
			// the last slot.
			if (to < this.dicts.size()) {
				this.dicts.add(to, item);
			} else {
				this.dicts.add(item);
			}
			return true;
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			if (dicts == null)
				return 0;
			return dicts.size();
		}

		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the
		 *            adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int position) {
			if (dicts == null)
				return null;
			return dicts.get(position);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one TaskInfo: name to mainTitle, total to a new swatch drawable, and complete to
		 * the label and text colours.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_dict_manage,
						null);
				holder.colorButton = (ImageButton) convertView
						.findViewById(R.id.dict_color_button);
				holder.mainTitle = (TextView) convertView
						.findViewById(R.id.mainTitle);
				holder.subTitle = (TextView) convertView
						.findViewById(R.id.subTitle);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The checkbox is always hidden in these rows.
			holder.checkBox.setVisibility(View.GONE);
			TaskInfo taskInfo = dicts.get(position);
			holder.mainTitle.setText(taskInfo.name);
			// A new drawable on each bind keeps every row's swatch separate, which the colour
			// picker relies on when it recolours colorButton's background in place. The corner
			// radius of 5 is in pixels.
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setCornerRadius(5);
			// The total field holds the swatch fill colour shown on the row's button.
			gradientDrawable.setColor(taskInfo.total);

			boolean dictTaskStatus = taskInfo.complete;

			// A complete item shows the disable label, and an incomplete item shows the enable
			// label.
			holder.subTitle
					.setText(dictTaskStatus ? R.string.menu_dict_disable_sel
							: R.string.menu_dict_enable_sel);

			// The background is applied first; the title colours then follow complete, as in the
			// toggle handlers.
			MainApp.applyBackground(theme, convertView, true);
			if (dictTaskStatus) {
				int dc = MainApp.getDictColor(theme);
				holder.mainTitle.setTextColor(dc);
				holder.subTitle.setTextColor(dc);
			} else {
				holder.mainTitle.setTextColor(MainApp.getItemTitleColor(theme));
				holder.subTitle.setTextColor(MainApp.getItemDictColor(theme));
			}

			holder.colorButton.setBackgroundDrawable(gradientDrawable);

			// Listeners are created on every bind, so a recycled row always acts on its current
			// position.
			ItemClickListener clickListener = new ItemClickListener(position,
					holder.colorButton, holder.mainTitle, holder.subTitle,
					holder.checkBox);
			ItemLongClickListener longClickListener = new ItemLongClickListener(
					position, holder.mainTitle, holder.subTitle);

			// Title and subtitle share one click listener and one long-click listener. The swatch
			// button gets only the click listener, so a long press on it opens no menu.
			holder.colorButton.setOnClickListener(clickListener);
			holder.mainTitle.setOnClickListener(clickListener);
			holder.subTitle.setOnClickListener(clickListener);
			holder.subTitle.setOnLongClickListener(longClickListener);
			holder.mainTitle.setOnLongClickListener(longClickListener);
			return convertView;
		}

		/**
		 * One listener serves the swatch button and both titles, and onClick tells them apart by
		 * view id.
		 */
		class ItemClickListener implements View.OnClickListener {
			private int position;
			private ImageButton colorButton;
			private TextView titleView;
			private TextView subTitleView;

			private CheckBox checkBox;

			ItemClickListener(int i, ImageButton ci, TextView tv, TextView stv,
					CheckBox cb) {
				colorButton = ci;
				titleView = tv;
				subTitleView = stv;
				position = i;
				checkBox = cb;
			}

			@Override
			public void onClick(View v) {
				// Any exception while handling the click is printed and dropped, leaving the row
				// as it was at that point.
				try {
					int id = v.getId();

					if (id == colorButton.getId()) {
						ColorPickerDialog.ColorPickListener pickListener = new ColorPickerDialog.ColorPickListener() {
							@Override
							public void onColorPicked(int color) {
								// The picked colour is stored on the item and applied to the
								// existing drawable without rebinding the row.
								dicts.get(position).total = color;
								// The cast holds because getView always sets a GradientDrawable as
								// this button's background.
								GradientDrawable gradientDrawable = (GradientDrawable) colorButton
										.getBackground();
								gradientDrawable.setColor(color);
								colorButton.invalidate();
							}
						};

						// The item's current colour is passed so that the matching swatch is drawn
						// larger; a colour outside the picker's table enlarges none.
						ColorPickerDialog picker = new ColorPickerDialog(
								activity, dicts.get(position).total);

						picker.setColorPickListener(pickListener);
						picker.show();
						return;
					}
					if (id == titleView.getId()
							|| id == subTitleView.getId()) {
						// status is the value before the toggle, so the colours and label below
						// follow the new state.
						boolean status = dicts.get(position).complete;
						dicts.get(position).complete = !status;

						if (status) {
							titleView.setTextColor(MainApp.getItemTitleColor(theme));
							subTitleView.setTextColor(MainApp.getItemDictColor(theme));
						} else {
							titleView.setTextColor(MainApp.getDictColor(theme));
							subTitleView.setTextColor(MainApp.getDictColor(theme));
						}

						// Example: an item with complete false toggles to true, so both titles
						// take the dictionary colour and the disable label shows.
						subTitleView
								.setText(status ? R.string.menu_dict_enable_sel
										: R.string.menu_dict_disable_sel);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Opens the item menu for its position with that row's two title views, so menu case 0
		 * recolours the same views getView styled.
		 */
		class ItemLongClickListener implements View.OnLongClickListener {
			private int position;
			private TextView titleView;
			private TextView subTitleView;

			ItemLongClickListener(int i, TextView tv, TextView stv) {
				position = i;
				titleView = tv;
				subTitleView = stv;
			}

			@Override
			public boolean onLongClick(View v) {
				showItemMenu(position, titleView, subTitleView);
				// Returning true consumes the long press, so the click listener on the same view
				// does not also fire.
				return true;
			}
		}
	}

	/**
	 * Row views found once per inflated row and stored in its tag, so getView skips findViewById
	 * when a row is reused.
	 */
	public final class ViewHolder {
		public TextView mainTitle;
		public TextView subTitle;
		public CheckBox checkBox;
		public ImageButton colorButton;
	}
}
