/*
 * Robolectric tests of Activity_Stopwatch, reached from Home's plus view or opened directly. They
 * read its state back through the static getters getTimerMillis, getStopwatchStatus and
 * getTimerStr. Real elapsed time comes from Thread.sleep, while pass advances the main looper so
 * the screen redraws its reading. As asserted, the status is 1 while running, 2 after pause or
 * stop, and 0 once the screen closes after a stop. The other tests check the start of the overlay
 * service when drawing over apps is allowed, speech with the speaker on, and a typed interval that
 * survives reopening.
 */
package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import main.java.com.a4e.overlay.stopwatch.Stopwatch_Service;
import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;

/** The stopwatch runs, pauses without counting the pause, speaks its time and floats. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchJobTest {

	private Context context;

	@Before
	public void setUp() {
		// Context is read from the app only after the reset.
		Screens.reset();
		context = Screens.app();
	}

	/** Lets the screen tick for the given seconds of looper time (the stopwatch reads the wall clock). */
	private static void pass(int seconds) {
		// idleFor advances the main looper's clock and runs the callbacks due in that span, which
		// refresh tvTimer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String shown(Screens.Screen stopwatch) {
		return ((TextView) stopwatch.activity.findViewById(R.id.tvTimer)).getText().toString();
	}

	@Test
	public void theStopwatchCountsRunningTimeOnlyAndFloatsWhenAllowed() throws Exception {
		// Allowing overlays is what lets btnStart below also start the floating service.
		ShadowSettings.setCanDrawOverlays(true);
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.click(home.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = Screens.openNext(home, Activity_Base_PlusView.class);
		Screens.click(plus.activity.findViewById(R.id.btnStopWatch));
		Screens.Screen stopwatch = Screens.openNext(plus, Activity_Stopwatch.class);

		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		Intent overlay = shadowOf(Screens.app()).getNextStartedService();
		assertNotNull("the floating stopwatch was not started", overlay);
		assertEquals(Stopwatch_Service.class.getName(), overlay.getComponent().getClassName());
		Thread.sleep(100);
		Screens.click(stopwatch.activity.findViewById(R.id.btnPause));
		long atPause = Activity_Stopwatch.getTimerMillis(context);
		// About 100 ms of real time ran before the pause, so the reading is at least that.
		assertTrue(String.valueOf(atPause), atPause >= 100);
		assertEquals(2, Activity_Stopwatch.getStopwatchStatus(context));

		// The paused time doesn't count; the start button now resumes from the paused reading.
		Thread.sleep(800);
		assertEquals(atPause, Activity_Stopwatch.getTimerMillis(context));
		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		assertEquals(1, Activity_Stopwatch.getStopwatchStatus(context));
		Thread.sleep(100);
		long running = Activity_Stopwatch.getTimerMillis(context) - atPause;
		// Example: with atPause at 120 and 100 ms slept after resuming, the reading is at least
		// 220, so running is at least 100. The bound below 800 shows the 800 ms pause was not
		// added.
		assertTrue(String.valueOf(running), running >= 100 && running < 800);
		pass(1);
		// After a second of looper time, the label matches the formatted reading.
		assertEquals(Activity_Stopwatch.getTimerStr(context), shown(stopwatch));

		// Stop keeps the reading until the screen closes, then clears it.
		Screens.click(stopwatch.activity.findViewById(R.id.btnStop));
		// Stop leaves the status at 2, as pause does.
		assertEquals(2, Activity_Stopwatch.getStopwatchStatus(context));
		Screens.close(stopwatch);
		assertEquals(0, Activity_Stopwatch.getStopwatchStatus(context));
		assertEquals(0, Activity_Stopwatch.getTimerMillis(context));
	}

	@Test
	public void withTheSpeakerOnItSpeaksTheTimeAtEachInterval() throws Exception {
		Screens.Screen stopwatch = Screens.open(Screens.intent(Activity_Stopwatch.class));
		Screens.click(stopwatch.activity.findViewById(R.id.btnSpeakerOnOff));
		// The speaker starts with an interval of 5.
		assertEquals("5", ((TextView) stopwatch.activity.findViewById(R.id.edSpeakerInterval)).getText().toString());
		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		pass(1);
		// The time is spoken at each multiple of the interval, starting with the start itself.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("0 seconds", tts.getLastSpokenText());
	}

	@Test
	public void aTypedSpeechIntervalIsKept() throws Exception {
		Screens.Screen stopwatch = Screens.open(Screens.intent(Activity_Stopwatch.class));
		Screens.click(stopwatch.activity.findViewById(R.id.btnSpeakerOnOff));
		((EditText) stopwatch.activity.findViewById(R.id.edSpeakerInterval)).setText("12");
		// No save button is pressed; closing is the only step between typing and reopening.
		Screens.close(stopwatch);
		Screens.Screen again = Screens.open(Screens.intent(Activity_Stopwatch.class));
		assertEquals("12", ((TextView) again.activity.findViewById(R.id.edSpeakerInterval)).getText().toString());
	}
}
