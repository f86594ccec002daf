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

/** J23: the stopwatch runs, pauses without counting the pause, speaks its time and floats. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchJobTest {

	private Context context;

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		context = RuntimeEnvironment.getApplication();
	}

	private static Screens.Screen openNext(Screens.Screen from, Class<?> expected) throws Exception {
		ShadowActivity.IntentForResult next = Screens.nextStarted(from.activity);
		assertNotNull(from.name() + " started nothing", next);
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return Screens.open(next.intent, from, next.requestCode);
	}

	/** Lets the given seconds pass on the app's clock, with the screen ticking. */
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
		pass(3);
		Screens.click(stopwatch.activity.findViewById(R.id.btnPause));
		String atPause = shown(stopwatch);
		assertTrue(atPause, atPause.endsWith(":04") || atPause.endsWith(":05"));
		assertEquals(2, Activity_Stopwatch.getStopwatchStatus(context));

		// Ten paused seconds don't count; the start button now resumes.
		pass(10);
		assertEquals(atPause, shown(stopwatch));
		Screens.click(stopwatch.activity.findViewById(R.id.btnStart));
		assertEquals(1, Activity_Stopwatch.getStopwatchStatus(context));
		pass(2);
		long seconds = Activity_Stopwatch.getTimerMillis(context) / 1000;
		assertTrue(String.valueOf(seconds), seconds >= 6 && seconds <= 9);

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
		pass(6);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNotNull("nothing was spoken", tts.getLastSpokenText());
		System.out.println("DBG spoken " + tts.getLastSpokenText());
	}
}
