/*
 * Stand-in for com.alimuzaffar:pinentryedittext (1.3.x, not served): an EditText for a PIN of
 * android:maxLength digits (4 when not set). When the text reaches that length it calls the
 * OnPinEnteredListener; setError(true) shows the entry in an error colour until the next edit.
 */
package com.alimuzaffar.lib.pin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

public class PinEntryEditText extends AppCompatEditText {

    private static final String XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final int ERROR_COLOR = 0xFFD32F2F;

    private int mMaxLength = 4;
    private OnPinEnteredListener mOnPinEnteredListener;
    private boolean mHasError;
    private ColorStateList mNormalTextColors;
    private ColorStateList mNormalBackgroundTint;

    public PinEntryEditText(Context c) {
        super(c);
        init(null);
    }

    public PinEntryEditText(Context c, AttributeSet a) {
        super(c, a);
        init(a);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) mMaxLength = attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "maxLength", 4);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
    }

    public void setOnPinEnteredListener(OnPinEnteredListener l) {
        mOnPinEnteredListener = l;
    }

    /** true shows the error look until the text changes; false restores the normal look. */
    public void setError(boolean hasError) {
        if (hasError == mHasError) return;
        if (hasError) {
            mNormalTextColors = getTextColors();
            mNormalBackgroundTint = ViewCompat.getBackgroundTintList(this);
            setTextColor(ERROR_COLOR);
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ERROR_COLOR));
        } else {
            if (mNormalTextColors != null) setTextColor(mNormalTextColors);
            ViewCompat.setBackgroundTintList(this, mNormalBackgroundTint);
        }
        mHasError = hasError;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the TextView constructor, before this class has set its fields.
        if (mHasError) setError(false);
        if (mOnPinEnteredListener != null && text != null && text.length() == mMaxLength)
            mOnPinEnteredListener.onPinEntered(getText());
    }

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }
}
