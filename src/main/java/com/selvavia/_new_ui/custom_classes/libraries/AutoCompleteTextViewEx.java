/*
 * An AutoCompleteTextView that offers its suggestion list with no typed text: enoughToFilter lets
 * any text, empty included, pass the threshold, and gaining focus starts a filter pass on the
 * current text so the adapter's suggestions can appear as soon as the field is entered.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewEx extends AutoCompleteTextView {

    public AutoCompleteTextViewEx(Context context) {
        super(context);
    }

    public AutoCompleteTextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Filters on whatever text is present, possibly empty; the key code is 0 because no
            // key press caused this pass.
            performFiltering(getText(), 0);
        }
    }


    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }

    // Suggestions are shown even when no text has been typed
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public void showDropDown() {
        super.showDropDown();
    }
}
