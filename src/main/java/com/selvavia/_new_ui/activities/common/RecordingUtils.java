package main.java.com.selvavia._new_ui.activities.common;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Service_Player;

/**
 * Types shared by the voice recorder, player and trim panels and the voice memo list.
 */
public class RecordingUtils {

    /**
     * One audio file with the part of it to keep. Times are in milliseconds; mTrimEnd 0 means the
     * end of the file until the duration is known.
     */
    public static class PlayerItem {
        public String mFileName = "";
        public long mDuration = 0;
        public long mTrimStart = 0;
        public long mTrimEnd = 0;
        public boolean readOnly = false;

        public PlayerItem() {
        }

        /**
         * An item for the file, untrimmed, with its duration when the file can be read.
         */
        public static PlayerItem get(String path) {
            PlayerItem item = new PlayerItem();
            item.mFileName = path == null ? "" : path;
            item.updateDuration();
            return item;
        }

        /**
         * Reads the duration again. A trim end of 0, or one past the new duration, becomes the
         * duration. A file that cannot be read leaves everything as it was.
         */
        public void updateDuration() {
            try {
                if (mFileName.isEmpty() || !new File(mFileName).exists()) return;
                long duration = Service_Player.getMediaDuration(mFileName);
                if (duration <= 0) return;
                mDuration = duration;
                if (mTrimEnd <= 0 || mTrimEnd > mDuration) mTrimEnd = mDuration;
                if (mTrimStart < 0 || mTrimStart >= mTrimEnd) mTrimStart = 0;
            } catch (Exception e) {
                Log.e("PlayerItem.updateDuration", e.toString());
            }
        }

        /**
         * Length of the kept part.
         */
        public int getCorrectedMax() {
            return (int) Math.max(0, mTrimEnd - mTrimStart);
        }

        /**
         * A player position as progress within the kept part, e.g. trim 2000..8000 and position
         * 5000 give 3000.
         */
        public int getCorrectedProgress(long position) {
            long end = mTrimEnd > 0 ? Math.min(position, mTrimEnd) : position;
            return (int) Math.max(0, end - mTrimStart);
        }

        /**
         * Discards the item: its file is deleted and the fields cleared.
         */
        public void reset() {
            try {
                if (!mFileName.isEmpty()) {
                    File file = new File(mFileName);
                    if (file.exists()) //noinspection ResultOfMethodCallIgnored
                        file.delete();
                }
            } catch (Exception e) {
                Log.e("PlayerItem.reset", e.toString());
            }
            mFileName = "";
            mDuration = 0;
            mTrimStart = 0;
            mTrimEnd = 0;
        }
    }

    public static class Util {
        /**
         * "HH:mm:ss", e.g. 3725 gives "01:02:05".
         */
        public static String formatSeconds(int seconds) {
            if (seconds < 0) seconds = 0;
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }

        /**
         * Whole seconds of the time, formatted as formatSeconds does.
         */
        public static String formatMilliSeconds(int milliSeconds) {
            return formatSeconds(milliSeconds / 1000);
        }

        /**
         * Runs the task on the main thread after the delay.
         */
        public static void wait(int milliSeconds, Runnable task) {
            new Handler(Looper.getMainLooper()).postDelayed(task, milliSeconds);
        }

        /**
         * Copies src over dst, then deletes src when deleteSource is set and the copy worked.
         */
        public static void copyFile(File src, File dst, boolean deleteSource) {
            if (src.getAbsolutePath().equals(dst.getAbsolutePath())) return;
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                Log.e("Util.copyFile", e.toString());
                return;
            }
            if (deleteSource && !src.getAbsolutePath().equals(dst.getAbsolutePath())) {
                //noinspection ResultOfMethodCallIgnored
                src.delete();
            }
        }
    }
}
