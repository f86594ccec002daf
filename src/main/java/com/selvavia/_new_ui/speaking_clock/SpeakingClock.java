package main.java.com.selvavia._new_ui.speaking_clock;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.TextToSpeechCallback;

import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;

/**
 * Announces the time. The clock speaks at slots CLOCK_SPEAK_INTERVAL minutes apart (default 60),
 * counted from CLOCK_SPEAK_FROM (default 8:00:00) up to CLOCK_SPEAK_TO (default 19:00:00), after an
 * optional tone (CLOCK_RINGTONE 0 to 5, 6 is no tone) and with the CLOCK_NAME in front when
 * CLOCK_SPEAK_NAME is on. The slot last spoken is kept in the pref SPEAK_LAST_TIME, so a slot is
 * spoken once.
 */
public class SpeakingClock {
    private static final int MINUTES_OF_DAY = 24 * 60;
    /**
     * A slot is still spoken when the alarm comes up to this many minutes late.
     */
    private static final int LATE_MINUTES = 2;
    private static final int NO_TONE = 6;
    private static final int[] TONES = new int[]{
            ToneGenerator.TONE_PROP_BEEP2,
            ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
            ToneGenerator.TONE_CDMA_HIGH_L,
            ToneGenerator.TONE_SUP_CONFIRM,
            ToneGenerator.TONE_CDMA_PIP,
            ToneGenerator.TONE_PROP_ACK
    };
    private static final int TONE_MILLIS = 800;

    private final Context mContext;
    private final Settings mSettings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ToneGenerator mToneGenerator;
    private Runnable mPendingSpeech;

    public SpeakingClock(Context context) {
        mContext = context;
        mSettings = new Settings(context, ActivityEx.Db == null || !ActivityEx.Db.isOpen() ? ActivityEx.createDb(context) : ActivityEx.Db);
    }

    public boolean isSpeakable() {
        return mSettings.getSettingBoolean(Settings.CLOCK_SPEAK, true);
    }

    public boolean isInPeriod() {
        return isInPeriod(DateUtils.getDateTime());
    }

    /**
     * A window whose end lies before its start runs over midnight.
     */
    private boolean isInPeriod(Date time) {
        int from = getFrom();
        int to = getTo();
        int minute = minuteOfDay(time);
        return from <= to ? (minute >= from && minute <= to) : (minute >= from || minute <= to);
    }

    /**
     * The latest slot at or before now, counted from the start of the window.
     */
    public Date getSpeakingTime() {
        Date now = DateUtils.getDateTime();
        int interval = getInterval();
        int nowMinute = minuteOfDay(now);
        int offset = (nowMinute - getFrom() + MINUTES_OF_DAY) % MINUTES_OF_DAY;
        int slotMinute = (getFrom() + offset / interval * interval) % MINUTES_OF_DAY;
        Date slot = atMinute(now, slotMinute);
        // The slot was yesterday when the window began before midnight.
        if (slotMinute > nowMinute) slot = addMinutes(slot, -MINUTES_OF_DAY);
        return slot;
    }

    /**
     * True for a slot inside the window that came at most LATE_MINUTES ago and has not been
     * spoken yet.
     */
    public boolean isSpeakableNow(Date slot) {
        if (slot == null || !isInPeriod(slot)) return false;
        long late = DateUtils.getDateTime().getTime() - slot.getTime();
        if (late < 0 || late > LATE_MINUTES * 60 * 1000L) return false;
        return !DateUtils.getDateTimeStr(slot).equals(Pref.init(mContext).getString(Pref.SPEAK_LAST_TIME, ""));
    }

    /**
     * The first slot after now, or the next start of the window when the next slot would fall
     * outside it.
     */
    public Date getNextSpeakingTime() {
        Date next = addMinutes(getSpeakingTime(), getInterval());
        if (!isInPeriod(next)) {
            next = atMinute(next, getFrom());
            if (next.before(DateUtils.getDateTime())) next = addMinutes(next, MINUTES_OF_DAY);
        }
        return next;
    }

    /**
     * The sentence spoken for a time, e.g. "Johnny, It's 9 AM." or "It's 4:15 PM." without the
     * name.
     */
    public String getSpeechText(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        String text = "It's " + hour12 + (minute == 0 ? "" : ":" + (minute < 10 ? "0" : "") + minute) + (hour < 12 ? " AM." : " PM.");

        String name = mSettings.getSetting(Settings.CLOCK_NAME, "Johnny");
        if (mSettings.getSettingBoolean(Settings.CLOCK_SPEAK_NAME, true) && name != null && !name.isEmpty()) {
            text = name + ", " + text;
        }
        return text;
    }

    /**
     * Plays the tone ringtoneIndex (none for 6 or more) and, with speak, then says the time.
     */
    public void speakWithAlarm(boolean speak, int ringtoneIndex) {
        speakWithAlarm(speak, ringtoneIndex, null);
    }

    private void speakWithAlarm(boolean speak, int ringtoneIndex, final Runnable onDone) {
        stop();
        mPendingSpeech = () -> {
            mPendingSpeech = null;
            releaseTone();
            if (speak) sayTime(onDone);
            else if (onDone != null) onDone.run();
        };
        if (ringtoneIndex >= 0 && ringtoneIndex < NO_TONE) {
            try {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                mToneGenerator.startTone(TONES[ringtoneIndex], TONE_MILLIS);
            } catch (Exception e) {
                Log.e("SpeakingClock.tone", e.toString());
            }
            mHandler.postDelayed(mPendingSpeech, TONE_MILLIS + 200);
        } else {
            mPendingSpeech.run();
        }
    }

    private void sayTime(final Runnable onDone) {
        final boolean[] done = {false};
        final Runnable finish = () -> {
            if (done[0]) return;
            done[0] = true;
            if (onDone != null) onDone.run();
        };
        try {
            SpeechAndVoice.initTTSIf(mContext);
            Preferences.setVoiceSpeedAndVolume(mSettings);
            Speech.getInstance().say(getSpeechText(DateUtils.getDateTime()), new TextToSpeechCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void customStart() {
                }

                @Override
                public void onCompleted() {
                    finish.run();
                }

                @Override
                public void onError() {
                    finish.run();
                }
            });
        } catch (Exception e) {
            Log.e("SpeakingClock.sayTime", e.toString());
            finish.run();
        }
    }

    /**
     * Cancels a tone, a speech waiting for its tone, and speech in progress.
     */
    public void stop() {
        if (mPendingSpeech != null) {
            mHandler.removeCallbacks(mPendingSpeech);
            mPendingSpeech = null;
        }
        releaseTone();
        try {
            if (Speech.getInstance() != null) Speech.getInstance().stopTextToSpeech();
        } catch (Exception e) {
            Log.e("SpeakingClock.stop", e.toString());
        }
    }

    private void releaseTone() {
        try {
            if (mToneGenerator != null) {
                mToneGenerator.stopTone();
                mToneGenerator.release();
            }
        } catch (Exception ignored) {
        }
        mToneGenerator = null;
    }

    /**
     * Speaks the time with the chosen tone. Unless forced, it does so only for a due slot not yet
     * spoken, and marks that slot as spoken; onDone runs afterwards in every case.
     */
    public static void speakTime(Context context, boolean forced, Runnable onDone) {
        try {
            SpeakingClock clock = new SpeakingClock(context);
            if (!forced) {
                Date slot = clock.getSpeakingTime();
                if (!(clock.isSpeakable() && clock.isInPeriod() && clock.isSpeakableNow(slot))) {
                    if (onDone != null) onDone.run();
                    return;
                }
                Pref.init(context).setString(Pref.SPEAK_LAST_TIME, DateUtils.getDateTimeStr(slot));
            }
            // The next alarm is worked out afresh from the slot just spoken.
            Pref.init(context).setString(Pref.SPEAK_NEXT_TIME, "");

            int tone = 0;
            try {
                tone = Integer.parseInt(clock.mSettings.getSetting(Settings.CLOCK_RINGTONE, "0"));
            } catch (Exception ignored) {
            }
            clock.speakWithAlarm(true, tone, onDone);
        } catch (Exception e) {
            Log.e("SpeakingClock.speakTime", e.toString());
            if (onDone != null) onDone.run();
        }
    }

    //region time helpers
    private int getInterval() {
        int interval = mSettings.getSettingInt(Settings.CLOCK_SPEAK_INTERVAL, 60);
        return interval > 0 ? interval : 60;
    }

    private int getFrom() {
        return parseMinutes(mSettings.getSetting(Settings.CLOCK_SPEAK_FROM, "8:00:00"), 8 * 60);
    }

    private int getTo() {
        return parseMinutes(mSettings.getSetting(Settings.CLOCK_SPEAK_TO, "19:00:00"), 19 * 60);
    }

    /**
     * "H:mm[:ss]" to minutes of the day, e.g. "8:30:00" gives 510.
     */
    private static int parseMinutes(String time, int defaultValue) {
        try {
            String[] parts = time.trim().split(":");
            return (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) % MINUTES_OF_DAY;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static int minuteOfDay(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    private static Date atMinute(Date day, int minuteOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        cal.set(Calendar.MINUTE, minuteOfDay % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date addMinutes(Date time, int minutes) {
        return new Date(time.getTime() + minutes * 60 * 1000L);
    }
    //endregion
}
