/*
 * Paints calendar day cells for one cycle phase. The constructor maps the phase string to a
 * selector drawable, picking the "today" variant when bold text is asked for, and resolves that
 * drawable and a white text color once. The calendar calls shouldDecorate for each day, which
 * passes the day and this decorator's phase to the shared Validator. For days it accepts, decorate
 * applies the stored drawable, the white text and, if asked, bold text.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.johnnysapp.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.CycleDays;

public class DateDecorator implements DayViewDecorator {

    private final int mColor;
    private final Drawable mDrawable;

    private final String mWhat;
    private final HighlightDecorator.Validator mValidator;

    private final boolean mBoldText;

    /**
     * boldText does two jobs: here it picks the _today drawable variants, and in decorate it adds
     * a bold span.
     */
    public DateDecorator(Context ctx, String what, HighlightDecorator.Validator validator, boolean boldText) {
        mWhat = what;
        mValidator = validator;

        mBoldText = boldText;

        int drawable;
        if(CycleDays.PROGRESS_NODATA.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_nodata_today: R.drawable.calendar_selector_nodata;
        } else if(CycleDays.PROGRESS_START.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_start_today : R.drawable.calendar_selector_start;
        } else if(CycleDays.PROGRESS_FLOW.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_flow_today : R.drawable.calendar_selector_flow;
        } else if(CycleDays.PROGRESS_SAFE.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_safe_today : R.drawable.calendar_selector_safe;
        } else if(CycleDays.PROGRESS_MAYBE.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_maybe_today : R.drawable.calendar_selector_maybe;
        } else if(CycleDays.PROGRESS_FERTILE.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_fertile_today: R.drawable.calendar_selector_fertile;
        } else if(CycleDays.PROGRESS_NEXT.equals(what)) {
            drawable = boldText ? R.drawable.calendar_selector_next_today : R.drawable.calendar_selector_next;
        } else {
            drawable = boldText ? R.drawable.calendar_selector_nodata_today: R.drawable.calendar_selector_nodata;
        }

        // Both resources are resolved once at construction rather than each time a cell is
        // decorated.
        mColor = ctx.getResources().getColor(R.color.white);
        mDrawable = ctx.getResources().getDrawable(drawable);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return mValidator.validate(day, mWhat);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The selection drawable is set to transparent so a selected day keeps showing the phase
        // background instead of the default selection highlight.
        view.setSelectionDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.setBackgroundDrawable(mDrawable);
        view.addSpan(new ForegroundColorSpan(mColor));

        if(mBoldText) {
            view.addSpan(new StyleSpan(Typeface.BOLD));
        }
    }
}
