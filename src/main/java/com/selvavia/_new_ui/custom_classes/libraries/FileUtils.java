/*
 * Copies files on local storage and from content URIs into a directory, creating targets as
 * needed. createAFile and moveFile work on plain File paths. saveAfterPick reads a picked item's
 * display name through the content resolver, checks with isInside that the resulting path stays
 * within the target directory, then streams the bytes there. Each method catches its own failures
 * and gives the caller null or only a log entry, never an exception.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Returns the file named fileName inside the directory dirPath, creating it empty if absent.
     * An existing file is returned untouched, and any failure gives null.
     */
    public static File createAFile(String fileName, String dirPath) {
        try {
            File f = new File(dirPath, fileName);
            if (!f.exists()) f.createNewFile();
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies source to the path to through file channels, then deletes source only when removeOld
     * is set and the copy finished without an exception. A missing source or a directory does
     * nothing. Any I/O error is logged and leaves source in place, though to may already have been
     * created or truncated.
     */
    public static void moveFile(File source, File to, boolean removeOld) {
        try {
            if (source.exists() && source.isFile()) {
                FileInputStream inStream = new FileInputStream(source);
                FileOutputStream outStream;
                try {
                    outStream = new FileOutputStream(to);
                } catch (IOException e) {
                    // Closes the input that is already open before rethrowing, since the finally
                    // below covers only the later block.
                    inStream.close();
                    throw e;
                }
                try {
                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = outStream.getChannel();
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                } finally {
                    inStream.close();
                    outStream.close();
                }
                if (removeOld) source.delete();
            }
        } catch (Exception e) {
            Log.e("moveFile", e.toString());
        }
    }

    public static File saveAfterPick(Context context, Uri uri, File saveDir) {
        return saveAfterPick(context, uri, saveDir.getAbsolutePath());
    }

    /**
     * Returns the saved File, or null if the cursor has no row, the name would land outside
     * saveDir, or any step throws.
     */
    public static File saveAfterPick(Context context, Uri uri, String saveDir) {
        try{
            Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {

                    String displayName = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                    File file = new File(saveDir, displayName);
                    // Rejects display names that climb out of saveDir: a name of ../x under
                    // /sdcard/in resolves to /sdcard/x and gives null before anything is written.
                    if (!isInside(new File(saveDir, "."), file)) return null;
                    InputStream inputStream = context.getContentResolver()
                            .openInputStream(uri);
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            byte[] bytes = new byte[8192];
                            int n;
                            while ((n = inputStream.read(bytes)) != -1) {
                                outputStream.write(bytes, 0, n);
                            }
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    return file;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            Log.e("moveFile", e.toString());
        }
        return null;
    }

    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from matching. Base /a/dir
        // becomes /a/dir/, so /a/dir2/f is rejected while /a/dir/f passes. Both sides are
        // canonical, so . and .. segments and symbolic links are resolved before the comparison.
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
