/*
 * Builds the main data backup, a timestamped AES-256 encrypted zip in the chosen backup directory.
 * It holds the database from ActivityEx.createDb, the analytics, location history, help and speech
 * databases, and the audio folder. backup adds each item with zip4j in thread mode and calls
 * waitZip after every add; waitZip reports progress through the shared Backup_Main and latches
 * mZipError if an add ends in error. A separate AudioFileValidator task collects the audio files
 * still referenced by attachment rows or voice memos and deletes the others from the audio folder.
 * It then runs a callback supplied by the caller.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.database.Cursor;
import android.os.AsyncTask;

import com.selvavia.speech.synthesis.DB.DBHelper;
import com.johnnysapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
import main.java.com.selvavia._new_ui.analytics.DatabaseHandler_Analytics;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

@SuppressWarnings("ALL")
public class Backup_Data {
    private final Backup_Main mBackupMain;
    private final Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;
    /**
     * The contact backup uses this constant too, so changing it changes the key for both archive
     * types.
     */
    public final static String ZIP_PWD = "ZIP_PASSWORD_PLACEHOLDER";
    private ZipFile mZipFile;
    /**
     * Replaced on each waitZip call, so after the last add it holds the monitor of the audio
     * folder add.
     */
    private ProgressMonitor mProgressMonitor;
    /**
     * Cleared once before the first add and only ever set to true by waitZip, so a single failed
     * add stays recorded for the rest of the run.
     */
    private boolean mZipError;

    Backup_Data(Backup_Main backupMain) {
        mBackupMain = backupMain;
        Preference_BackupRestoreMain.PrefKey.reset();
        mPref = Preference_BackupRestoreMain.PrefKey.Data;
    }

    /**
     * Returns false if the target is missing or not a directory, if any add ended in error, or on
     * any exception; otherwise it returns true. Passing true for defaultDir ignores the
     * BACKUP_PATH setting.
     */
    public boolean backup(boolean defaultDir) {
        // Same name cleanup as the contact backup: "a-b c:d" gives "ab_cd", then .kbf.crypt is
        // appended, although the content is a zip archive.
        mBackupMain.mFileName = "bkp_" + DateUtils.getDateTimeStr().
                replace(":", "")
                .replace("-", "")
                .replace(" ", "_") + ".kbf.crypt";
        try {
            mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_compressing_files);
            mBackupMain.updateProgress(0);
            final String userDir = defaultDir ? mPref.DIR_BACKUP : mBackupMain.mSettings.getSetting(mPref.BACKUP_PATH, mPref.DIR_BACKUP);
            final File fLocalDir = new File(userDir);
            // The directory is not created here; a missing one returns false before any archive is
            // opened.
            if (fLocalDir.exists() && fLocalDir.isDirectory()) {
                File zipFileDestination = new File(userDir, mBackupMain.mFileName);
                mZipFile = new ZipFile(zipFileDestination.getAbsolutePath());
                mZipError = false;
                // addFile and addFolder return at once in thread mode. Each is followed by
                // waitZip, so only one zip operation runs at a time and the next item is added
                // only after the previous one has finished.
                mZipFile.setRunInThread(true);
                ZipParameters zipParameters = new ZipParameters();
                // deflate, ultra level, AES-256 encryption
                zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParameters.setPassword(ZIP_PWD);
                // The path of the handle returned by createDb locates the main database file on
                // disk.
                mZipFile.addFile(new File(ActivityEx.createDb(mBackupMain.getContext()).getPath()), zipParameters);
                waitZip(); // wait

                DatabaseHandler_Analytics dbAnalytic = new DatabaseHandler_Analytics(mBackupMain.getContext());
                // Opening the helper's database creates the file if needed, and the path is taken
                // from the open handle.
                mZipFile.addFile(new File(dbAnalytic.getReadableDatabase().getPath()), zipParameters);
                waitZip(); // wait
                // Closed only after waitZip returns, once the add of its file has finished.
                dbAnalytic.close();

                DatabaseHandler_LocationHistory dbLocationHistory = new DatabaseHandler_LocationHistory(mBackupMain.getContext());
                mZipFile.addFile(new File(dbLocationHistory.getReadableDatabase().getPath()), zipParameters);
                waitZip(); // wait
                dbLocationHistory.close();

                DatabaseHandler_Helps dbHelp = new DatabaseHandler_Helps(mBackupMain.getContext());
                mZipFile.addFile(new File(dbHelp.getReadableDatabase().getPath()), zipParameters);
                waitZip(); // wait
                dbHelp.close();

                DBHelper dbS2T = new DBHelper(mBackupMain.getContext());
                mZipFile.addFile(new File(dbS2T.getReadableDatabase().getPath()), zipParameters);
                waitZip(); // wait
                dbS2T.close();

                // Adds the audio directory and its contents as a folder inside the archive.
                mZipFile.addFolder(DirHelper.DIR_AUDIOS, zipParameters);
                waitZip(); // wait

                // An error in any of the adds above fails the backup.
                if (mZipError) {
                    // Only the last monitor's exception is printed, and it may not belong to the
                    // add that failed.
                    if (mProgressMonitor.getException() != null) {
                        mProgressMonitor.getException().printStackTrace();
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("doBackupNow", e.toString());
            return false;
        }
    }

    /**
     * Blocks the calling thread while zip4j is busy; on each pass it maps the current operation to
     * a localized title and pushes the percentage to Backup_Main.
     */
    private void waitZip() {
        mProgressMonitor = mZipFile.getProgressMonitor();
        while (mProgressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
            switch (mProgressMonitor.getCurrentOperation()) {
                case ProgressMonitor.OPERATION_ADD:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_adding_files);
                    break;
                case ProgressMonitor.OPERATION_CALC_CRC:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_calculation_crc);
                    break;
                case ProgressMonitor.OPERATION_EXTRACT:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_extracting_files);
                    break;
                case ProgressMonitor.OPERATION_MERGE:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_merge_files);
                    break;
                case ProgressMonitor.OPERATION_NONE:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_no_operations);
                    break;
                case ProgressMonitor.OPERATION_REMOVE:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_removing_files);
                    break;
                default:
                    mBackupMain.mCurrentTitle = Lang.getString(mBackupMain.getContext(), R.string.msg_invalid_operation);
                    break;
            }
            mBackupMain.updateProgress(mProgressMonitor.getPercentDone());
        }
        // Checked after the loop, when the finished operation's result is known; a later success
        // never clears an earlier error.
        if (mProgressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
            mZipError = true;
        }
    }

    /**
     * The work runs asynchronously, and onComplete is called from onPostExecute. If starting the
     * task throws, onComplete runs at once on the calling thread instead, so the caller still gets
     * the callback.
     */
    public void validateAudioFiles(Runnable onComplete) {
        try {
            new AudioFileValidator(mBackupMain, onComplete).validate();
        } catch (Exception e) {
            Log.e("validateAudioFiles", e.toString());
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    private static class AudioFileValidator extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the pending task does not keep Backup_Main alive; if it has been
         * collected, get() returns null and the background work falls into its catch block.
         */
        final WeakReference<Backup_Main> mBackupMain;
        final Runnable mRunAfter;

        AudioFileValidator(Backup_Main backupMain, Runnable runAfter) {
            mBackupMain = new WeakReference<>(backupMain);
            mRunAfter = runAfter;

        }

        void validate() {
            // Uses a dedicated single-thread executor; calling shutdown after submitting lets the
            // queued task finish and then lets the thread end.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            this.executeOnExecutor(executor);
            executor.shutdown();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            Cursor cursor = null;
            ArrayList<String> audios;
            try {
                audios = new ArrayList<>();
                // Selects attachment rows whose attach_id starts with "recording:", where % in
                // SQLite LIKE matches any suffix; ATTACH_DATA in those rows marks a file as in
                // use.
                String query = "SELECT ID," +
                        "TYPE," +
                        "PID," +
                        "ATTACH_ID," +
                        "ATTACH_DATA," +
                        "SIZE_X," +
                        "SIZE_Y" +
                        " FROM data_attached" +
                        " WHERE attach_id" + " " +
                        "LIKE" + " " +
                        "'recording:%'";
                cursor = mBackupMain.get().Db.rawQuery(query, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        audios.add(cursor.getString(cursor.getColumnIndex("ATTACH_DATA")));
                    }
                }
                // Voice memo titles also count as references to recording files.
                MEMOcard memoCard = new MEMOcard(mBackupMain.get().getContext(), mBackupMain.get().Db);
                if (memoCard.openVoiceMemoList()) {
                    for (MEMOcard.Record record : memoCard.recordsList) {
                        audios.add(record.TITLE);
                    }
                }
                // delete audio files no longer referenced by attachments or voice memos
                File[] files = new File(DirHelper.DIR_AUDIOS).listFiles(file -> file.isFile() && !file.isDirectory());
                for (File file : files) {
                    // A file is kept if the list holds either its bare name or its full path,
                    // since either form can appear. For example, an entry "x" keeps the file named
                    // x in DIR_AUDIOS.
                    if (audios.indexOf(file.getName()) < 0 && audios.indexOf(file.getPath()) < 0) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                Log.e("validateAudioFiles.do", e.toString());
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.e("validateAudioFiles.do", e.toString());
                }
            }
            // Errors are logged rather than thrown, so onPostExecute and the callback still run.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mRunAfter != null) {
                mRunAfter.run();
            }
        }
    }
}
