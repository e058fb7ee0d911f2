package cn.velvevik.lib;

import android.graphics.Typeface;

import cn.velvevik.main.DictEntry;
import cn.velvevik.main.MainApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MdictReader
{
    private static final int RECORD_BLOCK_SIZE = 17000;
    private static final int KEY_PREALLOC = 3000;
    static final Object lock = new Object();
    private static int exactCount;
    private static int prefixCount;
    private static int fuzzyCount;
    private static byte[] scratchBuf = new byte[655340];
    private static byte[] outBuf = new byte[655340];
    private static int outLen = 0;
    private static byte[] packBuf = new byte[40000];
    private static SortKey scratchEntry = new SortKey();
    MutableInt lengthHolder = new MutableInt();
    private Dictf reader;
    private HtmlTemplate template;
    private int engineVersion = 3;
    private int encoding = 1;
    private int encrypted = 0;
    private boolean keyCaseSensitive = false;
    private boolean stripKey = true;
    private List<StyleEntry> styleEntries = null;
    private boolean plainMode = false;
    private Collator collator = null;
    private boolean loaded = false;
    private boolean jsIncluded = false;
    private String dictPath;
    private String fileUrl;
    private int dictIndex;
    private String jsName;
    private long keyCount;
    private KeyBlockInfo[] keyBlocks;
    private long keyBlockCount;
    private long keyDataOffset;
    private long recordOffset;
    private long recordBlockCount;
    private long recordCount;
    private long[] recordInfo;
    private int[] recordInfoV1;
    private long blockIndex;
    private long blockOffset;
    private long cachedKeyIndex = -1;
    private long cachedRecordIndex = -1;
    private long cachedRecordOffset = -1;
    private long cachedBlockIndex = -1;
    private long cachedBlockOffset = -1;
    private byte[] recordBuf = null;
    private int recordBufLen = 0;
    private Adler32 checksum = new Adler32();
    private byte[] blockHeader = new byte[8];
    private boolean useKeyPool = true;
    private SortKey[] keyPool = null;
    private int keyPoolIdx = 0;
    private SortKey[] recordPool = null;
    private int recordPoolIdx = 0;
    private long[] keyOffsets = new long[KEY_PREALLOC];
    private long[] keyLengths = new long[KEY_PREALLOC];
    private int[] keyStarts = new int[KEY_PREALLOC];
    private int[] keyByteLens = new int[KEY_PREALLOC];
    private int entryCount;
    private byte[] decodedKeys = null;
    private String headerText;
    private byte[] keyData;
    private boolean useAltTemplate = false;
    private boolean hasFont = false;
    private byte[] fontFaceBytes;
    private boolean hasLinkCss = false;
    private boolean hasScript = false;
    private Typeface font = null;
    private byte[] linkCssBytes = null;
    private byte[] scriptBytes = null;
    private String filePath = null;
    private byte[] userCss = null;

    public MdictReader()
    {
        try
        {
            reader = new Dictf(512);
        } catch (IOException e)
        {
        }
    }

    private byte toLowerByte(byte input)
    {
        return (byte) (input >= 65 && input <= 90 ? input + 32 : input);
    }

    private byte extractByte(int value, int i)
    {
        switch (i)
        {
            case 1:
                return (byte) ((value >>> 8) & 0xFF);
            case 2:
                return (byte) ((value >>> 16) & 0xFF);
            case 3:
                return (byte) (value >>> 24);
            default:
                return (byte) (value & 0xFF);
        }
    }

    public static int foldCaseChar(int ch)
    {
        if (ch >= 0x41 && ch <= 0x5A) ch += 0x20;
        if (ch >= 0xC0 && ch <= 0xDD && ch != 0xD7) ch += 0x20;
        return ch;
    }

    private int findValueStart(int start, int hiLimit, byte[] data, int charSize)
    {
        boolean found = false;
        int p;
        if (charSize == 2)
        {
            for (int k = 0; k < 20 && start < hiLimit; k += 2, start += 2)
            {
                if (data[start] == 0x3D && data[start + 1] == 0x00)
                {
                    found = true;
                    break;
                }
            }
            if (!found) return -1;
            p = start + 2;
            for (int k = 0; k < 20 && p < hiLimit; p += 2, k += 2)
            {
                if (data[p] != 0x20 && data[p] != 0x22 && data[p] != 0x27 || data[p + 1] != 0x00)
                {
                    return p;
                }
            }
            return -1;
        }
        for (int k = 0; k < 10 && start < hiLimit; k++, start++)
        {
            if (data[start] == 0x3D)
            {
                found = true;
                break;
            }
        }
        if (!found) return -1;
        p = start + 1;
        for (int k = 0; k < 10 && p < hiLimit; p++, k++)
        {
            if (data[p] != 0x20 && data[p] != 0x22 && data[p] != 0x27)
            {
                return p;
            }
        }
        return -1;
    }

    private int parseIntAttr(String text, String tag)
    {
        int start = text.indexOf(tag);
        if (start > 0)
        {
            int lo = start + tag.length();
            int hi = text.length();
            int end = 0;
            while (true)
            {
                if (lo >= hi)
                {
                    lo = 0;
                    break;
                }
                if (text.charAt(lo) == '"')
                {
                    if (end != 0) break;
                    end = lo;
                }
                lo++;
            }
            if (lo > ++end)
            {
                return Integer.parseInt(text.substring(end, lo));
            }
            return 0;
        }
        return 0;
    }

    private int nullTermLength(byte[] buf, int limit, int current)
    {
        int len;
        for (len = 0; buf[current + len] != 0 && len < limit - current; len++)
        {
        }
        return len;
    }

    private int inflateBlock(byte[] compressed, int compressedLen, byte[] output)
    {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressedLen);
        int decompressedLen;
        try
        {
            decompressedLen = inflater.inflate(output);
        } catch (DataFormatException e)
        {
            e.printStackTrace();
            inflater.end();
            return 0;
        }
        inflater.end();
        return decompressedLen;
    }

    private int compareBytes(byte[] s1, byte[] s2, int start, int len)
    {
        int i, j, diff = 0;
        for (i = 0, j = 0; i < s1.length && j < len && diff == 0; i++, j++)
        {
            diff = (s1[i] & 0xFF) - (s2[j + start] & 0xFF);
        }
        return diff != 0 ? diff : s1.length - len;
    }

    private int compareKeyText(byte[] key, byte[] prefix, int offset, int prefixLen, int charSize, boolean exact)
    {
        int diff = 0;
        int sameKeyLen = 0;
        int samePrefixLen = 0;
        if (charSize == 2)
        {
            int keyPos = 0;
            int prefixPos = 0;
            for (; keyPos < key.length && prefixPos < prefixLen; keyPos += 2, prefixPos += 2)
            {
                diff = readShortLE(key, keyPos) & 0xFFFF;
                int prefixChar = readShortLE(prefix, prefixPos + offset) & 0xFFFF;
                int delta = diff - prefixChar;
                if (delta != 0)
                {
                    if (!keyCaseSensitive)
                    {
                        diff = foldCaseChar(diff);
                        prefixChar = foldCaseChar(prefixChar);
                        delta = diff - prefixChar;
                    }
                    if (delta != 0)
                    {
                        if (!plainMode && stripKey)
                        {
                            boolean keySym = isPunctuationChar(diff);
                            boolean prefixSym = isPunctuationChar(prefixChar);
                            if (keySym && prefixSym)
                            {
                                sameKeyLen += 2;
                                samePrefixLen += 2;
                                diff = 0;
                                continue;
                            }
                            if (keySym)
                            {
                                sameKeyLen += 2;
                                diff = -prefixChar;
                                prefixPos -= 2;
                                continue;
                            }
                            if (prefixSym)
                            {
                                samePrefixLen += 2;
                                keyPos -= 2;
                                continue;
                            }
                        }
                        return delta;
                    }
                }
                diff = delta;
            }
            if (!plainMode && stripKey)
            {
                for (; keyPos < key.length; keyPos += 2)
                {
                    if (isPunctuationChar(readShortLE(key, keyPos) & 0xFFFF)) sameKeyLen += 2;
                }
                for (; prefixPos < prefixLen; prefixPos += 2)
                {
                    if (isPunctuationChar(readShortLE(prefix, prefixPos + offset) & 0xFFFF)) samePrefixLen += 2;
                }
            }
        } else if (charSize == 1)
        {
            int keyPos = 0;
            int prefixPos = 0;
            for (; keyPos < key.length && prefixPos < prefixLen; keyPos++, prefixPos++)
            {
                int keyChar = key[keyPos] & 0xFF;
                int prefixChar = prefix[prefixPos + offset] & 0xFF;
                diff = keyChar - prefixChar;
                if (diff != 0)
                {
                    if (!keyCaseSensitive)
                    {
                        keyChar = foldCaseUnicode(keyChar);
                        prefixChar = foldCaseUnicode(prefixChar);
                        diff = keyChar - prefixChar;
                        if (diff == 0) continue;
                    }
                    if (!plainMode && stripKey)
                    {
                        boolean keySym = isPunctuationChar(keyChar);
                        boolean prefixSym = isPunctuationChar(prefixChar);
                        if (keySym && prefixSym)
                        {
                            sameKeyLen++;
                            samePrefixLen++;
                            diff = 0;
                            continue;
                        }
                        if (keySym)
                        {
                            sameKeyLen++;
                            prefixPos--;
                            diff = -prefixChar;
                            continue;
                        }
                        if (prefixSym)
                        {
                            samePrefixLen++;
                            keyPos--;
                            diff = keyChar;
                            continue;
                        }
                    }
                    return diff;
                }
            }
            if (!plainMode && stripKey)
            {
                for (; keyPos < key.length; keyPos++)
                {
                    if (isPunctuationChar(key[keyPos] & 0xFF)) sameKeyLen++;
                }
                for (; prefixPos < prefixLen; prefixPos++)
                {
                    if (isPunctuationChar(prefix[prefixPos + offset] & 0xFF)) samePrefixLen++;
                }
            }
        } else
        {
            int keyPos = 0;
            int prefixPos = 0;
            for (; keyPos < key.length && prefixPos < prefixLen; keyPos++, prefixPos++)
            {
                diff = key[keyPos] & 0xFF;
                int prefixIdx = prefixPos + offset;
                int prefixChar = prefix[prefixIdx] & 0xFF;
                if (diff > 128)
                {
                    diff = readShortBE(key, keyPos) & 0xFFFF;
                    keyPos++;
                } else if (!keyCaseSensitive) diff = foldCaseUnicode(diff);
                if (prefixChar > 128)
                {
                    prefixChar = readShortBE(prefix, prefixIdx) & 0xFFFF;
                    prefixPos++;
                } else if (!keyCaseSensitive) prefixChar = foldCaseUnicode(prefixChar);
                int delta = diff - prefixChar;
                if (delta != 0 && (diff <= 128 || prefixChar <= 128) && !plainMode && stripKey)
                {
                    boolean keySym = isSpecialChar(diff);
                    boolean prefixSym = isSpecialChar(prefixChar);
                    if (keySym && prefixSym)
                    {
                        sameKeyLen++;
                        samePrefixLen++;
                        if (diff > 128) sameKeyLen++;
                        if (prefixChar > 128) samePrefixLen++;
                        diff = 0;
                        continue;
                    }
                    if (keySym)
                    {
                        sameKeyLen++;
                        delta = -prefixChar;
                        prefixPos--;
                        if (prefixChar > 128) prefixPos--;
                    } else if (prefixSym)
                    {
                        samePrefixLen++;
                        keyPos--;
                        if (diff > 128) keyPos--;
                        continue;
                    } else return delta;
                } else if (delta != 0) return delta;
                diff = delta;
            }
            if (!plainMode && stripKey)
            {
                for (; keyPos < key.length; keyPos++)
                {
                    int val = key[keyPos] & 0xFF;
                    if (val > 128)
                    {
                        int next = keyPos + 1;
                        if (isPunctuationChar(readShortBE(key, keyPos) & 0xFFFF)) sameKeyLen += 2;
                        keyPos = next;
                    } else if (isPunctuationChar(val))
                    {
                        sameKeyLen++;
                    }
                }
                for (; prefixPos < prefixLen; prefixPos += 2)
                {
                    int prefixIdx = prefixPos + offset;
                    int val = prefix[prefixIdx] & 0xFF;
                    if (val > 128)
                    {
                        int shval = readShortBE(prefix, prefixIdx) & 0xFFFF;
                        prefixPos++;
                        if (isPunctuationChar(shval)) samePrefixLen += 2;
                    } else if (isPunctuationChar(val))
                    {
                        samePrefixLen++;
                    }
                }
            }
        }
        if (diff != 0) return diff;
        if (exact && key.length - sameKeyLen < prefixLen - samePrefixLen) return 0;
        return key.length - sameKeyLen - (prefixLen - samePrefixLen);
    }

    public static long readLongBE(byte[] buf, int offset)
    {
        return (buf[offset + 0] & 0xFFL) << 56 | (buf[offset + 1] & 0xFFL) << 48 | (buf[offset + 2] & 0xFFL) << 40 | (buf[offset + 3] & 0xFFL) << 32 | (buf[offset + 4] & 0xFFL) << 24 | (buf[offset + 5] & 0xFFL) << 16 | (buf[offset + 6] & 0xFFL) << 8 | buf[offset + 7] & 0xFFL;
    }

    private long findKeyBlock(long[] offsetHolder)
    {
        if (!loaded) return -1;
        int limit = keyBlocks.length;
        for (int i = 0; i < limit; i++)
        {
            long total = keyBlocks[i].entryCount;
            if (offsetHolder[0] < total) return i;
            offsetHolder[0] -= total;
        }
        return -2;
    }

    private void fillSpan(int index, SizePair product)
    {
        if (engineVersion >= 2)
        {
            product.start = recordInfo[index * 2];
            product.end = recordInfo[index * 2 + 1];
        } else
        {
            product.start = recordInfoV1[index * 2];
            product.end = recordInfoV1[index * 2 + 1];
        }
    }

    private void parseStyleSheet(String header, int enc)
    {
        int p = header.indexOf("StyleSheet=\"");
        styleEntries = new ArrayList<StyleEntry>();
        if (p < 0) return;
        p += 12;
        int q = header.indexOf(34, p) - 1;
        int i = p;
        while (p < q)
        {
            StyleEntry pair = new StyleEntry();
            int nameEnd = header.indexOf(10, i);
            if (nameEnd < 0 || nameEnd >= q) break;
            pair.marker = encodeString("`" + header.substring(i, nameEnd) + "`", enc);
            nameEnd++;
            int openEnd = header.indexOf(10, nameEnd);
            if (openEnd < 0) break;
            pair.open = encodeString(header.substring(nameEnd, openEnd).replace("&lt;", "<").replace("&quot;", "\"").replace("&apos;", "'").replace("&gt;", ">").replace("&amp;", "&"), enc);
            openEnd++;
            p = header.indexOf(10, openEnd);
            if (p < 0) break;
            pair.close = encodeString(header.substring(openEnd, p).replace("&lt;", "<").replace("&quot;", "\"").replace("&apos;", "'").replace("&gt;", ">").replace("&amp;", "&"), enc);
            i = p + 1;
            styleEntries.add(pair);
        }
        StyleEntry last = new StyleEntry();
        last.marker = encodeString("`" + (styleEntries.size() + 1) + "`", enc);
        last.open = new byte[0];
        last.close = new byte[0];
        styleEntries.add(last);
    }

    public static void insertEntry(String targetWord, String searchWord, List<SortKey> destList, SortKey source)
    {
        int resultSize = destList.size();
        if (resultSize == 0)
        {
            exactCount = 0;
            prefixCount = 0;
            fuzzyCount = 0;
        }
        int low = exactCount + prefixCount + fuzzyCount;
        int high = resultSize - 1;
        if (source.priority == -2)
        {
            destList.add(exactCount + prefixCount, source);
            prefixCount++;
            return;
        }
        if (searchWord.equalsIgnoreCase(source.text))
        {
            if (MainApp.langTrans > 0)
            {
                for (int pos = 0; pos < resultSize && pos < exactCount + prefixCount; pos++)
                {
                    SortKey entry = destList.get(pos);
                    if (entry.priority == source.priority && entry.text.equals(source.text) && source.ranges.size() > 0)
                    {
                        entry.ranges.add(source.ranges.get(0));
                        return;
                    }
                }
            }
            if (targetWord.equals(source.text))
            {
                destList.add(exactCount, source);
                exactCount++;
            } else
            {
                destList.add(exactCount + prefixCount, source);
                prefixCount++;
            }
            return;
        }
        scratchEntry.text = searchWord;
        scratchEntry.numeric = source.numeric;
        if (source.compareKeys(source, scratchEntry) == 0)
        {
            destList.add(exactCount + prefixCount + fuzzyCount, source);
            fuzzyCount++;
            return;
        }
        if (resultSize == 0)
        {
            destList.add(source);
            return;
        }
        while (low <= high)
        {
            int mi = (low + high) / 2;
            int cmp = source.compareKeys(source, destList.get(mi));
            if (cmp < 0)
            {
                high = mi - 1;
                if (high < low)
                {
                    destList.add(mi, source);
                    return;
                }
                continue;
            }
            if (cmp > 0)
            {
                low = mi + 1;
                continue;
            }
            while (++mi < resultSize)
            {
                if (source.compareKeys(source, destList.get(mi)) != 0)
                {
                    destList.add(mi, source);
                    return;
                }
            }
            break;
        }
        destList.add(source);
    }

    private void renderEntry(byte[] recordBuf, int offset, int entryLen, List<StyleEntry> styleSheet, int enc, List<ErrorInfo> resources)
    {
        int sheetSize = (styleSheet != null) ? styleSheet.size() : 0;
        DictEntry entry = MainApp.helper.getSelection();
        if (entryLen > 200000 && entryLen > MainApp.maxLength) entryLen = MainApp.maxLength;
        System.arraycopy(template.bodyDivStart, 0, outBuf, outLen, template.bodyDivStart.length);
        outLen += template.bodyDivStart.length;
        int matchIndex = -1;
        int openDepth = 0;
        byte prevCh = 32;
        int end = offset + entryLen;
        nextChar:
        for (int i = 0; i < entryLen; i++)
        {
            int pos = offset + i;
            byte currCh = recordBuf[pos];
            byte nextCh = (enc == 2) ? recordBuf[pos + 1] : 0;
            if (nextCh == 0)
            {
                if (currCh == 60)
                {
                    openDepth++;
                } else if (currCh == 62)
                {
                    if (openDepth > 0) openDepth--;
                } else if (currCh == 96)
                {
                    if (sheetSize > 0)
                    {
                        for (int k = 0; k < sheetSize; k++)
                        {
                            if (!startsWithAt(recordBuf, pos, styleSheet.get(k).marker, 0, styleSheet.get(k).marker.length)) continue;
                            if (matchIndex >= 0 && matchIndex < sheetSize)
                            {
                                byte[] close = styleSheet.get(matchIndex).close;
                                copyToOut(close, 0, outLen, close.length);
                                outLen += close.length;
                                for (int n = 0; n < close.length; n++)
                                {
                                    currCh = close[n];
                                    if (enc == 2)
                                    {
                                        n++;
                                        nextCh = close[n];
                                    } else nextCh = 0;
                                    if (currCh == 60 && nextCh == 0) openDepth++;
                                    if (currCh == 62 && nextCh == 0 && openDepth > 0) openDepth--;
                                }
                            }
                            byte[] open = styleSheet.get(k).open;
                            copyToOut(open, 0, outLen, open.length);
                            i += styleSheet.get(k).marker.length - 1;
                            outLen += open.length;
                            for (int n = 0; n < open.length; n++)
                            {
                                currCh = open[n];
                                if (enc == 2)
                                {
                                    n++;
                                    nextCh = open[n];
                                } else nextCh = 0;
                                if (currCh == 60 && nextCh == 0) openDepth++;
                                if (currCh == 62 && nextCh == 0 && openDepth > 0) openDepth--;
                            }
                            matchIndex = k;
                            prevCh = currCh;
                            continue nextChar;
                        }
                    }
                } else if (openDepth > 0)
                {
                    if (currCh == 83 || currCh == 115)
                    {
                        int p = pos + 1;
                        if (enc == 2) p++;
                        if (isPunctuationChar(prevCh) && compareFolded(recordBuf, p, template.rcPrefix, 0, template.rcPrefix.length))
                        {
                            p += template.rcPrefix.length;
                            boolean eq = false;
                            if (enc == 2)
                            {
                                for (int m = 0; m < 5 && p < end; p += 2, m++)
                                {
                                    if (recordBuf[p + 1] == 0)
                                    {
                                        if (recordBuf[p] == 0x3D)
                                        {
                                            p += 2;
                                            eq = true;
                                            break;
                                        }
                                        if (!isPunctuationChar(recordBuf[p])) break;
                                    }
                                }
                            } else
                            {
                                for (int m = 0; m < 5 && p < end; m++, p++)
                                {
                                    if (recordBuf[p] == 0x3D)
                                    {
                                        p++;
                                        eq = true;
                                        break;
                                    }
                                    if (!isPunctuationChar(recordBuf[p])) break;
                                }
                            }
                            if (eq)
                            {
                                int m = p;
                                if (recordBuf[p] == 0x22 && recordBuf[p + 1] == 0x27 || recordBuf[p + 1] == 0x22 && recordBuf[p] == 0x27)
                                {
                                    for (int n = 2; n < 20; n++)
                                    {
                                        if (recordBuf[p + n] == 0x22 || recordBuf[p + n] == 0x27)
                                        {
                                            m = p + n;
                                            break;
                                        }
                                    }
                                }
                                boolean endq = false;
                                boolean singleq = false;
                                while (!endq && m < end && isSymbolChar(recordBuf[m]) && recordBuf[m] != 0x2F)
                                {
                                    byte ch = recordBuf[m];
                                    if (ch == 0x3B)
                                    {
                                        endq = true;
                                    } else if (ch == 0x5C)
                                    {
                                        recordBuf[m] = 0x20;
                                    } else if (ch == 0x27 && recordBuf[m + 1] == 0x27)
                                    {
                                        endq = true;
                                        singleq = true;
                                    } else if (ch == 0x22 || ch == 0x27)
                                    {
                                        if (ch == 0x27) singleq = true;
                                        if (recordBuf[m + 1] != 0x22)
                                        {
                                            if (isSymbolChar(recordBuf[m + 1]))
                                            {
                                                recordBuf[m + 1] = recordBuf[m];
                                                recordBuf[m] = 0x20;
                                            }
                                        } else
                                        {
                                            endq = true;
                                        }
                                    }
                                    m++;
                                    if (enc == 2) m++;
                                }
                                if (!endq)
                                {
                                    int idx = m - pos;
                                    copyToOut(recordBuf, pos, outLen, idx);
                                    i += idx - 1;
                                    outLen += idx;
                                    int k = m;
                                    while (k < end && recordBuf[k] != 0x22 && recordBuf[k] != 0x3E && (!singleq || recordBuf[k] != 0x27))
                                    {
                                        k++;
                                        if (enc == 2) k++;
                                    }
                                    if (k - m > 512) continue nextChar;
                                    if (compareFolded(recordBuf, m, template.httpLink, 0, template.httpLink.length))
                                    {
                                        m += template.httpLink.length;
                                    } else if (compareFolded(recordBuf, m, template.httpsLink, 0, template.httpsLink.length) || compareFolded(recordBuf, m, template.fileLink, 0, template.fileLink.length))
                                    {
                                        continue nextChar;
                                    }
                                    if (isSymbolChar(recordBuf[m]))
                                    {
                                        m++;
                                        if (enc == 2) m++;
                                    }
                                    if (enc == 2)
                                    {
                                        if (isSymbolChar(recordBuf[k - 2]))
                                        {
                                            recordBuf[k - 2] = recordBuf[k];
                                            recordBuf[k] = 0x20;
                                            k -= 2;
                                        }
                                    } else if (isSymbolChar(recordBuf[k - 1]))
                                    {
                                        recordBuf[k - 1] = recordBuf[k];
                                        recordBuf[k] = 0x20;
                                        k--;
                                    }
                                    boolean slash = false;
                                    for (int n = m; n < k; n++)
                                    {
                                        if (recordBuf[n] == 0x2F)
                                        {
                                            recordBuf[n] = 0x5C;
                                            slash = true;
                                        } else if (recordBuf[n] == 0x5C)
                                        {
                                            slash = true;
                                        }
                                        if (enc == 2) n++;
                                    }
                                    ErrorInfo resource = new ErrorInfo();
                                    resource.code = 0;
                                    int urlLen = k - m;
                                    resource.detail = decodeText(recordBuf, m, urlLen, enc);
                                    if (resource.detail.indexOf('%') >= 0) resource.detail = urlDecodeText(resource.detail);
                                    addUniqueResource(resources, resource);
                                    if (!jsIncluded && resource.detail.toLowerCase().endsWith(jsName))
                                    {
                                        jsIncluded = true;
                                    }
                                    copyToOut(recordBuf, m, outLen, urlLen);
                                    if (slash)
                                    {
                                        for (int n = 0; n < urlLen; n++)
                                        {
                                            if (outBuf[outLen + n] == 0x5C) outBuf[outLen + n] = 0x5F;
                                        }
                                    }
                                    outLen += urlLen;
                                    i = k - offset - 1;
                                    continue nextChar;
                                }
                            }
                        } else if (compareFolded(recordBuf, pos, template.soundLink, 0, template.soundLink.length))
                        {
                            int q = pos + template.soundLink.length;
                            int e;
                            for (e = q; e < end && recordBuf[e] != 0x22 && recordBuf[e] != 0x3E && (recordBuf[e] != 0x27 || recordBuf[e - 4] != 0x2E); e++)
                            {
                            }
                            if (e > q)
                            {
                                if (recordBuf[q] == 0x5C)
                                {
                                    q++;
                                } else if (recordBuf[q] == 0x2E)
                                {
                                    if (recordBuf[q + 1] == 0x5C || recordBuf[q + 1] == 0x2F) q += 2;
                                }
                                int len = e - q;
                                if (entry.dictInfo == null)
                                {
                                    ErrorInfo resource = new ErrorInfo();
                                    resource.detail = decodeText(recordBuf, q, len, enc).replace('/', '\\');
                                    if (resource.detail.charAt(0) == '\\')
                                    {
                                        resource.detail = resource.detail.substring(1);
                                    }
                                    entry.dictIndex = dictIndex;
                                    entry.dictInfo = resource;
                                }
                                byte[] encoded = urlEncodeFallback(recordBuf, q, len, enc);
                                copyToOut(recordBuf, pos, outLen, template.soundLink.length);
                                outLen += template.soundLink.length;
                                if (encoded != null)
                                {
                                    copyToOut(encoded, 0, outLen, encoded.length);
                                    outLen += encoded.length;
                                } else
                                {
                                    copyToOut(recordBuf, q, outLen, len);
                                    outLen += len;
                                }
                                i = e - offset - 1;
                                continue nextChar;
                            }
                        }
                    } else if (currCh == 72 || currCh == 104)
                    {
                        int p = pos + 1;
                        if (enc == 2) p++;
                        if (compareFolded(recordBuf, p, template.refPrefix, 0, template.refPrefix.length))
                        {
                            p += template.refPrefix.length;
                            int limit = end;
                            int a = findValueStart(p, limit, recordBuf, enc);
                            if (a >= 0)
                            {
                                if (enc == 2)
                                {
                                    if (recordBuf[a] == 0x2F && recordBuf[a + 1] == 0)
                                    {
                                        recordBuf[a] = 0x20;
                                    } else if (recordBuf[a] == 0x23 && recordBuf[a + 1] == 0)
                                    {
                                        int m = a + 2;
                                        int n = a + 100;
                                        limit -= 20;
                                        if (n < limit) limit = n;
                                        boolean found = false;
                                        for (; m < limit; m += 2)
                                        {
                                            if ((recordBuf[m] == 0x6F || recordBuf[m] == 0x4F) && recordBuf[m + 1] == 0 && compareFolded(recordBuf, m + 2, template.nclickAttr, 0, template.nclickAttr.length))
                                            {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found)
                                        {
                                            int idx = a - pos;
                                            copyToOut(recordBuf, pos, outLen, idx);
                                            outLen += idx;
                                            i += idx - 1;
                                            copyToOut(template.entryLink, 0, outLen, template.entryLink.length);
                                            outLen += template.entryLink.length;
                                            continue nextChar;
                                        }
                                    }
                                } else if (recordBuf[a] == 0x2F)
                                {
                                    recordBuf[a] = 0x20;
                                } else if (recordBuf[a] == 0x23)
                                {
                                    int m = a + 1;
                                    int n = a + 50;
                                    limit -= 10;
                                    if (n < limit) limit = n;
                                    boolean found = false;
                                    for (; m < limit; m++)
                                    {
                                        if ((recordBuf[m] == 0x6F || recordBuf[m] == 0x4F) && compareFolded(recordBuf, m + 1, template.nclickAttr, 0, template.nclickAttr.length))
                                        {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found)
                                    {
                                        int idx = a - pos;
                                        copyToOut(recordBuf, pos, outLen, idx);
                                        outLen += idx;
                                        i += idx - 1;
                                        copyToOut(template.entryLink, 0, outLen, template.entryLink.length);
                                        outLen += template.entryLink.length;
                                        continue nextChar;
                                    }
                                }
                            }
                        }
                    } else if (currCh == 69 || currCh == 101)
                    {
                        if (compareFolded(recordBuf, pos, template.entryLink, 0, template.entryLink.length))
                        {
                            int m = pos + template.entryLink.length;
                            int e;
                            if (enc == 2)
                            {
                                boolean qq = recordBuf[pos - 2] == 0x27;
                                for (e = m; e < end && (recordBuf[e] != 0x22 && (!qq || recordBuf[e] != 0x27) && recordBuf[e] != 0x3E || recordBuf[e + 1] != 0); e += 2)
                                {
                                }
                            } else
                            {
                                boolean qq = recordBuf[pos - 1] == 0x27;
                                for (e = m; e < end && recordBuf[e] != 0x22 && (!qq || recordBuf[e] != 0x27) && recordBuf[e] != 0x3E; e++)
                                {
                                }
                            }
                            int last = e - 1;
                            int k = last;
                            if (enc == 2)
                            {
                                if (recordBuf[last] == 0 && (recordBuf[last - 1] == 0x2F || recordBuf[last - 1] == 0x5C))
                                {
                                    recordBuf[last - 1] = 0x2F;
                                    k = last - 2;
                                }
                            } else if (recordBuf[last] == 0x2F || recordBuf[last] == 0x5C)
                            {
                                recordBuf[last] = 0x2F;
                                k = last - 1;
                            }
                            if (k > m)
                            {
                                byte[] b = urlEncodeFallback(recordBuf, m, k - m + 1, enc);
                                if (b != null)
                                {
                                    copyToOut(recordBuf, pos, outLen, template.entryLink.length);
                                    outLen += template.entryLink.length;
                                    copyToOut(b, 0, outLen, b.length);
                                    outLen += b.length;
                                } else
                                {
                                    int idx = k - pos + 1;
                                    copyToOut(recordBuf, pos, outLen, idx);
                                    outLen += idx;
                                }
                                i = last - offset;
                                continue nextChar;
                            }
                        }
                    }
                }
            }
            setOutByte(outLen++, currCh);
            if (enc == 2)
            {
                i++;
                setOutByte(outLen++, nextCh);
            }
            prevCh = currCh;
        }
        if (matchIndex >= 0 && matchIndex < sheetSize)
        {
            copyToOut(styleSheet.get(matchIndex).close, 0, outLen, styleSheet.get(matchIndex).close.length);
            outLen += styleSheet.get(matchIndex).close.length;
        }
        System.arraycopy(template.bodyDivEnd, 0, outBuf, outLen, template.bodyDivEnd.length);
        outLen += template.bodyDivEnd.length;
    }

    private void decryptBlock(byte[] data, int len, byte[] key, int method)
    {
        if (method == 2)
        {
            int[] uKey = KeyHash.digestWords(new byte[]{key[4], key[5], key[6], key[7]});
            int[] vars = new int[16];
            int[] working = new int[16];

            vars[0] = 1634760805;
            vars[1] = uKey[0];
            vars[2] = uKey[1];
            vars[3] = uKey[2];
            vars[4] = uKey[3];

            vars[5] = 824206446;
            vars[6] = 0;
            vars[7] = 0;
            vars[8] = 0;
            vars[9] = 0;

            vars[10] = 2036477238;
            vars[11] = uKey[0];
            vars[12] = uKey[1];
            vars[13] = uKey[2];
            vars[14] = uKey[3];

            vars[15] = 1797285236;

            System.arraycopy(vars, 0, working, 0, 16);

            for (int i = 0; i < 4; i++)
            {
                vars[4] ^= rotateLeft(vars[12] + vars[0], 7);
                vars[8] ^= rotateLeft(vars[4] + vars[0], 9);
                vars[12] ^= rotateLeft(vars[8] + vars[4], 13);
                vars[0] ^= rotateLeft(vars[8] + vars[12], 18);
                vars[9] ^= rotateLeft(vars[1] + vars[5], 7);
                vars[13] ^= rotateLeft(vars[9] + vars[5], 9);
                vars[1] ^= rotateLeft(vars[13] + vars[9], 13);
                vars[5] ^= rotateLeft(vars[1] + vars[13], 18);
                vars[14] ^= rotateLeft(vars[10] + vars[6], 7);
                vars[2] ^= rotateLeft(vars[14] + vars[10], 9);
                vars[6] ^= rotateLeft(vars[2] + vars[14], 13);
                vars[10] ^= rotateLeft(vars[6] + vars[2], 18);
                vars[3] ^= rotateLeft(vars[11] + vars[15], 7);
                vars[7] ^= rotateLeft(vars[3] + vars[15], 9);
                vars[11] ^= rotateLeft(vars[3] + vars[7], 13);
                vars[15] ^= rotateLeft(vars[11] + vars[7], 18);
                vars[1] ^= rotateLeft(vars[0] + vars[3], 7);
                vars[2] ^= rotateLeft(vars[0] + vars[1], 9);
                vars[3] ^= rotateLeft(vars[1] + vars[2], 13);
                vars[0] ^= rotateLeft(vars[2] + vars[3], 18);
                vars[6] ^= rotateLeft(vars[4] + vars[5], 7);
                vars[7] ^= rotateLeft(vars[5] + vars[6], 9);
                vars[4] ^= rotateLeft(vars[6] + vars[7], 13);
                vars[5] ^= rotateLeft(vars[4] + vars[7], 18);
                vars[11] ^= rotateLeft(vars[10] + vars[9], 7);
                vars[8] ^= rotateLeft(vars[11] + vars[10], 9);
                vars[9] ^= rotateLeft(vars[11] + vars[8], 13);
                vars[10] ^= rotateLeft(vars[8] + vars[9], 18);
                vars[12] ^= rotateLeft(vars[14] + vars[15], 7);
                vars[13] ^= rotateLeft(vars[12] + vars[15], 9);
                vars[14] ^= rotateLeft(vars[12] + vars[13], 13);
                vars[15] ^= rotateLeft(vars[13] + vars[14], 18);
            }

            for (int i = 0; i < 16; i++)
            {
                vars[i] += working[i];
            }

            for (int i = 0; i < key[1]; i++)
            {
                data[i] ^= extractByte(vars[i / 4], i % 4);
            }
            return;
        }

        byte[] hashKey = KeyHash.digest(method == 1 ? new byte[]{key[4], key[5], key[6], key[7]} : new byte[]{key[0], key[1], key[2], key[3], -107, 54, 0, 0});
        byte last = 54;
        for (int i = 0; i < len; i++)
        {
            byte ch = data[i];
            byte ctxt = (byte) (last ^ (byte) ((byte) ((byte) (ch >> 4 & 0x0F | ch << 4 & 0xF0) ^ hashKey[i % 16]) ^ i));
            last = data[i];
            data[i] = ctxt;
        }
    }

    private void parseKeyBlockIndex(byte[] recordBuffer, long limit, int enc, int version)
    {
        int p = 0;
        int q = 0;
        while (p < limit)
        {
            KeyBlockInfo pair = keyBlocks[q++];
            if (version == 2)
            {
                pair.entryCount = readLongAt(recordBuffer, p);
                p += 8;
                short stat1 = (short) (readShortBE(recordBuffer, p) + 1);
                int start1 = p + 2;
                pair.firstKeyStart = start1;
                if (enc == 2)
                {
                    stat1 *= 2;
                    pair.firstKeyLength = stat1 - 2;
                } else
                {
                    pair.firstKeyLength = stat1 - 1;
                }
                int next = start1 + stat1;
                short stat2 = (short) (readShortBE(recordBuffer, next) + 1);
                int start2 = next + 2;
                pair.lastKeyStart = start2;
                if (enc == 2)
                {
                    stat2 *= 2;
                    pair.lastKeyLength = stat2 - 2;
                } else
                {
                    pair.lastKeyLength = stat2 - 1;
                }
                p = start2 + stat2;
                pair.packedSize = readLongAt(recordBuffer, p);
                p += 8;
                pair.unpackedSize = readLongAt(recordBuffer, p);
                p += 8;
            } else
            {
                int stat2;
                int start2;
                if (version == 3)
                {
                    pair.entryCount = readIntBE(recordBuffer, p);
                    p += 4;
                    int stat1 = readShortBE(recordBuffer, p);
                    int start1 = p + 2;
                    if (enc == 2) stat1 = (short) (stat1 * 2);
                    pair.firstKeyStart = start1;
                    pair.firstKeyLength = stat1;
                    stat1++;
                    int next = start1 + stat1;
                    stat2 = readShortBE(recordBuffer, next);
                    start2 = next + 2;
                    if (enc == 2) stat2 = (short) (stat2 * 2);
                    pair.lastKeyStart = start2;
                    pair.lastKeyLength = stat2;
                    stat2++;
                } else
                {
                    pair.entryCount = readIntBE(recordBuffer, p);
                    p += 4;
                    short stat1 = (short) (recordBuffer[p] & 0xFF);
                    int start1 = p + 1;
                    if (enc == 2) stat1 *= 2;
                    pair.firstKeyStart = start1;
                    pair.firstKeyLength = stat1;
                    int next = start1 + stat1;
                    stat2 = (short) (recordBuffer[next] & 0xFF);
                    start2 = next + 1;
                    if (enc == 2) stat2 = (short) (stat2 * 2);
                    pair.lastKeyStart = start2;
                    pair.lastKeyLength = stat2;
                }
                int timePos = start2 + stat2;
                pair.packedSize = readIntBE(recordBuffer, timePos);
                pair.unpackedSize = readIntBE(recordBuffer, timePos + 4);
                p = timePos + 8;
            }
        }
    }

    private boolean addUniqueResource(List<ErrorInfo> resources, ErrorInfo newTask)
    {
        int size = resources.size();
        for (int i = 0; i < size; i++)
        {
            if (newTask.detail.equalsIgnoreCase(resources.get(i).detail)) return false;
        }
        resources.add(newTask);
        return true;
    }

    private boolean startsWithAt(byte[] source, int pos, byte[] pattern, int prefix, int length)
    {
        for (int i = 0; i < length; i++)
        {
            if (source[pos + i] != pattern[prefix + i]) return false;
        }
        return true;
    }

    private boolean parseKeyIndex(byte[] input, long limit, int mode)
    {
        int p = 0, space = 0;
        entryCount = 0;
        while (p < limit)
        {
            if (entryCount >= keyOffsets.length) growKeyArrays();
            if (mode >= 2)
            {
                keyOffsets[entryCount] = readLongAt(input, p);
                p += 8;
            } else
            {
                keyOffsets[entryCount] = readIntBE(input, p);
                p += 4;
            }
            switch (encoding)
            {
            case 0:
            case 1:
            case 3:
                space = nullTermLength(input, input.length, p);
                break;
            case 2:
                space = findUtf16Length(input, input.length, p);
                break;
            default:
                break;
            }
            keyStarts[entryCount] = p;
            keyByteLens[entryCount] = space;
            if (encoding == 2) space++;
            p += space + 1;
            entryCount++;
        }
        if (entryCount > 0 && entryCount <= keyOffsets.length)
        {
            for (int i = 0; i < entryCount - 1; i++)
            {
                keyLengths[i] = keyOffsets[i + 1] - keyOffsets[i];
            }
            keyLengths[entryCount - 1] = 0;
            return true;
        }
        return false;
    }

    private boolean locateKeyBlock(long block, long[] data, SizePair size)
    {
        if (!loaded) return false;
        long total = 0;
        if (block >= 0 && block < keyBlocks.length)
        {
            for (int i = 0; i < block; i++)
            {
                total += keyBlocks[i].packedSize;
            }
            data[0] = total + keyDataOffset;
            int index = (int) block;
            size.start = keyBlocks[index].packedSize;
            size.end = keyBlocks[index].unpackedSize;
            return true;
        }
        return false;
    }

    private byte[] readKeyBlock(long index, long[] entries)
    {
        try
        {
            long[] start = new long[1];
            SizePair limit = new SizePair();
            if (locateKeyBlock(index, start, limit))
            {
                int recordLen = (int) (limit.start - 8);
                int size = (int) limit.end;
                if (packBuf == null || packBuf.length < recordLen)
                {
                    if (recordLen > 10000000 || recordLen <= 0) return null;
                    packBuf = new byte[recordLen];
                }
                reader.seek(start[0]);
                reader.read(blockHeader);
                if (engineVersion == 3)
                {
                    recordLen -= 8;
                    reader.read(blockHeader);
                }
                int crc = readIntBE(blockHeader, 4);
                reader.read(packBuf, 0, recordLen);
                if (blockHeader[0] >= 16) decryptBlock(packBuf, blockHeader[1], blockHeader, blockHeader[0] >> 4);
                int obf = blockHeader[0] & 0x0F;
                if (obf == 2)
                {
                    if (decodedKeys == null || decodedKeys.length < size)
                    {
                        if (size > 100000000 || size <= 0) return null;
                        decodedKeys = new byte[size];
                    }
                    entries[0] = inflateBlock(packBuf, recordLen, decodedKeys);
                    if (entries[0] != 0) return decodedKeys;
                } else if (obf != 1)
                {
                    if (size <= 100000000 && size > 0)
                    {
                        decodedKeys = new byte[size];
                        System.arraycopy(packBuf, 0, decodedKeys, 0, size);
                        entries[0] = size;
                        checksum.reset();
                        checksum.update(decodedKeys, 0, (int) entries[0]);
                        if (crc != (int) checksum.getValue())
                        {
                            entries[0] = 0;
                            return null;
                        }
                        return decodedKeys;
                    }
                    return null;
                } else
                {
                    if (decodedKeys == null || decodedKeys.length < size)
                    {
                        if (size > 100000000 || size <= 0) return null;
                        decodedKeys = new byte[size];
                    }
                    lengthHolder.setValue(size);
                    if (LzoDecoder.decompress(packBuf, 0, recordLen, decodedKeys, 0, lengthHolder) == 0)
                    {
                        entries[0] = lengthHolder.longValue();
                        return decodedKeys;
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        entries[0] = 0;
        return null;
    }

    public static byte[] encodeText(String text, int enc, boolean validate)
    {
        try
        {
            if (enc == 2) return text.getBytes("utf-16LE");
            if (enc == 1) return text.getBytes("utf-8");
            byte[] b = text.getBytes(enc == 3 ? "big5" : "gbk");
            if (validate)
            {
                // characters that the charset cannot map turn into '?'
                int n = 0;
                for (int i = 0; i < text.length(); i++)
                {
                    if (text.charAt(i) == '?') n++;
                }
                int m = 0;
                for (int j = 0; j < b.length; j++)
                {
                    if (b[j] == 63) m++;
                }
                if (n != m) return null;
            }
            return b;
        } catch (UnsupportedEncodingException ex)
        {
            return null;
        }
    }

    private byte[] readKeySection(int[] entries)
    {
        try
        {
            entries[0] = reader.readInt();
            entries[1] = reader.readInt();
            if (entries[0] < 0 || entries[0] > 100000000 || entries[1] < 8 || entries[1] > 100000000) return null;
            byte[] packed = new byte[entries[1] - 8];
            byte[] header = new byte[8];
            reader.read(header);
            reader.read(packed);
            if (header[0] >= 16) decryptBlock(packed, header[1], header, header[0] >> 4);
            int obf = header[0] & 0x0F;
            if (obf == 2)
            {
                byte[] unpacked = new byte[entries[0]];
                if (inflateBlock(packed, entries[1] - 8, unpacked) != 0) return unpacked;
            } else if (obf != 1)
            {
                byte[] unpacked = new byte[entries[0]];
                System.arraycopy(packed, 0, unpacked, 0, entries[0]);
                return unpacked;
            } else
            {
                byte[] unpacked = new byte[entries[0]];
                lengthHolder.setValue(entries[0]);
                if (LzoDecoder.decompress(packed, 0, entries[1] - 8, unpacked, 0, lengthHolder) == 0) return unpacked;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private int rotateLeft(int i1, int i2)
    {
        return i1 << i2 | i1 >>> (32 - i2);
    }

    private int readIntLE(byte[] buf)
    {
        return (buf[3] & 0xFF) << 24 | (buf[2] & 0xFF) << 16 | (buf[1] & 0xFF) << 8 | (buf[0] & 0xFF);
    }

    private int findUtf16Length(byte[] input, int limit, int start)
    {
        int len = 0;
        while (input[start + len] != 0 || input[start + len + 1] != 0)
        {
            if (len >= limit - start) break;
            len += 2;
        }
        return len;
    }

    private long readLongAt(byte[] b, int off)
    {
        return (b[off] & 0xFFL) << 56 | (b[off + 1] & 0xFFL) << 48 | (b[off + 2] & 0xFFL) << 40 | (b[off + 3] & 0xFFL) << 32 | (b[off + 4] & 0xFFL) << 24 | (b[off + 5] & 0xFFL) << 16 | (b[off + 6] & 0xFFL) << 8 | b[off + 7] & 0xFFL;
    }

    private long findRecordBlock(long[] offsetHolder)
    {
        if (!loaded) return -1;
        long num = offsetHolder[0];
        long total;
        if (engineVersion >= 2)
        {
            for (int block = 0; block < recordBlockCount; block++)
            {
                total = recordInfo[block * 2 + 1];
                if (num < total)
                {
                    offsetHolder[0] = num;
                    return block;
                }
                num -= total;
            }
            return -2;
        }
        for (int block = 0; block < recordBlockCount; block++)
        {
            total = recordInfoV1[block * 2 + 1];
            if (num < total)
            {
                offsetHolder[0] = num;
                return block;
            }
            num -= total;
        }
        return -2;
    }

    private static String decodeText(byte[] data, int offset, int len, int enc)
    {
        try
        {
            if (enc == 2) return new String(data, offset, len, "utf-16LE");
            if (enc == 1) return new String(data, offset, len, "utf-8");
            if (enc == 3) return new String(data, offset, len, "big5");
            else return new String(data, offset, len, "gbk");
        } catch (UnsupportedEncodingException e)
        {
            return MainApp.appContext.getResources().getString(cn.velvevik.bluedictpro.R.string.msg_exception);
        }
    }

    private void resetPools(boolean useKey)
    {
        useKeyPool = useKey;
        if (useKey) keyPoolIdx = 0;
        else recordPoolIdx = 0;
    }

    public static boolean isSymbolChar(int ch)
    {
        return ch == 92 || ch == 94 || ch == 96 || ch == 124 || ch == 769 || ch >= 1 && ch <= 44 || ch == 46 || ch == 47 || ch >= 58 && ch <= 64 || ch == 126 || ch == 127;
    }

    private boolean locateRecordBlock(long block, long[] data, SizePair size)
    {
        if (!loaded) return false;
        if (block < 0 || block >= recordBlockCount) return false;
        long total = 0;
        if (engineVersion >= 2)
        {
            for (int i = 0; i < block; i++)
            {
                total += recordInfo[i * 2];
            }
        } else
        {
            for (int i = 0; i < block; i++)
            {
                total += recordInfoV1[i * 2];
            }
        }
        data[0] = total + recordOffset;
        fillSpan((int) block, size);
        return true;
    }

    private boolean compareFolded(byte[] a, int aStart, byte[] b, int bStart, int len)
    {
        for (int i = 0; i < len; i++)
        {
            if (toLowerByte(a[aStart + i]) != toLowerByte(b[bStart + i])) return false;
        }
        return true;
    }

    private byte[] decodeRecordBlock(long block, byte[] reuse, int[] sizeHolder)
    {
        try
        {
            SizePair limit = new SizePair();
            if (block >= 0 && block < recordBlockCount)
            {
                fillSpan((int) block, limit);
                int p = (int) (limit.start - 8);
                sizeHolder[0] = sizeHolder[1] = (int) limit.end;
                if (scratchBuf == null || scratchBuf.length < p)
                {
                    if (p > 100000000 || p <= 0) return null;
                    scratchBuf = new byte[p];
                }
                reader.read(blockHeader);
                if (engineVersion == 3)
                {
                    reader.read(blockHeader);
                    p -= 8;
                }
                int crc = readIntBE(blockHeader, 4);
                reader.read(scratchBuf, 0, p);
                if (blockHeader[0] >= 16) decryptBlock(scratchBuf, blockHeader[1], blockHeader, blockHeader[0] >> 4);
                int obf = blockHeader[0] & 0x0F;
                if (obf == 2)
                {
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    if (inflateBlock(scratchBuf, p, reuse) != 0) return reuse;
                } else if (obf != 1)
                {
                    checksum.reset();
                    checksum.update(scratchBuf, 0, sizeHolder[0]);
                    if (crc != (int) checksum.getValue())
                    {
                        sizeHolder[0] = 0;
                        return null;
                    }
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    System.arraycopy(scratchBuf, 0, reuse, 0, sizeHolder[0]);
                    return reuse;
                } else
                {
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    lengthHolder.setValue(sizeHolder[0]);
                    if (LzoDecoder.decompress(scratchBuf, 0, p, reuse, 0, lengthHolder) == 0) return reuse;
                }
                sizeHolder[0] = 0;
                return null;
            }
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            sizeHolder[0] = 0;
            return null;
        }
    }

    private byte[] encodeString(String input, int enc)
    {
        byte[] buf;
        try
        {
            buf = input.getBytes(enc == 2 ? "utf-16LE" : enc == 1 ? "utf-8" : enc == 3 ? "big5" : "gbk");
        } catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            buf = null;
        }
        return buf;
    }

    private int readIntBE(byte[] b, int off)
    {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private String buildPage(boolean echoCss)
    {
        if (hasScript && !jsIncluded && scriptBytes != null)
        {
            System.arraycopy(scriptBytes, 0, outBuf, outLen, scriptBytes.length);
            outLen += scriptBytes.length;
        }
        if (echoCss)
        {
            System.arraycopy(template.mddExistSpan, 0, outBuf, outLen, template.mddExistSpan.length);
            outLen += template.mddExistSpan.length;
        }
        copyToOut(template.htmlEnd, 0, outLen, template.htmlEnd.length);
        outLen += template.htmlEnd.length;
        return decodeText(outBuf, 0, outLen, encoding);
    }

    public static boolean isPunctuationChar(int ch)
    {
        return ch == 769 || ch >= 1 && ch <= 47 || ch >= 58 && ch <= 64 || ch >= 91 && ch <= 96 || ch >= 123 && ch <= 127;
    }

    private byte[] decodeRecordBlockAt(long block, byte[] reuse, int[] sizeHolder)
    {
        try
        {
            long[] off = new long[1];
            SizePair limit = new SizePair();
            if (locateRecordBlock(block, off, limit))
            {
                int p = (int) (limit.start - 8);
                sizeHolder[0] = sizeHolder[1] = (int) limit.end;
                if (scratchBuf == null || scratchBuf.length < p)
                {
                    if (p > 100000000 || p <= 0) return null;
                    scratchBuf = new byte[p];
                }
                reader.seek(off[0]);
                reader.read(blockHeader);
                if (engineVersion == 3)
                {
                    p -= 8;
                    reader.read(blockHeader);
                }
                int crc = readIntBE(blockHeader, 4);
                reader.read(scratchBuf, 0, p);
                if (blockHeader[0] >= 16) decryptBlock(scratchBuf, blockHeader[1], blockHeader, blockHeader[0] >> 4);
                int obf = blockHeader[0] & 0x0F;
                if (obf == 2)
                {
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    if (inflateBlock(scratchBuf, p, reuse) != 0) return reuse;
                } else if (obf != 1)
                {
                    checksum.reset();
                    checksum.update(scratchBuf, 0, sizeHolder[0]);
                    if (crc != (int) checksum.getValue())
                    {
                        sizeHolder[0] = 0;
                        return null;
                    }
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    System.arraycopy(scratchBuf, 0, reuse, 0, sizeHolder[0]);
                    return reuse;
                } else
                {
                    if (reuse == null || reuse.length < sizeHolder[0])
                    {
                        if (sizeHolder[0] > 100000000 || sizeHolder[0] <= 0) return null;
                        reuse = new byte[sizeHolder[0]];
                    }
                    lengthHolder.setValue(sizeHolder[0]);
                    if (LzoDecoder.decompress(scratchBuf, 0, p, reuse, 0, lengthHolder) == 0) return reuse;
                }
                sizeHolder[0] = 0;
                return null;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        sizeHolder[0] = 0;
        return null;
    }

    // returns the URL-encoded link when it holds characters outside the plain set, else null
    private byte[] urlEncodeFallback(byte[] key, int keyOff, int keyLength, int enc)
    {
        for (int i = 0; i < keyLength; i++)
        {
            byte b1 = toLowerByte(key[keyOff + i]);
            if (b1 == 32 || b1 == 35 || b1 == 37 || b1 == 42 || b1 == 64 || b1 == 92 || b1 == 95 || b1 >= 44 && b1 <= 57 || b1 >= 97 && b1 <= 122)
            {
                continue;
            }
            String text = decodeText(key, keyOff, keyLength, enc);
            try
            {
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
            }
            return encodeText(text, enc, false);
        }
        return null;
    }

    public static String urlDecodeText(String input)
    {
        String output = input;
        try
        {
            String tmp = URLDecoder.decode(input, "UTF-8");
            if (tmp.indexOf('%') >= 0)
            {
                output = URLDecoder.decode(input, "UTF-8");
            } else
            {
                output = tmp;
            }
        } catch (UnsupportedEncodingException e)
        {
        }
        return output;
    }

    private short readShortBE(byte[] b, int off)
    {
        if (b.length <= off + 1) return 0;
        return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    private int compareKeyRange(long target)
    {
        if (target < keyOffsets[0]) return -1;
        else if (target < keyOffsets[entryCount - 1] + keyLengths[entryCount - 1]) return 0;
        return 1;
    }

    private short readShortLE(byte[] b, int off)
    {
        if (b.length <= off + 1) return 0;
        return (short) ((b[off + 1] & 0xFF) << 8 | (b[off] & 0xFF));
    }

    private boolean isSpecialChar(int ch)
    {
        return ch >= 1 && ch <= 47 || ch >= 58 && ch <= 64 || ch >= 91 && ch <= 96 || ch >= 123 && ch <= 127;
    }

    private int foldCaseUnicode(int value)
    {
        if (value >= 0x41 && value <= 0x5A) return (value + 0x20) & 0xFF;
        else if (value >= 0x0410 && value <= 0x042F) return (value + 0x20) & 0xFFFF;
        return value == 0x0401 ? 0x0451 : value;
    }

    private boolean ensureKeyLoaded(long targetBlock)
    {
        if (targetBlock < 0) return false;
        if (targetBlock == cachedKeyIndex) return true;
        long[] offset = new long[1];
        synchronized (lock)
        {
            if (readKeyBlock(targetBlock, offset) != null)
            {
                cachedKeyIndex = targetBlock;
                return parseKeyIndex(decodedKeys, offset[0], engineVersion);
            }
            return false;
        }
    }

    private byte[] readRecordCache(long targetIndex)
    {
        SizePair limit = new SizePair();
        if (targetIndex >= 0 && targetIndex < recordBlockCount)
        {
            fillSpan((int) targetIndex, limit);
            int h = (int) (limit.start - 8);
            recordBufLen = (int) limit.end;
            if (scratchBuf == null || scratchBuf.length < h)
            {
                if (h > 100000000 || h <= 0) return null;
                scratchBuf = new byte[h];
            }
            int crc;
            try
            {
                reader.read(blockHeader);
                if (engineVersion == 3)
                {
                    reader.read(blockHeader);
                    h -= 8;
                }
                crc = readIntBE(blockHeader, 4);
                reader.read(scratchBuf, 0, h);
            } catch (IOException ex)
            {
                ex.printStackTrace();
                recordBufLen = 0;
                return null;
            }
            if (blockHeader[0] >= 16) decryptBlock(scratchBuf, blockHeader[1], blockHeader, blockHeader[0] >> 4);
            int obf = blockHeader[0] & 0x0F;
            if (obf == 2)
            {
                if (recordBuf == null || recordBuf.length < recordBufLen)
                {
                    if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                    recordBuf = new byte[recordBufLen];
                }
                if (inflateBlock(scratchBuf, h, recordBuf) != 0) return recordBuf;
            } else if (obf != 1)
            {
                checksum.reset();
                checksum.update(scratchBuf, 0, recordBufLen);
                if (crc != (int) checksum.getValue())
                {
                    recordBufLen = 0;
                    return null;
                }
                if (recordBuf == null || recordBuf.length < recordBufLen)
                {
                    if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                    recordBuf = new byte[recordBufLen];
                }
                System.arraycopy(scratchBuf, 0, recordBuf, 0, recordBufLen);
                return recordBuf;
            } else
            {
                if (recordBuf == null || recordBuf.length < recordBufLen)
                {
                    if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                    recordBuf = new byte[recordBufLen];
                }
                lengthHolder.setValue(recordBufLen);
                if (LzoDecoder.decompress(scratchBuf, 0, h, recordBuf, 0, lengthHolder) == 0) return recordBuf;
            }
            recordBufLen = 0;
            return null;
        }
        return null;
    }

    private byte[] readRecordData(long targetIndex)
    {
        try
        {
            long[] start = new long[1];
            SizePair limit = new SizePair();
            if (locateRecordBlock(targetIndex, start, limit))
            {
                int h = (int) (limit.start - 8);
                recordBufLen = (int) limit.end;
                if (scratchBuf == null || scratchBuf.length < h)
                {
                    if (h > 100000000 || h <= 0) return null;
                    scratchBuf = new byte[h];
                }
                reader.seek(start[0]);
                reader.read(blockHeader);
                if (engineVersion == 3)
                {
                    reader.read(blockHeader);
                    h -= 8;
                }
                int crc = readIntBE(blockHeader, 4);
                reader.read(scratchBuf, 0, h);
                if (blockHeader[0] >= 16) decryptBlock(scratchBuf, blockHeader[1], blockHeader, blockHeader[0] >> 4);
                int obf = blockHeader[0] & 0x0F;
                if (obf == 2)
                {
                    if (recordBuf == null || recordBuf.length < recordBufLen)
                    {
                        if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                        recordBuf = new byte[recordBufLen];
                    }
                    if (inflateBlock(scratchBuf, h, recordBuf) != 0) return recordBuf;
                } else if (obf != 1)
                {
                    checksum.reset();
                    checksum.update(scratchBuf, 0, recordBufLen);
                    if (crc != (int) checksum.getValue())
                    {
                        recordBufLen = 0;
                        return null;
                    }
                    if (recordBuf == null || recordBuf.length < recordBufLen)
                    {
                        if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                        recordBuf = new byte[recordBufLen];
                    }
                    System.arraycopy(scratchBuf, 0, recordBuf, 0, recordBufLen);
                    return recordBuf;
                } else
                {
                    if (recordBuf == null || recordBuf.length < recordBufLen)
                    {
                        if (recordBufLen > 100000000 || recordBufLen <= 0) return null;
                        recordBuf = new byte[recordBufLen];
                    }
                    lengthHolder.setValue(recordBufLen);
                    if (LzoDecoder.decompress(scratchBuf, 0, h, recordBuf, 0, lengthHolder) == 0) return recordBuf;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        recordBufLen = 0;
        return null;
    }

    private SortKey obtainEntry()
    {
        SortKey entry;
        int capacity = useKeyPool ? keyPool.length : recordPool.length;
        int pos = useKeyPool ? keyPoolIdx : recordPoolIdx;
        if (pos < capacity)
        {
            if (useKeyPool) entry = keyPool[pos];
            else entry = recordPool[pos];
            entry.ranges.clear();
            entry.text = null;
        } else
        {
            entry = new SortKey();
        }
        if (useKeyPool) keyPoolIdx++;
        else recordPoolIdx++;
        return entry;
    }

    private void growKeyArrays()
    {
        int newCapacity = keyOffsets.length * 2;
        int capacity = newCapacity / 2;
        long[] oldOffsets = keyOffsets;
        keyOffsets = new long[newCapacity];
        System.arraycopy(oldOffsets, 0, keyOffsets, 0, capacity);
        long[] oldLengths = keyLengths;
        keyLengths = new long[newCapacity];
        System.arraycopy(oldLengths, 0, keyLengths, 0, capacity);
        int[] oldStarts = keyStarts;
        keyStarts = new int[newCapacity];
        System.arraycopy(oldStarts, 0, keyStarts, 0, capacity);
        int[] oldLens = keyByteLens;
        keyByteLens = new int[newCapacity];
        System.arraycopy(oldLens, 0, keyByteLens, 0, capacity);
    }

    private void writeHeader()
    {
        outLen = 0;
        System.arraycopy(template.scriptHtml, 0, outBuf, outLen, template.scriptHtml.length);
        outLen += template.scriptHtml.length;

        System.arraycopy(template.resizeImageScript, 0, outBuf, outLen, template.resizeImageScript.length);
        outLen += template.resizeImageScript.length;

        System.arraycopy(template.scriptEnd, 0, outBuf, outLen, template.scriptEnd.length);
        outLen += template.scriptEnd.length;

        if (hasFont)
        {
            System.arraycopy(fontFaceBytes, 0, outBuf, outLen, fontFaceBytes.length);
            outLen += fontFaceBytes.length;
        }
        System.arraycopy(template.styleSheetBytes, 0, outBuf, outLen, template.styleSheetBytes.length);
        outLen += template.styleSheetBytes.length;

        if (MainApp.unicodeIpa && !useAltTemplate && !hasFont)
        {
            System.arraycopy(template.fontFaceBytes, 0, outBuf, outLen, template.fontFaceBytes.length);
            outLen += template.fontFaceBytes.length;
        }

        System.arraycopy(userCss, 0, outBuf, outLen, userCss.length);
        outLen += userCss.length;

        if (useAltTemplate)
        {
            System.arraycopy(template.dictFontCss, 0, outBuf, outLen, template.dictFontCss.length);
            outLen += template.dictFontCss.length;
        } else if (MainApp.unicodeIpa)
        {
            System.arraycopy(template.ipaFontCss, 0, outBuf, outLen, template.ipaFontCss.length);
            outLen += template.ipaFontCss.length;
        } else
        {
            System.arraycopy(template.lineHeightCss, 0, outBuf, outLen, template.lineHeightCss.length);
            outLen += template.lineHeightCss.length;
        }

        System.arraycopy(template.customCss, 0, outBuf, outLen, template.customCss.length);
        outLen += template.customCss.length;

        if (hasLinkCss && linkCssBytes != null)
        {
            System.arraycopy(linkCssBytes, 0, outBuf, outLen, linkCssBytes.length);
            outLen += linkCssBytes.length;
        }
        outLen += MainApp.helper.getCodeLength() - 593;
    }

    private void writeSeparator()
    {
        System.arraycopy(template.horizontalRuleHtml, 0, outBuf, outLen, template.horizontalRuleHtml.length);
        outLen += template.horizontalRuleHtml.length;
    }

    public int findKeyIndexFrom(int id, int from, byte[] target, boolean exact)
    {
        if (target.length == 0) return from;
        int lim = keyByteLens[id] - from;
        if (target.length > lim) return -1;
        int start = keyStarts[id] + from;
        int enc = getEncoding();
        if (enc != 0)
        {
            if (enc != 2)
            {
                for (int temp = start; lim >= target.length; lim--, temp++)
                {
                    int a = 0;
                    int k = 0;
                    boolean hit = true;
                    for (; a < target.length; a++)
                    {
                        byte b1 = target[a];
                        byte b2 = decodedKeys[temp + k + a];
                        if (b1 == 63)
                        {
                            // '?' matches a whole UTF-8 sequence
                            if (b2 >= -64 && b2 <= -33) k++;
                            if (b2 >= -32 && b2 <= -17) k += 2;
                            if (b2 >= -16 && b2 <= -9) k += 3;
                            if (b2 >= -8 && b2 <= -5) k += 4;
                            if (b2 >= -4 && b2 <= -3) k += 5;
                        } else if (keyCaseSensitive ? b1 != b2 : toLowerByte(b1) != toLowerByte(b2))
                        {
                            hit = false;
                            break;
                        }
                    }
                    if (hit && (!exact || target.length == lim - k))
                    {
                        return temp - start + from + k + a;
                    }
                }
            } else
            {
                for (int temp = start; lim >= target.length; lim -= 2, temp += 2)
                {
                    int idx = 0;
                    boolean hit = true;
                    while (idx < target.length - 1)
                    {
                        byte b1 = target[idx];
                        byte b2 = decodedKeys[temp + idx];
                        byte b3 = target[idx + 1];
                        byte b4 = decodedKeys[temp + idx + 1];
                        if ((b1 != 63 || b3 != 0) && (b3 != b4 || (!keyCaseSensitive && b3 == 0 ? toLowerByte(b1) != toLowerByte(b2) : b1 != b2)))
                        {
                            hit = false;
                            break;
                        }
                        idx += 2;
                    }
                    if (hit && (!exact || target.length == lim))
                    {
                        return temp - start + from + idx;
                    }
                }
            }
        } else
        {
            for (int temp = start; lim >= target.length; lim--, temp++)
            {
                int a = 0;
                int k = 0;
                boolean hit = true;
                for (; a < target.length; a++)
                {
                    byte b1 = target[a];
                    byte b2 = decodedKeys[temp + k + a];
                    if (b1 == 63)
                    {
                        if (b2 < 0) k++;
                        continue;
                    }
                    if (keyCaseSensitive ? b1 != b2 : toLowerByte(b1) != toLowerByte(b2))
                    {
                        hit = false;
                        break;
                    }
                }
                if (hit && (!exact || target.length == lim - k))
                {
                    return temp - start + from + k + a;
                }
                // skip the trail byte of a double-byte character
                if (decodedKeys[temp] < 0)
                {
                    temp++;
                    lim--;
                }
            }
        }
        return -1;
    }

    public int compareKeyAt(int i, byte[] target, boolean exact)
    {
        int start = keyStarts[i];
        int len = keyByteLens[i];
        int enc = getEncoding();
        return enc != 0 ? enc != 2 ? compareUtf8Prefix(decodedKeys, start, len, target, keyCaseSensitive, exact) : compareUtf16Prefix(decodedKeys, start, len, target, keyCaseSensitive, exact) : compareKeyPrefix(decodedKeys, start, len, target, keyCaseSensitive, exact);
    }

    public int lookupInto(String input, String keyword, List<SortKey> results, int limit, int kind)
    {
        int blockIndex0 = findKeyIndexFor(keyword, null);
        if (blockIndex0 < 0) return 0;
        if (!ensureKeyLoaded(blockIndex0)) return 0;
        long skipCount = sumKeySizes(blockIndex0);
        int high = entryCount - 1;
        int low = 0;
        int mid = 0;
        boolean found = false;
        int count = 0;
        while (low <= high)
        {
            mid = (low + high) / 2;
            String text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
            long result = collator.compare(keyword, text);
            if (result < 0)
            {
                high = mid - 1;
                continue;
            }
            if (result > 0)
            {
                low = mid + 1;
                continue;
            }
            for (; mid >= 0; mid--)
            {
                text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                if (collator.compare(keyword, text) != 0) break;
            }
            if (mid == -1 && blockIndex0 > 0)
            {
                blockIndex0--;
                if (ensureKeyLoaded(blockIndex0))
                {
                    skipCount -= entryCount;
                    for (mid = entryCount - 1; mid >= 0; mid--)
                    {
                        text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                        if (collator.compare(keyword, text) != 0) break;
                    }
                } else
                {
                    blockIndex0++;
                    if (!ensureKeyLoaded(blockIndex0)) return 0;
                }
            }
            mid++;
            SortKey tmp;
            if (MainApp.mergeShow)
            {
                tmp = obtainEntry();
                tmp.numeric = stripKey;
                tmp.priority = dictIndex;
                tmp.kind = kind;
            } else
            {
                tmp = null;
            }
            long cursor = mid + skipCount;
            int rangeIndex = -1;
            int exactIndex = 0;
            int caseIndex = 0;
            while (true)
            {
                if (mid >= entryCount)
                {
                    blockIndex0++;
                    skipCount += entryCount;
                    if (!ensureKeyLoaded(blockIndex0)) break;
                    cursor = skipCount;
                    mid = 0;
                }
                text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                if (collator.compare(keyword, text) != 0) break;
                switch (MainApp.langTrans)
                {
                case 1:
                    text = PinyinInitialsUtil.convert(text, false, false);
                    break;
                case 2:
                    if (encoding != 3) text = PinyinUtil.convert(text, false, false);
                    break;
                case 4:
                    text = PinyinInitialsUtil.convert(text, false, true);
                    break;
                case 5:
                    if (encoding != 3) text = PinyinUtil.convert(text, false, true);
                    break;
                default:
                    break;
                }
                if (MainApp.mergeShow)
                {
                    int nextExact = exactIndex;
                    int rank;
                    if (text.equals(keyword))
                    {
                        if (text.equals(tmp.text))
                        {
                            rank = exactIndex;
                        } else
                        {
                            tmp.text = text;
                            rank = 0;
                        }
                        nextExact = exactIndex + 1;
                    } else if (text.equalsIgnoreCase(keyword))
                    {
                        if (tmp.text != null && tmp.text.equals(keyword))
                        {
                            rank = exactIndex + caseIndex;
                        } else
                        {
                            tmp.text = text;
                            rank = -1;
                        }
                        caseIndex++;
                    } else
                    {
                        if (tmp.text == null) tmp.text = text;
                        rank = -1;
                    }
                    tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, rank);
                    rangeIndex = rank;
                    exactIndex = nextExact;
                } else
                {
                    tmp = obtainEntry();
                    tmp.numeric = stripKey;
                    tmp.priority = dictIndex;
                    tmp.kind = kind;
                    tmp.text = text;
                    tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, rangeIndex);
                    insertEntry(input, MainApp.langTrans == 3 ? keyword : input, results, tmp);
                }
                mid++;
            }
            if (MainApp.mergeShow) insertEntry(input, MainApp.langTrans == 3 ? keyword : input, results, tmp);
            if (limit == 0) return 1;
            count = 1;
            found = true;
            break;
        }

        if (!found)
        {
            l_prefix:
            for (; mid <= low + 10 && mid < entryCount && !found; mid++)
            {
                String text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                int n = keyword.length(), m = text.length();
                for (int k = n / 2; k < m; k++)
                {
                    if (collator.compare(keyword, text.substring(0, k)) == 0)
                    {
                        found = true;
                        break l_prefix;
                    }
                }
            }
        }
        if (!found) return 0;

        long cursor = skipCount + mid;
        while (count < limit)
        {
            if (mid >= entryCount)
            {
                blockIndex0++;
                if (!ensureKeyLoaded(blockIndex0)) return count;
                mid = -1;
            } else
            {
                String text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                int n = keyword.length(), m = text.length();
                boolean neighbor = false;
                if (n <= m)
                {
                    while (n <= m)
                    {
                        if (collator.compare(keyword, text.substring(0, n)) == 0)
                        {
                            neighbor = true;
                            break;
                        }
                        n++;
                    }
                } else if (collator.compare(keyword, text) == 0) neighbor = true;

                if (!neighbor) return count;
                SortKey tmp = obtainEntry();
                tmp.text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                switch (MainApp.langTrans)
                {
                case 1:
                    tmp.text = PinyinInitialsUtil.convert(tmp.text, false, false);
                    break;
                case 2:
                    if (encoding != 3) tmp.text = PinyinUtil.convert(tmp.text, false, false);
                    break;
                case 4:
                    tmp.text = PinyinInitialsUtil.convert(tmp.text, false, true);
                    break;
                case 5:
                    if (encoding != 3) tmp.text = PinyinUtil.convert(tmp.text, false, true);
                    break;
                default:
                    break;
                }
                tmp.numeric = stripKey;
                tmp.priority = dictIndex;
                tmp.kind = kind;
                tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, -1);
                insertEntry(input, MainApp.langTrans == 3 ? keyword : input, results, tmp);
                count++;
                cursor++;
            }
            mid++;
        }
        return count;
    }

    public int lookupWords(String name, List<SortKey> entries, int limit, boolean clear, boolean numeric)
    {
        if (clear) resetPools(numeric);

        if (engineVersion < 3)
        {
            if (encoding == 3)
            {
                int matches = lookupWithVariant(name, name, entries, limit, 0);
                if (matches <= 0 && MainApp.langTrans != 0)
                {
                    String pinyin = PinyinUtil.convert(name, false, true);
                    if (pinyin.equals(name)) return matches;
                    matches = lookupWithVariant(name, pinyin, entries, limit, 2);
                }
                return matches;
            }
            if (MainApp.langTrans == 0) return lookupWithVariant(name, name, entries, limit, 0);
            String initials = PinyinInitialsUtil.convert(name, false, false);
            String pinyin = PinyinUtil.convert(name, false, false);
            int matches = lookupWithVariant(name, name, entries, limit, 0);
            if (!name.equals(initials)) matches += lookupWithVariant(name, initials, entries, limit, 1);
            if (!pinyin.equals(name) && !pinyin.equals(initials)) matches += lookupWithVariant(name, pinyin, entries, limit, 2);
            if (MainApp.langTrans > 3)
            {
                String initials2 = PinyinInitialsUtil.convert(name, false, true);
                String pinyin2 = PinyinUtil.convert(name, false, true);
                if (!initials2.equals(name) && !initials2.equals(initials) && !initials2.equals(pinyin)) matches += lookupWithVariant(name, initials2, entries, limit, 4);
                if (!pinyin2.equals(name) && !pinyin2.equals(initials) && !pinyin2.equals(pinyin) && !pinyin2.equals(initials2)) matches += lookupWithVariant(name, pinyin2, entries, limit, 5);
            }
            return matches;
        }
        if (MainApp.langTrans == 0) return lookupInto(name, name, entries, limit, 0);
        String initials = PinyinInitialsUtil.convert(name, false, false);
        String pinyin = PinyinUtil.convert(name, false, false);
        int matches = lookupInto(name, name, entries, limit, 0);
        if (!name.equals(initials)) matches += lookupInto(name, initials, entries, limit, 1);
        if (!pinyin.equals(name) && !pinyin.equals(initials)) matches += lookupInto(name, pinyin, entries, limit, 2);
        if (MainApp.langTrans > 3)
        {
            String initials2 = PinyinInitialsUtil.convert(name, false, true);
            String pinyin2 = PinyinUtil.convert(name, false, true);
            if (!initials2.equals(name) && !initials2.equals(initials) && !initials2.equals(pinyin)) matches += lookupInto(name, initials2, entries, limit, 4);
            if (!pinyin2.equals(name) && !pinyin2.equals(initials) && !pinyin2.equals(pinyin) && !pinyin2.equals(initials2)) matches += lookupInto(name, pinyin2, entries, limit, 5);
        }
        return matches;
    }

    public int findKeyIndexFor(String key, byte[] keyBytes)
    {
        if (engineVersion < 3) return findKeyIndex(keyBytes);
        return findKeyIndexByString(key);
    }

    public int findKeyIndex(byte[] key)
    {
        if (!loaded) return -1;
        if (key == null || key.length == 0) return 0;
        int i = 0;
        int j = keyBlocks.length - 1;
        int mid = 0;
        while (i <= j)
        {
            mid = (i + j) / 2;
            if (compareKeyText(key, keyData, keyBlocks[mid].firstKeyStart, keyBlocks[mid].firstKeyLength, encoding, false) < 0)
            {
                j = mid - 1;
                continue;
            }
            if (compareKeyText(key, keyData, keyBlocks[mid].lastKeyStart, keyBlocks[mid].lastKeyLength, encoding, false) <= 0) return mid;
            i = mid + 1;
        }

        if (j == -1 && mid == 0 && compareKeyText(key, keyData, keyBlocks[mid].firstKeyStart, keyBlocks[mid].firstKeyLength, encoding, true) == 0) return mid;

        mid = i; // the block after the key: the first whose keys may begin with it

        if (mid < keyBlocks.length)
        {
            if (compareKeyText(key, keyData, keyBlocks[mid].firstKeyStart, keyBlocks[mid].firstKeyLength, encoding, true) == 0) return mid;
            if (compareKeyText(key, keyData, keyBlocks[mid].lastKeyStart, keyBlocks[mid].lastKeyLength, encoding, true) == 0) return mid;
        }
        return -2;
    }

    public final int indexOfBytes(byte[] dst, int pos, int limit, byte[] src)
    {
        int max = (limit <= 0 ? recordBufLen : limit) - src.length;
        int n = src.length;
        for (int j = pos; j <= max; j++)
        {
            if (dst[j] != src[0]) continue;
            boolean hit = true;
            for (int i = 1; i < n; i++)
            {
                if (dst[j + i] != src[i])
                {
                    hit = false;
                    break;
                }
            }
            if (hit) return j;
        }
        return -1;
    }

    public int compareKeyPrefix(byte[] inputKey, int entryBlockIndex, int entryBlockLimit, byte[] indexKey, boolean caseSensitive, boolean exactMatch)
    {
        if (indexKey.length == 0) return 0;
        else if (indexKey.length > entryBlockLimit) return -1000;

        int j = 0, dropCount = 0;
        for (; j < indexKey.length; j++)
        {
            byte b1 = indexKey[j];
            byte b2 = inputKey[entryBlockIndex + dropCount + j];

            if (b1 == 63)
            {
                if (b2 < 0) dropCount++;
            } else if (caseSensitive)
            {
                if (b1 != b2) return -1 - j;
            } else if (toLowerByte(b1) != toLowerByte(b2))
            {
                return -1 - j;
            }
        }

        if (exactMatch && indexKey.length != entryBlockLimit - dropCount) return -1 - j;

        return dropCount + j;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getKeyAtIndex(int index, StatsPair bounds)
    {
        if (index < entryCount && index >= 0)
        {
            bounds.start = keyOffsets[index];
            bounds.end = keyLengths[index];

            String text = decodeText(decodedKeys, keyStarts[index], keyByteLens[index], encoding);

            switch (MainApp.langTrans)
            {
            case 1:
                text = PinyinInitialsUtil.convert(text, false, false);
                break;
            case 2:
                if (encoding != 3) text = PinyinUtil.convert(text, false, false);
                break;
            case 4:
                text = PinyinInitialsUtil.convert(text, false, true);
                break;
            case 5:
                if (encoding != 3) text = PinyinUtil.convert(text, false, true);
                break;
            default:
                break;
            }
            return text;
        }
        return null;
    }

    public String getKeyByOffset(long offset)
    {
        return getKeyAtOffset(offset, new StatsPair());
    }

    public String findKeyByPosition(long offset, long total, StatsPair bounds, long[] indexHolder)
    {
        long wordIndex = blockIndex;
        int status;

        if (blockIndex == -100)
        {
            status = 1;
        } else
        {
            status = compareKeyRange(total);
        }

        scan:
        {
            if (status != 0)
            {
                wordIndex = keyBlockCount * offset / recordBlockCount;
                if (wordIndex < blockIndex)
                {
                    wordIndex = blockIndex;
                } else
                {
                    if (!ensureKeyLoaded(wordIndex)) return null;
                    status = compareKeyRange(total);
                }
                if (status > 0)
                {
                    if (wordIndex != keyBlockCount - 1)
                    {
                        do
                        {
                            wordIndex++;
                            if (wordIndex >= keyBlockCount) break;
                            if (!ensureKeyLoaded(wordIndex)) return null;
                            status = compareKeyRange(total);
                        } while (status > 0);
                    } else
                    {
                        status = 0;
                    }
                }
                if (status < 0)
                {
                    do
                    {
                        wordIndex--;
                        if (wordIndex < 0) break scan;
                        if (!ensureKeyLoaded(wordIndex)) return null;
                        status = compareKeyRange(total);
                    } while (status < 0);
                    status = 0;
                }
            }
        }
        if (status == 0)
        {
            if (blockIndex != wordIndex)
            {
                if (wordIndex - blockIndex == 1)
                {
                    blockOffset += keyBlocks[(int) blockIndex].entryCount;
                } else
                {
                    blockOffset = 0;
                    for (int i = 0; i < wordIndex; i++)
                    {
                        blockOffset += keyBlocks[i].entryCount;
                    }
                }
                blockIndex = wordIndex;
            }

            int p = entryCount - 1;
            int i = 0;
            while (i <= p)
            {
                int j = (i + p) / 2;
                if (total < keyOffsets[j])
                {
                    p = j - 1;
                    continue;
                }
                if (total >= keyOffsets[j] && (total < keyOffsets[j] + keyLengths[j] || keyLengths[j] == 0))
                {
                    bounds.start = keyOffsets[j];
                    bounds.end = keyLengths[j];
                    indexHolder[0] = blockOffset + j;
                    String word = decodeText(decodedKeys, keyStarts[j], keyByteLens[j], encoding);
                    if (bounds.end == 0)
                    {
                        blockIndex++;
                        if (ensureKeyLoaded(blockIndex))
                        {
                            blockOffset += keyBlocks[(int) (blockIndex - 1)].entryCount;
                            bounds.end = keyOffsets[0] - bounds.start;
                        }
                    }
                    switch (MainApp.langTrans)
                    {
                    case 1:
                        word = PinyinInitialsUtil.convert(word, false, false);
                        break;
                    case 2:
                        if (encoding != 3) word = PinyinUtil.convert(word, false, false);
                        break;
                    case 4:
                        word = PinyinInitialsUtil.convert(word, false, true);
                        break;
                    case 5:
                        if (encoding != 3) word = PinyinUtil.convert(word, false, true);
                        break;
                    default:
                        break;
                    }
                    return word;
                }
                i = j + 1;
            }
        }
        return null;
    }

    public String getKeyAtOffset(long offset, StatsPair bounds)
    {
        try
        {
            if (offset < getKeyCount() && offset >= 0)
            {
                long[] entries = {offset};
                long blockIndex0 = findKeyBlock(entries);

                if (blockIndex0 < 0) return null;
                if (!ensureKeyLoaded(blockIndex0)) return null;
                if (entries[0] < entryCount && entries[0] >= 0)
                {
                    bounds.start = keyOffsets[(int) entries[0]];
                    bounds.end = keyLengths[(int) entries[0]];

                    String word = decodeText(decodedKeys, keyStarts[(int) entries[0]], keyByteLens[(int) entries[0]], encoding);

                    switch (MainApp.langTrans)
                    {
                    case 1:
                        word = PinyinInitialsUtil.convert(word, false, false);
                        break;
                    case 2:
                        if (encoding != 3) word = PinyinUtil.convert(word, false, false);
                        break;
                    case 4:
                        word = PinyinInitialsUtil.convert(word, false, true);
                        break;
                    case 5:
                        if (encoding != 3) word = PinyinUtil.convert(word, false, true);
                        break;
                    default:
                        break;
                    }
                    return word;
                }
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public String decodeEntries(ArrayList<Span> tasks, List<ErrorInfo> resources, boolean echoCss)
    {
        synchronized (lock)
        {
            int taskSize = tasks.size();
            if (taskSize <= 0) return null;

            writeHeader();

            l_task:
            for (int idx = 0; idx < taskSize; idx++)
            {
                try
                {
                    long[] found = {tasks.get(idx).startOffset};
                    long byteNum = tasks.get(idx).endOffset;
                    long blockNumber = findRecordBlock(found);
                    if (blockNumber < 0) return null;
                    if (readRecordByOffset(blockNumber) == null) return null;
                    if (found[0] >= 0 && found[0] < recordBufLen)
                    {
                        if (byteNum == 0)
                        {
                            byteNum = encoding == 2 ? findUtf16Length(recordBuf, recordBufLen, (int) found[0]) : nullTermLength(recordBuf, recordBufLen, (int) found[0]);
                        }
                        for (; byteNum > 0 && recordBuf[(int) (found[0] + byteNum - 1)] == 0; byteNum--)
                        {
                        }
                        if (encoding == 2 && byteNum % 2 != 0) byteNum++;
                        // follow link entries, at most six hops
                        for (int ref = 0; ref < 6 && compareFolded(recordBuf, (int) found[0], template.linkPrefix, 0, template.linkPrefix.length); ref++)
                        {
                            String word = decodeText(recordBuf, (int) (found[0] + template.linkPrefix.length), (int) (byteNum - template.linkPrefix.length), encoding);
                            int strLen = word.indexOf("\r");
                            if (strLen < 0) strLen = word.indexOf("\n");
                            if (strLen > 0) word = word.substring(0, strLen);
                            StatsPair bounds = new StatsPair();
                            if (!findKeyPosition(word, bounds, true)) break;
                            found[0] = bounds.start;
                            long target = findRecordBlock(found);
                            if (target < 0) return null;
                            if (readRecordByOffset(target) == null) return null;
                            if (found[0] < 0 || found[0] >= recordBufLen) return null;
                            byteNum = bounds.end;
                            if (byteNum == 0)
                            {
                                byteNum = encoding == 2 ? findUtf16Length(recordBuf, recordBufLen, (int) found[0]) : nullTermLength(recordBuf, recordBufLen, (int) found[0]);
                            }
                            for (; byteNum > 0 && recordBuf[(int) (found[0] + byteNum - 1)] == 0; byteNum--)
                            {
                            }
                            if (encoding == 2 && byteNum % 2 != 0) byteNum++;
                            tasks.get(idx).startOffset = bounds.start;
                            tasks.get(idx).endOffset = bounds.end;
                        }
                        for (int ref = 0; ref < idx; ref++)
                        {
                            if (tasks.get(idx).startOffset == tasks.get(ref).startOffset && tasks.get(idx).endOffset == tasks.get(ref).endOffset)
                            {
                                tasks.remove(idx);
                                taskSize = tasks.size();
                                idx--;
                                continue l_task;
                            }
                        }

                        if (idx > 0) writeSeparator();
                        renderEntry(recordBuf, (int) found[0], (int) byteNum, styleEntries, encoding, resources);
                    }
                } catch (Exception ex)
                {
                }
            }
            return buildPage(echoCss);
        }
    }

    public String buildDescription(List<ErrorInfo> resources)
    {
        String descr = MainApp.appContext.getResources().getString(cn.velvevik.bluedictpro.R.string.dict_format);
        switch (encoding)
        {
        case 0:
            descr += "GBK<br>";
            break;
        case 1:
            descr += "UTF-8<br>";
            break;
        case 2:
            descr += "UTF-16<br>";
            break;
        case 3:
            descr += "BIG5<br>";
            break;
        default:
            break;
        }
        descr += MainApp.appContext.getResources().getString(cn.velvevik.bluedictpro.R.string.dict_count) + keyCount + "<br><br>";

        int p = headerText.indexOf("Description=\"");
        if (p >= 0)
        {
            p += 13;
            int q = headerText.indexOf("\"", p);
            if (q > p)
            {
                String word = headerText.substring(p, q).replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&amp;", "&");
                byte[] key = encodeText(encoding == 3 ? PinyinUtil.convert(word, true, false) : word, encoding, false);
                synchronized (lock)
                {
                    writeHeader();
                    renderEntry(key, 0, key.length, null, encoding, resources);
                    descr += buildPage(false);
                }
            }
        }
        return descr;
    }

    void setOutByte(int offset, byte b)
    {
        if (outBuf.length <= offset)
        {
            byte[] src = outBuf;
            int len = outBuf.length;
            outBuf = new byte[len * 2];
            System.arraycopy(src, 0, outBuf, 0, len);
        }
        outBuf[offset] = b;
    }

    public void setDictLocation(int index, String dictPath)
    {
        this.dictIndex = index;
        this.dictPath = dictPath + index + "/";
        this.fileUrl = "file://" + this.dictPath;
        DictManager.checkFile(this.dictPath, true, false);
    }

    public void setFontFile(String f)
    {
        hasFont = true;
        String temp = "<style type=\"text/css\">@font-face {font-family:SameTTF; src: url('file://" + f;
        temp += "')}</style>";
        try
        {
            font = Typeface.createFromFile(f);
            fontFaceBytes = encodeText(temp, encoding, false);
        } catch (Exception ex)
        {
            font = null;
            fontFaceBytes = null;
            hasFont = false;
        }
    }

    public void parseHeader(String header, boolean xml, boolean utf16)
    {
        if (xml)
        {
            engineVersion = 3;
            encoding = 1;
            keyCaseSensitive = false;
            stripKey = true;
        } else
        {
            if (header.indexOf("RequiredEngineVersion=\"2.0\"") >= 0) engineVersion = 2;
            else if (header.indexOf("RequiredEngineVersion=\"1.2\"") >= 0) engineVersion = 1;
            if (utf16) encoding = 2;
            else encoding = 0;
            if (header.indexOf("Encoding=\"GBK\"") >= 0) encoding = 0;
            else if (header.indexOf("Encoding=\"UTF-8\"") >= 0) encoding = 1;
            else if (header.indexOf("Encoding=\"UTF-16\"") >= 0) encoding = 2;
            else if (header.indexOf("Encoding=\"BIG5\"") >= 0) encoding = 3;

            if (header.indexOf("Encrypted=\"2\"") >= 0) encrypted = 2;

            if (header.indexOf("KeyCaseSensitive=\"Yes\"") >= 0) keyCaseSensitive = true;

            if (header.indexOf("StripKey=\"No\"") >= 0) stripKey = false;
        }
        parseStyleSheet(header, encoding);
    }

    public void setUseAltTemplate(boolean onoff)
    {
        useAltTemplate = onoff;
    }

    public void setLinkCss(boolean withCss, String path)
    {
        hasLinkCss = withCss;
        if (hasLinkCss)
        {
            String temp = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + path;
            temp += ".css\" />";
            if (!loaded) return;
            linkCssBytes = encodeText(temp, encoding, false);
        } else
        {
            linkCssBytes = null;
        }
    }

    void copyToOut(byte[] src, int offset, int dstOffset, int len)
    {
        int currLen = outBuf.length;
        if (currLen < dstOffset + len)
        {
            byte[] buf = outBuf;
            outBuf = new byte[currLen * 2];
            System.arraycopy(buf, 0, outBuf, 0, dstOffset);
        }
        System.arraycopy(src, offset, outBuf, dstOffset, len);
    }

    public boolean findKeyPosition(String word, StatsPair bounds, boolean exact)
    {
        if (engineVersion < 3) return findKeyPositionFolded(word, bounds, exact);
        return findKeyPositionCollated(word, bounds, exact);
    }

    public boolean loadDict(String dictFile, String dictName, boolean plain)
    {
        plainMode = plain;
        if (!plainMode) jsName = dictName.toLowerCase() + ".js";
        filePath = dictFile;
        int poolIdx = 0;
        try
        {
            if (reader.open(dictFile) == -1) return false;
            int headerLen = reader.readInt();
            if (headerLen > 1000000 || headerLen <= 0) return false;
            if (headerLen > scratchBuf.length) scratchBuf = new byte[headerLen];
            reader.read(scratchBuf, 0, headerLen);

            if (scratchBuf[0] == '<' && scratchBuf[1] == 'Z' && scratchBuf[2] == 'D' && scratchBuf[3] == 'B')
            {
                headerText = new String(scratchBuf, 0, headerLen, "utf-8");
                parseHeader(headerText, true, plain);
            } else
            {
                headerText = new String(scratchBuf, 0, headerLen, "utf-16LE");
                parseHeader(headerText, false, plain);
            }

            checksum.reset();
            checksum.update(scratchBuf, 0, headerLen);
            int k = (int) checksum.getValue();
            reader.read(scratchBuf, 0, 4);
            if (k != readIntLE(scratchBuf))
            {
                reader.close();
                return false;
            }

            if (engineVersion == 3)
            {
                int[] sizes = new int[2];

                reader.readInt();
                reader.readLong();
                recordBlockCount = reader.readInt();
                long recordOffsetsSize = reader.readLong();
                recordOffset = reader.position();
                reader.seek(recordOffsetsSize + recordOffset);
                byte[] recordHeader = readKeySection(sizes);
                recordCount = parseIntAttr(new String(recordHeader, "utf-8"), "recordCount");

                reader.readInt();
                reader.readLong();
                reader.readInt();
                reader.readLong();

                byte[] recordIndex = readKeySection(sizes);

                int recordInfoLength = (int) recordBlockCount * 2;
                if (recordInfoLength > 10000000 || recordInfoLength <= 0) return false;
                recordInfo = new long[recordInfoLength];
                for (int i = 0; i < recordInfoLength; i++)
                {
                    recordInfo[i] = readLongBE(recordIndex, i * 8);
                }

                readKeySection(sizes);

                reader.readInt();
                reader.readLong();
                keyBlockCount = reader.readInt();
                long keyBlockInfoSize = reader.readLong();
                keyDataOffset = reader.position();
                reader.seek(keyBlockInfoSize + keyDataOffset);

                byte[] keyHeader = readKeySection(sizes);
                keyCount = parseIntAttr(new String(keyHeader, "utf-8"), "keyCount");

                reader.readInt();
                reader.readLong();
                reader.readInt();
                long totalChunkSize = reader.readLong();

                long offset2 = reader.position();
                reader.seek(totalChunkSize + offset2);
                byte[] localeData = readKeySection(sizes);
                String localeText = new String(localeData, "utf-8");
                if (localeText.indexOf("locale=\"zh-u-co-pinyin") > 0)
                {
                    collator = Collator.getInstance(Locale.CHINA);
                } else if (localeText.indexOf("locale=\"zh_hant-u") > 0)
                {
                    collator = Collator.getInstance(Locale.TAIWAN);
                } else if (localeText.indexOf("en-u-ks-level1-ka-shifted") > 0)
                {
                    collator = Collator.getInstance(Locale.US);
                } else
                {
                    collator = Collator.getInstance();
                }
                collator.setStrength(Collator.PRIMARY);
                reader.seek(offset2);

                keyData = readKeySection(sizes);

                if (keyBlockCount > 10000000 || keyBlockCount <= 0) return false;
                keyBlocks = new KeyBlockInfo[(int) keyBlockCount];
                for (int i = 0; i < keyBlockCount; i++)
                {
                    keyBlocks[i] = new KeyBlockInfo();
                }
                long keyDataLen = sizes[0];
                parseKeyBlockIndex(keyData, keyDataLen, encoding, engineVersion);
                loaded = true;
            } else
            {
                if (engineVersion == 2)
                {
                    keyBlockCount = reader.readLong();
                    keyCount = reader.readLong();
                    long keyBlockInfoDecompSize = reader.readLong();
                    long keyBlockInfoPackedSize = reader.readLong();
                    recordOffset = reader.readLong();
                    reader.readInt();
                    int dataType = reader.readInt();
                    byte[] iv = new byte[4];
                    reader.read(iv, 0, 4);

                    if (dataType == 33554432)
                    {
                        int packedLen = (int) (keyBlockInfoPackedSize - 8);
                        if (packedLen > 100000000 || packedLen <= 0) return false;
                        decodedKeys = new byte[packedLen > 33000 ? packedLen : 33000];
                        reader.read(decodedKeys, 0, packedLen);
                        if (encrypted == 2)
                        {
                            decryptBlock(decodedKeys, packedLen, iv, 0);
                        }

                        if (keyBlockInfoDecompSize > 100000000 || keyBlockInfoDecompSize <= 0) return false;
                        keyData = new byte[(int) keyBlockInfoDecompSize];
                        if (inflateBlock(decodedKeys, packedLen, keyData) == 0) return false;
                    } else
                    {
                        int packedLen = (int) (keyBlockInfoPackedSize - 8);
                        if (packedLen > 100000000 || packedLen <= 0) return false;
                        keyData = new byte[packedLen];
                        reader.read(keyData);

                        if (encrypted == 2)
                        {
                            decryptBlock(keyData, packedLen, iv, 0);
                        }
                    }
                    if (keyBlockCount > 10000000 || keyBlockCount <= 0) return false;
                    keyBlocks = new KeyBlockInfo[(int) keyBlockCount];
                    for (int i = 0; i < keyBlockCount; i++)
                    {
                        keyBlocks[i] = new KeyBlockInfo();
                    }
                    parseKeyBlockIndex(keyData, keyBlockInfoDecompSize, encoding, engineVersion);
                    keyDataOffset = reader.position();
                    recordOffset += keyDataOffset;
                    reader.seek(recordOffset);
                    recordBlockCount = reader.readLong();
                    recordCount = reader.readLong();
                    reader.readLong();
                    reader.readLong();
                    int recordInfoLength = (int) recordBlockCount * 2;
                    if (recordInfoLength > 10000000 || recordInfoLength <= 0) return false;
                    recordInfo = new long[recordInfoLength];
                    reader.readLongs(recordInfo, recordInfoLength);
                    recordOffset = reader.position();
                } else
                {
                    keyBlockCount = reader.readInt();
                    keyCount = reader.readInt();
                    long keyDataLen = reader.readInt();
                    recordOffset = reader.readInt();
                    if (keyDataLen > 10000000 || keyDataLen <= 0) return false;
                    keyData = new byte[(int) keyDataLen];
                    reader.read(keyData);

                    if (keyBlockCount > 10000000 || keyBlockCount <= 0) return false;
                    keyBlocks = new KeyBlockInfo[(int) keyBlockCount];
                    for (int i = 0; i < keyBlockCount; i++)
                    {
                        keyBlocks[i] = new KeyBlockInfo();
                    }
                    parseKeyBlockIndex(keyData, keyDataLen, encoding, engineVersion);
                    keyDataOffset = reader.position();
                    recordOffset += keyDataOffset;
                    reader.seek(recordOffset);
                    recordBlockCount = reader.readInt();
                    recordCount = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    int recordInfoLength = (int) recordBlockCount * 2;
                    if (recordInfoLength > 10000000 || recordInfoLength <= 0) return false;
                    recordInfoV1 = new int[recordInfoLength];
                    if (recordInfoLength > 1000000) return false;
                    reader.readInts(recordInfoV1, recordInfoLength);
                    recordOffset = reader.position();
                    decodedKeys = new byte[RECORD_BLOCK_SIZE];
                }
                loaded = true;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (loaded)
        {
            int resultSum = MainApp.resultSum;
            if (keyPool == null)
            {
                keyPool = new SortKey[resultSum];
                for (int i = 0; i < resultSum; i++)
                {
                    keyPool[i] = new SortKey();
                }
            }
            if (recordPool == null)
            {
                recordPool = new SortKey[resultSum];
                for (; poolIdx < resultSum; poolIdx++)
                {
                    recordPool[poolIdx] = new SortKey();
                }
            }

            template = (encoding == 2) ? MainApp.utf16Template : MainApp.utf8Template;
        }
        return loaded;
    }

    public byte[] readRecordBlock(long blockIndex, byte[] reuse, int[] sizeHolder)
    {
        long offset = -2;
        try
        {
            offset = reader.position();
        } catch (IOException ex)
        {
        }
        byte[] dest;
        if (blockIndex - cachedBlockIndex == 1 && offset == cachedBlockOffset)
        {
            dest = decodeRecordBlock(blockIndex, reuse, sizeHolder);
        } else
        {
            dest = null;
        }
        if (dest == null) dest = decodeRecordBlockAt(blockIndex, reuse, sizeHolder);
        if (dest == null)
        {
            cachedBlockIndex = -1;
            cachedBlockOffset = -1;
            return null;
        }
        try
        {
            cachedBlockOffset = reader.position();
        } catch (IOException ex)
        {
            cachedBlockOffset = -1;
        }
        cachedBlockIndex = blockIndex;
        return dest;
    }

    public byte[] readRecordAt(StatsPair span)
    {
        synchronized (lock)
        {
            long[] out = {span.start};
            long block = findRecordBlock(out);
            if (block < 0) return null;
            if (readRecordByOffset(block) == null) return null;
            if (out[0] >= 0 && out[0] < recordBufLen)
            {
                if (span.end == 0) span.end = recordBufLen - out[0];

                if (compareFolded(recordBuf, (int) out[0], template.linkPrefix, 0, template.linkPrefix.length))
                {
                    while (recordBuf[(int) (out[0] + span.end - 1)] == 0 && span.end > 0)
                    {
                        span.end--;
                    }
                    if (encoding == 2 && span.end % 2 != 0) span.end++;
                    String word = decodeText(recordBuf, (int) (out[0] + template.linkPrefix.length), (int) (span.end - template.linkPrefix.length), encoding);
                    int strLen = word.indexOf("\r");
                    if (strLen < 0) strLen = word.indexOf("\n");
                    if (findKeyPosition((strLen > 0 ? word.substring(0, strLen) : word).replace("\u0000", ""), span, true))
                    {
                        out[0] = span.start;
                        block = findRecordBlock(out);
                        if (block < 0) return null;
                        if (readRecordByOffset(block) == null) return null;
                        if (out[0] < 0 || out[0] >= recordBufLen) return null;
                        if (span.end == 0) span.end = recordBufLen - out[0];
                    }
                }
                span.start = out[0];
                return recordBuf;
            }
            return null;
        }
    }

    public int lookupWithVariant(String rawInput, String searchWord, List<SortKey> buffer, int limit, int priority)
    {
        byte[] key = encodeText(searchWord, encoding, true);
        if (key == null) return 0;

        int blockIndex0 = findKeyIndexFor(searchWord, key);
        if (blockIndex0 < 0) return 0;
        if (!ensureKeyLoaded(blockIndex0)) return 0;
        long keySize = sumKeySizes(blockIndex0);

        int high = entryCount - 1;
        int mid = 0;
        int low = 0;
        boolean found = false;
        int count = 0;
        while (low <= high)
        {
            mid = (low + high) / 2;
            long total = compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, false);
            if (total < 0)
            {
                high = mid - 1;
                continue;
            }
            if (total > 0)
            {
                low = mid + 1;
                continue;
            }
            for (; mid >= 0 && compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, false) == 0; mid--)
            {
            }
            if (mid == -1 && blockIndex0 > 0)
            {
                blockIndex0--;
                if (ensureKeyLoaded(blockIndex0))
                {
                    keySize -= entryCount;
                    for (mid = entryCount - 1; mid >= 0; mid--)
                    {
                        if (compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, false) != 0) break;
                    }
                } else
                {
                    blockIndex0++;
                    if (!ensureKeyLoaded(blockIndex0)) return 0;
                }
            }
            mid++;
            SortKey tmp;
            if (MainApp.mergeShow)
            {
                tmp = obtainEntry();
                tmp.numeric = stripKey;
                tmp.priority = dictIndex;
                tmp.kind = priority;
            } else
            {
                tmp = null;
            }
            long cursor = keySize + mid;
            int matchedSoFar = -1;
            int exactIndex = 0;
            int caseIndex = 0;
            while (true)
            {
                if (mid >= entryCount)
                {
                    blockIndex0++;
                    keySize += entryCount;
                    if (!ensureKeyLoaded(blockIndex0)) break;
                    cursor = keySize;
                    mid = 0;
                }
                if (compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, false) != 0) break;
                String kkey = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                switch (MainApp.langTrans)
                {
                case 1:
                    kkey = PinyinInitialsUtil.convert(kkey, false, false);
                    break;
                case 2:
                    if (encoding != 3) kkey = PinyinUtil.convert(kkey, false, false);
                    break;
                case 4:
                    kkey = PinyinInitialsUtil.convert(kkey, false, true);
                    break;
                case 5:
                    if (encoding != 3) kkey = PinyinUtil.convert(kkey, false, true);
                    break;
                default:
                    break;
                }
                if (MainApp.mergeShow)
                {
                    if (kkey.equals(searchWord))
                    {
                        if (kkey.equals(tmp.text))
                        {
                            matchedSoFar = exactIndex++;
                        } else
                        {
                            tmp.text = kkey;
                            exactIndex++;
                            matchedSoFar = 0;
                        }
                    } else if (kkey.equalsIgnoreCase(searchWord))
                    {
                        if (tmp.text != null && tmp.text.equals(searchWord))
                        {
                            matchedSoFar = exactIndex + caseIndex;
                            caseIndex++;
                        } else
                        {
                            tmp.text = kkey;
                            caseIndex++;
                            matchedSoFar = -1;
                        }
                    } else
                    {
                        if (tmp.text == null) tmp.text = kkey;
                        matchedSoFar = -1;
                    }
                    tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, matchedSoFar);
                } else
                {
                    tmp = obtainEntry();
                    tmp.numeric = stripKey;
                    tmp.priority = dictIndex;
                    tmp.kind = priority;
                    tmp.text = kkey;
                    tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, matchedSoFar);
                    insertEntry(rawInput, MainApp.langTrans == 3 ? searchWord : rawInput, buffer, tmp);
                }
                mid++;
                cursor++;
            }

            if (MainApp.mergeShow)
            {
                insertEntry(rawInput, MainApp.langTrans == 3 ? searchWord : rawInput, buffer, tmp);
            }

            if (limit == 0) return 1;
            found = true;
            count = 1;
            break;
        }

        if (!found)
        {
            for (; mid <= low && mid < entryCount; mid++)
            {
                if (compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, true) == 0)
                {
                    found = true;
                    break;
                }
            }
        }
        if (!found) return 0;

        long cursor = keySize + mid;
        while (count < limit)
        {
            if (mid >= entryCount)
            {
                blockIndex0++;
                if (!ensureKeyLoaded(blockIndex0)) return count;
                mid = -1;
            } else
            {
                if (compareKeyText(key, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, true) != 0) return count;
                SortKey tmp = obtainEntry();
                tmp.text = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
                switch (MainApp.langTrans)
                {
                case 1:
                    tmp.text = PinyinInitialsUtil.convert(tmp.text, false, false);
                    break;
                case 2:
                    if (encoding != 3) tmp.text = PinyinUtil.convert(tmp.text, false, false);
                    break;
                case 4:
                    tmp.text = PinyinInitialsUtil.convert(tmp.text, false, true);
                    break;
                case 5:
                    if (encoding != 3) tmp.text = PinyinUtil.convert(tmp.text, false, true);
                    break;
                default:
                    break;
                }
                tmp.numeric = stripKey;
                tmp.priority = dictIndex;
                tmp.addRange(keyOffsets[mid], keyLengths[mid], cursor, -1);
                tmp.kind = priority;
                insertEntry(rawInput, MainApp.langTrans == 3 ? searchWord : rawInput, buffer, tmp);
                count++;
                cursor++;
            }
            mid++;
        }
        return count;
    }

    public final int indexOfBytesFolded(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i <= max; i++)
        {
            if (dst[i] != src[0] && (dst[i] < 65 || dst[i] > 90 || dst[i] + 32 != src[0])) continue;
            boolean hit = true;
            for (int j = 1; j < n; j++)
            {
                int b = dst[i + j];
                if (b >= 65 && b <= 90) b = (byte) (b + 32);
                if (b != src[j])
                {
                    hit = false;
                    break;
                }
            }
            if (hit) return i;
        }
        return -1;
    }

    public int compareUtf16Prefix(byte[] inputKey, int entryBlockIndex, int entryBlockLimit, byte[] indexKey, boolean caseSensitive, boolean exactMatch)
    {
        if (indexKey.length == 0) return 0;
        else if (indexKey.length > entryBlockLimit) return -1000;

        int j = 0;
        for (; j < indexKey.length - 1; j += 2)
        {
            byte b1 = indexKey[j];
            byte b2 = inputKey[entryBlockIndex + j];
            byte b3 = indexKey[j + 1];
            byte b4 = inputKey[entryBlockIndex + j + 1];

            if (b1 == 63 && b3 == 0) continue;
            if (b3 != b4) return -1 - j;
            if (!caseSensitive && b3 == 0)
            {
                if (toLowerByte(b1) != toLowerByte(b2)) return -1 - j;
            } else if (b1 != b2) return -1 - j;
        }

        if (exactMatch && indexKey.length != entryBlockLimit)
        {
            return -1 - j;
        }

        return j;
    }

    public long sumKeySizes(long blockIndex0)
    {
        if (!loaded) return -1;
        int limit = keyBlocks.length;
        long result = 0;
        for (int i = 0; i < limit && i < blockIndex0; i++)
        {
            result += keyBlocks[i].entryCount;
        }
        return result;
    }

    public void setUserCss(String css)
    {
        if (loaded) userCss = encodeText(css, encoding, false);
    }

    public void setScriptLink(boolean withLink, String path)
    {
        hasScript = withLink;
        if (hasScript)
        {
            String temp = "<script src=\"" + path;
            temp += ".js\"></script>";
            if (!loaded) return;
            scriptBytes = encodeText(temp, encoding, false);
        } else
        {
            scriptBytes = null;
        }
    }

    public boolean hasFont()
    {
        return hasFont;
    }

    public boolean findKeyPositionCollated(String word, StatsPair bounds, boolean exact)
    {
        if (word == null) return false;

        String key = word;
        if (encoding == 3) key = PinyinUtil.convert(word, false, true);

        int blockIndex0 = findKeyIndexFor(key, null);
        if (blockIndex0 < 0) return false;
        if (!ensureKeyLoaded(blockIndex0)) return false;

        int j = entryCount - 1;
        int i = 0;
        while (i <= j)
        {
            int mid = (i + j) / 2;
            String kword = decodeText(decodedKeys, keyStarts[mid], keyByteLens[mid], encoding);
            int result = collator.compare(key, kword);
            if (result < 0)
            {
                j = mid - 1;
                continue;
            }
            if (result > 0)
            {
                i = mid + 1;
                continue;
            }
            if (exact)
            {
                for (int k = 0; k < 10; k++)
                {
                    int prev = mid - k;
                    if (prev <= 0) break;
                    kword = decodeText(decodedKeys, keyStarts[prev], keyByteLens[prev], encoding);
                    result = collator.compare(key, kword);
                    if (result == 0)
                    {
                        mid = prev;
                        break;
                    }
                }
            }
            if (result != 0)
            {
                for (int k = 0; k < 10; k++)
                {
                    int next = mid + k;
                    if (next > entryCount - 1) break;
                    kword = decodeText(decodedKeys, keyStarts[next], keyByteLens[next], encoding);
                    if (collator.compare(key, kword) == 0)
                    {
                        mid = next;
                        break;
                    }
                }
            }
            bounds.start = keyOffsets[mid];
            bounds.end = keyLengths[mid];

            if (bounds.end == 0 && mid == entryCount - 1 && ensureKeyLoaded(blockIndex0 + 1) && entryCount > 0)
            {
                bounds.end = keyOffsets[0] - bounds.start;
            }
            return true;
        }
        return false;
    }

    public int findKeyIndexByString(String word)
    {
        if (!loaded) return -1;
        if (word == null || word.length() == 0) return 0;

        String frontWord, aword;
        int i = 0, j = keyBlocks.length - 1, mid = 0;
        while (i <= j)
        {
            mid = (i + j) / 2;
            frontWord = decodeText(keyData, keyBlocks[mid].firstKeyStart, keyBlocks[mid].firstKeyLength, encoding);
            aword = decodeText(keyData, keyBlocks[mid].lastKeyStart, keyBlocks[mid].lastKeyLength, encoding);
            if (collator.compare(word, frontWord) < 0)
            {
                j = mid - 1;
                continue;
            }
            if (collator.compare(word, aword) <= 0) return mid;
            i = mid + 1;
        }

        mid = i; // the block after the word: the first whose words may begin with it

        if (mid < keyBlocks.length)
        {
            frontWord = decodeText(keyData, keyBlocks[mid].firstKeyStart, keyBlocks[mid].firstKeyLength, encoding);
            for (int n = word.length(), m = frontWord.length(); n < m; n++)
            {
                if (collator.compare(word, frontWord.substring(0, n)) == 0) return mid;
            }

            aword = decodeText(keyData, keyBlocks[mid].lastKeyStart, keyBlocks[mid].lastKeyLength, encoding);
            for (int n = word.length(), m = aword.length(); n < m; n++)
            {
                if (collator.compare(word, aword.substring(0, n)) == 0) return mid;
            }
        }
        return -2;
    }

    public final int indexOfUtf16(byte[] dstBuf, int offset, int byteMax, byte[] keyBytes)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - keyBytes.length;
        int n = keyBytes.length;
        for (; offset < max; offset += 2)
        {
            if (dstBuf[offset] == keyBytes[0] && dstBuf[offset + 1] == keyBytes[1])
            {
                boolean hit = true;
                for (int j = 2; j < n - 1; j += 2)
                {
                    if (dstBuf[offset + j] != keyBytes[j] || dstBuf[offset + j + 1] != keyBytes[j + 1])
                    {
                        hit = false;
                        break;
                    }
                }
                if (hit) return offset;
            }
        }
        return -1;
    }

    public int compareUtf8Prefix(byte[] inputKey, int entryBlockIndex, int entryBlockLimit, byte[] indexKey, boolean caseSensitive, boolean exactMatch)
    {
        if (indexKey.length == 0) return 0;
        else if (indexKey.length > entryBlockLimit) return -1000;

        int j = 0, dropCount = 0;
        for (; j < indexKey.length; j++)
        {
            byte b1 = indexKey[j];
            byte b2 = inputKey[entryBlockIndex + dropCount + j];
            if (b1 == 63)
            {
                // '?' matches a whole UTF-8 sequence
                if (b2 >= -64 && b2 <= -33) dropCount++;
                if (b2 >= -32 && b2 <= -17) dropCount += 2;
                if (b2 >= -16 && b2 <= -9) dropCount += 3;
                if (b2 >= -8 && b2 <= -5) dropCount += 4;
                if (b2 >= -4 && b2 <= -3) dropCount += 5;
            } else if (caseSensitive)
            {
                if (b1 != b2) return -1 - j;
            } else if (toLowerByte(b1) != toLowerByte(b2))
            {
                return -1 - j;
            }
        }

        if (exactMatch && indexKey.length != entryBlockLimit - dropCount) return -1 - j;

        return dropCount + j;
    }

    public long countEntriesFrom(long block)
    {
        if (ensureKeyLoaded(block))
        {
            getKeySize((int) block);
            return entryCount;
        }
        return 0;
    }

    public Typeface getFont()
    {
        return font;
    }

    public boolean findKeyPositionFolded(String word, StatsPair bounds, boolean exact)
    {
        String key;
        if (encoding == 3) key = PinyinUtil.convert(word, false, true);
        else key = word;

        byte[] inputKey = encodeText(key, encoding, true);
        if (inputKey == null) return false;

        int blockIndex0 = findKeyIndexFor(key, inputKey);
        if (blockIndex0 < 0) return false;
        if (!ensureKeyLoaded(blockIndex0)) return false;

        int j = entryCount - 1;
        int i = 0;
        while (i <= j)
        {
            int mid = (i + j) / 2;
            int result = compareKeyText(inputKey, decodedKeys, keyStarts[mid], keyByteLens[mid], encoding, false);
            if (result < 0)
            {
                j = mid - 1;
                continue;
            }
            if (result > 0)
            {
                i = mid + 1;
                continue;
            }
            if (exact)
            {
                for (int k = 0; k < 10; k++)
                {
                    int prev = mid - k;
                    if (prev <= 0) break;
                    result = compareBytes(inputKey, decodedKeys, keyStarts[prev], keyByteLens[prev]);
                    if (result == 0)
                    {
                        mid = prev;
                        break;
                    }
                }
                for (int k = 1; k < 10 && mid > 0; mid--, k++)
                {
                    if (compareBytes(inputKey, decodedKeys, keyStarts[mid - 1], keyByteLens[mid - 1]) != 0) break;
                }
            }
            if (result != 0)
            {
                for (int k = 0; k < 10; k++)
                {
                    int next = mid + k;
                    if (next > entryCount - 1) break;
                    if (compareBytes(inputKey, decodedKeys, keyStarts[next], keyByteLens[next]) == 0)
                    {
                        mid = next;
                        break;
                    }
                }
            }
            bounds.start = keyOffsets[mid];
            bounds.end = keyLengths[mid];

            if (bounds.end == 0 && mid == entryCount - 1 && ensureKeyLoaded(blockIndex0 + 1) && entryCount > 0)
            {
                bounds.end = keyOffsets[0] - bounds.start;
            }
            return true;
        }
        return false;
    }

    public final int indexOfUtf16Folded(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i < max; i += 2)
        {
            int b1 = dst[i];
            byte b2 = dst[i + 1];
            if (b2 == 0 && b1 >= 65 && b1 <= 90) b1 = (byte) (b1 + 32);
            if (b1 == src[0] && b2 == src[1])
            {
                boolean hit = true;
                for (int j = 2; j < n - 1; j += 2)
                {
                    int c1 = dst[i + j];
                    byte c2 = dst[i + j + 1];
                    if (c2 == 0 && c1 >= 65 && c1 <= 90) c1 = (byte) (c1 + 32);
                    if (c1 != src[j] || c2 != src[j + 1])
                    {
                        hit = false;
                        break;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public int searchInRecord(byte[] dst, int offset, int byteMax, byte[] src, boolean caseSensitive, boolean skipTags)
    {
        int enc = this.encoding;
        if (skipTags)
        {
            return enc != 0
                    ? enc != 2 ? caseSensitive ? indexOfBytesSkipTags(dst, offset, byteMax, src) : indexOfBytesTagAware(dst, offset, byteMax, src) : caseSensitive ? indexOfUtf16Tag(dst, offset, byteMax, src) : indexOfUtf16TagFold(dst, offset, byteMax, src)
                    : caseSensitive ? indexOfGbkTag(dst, offset, byteMax, src) : indexOfGbkTagFold(dst, offset, byteMax, src);
        }
        return enc != 0
                ? enc != 2 ? caseSensitive ? indexOfBytes(dst, offset, byteMax, src) : indexOfBytesFolded(dst, offset, byteMax, src) : caseSensitive ? indexOfUtf16(dst, offset, byteMax, src) : indexOfUtf16Folded(dst, offset, byteMax, src)
                : caseSensitive ? indexOfBytesHtmlSkip(dst, offset, byteMax, src) : indexOfGbkFolded(dst, offset, byteMax, src);
    }

    public long getKeySize(int index)
    {
        if (index < keyBlocks.length) return keyBlocks[index].entryCount;
        return 0;
    }

    public String getDictPath()
    {
        return dictPath;
    }

    public byte[] readRecordByOffset(long targetIndex)
    {
        if (targetIndex == cachedRecordIndex)
        {
            return recordBuf;
        }
        long offset = -2;
        try
        {
            offset = reader.position();
        } catch (IOException ex)
        {
        }

        boolean ok = targetIndex - cachedRecordIndex == 1 && offset == cachedRecordOffset && readRecordCache(targetIndex) != null;

        if (!ok)
        {
            ok = readRecordData(targetIndex) != null;
        }

        if (!ok)
        {
            cachedRecordIndex = -1;
            cachedRecordOffset = -1;
            return null;
        }
        try
        {
            cachedRecordOffset = reader.position();
        } catch (IOException ex)
        {
            cachedRecordOffset = -1;
        }
        cachedRecordIndex = targetIndex;
        return recordBuf;
    }

    public final int indexOfBytesHtmlSkip(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        // counts consecutive high bytes to keep double-byte characters aligned
        int k = 0;
        for (int i = offset; i <= max; i++)
        {
            if (dst[i] < 0) k++;
            else k = 0;
            if (dst[i] == '<' && k % 2 == 0)
            {
                while (++i <= max && dst[i] != '>')
                {
                }
            } else if (dst[i] == src[0] && (src[0] >= 0 || k % 2 != 0))
            {
                boolean hit = true;
                for (int l = 1; l < n; l++)
                {
                    if (dst[i + l] != src[l])
                    {
                        hit = false;
                        break;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public String getFileUrl()
    {
        return fileUrl;
    }

    public int getDictIndex()
    {
        return dictIndex;
    }

    public final int indexOfGbkFolded(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        int k = 0;
        for (int i = offset; i <= max; i++)
        {
            int b = dst[i];
            if (k % 2 == 0 && b >= 65 && b <= 90)
            {
                b = (byte) (b + 32);
            }
            if (b < 0) k++;
            else k = 0;
            if (b == src[0] && (src[0] >= 0 || k % 2 != 0))
            {
                boolean hit = true;
                for (int l = 1; l < n; l++)
                {
                    int c = dst[i + l];
                    if (c >= 65 && c <= 90)
                    {
                        c = (byte) (c + 32);
                    }
                    if (c != src[l])
                    {
                        hit = false;
                        break;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public int getVersion()
    {
        return engineVersion;
    }

    public final int indexOfBytesSkipTags(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i <= max; i++)
        {
            if (dst[i] == '<')
            {
                while (++i <= max && dst[i] != '>')
                {
                }
            } else if (dst[i] == src[0])
            {
                boolean hit = true;
                int k = 0;
                for (int j = 1; j < n; j++)
                {
                    if (dst[i + j + k] != src[j])
                    {
                        if (dst[i + j + k] != '<')
                        {
                            hit = false;
                            break;
                        }
                        do
                        {
                            k++;
                        } while (i + j + k <= max && dst[i + j + k] != '>');
                        k++;
                        j--;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public final int indexOfBytesTagAware(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i <= max; i++)
        {
            if (dst[i] == '<')
            {
                while (++i <= max && dst[i] != '>')
                {
                }
            } else if (dst[i] == src[0] || dst[i] >= 65 && dst[i] <= 90 && dst[i] + 32 == src[0])
            {
                boolean hit = true;
                int k = 0;
                for (int j = 1; j < n; j++)
                {
                    int b2 = dst[i + j + k];
                    if (b2 >= 65 && b2 <= 90) b2 = (byte) (b2 + 32);
                    if (b2 != src[j])
                    {
                        if (dst[i + j + k] != '<')
                        {
                            hit = false;
                            break;
                        }
                        do
                        {
                            k++;
                        } while (i + j + k <= max && dst[i + j + k] != '>');
                        k++;
                        j--;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public void close()
    {
        if (loaded)
        {
            reader.close();
        }
    }

    public final int indexOfUtf16Tag(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i < max; i += 2)
        {
            if (dst[i] == '<' && dst[i + 1] == 0)
            {
                do
                {
                    i += 2;
                } while (i < max && (dst[i] != '>' || dst[i + 1] != 0));
            } else if (dst[i] == src[0] && dst[i + 1] == src[1])
            {
                boolean hit = true;
                int k = 0;
                for (int j = 2; j < n - 1; j += 2)
                {
                    if (dst[i + j + k] != src[j] || dst[i + j + k + 1] != src[j + 1])
                    {
                        if (dst[i + j + k] == '<' && dst[i + j + k + 1] == 0)
                        {
                            for (k += 2; i + j + k < max && (dst[i + j + k] != '>' || dst[i + j + k + 1] != 0); k += 2)
                            {
                            }
                            j -= 2;
                            k += 2;
                            continue;
                        }
                        hit = false;
                        break;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public void resetCache()
    {
        blockIndex = -100;
        blockOffset = 0;
    }

    public final int indexOfUtf16TagFold(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        for (int i = offset; i < max; i += 2)
        {
            int b1 = dst[i];
            byte b2 = dst[i + 1];
            if (dst[i] == '<' && dst[i + 1] == 0)
            {
                do
                {
                    i += 2;
                } while (i < max && (dst[i] != '>' || dst[i + 1] != 0));
            } else
            {
                if (b2 == 0 && b1 >= 65 && b1 <= 90)
                {
                    b1 = (byte) (b1 + 32);
                }
                if (b1 == src[0] && b2 == src[1])
                {
                    boolean hit = true;
                    int k = 0;
                    for (int j = 2; j < n - 1; j += 2)
                    {
                        int c1 = dst[i + j + k];
                        byte c2 = dst[i + j + k + 1];
                        if (c2 == 0 && c1 >= 65 && c1 <= 90)
                        {
                            c1 = (byte) (c1 + 32);
                        }
                        if (c1 != src[j] || c2 != src[j + 1])
                        {
                            if (dst[i + j + k] != '<' || dst[i + j + k + 1] != 0)
                            {
                                hit = false;
                                break;
                            }
                            for (k += 2; i + j + k < max && (dst[i + j + k] != '>' || dst[i + j + k + 1] != 0); k += 2)
                            {
                            }
                            j -= 2;
                            k += 2;
                        }
                    }
                    if (hit) return i;
                }
            }
        }
        return -1;
    }

    public long getRecordBlockCount()
    {
        return recordBlockCount;
    }

    public final int indexOfGbkTag(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        int k = 0;
        for (int i = offset; i <= max; i++)
        {
            if (dst[i] < 0) k++;
            else k = 0;
            if (dst[i] == '<' && k % 2 == 0)
            {
                while (++i <= max && dst[i] != '>')
                {
                }
            } else if (dst[i] == src[0] && (src[0] >= 0 || k % 2 != 0))
            {
                boolean hit = true;
                int l = 0;
                for (int j = 1; j < n; j++)
                {
                    if (dst[i + j + l] != src[j])
                    {
                        if (dst[i + j + l] != '<')
                        {
                            hit = false;
                            break;
                        }
                        do
                        {
                            l++;
                        } while (i + j + l <= max && dst[i + j + l] != '>');
                        l++;
                        j--;
                    }
                }
                if (hit) return i;
            }
        }
        return -1;
    }

    public long getKeyBlockCount()
    {
        return keyBlockCount;
    }

    public final int indexOfGbkTagFold(byte[] dst, int offset, int byteMax, byte[] src)
    {
        int max = (byteMax <= 0 ? recordBufLen : byteMax) - src.length;
        int n = src.length;
        int k = 0;
        for (int i = offset; i <= max; i++)
        {
            int b1 = dst[i];
            if (dst[i] == '<' && k % 2 == 0)
            {
                while (++i <= max && dst[i] != '>')
                {
                }
            } else
            {
                if (k % 2 == 0 && b1 >= 65 && b1 <= 90)
                {
                    b1 = (byte) (b1 + 32);
                }
                if (b1 < 0) k++;
                else k = 0;
                if (b1 == src[0] && (src[0] >= 0 || k % 2 != 0))
                {
                    boolean hit = true;
                    int l = 0;
                    for (int j = 1; j < n; j++)
                    {
                        int b2 = dst[i + j + l];
                        if (b2 >= 65 && b2 <= 90)
                        {
                            b2 = (byte) (b2 + 32);
                        }
                        if (b2 != src[j])
                        {
                            if (dst[i + j + l] != '<')
                            {
                                hit = false;
                                break;
                            }
                            do
                            {
                                l++;
                            } while (i + j + l <= max && dst[i + j + l] != '>');
                            l++;
                            j--;
                        }
                    }
                    if (hit) return i;
                }
            }
        }
        return -1;
    }

    public long getKeyCount()
    {
        return loaded ? keyCount : 0;
    }

    public int getEncoding()
    {
        return encoding;
    }

}
