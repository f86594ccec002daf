/*
 * Loads the prayer catalog from a JSON file saved in the temp directory, downloading it again
 * first when online and not asked to stay offline. It turns each entry into a Prayer and collects
 * the distinct religion, language and country values. getPrayers replaces all four public lists on
 * each call, so callers read them or the array getters only after it returns. refresh rechecks
 * each prayer's downloaded state against disk. Errors are logged and leave whatever lists were
 * built so far.
 */
package main.java.com.selvavia._new_ui.module_media.Picker.classes;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrayerSource {

  /**
   * Catalog address taken from the Http library's constant.
   */
  private static final String PRAYER_URL = Http.HTTP_ADDRESS_P;
  public ArrayList<Prayer> prayerList;
  public ArrayList<String> religionList, languageList, countryList;
  /**
   * Keys read from each object of the "data" array; buildFromJSON skips an entry missing any of
   * them.
   */
  private static final String JSON_DATA = "data", JSON_FILE_URL = "file_url", JSON_NAME = "name", JSON_DESCRIPTION = "description", JSON_KEYWORDS = "keywords", JSON_SIZE = "size",
      JSON_RELIGION = "religion", JSON_LANGUAGE = "language", JSON_COUNTRY = "country";

  /**
   * Load the prayer list, downloading it from the server first when online
   * @param inContext - context
   */
  public void getPrayers(Context inContext) {
    getPrayers(inContext, false);
  }

  /**
   * When offline, the previously saved file is used if present. When online, the file is
   * downloaded first, and a failed download returns with empty lists even if an older file exists.
   */
  public void getPrayers(Context inContext, boolean inOffline) {
    try {
      JSONArray lDataArray;
      JSONObject lJsonObject;
      Prayer lItem;

      prayerList = new ArrayList<>();
      languageList = new ArrayList<>();
      religionList = new ArrayList<>();
      countryList = new ArrayList<>();

      final File lFile = new File(DirHelper.DIR_TEMP, "prayers.json");
      if (inOffline || !Http.isOnline(inContext)) {
        if (!lFile.exists() || !lFile.isFile()) {
          return;
        }
      }
      else if (!inOffline && !Http.saveHttpsUrl(PRAYER_URL, lFile.getAbsolutePath(), null)) {
        return;
      }

      if (lFile.exists() && lFile.isFile()) {
        lJsonObject = fetchJSONFromFile(lFile);
        if (lJsonObject != null) {
          // getJSONArray throws when "data" is absent, and the outer catch then leaves the lists
          // empty.
          lDataArray = lJsonObject.getJSONArray(JSON_DATA);
          if (lDataArray != null) {

            for (int i = 0; i < lDataArray.length(); i++) {
              lItem = buildFromJSON(lDataArray.getJSONObject(i));
              if (lItem != null) {
                prayerList.add(lItem);
                if (!religionList.contains(lItem.RELIGION)) {
                  religionList.add(lItem.RELIGION);
                }
                if (!languageList.contains(lItem.LANGUAGE)) {
                  languageList.add(lItem.LANGUAGE);
                }
                if (!countryList.contains(lItem.COUNTRY)) {
                  countryList.add(lItem.COUNTRY);
                }

              }
            }
          }
        }
      }

      // Sorts twice: first by file name, then with downloaded prayers first, because the reversed
      // comparison puts "true" before "false". Collections.sort is stable, so file-name order
      // holds within each group. For example, downloaded b and a plus c not downloaded end as a,
      // b, c.
      Collections.sort(prayerList, (prayer1, prayer2) -> prayer1.FILE_NAME.compareTo(prayer2.FILE_NAME));
      Collections.sort(prayerList, (prayer1, prayer2) -> String.valueOf(prayer2.DOWNLOADED).compareTo(String.valueOf(prayer1.DOWNLOADED)));
      // Values were de-duplicated with contains during loading and are now sorted alphabetically.
      Collections.sort(religionList, String::compareTo);
      Collections.sort(languageList, String::compareTo);
      Collections.sort(countryList, String::compareTo);
    } catch (Exception e) {
      Log.e("getPrayers", "Could not retrieve music list", e);
    }
  }

  /**
   * Updates DOWNLOADED and LOCAL_URL from disk without reloading the catalog; it does nothing
   * before the first getPrayers.
   */
  public void refresh() {
    if (prayerList == null) return;
    for (int i = 0; i < prayerList.size(); i++) {
      prayerList.get(i).refresh();
    }
  }

  /**
   * Meant for use after getPrayers has run; before that, the lists are null.
   */
  public String[] getReligions() {
    return religionList.toArray(new String[0]);
  }
  public String[] getLanguages() {
    return languageList.toArray(new String[0]);
  }
  public String[] getCountries() {
    return countryList.toArray(new String[0]);
  }

  /**
   * Returns null instead of throwing when a key is missing or has the wrong type, so one bad entry
   * does not stop the loop.
   */
  private Prayer buildFromJSON(JSONObject inItem) throws JSONException {
    try {
      String lFileURL = inItem.getString(JSON_FILE_URL);
      String lName = inItem.getString(JSON_NAME);
      String lDescription = inItem.getString(JSON_DESCRIPTION);
      String lKeywords = inItem.getString(JSON_KEYWORDS);
      String lLanguage = inItem.getString(JSON_LANGUAGE);
      String lReligion = inItem.getString(JSON_RELIGION);
      String lCountry = inItem.getString(JSON_COUNTRY);
      long lSize = inItem.getLong(JSON_SIZE);
      Prayer lPrayer = new Prayer();
      lPrayer.set(lFileURL, lName, lDescription, lLanguage, lReligion, lCountry, lKeywords, lSize);
      return lPrayer;
    } catch (Exception e) {
      Log.e("buildFromJSON", "Could not retrieve music list", e);
      return null;
    }
  }

  // region Utilities

  // fetch JSON
  private JSONObject fetchJSONFromUrl(String inAddress) throws JSONException {

      return new JSONObject(Http.fetchUrl(inAddress, ""));
  }

  /**
   * Reads the response as ISO-8859-1 and joins the lines without separators; it returns null on
   * network errors but rethrows JSON parse errors.
   */
  private JSONObject fetchJSONFromUrlX(String inAddress) throws JSONException {
    JSONObject lJsonObject = null;
    BufferedReader lReader = null;
    try {
      URL lURL = new URL(inAddress);
      HttpsURLConnection lHttps = (HttpsURLConnection) lURL.openConnection();

      // HTTPS only
      lHttps.setHostnameVerifier(Http.CustomHttpsClient.getVerifier());

      StringBuilder lBuilder = new StringBuilder();
      lReader = new BufferedReader(new InputStreamReader(lHttps.getInputStream(), "iso-8859-1"));

      String lLine;
      while ((lLine = lReader.readLine()) != null) {
        lBuilder.append(lLine);
      }
      lJsonObject = new JSONObject(lBuilder.toString());
    }
    catch (JSONException e) {
      throw e;
    }
    catch (Exception e) {
      Log.e("fetchJSONFromUrl", "Failed to parse the json for media list", e);
    }
    finally {
      if (lReader != null) {
        try { lReader.close(); }
        catch (IOException e) {}
      }
    }
    return lJsonObject;
  }

  /**
   * This fetches a string from a file and converts it to a JSon object
   * @param inFile - file to load
   * @return JSon Object containing data from the file
   */
  public static JSONObject fetchJSONFromFile(File inFile) {
    try {
      // A missing file is created empty; its empty content then fails to parse and null is
      // returned.
      if (!inFile.exists()) inFile.createNewFile();

      final StringBuffer buffer = new StringBuffer();
      final BufferedReader reader = new BufferedReader(new FileReader(inFile));
      String line;
      while ((line = reader.readLine()) != null) {
        buffer.append(line + "\n");
      }
      reader.close();

      // Returns null on any read or parse error, which getPrayers treats as no data.
      return new JSONObject(buffer.toString().trim());
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // endregion

}
