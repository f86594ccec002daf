/*
 * Stand-in for the com.mixiaoxiao.fastscroll library (not served): the thumb of a fast-scroll
 * view. It draws a thumb at the right edge of its host (FastScrollRecyclerView or
 * FastScrollScrollView) while the host scrolls, and scrolls the host when the thumb is dragged.
 */
package com.mixiaoxiao.fastscroll;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

public class FastScrollDelegate {

    /** What the delegate needs from the view it scrolls. */
    interface Host {
        View getHostView();
        int getScrollRange();
        int getScrollOffset();
        int getScrollExtent();
        /** Scrolls the host so that its vertical scroll offset becomes offset. */
        void scrollToOffset(int offset);
    }

    private static final long HIDE_DELAY_MS = 1500;

    private final Host mHost;
    private final float mDensity;
    private Drawable mThumb;
    private int mThumbWidth;
    private int mThumbHeight;
    private boolean mDynamicHeight = true;
    private boolean mVisible;
    private boolean mDragging;
    private float mTouchOffsetInThumb;
    private final Rect mThumbRect = new Rect();

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            if (mDragging) return;
            mVisible = false;
            mHost.getHostView().invalidate();
        }
    };

    FastScrollDelegate(Host host) {
        mHost = host;
        mDensity = host.getHostView().getResources().getDisplayMetrics().density;
        GradientDrawable thumb = new GradientDrawable();
        thumb.setColor(0x99808080);
        thumb.setCornerRadius(4 * mDensity);
        mThumb = thumb;
        mThumbWidth = Math.round(8 * mDensity);
        mThumbHeight = Math.round(48 * mDensity);
    }

    public void setThumbDrawable(Drawable d) {
        if (d != null) mThumb = d;
        mHost.getHostView().invalidate();
    }

    public void setThumbSize(int widthDp, int heightDp) {
        mThumbWidth = Math.round(widthDp * mDensity);
        mThumbHeight = Math.round(heightDp * mDensity);
        mHost.getHostView().invalidate();
    }

    public void setThumbDynamicHeight(boolean dynamic) {
        mDynamicHeight = dynamic;
        mHost.getHostView().invalidate();
    }

    /** The host scrolled: show the thumb and hide it again after a pause. */
    void onScrolled() {
        View view = mHost.getHostView();
        if (!canScroll()) return;
        mVisible = true;
        view.removeCallbacks(mHide);
        view.postDelayed(mHide, HIDE_DELAY_MS);
        view.invalidate();
    }

    /** Draws the thumb after the host has drawn itself. */
    void draw(Canvas canvas) {
        if (!(mVisible || mDragging) || !canScroll() || !computeThumbRect()) return;
        View view = mHost.getHostView();
        canvas.save();
        // The canvas is in content coordinates; the visible area starts at the scroll position.
        canvas.translate(view.getScrollX(), view.getScrollY());
        mThumb.setBounds(mThumbRect);
        mThumb.draw(canvas);
        canvas.restore();
    }

    /**
     * Handles a touch on the thumb. Returns true while a drag of the thumb is in progress, so the
     * host keeps the whole gesture for itself.
     */
    boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if ((mVisible || mDragging) && canScroll() && computeThumbRect()
                        && ev.getX() >= mThumbRect.left - mThumbRect.width() / 2f
                        && ev.getY() >= mThumbRect.top && ev.getY() <= mThumbRect.bottom) {
                    mDragging = true;
                    mTouchOffsetInThumb = ev.getY() - mThumbRect.top;
                    if (mHost.getHostView().getParent() != null)
                        mHost.getHostView().getParent().requestDisallowInterceptTouchEvent(true);
                    mHost.getHostView().removeCallbacks(mHide);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                scrollToThumbTop(ev.getY() - mTouchOffsetInThumb);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                mDragging = false;
                onScrolled();
                return true;
            default:
                return mDragging;
        }
    }

    private boolean canScroll() {
        return mHost.getScrollRange() > mHost.getScrollExtent();
    }

    private int thumbHeight(int viewHeight) {
        if (!mDynamicHeight) return Math.min(mThumbHeight, viewHeight);
        int range = Math.max(1, mHost.getScrollRange());
        int h = (int) ((long) viewHeight * mHost.getScrollExtent() / range);
        return Math.min(viewHeight, Math.max(h, Math.round(24 * mDensity)));
    }

    /** Fills mThumbRect in view coordinates; false when the view has no size yet. */
    private boolean computeThumbRect() {
        View view = mHost.getHostView();
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return false;
        int th = thumbHeight(h);
        int scrollable = mHost.getScrollRange() - mHost.getScrollExtent();
        float fraction = scrollable <= 0 ? 0f : Math.min(1f, Math.max(0f, mHost.getScrollOffset() / (float) scrollable));
        int top = Math.round(fraction * (h - th));
        mThumbRect.set(w - mThumbWidth, top, w, top + th);
        return true;
    }

    private void scrollToThumbTop(float thumbTop) {
        View view = mHost.getHostView();
        int h = view.getHeight();
        int th = thumbHeight(h);
        int track = h - th;
        if (track <= 0) return;
        float fraction = Math.min(1f, Math.max(0f, thumbTop / track));
        int scrollable = mHost.getScrollRange() - mHost.getScrollExtent();
        mHost.scrollToOffset(Math.round(fraction * scrollable));
        view.invalidate();
    }
}
