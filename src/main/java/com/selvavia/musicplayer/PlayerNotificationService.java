package com.selvavia.musicplayer;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Started and bound service that owns the one MediaPlayer and the current playlist position.
 * Screens bind through LocalBinder and hear about state changes through MediaInterface.
 */
public class PlayerNotificationService extends Service {

    private final IBinder mBinder = new LocalBinder();

    private PlayerNotificationManager mPlayerNotificationManager;
    private MediaPlayer mp;

    private Playlist mPlayList;

    // Media Player interface to update status to the implementers
    private MediaInterface mMediaInterface;

    /**
     * Step used by ff() and fb(). Both clamp to the track bounds instead of seeking past them.
     */
    private int seekForwardTime = 5000; // 5000 milliseconds
    private int seekBackwardTime = 5000; // 5000 milliseconds

    /**
     * Index into mPlayList.mItems of the song loaded into mp.
     */
    private int currentSongIndex = 0;

    /**
     * Set once a prepare() has succeeded. While it is false, play and seek do nothing and the
     * position getters fall back to 1.
     */
    private boolean isPrepared = false;
    private boolean isShuffle = false;
    private boolean isRepeat =  false;

    SharedPreferences prefs;



    // Interface is mainly to get the index of song playing, status
    public interface MediaInterface
    {
        void play(int songIndex);
        void pause(int songIndex);
        void repeat(boolean isRepeat);
        void shuffle(boolean isShuffle);
        void setSong(int songIndex);
    }


    // Binder class
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance directly, so this binder works only for clients in the same
         * process.
         */
        PlayerNotificationService getService()
        {
            return PlayerNotificationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mPlayerNotificationManager = new PlayerNotificationManager(this);

            // Mediaplayer
            mp = new MediaPlayer();

            // Helper utility to prepare the playlist
            mPlayList = Playlist.getInstance(this);

            // prefs must be assigned before the two reads below, since getPrefBoolean reads
            // through it.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            isRepeat = getPrefBoolean("repeat", false);
            isShuffle = getPrefBoolean("shuffle", false);

            initializeMediaPlayer();

        } catch (RemoteException e) {
            // A failing notification manager aborts service creation instead of leaving a service
            // without its notification.
            throw new IllegalStateException("Could not create a PlayerNotificationManager", e);
        }
    }

    // Starts the service with the given files and opens the player screen
    public static void startMusicPlayer(Context context, ArrayList<ContentValues> files, int position)
    {
        try
        {
            Intent myIntent = new Intent(context.getApplicationContext(), PlayerNotificationService.class);
            // The list reaches onStartCommand and replaces the current playlist there.
            myIntent.putExtra(Intent.EXTRA_STREAM, files);
            myIntent.putExtra(Intent.EXTRA_INDEX, position);
            context.getApplicationContext().startService(myIntent);
        }
        catch (Exception ex)
        {
            Log.e("startMusicPlayer",""+ex.toString());
        }

        // Start the activity
        try
        {
            Intent myIntent = new Intent(context.getApplicationContext(), Activity_MusicPlayer.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is required when starting an activity from the application context.
            // SINGLE_TOP reuses the player screen if it is already on top.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(myIntent);
        }
        catch(Exception ex)
        {
            Log.e("startMusicPlayer",""+ex.toString());
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Get the files of the playlist as intent parameter
        if ((intent != null) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            ArrayList<ContentValues> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            mPlayList.preparePlayList(files);
            currentSongIndex = intent.getIntExtra(Intent.EXTRA_INDEX,0);

            // The chosen song is prepared but not started, so playback waits for play(). An empty
            // list skips loading.
            if(mPlayList.mItems.size() > 0)
                playSong(currentSongIndex, false);

        }

        mPlayerNotificationManager.startNotification();

        return Service.START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also stops the service and its playback.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called, and every new bind goes through onBind
        // again.
        return false;
    }

    @Override
    public void onDestroy() {
        try
        {
            // Release is guarded so the notification is still removed even if the player throws
            // here.
            mp.release();
        }
        catch(Exception ex)
        {

        }
        mPlayerNotificationManager.stopNotification();
    }

    /**
     * Function to initialize MediaPlayer
     * */
    private void initializeMediaPlayer(){
        try
        {
            // The completion listener drives repeat, shuffle and moving on to the next song.
            mp.setOnCompletionListener(onCompletionListener);
        }
        catch(Exception ex)
        {

        }

    }

    /**
     * On Song Playing started
     * */
    private void onPlay() {
        try
        {
            // The listener is optional, and its exceptions are swallowed so the notification
            // update below still runs.
            if (mMediaInterface != null)
                mMediaInterface.play(currentSongIndex);
        }
        catch(Exception ex)
        {

        }
        // Update the notification
        mPlayerNotificationManager.updateNotification();
    }

    /**
     * On Song Playing paused
     * */
    private void onPause() {
        try
        {
            if (mMediaInterface != null)
                mMediaInterface.pause(currentSongIndex);
        }
        catch(Exception ex)
        {

        }
        mPlayerNotificationManager.updateNotification();
    }


    /**
     * On Song Playing repeat
     * */
    private void onRepeat() {
        try
        {
            if (mMediaInterface != null)
                mMediaInterface.repeat(isRepeat);
        }
        catch(Exception ex)
        {

        }
    }


    /**
     * On shuffle mode changed
     * */
    private void onShuffle() {
        try
        {
            if (mMediaInterface != null)
                mMediaInterface.shuffle(isShuffle);
        }
        catch(Exception ex)
        {

        }
    }


    /**
     * On current song changed
     * */
    private void onSetSong() {
        try
        {
            if (mMediaInterface != null)
                mMediaInterface.setSong(currentSongIndex);
        }
        catch(Exception ex)
        {

        }
        mPlayerNotificationManager.updateNotification();
    }



    /**
     * To set the implementers of MediaPlayer
     * */
    public void setMediaInterface(MediaInterface mediaInterface)
    {
        // Only one listener is kept. A new one replaces the previous one, and null stops all
        // callbacks.
        this.mMediaInterface = mediaInterface;
    }

    /**
     * Function to play a song
     * @param songIndex - index of song
     * */
    public void playSong(int songIndex){
        // The public single-argument form always starts playback at once.
        playSong(songIndex, true);
    }

    public void playSong(int songIndex, boolean start){
        try
        {
            // The index is stored before loading, so it changes even if the song then fails to
            // load.
            currentSongIndex = songIndex;
            // Play song
            isPrepared = false;
            mp.reset();
            // setDataSource is only valid once reset() has returned the player to its idle state.
            mp.setDataSource(mPlayList.mItems.get(songIndex).mediaPath);
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            mp.prepare();
            isPrepared = true;
            if(start)
                mp.start();

            // Send Update to the notification
            onSetSong();
        }
        catch (IllegalArgumentException e)
        {
            // Load failures are only logged. No listener callback or notification update follows
            // them.
            e.printStackTrace();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }



    }

    public boolean isPrepared()
    {
        try
        {
            return isPrepared && mp != null;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    public boolean isPlaying()
    {
        try
        {
            return isPrepared && mp != null && mp.isPlaying();
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    public Playlist.SongInfo getSongInfo()
    {
        if(mPlayList.mItems.size() == 0)
            return null;
        return mPlayList.mItems.get(currentSongIndex);
    }

    public int getSongCount()
    {
        return mPlayList.mItems.size();
    }

    public int getCurrentSongIndex()
    {
        return currentSongIndex;
    }

    public long getDuration()
    {
        try
        {
            // Falls back to 1 ms while nothing is prepared.
            return isPrepared()?mp.getDuration():1;
        }
        catch(Exception ex)
        {

        }
        return 1;
    }

    public long getCurrentPosition()
    {
        try
        {
            return isPrepared()?mp.getCurrentPosition():1;
        }
        catch(Exception ex)
        {

        }
        return 1;
    }

    // Control Functions
    public void play()
    {
        try {
            // Starting before a successful prepare() is skipped.
            if (isPrepared && mp != null) {
                mp.start();

                onPlay();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void pause()
    {
        try {
            if (mp.isPlaying() && mp != null) {
                mp.pause();

                onPause();
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Function to fast forward the song
     * - forwards by 5 seconds
     * */
    public void ff(){
        // Ignored until a song is prepared. Example: at 178000 ms of a 180000 ms song, 183000 is
        // past the end, so it seeks to 180000.
        if(!isPrepared)
            return;

        // Get current song position
        int currentPosition = mp.getCurrentPosition();
        // check if seekForward time is lesser than song duration
        if(currentPosition + seekForwardTime <= mp.getDuration()){
            // forward song
            mp.seekTo(currentPosition + seekForwardTime);
        }else{
            // forward to end position
            mp.seekTo(mp.getDuration());
        }
    }


    /**
     * Function to backward the song
     * - backwards by 5 seconds
     * */
    public void fb(){
        // Example: at 3000 ms, 3000 - 5000 is negative, so it seeks to 0.
        if(!isPrepared)
            return;

        // Get current song position
        int currentPosition = mp.getCurrentPosition();
        // check if seekBackward time is greater than 0 sec
        if(currentPosition - seekBackwardTime >= 0){
            // backward song
            mp.seekTo(currentPosition - seekBackwardTime);
        }else{
            // backward to starting position
            mp.seekTo(0);
        }
    }

    /**
     * Function to seek to specific position
     * */
    public void seekTo(int position){
        // The position is in milliseconds and is passed to the player without clamping.
        if(!isPrepared)
            return;

        mp.seekTo(position);
    }

    /**
     * Function to play next song
     * */
    public void next(){
        // check if next song is there or not
        if(mPlayList.mItems.size() == 0)
        {

        }
        else if(currentSongIndex < (mPlayList.mItems.size() - 1)){
            // From the last index (size - 1) the else branch wraps to 0; with 5 songs, index 4
            // goes to 0. An empty playlist does nothing.
            playSong(currentSongIndex + 1);
        }else{
            // play first song
            playSong(0);
        }

    }

    /**
     * Function to play previous song
     * */
    public void prev(){
        // check if previous song is there or not
        if(mPlayList.mItems.size() == 0)
        {

        }
        else if(currentSongIndex > 0){
            // From index 0 the else branch wraps to the last song, e.g. index 4 of 5.
            playSong(currentSongIndex - 1);
        }else{
            // play last song
            playSong(mPlayList.mItems.size() - 1);
        }
    }

    /**
     * Function to change repeat mode
     * */
    public void repeat(boolean repeat){
        isRepeat = repeat;
        // Saved so that onCreate restores the mode the next time the service starts.
        setPrefBoolean("repeat",isRepeat);

        onRepeat();
    }

    public boolean repeat(){
        return isRepeat;
    }

    /**
     * Function to change shuffling
     * */
    public void shuffle(boolean shuffle){
        isShuffle = shuffle;
        // Saved so that onCreate restores the mode the next time the service starts.
        setPrefBoolean("shuffle",isShuffle);
        onShuffle();
    }
    public boolean shuffle(){
        return isShuffle;
    }


    /**
     * Repeat wins over shuffle. With both off the playlist advances and wraps to the first song.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer arg0) {

            // check for repeat is ON or OFF
            if(isRepeat){
                // repeat is on play same song again
                playSong(currentSongIndex);
            } else if(isShuffle){
                // shuffle is on - play a random song
                Random rand = new Random();
                // Picks from 0 to size - 1 inclusive, so the same song may be chosen again.
                currentSongIndex = rand.nextInt((mPlayList.mItems.size() - 1) - 0 + 1) + 0;
                playSong(currentSongIndex);
            } else{
                // no repeat or shuffle ON - play next song
                if(currentSongIndex < (mPlayList.mItems.size() - 1)){
                    currentSongIndex = currentSongIndex + 1;
                    playSong(currentSongIndex);
                }else{
                    // play first song
                    playSong(0);
                    currentSongIndex = 0;
                }
            }
        }
    };



    private boolean getPrefBoolean(String prefKey, boolean defValue)
    {
        return prefs.getBoolean(prefKey, defValue);
    }

    private void setPrefBoolean(String prefKey, boolean value)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(prefKey, value);
        // apply() writes in the background and reports no failure.
        prefsEditor.apply();
    }



}
