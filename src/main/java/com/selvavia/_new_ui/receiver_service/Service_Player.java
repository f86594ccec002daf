/*
 * Plays one audio file, or a range of it, through one shared static MediaPlayer. startPlaying
 * stops any current playback, prepares a new player, seeks, and posts mRangeWatcher to the main
 * looper. The watcher polls every 100 ms and calls stopPlaying once the position reaches mPlayTo;
 * reaching the end of the file calls it too. The service is started while playing and stopped from
 * stopPlaying. All state is static, so every caller sees the same player and flags.
 * getMediaDuration is separate and uses its own retriever and player.
 */
package main.java.com.selvavia._new_ui.receiver_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * A single player that plays the range fromMs..toMs of one audio file. The service itself only
 * keeps the app alive while it plays; the static calls do the work.
 */
public class Service_Player extends Service {
    /**
     * Every method shown sets these two flags together and opposite to each other.
     */
    public static boolean IS_PLAYING = false;
    public static boolean IS_STOPED = true;

    private static MediaPlayer mPlayer = null;
    /**
     * 0 or less means play to the end of the file.
     */
    private static int mPlayTo = 0;
    /**
     * Bound to the main looper, so the watcher runs on the main thread whatever thread started
     * playback.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context, kept so the watcher and the completion listener can stop the
     * service after the caller is gone.
     */
    private static Context mContext = null;

    /**
     * Ends playback once the player passes the end of the range.
     */
    private static final Runnable mRangeWatcher = new Runnable() {
        @Override
        public void run() {
            try {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    // E.g. with toMs 5000, playback stops at the first check at or after 5000 ms,
                    // up to about 100 ms late.
                    if (mPlayTo > 0 && mPlayer.getCurrentPosition() >= mPlayTo) {
                        stopPlaying(mContext);
                        return;
                    }
                    // Reposts only while playing; once the player stops, the loop ends.
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                Log.e("Service_Player.watch", e.toString());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Plays path from fromMs to toMs (0 or less plays to the end), stopping anything playing.
     * False when the file cannot be played.
     */
    public static boolean startPlaying(Context context, String path, int fromMs, int toMs) {
        // Stopping first also removes a pending watcher, so two watchers never run.
        stopPlaying(context);
        try {
            mContext = context.getApplicationContext();
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(mp -> stopPlaying(mContext));
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mPlayer.prepare();
            // fromMs 0 or less starts at the beginning.
            if (fromMs > 0) mPlayer.seekTo(fromMs);
            mPlayTo = toMs;
            mPlayer.start();
            IS_PLAYING = true;
            IS_STOPED = false;
            // The first range check comes 100 ms after the start.
            mHandler.postDelayed(mRangeWatcher, 100);
            try {
                context.startService(new Intent(context, Service_Player.class));
            } catch (Exception e) {
                Log.e("Service_Player.startService", e.toString());
            }
            return true;
        } catch (Exception e) {
            Log.e("Service_Player.startPlaying", e.toString());
            // A failure releases the partly set up player and resets the flags.
            release();
            IS_PLAYING = false;
            IS_STOPED = true;
            return false;
        }
    }

    public static void stopPlaying(Context context) {
        mHandler.removeCallbacks(mRangeWatcher);
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) mPlayer.stop();
            } catch (Exception e) {
                Log.e("Service_Player.stopPlaying", e.toString());
            }
            release();
            try {
                // The service is stopped only when a player existed.
                if (context != null) context.stopService(new Intent(context, Service_Player.class));
            } catch (Exception e) {
                Log.e("Service_Player.stopService", e.toString());
            }
        }
        // The flags are reset even when nothing was loaded.
        IS_PLAYING = false;
        IS_STOPED = true;
    }

    private static void release() {
        try {
            if (mPlayer != null) mPlayer.release();
        } catch (Exception ignored) {
        }
        // Set to null so later calls see that nothing is loaded.
        mPlayer = null;
    }

    public static boolean isPlaying() {
        try {
            return mPlayer != null && mPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public static void seekTo(int ms) {
        try {
            // mPlayTo is unchanged, so seeking past the end of the range stops playback at the
            // next check.
            if (mPlayer != null) mPlayer.seekTo(ms);
        } catch (Exception e) {
            Log.e("Service_Player.seekTo", e.toString());
        }
    }

    /**
     * Position in ms, 0 when nothing is loaded.
     */
    public static int getCurrentPosition() {
        try {
            return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Length of the file in ms from its metadata, or from a player when the metadata has none; 0
     * when the file cannot be read.
     */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The value is in ms; a non-numeric value throws, is caught, and the player fallback
            // below is tried.
            if (duration != null && !duration.isEmpty()) return Long.parseLong(duration);
        } catch (Exception e) {
            Log.e("Service_Player.getMediaDuration", e.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // getDuration gives -1 when unknown, which is turned into 0.
            return Math.max(0, player.getDuration());
        } catch (Exception e) {
            Log.e("Service_Player.getMediaDuration", e.toString());
        } finally {
            player.release();
        }
        return 0;
    }
}
