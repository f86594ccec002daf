/*
 * Requests runtime permissions, overlay access and battery-optimization exemption for an Activity
 * and reports one status code to an AfterPermissions callback. getInstance rebinds a shared static
 * instance to the current activity. Callers set the callback, start a request, and forward the
 * activity's onRequestPermissionsResult and onActivityResult here so the manager can continue.
 * When a step opens a system dialog or settings screen it returns GRANTING, later steps then do
 * nothing, and exec holds back the callback until the forwarded result resumes the chain. The
 * class also holds SDK-level checks, app restart and lock-screen helpers, and named permission
 * groups.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.activities.Activity_About;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class PermissionManager {
    /**
     * Request codes that the two result callbacks use to tell runtime-permission, overlay-settings
     * and battery-settings results apart.
     */
    private final static int REQUEST_PERMISSIONS = 5697;
    private final static int REQUEST_OVERLAY_PERMISSIONS = 5698;
    private final static int REQUEST_POWER_PERMISSIONS = 5699;
    private Activity mActivity;
    public static PermissionManager mPermissionManager;
    private AfterPermissions mAfterPermissions;
    /**
     * Selectors accepted by request(int).
     */
    public static int PERMISSION_OVERLAY = 55;
    public static int PERMISSION_BATTERY = 66;
    /**
     * Status codes passed to AfterPermissions. GRANTING means a dialog or settings screen is open,
     * and it is never delivered.
     */
    public final static int PERMISSION_STATUS_NONEED = 1;
    public final static int PERMISSION_STATUS_GRANTING = 2;
    public final static int PERMISSION_STATUS_GRANTED = 3;
    public final static int PERMISSION_STATUS_DENIED = 4;
    /**
     * ALL chains the runtime, overlay and battery steps across callbacks, while SINGLE ends after
     * the runtime-permission result. Each request method sets the mode before starting.
     */
    public final static int REQUEST_MODE_ALL = 1;
    public final static int REQUEST_MODE_SINGLE = 2;
    private int REQUEST_MODE = REQUEST_MODE_SINGLE;

    private PermissionManager(Activity a) {
        this.mActivity = a;
    }

    /**
     * Creates the instance on first use and rebinds it to the given activity on every call, so the
     * callback and mode carry over between activities until finish().
     */
    public static PermissionManager getInstance(Activity activity) {
        mPermissionManager = mPermissionManager == null ? new PermissionManager(activity) : mPermissionManager;
        mPermissionManager.mActivity = activity;
        return mPermissionManager;
    }

    public static interface AfterPermissions {
        void afterResult(int result);
    }

    /**
     * Set the callback before calling a request method, because a result that needs no dialog is
     * delivered synchronously inside that call.
     */
    public PermissionManager set(PermissionManager.AfterPermissions ap) {
        mAfterPermissions = ap;
        return this;
    }

    /**
     * Below API 23 NONEED is delivered at once, and permissions already held give GRANTED.
     * Otherwise the system dialog opens and the result arrives through onRequestPermissionsResult.
     */
    public PermissionManager request(String[] PERMISSIONS_ALL) {
        REQUEST_MODE = REQUEST_MODE_SINGLE;
        int result = -1;
        try {
            result = isMNOP() ? requestPermissions(PERMISSIONS_ALL) : PERMISSION_STATUS_NONEED;
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
        }
        exec((result));
        return this;
    }

    /**
     * On API 23 and later, a typ other than PERMISSION_OVERLAY or PERMISSION_BATTERY leaves the
     * result DENIED.
     */
    public PermissionManager request(int typ) {
        REQUEST_MODE = REQUEST_MODE_SINGLE;
        int result = PERMISSION_STATUS_DENIED;
        try {
            if (isMNOP()) {
                if (typ == PERMISSION_OVERLAY) {
                    result = requestOverlayPermission(PERMISSION_STATUS_DENIED);
                } else if (typ == PERMISSION_BATTERY) {
                    result = requestPowerManager(PERMISSION_STATUS_DENIED);
                }
            } else {
                result = PERMISSION_STATUS_NONEED;
            }
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
        }
        exec((result));
        return this;
    }

    /**
     * Runs PERMISSIONS_ALL, then the overlay step, then the battery step. Example: all runtime
     * permissions are held, so the result is GRANTED. Overlay access is missing, so the settings
     * screen opens and the result becomes GRANTING. The battery step sees GRANTING and does
     * nothing, exec stays silent, and onActivityResult resumes the chain.
     */
    public PermissionManager requestAllPermissions() {
        REQUEST_MODE = REQUEST_MODE_ALL;
        int result = PERMISSION_STATUS_NONEED;
        try {
            if (!isMNOP()) {
                exec((result));
                return this;
            }
            result = requestPermissions(null);
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
            exec((result));
            return this;
        }
        // Errors in the overlay or battery step are swallowed, and whatever result was reached is
        // delivered.
        try {
            result = requestOverlayPermission(result);
            result = requestPowerManager(result);
        } catch (Exception ignored) {
        }
        exec((result));
        return this;
    }

    /**
     * Drops the callback and the shared instance, so the next getInstance builds a fresh one in
     * mode SINGLE.
     */
    public void finish() {
        mAfterPermissions = null;
        mPermissionManager = null;
    }

    /**
     * Delivers only final results. GRANTING is held back because the matching result method calls
     * exec again later; with no callback the result is dropped.
     */
    private void exec(int result) {
        if (result != PERMISSION_STATUS_GRANTING && mAfterPermissions != null) {
            mAfterPermissions.afterResult(result);
        }
    }

    /**
     * Returns GRANTED when all are held, GRANTING after opening the system dialog, NONEED below
     * API 23 and DENIED on any exception.
     */
    private int requestPermissions(String[] PERMISSIONS_ALL) {
        int result = -1;
        try {
            // The parameter shadows the static list, so the class-qualified name is needed to fall
            // back to PERMISSIONS_ALL.
            if (PERMISSIONS_ALL == null) {
                PERMISSIONS_ALL = PermissionManager.PERMISSIONS_ALL;
            }
            if (!isMNOP()) {
                return PERMISSION_STATUS_NONEED;
            }
            if (hasSelfPermission(mActivity, PERMISSIONS_ALL)) {
                result = PERMISSION_STATUS_GRANTED;
            } else {
                mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                mActivity.requestPermissions(PERMISSIONS_ALL, REQUEST_PERMISSIONS);
                result = PERMISSION_STATUS_GRANTING;
            }
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
        }
        return result;
    }

    /**
     * Must be forwarded from the activity's own onRequestPermissionsResult. In ALL mode a full
     * grant moves on to the overlay and battery steps. Any other request code reports NONEED to
     * the callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = PERMISSION_STATUS_NONEED;
        try {
            if (requestCode == REQUEST_PERMISSIONS) {
                result = verifyPermissions(grantResults) ? PERMISSION_STATUS_GRANTED : PERMISSION_STATUS_DENIED;
                if (result == PERMISSION_STATUS_GRANTED && REQUEST_MODE == REQUEST_MODE_ALL) {
                    result = requestOverlayPermission(result);
                    result = requestPowerManager(result);
                }
            }
        } catch (Exception ignored) {
        }
        exec((result));
    }

    /**
     * An empty array, which Android delivers for an interrupted request, yields false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        // A single denied entry fails the whole batch.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true below API 23, where permissions are granted at install. An empty array also
     * gives true.
     */
    public static boolean hasSelfPermission(Context context, String[] permissions) {
        if (!isMNOP()) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    public static boolean hasSelfPermission(Activity activity, String permission) {
        if (!isMNOP()) {
            return true;
        }
        return (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns false when the manifest does not request SYSTEM_ALERT_WINDOW, because
     * needOverlayPermission is then false; otherwise it follows Settings.canDrawOverlays.
     */
    public boolean overlayPermitted() {
        boolean ret = false;
        try {
            ret = needOverlayPermission() ? (isMNOP() ? Settings.canDrawOverlays(mActivity) : true) : ret;
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns true below API 23; otherwise it reports whether the app is exempt from battery
     * optimizations. Errors give false.
     */
    public boolean powerManagerEnabled() {
        try {
            return isMNOP() ? ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(mActivity.getPackageName()) : true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the permissions declared in the app's own manifest and matches SYSTEM_ALERT_WINDOW
     * case-insensitively. Returns false below API 23 or on a lookup error.
     */
    private boolean needOverlayPermission() {
        try {
            if (!isMNOP()) {
                return false;
            }
            PackageInfo aPackageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = aPackageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String item : requestedPermissions) {
                    if ("android.permission.SYSTEM_ALERT_WINDOW".equalsIgnoreCase(item)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private int requestOverlayPermission() {
        return requestOverlayPermission(PERMISSION_STATUS_NONEED);
    }

    /**
     * Overlay access can only be granted on a settings screen, so this opens that screen for the
     * package and returns GRANTING. If access is already allowed it returns GRANTED without any
     * screen.
     */
    private int requestOverlayPermission(int result) {
        try {
            // the incoming result is kept when no overlay request is needed or one is already pending
            if (needOverlayPermission() && result != PERMISSION_STATUS_GRANTING && isMNOP()) {
                if (Settings.canDrawOverlays(mActivity)) {
                    result = PERMISSION_STATUS_GRANTED;
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
                    mActivity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSIONS);
                    result = PERMISSION_STATUS_GRANTING;
                }
            }
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
        }
        return result;
    }

    private int requestPowerManager() {
        return requestPowerManager(PERMISSION_STATUS_NONEED);
    }

    /**
     * Opens the system prompt to exempt this package from battery optimizations when it is not yet
     * exempt. An exempt app gives GRANTED without any screen.
     */
    private int requestPowerManager(int result) {
        try {
            // the incoming result is kept when a request is already pending or below API 23
            if (result != PERMISSION_STATUS_GRANTING && isMNOP()) {
                Intent intent = new Intent();
                PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(mActivity.getPackageName())) {
                    result = PERMISSION_STATUS_GRANTED;
                } else {
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    mActivity.startActivityForResult(intent, REQUEST_POWER_PERMISSIONS);
                    result = PERMISSION_STATUS_GRANTING;
                }
            }
        } catch (Exception ex) {
            result = PERMISSION_STATUS_DENIED;
        }
        return result;
    }

    /**
     * Must be forwarded from the activity's onActivityResult. The user's choice is re-read from
     * the system, not taken from resultCode. After the overlay screen the battery step runs in
     * either mode, and its outcome replaces the overlay outcome. Other request codes report
     * NONEED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int result = PERMISSION_STATUS_NONEED;
        try {
            if (requestCode == REQUEST_OVERLAY_PERMISSIONS) {
                if (isMNOP()) {
                    result = Settings.canDrawOverlays(mActivity) ? PERMISSION_STATUS_GRANTED : PERMISSION_STATUS_DENIED;
                    result = requestPowerManager(result);
                }
            } else if (requestCode == REQUEST_POWER_PERMISSIONS) {
                if (isMNOP()) {
                    result = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(mActivity.getPackageName()) ? PERMISSION_STATUS_GRANTED : PERMISSION_STATUS_DENIED;
                }
            }
        } catch (Exception ignored) {
        }
        exec((result));
    }

    /**
     * Returns true from API 23, where runtime permissions apply; it makes the same check as is23.
     */
    public static boolean isMNOP() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Returns true from API 24. The numbered helpers below each compare SDK_INT with the level in
     * their name.
     */
    public static boolean isNOP() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean is28() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean is27() {
        return Build.VERSION.SDK_INT >= 27;
    }

    public static boolean is26() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean is23() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean is22() {
        return Build.VERSION.SDK_INT >= 22;
    }

    public static boolean is21() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean is20() {
        return Build.VERSION.SDK_INT >= 20;
    }

    public static boolean is19() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Schedules Activity_Begin through AlarmManager 100 ms ahead, finishes the activity if one was
     * passed, then ends the process with System.exit so the alarm relaunches the app.
     * FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier restart with the same
     * request code.
     */
    public static void restartApp(Context context) {
        Intent mStartActivity = new Intent(context, Activity_Begin.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mStartActivity.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int mPendingIntentId = 12345;
        int mPendingIntentFlg = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, mPendingIntentFlg);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        try {
            if (context instanceof Activity) ((Activity) context).finish();
        } catch (Exception ignored) {
        }
        System.exit(0);
    }

    /**
     * With yesno true, a non-cancelable dialog offers only OK, which restarts. The application
     * context is passed on, so the finish step in restartApp is skipped.
     */
    public static void restartApp(final Context context, boolean yesno) {
        if (yesno) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.msg_restart_app)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            restartApp(context.getApplicationContext());
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            restartApp(context.getApplicationContext());
        }
    }

    /**
     * Treats the device as locked if the screen is not interactive (API 20+), the keyguard
     * restricts input, the device is locked (API 22+) or the keyguard is showing. Any error is
     * logged and reported as unlocked.
     */
    public static boolean isLocked(Context context) {
        try {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return (((is20()) && !powerManager.isInteractive()) || (myKM.inKeyguardRestrictedInputMode()) ||
                    ((is22()) && myKM.isDeviceLocked()) || (myKM.isKeyguardLocked()));
        } catch (Exception ex) {
            Log.e("isLocked", ex.toString());
            return false;
        }
    }

    /**
     * On API 21+ lets this activity show over the lock screen, turn the screen on and dismiss the
     * keyguard. It then opens Activity_About with the UNLOCKER extra for a result, and returns
     * false below API 21 or on error.
     */
    public static boolean unlockConfirm(Activity activity) {
        try {
            if (is21()) {
                Intent intent = new Intent(activity, Activity_About.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                intent.putExtra("UNLOCKER", true);
                activity.startActivityForResult(intent, 13232);
                return true;
            }
        } catch (Exception ex) {
            Log.e("unlockConfirm", ex.toString());
        }
        return false;
    }

    /**
     * Opens the system credential-confirmation screen. createConfirmDeviceCredentialIntent returns
     * null when no secure lock is set; the resulting exception is logged and gives false.
     */
    public static boolean unlockConfirmEx(Activity activity) {
        try {
            if (is21()) {
                KeyguardManager myKM = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                Intent intent = myKM.createConfirmDeviceCredentialIntent("", "");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.startActivityForResult(intent, 13232);
                return true;
            }
        } catch (Exception ex) {
            Log.e("unlockConfirm", ex.toString());
        }
        return false;
    }

    /**
     * Default set for requestPermissions(null) and requestAllPermissions. hasSelfPermission needs
     * every entry granted, so one missing permission sends the whole list to the dialog.
     */
    public static String[] PERMISSIONS_ALL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.USE_FINGERPRINT,
            "com.android.launcher.permission.INSTALL_SHORTCUT",
            "com.android.launcher.permission.UNINSTALL_SHORTCUT",
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Smaller groups for passing to request(String[]).
     */
    public static String[] PERMISSION_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static String[] PERMISSION_CONTACTS = {
            Manifest.permission.READ_CONTACTS
    };

    public static String[] PERMISSION_CALL_LOG = {
            Manifest.permission.READ_CALL_LOG
            , Manifest.permission.READ_CONTACTS
    };

    public static String[] PERMISSION_SMS = {
            Manifest.permission.RECEIVE_SMS
            , Manifest.permission.READ_SMS
            , Manifest.permission.READ_CONTACTS
    };

    public static String[] PERMISSION_TELEPHONE_CONTACT_SMS = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CONTACTS
            , Manifest.permission.RECEIVE_SMS
            , Manifest.permission.READ_SMS
    };

    public static String[] PERMISSION_SEND_SMS = {
            Manifest.permission.SEND_SMS
    };

    public static String[] PERMISSION_RECORD = {
            Manifest.permission.RECORD_AUDIO
    };

    public static String[] PERMISSION_TELEPHONE = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    public static String[] PERMISSION_CAMERA = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    public static String[] PERMISSION_CALLLOG_SMS_BOTH = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG
            , Manifest.permission.READ_SMS
            , Manifest.permission.SEND_SMS
    };

    public static String[] PERMISSION_CALLLOG_SMS_CALLLOG = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG
    };

    public static String[] PERMISSION_CALLLOG_SMS_SMS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS
    };
}
