/*
 * Reads device identity: the first Google account name, a device identifier, and a readable device
 * name built from the build manufacturer and model. Each lookup catches its own exceptions and
 * returns a fallback value ("" or "unknown") rather than throwing.
 */
package main.java.com.selvavia._new_ui.custom_classes.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class AccountHelper {

    /**
     * Takes the name of the first account of type "com.google" from AccountManager. It returns ""
     * when the device has no such account or the lookup throws; the exception is only logged.
     */
    public static String getDeviceFirstAccount(Context ctx) {
        String possibleEmail = "";
        ArrayList<String> values = new ArrayList<>();
        try {
            Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
            if (accounts.length > 0) {
                possibleEmail = accounts[0].name;
            }
        } catch (Exception e) { Log.e("getDeviceFirstAccount", e.toString()); }
        return possibleEmail;
    }

    /**
     * Tries the telephony device ID first. An empty result or any exception falls back to the
     * secure ANDROID_ID setting, and a null or empty final value comes back as "", never null.
     */
    public static String getUniqueID(Context ctx) {
        String devId = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            devId = tm.getDeviceId();
            if (TextUtils.isEmpty(devId)) {devId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);}
        } catch (Exception e) {devId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);}
        return TextUtils.isEmpty(devId) ? "" : devId;
    }

    /**
     * For example, manufacturer "samsung" and model "SM-G960F" give "Samsung SM-G960F". A model
     * that already starts with the manufacturer string is returned alone so the brand is not
     * repeated; the startsWith check is case-sensitive.
     */
    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (!model.startsWith(manufacturer)) {
                return capitalize(manufacturer) + " " + model;
            }
            return capitalize(model);
        } catch (Exception e) {
            Log.e("getDeviceName", e.toString());
        }
        return "unknown";
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
