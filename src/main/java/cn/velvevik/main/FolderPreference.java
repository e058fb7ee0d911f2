/*
 * A dialog preference that lets the user pick a directory by browsing the filesystem and stores
 * the chosen path as a persisted string. When the dialog view is bound, the saved path is loaded
 * into a FolderListAdapter. If that path can't be listed, the root is loaded instead. Tapping an
 * entry rebuilds currentFolder and reloads the list, and the path box mirrors the adapter's path.
 * On a positive close, the text in the box, which the user may also edit by hand, goes through the
 * change listener to setFolderPath, which persists it and updates dependents.
 */
package cn.velvevik.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.lib.FolderListAdapter;
import cn.velvevik.lib.FileEntry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FolderPreference extends DialogPreference {

	/**
	 * The committed value; browsing leaves it alone and only setFolderPath changes it.
	 */
	private String folderPath;
	private FolderListAdapter fileAdapter;
	private EditText pathEditText;
	/**
	 * The folder shown in the list; loadFolder takes the adapter path from this field rather than
	 * from its argument, so callers assign it first.
	 */
	private File currentFolder;
	/**
	 * Storage volume root paths; null until loadVolumePaths succeeds, and still null if the
	 * reflective call fails.
	 */
	private String[] volumePaths = null;
	
	public FolderPreference(Context context) {
		this(context, null);
	}
	
	public FolderPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}
	
	public FolderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.preference_widget_folder);
	}

	// Entry types: 0 = parent (".."), 1 = folder
	private boolean loadFolder(File folder) {
		// Builds the entry list for folder and returns true when it could be listed; on failure
		// the list becomes the volume roots (or a toast is shown) and false is returned, so
		// onBindDialogView can fall back to "/".
		List<FileEntry> items = new ArrayList<FileEntry>();
		
		try {
			// The root has no parent, so the ".." entry is added for every other path.
			if (!folder.getPath().equals("/")) {
				FileEntry entry = new FileEntry();
				entry.name = "..";
				entry.type = 0;
				entry.selected = false;
				items.add(entry);
			}
			
			// listFiles returns null when the folder can't be read, so the loop then throws and
			// control moves to the catch block.
			File[] children = folder.listFiles();
			for(File file : children) {
				// Only directories are offered; plain files never appear.
				if (file.isDirectory()) {
					FileEntry entry = new FileEntry();
					entry.name = file.getName();
					entry.type = 1;
					entry.selected = false;
					items.add(entry);
				}
			}
			
			fileAdapter.setPath(currentFolder.getPath());
			// The root is shown as an empty box, so saving at "/" stores an empty path, which
			// shouldDisableDependents treats as unset.
			pathEditText.setText(fileAdapter.getPath().equals("/") ? "" : fileAdapter.getPath());
			fileAdapter.clearEntries();
			fileAdapter.setEntries(items);
			fileAdapter.sortEntries();
			fileAdapter.notifyDataSetChanged();
			
			return true;
		} catch (Exception e) {
			// Folder not readable: fall back to the storage volume roots
			if (volumePaths != null && volumePaths.length > 0){ 
				for (int i= 0; i < volumePaths.length; i++){
					FileEntry entry = new FileEntry();
					// Volume entries hold absolute paths; the click handler recognises them by
					// their leading "/" and jumps to them directly.
					entry.name = volumePaths[i];
					entry.type = 1;
					entry.selected = false;
					items.add(entry);
				}
			} else {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_file_folder_error),
					Toast.LENGTH_LONG).show();
			}
			
			fileAdapter.setPath(currentFolder.getPath());
			pathEditText.setText(fileAdapter.getPath().equals("/") ? "" : fileAdapter.getPath());
			fileAdapter.clearEntries();
			fileAdapter.setEntries(items);
			fileAdapter.sortEntries();
			fileAdapter.notifyDataSetChanged();			
		}			
		
		// Reached only after the catch block has run.
		return false;
	}
	
	private void loadVolumePaths(){
		// getVolumePaths is looked up by reflection; any of the caught failures leaves volumePaths
		// null, and loadFolder then shows a toast instead of volume roots.
		StorageManager mStorageManager = (StorageManager)getContext().getSystemService(Context.STORAGE_SERVICE);

		try {
			Method method = StorageManager.class.getMethod("getVolumePaths");
			method.setAccessible(true);
			volumePaths = (String[]) method.invoke(mStorageManager);	
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}	
	}
	
	public String getFolderPath() {
		return folderPath;
	}
	
	public void setFolderPath(String value) {
		// Dependents are told only when the empty/non-empty state flips: "" to "/sdcard" notifies
		// with false, while "/a" to "/b" notifies nothing.
		boolean wasBlocking = shouldDisableDependents();
		
		folderPath = value;
		persistString(value);
		
		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking)
			notifyDependencyChange(isBlocking);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		pathEditText = (EditText)view.findViewById(R.id.editText1);
		ListView listView = (ListView)view.findViewById(R.id.listView1);
		
		// Shows the saved path until loadFolder overwrites the box with the adapter's path.
		pathEditText.setText(getFolderPath());
        fileAdapter = new FolderListAdapter(getContext());
        
        // Runs before the first loadFolder so that the failure path has volume roots to offer.
        loadVolumePaths();
        
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id is used as the adapter index; types 0 and 1 both navigate.
				int t = fileAdapter.getType((int)id);
				
				if (t == 0 || t == 1) {
					String filename = fileAdapter.getEntry((int)id).name;
					String path = currentFolder.getPath();
					
					// Example: in "/sdcard", tapping "Music" builds "/sdcard/Music/", which File
					// turns into "/sdcard/Music"; ".." uses getParent, and the root never shows a
					// ".." row, so getParent is never asked for the root.
					if (filename.equals(".."))
						path = currentFolder.getParent();
					else if (filename.startsWith("/"))
						path = filename + "/";
					else
						path = path + "/" + filename + "/";

					currentFolder = new File(path);
					loadFolder(currentFolder);
				}

			}			
		};
		
		// If the saved path is empty or can't be listed, the browser opens at "/".
		boolean loadok = false;
		if (folderPath != null && folderPath.length() > 0) {
			currentFolder = new File(folderPath);
			loadok = loadFolder(currentFolder);
		}
		
		if (!loadok){
			currentFolder = new File("/");
			loadFolder(currentFolder);
		}
		
		listView.setOnItemClickListener(clickListener);
		listView.setAdapter(fileAdapter);
	}

	@Override
	protected void onDialogClosed(boolean needSave) {
		super.onDialogClosed(needSave);
		
		if (needSave) {
			// The text box, not currentFolder, is saved, so a hand-typed path is accepted as
			// entered.
			String value = pathEditText.getText().toString();
			if (callChangeListener(value)) {
				setFolderPath(value);
			}
		}
	}	

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a SavedState produced by onSaveInstanceState carries a path; any other state goes
		// to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
		} else {
			SavedState s = (SavedState) state;
			super.onRestoreInstanceState(s.getSuperState());
			setFolderPath(s.savedPath);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so the path is bundled only when
		// it is not persistent.
		if (isPersistent())
			return superState;
		else {
			final SavedState state = new SavedState(superState);
			state.savedPath = getFolderPath();
			return state;
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On restore, the current folderPath is the fallback if nothing was persisted.
		setFolderPath(restore ? getPersistedString(folderPath) : (String) defaultValue);
	}

	@Override
	public boolean shouldDisableDependents() {
		// A null or empty path disables dependent preferences.
		return TextUtils.isEmpty(folderPath) || super.shouldDisableDependents();
	}
	
	private static class SavedState extends BaseSavedState {
		String savedPath;
		
		public SavedState(Parcelable source) {
			super(source);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(savedPath);
		}
		
	}
}
