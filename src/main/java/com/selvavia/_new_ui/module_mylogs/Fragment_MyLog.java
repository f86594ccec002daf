/*
 * Shows the user's log records in a fast-scroll list, narrowed by a filter object and a search
 * string, and opens the entry screen to add or edit a record. onCreateView inflates the layout,
 * initView builds the adapter over alMyLogs, and then refresh runs refreshData, which reloads the
 * list through showListMyLog and restores the scroll position. initView must run before any
 * refresh, because refreshData uses raMyLogs, tvNoResult and rvMyLog. The filter is fetched again
 * from mListener on every reload. onActivityResult writes the chosen type and member into the
 * filter's bundle before reloading, and the add action reads them back from there.
 */
package main.java.com.selvavia._new_ui.module_mylogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MyLogParcel;
import main.java.com.selvavia._new_ui.filters.Filters_MyLogs;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Fragment_MyLog extends FragmentEx {

    //region CONST VALUES
    public static final String ht_Strong_S = "<strong>";
    /**
     * These HTML tag pairs are joined into row text that Html.fromHtml renders: strong marks the
     * name or type prefix, red marks the member name and small marks the date and contact name.
     */
    public static final String ht_Strong_E = "</strong>";
    public static final String ht_red_S = "<font color='#FF2244'>";
    public static final String ht_red_E = "</font>";
    public static final String ht_Small_S = "<small>";
    public static final String ht_Small_E = "</small>";
    //endregion

    private FastScrollRecyclerView rvMyLog;

    //region LOCAL OBJECTS
    private MyLogs myLogs;
    /**
     * The adapter is built over this same list instance, so it is cleared and refilled in place
     * and never replaced; otherwise notifyDataSetChanged would show stale rows.
     */
    private ArrayList<MyLogs.Record> alMyLogs;
    private RecyclerListAdapter<MyLogs.Record> raMyLogs;
    private TextView tvNoResult;
    /**
     * Read again from the argument bundle on every refreshData, so a search takes effect by
     * writing "searchString" into the arguments.
     */
    private String searchString = "";
    /**
     * Null means no filter; its mFilterData bundle carries MYLOG_TYPE_ID, MYLOG_MEMBER_ID and
     * their display names, which the row binder and the add action read.
     */
    private Filters_MyLogs mFilterObject;
    //endregion

    public static Fragment_MyLog newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced by a new one, and FRAGMENT_ID and FRAGMENT_TITLE are always
     * written, overwriting any values the caller supplied under those keys.
     */
    public static Fragment_MyLog newInstance(Bundle args) {
        Fragment_MyLog f = new Fragment_MyLog();
        if (args == null)
            args = new Bundle();
        args.putInt("FRAGMENT_ID", Modules.MY_LOG);
        args.putInt("FRAGMENT_TITLE", R.string.label_my_events);
        f.setArguments(args);
        return f;
    }



    //region INIT
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_mylog, container, false);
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
    public void refresh(Bundle extras) {
        super.refresh(extras);
        refreshData();
    }

    /**
     * Handles every request code the same way. A type or member is copied only when its
     * description extra is present, and the list is reloaded even when data is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //region Fetch filter
        if (data != null && mFilterObject != null) {
            if (data.hasExtra("TRN_TYPE_DESC")) {
                mFilterObject.mFilterData.putString("MYLOG_TYPE_ID", data.getStringExtra("TRN_TYPE"));
                mFilterObject.mFilterData.putString("MYLOG_TYPE_NAME", data.getStringExtra("TRN_TYPE_DESC"));
            }
            if (data.hasExtra("PID_DESC")) {
                mFilterObject.mFilterData.putString("MYLOG_MEMBER_ID", data.getStringExtra("PID"));
                mFilterObject.mFilterData.putString("MYLOG_MEMBER_NAME", data.getStringExtra("PID_DESC"));
            } else if (data.hasExtra("MOTHERHOOD_DESC")) {
                // Motherhood IDs get an "M:" prefix, so "7" is stored as "M:7"; the add action
                // later detects the colon and takes the part after it as the MID with PTYPE
                // "MLMN".
                mFilterObject.mFilterData.putString("MYLOG_MEMBER_ID", "M:" + data.getStringExtra("MOTHERHOOD_ID"));
                mFilterObject.mFilterData.putString("MYLOG_MEMBER_NAME", data.getStringExtra("MOTHERHOOD_DESC"));
            }
        }
        //endregion
        refreshData();
    }

    /**
     * There are two add paths. If the arguments hold a MY_LOG_DATA bundle, a prefilled record is
     * built and passed as a parcel in edit mode. Otherwise a blank entry with ID 0 is started,
     * preset from the active filter when there is one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent entryIntent = new Intent(context, Activity_MyLog_Entry.class);
            if (getArgBundle().containsKey("MY_LOG_DATA")) {
                Bundle b = getArgBundle().getBundle("MY_LOG_DATA");

                MyLogs myLog = new MyLogs(context, ActivityEx.Db);
                // The record is cleared first, so any field not set below keeps its default
                // instead of data from earlier use.
                myLog.record.clear();
                myLog.record.PTYPE = b.getString("PTYPE");
                myLog.record.PID = 0;
                myLog.record.TRN_TYPE = b.getString("TRN_TYPE");
                // TRN_DATE, ENTRY_TIME and LAST_TIME are each stamped with the current time, and
                // PID 0 leaves the member unassigned.
                myLog.record.TRN_DATE = DateUtils.getDateTimeStr();
                myLog.record.TRN_NAME = b.getString("TRN_NAME");
                myLog.record.TRN_DESC = "";

                myLog.record.ENTRY_TIME = DateUtils.getDateTimeStr();
                myLog.record.LAST_TIME = DateUtils.getDateTimeStr();
                myLog.record.LAST_VIEW = "";

                MyLogParcel myLogParcel = new MyLogParcel(myLog);
                entryIntent.putExtra("PTYPE", b.getString("PTYPE"));
                entryIntent.putExtra("EditMode", true);
                entryIntent.putExtra("MY_LOG_DATA", myLogParcel);
            } else {
                entryIntent.putExtra("ID", 0);
                if (mFilterObject != null && mFilterObject.hasFilter()) {
                    entryIntent.putExtra("TRN_TYPE", mFilterObject.mFilterData.getString("MYLOG_TYPE_ID", ""));
                    String mid = mFilterObject.mFilterData.getString("MYLOG_MEMBER_ID", "");
                    // A colon marks a motherhood member ID written by onActivityResult, for
                    // example "M:7" gives MID "7" and PTYPE "MLMN"; a plain ID gives PTYPE "MEMB".
                    if (mid.contains(":")) {
                        String[] ownerParts = mid.split(":");
                        entryIntent.putExtra("MID", ownerParts[1]);
                        entryIntent.putExtra("PTYPE", "MLMN");
                    } else {
                        entryIntent.putExtra("MID", mid);
                        entryIntent.putExtra("PTYPE", "MEMB");
                    }
                } else {
                    // With no active filter, only PTYPE "MEMB" is sent, with no type or MID.
                    entryIntent.putExtra("PTYPE", "MEMB");
                }
            }

            // onActivityResult does not branch on this request code, so any return reloads the
            // list.
            startActivityForResult(entryIntent, 12);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region BUTTON CLICKS
    private final View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the adapter position as a string, set when the row was bound in
            // onBindView.
            final int pos = Integer.parseInt(v.getTag().toString());
            switch (v.getId()) {
                case R.id.imgDelete:
                    // Deletes with a user prompt, and the Runnable reloads the list once the
                    // delete finishes.
                    myLogs.delete(alMyLogs.get(pos).ID, true, new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                        }
                    });
                    break;
            }
        }
    };
    //endregion

    // region LISTING

    private void initView() {
        try {
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvMyLog = mRootView.findViewById(R.id.rvMyLog);
            alMyLogs = new ArrayList<>();
            myLogs = new MyLogs(context, Db);
            // The adapter uses alMyLogs both as its data and through the index lookups in
            // onBindView, so the two must stay the same list.
            raMyLogs = new RecyclerListAdapter<MyLogs.Record>(context, rvMyLog, R.layout.__fragment_mylog_list_item, alMyLogs, null,
                    new RecyclerListAdapter.Binder() {

                        @Override
                        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                View row = holder.mItemView;
                                TextView tvItem = row.findViewById(R.id.tvItem),
                                        tvItemID = (TextView) row.findViewById(R.id.tvItemID),
                                        tvDescription = (TextView) row.findViewById(R.id.tvDescription);
                                ImageView imgDelete = row.findViewById(R.id.imgDelete);
                                // When a member filter is set, every row belongs to that member,
                                // so the red member name is left out of the header.
                                String ht = "", sPid = (mFilterObject == null ? "" : mFilterObject.mFilterData.getString("MYLOG_MEMBER_ID", ""));
                                // The header is built as date, then the red member name, then for
                                // CONT or CALL rows the TRN_NAME in small text, each joined with
                                // ": ". For example: "<small>date</small>: <font ...>name</font>".
                                ht += ht_Small_S + DateUtils.getLocalDateTime(alMyLogs.get(position).TRN_DATE) + ht_Small_E;
                                ht += (TextUtils.isEmpty(alMyLogs.get(position).TRN_PID_DESC) || !sPid.equals("") ? "" : (ht.equals("") ? "" : ": ") + ht_red_S + alMyLogs.get(position).TRN_PID_DESC + ht_red_E);
                                ht += (TextUtils.equals("CONT", alMyLogs.get(position).PTYPE) ||
                                        TextUtils.equals("CALL", alMyLogs.get(position).PTYPE)) && !TextUtils.isEmpty(alMyLogs.get(position).TRN_NAME) ?
                                        ((ht.equals("") ? "" : ": ") + ht_Small_S + alMyLogs.get(position).TRN_NAME + ht_Small_E) : "";
                                tvItem.setVisibility(ht.equals("") ? View.GONE : View.VISIBLE);
                                tvItem.setText(Html.fromHtml(ht));

                                // Newlines become <br> because Html.fromHtml collapses plain line
                                // breaks.
                                ht = alMyLogs.get(position).TRN_DESC.replace("\n", "<br>");
                                // PRIT and MLIT rows prefix the description with TRN_NAME in bold.
                                // Other rows prefix it with the type description, but only when no
                                // type filter is active, since then the type would be the same on
                                // every row.
                                if (alMyLogs.get(position).PTYPE.equals("PRIT") || alMyLogs.get(position).PTYPE.equals("MLIT")) {
                                    if (!"".equals(alMyLogs.get(position).TRN_NAME))
                                        ht = ht_Strong_S + alMyLogs.get(position).TRN_NAME + ht_Strong_E + " - " + ht;
                                } else {
                                    String sType = (mFilterObject == null ? "" : mFilterObject.mFilterData.getString("MYLOG_TYPE_ID", ""));
                                    String typ_desc = alMyLogs.get(position).TRN_TYPE_DESC;
                                    if (sType.equals("") && typ_desc != null && !"".equals(typ_desc))
                                        ht = ht_Strong_S + typ_desc + ht_Strong_E + " - " + ht;
                                }
                                tvDescription.setText(Html.fromHtml(ht));

                                tvItemID.setText(String.valueOf(alMyLogs.get(position).ID));

                                imgDelete.setVisibility(View.VISIBLE);
                                // The position stored here is what onButtonsClickListener parses
                                // to find the record to delete.
                                imgDelete.setTag(String.valueOf(position));
                                imgDelete.setOnClickListener(onButtonsClickListener);

                            } catch (Exception e) {
                                // Errors are logged per row, so one bad record does not break
                                // binding of the rest.
                                Log.e("onMyLogBindView", e.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter adapter, View v, int position) {
                            onMyLogClick(adapter, v, position);
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
                            return onMyLogLongClick(adapter, v, position);
                        }

                        // Returning false reports drag moves as unhandled; swipe dismiss below is
                        // reported the same way.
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
     * Opens the entry screen for an existing record by ID, PID and PTYPE.
     */
    public void onMyLogClick(RecyclerListAdapter adapter, View v, int position) {
        Intent entryIntent = new Intent(context, Activity_MyLog_Entry.class);
        entryIntent.putExtra("ID", alMyLogs.get(position).ID);
        entryIntent.putExtra("PID", alMyLogs.get(position).PID);
        entryIntent.putExtra("PTYPE", alMyLogs.get(position).PTYPE);
        startActivityForResult(entryIntent, 1);
    }

    /**
     * Clear search filter from MyLog
     */
    private void refreshDataEmpty() {
        // refreshData reads this key back through getArgumentString, so the empty value applies to
        // this reload and to later ones.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {
            searchString = getArgumentString("searchString", "");

            // The first visible row is captured before the reload and scrolled back to afterwards,
            // so the list does not jump to the top.
            int index = raMyLogs.findFirstVisibleItem();
            tvNoResult.setVisibility(View.GONE);
            showListMyLog();
            rvMyLog.scrollToPosition(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showListMyLog() {
        try {
            mFilterObject = (Filters_MyLogs) mListener.getFilter();
            alMyLogs.clear();
            // With a filter, its text is appended after a constant-true WHERE; without one, an
            // empty condition is passed. If openSearch returns false, the list stays empty.
            if (myLogs.openSearch(mFilterObject == null ? "" : " WHERE 1=1 " + mFilterObject.getFilter(), searchString, Activity_Base.publicSearchMode))
                alMyLogs.addAll(myLogs.recordsList);
            raMyLogs.notifyDataSetChanged();
            // Exactly one of the empty-state text and the list is visible, depending on whether
            // any rows loaded.
            tvNoResult.setVisibility((alMyLogs.size() == 0 ? View.VISIBLE : View.GONE));
            rvMyLog.setVisibility(alMyLogs.size() > 0 ? View.VISIBLE : View.GONE);
            UsageNotifications.getInstance(context, Db).showUsageAlert(-1, -1, mRootView, rvMyLog, 0, 0);
        } catch (Exception ex) {
            Log.e(".showListMyLog", ex.toString());
        }
    }

    /**
     * Returns false, so long clicks are not consumed.
     */
    public boolean onMyLogLongClick(RecyclerListAdapter adapter, View v, int position) {
        return false;
    }
    //endregion
}
