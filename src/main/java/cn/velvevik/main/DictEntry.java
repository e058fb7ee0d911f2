package cn.velvevik.main;

import cn.velvevik.lib.ErrorInfo;

/**
 * Holds a dictionary index, starting at zero, and an ErrorInfo, which is null until it is assigned.
 */
public class DictEntry {
	public int dictIndex = 0;
	public ErrorInfo dictInfo = null;
}
