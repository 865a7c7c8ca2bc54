package com.lordara.lordara.helper.contact;

import android.icu.text.Transliterator;

/**
 * Turns Chinese characters into their pinyin, for sorting and searching names by letter.
 */
public class CharacterParser {

    private static CharacterParser instance;
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    /**
     * The pinyin of each Chinese character in lower case without tones and without spaces, e.g.
     * "北京" gives "beijing"; other characters stay as they are.
     */
    public synchronized String getSelling(String chs) {
        if (chs == null) {
            return "";
        }
        return transliterator.transliterate(chs).replace(" ", "");
    }
}
