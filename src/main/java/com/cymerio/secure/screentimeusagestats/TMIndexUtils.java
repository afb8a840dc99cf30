package com.cymerio.secure.screentimeusagestats;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Sort keys for app labels: Chinese characters become toneless lower-case pinyin, other text is
 * folded to lower-case ASCII, e.g. "微信" gives "wei xin".
 */
public final class TMIndexUtils {
    private static Transliterator sTransliterator;

    private TMIndexUtils() {
    }

    public static synchronized String getPinYinByLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            return "";
        }
        if (sTransliterator == null) {
            sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        return sTransliterator.transliterate(label);
    }
}
