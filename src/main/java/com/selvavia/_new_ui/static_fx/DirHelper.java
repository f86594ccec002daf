/*
 * Builds absolute paths for the app's storage folders into static fields and creates those folders
 * on disk. createSubDirs must run before any path field is read, since every field except
 * DIR_SEPARATOR stays null until it is set there. Most folders sit under PROGRAM_DIR, while audio,
 * vcf and temp live in the app's internal files and cache directories. LogHelper reads DIR_LOGS
 * and APP_NAME from here.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class DirHelper {

    /**
     * All null until createSubDirs assigns them; readers must not cache them earlier.
     */
    public static String PROGRAM_DIR, DIR_IMAGES, DIR_PRAYERS, DIR_IMG_TMP,
            DIR_BACKUP_DATA, DIR_BACKUP_CONTACTS, DIR_LOGS, DIR_AVATAR,
            DIR_LULLABIES, DIR_MILESTONE, DIR_MEDIA, DIR_AUDIOS, DIR_VCF, DIR_TEMP, DIR_DOCS;
    public static String APP_NAME, DIR_SEPARATOR = "/";

    /**
     * Uses mkdir, which makes only the last path segment, so the parent must already exist.
     * Returns true when the folder is already present, and false when mkdir fails or throws.
     */
    public static boolean createSubDir(final String DIR_NAME) {
        boolean created = true;
        try {
            final File newFolder = new File(DIR_NAME);
            if (!newFolder.exists()) created = newFolder.mkdir();
        } catch (Exception e) {
            created = false;
            Log.d("No Write Permission", e.toString());
        }
        return created;
    }

    public static void createSubDirs(final Context caller) {
        try {
            // This name is both the shared-storage folder name and the default log file name in
            // LogHelper.
            APP_NAME = ActivityEx.isAppMM(caller) ? "MotherCare" : "JohnnysApp";

            // shared storage when permitted, otherwise the app-specific external directory
            if (PermissionManager.hasSelfPermission(caller, PermissionManager.PERMISSION_STORAGE))
                PROGRAM_DIR = Environment.getExternalStorageDirectory() + DIR_SEPARATOR + APP_NAME;
            else PROGRAM_DIR = (caller.getExternalFilesDir("data")).getAbsolutePath();

            // Each child path is PROGRAM_DIR plus "/" plus a fixed name, e.g.
            // "<PROGRAM_DIR>/images".
            DIR_IMAGES = PROGRAM_DIR + DIR_SEPARATOR + "images";
            DIR_DOCS = PROGRAM_DIR + DIR_SEPARATOR + "documents";
            DIR_MEDIA = PROGRAM_DIR + DIR_SEPARATOR + "media";
            DIR_PRAYERS = PROGRAM_DIR + DIR_SEPARATOR + "prayers";
            DIR_IMG_TMP = PROGRAM_DIR + DIR_SEPARATOR + "images_cache";
            DIR_BACKUP_DATA = PROGRAM_DIR + DIR_SEPARATOR + "backup";
            DIR_BACKUP_CONTACTS = PROGRAM_DIR + DIR_SEPARATOR + "contacts";
            DIR_LOGS = PROGRAM_DIR + DIR_SEPARATOR + "logs";
            DIR_AVATAR = PROGRAM_DIR + DIR_SEPARATOR + "avatar";
            DIR_LULLABIES = PROGRAM_DIR + DIR_SEPARATOR + "lullabies";
            DIR_MILESTONE = PROGRAM_DIR + DIR_SEPARATOR + "milestones";

            // local
            DIR_AUDIOS = caller.getFilesDir() + DIR_SEPARATOR + "audio";
            DIR_VCF = caller.getCacheDir().getAbsolutePath() + DIR_SEPARATOR + "vcf";
            DIR_TEMP = caller.getCacheDir().getAbsolutePath() + DIR_SEPARATOR + "temp";

            // Results are ignored, so a failed folder shows up only as a log line and later writes
            // into it fail.
            createSubDir(caller.getFilesDir().getAbsolutePath());
            // PROGRAM_DIR is created before its children because mkdir makes one level at a time.
            createSubDir(PROGRAM_DIR);
            createSubDir(DIR_IMAGES);
            createSubDir(DIR_DOCS);
            createSubDir(DIR_MEDIA);
            createSubDir(DIR_PRAYERS);
            createSubDir(DIR_IMG_TMP);
            createSubDir(DIR_BACKUP_DATA);
            createSubDir(DIR_BACKUP_CONTACTS);
            createSubDir(DIR_AVATAR);
            createSubDir(DIR_LULLABIES);
            createSubDir(DIR_MILESTONE);
            // ".nomedia" makes the Android media scanner skip these folders; the folders must
            // exist first.
            FileUtils.createAFile(".nomedia", DIR_IMG_TMP);
            FileUtils.createAFile(".nomedia", DIR_AVATAR);
            FileUtils.createAFile(".nomedia", DIR_MILESTONE);

            createSubDir(DIR_LOGS);
            createSubDir(DIR_AUDIOS);
            createSubDir(DIR_VCF);
            createSubDir(DIR_TEMP);
        }
        catch (Exception e) {
            // getExternalFilesDir can return null, and the resulting exception skips all later
            // steps, leaving later fields unset.
            e.printStackTrace();
        }
    }
}
