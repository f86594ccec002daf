/*
 * Tests run the torch service under Robolectric with one fake camera, id 0, whose torch mode the
 * shadow CameraManager records. The service is started from the voice command handler or from
 * startTorchService. It is then driven by its notification broadcasts, the floating window switch
 * and its own timer. Each step is checked three ways: the camera's torch mode, the toggle action
 * title of notification 5412 and the window's CheckBox. Both tests end by destroying the service
 * controller.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.widget.CheckBox;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import main.java.com.selvavia._new_ui.module_voiceguide.fragments.VoiceOptions;
import main.java.com.selvavia._new_ui.torch.TorchLight_NotificationManager;
import main.java.com.selvavia._new_ui.torch.TorchLight_NotificationService;

/** The torch started by the voice command, its notification controls and its floating window. */
@RunWith(RobolectricTestRunner.class)
public class TorchJobTest {

	private Application app;
	private CameraManager cameras;

	@Before
	public void setUp() {
		Screens.freshApp();
		app = Screens.app();
		cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		// Without a registered camera there is no torch to switch; the tests read torch mode for
		// id 0 throughout.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
	}

	/**
	 * Gives the floating window's on/off switch; the tests expect null once the service has
	 * stopped and the window is gone.
	 */
	private static CheckBox floatingSwitch() {
		return (CheckBox) Screens.window(R.id.btnOnOff);
	}

	/**
	 * The first action's title tracks the torch: TURN OFF while lit, TURN ON while dark; null
	 * means nothing is posted under id 5412.
	 */
	private String toggleAction() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5412);
		return n == null ? null : n.actions[0].title.toString();
	}

	@Test
	public void theVoiceCommandLightsTheTorchWhichTheNotificationTurnsOffAndStops() throws Exception {
		Activity voice = Robolectric.buildActivity(Activity.class).setup().get();
		// handleCommand with 23000 is expected to start the torch service with a duration extra of
		// 60000, which the service later reports through getDuration.
		VoiceOptions.handleCommand(voice, 23000, null);
		Intent intent = Screens.startedService(TorchLight_NotificationService.class);
		assertNotNull("voice 23000 starts the torch", intent);
		assertEquals(60000, intent.getIntExtra("duration", 0));

		// The intent the voice command built is fed to a real service instance so that its start
		// command actually runs.
		ServiceController<TorchLight_NotificationService> controller =
				Robolectric.buildService(TorchLight_NotificationService.class, intent).create().startCommand(0, 1);
		TorchLight_NotificationService torch = controller.get();
		Screens.settle();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertTrue(torch.isLightsOn());
		assertEquals(60000, torch.getDuration());
		assertEquals("TURN OFF", toggleAction());
		assertNotNull("floating window", floatingSwitch());
		assertTrue(floatingSwitch().isChecked());

		// setPackage makes the broadcast explicit to the app; settle lets it be handled before
		// torch, notification and switch are checked.
		app.sendBroadcast(new Intent(TorchLight_NotificationManager.ACTION_OFF).setPackage(app.getPackageName()));
		Screens.settle();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals("TURN ON", toggleAction());
		assertFalse(floatingSwitch().isChecked());

		// The floating switch lights it again; EXIT ends the service and takes the window away.
		Screens.click(floatingSwitch());
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		// ACTION_STOP turns the torch off and has the service stop itself, which also takes the
		// floating window away.
		app.sendBroadcast(new Intent(TorchLight_NotificationManager.ACTION_STOP).setPackage(app.getPackageName()));
		Screens.settle();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertTrue(shadowOf(torch).isStoppedBySelf());
		assertNull(floatingSwitch());
		controller.destroy();
	}

	@Test
	public void theTorchGoesOutByItselfWhenItsTimeIsUp() throws Exception {
		// A duration of 50 is short enough for the torch to go out within waitFor, after which the
		// service stops itself.
		TorchLight_NotificationService.startTorchService(app, 50);
		ServiceController<TorchLight_NotificationService> controller =
				Robolectric.buildService(TorchLight_NotificationService.class, Screens.startedService(TorchLight_NotificationService.class)).create().startCommand(0, 1);
		// The torch is already lit straight after the start command, before anything is settled.
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertTrue("the torch goes out", Screens.waitFor(() -> !shadowOf(cameras).getTorchMode("0")));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(floatingSwitch());
		controller.destroy();
	}
}
