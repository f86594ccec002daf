/*
 * Holds one grid column's settings (title, type, weight, sort state and visibility) and applies
 * them to views. For a header TextView it sets the weight, the alignment and a sort arrow, and
 * adds a click handler that flips the order and reports it to a SortCallback. For an EditTextEx
 * cell it sets the weight and the input type, and for date and time columns it opens a picker on
 * click instead of the keyboard. The arrow drawables are static and shared by all columns, and the
 * first constructor call builds them. Call setSortCallback before setProperties(TextView), because
 * the click listener is only attached when a callback is present.
 */
package main.java.com.selvavia._new_ui.module_scribbles.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.EditTextEx;

public class Column {

    public static int GearWidth = 0;
    /**
     * Static arrow drawables shared by every Column; initSortDrawables fills them the first time a
     * Column is constructed.
     */
    private static Drawable sortAsc;
    private static Drawable sortedAsc;
    private static Drawable sortDesc;
    private static Drawable sortedDesc;
    public int id = 0;
    public String title = "";
    public ColumnTypes type = ColumnTypes.TYPE_TEXT;
    /**
     * This is a layout weight, not pixels: in a row with columns of 30 and 60, the second column
     * gets twice the width of the first.
     */
    public float width = 30.0f;
    public boolean orderable = true;
    /**
     * True when the grid is currently sorted by this column; order then gives the direction.
     */
    public boolean current_order = false;
    public boolean visible = true;
    /**
     * Holds "ASC" or "DESC"; setProperties compares it against these exact strings.
     */
    public String order = "ASC";

    private final Context context;
    private SortCallback mSortCallback;

    public Column(Context context) {
        this.context = context;
        id = 0;
        title = "";
        type = ColumnTypes.TYPE_TEXT;
        width = 30.0f;
        orderable = true;
        visible = true;
        initSortDrawables();
    }

    public Column(Context context, int id, String title) {
        this.context = context;
        this.id = id;
        this.title = title;
        type = ColumnTypes.TYPE_TEXT;
        width = 30.0f;
        orderable = true;
        visible = true;
        initSortDrawables();
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public Column setSortCallback(SortCallback sortCallback) {
        mSortCallback = sortCallback;
        return this;
    }

    private void initSortDrawables() {

        // Checking only sortAsc is enough because the drawables are assigned together; mutate()
        // gives each copy its own state, so the red tint on the sorted arrows does not spread to
        // sortAsc, which uses the same resource.
        if (sortAsc == null) {
            sortAsc = context.getResources().getDrawable(R.drawable.__more_up_white_32dp).mutate();
            sortedAsc = context.getResources().getDrawable(R.drawable.__more_up_white_32dp).mutate();
            sortedDesc = context.getResources().getDrawable(R.drawable.__more_down_white_32dp).mutate();
            sortedAsc.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            sortedDesc.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setProperties(TextView textView) {
        // A width of 0 with a weight makes TableRow share out the free width in proportion to each
        // column's weight.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = width;
        textView.setLayoutParams(layoutParams);
        textView.setText(title);
        switch (type) {
            case TYPE_INTEGER:
            case TYPE_FLOAT:
                textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        if (orderable) {
            // The active sort column shows a red arrow for its direction, and every other
            // orderable column shows the plain up arrow.
            if (current_order) {
                Drawable drawable;
                if (TextUtils.equals("DESC", order))
                    drawable = sortedDesc; else drawable = sortedAsc;
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else textView.setCompoundDrawablesWithIntrinsicBounds(sortAsc, null, null, null);
            // Example click: if this column is current and order is "ASC", order becomes "DESC";
            // in any other case it becomes "ASC", so the first click on a different column always
            // sorts ascending. The header is not redrawn here; the callback gets the id and the
            // new order.
            if (mSortCallback != null) textView.setOnClickListener(v -> {
                order = current_order &&
                        TextUtils.equals("ASC", order) ?
                        "DESC" :
                        "ASC";
                mSortCallback.onSort(id, order);
            });
        }
        textView.setVisibility((!visible) ? View.GONE : View.VISIBLE);
    }

    public void setProperties(EditTextEx cell) {
        // The cast requires the cell to already carry LinearLayout params; the same object is
        // changed and set again so the new weight takes effect.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cell.getLayoutParams();
        params.width = 0;
        params.weight = width;
        cell.setLayoutParams(params);

        switch (type) {
            case TYPE_INTEGER:
                cell.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                cell.setGravity(Gravity.END);
                // Selecting all on focus lets typing replace the old number.
                cell.setSelectAllOnFocus(true);
                break;
            case TYPE_FLOAT:
                cell.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                cell.setGravity(Gravity.END);
                cell.setSelectAllOnFocus(true);
                break;
            case TYPE_DATE:
                cell.setOnClickListener(view -> selectDate(cell));
                cell.setInputType(InputType.TYPE_CLASS_DATETIME);
                break;
            case TYPE_TIME:
                cell.setOnClickListener(view -> selectTime(cell));
                cell.setInputType(InputType.TYPE_CLASS_DATETIME);
                break;
            default:
                cell.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
        }
        // Overrides the input type set above for date and time columns: with TYPE_NULL and no
        // focus in touch mode no keyboard opens, so a tap goes to the click listener and its
        // picker.
        switch (type) {
            case TYPE_DATE:
            case TYPE_TIME:
                cell.setInputType(InputType.TYPE_NULL);
                cell.setImeOptions(EditorInfo.IME_NULL);
                cell.setFocusableInTouchMode(false);
                break;
        }
        cell.setVisibility((!visible) ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the date picker seeded with the cell's current text and writes the chosen value back;
     * the earlier value passed to the lambda is ignored.
     */
    private void selectDate(EditText editText) {
        DateUtils.pickDate(null, editText.getText().toString(), context,
                (earlier, selected) -> editText.setText(selected));
    }

    private void selectTime(EditText editText) {
        DateUtils.pickTime(null, editText.getText().toString(), context,
                (earlier, selected) -> editText.setText(selected));
    }
}
