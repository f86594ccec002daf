/*
 * Shows one user's period cycles in three switchable views: a decorated month calendar, a
 * newest-first list of cycle records, and a bar chart. refreshData is the central reload. It reads
 * the cycle records and per-day records from the database, updates the info tile for the selected
 * day, rebuilds the list and chart, and schedules a calendar redraw. The selected day,
 * mCurrentDate, drives the tile, the calendar selection and the options popup. That popup starts
 * editor activities whose results come back through onActivityResult, which reloads everything. A
 * static CycleDays.afterRefresh hook lets cycle-day processing call back into refreshData. The
 * fragment clears that hook when it is destroyed.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators.DateDecorator;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators.DayStatus;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators.EventsDecorator;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators.HighlightDecorator;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.CycleDays;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.PeriodGraphView;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogTypes;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;

/**
 * Uses mRootView, context, Db and mListener, which are not declared here and so come from
 * FragmentEx. The view methods assume initView has run, because it creates every Periods,
 * CycleDays and log helper used later.
 */
public class Fragment_Periods extends FragmentEx {

    /**
     * Keys used inside each Bundle of POPUP_LIST_DATA. MENU_ID holds the menu id the row's view
     * takes, and TITLE holds its label.
     */
    private final static String MENU_ID = "menu_id";
    private final static String TITLE   = "title";
    // region System variables
    Periods       mPeriods;
    /**
     * A second Periods instance, opened in ascending order only for the chart, so loading it never
     * replaces mPeriods' records list or current record.
     */
    Periods       mPeriodsGraph;
    /**
     * Scratch instance for the options popup and cycle removal. Its openCycleFor* calls move its
     * current record without touching mPeriods, which the list and next-cycle text depend on.
     */
    Periods       mPeriodsTemp;
    /**
     * Per-day records that the tile reads through getByDate and that every calendar validator
     * passes to DayStatus.
     */
    CycleDays     mCycleDays;
    MyLogTypes    myLogTypes;
    MyLogs        myLogs;
    PeriodGraphView periodGraphView;
    /**
     * The day the calendar and tile are focused on. It starts at today and changes through
     * calendar taps, month swipes and the Today, Next and Prev buttons.
     */
    Date          mCurrentDate     = CalendarDay.today().getDate();
    /**
     * Predicted start of the next cycle, based on the last cycle's FLOW_START. It is null when no
     * last cycle could be opened, which turns off the "confirm cycle" choice in showOptions.
     */
    Date          mNextCycle       = null;
    /**
     * These two lists are handed to every DayStatus check made by the calendar validators and
     * showOptions. refreshData empties both at the start of each reload.
     */
    ArrayList<String>         mProcessedDates   = new ArrayList<>();
    ArrayList<DayStatus>      mProcessedObjects = new ArrayList<>();
    // region UI elements
    TextView                           btnToday;
    MaterialCalendarView               mcCalendar;
    TextView                           tvNextInfo;
    LinearLayout                       llInfoTile;
    TextView                           tvDayName;
    ImageView                          imgStatus;
    TextView                           tvProgress;
    TextView                           tvProgressStr;
    LinearLayout                       llCycleHistory;
    Button                             btnOptions;
    TextView                           tvNoData;
    FastScrollRecyclerView             rvCycles;
    /**
     * raCycles and alCycles share one list object, which the adapter receives in initView.
     * refreshData must clear and refill that object, never replace it. When records exist, index 0
     * is a null header row.
     */
    RecyclerListAdapter<Periods.Record> raCycles = null;
    ArrayList<Periods.Record>          alCycles = null;
    /**
     * Binds rows of the cycle list. A null entry is the header and gets the column titles in the
     * accent colour with no delete button. Any other entry is a cycle record showing its start,
     * its flow length and its cycle length.
     */
    private final RecyclerListAdapter.Binder mBinder =  new RecyclerListAdapter.Binder()
    {
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position)
        {
            try {
                TextView tvDate = holder.mItemView.findViewById(R.id.tvDate);
                TextView tvDurn = holder.mItemView.findViewById(R.id.tvDurn);
                ImageButton imgDelete = holder.mItemView.findViewById(R.id.imgDelete);
                final View vwDivider = holder.mItemView.findViewById(R.id.vwDivider);
                int foreColor = R.color.__colorPrimaryDark;
                // Each bind stores the position as a string tag. The delete listener parses the
                // tag when clicked, so it acts on the row the button was last bound to.
                imgDelete.setTag(String.valueOf(position));
                if (alCycles.get(position) == null) {
                    tvDate.setText(R.string.label_start_date);
                    tvDurn.setText(R.string.label_duration);
                    foreColor = R.color.__colorAccent;
                    imgDelete.setVisibility(View.INVISIBLE);
                    imgDelete.setOnClickListener(null);
                } else {
                    tvDate.setText(DateUtils.getDateMonth(alCycles.get(position).FLOW_START));
                    // Flow length is added only for an end date the user entered, not one set
                    // automatically. The +1 counts both end days: if diffInDays gives 4 for the
                    // pair, the label gains ", 5d".
                    if (!alCycles.get(position).FLOW_END_AUTO) {
                        tvDate.append(", " + ((int) DateUtils.diffInDays(alCycles.get(position).FLOW_END, alCycles.get(position).FLOW_START) + 1) + "d");
                    }
                    // A stored cycle length above zero is shown as is. Otherwise the cycle counts
                    // as still running, and the days from FLOW_START to now are shown with a
                    // trailing "+", so 12 days gives "12+".
                    tvDurn.setText(alCycles.get(position).CYCLE_DURN > 0 ? String.valueOf(alCycles.get(position).CYCLE_DURN) : DateUtils.diffInDays(DateUtils.getDate(), alCycles.get(position).FLOW_START) + "+");
                    foreColor = R.color.__colorPrimaryDark;
                    imgDelete.setVisibility(View.VISIBLE);
                    imgDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View imgDelete) {
                            int index = Integer.parseInt(imgDelete.getTag().toString());
                            // Deletes by the record's ID and passes refreshData as the completion
                            // callback, so the list, tile, chart and calendar are rebuilt after
                            // the delete.
                            mPeriods.delete(alCycles.get(index).ID, true, new Runnable() {
                                @Override
                                public void run() {
                                    refreshData();
                                }
                            });
                        }
                    });
                }
                // Text and divider share one colour: the accent colour for the header row and the
                // primary-dark colour for data rows.
                tvDate.setTextColor(getResources().getColor(foreColor));
                tvDurn.setTextColor(getResources().getColor(foreColor));
                vwDivider.setBackgroundColor(getResources().getColor(foreColor));
            } catch (Exception e) {
                // A failed bind is only logged, and the row keeps whatever its views already held.
                Log.e("onBindView", e.toString());
            }
        }

        // Drag reordering and swipe dismissal are declined by returning false here and in
        // onItemDismiss. Rows are removed only through the delete button.
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition)
        {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position)
        {
            return false;
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position)
        {
            // Clicking the null header row does nothing.
            if (alCycles.get(position) == null) {
                return;
            }
            // Opens the record in edit mode. Request code 10 is not checked on return, because
            // onActivityResult reloads for any result.
            Intent intent = new Intent(context, Activity_PeriodEntry.class);
            intent.putExtra("ID", alCycles.get(position).ID);
            intent.putExtra("MODE", Activity_PeriodEntry.MODE_EDIT);
            startActivityForResult(intent, 10);
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position)
        {
            return false;
        }
    };
    LinearLayout   llCalendar;
    LinearLayout   llChart;
    GraphView      graph;
    RadioGroup     rgDisplay;
    RadioButton    rbDisplayCalendar;
    RadioButton    rbDisplayList;
    RadioButton    rbDisplayChart;
    /**
     * Holds the view currently shown or being animated in. llCalendar is still null when fields
     * are initialised, so this starts null. resetAnimations sets it to llCalendar, and animateView
     * falls back to a default while it is null.
     */
    private View      lastVisible = llCalendar;
    private Menu mainMenu;
    /**
     * Passed to Activity_PeriodWizard.defaultsSet. It stays true only until the first pass through
     * refreshData, which tells refreshData whether a missing default is being seen for the first
     * time.
     */
    private boolean   showDflt = true;
    /**
     * The pending calendar-redraw timer, so that refreshCalendar can cancel a redraw not yet run
     * before scheduling a new one.
     */
    private Timer     timer;
    /**
     * Rows of the options popup, rebuilt on each showOptions call. Index 0 is always the header
     * row.
     */
    private ArrayList<Bundle> POPUP_LIST_DATA = new ArrayList<>();
    /**
     * Appends one popup row. Id 0 marks a log-type row in transaction mode, and any other id is
     * matched in the popup's click switch.
     */
    private void addItem(int id, String title)
    {
        Bundle curData = new Bundle();
        curData.putString(TITLE, title);
        curData.putInt(MENU_ID, id);
        POPUP_LIST_DATA.add(curData);
    }

    /**
     * Same as passing no bundle: a fresh Bundle receives the fragment id and title.
     */
    public static Fragment_Periods newInstance() {
        return newInstance(null);
    }

    /**
     * A bundle passed in is changed in place, gaining FRAGMENT_ID and FRAGMENT_TITLE, and becomes
     * the fragment's arguments.
     */
    public static Fragment_Periods newInstance(Bundle bundle) {
        Fragment_Periods fragment = new Fragment_Periods();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("FRAGMENT_ID", 540);
        bundle.putInt("FRAGMENT_TITLE", R.string.label_periods);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before refresh, because refreshData uses the views and the Periods,
        // CycleDays and adapter objects that initView creates.
        mRootView = inflater.inflate(R.layout.fragment_cycles, container, false);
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
    public void refresh(Bundle inArgs) {
        // Both refresh overloads run the base refresh first and then reload all data.
        super.refresh(inArgs);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for every request code and result, including a cancelled editor, so the views
        // show whatever the started activity saved.
        refreshData();
    }

    // region OnOptions clicks
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // animateView and onOptionsItemSelected call this with mainMenu, which is null until the
        // system has prepared the menu once. In that case the menu is only invalidated, so the
        // system prepares it again later with a real Menu.
        if (menu == null) {
            getActivity().invalidateOptionsMenu();
            return;
        }
        mainMenu = menu;
        // The radio buttons are the source of truth. Each menu item's checked state and icon are
        // copied from its radio button. A missing item throws inside this try, and the remaining
        // items are then left as they were.
        try {
            MenuItem item = mainMenu.findItem(R.id.action_calendar);
            item.setChecked(rbDisplayCalendar.isChecked());
            item.setIcon(item.isChecked() ? R.drawable.btn_icon_calendar_selected : R.drawable.btn_icon_calendar_normal);
            MenuItem itemList = mainMenu.findItem(R.id.action_list);
            itemList.setChecked(rbDisplayList.isChecked());
            itemList.setIcon(itemList.isChecked() ? R.drawable.btn_icon_listview_selected : R.drawable.btn_icon_listview_normal);
            MenuItem itemChart = mainMenu.findItem(R.id.action_chart);
            itemChart.setChecked(rbDisplayChart.isChecked());
            itemChart.setIcon(itemChart.isChecked() ? R.drawable.btn_icon_chart_selected : R.drawable.btn_icon_chart_normal);
        } catch (Exception e) {
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId())
            {
                case R.id.action_calendar:
                    item.setChecked(true);
                    item.setIcon(R.drawable.btn_icon_calendar_selected);
                    if (mainMenu != null) {
                        mainMenu.findItem(R.id.action_list).setChecked(false);
                        mainMenu.findItem(R.id.action_chart).setChecked(false);
                    }
                    rbDisplayCalendar.setChecked(true);
                    break;
                case R.id.action_chart:
                    item.setChecked(true);
                    item.setIcon(R.drawable.btn_icon_chart_selected);
                    if (mainMenu != null) {
                        mainMenu.findItem(R.id.action_list).setChecked(false);
                        mainMenu.findItem(R.id.action_calendar).setChecked(false);
                    }
                    rbDisplayChart.setChecked(true);
                    break;
                case R.id.action_list:
                    item.setChecked(true);
                    item.setIcon(R.drawable.btn_icon_listview_selected);
                    if (mainMenu != null) {
                        mainMenu.findItem(R.id.action_calendar).setChecked(false);
                        mainMenu.findItem(R.id.action_chart).setChecked(false);
                    }
                    rbDisplayList.setChecked(true);
                    break;
            }
            // Copies the radio state back into all three items, which also swaps the unchecked
            // items back to their normal icons.
            onPrepareOptionsMenu(mainMenu);
            animateView();
        } catch (Exception e) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the views, fixes the calendar's size and decorators, creates the data helpers and
     * wires the list adapter. Any exception is printed, leaving later fields unset.
     */
    private void initView() {
        try {
            showDflt = true;
            btnToday       = mRootView.findViewById(R.id.btnToday);
            tvNextInfo     = mRootView.findViewById(R.id.tvNextInfo);
            llInfoTile     = mRootView.findViewById(R.id.llInfoTile);
            tvDayName      = mRootView.findViewById(R.id.tvDayName);
            imgStatus      = mRootView.findViewById(R.id.imgStatus);
            tvProgress     = mRootView.findViewById(R.id.tvProgress);
            tvProgressStr  = mRootView.findViewById(R.id.tvProgressStr);
            llCycleHistory = mRootView.findViewById(R.id.llCycleHistory);
            btnOptions     = mRootView.findViewById(R.id.btnOptions);
            tvNoData       = mRootView.findViewById(R.id.tvNoData);
            rvCycles       = mRootView.findViewById(R.id.rvCycles);
            llCalendar     = mRootView.findViewById(R.id.llCalendar);
            mcCalendar     = mRootView.findViewById(R.id.mcCalendar);
            llChart        = mRootView.findViewById(R.id.llChart);
            graph          = mRootView.findViewById(R.id.graph);
            rgDisplay         = mRootView.findViewById(R.id.rgDisplay);
            rbDisplayCalendar = mRootView.findViewById(R.id.rbDisplayCalendar);
            rbDisplayList     = mRootView.findViewById(R.id.rbDisplayList);
            rbDisplayChart    = mRootView.findViewById(R.id.rbDisplayChart);

            btnToday.setPaintFlags(btnToday.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
            // Resetting first makes the calendar the visible view and lastVisible. If the layout's
            // checked radio is the calendar, animateView then sees it already visible and returns
            // without animating.
            resetAnimations();
            animateView();
            // The calendar's own title bar is hidden. Month stepping goes through btnNextDay and
            // btnPrevDay in onClick.
            mcCalendar.setTopbarVisible(false);
            mcCalendar.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    // Reacts only when the new page's month differs from the selected day's month,
                    // or when nothing is selected. This keeps the page changes made by
                    // updateTileInfo(Date), which already moved the selection, from resetting it
                    // again. On a swipe the selection moves to the date the listener supplies.
                    if (mcCalendar.getSelectedDate() == null || date.getMonth() != mcCalendar.getSelectedDate().getMonth()) {
                        mCurrentDate = date.getDate();
                        mcCalendar.setSelectedDate(mCurrentDate);
                        mcCalendar.setCurrentDate(mCurrentDate);
                        refreshCalendar();
                        updateTileInfo();
                    }
                }
            });
            mcCalendar.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                    mCurrentDate = date.getDate();
                    refreshCalendar();
                    updateTileInfo();
                }
            });
            mcCalendar.setSelectedDate(mCurrentDate);
            mcCalendar.setCurrentDate(mCurrentDate);
            refreshCalendar();

            // ** Highlight decorators
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int width = displaymetrics.widthPixels;
            width = (int) ((double) width * 0.95d);
            mcCalendar.setTileWidth(width/7);
            mcCalendar.setTileHeight((width/7)-15);
            // The validators read mCycleDays and the two processed lists when they are called, not
            // when they are created. Decorators added before mCycleDays is assigned below still
            // see it once it is set.
            HighlightDecorator.Validator validDflt = new HighlightDecorator.Validator() {
                @Override
                public boolean validate(CalendarDay date, String status) {
                    return DayStatus.isValid(date.getDate(), status, mCycleDays, mProcessedDates, mProcessedObjects);
                }
            };
            HighlightDecorator.Validator validCurrent = new HighlightDecorator.Validator() {
                @Override
                public boolean validate(CalendarDay date, String status) {
                    return date.getDate().equals(mCurrentDate) && DayStatus.isValid(date.getDate(), status, mCycleDays, mProcessedDates, mProcessedObjects);
                }
            };
            HighlightDecorator.Validator validToday = new HighlightDecorator.Validator() {
                @Override
                public boolean validate(CalendarDay date, String status) {
                    return date.equals(CalendarDay.today()) && DayStatus.isValid(date.getDate(), status, mCycleDays, mProcessedDates, mProcessedObjects);
                }
            };
            HighlightDecorator.Validator validTrn = new HighlightDecorator.Validator() {
                @Override
                public boolean validate(CalendarDay date, String status) {
                    return DayStatus.isValidTrn(date.getDate(), status, mCycleDays, mProcessedDates, mProcessedObjects) ;
                }
            };
            // Adds seven highlight decorators, one per status, for any matching day. Seven
            // DateDecorators handle the selected day and seven the current day, with false and
            // true as the last argument respectively. EventsDecorator is driven by
            // DayStatus.isValidTrn.
            mcCalendar.addDecorators(
               new HighlightDecorator(context, CycleDays.PROGRESS_NODATA, validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_START , validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_FLOW  , validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_SAFE  , validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_MAYBE , validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_FERTILE, validDflt),
               new HighlightDecorator(context, CycleDays.PROGRESS_NEXT  , validDflt),
               new DateDecorator(context, CycleDays.PROGRESS_NODATA, validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_START , validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_FLOW  , validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_SAFE  , validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_MAYBE , validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_FERTILE, validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_NEXT  , validCurrent, false),
               new DateDecorator(context, CycleDays.PROGRESS_NODATA, validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_START , validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_FLOW  , validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_SAFE  , validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_MAYBE , validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_FERTILE, validToday, true),
               new DateDecorator(context, CycleDays.PROGRESS_NEXT  , validToday, true),
               new EventsDecorator(validTrn)
            );

            // Each helper is built on the fragment's shared Db. The three Periods instances keep
            // separate current records and lists.
            mPeriods      = new Periods(context, this.Db);
            mPeriodsGraph = new Periods(context, this.Db);
            mPeriodsTemp  = new Periods(context, this.Db);
            mCycleDays    = new CycleDays(context, this.Db);
            myLogs        = new MyLogs(context, this.Db);
            myLogTypes    = new MyLogTypes(context, this.Db);
            periodGraphView = new PeriodGraphView(context, graph);

            // Loads the per-day records once here, so the calendar validators have data before the
            // first refreshData.
            mCycleDays.openAll();

            // ** alCycles setup
            alCycles   = new ArrayList<>();
            // The adapter receives alCycles itself. From here on, refreshData changes the list
            // through that same reference.
            raCycles   = new RecyclerListAdapter<>(context, rvCycles, R.layout.mm_fragment_cycles_item, alCycles, null, mBinder);
            // Forces the options menu to be prepared again now that the radio buttons exist to
            // copy state from.
            mListener.getMainActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the searchString argument in the fragment's argument bundle and then reloads.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData();
    }
    // endregion

    // region Refresh Methods
    private void refreshData() {
        try {
            // Both lists are emptied at the start of each reload, so the DayStatus checks made
            // after it begin with them empty.
            mProcessedDates.clear();
            mProcessedObjects.clear();
            // When defaultsSet reports false: on the first pass showDflt is true, so it is cleared
            // and the reload stops there. On a later pass with defaults still not set, the main
            // activity is finished.
            if (!Activity_PeriodWizard.defaultsSet(getActivity(), showDflt)) {
                if (!showDflt) {
                    mListener.getMainActivity().finish();
                    return;
                }
                showDflt = false;
                return;
            }

            // Periods.init runs before the static getNextCycleDate call that follows.
            Periods.init(context);
            // When openLastCycle succeeds, its record's FLOW_START gives the predicted next cycle
            // date shown in tvNextInfo. Otherwise the prediction and its text are cleared.
            if (mPeriods.openLastCycle()) {
                mNextCycle = Periods.getNextCycleDate(mPeriods.record.FLOW_START);
                tvNextInfo.setText(Lang.getString(context, R.string.label_next_cycle, DateUtils.getDateMonth(mNextCycle)));
            } else {
                mNextCycle = null;
                tvNextInfo.setText("");
            }
            showDflt = false;

            // Per-day records are re-read before the tile update, which looks up the selected day
            // in them.
            mCycleDays.openAll();
            updateTileInfo();

            // Rebuilds the list: it is cleared, the records are merged in, they are sorted by
            // FLOW_START newest first, and a null header is inserted at 0. With starts in January,
            // March and February, the result is [header, March, February, January].
            alCycles.clear();
            if (mPeriods.openAll()) {
                raCycles.mergeLists(mPeriods.recordsList, alCycles);
                if (alCycles.size()>0) {
                    // sort array in Descending order
                    Collections.sort(alCycles, new Comparator<Periods.Record>() {
                        public int compare(Periods.Record o1, Periods.Record o2) {
                            return (o2.FLOW_START.compareTo(o1.FLOW_START));
                        }
                    });

                    // ** Add header row at beginning
                    alCycles.add(0, null);
                }
            }

            // ** Refresh listView
            raCycles.notifyDataSetChanged();
            // Because the header is added only when records exist, a non-empty list always has at
            // least one real record. An empty list shows tvNoData instead of the recycler.
            tvNoData.setVisibility(alCycles.size() > 0 ? View.GONE : View.VISIBLE);
            rvCycles.setVisibility(alCycles.size() == 0 ? View.GONE : View.VISIBLE);
            // A static hook that cycle-day processing calls when done. It may run off the UI
            // thread, so it posts refreshData and a calendar redraw to the UI thread. If the
            // fragment is detached, getActivity() returns null and the resulting exception is
            // swallowed.
            CycleDays.afterRefresh = new Runnable() {
                @Override public void run() {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    refreshData();
                                } catch(Exception e) {}
                                refreshCalendar();
                            }
                        });
                    } catch(Exception e) {}
                }
            };
            // Day records are processed from the cycle records only when cycles exist but no day
            // records do, and the hook above is handed over as the callback. Once mCycleDays holds
            // records, later reloads skip this step.
            if (mCycleDays.recordsList.size()==0 && mPeriods.recordsList.size()>0) {
                mPeriods.processAllCycleDates(CycleDays.afterRefresh);
            }
            // The chart and calendar are redrawn last, after the list and per-day data have been
            // reloaded.
            refreshChart();
            refreshCalendar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Moves the selection and the visible calendar page to the given date, then redraws and
     * updates the tile. It is used by the Today, Next and Prev buttons.
     */
    public void updateTileInfo(Date date) {
        mCurrentDate = date;
        mcCalendar.setSelectedDate(mCurrentDate);
        mcCalendar.setCurrentDate(mCurrentDate);
        refreshCalendar();
        updateTileInfo();
    }

    /**
     * Fills the info tile for mCurrentDate: the short weekday, day of month, long month name and
     * year in the default locale, then the status drawable, status colour and progress text from
     * that day's CycleDays record.
     */
    public void updateTileInfo()
    {
        try {
            Calendar calNow = Calendar.getInstance();
            calNow.setTime(mCurrentDate);
            tvDayName.setText(calNow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT_FORMAT, Locale.getDefault())
                  +" "+calNow.get(Calendar.DAY_OF_MONTH)+", "
                  +calNow.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, Locale.getDefault())+". "+calNow.get(Calendar.YEAR)
            );
            // Each known PROGRESS_STR picks its own drawable and font colour. PROGRESS_NODATA, an
            // unknown status or a missing record keeps the no-data drawable and colour.
            CycleDays.Record curDayData = mCycleDays.getByDate(mCurrentDate);
            int resID = R.drawable.calendar_selector_nodata;
            int foreColor = R.color.cycle_no_data_font;
            if (curDayData != null) {
                if (CycleDays.PROGRESS_NODATA.equals(curDayData.PROGRESS_STR)) {
                } else if (CycleDays.PROGRESS_START.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_start;
                    foreColor = R.color.cycle_start_font;
                } else if (CycleDays.PROGRESS_FLOW.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_flow;
                    foreColor = R.color.cycle_flow_font;
                } else if (CycleDays.PROGRESS_SAFE.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_safe;
                    foreColor = R.color.cycle_safe_font;
                } else if (CycleDays.PROGRESS_MAYBE.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_maybe;
                    foreColor = R.color.cycle_maybe_font;
                } else if (CycleDays.PROGRESS_FERTILE.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_fertile;
                    foreColor = R.color.cycle_fertile_font;
                } else if (CycleDays.PROGRESS_NEXT.equals(curDayData.PROGRESS_STR)) {
                    resID = R.drawable.calendar_selector_next;
                    foreColor = R.color.cycle_next_font;
                }
                // Progress text appears only when both PROGRESS and PERIOD are above zero.
                // Otherwise it is blank while the status name still shows.
                if (curDayData.PROGRESS > 0 && curDayData.PERIOD > 0) {
                    tvProgress.setText(Lang.getString(context, R.string.label_cycle_progress, curDayData.PROGRESS, curDayData.PERIOD));
                } else {
                    tvProgress.setText("");
                }
                tvProgressStr.setText(curDayData.PROGRESS_STR);
            } else {
                tvProgress.setText("");
                tvProgressStr.setText(CycleDays.PROGRESS_NODATA);
            }
            // The Today button is shown only when the selected day is not today.
            btnToday.setVisibility(CalendarDay.today().getDate().equals(mCurrentDate) ? View.INVISIBLE : View.VISIBLE);
            imgStatus.setBackgroundResource(resID);
            int colorStatus = getResources().getColor(foreColor);
            tvProgressStr.setTextColor(colorStatus);
        } catch (Exception e) {
            Log.e("updateTileInfo", e.toString());
        }
    }

    @Override public void onDestroy() {
        // Clears the static hook so that cycle-day processing finishing later does not call
        // refreshData on a destroyed fragment.
        CycleDays.afterRefresh = null;
        super.onDestroy();
    }

    /**
     * Redraws calendar decorators through a 10ms timer. Each call cancels the pending timer first,
     * so several calls close together produce one invalidateDecorators, run on the UI thread.
     */
    private void refreshCalendar() {
        try {if (timer != null) { timer.cancel(); timer = null; }} catch (Exception e) {}
        try {
            final Timer t = new Timer();
            timer = t;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mcCalendar.invalidateDecorators();
                            }
                        });
                    } catch (Exception e) {
                    }
                    // The timer cancels its own thread after one run. The field is cleared only if
                    // it still points at this timer, so a newer timer scheduled in the meantime is
                    // kept for cancellation.
                    try {t.cancel();} catch (Exception e) {}
                    try {if (timer == t) timer = null;} catch (Exception e) {}
                }
            }, 10);
        } catch (Exception e) {
        }
    }

    private void refreshChart() {
        try {
            // The chart's records are read in ascending order into their own instance, then drawn
            // as zoomable bars with separate colours for cycles, flows and their averages.
            mPeriodsGraph.openAll("ASC");
            periodGraphView
                .setGraphStyle(PeriodGraphView.STYLE_BARS)
                .setGraphZoom(true)
                .setCycleColor(R.color.cycle_safe)
                .setFlowColor(R.color.cycle_flow)
                .setAvgCycleColor(R.color.cycle_fertile)
                .setAvgFlowColor(R.color.cycle_maybe)
                .setList(mPeriodsGraph.recordsList)
            .draw();
        } catch (Exception e) {
            Log.e("refreshChart", e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Date buttons route through updateTileInfo(Date). Next and Prev step one month
            // forward or back from the value getFirstDay returns for the selected day.
            switch (v.getId()) {
                // region Clickable elements
                case R.id.btnOptions:
                    showOptions(false);
                    break;
                case R.id.btnToday:
                    updateTileInfo(CalendarDay.today().getDate());
                    break;
                case R.id.btnNextDay:
                    updateTileInfo(DateUtils.addDateTime(DateUtils.getFirstDay(mCurrentDate), 1, "m"));
                    break;
                case R.id.btnPrevDay:
                    updateTileInfo(DateUtils.addDateTime(DateUtils.getFirstDay(mCurrentDate),-1, "m"));
                    break;
                // Clicking a display radio button only starts the view switch. animateView reads
                // which button is now checked.
                case R.id.rbDisplayCalendar:
                case R.id.rbDisplayList:
                case R.id.rbDisplayChart:
                    animateView();
                    break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    /**
     * Returns to the startup layout: only the calendar visible, with lastVisible pointing at it.
     */
    private void resetAnimations() {
        try {
            resetAnimations(llCycleHistory, View.GONE);
            resetAnimations(llCalendar, View.VISIBLE);
            resetAnimations(llChart, View.GONE);
            lastVisible = llCalendar;
        } catch (Exception e) {
            Log.e("resetAnimations", e.toString());
        }
    }

    private void resetAnimations(View aView, int mode) {
        try {
            // Drops any pending end listener and translation before setting the visibility. Alpha
            // is left as it is, and the show step in animateView sets it back to 1.
            aView.animate().setListener(null).translationY(0);
            aView.clearAnimation();
            aView.setVisibility(mode);
        } catch (Exception e) {
            Log.e("resetAnimations", e.toString());
        }
    }

    /**
     * Slides the view for the checked radio button in, in place of lastVisible, and forces the
     * third view to GONE. Choosing the view that is already visible, unless it is the calendar,
     * checks the calendar radio and switches back. Choosing List while the list shows therefore
     * returns to the calendar.
     */
    private void animateView() {
        try {
            View        viewAnimShow = llCalendar;
            switch (rgDisplay.getCheckedRadioButtonId())
            {
                case R.id.rbDisplayList:
                    viewAnimShow = llCycleHistory;
                    lastVisible = lastVisible == null ? llCalendar : lastVisible;
                    break;
                case R.id.rbDisplayChart:
                    viewAnimShow = llChart;
                    lastVisible = lastVisible == null ? llCalendar : lastVisible;
                    break;
                default:
                    viewAnimShow = llCalendar;
                    lastVisible = lastVisible == null ? llCycleHistory : lastVisible;
                    break;
            }
            final View  viewAnimHide = lastVisible;
            // ** Hide the view that is neither shown nor being hidden
            switch(viewAnimShow.getId()) {
                case R.id.llCycleHistory:
                    resetAnimations(viewAnimHide.getId()==R.id.llCalendar ? llChart : llCalendar, View.GONE);
                    break;
                case R.id.llChart:
                    resetAnimations(viewAnimHide.getId()==R.id.llCalendar ? llCycleHistory : llCalendar, View.GONE);
                    break;
                default:
                    resetAnimations(viewAnimHide.getId()==R.id.llCycleHistory ? llChart : llCycleHistory, View.GONE);
                    break;
            }
            // Nothing is animated when the target already shows. A non-calendar target re-enters
            // this method through onClick with the calendar radio now checked, which takes the
            // animated path back to the calendar.
            if (viewAnimShow.getVisibility() == View.VISIBLE) {
                if (viewAnimShow.getId() != llCalendar.getId()) {
                    rbDisplayCalendar.setChecked(true);
                    onClick(rbDisplayCalendar);
                }
                return;
            }
            final View viewAnimShow_ = viewAnimShow;
            // The outgoing view slides down by the root's height while fading out over 300ms. Only
            // when that finishes does the incoming view become visible and fade back in.
            viewAnimHide.animate()
                .translationY(mRootView.getHeight())
                .alpha(0.f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                       @Override
                       public void onAnimationEnd(Animator animator) {
                       viewAnimHide.animate().setListener(null).translationY(0);
                       viewAnimHide.clearAnimation();
                       viewAnimHide.setVisibility(View.GONE);

                       viewAnimShow_.setVisibility(View.VISIBLE);
                       viewAnimShow_.animate().translationY(0).alpha(1.0f).setDuration(300);

                       // lastVisible changes only when the hide animation ends. A switch started
                       // before then still treats the previous view as the one to hide.
                       lastVisible = viewAnimShow_;

                       // The tile and Today button are refreshed only when the calendar is
                       // showing. Otherwise the Today button is hidden.
                       if (llCalendar.getVisibility() == View.VISIBLE) {
                           updateTileInfo();
                       } else {
                           btnToday.setVisibility(View.GONE);
                       }
                       onPrepareOptionsMenu(mainMenu);
                }
            });
        } catch (Exception e) {
            Log.e("animateView", e.toString());
        }
    }

    @Override
    public boolean onBackPressed() {
        // onClick(rbDisplayCalendar) does not change the checked radio. animateView finds the
        // still-checked list or chart view visible, checks the calendar radio and animates back.
        // Back then returns false rather than deferring to the base class.
        if (llCalendar.getVisibility() == View.GONE) {
            onClick(rbDisplayCalendar);
            return false;
        }
        return super.onBackPressed();
    }

    // region Options Menu
    private void showOptions(final boolean transactionMode)
    {
        try {
            // The ID is read right after openCycleForNew and before openCycleForEOF runs on the
            // same instance, so it holds the value set by openCycleForNew. It is used by the
            // change-cycle action.
            boolean foundStartCycle    = mPeriodsTemp.openCycleForNew (mCurrentDate);
            int     startDateCurrentID = mPeriodsTemp.record.ID;
            boolean addEndOfFlow       = mPeriodsTemp.openCycleForEOF (mCurrentDate, false);

            POPUP_LIST_DATA.clear();
            // The date header is always at index 0. The click handler subtracts 1 from the
            // position on that basis.
            addItem(R.id.action_header, DateUtils.getDayMonth(mCurrentDate));

            if (transactionMode == true) {
                myLogTypes.openChildren("MENS");
                for(int i=0; i<myLogTypes.recordsList.size(); i++) {
                    addItem(0, myLogTypes.recordsList.get(i).TRN_NAME);
                }
                addItem(0, Lang.getString(context, R.string.action_other_events));
            } else {
                // Past days and today get the cycle, log and doctor's output actions, while today
                // and future days get a new to-do. Today gets both, and every day gets the to-do
                // view.
                int compareToToday = mCurrentDate.compareTo(CalendarDay.today().getDate());
                if (compareToToday <= 0) {
                    if (foundStartCycle) {
                        addItem(R.id.action_change_cycle, Lang.getString(context, R.string.label_change_cycle));
                    } else if (mNextCycle != null && Periods.isInRange(mCurrentDate, mNextCycle, 3)) {
                        addItem(R.id.action_confirm_cycle, Lang.getString(context, R.string.label_confirm_cycle));
                    } else {
                        addItem(R.id.action_add_cycle, Lang.getString(context, R.string.label_new_cycle));
                    }
                    // Removal is offered only when DayStatus marks the selected day with
                    // PROGRESS_START.
                    if (DayStatus.isValid(mCurrentDate, CycleDays.PROGRESS_START, mCycleDays, mProcessedDates, mProcessedObjects))
                        addItem(R.id.action_remove_cycle, Lang.getString(context, R.string.label_remove_cycle));
                    if (addEndOfFlow)
                        addItem(R.id.action_add_eof, Lang.getString(context, R.string.label_end_of_flow));
                    addItem(R.id.action_add_transaction, Lang.getString(context, R.string.action_new_transaction));
                    addItem(R.id.action_view_transactions, Lang.getString(context, R.string.action_view_transactions));
                    addItem(R.id.action_doctors_output, Lang.getString(context, R.string.label_doctors_output));
                }
                if (compareToToday >= 0) {
                    addItem(R.id.action_new_todo, Lang.getString(context, R.string.action_new_todo));
                }
                addItem(R.id.action_view_todo, Lang.getString(context, R.string.label_module_todo));
            }

            // Each row view takes its MENU_ID as its view id. The click handler reads v.getId(),
            // and the header gets bold, underlined primary-colour text.
            final CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.ja_lv_popup_window, R.id.text1, POPUP_LIST_DATA, new CustomAdapter.AdapterCallbacks() {
                @Override
                public void onItemView(int position, View v) {
                    try {
                        v.setId(POPUP_LIST_DATA.get(position).getInt(MENU_ID));
                        ImageView icon      = v.findViewById(R.id.icon1);
                        TextView  tvTitle   = v.findViewById(R.id.text1);
                        TextView  tvSubject = v.findViewById(R.id.text2);
                        icon.setVisibility(View.GONE);
                        tvSubject.setVisibility(View.GONE);
                        tvTitle.setText(POPUP_LIST_DATA.get(position).getString(TITLE));
                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        tvTitle.setPadding(5, 5, 5, 5);
                        if (v.getId() == R.id.action_header) {
                            tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
                            tvTitle.setTextColor(getResources().getColor(R.color.__colorPrimary));
                        }
                    } catch(Exception e) {}
                }
            });
            final ListPopupWindow mPopupWindow = new ListPopupWindow(getActivity());
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // The popup is half the screen wide, so 540px on a 1080px screen, and modal.
            int mPopupWidth = (int) (displaymetrics.widthPixels * 0.50);
            mPopupWindow.setWidth(mPopupWidth);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setModal(true);
            mPopupWindow.setAdapter(adapter);
            mPopupWindow.setAnchorView(btnOptions);
            mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        final int vID = v.getId();
                        // A header click returns before dismiss, so the popup stays open.
                        if (R.id.action_header == vID) return;
                        mPopupWindow.dismiss();

                        // *********************
                        // ** Handle options
                        if (POPUP_LIST_DATA.get(position).getInt(MENU_ID) == 0) {
                            // ** Position-1 because first item is header
                            final int    actualPos = position-1;
                            if (actualPos == myLogTypes.recordsList.size()) {
                                Intent intent = new Intent(context, Activity_MyLog_Entry.class);
                                intent.putExtra("ID", 0);
                                intent.putExtra("PID", 0);
                                intent.putExtra("MID", "0");
                                intent.putExtra("PTYPE", "MEMB");
                                intent.putExtra("DATE", DateUtils.getDateStr(mCurrentDate));
                                startActivityForResult(intent, 100);
                            } else {
                                // Choosing a log type asks for a description, then saves a "MENS"
                                // log dated mCurrentDate with that type as SUB_TRN_TYPE, shows a
                                // toast and reloads.
                                DialogInput.showStringMulti(context, "", Lang.getString(context, R.string.label_description), new DialogInput.AfterDialog() {
                                    @Override
                                    public void run(String data) {
                                        myLogs.record.clear();
                                        myLogs.record.PID      = 0;
                                        myLogs.record.PTYPE    = "MEMB";
                                        myLogs.record.TRN_DATE = DateUtils.getDateTimeStr(mCurrentDate);
                                        myLogs.record.TRN_NAME = "";
                                        myLogs.record.TRN_DESC = data;
                                        myLogs.record.TRN_TYPE = "MENS";
                                        myLogs.record.SUB_TRN_TYPE = myLogTypes.recordsList.get(actualPos).TRN_TYPE;
                                        myLogs.save();
                                        Toast.makeText(context, R.string.msg_saved_to_mylog, Toast.LENGTH_SHORT).show();
                                        refreshData();
                                    }
                                });
                            }
                        }
                        // Also reached after the id-0 branch. Id 0 matches no case.
                        switch (vID) {
                            case R.id.action_add_cycle:
                            case R.id.action_change_cycle:
                            case R.id.action_confirm_cycle:
                            {
                                Intent intent = new Intent(context, Activity_PeriodEntry.class);
                                // All three cycle actions open the editor in MODE_NEW for the
                                // selected date. Only the change action also passes the cycle ID
                                // captured before the popup was built.
                                if (vID == R.id.action_change_cycle) {
                                    intent.putExtra("ID", startDateCurrentID);
                                }
                                intent.putExtra("DATE", DateUtils.getDateStr(mCurrentDate));
                                intent.putExtra("MODE", Activity_PeriodEntry.MODE_NEW);
                                startActivityForResult(intent, 10);
                                break;
                            }
                            case R.id.action_add_eof:
                            {
                                Intent intent = new Intent(context, Activity_PeriodEntry.class);
                                intent.putExtra("DATE", DateUtils.getDateStr(mCurrentDate));
                                intent.putExtra("MODE", Activity_PeriodEntry.MODE_EOF);
                                startActivityForResult(intent, 10);
                                break;
                            }
                            // Reopens the popup in transaction mode for the same date.
                            case R.id.action_add_transaction:
                                showOptions(true);
                                break;
                            case R.id.action_doctors_output: {
                                Intent intent = new Intent(context, Activity_PeriodsOutput.class);
                                startActivityForResult(intent, 100);
                                break;
                            }
                            case R.id.action_new_todo: {
                                Intent intent = new Intent(context, Activity_ToDoEntry_GNRL.class);
                                intent.putExtra("ID", 0);
                                intent.putExtra("DATE", DateUtils.getDateStr(mCurrentDate));
                                startActivityForResult(intent, 100);
                                break;
                            }
                            case R.id.action_remove_cycle:
                                // ** Delete Cycle onto Date
                                if (mPeriodsTemp.open(mCurrentDate)) {
                                    mPeriodsTemp.delete(mPeriodsTemp.record.ID, true, new Runnable() {
                                        @Override public void run() {
                                            refreshData();
                                        }
                                    });
                                }
                                break;
                            case R.id.action_view_todo:
                                // The literal values are fragment ids passed on to
                                // startFragmentByTag.
                                navigateTo(30);
                                break;
                            case R.id.action_view_transactions:
                                navigateTo(47);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("mPopupWindow", e.toString());
                    }
                }
            });
            mPopupWindow.show();
        } catch (Exception e) {
            Log.e("showOptions", e.toString());
        }
    }
    // endregion

    private void navigateTo(int fragmentID)
    {
        try {
            // For fragment 47, a Members record with id 0 is opened before navigating.
            if (fragmentID == 47) new Members(context, Db).open(0);
            mListener.getMainActivity().startFragmentByTag(fragmentID, null, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
