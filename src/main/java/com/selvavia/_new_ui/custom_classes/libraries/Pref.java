/*
 * Wraps the app's default SharedPreferences behind typed getters and chainable setters, with a
 * static init that hands out one shared instance. Keys are public string constants whose values
 * equal their names, so callers pass these constants instead of literal strings. Every setter
 * opens its own editor and calls apply, then returns this so several writes can be chained. String
 * values are trimmed when they are written and again when they are read.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Pref {
    /**
     * Holds the instance created by init. It stays null until init is first called, and the public
     * constructor does not set it.
     */
    public static Pref prefObj;

    public static final String PREF_POS_X="PREF_POS_X";
    public static final String PREF_POS_Y="PREF_POS_Y";

    public static final String PREF_PHONEMODE_POS_X="PREF_PHONEMODE_POS_X";
    public static final String PREF_PHONEMODE_POS_Y="PREF_PHONEMODE_POS_Y";

    public static final String PREF_STOPWATCH_POS_X="PREF_STOPWATCH_POS_X";
    public static final String PREF_STOPWATCH_POS_Y="PREF_STOPWATCH_POS_Y";
    public static final String STOPWATCH_STARTED_ON="STOPWATCH_STARTED_ON";
    public static final String STOPWATCH_PAUSED_ON="STOPWATCH_PAUSED_ON";
    public static final String STOPWATCH_MINUS_MILLIS="STOPWATCH_MINUS_MILLIS";
    public static final String STOPWATCH_SPEECH_FRQ="STOPWATCH_SPEECH_FRQ";
    public static final String STOPWATCH_SPEECH="STOPWATCH_SPEECH";

    public static final String HELPGUIDE_SHOW="HELPGUIDE_SHOW";

    public static final String SPEAK_LAST_TIME="SPEAK_LAST_TIME";
    public static final String SPEAK_NEXT_TIME="SPEAK_NEXT_TIME";
    public static final String REMINDERS_MISSED="REMINDERS_MISSED";
    public static final String REMINDERS_MISSED_TIME="REMINDERS_MISSED_TIME";
    public static final String REMINDERS_MISSED_COUNT="REMINDERS_MISSED_COUNT";
    public static final String REMINDERS_MISSED_IDS="REMINDERS_MISSED_IDS";
    public static final String REMINDERS_MISSED_LAST_TIME="REMINDERS_MISSED_LAST_TIME";

    public static final String HELPGUIDE_SHOW_REFRESH="HELPGUIDE_SHOW_REFRESH";
    public static final String HELPGUIDE_CURRENT_LATER="HELPGUIDE_CURRENT_LATER";
    public static final String HELPGUIDE_SHOW_AGAIN="HELPGUIDE_SHOW_AGAIN";

    public static final String IS_LAUNCHING_APP="IS_LAUNCHING_APP";

    public static final String FILTER_MEDIA_TYPE="FILTER_MEDIA_TYPE";
    public static final String FILTER_MEDIA_SEARCH="FILTER_MEDIA_SEARCH";
    public static final String BAT_ALERT_XX="BAT_ALERT_XX";
    public static final String BAT_ALERT_15="BAT_ALERT_15";
    public static final String BAT_ALERT_10="BAT_ALERT_10";
    public static final String BAT_ALERT_100="BAT_ALERT_100";

    /**
     * Returns one shared instance. The application context of the first call's context is kept,
     * and later calls ignore theirs.
     */
    public static Pref init(Context context) {
        if (prefObj == null) {
            prefObj = new Pref(context.getApplicationContext());
        }
        return prefObj;
    }
    Context context;
    public SharedPreferences prefs;

    public Pref(Context context) {
        this.context = context;
        // Reads the app's default preferences file, so every Pref built from any context of the
        // app sees the same keys and values.
        prefs= PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
    }

    public String getString(String key, String defaultValue ){
        // Trims whatever is stored, so a value saved with surrounding spaces by other code still
        // comes back without them.
        return prefs.getString(key, defaultValue).trim();
    }

    public long getLong(String key, long defaultValue ){
        return prefs.getLong(key, defaultValue);
    }


    public boolean getBoolean(String key, boolean defaultValue ){
        return prefs.getBoolean(key,defaultValue);
    }


    public float getFloat(String key, float defaultValue ){
        return prefs.getFloat(key,defaultValue);
    }

    public int getInt(String key, int defaultValue){
        try{
            // A key written by setInt is read straight back here, and the catch below only handles
            // keys holding another type.
            return prefs.getInt(key, defaultValue);
        }catch (Exception e){
            // value may have been stored as a string
            try{
                // If the key holds a string such as "42", getInt throws ClassCastException and
                // this parse returns 42. A non-numeric string such as "abc" falls through to the
                // default.
                return Integer.parseInt(prefs.getString(key,String.valueOf(defaultValue)));
            }catch (Exception e2){
                return defaultValue;
            }
        }
    }

    public Pref setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null or empty values are stored as "" rather than removed, so a later getString returns
        // "" and not the caller's default.
        editor.putString(key,TextUtils.isEmpty(value)?"":value.trim());
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        editor.apply();
        return this;
    }

    public Pref setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
        return this;
    }

    public Pref setLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
        return this;

    }

    public Pref setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    public Pref setFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
        return this;
    }

    /**
     * After removal, every getter returns its default value for this key.
     */
    public Pref remove(String key){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
        return this;
    }

}
