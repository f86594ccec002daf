/*
 * Stand-in for com.anees4ever.iconbutton (a private library, not served): a button with its icon
 * above its text, used for tiles and bottom-bar tabs. The icon is the top compound drawable (in a
 * layout: android:drawableTop), scaled down to fit the button; setIconTint tints it and
 * setChecked gives the checked/selected look: state_checked and state_selected for background
 * and text colour selectors, and, once the button is used as a toggle, a dimmed icon while
 * unchecked.
 */
package com.anees4ever.iconbutton;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.Checkable;

public class IconButton extends AppCompatButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int UNCHECKED_ICON_ALPHA = 150;

    private Drawable mIcon;
    private Integer mIconTint;
    private boolean mChecked;
    /** Set by the first setChecked: only toggle buttons dim their icon while unchecked. */
    private boolean mCheckable;

    public IconButton(Context c) {
        super(c);
        init();
    }

    public IconButton(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    private void init() {
        Drawable top = getCompoundDrawables()[1];
        if (top != null) setIcon(top);
    }

    public void setIcon(int resId) {
        setIcon(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
    }

    public void setIcon(Drawable d) {
        mIcon = d == null ? null : d.mutate();
        applyIcon();
    }

    public void setIconTint(int color) {
        mIconTint = color;
        applyIcon();
    }

    public void setChecked(boolean checked) {
        if (mCheckable && mChecked == checked) return;
        mCheckable = true;
        mChecked = checked;
        setSelected(checked);
        refreshDrawableState();
        applyIcon();
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) applyIcon();
    }

    /** Puts the icon on top, tinted, dimmed when unchecked and no larger than the free space. */
    private void applyIcon() {
        if (mIcon == null) {
            setCompoundDrawables(null, null, null, null);
            return;
        }
        if (mIconTint != null) mIcon.setColorFilter(mIconTint, PorterDuff.Mode.SRC_IN);
        else mIcon.clearColorFilter();
        mIcon.setAlpha(mChecked || !mCheckable ? 255 : UNCHECKED_ICON_ALPHA);

        int iw = mIcon.getIntrinsicWidth();
        int ih = mIcon.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            iw = ih = Math.round(24 * getResources().getDisplayMetrics().density);
        }
        int freeW = getWidth() - getPaddingLeft() - getPaddingRight();
        int freeH = getHeight() - getPaddingTop() - getPaddingBottom() - getCompoundDrawablePadding()
                - (getText() == null || getText().length() == 0 ? 0 : getLineHeight() * Math.max(1, getLineCount()));
        float scale = 1f;
        if (freeW > 0 && freeH > 0) scale = Math.min(1f, Math.min(freeW / (float) iw, freeH / (float) ih));
        int w = Math.max(1, Math.round(iw * scale));
        int h = Math.max(1, Math.round(ih * scale));
        Rect bounds = mIcon.getBounds();
        if (bounds.left != 0 || bounds.top != 0 || bounds.right != w || bounds.bottom != h || getCompoundDrawables()[1] != mIcon) {
            mIcon.setBounds(0, 0, w, h);
            setCompoundDrawables(null, mIcon, null, null);
        } else {
            invalidate();
        }
    }
}
