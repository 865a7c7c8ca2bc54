// Stand-in for the EaseMob/Hyphenate IM SDK's util.HanziToPinyin: splits a string into one
// token per character. A Chinese character gets its pinyin (type PINYIN) where the platform's
// ICU transliterator is there to give it (Android 10+), otherwise type UNKNOWN with the character
// itself; any other character is type LATIN with its upper case as target.
package com.hyphenate.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

public class HanziToPinyin {
    private static final HanziToPinyin INSTANCE = new HanziToPinyin();
    private Object transliterator;
    private boolean triedTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    public static HanziToPinyin getInstance() {
        return INSTANCE;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) return tokens;
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
            if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    && block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
                tokens.add(new Token(Token.LATIN, ch, ch.toUpperCase(Locale.ROOT)));
                continue;
            }
            String pinyin = pinyin(ch);
            tokens.add(pinyin == null ? new Token(Token.UNKNOWN, ch, ch) : new Token(Token.PINYIN, ch, pinyin));
        }
        return tokens;
    }

    /** Upper-case pinyin without tone marks, or null when it cannot be had. */
    private synchronized String pinyin(String ch) {
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            if (!triedTransliterator) {
                triedTransliterator = true;
                transliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            if (transliterator == null) return null;
            String out = ((android.icu.text.Transliterator) transliterator).transliterate(ch).trim();
            return out.isEmpty() || !out.matches("[A-Za-z]+") ? null : out.toUpperCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
