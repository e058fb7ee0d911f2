package cn.velvevik.lib;

import java.util.Comparator;
import java.util.List;

/**
 * Data class to maintain a folder
 */
public class FolderEntry implements Comparator<FolderEntry> {

    /**
     * File names filed under this folder
     */
    List<String> files;
    
    public String name;
    
    /**
     * compareFolders
     * Compare two folders by name, ignoring case
     */
    public int compareFolders(FolderEntry q1, FolderEntry q2){
            // Orders folders by name ignoring case; any instance can serve as the Comparator, as
            // in addFiles.
            return q1.name.compareToIgnoreCase(q2.name);
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(FolderEntry folder1, FolderEntry folder2) {
            return compareFolders(folder1, folder2);
    }
    
}
