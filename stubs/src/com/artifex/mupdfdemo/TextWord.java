/*
 * Stand-in for TextWord of the MuPDF android demo (MuPDF is a native renderer, not served): one word
 * of a text line with its box in page coordinates (points, origin top left). MuPDFCore fills it.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class TextWord extends RectF {

    /** The characters of the word. */
    public String w;

    TextWord() {
        super();
        w = "";
    }

    /**
     * Appends one character (or ligature) and widens the box by its bounds.
     */
    void add(String text, float left, float top, float right, float bottom) {
        if (w.isEmpty()) {
            set(left, top, right, bottom);
        } else {
            union(left, top, right, bottom);
        }
        w = w + text;
    }
}
