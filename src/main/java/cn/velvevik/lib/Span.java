package cn.velvevik.lib;

/**
 * A range given by start, end and length.
 */
public class Span {
	/**
	 * Fields are set independently; nothing checks that length equals endOffset - startOffset.
	 */
	public long startOffset;
	public long endOffset;
	public long length;
}
