/*
 * Converts text with one ICU transliterator, created on the first non-null call and cached in a
 * static field. synchronized covers both that creation and every use of the shared instance, and
 * null input returns null.
 */
package cn.velvevik.lib;

import android.icu.text.Transliterator;

/**
 * Despite the name: traditional to simplified Chinese script, through ICU's "Hant-Hans".
 * html and variant make no difference here; markup passes through unchanged.
 */
public class PinyinInitialsUtil {
    private static Transliterator trans;

    public static synchronized String convert(String text, boolean html, boolean variant) {
        if (text == null) return null;
        if (trans == null) trans = Transliterator.getInstance("Hant-Hans");
        return trans.transliterate(text);
    }
}
