// Stand-in for Baidu's OCR SDK: one recognised line.
package com.baidu.ocr.sdk.model;

public class WordSimple {
    public final String words;

    public WordSimple(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
