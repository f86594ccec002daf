/*
 * Shows a three-column editable sheet inside a given FrameLayout, backed by the activity's
 * alSheetData list through a RecyclerListAdapter. initTable builds the container, optionally wider
 * than the screen and horizontally scrollable, and creates the adapter; setColumns or addColumn
 * supply column definitions that draw applies to the header and rebinding applies to every cell.
 * Each bound row writes edits back into alSheetData through text watchers and reports them to an
 * optional RowCallback, while a gear button opens a per-row menu for color, reordering and
 * deletion. initTable has to run before draw or focus, because both use the views and adapter it
 * creates.
 */
package main.java.com.selvavia._new_ui.module_scribbles.grid;

import android.graphics.ColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ColorPicker;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.EditTextEx;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Sheet;

public class TableView {

    private final FrameLayout flContainer;
    private final Activity_Sheet mContext;
    /**
     * Column definitions by index: 0, 1 and 2 style the three header labels and the three cells of
     * each row, and onBindView reads exactly those three indices.
     */
    private ArrayList<Column> mColumns;
    private LinearLayout llContainer;
    private LinearLayout llHeader;
    private TextView tvCOL1;
    private TextView tvCOL2;
    private TextView tvCOL3;
    private FastScrollRecyclerView rvSheetData;
    /**
     * Optional listener; every use is guarded by a null check, so leaving it unset only skips the
     * notifications.
     */
    RowCallback mRowCallback;
    /**
     * Null until initTable runs; the binder and the gear menu both call notify methods on it after
     * changing alSheetData.
     */
    public RecyclerListAdapter<Table_Sheet> raSheetData;
    /**
     * These view fields hold the row currently being bound, so setColors works on whichever row
     * onBindView looked up last.
     */
    private RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        TextView tvSLNO;
        EditTextEx edCOL1;
        EditTextEx edCOL2;
        EditTextEx edCOL3;
        ImageButton btnGear;

        // Returning false from the move and dismiss hooks means drag and swipe have no effect on
        // the data.
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {
                // The holder's item view is recycled between positions, so the cell views are
                // looked up again on every bind.
                tvSLNO = holder.mItemView.findViewById(R.id.tvSLNO);
                edCOL1 = holder.mItemView.findViewById(R.id.edCOL1);
                edCOL2 = holder.mItemView.findViewById(R.id.edCOL2);
                edCOL3 = holder.mItemView.findViewById(R.id.edCOL3);
                btnGear = holder.mItemView.findViewById(R.id.btnGear);

                edCOL1.setTag(position + "");
                edCOL2.setTag(position + "");
                edCOL3.setTag(position + "");

                // A recycled row still carries watchers bound to its previous position; removing
                // them before setText keeps this row's text from being written into another row of
                // alSheetData.
                edCOL1.removeTextChangedListeners();
                edCOL2.removeTextChangedListeners();
                edCOL3.removeTextChangedListeners();

                // Serial numbers are one-based and padded with spaces, so position 4 shows " 5 ".
                tvSLNO.setText(" " + (position + 1) + " ");

                // While the search bar is visible, cells show highlighted spans stored three per
                // row, so row 2, column 1 reads span index 2 * 3 + 1 = 7.
                if (mContext.mSearchBar != null && mContext.mSearchBar.visible()) {

                    edCOL1.setText(mContext.mSearchBar.mSpanBuilder.get((position * 3) + 0));
                    edCOL2.setText(mContext.mSearchBar.mSpanBuilder.get((position * 3) + 1));
                    edCOL3.setText(mContext.mSearchBar.mSpanBuilder.get((position * 3) + 2));

                } else {

                    edCOL1.setText(mContext.alSheetData.get(position).COL1);
                    edCOL2.setText(mContext.alSheetData.get(position).COL2);
                    edCOL3.setText(mContext.alSheetData.get(position).COL3);
                }

                // Column properties are applied after the text is set, and new watchers are
                // attached only after both, so binding itself never fires afterTextChanged.
                mColumns.get(0).setProperties(edCOL1);
                mColumns.get(1).setProperties(edCOL2);
                mColumns.get(2).setProperties(edCOL3);

                edCOL1.addTextChangedListener(new MyTextWatcher(position, 0));
                edCOL2.addTextChangedListener(new MyTextWatcher(position, 1));
                edCOL3.addTextChangedListener(new MyTextWatcher(position, 2));

                btnGear.setOnClickListener(new MyClickListener(position));

                // Focusing any cell of the last row, where size equals position + 1, asks the
                // activity to append rows and then refocuses the same cell, so with 10 rows,
                // entering row index 9 grows the sheet and keeps the cursor where it was.
                edCOL1.setOnFocusChangeListener((view, hasFocus) -> {

                    if (hasFocus && mContext.alSheetData.size() == position + 1) {

                        mContext.addFewRows(false);
                        focus(position, position, 0);
                    }
                });
                edCOL2.setOnFocusChangeListener((view, hasFocus) -> {

                    if (hasFocus && mContext.alSheetData.size() == position + 1) {

                        mContext.addFewRows(false);
                        focus(position, position, 1);
                    }
                });
                edCOL3.setOnFocusChangeListener((view, hasFocus) -> {

                    if (hasFocus && mContext.alSheetData.size() == position + 1) {

                        mContext.addFewRows(false);
                        focus(position, position, 2);
                    }
                });

                // The red star marks a row flagged as edited, and it is shown only when the sheet
                // is shared with a positive share status; otherwise any drawable left over from a
                // recycled row is cleared.
                if (mContext.alSheetData.get(position).ITEM_EDITED_EX == 1 && mContext.mSharedInfo != null && mContext.mSharedInfo.isShared && mContext.mSharedInfo.shareStatus > 0)
                    tvSLNO.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.__stars_red_12dp, 0);
                else
                    tvSLNO.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                setColors(mContext.alSheetData.get(position).COL_COLOR, holder.mItemView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A color counts as blank when it is 0, -1, or equal to white or bg_primary as either a
        // resolved color or a resource id. Blank rows get a transparent background and the primary
        // text color; any other color becomes the row background, and the text and gear icon use
        // ColorPicker's contrast color for it.
        private void setColors(int COL_COLOR, View view) {

            boolean isBlank = COL_COLOR == 0 || COL_COLOR == -1 || COL_COLOR == mContext.getResources().getColor(R.color.white) || COL_COLOR == R.color.white
                || COL_COLOR == mContext.getResources().getColor(R.color.bg_primary) || COL_COLOR == R.color.bg_primary;

            int backgroundColor = isBlank ? mContext.getResources().getColor(android.R.color.transparent) : COL_COLOR;
            int foregroundColor = isBlank ? mContext.getResources().getColor(R.color.text_color_primary) : ColorPicker.getContrastColor(COL_COLOR);

            view.setBackgroundColor(backgroundColor);

            tvSLNO.setTextColor(foregroundColor);
            edCOL1.setTextColor(foregroundColor);
            edCOL2.setTextColor(foregroundColor);
            edCOL3.setTextColor(foregroundColor);

            btnGear.setColorFilter(foregroundColor);
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {
        }
    };

    /**
     * The column list starts empty, and no views exist until initTable is called.
     */
    public TableView(Activity_Sheet activitySheets, FrameLayout flSheetData) {

        mContext = activitySheets;
        flContainer = flSheetData;

        setColumns(null);
    }

    /**
     * wfactor is the extra width as a percentage of the screen width; zero or less keeps the table
     * at the container's own width.
     */
    public void initTable(int wfactor) {

        try {
            // Clearing the container first lets initTable be called again to rebuild the table
            // instead of stacking a second copy.
            flContainer.removeAllViews();

            llContainer = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.__activity_sheets_container, null);

            if (wfactor > 0) {

                HorizontalScrollView hscrollview = new HorizontalScrollView(mContext);
                hscrollview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                hscrollview.setFillViewport(true);
                // Nested scrolling is switched on only when PermissionManager.is21 returns true.
                if (PermissionManager.is21())
                    hscrollview.setNestedScrollingEnabled(true);

                flContainer.addView(hscrollview);
                hscrollview.addView(llContainer);

            } else
                flContainer.addView(llContainer);

            llHeader = llContainer.findViewById(R.id.llHeader);
            tvCOL1 = llHeader.findViewById(R.id.tvCOL1);
            tvCOL2 = llHeader.findViewById(R.id.tvCOL2);
            tvCOL3 = llHeader.findViewById(R.id.tvCOL3);

            rvSheetData = llContainer.findViewById(R.id.rvSheetData);

            if (wfactor > 0) {
                if (PermissionManager.is21())
                    rvSheetData.setNestedScrollingEnabled(true);

                // Width is the screen width times (wfactor / 100 + 1), so 1080 px with wfactor 50
                // gives 1080 * 1.5 = 1620 px, applied to both the header and the list so that
                // their columns line up.
                int tableWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * ((wfactor / 100f) + 1));

                LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) llHeader.getLayoutParams();
                headerParams.width = tableWidth;
                llHeader.setLayoutParams(headerParams);

                LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) rvSheetData.getLayoutParams();
                listParams.width = tableWidth;
                rvSheetData.setLayoutParams(listParams);
            }

            // The adapter is given the activity's alSheetData, and the binder reads each row from
            // that same list by position, so list changes show up once a notify call follows them.
            raSheetData = new RecyclerListAdapter<>(
                    mContext,
                    rvSheetData,
                    R.layout.__activity_sheets_items,
                    mContext.alSheetData,
                    null,
                    mBinder
            );

            rvSheetData.getFastScrollDelegate().setThumbDrawable(ContextCompat.getDrawable(mContext, R.drawable.scrollbar_handle_accelerated));
            rvSheetData.getFastScrollDelegate().setThumbDynamicHeight(false);
            rvSheetData.getFastScrollDelegate().setThumbSize(40, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument starts a fresh empty list, while a non-null list is kept by reference, so
     * later addColumn calls also add to the caller's list. Returns this for chaining.
     */
    public TableView setColumns(ArrayList<Column> columns) {

        if (columns == null)
            mColumns = new ArrayList<>();
        else
            mColumns = columns;

        return this;
    }

    public ArrayList<Column> getColumns() {
        return mColumns;
    }

    public TableView addColumn(Column column) {
        mColumns.add(column);
        return this;
    }

    public TableView setRowCallback(RowCallback rowCallback) {

        mRowCallback = rowCallback;
        return this;
    }

    /**
     * Scrolls to the given row and focuses its first column.
     */
    public void focus(final int position) {

        focus(position, position);
    }

    /**
     * Focuses column 0 of positionLast after scrolling to positionFirst.
     */
    public void focus(int positionLast, int positionFirst) {

        focus(positionLast, positionFirst, 0);
    }

    /**
     * Does nothing unless positionLast is a valid row. After a 300 ms delay it scrolls to
     * positionFirst, or to positionLast when positionFirst is past the end, then posts the focus
     * step so that it runs after the scroll and the target row's holder can be found.
     * positionColumn 2 and 1 pick the third and second cells, and any other value picks the first.
     */
    public void focus(int positionLast, int positionFirst, int positionColumn) {

        try {

            if (positionLast >= 0 && positionLast < mContext.alSheetData.size())
                rvSheetData.postDelayed(() -> {

                    rvSheetData.scrollToPosition(positionFirst >= mContext.alSheetData.size() ? positionLast : positionFirst);

                    rvSheetData.post(() -> {

                        EditTextEx edit = (EditTextEx) ((RecyclerListAdapter.ItemViewHolder) rvSheetData.findViewHolderForAdapterPosition(positionLast)).mItemView.findViewById(
                                positionColumn == 2 ? R.id.edCOL3
                                        : (positionColumn == 1 ? R.id.edCOL2 : R.id.edCOL1)
                        );
                        edit.requestFocus();
                        // The cursor goes to the end of the existing text.
                        edit.setSelection(edit.getText().length());
                    });

                }, 300);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the column properties to the header, then rebinds every row so the cells pick up
     * the same properties and the current data.
     */
    public TableView draw() {
        refreshHeader();
        raSheetData.notifyDataSetChanged();

        return this;
    }

    private void refreshHeader() {

        // Only the first three columns have header labels; extra columns are skipped, and labels
        // without a column keep their current look.
        for (int i = 0, loopCount = mColumns.size(); i < loopCount; i++) {
            switch (i) {
                case 0:
                    mColumns.get(i).setProperties(tvCOL1);
                    break;
                case 1:
                    mColumns.get(i).setProperties(tvCOL2);
                    break;
                case 2:
                    mColumns.get(i).setProperties(tvCOL3);
                    break;
            }
        }
    }

    /**
     * Captures the row and column at bind time. After each edit it copies the text into COL1, COL2
     * or COL3 of that row, then passes the row, the column and the text to the RowCallback.
     */
    private class MyTextWatcher implements TextWatcher {

        private final int mPosition;
        private final int mColumn;

        MyTextWatcher(int position, int column) {

            mPosition = position;
            mColumn = column;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {

                switch (mColumn) {
                    case 0:
                        mContext.alSheetData.get(mPosition).COL1 = s.toString();
                        break;
                    case 1:
                        mContext.alSheetData.get(mPosition).COL2 = s.toString();
                        break;
                    case 2:
                        mContext.alSheetData.get(mPosition).COL3 = s.toString();
                        break;
                }

                if (mRowCallback != null)
                    mRowCallback.onChange(mPosition, mColumn, s);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the gear popup menu for the row it was bound to, with items adjusted to that row's
     * position and color.
     */
    private class MyClickListener implements View.OnClickListener {

        private final int mPosition;

        MyClickListener(int position) {

            mPosition = position;
        }

        @Override
        public void onClick(View view) {

            try {

                PopupMenu popupMenu = new PopupMenu(mContext, view);
                popupMenu.getMenuInflater().inflate(R.menu.__menu_scribble_sheets, popupMenu.getMenu());

                int COL_COLOR = mContext.alSheetData.get(mPosition).COL_COLOR;

                // Same blank-color test as setColors, used here to title the color item "set" for
                // a blank row or "change" for a colored one.
                boolean isBlank = COL_COLOR == 0 || COL_COLOR == -1 || COL_COLOR == mContext.getResources().getColor(R.color.white) || COL_COLOR == R.color.white
                        || COL_COLOR == mContext.getResources().getColor(R.color.bg_primary) || COL_COLOR == R.color.bg_primary;

                if (isBlank)
                    popupMenu.getMenu().findItem(R.id.action_change_color).setTitle(R.string.set_a_color);
                else
                    popupMenu.getMenu().findItem(R.id.action_change_color).setTitle(R.string.change_color);

                // Items that would do nothing are removed: move to first on row 0, move to last on
                // the final row, and move to position when the sheet has fewer than three rows.
                if (mPosition == 0)
                    popupMenu.getMenu().removeItem(R.id.action_move_to_first);

                if (mPosition == mContext.alSheetData.size() - 1)
                    popupMenu.getMenu().removeItem(R.id.action_move_to_last);

                if (mContext.alSheetData.size() < 3)
                    popupMenu.getMenu().removeItem(R.id.action_move_to_position);

                // The gear icon is tinted while the menu is open, and its earlier filter is put
                // back when the menu is dismissed.
                ColorFilter orig = ((ImageButton) view).getColorFilter();
                ((ImageButton) view).setColorFilter(mContext.getResources().getColor(R.color.pick_color_highlight));

                popupMenu.setOnDismissListener(menu -> {
                    ((ImageButton) view).setColorFilter(orig);
                });

                popupMenu.setOnMenuItemClickListener(item -> {

                    switch (item.getItemId()) {
                        case R.id.action_change_color:

                            // The picked color is stored on the row, only that row is rebound, and
                            // the callback gets the position alone.
                            ColorPicker.pickColor(mContext, color -> {
                                mContext.alSheetData.get(mPosition).COL_COLOR = color;
                                raSheetData.notifyItemChanged(mPosition);

                                if (mRowCallback != null)
                                    mRowCallback.onChange(mPosition);
                            });
                            return true;
                        case R.id.action_move_to_first: {
                            // Search mode reads spans by row position, so the search is cleared
                            // and hidden before any reorder or delete changes positions.
                            if (mContext.mSearchBar != null && mContext.mSearchBar.visible()) {
                                mContext.mSearchBar.clearSearch();
                                mContext.mSearchBar.hide();
                            }
                            Table_Sheet movingdata = mContext.alSheetData.remove(mPosition);
                            mContext.alSheetData.add(0, movingdata);
                            raSheetData.notifyDataSetChanged();
                            break;
                        }
                        case R.id.action_move_to_last: {
                            if (mContext.mSearchBar != null && mContext.mSearchBar.visible()) {
                                mContext.mSearchBar.clearSearch();
                                mContext.mSearchBar.hide();
                            }
                            // The row goes right after the last non-empty row, not to the end of
                            // the list: with rows [A, B, empty, empty], moving A leaves [B, empty,
                            // empty], the last non-empty index is 0, and A is inserted at 1,
                            // giving [B, A, empty, empty]. If every remaining row is empty, it
                            // goes to index 0.
                            Table_Sheet moving = mContext.alSheetData.remove(mPosition);
                            int insertAt = 0;
                            for (int i = mContext.alSheetData.size() - 1; i >= 0; i--) {
                                if (!mContext.alSheetData.get(i).isEmpty()) {
                                    insertAt = i + 1;
                                    break;
                                }
                            }
                            mContext.alSheetData.add(insertAt, moving);
                            raSheetData.notifyDataSetChanged();
                            break;
                        }
                        case R.id.action_move_to_position:
                            // The dialog is prefilled with the row's one-based position, and an
                            // empty answer leaves the sheet unchanged.
                            DialogInput.showInt(mContext, "" + (mPosition + 1), "Move to position", input -> {
                                try {
                                    if (TextUtils.isEmpty(input))
                                        return;
                                    if (mContext.mSearchBar != null && mContext.mSearchBar.visible()) {
                                        mContext.mSearchBar.clearSearch();
                                        mContext.mSearchBar.hide();
                                    }
                                    // moveTo is one-based and is compared after removal. With 5
                                    // rows, moving index 0 to 3 leaves 4 rows, and since 3 < 4 it
                                    // is inserted at index 2. An input of 5 is at least 4, so the
                                    // row is appended. An input of 0 is clamped to index 0. Input
                                    // that fails to parse is caught before anything is removed.
                                    int moveTo = Integer.parseInt(input);
                                    Table_Sheet moving2 = mContext.alSheetData.remove(mPosition);
                                    if (moveTo >= mContext.alSheetData.size())
                                        mContext.alSheetData.add(moving2);
                                    else
                                        mContext.alSheetData.add(Math.max(moveTo - 1, 0), moving2);
                                    raSheetData.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            break;
                        case R.id.action_delete:
                            if (mContext.mSearchBar != null && mContext.mSearchBar.visible()) {
                                mContext.mSearchBar.clearSearch();
                                mContext.mSearchBar.hide();
                            }
                            // After a delete the callback gets -1 instead of a row position.
                            mContext.alSheetData.remove(mPosition);
                            raSheetData.notifyDataSetChanged();

                            if (mRowCallback != null)
                                mRowCallback.onChange(-1);

                            return true;
                    }

                    // The move cases break out of the switch and end here, so they return false,
                    // while the color and delete cases return true.
                    return false;
                });

                popupMenu.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
