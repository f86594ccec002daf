/*
 * Connects an Activity to Google Drive for backup files. requestSignIn launches the Google sign-in
 * screen, and the host activity must pass its results to handleResult. On success the account
 * email is stored in Settings, and loginWithAccount builds a Drive client, wraps it in a
 * DriveServiceHelper and creates the app's folder tree, saving each folder ID under a GDRIVE_*
 * settings key. The file operations skip the Drive call until that helper exists. Their results
 * arrive asynchronously through Task listeners and are published in mLastFileList or
 * mLastSavedFile before the caller's Runnable runs.
 */
package main.java.com.selvavia._new_ui.custom_classes.gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;

public class GoogleDriveHelper  {
    private static final String TAG = "MainActivity";

    /**
     * Request code for google sign-in
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Request code for the Storage Access Framework file picker.
     */
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;

    /**
     * Receives the picked file; set by openFilePicker and called later from openFileFromFilePicker
     * once the copy finishes.
     */
    private FilePickHelper mFilePickHelper;

    /**
     * Stored by requestSignIn and run on every way the sign-in result ends: cancelled, failed, or
     * succeeded after loginWithAccount.
     */
    private Runnable mRunAfterSignin = null;

    /**
     * Stays null until loginWithAccount runs, and each Drive operation below checks it first.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Must be an Activity for requestSignIn and openFilePicker, which cast it to start activities
     * for a result.
     */
    public final Context mContext;
    /**
     * Holds the account email and folder IDs; DriveServiceHelper reads the folder ID from it
     * through this field.
     */
    public Settings settings;

    /**
     * Chooses the PrefKey entry for the account and, in loginWithAccount, which folder key is
     * used.
     */
    String mType; /* contact/data/media_data */
    /**
     * A settings key name, not a folder ID; it stays null when mType matches none of the three
     * cases.
     */
    String mFolderIdPref;

    /**
     * Null until a query succeeds, and null again while a new query runs or after it fails.
     */
    public ArrayList<ContentValues> mLastFileList = null;
    /**
     * Empty until an upload succeeds, then holds the new Drive file ID.
     */
    public String mLastSavedFile = "";

    /**
     * Only opens Settings on ActivityEx.Db; signing in and building the Drive client happen later.
     */
    public GoogleDriveHelper(Context context, String type) {
        this.mContext = context;
        settings = new Settings(mContext, ActivityEx.Db);
        this.mType = type;
    }

    /**
     * Creates the app folder under root, Backup under it holding Data and Contacts, and Images
     * under the app folder. The full tree is built only when no app folder ID is saved; otherwise
     * only a missing Images folder is created again.
     */
    public void initFolders() {
        try {
            if (TextUtils.isEmpty(settings.getSetting("GDRIVE_APP_FOLDER", ""))) {
                // The app folder name depends on ActivityEx.isAppMM. Child folders need the
                // parent's ID, so they are created inside its success listener.
                mDriveServiceHelper.createFolder(ActivityEx.isAppMM(mContext) ? "MothersApp" : "JohnnysApp", "root")
                        .addOnSuccessListener(appFol -> {
                            settings.setSetting("GDRIVE_APP_FOLDER", appFol);
                            mDriveServiceHelper.createFolder("Backup", appFol).addOnSuccessListener(backFol -> {
                                settings.setSetting("GDRIVE_BACKUP_FOLDER", backFol);
                                // Data and Contacts need the Backup folder's ID, so they wait for
                                // its creation.
                                createFolder("Data","GDRIVE_DATA_FOLDER",backFol);
                                createFolder("Contacts","GDRIVE_CONTACT_FOLDER",backFol);
                            }).addOnFailureListener(exception -> Log.e(TAG, "Couldn't create file.", exception));
                            // Images needs only the app folder ID, so its creation runs alongside
                            // the Backup branch.
                            createFolder("Images","GDRIVE_MEDIA_FOLDER",appFol);
                        })
                        .addOnFailureListener(exception -> Log.e(TAG, "Couldn't create file.", exception));
            } else {
                if (TextUtils.isEmpty(settings.getSetting("GDRIVE_MEDIA_FOLDER", ""))) {
                    createFolder("Images","GDRIVE_MEDIA_FOLDER",settings.getSetting("GDRIVE_APP_FOLDER",""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the new folder ID under folderIDPref only when the task succeeds. A failure is just
     * logged, so the key stays empty.
     */
    private void createFolder(String folderName, String folderIDPref, String folParent) {
        try {
            mDriveServiceHelper.createFolder(folderName, folParent)
                    .addOnSuccessListener(fol -> settings.setSetting(folderIDPref, fol))
                    .addOnFailureListener(exception -> Log.e(TAG, "Couldn't create file.", exception));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form, without signing out first.
     */
    public void requestSignIn(Runnable runAfterSignin) {
        requestSignIn(runAfterSignin,false);
    }

    /**
     * With logout true, the cached Google sign-in is cleared before the sign-in screen is
     * launched.
     */
    public void requestSignIn(Runnable runAfterSignin, boolean logout) {
        this.mRunAfterSignin = runAfterSignin;
        Log.d(TAG, "Requesting sign-in");

        // Asks for the email and the DRIVE_FILE scope, which is the same scope the credential in
        // loginWithAccount uses.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(mContext, signInOptions);

        if (logout) {
            client.signOut();
        }
        // The result of the sign-in Intent is handled in onActivityResult.
        ((Activity)mContext).startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Returns true for the two request codes it consumes and false for any other, so the caller
     * can handle the rest. A cancelled sign-in still runs the stored callback; a cancelled picker
     * does nothing.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else {
                    mRunAfterSignin.run();
                }
                return true;

            case REQUEST_CODE_OPEN_DOCUMENT:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        openFileFromFilePicker(uri);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Handles the {@code result} of a completed sign-in flow.
     */
    private void handleSignInResult(Intent result) {
        // On success the email is saved under this type's BACKUP_ACCOUNT key. loginWithAccount
        // runs before the callback, so the callback already finds mDriveServiceHelper set.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());
                    // Use the authenticated account to sign in to the Drive service.
                    if (!TextUtils.isEmpty(googleAccount.getEmail())) {settings.setSetting(Preference_BackupRestoreMain.PrefKey.getBy(mType).BACKUP_ACCOUNT,googleAccount.getEmail());}
                    loginWithAccount();
                    mRunAfterSignin.run();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to sign in.", exception);
                    mRunAfterSignin.run();
                });
    }

    /**
     * Reads the account from settings rather than from the sign-in result. A saved account can
     * therefore be reused without repeating the sign-in flow.
     */
    public void loginWithAccount() {
        String googleAccount = settings.getSetting(Preference_BackupRestoreMain.PrefKey.getBy(mType).BACKUP_ACCOUNT,"");
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        mContext, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(new Account(googleAccount,"com.google"));
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Google Drive API - Johnnysapp")
                        .build();
        // Maps the type to the settings key that holds the folder ID, e.g. "contact" maps to
        // GDRIVE_CONTACT_FOLDER.
        switch (mType) {
            case "contact":
                mFolderIdPref  = "GDRIVE_CONTACT_FOLDER";
                break;
            case "data":
                mFolderIdPref  = "GDRIVE_DATA_FOLDER";
                break;
            case "media_data":
                mFolderIdPref  = "GDRIVE_MEDIA_FOLDER";
                break;
        }
        // The DriveServiceHelper encapsulates all REST API and SAF functionality.
        // Its instantiation is required before handling any onClick actions.
        mDriveServiceHelper = new DriveServiceHelper(this,googleDriveService,mFolderIdPref);
        // Folder creation is asynchronous. Until the folder ID is saved, DriveServiceHelper finds
        // an empty setting and uses "root".
        initFolders();
    }

    /**
     * Opens the Storage Access Framework file picker using {@link #REQUEST_CODE_OPEN_DOCUMENT}.
     */
    public void openFilePicker(FilePickHelper filePickHelper) {
        // Does nothing before loginWithAccount has run.
        if (mDriveServiceHelper != null) {
            this.mFilePickHelper = filePickHelper;
            Log.d(TAG, "Opening file picker.");

            Intent pickerIntent = mDriveServiceHelper.createFilePickerIntent();

            // The result of the SAF Intent is handled in onActivityResult.
            ((Activity)mContext).startActivityForResult(pickerIntent, REQUEST_CODE_OPEN_DOCUMENT);
        }
    }

    /**
     * Opens a file from its {@code uri} returned from the Storage Access Framework file picker
     * initiated by {@link #openFilePicker(FilePickHelper)}.
     */
    private void openFileFromFilePicker(Uri uri) {
        if (mDriveServiceHelper != null) {
            Log.d(TAG, "Opening " + uri.getPath());

            // The helper copies the picked content into the external cache directory; the callback
            // gets the display name and that local copy.
            mDriveServiceHelper.openFileUsingStorageAccessFramework(mContext.getContentResolver(), uri).addOnSuccessListener(nameAndFile -> {
                if (mFilePickHelper != null) {
                    mFilePickHelper.onOpen(nameAndFile.first,nameAndFile.second);
                }
            }).addOnFailureListener(exception ->
                    Log.e(TAG, "Unable to open file from picker.", exception));
        }
    }

    /**
     * Downloads the file identified by {@code fileId} into {@code lfile} and then runs
     * {@code runAfterSuccess}.
     */
    public void readFile(String fileId, File lfile, Runnable runAfterSuccess) {
        // The callback runs only when the download succeeds; a failure is only logged.
        if (mDriveServiceHelper != null) {
            Log.d(TAG, "Reading file " + fileId);

            mDriveServiceHelper.readFile(fileId,lfile).addOnSuccessListener(savedFile -> {
                runAfterSuccess.run();
            }).addOnFailureListener(exception ->
                    Log.e(TAG, "Couldn't read file.", exception));
        }
    }

    /**
     * Deletes the file identified by {@code fileId} and runs {@code runAfterSuccess} whether or
     * not the deletion succeeded.
     */
    public void deleteFile(String fileId, Runnable runAfterSuccess) {
        // The callback runs whether the deletion succeeds or fails.
        if (mDriveServiceHelper != null) {
            Log.d(TAG, "Reading file " + fileId);

            mDriveServiceHelper.deleteFile(fileId).addOnSuccessListener(deleted -> {
                runAfterSuccess.run();
            }).addOnFailureListener(exception -> {
                runAfterSuccess.run();
                Log.e(TAG, "Couldn't read file.", exception);
            });
        }
    }

    /**
     * Uploads {@code localFile} to Drive and stores the new file ID in {@link #mLastSavedFile}.
     */
    public void saveFile(File localFile, Runnable runAfterSuccess) {
        // Cleared first so a caller never sees the ID from an earlier upload. mType is passed as
        // the file description, which query later returns as "fullname".
        mLastSavedFile = "";
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.createFile(localFile, mType).addOnSuccessListener(fileId -> {
                mLastSavedFile = fileId;
                runAfterSuccess.run();
            })
                    .addOnFailureListener(exception -> Log.e(TAG, "Couldn't create file.", exception));
        }
    }

    /**
     * Queries the Drive REST API for the files in this type's folder and stores them in
     * {@link #mLastFileList}.
     */
    public void query(String type, Runnable runAfterSuccess) {
        // Every outcome runs the callback: success, failure, or no helper. Callers tell them apart
        // by whether mLastFileList is null.
        mLastFileList = null;
        if (mDriveServiceHelper != null) {
            Log.d(TAG, "Querying for files.");

            mDriveServiceHelper.queryFiles()
                    .addOnSuccessListener(fileList -> {
                        mLastFileList = new ArrayList<>();
                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                            // For type "data", only names that do not start with "contact_" and do
                            // end with ".kbf.crypt" are kept, e.g. "a.kbf.crypt". For "contact",
                            // names must start with "contact_" and end with ".vcf.zip", e.g.
                            // "contact_1.vcf.zip". Any other type keeps every file.
                            if (!((TextUtils.equals(type,"data") && (file.getName().startsWith("contact_") || !file.getName().endsWith(".kbf.crypt")))
                            || (TextUtils.equals(type,"contact") && (!file.getName().startsWith("contact_") || !file.getName().endsWith(".vcf.zip"))))
                            ) {
                                ContentValues fileRow = new ContentValues();
                                fileRow.put("name", file.getName());
                                // "path" carries the Drive file ID, which readFile and deleteFile
                                // take as fileId.
                                fileRow.put("path", file.getId());
                                fileRow.put("size", file.getSize());
                                fileRow.put("fullname", file.getDescription());

                                Calendar c = Calendar.getInstance();
                                // Converts Drive's createdTime (milliseconds) into a formatted
                                // local date string.
                                c.setTimeInMillis(file.getCreatedTime().getValue());
                                fileRow.put("time",DateUtils.getDateTimeStr(c.getTime()));
                                mLastFileList.add(fileRow);
                            }
                        }
                        if (runAfterSuccess != null) {runAfterSuccess.run();}
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Unable to query files.", exception);
                        if (runAfterSuccess != null) {runAfterSuccess.run();}
                    });
        } else {
            if (runAfterSuccess != null) {runAfterSuccess.run();}
        }
    }
    /**
     * Implemented by callers of openFilePicker to receive the picked file's display name and its
     * local cached copy.
     */
    public interface FilePickHelper {
        void onOpen(String name, File file);
    }
}
