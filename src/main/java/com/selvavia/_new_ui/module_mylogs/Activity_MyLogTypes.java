/*
 * Lists log types (a TRN_TYPE code and a TRN_NAME label) under one parent code, and adds, edits
 * and deletes them. The same activity switches between a list mode and an inline edit form.
 * IS_EDITING records which mode is showing, and the menu is swapped to match. RECORD_ID carries
 * the id of the row being edited, or 0 for a new one, from the tap or edit icon to the save
 * action. A long press on a top-level type can reopen this activity, scoped to that type's code as
 * TRN_PARENT, to manage its sub-types.
 */
package main.java.com.selvavia._new_ui.module_mylogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_MyLogTypes extends ActivityEx {

    /**
     * Kept so the mode switches can replace the menu items; it stays null until
     * onCreateOptionsMenu has run.
     */
    Menu menuMainMenu;
    LinearLayout llAddCategory;
    FastScrollRecyclerView rvItems;

    EditText edDescription, edPcode;

    MyLogTypes myLogTypes;

    RecyclerListAdapter<MyLogTypes.Record> raItems;
    ArrayList<MyLogTypes.Record> alItems;

    /**
     * 0 means the form creates a new record; any other value is the ID of the row being edited and
     * is copied into the record on save.
     */
    int RECORD_ID = 0;
    /**
     * Decides whether back, home or cancel returns to the list or closes the screen.
     */
    boolean IS_EDITING = false;
    /**
     * An empty string means top-level types; otherwise it holds the parent's TRN_TYPE, so the list
     * and new records belong to that parent.
     */
    String TRN_PARENT = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_mylog_types);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llAddCategory = findViewById(R.id.llAddCategory);

        rvItems = findViewById(R.id.rvItems);

        edDescription = findViewById(R.id.edDescription);
        edPcode = findViewById(R.id.edPcode);

        // Provides both the record written by save() and the recordsList filled by openChildren().
        myLogTypes = new MyLogTypes(context, Db);

        // Without the extra the screen works on top-level types.
        TRN_PARENT = getIntent().hasExtra("TRN_PARENT") ? getIntent().getStringExtra("TRN_PARENT") : "";

        // The title changes only for a sub-type list, and only when the parent's name was passed
        // along.
        if (!"".equals(TRN_PARENT)) {
            if (getIntent().hasExtra("TRN_PARENT_NAME")) {
                setTitle(getIntent().getStringExtra("TRN_PARENT_NAME"));
            }
        }

        // Runs before the options menu exists, so its menu swap is skipped; onCreateOptionsMenu
        // then inflates the add/close menu, which matches list mode.
        setViewForList();

        showList();



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuMainMenu = menu;
        getMenuInflater().inflate(R.menu.mm_menu_add_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home and cancel behave like the back button: they leave the form if it is open,
            // otherwise they close the screen as cancelled.
            case android.R.id.home:
            case R.id.action_cancel:
                if (IS_EDITING) {
                    setViewForList();
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                break;

            case R.id.action_add:
                // Clearing the id makes the form create a new record and leaves the code field
                // enabled.
                RECORD_ID = 0;
                setViewForEdit();
                break;

            case R.id.action_save:
                // The form values go into the shared record; TRN_PARENT attaches it to the level
                // being shown, and HEALTH_RELATED is always saved blank from this screen.
                myLogTypes.record.ID = RECORD_ID;
                myLogTypes.record.TRN_TYPE = edPcode.getText().toString();
                myLogTypes.record.TRN_PARENT = TRN_PARENT;
                myLogTypes.record.TRN_NAME = edDescription.getText().toString();
                myLogTypes.record.HEALTH_RELATED = "";
                // The list is reset and reloaded only when save() returns a positive value;
                // otherwise the form stays open with the values entered.
                if (myLogTypes.save() > 0) {
                    setViewForList();
                    showList();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void setViewForEdit() {

        rvItems.setVisibility(View.GONE);
        llAddCategory.setVisibility(View.VISIBLE);
        IS_EDITING = true;
        showFocus(edDescription);

        // The code can be typed only for a new record, because sub-type screens use a type's
        // TRN_TYPE as their TRN_PARENT.
        edPcode.setEnabled((RECORD_ID == 0));


        // Null while the menu has not been created yet.
        if (menuMainMenu != null) {
            menuMainMenu.clear();
            getMenuInflater().inflate(R.menu.mm_menu_save_cancel, menuMainMenu);
        }
    }


    private void setViewForList() {

        // Clears the id and both fields so the next add starts blank and is not taken for an edit.
        hideFocus(edDescription);
        RECORD_ID = 0;
        edDescription.setText("");
        edPcode.setText("");

        rvItems.setVisibility(View.VISIBLE);
        llAddCategory.setVisibility(View.GONE);
        IS_EDITING = false;

        if (menuMainMenu != null) {
            menuMainMenu.clear();
            getMenuInflater().inflate(R.menu.mm_menu_add_close, menuMainMenu);
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the home and cancel handling in onOptionsItemSelected.
        if (IS_EDITING) {
            setViewForList();
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    public void showList() {
        try {

            // The adapter is created once, bound to alItems; later calls refill that same list so
            // the adapter sees the new rows.
            if (raItems == null) {
                alItems = new ArrayList<>();
                raItems = new RecyclerListAdapter<>(this, rvItems, R.layout.__lv_mylog_types, alItems, null, mBinder);
            }

            // Cleared first, so if openChildren fails the list shows empty rather than old rows.
            alItems.clear();

            // Rows are merged from recordsList only when openChildren reports success.
            if (myLogTypes.openChildren(TRN_PARENT)) {
                raItems.mergeLists(myLogTypes.recordsList, alItems);
            }

            raItems.notifyDataSetChanged();

        } catch (Exception e) {
            // Any failure is only logged, and the list keeps whatever it holds.
            Log.e("showList", e.toString());
        }
    }


    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        // Both return false, so rows cannot be swiped away or dragged into a new order.
        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public void onBindView(final RecyclerListAdapter mAdapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {

                TextView tvPcode = holder.mItemView.findViewById(R.id.tvPcode),
                        tvDescription = holder.mItemView.findViewById(R.id.tvDescription);

                ImageView imgEdit = holder.mItemView.findViewById(R.id.imgEdit),
                        imgDelete = holder.mItemView.findViewById(R.id.imgDelete);


                tvPcode.setText(alItems.get(position).TRN_TYPE);
                tvDescription.setText(alItems.get(position).TRN_NAME);

                // The position is stored as a string tag, which mOnClickListener parses back: row
                // 3 gets the tag "3", which becomes index 3.
                imgEdit.setTag(String.valueOf(position));
                imgEdit.setOnClickListener(mOnClickListener);

                imgDelete.setTag(String.valueOf(position));
                imgDelete.setOnClickListener(mOnClickListener);


            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        @Override
        public void onClick(final RecyclerListAdapter mAdapter, final View view, final int position) {
            // A plain tap opens the row in the form, the same as the edit icon.
            RECORD_ID = alItems.get(position).ID;
            edDescription.setText(alItems.get(position).TRN_NAME);
            edPcode.setText(alItems.get(position).TRN_TYPE);
            setViewForEdit();
        }

        @Override
        public boolean onLongClick(final RecyclerListAdapter mAdapter, final View view, final int position) {

            // The action menu appears only at top level; inside a sub-type list the press is not
            // consumed, so sub-types cannot get sub-types of their own.
            if (!TRN_PARENT.equals("")) {
                return false;
            }

            String[] actions = new String[]{
                    Lang.getString(context, R.string.action_edit),
                    Lang.getString(context, R.string.action_delete),
                    Lang.getString(context, R.string.label_manage_sub_types)
            };

            new AlertDialog.Builder(context)
                    .setTitle(R.string.msg_select_trn_type)
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into actions, so these cases must keep the order
                            // of that array: 0 edit, 1 delete, 2 sub-types.
                            switch (which) {
                                case 0: //Edit
                                    mBinder.onClick(mAdapter, view, position);
                                    break;

                                case 1: //Delete
                                    // The callback resets the form and reloads the list once the
                                    // delete is done.
                                    myLogTypes.delete(alItems.get(position).ID, true, new Runnable() {
                                        @Override
                                        public void run() {
                                            setViewForList();
                                            showList();
                                        }
                                    });
                                    break;

                                case 2:
                                    // Starts this same activity with the chosen type's code and
                                    // name as the parent, with request code 1.
                                    Intent subTypesIntent = new Intent(context, Activity_MyLogTypes.class);
                                    subTypesIntent.putExtra("TRN_PARENT", alItems.get(position).TRN_TYPE);
                                    subTypesIntent.putExtra("TRN_PARENT_NAME", alItems.get(position).TRN_NAME);
                                    startActivityForResult(subTypesIntent, 1);
                                    break;
                            }

                            // The dialog is dismissed whichever action was picked.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null).show();

            // Returning true consumes the long press so no click follows it.
            return true;
        }
    };


    public final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Reads back the position stored by onBindView; a missing or non-numeric tag
                // throws and is only logged below.
                final int position = Integer.parseInt(v.getTag().toString());
                // The edit and delete icons share this listener and are told apart by view id.
                switch (v.getId()) {

                    case R.id.imgEdit: //Edit
                        RECORD_ID = alItems.get(position).ID;
                        edDescription.setText(alItems.get(position).TRN_NAME);
                        edPcode.setText(alItems.get(position).TRN_TYPE);
                        setViewForEdit();
                        break;

                    case R.id.imgDelete: //Delete
                        myLogTypes.delete(alItems.get(position).ID, true, new Runnable() {
                            @Override
                            public void run() {
                                setViewForList();
                                showList();
                            }
                        });
                        break;

                }
            } catch (Exception e) {
                Log.e("mOnClickListener", e.toString());
            }
        }
    };


}
