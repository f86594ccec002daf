package main.java.com.selvavia._new_ui.module_phone;

import android.content.Context;
import android.text.TextUtils;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Whether the app reads the call log and SMS itself and sends SMS directly. An install from the
 * Play Store keeps to its call-log/SMS policy: the call log and SMS screens show their permission
 * panel, messages go out through the SMS app, and the app does not update itself. Any other
 * install ignores that policy. The setting IGNORE_CALL_LOG_SMS_PERMISSIONS, when stored, decides
 * instead of the installer.
 */
public class CallLogSMSPermissions {

    private static final String PLAY_STORE = "com.android.vending";

    public static boolean ignoreSettings(Context context) {
        try {
            Settings settings = new Settings(context, ActivityEx.createDb(context));
            return settings.getSettingBoolean(Settings.IGNORE_CALL_LOG_SMS_PERMISSIONS, !fromPlayStore(context));
        } catch (Exception e) {
            Log.e("ignoreSettings", e.toString());
            return false;
        }
    }

    private static boolean fromPlayStore(Context context) {
        try {
            return TextUtils.equals(PLAY_STORE, context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            // An unknown installer counts as the store, so the policy is kept.
            return true;
        }
    }
}
