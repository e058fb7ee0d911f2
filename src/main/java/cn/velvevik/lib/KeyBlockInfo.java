/*
 * Plain record of package-private fields with no methods. Code in the same package fills and reads
 * the fields directly, and each one starts at zero.
 */
package cn.velvevik.lib;

/**
 * One entry of a dictionary's key block index: how many keys the block holds, where its first
 * and last key texts lie in the index, and its packed and unpacked sizes.
 */
public class KeyBlockInfo{
    long packedSize;
    long unpackedSize;
    long entryCount;
    int lastKeyStart;
    int firstKeyStart;
    int firstKeyLength;
    int lastKeyLength;
}
