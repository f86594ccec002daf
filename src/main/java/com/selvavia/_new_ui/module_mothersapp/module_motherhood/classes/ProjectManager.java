/*
 * Creates projects and their dated events from template projects and template schedules, and moves
 * them forward as events are completed, all through one shared SQLiteDatabase. startProject copies
 * a template into projects.record and saves it, then saveNextEvents creates the events that follow
 * a given template step, recursing and starting sub-projects whenever an event is created with
 * status "NoData". completeSchedule marks one event done, logs it, and reopens the owning project
 * to generate the next events and sub-projects, clear its reminders and possibly add a child
 * member. Instance state is shared: ID drives open and delete, while saveEvents and saveNextEvents
 * read projects.record.ID, so a project must be opened or saved first. Exceptions are caught and
 * logged, and the method then returns false.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;

import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class ProjectManager {
    /**
     * Prefix for every log tag below; getClass().toString() yields "class " followed by the full
     * class name.
     */
    private final String TAG = getClass().toString();

    /**
     * Id last passed to open, openEvents or delete(id, ...); the no-argument delete() acts on
     * whatever is stored here.
     */
    public int ID;
    /**
     * Project type passed to projects.openAll; the constructor always overwrites this default with
     * its type argument.
     */
    public String TYPE = "P";

    protected Context context;
    protected SQLiteDatabase Db;

    /**
     * Holds the current project in projects.record, which startProject overwrites and saveEvents
     * and saveNextEvents read.
     */
    public Projects          projects;
    public ProjectSchedule   projectSchedule;

    public ProjectManager(Context context, SQLiteDatabase Db, String type) {
        this.context = context;
        this.Db = Db;
        TYPE = type;

        projects = new Projects(context, Db);
        projectSchedule = new ProjectSchedule(context, Db);
    }

    /**
     * Records id in ID before loading, so a later delete() targets this project even when loading
     * fails.
     */
    public boolean open(int id) {
        try {
            ID = id;
            return projects.open(ID);
        }
        catch (Exception e) {
            Log.e(TAG +".open", e.toString());
        }
        return false;
    }

    /**
     * Loads the events of project id into projectSchedule and also sets ID.
     */
    public boolean openEvents(int id) {
        try {
            ID = id;
            return projectSchedule.openEvents(ID);
        }
        catch (Exception e) {
            Log.e(TAG +".open", e.toString());
        }
        return false;
    }

    /**
     * Lists projects of TYPE; the 0 and false arguments are passed through to Projects.openAll
     * unchanged.
     */
    public boolean openAll() {
        try {
            return projects.openAll(TYPE, 0, false);
        }
        catch (Exception e) {
            Log.e(TAG +".openAll", e.toString());
        }
        return false;
    }

    public boolean save() {
        try {
            return projects.save();
        }
        catch (Exception e) {
            Log.e(TAG +".save", e.toString());
        }
        return false;
    }

    /**
     * Saves events under projects.record.ID, so it only works after open or save has filled that
     * record.
     */
    public boolean saveEvents() {
        try {
            return projectSchedule.saveAll(projects.record.ID);
        }
        catch (Exception e) {
            Log.e(TAG +".save", e.toString());
        }
        return false;
    }

    /**
     * Sets ID first so the shared delete path removes this id.
     */
    public boolean delete(int id, boolean confirm, final Runnable runnable) {
        ID = id;

        return delete(confirm, runnable);
    }

    /**
     * With confirm, true means only that the dialog was shown; deletion and the runnable happen
     * later in the Yes handler, and their result never reaches the caller. Without confirm, true
     * means delete() succeeded and the runnable has run.
     */
    public boolean delete(boolean confirm, final Runnable runnable) {
        try {
            if (confirm) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()) {
                                    if (runnable != null) runnable.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();

                return true;
            }
            else {
                if (delete()) {
                    if (runnable != null) runnable.run();

                    return true;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG +".delete", e.toString());
        }
        return false;
    }

    /**
     * The && short-circuits: when the project row is not deleted, its events are left in place and
     * false is returned.
     */
    public boolean delete() {
        try {
            return (
                projects.delete(ID) &&
                projectSchedule.deleteAll(ID)
            );
        }
        catch (Exception e) {
            Log.e(TAG +".delete", e.toString());
        }
        return false;
    }

    /**
     * pid is a template project id and becomes the new project's PID; sid is the template schedule
     * step after which events are created. Returns false when the template cannot be opened or the
     * project is not saved.
     */
    public boolean startProject(int pid, int sid, int mid, boolean startFirst, String description, String startDate, String suffix, int parentPid, int parentSid) {
        try {
            TemplateProjects templateProjects = new TemplateProjects(context, Db);
            if (templateProjects.open(pid)) {
                // Cleared first so fields of a previously loaded project do not carry into the new
                // record.
                projects.record.clear();
                projects.record.PID = pid;
                projects.record.MID = mid;
                projects.record.PROJECT_DURATION = templateProjects.record.PROJECT_DURATION;
                projects.record.PROJECT_DURATION_TYPE = templateProjects.record.PROJECT_DURATION_TYPE;
                projects.record.PROJECT_NAME = templateProjects.record.PROJECT_NAME + suffix;
                projects.record.ENTRY_TIME = DateUtils.getDateTimeStr();
                projects.record.START_DATE = startDate;
                // The end date is the start date plus the template duration; for example a
                // duration of 10 with type "D" ends ten days after the start.
                projects.record.END_DATE = calculateProjectEndDate(startDate, templateProjects.record.PROJECT_DURATION, templateProjects.record.PROJECT_DURATION_TYPE);
                projects.record.DESCRIPTION = description;
                projects.record.PROJECT_TYPE = templateProjects.record.PROJECT_TYPE;

                projects.record.PARENT_PROJECT = parentPid;
                projects.record.PARENT_SCHEDULE = parentSid;

                // saveNextEvents reads projects.record.ID, so it must run after this save.
                if (projects.save())
                    return saveNextEvents(pid, sid, startFirst, startDate);
            }
        }
        catch (Exception e) {
            Log.e(TAG +".startProject", e.toString());
        }
        return false;
    }

    /**
     * Creates one event for each template step that follows sid in template pid and is not yet in
     * the project. Each event starts at startDate plus EVENT_AFTER and ends at that start plus
     * INCOMPLETE_AFTER. Returns true even when no template steps were found.
     */
    public boolean saveNextEvents(int pid, int sid, boolean startFirst, String startDate) {
        try {
            TemplateProjectSchedule           templateProjectSchedule = new TemplateProjectSchedule(context, Db);
            ProjectScheduleReminders          projectScheduleReminders = new ProjectScheduleReminders(context, Db);
            ProjectSchedule                   projectScheduleEvents = new ProjectSchedule(context, Db);

            ProjectSchedule.Record record;

            // Copied into a local because the recursive calls below start sub-projects, which
            // overwrite projects.record during the loop.
            int projectID = projects.record.ID;

            if (templateProjectSchedule.openNextEvents(pid, sid)) {
                for (int i = 0; i < templateProjectSchedule.recordsList.size(); i++) {
                    // Skipping template steps that already have an event keeps repeated calls from
                    // creating duplicates, and it also stops the recursion once every step exists.
                    if (!projectScheduleEvents.hasEvent(projectID, templateProjectSchedule.recordsList.get(i).ID)) {
                        record = new ProjectSchedule.Record();

                        record.ID = 0;
                        record.PID = projectID;
                        record.SID = templateProjectSchedule.recordsList.get(i).ID;
                        record.EVENT_NAME = templateProjectSchedule.recordsList.get(i).EVENT_NAME;
                        record.DESCRIPTION = templateProjectSchedule.recordsList.get(i).DESCRIPTION;
                        record.ENTRY_TIME = DateUtils.getDateTimeStr();
                        record.START_DATE = calculateEventDate(startDate, templateProjectSchedule.recordsList.get(i).EVENT_AFTER, templateProjectSchedule.recordsList.get(i).EVENT_AFTER_TYPE);
                        record.END_DATE = calculateEventDate(record.START_DATE,templateProjectSchedule.recordsList.get(i).INCOMPLETE_AFTER, templateProjectSchedule.recordsList.get(i).INCOMPLETE_AFTER_TYPE);
                        // Status is derived from the event's date window and decides below between
                        // recursing and creating reminders.
                        record.SCHEDULE_STATUS = ProjectSchedule.getCurrentScheduleStatus(record.START_DATE, record.END_DATE);

                        record.ALERT_BEFORE_TYPE = templateProjectSchedule.recordsList.get(i).ALERT_BEFORE_TYPE;
                        record.ALERT_BEFORE = templateProjectSchedule.recordsList.get(i).ALERT_BEFORE;
                        record.INCOMPLETE_REMINDER = templateProjectSchedule.recordsList.get(i).INCOMPLETE_REMINDER;
                        record.INCOMPLETE_AFTER_TYPE = templateProjectSchedule.recordsList.get(i).INCOMPLETE_AFTER_TYPE;
                        record.INCOMPLETE_AFTER = templateProjectSchedule.recordsList.get(i).INCOMPLETE_AFTER;
                        record.FAILURE_REMINDER = templateProjectSchedule.recordsList.get(i).FAILURE_REMINDER;
                        record.FAILURE_AFTER_TYPE = templateProjectSchedule.recordsList.get(i).FAILURE_AFTER_TYPE;
                        record.FAILURE_AFTER = templateProjectSchedule.recordsList.get(i).FAILURE_AFTER;
                        record.DOCTOR_REMINDER = templateProjectSchedule.recordsList.get(i).DOCTOR_REMINDER;
                        record.DOCTOR_REMINDER_AFTER_TYPE = templateProjectSchedule.recordsList.get(i).DOCTOR_REMINDER_AFTER_TYPE;
                        record.DOCTOR_REMINDER_AFTER = templateProjectSchedule.recordsList.get(i).DOCTOR_REMINDER_AFTER;

                        // The new schedule id links sub-projects and reminders to this event.
                        int scheduleID = projectScheduleEvents.save(record);

                        // A "NoData" event does not wait for completion: the following events are
                        // created from its END_DATE and its sub-projects are started. Any other
                        // status gets reminders for its start-to-end window instead.
                        if (record.SCHEDULE_STATUS.equals("NoData")) {
                            //Create subsequent events
                            saveNextEvents(pid, templateProjectSchedule.recordsList.get(i).ID, false, record.END_DATE);
                            saveSubProjects(projectID, scheduleID, pid, templateProjectSchedule.recordsList.get(i).ID, record.END_DATE);
                        }
                        else
                            projectScheduleReminders.createAndSaveAllReminders(templateProjectSchedule.recordsList.get(i), projectID, scheduleID, record.START_DATE, record.END_DATE);
                    }
                }

                // Runs once after all events of this pass exist, so "first" refers to the
                // project's first event as openEvents orders them.
                startFirstIfRequired(projectID, startFirst);
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG +".saveNextEvents", e.toString());
        }
        return false;
    }

    /**
     * Returns true only when startFirst is false; the completing path returns false whether or not
     * it succeeded.
     */
    public boolean startFirstIfRequired(int pid, boolean startFirst) {
        if (!startFirst)
            return true;

        try {
            ProjectSchedule projectSchedule = new ProjectSchedule(context, Db);

            if ((projectSchedule.openEvents(pid)) && (projectSchedule.recordsList.size() > 0)) {

                // Completes the first event as of its own END_DATE with status "Completed", which
                // in turn triggers completeSchedule's follow-on events.
                completeSchedule(context, Db, "M", projectSchedule.recordsList.get(0).ID, projectSchedule.recordsList.get(0).END_DATE, "Completed", "", null);
            }
        }
        catch (Exception e) {
            Log.e(TAG +".startFirstIfRequired", e.toString());
        }
        return false;
    }

    /**
     * pid and sid are the real project and schedule ids, while pid_pts and sid_pts are the
     * matching template ids. Each template sub-project attached to that template step is started
     * under the parent's MID, beginning at startDate and linked back through parentPid and
     * parentSid. Returns false in every case.
     */
    public boolean saveSubProjects(int pid, int sid, int pid_pts, int sid_pts, String startDate) {
        try {
            Projects parentProjects = new Projects(context, Db);
            TemplateProjects templateProjects = new TemplateProjects(context, Db);

            // Both lookups must succeed; the parent project supplies MID and the duplicate check
            // for sub-projects.
            if (parentProjects.open(pid) && templateProjects.openSubProjects(pid_pts, sid_pts)) {

                for (int j = 0; j < templateProjects.recordsList.size(); j++) {
                    if (!parentProjects.hasSubProject(templateProjects.recordsList.get(j).ID, pid, sid)) {
                        // startProject overwrites this.projects.record, so project pid is
                        // reopened after the loop.
                        startProject(templateProjects.recordsList.get(j).ID, 0, parentProjects.record.MID, false, "", startDate, "", pid, sid);
                    }
                }

                projects.open(pid);
            }
        }
        catch (Exception e) {
            Log.e(TAG +".saveSubProjects", e.toString());
        }
        return false;
    }

    public boolean createChildIf(int pid, int pid_pts, int sid, int sid_pts, String startDate) {
        //This creates a secondary member (child) on passing the project [PregnancyCare]

        try {
            if (pid_pts == Motherhood.PROJECT_MATERNITY.ID) {
                // Reads the template step of schedule sid within project pid, so a child is
                // created only when that step equals sid_pts.
                Cursor cursor = Db.rawQuery("SELECT SID FROM " +DatabaseMM.TBL_PROJECT_SCHEDULE+ " WHERE PID=? AND ID=? ORDER BY START_DATE DESC LIMIT 1", new String[]{"" +pid, "" +sid});
                try {
                    if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                        if (cursor.getInt(0) == sid_pts) {
                            Members members = new Members(context, Db);
                            members.open(0);        //Open the primary member

                            // Captures the primary member's name before clear() wipes the record.
                            String pName = members.record.NAME;

                            members.clear();
                            members.record.ID = -1;
                            members.record.GRP_ID = 0;
                            members.record.NAME = "Baby of " +pName;
                            members.record.NICKNAME = members.record.NAME;
                            members.record.GENDER = "";
                            members.record.DOB = startDate;
                            members.record.AGE = 0;
                            // Passes the project and schedule ids to save along with the new
                            // member.
                            members.save(pid, sid);
                        }
                    }
                }
                finally {
                    // Closes the cursor in finally so it is released even when creating the member
                    // throws.
                    if (cursor != null) cursor.close();
                }
            }
            // True means no error occurred, not that a child was created.
            return true;
        }
        catch (Exception e) {
            Log.e(TAG +".createChildIf", e.toString());
        }
        return false;
    }

    /**
     * Marks event sid with endDate and status, logs it as a "PRIT" transaction with optional
     * attachments, then advances the owning project through a fresh ProjectManager of TYPE.
     * Returns true whenever the event could be opened, even if later steps fail.
     */
    public static boolean completeSchedule(Context context, SQLiteDatabase Db, String TYPE, int sid, String endDate, String status, String desc, ArrayList<ContentValues> alAttachments) {
        try {
            ProjectSchedule projectSchedule = new ProjectSchedule(context, Db);
            MyLogs myLogs = new MyLogs(context, Db);

            if (projectSchedule.open(sid)) {
                projectSchedule.record.COMPLETED_DATE = endDate;
                projectSchedule.record.SCHEDULE_STATUS = status;

                // Holds openTransaction's result; the child-creation check further down runs only
                // when this stays false.
                boolean hasTransaction = false;
                if (projectSchedule.save()) {
                    hasTransaction = myLogs.openTransaction(sid, "PRIT");
                    // The log's PID is set to the schedule row id, tying the log entry to this
                    // event.
                    myLogs.record.PID = projectSchedule.record.ID;
                    myLogs.record.PTYPE = "PRIT";
                    myLogs.record.TRN_DATE = endDate;
                    myLogs.record.TRN_NAME = projectSchedule.record.EVENT_NAME;
                    myLogs.record.TRN_DESC = desc;
                    myLogs.record.TRN_TYPE = "PRIT";

                    int logID = myLogs.save();

                    if (alAttachments != null) {
                        // Clearing before the merge makes the passed attachments replace whatever
                        // openTransaction loaded.
                        myLogs.attachments.alAttachments.clear();
                        CustomAdapter.merge(alAttachments, myLogs.attachments.alAttachments);
                        myLogs.attachments.save(logID, "H", false);
                    }
                }

                ProjectManager projectManager = new ProjectManager(context, Db, TYPE);
                // The event's PID is the real project id; after opening, projects.record.PID gives
                // the template id needed by the two calls below.
                if (projectManager.open(projectSchedule.record.PID)) {

                    //Creates new events
                    projectManager.saveNextEvents(projectManager.projects.record.PID, projectSchedule.record.SID, false, endDate);

                    //Starts the SubProjects (calls startProject)
                    projectManager.saveSubProjects(projectManager.projects.record.ID, projectSchedule.record.ID, projectManager.projects.record.PID, projectSchedule.record.SID, endDate);


                    //Delete the reminders of this schedule
                    ProjectScheduleReminders projectScheduleReminders = new ProjectScheduleReminders(context, Db);
                    projectScheduleReminders.deleteAll(projectSchedule.record.PID, projectSchedule.record.ID);

                    //Check and create Member (child) on passing the project [PregnancyCare]
                    if ((!hasTransaction) && (projectSchedule.record.SID > 0) && (Motherhood.PROJECT_MATERNITY.LAST_SCHEDULE_ID == projectSchedule.record.SID))
                        projectManager.createChildIf(projectManager.projects.record.ID, projectManager.projects.record.PID, projectSchedule.record.ID, projectSchedule.record.SID, endDate);
                }
                // Reached once the event was opened, whether or not the project could be reopened.
                return true;
            }
        }
        catch (Exception e) {
            Log.e("ProjectManager.completeSchedule", e.toString());
        }
        return false;
    }

    /**
     * Appends the current time of day to startDate, then adds duration in the unit of
     * durationType. An unknown type adds nothing and only reformats the value. When parsing or
     * formatting throws, the original startDate is returned unchanged.
     */
    public static String calculateProjectEndDate(String startDate, int duration, String durationType) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.getDateTime(startDate + " " + DateUtils.getTimeStr()));

            //H = hours, D = days, W = weeks, M = months, Y = years
            switch (durationType) {
                case "H":
                    calendar.add(Calendar.HOUR_OF_DAY, duration);
                    break;
                case "D":
                    calendar.add(Calendar.DAY_OF_MONTH, duration);
                    break;
                case "W":
                    // Calendar.add with WEEK_OF_MONTH adds whole weeks, rolling into later months
                    // as needed.
                    calendar.add(Calendar.WEEK_OF_MONTH, duration);
                    break;
                case "M":
                    calendar.add(Calendar.MONTH, duration);
                    break;
                case "Y":
                    calendar.add(Calendar.YEAR, duration);
                    break;
            }

            // The result is written back into startDate so the single return covers both success
            // and failure.
            startDate = DateUtils.getDateTimeStr(calendar.getTime());
        }
        catch (Exception e) {
        }
        return startDate;
    }

    /**
     * A null or empty afterType falls back to "D", and a negative after is clamped to 0. So with
     * after -2 the date is not moved, only given the current time and reformatted. On any
     * exception the input is returned unchanged.
     */
    public static String calculateEventDate(String startDate, int after, String afterType) {
        try {
            //Defaults to days when no type is given
            String scaledType = DateUtils.modeToScaled((afterType == null || afterType.equals("")) ? "D" : afterType);
            int value = (after < 0) ? 0 : after;

            // Appends the current time so the result carries a time of day like
            // calculateProjectEndDate's output.
            startDate = DateUtils.getDateTimeStr(DateUtils.addDateTime(startDate + " " + DateUtils.getTimeStr(), value, scaledType));
        }
        catch (Exception e) {
        }
        return startDate;
    }

}
