/*
 * Hosts three panes, recorder, player and trimmer, and shows exactly one of them at a time.
 * Without an "attach_data" extra it starts in the recorder; with one it starts by playing that
 * file. Each prepare method first stops playback and recording through initServices, then stops
 * the other panes and shows its own. saveRecording returns the current file name in the launching
 * intent: RESULT_OK for a new recording or an unchanged file, RES_UPDATE when an existing
 * recording now points to a different file. Back moves from trim to player, from player to
 * recorder for new recordings, and otherwise closes.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.RecordingUtils.PlayerItem;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Service_Player;
import main.java.com.selvavia._new_ui.receiver_service.Service_Recording;

public class Activity_Recording extends ActivityEx implements View.OnClickListener {
    private Activity_Recording_Player mPlayer;
    /**
     * Public so the pane helpers, which are given this activity, can read and replace the item
     * being recorded, played or trimmed.
     */
    public PlayerItem mCurrentItem;
    private Activity_Recording_Recorder mRecorder;
    private Activity_Recording_Trim mTrimmer;
    /**
     * An empty RECORDING_ID marks a new recording; ORIGINAL_FILE is kept so saveRecording can tell
     * whether the file changed.
     */
    String RECORDING_ID = "";
    String ORIGINAL_FILE = "";
    String CUR_FILENAME = "";
    private ImageButton imgCloseWindow;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_recording);
        if (getIntent().hasExtra("attach_data")) {
            this.RECORDING_ID = getIntent().getStringExtra("attach_id");
            this.ORIGINAL_FILE = getIntent().getStringExtra("attach_data");
            this.CUR_FILENAME = getIntent().getStringExtra("attach_data");
            this.mCurrentItem = PlayerItem.get(this.CUR_FILENAME);
        } else {
            this.RECORDING_ID = "";
            this.ORIGINAL_FILE = "";
            this.CUR_FILENAME = "";
            this.mCurrentItem = new PlayerItem();
        }
        this.tvTitle = findViewById(R.id.tvTitle);
        this.imgCloseWindow = findViewById(R.id.imgCloseWindow);
        this.imgCloseWindow.setOnClickListener(this);
        // Only an existing recording can be read-only, and it defaults to read-only when the extra
        // is missing; with an empty RECORDING_ID the result is false whatever the extra says.
        this.mCurrentItem.readOnly = !this.RECORDING_ID.equals("") && getIntent().getBooleanExtra("attach_readonly", true);
        // The helpers must exist before the prepare calls below, which use their panes.
        this.mRecorder = new Activity_Recording_Recorder(this);
        this.mPlayer = new Activity_Recording_Player(this);
        this.mTrimmer = new Activity_Recording_Trim(this);
        if (this.ORIGINAL_FILE.equals("")) {
            prepareForRecording();
        } else {
            prepareForPlaying();
        }
    }

    public void prepareForRecording() {
        initServices();
        this.tvTitle.setText(R.string.title_activity_voice_recorder);
        this.mPlayer.stop();
        this.mPlayer.rlPlayback.setVisibility(View.GONE);
        this.mTrimmer.stop();
        this.mTrimmer.rlTrim.setVisibility(View.GONE);
        this.mRecorder.stop();
        // The recorder is also reset so a new take starts fresh.
        this.mRecorder.reset();
        this.mRecorder.rlRecorder.setVisibility(View.VISIBLE);
    }

    public void prepareForPlaying() {
        initServices();
        this.tvTitle.setText(R.string.title_activity_voice_player);
        this.mTrimmer.stop();
        this.mTrimmer.rlTrim.setVisibility(View.GONE);
        this.mRecorder.stop();
        this.mRecorder.rlRecorder.setVisibility(View.GONE);
        this.mPlayer.stop();
        // Player data is loaded after stopping and before the pane is shown.
        this.mPlayer.setData();
        this.mPlayer.rlPlayback.setVisibility(View.VISIBLE);
    }

    public void prepareForTrim() {
        initServices();
        this.tvTitle.setText(R.string.title_activity_voice_player);
        // Trimming pauses the player instead of stopping it.
        this.mPlayer.pause();
        this.mPlayer.rlPlayback.setVisibility(View.GONE);
        this.mRecorder.stop();
        this.mRecorder.rlRecorder.setVisibility(View.GONE);
        this.mTrimmer.stop();
        this.mTrimmer.setData();
        this.mTrimmer.rlTrim.setVisibility(View.VISIBLE);
    }

    public void saveRecording() {
        try {
            getIntent().putExtra("attach_data", this.mCurrentItem.mFileName);
            if (this.RECORDING_ID.equals("")) {
                setResult(RESULT_OK, getIntent());
            } else if (TextUtils.equals(this.mCurrentItem.mFileName, this.ORIGINAL_FILE)) {
                setResult(RESULT_OK, getIntent());
            } else {
                setResult(RES_UPDATE, getIntent());
            }
            // The saved item is replaced before finishing, so onDestroy, which resets mCurrentItem
            // for new recordings, acts on an empty item and not on the one just returned.
            this.mCurrentItem = new PlayerItem();
            this.CUR_FILENAME = "";
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initServices() {
        try {
            Service_Player.stopPlaying(this.context);
            // The static state flags are set explicitly after each stop call.
            Service_Player.IS_PLAYING = false;
            Service_Player.IS_STOPED = true;
            Service_Recording.stopRecording(this.context);
            Service_Recording.IS_RECORDING = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes from trim to the player.
        if (this.mTrimmer.rlTrim.getVisibility() == View.VISIBLE) {
            prepareForPlaying();
        } else if (this.mPlayer.rlPlayback.getVisibility() == View.VISIBLE) {
            // For a new recording the player goes back to the recorder; for an existing one back
            // closes the activity.
            if (this.ORIGINAL_FILE.equals("")) {
                prepareForRecording();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            initServices();
            if (this.RECORDING_ID.equals("")) {
                this.mCurrentItem.reset();
            }
        } catch (Exception e) {
            Log.e("Recording.onDestroy", e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The close button is ignored while a recording is in progress.
        if (v.getId() == R.id.imgCloseWindow && !Service_Recording.IS_RECORDING) {
            setResult(RES_CANCEL, getIntent());
            finish();
        }
    }

    private void confirmAndDelete() {
        new AlertDialog.Builder(this.context).setTitle(R.string.action_confirm).setMessage(R.string.msg_delete_confirm).setCancelable(true).setNegativeButton(R.string.action_no_no, null).setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // A new recording has nothing stored, so deleting just returns to an empty
                // recorder; an existing one finishes with RES_DELETE.
                if (Activity_Recording.this.RECORDING_ID.equals("")) {
                    Activity_Recording.this.prepareForRecording();
                    return;
                }
                Activity_Recording.this.setResult(RES_DELETE, Activity_Recording.this.getIntent());
                Activity_Recording.this.finish();
            }
        }).show();
    }
}
