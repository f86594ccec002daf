/*
 * Wraps android.util.Log so that each d, e, i and w call also appends a timestamped line to a file
 * for that level. l builds the path from LOG_DIR, which initLog sets once to DirHelper.DIR_LOGS if
 * it is writable, or else to the data directory. writeFile rotates a file once it reaches 512 KB
 * by renaming it with a millisecond suffix, so the next write starts a new file. write and read
 * open and close their own streams. Failures go to logcat and are swallowed.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Log {
 /**
  * An empty string means not yet initialized. After initLog it ends with "/", so it is never empty
  * again, even when no directory was writable.
  */
 public static String LOG_DIR = "";
 public static final String LOG_FILE = "debug.ext.log";

 public static void l(String level, String tag, String msg){
  try {
   initLog();
   // The "ext" placeholder becomes the level, so level "w" writes to debug.w.log.
   File file = new File(LOG_DIR + DirHelper.DIR_SEPARATOR + LOG_FILE.replace("ext", level));
   if (!file.exists()) {
    file.createNewFile();
   }
   // Each entry starts with a newline, so a new file begins with a blank line.
   writeFile(file, "\n" + getDateTime() + ": " + tag + ": " + msg);
  } catch (Exception e) {
   // This reports straight to the platform log so that a write failure does not call back into l.
   android.util.Log.e("Log.write", e.toString());
  }
 }

 public static void d(String tag, String msg){
  android.util.Log.d(tag, msg);
  l("d", tag, msg);
 }

 public static void d(String tag, String msg, Throwable tr){
  android.util.Log.d(tag, msg, tr);
  l("d", tag, msg);
 }

 public static void e(String tag, String msg){
  android.util.Log.e(tag, msg);
  l("e", tag, msg);
 }

 public static void e(String tag, String msg, Throwable tr){
  android.util.Log.e(tag, msg, tr);
  l("e", tag, msg);
 }

 public static void i(String tag, String msg){
  android.util.Log.i(tag, msg);
  l("i", tag, msg);
 }

 public static void i(String tag, String msg, Throwable tr){
  android.util.Log.i(tag, msg, tr);
  l("i", tag, msg);
 }

 public static void w(String tag, String msg){
  android.util.Log.w(tag, msg);
  l("w", tag, msg);
 }

 public static void w(String tag, String msg, Throwable tr){
  android.util.Log.w(tag, msg, tr);
  l("w", tag, msg);
 }

 public static void initLog(){
  if (LOG_DIR.equals("")){
   LOG_DIR = getStoragePath();
   // Pattern.compile("/").toString() returns the pattern text "/".
   LOG_DIR += Pattern.compile("/").toString();
  }
 }

 public static String getStoragePath(){
  String path = "";
  File file = new File(DirHelper.DIR_LOGS);
  // canWrite is false for a path that does not exist, which falls through to the data directory.
  // If neither is writable, "" is returned.
  if (file.canWrite()){
   path = file.toString();
  } else {
   file = Environment.getDataDirectory();
   if (file.canWrite()){
    path = file.toString();
   }
  }
  return path;
 }

 public static String getDateTime() {
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  // The timestamp uses the default time zone. Locale.US only fixes the digits and calendar used.
  Calendar cal = Calendar.getInstance(Locale.US);
  return dateFormat.format(cal.getTime());
 }

 public static void writeFile(File file, String data){
  try {
   double length = file.length();
   length = (length / 1024);
   // The size is in kilobytes, so the threshold is 524288 bytes.
   if (length >= 512){
    // For example, debug.e.log becomes debug.e_<millis>.log, and write then creates a fresh
    // debug.e.log.
    file.renameTo(new File(file.toString().replace(".log", "_" + String.valueOf(System.currentTimeMillis()) + ".log")));
   }
  } catch (Exception e){}
  write(file, data);
 }

 public static void write(File file, String data){
  BufferedWriter bw = null;
  FileWriter fw = null;
  try {
    if (!file.exists()){
     file.createNewFile();
    }
    // true opens the file in append mode.
    fw = new FileWriter(file, true);
    bw = new BufferedWriter(fw);
    bw.write(data);
   } catch (Exception e){
    android.util.Log.e("write", e.toString());
   } finally {
    try {
     // Closing the BufferedWriter flushes the data. If a stream was never opened, the null close
     // throws and is ignored.
     bw.close();
    } catch (Exception e){}
    try {
     fw.close();
    } catch (Exception e){}
  }
 }

 public static String read(File file){
  BufferedReader br = null;
  FileReader fr = null;
  try {
     if (!file.exists()){
      return "";
     }
     String line;
     StringBuilder sb = new StringBuilder();
     fr = new FileReader(file);
     br = new BufferedReader(fr);

     // readLine strips line terminators, so "\n" is re-added after every line and the result
     // always ends with a newline.
     while ((line = br.readLine()) != null){
      sb.append(line);
      sb.append("\n");
     }
     return sb.toString();
  } catch (Exception e){
  // This goes through e, so a read failure is also appended to debug.e.log.
  e("write", e.toString());
  } finally {
   try {
    br.close();
   } catch (Exception e){}
   try {
    fr.close();
   } catch (Exception e){}
  }

  return "";
 }
}
