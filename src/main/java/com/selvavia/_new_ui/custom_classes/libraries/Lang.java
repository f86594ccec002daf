/*
 * Resolves localized strings and string arrays using a language code stored in preferences under
 * "LANG", with "en" as the default. Each lookup first calls initialize, which sets the default
 * Locale and applies it to the context's resources, so results follow whatever preference is
 * stored at call time. altVal and posOf treat two string arrays as parallel key and value columns.
 * Errors are swallowed and turned into an empty string, a one-slot array or -1.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;

public class Lang {
 public static void initialize(Context context) {
  Locale locale;
  String lang = "en";
  try {
   // Stores the given context in ActivityEx.appContext only if nothing was stored before.
   ActivityEx.appContext = (ActivityEx.appContext == null) ? context : ActivityEx.appContext;
   lang = Pref.init(context).getString("LANG", "en");
   lang = (lang == null || lang.equals("")) ? "en" : lang;
   locale = new Locale(lang);
   Locale.setDefault(locale);
   Configuration config = new Configuration();
   config.locale = locale;
   context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
  } catch (Exception e){}
 }
 public static String getString(Context context, int id) {
  try {
   initialize(context);
   return context.getResources().getString(id);
  } catch (Exception e){}
  return "";
 }
 public static String getString(Context context, int id, Object... args) {
  if (context == null) {
   return "";
  }
  try {
   initialize(context);
   return context.getResources().getString(id, args);
  } catch (Exception e){}
  return "";
 }
 /**
  * On a null context or a failure, this returns an array of length one holding null, not an empty
  * array.
  */
 public static String[] getStringArray(Context context, int id) {
  try {
   if (context == null) {
    return new String[1];
   }
   initialize(context);
   return context.getResources().getStringArray(id);
  } catch (Exception e){}
  return new String[1];
 }
 public static String altVal(Context context, int keyArrayId, int valArrayId, String keyValue, int defValId) {
  // A defValId of zero or below means the default is "".
  return altVal(context, keyArrayId, valArrayId, keyValue, (defValId > 0) ? getString(context, defValId) : "");
 }
 public static String altVal(Context context, int keyArrayId, int valArrayId, String keyValue, String defVal) {
  try {
   String[] valArray = getStringArray(context, valArrayId);
   int pos = posOf(context, keyArrayId, keyValue);
   // For example, keys {"a","b"}, values {"x","y"} and keyValue "b" give pos 1 and "y". A value
   // array shorter than the key array throws, which is caught and returns defVal.
   return (pos >= 0) ? valArray[pos] : defVal;
  } catch (Exception e){}
  return defVal;
 }
 public static int posOf(Context context, int keyArrayId, String keyValue) {
  try {
   String[] keyArray = getStringArray(context, keyArrayId);
   for (int i = 0; i < keyArray.length; i++){
    // The first match wins when keys repeat, and a null entry throws, which is caught and returns
    // -1.
    if (keyArray[i].equals(keyValue)){
     return i;
    }
   }
  } catch (Exception e){}
  return -1;
 }
}
