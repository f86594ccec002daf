/*
 * Shows one list of abnormal periods, abnormal flows and log entries of type MENS or HLTD that
 * fall inside a chosen date window. When nothing matches, a "no records" message is shown instead
 * of the list. The window is picked from a popup anchored on btnChangePeriod, which offers fixed
 * spans or a custom range from a date-range dialog. The chosen option is stored as the button's
 * tag, and the dates it produces are kept in DT_FROM and DT_TO. refreshList reads the tag, works
 * out those dates, runs three queries in turn and flattens their rows into ContentValues in
 * alItems, which mBinder turns into item views.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogDateRange;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;

public class Activity_PeriodsOutput extends ActivityEx {

    /**
     * Start and end of the current window, as produced by DateUtils.getDateStr. They are shared by
     * refreshList, which binds them as query arguments, and by the custom-range dialog, which
     * shows them and overwrites them. Empty means no custom range has been set yet.
     */
    private String DT_FROM = "";
    private String DT_TO = "";

    //<editor-fold description="Variables">

    Button btnChangePeriod;
    /**
     * Holds the result rows; it is hidden whenever alItems is empty.
     */
    FastScrollRecyclerView rvItems;
    /**
     * Shown only when refreshList finds no rows in any of the three queries.
     */
    TextView tvNoRecords;
    //</editor-fold>


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mm_activity_periods_output);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {

            btnChangePeriod = findViewById(R.id.btnChangePeriod);

            tvNoRecords = findViewById(R.id.tvNoRecords);

            rvItems = findViewById(R.id.rvItems);
            // The list must exist before the adapter is built, because the adapter and mBinder
            // both read this same list instance.
            alItems = new ArrayList<>();
            raItems = new RecyclerListAdapter<>(this, rvItems, R.layout.mm_activity_periods_output_item, alItems, null, mBinder);

            // Underlines the button text so it reads like a link.
            btnChangePeriod.setPaintFlags(btnChangePeriod.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnChangePeriod.setText("3 Months");
            // refreshList switches on this tag, so a tag must be set before the first call.
            // Without one, getTag().toString() throws and the error is only logged.
            btnChangePeriod.setTag("3M");
            refreshList();
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    //<editor-fold description="refreshList">

    ArrayList<ContentValues> alItems;

    /**
     * Adapter over alItems; refreshList calls notifyDataSetChanged on it after rebuilding the
     * list.
     */
    RecyclerListAdapter<ContentValues> raItems;
    /**
     * Binds one flattened row to the item layout. Only onBindView does any work; the other
     * callbacks are inert.
     */
    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {

            try {
                View vwDivider = holder.mItemView.findViewById(R.id.vwDivider);
                TextView tvTitle = holder.mItemView.findViewById(R.id.tvTitle);
                TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                TextView tvDate = holder.mItemView.findViewById(R.id.tvDate);
                TextView tvDesc = holder.mItemView.findViewById(R.id.tvDescription);

                // The divider separates one section from the previous one. It shows only on a
                // section's first row, and never on list position 0. For example, with two
                // abnormal-period rows, the first abnormal-flow row sits at position 2 with
                // SHOW_TITLE true, so it gets a divider. Row 0 gets a title but no divider.
                vwDivider.setVisibility(position > 0 && alItems.get(position).getAsBoolean("SHOW_TITLE") ? View.VISIBLE : View.GONE);
                tvTitle.setVisibility(alItems.get(position).getAsBoolean("SHOW_TITLE") ? View.VISIBLE : View.GONE);
                tvTitle.setText(alItems.get(position).getAsString("TITLE"));
                tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvName.setText(alItems.get(position).getAsString("NAME"));
                // Abnormal-period and abnormal-flow rows store an empty DATE, so only event rows
                // show a date here.
                if (alItems.get(position).getAsString("DATE").equals(""))
                    tvDate.setText("");
                else
                    tvDate.setText(alItems.get(position).getAsString("DATE"));
                tvDesc.setText(alItems.get(position).getAsString("DESC"));
                // Hides the description when its text is empty, which can happen only for event
                // rows whose TRN_DESC is empty. Period and flow rows always carry the "Period: …
                // Flow: …" text.
                tvDesc.setVisibility(tvDesc.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        // Each of these callbacks does nothing; the boolean ones all return false.
        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {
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

    private void refreshList() {
        try {
            // Cleared first so that repeated refreshes rebuild the list rather than append
            // duplicate rows.
            alItems.clear();

            // A tag that matches no case leaves DT_FROM and DT_TO as they were from the previous
            // refresh.
            switch (btnChangePeriod.getTag().toString()) {
                case "3M":
                    // For "3M", the current date is moved back 3 with unit "m" by addDateTime,
                    // passed through firstDate and then formatted. The end date is today formatted
                    // the same way. The other fixed spans differ only in amount and unit, for
                    // example -1 with "Y" for "1Y".
                    DT_FROM = DateUtils.getDateStr(DateUtils.firstDate(DateUtils.addDateTime(DateUtils.getDate(), -3, "m")));
                    DT_TO = DateUtils.getDateStr(DateUtils.getDate());
                    break;
                case "6M":
                    DT_FROM = DateUtils.getDateStr(DateUtils.firstDate(DateUtils.addDateTime(DateUtils.getDate(), -6, "m")));
                    DT_TO = DateUtils.getDateStr(DateUtils.getDate());
                    break;
                case "1Y":
                    DT_FROM = DateUtils.getDateStr(DateUtils.firstDate(DateUtils.addDateTime(DateUtils.getDate(), -1, "Y")));
                    DT_TO = DateUtils.getDateStr(DateUtils.getDate());
                    break;
                case "2Y":
                    DT_FROM = DateUtils.getDateStr(DateUtils.firstDate(DateUtils.addDateTime(DateUtils.getDate(), -2, "Y")));
                    DT_TO = DateUtils.getDateStr(DateUtils.getDate());
                    break;
                case "C":
                    // For "C", a range already chosen in the dialog is kept as it is. If no range
                    // was ever set, the start falls back to the same value that "6M" computes and
                    // the end falls back to today.
                    DT_FROM = (DT_FROM == null || "".equals(DT_FROM)) ? DateUtils.getDateStr(DateUtils.firstDate(DateUtils.addDateTime(DateUtils.getDate(), -6, "m"))) : DT_FROM;
                    DT_TO = (DT_TO == null || "".equals(DT_TO)) ? DateUtils.getDateStr(DateUtils.getDate()) : DT_TO;
                    break;
            }
            Cursor cPeriod = null;
            // The same two arguments, start then end, are bound to all three queries in that
            // order.
            String[] args = new String[]{DT_FROM, DT_TO};
            try {
                cPeriod = Db.rawQuery(Periods.SQL_ABNORMAL_PERIODS, args);
                if (cPeriod != null) {
                    if (cPeriod.getCount() > 0) {
                        while (cPeriod.moveToNext()) {
                            ContentValues cvItem = new ContentValues();
                            // WHAT  : [AP]=AbnormalPeriod | [AF]=AbnormalFlow | [AV]=AbnormalEvent
                            cvItem.put("WHAT", "AP");
                            // getPosition() is 0 only for the first row of this cursor, so each
                            // section's title is flagged on its own first row.
                            cvItem.put("SHOW_TITLE", cPeriod.getPosition() == 0);
                            cvItem.put("TITLE", "Abnormal Periods");
                            cvItem.put("NAME", DateUtils.getDateMonth(cPeriod.getString(cPeriod.getColumnIndex("FLOW_START"))));
                            cvItem.put("DATE", "");
                            // Builds, for example, "Period: 28 days, Flow: 5 days" from the
                            // CYCLE_DURN and FLOW_DURN columns.
                            cvItem.put("DESC", "Period: " + cPeriod.getString(cPeriod.getColumnIndex("CYCLE_DURN")) + " days, Flow: " + cPeriod.getString(cPeriod.getColumnIndex("FLOW_DURN")) + " days");
                            alItems.add(cvItem);
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally so it is released even when reading a row
                // throws.
                if (cPeriod != null) cPeriod.close();
            }
            Cursor cFlow = null;
            try {
                cFlow = Db.rawQuery(Periods.SQL_ABNORMAL_FLOWS, args);
                if (cFlow != null) {
                    if (cFlow.getCount() > 0) {
                        while (cFlow.moveToNext()) {
                            ContentValues cvItem = new ContentValues();
                            // WHAT  : [AP]=AbnormalPeriod | [AF]=AbnormalFlow | [AV]=AbnormalEvent
                            cvItem.put("WHAT", "AF");
                            cvItem.put("SHOW_TITLE", cFlow.getPosition() == 0);
                            cvItem.put("TITLE", "Abnormal Flows");
                            // Flow rows show their start and end side by side in NAME, formatted
                            // by getDateMonth and joined with "  -  ".
                            cvItem.put("NAME", DateUtils.getDateMonth(cFlow.getString(cFlow.getColumnIndex("FLOW_START"))) + "  -  " + DateUtils.getDateMonth(cFlow.getString(cFlow.getColumnIndex("FLOW_END"))));
                            cvItem.put("DATE", "");
                            cvItem.put("DESC", "Period: " + cFlow.getString(cFlow.getColumnIndex("CYCLE_DURN")) + " days, Flow: " + cFlow.getString(cFlow.getColumnIndex("FLOW_DURN")) + " days");
                            alItems.add(cvItem);
                        }
                    }
                }
            } finally {
                if (cFlow != null) cFlow.close();
            }
            Cursor cEvent = null;
            try {
                // For MENS entries, the displayed name comes from the sub-type row in the second
                // join (TT), matched on parent and SUB_TRN_TYPE. Other entries use the name of
                // their own type. BETWEEN on DATE(TRN_DATE) includes both end dates, and the
                // newest entries come first.
                String sqlEvent = "SELECT ML.ID, ML.TRN_DATE, ML.TRN_DESC, ML.ENTRY_TIME,ML.LAST_TIME,ML.LAST_VIEW," +
                        "CASE ML.TRN_TYPE WHEN 'MENS' THEN TT.TRN_NAME ELSE T.TRN_NAME END TRN_NAME " +
                        "FROM transactions ML LEFT JOIN mylog_types T ON (T.TRN_TYPE=ML.TRN_TYPE) " +
                        "LEFT JOIN mylog_types TT ON (TT.TRN_PARENT=ML.TRN_TYPE AND TT.TRN_TYPE=ML.SUB_TRN_TYPE) " +
                        "WHERE ML.TRN_TYPE IN ('MENS','HLTD') AND ML.PTYPE='MEMB' " +
                        "AND ML.PID=0 AND (DATE(ML.TRN_DATE) BETWEEN ? AND ? ) " +
                        "ORDER BY ML.TRN_DATE DESC";
                cEvent = Db.rawQuery(sqlEvent, args);
                if (cEvent != null) {
                    if (cEvent.getCount() > 0) {
                        while (cEvent.moveToNext()) {
                            ContentValues cvItem = new ContentValues();
                            // WHAT  : [AP]=AbnormalPeriod | [AF]=AbnormalFlow | [AV]=AbnormalEvent
                            cvItem.put("WHAT", "AV");
                            cvItem.put("SHOW_TITLE", cEvent.getPosition() == 0);
                            cvItem.put("TITLE", "Abnormal Events");
                            cvItem.put("NAME", cEvent.getString(cEvent.getColumnIndex("TRN_NAME")));
                            cvItem.put("DATE", DateUtils.getDateMonth(cEvent.getString(cEvent.getColumnIndex("TRN_DATE"))));
                            cvItem.put("DESC", cEvent.getString(cEvent.getColumnIndex("TRN_DESC")));
                            alItems.add(cvItem);
                        }
                    }
                }
            } finally {
                if (cEvent != null) cEvent.close();
            }
            // Exactly one of the list and the empty message is visible after each refresh.
            tvNoRecords.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
            rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
            // Sections appear in a fixed order: abnormal periods, then flows, then events,
            // following the order of the three queries above.
            raItems.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("refreshList", e.toString());
        }
    }
    //</editor-fold>

    //<editor-fold description="@Override">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: /*no need of break. go down to action_cancel*/
            // The home button falls through to action_cancel, so both simply go back. The method
            // returns false in every case.
            case R.id.action_cancel:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity triggers a refresh, whatever its request or result code.
        refreshList();
        super.onActivityResult(requestCode, resultCode, data);
    }
    //</editor-fold>

    //<editor-fold description="@Click">

    public void onClick(View view) {
        try {
            // Dispatches on the clicked view's id; only btnChangePeriod is handled.
            switch (view.getId()) {
                case R.id.btnChangePeriod: {
                    showChangePeriod();
                }
                break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }
    //</editor-fold>

    //<editor-fold description="ListPopupWindow">

    private ArrayList<Bundle> POPUP_LIST_DATA = new ArrayList<>();

    /**
     * Each popup entry is a Bundle holding a display TITLE and an ID. The ID is the same tag
     * string that refreshList switches on.
     */
    private void addItem(String title, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("ID", id);
        POPUP_LIST_DATA.add(bundle);
    }

    private ListPopupWindow mPopupWindow;

    private void showChangePeriod() {
        try {
            // The popup and its entries are built only once; later clicks reuse the same window.
            if (mPopupWindow == null) {
                POPUP_LIST_DATA.clear();
                addItem("3 Months", "3M");
                addItem("6 Months", "6M");
                addItem("1 Year", "1Y");
                addItem("2 Years", "2Y");
                addItem("Custom Range", "C");

                ListAdapter adapter = new CustomAdapter<Bundle>(context, R.layout.ja_lv_popup_window, R.id.text1, POPUP_LIST_DATA,
                        new CustomAdapter.AdapterCallbacks() {
                            @Override
                            public void onItemView(int position, View view) {
                                try {
                                    view.setId(POPUP_LIST_DATA.get(position).getInt("ID"));
                                    ImageView img = view.findViewById(R.id.icon1);
                                    TextView tv1 = view.findViewById(R.id.text1);
                                    TextView tv2 = view.findViewById(R.id.text2);

                                    img.setVisibility(View.GONE);
                                    tv2.setVisibility(View.GONE);

                                    tv1.setText(POPUP_LIST_DATA.get(position).getString("TITLE"));
                                    tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    tv1.setPadding(5, 5, 5, 5);
                                } catch (Exception e) {
                                }
                            }
                        });

                mPopupWindow = new ListPopupWindow(context);

                // Half the screen width; for example, a 1080-pixel-wide display gives a 540-pixel
                // popup.
                int width = (int) ((double) getResources().getDisplayMetrics().widthPixels * 0.50);
                mPopupWindow.setWidth(width);
                mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                mPopupWindow.setModal(true);

                mPopupWindow.setAdapter(adapter);
                mPopupWindow.setAnchorView(btnChangePeriod);

                mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // position is final because the date-range callback reads it after this method
                    // has returned.
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        try {
                            mPopupWindow.dismiss();

                            switch (POPUP_LIST_DATA.get(position).getString("ID")) {
                                case "3M": /*no need of break. go down to 6M */
                                // The fixed spans share one branch. It copies the entry's ID into
                                // the tag and its title onto the button, then refreshes.
                                case "6M": /*no need of break. go down to 1Y */
                                case "1Y": /*no need of break. go down to 2Y */
                                case "2Y":
                                    btnChangePeriod.setTag(POPUP_LIST_DATA.get(position).getString("ID"));
                                    btnChangePeriod.setText(POPUP_LIST_DATA.get(position).getString("TITLE"));
                                    refreshList();
                                    break;
                                case "C":
                                    // The stored dates are converted with getLocalDate for the
                                    // dialog. An empty value is passed as empty, so the first
                                    // custom choice opens without preset dates.
                                    String dtFrom = DT_FROM.equals("") ? "" : DateUtils.getLocalDate(DT_FROM);
                                    String dtTo = DT_TO.equals("") ? "" : DateUtils.getLocalDate(DT_TO);
                                    DialogDateRange.show(context, dtFrom, dtTo, new DialogDateRange.AfterDialog() {
                                        @Override
                                        public void run(boolean isOK, String dtFrom, String dtTo) {
                                            // Only a confirmed dialog changes anything. On cancel,
                                            // DT_FROM, DT_TO, the tag and the button text all stay
                                            // as they were.
                                            if (isOK) {
                                                // The dialog's dates are converted back with
                                                // localToDate so that refreshList binds them in the
                                                // stored form. The tag is then set to "C", so
                                                // refreshList keeps these values.
                                                DT_FROM = DateUtils.localToDate(dtFrom);
                                                DT_TO = DateUtils.localToDate(dtTo);
                                                btnChangePeriod.setTag(POPUP_LIST_DATA.get(position).getString("ID"));
                                                btnChangePeriod.setText(POPUP_LIST_DATA.get(position).getString("TITLE"));
                                                refreshList();
                                            }
                                        }
                                    });
                                    break;
                            }

                        } catch (Exception e) {
                            Log.e("mPopupWindow", e.toString());
                        }
                    }
                });
            }
            // Clicking the button while the popup is open closes it; otherwise the click opens it.
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else mPopupWindow.show();
        } catch (Exception e) {
            Log.e("showChangePeriod", e.toString());
        }
    }
    //</editor-fold>
}
