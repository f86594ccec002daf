package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The auto-complete counterpart of EditTextEx, used in layouts beside it (the shopping item name
 * next to its EditTextEx quantity).
 */
public class EditTextEx_AutoComplete extends AppCompatAutoCompleteTextView {

    public EditTextEx_AutoComplete(Context context) {
        super(context);
    }

    public EditTextEx_AutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx_AutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
