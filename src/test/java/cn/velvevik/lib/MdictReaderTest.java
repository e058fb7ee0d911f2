/*
 * Builds small dictionary files with MdxWriter in the external storage folder BlueDict/Dicts and
 * loads them through DictManager. The tests check lookups, page rendering, redirects and resource
 * reads across the raw, LZO and zlib block formats and both record encryptions. Each test calls
 * open with writers configured by writer(), then queries the resulting MdictReader objects.
 * Robolectric supplies the Android environment and a mounted external storage state.
 */
package cn.velvevik.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Dictionaries written by MdxWriter into BlueDict/Dicts, opened through DictManager.init. */
@RunWith(RobolectricTestRunner.class)
public class MdictReaderTest {
    /**
     * Ten bytes stored as a resource in the mdd file and compared byte for byte after reading.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};

    private DictManager open(MdxWriter... writers) throws Exception {
        // Storage is marked mounted so the external storage directory is usable under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueDict/Dicts");
        dir.mkdirs();
        for (MdxWriter w : writers) {
            // Every dictionary gets the same four entries, and "fruit" holds only a link record to
            // "apple". Sorted, they are apple, fruit, pear, zoo, which with two keys per block
            // fill two key blocks and two record blocks.
            w.add("apple", "<b>apple</b> <a href=\"entry://pear\">pear</a> <img src=\"img.png\">")
                    .add("fruit", "@@@LINK=apple").add("pear", "<i>pear</i>").add("zoo", "zoo");
            // File names carry the record compression and encryption, e.g. d00.mdx for raw
            // unencrypted records and d22.mdx for zlib with Salsa20. Writers with different
            // settings therefore never overwrite each other.
            w.write(new File(dir, "d" + w.recComp + w.recEnc + ".mdx"));
        }
        MdxWriter mdd = new MdxWriter();
        mdd.mdd = true;
        mdd.keyComp = 2;
        mdd.add("\\a.css", "b{}".getBytes()).add("\\img.png", PNG).add("\\z.txt", "z".getBytes());
        // One resource file is written per call, named after the first writer so it pairs with
        // that dictionary's file name.
        mdd.write(new File(dir, "d" + writers[0].recComp + writers[0].recEnc + ".mdd"));
        DictManager manager = new DictManager();
        manager.init(RuntimeEnvironment.getApplication());
        return manager;
    }

    private static MdxWriter writer(int keyComp, int recComp, int recEnc, boolean encryptIndex) {
        MdxWriter w = new MdxWriter();
        w.keyComp = keyComp;
        w.recComp = recComp;
        w.recEnc = recEnc;
        w.encryptIndex = encryptIndex;
        return w;
    }

    private static String page(MdictReader dict, String word) {
        List<SortKey> found = new ArrayList<>();
        // Returns null when nothing matches. Otherwise it returns the page of the first match and
        // discards any reported resource errors.
        if (dict.lookupWords(word, found, 10, true, true) == 0) return null;
        return dict.decodeEntries(found.get(0).ranges, new ArrayList<ErrorInfo>(), false);
    }

    @Test
    public void looksUpWordsInRawAndZlibBlocks() throws Exception {
        DictManager manager = open(writer(0, 2, 0, false));
        assertEquals(1, manager.getSpellCount());
        MdictReader dict = manager.getDict(0);
        for (String word : new String[]{"pear", "zoo"}) {
            List<SortKey> found = new ArrayList<>();
            // Both words sit in the second block, so the lookup must read beyond the first block.
            assertEquals(1, dict.lookupWords(word, found, 10, true, true));
            assertEquals(word, found.get(0).text);
        }
        // A missing word yields a count of 0.
        assertEquals(0, dict.lookupWords("plum", new ArrayList<SortKey>(), 10, true, true));
    }

    @Test
    public void rendersPageWithEntryLinkAndRedirect() throws Exception {
        MdictReader dict = open(writer(2, 0, 0, false)).getDict(0);
        List<SortKey> found = new ArrayList<>();
        dict.lookupWords("fruit", found, 10, true, true);
        List<ErrorInfo> resources = new ArrayList<>();
        String html = dict.decodeEntries(found.get(0).ranges, resources, false);
        // Asking for "fruit" yields the page of "apple" with its HTML intact, closed by the body
        // and html end tags.
        assertTrue(html, html.contains("<b>apple</b> <a href=\"entry://pear\">pear</a>"));
        assertTrue(html.endsWith("</body></html>"));
        // The image source named in the entry is reported as a resource entry whose detail is
        // img.png.
        assertEquals("img.png", resources.get(0).detail);
    }

    @Test
    public void readsImageFromMdd() throws Exception {
        MdictReader mdd = open(writer(0, 0, 0, false)).getMddDict(0);
        StatsPair pair = new StatsPair();
        assertTrue(mdd.findKeyPosition("\\img.png", pair, false));
        byte[] data = mdd.readRecordAt(pair);
        assertNotNull(data);
        // The test treats pair.start as the resource's offset within the returned block and
        // pair.end as its length.
        byte[] image = new byte[(int) pair.end];
        System.arraycopy(data, (int) pair.start, image, 0, image.length);
        assertArrayEquals(PNG, image);
    }

    @Test
    public void readsLzoAndEncryptedBlocks() throws Exception {
        // Covers LZO keys and records with XOR-chained records and an encrypted key index, plus
        // zlib with Salsa20 records.
        DictManager manager = open(writer(1, 1, 1, true), writer(2, 2, 2, false));
        assertEquals(2, manager.getEntryCount());
        for (int i = 0; i < 2; i++) {
            String html = page(manager.getDict(i), "fruit");
            assertTrue(html, html.contains("<b>apple</b>"));
            assertTrue(page(manager.getDict(i), "pear").contains("<i>pear</i>"));
        }
    }
}
