/*
 * Plan-mode reminder list: the constructor fixes the mode and builds the adapter at once, and show
 * reloads the rows through refreshView.
 */
package main.java.com.selvavia._new_ui.module_reminders.reminders;

import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;

public class ReminderViewPlan extends ReminderViewBase {

    public ReminderViewPlan(Fragment_Reminders fragment) {
        super(fragment, ReminderViewBase._MODE_PLAN);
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
