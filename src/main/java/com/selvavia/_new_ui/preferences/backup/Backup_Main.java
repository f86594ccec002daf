/*
 * Runs a one-off backup of either contacts or app data on a background task, can upload the result
 * to Google Drive, and decides when scheduled backups are due. Each static entry point builds a
 * new instance, which opens its own database and settings and picks the preference keys for its
 * backup type. The check methods compare the stored next-run time with now, start a backup, move
 * the schedule forward and put it back if the backup reports failure. An AsyncTask runs only once,
 * so doBackupNow stores the flags and callback, then the task shows an optional progress dialog,
 * hands off to the contact or data backup and reports through AfterBackup.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.johnnysapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.GoogleDriveHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Backup_Main extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Receives the outcome of a backup: status is false for errors, a missing account or a missing
     * output file, and filename is whatever mFileName held, which can still be unset when a
     * failure comes early.
     */
    public interface AfterBackup {
        void run(boolean status, String filename);
    }

    /**
     * Held weakly so a pending task does not keep an activity alive; getContext() returns null
     * once the context is collected.
     */
    public final WeakReference<Context> mContext;
    public final String mBackupType;
    public final Settings mSettings;
    public final SQLiteDatabase Db;
    /**
     * Name of the backup file that is passed to AfterBackup after the task; nothing in this class
     * assigns it, so it stays null unless the contact or data backup code sets it.
     */
    public String mFileName;
    /**
     * Label shown before the please-wait text in each progress update.
     */
    public String mCurrentTitle;

    public AfterBackup mAfterBackup;
    private boolean mShowProgress;
    /**
     * When true, the local last-backup time is not recorded after success; cloud backups set it so
     * that only a finished upload stamps BACKUP_LAST_CLOUD.
     */
    private boolean mJustBackup;
    ProgressDialog mProgressDialog;

    /**
     * Key names for this backup type, looked up once in the constructor.
     */
    public final Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;

    /**
     * Only doBackupNow creates this, and only for the data type; doInBackground relies on it being
     * set before the task starts.
     */
    Backup_Data mBackupData;

    /**
     * Entry point for the scheduled local check; the finally block re-arms the alarm even when the
     * check throws, so scheduling goes on after errors.
     */
    public static void checkSDCardBackup(final Context context, final String BACKUP_TYPE) {
        try {
            Backup_Main backupMain = new Backup_Main(context, BACKUP_TYPE);
            backupMain.checkSDCardBackup();
        } catch (Exception e) {
            Log.e("checkSDCardBackup", e.toString());
        } finally {
            Alarm_Receiver.setAlarmClock(context, "checkSDCardBackup", null);
        }
    }

    public static void checkCloudBackup(final Context context, final String BACKUP_TYPE) {
        try {
            Backup_Main backupMain = new Backup_Main(context, BACKUP_TYPE);
            backupMain.checkCloudBackup();
        } catch (Exception e) {
            Log.e("checkCloudBackup", e.toString());
        } finally {
            Alarm_Receiver.setAlarmClock(context, "checkCloudBackup", null);
        }
    }

    /**
     * Builds a new instance for each call because the AsyncTask behind it can be executed only
     * once; anything thrown here is only logged.
     */
    public static void doBackupNow(final Context context, final String backupType, final boolean showProgress, final boolean justBackup, final AfterBackup afterBackup) {
        try {
            Backup_Main backupMain = new Backup_Main(context, backupType);
            backupMain.doBackupNow(showProgress, justBackup, afterBackup);
        } catch (Exception e) {
            Log.e("doBackupNow", e.toString());
        }
    }

    public static void doCloudBackupNow(final Context context, final String backupType, final boolean showProgress, final AfterBackup afterBackup) {
        try {
            Backup_Main backupMain = new Backup_Main(context, backupType);
            backupMain.doCloudBackupNow(showProgress, afterBackup);
        } catch (Exception e) {
            Log.e("doCloudBackupNow", e.toString());
        }
    }

    public Backup_Main(final Context context, final String backupType) {
        mContext = new WeakReference<>(context);
        mBackupType = backupType;
        Db = ActivityEx.createDb(context);
        mSettings = new Settings(context, Db);
        mPref = Preference_BackupRestoreMain.PrefKey.getBy(mBackupType);
    }

    public Context getContext() {
        return mContext.get();
    }

    /**
     * Runs the task on a new single-thread executor; shutdown() only refuses new submissions, so
     * the queued backup still runs to the end and the thread then exits.
     */
    public void run() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executeOnExecutor(executor);
        executor.shutdown();
    }

    //region Backup

    private void checkSDCardBackup() {
        try {
            // Local backups default to daily ("D"), and "N" turns them off.
            final String BACKUP_MODE = mSettings.getSetting(mPref.BACKUP_MODE, "D");
            if (BACKUP_MODE.equals("N")) return;
            Date nextBackupDate = getNextBackupTime(mContext.get(), BACKUP_MODE, mPref.BACKUP_NEXT_TIME);
            Date crntDate = Calendar.getInstance().getTime();
            if (crntDate.after(nextBackupDate)) {
                // Kept so a failed backup can restore the schedule: the backup finishes later on
                // the task, so the next time is moved forward right away below, and the callback
                // writes the old value back when status is false.
                final String backupNextTimeOrignal = Pref.init(mContext.get()).getString(mPref.BACKUP_NEXT_TIME, "");
                doBackupNow(false, false, (status, filename) -> {
                    if (!status) {
                        Pref.init(mContext.get()).setString(mPref.BACKUP_NEXT_TIME, backupNextTimeOrignal);
                    }
                });
                // Moves forward from the scheduled time, not from now; in mode D a due time of
                // 01:00 becomes 00:00 the next day, and after several missed periods the result
                // can still be in the past, so the next check fires again.
                updateNextBackupDate(mContext.get(), nextBackupDate, BACKUP_MODE, mPref.BACKUP_NEXT_TIME);
            }
        } catch (Exception e) {
            Log.e("checkSDCardBackup", e.toString());
        }
    }

    private void checkCloudBackup() {
        try {
            final String BACKUP_MODE_CLOUD = mSettings.getSetting(mPref.BACKUP_MODE_CLOUD, "N");
            // Cloud backup is off by default, and both "N" and "X" mean no automatic upload.
            if (BACKUP_MODE_CLOUD.equals("N") || BACKUP_MODE_CLOUD.equals("X")) return;
            final String wifiOrBoth = mSettings.getSetting(mPref.BACKUP_WIFI, "BOTH"); // WIFI, BOTH
            // With "WIFI" the run is skipped until Wi-Fi is connected, and the schedule is not
            // moved; "BOTH" does no connectivity check at all.
            if (wifiOrBoth.equals("WIFI")) {
                if (!connectedToWiFi(mContext.get())) {
                    Log.i("checkCloudBackup", "Backup Over WIFI only. No WiFi Available. Skiping.");
                    return;
                }
            }
            Date nextBackupDate = getNextBackupTime(mContext.get(), BACKUP_MODE_CLOUD, mPref.BACKUP_NEXT_TIME_CLOUD);
            Date crntDate = Calendar.getInstance().getTime();
            if (crntDate.after(nextBackupDate)) {
                final String backupNextTimeOrignal = Pref.init(mContext.get()).getString(mPref.BACKUP_NEXT_TIME_CLOUD, "");
                doCloudBackupNow(false, (status, filename) -> {
                    if (!status) {
                        Pref.init(mContext.get()).setString(mPref.BACKUP_NEXT_TIME_CLOUD, backupNextTimeOrignal);
                    }
                });
                updateNextBackupDate(mContext.get(), nextBackupDate, BACKUP_MODE_CLOUD, mPref.BACKUP_NEXT_TIME_CLOUD);
            }
        } catch (Exception e) {
            Log.e("checkCloudBackup", e.toString());
        }
    }

    public void doBackupNow(final boolean showProgress, final boolean justBackup, final AfterBackup afterBackup) {
        mAfterBackup = afterBackup;
        mShowProgress = showProgress;
        mJustBackup = justBackup;
        try {
            // The contact backup starts at once; the data backup first validates audio files and
            // starts the task from that callback. Any other type starts nothing and never calls
            // afterBackup.
            if (mBackupType.equals("contact")) {
                run();
            } else if (mBackupType.equals("data")) {
                mBackupData = new Backup_Data(this);
                mBackupData.validateAudioFiles(this::run);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (afterBackup != null) {
                afterBackup.run(false, mFileName);
            }
        }
    }

    public void doCloudBackupNow(final boolean showProgress, final AfterBackup afterBackup) {
        try {
            final String account = mSettings.getSetting(mPref.BACKUP_ACCOUNT, "");
            // Without a selected account the upload cannot happen, so failure is reported before
            // any local backup is made.
            if (account.equals("")) {
                if (afterBackup != null) {
                    afterBackup.run(false, mFileName);
                }
                return;
            }
            // Builds the local archive first with justBackup true, so onPostExecute does not stamp
            // the local last-backup time.
            doBackupNow(showProgress, true, (status, filename) -> {
                if (status) {
                    try {
                        // Looks up the file named by the local backup in this type's backup
                        // directory; if the file is absent, the result is failure.
                        final File file = new File(mPref.DIR_BACKUP, filename);
                        if (file.exists()) {
                            GoogleDriveHelper googleDriveHelper = new GoogleDriveHelper(mContext.get(), mBackupType);
                            googleDriveHelper.loginWithAccount();
                            // Success and the cloud timestamp are reported only from the
                            // save-completion callback.
                            googleDriveHelper.saveFile(file, () -> {
                                mSettings.setSetting(mPref.BACKUP_LAST_CLOUD, DateUtils.getDateTimeStr());
                                if (afterBackup != null) {
                                    afterBackup.run(true, file.getName());
                                }
                            });
                        } else if (afterBackup != null) {
                            afterBackup.run(false, filename);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (afterBackup != null) {
                            afterBackup.run(false, mFileName);
                        }
                    }
                } else if (afterBackup != null) {
                    afterBackup.run(false, filename);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (afterBackup != null) {
                afterBackup.run(false, mFileName);
            }
        }
    }

    /**
     * Public wrapper so the contact and data backup code, which receives this instance, can report
     * progress from the background thread; publishProgress itself is protected.
     */
    public void updateProgress(final Integer... values) {
        super.publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        if (mShowProgress) {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(mCurrentTitle + " " + Lang.getString(getContext(), R.string.msg_please_wait));
                // Only the first value is used, as a percentage of the maximum of 100 set in
                // onPreExecute.
                mProgressDialog.setProgress(values[0]);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgress) {
            // The dialog exists only when progress was requested, which is why the update and
            // dismiss paths check both the flag and null.
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setTitle(R.string.msg_creating_backup);
            mProgressDialog.setMessage(Lang.getString(getContext(), R.string.msg_compressing_files));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgress(0);
            // An empty number format hides the count text, so only the bar and percentage remain.
            mProgressDialog.setProgressNumberFormat("");
            mProgressDialog.setMax(100);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Boolean status) {
        if (mShowProgress) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
        // Records the local last-backup time only for successful backups started without
        // justBackup.
        if (!mJustBackup && status) {
            mSettings.setSetting(mPref.BACKUP_LAST, DateUtils.getDateTimeStr());
        }
        if (mAfterBackup != null) {
            mAfterBackup.run(status, mFileName);
        }
        super.onPostExecute(status);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            // Chooses the backup by type; an unknown type or any exception returns false, which
            // reaches AfterBackup as a failure.
            if (mBackupType.equals("contact")) {
                return Backup_Contact.backup(this, mJustBackup);
            } else if (mBackupType.equals("data")) {
                return mBackupData.backup(mJustBackup);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //endregion

    //region Next Backup Time

    public static Date getNextBackupTime(final Context context, final String BACKUP_MODE, final String NEXT_TIME_PREF) {
        Calendar cal = Calendar.getInstance();
        Date crntDate = cal.getTime();
        // When no value is stored, a default is built and returned but not saved, and it is not in
        // the future, so the first check runs a backup. In mode H at 14:37 it is 14:00 today. In
        // D, W and M it is yesterday at 01:00 for the local data or contact key and 02:00 for any
        // other key. Any other mode gives the current minute.
        String dateStr = Pref.init(context).getString(NEXT_TIME_PREF, "");
        if (dateStr == null || dateStr.equals("")) {
            switch (BACKUP_MODE) {
                case "H":
                    cal.set(Calendar.MINUTE, 0);
                    break;
                case "D":
                case "W":
                case "M":
                    cal.add(Calendar.DATE, -1);
                    cal.set(Calendar.HOUR_OF_DAY, NEXT_TIME_PREF.equals(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_NEXT_TIME) ||
                            NEXT_TIME_PREF.equals(Preference_BackupRestoreMain.PrefKey.Contact.BACKUP_NEXT_TIME) ? 1 : 2);
                    cal.set(Calendar.MINUTE, 0);
                    break;
            }
            // Builds the same yyyy-MM-dd HH:mm:00 text that updateNextBackupDate stores, so stored
            // and default values go through the same DateUtils.getDateTime parse.
            dateStr = cal.get(Calendar.YEAR) + "-"
                    + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.MONTH) + 1)) + "-"
                    + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.DAY_OF_MONTH))) + " "
                    + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.HOUR_OF_DAY))) + ":"
                    + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.MINUTE))) + ":00";
        }
        return DateUtils.getDateTime(dateStr);
    }

    public static void updateNextBackupDate(final Context context, final Date currentDate, final String BACKUP_MODE, final String NEXT_TIME_PREF) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // H adds one hour and keeps the minute; D, W and M move one day, seven days or one month
        // ahead and reset to midnight; any other mode returns without writing, so the old value
        // stays.
        switch (BACKUP_MODE) {
            case "H":
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case "D":
                cal.add(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                break;
            case "W":
                cal.add(Calendar.DAY_OF_MONTH, 7);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                break;
            case "M":
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                break;
            default:
                return;
        }
        final String nextDate = cal.get(Calendar.YEAR) + "-"
                + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.MONTH) + 1)) + "-"
                + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.DAY_OF_MONTH))) + " "
                + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.HOUR_OF_DAY))) + ":"
                + String.format(Locale.getDefault(), "%02d", (cal.get(Calendar.MINUTE))) + ":00";
        Pref.init(context).setString(NEXT_TIME_PREF, nextDate);
    }

    //endregion

    //region WiFi

    public static boolean haveNetworkConnection(final Context context) {
        // True when any network whose type name is WIFI or MOBILE reports connected; every other
        // type is ignored.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if ("WIFI".equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected()) haveConnectedWifi = true;
            if ("MOBILE".equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public static boolean connectedToWiFi(final Context context) {
        // The same scan limited to WIFI, used by checkCloudBackup for the Wi-Fi-only setting.
        boolean haveConnectedWifi = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if ("WIFI".equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected()) haveConnectedWifi = true;
        }
        return haveConnectedWifi;
    }

    //endregion

}
