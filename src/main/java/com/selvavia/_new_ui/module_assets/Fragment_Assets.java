/*
 * Shows asset records in a fast-scroll list, with a bar above it giving the asset count and the
 * purchase and valuation totals. onCreateView inflates the layout, initView wires the views and
 * the row adapter, and refresh then reloads through refreshData. refreshData clears the shared
 * alAssetList, runs a filtered search through Assets, and in the search callback copies the found
 * records into that list and redraws it. Fragment arguments decide what a row tap does:
 * "FROM_SHARE" shares the asset or finishes a command selection, "pickMode" returns the chosen
 * asset to the calling activity, and otherwise the entry screen opens. A long press or the row's
 * options button opens a menu for sharing, editing, deleting or opening the logs tab. Any result
 * from a started activity triggers a reload.
 */
package main.java.com.selvavia._new_ui.module_assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

/**
 * mRootView, context, Db and mListener are not declared here, so they come from FragmentEx.
 */
public class Fragment_Assets extends FragmentEx {

    public TextView tvNoResult, tvAssetCount, tvAssetValues;
    public Assets assets;
    public FastScrollRecyclerView rvAssetList;
    public RecyclerListAdapter<ContentValues> raAssetList;
    /**
     * The adapter is given this same list object, so refreshData clears and refills it in place;
     * pointing the field at a new list would leave the adapter bound to the old one.
     */
    public ArrayList<ContentValues> alAssetList;
    /**
     * Read again from the "searchString" argument on every refreshData call, so a search is
     * changed by editing the argument bundle, not this field.
     */
    private String searchString = "";
    private LinearLayout llAssetInfo;
    /**
     * Recomputed in refreshData; true when either "FROM_SHARE" or "pickMode" is set in the
     * arguments.
     */
    boolean pickMode = false;

    public static Fragment_Assets newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced with an empty one. "FRAGMENT_ID" and "FRAGMENT_TITLE" overwrite
     * any values the caller put under those keys. Other flags in args, such as "pickMode",
     * "FROM_SHARE", "CUSTOM_CMD" and "searchString", are read later in the fragment.
     */
    public static Fragment_Assets newInstance(Bundle args) {
        Fragment_Assets frag = new Fragment_Assets();
        if (args == null) args = new Bundle();

        args.putInt("FRAGMENT_ID", Modules.ASSETS);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_assets);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_assets, container, false);
        // initView has to run before refresh, because refreshData uses alAssetList, the text views
        // and the adapter that initView creates. If a field is still null, refreshData catches the
        // exception and only prints it.
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    /**
     * Reloads whatever the requestCode or resultCode is, so both the add flow and the edit flows
     * land here and refresh the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_add:
                    // This case breaks instead of returning true, so the method ends by returning
                    // the superclass's result for the add item.
                    mListener.getMainActivity().startActivity(Activity_AssetEntry.class, 12);
                    break;

                case R.id.action_sort_mode_asc:
                    chooseSort("ASC");
                    return true;
                case R.id.action_sort_mode_desc:
                    chooseSort("DESC");
                    return true;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Lists assets.sortOptions with the current LAST_SORT checked. Choosing an entry stores its
     * index, applies it with this direction and reloads. For example, choosing index 2 from the
     * descending menu calls updateSort(2, "DESC"). Any SORT_MODE other than "ASC" gets the
     * descending title.
     */
    private void chooseSort(final String SORT_MODE) {
        final String sortOptions[] = assets.sortOptions();
        int lastSort = assets.LAST_SORT;
        AlertDialog.Builder d = new AlertDialog.Builder(context)
                .setTitle((SORT_MODE.equals("ASC")) ? R.string.label_sort_asc : R.string.label_sort_desc)
                .setSingleChoiceItems(sortOptions, lastSort, (dialog, which) -> {
                    dialog.cancel();
                    assets.LAST_SORT = which;
                    assets.updateSort(which, SORT_MODE);
                    refreshData();
                });
        d.show();
    }

    private void initView() {
        try {
            llAssetInfo = ((LinearLayout) mRootView.findViewById(R.id.llAssetInfo));
            tvNoResult = ((TextView) mRootView.findViewById(R.id.tvNoResult));
            tvAssetCount = ((TextView) mRootView.findViewById(R.id.tvAssetCount));
            tvAssetValues = ((TextView) mRootView.findViewById(R.id.tvAssetValues));

            rvAssetList = ((FastScrollRecyclerView) mRootView.findViewById(R.id.rvAssetList));
            // The count and value bar is hidden when the fragment is used for picking or sharing
            // an asset.
            llAssetInfo.setVisibility((getArgumentBoolean("pickMode", false) || getArgumentBoolean("FROM_SHARE", false)) ? View.GONE : View.VISIBLE);
            // This Assets instance holds the sort, filter and record state that chooseSort,
            // showPopup and refreshData all use.
            assets = new Assets(context, Db);

            alAssetList = new ArrayList<>();
            raAssetList = new RecyclerListAdapter<>
                    (context, rvAssetList, R.layout.__lv_assets, alAssetList, null, new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                View mItemView = holder.mItemView;
                                TextView tvId = mItemView.findViewById(R.id.tvId);
                                TextView tvMemo = mItemView.findViewById(R.id.tvMemo);
                                TextView tvCDateTime = mItemView.findViewById(R.id.tvCDateTime);
                                TextView tvMDateTime = mItemView.findViewById(R.id.tvMDateTime);
                                TextView tvADateTime = mItemView.findViewById(R.id.tvADateTime);
                                ImageView imgAttachments = mItemView.findViewById(R.id.imgAttachments);
                                ImageView imgReminder1 = mItemView.findViewById(R.id.imgReminder1);
                                ImageView imgReminder2 = mItemView.findViewById(R.id.imgReminder2);
                                ImageView imgMore = mItemView.findViewById(R.id.imgMore);
                                ImageButton btnMoreOptions = mItemView.findViewById(R.id.btnMoreOptions);
                                // DESCRIPTION is wrapped in parentheses only when it is non-null
                                // and non-empty. For example, ASSET_NAME "Car", DESCRIPTION "Blue"
                                // and ASSET_DESC "a\nb" build "<strong><font ...>Car</font>
                                // (Blue)</strong>: a<br>b", which shows the name in red, "(Blue)"
                                // in bold and then two lines of text.
                                String asset_desc = alAssetList.get(position).getAsString("DESCRIPTION");
                                String asset_details = (asset_desc == null || asset_desc.equals("")) ? "" : (" (" + asset_desc + ")");
                                String memodata = "<strong><font color='#ff2244'>" +
                                        alAssetList.get(position).getAsString("ASSET_NAME") +
                                        "</font>" + asset_details +
                                        "</strong>: ";

                                // Newlines become <br> because Html.fromHtml treats a plain
                                // newline as ordinary whitespace. A missing ASSET_DESC throws
                                // here, and the outer catch logs it and leaves the rest of the row
                                // unbound.
                                memodata += alAssetList.get(position).getAsString("ASSET_DESC").replace("\n", "<br>");

                                tvId.setText(alAssetList.get(position).getAsString("ID"));
                                tvMemo.setText(Html.fromHtml(memodata));
                                // The attachment icon shows only when ATTACHS is above zero; both
                                // reminder icons are always hidden in this list.
                                imgAttachments.setVisibility((alAssetList.get(position).getAsInteger("ATTACHS") > 0) ? View.VISIBLE : View.GONE);
                                imgReminder1.setVisibility(View.GONE);
                                imgReminder2.setVisibility(View.GONE);
                                tvCDateTime.setText(
                                        DateUtils.timeFormat(
                                                DateUtils.getDateTime(alAssetList.get(position).getAsString("TIME")))
                                );
                                // An empty LAST_TIME or LAST_VIEW sets the text to "" explicitly,
                                // so a recycled row view does not keep the date of the record it
                                // showed before.
                                if (alAssetList.get(position).getAsString("LAST_TIME").equals("")) {
                                    tvMDateTime.setText("");
                                } else {
                                    tvMDateTime.setText(
                                            DateUtils.timeFormat(
                                                    DateUtils.getDateTime(alAssetList.get(position).getAsString("LAST_TIME")))
                                    );
                                }
                                if (alAssetList.get(position).getAsString("LAST_VIEW").equals("")) {
                                    tvADateTime.setText("");
                                } else {
                                    tvADateTime.setText(
                                            DateUtils.timeFormat(
                                                    DateUtils.getDateTime(alAssetList.get(position).getAsString("LAST_VIEW")))
                                    );
                                }


                /* HANDLE MORE FX*/
                                imgMore.setOnClickListener(new ExtraListeners.OnMoreClick(position, mItemView, 3,
                                        R.id.tvMemo, R.id.imgMore, raAssetList));

                                // "T" in BMORE marks a row as expanded: up to 100 lines and the
                                // arrow turned 180 degrees. Any other value collapses it to 3
                                // lines, the same count passed to OnMoreClick and TextPost.
                                if (alAssetList.get(position).getAsString("BMORE").equals("T")) {
                                    tvMemo.setMaxLines(100);
                                    imgMore.setRotation(180);
                                } else {
                                    tvMemo.setMaxLines(3);
                                    imgMore.setRotation(0);
                                }
                                // Posted to the view's message queue, so TextPost runs after this
                                // bind returns rather than during it.
                                tvMemo.post(new ExtraListeners.TextPost(mItemView, 3, R.id.tvMemo, R.id.imgMore));


                                // The options button opens the same popup as a long press outside
                                // share mode.
                                btnMoreOptions.setOnClickListener((v) -> {
                                    try {
                                        showPopup(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            } catch (Exception e) {
                                // Binding errors are only logged, so a failed row may still show
                                // parts of whatever it displayed before.
                                Log.d("initToDo.onItemView", e.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter adapter, View view, int position) {
                            try {
                                // "FROM_SHARE" with "CUSTOM_CMD" hands the asset's ID and name to
                                // Activity_Share. "FROM_SHARE" alone shares the asset's text.
                                // "pickMode" returns the asset. Otherwise the entry screen opens
                                // with request code 1, and onActivityResult reloads the list when
                                // it returns.
                                if (getArgumentBoolean("FROM_SHARE", false)) {
                                    if (getArgumentBoolean("CUSTOM_CMD", false)) {
                                        Activity_Share.finishCmdSelection(getActivity(), Activity_Share.MODULE_ASSETS,
                                                alAssetList.get(position).getAsInteger("ID"),
                                                alAssetList.get(position).getAsString("ASSET_NAME")
                                        );
                                    } else {
                                        ShareHelper.shareVia(getActivity(), Assets.getShareString(alAssetList.get(position))
                                        );
                                    }
                                } else if (getArgumentBoolean("pickMode", false)) {
                                    // The activity's own launch intent is reused as the result, so
                                    // the extras it was started with go back to the caller
                                    // together with ASSET_ID and ASSET_NAME.
                                    getActivity().getIntent().putExtra("ASSET_ID", alAssetList.get(position).getAsInteger("ID"));
                                    getActivity().getIntent().putExtra("ASSET_NAME", alAssetList.get(position).getAsString("ASSET_NAME"));
                                    getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                                    getActivity().finish();
                                } else {
                                    Intent intent = new Intent(context, Activity_AssetEntry.class);
                                    intent.putExtra("ID", alAssetList.get(position).getAsInteger("ID"));
                                    startActivityForResult(intent, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
                            try {
                                // In share mode a long press acts like a tap and consumes the
                                // event. Otherwise it opens the popup but still returns false.
                                if (getArgumentBoolean("FROM_SHARE", false)) {
                                    onClick(adapter, view, position);
                                    return true;
                                } else {
                                    showPopup(position);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        // Returning false from both callbacks leaves the list with no reordering
                        // or swipe-dismiss handling.
                        @Override
                        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                            return false;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The switch indices follow the order of assets.popupOptions, as the case comments show, so
     * any change to that order has to be matched here. Any index above 4 does nothing.
     */
    private void showPopup(final int position) {
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setItems(assets.popupOptions(), (dialog, which) -> {
                    switch (which) {
                        case 0: //SHARE

                            ShareHelper.shareVia(getActivity(), Assets.getShareString(alAssetList.get(position)));
                            break;
                        case 1: //SHARE SERVICE DATA
                            ShareHelper.shareVia(getActivity(), Assets.getServiceShareString(context, Db, alAssetList.get(position).getAsInteger("ID")));
                            break;
                        case 2: //EDIT
                            Intent editIntent = new Intent(context, Activity_AssetEntry.class);
                            editIntent.putExtra("ID", alAssetList.get(position).getAsInteger("ID"));
                            editIntent.putExtra("EDIT", true);
                            startActivityForResult(editIntent, 1);
                            break;
                        case 3: //DELETE
                            // The list is reloaded only through this callback, which deleteAssets
                            // receives as a Runnable.
                            assets.deleteAssets(alAssetList.get(position).getAsInteger("ID"), new Runnable() {
                                @Override
                                public void run() {
                                    refreshData();
                                }
                            });
                            break;
                        case 4: //OPEN ON TAB 2
                            Intent logsIntent = new Intent(context, Activity_AssetEntry.class);
                            logsIntent.putExtra("ID", alAssetList.get(position).getAsInteger("ID"));
                            // Opens the same entry screen as a plain tap, but on its logs tab.
                            logsIntent.putExtra("TAB", Activity_AssetEntry.TAB_LOGS);
                            startActivityForResult(logsIntent, 1);
                            break;
                    }
                }).show();
    }

    /**
     * Blanks the stored search in the argument bundle so the reload that follows, and any later
     * one, lists without the previous search text.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    final void refreshData() {
        try {
            pickMode = getArgumentBoolean("FROM_SHARE", false) || getArgumentBoolean("pickMode", false);
            searchString = getArgumentString("searchString", "");
            alAssetList.clear();
            tvNoResult.setVisibility(View.GONE);
            rvAssetList.setVisibility(View.GONE);
            // With a listener filter, " WHERE 1=1 " comes first so that whatever
            // getFilter(Modules.ASSETS) returns can be appended directly. Without a filter the
            // string is empty.
            String cFilter = ((mListener.getFilter() != null)) ? " WHERE 1=1 " + mListener.getFilter().getFilter(Modules.ASSETS) : "";
            // The list and the empty message are both hidden until the search callback runs. The
            // callback merges recordList into alAssetList, notifies the adapter, and shows the
            // list when it has rows or the "no result" text when it has none.
            assets.filter(searchString, cFilter).openSearchWithSuggestions(
                    Activity_Base.publicSearchMode, () -> {
                        CustomAdapter.merge(assets.recordList(), alAssetList);
                        raAssetList.notifyDataSetChanged();
                        tvNoResult.setVisibility((alAssetList.size() > 0) ? View.GONE : View.VISIBLE);
                        rvAssetList.setVisibility((alAssetList.size() > 0) ? View.VISIBLE : View.GONE);
                    });

            // The summary uses the same cFilter but not searchString, so the totals follow the
            // module filter while ignoring the typed search. Values show as purchase/valuation,
            // for example "1500/1200".
            Assets.AssetSummary summary = Assets.getSummary(Db, cFilter);
            tvAssetCount.setText(String.valueOf(summary.TOTAL_ASSETS));
            tvAssetValues.setText(summary.PURCHASE_VALUE.toPlainString() + "/" + summary.VALUATION_VALUE.toPlainString());

            // The usage alert receives both the total record count from Assets and the number of
            // rows now held in alAssetList.
            UsageNotifications.getInstance(context, Db).showUsageAlert(UsageNotifications.SRC_ASSETS, UsageNotifications.SRC_ASSETS_SECTION_EMPTY,
                    mRootView, rvAssetList, assets.getRecordCount(), alAssetList.size());
        } catch (Exception e) {
            // Any failure while reloading is only printed, and the views stay as the steps above
            // left them.
            e.printStackTrace();
        }
    }
}
