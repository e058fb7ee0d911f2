/*
 * Mutable pair of long values, start and end, with no behavior.
 */
package cn.velvevik.lib;

public class StatsPair {
    public long start, end;
}
