/*
 * Appends timestamped text to per-name log files in DirHelper.DIR_LOGS. DirHelper.createSubDirs
 * must run first, or the path begins with "null".
 */
package main.java.com.selvavia._new_ui.static_fx;

import java.io.File;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class LogHelper {

    public static void log(String text) {
        try {
            // The default file is "<DIR_LOGS>/<APP_NAME>.log".
            log(text, DirHelper.APP_NAME);
        }
        catch (Exception e) {
            Log.e("log", e.toString());
        }
    }

    public static void log(String text, String fileName) {
        try {
            final File log = new File(DirHelper.DIR_LOGS + DirHelper.DIR_SEPARATOR + fileName + ".log");
            if (!log.exists()) log.createNewFile();
            String dateTime = "";
            // Falls back to a second date format if the first throws.
            try { dateTime = DateUtils.getLocalDateTime(true); }
            catch (Exception e1) { dateTime = DateUtils.getDateTimeStr(); }
            // The leading newline keeps each entry on its own line.
            text = "\n" + dateTime + ": " + text;
            Log.writeFile(log, text);
        }
        catch (Exception e) {
            Log.e("log", e.toString());
        }
    }
}
