package main.java.com.selvavia._new_ui.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.johnnysapp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Members;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_ShareReceiver;

public class Firebase_MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Static counter read by sendNotification and then incremented, so within one process each FCM
     * notification gets its own ID and PendingIntent request code, starting at 5001 whenever the
     * process starts.
     */
    public static int MSG_NOTIFICATION_ID = 5001;

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        boolean isATopic = message.getFrom().startsWith("/topics/");

        Map<String, String> data = message.getData();

        // The data values go into a Bundle so the same keys can travel as Intent extras and be
        // read by the save and share helpers.
        Bundle extras = new Bundle();
        if (data != null && data.size() > 0) {
            // iterate keys here :)
            for (String key : data.keySet()) {
                extras.putString(key, data.get(key));
            }
        }

        String title = "";
        String body = "";

        Bitmap image = null;
        if (extras.size() > 0) {
            // The data keys "title" and "body" give the first values; a notification payload, if
            // present, overrides both below.
            title = extras.getString("title", title);
            body = extras.getString("body", body);

            if (extras.containsKey("image")) {
                String imageUrl = extras.getString("image", "");

                if (imageUrl != null && !imageUrl.equals("")) {
                    // The download blocks this call until it finishes; any failure yields null,
                    // and the notification is then shown without a picture.
                    image = getBitmapfromUrl(imageUrl);
                }
            }

        }


        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // A notification payload wins over the data keys; a null or empty title later falls
            // back to the app name in showANotification.
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();

            Log.d(TAG, "Message Notification Body: " + body);
        }

        sendNotification(title, body, image, extras);


    }

    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FirebaseJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param body FCM message body received.
     */
    private void sendNotification(String title, String body, Bitmap image, Bundle extras) {

        SQLiteDatabase db = ActivityEx.createDb(getApplicationContext());

        // Post-increment: the first message gets 5001 and leaves the counter at 5002.
        int notification_id = MSG_NOTIFICATION_ID++;

        String channel_name = "";
        String channel_group = "Messaging";
        String what = "message";

        int chatId = 0;
        if (extras != null) {

            try {
                boolean shouldValidateToDo = false;

                if (body != null && body.startsWith("toDo:")) {
                    shouldValidateToDo = true;
                }

                if (extras.containsKey("what") || shouldValidateToDo) {
                    ContentValues values = new ContentValues();
                    // When neither condition holds, or "what" matches no case, nothing is stored
                    // here and the message gets a notification on the default channel.
                    switch (shouldValidateToDo ? "todo" : extras.getString("what")) {

                        // Delivery report for a message already sent: it updates that row by
                        // message_id, defaulting to status "S" and the current time, then
                        // refreshes the screen. No notification is shown.
                        case "report":
                            values.put("MSG_STATUS", extras.getString("message_status", "S"));
                            values.put("MSG_DELIVERED_ON", extras.getString("message_time", DateUtils.getDateTimeStr()));

                            db.update("messaging_messages", values, "ID=?", new String[]{extras.getString("message_id")});

                            Service_SMS.refreshMessageScreen();

                            return;

                        case "message":
                            try {
                                // An empty message_id becomes type id 0. A non-numeric one throws
                                // here, and the catch still shows the notification on the
                                // messaging channel with chat ID 0.
                                chatId = saveReceivedMessage(getApplicationContext(), db, extras, notification_id, "M", TextUtils.isEmpty(extras.getString("message_id")) ? 0 : Integer.parseInt(extras.getString("message_id")), "D", "D", "JAM");

                                channel_name = "msgs_v3";
                            } catch (Exception e) {
                                channel_name = "msgs_v3";
                                chatId = 0;
                            }
                            break;

                        case "todo":
                            saveToDo(getApplicationContext(), db, extras, "JAM", notification_id);
                            what = "toDo";

                            break;

                        case "shopping_order":
                            channel_group = "Shopping";
                            channel_name = "shopping_v3";

                            try {
                                // On success the store handler owns the user-facing result and
                                // nothing more is shown; on failure a notification appears on the
                                // shopping channel with the raw title and body.
                                Store.handleStoreNotification(this, db, title, body, extras);
                                return;
                            } catch (Exception ignored) {
                            }

                            break;

                        case "medication_alert":
                            try {
                                // Unlike the share cases this does not return. After handleAlert
                                // the generic notification is also shown, and channel_name is
                                // still empty here, so it goes on the default channel.
                                Medication_ShareReceiver.handleAlert(this, db, title, body, extras);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                            break;

                        case "share_scribble":
                            try {
                                // Each share case returns on success. On failure the message is
                                // shown on the sync channel so it is not lost silently.
                                Scribble_ShareReceiver.handleReception(this, db, title, body, extras);
                                return;
                            } catch (Exception ignored) {
                                channel_group = "Sync & Share";
                                channel_name = "sync_v3";
                            }
                            break;

                        case "share_medication":
                            try {
                                Medication_ShareReceiver.handleReception(this, db, title, body, extras);
                                return;
                            } catch (Exception ignored) {
                                channel_group = "Sync & Share";
                                channel_name = "sync_v3";
                            }
                            break;

                        case "share_shopping_list":
                            try {
                                ShoppingList_ShareReceiver.handleReception(this, db, title, body, extras);
                                return;
                            } catch (Exception ignored) {
                                channel_group = "Sync & Share";
                                channel_name = "sync_v3";
                            }
                            break;

                        case "chat_stop":
                            channel_name = "msgs_v3";

                            try {
                                // A missing or non-numeric session_id throws, which falls through
                                // to a notification on the messaging channel. The screen refreshes
                                // only when updateStopped reports a change.
                                int stop_session = Integer.parseInt(extras.getString("session_id"));

                                Messaging mm = new Messaging(this, db);

                                if (mm.messagingChats.updateStopped(stop_session)) {

                                    Service_SMS.refreshMessageScreen();
                                }

                                return;
                            } catch (Exception e) {

                            }

                            break;

                    }
                }
            } catch (Exception e) {
                // An exception escaping a case, such as from the report update, ends handling with
                // no notification and no history row.
                Log.e(TAG, e.toString());
                return;
            }
        }


        // The Intent carries the notification ID, the chat ID (0 when unknown) and all extras.
        // NEW_TASK is needed because a service, not an activity, starts it.
        Intent intent = new Intent(this, Activity_Messaging_Messages.class);
        intent.putExtra("nid", notification_id);
        intent.putExtra("CHAT_ID", chatId);
        intent.putExtra("data", extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notification_id as the request code keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite another notification's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (TextUtils.isEmpty(channel_name)) {
            channel_name = "default_v3";
            channel_group = "App Notifications";
        }

        String currChannelName = main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannelHigh(this, channel_name, channel_group);

        showANotification(this, db, title, body, "1 new " + (extras.containsKey("what") && "todo".equals(extras.getString("what")) ? "toDo" : what), image, notification_id, pendingIntent, currChannelName);



        Table_NotificationHistory notif = new Table_NotificationHistory(this, db);
        // One history row of type "M" is written for every message that reaches this point, with
        // chatId 0 when no chat was resolved.
        notif.set("M", chatId, body);


    }

    /**
     * Builds and posts one notification. Every exception is printed and swallowed, so callers
     * never see a failure.
     */
    public static void showANotification(Context context, SQLiteDatabase db, String title, String body, String what, Bitmap image, int notification_id, PendingIntent pendingIntent, String channel_id) {
        try {
            String currChannelName = "default_v3";
            // An empty channel ID means the caller created no channel, so the default channel is
            // created and used.
            if (TextUtils.isEmpty(channel_id)) {
                currChannelName = main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannelHigh(context, currChannelName, "App Notifications");
                channel_id = currChannelName;
            }

            Uri notificationSound = null;
            // Only the messaging channel uses the configured ringtone from settings; if reading it
            // throws, the system default notification sound is used.
            if(channel_id.equals("msgs_v3")) {
                try {
                    notificationSound = new Settings(context, db).getRingtone("MESSAGING_RINGTONE", 5);
                } catch (Exception ignored) {
                    notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }else{
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }


                NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channel_id)
                        .setSmallIcon(R.drawable.launcher_icon)
                        .setContentTitle((title != null && !title.equals("") ? title : Lang.getString(context, R.string.app_name)))
                        .setContentText(body).setContentInfo(what)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(pendingIntent);

                noti.setDefaults(NotificationCompat.DEFAULT_ALL);
                // API 26 and up receives the NotificationManager importance constant as the
                // priority, while older versions use the compat PRIORITY_MAX.
                if(PermissionManager.is26()) {
                    noti.setPriority(NotificationManager.IMPORTANCE_MAX);
                }else{
                    noti.setPriority(NotificationCompat.PRIORITY_MAX);
                }
                // The full-screen intent reuses the tap PendingIntent, so both open the same
                // messaging screen with the same extras.
                noti.setFullScreenIntent(pendingIntent, true);

            // The downloaded image serves both as the large icon and as the expanded big-picture
            // body.
            if (image != null)
                noti.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(image));


            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting with an ID already shown replaces that notification instead of adding a
            // second one.
            notificationManager.notify(notification_id /* ID of notification */, noti.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SMS entry point: it builds the Bundle keys that saveReceivedMessage reads. The token and
     * message_id are empty and the session is "0", so the chat is found by sender number and no
     * FCM status is sent back.
     */
    public static void saveToDo(Context context, SQLiteDatabase db, String name, String from, String body) {
        Bundle extras = new Bundle();
        extras.putString("fromName", name);
        extras.putString("fromNumber", from);
        extras.putString("fromToken", "");
        extras.putString("body", body);
        extras.putString("message_time", DateUtils.getDateTimeStr());
        extras.putString("message_id", "");
        extras.putString("chat_name", name);
        extras.putString("session_id", "0");

        saveToDo(context, db, extras, "SMS", 0);
    }

    public static void saveToDo(Context context, SQLiteDatabase db, Bundle extras, String sharedThrough, int notification_id) {
        try {
            ToDo td = new ToDo(context, db);
            if (td.setFromString(extras.getString("body"))) {

                if (td.saveOrUpdate(0, td.record())) {

                    // The message is saved as type "TREC" linked to the new to-do's ID, with
                    // status "C" and acknowledgement "R".
                    saveReceivedMessage(context, db, extras, notification_id, "TREC", td.ID, "C", "R", sharedThrough);

                    if (!TextUtils.isEmpty(extras.getString("message_id"))) {

                        FirebaseJobService.sendFCMStatusTo(context, extras.getString("fromToken"), extras.getString("fromNumber"), "R", Integer.parseInt(extras.getString("message_id")), null);
                    }

                    Service_SMS.refreshMessageScreen();

                }

            }
        } catch (Exception e) {
            Log.e("saveToDo", e.toString());
        }
    }

    /**
     * Returns the chat ID of the saved message, or 0 when anything throws, including missing keys
     * or a non-numeric session_id.
     */
    public static int saveReceivedMessage(Context context, SQLiteDatabase db, Bundle extras, int notification_id, String messageType, int typeId, String status, String ackMessage, String sharedThrough) {
        try {
            ArrayList<Messaging_Members.Record> msgRecipients = new ArrayList<>();
            Messaging mm = new Messaging(context, db);

            String chatName = extras.getString("chat_name");
            String from = PhoneNumberCleaner.format(extras.getString("fromNumber"));
            String fromToken = extras.getString("fromToken");
            String fromName = extras.getString("fromName");


            // Fills in whichever identity part is empty: a missing token is looked up by number,
            // or else a missing number by token. An absent key makes equals throw, which the catch
            // turns into 0.
            if (fromToken.equals(""))
                fromToken = mm.getTockenOf(from);
            else if (from.equals(""))
                from = mm.getNumberOf(fromToken);

            // A missing name is looked up from the number and token resolved just above.
            if (fromName.equals(""))
                fromName = mm.getNameOf(from, fromToken);


            String messageTime = extras.getString("message_time");
            if (messageTime == null || messageTime.equals(""))
                messageTime = DateUtils.getDateTimeStr();


            // inserting raw data of the message
            String raw = "";
            // Raw dump of every extra as key=value plus "x-x-x". For example, {body=hi,
            // session_id=0} gives "body=hix-x-xsession_id=0x-x-x", in the Bundle's key order.
            for (String key : extras.keySet()) {
                raw = raw + key + "=" + extras.getString(key) + "x-x-x";
            }


            int session_id = Integer.parseInt(extras.getString("session_id"));

            int chatId = 0;
            // A positive session ID selects its chat directly; otherwise the chat is matched by
            // sender number and token.
            if (session_id > 0)
                chatId = mm.getChatOfSession(session_id);
            else
                chatId = mm.getChatOf(from, fromToken);


            if (chatId > 0) {
                // get the members information from db, which will be sent to the messaging_messages table
                mm.messagingMembers.openChatMembers(chatId);

                // Only members whose stored number equals the cleaned sender number become
                // recipients; with chatId 0 the list stays empty.
                for (int mm_i = 0; mm_i < mm.messagingMembers.recordsList.size(); mm_i++) {
                    if (mm.messagingMembers.recordsList.get(mm_i).MNUMBER.equals(from)) {
                        msgRecipients.add(Messaging_Members.Record.from(mm.messagingMembers.recordsList.get(mm_i)));
                    }
                }
            }

            Messaging.MessageIDs msgIds = mm.saveAMessage(notification_id, chatId, session_id, 0, chatName, msgRecipients, fromName, from, fromToken, messageType, typeId, extras.getString("body"), "JAM", "JAM", "IN", sharedThrough, status, messageTime, DateUtils.getDateTimeStr(), raw, false);


            // A status acknowledgement goes back to the sender only when the payload carried a
            // message_id.
            if (!TextUtils.isEmpty(extras.getString("message_id"))) {

                FirebaseJobService.sendFCMStatusTo(context, fromToken, from, ackMessage, Integer.parseInt(extras.getString("message_id")), null);
            }

            Service_SMS.refreshMessageScreen();


            return msgIds.chatID;

        } catch (Exception e) {
            Log.e("saveToDo", e.toString());
        }

        return 0;
    }

    /**
     * Blocking download and decode of an image. It returns null on any exception, and the finally
     * block closes the stream and disconnects on both paths.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            Log.e("getBitmapfromUrl", e.toString());
            return null;

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


}
