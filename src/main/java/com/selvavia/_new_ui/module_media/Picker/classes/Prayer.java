/*
 * Describes one downloadable prayer entry, holding catalog metadata from the JSON list plus a
 * local path and downloaded flag derived from its file name. PrayerSource fills it through set,
 * which derives FILE_NAME and ID from the URL and then calls refresh. It is Serializable so it can
 * be sent to DownloadNotificationService inside an intent.
 */
package main.java.com.selvavia._new_ui.module_media.Picker.classes;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Prayer implements Serializable {
  public int ID, MID;
  public String FILE_NAME, FILE_URL, NAME, KEYWORDS, DESCRIPTION, LOCAL_URL, LANGUAGE, RELIGION, COUNTRY;
  public long SIZE;
  public boolean DOWNLOADED;

  public Prayer() {
    reset();
  }

  /**
   * FILE_NAME is not reset here, so it stays null on a new instance until set runs.
   */
  public void reset() {
    ID = 0;
    FILE_URL = NAME = DESCRIPTION = LANGUAGE = RELIGION = COUNTRY = KEYWORDS = "";
    SIZE = 0;
    DOWNLOADED = false;
    LOCAL_URL = "";
    MID = 0;
  }

  public void set(String inFileURL, String inName, String inDescription, String inLanguage, String inReligion, String inCountry, String inKeywords, long inSize) {
    try {
      // Takes the text after the last slash, so ".../x/a.mp3" gives "a.mp3"; a URL with no slash
      // makes lastIndexOf -1 and keeps the whole URL.
      FILE_NAME = inFileURL.substring(inFileURL.lastIndexOf('/') + 1);
      // Entries with the same file name get the same ID.
      ID = FILE_NAME.hashCode();
      FILE_URL = inFileURL;
      NAME = inName;
      DESCRIPTION = inDescription;
      LANGUAGE = inLanguage;
      RELIGION = inReligion;
      COUNTRY = inCountry;
      KEYWORDS = inKeywords;
      SIZE = inSize;
      refresh();
    } catch (Exception e) {
      Log.e("set", e.toString());
    }
  }

  public String size() {
    // For example, 5,242,880 bytes divided by 1,048,576 gives "5.00mb"; a size of zero or less
    // gives an empty string.
    return (SIZE > 0) ? String.format(Locale.getDefault(), "%.2fmb", (double)SIZE / 1048576) : "";
  }

  public void refresh() {
    try {
      File lFile = new File(DirHelper.DIR_PRAYERS, FILE_NAME);
      LOCAL_URL = lFile.getAbsolutePath();
      // Only an existing regular file counts, so a directory with that name leaves DOWNLOADED
      // false.
      DOWNLOADED = lFile.exists() && lFile.isFile();
    } catch (Exception e) {
      Log.e("refresh", e.toString());
    }
  }

}
