package main.java.com.selvavia._new_ui.receiver_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * One voice recording at a time from the microphone (3GPP container, AAC, as in ChatHelper). The
 * service itself only keeps the app alive while a recording runs; the static calls do the work.
 */
public class Service_Recording extends Service {
    public static boolean IS_RECORDING = false;

    private static MediaRecorder mRecorder = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * Starts recording into path, ending any recording still running. False when the recorder
     * cannot start, e.g. without the microphone permission.
     */
    public static boolean startRecording(Context context, String path) {
        stopRecording(context);
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
            IS_RECORDING = true;
            try {
                context.startService(new Intent(context, Service_Recording.class));
            } catch (Exception e) {
                Log.e("Service_Recording.startService", e.toString());
            }
            return true;
        } catch (Exception e) {
            Log.e("Service_Recording.startRecording", e.toString());
            release();
            IS_RECORDING = false;
            return false;
        }
    }

    /**
     * True when the recording was ended cleanly or nothing was recording. False when the
     * recorder failed to finish the file, e.g. after a very short press; it is released anyway.
     */
    public static boolean stopRecording(Context context) {
        boolean stopped = true;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                Log.e("Service_Recording.stopRecording", e.toString());
                stopped = false;
            }
            release();
            try {
                context.stopService(new Intent(context, Service_Recording.class));
            } catch (Exception e) {
                Log.e("Service_Recording.stopService", e.toString());
            }
        }
        IS_RECORDING = false;
        return stopped;
    }

    private static void release() {
        try {
            if (mRecorder != null) mRecorder.release();
        } catch (Exception ignored) {
        }
        mRecorder = null;
    }

    public static String makeOutputFileName() {
        return makeOutputFileName("audio_");
    }

    /**
     * A file name only, unique by the current time, e.g. "voice_memo_1700000000000.3gp".
     */
    public static String makeOutputFileName(String prefix) {
        return prefix + System.currentTimeMillis() + ".3gp";
    }
}
