/*
 * Bridges files and other apps through intents. uriToPathX turns a content URI into a filesystem
 * path by reading a MediaStore data column. getUriForFile picks a FileProvider content URI or a
 * plain file URI depending on PermissionManager.isNOP(), and the camera, open and share helpers
 * use those URIs to start activities. openOrShareFile guesses a MIME type from the file extension
 * when the caller gives none.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class IntentCalls {

    /**
     * Images and videos differ only in which MediaStore DATA column is passed in.
     */
    public static String uriToPathI(Context context, String uri) {
       return uriToPathX(context, MediaStore.Images.Media.DATA, uri);
    }

    public static String uriToPathV(Context context, String uri) {
        return uriToPathX(context, MediaStore.Video.Media.DATA, uri);
    }

    /**
     * Returns the data column of the first row, or "" when the query yields no cursor or no rows.
     * The cursor is closed in the finally block, and exceptions from the query or read are not
     * caught here, so they reach the caller.
     */
    public static String uriToPathX(Context context, String data, String uri) {
        Cursor cursor = context
                .getContentResolver()
                .query(Uri.parse(uri), null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(data));
                }
            } finally {
                try {
                    cursor.close();
                } catch (Throwable ignored) { }
            }
        }

        if (cursor != null)
            cursor.close();
        return "";
    }

    public static Uri getUriForFile(Context context, File file) {
        return PermissionManager.isNOP()
                ? FileProvider.getUriForFile(context, "com.johnnysapp.provider",
                file) : Uri.fromFile(file);
    }

    /**
     * The photo path, img_<millis>.jpg in the temporary image directory, is chosen before launch
     * and returned because the camera writes to EXTRA_OUTPUT. The caller keeps this File to read
     * the image when reqCode comes back.
     */
    public  static File callCameraIntent(Activity activity, int reqCode) {
        File file = new File(DirHelper.DIR_IMG_TMP, "img_" + System.currentTimeMillis() + ".jpg");
        Intent callCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        callCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(callCameraIntent, reqCode);
        return file;
    }

    /**
     * The result arrives in onActivityResult under reqCode with the picked image's URI, which
     * uriToPathI can turn into a path.
     */
    public static void callGalleyImageIntent(Activity activity, int reqCode) {
        Intent callGalleyIntent = new Intent(Intent.ACTION_PICK);
        callGalleyIntent.setType("image/*");
        activity.startActivityForResult(callGalleyIntent, reqCode);
    }

    public static void openAFile(Context context, String filePath, String mime) {
        openAFile(context, new File(filePath), mime);
    }

    public static void openAFile(Context context, File file, String mime) {
        openOrShareFile(Intent.ACTION_VIEW, context, file, mime);
    }

    public static void shareAFile(Context context, String filePath, String mime) {
        shareAFile(context, new File(filePath), mime);
    }

    public static void shareAFile(Context context, File file, String mime) {
        openOrShareFile(Intent.ACTION_SEND, context, file, mime);
    }

    /**
     * Callers pass the Intent.ACTION_VIEW constant to view a file; any other action is built as a
     * send with text and stream extras.
     */
    public static void openOrShareFile(String action, Context context, File file, String mime) {
        try {
            Uri fileUri = PermissionManager.isNOP()
                    ? getUriForFile(context, file) : Uri.fromFile(file);

            Intent openFile = new Intent(action);

            if (mime == null || mime.equals("")) {
                mime = "*/*";
                if (file.isDirectory()) {
                    mime = "resource/folder";
                } else {
                    MimeTypeMap mt = MimeTypeMap.getSingleton();
                    // Spaces are removed only for the extension lookup, because
                    // getFileExtensionFromUrl gives "" for a name containing a space; this way "my
                    // photo.jpg" still yields "jpg".
                    String path = file.getPath().replace(" ", "");
                    if (mt.hasExtension(MimeTypeMap.getFileExtensionFromUrl(path)))
                        mime = mt.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                }
            }

            if (action == Intent.ACTION_VIEW) {
                openFile.setDataAndType(fileUri, mime);
            } else {
                openFile.putExtra(Intent.EXTRA_TEXT, "Shared From " + Lang
                        .getString(context, R.string.app_name));
                openFile.putExtra(Intent.EXTRA_STREAM, fileUri);
                openFile.setType(mime);
            }

            // Needed because context may not be an Activity.
            openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (PermissionManager.isNOP())
                openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // must provide read permission to the intent

            // When no app can handle the intent, the exception is only logged.
            context.startActivity(openFile);
        } catch (Exception ex) {
            Log.e("openAFile", ex.toString());
        }
    }

    /**
     * Uses the same MIME rules as openOrShareFile, but reads the extension from the file's URI
     * string rather than from its path with spaces removed.
     */
    public static String getMime(Context context, File file) {
        String mime;
        if (file.isDirectory()) {
            mime = "resource/folder";
        } else {
            Uri uri = IntentCalls.getUriForFile(context, file);
            MimeTypeMap mt = MimeTypeMap.getSingleton();
            if (mt.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))) {
                mime = mt.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            } else mime = "*/*";
        } return mime;
    }

}
