/*
 * Lists medicine prescriptions from the database, either current ones or history depending on the
 * "type" argument, and opens view or entry screens for them. onCreateView binds the views and
 * adapter through initView and then loads rows through refresh. Every refresh path, and any
 * activity result, reloads alMedications in place through refreshData, so the adapter, which holds
 * that same list, only needs a notify. Row binding caches each row's share info in that row's
 * data, and the options popup reuses it before offering edit, delete or sharing actions. The DB
 * handler opened in initView is closed when the fragment detaches or is destroyed.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

public class Fragment_Medication extends FragmentEx {
    /**
     * Values for the "type" argument: _TYPE_HISTORY makes refreshData ask the prescription table
     * for history rows, and any other value asks for current ones.
     */
    public static final int _TYPE_CURRENT = 0, _TYPE_HISTORY = 1;

    public RecyclerListAdapter<Table_MedicinePrescription> raMedications;
    /**
     * Backing list shared with raMedications; it is cleared and refilled rather than replaced, so
     * the adapter keeps seeing the same instance.
     */
    public ArrayList<Table_MedicinePrescription> alMedications;
    public FastScrollRecyclerView rvMedications;
    private DBHandler DB;
    public TextView tvNoResult;
    private int mType = _TYPE_CURRENT;
    private String searchString = "";

    /**
     * Stores the fragment id 110, the title resource and the list type in the arguments. A null
     * bundle is replaced by a new one, while a supplied bundle is written into, so extra keys such
     * as LOCATE_ID or EDIT_IF_SINGLE can be passed through it.
     */
    public static Fragment_Medication newInstance(int type, Bundle bundle) {
        Fragment_Medication fragment = new Fragment_Medication();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", 110);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_module_medicine_schedule);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before refresh, since refreshData uses the views, adapter and DB that
        // it sets up.
        mRootView = inflater.inflate(R.layout.__fragment_medication, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        // The base refresh runs first and the rows are then reloaded; refresh(Bundle) below does
        // the same.
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Adding opens the entry screen with position -1, which open turns into ID 0.
                case R.id.action_add:
                    open(-1, true, false);
                    return true;
                case R.id.action_config:
                    // Request code 1 makes onActivityResult reload the list when the settings
                    // screen returns.
                    startActivityForResult(new android.content.Intent(context, TimeSettings.class), 1);
                    return true;
            }
        } catch (Exception e) {e.printStackTrace(); }
        return super.onOptionsItemSelected(item);
    }

    /**
     * DB is opened on every call, closing any previous one; views and adapter are bound to the
     * new root each call, while the list is built only once.
     */
    private void initView() {
        try {
            if (DB != null) DB.close();
            DB = new DBHandler(context);
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvMedications = mRootView.findViewById(R.id.rvMedications);
            if (alMedications == null) {

                alMedications = new ArrayList<>();
            }
            // The adapter receives alMedications itself, so the clear and addAll calls in
            // refreshData show up after notifyDataSetChanged; mBinder supplies click handling and
            // row binding.
            raMedications = new RecyclerListAdapter<>(context, rvMedications, R.layout.__lv_prescriptions_list, alMedications, null, mBinder);
            raMedications.handlerID = R.id.handle;
        } catch (Exception e) {e.printStackTrace(); }
    }
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData();
    }
    private void refreshData() {
        try {
            // Type and search string are reread from the arguments on every reload, so values
            // written into the argument bundle take effect on the next refresh.
            mType = getArgumentInt("type", _TYPE_CURRENT);
            searchString = getArgumentString("searchString", "");
            searchString = searchString != null ? searchString.trim() : "";

            alMedications.clear();
            // Both views are hidden while the list is rebuilt, and exactly one of them is shown
            // again once the row count is known.
            tvNoResult.setVisibility(View.GONE);
            rvMedications.setVisibility(View.GONE);

            // The boolean selects history rows for _TYPE_HISTORY; a null or empty result leaves
            // the list empty, which shows tvNoResult.
            ArrayList<Table_MedicinePrescription> prescriptions = Table_MedicinePrescription.getList(DB, mType == _TYPE_HISTORY);
            if (prescriptions != null && prescriptions.size() > 0) alMedications.addAll(prescriptions);

            tvNoResult.setVisibility(alMedications.size() > 0 ? View.GONE : View.VISIBLE);
            rvMedications.setVisibility(alMedications.size() > 0 ? View.VISIBLE : View.GONE);
            raMedications.notifyDataSetChanged();

            // Scrolling and auto-open run 100 ms later, posted to the list view, so they act after
            // the adapter change has been queued.
            rvMedications.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A positive LOCATE_ID scrolls to the first row whose id matches it; 0 or an
                    // absent key skips the search.
                    int locateID = getArgumentInt("LOCATE_ID", 0);
                    if (locateID > 0 && alMedications.size() > 0) {
                        for (int i = 0; i < alMedications.size(); i++) {
                            if (alMedications.get(i).getFieldInt("id") == locateID) {
                                rvMedications.smoothScrollToPosition(i);
                                break;
                            }
                        }
                    }
                    // With EDIT_IF_SINGLE set and exactly one row, that row opens in the view
                    // screen. The flag is then cleared either way, so later reloads, such as the
                    // one after returning from that screen, do not reopen it.
                    if (getArgumentBoolean("EDIT_IF_SINGLE", false) && alMedications.size() == 1) open(0, false, false);
                    getArgBundle().putBoolean("EDIT_IF_SINGLE", false);
                }
            }, 100);
        } catch (Exception e) {e.printStackTrace(); }
    }

    private void open(int position, boolean forceEdit, boolean forceSaveAs) {
        try {
            // A non-negative position without forceEdit opens the view screen; forceEdit or a
            // negative position opens the entry screen, and a negative position sends ID 0 instead
            // of a row id.
            android.content.Intent intent = new android.content.Intent(context, !forceEdit && position >= 0 ? Activity_MedicationView.class : Activity_MedicationEntry.class);
            intent.putExtra("ID", position >= 0 ? alMedications.get(position).getFieldInt("id") : 0);
            intent.putExtra("SAVE_AS", forceSaveAs);
            startActivityForResult(intent, 1);
        } catch (Exception e) {e.printStackTrace(); }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Reloads after any result, whatever the request or result code, so edits, deletions and
        // setting changes made on other screens appear in the list.
        refreshData();
    }

    @Override
    public void onDetach() {
        try {
            DB.close();
        } catch (Exception e) {e.printStackTrace();}
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            DB.close();
        } catch (Exception e) {e.printStackTrace();}
        super.onDestroy();
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public boolean onLongClick(RecyclerListAdapter ra, View itemView, final int position) {
            // Long presses are consumed without any action.
            return true;
        }

        @Override
        public void onClick(RecyclerListAdapter ra, View itemView, final int position) {
            open(position, false, false);
        }

        @Override
        public void onBindView(RecyclerListAdapter ra, RecyclerListAdapter.ItemViewHolder holder, final int position) {
            try {
                TextView tvMedicineFor = holder.mItemView.findViewById(R.id.tvMedicineFor);
                TextView tvSymptom = holder.mItemView.findViewById(R.id.tvSymptom);
                TextView tvDrInfo = holder.mItemView.findViewById(R.id.tvDrInfo);
                TextView tvShareInfo = holder.mItemView.findViewById(R.id.tvShareInfo);
                ImageButton imgOptions = holder.mItemView.findViewById(R.id.imgOptions);

                tvMedicineFor.setText(alMedications.get(position).getField("medicine_for"));
                tvSymptom.setText(alMedications.get(position).getField("medicine_symptom"));
                String drInfo = alMedications.get(position).getField("dr_name");
                String drNumber = alMedications.get(position).getField("dr_number");

                drInfo = TextUtils.isEmpty(drInfo) ? "" : drInfo;
                // Doctor name and number are joined with " - " only when both exist, so "A" and
                // "123" give "A - 123". A number alone gives "123", and an empty pair leaves
                // tvDrInfo hidden below.
                drInfo += TextUtils.isEmpty(drNumber) ? "" : (TextUtils.isEmpty(drInfo) ? "" : " - ") + drNumber;
                tvDrInfo.setText(drInfo);

                // Share info is looked up once per row and stored in that row's data under
                // SHARE_INFO_TEXT and SHARE_INFO_RECEIVED. Later binds read the cached values,
                // which last until refreshData reloads the rows.
                if (!alMedications.get(position).getData().containsKey("SHARE_INFO_TEXT")) {
                    Table_SharedMedications.ShareInfo shareInfo = Table_SharedMedications.getShareInfo(Db, alMedications.get(position).getFieldInt("id"), Settings.getString(context, ActivityEx.Db, "P_PHONE"));
                    alMedications.get(position).setField("SHARE_INFO_TEXT", shareInfo.info);
                    alMedications.get(position).setFieldBoolean("SHARE_INFO_RECEIVED", shareInfo.received);
                }
                if (TextUtils.isEmpty(alMedications.get(position).getField("SHARE_INFO_TEXT"))) tvShareInfo.setVisibility(View.GONE);
                else {
                    tvShareInfo.setText(alMedications.get(position).getField("SHARE_INFO_TEXT"));
                    tvShareInfo.setVisibility(View.VISIBLE);
                }
                // The options button is hidden for rows that have share text and were received,
                // which matches the early return in showItemOptions.
                imgOptions.setVisibility(!TextUtils.isEmpty(alMedications.get(position).getField("SHARE_INFO_TEXT")) && alMedications.get(position).getFieldBoolean("SHARE_INFO_RECEIVED") ? View.GONE : View.VISIBLE);

                tvMedicineFor.setVisibility(tvMedicineFor.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                tvDrInfo.setVisibility(tvDrInfo.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);


                // The listener captures this bind's position, so the menu acts on the row at that
                // index.
                imgOptions.setOnClickListener((vw) -> {
                    showItemOptions(position, vw);
                });
            } catch (final Exception e) {Log.d("onBindView", e.toString()); }
        }

        // Dragging and swipe dismissal are refused.
        @Override
        public boolean onItemMove(RecyclerListAdapter ra, int fromPosition, int toPosition) {return false;}

        @Override
        public boolean onItemDismiss(RecyclerListAdapter ra, final int position) {return false;}
    };

    private void showItemOptions(int position, View vw) {
        try {
            // Performs the same lookup and caching as onBindView, so the check below has share
            // info whichever of the two runs first.
            if (!alMedications.get(position).getData().containsKey("SHARE_INFO_TEXT")) {
                Table_SharedMedications.ShareInfo shareInfo = Table_SharedMedications.getShareInfo(Db, alMedications.get(position).getFieldInt("id"), Settings.getString(context, ActivityEx.Db, "P_PHONE"));
                alMedications.get(position).setField("SHARE_INFO_TEXT", shareInfo.info);
                alMedications.get(position).setFieldBoolean("SHARE_INFO_RECEIVED", shareInfo.received);
            }
            // Rows that were received through sharing get no menu.
            if (!TextUtils.isEmpty(alMedications.get(position).getField("SHARE_INFO_TEXT")) && alMedications.get(position).getFieldBoolean("SHARE_INFO_RECEIVED")) return;

            final PopupMenu menu = new PopupMenu(getContext(), vw);
            menu.getMenuInflater().inflate(R.menu.ja_menu_medications, menu.getMenu());
            menu.getMenu().removeItem(R.id.action_save_as);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            open(position, true, false);
                            break;
                        case R.id.action_save_as:
                            open(position, true, true);
                            break;
                        case R.id.action_delete:
                            // Deletion goes through the prescription table, with refreshData
                            // passed as the callback that reloads the list.
                            Table_MedicinePrescription.delete(DB, context, alMedications.get(position).getFieldInt("id"), true, () -> refreshData());
                            break;
                        case R.id.action_synched_sharing:
                            ShareHelper.shareSyncMedication(getActivity(), alMedications.get(position).getFieldInt("id"));
                            break;
                    }
                    return false;
                }
            });
            menu.show();
        } catch (Exception e) {e.printStackTrace(); }
    }
}
