package cn.velvevik.lib;

public final class LzoDecoder {
    private static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    /**
     * Returns 0 on success, otherwise a negative code. dstLength gets the bytes written even on
     * failure. Any out-of-bounds index in src or dst maps to -4.
     */
    public static int decompress(byte[] src, int srcOffset, int srcLength,
            byte[] dst, int dstOffset, MutableInt dstLength) {
        try {
            return decompressBlock(src, srcOffset, srcLength, dst, dstOffset, dstLength);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -4;
        }
    }

    private static int decompressBlock(byte[] src, int srcOffset, int srcLength,
            byte[] dst, int dstOffset, MutableInt dstLength) {
        int srcStart = srcOffset;
        int dstStart = dstOffset;
        int t = unsignedByte(src[srcOffset++]);
        int first = 0;

        // A first byte above 17 is an initial literal run of t - 17 bytes; 20 copies 3. A token
        // below 16 after it is a 2-byte match (run of 1 to 3) or the 3-byte match after a run.
        if (t > 17) {
            t -= 17;
            first = t;
            do {
                dst[dstOffset++] = src[srcOffset++];
            } while (--t > 0);
            t = unsignedByte(src[srcOffset++]);
        }

        for (;;) {
            // -6 stays for back references before dstStart; the end marker replaces it with its
            // length field.
            int result = -6;
            nextToken: {
                finish: {
                    if (t < 16 && (first == 0 || first > 3)) {
                        // literal run
                        if (first == 0) {
                        if (t == 0) {
                            // Each zero byte adds 255 to the length. For example, 00 00 05 gives
                            // 510 + 5 + 15 + 3 = 533 literals.
                            while (src[srcOffset] == 0) {
                                t += 255;
                                srcOffset++;
                            }
                            t += unsignedByte(src[srcOffset++]) + 15;
                        }
                        int count = t + 3;
                        do {
                            dst[dstOffset++] = src[srcOffset++];
                        } while (--count > 0);
                        t = unsignedByte(src[srcOffset++]);
                        }
                        if (t < 16) {
                            // three byte match directly after a literal run
                            int mPos = dstOffset - 2049 - (t >> 2) - (unsignedByte(src[srcOffset++]) << 2);
                            if (mPos < dstStart) {
                                break finish;
                            }
                            dst[dstOffset++] = dst[mPos++];
                            dst[dstOffset++] = dst[mPos++];
                            dst[dstOffset++] = dst[mPos];
                            // The low two bits of the byte two back in src give 0 to 3 literals
                            // copied right after the match.
                            t = src[srcOffset - 2] & 3;
                            if (t == 0) {
                                break nextToken;
                            }
                            do {
                                dst[dstOffset++] = src[srcOffset++];
                            } while (--t > 0);
                            t = unsignedByte(src[srcOffset++]);
                        }
                    }
                    for (;;) {
                        int mPos;
                        int tt;
                        // Match of 3 to 8 bytes at distance 1 to 2048: 1 + 7 + 255 * 8 = 2048.
                        if (t >= 64) {
                            mPos = dstOffset - 1 - ((t >> 2) & 7) - (unsignedByte(src[srcOffset]) << 3);
                            srcOffset++;
                            tt = (t >> 5) - 1;
                        } else if (t >= 32) {
                            // Length comes from the low 5 bits plus 2; distance 1 + (b0 >> 2) +
                            // (b1 << 6) reaches 16384.
                            tt = t & 31;
                            if (tt == 0) {
                                while (src[srcOffset] == 0) {
                                    tt += 255;
                                    srcOffset++;
                                }
                                tt += unsignedByte(src[srcOffset++]) + 31;
                            }
                            mPos = dstOffset - 1 - (unsignedByte(src[srcOffset]) >> 2)
                                    - (unsignedByte(src[srcOffset + 1]) << 6);
                            srcOffset += 2;
                        } else if (t >= 16) {
                            // Bit 3 adds 16384 to the distance, and a further 16384 is subtracted
                            // below. A zero distance before that is the end marker, and its length
                            // field must be 1 for success.
                            mPos = dstOffset - ((t & 8) << 11);
                            tt = t & 7;
                            if (tt == 0) {
                                while (src[srcOffset] == 0) {
                                    tt += 255;
                                    srcOffset++;
                                }
                                tt += unsignedByte(src[srcOffset++]) + 7;
                            }
                            mPos -= unsignedByte(src[srcOffset]) >> 2;
                            mPos -= unsignedByte(src[srcOffset + 1]) << 6;
                            srcOffset += 2;
                            if (mPos == dstOffset) {
                                // end of stream marker
                                result = tt;
                                break finish;
                            }
                            mPos -= 16384;
                        } else {
                            // A two-byte match at distance up to 1 + 3 + 255 * 4 = 1024.
                            mPos = dstOffset - 1 - (t >> 2) - (unsignedByte(src[srcOffset]) << 2);
                            srcOffset++;
                            tt = 0;
                        }
                        if (mPos < dstStart) {
                            break finish;
                        }
                        tt += 2;
                        do {
                            // Copies byte by byte, so a match longer than its distance repeats the
                            // pattern.
                            dst[dstOffset++] = dst[mPos++];
                        } while (--tt > 0);
                        t = src[srcOffset - 2] & 3;
                        if (t == 0) {
                            break nextToken;
                        }
                        do {
                            dst[dstOffset++] = src[srcOffset++];
                        } while (--t > 0);
                        t = unsignedByte(src[srcOffset++]);
                    }
                }
                // Success needs the end marker and exactly srcLength bytes used: leftover input
                // gives -8, overread gives -4.
                int lengthOfSrcUsed = srcOffset - srcStart;
                dstLength.setValue(dstOffset - dstStart);
                if (result < 0) {
                    return result;
                }
                if (lengthOfSrcUsed < srcLength) {
                    return -8;
                }
                if (lengthOfSrcUsed > srcLength) {
                    return -4;
                }
                if (result != 1) {
                    return -1;
                }
                return 0;
            }
            // Next token after a match with no trailing literals. A value below 16 here starts a
            // literal run.
            first = 0;
            t = unsignedByte(src[srcOffset++]);
        }
    }
}
