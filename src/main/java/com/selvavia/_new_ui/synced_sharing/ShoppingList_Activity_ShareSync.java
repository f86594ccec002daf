/*
 * Shows each 'U' share whose shopping list still opens locally, with its list name, sender and
 * received time, and three choices per row. refreshList rebuilds both parallel lists from the
 * database and closes the screen once they are empty. confirm writes 'R' to the chosen row and
 * either applies the set-aside payload or deletes it, then calls refreshList so that the row drops
 * out. "Do later" only removes the row from memory. Other screens reach this one through
 * validateSyncShoppingList.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;

/**
 * Lists received shared shopping lists still waiting for a decision ('U': a newer version came
 * while the local copy had unsent changes): keep the local copy, take the new one, or decide
 * later.
 */
public class ShoppingList_Activity_ShareSync extends ActivityEx {

    FastScrollRecyclerView rvSyncList;
    RecyclerListAdapter<Table_SharedShoppingList> raSyncList;
    /**
     * alSyncList and alSyncData are parallel lists, so the same index in each describes the same
     * entry. Every add or remove must touch both at the same position.
     */
    ArrayList<Table_SharedShoppingList> alSyncList;
    ArrayList<Table_ShoppingList> alSyncData;
    /**
     * Used here only to query the 'U' rows; each row it returns is a separate object that confirm
     * changes and saves.
     */
    Table_SharedShoppingList mSharedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and prepareSyncList must run before
        // refreshList, because refreshList clears both lists and notifies the adapter they create.
        setContentView(R.layout.__activity_share_sync);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvSyncList = findViewById(R.id.rvSyncList);
        mSharedList = new Table_SharedShoppingList(this, Db);
        // mBinder is an instance field initializer, so it is already assigned when this runs even
        // though it is declared further down.
        prepareSyncList();
        refreshList();
    }

    private void prepareSyncList() {
        alSyncData = new ArrayList<>();
        alSyncList = new ArrayList<>();
        // The adapter is given alSyncList itself, so its rows are that list; every change to it
        // must be followed by notifyDataSetChanged.
        raSyncList = new RecyclerListAdapter<>(context, rvSyncList, R.layout
                .ja_lv_share_sync, alSyncList, null, mBinder);
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter recyclerListAdapter, RecyclerListAdapter
                .ItemViewHolder itemViewHolder, int pos) {
            try {
                TextView tvTitle = itemViewHolder.mItemView.findViewById(R.id.tvTitle);
                TextView tvSender = itemViewHolder.mItemView.findViewById(R.id.tvSender);
                TextView tvTime1 = itemViewHolder.mItemView.findViewById(R.id.tvTime1);
                TextView tvTime2 = itemViewHolder.mItemView.findViewById(R.id.tvTime2);
                TextView tvMemo = itemViewHolder.mItemView.findViewById(R.id.tvMemo);
                Button btnKeepLocal = itemViewHolder.mItemView.findViewById(R.id.btnKeepLocal);
                Button btnUpdateLocal = itemViewHolder.mItemView.findViewById(R.id.btnUpdateLocal);
                Button btnDoLater = itemViewHolder.mItemView.findViewById(R.id.btnDoLater);

                tvTitle.setText(R.string.label_module_shopping_list);
                // The memo shows the local list's name, read from alSyncData at the same index as
                // the share row.
                tvMemo.setText(alSyncData.get(pos).getFieldListName());
                tvTime1.setText("");
                tvTime1.setVisibility(View.GONE);
                // LAST_SENT is converted to local time for display.
                tvTime2.setText("Received Time: " +
                        DateUtils.getLocalDateTime(alSyncList.get(pos).LAST_SENT));
                tvSender.setText("From " + alSyncList.get(pos).SENT_BY_NAME + ". ");

                // When the latest update came from someone other than the original sender, that
                // person's name is added, e.g. "From Ann. Update: Bob.".
                if (!TextUtils.equals(alSyncList.get(pos).SENT_BY, alSyncList.get(pos).LAST_SENT_BY)) {
                    tvSender.append("Update: " + alSyncList.get(pos).LAST_SENT_BY_NAME + ".");
                }

                // The underline flag is OR'd into the existing flags, so rebinding a recycled view
                // leaves them unchanged.
                btnKeepLocal.setPaintFlags(btnKeepLocal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnUpdateLocal.setPaintFlags(btnUpdateLocal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnDoLater.setPaintFlags(btnDoLater.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // pos is the index at bind time; after any removal notifyDataSetChanged rebinds
                // every row, so the listeners get the new indexes.
                btnKeepLocal.setOnClickListener(v -> confirm(pos, false));

                btnUpdateLocal.setOnClickListener(v -> confirm(pos, true));

                btnDoLater.setOnClickListener(v -> {
                    // Removed only from the lists shown; the row stays 'U' and is listed again the
                    // next time this screen is built.
                    alSyncData.remove(pos);
                    alSyncList.remove(pos);
                    raSyncList.notifyDataSetChanged();
                    if (alSyncList.size() == 0) {
                        finish();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter recyclerListAdapter, View view, int position) {
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter recyclerListAdapter, View view, int position) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter recyclerListAdapter, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter recyclerListAdapter, int fromPosition, int toPosition) {
            return false;
        }
    };

    private void refreshList() {
        try {
            alSyncData.clear();
            alSyncList.clear();

            // The filter is appended to the query, so only rows with SENT='U' come back.
            final ArrayList<Table_SharedShoppingList> alSData = mSharedList.getAll(" AND SENT='U' ");
            if (alSData != null) {
                for (Table_SharedShoppingList s : alSData) {
                    // An entry whose list no longer exists locally is skipped, so the two lists
                    // stay the same length.
                    Table_ShoppingList list = new Table_ShoppingList();
                    // open returns false when the list id no longer exists in this database.
                    if (list.open(s.SHOPPING_ID, Db)) {
                        alSyncList.add(s);
                        alSyncData.add(list);
                    }
                }
            }
            raSyncList.notifyDataSetChanged();
            // Nothing left to resolve, so the screen closes. This also runs after each confirm.
            if (alSyncList.size() == 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirm(final int pos, final boolean isAcceptNew) {
        try {
            // Both branches share this builder; Cancel does nothing, so the row stays 'U' and on
            // screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingList_Activity_ShareSync.this);
            if (isAcceptNew) {
                builder.setTitle(R.string.label_confirm).setMessage("Delete Local " +
                        "version and Update with New?")
                        .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R
                        .string.action_ok, (dialog, which) -> {
                    try {
                        // The payload set aside by ShoppingList_ShareReceiver in pr_<GLOBAL_ID>.json
                        // is applied, which also deletes the file and marks the row 'R'.
                        String payload = Log.read(new File(context.getFilesDir(),
                                "pr_" + alSyncList.get(pos).GLOBAL_ID + ".json"));
                        // Marked 'R' first: a row still 'U' would only be set aside again.
                        alSyncList.get(pos).ISSENT = "R";
                        // Saves the 'R' state to the database before the payload is applied.
                        alSyncList.get(pos).set();
                        ShoppingList_ShareReceiver.validateAShoppingListAndSave(context, Db,
                                Http.getJSON(payload));

                        // Reread from the database: the handled row is now 'R' and is left out,
                        // and the screen closes if it was the last one.
                        refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).show();
            } else {
                builder.setTitle(R.string.label_confirm).setMessage("Discard new " +
                        "version and Keep Local version?")
                        .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R
                        .string.action_ok, (dialog, which) -> {
                    try {
                        // Keeping the local copy only needs the row marked 'R', so it is not
                        // listed again; the local list itself is untouched.
                        alSyncList.get(pos).ISSENT = "R";
                        alSyncList.get(pos).set();

                        //noinspection ResultOfMethodCallIgnored
                        new File(context.getFilesDir(), "pr_" + alSyncList.get(pos)
                                .GLOBAL_ID + ".json").delete();
                        // The set-aside payload is deleted above, so the newer version cannot be
                        // applied later.
                        refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and the cancel action both just close the screen; nothing is resolved.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                finish();
                break;
        }
        return false;
    }

    /**
     * Opens this screen when at least one 'U' share exists for the given shopping list. The screen
     * then lists every 'U' entry. Returns true only when the screen was started; any exception
     * gives false.
     */
    public static boolean validateSyncShoppingList(int listId, Context context) {
        try {
            // Uses the shared static ActivityEx.Db, since this runs without an activity instance
            // of this class.
            Table_SharedShoppingList sl = new Table_SharedShoppingList(context, ActivityEx.Db);
            ArrayList<Table_SharedShoppingList> alSyncList = sl.getAll(" AND SENT='U' ");
            if (alSyncList != null) {
                for (Table_SharedShoppingList s : alSyncList) {
                    // The first row that matches the list id opens the screen, so the check stops
                    // after one start.
                    if (s.SHOPPING_ID == listId) {
                        context.startActivity(new Intent(context, ShoppingList_Activity_ShareSync.class));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
