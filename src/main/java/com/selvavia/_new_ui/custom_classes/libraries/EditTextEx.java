package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * EditText that keeps the TextWatchers added to it, so a recycled row can drop them all at once
 * (removeTextChangedListeners), and that can hold them back while code sets the text
 * (setAllowChanges(false)).
 */
public class EditTextEx extends AppCompatEditText {

    private ArrayList<Watcher> mWatchers;
    private boolean mAllowChanges = true;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // The super constructor may add watchers before the fields are set, so the list is made
        // on first use.
        if (mWatchers == null) {
            mWatchers = new ArrayList<>();
        }
        Watcher wrapper = new Watcher(watcher);
        mWatchers.add(wrapper);
        super.addTextChangedListener(wrapper);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mWatchers != null) {
            for (int i = mWatchers.size() - 1; i >= 0; i--) {
                if (mWatchers.get(i).mWatcher == watcher) {
                    super.removeTextChangedListener(mWatchers.remove(i));
                    return;
                }
            }
        }
        super.removeTextChangedListener(watcher);
    }

    /** Removes every watcher added through addTextChangedListener. */
    public void removeTextChangedListeners() {
        if (mWatchers == null) {
            return;
        }
        for (Watcher wrapper : mWatchers) {
            super.removeTextChangedListener(wrapper);
        }
        mWatchers.clear();
    }

    /** While false, text changes reach none of the added watchers. */
    public void setAllowChanges(boolean allowChanges) {
        mAllowChanges = allowChanges;
    }

    private class Watcher implements TextWatcher {
        final TextWatcher mWatcher;

        Watcher(TextWatcher watcher) {
            mWatcher = watcher;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mAllowChanges) mWatcher.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mAllowChanges) mWatcher.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mAllowChanges) mWatcher.afterTextChanged(s);
        }
    }
}
