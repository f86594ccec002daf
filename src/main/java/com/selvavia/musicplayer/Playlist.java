/*
 * Builds one shared list of songs from ContentValues, then fills in album, artist and album art
 * from the device media store on a background task. preparePlayList rebuilds mItems at once from
 * the given maps, then starts an AsyncTask that walks the list one index at a time, holding the
 * Playlist lock for each step. The mGeneration counter is shared by both sides, so a later
 * preparePlayList ends an older walk: that walk stops once the count it captured no longer
 * matches. Each lookup chains: the song row found by path gives the album and ids, which then
 * query the artist and album tables.
 */
package com.selvavia.musicplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist {

    /**
     * Set by the first getInstance call; later calls return this object and ignore the context
     * they pass.
     */
    public static Playlist instance = null;

    /**
     * A static nested class, so an instance holds no reference to a Playlist. getSongInfoObject
     * creates one for outside callers.
     */
    public static class SongInfo implements Serializable {
        /**
         * These defaults survive only in objects from getSongInfoObject, because preparePlayList
         * overwrites every field with getAsString, which gives null for a missing key.
         */
        public String title = "No Songs";
        public String artist = "";
        public String album = "";
        public String albumArt = "";
        public String mediaPath = "";
    }

    // Songs of the playlist
    public ArrayList<SongInfo> mItems;

    /**
     * Used from the background thread for every content resolver query.
     */
    private Context mContext;

    // Bumped on every preparePlayList call, guarded by this
    private int mGeneration = 0;

    public SongInfo getSongInfoObject()
    {
        return new SongInfo();
    }

    public static Playlist getInstance(Context context)
    {
        if(instance == null)
            instance = new Playlist(context);

        return instance;
    }

    public Playlist(Context context) {
        mContext = context;

        // Initialize the items array list
        mItems = new ArrayList<SongInfo>();
    }

    public static final class MediaColumns {

        public static final String SORT = "SORT";
        public static final String ID = "id";
        public static final String MEDIA_ID = "media_id";
        public static final String ALBUM_ID = "album_id";
        public static final String ARTIST_ID = "artist_id";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_NAME = "group_name";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String PATH = "path";
        public static final String THUMBNAIL = "thumbnail";
        public static final String ITEM_COUNT = "item_count";
    }



    /**
     * Synchronized so that clearing and refilling mItems cannot interleave with a background
     * lookup step. A null list still bumps the generation, which leaves the list empty and stops
     * any running walk.
     */
    public synchronized void preparePlayList(ArrayList<ContentValues> files)
    {
        try
        {
            mGeneration++;
            mItems.clear();

            if(files == null)
                return;

            for(int i = 0; i< files.size(); i++)
            {
                SongInfo si = new SongInfo();

                // Key mapping is NAME to title, DESCRIPTION to artist, GROUP_NAME to album,
                // THUMBNAIL to albumArt and PATH to mediaPath.
                si.title = files.get(i).getAsString(MediaColumns.NAME);
                si.artist = files.get(i).getAsString(MediaColumns.DESCRIPTION);
                si.album = files.get(i).getAsString(MediaColumns.GROUP_NAME);
                si.albumArt = files.get(i).getAsString(MediaColumns.THUMBNAIL);
                si.mediaPath = files.get(i).getAsString(MediaColumns.PATH);

                mItems.add(si);
            }

            // Fetch the remaining details in an async task
            final int generation = mGeneration;
            // The task captures the generation current when it was started, not the live field, so
            // that a newer list can tell it to stop.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // The lock is taken per index instead of around the whole loop, so a new
                    // preparePlayList can run between lookups. Example: with three songs and a new
                    // list given after index 0 finishes, the check at index 1 sees 1 against 2 and
                    // breaks.
                    for(int i = 0; ; i++) {
                        synchronized (Playlist.this) {
                            // The size test is the normal end of the walk and is read under the
                            // same lock as the list it guards.
                            if(generation != mGeneration || i >= mItems.size())
                                break;
                            updateMediaStoreDetails(i);
                        }
                    }
                    return null;
                }
            }.execute();

        }
        catch(Exception ex)
        {

        }

    }


    /** Fills in album, artist and album art from the media store
     *
     */
    private void updateMediaStoreDetails(int index)
    {
        Cursor cursor = null;
        try
        {
            // Query based on the media path
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matches the song row whose DATA column equals the stored path, passed as a bound
            // argument.
            cursor = mContext.getContentResolver().query(
                    musicUri,
                    null, // return all fields
                    MediaStore.Audio.Media.DATA + "=?", //selection query when returning single item
                    new String[] {mItems.get(index).mediaPath}, // query args
                    null // sort order for fetching single item
            );

            if (cursor != null &&  cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Album is always replaced when a row is found, even if the incoming map
                    // already had one.
                    mItems.get(index).album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    // Artist and art are looked up only when the incoming value is missing or the
                    // empty string.
                    mItems.get(index).artist =  (mItems.get(index).artist == null || mItems.get(index).artist.equals(""))?getArtistName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID))):mItems.get(index).artist;

                    mItems.get(index).albumArt = (mItems.get(index).albumArt == null || mItems.get(index).albumArt.equals(""))?getAlbumThumb(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))):mItems.get(index).albumArt;

                }
            }

        }
        catch(Exception ex)
        {
            // Any failure leaves that item with its incoming values; the walk goes on to the next
            // index.
            Log.e("prepareListEx",""+ex.toString());
        }
        finally {
            // Closed in finally so the cursor is released on both the found and the failed path.
            try {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex)
            {

            }
        }

    }


    /**
     * Returns the empty string when no row matches, the column is null, or the query throws. The
     * id is placed directly into the selection text rather than passed as an argument.
     */
    private String getAlbumThumb(String albumId)
    {
        String albumArt = "";
        Cursor cursor = null;
        try
        {
            // Query based on the album id
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    null, // return all fields
                    MediaStore.Audio.Albums._ID + "=" + albumId, //selection query when returning single item
                    null, // query args
                    null // sort order for fetching single item
            );

            if (cursor != null &&  cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    albumArt = albumArt !=null?albumArt:"";
                }
            }

        }
        catch(Exception ex)
        {

        }
        finally
        {
            try
            {
                if (cursor != null)
                    cursor.close();
            }
            catch(Exception ex2)
            {

            }

        }

        return albumArt;
    }

    /**
     * Works like getAlbumThumb against the artists table: the id is put into the selection text,
     * and any miss, null or exception yields the empty string, which updateMediaStoreDetails
     * stores as the artist.
     */
    private String getArtistName(String artistId)
    {
        String name = "";
        Cursor cursor = null;
        try
        {
            // Query based on the artist id
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    null, // return all fields
                    MediaStore.Audio.Artists._ID + "=" + artistId, //selection query when returning single item
                    null, // query args
                    null // sort order for fetching single item
            );

            if (cursor != null &&  cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    name = name !=null?name:"";
                }
            }

        }
        catch(Exception ex)
        {

        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch(Exception ex2)
            {

            }

        }

        return name;
    }

}
