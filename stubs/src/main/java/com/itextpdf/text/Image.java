/*
 * Stands in for com.itextpdf.text.Image (iText 5, AGPL, not to be used here): a JPEG or PNG image
 * and its size in pixels, which is its size in points on a page. A JPEG is kept as it is (for
 * DCTDecode); a PNG is decoded through Bitmap and kept as deflated RGB, with any transparency laid
 * over white (the page colour).
 */
package com.itextpdf.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Reads only JPEG and PNG files named by a path, while iText 5 also takes URLs and reads GIF, BMP,
 * TIFF, JPEG 2000 and other formats, so those throw IOException here. A PNG always becomes 8-bit
 * RGB, while iText keeps its grey or palette colour type and bit depth and carries an alpha
 * channel as a soft mask.
 */
public class Image extends Rectangle {
    public static final int ORIGINAL_JPEG = 1;
    public static final int ORIGINAL_PNG = 2;

    private int mOriginalType;
    private byte[] mRawData;
    private int mColorspace;
    private boolean mInverted;
    private float mAbsoluteX = Float.NaN;
    private float mAbsoluteY = Float.NaN;

    protected Image(float w, float h) {
        super(w, h);
    }

    /** Reads a JPEG or PNG file. Throws IOException when it cannot be read or is neither. */
    public static Image getInstance(String filename) throws IOException, DocumentException {
        byte[] data = readFile(filename);
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
            return jpeg(filename, data);
        if (data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
            return png(filename);
        throw new IOException(filename + " is not a recognized imageformat.");
    }

    public void setAbsolutePosition(float x, float y) {
        mAbsoluteX = x;
        mAbsoluteY = y;
    }

    public boolean hasAbsoluteX() {
        return !Float.isNaN(mAbsoluteX);
    }

    public boolean hasAbsoluteY() {
        return !Float.isNaN(mAbsoluteY);
    }

    public float getAbsoluteX() {
        return mAbsoluteX;
    }

    public float getAbsoluteY() {
        return mAbsoluteY;
    }

    /** ORIGINAL_JPEG (raw data is the JPEG file) or ORIGINAL_PNG (raw data is deflated RGB). */
    public int getOriginalType() {
        return mOriginalType;
    }

    public byte[] getRawData() {
        return mRawData;
    }

    /** Number of colour components: 1 (grey), 3 (RGB) or 4 (CMYK). */
    public int getColorspace() {
        return mColorspace;
    }

    /**
     * Fixed at 8 to match the RGB bytes that png() builds, while iText reports the PNG's own
     * depth, which can also be 1, 2, 4 or 16.
     */
    public int getBpc() {
        return 8;
    }

    /** True for an Adobe CMYK JPEG, whose components are stored inverted. */
    public boolean isInverted() {
        return mInverted;
    }

    private static Image jpeg(String filename, byte[] data) throws IOException {
        boolean adobe = false;
        int pos = 2;
        while (pos + 4 <= data.length) {
            if ((data[pos] & 0xFF) != 0xFF) throw new IOException(filename + ": corrupt JPEG");
            int marker = data[pos + 1] & 0xFF;
            if (marker == 0xFF) { // fill byte
                pos++;
                continue;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { // no length
                pos += 2;
                continue;
            }
            int length = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
            if (marker == 0xEE && length >= 7 && pos + 9 <= data.length
                    && new String(data, pos + 4, 5, "US-ASCII").equals("Adobe")) {
                adobe = true;
            }
            boolean sof = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof) {
                if (pos + 10 > data.length) break;
                int height = (data[pos + 5] & 0xFF) << 8 | (data[pos + 6] & 0xFF);
                int width = (data[pos + 7] & 0xFF) << 8 | (data[pos + 8] & 0xFF);
                int components = data[pos + 9] & 0xFF;
                if (width <= 0 || height <= 0 || (components != 1 && components != 3 && components != 4))
                    throw new IOException(filename + ": unsupported JPEG");
                Image image = new Image(width, height);
                image.mOriginalType = ORIGINAL_JPEG;
                image.mRawData = data;
                image.mColorspace = components;
                image.mInverted = components == 4 && adobe;
                return image;
            }
            if (marker == 0xDA) break; // scan data before any frame header
            pos += 2 + length;
        }
        throw new IOException(filename + ": JPEG without a frame header");
    }

    private static Image png(String filename) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        if (bitmap == null) throw new IOException(filename + ": PNG cannot be decoded");
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int[] row = new int[width];
            byte[] rgb = new byte[width * 3];
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
                for (int y = 0; y < height; y++) {
                    bitmap.getPixels(row, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int c = row[x];
                        int a = c >>> 24;
                        rgb[x * 3] = (byte) overWhite((c >> 16) & 0xFF, a);
                        rgb[x * 3 + 1] = (byte) overWhite((c >> 8) & 0xFF, a);
                        rgb[x * 3 + 2] = (byte) overWhite(c & 0xFF, a);
                    }
                    out.write(rgb);
                }
            }
            Image image = new Image(width, height);
            image.mOriginalType = ORIGINAL_PNG;
            image.mRawData = bytes.toByteArray();
            image.mColorspace = 3;
            return image;
        } finally {
            bitmap.recycle();
        }
    }

    private static int overWhite(int value, int alpha) {
        return (value * alpha + 255 * (255 - alpha) + 127) / 255;
    }

    private static byte[] readFile(String filename) throws IOException {
        File f = new File(filename);
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(f.length(), Integer.MAX_VALUE)));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
