/*
 * Lists the rows of the para table for one PTYPE, taken from the intent and defaulting to "CATG",
 * and lets the user add, edit and delete them. The screen switches between a list and an edit
 * form, and the options menu is swapped to match. Save runs an UPDATE when RECORD_ID is above zero
 * and an INSERT otherwise, then returns to the list and reloads it. When TAP_TO_SELECT is set,
 * tapping a row returns its PCODE and DESCRIPTION to the caller instead of opening it. For "CATG"
 * pickers the list is ordered by scribble usage.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class Activity_Para extends ActivityEx {

    /**
     * Backing list handed to the adapter; item views and click handlers read rows from it by
     * position, so positions must match what the list shows.
     */
    ArrayList<ContentValues> alCategory;
    CustomAdapter caCategory;
    EditText edDescription;
    EditText edPcode;
    LinearLayout llAddCategory;
    ListView lvCategory;
    /**
     * Stays null until onCreateOptionsMenu runs, so the view switches skip the menu swap if they
     * run before the menu exists.
     */
    Menu menuMainMenu;
    String PTYPE = "";
    String TITLE = "";
    /**
     * Zero makes the next save insert a new row; a positive value makes it update the row with
     * that ID.
     */
    int RECORD_ID = 0;
    boolean TAP_TO_SELECT = false;
    /**
     * Tells onBackPressed whether back should leave the edit form or close the activity.
     */
    boolean IS_EDITING = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_para);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without extras the screen edits categories: PTYPE "CATG" and the category label as
        // title.
        this.PTYPE = getIntent().hasExtra("PTYPE") ? getIntent().getStringExtra("PTYPE") : "CATG";
        this.TITLE = getIntent().hasExtra("TITLE") ? getIntent().getStringExtra("TITLE") : Lang.getString(this.context, R.string.label_category);
        setTitle(this.TITLE);
        this.llAddCategory = findViewById(R.id.llAddCategory);
        this.lvCategory = findViewById(R.id.lvCategory);
        this.edDescription = findViewById(R.id.edDescription);
        this.edPcode = findViewById(R.id.edPcode);
        this.TAP_TO_SELECT = getIntent().getBooleanExtra("TAP_TO_SELECT", this.TAP_TO_SELECT);
        // Runs before the menu is created, so it only clears the fields and shows the list here;
        // onCreateOptionsMenu inflates the view menu itself.
        setViewForList();
        showCategoryList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menuMainMenu = menu;
        getMenuInflater().inflate(R.menu.ja_category_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_close:
                // Home and close both cancel, returning the launching intent unchanged.
                setResult(RES_CANCEL, getIntent());
                finish();
                break;
            case R.id.action_add:
                setViewForEdit();
                // setViewForEdit leaves RECORD_ID alone, so it is zeroed here to make the
                // following save an insert.
                this.RECORD_ID = 0;
                break;
            case R.id.action_cancel:
                setViewForList();
                break;
            case R.id.action_save:
                try {
                    // single quotes are doubled so the entered text stays inside the SQL literals
                    if (this.RECORD_ID > 0) {
                        // PCODE is stored upper-cased; the row's PTYPE is left as it was.
                        Db.execSQL("UPDATE para SET PCODE='" + this.edPcode.getText().toString().toUpperCase().replace("'", "''") + "' ,DESCRIPTION='" + this.edDescription.getText().toString().replace("'", "''") + "' WHERE ID=" + String.valueOf(this.RECORD_ID));
                    } else {
                        // New rows get empty READONLY and ORD, so they are never treated as
                        // read-only ("T").
                        Db.execSQL("INSERT INTO para (PTYPE,PCODE,DESCRIPTION,READONLY,ORD)  VALUES('" + this.PTYPE.replace("'", "''") + "','" + this.edPcode.getText().toString().toUpperCase().replace("'", "''") + "','" + this.edDescription.getText().toString().replace("'", "''") + "','','')");
                    }
                } catch (Exception ex) {
                    // A failed statement is only printed; the form still closes and the list
                    // reloads, so the user sees the unchanged data.
                    ex.printStackTrace();
                }
                setViewForList();
                showCategoryList();
                break;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(this.context, "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setViewForEdit() {
        // The list and the edit form are never shown together.
        this.lvCategory.setVisibility(View.GONE);
        this.llAddCategory.setVisibility(View.VISIBLE);
        this.IS_EDITING = true;
        showFocus(this.edDescription);
        // Re-enabled on every open; callers opening an existing row disable it afterwards when
        // READONLY is "T".
        this.edPcode.setEnabled(true);
        if (this.menuMainMenu != null) {
            this.menuMainMenu.clear();
            getMenuInflater().inflate(R.menu.ja_category_edit, this.menuMainMenu);
        }
    }

    private void setViewForList() {
        hideFocus(this.edDescription);
        // Clearing the ID and both fields here means the next add always starts from a blank form.
        this.RECORD_ID = 0;
        this.edDescription.setText("");
        this.edPcode.setText("");
        this.lvCategory.setVisibility(View.VISIBLE);
        this.llAddCategory.setVisibility(View.GONE);
        this.IS_EDITING = false;
        if (this.menuMainMenu != null) {
            this.menuMainMenu.clear();
            getMenuInflater().inflate(R.menu.ja_category_view, this.menuMainMenu);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the edit form returns to the list rather than closing the activity.
        if (this.IS_EDITING) {
            setViewForList();
            return;
        }
        setResult(RES_CANCEL, getIntent());
        finish();
    }

    public void showCategoryList() {
        try {
            // The adapter and list listeners are built only on the first call; later calls just
            // requery into the same adapter and list.
            if (this.caCategory == null) {
                this.alCategory = new ArrayList<>();
                this.caCategory = new CustomAdapter<>(this, R.layout.__lv_para, R.id.tvPcode, this.alCategory, new CustomAdapter.AdapterCallbacks() {
                    @Override
                    public void onItemView(int pos, View convertView) {
                        try {
                            ((TextView) convertView.findViewById(R.id.tvPcode)).setText(Activity_Para.this.alCategory.get(pos).getAsString("PCODE"));
                            ((TextView) convertView.findViewById(R.id.tvDescription)).setText(Activity_Para.this.alCategory.get(pos).getAsString("DESCRIPTION"));
                        } catch (Exception e) {
                            Log.d("listview Draw err", e.toString());
                        }
                    }
                });
                this.lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        if (Activity_Para.this.TAP_TO_SELECT) {
                            // The picker result is written into the launching intent and returned
                            // with RESULT_OK.
                            Activity_Para.this.getIntent().putExtra("PCODE", Activity_Para.this.alCategory.get(position).getAsString("PCODE"));
                            Activity_Para.this.getIntent().putExtra("DESCRIPTION", Activity_Para.this.alCategory.get(position).getAsString("DESCRIPTION"));
                            Activity_Para.this.setResult(RESULT_OK, Activity_Para.this.getIntent());
                            Activity_Para.this.finish();
                            return;
                        }
                        Activity_Para.this.setViewForEdit();
                        Activity_Para.this.RECORD_ID = Activity_Para.this.alCategory.get(position).getAsInteger("ID");
                        Activity_Para.this.edDescription.setText(Activity_Para.this.alCategory.get(position).getAsString("DESCRIPTION"));
                        Activity_Para.this.edPcode.setText(Activity_Para.this.alCategory.get(position).getAsString("PCODE"));
                        // A read-only row keeps its PCODE locked, but its description can still be
                        // edited and saved.
                        Activity_Para.this.edPcode.setEnabled(!Activity_Para.this.alCategory.get(position).getAsString("READONLY").equals("T"));
                    }
                });
                this.lvCategory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long rowId) {
                        new AlertDialog.Builder(Activity_Para.this.context).setCancelable(true).setItems(Lang.getStringArray(Activity_Para.this.context, R.array.popup_options_para), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dialog option 0 edits the row and option 1 deletes it; any other
                                // index does nothing.
                                if (which != 0) {
                                    if (which == 1) {
                                        // Read-only rows are never deleted; a toast is shown
                                        // instead.
                                        if ("T".equals(Activity_Para.this.alCategory.get(position).getAsString("READONLY"))) {
                                            MsgHelper.ToastIt(Lang.getString(Activity_Para.this.context, R.string.msg_unable_to_delete_readonly));
                                        } else {
                                            new AlertDialog.Builder(Activity_Para.this.context).setTitle(R.string.action_confirm).setMessage(R.string.msg_delete_confirm).setPositiveButton(R.string.action_yes_delete, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Db.execSQL("DELETE FROM PARA WHERE ID=" + Activity_Para.this.alCategory.get(position).getAsInteger("ID"));
                                                    // Reloads from the database so the removed row
                                                    // disappears from the list.
                                                    Activity_Para.this.showCategoryList();
                                                }
                                            }).setNegativeButton(R.string.action_no_no, null).setCancelable(true).show();
                                        }
                                    }
                                } else {
                                    Activity_Para.this.setViewForEdit();
                                    Integer id = Activity_Para.this.alCategory.get(position).getAsInteger("ID");
                                    // In the picker query a scribble category without a para row
                                    // has a null ID; that gives RECORD_ID 0, so saving inserts it
                                    // as a new para row.
                                    Activity_Para.this.RECORD_ID = id != null ? id : 0;
                                    Activity_Para.this.edDescription.setText(Activity_Para.this.alCategory.get(position).getAsString("DESCRIPTION"));
                                    Activity_Para.this.edPcode.setText(Activity_Para.this.alCategory.get(position).getAsString("PCODE"));
                                    Activity_Para.this.edPcode.setEnabled(!"T".equals(Activity_Para.this.alCategory.get(position).getAsString("READONLY")));
                                }
                            }
                        }).show();
                        return true;
                    }
                });
                this.lvCategory.setAdapter(this.caCategory);
            }
            // CNT 0 and ORD 100 are constant columns so this query has the same shape as the
            // picker query that unions it.
            String strSQL = "SELECT ID,PCODE,DESCRIPTION,0 CNT,100 ORD,READONLY FROM para WHERE PTYPE='" + this.PTYPE.replace("'", "''") + "' ORDER BY DESCRIPTION";
            if (this.PTYPE.equals("CATG") && this.TAP_TO_SELECT) {
                // The picker puts the most recently used scribble category first (ORD 1). Next
                // come up to two of the most used categories (ORD 2, by count). Then come all
                // categories (ORD 100). GROUP BY ID,PCODE folds a category that appears in several
                // parts into one row with its lowest ORD. A scribble category with no para row comes through with a null ID
                // and DESCRIPTION.
                strSQL = "SELECT ID,PCODE,DESCRIPTION,CNT,MIN(ORD) ORD,READONLY FROM (SELECT * FROM (SELECT ID,PCODE,DESCRIPTION,CNT,ORD,READONLY FROM (SELECT C.ID,S.CATEGORY PCODE,C.DESCRIPTION,0 CNT,1 ORD,C.READONLY FROM scribble S LEFT JOIN para C ON S.CATEGORY=C.PCODE WHERE S.CATEGORY<>'' ORDER BY S.LAST_TIME DESC LIMIT 1) UNION SELECT ID,PCODE,DESCRIPTION,CNT,ORD,READONLY FROM (SELECT C.ID,S.CATEGORY PCODE,C.DESCRIPTION,COUNT(S.CATEGORY) CNT,2 ORD,C.READONLY FROM scribble S LEFT JOIN para C ON S.CATEGORY=C.PCODE WHERE S.CATEGORY<>'' GROUP BY S.CATEGORY ORDER BY CNT DESC LIMIT 2) ORDER BY ORD,CNT DESC)  UNION  " + strSQL + ") GROUP BY ID,PCODE ORDER BY ORD,CNT DESC,DESCRIPTION";
            }
            // The cursor is closed on both paths; on failure it is closed quietly and the error is
            // rethrown to the outer catch, which logs it.
            Cursor cur = Db.rawQuery(strSQL, null);
            try {
                this.caCategory.setFromCursor(cur, true, false, true);
            } catch (Throwable th) {
                if (cur != null) {
                    try {
                        cur.close();
                    } catch (Throwable th2) {
                    }
                }
                throw th;
            }
            if (cur != null) {
                cur.close();
            }
        } catch (Exception ex) {
            Log.e("ShowParaList", ex.toString());
        }
    }
}
