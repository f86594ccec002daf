/*
 * Decides whether a call should show a notes overlay and runs the service that owns it.
 * startNotesServiceIfRequired checks, in order, that there is a current call number, that the
 * overlay permission is held on API 23 and up, and that stored notes match the number; then it
 * restarts the service with the NOTES extra. onStart reads that extra and creates a
 * CallNotes_View. The static instance, set in onCreate and cleared in onDestroy, lets stop and the
 * view close the overlay from outside the service.
 */
package main.java.com.a4e.overlay.callnotes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import main.java.com.a4e.overlay.OverlayService;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

public class CallNotes_Service extends OverlayService {

    private CallNotes_View overlayCallNotes;

    /**
     * Static handle to the live service; null before onCreate and after onDestroy, so every static
     * caller checks it first.
     */
    public static CallNotes_Service instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = CallNotes_Service.this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null && intent.getBooleanExtra("NOTES", false)) {
            showCallNotes(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            showCallNotes(false);
            instance = null;
        } catch (Exception e) {
            Log.e("onDestroy",e.toString());
        }
    }


    /**
     * Both known values of what hide the overlay; any other value skips hiding, so
     * overlayCallNotes may stay set and stopFull is then skipped. An exception in the first block
     * returns before stopService is reached.
     */
    public static void stop(int what, Context context){
        try {
            if (instance != null) {
                switch (what) {
                    case 0:
                        instance.showCallNotes(false);
                        break;
                    case 1:
                        instance.showCallNotes(false);
                        break;
                }

                // After a successful hide the view reference is null, so this normally runs
                // stopFull, which calls onDestroy and clears instance.
                if (instance.overlayCallNotes == null) {
                    instance.stopFull();
                }
            }
        } catch (Exception e) {
            Log.e("stop",e.toString());
            return;
        }

        try {
            context.stopService(new Intent(context, CallNotes_Service.class));
        } catch (Exception e) {

        }
    }

    /**
     * Showing first hides any existing view, so at most one overlay window belongs to this service
     * at a time.
     */
    public void showCallNotes (boolean visible){
        try {
            if (visible) {
                showCallNotes(false);
                overlayCallNotes = new CallNotes_View(this);
            }
            else {
                if (overlayCallNotes != null) {
                    overlayCallNotes.removeView();
                    overlayCallNotes.destory();
                    overlayCallNotes = null;
                }
            }
        } catch (Exception e) {
            Log.e("showCallNotes", e.toString());
        }
    }

    /**
     * Matches on the call number stored by Receiver_CallsInOut rather than a parameter; if that
     * number is null, purifyPhoneNumber throws and the catch returns false.
     */
    public static boolean callNumberHasNotes(Context context) {

        Cursor cursor = null;
        try {

            String phoneNumber = purifyPhoneNumber(
                    Receiver_CallsInOut._CALL_NUMBER
            );


            SQLiteDatabase db = ActivityEx.createDb(context);
            // The purified number is wrapped in % wildcards, so it only has to appear somewhere
            // inside ATTACH_DATA, whatever formatting the stored contact data has.
            cursor = db.rawQuery(
                    ""
                            + " SELECT *"
                            + " FROM data_attached"
                            + " WHERE TYPE='S' AND ATTACH_ID LIKE 'contact:%'"
                            + " AND ATTACH_DATA LIKE ?"
                            + "",
                    new String[]{"%" + phoneNumber + "%"}
            );
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e("callNumberHasNotes", e.toString(),e);
            return false;
        }
        finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Removes dashes, spaces and brackets, then keeps only the last 10 characters. For example
     * "+91 12345-67890" becomes "+911234567890" (13 characters) and then "1234567890".
     */
    public static String purifyPhoneNumber(String phoneNumber) {
        //for comparision purpose
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");
        if (phoneNumber.length() > 10){
            phoneNumber = phoneNumber.substring(phoneNumber.length()-10);
        }

        //strip the +91 country code
        if (phoneNumber.startsWith("+91")){
            phoneNumber = phoneNumber.substring(3);
        }

        return phoneNumber;
    }

    public static void startNotesServiceIfRequired(Context context) {
        //if no number abort
        if (TextUtils.isEmpty(Receiver_CallsInOut._CALL_NUMBER)){
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            //if not draw overlay permission exit.
            if (!Settings.canDrawOverlays(context)) {
                return;
            }
        }

        //there has to be notes for this call
        if (!callNumberHasNotes(context)) {
            return;
        }

        //if my service is running, stop it
        if (Receiver_BootComplete.isMyServiceRunning(context, CallNotes_Service.class) && instance != null) {
            try {
                context.stopService(new Intent(context, CallNotes_Service.class));
            } catch (Exception e) {
            }
        }

        //start the service
        Intent my_service = new Intent(context, CallNotes_Service.class);
        // onStart only builds the overlay when this extra is true.
        my_service.putExtra("NOTES",true);
        context.startService(my_service);
    }

}
