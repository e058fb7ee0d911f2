/*
 * Serializes an in-memory sorted map of keys and data into the binary dictionary layout: a
 * UTF-16LE header, a key index, key blocks and record blocks. add fills the map. write splits the
 * sorted entries into blocks of perBlock keys, compresses and optionally encrypts each one through
 * block, then assembles the header, section sizes, checksums and blocks in file order. The helpers
 * lzo, zlib, adler, digest and xorChain keep no state, so only the public fields configure a
 * writer.
 */
package cn.velvevik.lib;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

/**
 * Test helper: writes small MDict v2 .mdx (UTF-8) and .mdd (UTF-16LE keys) files in the layout
 * MdictReader parses. Keys sort case-insensitively, so keep them to letters and '\' '.'.
 */
public class MdxWriter {
    /**
     * Switches to resource mode: UTF-16LE keys, key lengths counted in chars and a Library_Data
     * header.
     */
    public boolean mdd;
    /** Block compression: 0 raw, 1 LZO1X (literal runs, and one short match for "xyxy..."), 2 zlib. */
    public int keyComp, recComp;
    /** Record block encryption: 0 none, 1 XOR chain, 2 Salsa20/8 (the first 64 bytes). */
    public int recEnc;
    /** Encrypted="2": the key index is XOR-chain encrypted. */
    public boolean encryptIndex;
    /**
     * Number of entries in each key block and in its matching record block.
     */
    public int perBlock = 2;
    /**
     * Keys compare ignoring case, so adding a key that differs from an existing one only in case
     * replaces that entry's data under the first spelling.
     */
    private final TreeMap<String, byte[]> entries = new TreeMap<>(java.util.Comparator.comparing(String::toLowerCase));

    public MdxWriter add(String key, String text) {
        // Text entries get a trailing NUL before UTF-8 encoding.
        return add(key, (text + "\0").getBytes(StandardCharsets.UTF_8));
    }

    public MdxWriter add(String key, byte[] data) {
        entries.put(key, data);
        return this;
    }

    public void write(File file) throws IOException {
        List<Map.Entry<String, byte[]>> list = new ArrayList<>(entries.entrySet());
        ByteArrayOutputStream keyBlocks = new ByteArrayOutputStream(), recBlocks = new ByteArrayOutputStream();
        Buf info = new Buf(), recInfo = new Buf();
        // Running position in the uncompressed record data across all blocks. Each key stores the
        // offset of its record here.
        long offset = 0;
        for (int b = 0; b < list.size(); b += perBlock) {
            // The last block may be shorter, e.g. five entries with perBlock 2 give blocks of 2, 2
            // and 1.
            List<Map.Entry<String, byte[]>> part = list.subList(b, Math.min(b + perBlock, list.size()));
            Buf keys = new Buf();
            ByteArrayOutputStream recs = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> e : part) {
                keys.writeLong(offset);
                keys.write(text(e.getKey()));
                recs.write(e.getValue());
                offset += e.getValue().length;
            }
            byte[] kb = block(keys.bytes(), keyComp, 0), rb = block(recs.toByteArray(), recComp, recEnc);
            keyBlocks.write(kb);
            recBlocks.write(rb);
            info.writeLong(part.size());
            for (String k : new String[]{part.get(0).getKey(), part.get(part.size() - 1).getKey()}) {
                // The length excludes the trailing NUL that text appends. For mdd it counts UTF-16
                // code units, otherwise UTF-8 bytes.
                info.writeShort(mdd ? k.length() : k.getBytes(StandardCharsets.UTF_8).length);
                info.write(text(k));
            }
            // Each block's info ends with its stored size, including the 8-byte prefix, then its
            // decompressed size.
            info.writeLong(kb.length);
            info.writeLong(keys.bytes().length);
            recInfo.writeLong(rb.length);
            recInfo.writeLong(recs.size());
        }
        // The key index is zlib-compressed only when keyComp is 2. Otherwise it is stored raw,
        // even for LZO key blocks.
        byte[] plain = info.bytes(), packed = keyComp == 2 ? zlib(plain) : plain.clone();
        // Checksum of the plain index, written in front of it and also used to derive its
        // encryption key.
        byte[] iv = adler(plain);
        // Encryption covers the whole packed index and runs after compression.
        if (encryptIndex) xorChain(packed, packed.length, digest(cat(iv, new byte[]{(byte) 0x95, 0x36, 0, 0})));

        String head = mdd ? "<Library_Data GeneratedByEngineVersion=\"2.0\" RequiredEngineVersion=\"2.0\" Encrypted=\"" + (encryptIndex ? 2 : 0) + "\" Format=\"\"/>"
                : "<Dictionary GeneratedByEngineVersion=\"2.0\" RequiredEngineVersion=\"2.0\" Encrypted=\"" + (encryptIndex ? 2 : 0) + "\" Encoding=\"UTF-8\" Format=\"Html\" Title=\"t\" Description=\"test\"/>";
        // The header text is UTF-16LE, preceded by its byte length and followed by its Adler-32 in
        // little-endian order.
        byte[] hb = head.getBytes(StandardCharsets.UTF_16LE);
        Buf out = new Buf();
        out.writeInt(hb.length);
        out.write(hb);
        out.write(reverse(adler(hb)));
        Buf sec = new Buf();
        // Key section fields: block count, entry count, plain index size, stored index size plus
        // its 8-byte prefix, and total key block size. With four entries and perBlock 2, the block
        // count is (4 + 1) / 2 = 2.
        for (long v : new long[]{(list.size() + perBlock - 1) / perBlock, list.size(), plain.length, packed.length + 8, keyBlocks.size()})
            sec.writeLong(v);
        out.write(sec.bytes());
        // Unlike the header checksum, this one is written big-endian.
        out.write(adler(sec.bytes()));
        // Index prefix: a type byte, 2 for zlib and 0 otherwise, then three zero bytes. The
        // checksum follows.
        out.write(new byte[]{(byte) (keyComp == 2 ? 2 : 0), 0, 0, 0});
        out.write(iv);
        out.write(packed);
        out.write(keyBlocks.toByteArray());
        // Record section fields: block count, entry count, size of the record info table and total
        // record block size. The table and the blocks follow.
        out.writeLong((list.size() + perBlock - 1) / perBlock);
        out.writeLong(list.size());
        out.writeLong(recInfo.size());
        out.writeLong(recBlocks.size());
        out.write(recInfo.bytes());
        out.write(recBlocks.toByteArray());
        Files.write(file.toPath(), out.bytes());
    }

    private byte[] text(String s) {
        return (s + "\0").getBytes(mdd ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
    }

    /** 8-byte prefix (type, encrypted length, 0, 0, Adler-32 of the plain data) and the payload. */
    private static byte[] block(byte[] data, int comp, int enc) {
        // The checksum is taken over the uncompressed data, so a reader checks it after
        // decompression.
        byte[] body = comp == 2 ? zlib(data) : comp == 1 ? lzo(data) : data.clone();
        byte[] sum = adler(data);
        // Only the first min(length, 64) bytes are encrypted, and that count goes in the prefix's
        // second byte.
        int n = enc == 0 ? 0 : Math.min(body.length, 64);
        if (enc == 1) xorChain(body, n, digest(sum));
        if (enc == 2) {
            Salsa20Engine salsa = new Salsa20Engine(8);
            // Salsa20 with 8 rounds, keyed by the RIPEMD-128 digest of the checksum.
            salsa.init(true, new ParametersWithIV(new KeyParameter(digest(sum)), new byte[8]));
            salsa.processBytes(body, 0, n, body, 0);
        }
        // The type byte holds encryption in the high nibble and compression in the low one, e.g.
        // 0x21 for Salsa20 over LZO.
        return cat(new byte[]{(byte) (enc << 4 | comp), (byte) n, 0, 0}, cat(sum, body));
    }

    static byte[] lzo(byte[] d) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int s = 0;
        // The match form is used only when the data is at least 8 bytes long and its first two
        // bytes repeat at positions 2 and 3.
        if (d.length >= 8 && d[0] == d[2] && d[1] == d[3]) {
            o.write(19); // first run of 2 literals, then a 2-byte match at distance 2
            o.write(d, 0, 2);
            o.write(4);
            o.write(0);
            s = 4;
            // Literals left after the first four bytes. There are always at least 4 here, because
            // the length is at least 8.
            int r = d.length - 4;
            // Runs of 4 to 18 bytes are written as length minus 3. Longer runs are written as 0,
            // then a zero for each further 255, then the rest: 20 literals give 0 then 2.
            if (r <= 18) o.write(r - 3);
            else {
                o.write(0);
                for (r -= 18; r > 255; r -= 255) o.write(0);
                o.write(r);
            }
        } else o.write(17 + d.length); // up to 238 literals
        o.write(d, s, d.length - s);
        // Stream-end marker.
        o.write(new byte[]{0x11, 0, 0}, 0, 3);
        return o.toByteArray();
    }

    /**
     * Encrypts the first n bytes in place. Each byte is XORed with the key byte at i mod 16, its
     * index and the previous output byte, then its nibbles are swapped, and the result feeds the
     * next byte.
     */
    private static void xorChain(byte[] b, int n, byte[] key) {
        byte prev = 0x36;
        for (int i = 0; i < n; i++) {
            int t = (b[i] ^ key[i % 16] ^ i ^ prev) & 0xFF;
            b[i] = prev = (byte) (t >> 4 | t << 4);
        }
    }

    /**
     * RIPEMD-128 digest, the 16-byte key used by xorChain and Salsa20.
     */
    static byte[] digest(byte[] d) {
        RIPEMD128Digest md = new RIPEMD128Digest();
        md.update(d, 0, d.length);
        byte[] out = new byte[16];
        md.doFinal(out, 0);
        return out;
    }

    /**
     * The output is trimmed to the bytes deflate produced in one call into a buffer 64 bytes
     * larger than the input.
     */
    private static byte[] zlib(byte[] d) {
        Deflater z = new Deflater();
        z.setInput(d);
        z.finish();
        byte[] buf = new byte[d.length + 64];
        int n = z.deflate(buf);
        z.end();
        return java.util.Arrays.copyOf(buf, n);
    }

    /**
     * Adler-32 of the data as four big-endian bytes.
     */
    private static byte[] adler(byte[] d) {
        Adler32 a = new Adler32();
        a.update(d);
        long v = a.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] reverse(byte[] b) {
        return new byte[]{b[3], b[2], b[1], b[0]};
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * DataOutputStream writing big-endian ints, shorts and longs into memory. bytes() returns a
     * copy of everything written so far.
     */
    private static class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
