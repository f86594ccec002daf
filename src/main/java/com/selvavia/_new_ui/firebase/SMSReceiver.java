package main.java.com.selvavia._new_ui.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Context of the current broadcast, set first in onReceive and read by processMessages for
     * contacts and the database.
     */
    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)  {

        try {
            mContext = context;

            LogHelper.log("onReceive", "sms_receiver");

            // Get the data (SMS data) bound to intent
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                SmsMessage[] msgs;

                // get the message details
                if (PermissionManager.is19())
                    msgs = readSMS19(intent);
                else
                    msgs = readSMS18(intent);


                // process the SMS
                processMessages(msgs);

            }
        }catch(Exception e){
            Log.e("SMSReceiver", e.getMessage());
        }
    }

    public SmsMessage[] readSMS19(Intent intent)
    {
        try {
            // API 19 and up
            return ((intent.getExtras() != null) && (PermissionManager.is19())) ? Telephony.Sms.Intents.getMessagesFromIntent(intent) : null;
        }catch(Exception e){
            Log.e("SMSReceiver.readSMS19", e.getMessage());
            return null;
        }
    }

    public SmsMessage[] readSMS18(Intent intent)
    {
        try {
            // Retrieve the SMS message received
            SmsMessage[] smsMessages = null;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    Object[] pdus = (Object[]) extras.get("pdus");
                    // A missing "pdus" extra throws here, so null is returned after logging.
                    smsMessages = new SmsMessage[pdus.length];

                    for (int i = 0; i < smsMessages.length; i++) {
                        smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                } catch (Exception e) {

                    Log.e("SMSReceiver.readSMS18", e.getMessage());
                }
            }

            return smsMessages;
        }catch(Exception e){

            Log.e("SMSReceiver.readSMS18", e.getMessage());
            return null;
        }
    }

    public void processMessages(SmsMessage[] messages)
    {

        try{
            // The parts of one SMS are joined into a single message body
            for (SmsMessage message : messages) {

                String from = message.getOriginatingAddress();
                String body = joinBodies(messages);

                if(body==null)
                    body = "";
                //Check whether Message Begin with your required text Or Not
                if (!body.startsWith("toDo:")) {
                    break;
                }

                String name = ContactData.getName(mContext, from);
                SQLiteDatabase db = ActivityEx.createDb(mContext);
                // After the to-do is saved, abortBroadcast stops lower-priority receivers of this
                // ordered broadcast, so the text does not reach the inbox.
                Firebase_MessagingService.saveToDo(mContext, db, name, from, body);

                //abort the sms being sent to the message box
                abortBroadcast();
                break;
            }

        } catch (Exception e) {
            Log.e("SMSReceiver.processMessages", e.getMessage());
        }
    }

    private static String joinBodies(SmsMessage[] messages) {
        StringBuilder sb = new StringBuilder();
        for (SmsMessage message : messages) {
            // Parts with no text body are skipped rather than appended as "null".
            if (message.getMessageBody() != null)
                sb.append(message.getMessageBody());
        }
        return sb.toString();
    }
}
