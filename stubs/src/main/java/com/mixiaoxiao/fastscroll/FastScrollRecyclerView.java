/*
 * Stand-in for the com.mixiaoxiao.fastscroll library (not served): a plain RecyclerView with a
 * draggable fast-scroll thumb (see FastScrollDelegate).
 */
package com.mixiaoxiao.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes each touch to the delegate first and keeps any gesture it claims, tells it of every
 * scroll so the thumb shows, draws the thumb over the list, and drags scroll by the difference
 * from the current offset.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private FastScrollDelegate mDelegate;

    public FastScrollRecyclerView(Context c) {
        super(c);
        init();
    }

    public FastScrollRecyclerView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    public FastScrollRecyclerView(Context c, AttributeSet a, int s) {
        super(c, a, s);
        init();
    }

    private void init() {
        mDelegate = new FastScrollDelegate(new FastScrollDelegate.Host() {
            @Override
            public View getHostView() {
                return FastScrollRecyclerView.this;
            }

            @Override
            public int getScrollRange() {
                return computeVerticalScrollRange();
            }

            @Override
            public int getScrollOffset() {
                return computeVerticalScrollOffset();
            }

            @Override
            public int getScrollExtent() {
                return computeVerticalScrollExtent();
            }

            @Override
            public void scrollToOffset(int offset) {
                scrollBy(0, offset - computeVerticalScrollOffset());
            }
        });
    }

    public FastScrollDelegate getFastScrollDelegate() {
        return mDelegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDelegate != null && mDelegate.onTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mDelegate != null) mDelegate.onScrolled();
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        if (mDelegate != null) mDelegate.draw(c);
    }
}
