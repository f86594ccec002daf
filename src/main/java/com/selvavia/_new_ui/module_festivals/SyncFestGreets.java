/*
 * Syncs festivals, festival types, groups and greetings through a Retrofit call whose reply is
 * already mapped to ResponseData_FestAndGreets objects. SyncNow returns at once when Http.isOnline
 * reports no connection. Otherwise it enqueues the call; a reply with a body runs the four save
 * methods in order, and then the optional mAfter callback runs. Each save writes through
 * ActivityEx.Db and catches its own exceptions, so a failure in one still lets the others run.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui._server_api.Api_Calls_TourismPundit;
import main.java.com.selvavia._new_ui._server_api.ResponseData_FestAndGreets;
import main.java.com.selvavia._new_ui._server_api.ResponseData_FestivalGroups;
import main.java.com.selvavia._new_ui._server_api.ResponseData_FestivalTypes;
import main.java.com.selvavia._new_ui._server_api.ResponseData_Festivals;
import main.java.com.selvavia._new_ui._server_api.ResponseData_Greetings;
import main.java.com.selvavia._new_ui._server_api.RetrofitApiClass;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncFestGreets {

    /**
     * mAfter runs after saving, on a reply without a body, on a network failure, or when building
     * the call throws; it does not run when the device is offline.
     */
    public static void SyncNow(final Context mContext, final Runnable mAfter) {
        try {
            if(!Http.isOnline(mContext)) return;

            Settings setObj = new Settings(mContext, ActivityEx.Db);
            Api_Calls_TourismPundit apiService = RetrofitApiClass.getTP().create(Api_Calls_TourismPundit.class);
            // The saved CAL_PREF setting is the only argument sent to the festivals-and-greetings
            // endpoint.
            Call<ResponseData_FestAndGreets> festGreetsCall = apiService.getFestivalsAndGreetings(setObj.getSetting("CAL_PREF"));
            // enqueue returns immediately; the saves happen later inside the callback.
            festGreetsCall.enqueue(new Callback<ResponseData_FestAndGreets>() {
                @Override
                public void onResponse(Call<ResponseData_FestAndGreets> call, Response<ResponseData_FestAndGreets> response) {
                    try {
                        ResponseData_FestAndGreets res = response.body();
                        // A reply without a body, such as one with an HTTP error status, skips the
                        // saves but still runs mAfter.
                        if(res != null) {
                            saveEvents(mContext, res);
                            saveTypes(mContext, res);
                            saveGroups(mContext, res);
                            saveGreets(mContext, res);
                        }
                    }catch (Exception e){ e.printStackTrace(); }
                    if(mAfter != null) mAfter.run();
                }

                @Override
                public void onFailure(Call<ResponseData_FestAndGreets> call, Throwable t) {
                    // A failure toast is shown only when a callback was given; the empty-string
                    // prefix turns a null message into the text "null" instead of throwing.
                    if(mAfter != null) {
                        mAfter.run();
                        Toast.makeText(mContext, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Errors while building or enqueueing the call follow the same rule: callback first,
            // then a toast, and only when mAfter was given.
            if(mAfter != null) {
                mAfter.run();
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A locally edited festival is kept only while its stored event_from falls in the same year as
     * the server's event_from. A match from a different year is deleted with its F-type reminders
     * and inserted fresh, as is any match not marked T.
     */
    private static void saveEvents(Context context, ResponseData_FestAndGreets res){
        try {
            List<ResponseData_Festivals> resData = res.festivals;
            // A missing festivals list returns without touching the table, and an empty list runs
            // no iterations.
            if(resData == null) return;

            boolean voice_enabled = Pref.init(context).getBoolean("REMINDER_VOICE_COMMAND", true);
            boolean popup_enabled = Pref.init(context).getBoolean("REMINDER_POPUP", true);
            ContentValues values;
            for (ResponseData_Festivals rec : resData) {
                // Looks up the local copy by the server id stored in sid.
                Cursor cursor = ActivityEx.Db.rawQuery("SELECT * FROM festivals WHERE sid=" + rec.id, null);
                try {
                    if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                    {
                        // Locally updated events of the same year are kept as they are
                        Date old_date = DateUtils.getDate(cursor.getString(cursor.getColumnIndex("event_from")));
                        if("T".equals(cursor.getString(cursor.getColumnIndex("local_updated"))) &&
                                old_date.getYear() == DateUtils.getDate(rec.event_from).getYear()) {
                            continue;
                        }

                        // Reminders are keyed by the local row id, so it is read before the row is
                        // deleted.
                        int fest_id = cursor.getInt(cursor.getColumnIndex("id"));
                        ActivityEx.Db.delete("festivals", "id=" + fest_id, null);
                        ActivityEx.Db.delete("reminders", "TYPE='" + "F" + "'"
                                + "  AND " + "pid=" + fest_id, null);
                    }
                } finally {
                    if(cursor!=null) cursor.close();
                }

                String s_time_from = rec.event_time_from;
                String s_time_to = rec.event_time_to;
                // A midnight start becomes 08:00:00 and a midnight end becomes 17:00:00; other
                // values, including null, pass through.
                if(TextUtils.equals("00:00:00", s_time_from)) s_time_from ="08:00:00";
                if(TextUtils.equals("00:00:00", s_time_to)) s_time_to ="17:00:00";

                values = new ContentValues();
                values.put("sid", rec.id);
                values.put("place_name", rec.place_name);
                values.put("event_title", rec.event_title);
                values.put("event_details", rec.event_details);
                values.put("event_from", rec.event_from);
                values.put("event_to", rec.event_to);
                values.put("event_time_from", s_time_from);
                values.put("event_time_to", s_time_to);
                values.put("group_name", rec.group_name);
                values.put("event_types", rec.event_types);
                values.put("local_updated", "F");
                // The new local row id links the reminder to this festival.
                long lid = ActivityEx.Db.insert("festivals", "id", values);

                //Save reminder
                final String date = rec.event_from + " " + s_time_from;
                Date date_dt = DateUtils.getDateTime(date);
                Date CURRENT_DATE = DateUtils.getDateTime();
                // An event whose start time has already passed is saved with reminded set to true.
                boolean reminded = CURRENT_DATE.after(date_dt);
                Reminder reminder = new Reminder(context, ActivityEx.Db);
                reminder.PID = (int)lid;
                reminder.enabled = true;
                reminder.reminded = reminded;
                reminder.changed = true;
                reminder.type = "F";
                reminder.remindOn = date;
                reminder.repeatFrq = "N";
                reminder.msgMode = "JAM";
                reminder.msgAlt = "JAM";
                reminder.frqDays = 1;
                reminder.voice_enabled = voice_enabled;
                reminder.popup_enabled = popup_enabled;
                reminder.snooze_total = 0;
                reminder.save((int) lid, "F");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears festivals_types and refills it from event_types. Only a null list returns early, so a
     * non-null empty list still empties the table.
     */
    private static void saveTypes(Context context, ResponseData_FestAndGreets res){
        try {
            List<ResponseData_FestivalTypes> resData = res.event_types;
            if(resData == null) return;

            ActivityEx.Db.delete("festivals_types", "", null);
            for (ResponseData_FestivalTypes rec : resData) {
                ContentValues values = new ContentValues();
                values.put("type_name", rec.type_name);
                ActivityEx.Db.insert("festivals_types", "", values);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same replace-all rule for festivals_groups: a null list keeps the old rows, while an empty
     * list clears them.
     */
    private static void saveGroups(Context context, ResponseData_FestAndGreets res){
        try {
            List<ResponseData_FestivalGroups> resData = res.event_groups;
            if(resData == null) return;

            ActivityEx.Db.delete("festivals_groups", "", null);
            for (ResponseData_FestivalGroups rec : resData) {
                ContentValues values = new ContentValues();
                values.put("group_name", rec.group_name);
                ActivityEx.Db.insert("festivals_groups", "", values);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the greetings table from the greetings list, storing each server id in sid; a null
     * list keeps the old rows, while an empty list clears them.
     */
    private static void saveGreets(Context context, ResponseData_FestAndGreets res){
        try {
            List<ResponseData_Greetings> resData = res.greetings;
            if(resData == null) return;

            ActivityEx.Db.delete("greetings", "", null);
            for (ResponseData_Greetings rec : resData) {
                ContentValues values = new ContentValues();
                values.put("sid", rec.id);
                values.put("name", rec.name);
                values.put("description", rec.description);
                values.put("email_subject", rec.email_subject);
                values.put("email_body", rec.email_body);
                values.put("sms_message", rec.sms_message);
                ActivityEx.Db.insert("greetings", "", values);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
