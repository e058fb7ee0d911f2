package cn.velvevik.lib;

import java.util.Comparator;

/**
 * Data class containing info of an entry in the ListView
 */
public class FileEntry implements Comparator<FileEntry> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(FileEntry e1, FileEntry e2) {
        return compareEntries(e1, e2);
    }

    /**
     * Compare two entries: by type first, then by name ignoring case
     */
    public int compareEntries(FileEntry e1, FileEntry e2){
        // Lower type sorts first; equal types are ordered by name ignoring case.
        if (e1.type != e2.type)
            return e1.type - e2.type;
        else
            return e1.name.compareToIgnoreCase(e2.name);
    }

    /**
     * Subtitle text shown under the name
     */
    public String path;
    /**
     * Name of the File/folder
     */
    public String name;
    /**
     * type of File: file or folder?
     */
    public int type;
    /**
     * Has the file been selected?
     */
    public boolean selected;
}
