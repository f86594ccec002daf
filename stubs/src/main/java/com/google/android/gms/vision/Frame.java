/*
 * Stands in for com.google.android.gms.vision.Frame (play-services-vision, not served): holds the
 * bitmap given to a detector. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap mBitmap;

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap b) {
            mFrame.mBitmap = b;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
