/*
 * Drives Activity_Recording through a full take: record, stop, play, trim to a range and save.
 * Service_Recording and Service_Player run alongside it and are stopped after every test. The test
 * writes the WAV audio and registers its duration with the metadata shadow itself. A second test
 * checks PlayerItem's trim arithmetic and the Util helpers directly on a 3 s file.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.receiver_service.Service_Player;
import main.java.com.selvavia._new_ui.receiver_service.Service_Recording;

/** Voice recording: record, play, trim and save, and the trim arithmetic it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Before
    public void setUp() {
        Screens.freshApp();
        // Every file plays for 3 s under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // Both services are stopped after every test so static state such as IS_RECORDING does not
        // carry into the next one.
        Service_Player.stopPlaying(Screens.app());
        Service_Recording.stopRecording(Screens.app());
    }

    /** 8 kHz 16-bit mono PCM WAV of the given length: what the microphone would have written. */
    static void writeWav(File file, int seconds) throws IOException {
        // 8000 samples per second at 2 bytes each: 3 s gives 48000 bytes of samples.
        int dataSize = 8000 * 2 * seconds;
        // The standard 44-byte WAV header comes first, and all fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the whole file minus its first 8 bytes: 44 + dataSize - 8.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 (8000 x 2),
        // block align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        // A sawtooth from -12000 to 11700 repeating every 80 samples, 100 Hz at 8 kHz, so the file
        // is not silent.
        for (int i = 0; i < dataSize / 2; i++) b.putShort((short) ((i % 80) * 300 - 12000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    private static String text(Activity_Recording a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecordingIsMadePlayedTrimmedAndSaved() throws Exception {
        Activity_Recording a = Robolectric.buildActivity(Activity_Recording.class).setup().get();

        a.findViewById(R.id.ibtnRecord).performClick();
        assertTrue(Service_Recording.IS_RECORDING);
        // The activity chooses the file name when recording starts; the test fills that file with
        // 3 s of audio before stopping.
        File memo = new File(a.mCurrentItem.mFileName);
        writeWav(memo, 3);
        ShadowMediaMetadataRetriever.addMetadata(memo.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        a.findViewById(R.id.ibtnRecord).performClick();
        assertFalse(Service_Recording.IS_RECORDING);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlPlayback).getVisibility());
        // The stop step reads the 3000 ms duration registered above and shows it as HH:MM:SS.
        assertEquals("00:00:03", text(a, R.id.tvPlayerDuration));

        ImageButton play = a.findViewById(R.id.ibtnPlayPause);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms the button shows the pause icon, showing playback has started.
        assertEquals(R.drawable.aar_ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Keep the second second only.
        a.findViewById(R.id.ibtnTrim).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlTrim).getVisibility());
        @SuppressWarnings("unchecked")
        RangeSeekBar<Float> range = (RangeSeekBar<Float>) a.findViewById(R.id.sbTrimRange);
        // The range is in milliseconds, so 1000 to 2000 keeps exactly the second second.
        range.setSelectedMinValue(1000f);
        range.setSelectedMaxValue(2000f);
        a.findViewById(R.id.ibtnTrimDone).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlPlayback).getVisibility());
        assertEquals("00:00:01", text(a, R.id.tvPlayerDuration));

        a.findViewById(R.id.ibtnSave).performClick();
        assertTrue(Screens.waitFor(a::isFinishing));
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        File saved = new File(result.getStringExtra("attach_data"));
        assertNotEquals(memo, saved);
        assertTrue(saved.exists());
        assertFalse("the untrimmed take is discarded", memo.exists());
        // One second of samples is 16000 bytes, plus the header, so the saved file falls between
        // 16000 and 17000 bytes.
        assertTrue("about one second of audio: " + saved.length(), saved.length() > 16000 && saved.length() < 17000);
    }

    @Test
    public void theKeptPartDrivesLengthAndProgressAndResetDiscardsTheFile() throws Exception {
        File file = File.createTempFile("memo", ".wav");
        writeWav(file, 3);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        PlayerItem item = PlayerItem.get(file.getPath());
        assertEquals(3000, item.mDuration);
        // With no trim set, the trim end defaults to the full duration.
        assertEquals(3000, item.mTrimEnd);
        item.mTrimStart = 1000;
        item.mTrimEnd = 2500;
        item.updateDuration();
        // updateDuration leaves the trim in place: max = 2500 - 1000 = 1500.
        assertEquals("a trim survives a new duration reading", 1500, item.getCorrectedMax());
        // Progress is the position minus the trim start, clamped to 0..1500: 500 gives 0, 1500
        // gives 500 and 2900 gives 1500.
        assertEquals(0, item.getCorrectedProgress(500));
        assertEquals(500, item.getCorrectedProgress(1500));
        assertEquals(1500, item.getCorrectedProgress(2900));
        // 2500 ms drops its half second and shows as 2 s; 3725 s is 1 h 2 min 5 s.
        assertEquals("00:00:02", Util.formatMilliSeconds(2500));
        assertEquals("01:02:05", Util.formatSeconds(3725));

        File copy = new File(file.getParent(), "copy_" + file.getName());
        // With false the source file is left in place.
        Util.copyFile(file, copy, false);
        assertEquals(file.length(), copy.length());
        assertTrue(file.exists());

        item.reset();
        assertFalse(file.exists());
        assertEquals("", item.mFileName);
        assertEquals(0, item.getCorrectedMax());
        // reset removes only the item's own file, so the copy is deleted here.
        copy.delete();
    }
}
