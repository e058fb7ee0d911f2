/*
 * Converts text with a single ICU transliterator that is built lazily and kept in a static field.
 * synchronized serialises its creation and its use, and null input yields null.
 */
package cn.velvevik.lib;

import android.icu.text.Transliterator;

/**
 * Despite the name: simplified to traditional Chinese script, through ICU's "Hans-Hant".
 * html and variant make no difference here; markup passes through unchanged.
 */
public class PinyinUtil {
    private static Transliterator trans;

    public static synchronized String convert(String text, boolean html, boolean variant) {
        if (text == null) return null;
        if (trans == null) trans = Transliterator.getInstance("Hans-Hant");
        return trans.transliterate(text);
    }
}
