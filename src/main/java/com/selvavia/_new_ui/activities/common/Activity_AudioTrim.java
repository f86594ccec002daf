/*
 * Lets the user pick a start and end time within an audio file from the audios directory, then
 * writes that span to a new file and returns its name to the caller. The duration in milliseconds,
 * taken from Service_Player, sets the limits of a seek bar that counts whole seconds and of a
 * range bar that counts milliseconds. The range bar and six hour/minute/second edit boxes mirror
 * each other, and the shared allowChanges flag stops each update from re-triggering the other.
 * Playback of the whole file or of the selection goes through Service_Player's static methods and
 * flags. A 500 ms timer per mode polls the player to move the seek bar and to reset the buttons
 * when playback ends.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.johnnysapp.R;
import com.ringdroid.soundfile.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Service_Player;
import main.java.com.selvavia._new_ui.receiver_service.Service_Recording;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class Activity_AudioTrim extends ActivityEx {
    /**
     * Bare name from the FILENAME extra. CURRENT_FILE is its full path under DirHelper.DIR_AUDIOS.
     */
    private String AUDIO_FILE = "";
    private String CURRENT_FILE = "";
    /**
     * AUDIO_DURATION_SECS truncates this value. A 61,800 ms file gives 61, so the seek bar cannot
     * reach the last 800 ms.
     */
    private long AUDIO_DURATION_MILLIS = 0;
    private long AUDIO_DURATION_SECS = 0;
    private SeekBar sbAudio;
    /**
     * Shows a time by setting its base to now minus that many milliseconds. It is only rebased
     * here and never started, so it acts as a fixed time display.
     */
    private Chronometer cmDuration;

    private ImageButton btnPlayAudio;
    private ImageButton btnStopAudio;

    /**
     * The selection in milliseconds as Float, between 0 and AUDIO_DURATION_MILLIS.
     */
    private org.florescu.android.rangeseekbar.RangeSeekBar<Float> sbRange;

    private EditText edStartHrs;
    private EditText edStartMins;
    private EditText edStartSecs;

    private ImageButton btnFRStart;
    private ImageButton btnFFStart;

    private EditText edEndHrs;
    private EditText edEndMins;
    private EditText edEndSecs;

    private ImageButton btnFREnd;
    private ImageButton btnFFEnd;

    private ImageButton btnPlaySelection;
    private ImageButton btnStopSelection;

    private ArrayList<String> createdFiles;

    /**
     * One Timer per playback mode. Each tick posts its work to the UI thread.
     */
    private Timer timerPlaybackAudio;
    private Timer timerPlaybackSelection;

    /**
     * Re-entrancy guard that stays false while the range bar and the edit boxes are being synced.
     * Any listener callback raised during a sync returns early instead of starting another sync.
     */
    private boolean allowChanges = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_trim);
        this.sbAudio = findViewById(R.id.sbAudio);
        this.cmDuration = findViewById(R.id.cmDuration);
        this.btnPlayAudio = findViewById(R.id.btnPlayAudio);
        this.btnStopAudio = findViewById(R.id.btnStopAudio);
        this.sbRange = (org.florescu.android.rangeseekbar.RangeSeekBar) findViewById(R.id.sbRange);
        this.edStartHrs = findViewById(R.id.edStartHrs);
        this.edStartMins = findViewById(R.id.edStartMins);
        this.edStartSecs = findViewById(R.id.edStartSecs);
        this.btnFRStart = findViewById(R.id.btnFRStart);
        this.btnFFStart = findViewById(R.id.btnFFStart);
        this.edEndHrs = findViewById(R.id.edEndHrs);
        this.edEndMins = findViewById(R.id.edEndMins);
        this.edEndSecs = findViewById(R.id.edEndSecs);
        this.btnFREnd = findViewById(R.id.btnFREnd);
        this.btnFFEnd = findViewById(R.id.btnFFEnd);
        this.btnPlaySelection = findViewById(R.id.btnPlaySelection);
        this.btnStopSelection = findViewById(R.id.btnStopSelection);
        this.createdFiles = new ArrayList<>();
        this.AUDIO_FILE = getIntent().getStringExtra("FILENAME");
        this.CURRENT_FILE = DirHelper.DIR_AUDIOS + DirHelper.DIR_SEPARATOR + this.AUDIO_FILE;
        // Everything below depends on this duration, so it must be read before any range or limit
        // is set.
        this.AUDIO_DURATION_MILLIS = Service_Player.getMediaDuration(this.CURRENT_FILE);
        this.AUDIO_DURATION_SECS = this.AUDIO_DURATION_MILLIS / 1000;
        this.sbAudio.setMax((int) this.AUDIO_DURATION_SECS);
        // Initially shows the full length. For example, 95,000 ms shows 01:35.
        this.cmDuration.setBase(SystemClock.elapsedRealtime() - this.AUDIO_DURATION_MILLIS);
        this.btnPlayAudio.setImageResource(R.drawable.btn_icon_play);
        // The stop button is enabled only while playing.
        this.btnStopAudio.setEnabled(false);
        this.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
                // Progress is in seconds, so the chronometer shows progress * 1000 ms. Dragging
                // also seeks the player, but only while it is playing; changes made by code never
                // seek.
                Activity_AudioTrim.this.cmDuration.setBase(SystemClock.elapsedRealtime() - (progress * 1000));
                if (changedByUser && Service_Player.isPlaying()) {
                    Service_Player.seekTo(progress * 1000);
                }
            }
        });
        this.sbRange.setCustomValueFormat(this.mCustomFormat);
        this.sbRange.setRangeValues(Float.valueOf(0.0f), Float.valueOf((float) this.AUDIO_DURATION_MILLIS), Float.valueOf(0.1f));
        // These calls fill the boxes with 00:00:00 and the full duration before any listener is
        // attached below, so they trigger no sync.
        setStartTime(0.0f);
        setEndTime((float) this.AUDIO_DURATION_MILLIS);
        this.sbRange.setOnRangeSeekBarChangeListener(this.mRangeListener);
        // One watcher per box, and any edit re-reads all six boxes.
        this.edStartHrs.addTextChangedListener(new TextWatcherEx());
        this.edStartMins.addTextChangedListener(new TextWatcherEx());
        this.edStartSecs.addTextChangedListener(new TextWatcherEx());
        this.edEndHrs.addTextChangedListener(new TextWatcherEx());
        this.edEndMins.addTextChangedListener(new TextWatcherEx());
        this.edEndSecs.addTextChangedListener(new TextWatcherEx());
        this.btnPlaySelection.setImageResource(R.drawable.btn_icon_play);
        this.btnStopSelection.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Dispatches on view id. Each play button's tag holds its state as "play" or "pause", and the
     * code reads it as text.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                setResult(RES_CANCEL, getIntent());
                finish();
                return;
            case R.id.btnFFEnd:
                // Fast-forward and rewind move a time by 1000 ms through the edit boxes. Each
                // setText inside setEndTime already fires a sync with partly updated boxes, so the
                // explicit setSelectedMaxValue afterwards pushes the final value. For example, an
                // end of 00:01:30 plus one second gives 91,000 ms.
                setEndTime(getEndTime() + 1000.0f);
                this.sbRange.setSelectedMaxValue(Float.valueOf(getEndTime()));
                return;
            case R.id.btnFFStart:
                setStartTime(getStartTime() + 1000.0f);
                this.sbRange.setSelectedMinValue(Float.valueOf(getStartTime()));
                return;
            case R.id.btnFREnd:
                setEndTime(getEndTime() - 1000.0f);
                this.sbRange.setSelectedMaxValue(Float.valueOf(getEndTime()));
                return;
            case R.id.btnFRStart:
                setStartTime(getStartTime() - 1000.0f);
                this.sbRange.setSelectedMinValue(Float.valueOf(getStartTime()));
                return;
            case R.id.btnPlayAudio:
                // A "play" tag means the audio is stopped. Playback starts at the seek bar
                // position, converted to ms, and runs to the full duration.
                if (this.btnPlayAudio.getTag().toString().equalsIgnoreCase("play")) {
                    Service_Player.IS_STOPED = false;
                    // When startPlaying returns false, the button keeps its play state and no
                    // timer starts.
                    if (Service_Player.startPlaying(this, this.CURRENT_FILE, this.sbAudio.getProgress() * 1000, (int) this.AUDIO_DURATION_MILLIS)) {
                        this.btnPlayAudio.setImageResource(android.R.drawable.ic_media_pause);
                        this.btnPlayAudio.setTag("pause");
                        this.btnStopAudio.setEnabled(true);
                        startStopPlaybackTimer_Audio(true);
                        return;
                    }
                    return;
                }
                // Pausing cancels the timer first, so a tick cannot see the stopped player and run
                // the stop handler, which would reset the seek bar to 0. Pause therefore keeps the
                // position, and Stop stays enabled.
                startStopPlaybackTimer_Audio(false);
                this.btnPlayAudio.setImageResource(android.R.drawable.ic_media_play);
                this.btnPlayAudio.setTag("play");
                Service_Player.stopPlaying(this.context);
                Service_Player.IS_PLAYING = false;
                Service_Player.IS_STOPED = true;
                return;
            case R.id.btnPlaySelection:
                if (this.btnPlaySelection.getTag().toString().equalsIgnoreCase("play")) {
                    Service_Player.IS_STOPED = false;
                    // Plays only the selected span, rounding the range bar's millisecond floats to
                    // ints.
                    if (Service_Player.startPlaying(this, this.CURRENT_FILE, Math.round(this.sbRange.getSelectedMinValue().floatValue()), Math.round(this.sbRange.getSelectedMaxValue().floatValue()))) {
                        this.btnPlaySelection.setImageResource(android.R.drawable.ic_media_pause);
                        this.btnPlaySelection.setTag("pause");
                        this.btnStopSelection.setEnabled(true);
                        startStopPlaybackTimer_Selection(true);
                        return;
                    }
                    return;
                }
                startStopPlaybackTimer_Selection(false);
                this.btnPlaySelection.setImageResource(android.R.drawable.ic_media_play);
                this.btnPlaySelection.setTag("play");
                Service_Player.stopPlaying(this.context);
                Service_Player.IS_PLAYING = false;
                Service_Player.IS_STOPED = true;
                return;
            case R.id.btnSetAsEnd:
                // Seek bar seconds become milliseconds. For example, progress 42 sets the end
                // boxes to 00:00:42, and the watchers then move the range bar.
                setEndTime(this.sbAudio.getProgress() * 1000);
                return;
            case R.id.btnSetAsStart:
                setStartTime(this.sbAudio.getProgress() * 1000);
                return;
            case R.id.btnStopAudio:
                startStopPlaybackTimer_Audio(false);
                this.btnPlayAudio.setImageResource(android.R.drawable.ic_media_play);
                this.btnPlayAudio.setTag("play");
                this.btnStopAudio.setEnabled(false);
                // setProgress(0) makes the seek listener show 00:00, so the next line must follow
                // it to bring the chronometer back to the full length.
                this.sbAudio.setProgress(0);
                this.cmDuration.setBase(SystemClock.elapsedRealtime() - this.AUDIO_DURATION_MILLIS);
                Service_Player.stopPlaying(this.context);
                Service_Player.IS_PLAYING = false;
                Service_Player.IS_STOPED = true;
                return;
            case R.id.btnStopSelection:
                startStopPlaybackTimer_Selection(false);
                this.btnPlaySelection.setImageResource(android.R.drawable.ic_media_play);
                this.btnPlaySelection.setTag("play");
                this.btnStopSelection.setEnabled(false);
                Service_Player.stopPlaying(this.context);
                Service_Player.IS_PLAYING = false;
                Service_Player.IS_STOPED = true;
                return;
            case R.id.btnTrim:
                try {
                    Service_Player.stopPlaying(this.context);
                    // An untouched full range (exact float comparison with the bar limits) leaves
                    // nothing to trim, so it returns the same cancel result as the Cancel button.
                    if (this.sbRange.getSelectedMinValue().floatValue() == this.sbRange.getAbsoluteMinValue().floatValue() && this.sbRange.getSelectedMaxValue().floatValue() == this.sbRange.getAbsoluteMaxValue().floatValue()) {
                        setResult(RES_CANCEL, getIntent());
                        finish();
                        return;
                    }
                    SoundFile soundFile = SoundFile.create(this.CURRENT_FILE, null);
                    // The output name comes from Service_Recording, and the file is saved in the
                    // same audios directory.
                    File outputFile = new File(DirHelper.DIR_AUDIOS, Service_Recording.makeOutputFileName());
                    // WriteFile takes its start and end in seconds, hence the division. For
                    // example, 12,500 to 30,000 ms becomes 12.5 to 30.0.
                    soundFile.WriteFile(outputFile, this.sbRange.getSelectedMinValue().floatValue() / 1000.0f, this.sbRange.getSelectedMaxValue().floatValue() / 1000.0f);
                    getIntent().putExtra("NEWFILE", outputFile.getName());
                    setResult(RESULT_OK, getIntent());
                    finish();
                    return;
                } catch (Exception e) {
                    Log.e("soundFile", e.toString());
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Syncs range bar changes into the edit boxes. The guard keeps the six setText calls from
     * looping back through TextWatcherEx, and the finally block restores it even if a setter
     * throws.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<Float> bar, Float minValue, Float maxValue) {
            if (!Activity_AudioTrim.this.allowChanges) {
                return;
            }
            Activity_AudioTrim.this.allowChanges = false;
            try {
                Activity_AudioTrim.this.setStartTime(minValue.floatValue());
                Activity_AudioTrim.this.setEndTime(maxValue.floatValue());
            } finally {
                Activity_AudioTrim.this.allowChanges = true;
            }
        }
    };

    /**
     * Builds the label for the range bar thumbs. Hours appear only when non-zero, followed by
     * mm:ss. For example, 3,725,000 ms gives 01:02:05, 65,000 gives 01:05 and 0 gives 00:00.
     */
    private final RangeSeekBar.CustomFormat mCustomFormat = new RangeSeekBar.CustomFormat() {
        @Override
        public String onCustomFormat(Float value) {
            String time = "";
            try {
                TimeParts timePart = TimeParts.toTimeParts(value.floatValue());
                StringBuilder sb = new StringBuilder();
                sb.append(timePart.HRS > 0 ? String.format("%02d", Integer.valueOf(timePart.HRS)) + ":" : "");
                sb.append(timePart.MINS > 0 ? String.format("%02d", Integer.valueOf(timePart.MINS)) + ":" : "00:");
                sb.append(timePart.SECS > 0 ? String.format("%02d", Integer.valueOf(timePart.SECS)) : "00");
                time = sb.toString();
                if (time.equals("") || time.equals("00")) {
                    time = "00:00";
                }
            } catch (Exception ex) {
                Log.e("mCustomFormat", ex.toString());
            }
            // Returns an empty label if formatting throws.
            return time;
        }
    };

    /**
     * With start true, it makes a new Timer that first ticks after 500 ms and then every 500 ms;
     * with false, it cancels and clears the Timer.
     */
    private void startStopPlaybackTimer_Audio(boolean start) {
        if (start) {
            this.timerPlaybackAudio = new Timer();
            this.timerPlaybackAudio.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so every view update is posted to
                    // the UI thread.
                    Activity_AudioTrim.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!Service_Player.isPlaying()) {
                                    // When playback has ended by itself, the stop button's handler
                                    // is reused to reset the buttons, the seek bar and the player
                                    // flags.
                                    Activity_AudioTrim.this.onClick(Activity_AudioTrim.this.btnStopAudio);
                                } else {
                                    // Setting progress from code passes changedByUser false, so
                                    // the seek listener only rebases the chronometer and never
                                    // seeks. The next line then rebases it with the exact
                                    // millisecond position.
                                    Activity_AudioTrim.this.sbAudio.setProgress(Service_Player.getCurrentPosition() / 1000);
                                    Activity_AudioTrim.this.cmDuration.setBase(SystemClock.elapsedRealtime() - ((long) Service_Player.getCurrentPosition()));
                                }
                            } catch (Exception ex) {
                                Log.e("PlaybackTimer_Audio", ex.toString());
                            }
                        }
                    });
                }
            }, 500L, 500L);
            return;
        }
        if (this.timerPlaybackAudio != null) {
            this.timerPlaybackAudio.cancel();
            this.timerPlaybackAudio = null;
        }
    }

    /**
     * Only watches for the end of playback; no position is shown for the selection.
     */
    private void startStopPlaybackTimer_Selection(boolean start) {
        if (start) {
            this.timerPlaybackSelection = new Timer();
            this.timerPlaybackSelection.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Activity_AudioTrim.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!Service_Player.isPlaying()) {
                                    Activity_AudioTrim.this.onClick(Activity_AudioTrim.this.btnStopSelection);
                                }
                            } catch (Exception ex) {
                                Log.e("PlaybackTimer_Selection", ex.toString());
                            }
                        }
                    });
                }
            }, 500L, 500L);
            return;
        }
        if (this.timerPlaybackSelection != null) {
            this.timerPlaybackSelection.cancel();
        }
    }

    /**
     * Splits milliseconds into zero-padded boxes, for example 95,000 ms into 00, 01 and 35. Each
     * of the three setText calls fires TextWatcherEx unless allowChanges is false.
     */
    private void setStartTime(float milliSeconds) {
        TimeParts timePart = TimeParts.toTimeParts(milliSeconds);
        this.edStartHrs.setText(String.format("%02d", Integer.valueOf(timePart.HRS)));
        this.edStartMins.setText(String.format("%02d", Integer.valueOf(timePart.MINS)));
        this.edStartSecs.setText(String.format("%02d", Integer.valueOf(timePart.SECS)));
    }

    /**
     * Reads the boxes back, so sub-second parts are lost: setting 95,400 ms and reading it gives
     * 95,000.
     */
    private float getStartTime() {
        return TimeParts.toMilliSeconds(this.edStartHrs.getText().toString(), this.edStartMins.getText().toString(), this.edStartSecs.getText().toString());
    }

    private void setEndTime(float milliSeconds) {
        TimeParts timePart = TimeParts.toTimeParts(milliSeconds);
        this.edEndHrs.setText(String.format("%02d", Integer.valueOf(timePart.HRS)));
        this.edEndMins.setText(String.format("%02d", Integer.valueOf(timePart.MINS)));
        this.edEndSecs.setText(String.format("%02d", Integer.valueOf(timePart.SECS)));
    }

    private float getEndTime() {
        return TimeParts.toMilliSeconds(this.edEndHrs.getText().toString(), this.edEndMins.getText().toString(), this.edEndSecs.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // Stops playback so the player does not keep running after this screen is destroyed.
        Service_Player.stopPlaying(this.context);
        super.onDestroy();
    }

    /**
     * Syncs edit box changes into the range bar; only afterTextChanged acts.
     */
    private class TextWatcherEx implements TextWatcher {
        private TextWatcherEx() {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!Activity_AudioTrim.this.allowChanges) {
                return;
            }
            Activity_AudioTrim.this.allowChanges = false;
            try {
                // Reads all six boxes rather than only the edited one, so both thumbs follow the
                // boxes. A box that fails to parse makes that whole time 0.
                float minVal = TimeParts.toMilliSeconds(Activity_AudioTrim.this.edStartHrs.getText().toString(), Activity_AudioTrim.this.edStartMins.getText().toString(), Activity_AudioTrim.this.edStartSecs.getText().toString());
                float maxVal = TimeParts.toMilliSeconds(Activity_AudioTrim.this.edEndHrs.getText().toString(), Activity_AudioTrim.this.edEndMins.getText().toString(), Activity_AudioTrim.this.edEndSecs.getText().toString());
                Activity_AudioTrim.this.sbRange.setSelectedMinValue(Float.valueOf(minVal));
                Activity_AudioTrim.this.sbRange.setSelectedMaxValue(Float.valueOf(maxVal));
            } finally {
                Activity_AudioTrim.this.allowChanges = true;
            }
        }
    }

    /**
     * Whole hours, minutes and seconds, with no millisecond part.
     */
    private static class TimeParts {
        int MINS;
        int HRS = 0;
        int SECS = 0;

        private TimeParts() {
            this.MINS = 0;
        }

        public static TimeParts toTimeParts(float milliSeconds) {
            TimeParts timePart = new TimeParts();
            // The cast truncates toward zero to whole seconds. For example, 3,725,999 ms gives
            // 3725 s, which is 1 h, 2 min and 5 s.
            long seconds = (long) (milliSeconds / 1000.0f);
            try {
                try {
                    timePart.HRS = (int) (seconds / 3600);
                    long secondsPastHour = seconds % 3600;
                    timePart.MINS = (int) (secondsPastHour / 60);
                    timePart.SECS = (int) (secondsPastHour % 60);
                } catch (Exception ex) {
                    Log.e("toTimeParts", ex.toString());
                }
                return timePart;
            } finally {
            }
        }

        /**
         * Null or empty parts count as 0, and any parse failure returns 0 for the whole time.
         * Minutes and seconds are not range-checked, so "0", "90", "0" gives 5,400,000 ms.
         */
        public static float toMilliSeconds(String hours, String minutes, String seconds) {
            try {
                try {
                    if (hours == null || hours.equals("")) {
                        hours = "0";
                    }
                    if (minutes == null || minutes.equals("")) {
                        minutes = "0";
                    }
                    if (seconds == null || seconds.equals("")) {
                        seconds = "0";
                    }
                    // The sum is computed in int seconds and only then multiplied by the float
                    // 1000.
                    return (((Integer.parseInt(hours) * 60 * 60) + (Integer.parseInt(minutes) * 60)) + Integer.parseInt(seconds)) * 1000.0f;
                } finally {
                }
            } catch (Exception ex) {
                Log.e("toMilliSeconds", ex.toString());
                return 0.0f;
            }
        }
    }
}
