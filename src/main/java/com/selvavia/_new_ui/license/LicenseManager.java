/*
 * Decides whether the app may run and whether to warn the user. It uses a day count from a fixed
 * build timestamp, preference flags and the installed version code. showWarning is the entry
 * point: it chains the expiry window, the date check, the forced-update check and the reminder
 * check, then records the current time as the last run. Reminder flags, the last-run stamp and the
 * update flags live in Pref, while the first-run stamp lives in the Settings database under
 * ActivityEx.Db. Methods that touch dates or storage catch their own exceptions and fall back to a
 * fixed result instead of throwing.
 */
package main.java.com.selvavia._new_ui.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class LicenseManager {
    public static final int LFL = 13;
    public static final int LL = 2340;
    public static final String UC = "LM_UC";
    public static final String MU = "LM_MU";
    public static final String RM = "LM_RM";
    public static final String FR = "LM_FR";
    public static final String LR = "LM_LR";

    /**
     * Length of the allowed window in days. It is also the cap used by isAboutToExpire and the
     * upper bound of the reminder keys that clearRM removes.
     */
    public static long limit() {
        return 180L;
    }

    /**
     * Returns the day difference DateUtils reports between now and the fixed build timestamp, plus
     * one so the build day itself counts as day 1. If parsing or the difference fails, it returns
     * limit(), which allowAppToRun still accepts as the last valid day.
     */
    public static long diffDays() {
        long diff = 0;
        try {
            Date build_date = DateUtils.getDateTime("2021-03-02 11:39:39");
            diff = DateUtils.diffInDays(DateUtils.getDateTime(), build_date);
            diff = diff + 1;
        }catch (Exception e){
            diff = limit();
        }
        return diff;
    }

    public static boolean allowAppToRun() {
        boolean allowed = false;
        try {
            long days = diffDays();
            // The app runs only while the count is in 1..limit(). A count of zero or below, or
            // above 180, denies, and any throwable also yields false.
            if (days > 0) {
                if (days <= limit())
                    allowed = true;
            }
        }catch (Throwable ignored){}
        return allowed;
    }

    public static boolean hasDateErrors(Context c) {
        boolean has = false;
        try {
            Pref p = Pref.init(c);
            // The current time is the default, so with no stored stamp the difference is zero and
            // no error is reported. A positive minute difference between the stored last run and
            // now, as DateUtils computes it, is reported as a date error.
            String last_run = p.getString(LR, DateUtils.getDateTimeStr());
            if (last_run == null || last_run.equals("")) { last_run = DateUtils.getDateTimeStr(); }
            if (DateUtils.diffInMinutes(DateUtils.getDateTime(last_run), DateUtils.getDateTime()) > 0) {
                has = true;
            }
        }catch (Throwable ignored){}
        return has;
    }

    public static boolean isAboutToExpire(Context activity, boolean check_reminder) {
        boolean about_to_expire = false;
        try {
            long days = diffDays();
            // Capping at limit() keeps the per-day reminder keys within 81..180, the same range
            // clearRM removes.
            if (days > limit())
                days = limit();

            if (check_reminder) {
                String reminder_suffix = "";
                // Maps the day count to a key suffix: 81..180 use the day itself, 76..80 share
                // "75", 71..75 share "70", 66..70 share "65", and 65 or less gets none. For
                // example, 77 days checks key LM_RM75.
                if (days > 80)
                    reminder_suffix = String.valueOf(days);
                else if (days > 75)
                    reminder_suffix = "75";
                else if (days > 70)
                    reminder_suffix = "70";
                else if (days > 65)
                    reminder_suffix = "65";

                // Below the reminder band every flag is wiped, so climbing back into a band
                // reminds again from scratch.
                if (reminder_suffix.equals("")) {
                    // clear reminder flags
                    clearRM(activity);
                } else {
                    // check for already given reminder
                    Pref p = Pref.init(activity);
                    String rm = p.getString(RM + reminder_suffix, "F");
                    // A flag of "T" means this band's reminder was already given; anything else,
                    // including the "F" default, triggers it.
                    boolean remind = !(rm != null && rm.equals("T"));
                    // At day 180 the flag is never written, so on the last day every call returns
                    // true.
                    if (remind) {
                        // mark reminder as given
                        if (days < limit())
                            p.setString(RM + reminder_suffix, "T");
                    }
                    about_to_expire = remind;
                }
            } else {
                // without reminder tracking, warn once past 65 days
                about_to_expire = (days > 65);
            }
        }catch (Throwable ignored){}
        return about_to_expire;
    }

    public static boolean mustUpdate(Context c) {
        boolean must_update = false;
        try {
            // Reads the installed versionCode, which the stored LM_UC value must exceed for a
            // forced update to stand. Because LM_UC defaults to that same code, a missing value
            // never forces an update.
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            int code = pInfo.versionCode;

            Pref p = Pref.init(c);
            String must = p.getString(MU, "F");
            if (must == null || must.equals("")) { must = "F"; }
            must_update = (must.equals("T"));
            if (must_update) {
                // only valid while the stored update code is newer than the installed one
                int uc = (int)(p.getInt(UC, code));
                must_update = (uc > code);
                if (!must_update) {
                    // reset if not valid
                    p.setString(MU, "F");
                    p.setInt(UC, code);
                }
            }
        }catch (Exception e){
            must_update = false;
        }catch (Throwable ignored){
        }
        return must_update;
    }

    public static boolean showWarning(Context c) {
        boolean show = false;
        try {
            // The checks short-circuit in this order. isAboutToExpire, which consumes a reminder
            // flag, runs only when the app is inside its window, the date check passes and no
            // update is forced.
            show = !allowAppToRun();
            show = show || hasDateErrors(c);
            show = show || mustUpdate(c);
            show = show || isAboutToExpire(c, true);
        } catch (Exception e) {
            show = false;
        } catch (Throwable t) {
        }
        // Runs after the checks so hasDateErrors compared against the previous run's stamp before
        // it is refreshed. It runs even when a check threw.
        updateLR(c);
        return show;
    }

    public static void showAppUpdateWarning(Context c) {
        try {
            Activity activity = (Activity) c;
            // Requires c to be an Activity; any other Context fails the cast and is only logged.
            // 22222 is the request code returned to the caller's onActivityResult.
            activity.startActivityForResult(new Intent(c.getApplicationContext(), Activity_ExpiryNotice.class), 22222);
        } catch (Exception e) {
            Log.e("showAppUpdateWarning", e.toString());
        }
    }

    public static void updateLR(Context context) {
        try {
            Pref p = Pref.init(context);
            String last_run = p.getString(LR, DateUtils.getDateTimeStr());
            if (last_run == null || last_run.equals("")) { last_run = DateUtils.getDateTimeStr(); }
            // Advances the stamp only when the test in hasDateErrors would not fire, so a stamp
            // that triggers the date warning is kept rather than overwritten.
            if (DateUtils.diffInMinutes(DateUtils.getDateTime(last_run), DateUtils.getDateTime()) <= 0) {
                p.setString(LR, DateUtils.getDateTimeStr());
            }
        }catch (Exception e){
            Log.e("updateLR", e.toString());
        }
    }

    public static void updateFR(Context context) {
        try {
            Settings settings = new Settings(context, ActivityEx.Db);
            String first_run = settings.getSetting(FR, DateUtils.getDateTimeStr());
            if (first_run == null || first_run.equals("")) { first_run = DateUtils.getDateTimeStr(); }
            // Writes the current time when the stored first-run stamp compares as zero or more
            // minutes to now. With no stored value the default is now, so the first call stores
            // it.
            if (DateUtils.diffInMinutes(DateUtils.getDateTime(first_run), DateUtils.getDateTime()) >= 0)
                settings.setSetting(FR, DateUtils.getDateTimeStr());
        }catch (Exception e){
            Log.e("updateLR", e.toString());
        }
    }

    public static boolean checkAdStartable(Context context) {
        boolean startable = false;
        try {
            Settings sts = new Settings(context, ActivityEx.Db);
            String first_run = sts.getSetting(FR, DateUtils.getDateTimeStr());
            if (first_run == null || first_run.equals("")) { first_run = DateUtils.getDateTimeStr(); }
            // Uses the absolute day difference, so the stamp's direction doesn't matter, and more
            // than 60 days is required. With no stored stamp the default is now, giving 0 and
            // false.
            startable = Math.abs(DateUtils.diffInDays(DateUtils.getDateTime(first_run), DateUtils.getDateTime())) > 60;
        }catch (Exception e){
            Log.e("updateLR", e.toString());
        }
        return startable;
    }

    public static void clearRM(Context context) {
        try {
            // Removes LM_RM81..LM_RM180 and the three band keys, covering every key
            // isAboutToExpire can write. Each removal has its own try so one failure doesn't stop
            // the rest.
            for (int i = 81; i <= limit(); i++) {
                try { Pref.init(context).remove(RM + String.valueOf(i)); } catch (Exception e) { }
            }
            try { Pref.init(context).remove(RM + String.valueOf(75)); } catch (Exception e) { }
            try { Pref.init(context).remove(RM + String.valueOf(70)); } catch (Exception e) { }
            try { Pref.init(context).remove(RM + String.valueOf(65)); } catch (Exception e) { }
        }catch (Exception e){
            Log.e("clearRM", e.toString());
        }
    }
}
