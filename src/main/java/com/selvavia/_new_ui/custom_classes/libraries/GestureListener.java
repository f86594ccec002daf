/*
 * Switches an EditText between a clickable-link and a typing movement method based on touch
 * gestures, keeping its selection across each switch. setListener wires a GestureDetector into the
 * view's touch listener. A confirmed single tap selects LinkMovementMethod, while double taps and
 * long presses select ArrowKeyMovementMethod. Every switch is bracketed by storePosition and
 * loadPosition, which save the selection before the change and restore it afterwards. LAST_METHOD
 * skips repeated switches, and clearing mLinkModeRequired forces typing mode.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Point;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public static final int METHOD_CLICKABLE = 1, METHOD_TYPING = 2;
    protected EditText mEditText;
    protected Context mContext;
    // Holds the saved selection as a pair: x is the start and y the end, both at least 0.
    protected Point EDIT_TEXT_LAST_POINT;
    // Set in the constructor. When false, store and load return early unless ignoreEditable is
    // passed, so the selection is left as it is.
    protected boolean mEditable = false;
    protected boolean mLinkModeRequired = true;
    // Starts at 0, matching neither mode, so the first changeMethod call always sets a movement
    // method.
    protected int LAST_METHOD = 0;

    // Package-private; outside the package, instances come from setListener, which also attaches
    // them to the view.
    GestureListener(Context context, EditText editText, boolean editable) {
        super();
        mContext = context;
        mEditText = editText;
        mEditable = editable;
    }

    public static GestureListener setListener(Context context, EditText editText, boolean editable) {
        GestureListener listener = new GestureListener(context, editText, editable);
        GestureDetector detector = new GestureDetector(context, listener);
        // Replaces any earlier touch listener on the view. Exceptions from the detector are
        // swallowed and the touch is reported as consumed.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    return detector.onTouchEvent(event);
                } catch (Exception e) {
                    return true;
                }
            }
        });
        return listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        storePosition("onDoubleTap");
        changeMethod(METHOD_TYPING);
        loadPosition("onDoubleTap");
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        storePosition("onDoubleTapEvent");
        changeMethod(METHOD_TYPING);
        loadPosition("onDoubleTapEvent");
        return super.onDoubleTapEvent(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        storePosition("onLongPress");
        changeMethod(METHOD_TYPING);
        loadPosition("onLongPress");
        super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        storePosition("onSingleTapConfirmed");
        changeMethod(METHOD_CLICKABLE);
        loadPosition("onSingleTapConfirmed");
        return super.onSingleTapConfirmed(e);
    }

    // Clearing the flag moves the view to the typing method at once unless LAST_METHOD is already
    // typing. loadPosition then returns early because the flag is off.
    public void setLinkModeRequired(boolean require) {
        mLinkModeRequired = require;
        storePosition("setLinkModeRequired");
        changeMethod(METHOD_TYPING);
        loadPosition("setLinkModeRequired");
    }

    // When mLinkModeRequired is false the typing method is set whatever mode is asked for, but
    // LAST_METHOD still records the requested mode, so a later request for that same mode is
    // skipped.
    private void changeMethod(int method) {
        try {
            if (LAST_METHOD == method) return;
            if (mLinkModeRequired)
                switch (method) {
                    case METHOD_CLICKABLE:
                        mEditText.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    case METHOD_TYPING:
                        mEditText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                        break;
                }
            else mEditText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            LAST_METHOD = method;
        } catch (Exception e) {
            Log.e("changeMethod", e.toString());
        }
    }

    public void storePosition() {
        storePosition("fx", false);
    }

    public void storePosition(String function) {
        storePosition(function, false);
    }

    public void storePosition(String function, boolean ignoreEditable) {
        try {
            if (!mEditable && !ignoreEditable) return;
            // getSelectionStart returns -1 when the view has no selection; clamping stores 0
            // instead.
            int selectionStart = Math.max(mEditText.getSelectionStart(), 0);
            int selectionEnd = Math.max(mEditText.getSelectionEnd(), 0);
            EDIT_TEXT_LAST_POINT = new Point(selectionStart, selectionEnd);
        } catch (Exception e) {
            Log.e("storePosition", e.toString());
        }
    }

    public void loadPosition() {
        loadPosition("fx", false);
    }

    public void loadPosition(String function) {
        loadPosition(function, false);
    }

    public void loadPosition(String function, boolean ignoreEditable) {
        try {
            // Restoring is skipped when link mode is off, since changeMethod then always sets the
            // typing method.
            if (!mLinkModeRequired) return;
            if (!mEditable && !ignoreEditable) return;
            // With nothing stored yet, the selection is restored to 0..0.
            if (EDIT_TEXT_LAST_POINT == null) EDIT_TEXT_LAST_POINT = new Point(0, 0);
            int selectionStart = Math.max(mEditText.getSelectionStart(), 0);
            int selectionEnd = Math.max(mEditText.getSelectionEnd(), 0);
            // Orders the stored ends, so a point saved as 7,3 is restored as 3..7.
            int lastStart = Math.min(EDIT_TEXT_LAST_POINT.x, EDIT_TEXT_LAST_POINT.y);
            int lastEnd = Math.max(EDIT_TEXT_LAST_POINT.x, EDIT_TEXT_LAST_POINT.y);
            // Leaves the selection alone only if both ends already match. For example, current 3..5
            // against stored 3..7 is set back to 3..7.
            if (selectionStart == lastStart && selectionEnd == lastEnd) return;
            mEditText.setSelection(lastStart, lastEnd);
        } catch (Exception e) {
            Log.e("loadPosition", e.toString());
        }
    }
}
