/*
 * Exports every contact that has at least one phone number into a single vCard file, then packs it
 * into a password-protected zip in the same directory. The static backup entry builds a
 * timestamped archive name, picks the target directory, and runs save followed by compress on one
 * instance. save opens the output stream in init, and saveVcardString walks the phone rows while
 * get appends each contact's vCard to that stream. compress hands the vCard to zip4j on a
 * background thread, and waitZip polls it while reporting progress through the shared Backup_Main
 * title and percentage; the plain vCard is deleted only after the zip succeeds.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.johnnysapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

@SuppressWarnings("ALL")
public class Backup_Contact {
    /**
     * Progress title, percentage, file name, settings and Context all come from this object, and
     * this class writes its progress back into it.
     */
    private final Backup_Main mBackupMain;
    private final Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;
    private ZipFile mZipFile;
    /**
     * Set by waitZip and read by compress to check the result once the threaded add has finished.
     */
    private ProgressMonitor mProgressMonitor;
    /**
     * Opened by init and closed at the end of saveVcardString; get writes each vCard into it, so
     * the file is complete only after saveVcardString returns.
     */
    FileOutputStream mFileOutputStream;
    /**
     * Lookup keys already written in this run; each backup creates a fresh instance, so every run
     * starts with an empty set.
     */
    private final Set<String> mSavedLookupKeys = new HashSet<String>();

    /**
     * Returns true only when the vCard was zipped without a zip4j error; any exception along the
     * way yields false. Passing true for restoreToDefaultDir ignores the user's BACKUP_PATH
     * setting.
     */
    public static boolean backup(Backup_Main backupMain, boolean restoreToDefaultDir) {
        try {
            backupMain.mCurrentTitle = "Reading Contacts";
            backupMain.updateProgress(0);
            // Separators are stripped from the date-time text so the name suits a file system: a
            // string shaped like "a-b c:d" becomes "ab_cd" before the .vcf.zip suffix.
            backupMain.mFileName = "contact_backup_" +
                    DateUtils.getDateTimeStr()
                            .replace(":", "")
                            .replace("-", "").
                            replace(" ", "_")
                    + ".vcf.zip";
            // Falls back to DIR_BACKUP when no BACKUP_PATH setting is stored.
            String dirPath = restoreToDefaultDir ? backupMain.mPref.DIR_BACKUP : backupMain.mSettings.getSetting(backupMain.mPref.BACKUP_PATH, backupMain.mPref.DIR_BACKUP);
            File fileDestination = new File(dirPath, backupMain.mFileName);
            // Fixed intermediate name, so a contacts.vcf left over in the same directory is
            // overwritten, because init opens it with append set to false.
            File vcfFile = new File(dirPath, "contacts.vcf");
            Backup_Contact backupContact = new Backup_Contact(backupMain);
            // save catches its own exceptions, so compress runs even if reading contacts failed,
            // and it zips whatever was written.
            backupContact.save(vcfFile);
            return backupContact.compress(fileDestination, vcfFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Backup_Contact(Backup_Main backupMain) {
        mBackupMain = backupMain;
        // reset runs before Contact is read, so mPref gets the key set as it stands after the
        // reset.
        Preference_BackupRestoreMain.PrefKey.reset();
        mPref = Preference_BackupRestoreMain.PrefKey.Contact;
    }

    private boolean compress(File fileDestination, File fileSource) {
        try {
            mZipFile = new ZipFile(fileDestination.getAbsolutePath());
            // In thread mode addFile returns at once and the work runs in the background, so
            // waitZip must run before the result is checked.
            mZipFile.setRunInThread(true);
            ZipParameters zipParameters = new ZipParameters();
            // deflate, ultra level, AES-256 encryption
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            // Same password constant as the data backup, so both archive types open with one key.
            zipParameters.setPassword(Backup_Data.ZIP_PWD);
            mZipFile.addFile(fileSource, zipParameters);
            waitZip(); // wait
            // After waitZip the monitor is no longer busy, so getResult reflects the finished add.
            if (mProgressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                if (mProgressMonitor.getException() != null) {
                    mProgressMonitor.getException().printStackTrace();
                }
                return false;
            } else {
                // The unencrypted vCard is removed only on success; on failure it stays in the
                // backup directory.
                fileSource.delete();
                return true;
            }
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks the calling thread, polling until the state leaves STATE_BUSY; on each pass it maps
     * zip4j's current operation to a localized title and pushes getPercentDone to Backup_Main.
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
    }


    private void init(File file) {
        try {
            if (file.exists()) {
                file.createNewFile();
            }
            // With append set to false, any previous content is truncated; if opening fails, the
            // exception is only printed.
            mFileOutputStream = new FileOutputStream(file, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload for a path string; errors are printed, not thrown.
     */
    public void save(String path) {
        try {
            save(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save(File file) {
        try {
            init(file);
            saveVcardString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Phone.CONTENT_URI has one row per phone number, so a contact with two numbers appears twice;
     * get writes each contact's vCard only once.
     */
    private void saveVcardString() {
        // No projection, selection or sort order is given, so every phone row of every contact is
        // returned.
        Cursor phones = mBackupMain.getContext().getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);

        // A null cursor or zero rows skips straight to closing the output stream, which leaves an
        // empty vCard file.
        if (phones != null && phones.getCount() > 0) {
            phones.moveToFirst();
            int i = 0;
            int count = phones.getCount();
            // i counts cursor rows, not contacts. With a count of 3, integer division gives 33, 66
            // and 100 percent, even when get skips duplicate rows.
            while (i < count) {
                i++;
                mBackupMain.mCurrentTitle = "Reading Contacts " + i + "/" + count + ". ";
                mBackupMain.updateProgress(i * 100 / count);
                get(phones);
                phones.moveToNext();
            }
        } else {
            Log.d("TAG", "No Contacts in Your Phone");
        }
        if (phones != null) {
            phones.close();
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void get(Cursor phones) {
        // Each phone row carries its contact's LOOKUP_KEY, which also addresses that contact's
        // vCard URI.
        String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        // Set.add returns false for a key already seen, which is how later rows of the same
        // contact are skipped.
        if (!mSavedLookupKeys.add(lookupKey)) {
            return;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd = null;
        try {
            // The provider renders the contact as vCard text, so reading the whole stream gives
            // one complete card.
            fd = mBackupMain.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
            final FileInputStream fis = fd.createInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while (-1 != (n = fis.read(buf)))
                output.write(buf, 0, n);
            fis.close();

            byte[] contactByteArray = output.toByteArray();
            // Cards are appended back to back in one file, so the output is a multi-contact vCard.
            mFileOutputStream.write(contactByteArray);
        } catch (Exception e) {
            // A failure for one contact is printed, and the loop moves on to the next row.
            e.printStackTrace();
        } finally {
            // The descriptor is closed whether or not the copy succeeded.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
