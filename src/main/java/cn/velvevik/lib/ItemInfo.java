package cn.velvevik.lib;

/**
 * List entry with name, path, selection flag and an optional MdictReader; it starts unselected.
 */
public class ItemInfo {
	public MdictReader reader = null;
	public String name;
	public String path;
	public boolean selected;
	
	public ItemInfo() {
		selected = false;
	}
}
