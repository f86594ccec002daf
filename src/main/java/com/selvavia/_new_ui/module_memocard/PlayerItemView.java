package main.java.com.selvavia._new_ui.module_memocard;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * One voice memo row of Fragment_MemoCard_Voice: play/pause button, keywords, progress bar and the
 * options button. Playback itself stays with the PlayerHandler (the fragment's single player); this
 * row only asks it to play, pause or remove item mIndex and shows the state it reports back. The
 * memo's TITLE is the audio file and CONTENT its keywords.
 */
public class PlayerItemView implements View.OnClickListener {

    /**
     * What the row needs from the list that owns the player.
     */
    public interface PlayerHandler {
        boolean isPlaying();

        void play(int position);

        void pause(int position);

        void remove(int position);

        PlayerItem getItemAt(int position);

        int getCount();

        int getViewCount();
    }

    private final Context mContext;
    private final PlayerHandler mHandler;
    private final View mView;
    private final TextView tvContent, tvDuration;
    private final ImageButton ibtnPlayPause;

    public ImageButton ibtnMoreOptions;
    public SeekBar sbPlayer;
    public PlayerItem mPlayerItem;
    public MEMOcard.Record mRecord;

    private int mIndex = -1;
    private boolean mPlaying = false;

    public PlayerItemView(Context context, PlayerHandler handler) {
        mContext = context;
        mHandler = handler;
        mView = LayoutInflater.from(context).inflate(R.layout.__activity_memocard_voice_item, null);
        tvContent = mView.findViewById(R.id.tvContent);
        tvDuration = mView.findViewById(R.id.tvDuration);
        ibtnPlayPause = mView.findViewById(R.id.ibtnPlayPause);
        ibtnMoreOptions = mView.findViewById(R.id.ibtnMoreOptions);
        sbPlayer = mView.findViewById(R.id.sbPlayer);

        ibtnPlayPause.setOnClickListener(this);
        ibtnMoreOptions.setOnClickListener(this);
    }

    /**
     * Binds the memo at list position index. The row view's tag is that index, which the share
     * mode click reads back.
     */
    public void setData(int index, MEMOcard.Record record) {
        mIndex = index;
        mRecord = record;
        mPlayerItem = PlayerItem.get(record.TITLE);
        mPlayerItem.readOnly = true;
        mView.setTag(index);
        tvContent.setText(record.CONTENT == null ? "" : record.CONTENT.trim());
        stoped();
    }

    public View getView() {
        return mView;
    }

    public void playing() {
        mPlaying = true;
        ibtnPlayPause.setImageResource(R.drawable.aar_ic_pause);
    }

    public void paused() {
        mPlaying = false;
        ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
    }

    /**
     * Back to the start: empty bar and the full length shown.
     */
    public void stoped() {
        try {
            mPlaying = false;
            int max = mPlayerItem.getCorrectedMax();
            sbPlayer.setMax(max);
            sbPlayer.setProgress(0);
            tvDuration.setText(Util.formatMilliSeconds(max));
            ibtnPlayPause.setImageResource(R.drawable.aar_ic_play);
        } catch (Exception e) {
            Log.e("PlayerItemView.stoped", e.toString());
        }
    }

    public void setProgress(long duration, long position) {
        try {
            // The player knows the real length on the first tick; a trim end of 0 means the end.
            if (mPlayerItem.mDuration == 0) {
                if (mPlayerItem.mTrimEnd == 0) mPlayerItem.mTrimEnd = duration;
                mPlayerItem.mDuration = duration;
            }
            int progress = mPlayerItem.getCorrectedProgress(position);
            sbPlayer.setMax(mPlayerItem.getCorrectedMax());
            sbPlayer.setProgress(progress);
            tvDuration.setText(Util.formatMilliSeconds(progress));
        } catch (Exception e) {
            Log.e("PlayerItemView.setProgress", e.toString());
        }
    }

    /**
     * True once playback reaches the end of the kept part. An unknown end never stops early.
     */
    public boolean stopNow(long position) {
        try {
            return mPlayerItem.mTrimEnd > 0 && position >= mPlayerItem.mTrimEnd;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.ibtnPlayPause) {
                if (mPlaying && mHandler.isPlaying()) {
                    mHandler.pause(mIndex);
                    paused();
                } else {
                    mHandler.play(mIndex);
                }
            } else if (v.getId() == R.id.ibtnMoreOptions) {
                showOptions();
            }
        } catch (Exception e) {
            Log.e("PlayerItemView.onClick", e.toString());
        }
    }

    /**
     * 0 edits the keywords, 1 deletes the memo through the handler.
     */
    private void showOptions() {
        String[] options = {Lang.getString(mContext, R.string.action_manage_keywords), Lang.getString(mContext, R.string.action_delete)};
        new AlertDialog.Builder(mContext)
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            DialogInput.showStringMulti(mContext, mRecord.CONTENT, Lang.getString(mContext, R.string.action_manage_keywords), inputText -> {
                                mRecord.CONTENT = inputText;
                                new MEMOcard(mContext, ActivityEx.Db).save(mRecord);
                                tvContent.setText(inputText.trim());
                            });
                            break;
                        case 1:
                            if (mHandler.isPlaying() && mPlaying) mHandler.pause(mIndex);
                            mHandler.remove(mIndex);
                            break;
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
