/*
 * Connects a ListView to keyword rows queried from WordDatabase. reload and the sort, delete, move
 * and count actions all re-run queryWords with the current mode and descending flag, then hand the
 * new cursor to the nested adapter. Tapping a row outside select mode searches the keyword through
 * MainActivity. It also remembers that cursor and row, so openPrevious, openNext and openFirst can
 * step through the same list later. The checked array is sized from the adapter's row count. It is
 * rebuilt when select mode is set, and when a cursor is swapped in while the adapter is
 * selectable.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.WordDatabase;
import cn.velvevik.lib.SelectionListener;
import cn.velvevik.lib.SkinStyle;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drives a keyword list, either history or favorites, over a WordDatabase cursor: tap to open,
 * long-press menu, multi-select and sorting. The selection state (checked, checkedCount,
 * selectionListener) is held in the outer fields, so the adapter and the item-click listener share
 * one array and one counter.
 */
public class KeywordListController {
	/**
	 * Rows are read on demand by moving the cursor, so getItem and getView both reposition the one
	 * cursor this adapter holds.
	 */
	public class KeywordAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Cursor cursor = null;
		private int theme = 1;
		private boolean selectable = false;
		private Typeface typeface;

		public KeywordAdapter(Context context, Cursor cursor, Typeface font, int theme) {
			inflater = LayoutInflater.from(context);
			this.cursor = cursor;
			this.theme = theme;
			this.typeface = font;
		}

		public int getTheme() {
			return theme;
		}

		/**
		 * Walks from the last row to the first and adds each checked, non-null keyword to the
		 * favourites group appendCount, counting up a word already there. Returns how many were added.
		 */
		public int addCheckedItems(WordDatabase dao, int appendCount) {
			Object item;
			int count = 0;
			for (int i = checked.length - 1; i >= 0; i--) {
				if (checked[i]) {
					item = getItem(i);
					if (item != null) {
						MainApp.helper.addFavorite((String) item, 1, appendCount);
						count++;
					}
				}
			}
			return count;
		}

		public void setTheme(int theme) {
			this.theme = theme;
		}

		/**
		 * In select mode the selection is cleared and checked is resized to the new row count, so
		 * indexes line up with the new rows. Outside select mode the array is left as it was until
		 * setSelectMode rebuilds it.
		 */
		public void swapCursor(Cursor newCursor) {
			cursor = newCursor;
			notifyDataSetChanged();
			if (selectable) {
				checkedCount = 0;
				checked = new boolean[getCount()];
			}
		}

		/**
		 * Clears every row only when all rows are already checked; any partial selection becomes a
		 * full one. With 5 rows and 3 checked, all 5 become checked and the listener receives 5.
		 * With 0 rows, a count of 0 equals the length 0, so the selection stays cleared.
		 */
		public void toggleSelectAll(WordDatabase dao) {
			int count = checked.length;
			boolean f;
			if (checkedCount == count) {
				checkedCount = 0;
				f = false;
			} else {
				checkedCount = count;
				f = true;
			}
			for (int i = 0; i < count; i++) {
				checked[i] = f;
			}
			if (selectionListener != null) {
				selectionListener.onSelect(checkedCount);
			}
		}

		/**
		 * Any earlier selection is discarded, even when flag is unchanged.
		 */
		public void setSelectMode(boolean flag, SelectionListener listener) {
			selectable = flag;
			selectionListener = listener;
			checkedCount = 0;
			checked = new boolean[getCount()];
		}

		/**
		 * Each checked, non-null keyword is moved to group flag (moveWordToGroup). Returns the number of
		 * rows handled.
		 */
		public int applyCheckedItems(WordDatabase dao, int flag) {
			Object item;
			int count = 0;
			for (int i = checked.length - 1; i >= 0; i--) {
				if (checked[i]) {
					item = getItem(i);
					if (item != null) {
						dao.moveWordToGroup((String) item, flag);
						count++;
					}
				}
			}
			return count;
		}

		public void deleteCheckedItems(WordDatabase dao) {
			Object item;
			for (int i = checked.length - 1; i >= 0; i--) {
				if (checked[i]) {
					item = getItem(i);
					if (item != null) {
						dao.deleteWord((String) item);
					}
				}
			}
		}

		@Override
		public int getCount() {
			// A null cursor, as swapped in by confirmClear, shows an empty list.
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (cursor == null)
				return null;
			// A position the cursor cannot reach yields null; the checked-item loops skip such
			// rows.
			if (!cursor.moveToPosition(position)) {
				return null;
			}
			return cursor.getString(cursor.getColumnIndex("keyword"));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a newly inflated view gets the typeface. reload builds a fresh adapter when the
			// font object differs, so recycled views of one adapter already carry its typeface.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_check, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.dictNameView = (TextView) convertView.findViewById(R.id.dictname);
				holder.countView = (TextView) convertView.findViewById(R.id.count);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				if (typeface != null) {
					holder.titleView.setTypeface(typeface);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (cursor == null)
				return null;
			if (!cursor.moveToPosition(position))
				return null;

			SkinStyle skin;
			// Skin resources are applied only when the recycled view was styled for a different
			// theme. A theme index past the end of MainApp.themes falls back to MainApp.currentTheme.
			if (holder.themeIndex != theme) {
				if (theme >= MainApp.themes.size()) {
					holder.themeIndex = theme;
					convertView.setBackgroundResource(MainApp.currentTheme.isDark ? R.drawable.item_list_darker_bg
							: R.drawable.item_list_light_bg);
					holder.titleView.setTextColor(MainApp.currentTheme.itemTitleColor);
					holder.dictNameView.setTextColor(MainApp.currentTheme.itemDictColor);
					holder.countView.setBackgroundDrawable(MainApp.currentTheme.countBackground);
					holder.countView.setTextColor(MainApp.currentTheme.itemCountColor);
				} else {
					skin = MainApp.themes.get(theme);
					holder.themeIndex = theme;
					convertView.setBackgroundResource(skin.listBackRes);
					holder.titleView.setTextColor(skin.itemTitleColor);
					holder.dictNameView.setTextColor(skin.itemDictColor);
					holder.countView.setBackgroundDrawable(skin.countBackground);
					holder.countView.setTextColor(skin.itemCountColor);
				}
			}

			// In select mode the checkbox replaces the count badge. INVISIBLE keeps the checkbox's
			// space, so the title keeps the same width in both modes.
			holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
			holder.countView.setVisibility(selectable ? View.GONE : View.VISIBLE);

			String item = cursor.getString(cursor.getColumnIndex("keyword"));
			int count = cursor.getInt(cursor.getColumnIndex("sum"));
			long time = cursor.getInt(cursor.getColumnIndex("time"));

			holder.titleView.setText(item);

			if (selectable) {
				if (position < checked.length) {
					holder.checkBox.setChecked(checked[position]);
				}
			} else {
				// %02d pads to two digits: 7 shows as 07, and 123 stays 123.
				String text = String.format("%02d", count);
				holder.countView.setText(text);
			}

			// "time" is stored in seconds
			Date date = new Date(time * 1000L);
			// The pattern uses the device's default locale and time zone and is created for each
			// row.
			String text = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss ").format(date);
			holder.dictNameView.setText(text);

			return convertView;
		}

		public final class ViewHolder {
			public TextView titleView;
			public TextView dictNameView;
			public TextView countView;
			public CheckBox checkBox;
			/**
			 * It starts at 1, the adapter's default theme. A new view under theme 1 therefore
			 * skips the skin step and keeps the styling from its layout.
			 */
			public int themeIndex = 1;
		}
	}

	private ListView listView;
	private WordDatabase dao = null;
	private Cursor cursor = null;
	private KeywordAdapter adapter = null;
	private Context context;
	private MainActivity activity;
	/**
	 * The sort mode passed to queryWords. Choosing the same mode again in setSortMode reverses the
	 * order.
	 */
	private int mode = 1;
	/**
	 * The row last read by getKeywordAt. openPrevious and openNext step from it, and
	 * restorePosition scrolls back to it.
	 */
	private int position = 0;
	private boolean descending = false;
	/**
	 * The cursor the last opened keyword came from. Navigation reads this one, not cursor.
	 */
	private Cursor snapshotCursor = null;
	private boolean selectMode = false;
	/**
	 * When true, a favourites search adds 1 to the keyword's sum; when false it passes 0.
	 */
	private boolean ordered = true;
	private boolean[] checked = null;
	private int checkedCount = 0;
	private SelectionListener selectionListener = null;
	private ToastHelper toaster = null;
	private boolean favorites;

	/**
	 * The listeners read cursor, selectMode and checked when an event arrives, so they follow
	 * later reloads. Before the first reload, cursor is null, so a tap opens nothing.
	 */
	public KeywordListController(MainActivity act, Context ctx, ListView lv, boolean fav) {
		listView = lv;
		context = ctx;
		activity = act;
		favorites = fav;

		toaster = new ToastHelper(ctx);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				String word;
				// In select mode a long press does nothing. Returning true still consumes it, so
				// no click follows.
				if (!selectMode) {
					word = getKeywordAt(cursor, position);
					showKeywordMenu(word);
				}
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox cb;
				// Rows whose view has no checkbox are ignored in both modes.
				if ((cb = (CheckBox) view.findViewById(R.id.checkbox)) == null)
					return;
				if (!selectMode) {
					openKeyword(cursor, position, activity.getCurrentCount());
					// The snapshot is taken only after the keyword is opened, and later navigation
					// walks this cursor.
					snapshotCursor = cursor;
					return;
				}
				// The new state comes from the visible checkbox and is then written into the
				// array, and the count moves by one per tap. For example, 2 checked plus a tap on
				// an unchecked row gives 3, which is passed to the listener.
				if (position < checked.length) {
					boolean flag = !cb.isChecked();
					cb.setChecked(flag);
					if (flag) {
						checkedCount++;
					} else {
						checkedCount--;
					}
					checked[position] = flag;
					if (selectionListener != null) {
						selectionListener.onSelect(checkedCount);
					}
				}
			}
		});
	}

	public void toggleSelectAll() {
		adapter.toggleSelectAll(dao);
		adapter.notifyDataSetChanged();
	}

	public void setTheme(int index) {
		adapter.setTheme(index);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The previous cursor is closed before the new query. A non-null, non-empty filter sets the
	 * third queryWords argument; null or "" passes false. A new adapter is built only when none
	 * exists or the theme or typeface object differs. Otherwise the cursor is swapped in place,
	 * under swapCursor's selection rules.
	 */
	public void reload(WordDatabase dao, Typeface font, int theme, String filter, boolean fav) {
		this.dao = dao;
		this.favorites = fav;

		if (cursor != null) {
			cursor.close();
		}
		cursor = dao.queryWords(filter, mode, filter != null && !filter.equals(""), descending, -1);

		if (adapter == null || adapter.getTheme() != theme || adapter.typeface != font) {
			adapter = new KeywordAdapter(context, cursor, font, theme);
			listView.setAdapter(adapter);
		} else {
			adapter.swapCursor(cursor);
		}
	}

	/**
	 * This uses the older text ClipboardManager, and any failure is silently ignored.
	 */
	public void copyToClipboard(String word) {
		try {
			ClipboardManager mgr;
			mgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			mgr.setText(word);
		} catch (Exception ex) {
		}
	}

	/**
	 * Both buttons import the file: yes passes true to importFromFile and no passes false. On
	 * success either one calls setSortMode(1), which flips descending instead of resetting it when
	 * the mode is already 1.
	 */
	public void confirmImport(final String fileName, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(message);
		builder.setMessage(R.string.dialog_empty_title);
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (dao.importFromFile(fileName, true)) {
					toaster.showResource(R.string.msg_import_ok, true);
					setSortMode(1);
				} else {
					toaster.showResource(R.string.msg_import_error, true);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (dao.importFromFile(fileName, false)) {
					toaster.showResource(R.string.msg_import_ok, true);
					setSortMode(1);
				} else {
					toaster.showResource(R.string.msg_import_error, true);
				}
			}
		});
		builder.show();
	}

	public void setOrdered(boolean flag) {
		ordered = flag;
	}

	public void setSelectMode(boolean flag, SelectionListener listener) {
		selectMode = flag;
		adapter.setSelectMode(flag, listener);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter leaves select mode, but the list is not re-queried, unlike in deleteChecked and
	 * moveCheckedToGroup.
	 */
	public int addCheckedToGroup(int groupId) {
		int size = adapter.addCheckedItems(dao, groupId);
		adapter.setSelectMode(false, null);
		adapter.notifyDataSetChanged();
		return size;
	}

	public void deleteChecked() {
		adapter.deleteCheckedItems(dao);
		adapter.setSelectMode(false, null);
		// The re-query passes no filter, so a filter given to reload no longer applies.
		cursor = dao.queryWords(null, mode, false, descending, -1);
		adapter.swapCursor(cursor);
	}

	public boolean exportToFile(String path) {
		return dao.exportToFile(path);
	}

	public int getMode() {
		return mode;
	}

	public int moveCheckedToGroup(int value) {
		int counter = adapter.applyCheckedItems(dao, value);
		adapter.setSelectMode(false, null);
		cursor = dao.queryWords(null, mode, false, descending, -1);
		adapter.swapCursor(cursor);
		return counter;
	}

	public void restorePosition() {
		listView.setSelection(position);
	}

	/**
	 * No query runs here; the new mode takes effect on the next reload or sort.
	 */
	public void setMode(int value) {
		mode = value;
		descending = false;
	}

	public int getCount() {
		return adapter.getCount();
	}

	/**
	 * At row 0 this asks for row -1, which getKeywordAt rejects, so it returns false.
	 */
	public boolean openPrevious(int flag) {
		return openKeyword(snapshotCursor, position - 1, flag);
	}

	public void confirmClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(favorites ? R.string.favorites_title : R.string.history_title);
		builder.setMessage(R.string.dialog_msg_clear);
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Swapping in null empties the list at once. If select mode is on, checked becomes
				// a zero-length array, because getCount is then 0.
				adapter.swapCursor((Cursor) null);
				dao.clearHistory(true);
			}
		});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		builder.show();
	}

	public boolean openNext(int flag) {
		return openKeyword(snapshotCursor, position + 1, flag);
	}

	/**
	 * True only while a snapshot exists and position is not its last row. For example, 10 rows
	 * with position 9 gives false.
	 */
	public boolean hasNext(int flag) {
		return snapshotCursor != null && position + 1 < snapshotCursor.getCount();
	}

	public boolean openFirst(int flag) {
		return openKeyword(snapshotCursor, 0, flag);
	}

	/**
	 * Choosing the current mode again reverses the order, and a new mode starts ascending. For
	 * example, mode 2 then setSortMode(2) gives descending; setSortMode(3) then gives mode 3
	 * ascending.
	 */
	public void setSortMode(int value) {
		if (mode == value) {
			descending = !descending;
		} else {
			descending = false;
			mode = value;
		}
		if (cursor != null) {
			cursor.close();
		}
		cursor = dao.queryWords(null, mode, false, descending, -1);
		adapter.swapCursor(cursor);
	}

	/**
	 * Rows outside 0 to count-1 return null and leave position alone. A valid row also sets
	 * position, so a long press moves the navigation point as well.
	 */
	private String getKeywordAt(Cursor table, int line) {
		if (table == null)
			return null;
		if (line >= table.getCount() || line < 0)
			return null;
		table.moveToPosition(line);
		position = line;
		return table.getString(table.getColumnIndex("keyword"));
	}

	/**
	 * The word is put into the activity's input and searched there. For favourites, a hit updates
	 * the sum by 1 or 0 according to ordered and passes the result to the button icon. A positive
	 * result also allows resume. A miss shows the not-found message followed by the keyword.
	 */
	private void searchKeyword(final String keyword, int flag) {
		activity.setInputText(keyword, true);
		if (activity.searchInput(false, flag)) {
			if (favorites) {
				int t = dao.updateSum(keyword, ordered ? 1 : 0, false, -1);
				activity.updateButtonIcon(t);
				if (t > 0) {
					activity.allowResume();
				}
			}
		} else {
			toaster.show(context.getResources().getString(R.string.msg_keyword_not_found) + keyword, false);
		}
	}

	/**
	 * Returns false without searching when there is no row at line or when the helper check does
	 * not yield 3.
	 */
	private boolean openKeyword(Cursor table, int line, int flag) {
		String word;
		if ((word = getKeywordAt(table, line)) == null)
			return false;

		if (MainApp.helper.getCodeByte(112) != 3)
			return false;

		searchKeyword(word, flag);
		return true;
	}

	/**
	 * Menu positions 0 to 5 add 1, 2, 5, 10, 50 or 100 to the sum. Any other position adds nothing
	 * and only closes the dialog.
	 */
	private void showAddCountMenu(final String keyword) {
		String[] menuItems = context.getResources().getStringArray(R.array.keyword_addcount_menu);
		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, menuItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_addcount_title);
		builder.setSingleChoiceItems(menuAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				int count;
				switch (item) {
				case 0:
					count = 1;
					break;
				case 1:
					count = 2;
					break;
				case 2:
					count = 5;
					break;
				case 3:
					count = 10;
					break;
				case 4:
					count = 50;
					break;
				case 5:
					count = 100;
					break;
				default:
					count = 0;
					break;
				}
				if (count > 0) {
					dao.updateSum(keyword, count, false, -1);
					if (cursor != null) {
						cursor.close();
					}
					cursor = dao.queryWords(null, mode, false, descending, -1);
					adapter.swapCursor(cursor);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Menu positions: 0 searches the word, 1 deletes it, 2 lowers its sum by one, 3 opens the
	 * add-count menu and 4 copies it. After a delete or a decrement the list is re-queried, and
	 * the old cursor is closed first when one exists.
	 */
	private void showKeywordMenu(final String keyword) {
		String[] menuItems = context.getResources().getStringArray(R.array.keyword_list_menu);
		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(context, R.layout.item_dialog_select,
				menuItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(keyword);
		builder.setSingleChoiceItems(menuAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					searchKeyword(keyword, activity.getCurrentCount());
					// As with a tap, the searched-from cursor becomes the navigation snapshot.
					snapshotCursor = cursor;
					break;
				case 1:
					dao.deleteWord(keyword);
					if (cursor != null) {
						cursor.close();
						cursor = dao.queryWords(null, mode, false, descending, -1);
						adapter.swapCursor(cursor);
					} else {
						cursor = dao.queryWords(null, mode, false, descending, -1);
						adapter.swapCursor(cursor);
					}
					break;
				case 2:
					dao.updateSum(keyword, -1, false, -1);
					if (cursor != null) {
						cursor.close();
						cursor = dao.queryWords(null, mode, false, descending, -1);
						adapter.swapCursor(cursor);
					} else {
						cursor = dao.queryWords(null, mode, false, descending, -1);
						adapter.swapCursor(cursor);
					}
					break;
				case 3:
					showAddCountMenu(keyword);
					break;
				case 4:
					copyToClipboard(keyword);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
