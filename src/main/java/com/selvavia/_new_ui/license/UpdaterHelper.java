/*
 * Checks a JSON descriptor for a newer build, asks the user, downloads the package into the
 * external cache and hands it to the system installer. CheckForUpdates picks a descriptor address
 * from ActivityEx.isAppMM and the SHOPPING_SPECIAL_APP setting. It fetches the descriptor through
 * RetrofitCalls and passes the result to readObjectAndUpdate, which shows the prompt. Choosing
 * Download builds an UpdaterHelper whose start streams the file and reports through an
 * UpdaterListener. That listener drives a progress dialog and, on finish, calls installUpdate.
 * installUpdate launches the installer only when the file's package name and signatures match the
 * installed app.
 */
package main.java.com.selvavia._new_ui.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import main.java.com.selvavia._new_ui._server_api.OnResponseDownload;
import main.java.com.selvavia._new_ui._server_api.RetrofitCalls;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;

import org.json.JSONObject;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class UpdaterHelper {
    /**
     * Four descriptor addresses, all passed through Http.address. The pair is chosen by
     * ActivityEx.isAppMM, and the _ORDER variants replace them when SHOPPING_SPECIAL_APP is set.
     */
    private static final String UPDATE_JSON_URL_MA_NORMAL = Http.address("https://software-vendor.example/downloads/updater_app_two.json");
    private static final String UPDATE_JSON_URL_JA_NORMAL = Http.address("https://software-vendor.example/downloads/updater_app_one.json");
    private static final String UPDATE_JSON_URL_MA_ORDER = Http.address("https://software-vendor.example/downloads/updater_app_two_o.json");
    private static final String UPDATE_JSON_URL_JA_ORDER = Http.address("https://software-vendor.example/downloads/updater_app_one_o.json");
    private static final String TAG = UpdaterHelper.class.getSimpleName();
    private final File saveToFile;
    private final UpdaterListener mListener;
    private final String urlString;
    /**
     * Error text handed to onError. It is reset at each start and set only when starting the
     * download throws.
     */
    private String mErrors = "";
    private boolean aborted;

    /**
     * Created in the Download button handler with the descriptor's url and the cache target file.
     */
    private UpdaterHelper(String url_str, File f_with_full_path, UpdaterListener listener) {
        urlString = url_str;
        saveToFile = f_with_full_path;
        mListener = listener;
        aborted = false;
    }

    /**
     * A missing service or no active network counts as offline. If querying connectivity throws,
     * the device is treated as online so the check still goes ahead.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager con_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = con_mgr == null ? null : con_mgr.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
    /**
     * showProgress also decides whether outcomes are reported: without it, the offline, error and
     * no-update cases show no dialog.
     */
    public static void CheckForUpdates(final Activity activity, final boolean showProgress) {
        if (!CallLogSMSPermissions.ignoreSettings(activity)) return;

        if (!isOnline(activity)) {
            if (showProgress)
                Updates.showDialog(activity, 3, null, "");
            return;
        }
        // The dialog is always constructed but configured and shown only for showProgress, so
        // background checks stay invisible.
        final ProgressDialog progress = new ProgressDialog(activity);
        if(showProgress) {
            progress.setTitle("Checking for Updates");
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setProgressNumberFormat(null);
            progress.setProgressPercentFormat(null);
            progress.setCancelable(false);
        }
        String url = ActivityEx.isAppMM(activity) ? UPDATE_JSON_URL_MA_NORMAL : UPDATE_JSON_URL_JA_NORMAL;
        String url_order = ActivityEx.isAppMM(activity) ? UPDATE_JSON_URL_MA_ORDER : UPDATE_JSON_URL_JA_ORDER;
        boolean _10k_app = Settings.getBoolean(activity, ActivityEx.Db, "SHOPPING_SPECIAL_APP", false);
        // The callback dismisses the dialog before handling the result. A successful, non-null
        // object goes to readObjectAndUpdate; otherwise dialog type 4 reports
        // RetrofitCalls.LAST_ERROR.
        RetrofitCalls.getJSON(_10k_app ? url_order : url, (success, object) -> {
            if(showProgress) try{progress.dismiss();}catch(Exception e){e.printStackTrace();}
            try {
                if (success && object != null) {
                    readObjectAndUpdate(activity, object, showProgress);
                } else {
                    if(showProgress) Updates.showDialog(activity, 4, null, "Invalid Response- no data [" + RetrofitCalls.LAST_ERROR + "]");
                    if(showProgress) progress.hide();
                }
            }catch (Exception e){e.printStackTrace();}
        });
        // Shown after the request is issued; the callback's dismiss closes it.
        if(showProgress) try{progress.show();}catch(Exception e){}
    }

    public static void readObjectAndUpdate(final Activity context, JSONObject object, boolean showProgress){
        try {
            // Expects integer fields versionCode and size and a string url, with an optional
            // integer important. A missing required field throws and is only logged.
            int version_code = object.getInt("versionCode");
            // 344 is the installed version code
            if (version_code <= 344) {
                // not available
                if(showProgress) Updates.showDialog(context, 1,null, "");
                return;
            }
            long file_size = object.getInt("size");
            String file_path = object.getString("url");
            // important holds when the descriptor's important value is above the installed code,
            // e.g. 350 against 344. In that case Later quits the process instead of just closing
            // the dialog.
            boolean important = object.has("important") && object.getInt("important") > 344;
            String message = (important ? "Important" : "New") + " Update Available. Download now (" + fileSizeStr(file_size) + ")?";
            String title = "Update now?";
            boolean finalImportant = important;
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Download", (dialog, which) -> {
                final ProgressDialog progress = new ProgressDialog(context);
                progress.setTitle("Downloading");
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgressNumberFormat(null);
                progress.setCancelable(false);
                progress.setMax(100);
                // Fixed name in the external cache. installUpdate rebuilds the same path, so the
                // two must stay in step.
                File saveToFile = new File(context.getExternalCacheDir(), "app.apk");
                UpdaterHelper updater = new UpdaterHelper(file_path, saveToFile, new UpdaterListener() {
                @Override
                public void onStart() {
                    progress.show();
                }

                @Override
                public void onProgress(long bytes_received, long bytes_total) {
                    try {
                        // Progress callbacks are posted to the UI thread before they touch the
                        // dialog.
                        context.runOnUiThread(() -> {
                            try {
                                // Percent uses the descriptor's size rather than bytes_total:
                                // 1,048,576 of 4,194,304 bytes gives 25. A size of zero throws
                                // ArithmeticException, which the surrounding catch absorbs.
                                int percent = (int) ((bytes_received * 100) / file_size);
                                progress.setProgress(percent);
                                CharSequence message = "Downloading " + fileSizeStr(bytes_received) + " / " + fileSizeStr(file_size);
                                progress.setTitle(Html.fromHtml("<small>" + message + "</small>"));
                                Thread.sleep(10);
                            }catch (Exception e){e.printStackTrace();}
                        });
                    }catch (Exception e){e.printStackTrace();}
                }

                @Override
                public void onFinish() {
                    // Dismisses the dialog first, then installs from the saved file.
                    progress.dismiss();
                    installUpdate(context);
                }

                @Override
                public void onError(String message) {
                    // Errors only close the dialog; no message is shown to the user.
                    progress.dismiss();

                }
                });
                updater.start();
            })
                .setNeutralButton("Later", (dialog, which) -> {
                if (finalImportant)
                    System.exit(0);
            })
            .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void openMarket(Context context) {
        try {
            // Opens the store listing through the market: scheme. If no activity handles it, the
            // exception is only logged.
            final Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
            context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void installUpdate(Activity context){
        try {
            File saveToFile = new File(context.getExternalCacheDir(), "app.apk");
            // Returns without action when the cached file is missing or fails the package and
            // signature check.
            if(!saveToFile.exists()) return;
            if(!isSignedLikeInstalledApp(context, saveToFile)) {
                Log.e(TAG, "Downloaded package does not match the installed app");
                return;
            }
            // A content URI from IntentCalls plus the read grant lets the installer open a file in
            // app storage. NEW_TASK lets the installer start as its own task.
            Uri contentUri = IntentCalls.getUriForFile(context, saveToFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static boolean isSignedLikeInstalledApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Reads the archive's package info with its signatures. A null result, as for an
            // unparsable file, or a different package name fails immediately.
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            // Both signature sets must exist and the archive must have at least one. Arrays.equals
            // then requires the same signatures in the same order. Any exception counts as a
            // mismatch.
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) return false;
            return Arrays.equals(archiveSigs, installedSigs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void start() {
        try {
            mErrors = "";
            // The listener gets onFinish or onError from onResponse, with mErrors passed on
            // failure, and progress is forwarded unchanged.
            RetrofitCalls.downloadUrl(urlString, saveToFile, new OnResponseDownload() {
                @Override
                public void onResponse(boolean success, File outputFile) {
                    if (mListener != null) {
                        if (success) {
                            mListener.onFinish();
                        } else {
                            mListener.onError(mErrors);
                        }
                    }
                }

                @Override
                public void onProgress(long bytes_received, long bytes_total) {
                    if (mListener != null) {
                        mListener.onProgress(bytes_received, bytes_total);
                    }
                }
            });
            // onStart fires after downloadUrl returns. If downloadUrl throws, onStart is skipped
            // and the message is stored in mErrors.
            if (mListener != null)
                mListener.onStart();
        } catch (Exception e) {
            e.printStackTrace();
            mErrors = e.getMessage();
        }
    }

    public void abort() {
        // Sets a static flag on RetrofitCalls that is shared by every caller, not state held by
        // this instance.
        RetrofitCalls.ABORT_RUNNING_CALL = true;
    }

    public static String fileSizeStr(double bytes){
        try {
            String[] names = {"bytes", "KB", "MB", "GB", "TB"};
            // Divides by 1024 until the value is under 1024 and labels it with the unit reached:
            // 1536 gives 1.50 KB and 2,621,440 gives 2.50 MB. Formatting follows the default
            // locale, so the decimal mark may be a comma.
            for (String name : names) {
                if (bytes < 1024)
                    return String.format(Locale.getDefault(), "%.2f", bytes) + " " + name;
                else
                    bytes = bytes / 1024;
            }
            // Values of 1024 TB or more leave the loop already divided five times and print that
            // rounded quotient with "bytes".
            return Math.round(bytes) + " bytes";
        }catch (Exception e){
            Log.e("fileSizeStr", e.toString());
        }
        return "";
    }
}
