/*
 * Keeps the field's content as plain comma-separated text and lays replacement spans over the
 * keyword ranges, so only the drawing changes. format first strips the chips it added earlier,
 * then, when asked for tags, walks the text comma by comma, trims spaces and spans each non-empty
 * keyword with a TagSpan. TagSpan widens each keyword by its padding on both sides and paints a
 * rounded, faded copy of the text colour behind it. The shown code adds chips only inside format.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;

/**
 * Comma-separated keyword field. format(true) draws each keyword as a tag chip; the text itself
 * stays "a,b,c", so getText() gives the keywords as they are saved.
 */
public class TagEditText extends AppCompatMultiAutoCompleteTextView {

    public TagEditText(Context context) {
        super(context);
    }

    public TagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** True marks every keyword in the current text as a chip; false removes the chips. */
    public void format(boolean asTags) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        // Old chips go first, so repeated calls never stack two spans on one keyword.
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(span);
        }
        if (!asTags) {
            return;
        }
        // Padding 6 dp and radius 8 dp in pixels, e.g. density 2 gives 12 px and 16 px.
        float density = getResources().getDisplayMetrics().density;
        int textColor = getCurrentTextColor();
        // Text colour at alpha 0x40 (64 of 255), e.g. 0xFF202020 gives 0x40202020.
        int chipColor = Color.argb(0x40, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        String str = text.toString();
        int start = 0;
        // "<=" reaches the keyword after the last comma. Trace "a, b": span 0..1, then start 2, no
        // comma, end 4, the space is skipped, span 3..4, start 5 ends. Empty text loops once and
        // spans nothing.
        while (start <= str.length()) {
            int end = str.indexOf(',', start);
            if (end < 0) {
                end = str.length();
            }
            // Spaces around a keyword stay outside its chip.
            int s = start, e = end;
            while (s < e && Character.isWhitespace(str.charAt(s))) s++;
            while (e > s && Character.isWhitespace(str.charAt(e - 1))) e--;
            // Skips empty pieces such as ",," or a trailing comma.
            if (s < e) {
                text.setSpan(new TagSpan(chipColor, textColor, 6 * density, 8 * density), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
    }

    private static class TagSpan extends ReplacementSpan {
        private final int mBackground;
        private final int mForeground;
        private final float mPadding;
        private final float mRadius;

        TagSpan(int background, int foreground, float padding, float radius) {
            mBackground = background;
            mForeground = foreground;
            mPadding = padding;
            mRadius = radius;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Fills fm from the paint, so a chip keeps the normal line height.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // Text width plus padding on both sides, e.g. 40 px text with 12 px padding is 64 px.
            return Math.round(paint.measureText(text, start, end) + 2 * mPadding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the line, so its colour is restored at the end.
            int color = paint.getColor();
            RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * mPadding, bottom);
            paint.setColor(mBackground);
            canvas.drawRoundRect(rect, mRadius, mRadius, paint);
            paint.setColor(mForeground);
            canvas.drawText(text, start, end, x + mPadding, y, paint);
            paint.setColor(color);
        }
    }
}
