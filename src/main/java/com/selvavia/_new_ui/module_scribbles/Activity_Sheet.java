/*
 * Edits a spreadsheet-style scribble whose title, column definitions and rows live in the
 * database. It loads them when the intent carries an existing ID, or starts with three default
 * columns for a new sheet. Rows are shown through mTableView, and every edit, sort or column
 * change sets the IsContentChanged flag. Saving rewrites the scribble header, then deletes and
 * reinserts all columns and non-empty rows, and finally stores a plain-text memo built from the
 * visible cells. Share status from the shared-scribbles table decides whether edited rows are
 * marked with "* " in that memo.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Collections;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.SearchBar;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.module_scribbles.grid.Column;
import main.java.com.selvavia._new_ui.module_scribbles.grid.ColumnTypes;
import main.java.com.selvavia._new_ui.module_scribbles.grid.NaturalOrderComparator;
import main.java.com.selvavia._new_ui.module_scribbles.grid.RowCallback;
import main.java.com.selvavia._new_ui.module_scribbles.grid.SortCallback;
import main.java.com.selvavia._new_ui.module_scribbles.grid.TableView;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.synced_sharing.AccountValidator;
import main.java.com.selvavia._new_ui.widget.Widget_Scribble;

public class Activity_Sheet extends ActivityEx {
    TableView mTableView;
    Table_Sheet mTableSheet;
    Table_SheetColumn mTableSheetColumn;
    Scribbles mScribbles;

    /**
     * Column definitions, in display order. setColumns reads EXT_WIDTH from element 0, so this
     * list must hold at least one entry whenever the table is built.
     */
    ArrayList<Table_SheetColumn> alSheetColumns;
    /**
     * Row models, sorted in place by drawTable just before mTableView.draw(). New blank rows are
     * appended by addFewRows.
     */
    public ArrayList<Table_Sheet> alSheetData;

    EditText edTitle;
    FrameLayout flContainer;

    /**
     * 0 means an unsaved sheet. After the first save it holds the id returned by
     * saveOrUpdateScribble. It also decides whether edited rows get ITEM_EDITED 1 or 0.
     */
    int RECORD_ID = 0;
    /**
     * Unsaved-changes flag checked by onBackPressed. It is cleared at the end of onCreate, by
     * drawTable and after a save.
     */
    Boolean IsContentChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_sheets);

        edTitle = findViewById(R.id.edTitle);
        flContainer = findViewById(R.id.flContainer);

        // A missing ID extra yields 0, which takes the new-sheet branch below.
        RECORD_ID = getIntent().getIntExtra("ID", 0);
        mScribbles = new Scribbles(context, Db, "S");
        mTableSheet = new Table_Sheet(context, Db);
        mTableSheetColumn = new Table_SheetColumn(context, Db);
        mTableView = new TableView(this, flContainer);

        alSheetColumns = new ArrayList<>();
        alSheetData = new ArrayList<>();

        if (RECORD_ID == 0) {
            edTitle.setText("");
            alSheetColumns.clear();
        } else {
            mScribbles.openScribble(RECORD_ID);
            edTitle.setText(mScribbles.record().getAsString("TITLE"));

            ArrayList<Table_Sheet> sheets = mTableSheet.getAll(RECORD_ID);
            if (sheets != null) {
                alSheetData.addAll(sheets);
            }
            // getAll may return null; an empty list keeps the size check below from failing and
            // triggers the default columns.
            alSheetColumns = mTableSheetColumn.getAll(RECORD_ID);
            if (alSheetColumns == null) {
                alSheetColumns = new ArrayList<>();
            }

            // A shared sheet with status 0 or 1 (anything but "D") starts with all in-memory edit
            // flags cleared. This mirrors updateScribbleShareInfo, which clears them in the
            // database on save.
            AccountValidator.SharedInfo sharedInfo = getShareInfo(context, Db, RECORD_ID);
            if (sharedInfo != null && sharedInfo.shareStatus <= 1) {
                if (alSheetData != null && alSheetData.size() > 0) {
                    for (int i =0; i< alSheetData.size(); i++) {
                        alSheetData.get(i).ITEM_EDITED = 0;
                    }
                }
            }
        }

        // Kept for saveSheet's "* " markers. For a new sheet this queries SCRIBBLE_ID 0.
        mSharedInfo = getShareInfo(context, Db, RECORD_ID);

        // Default layout for a sheet with no stored columns: COL_ID 0, 1 and 2 map to the row
        // fields COL1, COL2 and COL3, with widths 50/25/25. The first column's COL_TYPE is left as
        // the constructor set it.
        if (alSheetColumns.size() == 0) {
            alSheetColumns = new ArrayList<>();

            Table_SheetColumn c1 = new Table_SheetColumn(context, Db);
            c1.COL_ID = 0;
            c1.COL_NAME = "Description";
            c1.COL_WIDTH = 50;
            alSheetColumns.add(c1);

            Table_SheetColumn c2 = new Table_SheetColumn(context, Db);
            c2.COL_ID = 1;
            c2.COL_NAME = "Date";
            c2.COL_TYPE = "D";
            c2.COL_WIDTH = 25;
            alSheetColumns.add(c2);

            Table_SheetColumn c3 = new Table_SheetColumn(context, Db);
            c3.COL_ID = 2;
            c3.COL_NAME = "Value";
            c3.COL_TYPE = "F";
            c3.COL_WIDTH = 25;
            alSheetColumns.add(c3);
        }

        // Must run before drawTable, which iterates the columns that setColumns registers on
        // mTableView.
        setColumns();

        RowCallback rowCallback = new RowCallback() {
            @Override
            public void onClick(int position) {
            }

            @Override
            public void onChange(int row) {
                // A negative row only marks the sheet dirty without touching any row model.
                if (row >= 0) {
                    // Only rows of an already-saved sheet get ITEM_EDITED 1, so a new sheet never
                    // produces "* " markers.
                    alSheetData.get(row).ITEM_EDITED = RECORD_ID > 0 ? 1:0;
                    alSheetData.get(row).ITEM_EDITED_EX = 0;
                }

                IsContentChanged = true;
            }

            @Override
            public void onChange(int row, int column, Editable value) {
                IsContentChanged = true;
                try {
                    alSheetData.get(row).ITEM_EDITED = RECORD_ID > 0 ? 1:0;
                    alSheetData.get(row).ITEM_EDITED_EX = 0;

                    // typing into the last row appends more empty rows
                    if (row == alSheetData.size() - 1 && !value.toString().isEmpty()) {
                        // Example: with rows 0 to 4, typing a non-empty value in row 4 appends
                        // rows 5 to 9 without moving focus, then refocuses row 4 at the same
                        // column.
                        addFewRows(false);
                        mTableView.focus(row, row, column);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mTableView.setRowCallback(rowCallback);

        // -1 draws in stored order without sorting.
        drawTable(-1, "ASC");

        // Ensures five blank rows are available for typing. addFewRows sets the dirty flag, so the
        // next line resets it.
        addFewRows(true);

        IsContentChanged = false;

        // Registered only after the reset above, so setting the stored title in this method does
        // not count as a change.
        edTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                IsContentChanged = true;
            }
        });
    }

    /**
     * Rebuilds mTableView's columns from alSheetColumns. Clicking a column header sorts through
     * drawTable and then marks the sheet dirty, because row order changes the numbering in the
     * saved memo.
     */
    private void setColumns() {
        SortCallback sortCallback = (column_id, order) -> {
            drawTable(column_id, order);
            IsContentChanged = true;
        };
        mTableView.setColumns(null);
        Column column;
        Table_SheetColumn tbl_column;
        for (int i = 0; i < alSheetColumns.size(); i++) {
            tbl_column = alSheetColumns.get(i);
            column = new Column(context, tbl_column.COL_ID, tbl_column.COL_NAME);
            column.setSortCallback(sortCallback);
            column.type = ColumnTypes.getBy(tbl_column.COL_TYPE);
            column.width = tbl_column.COL_WIDTH;
            column.visible = tbl_column.COL_VISIBLE;
            mTableView.addColumn(column);
        }
        // Throws if alSheetColumns is empty; onCreate guarantees defaults, but onActivityResult
        // relies on the returned list.
        mTableView.initTable(alSheetColumns.get(0).EXT_WIDTH);
    }

    /**
     * Resets every column to unsorted ASC and then, for colIndex >= 0, marks that column and sorts
     * alSheetData. colIndex is both the position in getColumns() and the choice among COL1 to
     * COL3; any other index leaves both compared values as "".
     */
    private void drawTable(int colIndex, String orderBy) {
        for (Column col : mTableView.getColumns()) {
            col.current_order = false;
            col.order = "ASC";
        }
        if (colIndex >= 0) {
            mTableView.getColumns().get(colIndex).current_order = true;
            mTableView.getColumns().get(colIndex).order = orderBy;

            final int columnIndex = colIndex;
            final String order = orderBy;
            final NaturalOrderComparator comparator = new NaturalOrderComparator();

            Collections.sort(alSheetData, (a, b) -> {
                String v1 = "";
                String v2 = "";

                if (columnIndex == 0) {
                    v1 = a.COL1;
                    v2 = b.COL1;
                } else if (columnIndex == 1) {
                    v1 = a.COL2;
                    v2 = b.COL2;
                } else if (columnIndex == 2) {
                    v1 = a.COL3;
                    v2 = b.COL3;
                }

                // Null cells compare as empty strings so the natural-order comparison never
                // receives null.
                if (v1 == null) v1 = "";
                if (v2 == null) v2 = "";

                boolean blank1 = TextUtils.isEmpty(a.COL1) && TextUtils.isEmpty(a.COL2) && TextUtils.isEmpty(a.COL3);
                boolean blank2 = TextUtils.isEmpty(b.COL1) && TextUtils.isEmpty(b.COL2) && TextUtils.isEmpty(b.COL3);

                // blank rows stay after the filled ones and count as equal to each other
                if (!blank1 && !blank2) {
                    return order.equalsIgnoreCase("DESC") ? comparator.compare(v2, v1) : comparator.compare(v1, v2);
                } else {
                    // Reached when at least one row is blank. Example: a blank and b filled gives
                    // Boolean.compare(true, false) = 1, so a sorts after b whatever the order.
                    // Collections.sort is stable, so blank rows keep their relative order.
                    return Boolean.compare(blank1, blank2);
                }
            });
        }

        mTableView.draw();
        // Focuses the last row, which after sorting is a blank row whenever one exists.
        mTableView.focus(alSheetData.size() - 1);

        // Redrawing alone is not a change; the sort callback sets the flag again afterwards.
        IsContentChanged = false;
    }

    /**
     * Appends five blank rows and redraws. Example: with 3 rows, rows 3 to 7 are added and
     * focus(3, 7) covers the new range when focus is true. Errors are only printed.
     */
    public void addFewRows(boolean focus) {
        try {
            int prev_cnt = alSheetData.size();
            for (int i = 0; i < 5; i++) {
                alSheetData.add(new Table_Sheet(context, Db));
            }
            mTableView.draw();
            IsContentChanged = true;
            if (focus) {
                mTableView.focus(prev_cnt, alSheetData.size() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.__scribble_entry_sheets, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for every item, including those it handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                addFewRows(true);
                break;
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_save:
                saveSheet();
                break;
            case R.id.action_column_settings:
                Intent intent = new Intent(context, Activity_SheetColumn.class);
                intent.putExtra("COLUMNS", Table_SheetColumn.toBundle(alSheetColumns));
                // Request code 230 is matched in onActivityResult, which applies the edited
                // columns.
                startActivityForResult(intent, 230);
                break;
            case R.id.action_find_text:
                // A new SearchBar over alSheetData is built on every selection of this item.
                mSearchBar = new SearchBar(context, this, alSheetData, (position, textSpan) -> {
                    try {
                        // three searchable cells per row
                        int row = position/3;
                        mTableView.raSheetData.mView.smoothScrollToPosition(row);
                        mTableView.raSheetData.notifyItemChanged(row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                if (mSearchBar.visible()) {
                    mSearchBar.hide();
                } else {
                    mSearchBar.clearSearch();
                    mSearchBar.show(true);
                }
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // When there are unsaved changes, confirmCancel shows a dialog and the back press is
        // consumed; the dialog buttons then decide whether to save or leave.
        if (IsContentChanged && confirmCancel()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Yes saves (saveSheet passes finish as its completion callback). No clears the flag and
     * finishes. Dismissing the dialog leaves the activity open and still dirty.
     */
    public boolean confirmCancel() {
        if (IsContentChanged) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_save_changes)
                    .setPositiveButton(R.string.action_yes_need, (dialog, which) -> {
                        saveSheet();
                        dialog.cancel();
                    })
                    .setNegativeButton(R.string.action_no_need, (dialog, which) -> {
                        IsContentChanged = false;
                        finish();
                        dialog.cancel();
                    })
                    .setCancelable(true)
                    .show();
            return true;
        }
        return false;
    }

    private void saveSheet() {
        try {
            // Runs before rows are deleted and reinserted below, and is a no-op for an unsaved
            // sheet.
            updateScribbleShareInfo(context, Db, RECORD_ID);
            StringBuilder memoEx = new StringBuilder();
            ContentValues newValues = new ContentValues();
            newValues.put("LAST_TIME", DateUtils.getDateTimeStr());
            newValues.put("MEMO", "");
            newValues.put("CATEGORY", "");
            newValues.put("METADATA", "xxxxx-sheet-meta-key-xxxxx");
            newValues.put("SCRIBBLE_TYPE", "S");
            String title = edTitle.getText().toString();
            // The "My New List" fallback applies only to a sheet not yet saved; an existing sheet
            // can be saved with an empty title.
            newValues.put("TITLE", RECORD_ID <= 0 && TextUtils.isEmpty(title) ? "My New List" : title);

            // For a new sheet this replaces 0 with the created id, which every column and row
            // below is tied to.
            RECORD_ID = mScribbles.saveOrUpdateScribble(RECORD_ID, newValues);

            // Columns are fully replaced: existing rows are deleted and each definition is
            // reinserted with ID 0.
            mTableSheetColumn.removeAll(RECORD_ID);
            Boolean col0_visible = true, col1_visible = true, col2_visible = true;
            int col0_width = 0, col1_width = 0, col2_width = 0;
            for (Table_SheetColumn column : alSheetColumns) {
                column.SCRIBBLE_ID = RECORD_ID;
                column.ID = 0;
                column.set();

                // Records per-field visibility by COL_ID so row cells can be emitted in fixed
                // COL1, COL2, COL3 order regardless of column display order.
                switch (column.COL_ID) {
                    case 0:
                        col0_visible = column.COL_VISIBLE;
                        col0_width = column.COL_NAME.length();
                        break;
                    case 1:
                        col1_visible = column.COL_VISIBLE;
                        col1_width = column.COL_NAME.length();
                        break;
                    case 2:
                        col2_visible = column.COL_VISIBLE;
                        col2_width = column.COL_NAME.length();
                        break;
                }
            }

            // Rows are replaced the same way as columns. SCRIBBLE_ID and ID are reset on every
            // row, but only non-empty rows are written.
            mTableSheet.removeAll(RECORD_ID);

            for (Table_Sheet sheet : alSheetData) {
                sheet.SCRIBBLE_ID = RECORD_ID;
                sheet.ID = 0;
                if (sheet.isEmpty()) {
                    continue;
                }

                col0_width = Math.max(col0_width, sheet.COL1.length());
                col1_width = Math.max(col1_width, sheet.COL2.length());
                col2_width = Math.max(col2_width, sheet.COL3.length());

                sheet.set();
            }

            // Memo header: the names of the visible columns in display order, each padded by
            // spaceFilledEx with 4, followed by CRLF.
            for (Table_SheetColumn column : alSheetColumns) {
                if (!column.COL_VISIBLE) {
                    continue;
                }
                switch (column.COL_ID) {
                    case 0:
                        memoEx.append(Table_Sheet.spaceFilledEx(column.COL_NAME, 4));//WHITE SPACE FILLER
                        break;
                    case 1:
                        memoEx.append(Table_Sheet.spaceFilledEx(column.COL_NAME, 4));//WHITE SPACE FILLER
                        break;
                    case 2:
                        memoEx.append(Table_Sheet.spaceFilledEx(column.COL_NAME, 4));//WHITE SPACE FILLER
                        break;
                }
            }
            memoEx.append("\r\n");
            int i, size = alSheetData.size();
            for (i = 0; i < size; i++) {
                Table_Sheet sheet = alSheetData.get(i);

                if (sheet.isEmpty()) {
                    continue;
                }

                // Rows are numbered by list position plus one, so blank rows leave gaps. Example:
                // rows 0 and 2 filled with row 1 blank gives "1. " and "3. ".
                memoEx.append((1 + i));
                memoEx.append(". ");

                // Marks a row edited by this user only when the sheet is shared and its status is
                // 1 or 2.
                if (alSheetData.get(i).ITEM_EDITED == 1 && mSharedInfo != null && mSharedInfo.isShared && mSharedInfo.shareStatus > 0) {
                    memoEx.append("* ");
                }

                if (col0_visible) {
                    memoEx.append(Table_Sheet.spaceFilledEx(sheet.COL1, 4));//WHITE SPACE FILLER
                }
                if (col1_visible) {
                    memoEx.append(Table_Sheet.spaceFilledEx(sheet.COL2, 4));//WHITE SPACE FILLER
                }
                if (col2_visible) {
                    memoEx.append(Table_Sheet.spaceFilledEx(sheet.COL3, 4));//WHITE SPACE FILLER
                }
                // Each row ends with two CRLFs, leaving a blank line between entries.
                memoEx.append("\r\n");
                memoEx.append("\r\n");
            }

            ContentValues values = new ContentValues();
            values.put("MEMO", memoEx.toString());

            // The memo is saved and shared for the record, and finish is the completion callback.
            // The statements after this still run within saveSheet.
            mScribbles.saveAndShareScribble(RECORD_ID, values, () -> finish());

            hideFocus(edTitle);
            IsContentChanged = false;

            Widget_Scribble.updateForced(this);
            // Returns the possibly new ID to the caller together with RES_REFRESH.
            getIntent().putExtra("ID", RECORD_ID);
            setResult(RES_REFRESH, getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles only the column-settings result (230, RESULT_OK). For a saved sheet the new columns
     * are written to the database at once; a new sheet keeps them in memory until saveSheet. The
     * table is then rebuilt and redrawn unsorted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 230 && resultCode == RESULT_OK) {
            try {
                alSheetColumns = Table_SheetColumn.fromBundle(this, (ArrayList) data.getSerializableExtra("COLUMNS"));
                if (RECORD_ID > 0) {
                    mTableSheetColumn.removeAll(RECORD_ID);
                    for (Table_SheetColumn col : alSheetColumns) {
                        col.SCRIBBLE_ID = RECORD_ID;
                        col.ID = 0;
                        col.set();
                    }
                }

                setColumns();
                drawTable(-1, "ASC");

                // Set after drawTable, because drawTable clears the flag.
                IsContentChanged = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        EditFx.hideFocus(context, edTitle);
        super.onDestroy();
    }

    /**
     * Reads the shared-scribble rows for the id ordered by SENT ascending and uses the first one.
     * ISSENT "R" maps to status 1, "D" to 2 and anything else to 0. Returns null when no row
     * exists or the query throws.
     */
    public static AccountValidator.SharedInfo getShareInfo(Context context, SQLiteDatabase db, int scribble_id) {
        try {
            ArrayList<Table_SharedScribbles> items = new Table_SharedScribbles(context, db).getAll(" AND SCRIBBLE_ID='" + scribble_id + "' ", " SENT ASC");
            if (items != null && items.size() > 0) {
                AccountValidator.SharedInfo mSharedInfo = new AccountValidator.SharedInfo();
                mSharedInfo.isShared = true;
                switch (items.get(0).ISSENT) {
                    case "R":
                        mSharedInfo.shareStatus = 1;
                        break;
                    case "D":
                        mSharedInfo.shareStatus = 2;
                        break;
                    default:
                        mSharedInfo.shareStatus = 0;
                }
                return mSharedInfo;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Ids at or below 0 are skipped. For a shared sheet with status 0 or 1, ITEM_EDITED is reset
     * to 0 on all of its stored scribble_sheet rows. Errors are printed, not rethrown.
     */
    public static void updateScribbleShareInfo(Context context, SQLiteDatabase db, int scribble_id) {
        if (scribble_id <= 0) {
            return;
        }
        try {
            AccountValidator.SharedInfo sharedInfo = getShareInfo(context, db, scribble_id);
            if (sharedInfo != null && sharedInfo.shareStatus <= 1) {
                db.execSQL("UPDATE scribble_sheet SET ITEM_EDITED=0  WHERE SCRIBBLE_ID='" + scribble_id + "' ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the sheet is not shared. Assigned in onCreate and read by saveSheet for the "* "
     * markers.
     */
    public AccountValidator.SharedInfo mSharedInfo = null;
    public SearchBar mSearchBar = null;
}
