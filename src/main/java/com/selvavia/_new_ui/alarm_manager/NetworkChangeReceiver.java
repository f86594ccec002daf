/*
 * Syncs shared scribbles, shopping lists and medications with a server when the device is online.
 * process() runs on each broadcast and from Alarm_Service.executeAll: for each of the three kinds
 * it pulls from the server for the user's phone number, and once the pull reports success or error
 * it pushes pending local changes through the matching processOut method. Each kind has its own
 * set of three static fields: a busy flag, a request flag and a start time in ms. While a kind has
 * been busy for at most 60000 ms, a new process() only sets its request flag, and the push
 * callbacks clear the busy flag and run process() again when a request was queued. A busy flag
 * older than 60000 ms is ignored, so a run that never reports back does not block the next pulls.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_Share;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Share;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Share;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_ShareReceiver;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Scribble busy flag, set when a pull or push starts and cleared by the push callbacks.
     */
    public static boolean PROCESSING_IN_SC_BG = false;
    /**
     * Set when process() arrives while scribbles are busy; the push callbacks replay it once.
     */
    public static boolean REQUEST_PROCESSING_IN_SC_BG = false;
    /**
     * Start time in ms of the current scribble run, used for the 60000 ms staleness check.
     */
    public static long PROCESSING_IN_SC_BG_TIME = 0;
    //------------------------------------
    public static boolean PROCESSING_IN_PR_BG = false;
    /**
     * Shopping-list request flag and start time; they work like the scribble fields.
     */
    public static boolean REQUEST_PROCESSING_IN_PR_BG = false;
    public static long PROCESSING_IN_PR_BG_TIME = 0;
    //------------------------------------
    public static boolean PROCESSING_IN_MS_BG = false;
    /**
     * Medication request flag and start time; they work like the scribble fields.
     */
    public static boolean REQUEST_PROCESSING_IN_MS_BG = false;
    public static long PROCESSING_IN_MS_BG_TIME = 0;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        process(context);
    }
    public static void process(final Context context) {
        try {
            // When offline nothing runs and no flag changes, so a queued request stays until a
            // later call.
            boolean isOnline = Http.isOnline(context);
            if (isOnline == false)
                return;
            //-----
            ActivityEx.Db = ActivityEx.Db == null ? ActivityEx.createDb(context) : ActivityEx.Db;
            //-----
            String phone = Settings.getString(context, ActivityEx.Db, "P_PHONE");
            // The formatted phone number from the "P_PHONE" setting is the key for all three
            // pulls, and ActivityEx.Db is created on first use and shared by every pull and push.
            phone = PhoneNumberCleaner.format(phone);
            //----------------------
            boolean isActive_Scribble = PROCESSING_IN_SC_BG && (System.currentTimeMillis() - PROCESSING_IN_SC_BG_TIME) <= 60000;
            // For example, a scribble run started at t is busy when process() comes at t+45000 ms,
            // so only the request is queued; at t+61000 ms a new pull starts even though the flag
            // is still set.
            if (isActive_Scribble) {
                REQUEST_PROCESSING_IN_SC_BG = true;
            } else {
                Scribble_ShareReceiver.GetScribblesFromServer getScribblesFromServer = new Scribble_ShareReceiver.GetScribblesFromServer(context, ActivityEx.Db);
                // Both callbacks lead to the push, so pending local scribbles are sent whether or
                // not the pull worked.
                getScribblesFromServer.run(phone, new Scribble_ShareReceiver.AfterReceived() {
                    @Override
                    public void onReceived(int[] ids) {
                        processOutScribble(context);
                    }
                    @Override
                    public void onError(String errorMessage) {
                        processOutScribble(context);
                    }
                });
                // The channel is marked busy from the time run() returns, and any earlier request
                // is cleared because this pull covers it.
                REQUEST_PROCESSING_IN_SC_BG = false;
                PROCESSING_IN_SC_BG = true;
                PROCESSING_IN_SC_BG_TIME = System.currentTimeMillis();
            }
            //----------------------
            boolean isActive_Shopping = PROCESSING_IN_PR_BG && (System.currentTimeMillis() - PROCESSING_IN_PR_BG_TIME) <= 60000;
            // Shopping lists follow the same busy, request and pull-then-push rule as scribbles.
            if (isActive_Shopping) {
                REQUEST_PROCESSING_IN_PR_BG = true;
            } else {
                ShoppingList_ShareReceiver.GetShoppingListFromServer getShoppingListFromServer = new ShoppingList_ShareReceiver.GetShoppingListFromServer(context, ActivityEx.Db);
                getShoppingListFromServer.run(phone, new ShoppingList_ShareReceiver.AfterReceived() {
                    @Override
                    public void onReceived(int[] ids) {
                        processOutShoppingList(context);
                    }
                    @Override
                    public void onError(String errorMessage) {
                        processOutShoppingList(context);
                    }
                });
                REQUEST_PROCESSING_IN_PR_BG = false;
                PROCESSING_IN_PR_BG = true;
                PROCESSING_IN_PR_BG_TIME = System.currentTimeMillis();
            }
            //----------------------
            boolean isActive_Medication = PROCESSING_IN_MS_BG && (System.currentTimeMillis() - PROCESSING_IN_MS_BG_TIME) <= 60000;
            // Medications follow the same busy, request and pull-then-push rule as scribbles.
            if (isActive_Medication) {
                REQUEST_PROCESSING_IN_MS_BG = true;
            } else {
                Medication_ShareReceiver.GetMedicationFromServer getMedicationFromServer = new Medication_ShareReceiver.GetMedicationFromServer(context, ActivityEx.Db);
                getMedicationFromServer.run(phone, new Medication_ShareReceiver.AfterReceived() {
                    @Override
                    public void onReceived(int[] ids) {
                        processOutMedications(context);
                    }
                    @Override
                    public void onError(String errorMessage) {
                        processOutMedications(context);
                    }
                });
                REQUEST_PROCESSING_IN_MS_BG = false;
                PROCESSING_IN_MS_BG = true;
                PROCESSING_IN_MS_BG_TIME = System.currentTimeMillis();
            }
        }catch (Exception ex){ ex.printStackTrace(); }
    }

    /**
     * Pushes every pending scribble change; both callbacks clear the busy flag and replay one
     * queued process().
     */
    public static void processOutScribble(final Context context) {
        try {
            Scribble_Share scribble_share = new Scribble_Share();
            scribble_share.processAllPending(context, ActivityEx.Db, false, new Scribble_Share.AfterUpdate() {
                @Override
                public void onSuccess(int count) {
                    PROCESSING_IN_SC_BG = false;
                    if(REQUEST_PROCESSING_IN_SC_BG){
                        REQUEST_PROCESSING_IN_SC_BG = false;
                        // The request flag is cleared before process() runs, so the new run starts
                        // with no request queued.
                        process(context);
                    }
                }
                @Override
                public void onError(String errorMsg) {
                    PROCESSING_IN_SC_BG = false;
                    if(REQUEST_PROCESSING_IN_SC_BG){
                        REQUEST_PROCESSING_IN_SC_BG = false;
                        process(context);
                    }
                }
            });
            PROCESSING_IN_SC_BG = true;
            PROCESSING_IN_SC_BG_TIME = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an exception the busy flag is cleared, so the next process() pulls again at once.
            PROCESSING_IN_SC_BG = false;
        }
    }
    /**
     * Marks shopping lists busy before the push starts, then pushes every pending change; both
     * callbacks clear the flag and replay one queued process().
     */
    public static void processOutShoppingList(final Context context) {
        try {
            PROCESSING_IN_PR_BG = true;
            PROCESSING_IN_PR_BG_TIME = System.currentTimeMillis();
            //-----
            final ShoppingList_Share shoppingList_share = new ShoppingList_Share();
            shoppingList_share.processAllPending(context, ActivityEx.Db, false, new ShoppingList_Share.AfterUpdate() {
                @Override
                public void onSuccess(int count) {
                    PROCESSING_IN_PR_BG = false;
                    if(REQUEST_PROCESSING_IN_PR_BG){
                        REQUEST_PROCESSING_IN_PR_BG = false;
                        process(context);
                    }
                }
                @Override
                public void onError(String errorMsg) {
                    PROCESSING_IN_PR_BG = false;
                    if(REQUEST_PROCESSING_IN_PR_BG){
                        REQUEST_PROCESSING_IN_PR_BG = false;
                        process(context);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            PROCESSING_IN_PR_BG = false;
        }
    }
    /**
     * Marks medications busy before the push starts, then pushes every pending change; both
     * callbacks clear the flag and replay one queued process().
     */
    public static void processOutMedications(final Context context) {
        try {
            PROCESSING_IN_MS_BG = true;
            PROCESSING_IN_MS_BG_TIME = System.currentTimeMillis();
            //-----
            final Medication_Share medication_share = new Medication_Share();
            medication_share.processAllPending(context, ActivityEx.Db, false, new Medication_Share.AfterUpdate() {
                @Override
                public void onSuccess(int count) {
                    PROCESSING_IN_MS_BG = false;
                    if(REQUEST_PROCESSING_IN_MS_BG){
                        REQUEST_PROCESSING_IN_MS_BG = false;
                        process(context);
                    }
                }
                @Override
                public void onError(String errorMsg) {
                    PROCESSING_IN_MS_BG = false;
                    if(REQUEST_PROCESSING_IN_MS_BG){
                        REQUEST_PROCESSING_IN_MS_BG = false;
                        process(context);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            PROCESSING_IN_MS_BG = false;
        }
    }
}
