/*
 * Runs a hands-free voice session over reminders: a reminder is read aloud, a spoken command is
 * recognized and classified by SpeechSynthesis, confirmed aloud, and then carried out after a
 * short window in which the user can still say stop or continue. Control moves through callbacks
 * from startWizard to nextSpeech, nextListen, the recognizer delegate, nextProcess and
 * processCommand, then through a countdown into processCommandAfter, and through moveAndSpeak back
 * to nextSpeech. Shared flags such as aborted, waitingForStop and avoidOnError make late callbacks
 * do nothing once the session has moved on. stopWithSuccess and stopWithError restore the adapter
 * list on the UI thread and report to OnEvents.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selvavia.speech.synthesis.ModuleManager;
import com.selvavia.speech.synthesis.SpeechSynthesis;
import com.selvavia.speech.synthesis.SynthesisData;
import com.selvavia.speech.synthesis.SynthesisListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewBase;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.TestMode;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionException;
import net.gotev.speech.TextToSpeechCallback;
import net.gotev.speech.ui.SpeechProgressView;

/**
 * Extends _VoiceHelper and overrides start, stop and resumeEx. Most steps catch their own
 * exceptions, so a failure usually ends in a retry, a stopWithError call or nothing at all, rather
 * than propagating.
 */
public class ReminderVoiceHelper extends _VoiceHelper {
    /**
     * Held weakly so the helper does not keep the reminder view alive. Once the view is collected,
     * get() returns null and the calls on it throw inside the surrounding try blocks.
     */
    private final WeakReference<ReminderViewBase> mReference;
    private final Settings mSettings;
    /**
     * Plays the ringtone before the first reading. start replaces it, and stopListening stops and
     * releases it before each recognition. A released player is therefore normal here, and later
     * calls on it are wrapped to ignore the resulting exceptions.
     */
    private MediaPlayer mMediaPlayer;
    private SpeechProgressView mSpeechProgressView;
    private TextView mTextSpeechStatus;
    /**
     * Snapshot of the adapter's reminders for this session. While a reminder is read, the adapter
     * list is narrowed to that one item; beforeStop copies this list back so the full list returns
     * when the session ends.
     */
    public ArrayList<ContentValues> alReminders;
    public OnEvents mOnEvents;
    /**
     * Index into alReminders of the reminder being read and acted on. Only startWizard (which sets
     * it to 0) and moveAndSpeakEx (after its one-second delay) change it.
     */
    public int mCurrentPosition = 0;
    public SpeechSynthesis mSpeechSynthesis;
    /**
     * Counts consecutive retries without a usable result. nextSpeech ends the session with
     * "Timeout" once the count is above 3, so four retries pass and the fifth failure stops. A
     * non-empty recognition result resets it.
     */
    public int mSorryCount = 0;
    /**
     * While true, getCurrentItemText adds the greeting, the count, category, title, description
     * and memo. It is cleared after the first reading, so reminders reached by next, previous or
     * repeat get the shorter form.
     */
    public boolean addCountData = true;
    /**
     * Chooses nextSpeech's branch. False means the current reminder still has to be read; true
     * means a call to nextSpeech is a retry after a failed or unrecognized command.
     */
    public boolean reminderContentSpoken = false;
    /**
     * Set when the device is offline or nextProcess throws. The next nextListen then ends the
     * session with "Init Error" instead of listening again.
     */
    public boolean errorFound = false;
    /**
     * Checked at the top of most callbacks. Timers, players and recognizer events that fire after
     * stop, or after the countdown has committed to an action, then return without effect.
     */
    public boolean aborted = false;
    public boolean started = false;
    /**
     * Marks a session that has ended or was stopped. resume and resumeEx test it together with
     * started to choose between listening again and a fresh start.
     */
    public boolean stoped = false;
    /**
     * While true, the recognizer delegate drops results, partial results and errors. It is set
     * once a command has been classified and again before a committed action runs; nextListen
     * clears it when a new recognition begins.
     */
    public boolean avoidOnError = false;
    /**
     * Copy of the last classified command. processCommand reads it, and processCommandAfter reads
     * it again when the confirmation window closes. A stop command during the window sets it to
     * null.
     */
    SynthesisData mSynthesisData = null;
    /**
     * One-second timer for delayed listening and for the pause before the next reminder is read.
     * Each creation site cancels the previous timer first, so only the latest delay can fire.
     */
    private CountDownTimer mCountDownTimerSpeech = null;
    /**
     * True during the window after a confirmation is spoken, while the chosen action is pending.
     * It routes classified speech to processCommandWaiting, adds the stop hint to the status text,
     * and turns recognizer silence into a quiet relisten.
     */
    public boolean waitingForStop = false;
    /**
     * Time of the latest speech activity. The confirmation countdown keeps extending itself while
     * this is less than 4000 ms old.
     */
    public long lastListenedTimeInMillis = 0;
    /**
     * Length of the confirmation countdown in milliseconds. It starts at 2500; the countdown's own
     * extension sets it to 1000, and that value then also applies to later windows of this helper.
     */
    public long milliSecondInFuture = 2500;
    /**
     * Runs the confirmed action through processCommandAfter when it expires. A stop or continue
     * command cancels it, as do listen, moveAndSpeak and stop.
     */
    public CountDownTimer mAfterCommandCountDown = null;
    /**
     * General callback for prompts and readings. When the speech finishes it starts listening;
     * when the speech fails it ends the session.
     */
    public TextToSpeechCallback mTextToSpeechCallback;

    /**
     * Receives recognizer events for nextListen. It turns results into nextProcess calls and turns
     * errors into retries or an end of the session.
     */
    public SpeechDelegate mSpeechDelegate;

    /**
     * The view supplies the context, database and adapter and must not be null here.
     * speechProgressView and textViewSpeechStatus may be null; setText and the progress calls
     * check for that.
     */
    public ReminderVoiceHelper(ReminderViewBase reminderViewBase, SpeechProgressView speechProgressView, TextView textViewSpeechStatus, OnEvents onEvents) {
        mReference = new WeakReference<>(reminderViewBase);
        mSettings = new Settings(reminderViewBase.context, reminderViewBase.Db);
        mMediaPlayer = new MediaPlayer();
        mSpeechProgressView = speechProgressView;
        mTextSpeechStatus = textViewSpeechStatus;
        alReminders = new ArrayList<>();

        mOnEvents = onEvents;
        mTextToSpeechCallback = new TextToSpeechCallback() {
            @Override
            public void onStart() {
                // Records speech activity for the age check in startTimer's countdown.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            @Override
            public void onCompleted() {
                // nextListen first stops the player and recognizer, then checks call state,
                // earlier errors and connectivity before opening the microphone.
                nextListen();
            }

            @Override
            public void onError() {
                // A failed prompt ends the session instead of moving on to listening.
                stopWithError("TextToSpeechCallback failed");
            }

            @Override
            public void customStart() {
            }
        };

        mSpeechDelegate = new SpeechDelegate() {
            // Set by an error and cleared when speech starts or the recognizer is ready. A result
            // delivered after an error in the same round is therefore ignored.
            private boolean afterError = false;

            public void onSpeechRmsChanged(float rmsdB) {

            }

            public void onStartOfSpeech() {
                afterError = false;
            }

            public void onSpeechResult(String result) {
                // The timestamp is updated even when the result is then ignored, so any heard
                // speech extends an open confirmation window.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();

                if (avoidOnError) return;

                if (!afterError) {
                    // An empty result leaves the retry count alone, because nextProcess sends it
                    // to nextSpeech(false), which counts it.
                    if (result != null && !result.isEmpty())
                        mSorryCount = 0;
                    // Stopping before processing releases the player and the speech library and
                    // resets the progress animation before classification starts.
                    stopListening();
                    setText(result);
                    nextProcess(result);
                }
            }

            @Override
            public void onSpeechPartialResults(List<String> results) {
                if (avoidOnError) return;

                // Partial results are joined with spaces and shown only as status text; they are
                // never classified.
                StringBuilder str = new StringBuilder();
                for (String res : results) {
                    str.append(res).append(" ");
                }
                setText(str.toString());
            }

            @Override
            public void onError(int errorCode) {
                if (avoidOnError) return;

                // Marks the error so that onSpeechResult drops a result arriving right after it in
                // the same round.
                afterError = true;
                stopListening();
                // Only speech timeout and no match are retried. Every other recognizer error ends
                // the session through stopWithError.
                if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                    // Inside the confirmation window, silence does not count as a retry. Listening
                    // resumes after one second, and the refreshed timestamp keeps the countdown
                    // extending. Example: a silence error at 2000 ms and a countdown ending at
                    // 2500 ms give an age of 500 ms, below 4000, so the countdown waits another
                    // 1000 ms.
                    if (waitingForStop) {
                        waitingForStop = true;
                        nextListenDelayed();
                        lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                    } else {
                        // By the time the recognizer runs, reminderContentSpoken is true. This
                        // call is therefore a retry that raises mSorryCount and relistens after
                        // one second without speaking an apology.
                        nextSpeech(false);
                    }
                } else {
                    stopWithError(SpeechRecognitionException.getMessage(errorCode));
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                // Clearing afterError here re-enables results for the new round even if speech
                // never starts.
                setText("Listening, please speak...");
                afterError = false;
            }
        };

        // Sets the bar heights, spacing and radii of the listening animation; these values only
        // affect its appearance.
        if (mSpeechProgressView != null) {
            mSpeechProgressView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            mSpeechProgressView.setCircleRadiusInDp(2);
            mSpeechProgressView.setSpacingInDp(2);
            mSpeechProgressView.setIdleStateAmplitudeInDp(2);
            mSpeechProgressView.setRotationRadiusInDp(10);
        }


        // Calls SpeechAndVoice.initIf with the view's context here. possible, start, startWizard
        // and nextListen call it again before speech is used.
        SpeechAndVoice.initIf(mReference.get().context);
    }

    /**
     * A session is possible when the speech library initializes and isOnline reports a connection.
     * Any exception, including one from a collected view, gives false.
     */
    public boolean possible() {
        boolean possible;
        try {
            SpeechAndVoice.initIf(mReference.get().context);
            possible = isOnline();
        } catch (Exception e) {
            possible = false;
        }
        return possible;
    }

    /**
     * True only when the REMINDER_VOICE_COMMAND setting is on (default true) and the record
     * permission is granted for the fragment's activity. A missing view, fragment or activity
     * makes it false through the caught exception.
     */
    public boolean enabled() {
        boolean enabled = false;
        try {
            enabled = mSettings.getSettingBoolean("REMINDER_VOICE_COMMAND", true) &&
                    PermissionManager.hasSelfPermission(mReference.get().mFragment.getActivity(), PermissionManager.PERMISSION_RECORD);
        } catch (Exception ignored) {

        }
        return enabled;
    }

    @Override
    public void start() {
        // The plain start plays the ringtone before the first reading.
        start(true);
    }

    /**
     * The reminders are copied into alReminders before anything else narrows the adapter list, so
     * the session works on a snapshot. Any exception here stops the session with an error.
     */
    public void start(boolean playRingtone) {
        try {
            SpeechAndVoice.initIf(mReference.get().context);

            // A new session clears the stop flags so its own callbacks are not ignored, and it
            // marks started so that stop and beforeStop act.
            waitingForStop = false;
            stoped = false;
            aborted = false;
            started = true;
            setText("");

            alReminders.clear();
            CustomAdapter.merge(mReference.get().mReminderAdapter.alReminders, alReminders);

            // With the ringtone, reading begins only after the ringtone completes or fails.
            // Playback itself starts in onPrepared. A stop in between sets aborted, so none of
            // these listeners starts the wizard.
            if (playRingtone) {
                Uri alert = mSettings.getRingtone("REMINDER_RINGTONE", AudioManager.STREAM_NOTIFICATION);
                try {
                    // The previous player may already be released by stopListening or by a
                    // listener, so failures here are expected and ignored.
                    mMediaPlayer.release();
                } catch (Exception ignored) {
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(ActivityEx.appContext, alert);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mMediaPlayer.release();
                        } catch (Exception ignored) {
                        }

                        if (aborted) return;
                        startWizard(true);
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            mMediaPlayer.release();
                        } catch (Exception ignored) {
                        }
                        // A playback error still starts the wizard, so a broken ringtone does not
                        // block the session. Returning true marks the error handled, which keeps
                        // MediaPlayer from also calling onCompletion and starting the wizard a
                        // second time.
                        if (aborted) return true;
                        startWizard(true);
                        return true;
                    }
                });
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (aborted) return;
                        mp.seekTo(0);
                        mp.start();
                    }
                });
                mMediaPlayer.prepare();
            } else {
                // Without the ringtone, startWizard passes false on to nextSpeech. nextSpeech then
                // goes straight to listening without reading the reminder aloud.
                startWizard(playRingtone);
            }
        } catch (Exception e) {
            // Errors from the ringtone lookup, the data source or prepare end the session through
            // OnEvents.onError with the exception text.
            stopWithError(e.toString());
        }
    }

    /**
     * Only a started session is marked aborted and stopped and has its adapter list restored. The
     * timers and the synthesis run are cancelled in every case. All failures are swallowed, so
     * stop can be called at any point.
     */
    @Override
    public void stop() {
        try {
            waitingForStop = false;

            if (started) {
                aborted = true;
                stoped = true;
                try {
                    mMediaPlayer.stop();
                } catch (Exception ignored) {
                }
                try {
                    mMediaPlayer.release();
                } catch (Exception ignored) {
                }

                // Runs while started is still true. It puts the whole snapshot back into the
                // adapter in place of the single reminder shown during reading.
                beforeStop();

                SpeechAndVoice.stop();
            }

            try {
                if (mCountDownTimerSpeech != null) {
                    mCountDownTimerSpeech.cancel();
                }
            } catch (Exception ignored) {
            }

            try {
                if (mAfterCommandCountDown != null) {
                    mAfterCommandCountDown.cancel();
                }
            } catch (Exception ignored) {
            }

            if (mSpeechSynthesis != null) {
                mSpeechSynthesis.abort();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears aborted so the delayed listen can run. A session still in progress cancels its timers
     * and synthesis and listens again without rereading the reminder. Otherwise a new session
     * starts without the ringtone, and on that path the first reading is skipped as well.
     */
    @Override
    public void resumeEx() {
        try {
            waitingForStop = false;
            aborted = false;

            // Stopping the speech library first discards any recognition or speech left from
            // before the pause.
            SpeechAndVoice.stop();

            if (started && !stoped) {
                try {
                    if (mCountDownTimerSpeech != null) {
                        mCountDownTimerSpeech.cancel();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (mAfterCommandCountDown != null) {
                        mAfterCommandCountDown.cancel();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (mSpeechSynthesis != null) {
                        mSpeechSynthesis.abort();
                    }
                } catch (Exception ignored) {
                }

                listen();
            } else {
                start(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like resumeEx, except that it leaves aborted as it is and starts a fresh session with
     * the ringtone. If aborted is still true mid-session, the delayed listen scheduled by listen
     * returns without starting the recognizer.
     */
    public void resume() {
        try {
            waitingForStop = false;

            SpeechAndVoice.stop();

            if (started && !stoped) {
                try {
                    if (mCountDownTimerSpeech != null) {
                        mCountDownTimerSpeech.cancel();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (mAfterCommandCountDown != null) {
                        mAfterCommandCountDown.cancel();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (mSpeechSynthesis != null) {
                        mSpeechSynthesis.abort();
                    }
                } catch (Exception ignored) {
                }

                listen();
            } else {
                start(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the recognizer and both timers, then schedules a fresh listen one second later. The
     * timers are cancelled without a null check; the resulting exception is caught by its own try,
     * so the remaining steps still run.
     */
    public void listen(){
        try {
            stopListening();
            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            nextListenDelayed();

        } catch (Exception ignored) {
        }
    }

    /**
     * Makes the progress view visible. In the confirmation window the status shows the stop hint
     * above the text, rendered as HTML; otherwise an empty string shows "please wait".
     */
    private void setText(String str) {
        try {

            if (mSpeechProgressView != null) mSpeechProgressView.setVisibility(View.VISIBLE);
            if (mTextSpeechStatus != null) {
                if (waitingForStop) {
                    mTextSpeechStatus.setText(Html.fromHtml("Say <strong>stop, cancel</strong> to interrupt.<br>" + str));
                } else {
                    mTextSpeechStatus.setText((str.isEmpty() ? "please wait" : str));
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the per-session counters and moves to the first reminder. It applies the stored voice
     * speed and volume and switches text-to-speech to QUEUE_FLUSH, so each new utterance replaces
     * whatever is still queued.
     */
    private void startWizard(boolean playRingtone) {
        try {
            aborted = false;
            mSorryCount = 0;
            mCurrentPosition = 0;
            addCountData = true;
            reminderContentSpoken = false;
            errorFound = false;

            SpeechAndVoice.initIf(mReference.get().context);
            Preferences.setVoiceSpeedAndVolume(mSettings);
            Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);
            nextSpeech(true, playRingtone);
        } catch (Exception ignored) {
        }
    }

    /**
     * step is relative: 1 is next, -1 is previous, and 0 means the current reminder was
     * acted on. Only 0 wraps around. With 3 reminders at index 2, a step of 1 gives 3, which is
     * out of range, so "No more reminders" is spoken and listening restarts.
     */
    private void moveAndSpeak(final int step) {
        try {
            stopListening();
            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            // The list is empty after snooze_all clears the snapshot. With step 0, the update is
            // announced, and the session then ends successfully and the view is refreshed once the
            // announcement finishes or fails. Other steps end without speaking.
            if (alReminders.size() == 0) {
                if (step == 0) {
                    Speech.getInstance().say("Reminder Updated. ", new TextToSpeechCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCompleted() {
                            mSorryCount = 0;
                            stoped = false;
                            aborted = false;
                            waitingForStop = false;
                            stopWithSuccess();
                            try {
                                mReference.get().refreshView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                            mSorryCount = 0;
                            stoped = false;
                            aborted = false;
                            waitingForStop = false;
                            stopWithSuccess();
                            try {
                                mReference.get().refreshView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void customStart() {
                        }
                    });
                } else {
                    mSorryCount = 0;
                    stoped = false;
                    aborted = false;
                    waitingForStop = false;
                    stopWithSuccess();
                }
                return;
            }

            // With step 0, newPos equals mCurrentPosition, so the wrap only matters if the list is
            // now shorter than the position; it then goes to 0, or to the last index when
            // negative. Next and previous are not wrapped: at index 0, a step of -1 gives -1, and
            // the apology branch runs.
            int newPos = mCurrentPosition + step;
            if (step == 0) {
                if (newPos < 0) {
                    newPos = alReminders.size() - 1;
                } else if (newPos >= alReminders.size()) {
                    newPos = 0;
                }
            }
            final int finalNewPos = newPos;
            if (newPos >= 0 && newPos < alReminders.size()) {
                if (step == 0) {
                    // After an action the update is announced first. moveAndSpeakEx runs on
                    // completion or on error, so a failed announcement still moves on.
                    Speech.getInstance().say("Reminder Updated. ", new TextToSpeechCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCompleted() {
                            moveAndSpeakEx(finalNewPos, step);
                        }

                        @Override
                        public void onError() {
                            moveAndSpeakEx(finalNewPos, step);
                        }

                        @Override
                        public void customStart() {
                        }
                    });
                } else {
                    moveAndSpeakEx(finalNewPos, step);
                }
            } else {
                // Out of range, the position stays unchanged, and the apology is followed by
                // listening through mTextToSpeechCallback.
                mSorryCount = 0;
                stoped = false;
                aborted = false;
                waitingForStop = false;
                Speech.getInstance().say("Sorry, No more reminders, Please say again.", mTextToSpeechCallback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits one second, then makes pos current, clears the stop flags and the retry count, and
     * reads that reminder through nextSpeech. With QUEUE_FLUSH set in startWizard, the reading
     * replaces any short announcement still queued.
     */
    private void moveAndSpeakEx(final int pos, final int step) {
        try {
            try {
                if (mCountDownTimerSpeech != null) {
                    mCountDownTimerSpeech.cancel();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ignored) {

                }
            }

            try {
                mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {

                        mSorryCount = 0;
                        stoped = false;
                        aborted = false;
                        waitingForStop = false;

                        mCurrentPosition = pos;
                        mSorryCount = 0;
                        reminderContentSpoken = false;
                        errorFound = false;
                        nextSpeech(true);
                    }
                };
                mCountDownTimerSpeech.start();
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Retries and readings from command handling use the spoken path. Only startWizard passes
     * playRinger as false, and only when started without the ringtone.
     */
    private void nextSpeech(boolean speakError) {
        nextSpeech(speakError, true);
    }

    /**
     * The first call for a reminder shows only that reminder in the adapter and reads it. When
     * playRinger is false, it only schedules listening. Later calls are retries: after more than 3
     * earlier retries the session ends with "Timeout". Otherwise the count rises, and the retry is
     * a silent one-second relisten when speakError or playRinger is false, or a spoken apology
     * followed by listening.
     */
    private void nextSpeech(boolean speakError, boolean playRinger) {
        try {
            if (!reminderContentSpoken) {
                mSorryCount = 0;

                try {
                    // The adapter change runs on the UI thread and checks aborted there, because
                    // the session may have stopped before the runnable runs. alReminders.get
                    // throws on an empty list, and that exception is swallowed.
                    mReference.get().mFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (aborted) return;
                                mReference.get().mReminderAdapter.alReminders.clear();
                                mReference.get().mReminderAdapter.alReminders.add(alReminders.get(mCurrentPosition));
                                mReference.get().mReminderAdapter.raReminders.notifyDataSetChanged();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception ignored) {
                }

                setText("");
                if (playRinger) {
                    Speech.getInstance().say(getCurrentItemText(), mTextToSpeechCallback);
                } else {
                    nextListenDelayed();
                }
                // Both flags are set as soon as speaking starts, before its completion callback.
                // From here on, nextSpeech treats calls as retries until repeat or a move resets
                // reminderContentSpoken.
                addCountData = false;
                reminderContentSpoken = true;
            } else {
                setText("");
                // Example: counts of 0, 1, 2 and 3 each pass and are raised to 1 through 4. The
                // next failure sees 4, which is above 3, and stops the session.
                if (mSorryCount > 3) {
                    stopWithError("Timeout");
                } else {
                    mSorryCount++;
                    if (!speakError || !playRinger) {
                        try {
                            if (mCountDownTimerSpeech != null) {
                                mCountDownTimerSpeech.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                if (aborted) return;
                                nextListen();
                            }
                        };
                        mCountDownTimerSpeech.start();
                    } else {
                        Speech.getInstance().say("Sorry, Please say again.", mTextToSpeechCallback);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from a collected view or fragment, ends the session with
            // its text.
            stopWithError(e.toString());
        }
    }

    /**
     * Schedules nextListen one second later, skipped if the session is aborted by then. If the
     * timer cannot be created, nextSpeech(true) is used instead.
     */
    private void nextListenDelayed() {
        try {

            try {
                if (mCountDownTimerSpeech != null) {
                    mCountDownTimerSpeech.cancel();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ignored) {

                }
            }

            try {
                mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (aborted) return;
                        nextListen();
                    }
                };
                mCountDownTimerSpeech.start();
            } catch (Exception e) {
                e.printStackTrace();
                nextSpeech(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            nextSpeech(true);
        }
    }

    /**
     * The checks run in order. An active call or an earlier init error ends the session. Being
     * offline sets errorFound and speaks an apology; that apology's completion calls nextListen
     * again, which then stops with "Init Error". Going offline therefore ends the session after
     * one spoken notice.
     */
    private void nextListen() {

        stopListening();

        try {

            SpeechAndVoice.initIf(mReference.get().context);

            if (Receiver_CallsInOut.isCallActive(mReference.get().context) == true) {
                stopWithError("Call Active");
                return;
            }

            setText("");

            if (errorFound) {
                stopWithError("Init Error");
                return;
            }

            if (!isOnline()) {
                errorFound = true;
                Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", mTextToSpeechCallback);
                return;
            }

            try {
                // Starting to listen resets the stop flags and re-enables the recognizer callbacks
                // that avoidOnError muted.
                stoped = false;
                aborted = false;
                avoidOnError = false;

                // Any speech still playing is cut off before the microphone opens.
                Speech.getInstance().stopTextToSpeech();

                // Listening ends after 60000 ms without speech. The 100 ms transition delay is
                // passed to the library as given.
                Speech.getInstance().setStopListeningAfterInactivity(60000);
                Speech.getInstance().setTransitionMinimumDelay(100);
                Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);

            } catch (Exception e) {
                stopWithError(e.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the ringtone, resets the progress animation and stops the speech library. Only the
     * last call is unguarded, so an exception from SpeechAndVoice.stop reaches the caller's try
     * block.
     */
    private void stopListening() {
        try {
            mMediaPlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            mMediaPlayer.release();
        } catch (Exception ignored) {
        }

        try {
            if (mSpeechProgressView != null) mSpeechProgressView.onResultOrOnError();
        } catch (Exception ignored) {
        }

        SpeechAndVoice.stop();
    }

    /**
     * An empty result is a retry; otherwise the text is classified. onFinish mutes the recognizer
     * and sends the result to processCommandWaiting inside the confirmation window, or a copy of
     * it to processCommand outside the window. A synthesis error ends the session.
     */
    private void nextProcess(String text) {
        try {
            if (aborted) return;
            if (waitingForStop) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            if (text == null || text.isEmpty()) {
                nextSpeech(false);
            } else {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();

                mSpeechSynthesis = new SpeechSynthesis(mReference.get().context)
                        .setListener(new SynthesisListener() {
                            @Override
                            public void onStart() {
                                try {
                                    // The progress view is reset and switched to its end-of-speech
                                    // state 100 ms later, while classification runs.
                                    if (mSpeechProgressView != null) {
                                        mSpeechProgressView.onResultOrOnError();
                                        mSpeechProgressView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSpeechProgressView.onEndOfSpeech();
                                            }
                                        }, 100);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onFinish(SynthesisData data) {
                                try {
                                    if (aborted) return;
                                    // Muting the recognizer here makes the delegate drop any late
                                    // result, so it cannot start a second classification.
                                    avoidOnError = true;
                                    if (waitingForStop) {
                                        processCommandWaiting(data);
                                    } else {
                                        mSynthesisData = data.copy();
                                        if (mSynthesisData != null)
                                            processCommand();
                                        else
                                            nextSpeech(true);
                                    }
                                } catch (Exception ignored) {

                                }
                            }

                            @Override
                            public void onProgress(int percent) {
                            }

                            @Override
                            public void onError() {
                                stopWithError("Synthesis Error");
                            }
                        });
                mSpeechSynthesis.start(text);
            }
        } catch (Exception e) {
            // Setting errorFound means the spoken retry from nextSpeech(true) leads to nextListen
            // ending the session with "Init Error".
            errorFound = true;
            nextSpeech(true);
        }
    }

    /**
     * Handles speech heard during the confirmation window. A stop command cancels the pending
     * action and asks again. A continue command cancels the countdown and runs the action at once.
     * Anything else keeps the window open by listening again and restarting the countdown.
     */
    private void processCommandWaiting(SynthesisData synthesisData) {
        try {
            if (synthesisData != null && waitingForStop) {
                if (ModuleManager.isStopCommandEx(synthesisData.mSpecialCommand) == true) {
                    try {
                        mCountDownTimerSpeech.cancel();
                    } catch (Exception ignored) {
                    }
                    try {
                        mAfterCommandCountDown.cancel();
                    } catch (Exception ignored) {
                    }

                    stopListening();
                    mSynthesisData = null;
                    waitingForStop = false;
                    Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
                } else if (ModuleManager.isContinueCommandEx(synthesisData.mSpecialCommand) == true) {
                    try {
                        mCountDownTimerSpeech.cancel();
                    } catch (Exception ignored) {
                    }
                    try {
                        mAfterCommandCountDown.cancel();
                    } catch (Exception ignored) {
                    }
                    avoidOnError = true;
                    stopListening();
                    processCommandAfter();
                } else {
                    waitingForStop = true;
                    // Calling onCompleted directly reuses the window entry: listen again and
                    // restart the countdown. The countdown uses the shorter length in
                    // milliSecondInFuture if it was already extended once, and nothing happens if
                    // aborted is set.
                    textToSpeechCallback.onCompleted();
                }
            } else {
                // Null data, or data arriving after the window closed, only leads to listening
                // again.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                nextListen();
            }
        } catch (Exception e) {
            // On any exception the helper listens again instead of stopping.
            nextListen();
        }
    }

    /**
     * Handles a command heard outside the window. Exit ends the session, and stop asks again.
     * Next, previous and repeat act at once. Most other commands only speak a confirmation through
     * textToSpeechCallback, which opens the confirmation window, and the action itself runs later
     * in processCommandAfter. Unrecognized input is a retry.
     */
    private void processCommand() {
        try {
            if (waitingForStop == false && ModuleManager.isExitCommand(mSynthesisData.mSpecialCommand) == true) {
                // beforeStop runs here and again inside the UI runnable of stopWithSuccess; both
                // calls restore the same snapshot.
                beforeStop();
                stopWithSuccess();
                waitingForStop = false;
            } else if (waitingForStop == false && ModuleManager.isStopCommandEx(mSynthesisData.mSpecialCommand) == true) {
                waitingForStop = false;
                Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
            } else {

                // Treat the call and message modules as the matching special commands
                if (mSynthesisData.moduleFound()) {
                    switch (mSynthesisData.moduleID()) {
                        case 50:
                            mSynthesisData.mMainModule = null;
                            mSynthesisData.mSpecialCommand = "{call}";
                            break;
                        case 60:
                            mSynthesisData.mMainModule = null;
                            mSynthesisData.mSpecialCommand = "{sms}";
                            break;
                    }
                }

                if (mSynthesisData.specialFound() == true) {
                    switch (mSynthesisData.mSpecialCommand) {
                        case "{next}":
                            // Next and previous skip the confirmation window. The short
                            // announcement is followed by moveAndSpeak, whose reading one second
                            // later replaces it.
                            Speech.getInstance().say("Next Reminder");
                            moveAndSpeak(1);
                            return;
                        case "{previous}":
                            Speech.getInstance().say("Previous Reminder");
                            moveAndSpeak(-1);
                            return;
                        case "{completed}":
                        case "{complete}":
                            Speech.getInstance().say("Updating Reminder as Completed", textToSpeechCallback);
                            break;
                        case "{sms}":
                        case "{message}":
                            Speech.getInstance().say("Sending a Message", textToSpeechCallback);
                            break;
                        case "{call}":
                            // A call command with no extra words calls the reminder's own contact
                            // after confirmation. With extra words, the session ends, and
                            // Activity_VoiceGuide receives the text prefixed with "call " and the
                            // NO_CREATE flag, started for result with request code 999.
                            if (mSynthesisData.mProcessedText.isEmpty() == true) {
                                Speech.getInstance().say("Starting a Call", textToSpeechCallback);
                            } else {
                                stopWithSuccess();

                                Intent intent = new Intent(mReference.get().context, Activity_VoiceGuide.class);
                                intent.putExtra(Intent.EXTRA_TEXT, "call " + mSynthesisData.mProcessedText);
                                intent.putExtra("NO_CREATE", true);
                                mReference.get().mFragment.getActivity().startActivityForResult(intent, 999);

                            }
                            break;
                        case "{snooze}":
                            // With a spoken time, the confirmation names that time. Without one,
                            // it names the SNOOZE_DURATION setting, 10 minutes by default.
                            if (mSynthesisData.timeFound() == true)
                                Speech.getInstance().say("Snoozing Reminder till " + DateUtils.dateToStr(mSynthesisData.getTime()), textToSpeechCallback);
                            else
                                Speech.getInstance().say("Snoozing Reminder for " + mSettings.getSettingInt("SNOOZE_DURATION", 10) + " minutes", textToSpeechCallback);

                            // the snooze itself runs in processCommandAfter
                            break;
                        case "{snooze_all}":
                            Speech.getInstance().say("Snoozing all Reminders", textToSpeechCallback);
                            break;
                        case "{reminder_mylog}":
                            Speech.getInstance().say("Updating Reminder as Completed and Moving to My Logs", textToSpeechCallback);
                            break;
                        case "{reminder_toq}":
                            Speech.getInstance().say("Moving Reminder to Queue", textToSpeechCallback);
                            break;
                        case "{repeat}":
                        case "{pardon}":
                        case "{sorry}":
                            mSorryCount = 0;
                            // Clearing reminderContentSpoken makes nextSpeech read the current
                            // reminder again instead of counting a retry. addCountData stays
                            // false, so the short form is read.
                            reminderContentSpoken = false;
                            errorFound = false;
                            nextSpeech(true);
                            break;
                        default:
                            // Module 10 opens the voice guide options
                            if (mSynthesisData.moduleFound()) {
                                switch (mSynthesisData.moduleID()) {
                                    case 10:
                                        Intent intent = new Intent(mReference.get().context, Activity_VoiceGuide.class);
                                        intent.putExtra("OPTIONS", true);
                                        intent.putExtra("OPTION_ID", -4);
                                        intent.putExtra("NO_CREATE", true);
                                        mReference.get().mFragment.getActivity().startActivityForResult(intent, 999);
                                        // stop marks the session aborted, restores the adapter
                                        // list and cancels the timers once the options screen has
                                        // been requested.
                                        stop();
                                        return;
                                }
                            }

                            // Any other special command or module counts as unrecognized and
                            // becomes a retry.
                            nextSpeech(true);
                            break;
                    }
                } else if (mSynthesisData.timeFound() == true) {
                    // process Snoozing
                    Speech.getInstance().say("Snoozing Reminder till " + DateUtils.dateToStr(mSynthesisData.getTime()), textToSpeechCallback);
                } else {
                    nextSpeech(true);
                }
            }
        } catch (Exception e) {
            // An exception while handling the command also counts as a retry through
            // nextSpeech(true).
            nextSpeech(true);
        }
    }

    /**
     * Runs the confirmed action on the current reminder when the countdown expires or a continue
     * command arrives. Actions on one reminder finish with moveAndSpeak(0), which announces the
     * update and rereads the same position. Call and message end the session when the adapter
     * accepts them. Branches that keep listening reset aborted, because the countdown set it
     * before calling here.
     */
    private void processCommandAfter() {
        try {
            stopListening();
            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            // The ID is read first. An empty snapshot or a missing ID throws, and the catch block
            // turns that into a retry.
            final int reminderID = alReminders.get(mCurrentPosition).getAsInteger("ID");
            if (mSynthesisData != null) {
                String reminderType = alReminders.get(mCurrentPosition).getAsString("TYPE");

                if (mSynthesisData.specialFound() == true) {
                    switch (mSynthesisData.mSpecialCommand) {
                        case "{next}":
                            moveAndSpeak(1);
                            break;
                        case "{previous}":
                            moveAndSpeak(-1);
                            break;
                        case "{completed}":
                        case "{complete}":
                            mReference.get().mReminderAdapter.updateAReminder(reminderID, reminderType, false, "");
                            moveAndSpeak(0);
                            break;
                        case "{sms}":
                        case "{message}":
                            // The spoken text after the command becomes the message body; when
                            // there is none, the reminder's MEMO is used.
                            String memo = mSynthesisData.mProcessedText;
                            if ("".equals(memo))
                                memo = alReminders.get(mCurrentPosition).getAsString("MEMO");
                            // When sendMessageTo returns true the session ends. When it returns
                            // false, the helper says there is no number, asks for another command
                            // and listens.
                            if (mReference.get().mReminderAdapter.sendMessageTo(reminderID, alReminders.get(mCurrentPosition).getAsInteger("MSG_TYPE"), alReminders.get(mCurrentPosition).getAsString("CONTACT_URI"), -1, alReminders.get(mCurrentPosition).getAsString("DESCRIPTION"), memo, true, new Activity_ComposeMessages.AfterDialog() {
                                @Override
                                public void run(boolean sent) {
                                }
                            }) == true) {
                                stopWithSuccess();
                            } else {
                                waitingForStop = false;
                                aborted = false;
                                Speech.getInstance().say("No number to sms, please say a command now.", mTextToSpeechCallback);
                            }

                            break;
                        case "{call}":
                            // Before the call, the reminder's ID and the formatted number are
                            // stored in Receiver_CallsInOut.CallFromReminder. After the call, that
                            // entry is reset unless skipLog is set.
                            CommunicationUtils.CommunicationListener communicationListener = new CommunicationUtils.CommunicationListener() {
                                @Override
                                public boolean before(int direction, String communicatingWithNumber) {
                                    String phoneNumber = PhoneNumberCleaner.format(communicatingWithNumber);
                                    Receiver_CallsInOut.CallFromReminder.set(alReminders.get(mCurrentPosition).getAsInteger("ID"), phoneNumber);
                                    return false;
                                }

                                @Override
                                public void after(int direction, String communicatingWithNumber, boolean skipLog) {
                                    if (!skipLog) {
                                        Receiver_CallsInOut.CallFromReminder.reset();
                                    }
                                }
                            };

                            // As with the message branch, an accepted call ends the session, and a
                            // refused one asks for another command.
                            if (mReference.get().mReminderAdapter.callOrSMS(reminderID, -1, alReminders.get(mCurrentPosition).getAsString("CONTACT_URI"), alReminders.get(mCurrentPosition).getAsString("DESCRIPTION"), alReminders.get(mCurrentPosition).getAsString("MEMO"), true, null, communicationListener) == true) {
                                stopWithSuccess();
                            } else {
                                waitingForStop = false;
                                aborted = false;
                                Speech.getInstance().say("No number to call, please say a command now.", mTextToSpeechCallback);
                            }
                            break;
                        case "{snooze}":
                            // Snoozes until the spoken time when timeFound is true, otherwise for
                            // the SNOOZE_DURATION setting (default 10), then announces the update
                            // and rereads.
                            mReference.get().mFragment.snoozeReminder(reminderID, reminderType, mSynthesisData.timeFound(), "M", mSettings.getSettingInt("SNOOZE_DURATION", 10), DateUtils.getDateTimeStr(mSynthesisData.getTime()), true);
                            moveAndSpeak(0);
                            break;
                        case "{snooze_all}":
                            // beforeStop restores the full list before all reminders are snoozed.
                            // Clearing the snapshot makes moveAndSpeak(0) take its empty-list
                            // path, which announces the update and ends the session.
                            beforeStop();
                            mReference.get().mFragment.snoozeReminders(false);
                            alReminders.clear();

                            moveAndSpeak(0);
                            waitingForStop = false;
                            return;
                        case "{reminder_mylog}":
                            mReference.get().mReminderAdapter.updateAReminder(reminderID, reminderType, true, null);
                            moveAndSpeak(0);
                            break;
                        case "{reminder_toq}":
                            Reminder.moveReminder(mReference.get().context, reminderID, reminderType, true, true);
                            moveAndSpeak(0);
                            break;
                        default:
                            // Unknown commands lead back to listening. aborted must be cleared
                            // here, because the countdown set it.
                            waitingForStop = false;
                            aborted = false;
                            nextSpeech(true);
                            break;
                    }
                } else if (mSynthesisData.timeFound() == true) {
                    // A time with no special command is the implicit snooze that processCommand
                    // confirmed.
                    mReference.get().mFragment.snoozeReminder(reminderID, reminderType, mSynthesisData.timeFound(), "M", mSettings.getSettingInt("SNOOZE_DURATION", 10), DateUtils.getDateTimeStr(mSynthesisData.getTime()), true);
                    moveAndSpeak(0);
                } else {
                    waitingForStop = false;
                    aborted = false;
                    nextSpeech(true);
                }
            } else {
                waitingForStop = false;
                aborted = false;
                nextSpeech(true);
            }
        } catch (Exception e) {
            waitingForStop = false;
            aborted = false;
            nextSpeech(true);
        }
    }

    /**
     * Used for confirmations. When a confirmation finishes or fails, this callback opens the
     * window: it sets waitingForStop, starts listening and begins the countdown. customStart does
     * the same with a one-second delayed listen.
     */
    private TextToSpeechCallback textToSpeechCallback = new TextToSpeechCallback() {
        public void onStart() {
        }

        public void onCompleted() {
            if (aborted) return;
            waitingForStop = true;
            nextListen();
            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            startTimer();
        }

        public void onError() {
            onCompleted();
        }

        public void customStart() {
            if (aborted) return;
            waitingForStop = true;
            nextListenDelayed();
            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            startTimer();
        }

        // Replaces any running countdown. Each 500 ms tick cancels it if the session was aborted.
        // On expiry, if the window is open and speech activity was under 4000 ms ago, the
        // countdown restarts with 1000 ms. Otherwise it mutes the recognizer, sets aborted so
        // other callbacks stand down, and runs processCommandAfter.
        public void startTimer() {
            try {
                try {
                    if (mAfterCommandCountDown != null) {
                        mAfterCommandCountDown.cancel();
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                    }
                }

                try {
                    mAfterCommandCountDown = new CountDownTimer(milliSecondInFuture, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (aborted) cancel();
                        }

                        @Override
                        public void onFinish() {
                            // Example with nothing refreshing the timestamp: onCompleted stamps
                            // time 0 and the countdown runs 2500 ms. At 2500 the age is below
                            // 4000, so 1000 ms more; the same happens at 3500. At 4500 the age is
                            // 4500, so the action runs.
                            if (waitingForStop && ((DateUtils.getDateTime().getTime() - lastListenedTimeInMillis) < 4000)) {
                                milliSecondInFuture = 1000;
                                startTimer();
                            } else {
                                if (aborted) return;

                                avoidOnError = true;
                                aborted = true;
                                processCommandAfter();
                            }
                        }
                    };
                    mAfterCommandCountDown.start();
                } catch (Exception e) {
                    Log.e("callbackAfter", e.toString());
                    // If the countdown cannot be created, onCompleted restarts the whole window
                    // entry, including another attempt at the countdown.
                    onCompleted();
                }
            } catch (Exception e) {
                Log.e("callbackAfter", e.toString());
                onCompleted();
            }
        }
    };

    /**
     * Builds the text read for the current reminder; an empty list or an out-of-range position
     * gives an empty string. The long form, used while addCountData is true, adds the clock name,
     * the count, the position, category, title, description and memo. The short form adds the
     * position and the description, or the category when there is no description. Both end with
     * the prompt to speak after the beep.
     */
    private String getCurrentItemText() {
        String speakNow = "";
        if (alReminders.size() == 0 || mCurrentPosition < 0 || mCurrentPosition >= alReminders.size())
            return "";

        int count = alReminders.get(mCurrentPosition).getAsInteger("CURSOR_COUNT");
        int cursorPosition = alReminders.get(mCurrentPosition).getAsInteger("CURSOR_INDEX");

        speakNow = " Reminder ";
        if (addCountData) {
            //Speak Count as 1 Reminder only 1, or 2 Reminders as {number}
            String clockName = mSettings.getSetting("CLOCK_NAME", "Johnny");
            if (clockName != null && !clockName.equals(""))
                clockName = clockName + ", ";
            else
                clockName = "";

            speakNow = clockName + "You have " + ((count > 1) ? count + " Reminders." : "a Reminder") + ". \n";

        }

        speakNow = speakNow + ((count > 1) ? cursorPosition + " out of " + count + "\n" : "");

        if (addCountData) {
            String category = alReminders.get(mCurrentPosition).getAsString("CATG");
            speakNow = speakNow + (TextUtils.isEmpty(category) ? "" : category + ". ");

            String title = alReminders.get(mCurrentPosition).getAsString("NAME");
            title = (TextUtils.isEmpty(title) ? "" : numberPreparedForSpeech(title));
            speakNow = speakNow + (TextUtils.isEmpty(title) ? "" : title + ". ");

            String displayMessage = alReminders.get(mCurrentPosition).getAsString("DESCRIPTION");
            // The description is cut to 100 characters before numbers are spelled out. The memo
            // below is cut to 255 characters after that step, so the memo limit also counts the
            // added spaces and newlines.
            displayMessage = (TextUtils.isEmpty(displayMessage) ? "" : numberPreparedForSpeech(displayMessage.substring(0, (displayMessage.length() <= 100 ? displayMessage.length() : 100))));
            speakNow = speakNow + displayMessage + ".";

            String memo = alReminders.get(mCurrentPosition).getAsString("MEMO");
            memo = (TextUtils.isEmpty(memo) ? "" : numberPreparedForSpeech(memo));
            speakNow = speakNow + memo.substring(0, memo.length() <= 255 ? memo.length() : 255) + ".";
        } else {
            String displayMessage = alReminders.get(mCurrentPosition).getAsString("DESCRIPTION");
            displayMessage = (TextUtils.isEmpty(displayMessage) ? "" : numberPreparedForSpeech(displayMessage.substring(0, (displayMessage.length() <= 100 ? displayMessage.length() : 100))));

            if (TextUtils.isEmpty(displayMessage)) {
                displayMessage = alReminders.get(mCurrentPosition).getAsString("CATG");
            }
            speakNow = speakNow + (TextUtils.isEmpty(displayMessage) ? "" : displayMessage + ". ");
        }

        speakNow = speakNow + "Please say a command after the beep. ";

        // Cleared here as well, so a second call in the same session gives the short form.
        addCountData = false;
        return speakNow;
    }

    /**
     * Does nothing unless a session was started. Otherwise it replaces the adapter's list with the
     * whole snapshot and refreshes the list, undoing the single-item view used while reading. stop
     * calls it directly, and the stop methods call it from their UI-thread runnables.
     */
    private void beforeStop() {
        try {
            if (started == false) return;

            mReference.get().mReminderAdapter.alReminders.clear();
            if (alReminders.size() > 0) {
                for (int i = 0; i < alReminders.size(); i++) {
                    mReference.get().mReminderAdapter.alReminders.add(alReminders.get(i));
                }
            }
            mReference.get().mReminderAdapter.raReminders.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * stoped is set at once on the calling thread. Restoring the list and calling
     * OnEvents.onFinish wait for the UI thread, and both are skipped when there is no fragment or
     * activity.
     */
    private void stopWithSuccess() {
        try {
            stoped = true;
            mReference.get().mFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null)
                            mOnEvents.onFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like stopWithSuccess but reports the message through OnEvents.onError. Messages
     * include "Timeout", "Call Active", "Init Error", recognizer error texts and exception
     * strings.
     */
    private void stopWithError(final String message) {
        try {
            stoped = true;
            mReference.get().mFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null)
                            mOnEvents.onError(message);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }


    // Check internet
    private boolean isOnline() {
        // When TestMode does not allow it, the device counts as offline, and an exception while
        // checking counts as online. Otherwise the check needs an active network that is available
        // and connected.
        try {
            if (TestMode.isAllowed(mReference.get().context) == false) return false;
            ConnectivityManager cm = (ConnectivityManager) mReference.get().context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Callbacks to the owner of the session, both posted to the UI thread after the adapter list
     * is restored: onFinish after a successful end, onError with the reason for an error end.
     */
    public interface OnEvents {
        void onFinish();

        void onError(String message);
    }

    // Speak numbers
    public static String numberPreparedForSpeech(String text) {
        try {
            String result = text;
            ArrayList<ContentValues> alData = CommunicationUtils.extractNumbers(text, 10);
            if (alData != null && alData.size() > 0) {
                // Matches are replaced from last to first, so the indexes of earlier matches still
                // point at the right characters after later spans change length.
                for (int i = alData.size() - 1; i >= 0; i--) {
                    String strNumber = alData.get(i).getAsString("number");
                    if (strNumber.length() > 4)
                        strNumber = strNumber.substring(strNumber.length() - 4);
                    // The lookahead makes each matched character a digit, and each digit gets a
                    // trailing space. Example: a reported 5550100 becomes "0100", then "0 1 0 0 ",
                    // and after the zero replacement below, "zero 1 zero zero ".
                    strNumber = strNumber.replaceAll("(?=[0-9]+).", "$0 ");
                    int idx = alData.get(i).getAsInteger("index");
                    int idxEnd = alData.get(i).getAsInteger("indexEnd");
                    result = result.substring(0, idx) + "\n" + strNumber + "\n" + result.substring(idxEnd);
                }
            }
            // This replacement covers the whole text, not just the extracted numbers.
            result = result.replace("0", "zero");

            return result;
        } catch (Exception ignored) {
        }

        return text;
    }
}
