/*
 * Pairs a text with an integer count in two public, mutable fields.
 */
package org.zenvevex.neshan.model;

/**
 * Simple text + counter holder.
 */
public class TextCount {
    public String text;
    public int count;

    public TextCount(String text, int count) {
        this.text = text;
        this.count = count;
    }
}
