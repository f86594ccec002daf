package main.java.com.selvavia._new_ui.activities.common;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.receiver_service.Service_Player;

/**
 * Drives the trim panel of Activity_Recording. The range bar picks the part of mCurrentItem to
 * keep, which can be previewed through Service_Player; done stores it as mTrimStart/mTrimEnd and
 * returns to the player, whose save writes the trimmed file.
 */
public class Activity_Recording_Trim implements View.OnClickListener {
    private final Activity_Recording mContext;
    public RelativeLayout rlTrim;
    public RangeSeekBar<Float> sbTrimRange;
    public TextView tvTrimRange;
    public ImageButton ibtnTrimPlay;
    public ImageButton ibtnTrimDone;

    private final Handler handler;
    private final Runnable handlerCallback;

    @SuppressWarnings("unchecked")
    public Activity_Recording_Trim(Activity_Recording mContext) {
        this.mContext = mContext;
        rlTrim = this.mContext.findViewById(R.id.rlTrim);
        sbTrimRange = (RangeSeekBar<Float>) this.mContext.findViewById(R.id.sbTrimRange);
        tvTrimRange = this.mContext.findViewById(R.id.tvTrimRange);
        ibtnTrimPlay = this.mContext.findViewById(R.id.ibtnTrimPlay);
        ibtnTrimDone = this.mContext.findViewById(R.id.ibtnTrimDone);

        ibtnTrimPlay.setOnClickListener(this);
        ibtnTrimDone.setOnClickListener(this);

        sbTrimRange.setCustomValueFormat(value -> Util.formatMilliSeconds(Math.round(value)));
        sbTrimRange.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> showRange());

        this.handler = new Handler();
        // Kept as one Runnable instance so that removeCallbacks can cancel the pending check.
        this.handlerCallback = this::updatePlayState;
    }

    /**
     * Loads the current item into the range bar, with its present trim selected.
     */
    public void setData() {
        try {
            PlayerItem item = mContext.mCurrentItem;
            item.updateDuration();
            sbTrimRange.setRangeValues(0f, (float) item.mDuration, 100f);
            sbTrimRange.setSelectedMinValue((float) item.mTrimStart);
            sbTrimRange.setSelectedMaxValue((float) (item.mTrimEnd > 0 ? item.mTrimEnd : item.mDuration));
            showRange();
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.ibtnTrimPlay) {
                if (Service_Player.isPlaying()) {
                    stop();
                } else {
                    play();
                }
            } else if (id == R.id.ibtnTrimDone) {
                stop();
                PlayerItem item = mContext.mCurrentItem;
                item.mTrimStart = Math.round(sbTrimRange.getSelectedMinValue());
                item.mTrimEnd = Math.round(sbTrimRange.getSelectedMaxValue());
                mContext.prepareForPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays only the selected part.
     */
    private void play() {
        if (Service_Player.startPlaying(mContext, mContext.mCurrentItem.mFileName,
                Math.round(sbTrimRange.getSelectedMinValue()), Math.round(sbTrimRange.getSelectedMaxValue()))) {
            ibtnTrimPlay.setImageResource(R.drawable.aar_ic_stop);
            handler.postDelayed(handlerCallback, 500);
        }
    }

    /**
     * Stops a preview and puts the play button back.
     */
    public void stop() {
        try {
            handler.removeCallbacks(handlerCallback);
            Service_Player.stopPlaying(mContext);
            ibtnTrimPlay.setImageResource(R.drawable.aar_ic_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayState() {
        if (Service_Player.isPlaying()) {
            handler.postDelayed(handlerCallback, 500);
        } else {
            ibtnTrimPlay.setImageResource(R.drawable.aar_ic_play);
        }
    }

    private void showRange() {
        try {
            int start = Math.round(sbTrimRange.getSelectedMinValue());
            int end = Math.round(sbTrimRange.getSelectedMaxValue());
            tvTrimRange.setText(Util.formatMilliSeconds(start) + " - " + Util.formatMilliSeconds(end)
                    + "  (" + Util.formatMilliSeconds(end - start) + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
