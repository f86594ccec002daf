/*
 * Stands in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision, not
 * served). Plain stand-in: no network, no Play Services. It is never operational (as when the
 * Play Services detector is missing) and detects nothing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class BarcodeDetector {
    private final int mFormats;

    private BarcodeDetector(int formats) {
        mFormats = formats;
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Barcode> detect(Frame f) {
        return new SparseArray<>();
    }

    public static class Builder {
        private int mFormats = 0;

        public Builder(Context c) {
        }

        public Builder setBarcodeFormats(int f) {
            mFormats = f;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
