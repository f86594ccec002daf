/*
 * Stand-in for org.florescu.android.rangeseekbar (the served 0.3.0 lacks setRangeValues with a
 * step and CustomFormat): a bar with two thumbs that select a range within [min, max], snapped to
 * step. Each thumb's value is shown above it, as text from the CustomFormat when one is set; the
 * listener hears of changes the user makes by dragging.
 */
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.math.BigDecimal;

public class RangeSeekBar<T extends Number> extends ImageView {

    private static final int LINE_COLOR = 0xFFBDBDBD;
    private static final int RANGE_COLOR = 0xFF3F51B5;
    private static final int TEXT_COLOR = 0xFF616161;

    private enum Thumb { MIN, MAX }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;
    private final float mThumbRadius;
    private final float mLineHeight;
    private final float mTextSize;
    private final float mTextOffset;

    private T mAbsoluteMinValue;
    private T mAbsoluteMaxValue;
    private NumberType mNumberType;
    private double mAbsoluteMin = 0;
    private double mAbsoluteMax = 100;
    private double mStep = 0;
    /** The selected values as fractions of the absolute range, 0 to 1. */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;

    private Thumb mPressedThumb;
    private CustomFormat mCustomFormat;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context c) {
        this(c, null);
    }

    public RangeSeekBar(Context c, AttributeSet a) {
        super(c, a);
        mDensity = c.getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * mDensity;
        mLineHeight = 3 * mDensity;
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, c.getResources().getDisplayMetrics());
        mTextOffset = mTextSize + 6 * mDensity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Sets the range and the step the values snap to; both thumbs go to the ends. */
    public void setRangeValues(T min, T max, T step) {
        mAbsoluteMinValue = min;
        mAbsoluteMaxValue = max;
        mNumberType = NumberType.fromNumber(min);
        mAbsoluteMin = min.doubleValue();
        mAbsoluteMax = max.doubleValue();
        mStep = step == null ? 0 : Math.abs(step.doubleValue());
        mNormalizedMin = 0d;
        mNormalizedMax = 1d;
        invalidate();
    }

    public void setCustomValueFormat(CustomFormat f) {
        mCustomFormat = f;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
        mListener = l;
    }

    public T getAbsoluteMinValue() {
        return mAbsoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return mAbsoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    /** Moves the left thumb to v, kept within the range and not beyond the right thumb. */
    public void setSelectedMinValue(T v) {
        if (mAbsoluteMax - mAbsoluteMin == 0) mNormalizedMin = 0d;
        else setNormalizedMin(valueToNormalized(v));
    }

    /** Moves the right thumb to v, kept within the range and not before the left thumb. */
    public void setSelectedMaxValue(T v) {
        if (mAbsoluteMax - mAbsoluteMin == 0) mNormalizedMax = 1d;
        else setNormalizedMax(valueToNormalized(v));
    }

    private void setNormalizedMin(double value) {
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(snap(value), mNormalizedMax)));
        invalidate();
    }

    private void setNormalizedMax(double value) {
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(snap(value), mNormalizedMin)));
        invalidate();
    }

    /** Rounds a normalized value to the nearest step of the absolute range. */
    private double snap(double normalized) {
        double span = mAbsoluteMax - mAbsoluteMin;
        if (mStep <= 0 || span <= 0) return normalized;
        double value = mAbsoluteMin + normalized * span;
        double snapped = mAbsoluteMin + Math.round((value - mAbsoluteMin) / mStep) * mStep;
        return Math.min(1d, Math.max(0d, (snapped - mAbsoluteMin) / span));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        if (mNumberType == null) return null;
        double v = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        return (T) mNumberType.toNumber(v);
    }

    private double valueToNormalized(T value) {
        if (value == null || mAbsoluteMax - mAbsoluteMin == 0) return 0d;
        return (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
    }

    private String format(T value) {
        if (value == null) return "";
        if (mCustomFormat != null) return mCustomFormat.onCustomFormat(value.floatValue());
        return String.valueOf(value);
    }

    // ----------------------------------------------------------------------------------------
    // Drawing and touch

    private float padding() {
        return mThumbRadius + 2 * mDensity;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (padding() + normalized * (getWidth() - 2 * padding()));
    }

    private double screenToNormalized(float x) {
        float width = getWidth();
        if (width <= 2 * padding()) return 0d;
        return Math.min(1d, Math.max(0d, (x - padding()) / (width - 2 * padding())));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(200 * mDensity), widthMeasureSpec);
        int height = resolveSize(Math.round(mTextOffset + 2 * mThumbRadius + 4 * mDensity), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = mTextOffset + mThumbRadius;
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(LINE_COLOR);
        mRect.set(padding(), cy - mLineHeight / 2, getWidth() - padding(), cy + mLineHeight / 2);
        canvas.drawRoundRect(mRect, mLineHeight / 2, mLineHeight / 2, mPaint);

        mPaint.setColor(RANGE_COLOR);
        mRect.set(minX, cy - mLineHeight / 2, maxX, cy + mLineHeight / 2);
        canvas.drawRect(mRect, mPaint);

        // The thumbs are drawn here as plain circles, 1.2 times larger while pressed, while the
        // library draws thumb bitmaps.
        canvas.drawCircle(minX, cy, mThumbRadius * (mPressedThumb == Thumb.MIN ? 1.2f : 1f), mPaint);
        canvas.drawCircle(maxX, cy, mThumbRadius * (mPressedThumb == Thumb.MAX ? 1.2f : 1f), mPaint);

        mPaint.setColor(TEXT_COLOR);
        mPaint.setTextSize(mTextSize);
        String minText = format(getSelectedMinValue());
        String maxText = format(getSelectedMaxValue());
        float minWidth = mPaint.measureText(minText);
        float maxWidth = mPaint.measureText(maxText);
        float minLeft = Math.max(0, minX - minWidth / 2);
        float maxLeft = Math.min(getWidth() - maxWidth, maxX - maxWidth / 2);
        // Labels that would overlap are pushed apart.
        if (minLeft + minWidth + 4 * mDensity > maxLeft) {
            float overlap = (minLeft + minWidth + 4 * mDensity - maxLeft) / 2;
            minLeft = Math.max(0, minLeft - overlap);
            maxLeft = Math.min(getWidth() - maxWidth, maxLeft + overlap);
        }
        canvas.drawText(minText, minLeft, mTextSize, mPaint);
        canvas.drawText(maxText, maxLeft, mTextSize, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mNumberType == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = evalPressedThumb(event.getX());
                if (mPressedThumb == null) return super.onTouchEvent(event);
                setPressed(true);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                trackTouchEvent(event);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb == null) return false;
                trackTouchEvent(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb == null) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) trackTouchEvent(event);
                mPressedThumb = null;
                setPressed(false);
                invalidate();
                return true;
            default:
                return mPressedThumb != null;
        }
    }

    /** The thumb nearest to x, when x is close enough to one. */
    private Thumb evalPressedThumb(float x) {
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        float reach = mThumbRadius * 2;
        boolean nearMin = Math.abs(x - minX) <= reach;
        boolean nearMax = Math.abs(x - maxX) <= reach;
        // When both thumbs are in reach, the library picks MIN for a touch in the right half of
        // the view and MAX otherwise. This stub picks the nearer thumb, and when the thumbs sit at
        // one place, the thumb that can still move toward the touch.
        if (nearMin && nearMax) {
            // Both thumbs at one place: the one that can still move in the touched direction.
            if (minX == maxX) return x > maxX || mNormalizedMax < 1d ? Thumb.MAX : Thumb.MIN;
            return Math.abs(x - minX) < Math.abs(x - maxX) ? Thumb.MIN : Thumb.MAX;
        }
        if (nearMin) return Thumb.MIN;
        if (nearMax) return Thumb.MAX;
        return null;
    }

    private void trackTouchEvent(MotionEvent event) {
        double oldMin = mNormalizedMin;
        double oldMax = mNormalizedMax;
        double value = screenToNormalized(event.getX());
        if (mPressedThumb == Thumb.MIN) setNormalizedMin(value);
        else if (mPressedThumb == Thumb.MAX) setNormalizedMax(value);
        // The listener hears of each change while a thumb is dragged. The library's RangeSeekBar
        // does so only when notifyWhileDragging is set, and otherwise calls it once on ACTION_UP,
        // whether or not the values changed.
        if ((oldMin != mNormalizedMin || oldMax != mNormalizedMax) && mListener != null)
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    public interface CustomFormat {
        String onCustomFormat(Float value);
    }

    /** The Number subclass of the range, so values come back in the type they were given. */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        static NumberType fromNumber(Number value) {
            if (value instanceof Long) return LONG;
            if (value instanceof Double) return DOUBLE;
            if (value instanceof Integer) return INTEGER;
            if (value instanceof Float) return FLOAT;
            if (value instanceof Short) return SHORT;
            if (value instanceof Byte) return BYTE;
            if (value instanceof BigDecimal) return BIG_DECIMAL;
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return Math.round(value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) Math.round(value);
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) Math.round(value);
                case BYTE:
                    return (byte) Math.round(value);
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
                default:
                    throw new IllegalStateException("can't convert " + this + " to a Number object");
            }
        }
    }
}
