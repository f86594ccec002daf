package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import main.java.com.a4e.overlay.stopwatch.Stopwatch_Service;
import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;

import net.gotev.speech.SpeechAndVoice;

/** J23: the stopwatch runs, pauses without counting the pause, speaks its time and floats. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchJobTest {

	private Context context;

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		// The app's speech object is a single one; an earlier test's would speak elsewhere.
		SpeechAndVoice.shutdown();
		context = RuntimeEnvironment.getApplication();
	}

	private static Screens.Screen openNext(Screens.Screen from, Class<?> expected) throws Exception {
		ShadowActivity.IntentForResult next = Screens.nextStarted(from.activity);
		assertNotNull(from.name() + " started nothing", next);
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return Screens.open(next.intent, from, next.requestCode);
	}

	/** Lets the screen tick for the given seconds of looper time (the stopwatch reads the wall clock). */
	private static void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String shown(Screens.Screen stopwatch) {
		return ((TextView) stopwatch.activity.findViewById(R.id.tvTimer)).getText().toString();
	}

	@Test
	public void theStopwatchCountsRunningTimeOnlyAndFloatsWhenAllowed() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Screens.Screen home = Screens.open(new Intent(context, Activity_Home.class), null, -1);
		Screens.click(home.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = openNext(home, Activity_Base_PlusView.class);
		Screens.click(plus.activity.findViewById(R.id.btnStopWatch));
		Screens.Screen stopwatch = openNext(plus, Activity_Stopwatch.class);

		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("the floating stopwatch was not started", overlay);
		assertEquals(Stopwatch_Service.class.getName(), overlay.getComponent().getClassName());
		Thread.sleep(300);
		Screens.click(stopwatch.activity.findViewById(R.id.btnPause));
		long atPause = Activity_Stopwatch.getTimerMillis(context);
		assertTrue(String.valueOf(atPause), atPause >= 300);
		assertEquals(2, Activity_Stopwatch.getStopwatchStatus(context));

		// The paused time doesn't count; the start button now resumes from the paused reading.
		Thread.sleep(1500);
		assertEquals(atPause, Activity_Stopwatch.getTimerMillis(context));
		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		assertEquals(1, Activity_Stopwatch.getStopwatchStatus(context));
		Thread.sleep(300);
		long running = Activity_Stopwatch.getTimerMillis(context) - atPause;
		assertTrue(String.valueOf(running), running >= 300 && running < 1300);
		pass(1);
		assertEquals(Activity_Stopwatch.getTimerStr(context), shown(stopwatch));

		// Stop keeps the reading until the screen closes, then clears it.
		Screens.click(stopwatch.activity.findViewById(R.id.btnStop));
		assertEquals(2, Activity_Stopwatch.getStopwatchStatus(context));
		Screens.close(stopwatch);
		assertEquals(0, Activity_Stopwatch.getStopwatchStatus(context));
		assertEquals(0, Activity_Stopwatch.getTimerMillis(context));
	}

	@Test
	public void withTheSpeakerOnItSpeaksTheTimeAtEachInterval() throws Exception {
		Screens.Screen stopwatch = Screens.open(new Intent(context, Activity_Stopwatch.class), null, -1);
		Screens.click(stopwatch.activity.findViewById(R.id.btnSpeakerOnOff));
		assertEquals("5", ((TextView) stopwatch.activity.findViewById(R.id.edSpeakerInterval)).getText().toString());
		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		pass(1);
		// The time is spoken at each multiple of the interval, starting with the start itself.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("0 seconds", tts.getLastSpokenText());
	}
}
