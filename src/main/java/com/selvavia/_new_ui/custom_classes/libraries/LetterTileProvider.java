package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.Locale;

/**
 * Letter tile avatars: a square in a colour picked from the key (the same key always gets the
 * same colour) with the first letter of the name in the middle.
 */
public class LetterTileProvider {

    private final TextPaint mPaint = new TextPaint();
    private final Rect mBounds = new Rect();
    private final int[] mColors;
    private final int mDefaultColor;

    public LetterTileProvider(Context context) {
        final Resources res = context.getResources();
        TypedArray colors = res.obtainTypedArray(R.array.letter_tile_colors);
        mDefaultColor = res.getColor(R.color.letter_tile_default_color);
        mColors = new int[colors.length()];
        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = colors.getColor(i, mDefaultColor);
        }
        colors.recycle();

        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setColor(res.getColor(R.color.letter_tile_font_color));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
    }

    /**
     * Null when the name is empty or does not start with a letter or digit, so the caller can show
     * its generic picture instead.
     */
    public Bitmap getLetterTile(String name, String key, int width, int height) {
        if (TextUtils.isEmpty(name) || width <= 0 || height <= 0) {
            return null;
        }
        final char firstChar = name.trim().isEmpty() ? ' ' : name.trim().charAt(0);
        if (!Character.isLetterOrDigit(firstChar)) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(pickColor(key));

        final String letter = String.valueOf(firstChar).toUpperCase(Locale.getDefault());
        mPaint.setTextSize(Math.min(width, height) * 0.6f);
        mPaint.getTextBounds(letter, 0, letter.length(), mBounds);
        canvas.drawText(letter, width / 2f, height / 2f - (mBounds.top + mBounds.bottom) / 2f, mPaint);
        return bitmap;
    }

    /** A colour that stays the same for the same key; the default colour for an empty key. */
    public int pickColor(String key) {
        if (TextUtils.isEmpty(key) || mColors.length == 0) {
            return mDefaultColor;
        }
        return mColors[Math.abs(key.hashCode() % mColors.length)];
    }
}
