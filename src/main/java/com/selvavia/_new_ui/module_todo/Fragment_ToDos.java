package main.java.com.selvavia._new_ui.module_todo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogCompleted;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.filters.Filters_ToDos;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList;

@SuppressWarnings("deprecation")
public class Fragment_ToDos extends FragmentEx {

    /**
     * Mode codes read from the "MODE" argument. In refreshData each one selects a showList method,
     * which in turn fixes the filter id (30, 32, 33, 34) and the TASK_TYPE clause.
     */
    public static final int
            _MODE_TODO = 0,
            _MODE_PLAN = 1,
            _MODE_PLST = 2,
            _MODE_TIMR = 3;

    /**
     * Read again from the arguments in both initView and refreshData, so the argument bundle, not
     * this field, decides the mode.
     */
    private int mMode = Fragment_ToDos._MODE_TODO;
    public  Filters_ToDos mFilterObject;
    public TextView tvNoResult;
    private String searchString = "";
    /**
     * The list handed to the adapter in initView; refreshData clears and refills it in place, and
     * the validator and binder index it by row position.
     */
    public ArrayList<ContentValues> alToDoList;
    public RecyclerListAdapter<ContentValues> raToDoList;
    public FastScrollRecyclerView rvToDoList;
    /**
     * Created once in initView with the context and Db, and reused across refreshes, so its sort
     * state and LAST_SORT persist while the fragment lives.
     */
    public       ToDo toDo;
    public Fragment_ToDos() {
        // Required empty public constructor
    }

    /**
     * The caller's Bundle is used as is, not copied, so MODE, FRAGMENT_ID and FRAGMENT_TITLE are
     * written into that same object; any other keys it holds, such as "searchString", become this
     * fragment's arguments.
     */
    private static Fragment_ToDos intializeNewInstance(int mode, final Bundle bundle) {
        Fragment_ToDos fragment = new Fragment_ToDos();
        final Bundle args       = (bundle == null) ? new Bundle() : bundle;
        args.putInt("MODE", mode);
        args.putInt("FRAGMENT_ID", 30);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_todo);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment_ToDos newInstance(int mode) {
        return intializeNewInstance(mode, null);
    }

    public static Fragment_ToDos newInstance(int mode, final Bundle bundle) {
        return intializeNewInstance(mode, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_todos, container, false);
        initView();
        refresh();
        return mRootView;
    }

    /**
     * Runs the base refresh first and then reloads the list.
     */
    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    /**
     * chooseSort calls this overload with a bundle holding the current search string.
     */
    @Override
    public void refresh(final Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    /**
     * Reloads regardless of request or result code, so returning from an entry screen opened by
     * openTodo always shows fresh data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item breaks out of the switch and returns the base class's result, while the two
        // sort items consume the event by returning true.
        switch (item.getItemId()) {
            case R.id.action_add: mListener.getMainActivity().startActivity(Activity_TodoTypes.class, 12); break;
            case R.id.action_sort_mode_asc: chooseSort("ASC"); return true;
            case R.id.action_sort_mode_desc: chooseSort("DESC"); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void chooseSort(final String sort) {
        final String[] sortOptions = toDo.sortOptions();
        final int lastSort         = toDo.LAST_SORT;
        new AlertDialog.Builder(this.context)
                .setTitle((sort.equals("ASC") ? R.string.label_sort_asc : R.string.label_sort_desc))
                .setSingleChoiceItems(sortOptions, lastSort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The dialog is closed before the reload so the list can redraw while it
                        // is gone.
                        dialog.cancel();
                        final Bundle bundle = new Bundle();
                        bundle.putString("searchString", searchString);
                        toDo.LAST_SORT = position;
                        toDo.updateSort(position, sort);
                        refresh(bundle);
                    }
                })
                .show();
    }


    private void initView() {
        try {
            mMode = getArgumentInt("MODE", Fragment_ToDos._MODE_TODO);
            if(rvToDoList == null) {
                rvToDoList    = mRootView.findViewById(R.id.rvToDoList);
                tvNoResult    = mRootView.findViewById(R.id.tvNoResult);
                alToDoList    = new ArrayList<>();
                toDo          = new ToDo(context, Db);
                raToDoList = new RecyclerListAdapter<>(getActivity(), rvToDoList,
                        R.layout.__lv_todo_list_item, alToDoList, 1,
                        1, mValidator, mRecyclerBinder);
                // To-do mode uses a 6dp transparent divider between rows; every other mode uses
                // 2dp.
                raToDoList.mDividerItemDecoration.setDrawable(context.getResources().getDrawable((mMode == Fragment_ToDos._MODE_TODO? R.drawable.__divider_transparent_6dp: R.drawable.__divider_transparent_2dp)));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears the stored search string in the argument bundle before reloading, so refreshData
     * reads "" and the query runs with no search.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    /**
     * The filter object is fetched from the listener on every reload and may be null; each
     * showList method checks for that. An unknown mode leaves the list empty and never reaches
     * showListFinish, so the adapter and empty view are not updated.
     */
    private void refreshData() {
        try {
            mFilterObject = (Filters_ToDos) mListener.getFilter();
            searchString  = getArgumentString("searchString", "");
            mMode         = getArgumentInt("MODE", Fragment_ToDos._MODE_TODO);
            alToDoList.clear();
            tvNoResult.setVisibility(View.GONE);
            // Set before the switch so that showListPLAN can call orderBy again after it for its
            // own ordering.
            toDo.orderBy("REMINDER_ON", "ASC");
            switch(mMode) {
                case Fragment_ToDos._MODE_TODO: showListMain(); break;
                case Fragment_ToDos._MODE_PLAN: showListPLAN(); break;
                case Fragment_ToDos._MODE_PLST: showListPLST(); break;
                case Fragment_ToDos._MODE_TIMR: showListTIMR(); break;
                default: break;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The clause starts with "WHERE 1=1" so every appended part can begin with AND. With no filter
     * object it becomes " WHERE 1=1  AND T.TASK_TYPE NOT IN('PLAN','PLST','TIMR') ". The callback
     * appends the records and finishes. If setup throws, showListFinish still runs so the
     * visibility and usage alert are updated.
     */
    private void showListMain() {
        try {
            toDo.filter(searchString,
                    (" WHERE 1=1 " + (mFilterObject == null ? "" : mFilterObject.getFilter(30))
                            + " AND T.TASK_TYPE NOT IN('PLAN','PLST','TIMR') ")
            ).openSearchWithSuggestions(Activity_Base.publicSearchMode, new Runnable() {
                @Override
                public void run() {
                    alToDoList.addAll(toDo.recordList());
                    showListFinish();
                }
            });
        } catch (Exception e) { showListFinish(); }
    }

    /**
     * The CASE maps RFRQ D, W, M and Y to 1 through 4 in ascending order, so rows are grouped
     * daily first and yearly last. The binder depends on this grouping: it draws a frequency
     * header only where RFRQ differs from the row above.
     */
    private void showListPLAN() {
        try {
            toDo.orderBy(
                    "(CASE RFRQ WHEN 'D' THEN 1 WHEN 'W' THEN 2 WHEN 'M' THEN 3 WHEN 'Y' THEN 4 END) ASC,REMIND_ON",
                    "DESC");
            toDo.filter(searchString,
                    (" WHERE 1=1 " + (mFilterObject == null ? "" : mFilterObject.getFilter(32))
                            + " AND T.TASK_TYPE='PLAN' ")
            ).openSearchWithSuggestions(Activity_Base.publicSearchMode, new Runnable() {
                @Override
                public void run() {
                    alToDoList.addAll(toDo.recordList());
                    showListFinish();
                }
            });
        } catch (Exception e) { showListFinish(); }
    }

    /**
     * Same query pattern as the other modes, with filter id 33, limited to PLST rows.
     */
    private void showListPLST() {
        try {
            toDo.filter(searchString,
                    (" WHERE 1=1 " + (mFilterObject == null ? "" : mFilterObject.getFilter(33))
                            + " AND T.TASK_TYPE='PLST' ")
            ).openSearchWithSuggestions(Activity_Base.publicSearchMode, new Runnable() {
                @Override
                public void run() {
                    alToDoList.addAll(toDo.recordList());
                    showListFinish();
                }
            });
        } catch (Exception e) { showListFinish(); }
    }

    /**
     * Same query pattern, with filter id 34, limited to TIMR rows.
     */
    private void showListTIMR() {
        try {
            toDo.filter(searchString,
                    (" WHERE 1=1 " + (mFilterObject == null ? "" : mFilterObject.getFilter(34))
                            + " AND T.TASK_TYPE='TIMR' ")
            ).openSearchWithSuggestions(Activity_Base.publicSearchMode, new Runnable() {
                @Override
                public void run() {
                    alToDoList.addAll(toDo.recordList());
                    showListFinish();
                }
            });
        } catch (Exception e) { showListFinish(); }
    }

    /**
     * With zero rows the no-result text shows and the list hides; with one or more rows it is the
     * other way round. The usage alert receives the query's total record count and the number of
     * rows shown.
     */
    private void showListFinish() {
        try {
            raToDoList.notifyDataSetChanged();
            tvNoResult.setVisibility(((alToDoList.size() > 0)? View.GONE: View.VISIBLE));
            rvToDoList.setVisibility(((alToDoList.size() > 0)? View.VISIBLE: View.GONE));
            UsageNotifications.getInstance(context, Db).showUsageAlert(
                    2,
                    3,
                    mRootView,
                    rvToDoList,
                    toDo.getRecordCount(),
                    alToDoList.size()
            );
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Picks the entry screen from TASK_TYPE: PLST and PLAN share one screen, PRAY gets its own,
     * and any other type goes to the general screen. It passes the EDIT flag and record ID and
     * starts with request code 1, which onActivityResult answers with a reload. A null type
     * throws, the exception is printed and nothing opens.
     */
    private void openTodo(final RecyclerListAdapter recyclerListAdapter, int position, final boolean isEdit) {
        try {
            Intent intent;
            final String type = ((ContentValues) recyclerListAdapter.mItems.get(position)).getAsString("TASK_TYPE");
            if(type.equals("PLST") || type.equals("PLAN"))
                intent = new Intent(this.context, Activity_ToDoEntry_PLST.class);
            else if(type.equals("PRAY"))
                intent = new Intent(this.context, Activity_ToDoEntry_Prayer.class);
            else
                intent = new Intent(this.context, Activity_ToDoEntry_GNRL.class);
            intent.putExtra("EDIT", isEdit);
            intent.putExtra("ID", ((ContentValues) recyclerListAdapter.mItems.get(position)).getAsInteger("ID"));
            this.startActivityForResult(intent, 1);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * A row can be dragged only if it is PLST or PLAN. Swiping also requires REMINDED to be
     * exactly "F", so completed "T" rows and any other value stay fixed. Both checks read
     * alToDoList by position.
     */
    private final SimpleItemTouchHelperCallback.Validator mValidator = new SimpleItemTouchHelperCallback.Validator() {
        @Override
        public boolean isMovable(int position) {
            return alToDoList.get(position).getAsString("TASK_TYPE").equals("PLST") || alToDoList.get(position).getAsString("TASK_TYPE").equals("PLAN");
        }

        @Override
        public boolean isSwipable(int position) {
            return (alToDoList.get(position).getAsString("TASK_TYPE").equals("PLST") ||
                        alToDoList.get(position).getAsString("TASK_TYPE").equals("PLAN"))
                    && alToDoList.get(position).getAsString("REMINDED").equals("F"); //not swipable when completed
        }
    };

    /**
     * size is the collapsed line count for descriptions, used both for the collapsed state and by
     * the more-button helpers.
     */
    private final RecyclerListAdapter.Binder mRecyclerBinder = new RecyclerListAdapter.Binder() {
        private int size = 4;
        @Override
        public void onBindView(final RecyclerListAdapter recyclerListAdapter, RecyclerListAdapter.ItemViewHolder vhItem, int position) {
            // Recycled row views keep state from the row they showed before, so every optional
            // view is hidden first. The title, category, date and description strings are then
            // built, and each view is shown only when its string is non-empty.
            try {
                final View userView = vhItem.mItemView;
                ContentValues record  = (ContentValues) recyclerListAdapter.mItems.get(position);
                final String type   = record.getAsString("TASK_TYPE");
                final LinearLayout llTitleForReminder = userView.findViewById(R.id.llTitleForReminder);
                final TextView tvItem= userView.findViewById(R.id.tvItemTitle);
                final TextView tvTitle = userView.findViewById(R.id.tvTitle);
                final TextView tvCatg = userView.findViewById(R.id.tvCatg);
                final TextView tvDateOrReminder = userView.findViewById(R.id.tvDateTime);
                final TextView tvDescription = userView.findViewById(R.id.tvDescription);
                final TextView tvRepeatInfo = userView.findViewById(R.id.tvRepeatInfo);
                TextView tvCDateTime = userView.findViewById(R.id.tvCDateTime);
                TextView tvMDateTime = userView.findViewById(R.id.tvMDateTime);
                TextView tvADateTime = userView.findViewById(R.id.tvADateTime);
                TextView tvQ = userView.findViewById(R.id.tvQ);
                final ImageView imgAttachments = userView.findViewById(R.id.imgAttachments);
                final ImageView imgMore = userView.findViewById(R.id.imgMore);
                final Button    btnComplete = userView.findViewById(R.id.btnComplete);
                final LinearLayout llDateOrReminder = userView.findViewById(R.id.llDateTime);
                final ImageView imgDraging = userView.findViewById(R.id.handle);
                llTitleForReminder.setVisibility(View.GONE);
                imgAttachments.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
                tvCatg.setVisibility(View.GONE);
                tvDateOrReminder.setVisibility(View.GONE);
                tvDescription.setVisibility(View.GONE);
                tvQ.setVisibility(View.GONE);
                String title = "", catg = "", dateOrReminder = "", description = "";
                title = "";
                boolean repeating = false;
                // PLST and PLAN rows have no date line and full opacity. A completed row (REMINDED
                // "T") wraps its name and note in strike tags, which Html.fromHtml later renders
                // as struck-through text.
                if(TextUtils.equals(type, "PLST") || TextUtils.equals(type, "PLAN")) {
                    userView.setAlpha(1);
                    llDateOrReminder.setVisibility(View.GONE);
                    imgDraging.setVisibility(View.GONE);
                    String strike = "",
                            endStrike = "";
                    if(record.getAsString("REMINDED").equals("T")) {
                        strike = "<strike>";
                        endStrike = "</strike>";
                    }
                    if(!TextUtils.isEmpty(record.getAsString("TASK_NAME")))
                        title += strike+record.getAsString("TASK_NAME")+endStrike;
                    if(!TextUtils.isEmpty(record.getAsString("TASK_NOTE")))
                        description += strike+record.getAsString("TASK_NOTE")+endStrike;
                } else {
                    // A row counts as repeating only when RQID is present and greater than 0; that
                    // controls whether tvQ is shown.
                    llDateOrReminder.setVisibility(View.VISIBLE);
                    imgDraging.setVisibility(View.GONE);
                    title = record.getAsString("TASK_NAME");
                    repeating = (record.getAsInteger("RQID") != null && record.getAsInteger("RQID")>0);
                    // Timer rows show the local task time and, on a second line, the absolute
                    // difference in seconds between the task time and now, formatted by timeStrX.
                    if(TextUtils.equals(type, "TIMR")) {
                        dateOrReminder = DateUtils.getLocalDateTime(record.getAsString("TASK_TIME")) + "\n"
                                + DateUtils.timeStrX(
                                DateUtils.diffInSecondsAbs(
                                        DateUtils.getDateTime(record.getAsString("TASK_TIME")),
                                        DateUtils.getDateTime()
                                )
                        );
                    } else {
                        // Other types show DESCRIPTION as the category line and an event label
                        // followed by the task time.
                        catg = record.getAsString("DESCRIPTION");
                        dateOrReminder = Lang.getString(context, R.string.label_event) +
                                DateUtils.getLocalDateTime(record.getAsString("TASK_TIME"));
                    }
                    String snooze = "";
                    // Only a reminder that is set and not yet fired adds the reminder time and
                    // snooze total; the snooze HTML has its <br/> tags removed so it fits on one
                    // line.
                    if(record.getAsString("REMINDER").equals("T") && !record.getAsString("REMINDED").equals("T")) {
                        tvQ.setVisibility(repeating? View.VISIBLE: View.GONE);
                        dateOrReminder += "\n" + Lang.getString(context, R.string.label_reminder_) +
                                DateUtils.getLocalDateTime(record.getAsString("REMINDER_ON"));
                        snooze = Reminder.snoozeTotalHtml(record.getAsDouble("SNOOZE_TOTAL")).replace("<br/>", "");
                    }
                    // The note goes on a new line only when snooze text comes before it. For
                    // example, snooze "" with note "Buy milk" gives "Buy milk"; snooze "S" with a
                    // blank note gives "S".
                    description = snooze+(!record.getAsString("TASK_NOTE").trim().equals("")? ((snooze.isEmpty()? "": "\n")+record.getAsString("TASK_NOTE")): "");
                    // The attachment icon shows only when ATTACHS is greater than 0.
                    imgAttachments.setVisibility((record.getAsInteger("ATTACHS") <= 0)? View.GONE: View.VISIBLE);
                    //creation/ updation/ viewing time
                    tvCDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("ENTRY_TIME"))));
                    // Empty timestamps explicitly clear the text, otherwise a recycled view would
                    // still show the previous row's time.
                    if(record.getAsString("LAST_TIME").equals(""))
                        tvMDateTime.setText("");
                    else
                        tvMDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("LAST_TIME"))));
                    if(record.getAsString("LAST_VIEW").equals(""))
                        tvADateTime.setText("");
                    else
                        tvADateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(record.getAsString("LAST_VIEW"))));

                    // Dimming rules: timers always have full opacity. Reminder rows dim after
                    // firing unless the status filter's tag is "E". Other rows dim when an SMS has
                    // been reminded, or for non-SMS rows when the task time has passed.
                    if(TextUtils.equals(type, "TIMR")) {
                        userView.setAlpha(1);
                    }
                    else if (record.getAsString("REMINDER").equals("T")) {
                        // Without a filter object there is no "E" status filter, so a fired
                        // reminder is dimmed.
                        if(record.getAsString("REMINDED").equals("T") && (mFilterObject == null || !mFilterObject.edToDoFiltersStatus.getTag().toString().equals("E")))
                            userView.setAlpha(0.5f);
                        else
                            userView.setAlpha(1);
                    }
                    else {
                        // For example, a TASK_TIME one hour before now makes
                        // nowDate.after(taskTime) true and sets the alpha to 0.5.
                        Date nowDate  = DateUtils.getDateTime();
                        Date taskTime = DateUtils.getDateTime(record.getAsString("TASK_TIME"));
                        if(record.getAsString("TASK_TYPE").equals("SMS")) {
                            if(record.getAsString("REMINDED").equals("T"))
                                userView.setAlpha(0.5f);
                            else
                                userView.setAlpha(1);
                        }
                        else if (nowDate.after(taskTime))
                            userView.setAlpha(0.5f);
                        else
                            userView.setAlpha(1);
                    }
                }
                // Only timer rows get the complete button. The dialog callback does nothing unless
                // both result and isAlternate are true; then it repeats the timer from this row's
                // ID using the chosen values and reloads the list.
                if(TextUtils.equals(type, "TIMR")) {
                    btnComplete.setVisibility(View.VISIBLE);
                    btnComplete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //COMPLETE TIMER
                            DialogCompleted.show(context,
                                    alToDoList.get(position).getAsString("TASK_NAME"),
                                    "T", type, record.getAsString("TASK_NOTE"), new DialogCompleted.Callback() {
                                        @Override
                                        public void onResponse(boolean result, boolean completed, boolean isAlternate, boolean alerted, String alertDate, String alertTime, String minutes) {

                                            if(!result || !isAlternate)
                                                return;

                                            //create new timer
                                            ToDo.repeatATimerTodo(context,
                                                    alToDoList.get(position).getAsInteger("ID"),
                                                    completed,
                                                    alerted,
                                                    alertDate,
                                                    alertTime,
                                                    minutes);
                                            // refresh timer list
                                            refreshData();
                                        }
                                    });
                        }
                    });
                }
                else {
                    btnComplete.setVisibility(View.GONE);
                }
                // REPEAT_INFO is computed once per row and stored back into the row's
                // ContentValues, so later binds of the same row skip getRepeatingReminderStr. The
                // cached value lasts until refreshData clears the list.
                String repeatInfo = alToDoList.get(position).containsKey("REPEAT_INFO")
                        ? alToDoList.get(position).getAsString("REPEAT_INFO")
                        : ToDo.getRepeatingReminderStr(alToDoList.get(position)
                        .getAsInteger("ID")
                );
                if(!alToDoList.get(position).containsKey("REPEAT_INFO"))
                    alToDoList.get(position).put("REPEAT_INFO", repeatInfo);

                if (TextUtils.isEmpty(repeatInfo))
                    tvRepeatInfo.setVisibility(View.GONE);
                else {
                    tvRepeatInfo.setVisibility(View.VISIBLE);
                    tvRepeatInfo.setText(repeatInfo);
                }

                // Newlines are turned into <br/> because Html.fromHtml treats raw newlines as
                // plain whitespace.
                if(!title.isEmpty()) {
                    tvTitle.setText(Html.fromHtml(title.replace("\n", "<br/>")));
                    tvTitle.setVisibility(View.VISIBLE);
                }
                if(!catg.isEmpty()) {
                    tvCatg.setText(Html.fromHtml(catg.replace("\n", "<br/>")));
                    tvCatg.setVisibility(View.VISIBLE);
                }
                if(!dateOrReminder.isEmpty()) {
                    tvDateOrReminder.setText(Html.fromHtml(dateOrReminder.replace("\n", "<br/>")));
                    tvDateOrReminder.setVisibility(View.VISIBLE);
                }
                if(!description.isEmpty()) {
                    tvDescription.setText(Html.fromHtml(description.replace("\n", "<br/>")));
                    tvDescription.setVisibility(View.VISIBLE);
                }
                // PLST and PLAN rows show the full note with no more button. A PLAN row gets a
                // frequency header when it is first in the list or its RFRQ differs from the row
                // above; for RFRQ values D, D, W, headers appear at positions 0 and 2. An RFRQ
                // outside Y, M, W and D leaves tvItem's text unchanged.
                if(TextUtils.equals(type, "PLST") || TextUtils.equals(type, "PLAN")) {
                    tvDescription.setMaxLines(999);
                    imgMore.setVisibility(View.GONE);
                    if(type.equals("PLAN") &&
                            (position == 0 || !TextUtils.equals(alToDoList.get(position-1).getAsString("RFRQ"),
                                    alToDoList.get(position).getAsString("RFRQ")))
                            ) {
                        llTitleForReminder.setVisibility(View.VISIBLE);
                        switch (record.getAsString("RFRQ")) {
                            case "Y": tvItem.setText(R.string.label_repeat_yearly); break;
                            case "M": tvItem.setText(R.string.label_repeat_monthly); break;
                            case "W": tvItem.setText(R.string.label_repeat_weekly); break;
                            case "D": tvItem.setText(R.string.label_repeat_daily); break;
                        }
                    }
                }
                else {
                    // BMORE "T" means the row is expanded: up to 100 lines and the arrow rotated
                    // 180 degrees; otherwise it collapses to size lines. TextPost is posted so it
                    // runs on the UI thread after this bind returns.
                    imgMore.setOnClickListener(new ExtraListeners.OnMoreClick(position, userView, size, R.id.tvDescription, R.id.imgMore, recyclerListAdapter));
                    if (record.getAsString("BMORE").equals("T")) {
                        tvDescription.setMaxLines(100);
                        imgMore.setRotation(180);
                    } else {
                        tvDescription.setMaxLines(size);
                        imgMore.setRotation(0);
                    }
                    tvDescription.post(new ExtraListeners.TextPost(userView, size, R.id.tvDescription, R.id.imgMore));
                }
            }
            catch (Exception e) {
                // A failure here is only logged, so the row can be left partly filled.
                Log.d("initToDo.onItemView", e.toString());
            }
        }

        // A tap opens the record read-only.
        @Override
        public void onClick(final RecyclerListAdapter recyclerListAdapter, View userView, int position) {
            openTodo(recyclerListAdapter, position, false);
        }

        @Override
        public boolean onLongClick(final RecyclerListAdapter recyclerListAdapter, View userView, final int position) {
            final AlertDialog.Builder adb = new AlertDialog.Builder(context)
                    .setCancelable(true).setItems(toDo.popupOptions(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int listPosition) {
                            switch(listPosition) {
                                case 0: openTodo(recyclerListAdapter, position, true); break;
                                case 1: {
                                    toDo.deleteToDo(
                                            ((ContentValues) recyclerListAdapter.mItems.get(position)).getAsInteger("ID"),
                                            new ToDo.ToDoListener() {
                                                @Override
                                                public void onToDoFinished() {
                                                    // After a delete the priority widget is refreshed
                                                    // and the list reloaded.
                                                    Widget_PriorityList.updateForced(getActivity());
                                                    refreshData();
                                                }
                                            });
                                    break;
                                }
                            }
                        }
                    });
            adb.show();
            return true;
        }

        @Override
        public boolean onItemMove(final RecyclerListAdapter recyclerListAdapter, int fromPosition, int toPosition) {
            if(
                    (((ContentValues) recyclerListAdapter.mItems.get(fromPosition)).getAsString("TASK_TYPE").equals("PLST") &&
                            ((ContentValues) recyclerListAdapter.mItems.get(toPosition)).getAsString("TASK_TYPE").equals("PLST"))
                            ||
                            (((ContentValues) recyclerListAdapter.mItems.get(fromPosition)).getAsString("TASK_TYPE").equals("PLAN") &&
                                    ((ContentValues) recyclerListAdapter.mItems.get(toPosition)).getAsString("TASK_TYPE").equals("PLAN"))
            )
                if(ToDo.swap(context, Db, ((ContentValues) recyclerListAdapter.mItems.get(fromPosition)).getAsInteger("ID"), ((ContentValues) recyclerListAdapter.mItems.get(toPosition)).getAsInteger("ID"))) {
                    Widget_PriorityList.updateForced(getActivity());
                    return true;
                }
            return false;
        }

        @Override
        public boolean onItemDismiss(final RecyclerListAdapter recyclerListAdapter, final int position) {
            // Swiping a PLST or PLAN row marks its reminder (looked up by RID, not ID) as
            // completed with "T" and updates the widget; other types return false.
            if(((ContentValues) recyclerListAdapter.mItems.get(position)).getAsString("TASK_TYPE").equals("PLST") ||
                    ((ContentValues) recyclerListAdapter.mItems.get(position)).getAsString("TASK_TYPE").equals("PLAN")) {
                Reminder.updateCompleted(context,
                        ((ContentValues) recyclerListAdapter.mItems.get(position)).getAsInteger("RID"),
                        "T", 0, true, false, ""
                );
                Widget_PriorityList.updateForced(getActivity());
                return true;
            }
            return false;
        }
    };
}
