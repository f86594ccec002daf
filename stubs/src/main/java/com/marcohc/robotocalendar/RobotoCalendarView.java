/*
 * Stand-in for com.marcohc.robotocalendar (RobotoCalendarView, with a fork's getCustomDateColor;
 * only on JitPack, not served): a month grid built in code. Previous/next buttons change the
 * month, a tap selects a day, two marker dots can be set per day, and days can be coloured per
 * weekday or by a callback.
 */
package com.marcohc.robotocalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RobotoCalendarView extends LinearLayout {

    private static final int WEEKS = 6;
    private static final int CIRCLE_1_COLOR = 0xFF2196F3;
    private static final int CIRCLE_2_COLOR = 0xFFFF9800;

    private final float mDensity;
    private final int mAccentColor;
    private int mDefaultTextColor;

    private TextView mTitle;
    private final TextView[] mWeekDayViews = new TextView[7];
    private final DayCell[] mCells = new DayCell[WEEKS * 7];

    private RobotoCalendarListener mListener;
    private boolean mShortWeekDays;
    /** The shown month (any day of it). */
    private final Calendar mCurrentCalendar = Calendar.getInstance();
    /** The selected day, or null when none is selected. */
    private Calendar mSelectedDay;
    private final CustomDateColor mCustomDateColor = new CustomDateColor();

    public RobotoCalendarView(Context c) {
        super(c);
        mDensity = c.getResources().getDisplayMetrics().density;
        mAccentColor = themeColor(c, android.R.attr.colorAccent, 0xFF2196F3);
        build(c);
    }

    public RobotoCalendarView(Context c, AttributeSet a) {
        super(c, a);
        mDensity = c.getResources().getDisplayMetrics().density;
        mAccentColor = themeColor(c, android.R.attr.colorAccent, 0xFF2196F3);
        build(c);
    }

    private static int themeColor(Context c, int attr, int fallback) {
        TypedArray ta = c.obtainStyledAttributes(new int[]{attr});
        try {
            return ta.getColor(0, fallback);
        } finally {
            ta.recycle();
        }
    }

    private int dp(float v) {
        return Math.round(v * mDensity);
    }

    // ----------------------------------------------------------------------------------------
    // Layout, built in code

    private void build(Context c) {
        setOrientation(VERTICAL);
        mCustomDateColor.mOwner = this;

        LinearLayout header = new LinearLayout(c);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = navButton(c, "\u2039");
        TextView right = navButton(c, "\u203A");
        mTitle = new TextView(c);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mDefaultTextColor = mTitle.getCurrentTextColor();
        header.addView(left, new LayoutParams(dp(48), dp(48)));
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(right, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
                if (mListener != null) mListener.onLeftButtonClick();
            }
        });
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
                if (mListener != null) mListener.onRightButtonClick();
            }
        });

        LinearLayout weekDays = new LinearLayout(c);
        weekDays.setOrientation(HORIZONTAL);
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(c);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            mWeekDayViews[i] = tv;
            weekDays.addView(tv, new LayoutParams(0, dp(28), 1));
        }
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(HORIZONTAL);
            for (int d = 0; d < 7; d++) {
                DayCell cell = new DayCell(c);
                mCells[w * 7 + d] = cell;
                row.addView(cell.root, new LayoutParams(0, dp(40), 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        updateView();
    }

    private TextView navButton(Context c, String text) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tv.setClickable(true);
        TypedValue outValue = new TypedValue();
        if (c.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true))
            tv.setBackgroundResource(outValue.resourceId);
        return tv;
    }

    /** One day of the grid: the day number, a selection circle and the two marker dots. */
    private final class DayCell {
        final FrameLayout root;
        final TextView day;
        final View circle1;
        final View circle2;
        Date date;

        DayCell(Context c) {
            root = new FrameLayout(c);
            day = new TextView(c);
            day.setGravity(Gravity.CENTER);
            day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            root.addView(day, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));

            LinearLayout dots = new LinearLayout(c);
            dots.setOrientation(HORIZONTAL);
            circle1 = dot(c, CIRCLE_1_COLOR);
            circle2 = dot(c, CIRCLE_2_COLOR);
            LayoutParams lp1 = new LayoutParams(dp(5), dp(5));
            lp1.setMargins(dp(1), 0, dp(1), 0);
            LayoutParams lp2 = new LayoutParams(dp(5), dp(5));
            lp2.setMargins(dp(1), 0, dp(1), 0);
            dots.addView(circle1, lp1);
            dots.addView(circle2, lp2);
            root.addView(dots, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (date == null) return;
                    markDayAsSelectedDay(date);
                    if (mListener != null) mListener.onDayClick(date);
                }
            });
            root.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (date == null) return false;
                    if (mListener != null) mListener.onDayLongClick(date);
                    return true;
                }
            });
        }

        private View dot(Context c, int color) {
            View v = new View(c);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(color);
            v.setBackground(d);
            v.setVisibility(INVISIBLE);
            return v;
        }
    }

    /** Redraws the shown month: title, weekday header, days, colours and selection; clears marks. */
    private void updateView() {
        mTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mCurrentCalendar.getTime()));

        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            int weekDay = Calendar.SUNDAY + i;
            String name = names[weekDay];
            mWeekDayViews[i].setText(mShortWeekDays && name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : name);
            int color = mCustomDateColor.weekColor(weekDay);
            mWeekDayViews[i].setTextColor(color != 0 ? color : mDefaultTextColor);
        }

        Calendar cal = (Calendar) mCurrentCalendar.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(cal);
        int firstColumn = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();

        for (int i = 0; i < mCells.length; i++) {
            DayCell cell = mCells[i];
            int dayOfMonth = i - firstColumn + 1;
            cell.circle1.setVisibility(INVISIBLE);
            cell.circle2.setVisibility(INVISIBLE);
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.date = null;
                cell.day.setText("");
                cell.day.setBackground(null);
                cell.root.setClickable(false);
                cell.root.setLongClickable(false);
                continue;
            }
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cell.date = cal.getTime();
            cell.day.setText(String.valueOf(dayOfMonth));
            cell.root.setClickable(true);
            cell.root.setLongClickable(true);
            cell.day.setTypeface(sameDay(cal, today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            boolean selected = mSelectedDay != null && sameDay(cal, mSelectedDay);
            if (selected) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(mAccentColor);
                cell.day.setBackground(circle);
                cell.day.setTextColor(Color.WHITE);
            } else {
                cell.day.setBackground(null);
                int color = mCustomDateColor.dayColor(dayOfMonth, cal.get(Calendar.DAY_OF_WEEK),
                        cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                cell.day.setTextColor(color != 0 ? color : mDefaultTextColor);
            }
        }
    }

    private void changeMonth(int by) {
        mCurrentCalendar.add(Calendar.MONTH, by);
        mSelectedDay = null;
        updateView();
    }

    private void markDayAsSelectedDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        mSelectedDay = cal;
        redrawKeepingMarks();
    }

    /** Redraws colours and selection of the shown month and keeps its marker dots. */
    private void redrawKeepingMarks() {
        boolean[] marks1 = new boolean[mCells.length];
        boolean[] marks2 = new boolean[mCells.length];
        for (int i = 0; i < mCells.length; i++) {
            marks1[i] = mCells[i].circle1.getVisibility() == VISIBLE;
            marks2[i] = mCells[i].circle2.getVisibility() == VISIBLE;
        }
        updateView();
        for (int i = 0; i < mCells.length; i++) {
            if (marks1[i]) mCells[i].circle1.setVisibility(VISIBLE);
            if (marks2[i]) mCells[i].circle2.setVisibility(VISIBLE);
        }
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The cell showing date, or null when date is not in the shown month. */
    private DayCell cellOf(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        for (DayCell cell : mCells) {
            if (cell.date == null) continue;
            Calendar c = Calendar.getInstance();
            c.setTime(cell.date);
            if (sameDay(c, cal)) return cell;
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Public API

    public void setRobotoCalendarListener(RobotoCalendarListener l) {
        mListener = l;
    }

    /** true: one-letter weekday names; false: the short names (e.g. "Mon"). */
    public void setShortWeekDays(boolean s) {
        mShortWeekDays = s;
        redrawKeepingMarks();
    }

    /** Shows or hides the month and year above the grid. */
    public void showDateTitle(boolean s) {
        mTitle.setVisibility(s ? VISIBLE : INVISIBLE);
    }

    /** Shows the month of d; the selection is kept only when it lies in that month. */
    public void setDate(Date d) {
        if (d == null) return;
        mCurrentCalendar.setTime(d);
        if (mSelectedDay != null && (mSelectedDay.get(Calendar.YEAR) != mCurrentCalendar.get(Calendar.YEAR)
                || mSelectedDay.get(Calendar.MONTH) != mCurrentCalendar.get(Calendar.MONTH)))
            mSelectedDay = null;
        updateView();
    }

    /** A date in the shown month. */
    public Date getDate() {
        return mCurrentCalendar.getTime();
    }

    /**
     * The selected day.
     *
     * @throws IllegalStateException when no day is selected (after a month change, for example)
     */
    public Date getSelectedDay() {
        if (mSelectedDay == null) throw new IllegalStateException("No day is selected");
        return mSelectedDay.getTime();
    }

    /** Shows the first marker dot on d, when d is in the shown month. */
    public void markCircleImage1(Date d) {
        DayCell cell = cellOf(d);
        if (cell != null) cell.circle1.setVisibility(VISIBLE);
    }

    /** Shows the second marker dot on d, when d is in the shown month. */
    public void markCircleImage2(Date d) {
        DayCell cell = cellOf(d);
        if (cell != null) cell.circle2.setVisibility(VISIBLE);
    }

    public CustomDateColor getCustomDateColor() {
        return mCustomDateColor;
    }

    public interface RobotoCalendarListener {
        void onDayClick(Date d);

        void onDayLongClick(Date d);

        void onRightButtonClick();

        void onLeftButtonClick();
    }

    /**
     * A colour for one day. day is the day of the month, weekDay a Calendar.DAY_OF_WEEK (1 =
     * Sunday ... 7 = Saturday), month a Calendar.MONTH (0 = January). 0 means no custom colour.
     */
    public interface CustomColorCallback {
        int getColor(int day, int weekDay, int month, int year);
    }

    /** Day colours: the callback's colour when not 0, else the weekday's colour, else the default. */
    public static class CustomDateColor {
        private final SparseIntArray mWeekColors = new SparseIntArray();
        private CustomColorCallback mCallback;
        RobotoCalendarView mOwner;

        /** Colours every weekDay (Calendar.DAY_OF_WEEK, 1 = Sunday) of the grid and its header. */
        public CustomDateColor setWeek(int weekDay, int color) {
            mWeekColors.put(weekDay, color);
            if (mOwner != null) mOwner.redrawKeepingMarks();
            return this;
        }

        public CustomDateColor setCustomCallback(CustomColorCallback cb) {
            mCallback = cb;
            if (mOwner != null) mOwner.redrawKeepingMarks();
            return this;
        }

        int weekColor(int weekDay) {
            return mWeekColors.get(weekDay, 0);
        }

        int dayColor(int day, int weekDay, int month, int year) {
            int color = mCallback != null ? mCallback.getColor(day, weekDay, month, year) : 0;
            return color != 0 ? color : weekColor(weekDay);
        }
    }
}
