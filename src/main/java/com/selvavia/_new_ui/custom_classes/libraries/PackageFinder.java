/*
 * Checks whether app packages are installed or can handle an intent, and offers to open a store
 * listing for a missing app. find with a package name builds a launch intent through makeIntent
 * and a one-item list through list, then hands both to the general find, which matches the
 * intent's resolvers against candidate packages. findEx checks installation directly, and download
 * shows the install prompt.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PackageFinder {

    /**
     * Resolves activities for the intent, then returns the first candidate, in list order, that
     * owns one of them; preference therefore follows the order of packages, and a null intent or
     * no match gives null.
     */
    public static String find(Context ctx, Intent intent, List<String> packages) {
        if (intent == null) {
            return null;
        }

        final PackageManager pm = ctx.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list != null) {
            for (String packageName : packages) {
                if (contains(list, packageName)) {
                    return packageName;
                }
            }
        }

        return null;
    }

    /**
     * A package that is not installed makes makeIntent return null, which makes this return null;
     * otherwise it returns the package name itself when its intent resolves.
     */
    public static String find(Context ctx, String packageName) {
        return find(ctx, makeIntent(ctx,packageName), list(packageName));
    }

    public static boolean findEx(Context ctx, String packageName) {
        try {
            // getApplicationInfo throws for an unknown package, so a missing app reaches the catch
            // and gives false.
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return (app != null);
        } catch (Exception e) {
            Log.e("findEx", e.toString());
            return false;
        }
    }

    /*
     *
     *   ASK TO INSTALL FROM THE STORE
     *
     * */

    public static void download(final Context context, final String packageName, String app_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Install " + app_name + "?");
        builder.setMessage("This application requires " + app_name + ". Would you like to install it?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.e("showDownloadDialog", "Google Play is not installed; cannot install " + packageName);
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /*
     *
     *   PRIVATE METHODS
     *
     * */

    private static boolean contains(final Iterable<ResolveInfo> list, final String packageName) {
        // Matches on the package that owns each resolved activity.
        for (final ResolveInfo info : list) {
            if (packageName.equals(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> list(final String... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /**
     * Uses the package's launch intent when it has one, otherwise an ACTION_VIEW intent limited to
     * that package; unknown packages or lookup failures give null.
     */
    private static Intent makeIntent(final Context ctx, String packageName) {
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (app == null) {
                return null;
            }
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(packageName);
            }
            return intent;
        } catch (Exception e) {
            Log.e("makeIntent", e.toString());
            return null;
        }
    }
}
