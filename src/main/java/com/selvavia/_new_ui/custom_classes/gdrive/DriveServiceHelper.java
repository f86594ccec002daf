package main.java.com.selvavia._new_ui.custom_classes.gdrive;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API and opening a
 * file via the Storage Access Framework.
 */
public class DriveServiceHelper {
    /**
     * One thread runs every Drive call from this helper in submission order, so two of its tasks
     * never overlap.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;
    private final GoogleDriveHelper mDriveHelper;
    /**
     * This is a settings key whose value is the Drive folder ID, not the folder ID itself.
     */
    private final String mFolderID;

    public DriveServiceHelper(GoogleDriveHelper driveHelper,Drive driveService, String folderId) {
        mDriveHelper = driveHelper;
        mDriveService = driveService;
        mFolderID = folderId;
    }

    /**
     * Uploads a local file as a zip into the configured Drive folder (or the root if none is set)
     * and returns its file ID.
     */
    public Task<String> createFile(java.io.File lfile, String desc) {
        return Tasks.call(mExecutor, () -> {
            // The key is read when the task runs, so a folder ID saved after construction is used.
            // An unset or empty value sends the upload to "root".
            String folderID = TextUtils.isEmpty(mDriveHelper.settings.getSetting(mFolderID,"")) ? "root" : mDriveHelper.settings.getSetting(mFolderID,"");
            File metadata = new File()
                    .setParents(Collections.singletonList(folderID))
                    .setMimeType("application/zip")
                    .setName(lfile.getName())
                    .setDescription(desc);
            // Content is always declared as application/zip, whatever the file holds.
            FileContent fc = new FileContent("application/zip",lfile);
            File googleFile = mDriveService.files().create(metadata,fc).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    public Task<String> createFolder(String name, String parent) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setName(name)
                    .setParents(Collections.singletonList(parent))
                    .setMimeType("application/vnd.google-apps.folder");
            // Only "id" is requested back, which is all the caller receives.
            File googleFile = mDriveService.files().create(metadata)
                        .setFields("id")
                        .execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting folder creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * Downloads the content of the file identified by {@code fileId} into {@code lfile} and
     * returns that local file.
     */
    public Task<java.io.File> readFile(String fileId, java.io.File lfile) {
        return Tasks.call(mExecutor, () -> {
            // Opened outside the try-with-resources, so the finally closes it. The stream exists
            // only if the request succeeded.
            InputStream initialStream = mDriveService.files().get(fileId).executeMediaAsInputStream();
            try (OutputStream os = new FileOutputStream(lfile)) {
                // Copies in 1 MB chunks; lfile is overwritten, not appended to.
                byte[] buffer = new byte[1024 * 1024];// 1 MB buffer
                int read;
                while ((read = initialStream.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }

            } finally {
                if (initialStream != null) {
                    initialStream.close();
                }
            }

            return lfile;
        });
    }

    /**
     * Opens the file identified by {@code fileId} and returns a {@link Pair} of its name and
     * contents.
     */
    public Task<Pair<String, String>> readFileContent(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            File metadata = mDriveService.files().get(fileId).execute();
            String name = metadata.getName();

            InputStream initialStream = mDriveService.files().get(fileId).executeMediaAsInputStream();
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(initialStream))) {
                // readLine strips line breaks, so lines are joined with no separator: "a\nb"
                // becomes "ab". Bytes are decoded with the platform default charset.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } finally {
                if (initialStream != null) {
                    initialStream.close();
                }
            }

            return Pair.create(name, stringBuilder.toString());
        });
    }

    /**
     * Resolves true on success; any failure fails the task instead, so false is never returned.
     */
    public Task<Boolean> deleteFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            return true;
        });
    }

    /**
     * Replaces the content and name of an existing file; its ID and parents stay as they are.
     */
    public Task<Void> saveFile(String fileId, java.io.File lfile) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setName(lfile.getName());
            FileContent fc = new FileContent("application/zip",lfile);
            mDriveService.files().update(fileId, metadata, fc).execute();
            return null;
        });
    }

    /**
     * Returns a {@link FileList} of the files in the configured Drive folder (or the root if none
     * is set).
     */
    public Task<FileList> queryFiles() {
        // Unlike createFile, the folder setting is read when the task is created, not when it
        // runs.
        String folderID = TextUtils.isEmpty(mDriveHelper.settings.getSetting(mFolderID,"")) ? "root" : mDriveHelper.settings.getSetting(mFolderID,"");
        return Tasks.call(mExecutor, () ->
                mDriveService.files().list()
                        .setFields("files(id,name,description,createdTime,size,mimeType,kind)")
                        .setQ(" '"+folderID+"' in parents ")
                        .setSpaces("drive")
                        .execute());
    }

    /**
     * Returns an {@link Intent} for opening the Storage Access Framework file picker.
     */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The generic type is narrowed by EXTRA_MIME_TYPES, so the picker offers only images,
        // video and audio.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/*",
                "video/*",
                "audio/*"
        });
        return intent;
    }

    /**
     * Opens the file at the {@code uri} returned by a Storage Access Framework {@link Intent}
     * created by {@link #createFilePickerIntent()} using the given {@code contentResolver}.
     */
    public Task<Pair<String, java.io.File>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        return Tasks.call(mExecutor, () -> {
            // The provider's display name becomes the local file name in the cache dir.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            String name;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                               // provider-specific, and might not necessarily be the file name.
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            java.io.File cacheDir = mDriveHelper.mContext.getExternalCacheDir();
            java.io.File lfile = new java.io.File(cacheDir, name);
            // Only a file directly inside the external cache dir passes. Names such as "../x" or
            // "a/b" resolve to another parent and are rejected before anything is written.
            java.io.File canonicalDir = new java.io.File(cacheDir == null ? "" : cacheDir.getPath()).getCanonicalFile();
            if (!canonicalDir.equals(lfile.getCanonicalFile().getParentFile())) {
                throw new IOException("Invalid file name returned for file.");
            }

            InputStream initialStream = contentResolver.openInputStream(uri);
            // Any earlier cache file with the same name is overwritten.
            try (OutputStream os = new FileOutputStream(lfile)) {
                byte[] buffer = new byte[1024 * 1024];// 1 MB buffer
                int read;
                while ((read = initialStream.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                if (initialStream != null) {
                    initialStream.close();
                }
            }

            return Pair.create(name, lfile);
        });
    }
}
