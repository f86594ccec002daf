/*
 * Marks days with two dot spans, a radius-7 magenta dot and a radius-4 cyan dot, when the
 * Validator accepts them for an empty phase string. Background and text color are left unchanged.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

public class EventsDecorator implements DayViewDecorator {
    private final HighlightDecorator.Validator mValidator;

    public EventsDecorator(HighlightDecorator.Validator validator) {
        mValidator = validator;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return mValidator.validate(day, "");
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Only spans are added here, so the background and selection drawables stay as other
        // decorators set them.
        view.addSpan(new DotSpan(7, Color.MAGENTA));
        view.addSpan(new DotSpan(4, Color.CYAN));
    }
}
