/*
 * Manages projects in the "M" category, built from two fixed templates: maternity (ID 1) and baby
 * care (ID 2). Both start methods create projects through the inherited startProject. Each open
 * method clears and refills the shared projects.recordsList, so whichever ran last decides what
 * that list holds. startChildCareIfRequired depends on this: it uses openChildWithMID to load a
 * member's baby-care projects, renames any it finds or otherwise starts one, and then hands the
 * member to MilestoneManager. Exceptions are logged under TAG.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneManager;

public class Motherhood extends ProjectManager {

    /**
     * Arguments are template ID, first schedule ID, last schedule ID, and whether to start the
     * first schedule at once.
     */
    public static final ProjectInfo PROJECT_MATERNITY = new ProjectInfo(1, 0, 10, true);
    public static final ProjectInfo PROJECT_BABYCARE = new ProjectInfo(2, 0, 0, true);
    private final String TAG = getClass().toString();

    public Motherhood(final Context context, final SQLiteDatabase database) {
        super(context, database, "M");
    }

    public boolean startMaternity(String startDate, String narration)
    {
        // Starts a maternity project with no member (0), no name suffix and no parent project or
        // schedule (0, 0).
        try { return startProject(PROJECT_MATERNITY.ID, PROJECT_MATERNITY.FIRST_SCHEDULE_ID, 0, PROJECT_MATERNITY.START_FIRST_SCHEDULE, narration, startDate, "", 0, 0); } catch (Exception e) { Log.e(TAG + ".startMaternity", e.toString()); }
        return false;
    }

    /**
     * A new baby-care project starts only if the template opens, the member has no baby-care
     * project yet, the DOB is non-empty, and DateUtils.Age of that DOB is no more than the
     * template's PROJECT_DURATION.
     */
    public boolean startChildCareIfRequired(int memberID, int parentProjectID, int parentScheduleID)
    {
        try {
            TemplateProjects templateProjects = new TemplateProjects(context, Db);
            if (templateProjects.open(PROJECT_BABYCARE.ID)) {
                Members members = new Members(context, Db);
                members.open(memberID);
                if (!openChildWithMID(memberID)){
                    // Start only while the member's age is within the template's duration
                    if (members.record.DOB!=null && !members.record.DOB.equals(""))
                        if (DateUtils.Age(members.record.DOB) <= templateProjects.record.PROJECT_DURATION)
                                startProject(PROJECT_BABYCARE.ID, PROJECT_BABYCARE.FIRST_SCHEDULE_ID, memberID, PROJECT_BABYCARE.START_FIRST_SCHEDULE, members.record.NARRATION, members.record.DOB, " - " + members.record.NAME, parentProjectID, parentScheduleID);
                } else
                    if (projects.recordsList.size()>0)
                        for (int iX = 0; iX < projects.recordsList.size(); iX++) {
                            // Existing baby-care projects are renamed to the template name plus "
                            // - " and the member's current name, and each is saved.
                            projects.recordsList.get(iX).PROJECT_NAME = templateProjects.record.PROJECT_NAME + " - " + members.record.NAME;
                            projects.save(projects.recordsList.get(iX));
                        }
            }
        } catch (Exception e) { Log.e(TAG + ".startChildCare", e.toString()); }

        // The milestone step runs even when the project step failed, and its result becomes the
        // return value; if it throws, true is returned.
        try { return new MilestoneManager(context, Db).startMileStoneIfRequired(memberID); } catch (Exception e) { Log.e(TAG + ".startChildCare", e.toString()); }
        return true;
    }

    public boolean openAllMaternity(){
        try {
            projects.recordsList.clear();
            // Passes the maternity template ID, so only maternity projects load; recursion is
            // always on here.
            return projects.openAll("M", PROJECT_MATERNITY.ID, true) ? true: false;
        } catch (Exception e)
        {
            Log.e(TAG + ".openAll", e.toString());
            return false;
        }
    }

    public boolean openAll(boolean Recursive)
    {
        try {
            projects.recordsList.clear();
            // Passes 0 where openAllMaternity passes a template ID, and forwards the caller's
            // Recursive flag.
            return projects.openAll("M", 0, Recursive) ;
        } catch (Exception e) {
            Log.e(TAG + ".openAll", e.toString());
            return false;
        }
    }

    public boolean openChildWithMID(int MID) {
        try {
            // Clearing first keeps records from an earlier open out of the result that
            // startChildCareIfRequired checks and renames.
            projects.recordsList.clear() ;
            return projects.openByPIDandMID(PROJECT_BABYCARE.ID, MID, "M");
        }
        catch (Exception e) {
            Log.e(TAG + ".openChildWithMID", e.toString());
            return false;
        }
    }

    /**
     * Fixed settings for one project template; the instances above are shared constants, but their
     * fields are public and can still be changed.
     */
    public static class ProjectInfo {

        public int ID = 0, FIRST_SCHEDULE_ID = 0, LAST_SCHEDULE_ID;
        public boolean START_FIRST_SCHEDULE = false;

        public ProjectInfo(int _ID, int _FIRST_SCHEDULE_ID, int _LAST_SCHEDULE_ID, boolean _START_FIRST_SCHEDULE) {
            ID = _ID;
            FIRST_SCHEDULE_ID = _FIRST_SCHEDULE_ID;
            LAST_SCHEDULE_ID = _LAST_SCHEDULE_ID;
            START_FIRST_SCHEDULE = _START_FIRST_SCHEDULE;
        }
    }
}
