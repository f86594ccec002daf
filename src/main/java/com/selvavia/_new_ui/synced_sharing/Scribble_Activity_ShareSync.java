/*
 * Lists received scribble shares still marked SENT='U' next to the matching local scribble, and
 * lets the user keep the local copy, replace it with the received version, or put the decision
 * off. onCreate builds the database helpers, prepareScribbleList ties the adapter to two parallel
 * lists, and refreshList fills them; the binder and the confirm dialogs then read both lists by
 * the same position. The two lists must stay index-aligned, so every add or remove touches both.
 * The activity closes itself once no entries remain. validateSyncScribbles is the static entry
 * point that opens this screen when a given scribble has a pending share.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.AlertDialog;
import android.content.ContentValues;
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

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;

public class Scribble_Activity_ShareSync extends ActivityEx {
    FastScrollRecyclerView rvScribbles;
    RecyclerListAdapter<Table_SharedScribbles> raScribbles;


    Scribbles mScribbles;
    Table_SharedScribbles mSharedScribbles;


    /**
     * Local scribble record for the share at the same index in alScribbles; the binder pairs them
     * by position.
     */
    ArrayList<ContentValues> alScribbleData;
    /**
     * Share rows with SENT='U' whose scribble could be opened locally; this list object is the
     * adapter's data source.
     */
    ArrayList<Table_SharedScribbles> alScribbles;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_share_sync);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rvScribbles = findViewById(R.id.rvSyncList);


        mScribbles = new Scribbles(this, Db, "S");
        mSharedScribbles = new Table_SharedScribbles(this, Db);


        // prepareScribbleList must run first: refreshList clears and notifies the lists and
        // adapter it creates.
        prepareScribbleList();
        refreshList();
    }

    private void prepareScribbleList() {
        alScribbleData = new ArrayList<>();
        alScribbles = new ArrayList<>();

        // The adapter holds this very alScribbles instance, so refreshList only clears and refills
        // it instead of replacing it.
        raScribbles = new RecyclerListAdapter<>(context, rvScribbles, R.layout.ja_lv_share_sync, alScribbles, null, mBinder);

    }


    /**
     * Fills one row by combining the local record's title, memo and time with the share's sender
     * and received time.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {

                TextView tvTitle = holder.mItemView.findViewById(R.id.tvTitle);
                TextView tvSender = holder.mItemView.findViewById(R.id.tvSender);
                TextView tvTime1 = holder.mItemView.findViewById(R.id.tvTime1);
                TextView tvTime2 = holder.mItemView.findViewById(R.id.tvTime2);

                TextView tvMemo = holder.mItemView.findViewById(R.id.tvMemo);

                Button btnKeepLocal = holder.mItemView.findViewById(R.id.btnKeepLocal);
                Button btnUpdateLocal = holder.mItemView.findViewById(R.id.btnUpdateLocal);
                Button btnDoLater = holder.mItemView.findViewById(R.id.btnDoLater);


                tvTitle.setText(alScribbleData.get(position).getAsString("TITLE"));
                tvMemo.setText(alScribbleData.get(position).getAsString("MEMO"));

                // Local time comes from the local record's LAST_TIME and received time from the
                // share's LAST_SENT, both converted by DateUtils.getLocalDateTime.
                tvTime1.setText("Local Time: " + DateUtils.getLocalDateTime(alScribbleData.get(position).getAsString("LAST_TIME")));
                tvTime2.setText("Received Time: " + DateUtils.getLocalDateTime(alScribbles.get(position).LAST_SENT));
                tvSender.setText("From " + alScribbles.get(position).SENT_BY_NAME + ". ");


                // When the latest sender differs from the original one, both are shown, e.g. "From
                // A. Update: B.".
                if (!TextUtils.equals(alScribbles.get(position).SENT_BY, alScribbles.get(position).LAST_SENT_BY)) {
                    tvSender.append("Update: " + alScribbles.get(position).LAST_SENT_BY_NAME + ".");
                }


                // OR-ing in the underline flag keeps the paint flags the buttons already have.
                btnKeepLocal.setPaintFlags(btnKeepLocal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnUpdateLocal.setPaintFlags(btnUpdateLocal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnDoLater.setPaintFlags(btnDoLater.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Keep Local and Update Local both go through confirm; the flag picks the branch.
                btnKeepLocal.setOnClickListener(v -> {
                    confirm(position, false);
                });
                btnUpdateLocal.setOnClickListener(v -> {
                    confirm(position, true);
                });
                // Only the in-memory lists change here; nothing is written, so the share is still
                // pending and reappears on the next refreshList.
                btnDoLater.setOnClickListener(v -> {
                    alScribbleData.remove(position);
                    alScribbles.remove(position);
                    raScribbles.notifyDataSetChanged();

                    // Deferring the last entry closes the screen, as refreshList does when it
                    // finds none.
                    if (alScribbles.size() == 0)
                        finish();
                });


            } catch (Exception e) {
                // A failure while binding leaves the row partly filled; it is only printed.
                e.printStackTrace();
            }
        }

        // Row clicks, long clicks, drags and swipes are not handled; the buttons carry all
        // actions.
        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {

        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }
    };

    /**
     * Rebuilds both lists from the database: each SENT='U' share is added only if its scribble
     * opens, so a share without a local scribble is skipped and the lists stay aligned.
     */
    private void refreshList() {
        try {
            alScribbleData.clear();
            alScribbles.clear();

            ArrayList<Table_SharedScribbles> pendingShares = mSharedScribbles.getAll(" AND SENT='U' ");

            if (pendingShares != null) for (Table_SharedScribbles share : pendingShares) {
                // openScribble loads the record that record() returns next, so the share and its
                // data are added together only on success.
                if (mScribbles.openScribble(share.SCRIBBLE_ID)) {
                    alScribbles.add(share);
                    alScribbleData.add(mScribbles.record());
                }
            }

            raScribbles.notifyDataSetChanged();

            // Nothing pending means nothing to decide, so the activity closes, also right after
            // onCreate.
            if (alScribbles.size() == 0) finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for confirmation, then acts on the share at that position. isUpdate true applies the received
     * copy; false keeps the local copy. Either way, the list is rebuilt afterwards.
     */
    private void confirm(int position, boolean isUpdate) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (isUpdate) {
                builder.setTitle(R.string.label_confirm)
                        .setMessage("Delete Local version and Update with New?")
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                            try {
                                // The received copy is read from the files directory under
                                // sh_<GLOBAL_ID>.json, e.g. GLOBAL_ID 42 gives sh_42.json, and
                                // handed to Scribble_ShareReceiver.validateAScribleAndSave for
                                // saving.
                                File mFile = new File(context.getFilesDir(), "sh_" + alScribbles.get(position).GLOBAL_ID + ".json");
                                String responseString = Log.read(mFile);

                                JSONObject mJson = Http.getJSON(responseString);
                                Scribble_ShareReceiver.validateAScribleAndSave(context, Db, mJson);

                                refreshList();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }).show();
            } else {
                builder.setTitle(R.string.label_confirm)
                        .setMessage("Discard new version and Keep Local version?")
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                            try {
                                // Marks the share "R" and saves it through set() before the list
                                // is rebuilt from the database.
                                alScribbles.get(position).ISSENT = "R";
                                alScribbles.get(position).set();

                                File mFile = new File(context.getFilesDir(), "sh_" + alScribbles.get(position).GLOBAL_ID + ".json");
                                // The received copy is no longer needed once the local version is
                                // kept.
                                mFile.delete();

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
        switch (item.getItemId()) {
            default:
                break;
            // Up and cancel both close the screen; false is returned in every case.
            case android.R.id.home:
            case R.id.action_cancel:
                finish();
                break;
        }

        return false;
    }


    /**
     * Returns true and starts this activity only when scribble sid has at least one share with
     * SENT='U'; returns false when there is none or on any exception. Uses the static Db from
     * ActivityEx.
     */
    public static boolean validateSyncScribbles(int sid, Context context) {
        try {
            Table_SharedScribbles mSharedScribbles = new Table_SharedScribbles(context, Db);
            // The extra filter is appended to the WHERE clause that getAll builds, here limiting
            // it to one scribble.
            ArrayList<Table_SharedScribbles> pendingShares = mSharedScribbles.getAll(" AND SENT='U' AND SCRIBBLE_ID='" + sid + "'");

            if (pendingShares == null || pendingShares.size() == 0) return false;

            context.startActivity(new Intent(context, Scribble_Activity_ShareSync.class));
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
