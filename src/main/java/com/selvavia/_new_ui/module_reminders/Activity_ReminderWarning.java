package main.java.com.selvavia._new_ui.module_reminders;

import android.os.Bundle;

/**
 * Missed-reminders popup. Reminder.vibrateAndAlarm starts it with the merged missed list in
 * "REMINDER_IDS" once that list is older than the warning window. It is the reminder alert shown
 * as a resume dialog (title "missed reminders", spoken as "You missed ..."), so snooze, complete
 * and move to Q work as there, and each handled reminder leaves NotificationAlert's missed list.
 */
public class Activity_ReminderWarning extends Activity_ReminderAlert {
    /**
     * Set while the warning is alive, so a new missed list refreshes this screen instead of
     * starting a second one.
     */
    public static Activity_ReminderWarning mActivityReminderWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The alert reads this flag for its title and spoken text. REMINDER_IDS still decides
        // which reminders are listed.
        getIntent().putExtra("FROM_RESUME_DLG", true);
        mActivityReminderWarning = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mActivityReminderWarning = this;
        super.onResume();
    }

    /**
     * Lists the reminders in the current "REMINDER_IDS" extra again; the caller puts a new list
     * there first.
     */
    public void showReminders() {
        try {
            refreshRemindersList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        mActivityReminderWarning = null;
        super.onDestroy();
    }
}
