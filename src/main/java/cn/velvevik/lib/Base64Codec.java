/*
 * Converts between byte arrays and a Base64-style text with its own alphabet: digits stand for
 * 0–9, lowercase letters for 10–35, uppercase letters for 36–61, then '+' and '/', with '=' as
 * padding. encode packs each three bytes into four six-bit symbols and adds a space after every
 * fifteen groups. decode skips characters at or below space between groups, so those spaces and
 * line breaks are accepted. The two symbol helpers invert each other over the 64 symbols, and
 * decode wraps a stream-based worker so callers get a plain byte array.
 */
package cn.velvevik.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {
    /**
     * Maps a six-bit value to its symbol. The value 64 and any out-of-range value give the padding
     * character, so callers mask with 0x3f first.
     */
    private static char toBase64Char(int val){
        char ch;
        switch(val){
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8: case 9:
                ch = (char)(0x30 + val); break;
            case 10: case 11: case 12: case 13: case 14:
            case 15: case 16: case 17: case 18: case 19:
            case 20: case 21: case 22: case 23: case 24:
            case 25: case 26: case 27: case 28: case 29:
            case 30: case 31: case 32: case 33: case 34:
            case 35:
                ch = (char)(0x61 + val - 10); break;
            case 36: case 37: case 38: case 39: case 40:
            case 41: case 42: case 43: case 44: case 45:
            case 46: case 47: case 48: case 49: case 50:
            case 51: case 52: case 53: case 54: case 55:
            case 56: case 57: case 58: case 59: case 60:
            case 61:
                ch = (char)(0x41 + val - 36); break;
            case 62:
                ch = (char)0x2b; break;
            case 63:
                ch = (char)0x2f; break;
            case 64:
                ch = (char)0x3d; break;
            default: ch = (char)0x3d; break;
        }
        return ch;
    }

    /**
     * Inverse of toBase64Char. Padding decodes as 0, so it adds nothing to the shifted sum in
     * decodeTo. Any other character outside the alphabet throws RuntimeException.
     */
    private static int fromBase64Char(char ch){
        int val;
        if (ch >= 0x41 && ch <= 0x5a)
            val = ch - 0x41 + 0x24;
        else if (ch >= 0x61 && ch <= 0x7a)
            val = ch - 0x61 + 10;
        else if (ch >= 0x30 && ch <= 0x39)
            val = ch - 0x30;
        else {
            switch (ch) {
                case 0x2b:
                    val = 62; break;
                case 0x2f:
                    val = 63; break;
                case 0x3d:
                    val = 0; break;
                default:
                    throw new RuntimeException("unexpected code: " + ch);
            }
        }
        return val;
    }

    /**
     * Takes the input three bytes at a time; the outer loop only restarts the inner one after a
     * space break, and a one- or two-byte tail is padded. Example: the single byte 0xFF gives
     * 0xFF0000, whose top six bits are 63 ('/') and next six are 48 ('M'), so the result is
     * "/M==". Empty input returns "" because d is -3 and i0 = 0 already exceeds it.
     */
    public static String encode(byte[] data) {
        int len = data.length;
        StringBuffer ret = new StringBuffer((data.length * 3) / 2);
        int d = len - 3;
        int i = 0;
        while (true){
            int i0 = i;
            int i1 = 0;
            while (i0 <= d){
                int i2 = ((((int)data[i0] & 0xff) << 0x10) |
                        (((int)data[i0 + 1] & 0xff) << 0x8)) | ((int)data[i0+2] & 0xff);
                ret.append(toBase64Char((i2 >> 18) & 0x3f));
                ret.append(toBase64Char((i2 >> 12) & 0x3f));
                ret.append(toBase64Char((i2 >> 6) & 0x3f));
                ret.append(toBase64Char(i2 & 0x3f));
                i0 += 3;
                int i3 = i1+1;
                // a space after every 15 groups
                if (i1 >= 14){
                    ret.append(" ");
                    break;
                }
                i1 = i3;
            }
            // Two bytes remain: the last six bits would be zero, so three symbols and one '=' are
            // written.
            if (i0 == len - 2){
                int i4 = ((((int)data[i0] & 0xff) << 16) | (((int)data[i0 + 1]&0xff) << 8));
                ret.append(toBase64Char((i4 >> 18) & 0x3f));
                ret.append(toBase64Char((i4 >> 12) & 0x3f));
                ret.append(toBase64Char((i4 >> 6) & 0x3f));
                ret.append("=");
                break;
            }
            // One byte remains: only twelve bits carry data, so two symbols and "==" are written.
            if (i0 == len - 1){
                int i5 = ((int)data[i0] & 0xff) << 16;
                ret.append(toBase64Char((i5 >> 18) & 0x3f));
                ret.append(toBase64Char((i5 >> 12) & 0x3f));
                ret.append("==");
                break;
            }
            // i0 equal to len means every byte is consumed; otherwise the inner loop stopped at a
            // space and another pass starts from i0.
            if (i0 > d)
                break;
            i = i0;
        }
        return ret.toString();
    }

    /**
     * Whitespace is skipped only before a group, so the four symbols of each group must be
     * adjacent. '=' in the third position ends after one byte, and '=' in the fourth ends after
     * two.
     */
    private static void decodeTo(String s0, OutputStream out)
            throws IOException {
        int len = s0.length();
        int i = 0;
        while (true) {
            while (i < len && s0.charAt(i) <= ' ') i++;
            if (i == len) return;
            int code =
                    (fromBase64Char(s0.charAt(i)) << 0x12) +
                            (fromBase64Char(s0.charAt(i + 1)) << 0xc) +
                            (fromBase64Char(s0.charAt(i + 2)) << 0x6) +
                            (fromBase64Char(s0.charAt(i + 3)));
            out.write((code >> 16) & 0xff);
            if (s0.charAt(i + 2) == '=') return;
            out.write((code >> 8) & 0xff);
            if (s0.charAt(i + 3) == '=') return;
            out.write(code & 0xff);
            i += 4;
        }
    }

    /**
     * Collects decodeTo's output in memory; the IOException branch exists only because
     * OutputStream declares that exception.
     */
    public static byte[] decode(String s0) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            decodeTo(s0, bos);
        }catch(IOException e0){throw new RuntimeException();}
        byte[] ret = bos.toByteArray();
        try{bos.close();}catch(IOException e1){}
        return ret;
    }
}
