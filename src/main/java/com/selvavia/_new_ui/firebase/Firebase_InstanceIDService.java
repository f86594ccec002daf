/*
 * Tracks this device's messaging token and looks up other members' tokens on the server.
 * getFCMToken parks one callback in the static runAfter slot and runs it at once if a token
 * already exists; otherwise onTokenRefresh runs it when a token arrives. getFMCTokenFor fetches a
 * token for a phone number and hands it to a callback, with "" on any failure. tryUpdateFCMToken
 * chains a member lookup, that fetch and a write of the result into the member's FCM_TOKEN column.
 */
package main.java.com.selvavia._new_ui.firebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;

public class Firebase_InstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "InstanceIDService";
    public static final String TOPIC_JA_UPDATE = "ja_updates", TOPIC_TEST = "test";
    /**
     * Single slot: each getFCMToken call replaces any callback still waiting. It is cleared when
     * taken to run, so it runs at most once.
     */
    private static Runnable runAfter;

    /**
     * Uses the same class lock as the store in getFCMToken, so setting and taking the slot never
     * interleave, and whichever path takes the callback first runs it.
     */
    private static synchronized Runnable takeRunAfter() {
        Runnable r = runAfter;
        runAfter = null;
        return r;
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The new token is neither sent nor stored here; the only effect is running a waiting
        // callback.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Log.d("token", "FCM token refreshed");

        // run the callback waiting for a token, if any
        Runnable r = takeRunAfter();
        if(r != null) {
            r.run();
        }
    }

    public static void subscribeToTopic(String topic) {
        try {
            // Subscription failures are swallowed, so callers get no sign that the topic was not
            // joined.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {

        }
    }

    public static void getFCMToken(Runnable runnable) {
        try {
            synchronized (Firebase_InstanceIDService.class) {
                // The callback is parked before the token check, so if no token exists yet, it
                // waits for onTokenRefresh instead of being lost.
                runAfter = runnable;
            }
            String token = FirebaseInstanceId.getInstance().getToken();
            // A null or empty token counts as not ready; the method then returns without running
            // the callback.
            if (token != null && !token.equals("")) {
                Runnable r = takeRunAfter();
                if(r != null) {
                    r.run();
                }
            }
        } catch (Exception e) {
            // On an exception the callback still runs, so the caller is not left waiting for a
            // refresh that may never come.
            Runnable r = takeRunAfter();
            if(r != null) {
                r.run();
            }
        }
    }

    public interface AfterFMCToken {
        void run(String fcm_token);
    }

    //asynctask
    public static void getFMCTokenFor(Context context, String phone, final AfterFMCToken afterTocken) {
        try {
            AsyncTask<Void, Void, Void> runner = new AsyncTask<Void, Void, Void>() {
                // token starts as "", which is what the callback receives whenever the reply is
                // missing or not a success.
                String data = null, token = "";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Http.Params mParam = Http.getParams();
                        mParam.add("action", "fcm");
                        mParam.add("subAction", "get_token");
                        mParam.add("number", PhoneNumberCleaner.format(phone));

                        // This request uses fetchStr with the params' string form, not a multipart
                        // entity as in the senders.
                        data = Http.fetchStr(mParam.toString());
                    } catch (Exception e) {
                        Log.d("getFMCToken.bg", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    finishCheck();
                    super.onPostExecute(result);
                    // The callback always runs here, after finishCheck has parsed the reply, even
                    // when the token is still "".
                    if(afterTocken != null) afterTocken.run(token);
                }

                // response is "success:<token>"
                private void finishCheck() {
                    if (data != null) {
                        try {
                            if (data.startsWith("success")) {
                                // The split limit of 2 keeps later colons in the token, so
                                // "success:ab:cd" gives "ab:cd", and a bare "success" gives "".
                                token = data.contains(":") ? data.split(":", 2)[1] : "";
                            }
                        } catch (Exception e) {}
                    }
                }
            };
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // A failure to start the task still calls back with "", just as a failed request
            // would.
            if(afterTocken != null) afterTocken.run("");
        }
    }

    public static void tryUpdateFCMToken(Context context, final int mid) {
        try {
            String phone;
            SQLiteDatabase Db = ActivityEx.createDb(context);
            final ContactGroupMembers groupMembers;
            groupMembers = new ContactGroupMembers(context, Db);
            // Returns silently when the member row for mid cannot be opened.
            if (!groupMembers.open(mid)) return;

            // Takes the first number, then the part before its " - " label. For example,
            // "555-1234 - home-x-5559876" becomes "555-1234 - home" and then "555-1234".
            phone = groupMembers.record.ALL_NUMBERS.contains("-x-") ? groupMembers.record.ALL_NUMBERS.split("-x-")[0] : groupMembers.record.ALL_NUMBERS;
            phone = phone.contains(" - ") ? phone.split(" - ")[0] : phone;

            // The write happens later on the main thread; an empty result overwrites any stored
            // FCM_TOKEN with "".
            getFMCTokenFor(context, PhoneNumberCleaner.format(phone), new AfterFMCToken() {
                @Override
                public void run(String token) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("FCM_TOKEN", token);
                        // The callback keeps groupMembers and its database in use until the reply
                        // arrives.
                        groupMembers.update(mid, values);
                    }catch (Exception e){
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
