/*
 * Shows the voice memo records as a list of player rows and plays them through one shared
 * MediaPlayer, either a single row or every row in sequence. refreshList loads the records through
 * MEMOcard, can filter them by the "searchString" argument, rebuilds one PlayerItemView per record
 * and stops any playback. playAt builds and prepares a player for a row, onPrepared seeks and
 * starts it, and updateTimer then polls every 100 ms to move the row's progress and end or advance
 * playback. onActivityResult stores a finished recording as a new record and asks for its content.
 * With the FROM_SHARE argument, rows become pick targets for sharing instead of players.
 */
package main.java.com.selvavia._new_ui.module_memocard;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.Util;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Fragment_MemoCard_Voice extends FragmentEx
        implements PlayerItemView.PlayerHandler, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Creates a bundle only when none is passed, so keys the caller already set, such as
     * searchString, FROM_SHARE or CUSTOM_CMD, survive next to the fragment id and title added
     * here.
     */
    public static Fragment_MemoCard_Voice newInstance(Bundle args) {
        Fragment_MemoCard_Voice fragment = new Fragment_MemoCard_Voice();
        if(args == null) {
            args = new Bundle();
        }
        args.putInt("FRAGMENT_ID", Modules.MEMOCARD_VOICE);
        args.putInt("FRAGMENT_TITLE", R.string.label_memocard_voice);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaced on every refreshList; its record field is also reused as scratch space when saving
     * a new recording.
     */
    MEMOcard mMEMOcard;
    /**
     * Rows in display order; a row's index is the position passed back through the PlayerHandler
     * callbacks.
     */
    ArrayList<PlayerItemView> mItemViews;

    TextView tvNoRecords, tvPlayAll, tvStopPlay;
    ImageButton btnPlayAll, btnPause, btnPlayPrev, btnPlayNext, btnStopPlay, btnStartRecording;
    LinearLayout llPlayerItems;
    RelativeLayout rlControls;
    ScrollView svPlayerItems;

    /**
     * At most one player exists: playAt releases the old one before creating the next, and
     * onDestroy releases the last.
     */
    private MediaPlayer mPlayer;

    /**
     * -1 means no row is selected; onCompletion returns to -1 once playback ends without a next
     * row.
     */
    private int mCurrentPosition = -1;
    private PlayerItemView mCurrentItem = null;
    private Handler handlerTimer;
    private Runnable handlerTimerCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__activity_memocard_fragment_voice_memo, null);
        init();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // Removing the callback ends the polling loop, which otherwise reposts itself every 100 ms
        // after the fragment is gone.
        try {
            if(handlerTimer != null) {
                handlerTimer.removeCallbacks(handlerTimerCallback);
            }
            if(mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        } catch(Exception er) { er.printStackTrace(); }
        super.onDestroy();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshList();
    }

    @Override
    public void refresh(Bundle options) {
        super.refresh(options);
        refreshList();
    }

    private void init() {
        initView();
        refreshList();
    }

    public void initView() {
        try {
            mMEMOcard = new MEMOcard(context, Db);
            mItemViews = new ArrayList<>();
            handlerTimer = new Handler();
            // One stored Runnable instance, so removeCallbacks finds the exact object that
            // postDelayed queued.
            handlerTimerCallback = this::updateTimer;

            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            tvPlayAll = mRootView.findViewById(R.id.tvPlayAll);
            btnPlayAll = mRootView.findViewById(R.id.btnPlayAll);
            tvStopPlay = mRootView.findViewById(R.id.tvStopPlay);
            btnPause = mRootView.findViewById(R.id.btnPause);
            btnPlayPrev = mRootView.findViewById(R.id.btnPlayPrev);
            btnPlayNext = mRootView.findViewById(R.id.btnPlayNext);
            btnStopPlay = mRootView.findViewById(R.id.btnStopPlay);
            btnStartRecording = mRootView.findViewById(R.id.btnStartRecording);

            svPlayerItems = mRootView.findViewById(R.id.svPlayerItems);
            llPlayerItems = mRootView.findViewById(R.id.llPlayerItems);

            rlControls = mRootView.findViewById(R.id.rlControls);

            tvPlayAll.setOnClickListener(this);
            btnPlayAll.setOnClickListener(this);
            btnPause.setOnClickListener(this);
            btnPlayPrev.setOnClickListener(this);
            btnPlayNext.setOnClickListener(this);
            tvStopPlay.setOnClickListener(this);
            btnStopPlay.setOnClickListener(this);
            btnStartRecording.setOnClickListener(this);
        } catch(Exception er) {Log.e(".initView", er.toString());}
    }

    /**
     * Clears the search filter in the arguments and reloads, so every voice memo is listed again.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshList();
    }

    public void refreshList() {
        try {
            mMEMOcard = new MEMOcard(context, Db);
            // Playback is stopped before the rows are removed, so no sound keeps running for a row
            // that no longer exists.
            stopPlayer();

            llPlayerItems.removeAllViews();
            mItemViews.clear();

            String searchString = getArgumentString("searchString", "");
            // When the list cannot be opened, no rows are built and the no-records text is shown
            // below.
            if(mMEMOcard.openVoiceMemoList()) {
                if(!TextUtils.isEmpty(searchString)) {
                    // The filtered result replaces recordsList in place, so the loop indices below
                    // match the rows actually shown.
                    ArrayList<MEMOcard.Record> filteredList = MEMOcard.filterMemoCards(mMEMOcard.recordsList, searchString, true, Activity_Base.publicSearchMode);
                    mMEMOcard.recordsList.clear();
                    mMEMOcard.recordsList.addAll(filteredList);
                }
                for(int f = 0 ; f < mMEMOcard.recordsList.size() ; f ++ ) {
                    PlayerItemView v = new PlayerItemView(context, this);
                    // The index f becomes the row's position for play, pause, remove and
                    // getItemAt.
                    v.setData(f, mMEMOcard.recordsList.get(f));
                    // In share mode the options button is hidden and a tap on the whole row
                    // selects the record through onPlayerItemClick.
                    if(getArgumentBoolean("FROM_SHARE", false)) {
                        v.ibtnMoreOptions.setVisibility(View.INVISIBLE);
                        v.getView().setOnClickListener(onPlayerItemClick);
                    } else {
                        v.ibtnMoreOptions.setVisibility(View.VISIBLE);
                    }
                    mItemViews.add(v);
                    llPlayerItems.addView(v.getView());
                }
            }
            // With zero rows only the no-records text is visible; the scroller and both play-all
            // controls are hidden.
            tvNoRecords.setVisibility(mItemViews.size() == 0 ? View.VISIBLE : View.GONE);
            svPlayerItems.setVisibility(mItemViews.size() == 0 ? View.GONE : View.VISIBLE);
            btnPlayAll.setVisibility(mItemViews.size() == 0 ? View.GONE : View.VISIBLE);
            tvPlayAll.setVisibility(mItemViews.size() == 0 ? View.GONE : View.VISIBLE);
            // The stop controls start hidden because stopPlayer has just ended any sequence.
            btnStopPlay.setVisibility(View.GONE);
            tvStopPlay.setVisibility(View.GONE);
            if(getArgumentBoolean("FROM_SHARE", false)) {
                rlControls.setVisibility(View.GONE);
            } else {
                rlControls.setVisibility(View.VISIBLE);
            }
        } catch(Exception er) {
            Log.e(".refreshList", er.toString());
        }
    }

    @Override
    public void processCmd() {
        super.processCmd();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvPlayAll:
            case R.id.btnPlayAll:
                playInSequence();
                break;

            case R.id.tvStopPlay:
            case R.id.btnStopPlay:
                stopPlayer();
                break;

            // Pause, previous and next do nothing here, and updatePlayerButtons always keeps them
            // hidden.
            case R.id.btnPause:
                break;

            case R.id.btnPlayPrev:
                break;

            case R.id.btnPlayNext:
                break;

            case R.id.btnStartRecording: {
                Intent intent = new Intent(context, Activity_Recording.class);
                // REQ_RECORD is one of the two codes onActivityResult accepts.
                mListener.getMainActivity().startActivityForResult(intent, ActivityEx.REQ_RECORD);
            }
            break;

            default:
                super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // id stays 0 unless a new record is saved, which keeps the keyword dialog below from
        // opening after a cancel or another request code.
        int id = 0;
        if(requestCode == ActivityEx.REQ_RECORD || requestCode == ActivityEx.REQ_RECORD_MEMO) {
            if(resultCode == Activity.RESULT_OK) {
                // The recording is read from the "attach_data" extra and copied under its own file
                // name into DirHelper.DIR_AUDIOS.
                File tmpFile = new File(data.getStringExtra("attach_data"));
                File newFilePath = new File(DirHelper.DIR_AUDIOS, tmpFile.getName());
                Util.copyFile(tmpFile, newFilePath, true);
                // The record is cleared so no field of a previously opened memo leaks into the new
                // one; TITLE holds the audio file path that the share click later opens.
                mMEMOcard.record.clear();
                mMEMOcard.record.TITLE = newFilePath.getAbsolutePath();
                mMEMOcard.record.CONTENT = DateUtils.getLocalDateTime() + "\n";
                mMEMOcard.record.LOCKED = false;
                mMEMOcard.record.TYP = "A";
                id = mMEMOcard.save();
            }
        }
        // Runs for every request code and result, so the list is rebuilt even after a cancelled
        // recording.
        refreshList();
        if(id > 0) {
            // The saved record is reopened by id and its content, which starts with the date-time
            // line, is offered for editing; confirming saves it and rebuilds the list again.
            if (mMEMOcard.open(id)) {
                DialogInput.showStringMulti(context, mMEMOcard.record.CONTENT, Lang.getString(context, R.string.action_manage_keywords), inputText -> {
                    mMEMOcard.record.CONTENT = inputText;
                    mMEMOcard.save(mMEMOcard.record);
                    refreshList();
                });
            }
        }
    }

    /**
     * Shows the stop pair while a sequence runs and the play-all pair otherwise.
     */
    private void updatePlayerButtons() {
        try {
            if(this.playingInSequence) {
                tvPlayAll.setVisibility(View.GONE);
                btnPlayAll.setVisibility(View.GONE);
                btnStopPlay.setVisibility(View.VISIBLE);
                tvStopPlay.setVisibility(View.VISIBLE);
            } else {
                tvPlayAll.setVisibility(View.VISIBLE);
                btnPlayAll.setVisibility(View.VISIBLE);
                btnStopPlay.setVisibility(View.GONE);
                tvStopPlay.setVisibility(View.GONE);
            }
            btnPause.setVisibility(View.GONE);
            btnPlayPrev.setVisibility(View.GONE);
            btnPlayNext.setVisibility(View.GONE);
        } catch(Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * True only while play-all runs; every pause and every row's own play clears it.
     */
    boolean playingInSequence = false;
    public void playInSequence() {
        try {
            // The current row is paused and marked stopped before the sequence restarts at index
            // 0; the flag is set afterwards because pause clears it.
            if(mCurrentItem != null) {
                if (isPlaying()) {
                    pause(mCurrentPosition);
                }
                mCurrentItem.stoped();
            }
            this.playingInSequence = true;
            playAt(0);
            updatePlayerButtons();
        } catch(Exception er) { er.printStackTrace(); }
    }

    /**
     * The timer is removed first so a pending tick cannot advance to the next row after the stop.
     */
    private void stopPlayer() {
        try {
            handlerTimer.removeCallbacks(handlerTimerCallback);
        } catch(Exception er) { er.printStackTrace(); }
        try {
            if(mCurrentItem != null) {
                mCurrentItem.stoped();
            }
            pause(mCurrentPosition);
            this.playingInSequence = false;
            updatePlayerButtons();
        } catch(Exception er) { er.printStackTrace(); }
    }

    /**
     * Each tick runs on the UI thread, updates the row's progress and asks stopNow whether the row
     * should end. In a sequence the next row starts; on the last row, for example position 2 of 3
     * rows, 2 is not below 2, so pause ends the sequence. The repost sits outside the try, so the
     * loop keeps going after a failed tick until someone removes it.
     */
    public void updateTimer() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isPlaying() && mCurrentPosition >= 0) {
                        if(mCurrentItem != null) {
                            long currentDuration = mPlayer.getCurrentPosition();
                            mCurrentItem.setProgress(mPlayer.getDuration(), currentDuration);
                            if(mCurrentItem.stopNow(currentDuration)) {
                                mCurrentItem.stoped();
                                if(playingInSequence) {
                                    if(mCurrentPosition < mItemViews.size() - 1) {
                                        playAt(mCurrentPosition + 1);
                                    } else {
                                        pause(mCurrentPosition);
                                    }
                                } else {
                                    pause(mCurrentPosition);
                                }
                            }
                        }
                    }
                }
            });
        } catch(Exception er) { er.printStackTrace(); }
        handlerTimer.postDelayed(handlerTimerCallback, 100);
    }

    public void playAt(int position) {
        try {
            // pause clears playingInSequence, so the flag is saved here and restored after it.
            boolean sequence = this.playingInSequence;
            if(isPlaying()) {
                pause(mCurrentPosition);
            }
            this.playingInSequence = sequence;
            updatePlayerButtons();
            mCurrentPosition = position;
            // A position outside the list throws here; the catch logs it and nothing plays.
            mCurrentItem = mItemViews.get(position);
            PlayerItem currentItem = mItemViews.get(mCurrentPosition).mPlayerItem;
            if(mPlayer != null) {
                mPlayer.release();
            }
            // A new player per row, so the listeners are registered again every time.
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setDataSource(currentItem.mFileName);
            // prepare blocks until the file is ready; starting and seeking are left to onPrepared.
            mPlayer.prepare();
            if(mCurrentItem != null) {
                mCurrentItem.playing();
            }
        } catch(Exception er) { er.printStackTrace(); }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            PlayerItem currentItem = mItemViews.get(mCurrentPosition).mPlayerItem;
            // The row's seek bar progress is used as a resume point only when it lies past the
            // trim start: progress 4000 with trim start 1500 seeks to 4000, progress 1000 with
            // trim start 1500 seeks to 1500.
            int previousDuration = mCurrentItem != null ? mCurrentItem.sbPlayer.getProgress() : 0;
            if(previousDuration > 0 && previousDuration > currentItem.mTrimStart) {
                mp.seekTo(previousDuration);
            } else {
                mp.seekTo((int) currentItem.mTrimStart);
            }
            mp.start();
            // Starts the polling loop that drives progress and stopNow checks for this row.
            updateTimer();
        } catch(Exception er) { er.printStackTrace(); }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            handlerTimer.removeCallbacks(handlerTimerCallback);

            try {
                if(mCurrentItem != null) {
                    mCurrentItem.stoped();
                }
                if(this.playingInSequence && mCurrentPosition < mItemViews.size()-1) {
                    playAt(mCurrentPosition+1);
                } else {
                    mCurrentItem = null;
                    mCurrentPosition = -1;
                    updatePlayerButtons();
                }
            } catch(Exception er) { er.printStackTrace(); }
        } catch(Exception er) { er.printStackTrace(); }
    }

    /**
     * Continues the existing player from where it paused, with no new prepare or seek.
     */
    private void resume() {
        try {
            if(mPlayer != null) {
                mPlayer.start();
            }
            if(mCurrentItem != null) {
                mCurrentItem.playing();
            }
        } catch(Exception er) {er.printStackTrace(); }
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if(mPlayer != null && mPlayer.isPlaying()) playing = true;
        } catch(Exception er) {}
        return playing;
    }

    @Override
    public void play(int position) {
        try {
            this.playingInSequence = false;
            if (position >= 0 && position == mCurrentPosition) {
                resume();
            } else {
                try {
                    if(mCurrentItem != null) {
                        mCurrentItem.paused();
                    }
                } catch(Exception er) {er.printStackTrace(); }
                playAt(position);
            }
            updatePlayerButtons();
        } catch(Exception er) { er.printStackTrace(); }
    }

    @Override
    public void pause(int position) {
        try {
            // Any pause ends sequence mode; playAt restores it after its own pause before
            // switching items.
            this.playingInSequence = false;
            if(isPlaying()) {
                mPlayer.pause();
            }
            updatePlayerButtons();
        } catch(Exception er) { er.printStackTrace(); }
    }

    @Override
    public void remove(int position) {
        try {
            mMEMOcard.delete(mItemViews.get(position).mRecord.ID, true, () -> {
                mItemViews.get(position).mPlayerItem.reset();
                refreshList();
            });
        } catch(Exception er) { er.printStackTrace(); }
    }

    @Override
    public PlayerItem getItemAt(int position) {
        return mItemViews != null && mItemViews.size() > 0 && position >= 0 && position <= (mItemViews.size()-1) ? mItemViews.get(position).mPlayerItem : null;
    }

    // -1 when no search filter is active
    @Override
    public int getCount() {
        return TextUtils.isEmpty(getArgumentString("searchString", "")) ? -1 : mItemViews.size();
    }

    @Override
    public int getViewCount() {
        return mItemViews.size();
    }

    /**
     * Acts only in share mode and reads the row's position from its view tag. With CUSTOM_CMD the
     * record's ID and content are handed back to the share flow; otherwise the audio file named in
     * TITLE is copied into the external cache and that copy is shared.
     */
    private final View.OnClickListener onPlayerItemClick = v -> {
        try {
            if(getArgumentBoolean("FROM_SHARE", false)) {
                // A tag that is not integer text throws here, and the catch below only logs it.
                int position = Integer.parseInt(v.getTag().toString());
                if (getArgumentBoolean("CUSTOM_CMD", false)) {
                    Activity_Share.finishCmdSelection(mListener.getMainActivity(), Activity_Share.MODULE_MEMOCARD_VOICE,
                            mItemViews.get(position).mRecord.ID, mItemViews.get(position).mRecord.CONTENT);
                    processCmd();
                } else {
                    File audioFile = new File(mItemViews.get(position).mRecord.TITLE);
                    File newFile = new File(getContext().getExternalCacheDir(), audioFile.getName());
                    Util.copyFile(audioFile, newFile, false);
                    Activity_Browse.shareAFile(getContext(), newFile);
                }
            }
        } catch(Exception er) { er.printStackTrace(); }
    };
}
