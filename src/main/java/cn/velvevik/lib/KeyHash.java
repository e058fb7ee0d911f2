/*
 * Hashes bytes to a 16-byte RIPEMD-128 digest, using a new Bouncy Castle digest object on each
 * call so calls share no state. digestWords repacks that digest into four ints.
 */
package cn.velvevik.lib;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * RIPEMD-128 for the dictionary key-index and block decryption, from Bouncy Castle.
 */
public class KeyHash {
    public static byte[] digest(byte[] data) {
        RIPEMD128Digest md = new RIPEMD128Digest();
        md.update(data, 0, data.length);
        byte[] out = new byte[16];
        md.doFinal(out, 0);
        return out;
    }

    /** The digest as four little-endian ints, the Salsa20 key words. */
    public static int[] digestWords(byte[] data) {
        byte[] b = digest(data);
        int[] w = new int[4];
        // Byte i goes into word i/4 at bit 8*(i%4), so bytes 01 02 03 04 give w[0] = 0x04030201.
        for (int i = 0; i < 16; i++) w[i / 4] |= (b[i] & 0xFF) << (8 * (i % 4));
        return w;
    }
}
