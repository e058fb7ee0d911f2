/*
 * Mutable pair of long values, start and end, with no behavior.
 */
package cn.velvevik.lib;

public class SizePair {
    public long start, end;
}
