/*
 * Stand-alone helpers: one writes a last-viewed timestamp into any table row, one makes a random
 * number with a given digit count, one checks whether a launchable app with the package id
 * "com.whatsapp" is installed, and one decides from two ad settings whether interstitial ads still
 * apply.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import java.util.Random;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.license.Activity_RemoveAds;

public class StaticFxs {

    /**
     * Sets columnLastView to DateUtils.getDateTimeStr() on every row whose columnId equals
     * currentId. The where clause is built by joining strings, not with arguments. Errors are
     * logged and nothing is returned.
     */
    public static void updateLastView(SQLiteDatabase Db, String tableName, String columnLastView, String columnId, int currentId){
        try {
            ContentValues values = new ContentValues();
            values.put(columnLastView, DateUtils.getDateTimeStr());
            Db.update(tableName, values, columnId + "=" + String.valueOf(currentId), null);
        } catch (Exception e){
            Log.e("updateLastView", e.toString());
        }
    }

    /**
     * Returns a number with `digits` digits, from 10^(digits-1) to 10^digits - 2. For example,
     * digits=4 gives 1000..9998. A digits of 0 or less makes nextInt throw.
     */
    public static int randomNo(int digits){
        // The int cast caps at Integer.MAX_VALUE. For digits=10 the result is therefore
        // 1000000000..2147483645, not a full ten-digit range.
        int high = (int) Math.pow(10, digits) - 1;
        int low = (int) Math.pow(10, digits-1);
        Random r = new Random();
        return r.nextInt(high-low) + low;
    }

    // BELOW IS ONLY CHECK IF WHATSAPP INSTALLED OR NOT..!
    public static boolean hasWhatsApp(Context context){
        PackageManager pm = context.getPackageManager();
        boolean hasWa = false;
        try {
            // The launch intent is null when the package is absent or has no launcher activity.
            // Either case, or an exception, yields false.
            Intent launchIntent = pm.getLaunchIntentForPackage("com.whatsapp");
            hasWa = launchIntent!=null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasWa;
    }

    /**
     * Returns true while the share count is below the share limit. With both settings unset, 0 <
     * 15 gives true; a count of 15 against the default limit gives false. Any exception yields
     * false.
     */
    public static boolean hasInterstitialAds(Context context){
        boolean has1 = false;
        try{
            Settings settings = new Settings(context, ActivityEx.Db);
            int no1 = settings.getSettingInt(Activity_RemoveAds.AD_SHARE_LIMIT, 15);
            int no2 = settings.getSettingInt(Activity_RemoveAds.AD_SHARE_COUNT, 0);
            has1 = no2 < no1;
        } catch (Exception e){}
        return has1;
    }

}
