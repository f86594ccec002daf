/*
 * Moves this app's data from another package that contains this same activity. The sending side
 * zips the files, databases and shared_prefs folders into a cache file and returns its URI
 * together with two preference sets. On the receiving side, tryMigration starts that activity in
 * the other package. handleMigration then unpacks the returned archive over this app's data
 * folder, renames the default preferences file and resets two settings.
 */
package main.java.com.selvavia._new_ui.intent_filters;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Map;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PackageFinder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Activity_MigrateImport extends Activity {
    public static final String MIGRATION_ACTION = "com.johnnysapp.migrate.GET_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An old archive is deleted first so the zip starts empty. It goes to the internal
            // cache when PermissionManager.isNOP() is true, and to the external cache otherwise.
            File fileMigrate = new File(PermissionManager.isNOP() ? getCacheDir() : getExternalCacheDir(), "data.migrate");
            if (fileMigrate.exists()) {
                fileMigrate.delete();
            }

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
            parameters.setEncryptFiles(false);
            ZipFile zipFile = new ZipFile(fileMigrate.getAbsolutePath());
            zipFile.addFolder(getFilesDir().getAbsolutePath(), parameters);
            // The sibling folders are found by text replacement: "/data/data/pkg/files" becomes
            // "/data/data/pkg/databases" and "/data/data/pkg/shared_prefs".
            zipFile.addFolder(getFilesDir().getAbsolutePath().replace("files", "databases"), parameters);
            zipFile.addFolder(getFilesDir().getAbsolutePath().replace("files", "shared_prefs"), parameters);

            Uri uriMigrateFile = null;
            // Under isNOP() the archive is shared as a content URI from
            // Activity_Browse.getUriForFile, with a read grant added below. Otherwise a plain file
            // URI is returned.
            if (PermissionManager.isNOP()) {
                uriMigrateFile = Activity_Browse.getUriForFile(this, fileMigrate);
            } else {
                uriMigrateFile = Uri.fromFile(fileMigrate);
            }

            Intent intent = new Intent();
            // The default and "app_rater" preferences travel as Bundles. The archive URI is sent
            // both as an extra string and as the intent data.
            intent.putExtra("shared_pref", getPrefKeysValues(Pref.init(this).prefs));
            intent.putExtra("app_rater", getPrefKeysValues(getSharedPreferences("app_rater", MODE_PRIVATE)));
            intent.putExtra("migration_file", uriMigrateFile.toString());
            intent.setData(uriMigrateFile);
            if (PermissionManager.isNOP())
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while zipping or sharing returns RESULT_CANCELED with no data.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Copies each preference into a Bundle by its runtime type. Integer, Float, Double and Boolean
     * keep their types, and anything else, such as a Long or a string set, becomes its toString()
     * text.
     */
    private Bundle getPrefKeysValues(SharedPreferences preferences) {
        Bundle bundle = new Bundle();
        for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer)
                bundle.putInt(entry.getKey(), (int)entry.getValue());
            else if (entry.getValue() instanceof Float)
                bundle.putFloat(entry.getKey(), (float)entry.getValue());
            else if (entry.getValue() instanceof Double)
                bundle.putDouble(entry.getKey(), (double)entry.getValue());
            else if (entry.getValue() instanceof Boolean)
                bundle.putBoolean(entry.getKey(), (boolean)entry.getValue());
            else
                bundle.putString(entry.getKey(), entry.getValue().toString());
        }
        return bundle;
    }


    public static boolean tryMigration(Activity activity) {
        try {
            String migrate_package = ActivityEx.isAppMM(activity) ? "com.atoz.mother" : "com.atoz.johnnysapp";
            boolean bMigrateAppExists = PackageFinder.findEx(activity, migrate_package);
            if (bMigrateAppExists) {
                Intent intentAppMigrate = new Intent();
                intentAppMigrate.setPackage(migrate_package);
                // The explicit component names this same class inside the other package, so the
                // onCreate above builds the archive there.
                ComponentName intentComponentNameMigrate = new ComponentName(migrate_package, "main.java.com.selvavia._new_ui.intent_filters.Activity_MigrateImport");
                intentAppMigrate.setComponent(intentComponentNameMigrate);
                intentAppMigrate.addCategory(Intent.CATEGORY_DEFAULT);
                intentAppMigrate.setAction(MIGRATION_ACTION);
                intentAppMigrate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAppMigrate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The archive returns to the caller's onActivityResult under
                // ActivityEx.REQ_MIGRATE. True only means the request was started.
                activity.startActivityForResult(intentAppMigrate, ActivityEx.REQ_MIGRATE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false when the package is missing or starting the activity throws.
        return false;
    }

    /**
     * Takes the result of the request that tryMigration made. runAfter runs whether the import
     * succeeded, was cancelled or failed.
     */
    public static void handleMigration(Activity activity, int resultCode, Intent intent, Runnable runAfter) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                File filesDir = activity.getFilesDir();
                File appDataFolder = filesDir.getParentFile();
                Uri uri = intent.getData();
                // The URI stream is first copied to a local file, and element 1 of the returned
                // array is used as that file's path.
                String[] fullName = Activity_Browse.saveUriStream(activity, uri);
                ZipFile zipFile = new ZipFile(fullName[1]);

                // Extracting into the parent of the files directory puts the archived folders
                // beside files, which replaces this app's data. The temporary copy is deleted
                // afterwards.
                zipFile.extractAll(appDataFolder.getAbsolutePath());
                new File(fullName[1]).delete();
                File defPref = new File(appDataFolder, ActivityEx.isAppMM(activity) ? "shared_prefs/com.atoz.mother_preferences.xml" : "shared_prefs/com.atoz.johnnysapp_preferences.xml");
                // The other package's default preferences file is renamed to this package's name,
                // so the default preferences read the imported values.
                defPref.renameTo(new File(appDataFolder, "shared_prefs/" + activity.getPackageName() + "_preferences.xml"));

                SQLiteDatabase database = null;
                try {
                    database = ActivityEx.createDb(activity);
                    Settings settings = new Settings(activity, database);
                    // These are written only after extraction, so the extracted files cannot
                    // overwrite them.
                    settings.setSettingBoolean("APP_INIT_COMPLETED", false);
                    settings.setSettingBoolean("PERMISSIONS_ASKED", false);
                } finally {
                    // The database is closed even if a settings write throws.
                    if (database != null) {
                        database.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (runAfter != null) {
            runAfter.run();
        }
    }
}
