/*
 * Receives store push messages and sends shopping-order requests to the store server.
 * handleStoreNotification reads the bundle's "task": a new message is saved into order_messages,
 * acknowledged to the server through Writer.msg_got, used to update the matching sent order, and
 * the open messages screen is refreshed. Delivery and read receipts only change a stored message's
 * status and return early; a new message or any unmatched task goes on to post a system
 * notification. Each Writer helper builds a multipart request with a "task" part and hands it to
 * write, which runs a Writer task, and results come back through AsyncListener. Writer.IS_WRITING
 * is shared state that write's wrapper listener sets and clears around each request.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingList;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingMessages;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class Store {


    //.........start.OTHER.FUNCTIONS.............
    public static String getJString(JSONObject object,String key){
        // Falls back to "" when the key is absent or its value cannot be read, so callers fill a
        // blank field instead of handling an exception.
        try {
            return object.getString(key);
        }catch (Exception ex){
            ex.printStackTrace();
            return "";
        }
    }
    public static int getJInt(JSONObject object,String key){
        // Falls back to 0 on a missing or non-integer value; a 0 message id later becomes ""
        // through getJString's sibling path, and a 0 order id sends the notification to the
        // shopping list.
        try {
            return object.getInt(key);

        }catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }
    }
    //.........end.OTHER.FUNCTIONS.............


//...................start.notification......................
    public static void handleStoreNotification(Context context,SQLiteDatabase db,String title,String msg,Bundle data){
        // Any exception, such as bad msg_data JSON or a non-numeric order_id or message_id, is
        // caught here, so a malformed push is dropped without a notification.
        try{
            // The two receipt cases return before the notification code, while "message" breaks
            // out of the switch and continues to it.
            switch (data.getString("task")){
                case "message":
                    // The message JSON uses the table's column names as keys, so the FIELD_*
                    // constants double as JSON keys below.
                    JSONObject oCmd=new JSONObject(data.getString("msg_data"));
                    Table_OrderMessages oMessage = new Table_OrderMessages();
                    // A local id of 0 makes save insert a new row instead of updating one.
                    oMessage.setFieldInt(Table_OrderMessages.FIELD_LID,0);
                    oMessage.setFieldInt(Table_OrderMessages.FIELD_ID,getJInt(oCmd,Table_OrderMessages.FIELD_ID));
                    oMessage.setFieldInt(Table_OrderMessages.FIELD_OID,getJInt(oCmd,Table_OrderMessages.FIELD_OID));
                    oMessage.setField(Table_OrderMessages.FIELD_SENT_BY,getJString(oCmd,Table_OrderMessages.FIELD_SENT_BY));
                    oMessage.setField(Table_OrderMessages.FIELD_SENT_ON,getJString(oCmd,Table_OrderMessages.FIELD_SENT_ON));
                    oMessage.setField(Table_OrderMessages.FIELD_MSG_TEXT,getJString(oCmd,Table_OrderMessages.FIELD_MSG_TEXT));
                    oMessage.setFieldInt(Table_OrderMessages.FIELD_REF,getJInt(oCmd,Table_OrderMessages.FIELD_REF));
                    oMessage.setField(Table_OrderMessages.FIELD_REF_SRC,getJString(oCmd,Table_OrderMessages.FIELD_REF_SRC));
                    oMessage.setField(Table_OrderMessages.FIELD_REF_TEXT,getJString(oCmd,Table_OrderMessages.FIELD_REF_TEXT));
                    // Marked "D" (delivered, per the table's status comment) because the message
                    // has reached the device.
                    oMessage.setField(Table_OrderMessages.FIELD_STATUS,"D");
                    oMessage.save(db);

                    // Acknowledges receipt by server message id; if the JSON had no id, getJString
                    // gives "" and msg_got sends nothing.
                    Writer.msg_got(context,getJString(oCmd,Table_OrderMessages.FIELD_ID),null);

                    /*update the status of the sent order*/
                    try {
                        // Runs in its own try, so a missing sent order or a missing order_status
                        // extra does not stop the refresh and notification that follow.
                        Table_SentOrders oOrder = Table_SentOrders.get(db,getJInt(oCmd,Table_OrderMessages.FIELD_OID));
                        oOrder.setField("order_status",data.getString("order_status"));
                        String order_ref = data.getString("order_ref");
                        // order_ref overwrites the stored value only when non-empty, so a blank
                        // extra keeps the existing reference.
                        if(!TextUtils.isEmpty(order_ref))
                            oOrder.setField("order_ref",order_ref);
                        oOrder.save(db);
                    }catch (Exception ex){ex.printStackTrace();}
                    refreshView();

                    break;
                case "message_got":
                    // Looks up by the server's message id (FIELD_ID), not the local lid; an
                    // unknown id gives null and nothing changes.
                    Table_OrderMessages oGotMessage = Table_OrderMessages.get(db,Integer.parseInt(data.getString("message_id")));
                    if(oGotMessage!=null) {
                        oGotMessage.setField(Table_OrderMessages.FIELD_STATUS, "D");
                        oGotMessage.save(db);
                        refreshView();
                    }
                    // Receipts update silently: returning here skips the notification.
                    return;
                case "message_read":
                    Table_OrderMessages oReadMessage = Table_OrderMessages.get(db,Integer.parseInt(data.getString("message_id")));
                    if(oReadMessage!=null) {
                        // "R" marks the message as read by the other side.
                        oReadMessage.setField(Table_OrderMessages.FIELD_STATUS, "R");
                        oReadMessage.save(db);
                        refreshView();
                    }
                    return;
            }
            // Post-increments the shared counter, so each notification gets its own id; for
            // example, a counter of 5 gives nID 5 and leaves 6 for the next one.
            int nID=Firebase_MessagingService.MSG_NOTIFICATION_ID++;
            int oID=Integer.parseInt(data.getString("order_id"));
            // A positive order id opens that order's message screen; 0 or below opens the shopping
            // list.
            Intent notificationIntent = new Intent(context, oID>0 ? Activity_ShoppingMessages.class : Activity_ShoppingList.class);
            notificationIntent.putExtra("NID", nID);
            notificationIntent.putExtra("ID", oID);
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP removes
            // activities above an existing instance of the target.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using nID as the request code keeps one PendingIntent per notification;
            // FLAG_UPDATE_CURRENT replaces the extras if a matching one exists.
            PendingIntent intent = PendingIntent.getActivity(context, nID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String channel_id = Notification.createANotificationChannelHigh(context,"shopping_v3","Shopping");
            Firebase_MessagingService.showANotification(context,db,title,msg,data.getString("body_info"),null,nID, intent,channel_id);
        }catch (Exception ex){ex.printStackTrace();}
    }
    private static void refreshView(){
        // Calls refreshList only when a messages screen instance is held, and posts it to that
        // activity's UI thread because list views must be changed there.
        try {
            if (Activity_ShoppingMessages.mInstance != null)
                Activity_ShoppingMessages.mInstance.runOnUiThread(Activity_ShoppingMessages.mInstance::refreshList);
        }catch (Exception ex){ex.printStackTrace();}
    }
//...................end.notification.......................



    //...............start.WRITE.......................
    public static class Writer extends AsyncTask<MultipartEntity,Void,Boolean> {
        /**
         * A single process-wide flag, not a count: with overlapping requests it reflects whichever
         * one most recently started or finished.
         */
        public static boolean IS_WRITING;
        /**
         * Held weakly so a queued request does not keep an activity alive; get() can return null
         * once the context is collected.
         */
        private final WeakReference<Context> mContext;
        private final AsyncListener mAsyncListener;
        /**
         * Set in doInBackground and read in onPostExecute; it stays null if an exception occurs
         * before the response is parsed, so onResult can receive success false with a null
         * response.
         */
        private Http.Response JResponse;
        public Writer(Context context,AsyncListener listener){
            this.mContext=new WeakReference<>(context);
            this.mAsyncListener=listener;
        }
        //...................start.send.messages......................
        public static void msg_got(Context context,String message_id,AsyncListener listener){
            // Reports a message as received; an empty id sends nothing, and utype "U" marks the
            // user side, matching the table's U-user/S-store convention.
            try{
                if(TextUtils.isEmpty(message_id))
                    return;
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task",new StringBody("msg_got"));
                reqEntity.addPart("msg_id",new StringBody(message_id));
                reqEntity.addPart("utype",new StringBody("U"));
                Writer.write(context,reqEntity,listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        /**
         * Same request shape as msg_got but with task msg_read, reporting that the user read the
         * message.
         */
        public static void msg_read(Context context,String message_id,AsyncListener listener){
            try{
                if(TextUtils.isEmpty(message_id))
                    return;
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task",new StringBody("msg_read"));
                reqEntity.addPart("msg_id",new StringBody(message_id));
                reqEntity.addPart("utype",new StringBody("U"));
                Writer.write(context,reqEntity,listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        /**
         * The Runnable is not an AsyncListener; it is called from inside this method's own
         * listener once the result has been handled.
         */
        public static void read_refer(Context context,Runnable listener){
            try {
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("read_refer"));
                write(context, reqEntity, new AsyncListener() {
                    @Override
                    public void onStart() {}
                    @Override
                    public void onResult(Boolean success, Http.Response response) {
                        try {
                            if (success) {
                                if (response.data().has("stores")) {
                                    // Opens its own DBHandler for the callback and closes it in
                                    // the finally block, even if a store fails to parse or save.
                                    DBHandler db = new DBHandler(context);
                                    try {
                                        JSONArray data = response.data().getJSONArray("stores");
                                        for (int i = 0; i <= data.length() - 1; i++) {
                                            JSONObject oRefer = data.getJSONObject(i);
                                            // Skips stores whose store_id is already saved, so
                                            // repeated calls do not create duplicates.
                                            if (Table_Stores.get(db.getReadableDatabase(),Store.getJInt(oRefer, "store_id")) != null)
                                                continue;
                                            Table_Stores oStore = new Table_Stores();
                                            oStore.setFieldInt("store_id", Store.getJInt(oRefer, "store_id"));
                                            oStore.setField("store_name", Store.getJString(oRefer, "fullname"));
                                            oStore.setField("store_number", Store.getJString(oRefer, "phone_number"));
                                            oStore.save(db.getWritableDatabase());
                                        }
                                        // Set whenever the response has a "stores" key, even if
                                        // the array is empty or every store already existed.
                                        Settings.setBoolean(context, ActivityEx.Db, "SHOPPING_SPECIAL_APP", true);
                                    } finally {
                                        db.close();
                                    }
                                }
                            }
                            // Runs on both success and failure; it is skipped only if something
                            // above throws.
                            if (listener != null)
                                listener.run();
                        }catch (Exception ex){ex.printStackTrace();}
                    }
                    @Override
                    public void onProgressUpdate(Integer... values) {}
                    @Override
                    public void onFinish() {}
                });
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void get_store(Context context,String phone,AsyncListener listener){
            try {
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("get_store"));
                // The phone number is normalised by PhoneNumberCleaner before it is sent as
                // "number".
                reqEntity.addPart("number", new StringBody(PhoneNumberCleaner.format(phone)));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void get_store(Context context,int store_id,AsyncListener listener){
            try {
                MultipartEntity reqEntity = new MultipartEntity();
                // Overload that looks the store up by id, using a different task name from the
                // phone-number lookup.
                reqEntity.addPart("task", new StringBody("get_store_by_id"));
                reqEntity.addPart("store_id", new StringBody(""+store_id));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void get_amount_upi(Context context,int store_id,int order_id,AsyncListener listener){
            try {
                MultipartEntity reqEntity = new MultipartEntity();
                // Sends the store and order ids; the amount comes back only through the listener's
                // response.
                reqEntity.addPart("task", new StringBody("get_amount_upi"));
                reqEntity.addPart("store_id", new StringBody(""+store_id));
                reqEntity.addPart("order_id", new StringBody(""+order_id));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void get_messages(Context context,AsyncListener listener){
            try{
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("get_messages"));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void update_address(Context context, SQLiteDatabase db,int place_id,AsyncListener listener){
            try{
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("update_address"));
                Table_MyPlaces oPlaces=new Table_MyPlaces();
                // Returns without a request if the place cannot be opened or its latitude is 0; a
                // 0 latitude is treated as having no saved location.
                if(!oPlaces.open(place_id,db))
                    return;
                if(oPlaces.getFieldPlaceLat()==0)
                    return;
                // Text parts are encoded as UTF-8 so place names and addresses outside ASCII keep
                // their characters; the coordinates are sent as plain numbers.
                reqEntity.addPart("place_name", new StringBody(oPlaces.getFieldPlaceTitle(), Charset.forName("UTF-8")));
                reqEntity.addPart("place_address", new StringBody(oPlaces.getFieldAddress1(), Charset.forName("UTF-8")));
                reqEntity.addPart("place_landmark", new StringBody(oPlaces.getFieldAddress2(), Charset.forName("UTF-8")));
                reqEntity.addPart("place_direction", new StringBody(oPlaces.getFieldAddress3(), Charset.forName("UTF-8")));
                reqEntity.addPart("place_lat", new StringBody(""+oPlaces.getFieldPlaceLat()));
                reqEntity.addPart("place_lng", new StringBody(""+oPlaces.getFieldPlaceLon()));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void sendOrder(Context context,SQLiteDatabase db,int list_id,int store_id,String notes,AsyncListener listener){
            try {
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("save_order"));
                reqEntity.addPart("store_id",new StringBody(""+store_id));
                Table_ShoppingList oList=new Table_ShoppingList();
                // The order_id sent below is the local shopping list's id, and the items are read
                // from that same list.
                oList.open(list_id,db);
                ArrayList<Table_ShoppingListItems> oItems =Table_ShoppingListItems.getAll(db,list_id,true,true);
                reqEntity.addPart("order_id", new StringBody(""+oList.getID()));
                reqEntity.addPart("order_name", new StringBody(oList.getFieldListName(), Charset.forName("UTF-8")));
                reqEntity.addPart("order_notes", new StringBody(notes, Charset.forName("UTF-8")));
                // Flattens the items into form-style keys; for example, the second item becomes
                // items[1][item_name], items[1][qty] and items[1][item_order].
                for(int indx=0;indx<=oItems.size()-1;indx++){
                    String Prefix="items[" + indx + "]";
                    reqEntity.addPart(Prefix+"[item_name]", new StringBody(oItems.get(indx).getExtraFieldItemName(), Charset.forName("UTF-8")));
                    reqEntity.addPart(Prefix+"[qty]", new StringBody(""+oItems.get(indx).getFieldQty()));
                    reqEntity.addPart(Prefix+"[item_order]", new StringBody(""+oItems.get(indx).getFieldItemOrder()));
                }
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        public static void message(Context context,int order_id,String text,File attachment,AsyncListener listener){
            try{
                // Empty text sends nothing, even if an attachment was given.
                if(TextUtils.isEmpty(text))
                    return;
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("task", new StringBody("send_message"));
                reqEntity.addPart("order_id", new StringBody(""+order_id));
                reqEntity.addPart("message_text", new StringBody(text, Charset.forName("UTF-8")));
                reqEntity.addPart("utype", new StringBody("U"));
                // The file is added as a binary part only when one is given.
                if(attachment!=null)
                    reqEntity.addPart("attachment", new FileBody(attachment));
                Writer.write(context, reqEntity, listener);
            }catch (Exception ex){ex.printStackTrace();}
        }
        //...................end.send.messages.......................
        public static void write(Context context,MultipartEntity reqEntity,AsyncListener listener){
            try{
                // Wraps the caller's listener so IS_WRITING stays in step with the request, then
                // forwards each callback; a null caller listener still gets the flag tracking.
                AsyncListener trackingListener = new AsyncListener() {
                    @Override
                    public void onStart() {
                        Writer.IS_WRITING=true;
                        if(listener!=null)
                            listener.onStart();
                    }
                    @Override
                    public void onProgressUpdate(Integer... values) {
                        Writer.IS_WRITING=true;
                        if(listener!=null)
                            listener.onProgressUpdate();
                    }
                    @Override
                    public void onFinish() {
                        Writer.IS_WRITING=false;
                        if(listener!=null)
                            listener.onFinish();
                    }
                    @Override
                    public void onResult(Boolean success, Http.Response response) {
                        Writer.IS_WRITING=false;
                        if(listener!=null)
                            listener.onResult(success,response);
                    }
                };
                // Each call creates its own single-thread executor, so separate requests run in
                // parallel instead of queuing on AsyncTask's shared serial executor; shutdown lets
                // the submitted task finish and then ends the thread.
                Writer oWriter = new Writer(context, trackingListener);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                oWriter.executeOnExecutor(executor, reqEntity);
                executor.shutdown();
            }catch (Exception ex){ex.printStackTrace();}
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so onStart can update the screen.
            if(mAsyncListener!=null)
                mAsyncListener.onStart();
        }
        @Override
        protected Boolean doInBackground(MultipartEntity... args) {
            try {
                final MultipartEntity reqEntity=args[0];
                // Credentials are read from settings on every request; missing values are sent as
                // "".
                String phone=Settings.getString(mContext.get(), ActivityEx.Db, "P_PHONE", "");
                String Pwd=Settings.getString(mContext.get(), ActivityEx.Db, "P_PWD", "");
                // The login and action parts are appended to the caller's entity here, so the
                // helper methods above must not add them themselves.
                reqEntity.addPart("username",new StringBody(phone));
                reqEntity.addPart("password", new StringBody(Pwd));
                reqEntity.addPart("action", new StringBody("orders"));

                // Posts to the store endpoint; success is whatever the parsed response reports.
                String sRes= Http.submitMultiDataEx(reqEntity, Http.HTTP_STORE);
                JResponse=new Http.Response(sRes);
                return JResponse.success();
            } catch (Exception e) { e.printStackTrace(); }
            // Any failure in building, sending or parsing the request returns false.
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onFinish is called before onResult, on the UI thread; the wrapper in write clears
            // IS_WRITING in both.
            if(mAsyncListener!=null){
                mAsyncListener.onFinish();
                mAsyncListener.onResult(result,JResponse);
            }
        }
    }
    /**
     * onStart, onFinish and onResult are called from onPreExecute and onPostExecute, so they run
     * on the UI thread.
     */
    public interface AsyncListener{
        void onStart();
        void onProgressUpdate(Integer... values);
        void onFinish();
        void onResult(Boolean success,Http.Response response);
    }

    //...............end.writer.......................

}
