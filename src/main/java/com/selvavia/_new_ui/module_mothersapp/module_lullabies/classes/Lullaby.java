/*
 * Holds one lullaby's catalogue details and keeps its local-file and media-database state in step
 * with them. set fills the fields, derives FILE_NAME and ID from the URL, then calls refresh.
 * refresh looks for the file under DirHelper.DIR_LULLABIES and reads or writes the MediaTracks row
 * matched by that local path. Favourites are stored as a tag inside the comma-separated KEYWORDS,
 * which is saved in the row's MEDIA_KEYS. Being Serializable lets an instance travel in an intent
 * extra to the download service.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes;

import android.content.ContentValues;

import java.io.File;
import java.io.Serializable;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Lullaby implements Serializable {
	public static final String	MEDIA_TAG_LULLABY	= "Lullabies";
	public static final String	MEDIA_TAG_FAVOURITE	= "Lullaby Favourite";
	public int					ID, MID;
	public String				FILE_URL, NAME, FILE_NAME, DESCRIPTION, LANGUAGE, SONG_TYPE, KEYWORDS;
	public long					SIZE;
	public String				LOCAL_URL;
	public boolean				DOWNLOADED;
	public boolean				FAVOURITE;

	public Lullaby () {
		reset();
	}

	public void reset () {
		ID = MID = 0;
		FILE_URL = NAME = DESCRIPTION = LANGUAGE = SONG_TYPE = KEYWORDS = "";
		SIZE = 0;
		DOWNLOADED = FAVOURITE = false;
		LOCAL_URL = "";
	}

	public void set( String file_url, String name, String description, String language, String song_type, String keywords, long size ) {
		try {
			// FILE_NAME is the text after the last '/', so "a/b/song.mp3" gives "song.mp3". ID is
			// that name's hashCode, so URLs that share a file name share an ID and a local path. A
			// null file_url throws here, before any field is assigned.
			FILE_NAME = file_url.substring(file_url.lastIndexOf('/') + 1);
			ID = FILE_NAME.hashCode();
			FILE_URL = file_url;
			NAME = name;
			DESCRIPTION = description;
			LANGUAGE = language;
			SONG_TYPE = song_type;
			KEYWORDS = keywords;
			SIZE = size;
			refresh();
		} catch ( Exception e ) {
			Log.e("set", e.toString());
		}
	}

	public String size () {
		// For example, a SIZE of 3,145,728 gives "3.00mb". The default locale decides the decimal
		// separator.
		return SIZE > 0 ? String.format("%.2fmb", (double) SIZE / (1024 * 1024)) : "";
	}

	public void refresh () {
		try {
			refresh(false, false, false);
		} catch ( Exception e ) {
			Log.e("refresh", e.toString());
		}
	}

	/**
	 * With updateDb, FAVOURITE is written into the row and then read back by a plain refresh.
	 * isDownloaded only caps recursion: once a found file has had its row created, one extra pass
	 * re-reads the row to pick up MID.
	 */
	public void refresh (boolean updateDb, boolean favourite, boolean isDownloaded) {
		try {
			File file = new File(DirHelper.DIR_LULLABIES, FILE_NAME);
			LOCAL_URL = file.getAbsolutePath();
			// Counts as downloaded only when the path is an existing regular file.
			DOWNLOADED = file.exists() && file.isFile();

			MediaTracks mediaTracks = new MediaTracks(ActivityEx.appContext, ActivityEx.Db, "M");

			if (updateDb) {
				FAVOURITE = favourite;
				updateMedia(file, mediaTracks);
				refresh();
			} else {
				ContentValues _Values = mediaTracks.getMediaByPath(LOCAL_URL);
				if (_Values != null) {
					KEYWORDS = _Values.getAsString("MEDIA_KEYS");
					KEYWORDS = KEYWORDS == null ? "" : KEYWORDS;
					FAVOURITE = KEYWORDS.contains(MEDIA_TAG_FAVOURITE);

					// A non-zero MID makes later updateMedia calls update this row instead of
					// building a new one.
					MID = _Values.getAsInteger("ID");
				} else {
					FAVOURITE = false;
					MID = 0;
					if (DOWNLOADED) {
						updateMedia(file, mediaTracks);
						if (!isDownloaded)
							refresh(false, FAVOURITE, true);
					}
				}
			}
		} catch ( Exception e ) {
			Log.e("refresh", e.toString());
		}
	}

	private void updateMedia (File file, MediaTracks mediaTracks) {
		try {
			// The tags are kept inside KEYWORDS. For example, "calm" with FAVOURITE set becomes
			// "Lullaby Favourite,Lullabies,calm". Clearing the favourite on "Lullabies,Lullaby
			// Favourite,calm" leaves "Lullabies,,calm", which the ",," replace turns into
			// "Lullabies,calm".
			if (!KEYWORDS.contains(MEDIA_TAG_LULLABY))
				KEYWORDS = MEDIA_TAG_LULLABY + "," + KEYWORDS;
			if (FAVOURITE && !KEYWORDS.contains(MEDIA_TAG_FAVOURITE))
				KEYWORDS = MEDIA_TAG_FAVOURITE + "," + KEYWORDS;
			else if (!FAVOURITE)
				KEYWORDS = KEYWORDS.replace(MEDIA_TAG_FAVOURITE, "").replace(",,", ",");
			ContentValues _Value = new ContentValues();
			// Only a row without an ID gets the descriptive columns. An existing row gets
			// MEDIA_KEYS alone.
			if (MID == 0) {
				_Value.put("MEDIA_NAME", NAME);
				_Value.put("MEDIA_DESCRIPTION", DESCRIPTION);
				_Value.put("MEDIA_TYPE", "M");
				_Value.put("LAST_TIME", DateUtils.getDateTimeStr());
				_Value.put("TIME", DateUtils.getDateTimeStr(new java.util.Date(file.lastModified())));
				_Value.put("MEDIA_PATH", LOCAL_URL);
				_Value.put("MTYPE", MediaTracks.getType(LOCAL_URL));
				_Value.put("PHY_LOC", MEDIA_TAG_LULLABY);
			}
			_Value.put("MEDIA_KEYS", KEYWORDS);
			mediaTracks.saveOrUpdate(MID, _Value);
		} catch ( Exception e ) {
			Log.e("updateMedia", e.toString());
		}
	}
}
