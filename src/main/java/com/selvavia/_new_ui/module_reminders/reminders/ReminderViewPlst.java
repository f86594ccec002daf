/*
 * PLST-mode reminder list: the constructor sets the mode and builds the adapter right away, and
 * show reloads the rows from the database.
 */
package main.java.com.selvavia._new_ui.module_reminders.reminders;

import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;

public class ReminderViewPlst extends ReminderViewBase {
    public ReminderViewPlst(Fragment_Reminders fragment) {
        super(fragment, ReminderViewBase._MODE_PLST);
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
