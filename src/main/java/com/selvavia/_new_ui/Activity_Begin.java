/*
 * Launch screen that runs a chain of startup steps before opening home. onCreate forces portrait
 * and sets the default locale from the country ISO code, then startWithChecks decides whether a
 * migration import takes over. Otherwise startAfterChecks opens the database and settings and
 * posts delayedStart, which subscribes to messaging, resets help-guide preferences and then either
 * calls startApplication or walks the initApplication gates. Each gate opens another screen whose
 * result comes back through onActivityResult, which re-enters initApplication or startApplication.
 * As a result, the chain resumes at the first gate that is still unmet.
 */
package main.java.com.selvavia._new_ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.util.Locale;

import main.java.com.selvavia._new_ui.activities.Activity_ChooseLanguage;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.activities.Activity_Start_Permissions;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.firebase.Firebase_InstanceIDService;
import main.java.com.selvavia._new_ui.intent_filters.Activity_MigrateImport;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;

public class Activity_Begin extends AppCompatActivity {

    /**
     * Created in startAfterChecks together with settings, which wraps it. Every later step that
     * reads settings must therefore run after startAfterChecks.
     */
    SQLiteDatabase Db;
    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set FORCED Country-based app regional language
        try {
            // The country code is passed as the language of the new Locale, and an empty or null
            // result leaves the default locale unchanged. Any exception is only printed, so
            // startup goes on with the existing locale.
            String iso = PhoneNumberCleaner.getCountryISO(this);
            if (!TextUtils.isEmpty(iso)) {
                Locale.setDefault(new Locale(iso));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.__activity_begin);

        // This call must come after setContentView, because startAfterChecks looks up
        // tvStartingInfo in this layout.
        startWithChecks();
    }

    private void startWithChecks() {
        try {
            // Migration is tried only for non ".atoz." packages without an existing database
            boolean startMigration = !getPackageName().contains(".atoz.");

            if (startMigration) {
                // The databases folder path is derived from the files folder path, for example
                // /data/user/0/pkg/files becomes /data/user/0/pkg/databases.
                String databasesPath = getFilesDir().getAbsolutePath().replace("files", "databases");
                File databasesDir = new File(databasesPath);
                // An existing regular file named database.db turns migration off, so only installs
                // without that database try it.
                if (databasesDir.exists() && databasesDir.isDirectory())
                    if ((new File(databasesDir, "database.db")).exists() && (new File(databasesDir, "database.db")).isFile())
                        startMigration = false;
            }

            // A true return ends this method without startAfterChecks. The REQ_MIGRATE case in
            // onActivityResult later passes startAfterChecks to handleMigration as its
            // continuation.
            if (startMigration && Activity_MigrateImport.tryMigration(this))
                return;

            startAfterChecks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAfterChecks() {
        try {
            // Db and settings must exist before delayedStart, initApplication and startApplication
            // read settings.
            Db = ActivityEx.createDb(this);
            settings = new Settings(this, Db);

            // Initialize Previous Language
            Lang.initialize(getApplicationContext());

            // An application context that is already stored is kept, and one is only filled in
            // when the field is null.
            ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;

            TextView tvStartingInfo = findViewById(R.id.tvStartingInfo);
            // delayedStart runs on the main thread about 100 ms after this, once onCreate has
            // returned.
            tvStartingInfo.postDelayed(this::delayedStart, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void delayedStart() {
        // Initialize FCM
        try {
            // Messaging failures are caught here on their own, so they are logged without stopping
            // the launch steps below.
            Firebase_InstanceIDService.subscribeToTopic("ja_updates");
            Firebase_InstanceIDService.getFCMToken(null);
        } catch (Exception e) {
            Log.e("FirebaseInit", e.toString());
        }

        // Everything Is Ready to Move Forward
        try {
            // Initialize Starting Phase
            Pref.init(this)
                    .setBoolean("HELPGUIDE_SHOW", false)
                    .setBoolean("HELPGUIDE_SHOW_AGAIN", true)
                    .setBoolean("HELPGUIDE_SHOW_REFRESH", true)
                    .setInt("HELPGUIDE_CURRENT_LATER", 0)
                    .setBoolean("IS_LAUNCHING_APP", true);
            // Index the bundled help pages for the search
            Activity_Help.SaveAssetFiles(this);

            // APP_INIT_COMPLETED is set to true only in startApplication after home has been
            // started. A first launch, or one that ended on the update warning, therefore goes
            // through every initApplication gate.
            if (settings.getSettingBoolean("APP_INIT_COMPLETED", false))
                startApplication();
            else
                initApplication();
        } catch (Exception e) {
            Log.e("delayedStart", e.toString());
        }
    }

    /**
     * The gates are checked in a fixed order, and only the first unmet one is shown before this
     * method returns. The order is privacy policy, then data-collection consent (only when neither
     * asked nor accepted), then language, then permissions. The privacy and language results call
     * this method again, and the permissions result goes straight to startApplication whatever its
     * result code.
     */
    private void initApplication() {
        if (!Activity_PrivacyPolicy.isPrivacyPolicyAccepted(this))
            Activity_PrivacyPolicy.showPrivacyPolicy(this);
        else if (!Activity_PrivacyPolicy.isPrivacyPolicyDCAsked(this) && !Activity_PrivacyPolicy.isPrivacyPolicyDCAccepted(this))
            Activity_PrivacyPolicy.showPrivacyPolicyDC(this);
        else if (!Activity_ChooseLanguage.IsLanguageSet(this))
            Activity_ChooseLanguage.ShowLanguageChooser(this);
        else if (!settings.getSettingBoolean("PERMISSIONS_ASKED", false))
            startActivityForResult(new Intent(this, Activity_Start_Permissions.class), ActivityEx.REQ_PERMISSIONS);
        else
            startApplication();
    }

    private void startApplication() {
        try {
            // Ensure name, phone and email are copied from preferences into settings
            Pref pr = Pref.init(this);
            // The four profile fields are copied from preferences when the stored email or phone
            // is empty or is the literal text "null". P_STATUS defaults to "OUT" when the
            // preference is missing.
            if (TextUtils.isEmpty(Settings.getString(this, ActivityEx.Db, "P_EMAIL")) ||
                    TextUtils.equals("null", Settings.getString(this, ActivityEx.Db, "P_EMAIL")) ||
                    TextUtils.isEmpty(Settings.getString(this, ActivityEx.Db, "P_PHONE")) ||
                    TextUtils.equals("null", Settings.getString(this, ActivityEx.Db, "P_PHONE"))) {
                Settings.setString(this, ActivityEx.Db, "P_FULLNAME", pr.getString("P_FULLNAME", ""));
                Settings.setString(this, ActivityEx.Db, "P_PHONE", pr.getString("P_PHONE", ""));
                Settings.setString(this, ActivityEx.Db, "P_EMAIL", pr.getString("P_EMAIL", ""));
                Settings.setString(this, ActivityEx.Db, "P_STATUS", pr.getString("P_STATUS", "OUT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remove Name, Phone, Email, If Register is Asked - Not verified
        try {
            // This runs after the copy above, so a name that was just copied is also cleared when
            // P_PWD is empty. For example, name "A" with no password resets the name, phone and
            // email to "" and the status to "OUT".
            if (!TextUtils.isEmpty(Settings.getString(this, ActivityEx.Db, "P_FULLNAME")) && TextUtils.isEmpty(Settings.getString(this, ActivityEx.Db, "P_PWD"))) {
                Settings.setString(this, ActivityEx.Db, "P_FULLNAME", "");
                Settings.setString(this, ActivityEx.Db, "P_PHONE", "");
                Settings.setString(this, ActivityEx.Db, "P_EMAIL", "");
                Settings.setString(this, ActivityEx.Db, "P_STATUS", "OUT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the update warning if needed, otherwise open home
        if (!ActivityEx.isAppMM(this) && LicenseManager.showWarning(getApplicationContext())) {
            // On this branch APP_INIT_COMPLETED stays unset and the activity stays open. The 22222
            // case in onActivityResult calls startApplication again on RESULT_OK and finishes
            // otherwise.
            LicenseManager.showAppUpdateWarning(this);
        } else {
            Intent intent = new Intent(getApplicationContext(), Activity_Home.class);
            // The extras of the launching intent are passed on to home unchanged.
            if (getIntent().getExtras() != null)
                intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            settings.setSettingBoolean("APP_INIT_COMPLETED", true);
            // The flag is saved before finish, so the next launch skips the gates and goes
            // straight to startApplication.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes with no case below finish the launcher.
        switch (requestCode) {
            case ActivityEx.REQ_PRIVACY_POLICY: // Privacy Policy Screen
                // If the policy is declined, the launcher closes instead of showing later gates.
                if (!Activity_PrivacyPolicy.isPrivacyPolicyAccepted(this))
                    finish();
                else
                    initApplication();
                break;

            case ActivityEx.REQ_LANGUAGE: // Language chooser
                initApplication();
                break;

            case ActivityEx.REQ_PERMISSIONS: // Permissions Screen
                startApplication();
                break;

            case 22222:
                if (resultCode == RESULT_OK)
                    startApplication();
                else
                    finish();
                break;

            case ActivityEx.REQ_MIGRATE: // Activity_MigrateImport result
                Activity_MigrateImport.handleMigration(this, resultCode, data, this::startAfterChecks);
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Left empty so the back key does nothing here, and the launcher only closes through the
     * finish calls in the flow.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
