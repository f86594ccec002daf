/*
 * Runs a stopwatch screen whose state lives in shared preferences as three values: a start
 * timestamp, a pause timestamp and the total paused milliseconds. Because the state is stored
 * there, the static helpers at the bottom can read or change the stopwatch from any Context. The
 * buttons call start, pause, resume or reset; these write the preferences through the static
 * helpers and start or stop Stopwatch_Service. A Handler loop repaints the elapsed time from the
 * preferences about every 20 ms and, when speech is on and the watch runs, speaks the elapsed time
 * once per interval. onResume rebuilds the buttons from the stored status.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.Locale;

import main.java.com.a4e.overlay.stopwatch.Stopwatch_Service;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;

public class Activity_Stopwatch extends ActivityEx implements View.OnClickListener{
    private TextView tvTitle;
    private TextView tvTimer;
    private TextView tvTimerMillis;
    private EditText edSpeakerInterval;
    private ImageButton imgCloseWindow;
    private ImageButton btnReset;
    private ImageButton btnStart;
    private ImageButton btnStop;
    private ImageButton btnPause;
    private ImageButton btnSpeakerOnOff;
    private SeekBar sbSpeakerInterval;
    private Handler mTimerHandler;
    LinearLayout llSpeakerInterval;
    /**
     * Set only by the Stop button; onDestroy resets the stopwatch when this is true, and every
     * state-changing method clears it again.
     */
    private boolean mStopOnExit = false;
    /**
     * The seek bar listener writes the text field and the text watcher writes the seek bar, so
     * each listener clears this flag while it works to keep the two from triggering each other
     * endlessly.
     */
    private boolean mAllowChanges = true;      // a bool to allow/disallow changes

    /**
     * Wall-clock time of the last spoken announcement, 0 meaning none yet; every state change
     * zeroes it so the first matching second is spoken.
     */
    long lastTime = 0;
    /**
     * Elapsed time is recomputed from the preferences on every tick rather than counted locally,
     * so the display stays right after the activity was away or the state was changed elsewhere.
     */
    private final Runnable mTimerRunnable = () -> {
        try {
            long millis = getTimerMillis(context);
            tvTimer.setText(getTimerStr(Activity_Stopwatch.this, millis));
            tvTimerMillis.setText(getMillisStr(millis));

            // Speaks only when the seek bar is shown (speech enabled) and Pause is shown (the
            // stopwatch is running).
            if (sbSpeakerInterval.getVisibility() == View.VISIBLE && btnPause.getVisibility() == View.VISIBLE) {
                try {
                    int interval = sbSpeakerInterval.getProgress();
                    // The seek bar minimum is only raised to 5 on some API levels, so every reader
                    // of the progress clamps it here.
                    if (interval < 5) interval = 5;

                    long seconds = getTimerMillis(Activity_Stopwatch.this) / 1000;
                    // Ticks come about every 20 ms, so with interval 10 the second value 20
                    // satisfies this test for roughly 50 ticks; the lastTime check below keeps it
                    // to one announcement.
                    if (seconds % interval == 0) { // check for interval time.
                        // With interval 10 and a last announcement at T, a tick in the same second
                        // gives now-(T-100) of about 1,100, which is not above 10,000, so it is
                        // skipped; ten seconds later the difference is about 10,100 and it speaks.
                        // The 100 ms slack absorbs tick jitter.
                        if (lastTime == 0 || (System.currentTimeMillis() - (lastTime - 100)) > (interval * 1000)) { // speak only once per interval
                            lastTime = System.currentTimeMillis();
                            // Initialises text-to-speech here as well, in case it was not ready
                            // when the activity was created.
                            initSpeech();
                            Speech.getInstance().say(DateUtils.timeStr(seconds, false, true, true, true));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Re-posting from inside the runnable makes the loop; an exception thrown before this
            // line ends the loop until startTimerHandler is called again.
            startTimerHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the stopwatch appear over the lock screen and wake the display.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // When PermissionManager.is27() holds, the same behaviour is also requested through the
        // activity methods.
        if (PermissionManager.is27()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        setContentView(R.layout.__activity_stopwatch);

        tvTitle = findViewById(R.id.tvTitle);
        tvTimer = findViewById(R.id.tvTimer);
        tvTimerMillis = findViewById(R.id.tvTimerMillis);
        llSpeakerInterval = findViewById(R.id.llSpeakerInterval);
        edSpeakerInterval = findViewById(R.id.edSpeakerInterval);
        imgCloseWindow = findViewById(R.id.imgCloseWindow);
        btnReset = findViewById(R.id.btnReset);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);
        btnPause = findViewById(R.id.btnPause);
        btnSpeakerOnOff = findViewById(R.id.btnSpeakerOnOff);
        sbSpeakerInterval = findViewById(R.id.sbSpeakerInterval);
        // setMin is applied only when PermissionManager.is26() holds; otherwise the bar can reach
        // 0, which is why the code clamps to 5 wherever it reads the progress.
        if (PermissionManager.is26()) sbSpeakerInterval.setMin(5);
        // Must run after the views are looked up, because it sets the speaker icon, tag and the
        // visibility of the interval controls.
        readSpeech();

        imgCloseWindow.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnSpeakerOnOff.setOnClickListener(this);

        sbSpeakerInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Returns while the text watcher is updating the bar, so its setProgress does
                    // not echo back into the text field.
                    if (!mAllowChanges) return;
                    mAllowChanges = false;
                    try {
                        setProgressText();

                        int interval = sbSpeakerInterval.getProgress();
                        if (interval < 5) interval = 5;
                        // Stores the clamped interval so readSpeech restores it on the next visit.
                        Pref.init(context).setInt("STOPWATCH_SPEECH_FRQ", interval);
                    } finally {
                        mAllowChanges = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        edSpeakerInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!mAllowChanges) return;
                    mAllowChanges = false;
                    try {
                        // An empty field becomes 0 and then 5; non-numeric text throws, is caught
                        // below, and the finally block still restores the flag. Typing 3 sets the
                        // bar and the stored interval to 5 and rewrites the field to 5.
                        int interval = !edSpeakerInterval.getText().toString().isEmpty() ? Integer.parseInt(edSpeakerInterval.getText().toString()) : 0;
                        if (interval < 5) interval = 5;
                        sbSpeakerInterval.setProgress(interval);
                        Pref.init(context).setInt("STOPWATCH_SPEECH_FRQ", interval);
                        setProgressText();
                    } finally {
                        mAllowChanges = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Selects the whole number on tap so typing replaces it instead of appending.
        edSpeakerInterval.setOnClickListener(v -> edSpeakerInterval.selectAll());

        // The default result is OK; every click that changes stopwatch state replaces it with
        // RES_REFRESH.
        initSpeech();
        // The default result is OK; every click that changes stopwatch state replaces it with RES_REFRESH.
        setResult(RESULT_OK, getIntent());
    }

    /**
     * Shows only Start, then clears all three stored values through resetStopWatch, which stops
     * the service.
     */
    private void reset() {
        try {
            mStopOnExit = false;
            lastTime = 0;
            tvTimer.setText("00:00:00");
            tvTimerMillis.setText("00");
            btnReset.setVisibility(View.GONE);
            btnStart.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
            btnPause.setVisibility(View.GONE);
            resetStopWatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start is made INVISIBLE rather than GONE, so it keeps its place in the layout while Stop and
     * Pause show.
     */
    private void start() {
        try {
            mStopOnExit = false;
            lastTime = 0;
            tvTimer.setText("00:00:00");
            tvTimerMillis.setText("00");
            btnReset.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.VISIBLE);
            startStopWatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With updatePrefs true (a button press) the pause time is stored; with false (from onResume)
     * the stored state is already paused, so only the buttons are synced and the service is
     * stopped unless the intent carries FROM_SERVICE.
     */
    private void pause(boolean updatePrefs) {
        try {
            mStopOnExit = false;
            lastTime = 0;
            btnReset.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
            btnPause.setVisibility(View.GONE);

            if (updatePrefs) {
                pauseStopWatch(this);
            } else {
                if (!getIntent().getBooleanExtra("FROM_SERVICE", false)) {
                    Stopwatch_Service.stop(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors pause: true stores the resume through resumeStopWatch, false only syncs the buttons
     * and starts the service unless the intent carries FROM_SERVICE.
     */
    private void resume(boolean updatePrefs) {
        try {
            mStopOnExit = false;
            lastTime = 0;
            btnReset.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.VISIBLE);

            if (updatePrefs) {
                resumeStopWatch(this);
            } else {
                if (!getIntent().getBooleanExtra("FROM_SERVICE", false)) {
                    Stopwatch_Service.startStopwatchService(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises text-to-speech and applies the voice settings only when Speech has no instance
     * yet.
     */
    private void initSpeech() {
        try {
            if (Speech.getInstance() == null) {
                SpeechAndVoice.initTTSIf(this);
                Preferences.setVoiceSpeedAndVolume(new Settings(this, Db));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending post first, so repeated calls never leave two loops running.
     */
    private void startTimerHandler() {
        try {
            stopTimerHandler();
            mTimerHandler = new Handler();
            mTimerHandler.postDelayed(mTimerRunnable, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTimerHandler() {
        try {
            if (mTimerHandler != null) mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the repaint loop only when the stored state is paused; while running, the loop keeps
     * posting after the activity is paused.
     */
    @Override
    public void onPause() {
        try {
            if (Pref.init(context).getLong("STOPWATCH_PAUSED_ON", 0) > 0) stopTimerHandler();
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Restores the buttons from the stored status with updatePrefs false, so the stored timestamps
     * are left unchanged.
     */
    @Override
    public void onResume() {
        startTimerHandler();
        try {
            int status = getStopwatchStatus(this);
            switch (status) {
                case 0: reset();  break;
                case 1: resume(false); break;
                case 2: pause(false); break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            stopTimerHandler();
            // After Stop the time was frozen by pause; leaving the screen then clears it.
            if (mStopOnExit) reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgCloseWindow:
                reset();
                setResult(RES_REFRESH, getIntent());
                finish();
                break;

            case R.id.btnReset:
                reset();
                setResult(RES_REFRESH, getIntent());
                break;

            case R.id.btnStart:
                // Reset and Start are both visible only after pause, since start and resume hide
                // Start and reset hides Reset.
                if (btnReset.getVisibility() == View.VISIBLE) { // in paused state
                    resume(true);
                } else {
                    start();
                }
                setResult(RES_REFRESH, getIntent());
                break;

            case R.id.btnStop:
                // Stop is a pause that also marks the stopwatch to be reset when the activity is
                // destroyed.
                pause(true);
                mStopOnExit = true;
                setResult(RES_REFRESH, getIntent());
                break;

            case R.id.btnPause:
                pause(true);
                setResult(RES_REFRESH, getIntent());
                break;

            case R.id.btnSpeakerOnOff:
                // The tag holds "on" or "off" as set by readSpeech, so it tells the current speech
                // setting.
                if (btnSpeakerOnOff.getTag().toString().equalsIgnoreCase("off")) {
                    enableSpeech();
                } else {
                    disableSpeech();
                }
                break;
        }
    }

    private void setProgressText() {
        try {
            int progress = sbSpeakerInterval.getProgress();
            if (progress < 5) progress = 5;
            edSpeakerInterval.setText(String.valueOf(progress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readSpeech() {
        try {
            // Shows or hides the interval controls and the speaker icon from the stored flag;
            // enableSpeech and disableSpeech write the flag and call this to refresh.
            boolean speech = Pref.init(context).getBoolean("STOPWATCH_SPEECH", false);
            if (speech) {
                btnSpeakerOnOff.setTag("on");
                btnSpeakerOnOff.setImageResource(R.drawable.ic_volume_on_white_48dp);
                sbSpeakerInterval.setVisibility(View.VISIBLE);
                llSpeakerInterval.setVisibility(View.VISIBLE);

                int interval = Pref.init(context).getInt("STOPWATCH_SPEECH_FRQ", 5);
                if (interval < 5) interval = 5;
                sbSpeakerInterval.setProgress(interval);
                setProgressText();
            } else {
                btnSpeakerOnOff.setTag("off");
                btnSpeakerOnOff.setImageResource(R.drawable.ic_volume_off_white_48dp);
                sbSpeakerInterval.setVisibility(View.GONE);
                llSpeakerInterval.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disableSpeech() {
        try {
            Pref.init(context).setBoolean("STOPWATCH_SPEECH", false);
            readSpeech();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableSpeech() {
        try {
            int interval = sbSpeakerInterval.getProgress();
            if (interval < 5) interval = 5;
            // Saves the current clamped bar value together with the flag, so the interval is
            // stored even if the bar was never moved.
            Pref.init(context).setBoolean("STOPWATCH_SPEECH", true).setInt("STOPWATCH_SPEECH_FRQ", interval);
            readSpeech();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------
    // -- Static functions to be accessed from anywhere ...
    // ----------------------------------------------------------------------------
    public static int getStopwatchStatus(Context context) {
        // Status comes from the two timestamps: no start time means reset, a start time with a
        // pause time means paused, otherwise running.
        int state = 0; // 0 - reset, 1 - started, 2 - paused
        try {
            Pref pref = Pref.init(context);
            long startedOn = pref.getLong("STOPWATCH_STARTED_ON", 0);
            if (startedOn > 0) {
                pref = Pref.init(context);
                long pausedOn = pref.getLong("STOPWATCH_PAUSED_ON", 0);
                if (pausedOn > 0) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    public static String getTimerStrEx(Context context) {
        // Returns an empty string when getTimerStr yields 00:00:00; otherwise the time, with a
        // small HTML "(paused)" suffix joined by non-breaking spaces while paused.
        String stopwatchStr = "";
        try {
            String timerStr = getTimerStr(context);
            if (!TextUtils.equals("00:00:00", timerStr)) {
                stopwatchStr = timerStr;
                Pref pref = Pref.init(context);
                long pausedOn = pref.getLong("STOPWATCH_PAUSED_ON", 0);
                if (pausedOn > 0) {
                    stopwatchStr += "&nbsp;&nbsp;<small>(paused)</small>";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stopwatchStr;
    }

    /**
     * Elapsed is (pause time, or now when running) minus start time minus total paused time. With
     * start 1,000,000, 30,000 paused earlier and now 1,100,000 the result is 70,000; if paused at
     * 1,090,000 it stays 60,000 whatever the clock says.
     */
    public static long getTimerMillis(Context context) {
        long millis = 0;
        try {
            Pref pref = Pref.init(context);
            long startedOn = pref.getLong("STOPWATCH_STARTED_ON", 0);
            // Returns 0 when the stopwatch was never started or was reset.
            if (startedOn == 0) return startedOn;

            pref = Pref.init(context);
            long minusMillis = pref.getLong("STOPWATCH_MINUS_MILLIS", 0);

            pref = Pref.init(context);
            long pausedOn = pref.getLong("STOPWATCH_PAUSED_ON", 0);
            if (pausedOn <= 0) {
                pausedOn = System.currentTimeMillis();
            }
            millis = pausedOn - startedOn - minusMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static String getTimerStr(Context context) {
        String timer = "00:00:00";
        try {
            long millis = getTimerMillis(context);
            timer = getTimerStr(context, millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timer;
    }

    public static String getTimerStr(Context context, long millis) {
        String timer = "00:00:00";
        // A zero duration skips formatting and returns the default text directly.
        if (millis == 0) return timer;
        try {
            // Truncates to whole seconds before Util.formatSeconds formats them; the hundredths
            // are shown separately by getMillisStr.
            int seconds = (int) (millis / 1000);
            timer = Util.formatSeconds(seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timer;
    }

    public static String getMillisStr(long millis) {
        String millisStr = "00";
        if (millis == 0) return millisStr;
        try {
            // Yields hundredths of a second: 12,345 ms gives 345, then 34, shown as "34".
            long millisOnly = millis % 1000;
            millisStr = String.format(Locale.getDefault(), "%02d", millisOnly / 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millisStr;
    }

    public static void resetStopWatch(Context context) {
        try {
            Pref pref = Pref.init(context);
            // Zeroing all three values makes getStopwatchStatus report 0 and getTimerMillis return
            // 0.
            pref.setLong("STOPWATCH_STARTED_ON", 0);
            pref.setLong("STOPWATCH_PAUSED_ON", 0);
            pref.setLong("STOPWATCH_MINUS_MILLIS", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Stopwatch_Service.stop(context);
    }

    public static void startStopWatch(Context context) {
        try {
            Pref pref = Pref.init(context);
            // A fresh start clears any pause time and paused total left from earlier.
            pref.setLong("STOPWATCH_STARTED_ON", System.currentTimeMillis());
            pref.setLong("STOPWATCH_PAUSED_ON", 0);
            pref.setLong("STOPWATCH_MINUS_MILLIS", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Stopwatch_Service.startStopwatchService(context);
    }

    public static void pauseStopWatch(Context context) {
        try {
            // Only the pause time is written; the start time and paused total stay, so
            // getTimerMillis freezes at this moment.
            Pref.init(context).setLong("STOPWATCH_PAUSED_ON", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Stopwatch_Service.stop(context);
    }

    public static void resumeStopWatch(Context context) {
        try {
            Pref pref = Pref.init(context);
            long minusMillis = pref.getLong("STOPWATCH_MINUS_MILLIS", 0);

            pref = Pref.init(context);
            long pausedOn = pref.getLong("STOPWATCH_PAUSED_ON", 0);
            // Adds this pause's length to the paused total: paused at 1,090,000 and resumed at
            // 1,120,000 adds 30,000, so elapsed continues from 60,000.
            if (pausedOn > 0) minusMillis += System.currentTimeMillis() - pausedOn;

            // Clearing the pause time switches getStopwatchStatus back to running.
            Pref.init(context).setLong("STOPWATCH_MINUS_MILLIS", minusMillis).setLong("STOPWATCH_PAUSED_ON", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Stopwatch_Service.startStopwatchService(context);
    }
}
