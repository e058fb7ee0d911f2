package cn.velvevik.lib;

/**
 * One StyleSheet entry of a dictionary header: the `n` marker, and the text put before and after.
 */
public class HashBuffers {
    public byte[] input, padding, output;
}
