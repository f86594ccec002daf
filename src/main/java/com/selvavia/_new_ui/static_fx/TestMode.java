/*
 * Decides whether the current user belongs to a fixed set of accounts by matching substrings of
 * the stored P_EMAIL, then P_PHONE, from Settings. isAllowed accepts more email substrings than
 * isAdmin; both use the same phone substrings and return false on any exception.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;

public class TestMode {
    public static boolean isAllowed(final Context context){
        try {
            Settings settings = new Settings(context, ActivityEx.Db);
            String userEmail = Settings.getString(context, ActivityEx.Db, "P_EMAIL");
            // contains is a substring test, so a stored value with extra characters around a
            // listed entry still matches. An empty or null email skips the list and falls through
            // to the phone check.
            boolean allowed = !TextUtils.isEmpty(userEmail) && (userEmail.contains("admin1@mail.example")
                    || userEmail.contains("admin2@mail.example")
                    || userEmail.contains("admin3@mail.example")
                    || userEmail.contains("admin4@mail.example")
                    || userEmail.contains("tester1@mail.example")
                    || userEmail.contains("tester2@mail.example"));

            if(!allowed){
                String userPhone = Settings.getString(context, ActivityEx.Db, "P_PHONE");
                allowed = !TextUtils.isEmpty(userPhone) && (userPhone.contains("5550100001")
                        || userPhone.contains("5550100002") || userPhone.contains("5550100003")
                        || userPhone.contains("5550100004") || userPhone.contains("5550100005"));
            }
            return allowed;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Uses the shared ActivityEx.Db handle.
     */
    public static boolean isAdmin(final Context context){
        return isAdmin(context, ActivityEx.Db);
    }

    public static boolean isAdmin(final Context context, SQLiteDatabase Db){
        try {
            String userEmail = Settings.getString(context, Db, "P_EMAIL");
            // Null email and phone become "" so that contains cannot throw. An empty string
            // matches no entry.
            if(userEmail == null) userEmail = "";
            boolean allowed = userEmail.contains("admin1@mail.example") || userEmail.contains("admin2@mail.example") || userEmail.contains("admin3@mail.example") || userEmail.contains("admin4@mail.example");

            if(!allowed){
                String userPhone = Settings.getString(context, Db, "P_PHONE");
                if(userPhone == null) userPhone = "";
                allowed = !TextUtils.isEmpty(userPhone) && (userPhone.contains("5550100001")
                        || userPhone.contains("5550100002") || userPhone.contains("5550100003")
                        || userPhone.contains("5550100004") || userPhone.contains("5550100005"));
            }
            return allowed;
        } catch (Exception e){
            return false;
        }
    }
}
