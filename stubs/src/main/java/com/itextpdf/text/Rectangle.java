/*
 * Stands in for com.itextpdf.text.Rectangle (iText 5, AGPL, not to be used here): a page or
 * image size in points, its lower left corner at the origin.
 */
package com.itextpdf.text;

public class Rectangle {
    private final float mWidth;
    private final float mHeight;

    public Rectangle(float w, float h) {
        mWidth = w;
        mHeight = h;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
