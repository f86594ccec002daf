/*
 * Lists the backup archives of one type and restores the one the user picks. onCreate reads mode
 * and type from the intent and chooses the pref key set. refreshList then fills alBackups, from a
 * folder scan or a Drive query, and the adapter's binder draws each row from that same list. A
 * click opens a confirm dialog and then restore, which runs RestoreTask on a one-thread executor.
 * The archive is unpacked in the background, and onPostExecute either restarts the app after a
 * data restore or opens the vCard for import.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.GoogleDriveHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.license.UpdaterHelper;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Lists the backups of one type ("BACKUP_TYPE" data or contact) and restores the chosen one.
 * "mode" sdcard lists the files matching the type's FILTER_MASK in its BACKUP_PATH folder, newest
 * first; cloud lists the Drive files of the type. Each row holds name, path (file path or Drive
 * file id), size and time. A data backup is unpacked (Backup_Data.ZIP_PWD) over the databases and
 * the audio folder, and the app restarts; a contact backup's vCard file is handed to the contacts
 * app to import.
 */
public class Activity_BackupList extends ActivityEx {
    /**
     * Compared with the "mode" extra; any value other than MODE_CLOUD takes the local branch of
     * refreshList.
     */
    public static final String MODE_SDCARD = "sdcard";
    public static final String MODE_CLOUD = "cloud";

    FastScrollRecyclerView rvBackupList;
    TextView tvBackupFolder, tvBackupListEmpty;
    ProgressBar pbBackupList;
    RecyclerListAdapter<ContentValues> raBackupList;
    /**
     * The adapter and the binder both read this one instance, so refreshList clears and refills it
     * rather than replacing it.
     */
    final ArrayList<ContentValues> alBackups = new ArrayList<>();

    String mMode = MODE_SDCARD;
    String mBackupType = Preference_BackupRestoreMain.BACKUP_RESTORE_TYPE_DATA;
    /**
     * Chosen from mBackupType in onCreate; supplies the folder setting key, its default folder,
     * the file mask and the account key.
     */
    Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;
    /**
     * Set only in cloud mode; restore and onActivityResult use it afterwards.
     */
    GoogleDriveHelper mDriveHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_backup_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rvBackupList = findViewById(R.id.rvBackupList);
        tvBackupFolder = findViewById(R.id.tvBackupFolder);
        tvBackupListEmpty = findViewById(R.id.tvBackupListEmpty);
        pbBackupList = findViewById(R.id.pbBackupList);

        // A missing extra keeps the defaults, sdcard and data.
        if (getIntent().getStringExtra("mode") != null) mMode = getIntent().getStringExtra("mode");
        if (getIntent().getStringExtra("BACKUP_TYPE") != null) mBackupType = getIntent().getStringExtra("BACKUP_TYPE");
        // Must follow the type read above, since the key set depends on the final type.
        mPref = Preference_BackupRestoreMain.PrefKey.getBy(mBackupType);

        // The adapter is created before refreshList, because showList calls notifyDataSetChanged
        // on it.
        raBackupList = new RecyclerListAdapter<>(this, rvBackupList, R.layout.__lv_backup_item, alBackups, null, mBinder);
        refreshList();
    }

    private void refreshList() {
        // Cleared first so a second refresh does not append duplicate rows.
        alBackups.clear();
        if (MODE_CLOUD.equals(mMode)) {
            loadCloudList();
        } else {
            loadLocalList();
        }
    }

    private void loadLocalList() {
        // The folder is the setting stored under the type's BACKUP_PATH key, falling back to the
        // type's DIR_BACKUP.
        String folder = new Settings(this, Db).getSetting(mPref.BACKUP_PATH, mPref.DIR_BACKUP);
        tvBackupFolder.setText(folder);
        // Scanned synchronously on the UI thread.
        alBackups.addAll(listBackups(new File(folder), mPref.FILTER_MASK));
        showList();
    }

    /**
     * The files of the folder whose names match mask, newest first. A missing folder gives none.
     */
    public static ArrayList<ContentValues> listBackups(File folder, String mask) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // listFiles gives null when the folder is missing, is not a directory or cannot be read.
        File[] files = folder.listFiles();
        if (files == null) return rows;
        ArrayList<File> matching = new ArrayList<>();
        for (File file : files) {
            // String.matches needs the whole name to match the regex; e.g. ".*\\.zip" accepts
            // "a.zip" but not "a.zip.bak".
            if (file.isFile() && file.getName().matches(mask)) matching.add(file);
        }
        // b is compared before a, so the larger lastModified comes first; e.g. times 1000 and 2000
        // are listed 2000, 1000.
        Collections.sort(matching, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : matching) {
            ContentValues row = new ContentValues();
            row.put("name", file.getName());
            row.put("path", file.getAbsolutePath());
            // Stored as a Long, which onBindView reads back with getAsLong.
            row.put("size", file.length());
            // Kept as a formatted string; onBindView turns it into local time with
            // getLocalDateTime.
            row.put("time", DateUtils.getDateTimeStr(new Date(file.lastModified())));
            rows.add(row);
        }
        return rows;
    }

    private void loadCloudList() {
        // The account is shown in the header; an empty string when none is saved.
        String account = new Settings(this, Db).getSetting(mPref.BACKUP_ACCOUNT, "");
        tvBackupFolder.setText(account);
        // The spinner stays until showList runs, either from the query callback or from the catch
        // below.
        pbBackupList.setVisibility(View.VISIBLE);
        try {
            mDriveHelper = new GoogleDriveHelper(this, mBackupType);
            mDriveHelper.loginWithAccount();
            // The callback is posted to the UI thread because it touches alBackups and views. A
            // null mLastFileList leaves the list empty, so the empty text shows.
            mDriveHelper.query(mBackupType, () -> runOnUiThread(() -> {
                if (mDriveHelper.mLastFileList != null) alBackups.addAll(mDriveHelper.mLastFileList);
                showList();
            }));
        } catch (Exception e) {
            Log.e("BackupList.loadCloudList", e.toString());
            showList();
        }
    }

    private void showList() {
        pbBackupList.setVisibility(View.GONE);
        raBackupList.notifyDataSetChanged();
        // The empty text is visible exactly when there are no rows.
        tvBackupListEmpty.setVisibility(alBackups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * e.g. 1536 gives "1.50 KB".
     */
    public static String fileSizeStr(long bytes) {
        return UpdaterHelper.fileSizeStr(bytes);
    }

    private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                ContentValues row = alBackups.get(position);
                TextView tvBackupName = holder.mItemView.findViewById(R.id.tvBackupName);
                TextView tvBackupInfo = holder.mItemView.findViewById(R.id.tvBackupInfo);
                tvBackupName.setText(row.getAsString("name"));
                // getAsLong gives null when a row has no size; the info line then holds only the
                // time.
                Long size = row.getAsLong("size");
                tvBackupInfo.setText(DateUtils.getLocalDateTime(row.getAsString("time"))
                        + (size == null ? "" : "   " + fileSizeStr(size)));
            } catch (Exception e) {
                Log.e("BackupList.onBindView", e.toString());
            }
        }

        @Override
        public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // position indexes alBackups directly, the same list the adapter was given.
            confirmRestore(alBackups.get(position));
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // These three callbacks return false, so long press, drag and swipe do nothing.
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
            return false;
        }
    };

    private void confirmRestore(final ContentValues row) {
        // Any type other than data gets the contacts message, and RestoreTask treats it as
        // contacts too.
        boolean isData = Preference_BackupRestoreMain.BACKUP_RESTORE_TYPE_DATA.equals(mBackupType);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_confirm)
                .setMessage(getString(isData ? R.string.msg_restore_data_confirm : R.string.msg_restore_contacts_confirm, row.getAsString("name")))
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> restore(row))
                .show();
    }

    /**
     * A Drive backup is first downloaded into the cache, then restored like a local one.
     */
    private void restore(final ContentValues row) {
        if (MODE_CLOUD.equals(mMode)) {
            // For cloud rows "path" holds the Drive file id, so the download goes to the cache
            // under the row's name.
            final File local = new File(getCacheDir(), row.getAsString("name"));
            pbBackupList.setVisibility(View.VISIBLE);
            mDriveHelper.readFile(row.getAsString("path"), local, () -> runOnUiThread(() -> {
                pbBackupList.setVisibility(View.GONE);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // true makes the task delete the downloaded copy after unpacking, whether the
                // restore succeeds or not.
                new RestoreTask(this, local, true).executeOnExecutor(executor);
                // shutdown after submitting lets the queued task finish, and the thread then ends;
                // each restore gets its own executor.
                executor.shutdown();
            }));
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // false keeps a local archive in place after the restore.
            new RestoreTask(this, new File(row.getAsString("path")), false).executeOnExecutor(executor);
            executor.shutdown();
        }
    }

    /**
     * Unpacks the archive into a temporary folder. For data, the database files at its top replace
     * the app's databases and its audio folder refills DirHelper.DIR_AUDIOS. For contacts, the
     * vCard found is opened for import.
     */
    private static class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the task from holding the activity alive; get() can return null
         * once it is gone.
         */
        private final WeakReference<Activity_BackupList> mActivity;
        private final File mArchive;
        private final boolean mDeleteArchive;
        private final boolean mIsData;
        /**
         * A fixed cache subfolder, cleared before each unpack and reused by every restore.
         */
        private final File mTempDir;
        /**
         * mVcard and mError are set in doInBackground and read in onPostExecute.
         */
        private File mVcard = null;
        private String mError = "";
        private ProgressDialog mDialog;

        RestoreTask(Activity_BackupList activity, File archive, boolean deleteArchive) {
            mActivity = new WeakReference<>(activity);
            mArchive = archive;
            mDeleteArchive = deleteArchive;
            mIsData = Preference_BackupRestoreMain.BACKUP_RESTORE_TYPE_DATA.equals(activity.mBackupType);
            mTempDir = new File(activity.getCacheDir(), "restore");
        }

        @Override
        protected void onPreExecute() {
            // Failing to show the dialog is logged, and the restore goes on without it.
            try {
                mDialog = new ProgressDialog(mActivity.get());
                mDialog.setTitle(R.string.msg_restoring_backup);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                Log.e("BackupList.restore", e.toString());
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Leftovers of an earlier restore are removed, so only this archive's entries are
                // looked at.
                deleteTree(mTempDir);
                //noinspection ResultOfMethodCallIgnored
                mTempDir.mkdirs();
                ZipFile zipFile = new ZipFile(mArchive.getAbsolutePath());
                // The password is set only when the archive reports it is encrypted.
                if (zipFile.isEncrypted()) zipFile.setPassword(Backup_Data.ZIP_PWD);
                zipFile.extractAll(mTempDir.getAbsolutePath());

                File[] extracted = mTempDir.listFiles();
                // Covers both an unreadable folder (null) and an archive with no entries.
                if (extracted == null || extracted.length == 0) {
                    mError = "Empty backup";
                    return false;
                }
                if (mIsData) {
                    restoreData(extracted);
                } else {
                    for (File file : extracted) {
                        // Only top-level files are checked, case-insensitively; when several
                        // match, the last one in listing order wins.
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".vcf")) mVcard = file;
                    }
                    if (mVcard == null) {
                        mError = "No contacts in this backup";
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                // String.valueOf turns a null message into "null" instead of throwing.
                mError = String.valueOf(e.getMessage());
                Log.e("BackupList.restore", mError);
            } finally {
                // The finally block deletes a downloaded archive after success, failure or an
                // exception alike.
                if (mDeleteArchive) //noinspection ResultOfMethodCallIgnored
                    mArchive.delete();
            }
            // Reached only after an exception.
            return false;
        }

        /**
         * Runs on the background thread; the activity is needed only for getDatabasePath.
         */
        private void restoreData(File[] extracted) {
            Activity_BackupList activity = mActivity.get();
            // The shared connection is closed so the files can be replaced; the app restarts
            // afterwards and opens them again.
            try {
                if (ActivityEx.Db != null) ActivityEx.Db.close();
            } catch (Exception ignored) {
            }
            ActivityEx.Db = null;
            File audioDir = new File(DirHelper.DIR_AUDIOS);
            for (File file : extracted) {
                if (file.isDirectory()) {
                    // Only a folder named like the last part of DIR_AUDIOS is copied, and other
                    // folders are skipped. Audio files missing from the backup stay where they
                    // are.
                    if (file.getName().equals(audioDir.getName())) {
                        //noinspection ResultOfMethodCallIgnored
                        audioDir.mkdirs();
                        File[] audios = file.listFiles();
                        if (audios != null) {
                            // Copies one level only, each file under its own name.
                            for (File audio : audios) Util.copyFile(audio, new File(audioDir, audio.getName()), false);
                        }
                    }
                } else {
                    // Each top-level file is taken as a database of the same name in the app's
                    // database folder.
                    File target = activity.getDatabasePath(file.getName());
                    //noinspection ResultOfMethodCallIgnored
                    target.getParentFile().mkdirs();
                    // SQLite side files are removed so that stale journal or WAL content is not
                    // applied to the replaced database.
                    for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
                        //noinspection ResultOfMethodCallIgnored
                        new File(target.getPath() + suffix).delete();
                    }
                    Util.copyFile(file, target, false);
                }
            }
            // Removed only after a data restore; for contacts the folder stays, since the vCard is
            // opened from it.
            deleteTree(mTempDir);
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            Activity_BackupList activity = mActivity.get();
            try {
                // Dismissed before the null check, because the dialog holds its own reference.
                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            } catch (Exception ignored) {
            }
            // When the activity is gone, no message is shown and the restart is skipped.
            if (activity == null) return;
            if (!restored) {
                MsgHelper.showMessage(activity, activity.getString(R.string.msg_restore_failed, mError));
                return;
            }
            if (mIsData) {
                // The restart reopens the databases that restoreData closed and replaced.
                PermissionManager.restartApp(activity, true);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A content URI from Activity_Browse.getUriForFile, with a read grant, lets
                    // the contacts app read the cache file.
                    intent.setDataAndType(Activity_Browse.getUriForFile(activity, mVcard), "text/x-vcard");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    MsgHelper.showMessage(activity, activity.getString(R.string.msg_restore_failed, e.getMessage()));
                }
            }
        }

        /**
         * Deletes depth-first, because File.delete fails on a folder that is not empty; a plain
         * file gives null children.
         */
        private static void deleteTree(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results of activities the Drive helper started back to it; only in cloud mode,
        // where it exists.
        if (mDriveHelper != null) mDriveHelper.handleResult(requestCode, resultCode, data);
    }
}
