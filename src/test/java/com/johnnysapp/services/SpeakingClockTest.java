/*
 * Exercises the speaking clock on real wall-clock time. Each test writes clock settings through a
 * Settings object built on the database handle that setUp obtains. It then checks three things:
 * the phrase SpeakingClock speaks through the shadowed TextToSpeech, the current and next slots it
 * computes, and when Activity_AlarmClock finishes. spokenTime rebuilds the expected 12-hour phrase
 * from any Date. Where the current minute matters, the tests either accept two neighbouring
 * results or compute the expected answer from the current time.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.speaking_clock.Activity_AlarmClock;
import main.java.com.selvavia._new_ui.speaking_clock.SpeakingClock;

/** Speaking clock: what it says, when it is due, and how long its window stays open. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingClockTest {
    /**
     * Reassigned in setUp before every test.
     */
    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        // Settings is bound to the database handle returned here, so every setting the tests write
        // goes through that handle.
        SQLiteDatabase db = Screens.freshApp();
        app = Screens.app();
        settings = new Settings(app, db);
    }

    /**
     * Builds the phrase expected after the clock name. Hours 0 and 12 both become 12, minutes are
     * left out on the hour and zero-padded otherwise, and hours below 12 are AM. For 13:05 it
     * returns "It's 1:05 PM.", and for 00:00 it returns "It's 12 AM.".
     */
    private static String spokenTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        // Locale.US keeps the padded minutes in ASCII digits whatever the default locale is.
        return "It's " + hour12 + (minute == 0 ? "" : String.format(Locale.US, ":%02d", minute)) + (hour < 12 ? " AM." : " PM.");
    }

    @Test
    public void speaksTheTimeWithTheClockName() {
        settings.setSetting(Settings.CLOCK_NAME, "Anna");
        settings.setSetting(Settings.CLOCK_RINGTONE, "6"); // no tone
        // Captured before speaking, so the assertion below can accept the phrase for either minute
        // if a minute boundary passes during the call.
        Date before = new Date();

        // The test fires the init listener with SUCCESS itself and then drains the main looper
        // before reading the spoken text.
        SpeakingClock.speakTime(app, true, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        String spoken = shadowOf(tts).getLastSpokenText();
        // The phrase is compared against both the minute before the call and the minute after it.
        assertTrue(spoken, spoken.equals("Anna, " + spokenTime(before)) || spoken.equals("Anna, " + spokenTime(new Date())));

        // With the name turned off, the phrase must begin directly with "It's "; the same
        // TextToSpeech instance is read again without firing its init listener a second time.
        settings.setSettingBoolean(Settings.CLOCK_SPEAK_NAME, false);
        SpeakingClock.speakTime(app, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("It's "));
    }

    /**
     * The window covers almost the whole day, so the current slot lies inside it. The slot must
     * fall on a 15-minute boundary, and the next slot must come exactly 900000 ms (15 × 60 × 1000)
     * later.
     */
    @Test
    public void aSlotIsSpokenOnceInsideTheWindowAndTheNextSlotFollowsTheInterval() {
        // The whole day, every 15 minutes.
        settings.setSetting(Settings.CLOCK_SPEAK_FROM, "0:00:00");
        settings.setSetting(Settings.CLOCK_SPEAK_TO, "23:59:00");
        settings.setSetting(Settings.CLOCK_SPEAK_INTERVAL, "15");
        settings.setSetting(Settings.CLOCK_RINGTONE, "6");
        SpeakingClock clock = new SpeakingClock(app);

        Date slot = clock.getSpeakingTime();
        Calendar c = Calendar.getInstance();
        c.setTime(slot);
        assertEquals(0, c.get(Calendar.MINUTE) % 15);
        assertEquals(15 * 60 * 1000L, clock.getNextSpeakingTime().getTime() - slot.getTime());

        // Due only within two minutes after its slot, then spoken once.
        boolean due = new Date().getTime() - slot.getTime() <= 2 * 60 * 1000L;
        // The expected value is computed from the real time elapsed since the slot, so this check
        // holds both inside and after the two-minute window.
        assertEquals(due, clock.isSpeakableNow(slot));
        // Recording the slot as the last spoken time in preferences makes that same slot
        // unspeakable afterwards, whether or not it was due.
        Pref.init(app).setString(Pref.SPEAK_LAST_TIME, DateUtils.getDateTimeStr(slot));
        assertFalse(clock.isSpeakableNow(slot));
        // A one-element array lets the lambda set a flag that the test can read afterwards.
        boolean[] done = {false};
        // The flag is checked right after the call with no looper idle in between, so the callback
        // must have run before speakTime returned.
        SpeakingClock.speakTime(app, false, () -> done[0] = true);
        assertTrue("nothing to say still finishes", done[0]);
    }

    /**
     * The window is the half hour starting two hours from now, so the present lies outside it and
     * the next time must be the window's start. Near midnight the hour wraps: at 23:10 the window
     * is 1:00 to 1:30, and the expected next time falls on the following day, which the after(new
     * Date()) check still accepts.
     */
    @Test
    public void outsideTheWindowTheNextTimeIsTheWindowStart() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        int hour = later.get(Calendar.HOUR_OF_DAY);
        // %d gives an unpadded hour such as "1:00:00", the same form as the "0:00:00" used in the
        // previous test.
        settings.setSetting(Settings.CLOCK_SPEAK_FROM, String.format(Locale.US, "%d:00:00", hour));
        settings.setSetting(Settings.CLOCK_SPEAK_TO, String.format(Locale.US, "%d:30:00", hour));
        SpeakingClock clock = new SpeakingClock(app);

        assertFalse(clock.isInPeriod());
        Calendar next = Calendar.getInstance();
        next.setTime(clock.getNextSpeakingTime());
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
        assertTrue(next.getTime().after(new Date()));
    }

    /**
     * Each tap on cbDontShow restarts the close timer. With taps at 0 s and 6 s, the window is
     * still open at 11 s, which is already past ten seconds from the first tap. It is finishing at
     * 16 s, ten seconds after the second tap.
     */
    @Test
    public void theClockWindowClosesTenSecondsAfterTheLastTap() throws Exception {
        Screens.Screen window = Screens.open(Screens.intent(Activity_AlarmClock.class));
        Screens.click(window.activity.findViewById(R.id.cbDontShow));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Screens.click(window.activity.findViewById(R.id.cbDontShow));

        // Thirteen seconds after the first tap, six after the last: still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(window.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(window.activity.isFinishing());
    }
}
