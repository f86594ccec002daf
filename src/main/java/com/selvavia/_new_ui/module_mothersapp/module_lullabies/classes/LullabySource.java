/*
 * Builds the list of lullabies shown to the user from a JSON catalogue, cached as
 * DIR_TEMP/lullabies.json, and from the rows of Table_Lullabies, then sorts it. Each entry becomes
 * a Lullaby through set, which also checks whether its file is on the device. DOWNLOADED and
 * FAVOURITE therefore reflect the moment of loading until refresh re-checks them. playLullabies
 * loads the list without going online and hands the downloaded entries to the music player
 * service. Errors are logged rather than thrown, which can leave a partial or empty list.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.selvavia.musicplayer.PlayerNotificationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_Lullabies;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LullabySource {
	private static final String	LULLABY_URL			=  Http.HTTP_ADDRESS_L;

	/**
	 * Null until getLullabies runs, and replaced by a new list on every call.
	 */
	public ArrayList<Lullaby>	lullabyList;
	/**
	 * The catalogue is an object whose "data" array holds items. Each item needs all seven keys
	 * below, and an item missing any of them is dropped.
	 */
	private static final String	JSON_DATA			= "data";
	private static final String	JSON_FILE_URL		= "file_url";
	private static final String	JSON_NAME			= "name";
	private static final String	JSON_DESCRIPTION	= "description";
	private static final String	JSON_LANGUAGE		= "language";
	private static final String	JSON_SONG_TYPE		= "song_type";
	private static final String	JSON_SIZE			= "size";
	private static final String	JSON_KEYWORDS		= "keywords";

	public void getLullabies (Context context) {
		getLullabies(context, false);
	}

	public void getLullabies (Context context, boolean ignoreOnline) {
		try {
			lullabyList = new ArrayList<>();
			File file_lullabies = new File(DirHelper.DIR_TEMP, "lullabies.json");
			// When online, the catalogue is first saved to DIR_TEMP/lullabies.json; a failed fetch
			// reads no catalogue, not even the older cached file. Offline or with ignoreOnline,
			// the cached file is read when there is one. The user's own lullabies (the database
			// rows) are listed in every case.
			boolean fetched = true;
			if (!ignoreOnline && Http.isOnline(context))
				fetched = Http.saveHttpsUrl(LULLABY_URL, file_lullabies.getAbsolutePath(), null);

			if (fetched && file_lullabies.exists() && file_lullabies.isFile()) {
				JSONObject jsonObject = fetchJSONFromFile(file_lullabies);
				// Null when the cached file is empty or not valid JSON, in which case only the
				// database rows are listed.
				if (jsonObject != null) {
					JSONArray data = jsonObject.optJSONArray(JSON_DATA);
					if (data != null) {
						for (int n = 0; n < data.length(); n++) {
							Lullaby lullaby = buildFromJSON(data.getJSONObject(n));
							if (lullaby != null)
								lullabyList.add(lullaby);
						}
					}
				}
			}

			ArrayList<Bundle> local_sources = Table_Lullabies.getAll(ActivityEx.Db);
			if (local_sources != null && local_sources.size() > 0) {
				for (Bundle bundle : local_sources) {
					Lullaby lullaby = new Lullaby();
					// The row's SIZE is read with getInt and widened to the long that set expects.
					lullaby.set(bundle.getString("FILE_URL"), bundle.getString("NAME"), bundle.getString("DESCRIPTION"), bundle.getString("LANGUAGE"), bundle.getString("SONG_TYPE"), bundle.getString("KEYWORDS"), bundle.getInt("SIZE"));
					lullabyList.add(lullaby);
				}
			}

			// Collections.sort is stable, so the second sort keeps file-name order within each
			// group. Comparing "true"/"false" with lullaby2 first puts downloaded entries before the
			// rest.
			Collections.sort(lullabyList, (lullaby1, lullaby2) -> (lullaby1.FILE_NAME).compareTo(lullaby2.FILE_NAME));

			// For example, b (downloaded), a and c (downloaded) become a, b, c after the first
			// sort and b, c, a after the second.
			Collections.sort(lullabyList, (lullaby1, lullaby2) -> (String.valueOf(lullaby2.DOWNLOADED)).compareTo(String.valueOf(lullaby1.DOWNLOADED)));
		} catch ( Exception e ) {
			Log.e("getLullabies", "Could not retrieve music list", e);
		}
	}

	public static void playLullabies (Context context, boolean favouritesOnly, Runnable ifEmpty) {
		try {
			LullabySource lullabySource = new LullabySource();
			// Passing ignoreOnline means no network access here, only the cached catalogue and the
			// database.
			lullabySource.getLullabies(context, true);
			// ifEmpty runs when nothing qualifies to play, an empty list included.
			if (lullabySource.lullabyList != null) {
				ArrayList<ContentValues> arrayListContentValues = new ArrayList<>();
				for (int n = 0; n < lullabySource.lullabyList.size(); n++) {
					// Only files on the device can play, and favouritesOnly narrows the choice
					// further to entries tagged as favourites.
					if (lullabySource.lullabyList.get(n).DOWNLOADED) {
						if (favouritesOnly && !lullabySource.lullabyList.get(n).FAVOURITE)
							continue;

						ContentValues contentValues = new ContentValues();
						contentValues.put("name", lullabySource.lullabyList.get(n).NAME);
						contentValues.put("description", lullabySource.lullabyList.get(n).DESCRIPTION);
						// The keywords serve as the player's group name.
						contentValues.put("group_name", lullabySource.lullabyList.get(n).KEYWORDS);
						contentValues.put("thumbnail", "");
						contentValues.put("path", lullabySource.lullabyList.get(n).LOCAL_URL);
						arrayListContentValues.add(contentValues);
					}
				}
				if (arrayListContentValues.size() > 0)
					PlayerNotificationService.startMusicPlayer(context, arrayListContentValues, 0);
				else
					if (ifEmpty != null)
						ifEmpty.run();
			}
		} catch ( Exception e ) {
			Log.e("playLullabies", e.toString());
		}
	}

	/**
	 * Re-checks each entry's file and database state without rebuilding the list. It does nothing
	 * before the first load.
	 */
	public void refresh(){
		if (lullabyList == null)
			return;
		for (int n=0;n<lullabyList.size();n++)
			lullabyList.get(n).refresh();
	}

	/**
	 * Every exception is caught, so this never throws, despite its signature. A missing or
	 * non-numeric field, such as "size": "abc", gives null.
	 */
	private Lullaby buildFromJSON (JSONObject jsonObject) throws JSONException {
		try {
			String file_url = jsonObject.getString(JSON_FILE_URL);
			String name = jsonObject.getString(JSON_NAME);
			String description = jsonObject.getString(JSON_DESCRIPTION);
			String keywords = jsonObject.getString(JSON_KEYWORDS);
			String language = jsonObject.getString(JSON_LANGUAGE);
			String song_type = jsonObject.getString(JSON_SONG_TYPE);
			long size = jsonObject.getLong(JSON_SIZE);
			Lullaby lullaby = new Lullaby();
			lullaby.set(file_url, name, description, language, song_type, keywords, size);
			return lullaby;
		} catch ( Exception e ) {
			Log.e("buildFromJSON", "Could not retrieve music list", e);
			return null;
		}
	}

	private JSONObject fetchJSONFromUrl (String fetchUrl) throws JSONException {
		return new JSONObject(Http.fetchUrl(fetchUrl, ""));
	}

	private JSONObject fetchJSONFromUrlX (String fetchUrl) throws JSONException {
		HttpsURLConnection connection = null;
		BufferedReader reader = null;

		try {
			URL url = new URL(fetchUrl);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setHostnameVerifier(Http.CustomHttpsClient.getVerifier());
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "iso-8859-1"));
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			return new JSONObject(stringBuilder.toString());
		} catch ( JSONException e ) {
			throw e;
		} catch ( Exception e ) {
			Log.e("fetchJSONFromUrl", "Failed to parse the json for media list", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch ( IOException e ) {}
			}
		}
		return null;
	}

	/**
	 * Creates an empty file if none exists, then joins the lines with newlines, trims, and parses.
	 * An empty file or invalid JSON prints the stack trace and returns null.
	 */
	public static JSONObject fetchJSONFromFile (File file) {
		try {
			if (!file.exists())
				file.createNewFile();

			StringBuffer stringBuffer = new StringBuffer();
			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

			String line;

			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line + "\n");
			}
			bufferedReader.close();

			return new JSONObject(stringBuffer.toString().trim());
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return null;
	}
}
