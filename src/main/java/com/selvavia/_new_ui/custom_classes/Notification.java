/*
 * Persists notification records in a SQLite table and creates Android notification channels. Each
 * instance holds one row: get loads a row by type and RID, and getAll reads every row into fresh
 * instances. set inserts a new row when ID is 0, or otherwise refreshes the status and time of
 * existing rows; reset and remove act on every row sharing the current RID. The static channel
 * helpers build a channel ID from a fixed prefix and a name, register the channel on API 26 and
 * later, and return the ID on any API level.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Notification extends Table {
    /**
     * ID 0 marks an instance not yet stored; set() inserts in that case and keeps the row id
     * returned by insert.
     */
    public int ID = 0;
    public int RID = 0;
    public int NID = 0;
    /**
     * Defaults for a new record are type "T" and status "A". NTIME is stamped when the object is
     * built, and set() stamps a fresh time on every write.
     */
    String TYP = "T";
    String STATUS = "A";
    String NTIME = DateUtils.getDateTimeStr();

    /**
     * Pairs of channel keys and display names for the app's notification channels.
     */
    public static final String NC_REMINDERS = "reminders_v3";
    public static final String NC_REMINDERS_NAME = "Reminders";
    public static final String NC_SYNC = "sync_v3";
    public static final String NC_SYNC_NAME = "Sync & Share";
    public static final String NC_SILENT = "silent_v3";
    public static final String NC_SILENT_NAME = "Silent Notifications";
    public static final String NC_SHOPPING = "shopping_v3";
    public static final String NC_SHOPPING_NAME = "Shopping";
    public static final String NC_MESSAGING = "msgs_v3";
    public static final String NC_MESSAGING_NAME = "Messaging";
    public static final String NC_DEFAULT = "default_v3";
    public static final String NC_DEFAULT_NAME = "App Notifications";

    /**
     * The table name and key column are handed to Table, whose tableName, keyField, Db and
     * mContext fields are used throughout this class.
     */
    public Notification(Context context, SQLiteDatabase db) {
        super(context, db, "notification_list", "ID");
    }

    /**
     * Copies one cursor row into the fields. The cursor must sit on a row that carries all six
     * columns; a null cursor leaves the fields unchanged.
     */
    private void set(Cursor c) {
        if (c != null) {
            ID = c.getInt(c.getColumnIndex("ID"));
            RID = c.getInt(c.getColumnIndex("RID"));
            NID = c.getInt(c.getColumnIndex("NID"));
            TYP = c.getString(c.getColumnIndex("TYP"));
            STATUS = c.getString(c.getColumnIndex("STATUS"));
            NTIME = c.getString(c.getColumnIndex("NTIME"));
        }
    }

    /**
     * Loads the first row matching the type and RID and returns true. No match, a query error or a
     * failure to close the cursor returns false, and the last of these happens even after the
     * fields were loaded.
     */
    public boolean get(String action, int rid) {
        Cursor c = null;
        try {
            String sql = "SELECT ID,TYP,RID,NID,STATUS,NTIME"
                    + " FROM " + this.tableName
                    + " WHERE TYP=? AND RID=?";
            c = this.Db.rawQuery(sql, new String[]{action, String.valueOf(rid)});
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                set(c);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each row becomes a new instance sharing this object's context and database. On a query error
     * the rows read so far are returned, and an empty table gives an empty list.
     */
    public ArrayList<Notification> getAll() {
        Cursor c = null;
        ArrayList<Notification> alOut = new ArrayList<>();
        try {
            String sql = "SELECT ID,TYP,RID,NID,STATUS,NTIME"
                    + " FROM " + this.tableName;
            c = this.Db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                // The cursor starts before the first row, so the first moveToNext lands on row
                // one.
                while (c.moveToNext()) {
                    Notification item = new Notification(this.mContext, this.Db);
                    item.set(c);
                    alOut.add(item);
                }
            }
        } catch (Exception e) {
            return alOut;
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception ex) {
                return alOut;
            }
        }
        return alOut;
    }

    /**
     * Clearing ID sends set() down the insert branch, so each call attempts a new insert for this
     * type, RID and NID.
     */
    public boolean set(String action, int rid, int nid) {
        this.ID = 0;
        this.TYP = action;
        this.RID = rid;
        this.NID = nid;
        return this.set();
    }

    /**
     * With ID 0 a new row is inserted with status "A" and the current time. Otherwise every row
     * with this RID, whatever its type, gets status "A" and a fresh NTIME. Any exception gives
     * false.
     */
    public boolean set() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("STATUS", "A");
            cv.put("NTIME", DateUtils.getDateTimeStr());
            if (this.ID == 0) {
                cv.put("RID", this.RID);
                cv.put("NID", this.NID);
                cv.put("TYP", this.TYP);
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and
                // that value is then what ID holds.
                this.ID = (int) this.Db.insert(this.tableName, this.keyField, cv);
            } else {
                Db.update(this.tableName, cv, "RID=?", new String[]{String.valueOf(this.RID)});
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets status "I" on every row with this RID, across all types; returns false only if the
     * update throws.
     */
    public boolean reset() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("STATUS", "I");
            Db.update(this.tableName, cv, "RID=?", new String[]{String.valueOf(this.RID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes every row with this RID, whatever its type; an RID with no rows still returns true.
     */
    public boolean remove() {
        try {
            Db.delete(this.tableName, "RID=?", new String[]{String.valueOf(this.RID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Low-profile channel: minimum importance, blue light, no vibration and no explicit sound.
     */
    public static String createANotificationChannel(Context context, String channelName, String desc) {
        return createNotificationChannelWith(context, channelName, desc,
                NotificationManager.IMPORTANCE_MIN,
                Color.BLUE, false);
    }

    /**
     * Alerting channel: high importance, red light, vibration and the default notification sound.
     */
    public static String createANotificationChannelHigh(Context context, String channelName, String desc) {
        return createNotificationChannelWith(context, channelName, desc,
                NotificationManager.IMPORTANCE_HIGH,
                Color.RED, true);
    }

    /**
     * The ID is a fixed prefix plus channelName, so the same name always maps to the same channel.
     * desc is passed as the channel's user-visible name.
     */
    public static String createNotificationChannelWith(Context context, String channelName, String desc, int importance, int lightColor, boolean vibeEnabled) {
        String channelID = "com.johnnysapp_" + channelName;
        // Channels exist only from API 26. Below that nothing is registered, but the ID is still
        // returned for callers to use.
        if (PermissionManager.is26()) {
            NotificationChannel channel = new NotificationChannel(channelID, desc, importance);

            channel.enableLights(true);
            channel.setLightColor(lightColor);
            channel.enableVibration(vibeEnabled);

            channel.setImportance(importance);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);

            // Only high-importance channels get an explicit sound: the device's default
            // notification tone, tagged with notification usage.
            if (importance == NotificationManager.IMPORTANCE_HIGH) {
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(notificationSound, attr);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelID;
    }
}
