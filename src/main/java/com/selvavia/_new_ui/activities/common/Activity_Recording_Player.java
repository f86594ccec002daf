/*
 * Drives the playback panel of Activity_Recording for its current PlayerItem. It finds the panel's
 * views, routes button clicks, plays the item's file with a MediaPlayer and keeps the seek bar and
 * time label in step with playback. Each play builds a new MediaPlayer through reset(), which
 * prepares it synchronously; onPrepared then seeks to the seek bar position or the trim start and
 * starts. A Runnable reposted every second by updateTimer() refreshes progress and stops at the
 * trim end, and pause(), stop() and onCompletion() remove it to end that loop. Save hands off to
 * AudioTrimmer, which writes a trimmed copy in the background before the activity saves the
 * recording.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.ringdroid.soundfile.SoundFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Service_Recording;

public class Activity_Recording_Player implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private final Activity_Recording mContext;
    public RelativeLayout rlPlayback;
    public RelativeLayout rlPlaybackControls;
    public TextView tvPlayerDuration;
    public SeekBar sbPlayer;
    public ImageButton ibtnTrim;
    public ImageButton ibtnRestart;
    public ImageButton ibtnPlayPause;
    public ImageButton ibtnSave;

    /**
     * Null whenever no player exists: stop() sets it null after releasing it, and play() always
     * replaces it.
     */
    private MediaPlayer mPlayer;

    private Handler handler;
    /**
     * Calls updateTimer(), which posts this same Runnable again, so once started it runs every
     * second until pause(), stop() or onCompletion() removes it from handler.
     */
    private Runnable handlerCallback;

    public Activity_Recording_Player(Activity_Recording mContext) {
        this.mContext = mContext;
        rlPlayback = this.mContext.findViewById(R.id.rlPlayback);
        rlPlaybackControls = this.mContext.findViewById(R.id.rlPlaybackControls);
        tvPlayerDuration = this.mContext.findViewById(R.id.tvPlayerDuration);
        sbPlayer = this.mContext.findViewById(R.id.sbPlayer);
        ibtnTrim = this.mContext.findViewById(R.id.ibtnTrim);
        ibtnRestart = this.mContext.findViewById(R.id.ibtnRestart);
        ibtnPlayPause = this.mContext.findViewById(R.id.ibtnPlayPause);
        ibtnSave = this.mContext.findViewById(R.id.ibtnSave);

        ibtnTrim.setOnClickListener(this);
        ibtnRestart.setOnClickListener(this);
        ibtnPlayPause.setOnClickListener(this);
        ibtnSave.setOnClickListener(this);

        // A Handler built this way is bound to the looper of the thread running the constructor,
        // and posted callbacks run on that thread.
        this.handler = new Handler();
        this.handlerCallback = () -> updateTimer();
    }

    /**
     * Readies the panel for the current item. It refreshes the duration, shows the full corrected
     * length and rewinds the seek bar to 0. It also releases any existing player, so the next play
     * opens the item's file afresh. Restart and save are hidden for read-only items, and trim is
     * hidden in every case.
     */
    public void setData() {
        try {
            PlayerItem item = mContext.mCurrentItem;
            item.updateDuration();
            int duration = item.getCorrectedMax();
            String formatted = Util.formatMilliSeconds(duration);

            this.tvPlayerDuration.setText(formatted);
            this.sbPlayer.setMax(duration);
            this.sbPlayer.setProgress(0);

            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
            this.ibtnPlayPause.setTag("0"); // 0 -> play icon
            stop();

            ibtnRestart.setVisibility(item.readOnly ? View.GONE : View.VISIBLE);
            ibtnSave.setVisibility(item.readOnly ? View.GONE : View.VISIBLE);
            ibtnTrim.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on each timer tick with the player's duration and position in milliseconds.
     */
    public void setProgress(long duration, long position) {
        try {
            if(mContext.mCurrentItem != null) {
                PlayerItem item = mContext.mCurrentItem;
                // Fills in a duration the item does not yet know from the player, and, when no
                // trim end is set either, makes the whole file the trim range; e.g. mDuration 0,
                // mTrimEnd 0 and duration 42000 set both to 42000.
                if (item.mDuration == 0){
                    if (item.mTrimEnd == 0) item.mTrimEnd = duration;
                    item.mDuration = duration;
                }
            }

            // While playing, the label shows the current position rather than the total; stoped()
            // puts the total back.
            int progress = mContext.mCurrentItem.getCorrectedProgress(position);
            sbPlayer.setMax(mContext.mCurrentItem.getCorrectedMax());
            sbPlayer.setProgress(progress);
            tvPlayerDuration.setText(Util.formatMilliSeconds(progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.ibtnPlayPause) {
                onClickPlaying(v);
            } else if (id == R.id.ibtnTrim) {
                onClickTrim(v);
            } else if (id == R.id.ibtnRestart) {
                onClickRestart(v);
            } else if (id == R.id.ibtnSave) {
                onClickSave(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickPlaying(View v) {
        try {
            // The toggle is handed to Util.wait with 100 and picks pause or play from isPlaying()
            // at the moment it runs.
            Util.wait(100, new Runnable() {
                @Override
                public void run() {
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickTrim(View v) {
        pause();
        trim();
    }

    public void onClickRestart(View v) {
        pause();
        // Pausing first keeps audio from running while the item is reset and the screen returns to
        // recording mode.
        mContext.mCurrentItem.reset();
        mContext.prepareForRecording();
    }

    public void onClickSave(View v) {
        pause();
        // Playback is paused first; AudioTrimmer then works on AsyncTask's thread pool and calls
        // saveRecording() when it finishes.
        new Activity_Recording_Player.AudioTrimmer(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reset() {
        try {
            // Playback itself starts in onPrepared, not here. A failure to open or prepare the
            // file is logged, and the player is released so mPlayer is null.
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setDataSource(mContext.mCurrentItem.mFileName);
            mPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Resumes from the seek bar when it is past the trim start, otherwise starts at the
            // trim start; e.g. mTrimStart 3000 with progress 0 seeks to 3000, and with progress
            // 7000 seeks to 7000. Because play() always builds a new player, this is also how
            // playback resumes after pause().
            int playPosition = this.sbPlayer.getProgress();
            if (playPosition > 0 && playPosition > mContext.mCurrentItem.mTrimStart)
                mp.seekTo(playPosition);
            else mp.seekTo((int) mContext.mCurrentItem.mTrimStart);
            mp.start();

            updateTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // The finished player is not released here; the next play() releases it through stop()
            // before creating another.
            stoped();
            this.handler.removeCallbacks(this.handlerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play() {
        try {
            if (mPlayer != null) {
                // Any earlier player, paused or finished, is released, so the new one starts from
                // the seek bar position in onPrepared.
                stop();
            }

            reset();
            // reset() leaves mPlayer null when the file could not be opened or prepared, and the
            // icon then stays on play.
            if (mPlayer == null) return;

            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_pause);

            updateTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            // Unlike stop(), the player is kept, and the seek bar keeps its position for the next
            // play().
            if (isPlaying()) {
                mPlayer.pause();
            }

            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
            this.handler.removeCallbacks(this.handlerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (isPlaying()) {
                mPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The inner try lets the icon and timer be reset even when mPlayer is already null or
            // release() throws.
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayer = null;
            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
            this.handler.removeCallbacks(this.handlerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trim() {
        try {
            mContext.prepareForTrim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        try {
            // Any exception from the player's state check counts as not playing.
            return mPlayer != null && mPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public void paused() {
        try {
            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewinds the seek bar to 0 and shows the full corrected length again, as setData() does.
     */
    public void stoped() {
        try {
            this.sbPlayer.setProgress(0);
            this.tvPlayerDuration.setText(Util.formatMilliSeconds(mContext.mCurrentItem.getCorrectedMax()));

            this.ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once the position in milliseconds reaches the trim end; e.g. trim end 30000 and
     * position 30000 give true. Any exception, such as one from a missing current item, yields
     * false.
     */
    public boolean stopNow(long mCurrentPlayerPosition) {
        boolean stop;
        try {
            stop = mCurrentPlayerPosition >= mContext.mCurrentItem.mTrimEnd;
        } catch (Exception e) {
            e.printStackTrace();
            stop = false;
        }
        return stop;
    }

    /**
     * Each call posts handlerCallback again after 1000 ms, whether or not playback is running, so
     * the loop ends only when the callback is removed. The progress check itself runs on the UI
     * thread.
     */
    public void updateTimer() {
        try {
            mContext.runOnUiThread(() -> {
                if (isPlaying()) {
                    setProgress(mPlayer.getDuration(), mPlayer.getCurrentPosition());
                    // Playback ends at the trim end rather than the file end: with mTrimEnd 20000,
                    // a tick at 20400 releases the player.
                    if (mPlayer.getCurrentPosition() >= mContext.mCurrentItem.mTrimEnd) {
                        stop();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(handlerCallback, 1000);
    }

    /**
     * Holds the activity through a WeakReference, so the task does not keep it reachable while
     * trimming runs.
     */
    private static class AudioTrimmer extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Activity_Recording> mContext;
        private ProgressDialog dialog;
        /**
         * Set true only after the trimmed file is written, so an exception in doInBackground
         * leaves it false and the original file is saved.
         */
        private boolean converted = false;
        private File convertedFile = null;

        public AudioTrimmer(Activity_Recording context) {
            this.mContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new ProgressDialog(mContext.get());
                dialog.setTitle(R.string.msg_trim_audio);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();

                mContext.get().initServices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                PlayerItem item = mContext.get().mCurrentItem;

                // A new file is written only when the trim range differs from the whole recording;
                // otherwise the original file is saved as it is.
                if (item.mTrimStart != 0 || item.mTrimEnd != item.mDuration) {
                    String outputName = Service_Recording.makeOutputFileName("voice_memo_");
                    convertedFile = new File(mContext.get().getExternalCacheDir(), outputName);

                    SoundFile sf = SoundFile.create(item.mFileName, null);
                    // Milliseconds become whole seconds for WriteFile. The cast applies to
                    // mTrimStart before the integer division, so 2500 ms gives 2.
                    int startTime = (int) item.mTrimStart / 1000;
                    int endTime = (int) item.mTrimEnd / 1000;

                    sf.WriteFile(convertedFile, startTime, endTime);
                    converted = true;
                } else {
                    converted = false;
                }
            } catch (Exception e) {
                Log.e("trimAudio", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The old item is reset and replaced by one for the trimmed file, so saveRecording()
            // sees the new path; without a conversion the current item stays as it was.
            if (converted) {
                if (convertedFile != null && convertedFile.exists()) {
                    mContext.get().mCurrentItem.reset();

                    mContext.get().mCurrentItem = PlayerItem.get(convertedFile.getAbsolutePath());
                }
            }

            // Runs whether or not trimming happened or succeeded, and the dialog is closed only
            // afterwards.
            mContext.get().saveRecording();

            if (dialog != null) dialog.dismiss();
        }
    }
}
