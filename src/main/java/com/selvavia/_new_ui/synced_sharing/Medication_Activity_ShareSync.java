/*
 * Shows incoming medication updates that are still waiting for a decision and lets the user keep
 * the local prescription, replace it with the received version, or postpone the choice.
 * refreshList loads shared-medication rows with SENT='U' whose prescription still exists locally.
 * It fills two parallel lists that the row binder reads by the same position. Accepting reads the
 * received JSON from the app files dir and passes it to Medication_ShareReceiver. Keeping sets
 * ISSENT to "R" on the row and deletes that file. The screen finishes itself whenever the list
 * becomes empty, and the static validateSyncMedications opens it only when a given medication has
 * such rows.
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
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;

public class Medication_Activity_ShareSync extends ActivityEx {

    FastScrollRecyclerView rvSyncList;
    RecyclerListAdapter<Table_SharedMedications> raSyncList;
    /**
     * Parallel to alSyncData: index i here is the shared row and index i there is its local
     * prescription, so every add or remove must touch both lists at the same index.
     */
    ArrayList<Table_SharedMedications> alSyncList;
    ArrayList<Table_MedicinePrescription> alSyncData;
    /**
     * Query helper for the shared-medications table, created in onCreate and reused by every
     * refreshList call.
     */
    Table_SharedMedications mSharedMedications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_share_sync);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvSyncList = findViewById(R.id.rvSyncList);
        // Must exist before refreshList runs, and rvSyncList must be found before prepareSyncList
        // builds the adapter on it.
        mSharedMedications = new Table_SharedMedications(this, Db);
        prepareSyncList();
        refreshList();
    }

    /**
     * Allocates the lists once; refreshList and the postpone button clear, refill or shrink these
     * same instances rather than creating new ones, since the adapter was built with alSyncList.
     */
    private void prepareSyncList() {
        alSyncData = new ArrayList<>();
        alSyncList = new ArrayList<>();
        raSyncList = new RecyclerListAdapter<>(context, rvSyncList, R.layout
                .ja_lv_share_sync, alSyncList, null, mBinder);
    }

    /**
     * Binds one row from alSyncList and alSyncData at the same position and wires its three
     * buttons; the list-level click, long-click, dismiss and move callbacks below do nothing.
     */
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
                Button btnUpdateLocal = itemViewHolder.mItemView.findViewById(R.id
                        .btnUpdateLocal);
                Button btnDoLater = itemViewHolder.mItemView.findViewById(R.id.btnDoLater);

                tvTitle.setText(R.string.label_module_medicine_schedule);
                // The memo comes from the local prescription, while sender and time come from the
                // shared row.
                tvMemo.setText(alSyncData.get(pos).getField("medicine_symptom"));
                tvTime1.setText("");
                tvTime1.setVisibility(View.GONE);
                tvTime2.setText("Received Time: " +
                        DateUtils.getLocalDateTime(alSyncList.get(pos).LAST_SENT));
                tvSender.setText("From " + alSyncList.get(pos).SENT_BY_NAME + ". ");

                // TextUtils.equals counts two nulls as equal, so the "Update:" suffix is added
                // only when the original sender and the last sender differ.
                if (!TextUtils.equals(alSyncList.get(pos).SENT_BY, alSyncList.get(pos)
                        .LAST_SENT_BY)) {
                    tvSender.append("Update: " + alSyncList.get(pos).LAST_SENT_BY_NAME + ".");
                }

                // OR-ing keeps the existing paint flags and only adds underlining.
                btnKeepLocal.setPaintFlags(btnKeepLocal.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);
                btnUpdateLocal.setPaintFlags(btnUpdateLocal.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);
                btnDoLater.setPaintFlags(btnDoLater.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);

                // pos is captured when the row is bound and later indexes alSyncList inside
                // confirm.
                btnKeepLocal.setOnClickListener(v -> confirm(pos, false));

                btnUpdateLocal.setOnClickListener(v -> confirm(pos, true));

                // Postponing removes the entry from memory only; the database row is untouched, so
                // it appears again the next time refreshList runs.
                btnDoLater.setOnClickListener(v -> {
                    alSyncData.remove(pos);
                    alSyncList.remove(pos);
                    raSyncList.notifyDataSetChanged();
                    if (alSyncList.size() == 0) {
                        finish();
                    }
                });
            } catch (Exception e) {
                // An exception while binding is printed and the row is left partly filled.
                e.printStackTrace();
            }

        }

        @Override
        public void onClick(RecyclerListAdapter recyclerListAdapter, View view, int position) {

        }

        @Override
        public boolean onLongClick(RecyclerListAdapter recyclerListAdapter, View view,
                                   int position) {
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

    /**
     * Rebuilds both lists from the database; a row whose prescription lookup returns null is
     * skipped for both lists, which keeps them aligned. Example: three 'U' rows where one
     * prescription was deleted gives two entries; zero entries closes the screen.
     */
    private void refreshList() {
        try {
            alSyncData.clear();
            alSyncList.clear();

            final ArrayList<Table_SharedMedications> alSData = mSharedMedications
                    .getAll(" AND SENT='U' ");
            if (alSData != null) {
                for (Table_SharedMedications s : alSData) {
                    Table_MedicinePrescription prescription = Table_MedicinePrescription.get(Db, s.MID);
                    if (prescription != null) {
                        alSyncList.add(s);
                        alSyncData.add(prescription);
                    }
                }
            }
            raSyncList.notifyDataSetChanged();
            if (alSyncList.size() == 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing changes until OK is pressed; the null cancel listener just closes the dialog.
     */
    private void confirm(final int pos, final boolean isAcceptNew) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Medication_Activity_ShareSync.this);
            if (isAcceptNew) {
                builder.setTitle(R.string.label_confirm).setMessage("Delete Local " +
                        "version and Update with New?")
                        .setNegativeButton(R.string.action_cancel, null).setPositiveButton(R
                        .string.action_ok, (dialog, which) -> {
                    try {
                        // The received payload is read from getFilesDir(), for example
                        // "medi_42.json" for GLOBAL_ID 42.
                        String payload = Log.read(new File(context.getFilesDir(),
                                "medi_" + alSyncList.get(pos).GLOBAL_ID + ".json"));
                        Medication_ShareReceiver.validateAMedicationAndSave(context, Db,
                                Http.getJSON(payload));

                        // Reloads from the database so the list shows whatever state the save left
                        // behind.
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

                        alSyncList.get(pos).ISSENT = "R";
                        // set() writes the changed ISSENT back to the table before the payload
                        // file is removed.
                        alSyncList.get(pos).set();

                        //noinspection ResultOfMethodCallIgnored
                        new File(context.getFilesDir(), "medi_" + alSyncList.get(pos)
                                .GLOBAL_ID + ".json").delete();
                        // Reloads the list, which closes the screen when no 'U' rows with
                        // prescriptions remain.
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
        // Both the up arrow and the cancel menu item close the screen; false is returned in every
        // case.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                finish();
                break;
        }
        return false;
    }

    /**
     * Returns true and opens the screen when at least one 'U' row exists for this MEDICATION_ID;
     * returns false when none exist or the query throws. It uses the static ActivityEx.Db rather
     * than an activity instance.
     */
    public static boolean validateSyncMedications(int MID, Context context) {
        try {
            Table_SharedMedications sm = new Table_SharedMedications(context, ActivityEx.Db);
            ArrayList<Table_SharedMedications> alSyncList = sm.getAll(" AND SENT='U' AND " +
                    "MEDICATION_ID='" + MID + "' ");
            if (alSyncList != null && alSyncList.size() != 0) {
                context.startActivity(new Intent(context,
                        Medication_Activity_ShareSync.class));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
