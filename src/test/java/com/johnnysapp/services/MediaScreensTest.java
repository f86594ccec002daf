/*
 * Drives three screens and the server call wrapper through intents and Robolectric shadows. The
 * image viewer reads its attachment from extras and, on a confirmed delete, finishes with a result
 * that echoes the attachment back to the caller. The music player is launched through
 * PlayerNotificationService, which starts both the service and the screen; the screen then binds
 * to that service, whose playback advances on its own when a song ends. The slide show pages
 * forward on a timer that a tap pauses, and RetrofitCalls reports a bad request through its
 * failure callback.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;
import com.selvavia.musicplayer.Activity_MusicPlayer;
import com.selvavia.musicplayer.PlayerNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui._server_api.RetrofitCalls;
import main.java.com.selvavia._new_ui.activities.common.Activity_ImageSlideShow;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;

/** Image viewer, music player screen and the server call wrapper's error path. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    private Application app;

    @Before
    public void setUp() {
        Screens.freshApp();
        app = Screens.app();
    }

    /**
     * Writes a 40 by 30 PNG to the same "receipt.png" on every call, so repeated calls overwrite
     * one file and return the same path.
     */
    private File image() throws Exception {
        File file = new File(app.getFilesDir(), "receipt.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void anImageAttachmentIsShownAndDeletingItReportsBackToTheCaller() throws Exception {
        Intent intent = new Intent(app, Activity_ShowImage.class)
                .putExtra("attach_id", "image:1715000000000")
                .putExtra("attach_data", image().getPath())
                .putExtra("attach_readonly", false)
                .putExtra("POSITION", 2);
        Activity_ShowImage viewer = Robolectric.buildActivity(Activity_ShowImage.class, intent).setup().get();
        // The name label shows the last path segment, not the attachment id.
        assertEquals("receipt.png", ((TextView) viewer.findViewById(R.id.tvImageName)).getText().toString());

        viewer.findViewById(R.id.imgBtnDelete).performClick();
        // Delete first asks for confirmation; pressing the positive button confirms, and idling
        // runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        // On delete the viewer finishes with result code -101, and the result intent carries the
        // attachment id and list position back so the caller can find the item.
        assertEquals(-101, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals("image:1715000000000", result.getStringExtra("attach_id"));
        assertEquals(2, result.getIntExtra("POSITION", 0));

        // Read-only when the caller does not allow deleting.
        Intent readOnly = new Intent(app, Activity_ShowImage.class).putExtra("attach_data", image().getPath());
        Activity_ShowImage shown = Robolectric.buildActivity(Activity_ShowImage.class, readOnly).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.imgBtnDelete).getVisibility());
    }

    @Test
    public void theMusicPlayerScreenShowsTheSongOfTheServiceItIsOpenedFor() {
        // Every data source reports 125000 ms, which the total time label formats as 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        ArrayList<ContentValues> files = new ArrayList<>();
        ContentValues song = new ContentValues();
        song.put("name", "Twinkle Twinkle");
        song.put("description", "Lullabies");
        song.put("group_name", "");
        song.put("thumbnail", "");
        // The file is never written; the shadow player takes its length from the provider above.
        song.put("path", new File(app.getFilesDir(), "twinkle.mp3").getPath());
        files.add(song);

        // One call queues both a service start and an activity start, each popped from its own
        // queue below.
        PlayerNotificationService.startMusicPlayer(app, files, 0);
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        Intent screenIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_MusicPlayer.class.getName(), screenIntent.getComponent().getClassName());

        PlayerNotificationService service = Robolectric.buildService(PlayerNotificationService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        // Robolectric does not bind real services, so the screen's bindService is routed to the
        // binder of the service instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerNotificationService.class), service.onBind(serviceIntent));

        Activity_MusicPlayer screen = Robolectric.buildActivity(Activity_MusicPlayer.class, screenIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Twinkle Twinkle", ((TextView) screen.findViewById(R.id.tvSongTitle)).getText().toString());
        // Position and count for a one-song list.
        assertEquals("1 / 1", ((TextView) screen.findViewById(R.id.tvSongIndex)).getText().toString());
        assertEquals("2:05", ((TextView) screen.findViewById(R.id.tvTotalTime)).getText().toString());

        screen.findViewById(R.id.btnPlayPause).performClick();
        // The button acts on the bound service, so playback shows up there and not only in the
        // screen.
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSongThatEndsIsFollowedByTheNextOne() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        ArrayList<ContentValues> files = new ArrayList<>();
        for (String name : new String[]{"One", "Two", "Three"}) {
            ContentValues song = new ContentValues();
            song.put("name", name);
            song.put("description", "");
            song.put("group_name", "");
            song.put("thumbnail", "");
            song.put("path", new File(app.getFilesDir(), name + ".mp3").getPath());
            files.add(song);
        }
        PlayerNotificationService.startMusicPlayer(app, files, 0);
        PlayerNotificationService service = Robolectric.buildService(PlayerNotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        service.play();
        // 126 s runs past the end of the 125 s first song, so the completion handling has moved on
        // to the second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(126));
        // Index 1 is "Two", and playback carries on without another play call.
        assertEquals(1, service.getCurrentSongIndex());
        assertEquals("Two", service.getSongInfo().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSlideShowShowsTheImagesInTurnAndATapPausesIt() throws Exception {
        ArrayList<ContentValues> images = new ArrayList<>();
        for (String name : new String[]{"first", "second"}) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("path", image().getPath());
            images.add(cv);
        }
        // ContentValues is Parcelable, so the image list travels as a parcelable list under
        // EXTRA_STREAM.
        Intent intent = new Intent(app, Activity_ImageSlideShow.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        Activity_ImageSlideShow show = Robolectric.buildActivity(Activity_ImageSlideShow.class, intent).setup().get();
        android.support.v4.view.ViewPager pager = show.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The first page's image is fetched before the pager moves, so the tap below lands on that
        // page's view.
        android.widget.ImageView page = pager.getChildAt(0).findViewById(R.id.imgSlide);

        // Within 4 s the timer has advanced from the first image to the second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals("the show moves on by itself", 1, pager.getCurrentItem());

        page.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // After the tap, 10 s of idling leaves the pager on the same page.
        assertEquals("paused by the tap", 1, pager.getCurrentItem());
    }

    @Test
    public void aCallToAMalformedAddressFailsWithItsReason() {
        // A one-element array lets the anonymous callback hand its result out; null means neither
        // callback has run yet.
        String[] failure = {null};
        RetrofitCalls.get("not an address", new RetrofitCalls.RetrofitResponseHandler() {
            @Override
            public void onSuccess(okhttp3.ResponseBody response) {
                failure[0] = "succeeded";
            }

            @Override
            public void onFailure(String message) {
                failure[0] = message;
            }
        });
        // The callback comes back asynchronously, so the test polls rather than reading at once.
        assertTrue(Screens.waitFor(() -> failure[0] != null));
        // The failure message is also left in RetrofitCalls.LAST_ERROR.
        assertEquals(RetrofitCalls.LAST_ERROR, failure[0]);
        // Also fails if onSuccess ran or the message is empty.
        assertTrue(failure[0], !"succeeded".equals(failure[0]) && !failure[0].isEmpty());
    }
}
