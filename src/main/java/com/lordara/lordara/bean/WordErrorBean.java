package com.lordara.lordara.bean;

/**
 * A word the word filter rejected.
 */
public class WordErrorBean {
    private String word;

    public String getWord() {
        return word;
    }
}
