/*
 * Drives the recording panel of Activity_Recording. A single record button toggles recording
 * through Service_Recording's static IS_RECORDING flag and its start and stop calls, while a
 * seconds counter is shown. Starting makes a new file in the external cache directory and sets it
 * as the activity's current item before recording begins. A successful stop ends the counter and
 * hands over to the playback panel through prepareForPlaying(). The counter advances through a
 * Runnable that updateTimer() reposts every second until reset() or stop() removes it.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.receiver_service.Service_Recording;

public class Activity_Recording_Recorder implements View.OnClickListener {
    private final Activity_Recording mContext;
    public RelativeLayout rlRecorder;
    public RelativeLayout rlRecorderControls;
    public TextView tvStatus;
    public TextView tvTimer;
    public ImageButton ibtnRecord;

    /**
     * Counts ticks of the timer loop; only reset() sets it back to 0, and stop() leaves it as is
     * so the final length stays on screen.
     */
    public int recorderSecondsElapsed = 0;

    private Handler handler;
    private Runnable handlerCallback;

    public Activity_Recording_Recorder(Activity_Recording mContext) {
        this.mContext = mContext;
        rlRecorder = this.mContext.findViewById(R.id.rlRecorder);
        rlRecorderControls = this.mContext.findViewById(R.id.rlRecorderControls);
        tvStatus = this.mContext.findViewById(R.id.tvStatus);
        tvTimer = this.mContext.findViewById(R.id.tvTimer);
        ibtnRecord = this.mContext.findViewById(R.id.ibtnRecord);

        ibtnRecord.setOnClickListener(this);

        this.handler = new Handler();
        this.handlerCallback = () -> updateTimer();

        // Called after the handler exists, since reset() removes the timer callback from it.
        reset();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.ibtnRecord) {
                if (Service_Recording.IS_RECORDING) {
                    // If the service cannot stop, the flag, timer and panel all stay in the
                    // recording state.
                    if (Service_Recording.stopRecording(mContext)) {
                        Service_Recording.IS_RECORDING = false;
                        stop();

                        mContext.prepareForPlaying();
                    }
                } else {
                    String voiceMemoFileName = Service_Recording.makeOutputFileName("voice_memo_");
                    File voiceMemoFile = new File(mContext.getExternalCacheDir(), voiceMemoFileName);
                    String memoFilePath = voiceMemoFile.getAbsolutePath();

                    // The current item is replaced before starting, so it points at the new file
                    // even if startRecording() returns false.
                    mContext.mCurrentItem = PlayerItem.get(memoFilePath);

                    if (Service_Recording.startRecording(mContext, memoFilePath)) {
                        recording();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        try {
            recorderSecondsElapsed = 0;
            this.tvStatus.setText("");
            this.tvTimer.setText(Util.formatSeconds(recorderSecondsElapsed));
            this.ibtnRecord.setImageResource(R.drawable.aar_ic_rec);
            this.handler.removeCallbacks(this.handlerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            this.tvStatus.setText("");
            this.tvTimer.setText(Util.formatSeconds(recorderSecondsElapsed));
            this.ibtnRecord.setImageResource(R.drawable.aar_ic_rec);
            this.handler.removeCallbacks(this.handlerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recording() {
        try {
            this.tvStatus.setText(R.string.label_recording);
            this.tvTimer.setText(Util.formatSeconds(recorderSecondsElapsed));
            this.ibtnRecord.setImageResource(R.drawable.aar_ic_stop);
            updateTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTimer() {
        try {
            mContext.runOnUiThread(() -> {
                // Post-increment shows the value before counting the tick: the call from
                // recording() shows 0 at once, and the next tick, one second later, shows 1.
                tvTimer.setText(Util.formatSeconds(recorderSecondsElapsed++));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reposted every time, so the counter keeps running until reset() or stop() removes
        // handlerCallback.
        handler.postDelayed(handlerCallback, 1000);
    }
}
