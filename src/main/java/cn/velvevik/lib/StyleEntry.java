/*
 * Three public byte arrays, each null until set, with no behaviour.
 */
package cn.velvevik.lib;

/**
 * One StyleSheet entry of a dictionary header: the `n` marker, and the text put before and after.
 */
public class StyleEntry {
    public byte[] marker, open, close;
}
