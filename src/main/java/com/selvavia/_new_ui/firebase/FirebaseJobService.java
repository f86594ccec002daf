/*
 * Sends push-related requests to the app server through three static helpers: a chat message, a
 * delivery status report and a chat stop. Each helper builds Http.Params with action "fcm" and its
 * own subAction. It posts them with Http.submitMultiData on AsyncTask's thread pool and keeps the
 * reply in the task's data field. On the main thread, a reply starting with "success" counts as
 * success, and the result goes to the optional AfterSent callback. Every helper returns at once,
 * so callers learn the outcome only through the callback; the JobService overrides do no work.
 */
package main.java.com.selvavia._new_ui.firebase;

import android.content.Context;
import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class FirebaseJobService extends JobService {

    /**
     * Neither field is read in this class; sendFCMTo forwards its what argument unchanged rather
     * than choosing between these.
     */
    public static String WHAT_MESSAGE = "message", WHAT_TODO = "todo";
    private static final String TAG = "JobService";

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning false tells the job dispatcher nothing is still running, so the job counts as
        // finished at once and the log line is its only effect.
        return false;
    }

    //asynctask
    public static void sendFCMTo(Context context, String token, String to_phone,
            final int chat_id, final int session_id, final int sender_member_id, final int message_id, final String what, final String chat_name, final String message, final AfterSent mAfterSent) {
        // If creating or starting the task throws, the catch below only logs it and mAfterSent is
        // never called; otherwise it is called exactly once.
        try {
            AsyncTask<Void, Void, Void> runner = new AsyncTask<Void, Void, Void>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask runs these one
                // after the other, so the later step sees the stored reply.
                String data = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Http.Params mParam = Http.getParams();
                        mParam.add("action", "fcm");
                        mParam.add("subAction", "send_to");
                        // The sender is identified by the email saved under P_EMAIL in the
                        // ActivityEx.Db settings store, next to this device's own token as "from".
                        mParam.add("email", Settings.getString(context, ActivityEx.Db, "P_EMAIL"));
                        mParam.add("from", FirebaseInstanceId.getInstance().getToken());
                        mParam.add("to", token);
                        mParam.add("to_number", to_phone);
                        mParam.add("what", what);
                        mParam.add("chat_id", chat_id);
                        mParam.add("chat_name", chat_name);
                        mParam.add("session_id", session_id);
                        mParam.add("member_id", sender_member_id);
                        mParam.add("message_id", message_id);
                        mParam.add("message", message);
                        // The timestamp is taken on the device when the background step runs, not
                        // when the caller created the message.
                        mParam.add("message_time", DateUtils.getDateTimeStr());

                        // Any exception while building or posting leaves data null, which
                        // onPostExecute reports as failure.
                        data = Http.submitMultiData(mParam.toEntity(), "");
                    } catch (Exception e) {
                        Log.d("sendMessageTo.bg", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    boolean success = false;
                    try {
                        // Only the prefix matters: "success:..." gives true, while "error", an
                        // empty reply or a missing reply gives false.
                        if (data != null) success = data.startsWith("success");
                    } catch (Exception e) {
                    }
                    // The callback runs on the main thread, after the network step has finished.
                    if(mAfterSent != null) mAfterSent.run(success);
                    super.onPostExecute(result);
                }
            };
            // The thread pool executor lets several sends run at once instead of queuing behind
            // other AsyncTasks on the serial default.
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("sendMessageTo", e.toString());
        }
    }

    public static void sendFCMStatusTo(Context context, String token, String to_phone,
            final String message, final int message_id, final AfterSent mAfterSent) {
        // Reports a message's status: "what" is fixed to "report" and the status text travels as
        // message_status, with no email, chat or session fields.
        try {
            AsyncTask<Void, Void, Void> runner = new AsyncTask<Void, Void, Void>() {
                String data = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Http.Params mParam = Http.getParams();
                        mParam.add("action", "fcm");
                        mParam.add("subAction", "send_status_to");
                        mParam.add("from", FirebaseInstanceId.getInstance().getToken());
                        mParam.add("to", token);
                        mParam.add("to_number", to_phone);
                        mParam.add("what", "report");
                        mParam.add("message_id", message_id);
                        mParam.add("message_status", message);
                        mParam.add("message_time", DateUtils.getDateTimeStr());
                        data = Http.submitMultiData(mParam.toEntity(), "");
                    } catch (Exception e) {
                        Log.d("sendMessageStatusTo.bg", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    boolean success = false;
                    try {
                        if (data != null) success = data.startsWith("success");
                    } catch (Exception e) {
                    }
                    if(mAfterSent != null) mAfterSent.run(success);
                    super.onPostExecute(result);
                }
            };
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("sendMessageStatusTo", e.toString());
        }
    }

    /**
     * The chat stop request carries only the session id and the recipients as one tokenList string
     * in "to", with no sender token.
     */
    public static void sendFCMChatStoped(Context context, final int session_id, final String tokenList, final AfterSent mAfterSent) {
        try {
            AsyncTask<Void, Void, Void> bg = new AsyncTask<Void, Void, Void>() {
                String data = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Http.Params mParam = Http.getParams();
                        mParam.add("action", "fcm");
                        mParam.add("subAction", "chat_stop");
                        mParam.add("to", tokenList);
                        mParam.add("session_id", session_id);

                        data = Http.submitMultiData(mParam.toEntity(), "");
                    } catch (Exception e) {
                        Log.d("sendChatStoped.bg", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    boolean success = false;
                    try {
                        if (data != null) success = data.startsWith("success");
                    } catch (Exception e) {
                    }
                    if(mAfterSent != null) mAfterSent.run(success);
                    super.onPostExecute(result);
                }
            };
            bg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("sendMessageStatusTo", e.toString());
        }
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false asks the dispatcher not to reschedule the job when it is stopped.
        return false;
    }

    /**
     * Receives true only when the server reply began with "success".
     */
    public interface AfterSent {
        void run(boolean success);
    }
}
