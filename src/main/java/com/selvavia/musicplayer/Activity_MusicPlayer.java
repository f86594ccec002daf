/*
 * Binds to PlayerNotificationService in onStart and unbinds in onStop. Once connected, it
 * registers itself as the service's MediaInterface, shows the song and starts updateProgress, a
 * Runnable that reposts itself on mHandler every 500 ms. Button clicks call the service and then
 * run updateProgress at once, and service callbacks move their UI work onto the UI thread with
 * runOnUiThread. mService is null while unbound, and each path that calls the service checks it
 * first.
 */
package com.selvavia.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Player screen of PlayerNotificationService: shows the current song of the playlist with its
 * position, and drives play/pause, rewind/forward, previous/next, seek, repeat and shuffle. It
 * binds to the service while visible and hears its state changes through MediaInterface.
 */
public class Activity_MusicPlayer extends AppCompatActivity implements PlayerNotificationService.MediaInterface, View.OnClickListener {

    /**
     * Set in onServiceConnected and cleared in both onServiceDisconnected and onStop.
     */
    private PlayerNotificationService mService = null;
    private final Utilities mUtilities = new Utilities();
    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the UI thread that builds the activity.
     */
    private final Handler mHandler = new Handler();

    private ImageView imgAlbumArt;
    private TextView tvSongTitle, tvSongArtist, tvSongIndex, tvCurrentTime, tvTotalTime;
    private SeekBar sbSongProgress;
    private ImageButton btnPlayPause;
    private ToggleButton tbRepeat, tbShuffle;
    /**
     * Holds the art last shown, so showSong reloads the image only when it changes. It starts
     * null, and TextUtils.equals("", null) is false, so the first call with no art still sets the
     * default image.
     */
    private String mShownArt = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder works only because the service hands back its local binder.
            mService = ((PlayerNotificationService.LocalBinder) binder).getService();
            // Registering before showSong means changes that happen from here on reach this
            // screen.
            mService.setMediaInterface(Activity_MusicPlayer.this);
            showSong();
            updateProgress.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Moves the bar and the times along every half second while the service is bound.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // Clearing pending posts first means calling run() directly from clicks or callbacks
            // never starts a second loop; at most one post stays queued.
            mHandler.removeCallbacks(this);
            // Returning before the repost is what ends the loop once the service is gone.
            if (mService == null) return;
            try {
                long duration = mService.getDuration();
                long position = mService.getCurrentPosition();
                // The max is set on every tick because the song, and so its duration, can change.
                // Both values are milliseconds cast to int.
                sbSongProgress.setMax((int) duration);
                sbSongProgress.setProgress((int) position);
                tvCurrentTime.setText(mUtilities.milliSecondsToTimer(position));
                tvTotalTime.setText(mUtilities.milliSecondsToTimer(duration));
                btnPlayPause.setImageResource(mService.isPlaying() ? R.drawable.uamp_ic_pause_white_24dp : R.drawable.uamp_ic_play_arrow_white_24dp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The repost sits after the catch, so one failed read does not stop the loop.
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_music_player);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgAlbumArt = findViewById(R.id.imgAlbumArt);
        tvSongTitle = findViewById(R.id.tvSongTitle);
        tvSongArtist = findViewById(R.id.tvSongArtist);
        tvSongIndex = findViewById(R.id.tvSongIndex);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        sbSongProgress = findViewById(R.id.sbSongProgress);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        tbRepeat = findViewById(R.id.tbRepeat);
        tbShuffle = findViewById(R.id.tbShuffle);

        btnPlayPause.setOnClickListener(this);
        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnFb).setOnClickListener(this);
        findViewById(R.id.btnFf).setOnClickListener(this);
        tbRepeat.setOnClickListener(this);
        tbShuffle.setOnClickListener(this);

        sbSongProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user updates the time text here; updateProgress handles the
                // programmatic setProgress calls.
                if (fromUser) tvCurrentTime.setText(mUtilities.milliSecondsToTimer(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the loop so it does not move the thumb under the user's finger.
                mHandler.removeCallbacks(updateProgress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mService != null) mService.seekTo(seekBar.getProgress());
                // Restarts the loop that onStartTrackingTouch stopped, and runs it even when no
                // seek was sent.
                updateProgress.run();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later, not
        // during this call.
        bindService(new Intent(this, PlayerNotificationService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The steps run in order: stop the loop, detach the interface so the service stops calling
        // this activity, then unbind.
        mHandler.removeCallbacks(updateProgress);
        if (mService != null) mService.setMediaInterface(null);
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared here because a normal unbind does not call onServiceDisconnected.
        mService = null;
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (mService == null) return;
        int id = v.getId();
        if (id == R.id.btnPlayPause) {
            if (mService.isPlaying()) mService.pause();
            else mService.play();
        } else if (id == R.id.btnPrev) {
            mService.prev();
        } else if (id == R.id.btnNext) {
            mService.next();
        } else if (id == R.id.btnFb) {
            mService.fb();
        } else if (id == R.id.btnFf) {
            mService.ff();
        } else if (id == R.id.tbRepeat) {
            // By the time the click listener runs, isChecked already holds the new state.
            mService.repeat(tbRepeat.isChecked());
        } else if (id == R.id.tbShuffle) {
            mService.shuffle(tbShuffle.isChecked());
        }
        // Refreshes right away instead of waiting up to 500 ms for the next tick.
        updateProgress.run();
    }

    /**
     * Title, artist, place in the list, art, and the repeat and shuffle states of the service.
     */
    private void showSong() {
        if (mService == null) return;
        Playlist.SongInfo song = mService.getSongInfo();
        // With no current song, the title comes from the playlist's default SongInfo object and
        // the artist and index are cleared.
        if (song == null) {
            tvSongTitle.setText(Playlist.getInstance(this).getSongInfoObject().title);
            tvSongArtist.setText("");
            tvSongIndex.setText("");
        } else {
            tvSongTitle.setText(song.title);
            tvSongArtist.setText(TextUtils.isEmpty(song.album) ? song.artist : song.artist + " - " + song.album);
            // The service index is 0-based: index 2 of 10 songs shows "3 / 10".
            tvSongIndex.setText((mService.getCurrentSongIndex() + 1) + " / " + mService.getSongCount());
        }
        String art = song == null ? "" : song.albumArt;
        if (!TextUtils.equals(art, mShownArt)) {
            mShownArt = art;
            if (TextUtils.isEmpty(art)) imgAlbumArt.setImageResource(R.drawable.mp_ic_default_art);
            else ImageHelper.loadBitmap(art, imgAlbumArt);
        }
        tbRepeat.setChecked(mService.repeat());
        tbShuffle.setChecked(mService.shuffle());
    }

    //region MediaInterface
    @Override
    public void play(int songIndex) {
        // The service may call from another thread, so all view work is posted to the UI thread.
        runOnUiThread(() -> {
            showSong();
            updateProgress.run();
        });
    }

    @Override
    public void pause(int songIndex) {
        // A pause changes only the icon and position, so showSong is not needed.
        runOnUiThread(updateProgress);
    }

    @Override
    public void repeat(boolean isRepeat) {
        // setChecked does not fire the click listener, so this does not send the state back to the
        // service.
        runOnUiThread(() -> tbRepeat.setChecked(isRepeat));
    }

    @Override
    public void shuffle(boolean isShuffle) {
        runOnUiThread(() -> tbShuffle.setChecked(isShuffle));
    }

    @Override
    public void setSong(int songIndex) {
        runOnUiThread(() -> {
            showSong();
            updateProgress.run();
        });
    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
