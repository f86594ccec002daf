package main.java.com.selvavia._new_ui.module_reminders.reminders;

import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;

/**
 * Timer (TIMR) to-do view. The adapter is built at construction, and each show() re-runs the query.
 */
public class ReminderViewTimer extends ReminderViewBase {
    public ReminderViewTimer(Fragment_Reminders fragment) {
        super(fragment, ReminderViewBase._MODE_TIMR);
        init();
    }

    public void init() {
        super.initView(false);
    }

    @Override
    public void show() {
        super.refreshView();
    }
}
