/*
 * Runs the compose bar of the shopping messages screen and the playback of voice messages in its
 * list. Holding the record button records into a timestamped file in the app's external cache.
 * Releasing it switches the bar to a preview with play and delete buttons. Send uploads either the
 * typed text, or that file with a marker text, and then moves the file to a permanent path keyed
 * by the new message id. Message rows play through one shared static player and a static
 * last-played index, fetching a missing file first and driving a seek bar from a once-per-second
 * loop on the UI thread. Whether the recording panel is visible is the state that marks a pending
 * voice message instead of a text one.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingMessages;

import org.json.JSONObject;

/**
 * Listens for clicks on the image, preview play, preview delete and send buttons. The record
 * button uses a touch listener instead, because a recording lasts from press to release.
 */
public class ChatHelper implements View.OnClickListener {
    public static final int VIEW_TYPE_TEXT = 0;
    public static final int VIEW_TYPE_AUDIO = 1;
    private final Activity_ShoppingMessages mContext;
    private RelativeLayout rlCompose;
    private ImageButton imgAudioRecord, imgImage;
    private ImageButton imgRecPlay;
    private ImageButton imgRecDelete;
    private ImageButton btnSendMessage;
    private EditText edCompose;
    private TextView tvTextInfo;
    private LinearLayout llRecording;
    private TextView tvRecording;
    private Chronometer cmRecording;
    /**
     * Directory and name of the pending recording. Recording, preview, deletion and sending all
     * build the same file from this pair, so mFileName must stay unchanged until the message is
     * sent or discarded.
     */
    String mSavePath, mFileName;
    /**
     * Sent as the message text in place of typed text whenever a recorded file is attached.
     */
    public static final String ATTACHED_AUDIO = "***voice***attachment***message***";
    /**
     * Non-null only from a successful start until the finger lifts or stop() runs, so the lift
     * handler uses null to tell that nothing was recorded.
     */
    MediaRecorder mMediaRecorder;
    /**
     * Previews the user's own pending recording and is kept apart from the shared player used by
     * message rows.
     */
    MediaPlayer mMediaPlayer;
    /**
     * This player is shared by all message rows, so only one voice message plays at a time. A new
     * tap releases the previous player before replacing it.
     */
    public static MediaPlayer MEDIA_PLAYER_OBJ;
    /**
     * List position of the row whose audio was last started, or -1 when no row is playing.
     */
    public static int mLastPlayedIndex = -1;

    public ChatHelper(final Activity_ShoppingMessages context) {
        mContext = context;
        try {
            // Recordings are drafts kept in the cache directory; only sent ones are moved to the
            // files directory by getAudioFileName.
            File parentDirectory = new File(mContext.getExternalCacheDir(), "audio");
            parentDirectory.mkdirs();
            mSavePath = parentDirectory.getAbsolutePath();

            rlCompose = mContext.findViewById(R.id.rlCompose);
            imgAudioRecord = mContext.findViewById(R.id.imgAudioRecord);
            imgImage = mContext.findViewById(R.id.imgImage);
            imgRecPlay = mContext.findViewById(R.id.imgRecPlay);
            imgRecDelete = mContext.findViewById(R.id.imgRecDelete);
            btnSendMessage = mContext.findViewById(R.id.btnSendMessage);
            edCompose = mContext.findViewById(R.id.edCompose);
            tvTextInfo = mContext.findViewById(R.id.tvTextInfo);

            llRecording = mContext.findViewById(R.id.llRecording);
            tvRecording = mContext.findViewById(R.id.tvRecording);
            cmRecording = mContext.findViewById(R.id.cmRecording);

            imgImage.setOnClickListener(this);
            imgRecPlay.setOnClickListener(this);
            imgRecDelete.setOnClickListener(this);
            btnSendMessage.setOnClickListener(this);
            edCompose.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the current character count of the draft, updated after every edit.
                    tvTextInfo.setText(String.valueOf(s.length()));
                }
            });

            // Recording lasts exactly as long as the press: ACTION_DOWN starts it, and ACTION_UP
            // or ACTION_CANCEL ends it.
            imgAudioRecord.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            // Without the permission, the request is made and nothing is recorded,
                            // so the user has to press again once it is granted.
                            if (!PermissionManager.hasSelfPermission(mContext, PermissionManager.PERMISSION_RECORD)) {
                                promptPermission();
                                return false;
                            }
                            // Discards any earlier draft file and resets the bar before a new
                            // recording replaces mFileName.
                            cancelRecording();
                            // For example, a press at millisecond 1700000000000 gives
                            // "audio_1700000000000.amr", so every press gets a new name.
                            mFileName = "audio_" + System.currentTimeMillis() + ".amr";
                            File file = new File(mSavePath, mFileName);
                            file.createNewFile();
                            mMediaRecorder = new MediaRecorder();
                            // MediaRecorder needs the source, then the format, then the encoder,
                            // then the output file, and only then prepare.
                            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            mMediaRecorder.setOutputFile(file.getAbsolutePath());
                            // A failure here is logged, the recorder is released and its empty
                            // file deleted, and the bar stays in text mode.
                            try {
                                mMediaRecorder.prepare();
                                mMediaRecorder.start();
                            } catch (RuntimeException | IOException e) {
                                Log.d("recorder", e.toString());
                                mMediaRecorder.release();
                                mMediaRecorder = null;
                                file.delete();
                                return false;
                            }
                            // The controls change only after the recorder has really started, so a
                            // failed start leaves the text bar untouched.
                            edCompose.setVisibility(View.GONE);
                            imgImage.setVisibility(View.GONE);
                            imgRecPlay.setVisibility(View.GONE);
                            imgRecDelete.setVisibility(View.GONE);

                            llRecording.setVisibility(View.VISIBLE);
                            tvRecording.setText("Recording...");
                            // Sets the chronometer base to now so it counts up from 00:00.
                            cmRecording.setBase(SystemClock.elapsedRealtime());
                            cmRecording.start();
                        } catch (Exception ex) {
                            Log.d("ACTION_DOWN err", ex.toString());
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        try {
                            // A null recorder means the press never started one (no permission, or
                            // a failed start), so the bar is left as it is.
                            if (mMediaRecorder != null) {
                                try {
                                    // stop() can throw when almost nothing was recorded, for
                                    // example on a very short tap; the error is ignored so that
                                    // release still runs.
                                    mMediaRecorder.stop();
                                } catch (Exception ex) {
                                }
                                try {
                                    mMediaRecorder.release();
                                } catch (Exception ex) {
                                }
                                mMediaRecorder = null;
                            } else {
                                break;
                            }
                            // llRecording stays visible after this, and sendAMessage reads that as
                            // "a voice file is attached".
                            imgRecPlay.setVisibility(View.VISIBLE);
                            imgRecDelete.setVisibility(View.VISIBLE);
                            imgAudioRecord.setVisibility(View.GONE);

                            tvRecording.setText("Voice Record.");
                            cmRecording.stop();
                        } catch (Exception ex) {
                            Log.d("ACTION_UP err", ex.toString());
                        }
                        break;
                }
                return false;
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets callers look up views in the hosting screen through this helper.
     */
    public <T extends View> T findViewById(int idRes) {
        return mContext.findViewById(idRes);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.imgRecPlay:
                    togglePlay();
                    break;
                case R.id.imgRecDelete:
                    cancelRecording();
                    break;
                case R.id.btnSendMessage:
                    sendAMessage();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides or shows the whole compose bar; no recording or player state changes.
     */
    public void hide() {
        rlCompose.setVisibility(View.GONE);
    }

    public void show() {
        rlCompose.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the pending recording, or pauses it. Each play builds a new player, so playing again
     * after a pause starts from the beginning.
     */
    private void togglePlay() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                imgRecPlay.setImageResource(R.drawable.img_play);
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = new MediaPlayer();
                File file = new File(mSavePath + "/" + mFileName);
                // If the draft file is gone, a toast shows its path and nothing plays.
                if (!file.exists() && !file.canRead()) {
                    Toast.makeText(mContext, "Audio File Missing. " + file.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // below line is use to set the audio stream type for our media player.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // below line is use to set our
                    // url to our media player.
                    mMediaPlayer.setDataSource(file.getPath());

                    // below line is use to prepare
                    // and start our media player.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();

                    imgRecPlay.setImageResource(R.drawable.img_pause);

                    // Returns the button to the play icon when the clip ends by itself.
                    mMediaPlayer.setOnCompletionListener(mp -> imgRecPlay.setImageResource(R.drawable.img_play));
                } catch (IOException e) {
                    // on below line we are handling our exception.
                    Log.d("RecPlay err", e.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only asks for the permission; the recording itself is not retried afterwards.
     */
    private void promptPermission() {
        try {
            PermissionManager.getInstance(mContext).request(PermissionManager.PERMISSION_RECORD);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the current draft file if there is one and returns the bar to text mode. It runs
     * before each new recording, on the delete button, after a successful send, and from stop().
     */
    private void cancelRecording() {
        try {
            if (!TextUtils.isEmpty(mFileName)) {
                File file = new File(mSavePath, mFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
            imgRecPlay.setVisibility(View.GONE);
            imgRecDelete.setVisibility(View.GONE);

            llRecording.setVisibility(View.GONE);
            imgAudioRecord.setVisibility(View.VISIBLE);
            imgImage.setVisibility(View.VISIBLE);
            edCompose.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendAMessage() {
        try {
            // Text mode needs non-blank text; in voice mode the text field is hidden, so an empty
            // text still sends the recording.
            if (edCompose.getVisibility() == View.VISIBLE && edCompose.getText().toString().trim().isEmpty()) {
                edCompose.requestFocus();
                return;
            }
            ProgressHelper progressHelper = ProgressHelper.get(mContext);
            final String msg = edCompose.getText().toString().trim();
            // A visible recording panel means a finished recording is waiting, and its file goes
            // out as the attachment.
            final File attachFile = llRecording.getVisibility() == View.VISIBLE ? new File(mSavePath, mFileName) : null;
            String finalMsg = attachFile != null ? ATTACHED_AUDIO : msg;
            // The upload runs through Store, and the listener below is called back with its
            // progress and result.
            Store.Writer.message(mContext, mContext.ID, finalMsg, attachFile, new Store.AsyncListener() {
                @Override
                public void onStart() {
                    // The same ProgressHelper instance has to show and hide the dialog, because
                    // get builds a new dialog each time.
                    progressHelper.show(R.string.sending_message);
                }

                @Override
                public void onProgressUpdate(Integer... progress) {
                }

                @Override
                public void onFinish() {
                    progressHelper.hide();
                }

                @Override
                public void onResult(Boolean saved, Http.Response response) {
                    try {
                        // The row is stored locally from the server's reply so the list can show
                        // the message without loading it again.
                        if (saved && response.success()) {
                            JSONObject msg_data = response.data().getJSONObject("msg_data");
                            if (msg_data != null) {
                                Table_OrderMessages row = new Table_OrderMessages();
                                row.setFieldInt("lid", 0);
                                row.setFieldInt("id", Store.getJInt(msg_data, "id"));
                                row.setFieldInt("order_id", Store.getJInt(msg_data, "order_id"));
                                row.setField("sent_by", Store.getJString(msg_data, "sent_by"));
                                row.setField("sent_on", Store.getJString(msg_data, "sent_on"));
                                row.setField("msg_text", Store.getJString(msg_data, "msg_text"));
                                row.setField("msg_status", "U");
                                row.save(Activity_ShoppingMessages.Db);
                            }
                            // The list refreshes before the file move, so a voice row drawn now
                            // may not find its local file yet.
                            mContext.refreshList();
                            // The draft moves to the path a row looks up by message id, e.g. id 42
                            // gives ".../Music/voice42.amr", so the sender never downloads their
                            // own clip.
                            if (attachFile != null) {
                                File audioFile = new File(getAudioFileName(mContext, Store.getJInt(msg_data, "id"), false));
                                FileUtils.moveFile(attachFile, audioFile, true);
                            }
                            // Puts the bar back into text mode and clears the typed text, ready
                            // for the next message.
                            cancelRecording();
                            edCompose.setText("");
                            edCompose.requestFocus();
                        } else {
                            // On failure the draft text and recording are kept, so the user can
                            // press send again.
                            Toast.makeText(mContext, "Unable to send message. " + (response != null ? response.errorMessage() : ""), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Throws away any recording in progress or pending: the recorder is released without stop(),
     * then cancelRecording deletes the file and restores text mode.
     */
    public void stop() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cancelRecording();
    }

    /**
     * Builds the remote address (isRemote true) or the local path for a message's audio. Both use
     * the "voice<id>.amr" naming, so a download lands where playback looks for it. Returns "" if
     * an exception is thrown.
     */
    public static String getAudioFileName(Context context, int id, boolean isRemote) {
        try {
            if (isRemote) {
                // download file from here and save it in storage.
                return Http.address("https://chat-media.example/assets/audios/voice" + id + ".amr");
            } else {
                // Sent and downloaded voice files go in the app's external files directory under
                // DIRECTORY_MUSIC, unlike the draft recordings in the cache.
                File parentDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                parentDirectory.mkdirs();
                File audioFile = new File(parentDirectory, "voice" + id + ".amr");
                return audioFile.getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Downloads one audio file behind a blocking progress dialog, then runs a callback on the UI
     * thread.
     */
    public static class AttachDownloader extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Context> mContext;
        private String mUrlString;
        private File mDestination;
        private Runnable mAfterDownload;
        private ProgressHelper progressHelper;

        public static void download(Context context, String urlString, File destination, Runnable afterDownload) {
            try {
                AttachDownloader downloader = new AttachDownloader();
                // The context is held weakly so a pending download doesn't keep the screen in
                // memory.
                downloader.mContext = new WeakReference<>(context);
                downloader.mUrlString = urlString;
                downloader.mDestination = destination;
                downloader.mAfterDownload = afterDownload;
                // Each download gets its own thread. shutdown() lets the task already queued
                // finish and then lets the thread end.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                downloader.executeOnExecutor(executor);
                executor.shutdown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download, so the dialog appears before the
            // background work starts.
            progressHelper = ProgressHelper.get(mContext.get());
            progressHelper.show("Downloading Audio. Please wait...");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return Http.saveHttpsUrl(mUrlString, mDestination.getAbsolutePath(), null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressHelper.hide();
            // The callback runs only when saveHttpsUrl reports success; on failure the dialog
            // simply closes.
            if (success && mAfterDownload != null) {
                mAfterDownload.run();
            }
        }
    }

    /**
     * Runs on the UI thread and reschedules itself every second while the shared player it started
     * with is playing. On each run it copies that player's position onto the seek bar.
     */
    public static void listenProgress(Activity context, SeekBar seekBar) {
        // new Handler() binds to the calling thread's looper, so this must be called from the UI
        // thread, as OnMediaClick does.
        Handler mHandler = new Handler();
        // The player is captured at call time, so when a new tap replaces the shared player, the
        // old loop stops instead of driving the bar.
        final MediaPlayer player = ChatHelper.MEDIA_PLAYER_OBJ;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // updating progress bar
                try {
                    if (player != null && player.isPlaying()) {
                        seekBar.setProgress(player.getCurrentPosition());
                        // running this again after one second
                        mHandler.postDelayed(this, 1000);
                    }
                } catch (Exception ex) {
                    Log.d("mHandler run err", ex.toString());
                }
            }
        });
    }

    /**
     * Click listener for one message row's play button. It switches that row between playing and
     * paused, and stops whichever other row was playing.
     */
    public static class OnMediaClick implements View.OnClickListener {
        Activity mContext;
        ImageView mImgPlay;
        SeekBar mSBAudio;
        int mPosition;
        ArrayList<Table_OrderMessages> mItems;
        RecyclerListAdapter mAdapter;

        public OnMediaClick(Activity context, ImageView imgPlay, SeekBar SBAudio, int position, ArrayList<Table_OrderMessages> items, RecyclerListAdapter adapter) {
            mContext = context;
            mImgPlay = imgPlay;
            mSBAudio = SBAudio;
            mPosition = position;
            mItems = items;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // The local path comes from the row's server id, the same path a sent recording is
            // moved to.
            final File audioFile = new File(getAudioFileName(mContext, mItems.get(mPosition).getFieldInt("id"), false));
            if (!audioFile.exists() || !audioFile.isFile()) {
                String url = getAudioFileName(mContext, mItems.get(mPosition).getFieldInt("id"), true);
                // If the file is missing it is downloaded to that path, and the click is then
                // replayed so playback starts once the file exists.
                AttachDownloader.download(mContext, url, audioFile, () -> {
                    mAdapter.notifyDataSetChanged();
                    if (audioFile.exists()) {
                        onClick(v);
                    }
                });
                return;
            }
            // For example, if row 3 is playing and row 5 is tapped, row 3 is marked "F" and
            // redrawn so its icon goes back to play.
            if (mLastPlayedIndex >= 0 && mLastPlayedIndex != mPosition) {
                mItems.get(mLastPlayedIndex).getData().put("playing", "F");
                mAdapter.notifyItemChanged(mLastPlayedIndex);
            }
            // A row counts as playing only when its "playing" flag is "T"; a missing flag counts
            // as stopped.
            if (!mItems.get(mPosition).getData().containsKey("playing") || !mItems.get(mPosition).getData().getAsString("playing").equals("T")) {
                try {
                    if (MEDIA_PLAYER_OBJ != null) {
                        // Releasing the shared player stops any other row's audio before the new
                        // one starts.
                        MEDIA_PLAYER_OBJ.release();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    MEDIA_PLAYER_OBJ = new MediaPlayer();
                    // below line is use to set our
                    // url to our media player.
                    MEDIA_PLAYER_OBJ.setDataSource(audioFile.getAbsolutePath());

                    // below line is use to prepare
                    // and start our media player.
                    MEDIA_PLAYER_OBJ.prepare();
                    // The duration is in milliseconds, the same unit getCurrentPosition returns,
                    // so the bar's max and progress line up.
                    int duration = MEDIA_PLAYER_OBJ.getDuration();
                    mSBAudio.setMax(duration);
                    MEDIA_PLAYER_OBJ.start();
                    // The progress loop starts after start(), because it ends on its first run if
                    // the player is not yet playing.
                    ChatHelper.listenProgress(mContext, mSBAudio);
                    MEDIA_PLAYER_OBJ.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // When the clip ends, the row and the shared index are reset and the
                            // whole list redraws.
                            mLastPlayedIndex = -1;
                            mItems.get(mPosition).setField("playing", "F");
                            mImgPlay.setImageResource(R.drawable.img_play);
                            mSBAudio.setProgress(0);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    mLastPlayedIndex = mPosition;
                    mItems.get(mPosition).setField("playing", "T");
                    mImgPlay.setImageResource(R.drawable.img_pause);
                } catch (Exception e) {
                    // on below line we are handling our exception.
                    e.printStackTrace();
                }
            } else {
                // Pausing clears the flag, so the next tap on this row goes through the branch
                // above and starts again from the beginning.
                if (MEDIA_PLAYER_OBJ != null) {
                    MEDIA_PLAYER_OBJ.pause();
                }
                mLastPlayedIndex = -1;
                mItems.get(mPosition).getData().put("playing", "F");
                mImgPlay.setImageResource(R.drawable.img_play);

                mAdapter.notifyItemChanged(mPosition);
            }
        }
    }
}
