/*
 * Stores app settings as text key/value rows in a "settings" SQLite table keyed by SETTING_TYPE,
 * and converts temperatures and distances into the units chosen in preferences. Instance reads and
 * writes go through getSetting and setSetting, which build SQL strings. The typed getters parse
 * the stored text and fall back to a default. The static helpers build a new Settings for each
 * call and swallow exceptions. The ringtone helpers turn a stored URI string or the word "default"
 * into a system alarm or notification URI, while the unit helpers read their unit codes from Pref
 * rather than the table and format numbers with Locale.US.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.johnnysapp.R;

import java.util.Locale;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

/**
 * Each constant below holds the text stored in SETTING_TYPE, or a value stored under one of those
 * keys, so changing a constant's text orphans rows already saved under the old text.
 */
@SuppressWarnings("CanBeFinal")
public class Settings extends Table {
    //Constants
    public final static String LOCATION_HISTORY_LEVEL = "LOCATION_HISTORY_LEVEL";
    public final static String LOCATION_HISTORY_LAST = "LOCATION_HISTORY_LAST";
    public final static String LOCATION_HISTORY_UPDATE_INTERVAL = "LOCATION_HISTORY_UPDATE_INTERVAL";
    public final static String LOCATION_HISTORY_MIN_DISTANCE = "LOCATION_HISTORY_MIN_DISTANCE";
    public final static String LOCATION_TEMPERATURE_UNITS = "LOCATION_TEMPERATURE_UNITS";
    public final static String LOCATION_HISTORY = "LOCATION_HISTORY";
    public final static String LOCATION_HEIGHT_UNITS = "LOCATION_HEIGHT_UNITS";
    public final static String LOCATION_LENGTH_UNITS = "LOCATION_LENGTH_UNITS";
    public final static String MESSAGING_DEFAULT = "MESSAGING_DEFAULT";
    public final static String MESSAGING_DEFAULT_ALT = "MESSAGING_DEFAULT_ALT";
    public final static String MESSAGING_RINGTONE = "MESSAGING_RINGTONE";
    public final static String REMINDER_SPEAK = "REMINDER_SPEAK";
    public final static String REMINDER_VIBRATE = "REMINDER_VIBRATE";
    public final static String REMINDER_RINGTONE = "REMINDER_RINGTONE";
    public final static String REMINDER_POPUP = "REMINDER_POPUP";
    public final static String REMINDER_POPUP_ACTION_TAKEN = "REMINDER_POPUP_ACTION_TAKEN";
    public final static String BATTERY_ALERT = "BATTERY_ALERT";
    public final static String BATTERY_ALERT_PER = "BATTERY_ALERT_PER";
    public final static String BATTERY_SPEAK = "BATTERY_SPEAK";
    public final static String BATTERY_VIBRATE = "BATTERY_VIBRATE";
    public final static String BATTERY_RINGTONE = "BATTERY_RINGTONE";
    public final static String CLOCK_SPEAK = "CLOCK_SPEAK";
    public final static String CLOCK_SPEAK_INTERVAL = "CLOCK_SPEAK_INTERVAL";
    public final static String CLOCK_SPEAK_FROM = "CLOCK_SPEAK_FROM";
    public final static String CLOCK_SPEAK_TO = "CLOCK_SPEAK_TO";
    public final static String CLOCK_SPEAK_NAME = "CLOCK_SPEAK_NAME";
    public final static String CLOCK_RINGTONE = "CLOCK_RINGTONE";
    public final static String QUICK_SCRIBBLE_SHORTCUT = "QUICK_SCRIBBLE_SHORTCUT";
    public final static String QREMINDER_RINGTONE = "QREMINDER_RINGTONE";
    public final static String QREMINDER_VIBRATE = "QREMINDER_VIBRATE";
    public final static String QREMINDER_MISSEDCALLS = "QREMINDER_MISSEDCALLS";
    public final static String CLOCK_NAME = "CLOCK_NAME";
    public final static String CLOCK_NAME_UPDATED = "CLOCK_NAME_UPDATED";
    public final static String QUICK_SCRIBBLE = "QUICK_SCRIBBLE";
    public final static String SPEECH_VOLUME = "SPEECH_VOLUME";
    public final static String SPEECH_SETTINGS = "SPEECH_SETTINGS";
    public final static String SPEECH_SPEED = "SPEECH_SPEED";
    public final static String REMINDER_VOICE_COMMAND = "REMINDER_VOICE_COMMAND";
    public final static String SNOOZE_DURATION = "SNOOZE_DURATION";
    public final static String MISSED_DURATION_WARNING = "MISSED_DURATION_WARNING";
    public final static String INIT_DATA_ASSETS = "INIT_DATA_ASSETS";
    public final static String INIT_DATA_CALL_R = "INIT_DATA_CALL_R";
    public final static String INIT_DATA_CALL_O = "INIT_DATA_CALL_O";
    public final static String INIT_DATA_MEDIA = "INIT_DATA_MEDIA";
    public final static String APP_INIT_COMPLETED = "APP_INIT_COMPLETED";
    public final static String SHOPPING_SPECIAL_APP = "SHOPPING_SPECIAL_APP";
    public final static String MYPLACE_WIZZARD_PROMPT = "MYPLACE_WIZZARD_PROMPT";
    public final static String APPLOCK_MODE = "APPLOCK_MODE";
    public final static String APPLOCK_MODE_NONE= "";
    public final static String APPLOCK_MODE_PASSWORD= "APPLOCK_MODE_PASSWORD";
    public final static String APPLOCK_MODE_PIN= "APPLOCK_MODE_PIN";
    public final static String APPLOCK_MODE_SCREEN= "APPLOCK_MODE_SCREEN";
    public final static String APPLOCK_USE_FINGERPRINT= "APPLOCK_USE_FINGERPRINT";
    public final static String APPLOCK_USE_FINGERPRINT_ENABLED= "APPLOCK_USE_FINGERPRINT_ENABLED";
    public final static String APPLOCK_USE_FINGERPRINT_DISABLED= "APPLOCK_USE_FINGERPRINT_DISABLED";
    public final static String APPLOCK_PASSWORD= "APPLOCK_PASSWORD";
    public final static String APPLOCK_STATUS= "APPLOCK_STATUS";
    public final static String IGNORE_CALL_LOG_SMS_PERMISSIONS= "IGNORE_CALL_LOG_SMS_PERMISSIONS";
    public final static String APPLOCK_STATUS_ENABLED= "APPLOCK_STATUS_ENABLED";
    public final static String APPLOCK_STATUS_DISABLED= "APPLOCK_STATUS_DISABLED";
    public final static String PERMISSIONS_ASKED= "PERMISSIONS_ASKED";
    public final static String P_LOGIN_REQUEST_SKIPPED= "P_LOGIN_REQUEST_SKIPPED";
    public final static String P_LOGIN_REQUEST_ASKED= "P_REQUEST_SKIPPED";
    public final static String P_FULLNAME= "P_FULLNAME";
    public final static String P_PHONE= "P_PHONE";
    public final static String P_EMAIL= "P_EMAIL";
    public final static String P_AVATAR= "P_AVATAR";
    public final static String P_PWD= "P_PWD";
    public final static String P_STATUS= "P_STATUS";
    public final static String P_PRIVACY_ACCEPTED = "P_PRIVACY_ACCEPTED";
    public final static String P_PRIVACY_DC_ASKED = "P_PRIVACY_DC_ASKED";
    public final static String P_PRIVACY_DC_ACCEPTED = "P_PRIVACY_DC_ACCEPTED";
    
    
    /**
     * Hands Table the table name "settings" and the key column "SETTING_TYPE"; the instance only
     * wraps the database handle it is given and does not open or close it.
     */
    public Settings(Context context, SQLiteDatabase db) {
        super(context, db, "settings", "SETTING_TYPE");
    }
    
    public String getSetting(String key) {
        // With an empty default, a missing row and a row whose value is null read back the same
        // way.
        return getSetting(key, "");
    }
    
    /**
     * String.valueOf turns a null key into the text "null", which is then looked up like any other
     * key.
     */
    public String getSetting(String key, String defaultValue) {
        // single quotes are doubled so the key stays inside the SQL string literal
        String sql="SELECT * FROM "+tableName+" WHERE SETTING_TYPE='"+String.valueOf(key).replace("'", "''")+"'";
        // defaultValue is returned only when open finds no row; a row that exists but holds a null
        // SETTING_VALUE yields an empty string instead.
        if (open(sql)) {
            return record().getAsString("SETTING_VALUE") == null ? "" : record().getAsString("SETTING_VALUE");
        }
        return defaultValue;
    }
    
    /**
     * The value is always stored as text, and a null value is stored as the text "null" through
     * String.valueOf(Object).
     */
    public void setSetting(String key, String SETTING_VALUE){
        // single quotes are doubled so key and value stay inside the SQL string literals
        String query="REPLACE INTO "+tableName+" (SETTING_TYPE,SETTING_VALUE)VALUES('"+String.valueOf(key).replace("'", "''")+"','"+String.valueOf(SETTING_VALUE).replace("'", "''")+"')";
        // REPLACE INTO overwrites the old row only if SETTING_TYPE carries a unique or primary key
        // constraint, and execSQL errors are not caught here, so they reach the caller.
        Db.execSQL(query);
    }
    
    public void setSettingBoolean(String key, boolean value){
        // The boolean is stored as the text "true" or "false", which is the form getSettingBoolean
        // parses back.
        setSetting(key,String.valueOf(value));
    }
    
    public int getSettingInt(String key, int defaultValue) {
        try {
            // An empty, non-numeric or out-of-int-range value throws NumberFormatException, which
            // falls back to defaultValue.
            return Integer.parseInt(getSetting(key,String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    
    public boolean getSettingBoolean(String setting, boolean defaultValue) {
        try {
            // Boolean.parseBoolean does not throw: any text other than "true" (in any case) reads
            // as false, so a stored "yes" gives false even when defaultValue is true, and
            // defaultValue applies only when the row is missing.
            return Boolean.parseBoolean(getSetting(setting,String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    
    public static boolean getBoolean(Context context, SQLiteDatabase db, String setting, boolean defaultValue) {
        try {
            // Same parsing as getSettingBoolean, except that a failure inside getString has
            // already produced defaultValue as text before it is parsed here.
            return Boolean.parseBoolean(getString(context,db,setting,String.valueOf(defaultValue)));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    
    public static String getString(Context context, SQLiteDatabase db, String setting) {
        return getString(context,db,setting,"");
    
    }
    
    public static String getString(Context context, SQLiteDatabase db, String setting, String defaultValue) {
        try {
            // Builds a new Settings for each call; if the constructor or the query fails, the
            // error is printed and defaultValue is returned.
            return new Settings(context,db).getSetting(setting, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    
    
    
    public static void setBoolean(Context context, SQLiteDatabase db, String setting, boolean value) {
        setString(context,db,setting,String.valueOf(value));
    }
    
    public static void setString(Context context, SQLiteDatabase db, String setting, String value) {
        try {
             // A failed write is only printed, so the caller cannot tell that the value was not
             // saved.
             new Settings(context,db).setSetting(setting,value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    /**
     * The starting value means that any exception below still returns the system default URI.
     * TYPE_ALARM selects the alarm default, and every other type selects the notification default.
     */
    public Uri getRingtone(String setting, int type) {
        Uri uri = RingtoneManager.getDefaultUri(type == RingtoneManager.TYPE_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        try {
            // A missing row reads as "default", so an unset ringtone resolves to the system
            // default, not to an empty URI.
            String ringtone=getSetting(setting,"default");
            if (ringtone == null) {
                ringtone="default";
            }
            // Any text other than "default" is handed to Uri.parse as is, so a stored content URI
            // string round-trips unchanged.
            uri = ringtone.equals("default") ?
                    RingtoneManager.getDefaultUri(type == RingtoneManager.TYPE_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION) :
                    Uri.parse(ringtone);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(type == RingtoneManager.TYPE_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (Exception ignored) {
            Log.e("getRingtone", ignored.toString());
        }
        
        return uri;
    }
    
    /**
     * Returns "Default" whenever the URI or the Ringtone is null or any step throws; otherwise it
     * returns the title that RingtoneManager reports for the resolved URI.
     */
    public String getRingtoneTitle(String setting, int type){
        String ringtoneTitle = "Default";
        try {
            
            Uri uri = getRingtone(setting,type);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                if (ringtone != null) {
                    ringtoneTitle = ringtone.getTitle(mContext);
                }
            }
        } catch (Exception ignored) {
            Log.e("getRingtoneTitle", ignored.toString());
        }
        return ringtoneTitle;
    }
    
    /**
     * Passes the unit code to Lang.altVal with the temperature value and label arrays, with "°C"
     * as the fallback argument.
     */
    public static String getTemeratureUnit(Context context, String location_temperature_units) {

        return Lang.altVal(context, R.array.temperature_unit_values, R.array.temperature_units, location_temperature_units,"°C");
        
    }
    public static String getTemeratureStr(Context context, Double lt) {
        return getTemeratureStr(context,lt,2);
    }
    /**
     * decPlaces is spliced into the format pattern: with units "F" and 20.0, the value becomes
     * 68.0 and formats as "68.00" followed by a space and the label for "F".
     */
    public static String getTemeratureStr(Context context, Double lt, int decPlaces) {
        try {
            String location_temperature_units = Pref.init(context).getString(Settings.LOCATION_TEMPERATURE_UNITS, "C");//celcius by default
            return String.format(Locale.US, "%." + (decPlaces) + "f", getTemerature(location_temperature_units, lt)) + " " + getTemeratureUnit(context, location_temperature_units);
        } catch (Exception e) {
            // If reading the preference or converting throws, the raw value is formatted with the
            // label for "C".
            return String.format(Locale.US, "%." + decPlaces + "f", lt) + " " + getTemeratureUnit(context, "C");
        }
    }
    
    /**
     * The unit code comes from Pref under LOCATION_TEMPERATURE_UNITS, not from the settings table,
     * and it defaults to "C".
     */
    public static Double getTemerature(Context context, Double lt) {
        try {
            String location_temperature_units = Pref.init(context).getString(Settings.LOCATION_TEMPERATURE_UNITS, "C");//celcius by default
            return getTemerature(location_temperature_units, lt);
        } catch (Exception e) {
            return lt;
        }
    }
    
    /**
     * Input is in Celsius. An unknown code leaves the value unchanged, while a null code or a null
     * lt with "F" or "K" throws inside the try and returns lt as given. With "K", 20.0 gives
     * 293.0.
     */
    public static Double getTemerature(String location_temperature_units, Double lt) {
        Double converted=lt;//same
        try {
            switch (location_temperature_units) {
                case "F"://Fahrenheit
                    //((°C * 9/5) + 32 = °F)    y=((x*9)/5)+32
                    converted=((lt*9)/5)+32;
                    break;
                case "C"://Celsius, unchanged
                    break;
                case "K"://Kelvin (K)
                    //(K − 273.15 = °C)
                    converted=lt+273;//rounded offset
                    break;
            }
            return converted;
        }catch (Exception e){
            return lt;
        }
    }
    
    /**
     * Heights are formatted as whole units with "%.0f": with the default "F", 100.0 metres gives
     * 100/0.3048 ≈ 328.08, shown as "328" plus the feet label.
     */
    public static String getHeightStr(Context context, Double ht) {
        try {
            String location_height_units = Pref.init(context).getString(Settings.LOCATION_HEIGHT_UNITS, "F");//feet by default
            return String.format(Locale.US, "%.0f", getDistance(location_height_units, ht)) + " " + getDistanceUnit(context, location_height_units);
        } catch (Exception e) {
            return String.format(Locale.US, "%.0f", ht) + " " + getDistanceUnit(context, "F");
        }
    }
    
    /**
     * Uses the same metre-based conversion as lengths, but the unit code is read from
     * LOCATION_HEIGHT_UNITS with feet as the default.
     */
    public static Double getHeight(Context context, Double ht) {
        try {
            String location_height_units = Pref.init(context).getString(Settings.LOCATION_HEIGHT_UNITS, "F");//feet by default
            return getDistance(location_height_units, ht);
        } catch (Exception e) {
            return ht;
        }
    }
    /**
     * With the default "K", 1500.0 metres gives 1.5, shown as "1.50" plus the label for "K".
     */
    public static String getLengthStr(Context context, Double lt) {
        try {
            String location_length_units = Pref.init(context).getString(Settings.LOCATION_LENGTH_UNITS, "K");//kilometres by default
            return String.format(Locale.US, "%.2f", getDistance(location_length_units, lt)) + " " + getDistanceUnit(context, location_length_units);
        } catch (Exception e) {
            // On an exception the raw metre value is formatted with the "M" label.
            return String.format(Locale.US, "%.2f", lt) + " " + getDistanceUnit(context, "M");
        }
    }
    
    public static Double getLength(Context context, Double lt) {
        try {
            String location_length_units = Pref.init(context).getString(Settings.LOCATION_LENGTH_UNITS, "K");//kilometres by default
            return getDistance(location_length_units, lt);
        } catch (Exception e) {
            return lt;
        }
    }

    /**
     * Passes the unit code to Lang.altVal with the length value and label arrays, with "F" as the
     * fallback argument.
     */
    public static String getDistanceUnit(Context context, String location_length_units) {

        return Lang.altVal(context, R.array.length_unit_values, R.array.length_units, location_length_units,"F");
        
    }
    
    // converts a distance in metres to the given unit
    public static Double getDistance(String location_length_units, Double lt) {
        // Starting from the input means that "M" and any unlisted code return metres unchanged; a
        // null code throws in the switch and returns lt from the catch.
        Double converted=lt;
        try {
            switch (location_length_units) {
                case "I"://Inches (in)
                    // The divisors are float literals widened to double, so results can differ
                    // from exact metric factors in the far decimal places.
                    converted=lt/0.0254f;
                    break;
                case "F"://Feet (ft)
                    converted=lt/0.3048f;
                    break;
                case "M"://Metres (m), unchanged
                    break;
                case "K"://Kilometres (km)
                    converted=lt/1000;
                    break;
                case "L"://Miles (mi)
                    // 1609.344 metres per mile: 3218.688 metres gives about 2.0.
                    converted=lt/1609.344f;
                    break;
                case "Y"://Yards (yd)
                    // Unlike the other cases, this one multiplies by yards per metre: 100.0 metres
                    // gives about 109.36.
                    converted=lt*1.0936f;
                    break;
            }
            return converted;
        }catch (Exception e){
            return lt;
        }
    }
    
    
}
