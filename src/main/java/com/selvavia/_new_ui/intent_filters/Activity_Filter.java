/*
 * Receives a file or text that another app shares or opens with this one, resolves it to a
 * readable local file path, and hands that path to a subclass through runAfter. Subclasses set
 * imageOnly, fileOnly and runAfter before calling super.onCreate, because onCreate reads them at
 * once. A URI goes through a storage permission request, then readUriContents, then validateAfter.
 * Shared text is written to a cache file and goes straight to validateAfter. Each failure path
 * finishes the activity.
 */
package main.java.com.selvavia._new_ui.intent_filters;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.johnnysapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_Filter extends ActivityEx {
    /**
     * Absolute path of the resolved file, set by readUriContents or, for shared text, to the cache
     * file.
     */
    public String filePath = "";
    public File file = null;
    /**
     * fileOnly refuses text-only shares, and imageOnly refuses any MIME type whose top-level part
     * is not "image". bContinue turns true once a path is resolved, and runAfter checks it.
     */
    public boolean bContinue = false, fileOnly = true, imageOnly = false;
    public Runnable runAfter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bContinue = false;

        try {
            if (!LicenseManager.allowAppToRun()) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_start));
                finish();
                return;
            }

            if (imageOnly) {
                // Only the part before the slash is compared: "image/jpeg" gives "image" and
                // passes, while "text/plain" is refused.
                if (!"image".equalsIgnoreCase(getIntent().getType().split("/")[0])) {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_type_cannot_process));
                    finish();
                    return;
                }
            }

            Uri uri = null;
            // ACTION_SEND carries the content in EXTRA_STREAM. Any other action carries it as the
            // intent data.
            if (getIntent().getAction() == Intent.ACTION_SEND) {
                uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            } else {
                uri = getIntent().getData();
            }

            filePath = "";

            if (uri != null) {
                final Uri uriFile = uri;
                PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
                    @Override
                    public void afterResult(int requestCode) {
                        // Any request code other than 2 goes on to read the URI. With 2 the
                        // callback does nothing.
                        if (requestCode != 2) {
                            readUriContents(uriFile);
                        }
                    }
                }).request(PermissionManager.PERMISSION_STORAGE);
                // Returning here skips the finish() at the end, so the activity stays open until
                // the permission callback runs.
                return;
            } else if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                if (fileOnly) {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_invalid_selection));
                    finish();
                    return;
                }

                String rawString = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                // Every text share uses the same cache file name, so each share overwrites the
                // last.
                File outFile = new File(getCacheDir(), "share.contents.tmp");
                filePath = outFile.getAbsolutePath();
                if (!writeFile(outFile, rawString)) {
                    finish();
                    return;
                }
                validateAfter();
                return;
            } else {
                finish();
                return;
            }
        } catch (Exception e) {
            Log.e("IntentFilter.onCreate", e.toString());
        }
        finish();
    }

    public void readUriContents(Uri uri) {
        String uriScheme = uri.getScheme();
        // A content URI is resolved through the MediaStore DATA column, and the value in the first
        // row becomes the path.
        if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            try {
                int column_index= cursor == null ? -1 : cursor.getColumnIndex(proj[0]);
                // A null cursor, a missing column or an empty result ends the activity. The
                // finally block still closes any cursor.
                if (column_index < 0 || !cursor.moveToFirst()) {
                    finish();
                    return;
                }
                filePath = cursor.getString(column_index);
                bContinue = true;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {}
                }
            }
        } else if (uriScheme.equals(ContentResolver.SCHEME_FILE)) {
            String decodedPath = uri.getPath();
            String encodedPath = uri.getEncodedPath();
            // Example: for "/sdcard/My%20File.txt" the decoded path "/sdcard/My File.txt" differs,
            // so the encoded path is decoded. When the two match, the encoded path is kept as it
            // is.
            decodedPath = decodedPath.equalsIgnoreCase(encodedPath) ? (encodedPath) : Uri.decode(encodedPath);
            filePath = decodedPath;
            bContinue = true;
        } else {
            finish();
            return;
        }
        validateAfter();
    }

    public void validateAfter() {
        File f = new File(filePath);
        // A missing or unreadable path, or a directory, finishes the activity without running
        // runAfter.
        if (!(f.exists() && f.isFile() && f.canRead())) {
            finish();
            return;
        }
        bContinue = true;
        if (bContinue && runAfter != null) {
            runAfter.run();
        }
    }

    public String readFile(String filePath) {
        return readLines(filePath, 0);
    }

    // Reads up to the given number of lines; zero or less reads the whole file
    public String readLines(String filePath, int lines) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "";
            }

            // Each line gets a newline, and the final trim drops the last one together with any
            // leading or trailing whitespace of the whole text.
            StringBuffer fullData = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            int i = 0;
            do {
                line = reader.readLine();
                if (line == null)
                    break;

                i++;
                fullData.append(line + "\n");
            } while ((lines <= 0) || (i < lines));
            reader.close();
            return fullData.toString().trim();
        } catch (Exception e) {
            Log.e("readLines", e.toString());
            return "";
        }
    }

    public boolean writeFile(File file, String data) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter without append truncates, so the old contents of an existing file are
            // replaced.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(data);
            bw.close();
            return true;
        } catch (Exception exx) {
            // A failure is logged and returned as false, which makes the caller finish.
            Log.e("writeFile", exx.toString());
        }
        return false;
    }
}
