/*
 * Holds InputType flag combinations for text fields, and two helpers that switch an EditText
 * between touch-editable and a state that stays focusable but takes no focus from touch.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.text.InputType;
import android.widget.EditText;

public class ControlUtils {

    /**
     * Each combination ORs one input class with flags and a variation, for example the text class
     * with all-caps and the postal-address variation.
     */
    public static int INPUT_TYPES_ALNM_CAPS = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
    public static int INPUT_TYPES_NUMBER = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static int INPUT_TYPES_NAME = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
    public static int INPUT_TYPES_MEMO = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    /**
     * Focusable stays true, so the field can still be reached by key navigation while a touch no
     * longer focuses it.
     */
    public static void updateViewReadOnly(EditText txt) { //EditText (NON-Editable)
        txt.setFocusableInTouchMode(false);
        txt.setFocusable(true);
    }

    public static void updateViewEditable(EditText txt, int ControlInputType) { //EditText (Editable)
        txt.setFocusableInTouchMode(true);
        txt.setFocusable(true);
    }
}
