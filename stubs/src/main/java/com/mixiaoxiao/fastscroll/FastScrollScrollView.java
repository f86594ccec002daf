/*
 * Stand-in for the com.mixiaoxiao.fastscroll library (not served): a plain ScrollView with a
 * draggable fast-scroll thumb (see FastScrollDelegate).
 */
package com.mixiaoxiao.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Wired like FastScrollRecyclerView, but a thumb drag jumps straight to the target offset with
 * scrollTo and keeps the horizontal scroll; this stub has only two constructors.
 */
public class FastScrollScrollView extends ScrollView {

    private FastScrollDelegate mDelegate;

    public FastScrollScrollView(Context c) {
        super(c);
        init();
    }

    public FastScrollScrollView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    private void init() {
        mDelegate = new FastScrollDelegate(new FastScrollDelegate.Host() {
            @Override
            public View getHostView() {
                return FastScrollScrollView.this;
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
                scrollTo(getScrollX(), offset);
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
