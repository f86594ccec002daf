/*
 * Gives days of one cycle phase a background drawable and a phase-specific text color. The
 * constructor maps the phase string to a background drawable and a font-color resource, then
 * resolves both once. shouldDecorate passes each day and the stored phase to the Validator, and
 * decorate applies the resolved values. The file also defines Validator, the callback that
 * DateDecorator and EventsDecorator use as well, which decides from a day and a phase string
 * whether a decorator applies.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import com.johnnysapp.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.CycleDays;

public class HighlightDecorator implements DayViewDecorator {
    private final Drawable mHighlightDrawable;
    /**
     * Holds a resource id. mHighlightDrawable and mFontColor hold the values it and mFontColorRes resolve
     * to.
     */
    private final int mDrawableRes;

    private final String mWhat;
    private final int mFontColorRes;
    private final int mFontColor;
    private final Validator mValidator;

    /**
     * Unlike DateDecorator there is no today variant and no bold span; the text takes the phase's
     * own font color instead of white.
     */
    public HighlightDecorator(Context ctx, String what, Validator validator) {
        mWhat = what;
        mValidator = validator;

        if(CycleDays.PROGRESS_NODATA.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_nodata;
            mFontColorRes = R.color.cycle_no_data_font;
        } else if(CycleDays.PROGRESS_START.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_start;
            mFontColorRes = R.color.cycle_start_font;
        } else if(CycleDays.PROGRESS_FLOW.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_flow;
            mFontColorRes = R.color.cycle_flow_font;
        } else if(CycleDays.PROGRESS_SAFE.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_safe;
            mFontColorRes = R.color.cycle_safe_font;
        } else if(CycleDays.PROGRESS_MAYBE.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_maybe;
            mFontColorRes = R.color.cycle_maybe_font;
        } else if(CycleDays.PROGRESS_FERTILE.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_fertile;
            mFontColorRes = R.color.cycle_fertile_font;
        } else if(CycleDays.PROGRESS_NEXT.equals(what)) {
            mDrawableRes = R.drawable.calendar_bg_next;
            mFontColorRes = R.color.cycle_next_font;
        } else {
            mDrawableRes = R.drawable.calendar_bg_nodata;
            mFontColorRes = R.color.cycle_no_data_font;
        }

        mHighlightDrawable = ctx.getResources().getDrawable(mDrawableRes);
        mFontColor = ctx.getResources().getColor(mFontColorRes);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return mValidator.validate(day, mWhat);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Clearing the selection drawable keeps the selection highlight from covering the phase
        // background.
        view.setSelectionDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.setBackgroundDrawable(mHighlightDrawable);
        view.addSpan(new ForegroundColorSpan(mFontColor));
    }

    /**
     * Each call receives the phase string its decorator was built with, so one Validator can serve
     * decorators for several phases.
     */
    public interface Validator {
        boolean validate(CalendarDay day, String what);
    }
}
