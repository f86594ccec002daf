/*
 * Shows the top-level help guidance entries (rows with no parent) from the help database in a
 * fast-scroll list. From here the user can add, edit or delete an entry, open its follow-up pages,
 * export the database as a zip, or reset it to the bundled copy. onCreate builds the adapter over
 * alItems and opens DatabaseHandler_Helps, then calls refreshList, which refills that same list
 * and notifies the adapter. Each bound row gets an OnItemClick that remembers its position. Child
 * screens are started with request code 1, and the list reloads only when one of them returns
 * RES_REFRESH.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Activity_GuidanceList extends ActivityEx {

    TextView tvNoRecords;
    FastScrollRecyclerView rvItems;

    /**
     * Adapter built once in onCreate over alItems and mBinder; refreshList clears and refills
     * alItems rather than assigning a new list, then notifies this adapter.
     */
    RecyclerListAdapter<Table_Guidances> raItems;
    ArrayList<Table_Guidances> alItems;

    DatabaseHandler_Helps handler_helps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_guidance_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            tvNoRecords = findViewById(R.id.tvNoRecords);
            rvItems = findViewById(R.id.rvItems);

            alItems = new ArrayList<>();
            // mBinder is a field initializer, so it is already set when onCreate runs, even though
            // it is declared further down.
            raItems = new RecyclerListAdapter<Table_Guidances>(this, rvItems, R.layout._activity_guidance_list_item, alItems, null, mBinder);

            handler_helps = new DatabaseHandler_Helps(context);

            // Must come after both the adapter and handler_helps exist, since refreshList uses
            // both.
            refreshList();
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void refreshList() {
        try {
            alItems.clear();
            // Top-level entries are those whose GUIDE_PID is 0, an empty string or NULL, so child
            // guidance rows never appear here; a null result leaves the list empty.
            ArrayList<Table_Guidances> guidances = Table_Guidances.getAll(handler_helps, " WHERE GUIDE_PID=0 OR GUIDE_PID='' OR GUIDE_PID IS NULL ");
            if (guidances != null)
                alItems.addAll(guidances);
            raItems.notifyDataSetChanged();

            // Exactly one of the empty message and the list is visible: with 0 items the message
            // shows and the list is gone, with 3 items the reverse.
            tvNoRecords.setVisibility(alItems.size() > 0 ? View.GONE : View.VISIBLE);
            rvItems.setVisibility(alItems.size() == 0 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            Log.e("refreshList", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu._ja_menu_guidance, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow and the cancel action both behave like back.
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;

            case R.id.action_add:
                // The request code is not checked on return; only the result code decides whether
                // the list reloads.
                startActivityForResult(new Intent(context, Activity_GuidanceEntry.class), 1);
                break;

            case R.id.action_copy_data:
                // The live database file path is read by opening the database, then
                // FileUtils.moveFile places it in the external cache as help_guidance.db for
                // packing into the zip below.
                File dbFile = new File(handler_helps.getReadableDatabase().getPath());
                File exportFile = new File(getExternalCacheDir(), "help_guidance.db");
                FileUtils.moveFile(dbFile, exportFile, false);
                try {
                    File zipFile = new File(getExternalCacheDir(), "data.app.help.zip");
                    // An old archive is removed first so addFile starts a new archive instead of
                    // adding to the previous export.
                    if (zipFile.exists())
                        zipFile.delete();
                    ZipFile zip = new ZipFile(zipFile.getAbsolutePath());
                    ZipParameters params = new ZipParameters();
                    // Entries are stored uncompressed; the level set next only matters for
                    // deflate.
                    params.setCompressionMethod(Zip4jConstants.COMP_STORE);
                    params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
                    params.setEncryptFiles(false);
                    zip.addFile(exportFile, params);
                    Activity_Browse.shareAFile(this, zipFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_restore_factory:
                new AlertDialog.Builder(context)
                        .setTitle("Confirm").setMessage("Are you sure to Restore to Factory Data?\nAll Your Edits to this Guidance will be lost.\n\nAre you sure?")
                        .setPositiveButton("Yes, Restore", (dialog, which) -> {
                            // copyFromAssets overwrites the database with the bundled asset while
                            // carrying over each entry's progress fields; the screen finishes
                            // instead of refreshing.
                            DatabaseHandler_Helps.copyFromAssets(context);
                            finish();
                        })
                        .setNegativeButton("No, Cancel", null)
                        .show();
                break;
        }
        // Always reports the item as unhandled to the framework, after acting on it.
        return false;
    }

    //region Common...
    public void onClick(View view) {
        try {
            switch (view.getId()) {

            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RES_REFRESH reloads; any other result, such as returning with back, leaves the list
        // as it is.
        if (resultCode == RES_REFRESH)
            refreshList();

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Important common..
    private class OnItemClick implements View.OnClickListener {

        private final RecyclerListAdapter mAdapter;
        /**
         * Adapter position at bind time, used to index alItems on click; it stays valid because
         * refreshList notifies the adapter, which rebinds rows with fresh listeners.
         */
        private final int mPosition;

        OnItemClick(RecyclerListAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    // Passes the row's ID so Activity_GuidanceMore can open the record and step
                    // into its nested MORE_DATA pages.
                    case R.id.btnMoreData:
                        Intent intent = new Intent(context, Activity_GuidanceMore.class);
                        intent.putExtra("ID", alItems.get(mPosition).getID());
                        startActivityForResult(intent, 1);
                        break;

                    case R.id.imgEdit:
                        intent = new Intent(context, Activity_GuidanceEntry.class);
                        intent.putExtra("ID", alItems.get(mPosition).getID());
                        startActivityForResult(intent, 1);
                        break;

                    case R.id.imgDelete:
                        // Passes refreshList as the callback so the list can reload after the
                        // delete.
                        Table_Guidances.delete(handler_helps, alItems.get(mPosition).getID(), true, () -> refreshList());
                        break;

                    // btnSkip, btnLater and btnTryNow also use this listener, so in this list they
                    // only show a toast.
                    default:
                        MsgHelper.ToastIt("Not Implemented");
                        break;
                }
            } catch (Exception e) {
                Log.e("onClick", e.toString());
            }
        }
    }

    /**
     * Binds one row: title and description from alItems, the more-data link, underlined action
     * texts, and a shared click listener for every button.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {
                // A new listener per bind, carrying this row's position.
                final OnItemClick onClick = new OnItemClick(adapter, position);
                TextView tvTitle = holder.mItemView.findViewById(R.id.tvTitle);
                TextView tvDescription = holder.mItemView.findViewById(R.id.tvDescription);
                TextView btnSkip = holder.mItemView.findViewById(R.id.btnSkip);
                TextView btnLater = holder.mItemView.findViewById(R.id.btnLater);
                TextView btnTryNow = holder.mItemView.findViewById(R.id.btnTryNow);
                TextView btnMoreData = holder.mItemView.findViewById(R.id.btnMoreData);

                LinearLayout llEditPanel = holder.mItemView.findViewById(R.id.llEditPanel);
                ImageButton imgEdit = holder.mItemView.findViewById(R.id.imgEdit);
                ImageButton imgDelete = holder.mItemView.findViewById(R.id.imgDelete);

                tvTitle.setText(alItems.get(position).getFieldTitle());
                tvDescription.setText(alItems.get(position).getFieldDescription());
                // The more-data link appears only when the row's data bundle holds a MORE_DATA
                // entry, the nested page that Activity_GuidanceMore shows.
                btnMoreData.setVisibility(alItems.get(position).getData().containsKey("MORE_DATA") ? View.VISIBLE : View.GONE);

                // OR-ing keeps the existing paint flags and adds underline; repeating this on
                // rebind changes nothing because the bit is already set.
                btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnLater.setPaintFlags(btnLater.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnTryNow.setPaintFlags(btnTryNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnMoreData.setPaintFlags(btnMoreData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                btnSkip.setOnClickListener(onClick);
                btnLater.setOnClickListener(onClick);
                btnTryNow.setOnClickListener(onClick);
                btnMoreData.setOnClickListener(onClick);

                // The edit panel is always shown in this list, while Activity_GuidanceMore hides
                // it.
                llEditPanel.setVisibility(View.VISIBLE);
                imgEdit.setOnClickListener(onClick);
                imgDelete.setOnClickListener(onClick);
            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        @Override
        public void onClick(final RecyclerListAdapter adapter, final View view, final int position) {
        }

        // Returning false here and in the next two callbacks leaves long press, drag and swipe
        // unhandled.
        @Override
        public boolean onLongClick(final RecyclerListAdapter adapter, final View view, final int position) {
            return false;
        }

        @Override
        public boolean onItemMove(final RecyclerListAdapter adapter, final int fromPosition, final int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(final RecyclerListAdapter adapter, final int position) {
            return false;
        }
    };
    //endregion
}
