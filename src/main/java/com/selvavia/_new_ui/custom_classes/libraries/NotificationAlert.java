/*
 * Builds and runs one alert at a time, playing a ringtone, vibrating and optionally speaking text
 * for reminders, quick reminders, battery and phone-mode alerts. It reports back through an
 * AfterRun callback, and static helpers keep a comma-separated list of missed reminder IDs in
 * preferences. init wires a touch on the view to stop(true), and start() runs playSound then
 * vibrate. The player's completion listener reposts loopingRunnable to replay the tone or speak,
 * and startTimer later calls afterRun.run(false). stop(true) arms a 120 second auto-close that
 * calls afterRun.run(true). Timer callbacks run off the UI thread and return through the context,
 * which must be an Activity.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.TextToSpeechCallback;

public class NotificationAlert {

    // alert modes
    public static final int ALERT_MODE_REMINDER = 1;
    public static final int ALERT_MODE_QUICK_REMINDER = 2;
    public static final int ALERT_MODE_BATTERY_ALERT = 3;
    public static final int ALERT_MODE_PHONE_MODE_ALERT = 4;

    /**
     * Public and meant to be set after init; setVoiceText reads it, so voice_mode must be
     * recomputed by calling setVoiceText again after the mode changes.
     */
    public int ALERT_MODE = ALERT_MODE_REMINDER;

    /**
     * Set only by start(); stop() does nothing until it is true.
     */
    public boolean started = false;
    public boolean voice_mode = false;
    private String voice_text = "";
    /**
     * Ticks counted by startTimer's task, about one per second; only start() resets it, so every
     * timer created after that keeps adding to the same count.
     */
    private int counter = 0;
    private View view;
    public MediaPlayer mMediaPlayer;
    private Vibrator vibrator;
    private Context mContext;
    private Settings settings;
    private AfterRun afterRun;
    private Timer timerAutoClose, timerAlarm;

    /**
     * Number of times the current player has finished; playSound resets it and the completion
     * listener and loopingRunnable both read it.
     */
    private int LOOP_COUNT = 0;

    /**
     * Posted on the view by the completion listener to replay after a delay; in voice mode it
     * speaks instead of replaying, for every alert mode.
     */
    private final Runnable loopingRunnable = new Runnable() {
        @Override
        public void run() {

            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                if (voice_mode) {
                    startVoice();
                } else {
                    // Battery and phone-mode alerts replay only while fewer than two completions
                    // have passed, so the tone plays twice; quick reminders replay up to 30
                    // completions; plain reminders are not replayed here.
                    if ((ALERT_MODE == ALERT_MODE_BATTERY_ALERT || ALERT_MODE == ALERT_MODE_PHONE_MODE_ALERT) && LOOP_COUNT < 2) {
                        mMediaPlayer.start();
                    } else if (ALERT_MODE == ALERT_MODE_QUICK_REMINDER && LOOP_COUNT <= 30) {
                        mMediaPlayer.start();
                    }
                }
            }
        }
    };

    /**
     * run(true) comes from the auto-close timer after stop(true), run(false) from startTimer when
     * its count expires, and onTouch follows a touch that stopped the alert.
     */
    public interface AfterRun {
        void run(boolean call_back_by_close);

        void onTouch();
    }

    /**
     * The voice text must be non-null because setVoiceText calls isEmpty on it; the mode is
     * REMINDER at this point, so the REMINDER_SPEAK setting decides voice_mode.
     */
    public static NotificationAlert init(final Context context, SQLiteDatabase db, View view, String voice, AfterRun afterRun) {

        final NotificationAlert instance = new NotificationAlert();

        instance.ALERT_MODE = NotificationAlert.ALERT_MODE_REMINDER;
        instance.mContext = context;
        instance.view = view;
        instance.afterRun = afterRun;
        instance.settings = new Settings(context, db);
        instance.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                instance.stop(true);
                if (instance.afterRun != null) {
                    instance.afterRun.onTouch();
                }
                // Returning false leaves the touch unconsumed so the view still handles it
                // normally.
                return false;
            }
        });

        instance.voice_mode = false;
        instance.voice_text = voice;
        instance.setVoiceText(voice);

        return instance;
    }


    public void start() {
        try {
            started = true;
            counter = 0;
            timerAlarm = null;
            timerAutoClose = null;
            // The player is created first; if it fails, playSound still starts the timer, so the
            // callback still fires.
            playSound();
            vibrate();
        } catch (Exception e) {
            Log.e("start", e.toString());
        }
    }

    /**
     * With true the alert is treated as closed and afterRun.run(true) follows after 120 seconds;
     * with false any pending auto-close is cancelled. Each release step has its own try so one
     * failure does not skip the rest.
     */
    public void stop(boolean call_back_by_close) {

        if (!started) {
            return;
        }

        if (call_back_by_close) {
            startAutoClose();
        } else {
            stopAutoClose();
        }
        try {
            // Drops any replay still waiting in the view's queue so a stopped alert does not
            // restart itself.
            view.removeCallbacks(loopingRunnable);
        } catch (Exception e) {
            Log.e("stopPlayer.loop", e.toString());
        }

        try {
            if (timerAlarm != null) {
                timerAlarm.cancel();
            }
        } catch (Exception e) {
            Log.e("stopPlayer.timer", e.toString());
        }

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e("stopPlayer.player", e.toString());
        }

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            Log.e("stopPlayer.vibrator", e.toString());
        }

        try {
            if (voice_mode) {
                stopVoice();
            }
        } catch (Exception e) {
            Log.e("stopPlayer.voice", e.toString());
        }

    }

    private void stopVoice() {
        try {
            SpeechAndVoice.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Any earlier auto-close is cancelled first so only one is pending; while a call is active the
     * task reschedules itself for another 120 seconds instead of calling back.
     */
    public void startAutoClose() {
        try {
            stopAutoClose();
            timerAutoClose = new Timer();
            timerAutoClose.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopAutoClose();

                    if (Receiver_CallsInOut.isCallActive(mContext)) {
                        // try again
                        startAutoClose();
                    } else {
                        if (afterRun != null) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        afterRun.run(true);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }
                    }

                }
            }, 2 * 60 * 1000 /*120 s*/);
        } catch (Exception e) {
            Log.e("startAutoClose", e.toString());
        }
    }

    public void stopAutoClose() {
        try {
            if (timerAutoClose != null) {
                timerAutoClose.cancel();
                timerAutoClose = null;
            }
        } catch (Exception e) {
            Log.e("stopAutoClose", e.toString());
        }
    }

    private void playSound() {
        try {

            String tone = "REMINDER_RINGTONE";
            int streamType = AudioManager.STREAM_NOTIFICATION;

            switch (ALERT_MODE) {
                case ALERT_MODE_REMINDER:
                    tone = "REMINDER_RINGTONE";
                    break;
                case ALERT_MODE_QUICK_REMINDER:
                    tone = "QREMINDER_RINGTONE";
                    streamType = AudioManager.STREAM_ALARM;
                    break;
                case ALERT_MODE_BATTERY_ALERT:
                    tone = "BATTERY_RINGTONE";
                    break;
                case ALERT_MODE_PHONE_MODE_ALERT:
                    tone = "";
                    break;
            }

            // Quick reminders use the alarm stream and look up QREMINDER_RINGTONE; the other modes
            // use the notification stream, and phone-mode passes an empty key.
            Uri alert = settings.getRingtone(tone, streamType);

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(ActivityEx.appContext, alert);
            mMediaPlayer.setAudioStreamType(streamType);

            LOOP_COUNT = 0;
            // Quick reminder trace: completions 1 to 3 restart at once; from 4 on, even counts
            // wait LOOP_INTERVALS[currentLoop] (4 gives 30 s, 6 gives 60 s, 8 gives 120 s, up to
            // 360 s from 14 on) and odd counts restart at once. Other modes post loopingRunnable
            // after 2 seconds.
            mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                LOOP_COUNT++;
                if (ALERT_MODE == ALERT_MODE_QUICK_REMINDER) {
                    if (LOOP_COUNT > 3 && (LOOP_COUNT % 2 == 0)) {
                        // replay later with growing delays
                        int index = Math.min(currentLoop, 5);
                        view.postDelayed(loopingRunnable, LOOP_INTERVALS[index]);
                        currentLoop++;
                        return;
                    }

                    // play few times
                    try {
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.stop();
                            }
                            mMediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // repeat after a short delay
                    view.postDelayed(loopingRunnable, 2000);
                }
            });

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> true);

            // Playback starts from the beginning; in voice mode the timer starts after speech
            // instead, through startVoice.
            mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                if (!voice_mode) {
                    startTimer();
                }
            });
            mMediaPlayer.prepare();
        } catch (Exception e) {
            Log.e("playSound", e.toString());
            startTimer();
        }
    }

    /**
     * Delays in milliseconds for quick reminder replays; currentLoop indexes them, capped at the
     * last entry, and playSound does not reset it.
     */
    long[] LOOP_INTERVALS = {30000, 60000, 120000, 240000, 300000, 360000};
    int currentLoop = 0;

    private void vibrate() {
        try {
            String key = "REMINDER_VIBRATE";
            switch (ALERT_MODE) {
                case ALERT_MODE_REMINDER:
                    key = "REMINDER_VIBRATE";
                    break;
                case ALERT_MODE_QUICK_REMINDER:
                    key = "QREMINDER_VIBRATE";
                    break;
                case ALERT_MODE_BATTERY_ALERT:
                    key = "BATTERY_VIBRATE";
                    break;
                case ALERT_MODE_PHONE_MODE_ALERT:
                    key = "BATTERY_VIBRATE";
                    break;
            }

            // Vibration defaults to on when the setting is absent; phone-mode alerts share the
            // battery setting.
            boolean vibrate = settings.getSettingBoolean(key, true);
            if (vibrate) {
                vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    vibrator.cancel();
                    // No initial delay, then four one-second buzzes split by half-second pauses;
                    // the repeat index of -1 plays the pattern once.
                    long[] pattern = {0, 1000, 500, 1000, 500, 1000, 500, 1000};
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (Exception e) {
            Log.e("vibrate", e.toString());
        }
    }

    /**
     * Quick reminder and phone-mode have no setting key, so any non-empty text turns voice on;
     * reminder and battery also need their speak setting, which defaults to true.
     */
    public void setVoiceText(String voice) {
        String key = "";
        switch (ALERT_MODE) {
            case ALERT_MODE_REMINDER:
                key = "REMINDER_SPEAK";
                break;
            case ALERT_MODE_QUICK_REMINDER:
                break;
            case ALERT_MODE_BATTERY_ALERT:
                key = "BATTERY_SPEAK";
                break;
            case ALERT_MODE_PHONE_MODE_ALERT:
                break;
        }

        this.voice_text = voice;
        if (key.isEmpty()) {
            this.voice_mode = !voice.isEmpty();
        } else {
            boolean voiceEnabled = settings.getSettingBoolean(key, true);
            this.voice_mode = voiceEnabled && !this.voice_text.isEmpty();
        }
    }

    /**
     * Each finished or failed speech starts a new alarm timer, so the callback still arrives when
     * TTS fails.
     */
    public void startVoice() {
        SpeechAndVoice.initTTSIf(mContext);
        Preferences.setVoiceSpeedAndVolume(settings);

        final Runnable afterSpeech = new Runnable() {
            @Override
            public void run() {
                startTimer();
            }
        };

        Speech.getInstance().say(voice_text, new TextToSpeechCallback() {
            @Override
            public void customStart() {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCompleted() {
                afterSpeech.run();
            }

            @Override
            public void onError() {
                afterSpeech.run();
            }
        });
    }

    /**
     * The first tick comes 5 seconds in and then one per second; the count passes 50 on the 51st
     * tick, about 55 seconds after start() when no earlier timer has added to it.
     */
    private void startTimer() {
        try {
            final int MAX_COUNTER = 50;
            timerAlarm = new Timer();
            timerAlarm.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    counter++;
                    if (counter > MAX_COUNTER /*seconds*/) {
                        // stop the timer
                        try {
                            timerAlarm.cancel();
                        } catch (Exception ignored) {
                        }

                        // battery and phone mode alerts stop themselves
                        if (ALERT_MODE == ALERT_MODE_BATTERY_ALERT || ALERT_MODE == ALERT_MODE_PHONE_MODE_ALERT) {
                            // stop(true) also arms the 120 second auto-close, so these alerts get
                            // run(false) now and may get run(true) later.
                            stop(true);
                        }

                        // run the callback
                        if (afterRun != null) {

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        afterRun.run(false);
                                    } catch (Exception ignored) {
                                    }

                                }
                            });
                        }
                    }
                }
            }, 5000, 1000);
        } catch (Exception ignored) {
        }
    }




    /*
                MISSED REMINDERS SETTINGS
    *
    * */

    public static void accumulateList(Context ctx, String list) {
        // New IDs go before the stored ones, with duplicates dropped; the missed time is set to
        // DateUtils.getDateTime offset by minus MISSED_DURATION (default 30), replacing the time
        // setMissedRemindersList may have just written.
        try {

            int MISSED_DURATION = Pref.init(ctx).getInt("MISSED_DURATION_WARNING", 30);

            String older = getMissedRemindersList(ctx);
            String merged = cleanAndMerge(list, older);

            setMissedRemindersList(ctx, merged);

            Pref.init(ctx)
                    .setLong("REMINDERS_MISSED_TIME", DateUtils.getDateTime(-1 * MISSED_DURATION).getTime())
                    .setLong("REMINDERS_MISSED_LAST_TIME", System.currentTimeMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string unchanged, or empty when nothing is stored or reading fails.
     */
    public static String getMissedRemindersList(Context ctx) {
        try {
            /*
             *
             *  ALWAYS GIVE THE LIST
             *
             * */
            return Pref.init(ctx).getString("REMINDERS_MISSED_IDS", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static long getMissedRemindersTime(Context ctx) {
        try {
            return Pref.init(ctx).getLong("REMINDERS_MISSED_TIME", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setMissedRemindersTime(Context ctx) {
        try {

            // A missing or zero missed time means a fresh run, so the last time is cleared before
            // the new time is saved.
            if (getMissedRemindersTime(ctx) <= 0) {
                Pref.init(ctx).setLong("REMINDERS_MISSED_LAST_TIME", 0);
            }

            /*
             *
             *   ALWAYS SAVE THE LATEST TIME
             *
             */
            Pref.init(ctx).setLong("REMINDERS_MISSED_TIME", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getMissedRemindersLastTime(Context ctx) {
        try {
            return Pref.init(ctx).getLong("REMINDERS_MISSED_LAST_TIME", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setMissedRemindersLastTime(Context ctx) {
        try {
            Pref.init(ctx).setLong("REMINDERS_MISSED_LAST_TIME", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setMissedRemindersList(Context ctx, String list) {
        try {

            /*
             *
             *  ALWAYS SAVE THE LIST, WITHOUT PROCESSING
             *
             * */
            Pref.init(ctx)
                    .setString("REMINDERS_MISSED_IDS", list)
                    .setBoolean("REMINDERS_MISSED", true);

            // Stores the first missed time only when none exists, so a later list update keeps the
            // original time.
            if (getMissedRemindersTime(ctx) <= 0) {
                // need to set time values
                setMissedRemindersTime(ctx);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IDs are compared exactly, without trimming, and repeated entries collapse; for example
     * "3,5,3,7" with remID 3 becomes "5,7". The missed flag is set to true even if the list ends
     * up empty.
     */
    public static void removeMissedReminderIDFromList(Context ctx, int remID) {
        try {
            Pref pref = Pref.init(ctx);
            String list = pref.getString("REMINDERS_MISSED_IDS", "");

            StringBuilder sb = new StringBuilder();
            List<String> ids = new ArrayList<>();
            String[] entries = list.split(",");

            for (String s : entries) {
                if (s.equals("" + remID)) {
                    // ignore
                } else if (ids.indexOf(s) >= 0) {
                    // already in list
                } else {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                    ids.add(s);
                }
            }

            pref.setString("REMINDERS_MISSED_IDS", sb.toString())
                    .setBoolean("REMINDERS_MISSED", true);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list as it was before clearing, so the caller can still act on those IDs; times
     * are zeroed only when resetTime is true.
     */
    public static String resetMissedRemindersList(Context ctx, boolean resetTime) {
        try {

            Pref pref = Pref.init(ctx);
            String value = pref.getString("REMINDERS_MISSED_IDS", "");
            pref.setBoolean("REMINDERS_MISSED", false)
                    .setString("REMINDERS_MISSED_IDS", "")
                    .setInt("REMINDERS_MISSED_COUNT", 0);

            if (resetTime) {
                pref.setLong("REMINDERS_MISSED_TIME", 0);
                pref.setLong("REMINDERS_MISSED_LAST_TIME", 0);
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Entries are trimmed, and the order of the first list is kept before new entries from the
     * second; for example "4, 2" and "2,9" give "4,2,9".
     */
    public static String cleanAndMerge(String first, String second) {
        // merge both comma separated lists, dropping duplicates
        try {

            if (TextUtils.isEmpty(first))
                first = "";

            if (TextUtils.isEmpty(second))
                second = "";

            List<String> firstIds = new ArrayList<>(Arrays.asList(first.split(",")));
            List<String> secondIds = new ArrayList<>(Arrays.asList(second.split(",")));

            List<String> ids = new ArrayList<>();

            StringBuilder sb = new StringBuilder();

            for (String s : firstIds) {
                s = s.trim();
                if (ids.indexOf(s) >= 0) {
                    // already in list
                } else {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                    ids.add(s);
                }
            }

            for (String s : secondIds) {
                s = s.trim();
                if (ids.indexOf(s) >= 0) {
                    // already in list
                } else {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                    ids.add(s);
                }
            }

            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Joins the two strings as they are, with a comma only when both are non-empty.
            return first.trim() + ((!first.isEmpty() && !second.isEmpty()) ? "," : "") + second.trim();
        }
    }
}
