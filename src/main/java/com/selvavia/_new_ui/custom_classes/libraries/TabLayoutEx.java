/*
 * A TabLayout subclass that keeps its own list of tab-selected listeners so they can all be
 * removed in one call. Each listener added through addOnTabSelectedListener is recorded here as
 * well as registered with TabLayout. removeAllTabs drops every listener and shows the layout again
 * before removing the tabs.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;

import com.johnnysapp.R;

import java.util.ArrayList;

public class TabLayoutEx extends TabLayout {
    /**
     * Created on the first addOnTabSelectedListener, so it can still be null in the remove
     * methods.
     */
    private ArrayList<BaseOnTabSelectedListener> mListeners;
    public TabLayoutEx(Context context) {
        super(context, null);
    }

    public TabLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.tabStyle);
    }

    public TabLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public void removeAllTabs() {
        removeOnTabSelectedListeners();
        // Clearing the TabLayout's own registry after the tracked removal also drops listeners
        // that were registered by other means.
        clearOnTabSelectedListeners();
        setVisibility(View.VISIBLE);
        super.removeAllTabs();
    }

    @Override
    public void addOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<BaseOnTabSelectedListener>();
        }
        mListeners.add(listener);
        super.addOnTabSelectedListener(listener);
    }

    @Override
    public void removeOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        if(mListeners!=null) {
            int listenerIndex = mListeners.indexOf(listener);
            if (listenerIndex >= 0) {
                mListeners.remove(listenerIndex);
            }
        }
        super.removeOnTabSelectedListener(listener);
    }

    public void removeOnTabSelectedListeners() {
        if(mListeners!=null) {
            // The loop runs from the end because removeOnTabSelectedListener shrinks mListeners
            // during it; a forward index would skip entries.
            for (int i = mListeners.size() - 1; i >= 0; --i) {
                removeOnTabSelectedListener(mListeners.get(i));
            }
            mListeners.clear();
        }
    }
}
