/*
 * Runs a spoken quick-reminder alarm: it plays the alarm ringtone from settings, then loops
 * through listening, parsing and acting until a command is carried out or the session ends.
 * Control runs from start through the ringtone callbacks to startWizard, nextSpeech and
 * nextListen, then the SpeechDelegate, nextProcess, processCommand and processCommandAfter, with
 * CountDownTimers and TTS callbacks linking the steps. Shared flags (aborted, stoped, started,
 * avoidOnError, waitingForStop, mSorryCount, errorFound) gate the callbacks, so late timer or
 * recognizer events return early after a stop. A snooze request opens a confirmation window in
 * which saying stop or continue decides whether the snooze is applied. init must run before any
 * start, resume or listen call.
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
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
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
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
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

public class QuickReminderVoiceHelper extends _VoiceHelper {
    //region VARIABLES
    private WeakReference<ActivityEx> mReference;
    /**
     * UI hooks that stopWithError and stopWithSuccess run on the UI thread.
     */
    public VoiceHelper.OnEvents mOnEvents;
    /**
     * TTS callback for prompts followed by a normal listen: completion calls nextListen and
     * failure ends the session.
     */
    public TextToSpeechCallback mTextToSpeechCallback;
    public SpeechSynthesis mSpeechSynthesis;
    /**
     * Parse result of the latest command heard outside the confirmation window; processCommand and
     * processCommandAfter both read its mSpecialCommand.
     */
    SynthesisData mSynthesisData = null;
    /**
     * Copy of the snooze command, kept so processCommandAfter can pass its time to snoozeAReminder
     * after later parses have run.
     */
    SynthesisData mLstSynthesisData = null;
    private SpeechProgressView mSpeechProgressView;
    NotificationAlert mNotificationAlert;
    private MediaPlayer mMediaPlayer;
    private VoiceHelper mParent;
    private Settings mSettings;
    private TextView mTextSpeechStatus;
    public SpeechDelegate mSpeechDelegate;
    /**
     * True until runnableForceVoice fires. While true, a finished ringtone is released and the
     * wizard starts; once false, the ringtone loops on completion.
     */
    public boolean mForceVoiceStartingOver = true;
    /**
     * Set on the first overflow of the retry count, so the session restarts with the ringtone once
     * and a second overflow ends it with "Timeout".
     */
    public boolean mForceVoiceStarted = false;
    /**
     * Non-null only while runnableForceVoice is pending; stopForceVoice clears it.
     */
    Handler handlerForceVoice;
    //endregion

    //region RUNNABLE
    Runnable runnableForceVoice = () -> {
        // Fires 5 seconds after the first ringtone starts if the tone is still playing: it cuts
        // the tone, switches later restarts to looping mode and begins listening, unless the
        // session was aborted in between.
        try {
            stopForceVoice();

            try {
                mMediaPlayer.stop();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            try {
                mMediaPlayer.release();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            if (aborted) return;

            // Clearing this makes a later restart from nextSpeech loop the ringtone instead of
            // cutting it after 5 seconds.
            mForceVoiceStartingOver = false;
            startWizard(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    //endregion

    //region FIELDS
    int playCount = 0;
    /**
     * One-shot 1-second timer that precedes each listen; nextSpeech and nextListenDelayed share
     * this one instance, and each cancels the previous timer.
     */
    private CountDownTimer mCountDownTimerSpeech = null;
    /**
     * True during the confirmation window after a snooze is announced; parse results then go to
     * processCommandWaiting, and setText shows the stop hint.
     */
    public boolean waitingForStop = false;
    /**
     * Time of the last heard speech or prompt start; the confirmation timer compares the clock
     * with it to decide whether to keep waiting.
     */
    public long lastListenedTimeInMillis = 0L;
    /**
     * Length of the next confirmation timer; it starts at 2500 ms and is set to 1000 ms for each
     * re-check.
     */
    public long milliSecondInFuture = 2500L;
    /**
     * Confirmation timer; when it ends without recent activity, the pending command is carried
     * out.
     */
    public CountDownTimer mAfterCommandCountDown = null;
    /**
     * TTS callback for the snooze announcement; instead of a plain listen, it opens the
     * confirmation window.
     */
    private TextToSpeechCallback textToSpeechCallback;
    //endregion

    //region INIT
    @Override
    public void init(VoiceHelper parent, ActivityEx activity, net.gotev.speech.ui.SpeechProgressView progress, TextView txtHeardSpeech, NotificationAlert notificationAlert) {
        // Creates the player, settings and all callbacks the other methods use; the view and text
        // arguments are also captured directly by the event handlers.
        mReference = new WeakReference<>(activity);
        mSettings = new Settings(mReference.get(), ActivityEx.Db);
        mMediaPlayer = new MediaPlayer();
        mSpeechProgressView = progress;
        mTextSpeechStatus = txtHeardSpeech;
        mParent = parent;
        mNotificationAlert = notificationAlert;

        //region onEvents
        mOnEvents = new VoiceHelper.OnEvents() {
            // onError stops the alert and restores the voice button, then starts the notification
            // alert with empty text if it has not started, otherwise stops it.
            @Override
            public void onError(String message) {
                try {
                    mNotificationAlert.stop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mParent.lvSpeechProgress.setVisibility(View.GONE);
                mParent.showHideVoiceButton(true);

                if (!mNotificationAlert.started) {
                    mNotificationAlert.setVoiceText("");
                    mNotificationAlert.start();
                    mNotificationAlert.started = true;
                } else {
                    mNotificationAlert.started = true;
                    mNotificationAlert.stop(true);
                }

                // A non-empty message swaps the button for the progress area showing the text,
                // e.g. stopWithError("Call Active") shows "Call Active"; an empty message leaves
                // the button visible.
                if (message != null && !message.isEmpty()) {
                    mParent.showHideVoiceButton(false);
                    mParent.lvSpeechProgress.setVisibility(View.VISIBLE);
                    txtHeardSpeech.setText(message);
                }

                progress.setVisibility(View.GONE);
            }

            // onFinish stops the alert through the init argument and marks it started, so a later
            // onError stops it rather than starting it, then hides the progress area.
            @Override
            public void onFinish() {
                try {
                    notificationAlert.stop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    mNotificationAlert.started = true;
                    mParent.lvSpeechProgress.setVisibility(View.GONE);
                    mParent.showHideVoiceButton(true);
                } catch (Exception e) {
                }
            }
        };
        //endregion

        //region mTextToSpeechCallback
        mTextToSpeechCallback = new TextToSpeechCallback() {
            @Override
            public void onStart() {
                // A prompt start counts as activity for the confirmation timer.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            @Override
            public void customStart() {

            }

            @Override
            public void onCompleted() {
                // Prompts using this callback (sorry, stop acknowledgement, no-internet) resume
                // listening. After the no-internet message, nextListen sees errorFound and ends
                // the session with "Init Error".
                nextListen();
            }

            @Override
            public void onError() {
                stopWithError("TextToSpeechCallback failed");
            }
        };
        //endregion

        //region TextToSpeechCallback textToSpeechCallback
        textToSpeechCallback = new TextToSpeechCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void customStart() {
                // customStart and onCompleted both open the confirmation window: waitingForStop is
                // set, a listen is scheduled (delayed here, immediate in onCompleted), the clock
                // is reset and the timer starts.
                if (aborted) return;

                waitingForStop = true;
                nextListenDelayed();
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                startTimer();
            }

            @Override
            public void onCompleted() {
                if (aborted) return;

                waitingForStop = true;
                nextListen();
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                startTimer();
            }

            @Override
            public void onError() {
                // A failed announcement is handled like a finished one, so the snooze still goes
                // through the confirmation window.
                onCompleted();
            }

            // Replaces any running confirmation timer with a new one lasting milliSecondInFuture
            // ms; it ticks every 500 ms, so an abort cancels it within half a second.
            public void startTimer() {
                try {
                    if (mAfterCommandCountDown != null)
                        mAfterCommandCountDown.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    mAfterCommandCountDown = new CountDownTimer(milliSecondInFuture, 500) {
                        public void onTick(long millisUntilFinished) {
                            if (aborted) cancel();
                        }

                        public void onFinish() {
                            // Example: the announcement finishes at t=0 and nothing is heard. At
                            // 2.5 s the gap is 2500 < 4000, so a 1 s timer re-arms; at 3.5 s it
                            // re-arms again; at 4.5 s the gap is 4500 and the command runs. Heard
                            // results and retried timeouts reset the clock and extend the window.
                            if (waitingForStop && DateUtils.getDateTime().getTime() - lastListenedTimeInMillis < 4000L) {
                                milliSecondInFuture = 1000L;
                                startTimer();
                            } else {
                                if (aborted)
                                    return;

                                // Setting both flags before the command runs makes pending
                                // recognizer results, errors and timers return early.
                                avoidOnError = true;
                                aborted = true;

                                processCommandAfter();
                            }
                        }
                    };
                    mAfterCommandCountDown.start();
                } catch (Exception e) {
                    Log.e("callbackAfter", e.toString());
                    // If the timer cannot be built, onCompleted relistens and tries building it
                    // again.
                    onCompleted();
                }
            }
        };
        //endregion

        //region SpeechDelegate
        mSpeechDelegate = new SpeechDelegate() {

            // True from a recognizer error until the next ready or start-of-speech event; a result
            // arriving meanwhile only updates the timestamp.
            private boolean afterError = false;

            @Override
            public void onStartOfSpeech() {
                afterError = false;
            }

            @Override
            public void onSpeechRmsChanged(float value) {

            }

            public void onSpeechPartialResults(List<String> results) {
                // Partial results are joined with spaces and shown live, unless avoidOnError has
                // been set.
                if (avoidOnError) return;
                StringBuilder str = new StringBuilder();
                for (String res : results) {
                    str.append(res).append(" ");
                }
                setText(str.toString());
            }

            @Override
            public void onSpeechResult(String results) {
                // Updated before the avoidOnError check, so late results still extend the
                // confirmation window.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                if (avoidOnError) return;

                if (!afterError) {
                    // A non-empty result resets the retry count, so only consecutive failures
                    // reach the limit in nextSpeech.
                    if (results != null && !results.isEmpty())
                        mSorryCount = 0;

                    // Recognition is stopped before the result is parsed.
                    stopListening();
                    setText(results);
                    nextProcess(results);
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                setText("Listening, please speak...");
                afterError = false;
            }

            @Override
            public void onError(int errorCode) {
                if (avoidOnError) return;

                afterError = true;

                stopListening();

                // Speech timeout and no match mean nothing usable was heard, so listening is
                // retried instead of ending the session.
                if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                    //start listening again when no speech found
                    if (waitingForStop) {
                        // Inside the confirmation window, a silent timeout relistens after 1 s and
                        // refreshes the clock without counting toward the retry limit.
                        waitingForStop = true;
                        nextListenDelayed();
                        lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                    } else {
                        // Outside the window, each silent attempt goes through nextSpeech, which
                        // counts it and waits 1 s silently before listening.
                        nextSpeech(false);
                    }
                } else {
                    // Any other recognizer error ends the session, passing the library's message
                    // for that code to onError.
                    stopWithError(SpeechRecognitionException.getMessage(errorCode));
                }
            }
        };
        //endregion

        //SpeechProgressView configure
        if (mSpeechProgressView != null) {
            mSpeechProgressView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            mSpeechProgressView.setCircleRadiusInDp(2);
            mSpeechProgressView.setSpacingInDp(2);
            mSpeechProgressView.setIdleStateAmplitudeInDp(2);
            mSpeechProgressView.setRotationRadiusInDp(10);
        }

        SpeechAndVoice.initIf(mReference.get());
    }
    //endregion

    //region HANDLERFORCEVOICE STUFF
    public void stopForceVoice() {
        // Cancels a pending force-voice runnable; with nothing pending it does nothing.
        try{
            if(handlerForceVoice != null) {
                handlerForceVoice.removeCallbacks(runnableForceVoice);
                handlerForceVoice = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void startForceVoice() {
        try {
            stopForceVoice();
            handlerForceVoice = new Handler();
            // The 5000 ms delay caps how long the first ringtone play runs before listening
            // starts.
            handlerForceVoice.postDelayed(runnableForceVoice, 5000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region START STOP BASIC
    @Override
    public void start() {
        start(true);
    }
    /**
     * With playRingtone true, the tone plays on the alarm stream and its callbacks start the
     * wizard; with false, the wizard starts at once. Any failure, such as a bad ringtone source,
     * ends with stopWithError.
     */
    public void start(boolean playRingtone) {
        try {
            playCount = 0;

            SpeechAndVoice.initIf(mReference.get());

            waitingForStop = false;

            // The flags are cleared here because nextSpeech also calls start for the forced
            // restart.
            stoped = false;
            aborted = false;
            started = true;

            setText("");

            if(playRingtone) {

                //RINGTONE PLAY
                Uri alert = mSettings.getRingtone("QREMINDER_RINGTONE", AudioManager.STREAM_ALARM);

                try {
                    // stopListening may already have released the old player; a new player is
                    // created either way.
                    mMediaPlayer.release();
                } catch (Exception ignored) {
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(ActivityEx.appContext, alert);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mediaPlayer) {
                        stopForceVoice();

                        // When mForceVoiceStartingOver is false the tone is replayed from the
                        // start, up to 20 times, and then the wizard begins. When it is true, the
                        // player is released and the wizard begins once the tone ends.
                        if (!mForceVoiceStartingOver) {
                            if (aborted) return;

                            // Example: when the 21st completion raises playCount to 21, the check
                            // passes, so the tone has played 21 times in all before the wizard
                            // starts.
                            playCount++;

                            if (playCount > 20) {
                                try {
                                    mediaPlayer.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                startWizard(true);
                                return;
                            }

                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        } else {

                            try {
                                mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (aborted) return;
                            startWizard(true);
                        }
                    }
                });

                // On a playback error the wizard starts without the tone; returning true marks the
                // error as handled for MediaPlayer.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        try {
                            mMediaPlayer.release();
                        } catch (Exception ignored) {

                        }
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

                        // The force-voice runnable is armed only while starting-over is true; in
                        // looping mode the tone is not cut.
                        if(mForceVoiceStartingOver)
                            startForceVoice();
                    }
                });

                // prepare blocks until the source loads; a failure lands in the outer catch and
                // ends the session.
                mMediaPlayer.prepare();
            } else {
                startWizard(playRingtone);
            }
        } catch (Exception e) {
            stopWithError(e.toString());
        }
    }
    @Override
    public void stop() {
        try {
            // Stops the tone. If a session was started, it marks the session aborted and stopped
            // so pending callbacks return early, then cancels both timers and any running parse.
            stopForceVoice();

            try {
                mMediaPlayer.stop();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            waitingForStop = false;

            if (started) {
                aborted = true;
                stoped = true;
                beforeStop();
                SpeechAndVoice.stop();
            }

            try {
                if (mCountDownTimerSpeech != null)
                    mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {

            }
            try {
                if (mAfterCommandCountDown != null)
                    mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {

            }
            if (mSpeechSynthesis != null)
                mSpeechSynthesis.abort();
        } catch (Exception ignored) {

        }
    }
    @Override
    public void resumeEx() {
        try {
            // Restarts without the ringtone if the session was stopped or never started; otherwise
            // it cancels the timers and the parse and listens again after 1 s. Unlike resume, it
            // clears aborted, so the delayed listen runs.
            waitingForStop = false;
            aborted = false;
            SpeechAndVoice.stop();

            if (stoped || !started) {
                start(false);
            } else {
                try {
                    if (mCountDownTimerSpeech != null)
                        mCountDownTimerSpeech.cancel();
                } catch (Exception ignored) {

                }
                try {
                    if (mAfterCommandCountDown != null)
                        mAfterCommandCountDown.cancel();
                } catch (Exception ignored) {

                }
                try {
                    if (mSpeechSynthesis != null)
                        mSpeechSynthesis.abort();
                } catch (Exception ignored) {

                }

                listen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void resume() {
        // Same as resumeEx, except that a restart plays the ringtone and aborted is left
        // unchanged; while aborted is set, nextListenDelayed skips the listen.
        try {
            waitingForStop = false;
            SpeechAndVoice.stop();

            if (stoped || !started) {
                start(true);
            } else {
                try {
                    if (mCountDownTimerSpeech != null)
                        mCountDownTimerSpeech.cancel();
                } catch (Exception ignored) {

                }
                try {
                    if (mAfterCommandCountDown != null)
                        mAfterCommandCountDown.cancel();
                } catch (Exception ignored) {

                }
                try {
                    if (mSpeechSynthesis != null)
                        mSpeechSynthesis.abort();
                } catch (Exception ignored) {

                }

                listen();
            }
        } catch (Exception ignored) {

        }
    }
    //endregion

    //region LISTEN
    public void listen() {
        try {
            // Stops recognition and the tone, cancels both timers (a null timer throws and is
            // ignored), then schedules a listen 1 s later.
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
    //endregion

    //region SET TEXT TO P PROGRESS BAR
    private void setText(String msg) {
        try {
            // If the progress view is null, the exception also skips the text update.
            mSpeechProgressView.setVisibility(View.VISIBLE);

            if (mTextSpeechStatus != null) {
                // During the confirmation window the message follows an HTML hint to say stop or
                // cancel; otherwise an empty message shows "please wait".
                if (waitingForStop) {
                    mTextSpeechStatus.setText(Html.fromHtml("Say <strong>stop, cancel</strong> to interrupt.<br>" + msg));

                } else {
                    mTextSpeechStatus.setText(msg.isEmpty() ? "please wait" : msg);
                }
            }
        } catch (Exception ignored) {

        }
    }
    //endregion

    //region START WIZARD
    private void startWizard(boolean playRingtone) {
        try {
            // Resets the abort flag, retry count and error flag, applies the stored voice speed
            // and volume, and makes new prompts replace queued ones.
            aborted = false;
            mSorryCount = 0;
            errorFound = false;

            SpeechAndVoice.initIf(mReference.get());
            Preferences.setVoiceSpeedAndVolume(mSettings);

            Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);

            // With its first argument false, nextSpeech speaks no sorry prompt, so the first
            // listen follows a silent 1 s pause.
            nextSpeech(false, playRingtone);
        } catch (Exception ignored) {

        }
    }
    //endregion

    //region NEXT SPEECH
    private void nextSpeech(boolean continueQuickRemindersQueue) {
        // Defaults showDialog to true, so nextSpeech(true) speaks "Sorry, Please say again." and
        // nextSpeech(false) waits silently.
        nextSpeech(continueQuickRemindersQueue, true);
    }
    private void nextSpeech(boolean continueQuickRemindersQueue, boolean showDialog) {
        try {
            setText("");

            // Example: startWizard sets the count to 0 and its nextSpeech raises it to 1; each
            // failed attempt adds one, so the fifth call sees 4. That call restarts once with the
            // ringtone or ends with "Timeout", giving four listens per round.
            if (mSorryCount > 3) {

                if(!mForceVoiceStarted) {
                    stopListening();
                    mForceVoiceStarted = true;
                    // Plays the ringtone again; startWizard later resets the count, and the next
                    // overflow ends the session.
                    start();
                } else {
                    stopWithError("Timeout");
                }
            } else {
                mSorryCount++;

                if (continueQuickRemindersQueue && showDialog) {
                    Speech.getInstance().say("Sorry, Please say again.", mTextToSpeechCallback);
                } else {
                    try {
                        if (mCountDownTimerSpeech != null)
                            mCountDownTimerSpeech.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            if (aborted) return;
                            nextListen();
                        }
                    };
                    mCountDownTimerSpeech.start();
                }
            }
        } catch (Exception e) {
            stopWithError(e.toString());
        }
    }
    //endregion

    //region NEXT LISTEN DELAYED
    private void nextListenDelayed() {
        // Replaces the shared 1 s timer, then listens when it ends unless the session was aborted;
        // if the timer cannot be built, it falls back to the sorry prompt.
        try {
            if (mCountDownTimerSpeech != null)
                mCountDownTimerSpeech.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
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
    }
    //endregion

    //region NEXT LISTEN
    private void nextListen() {
        // stopListening also releases the player and cancels the force-voice runnable. The
        // recognizer starts only after three checks pass: no active call, no earlier init error,
        // and a live connection.
        stopListening();

        try {
            SpeechAndVoice.initIf(mReference.get());

            if (Receiver_CallsInOut.isCallActive(mReference.get())) {
                stopWithError("Call Active");
                return;
            }

            setText("");

            if (errorFound) {
                stopWithError("Init Error");
                return;
            }

            // When offline, the message is spoken and errorFound is set; when it finishes,
            // mTextToSpeechCallback calls back here and the errorFound check ends the session with
            // "Init Error".
            if (!isOnline()) {
                String text = "Sorry, No Internet connection, Please connect to internet and try again.";

                errorFound = true;

                Speech.getInstance().say(text, mTextToSpeechCallback);
                return;
            }

            try {
                // A new listen makes callbacks valid again after an earlier abort, so the flags
                // are cleared here.
                stoped = false;
                aborted = false;
                avoidOnError = false;

                // Any prompt still speaking is cut before the recognizer starts.
                Speech.getInstance().stopTextToSpeech();

                Speech.getInstance().setStopListeningAfterInactivity(60000L); //60 seconds

                Speech.getInstance().setTransitionMinimumDelay(100L);

                Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);
            } catch (Exception exc) {
                stopWithError(exc.toString());
            }
        } catch (Exception ignored) {

        }
    }
    //endregion

    //region STOP LISTENING
    private void stopListening() {
        // Runs before every listen and on command exits; because it releases the player,
        // start(true) builds a new one.
        stopForceVoice();

        try {
            mMediaPlayer.stop();
        } catch (Exception ignored) {

        }

        try {
            mMediaPlayer.release();
        } catch (Exception ignored) {

        }

        try {
            if (mSpeechProgressView != null) {
                // Resets the progress animation.
                mSpeechProgressView.onResultOrOnError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SpeechAndVoice.stop();
    }
    //endregion

    //region NEXT PROCESS
    private void nextProcess(String result) {
        try {
            // A non-empty result goes to the parser, whose onFinish chooses the confirmation path
            // or the normal path; an empty result counts as a failed attempt through
            // nextSpeech(false).
            if (aborted) return;

            if (waitingForStop) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            if (result != null && !result.isEmpty()) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();

                mSpeechSynthesis = new SpeechSynthesis(mReference.get()).setListener(new SynthesisListener() {
                    @Override
                    public void onFinish(SynthesisData synthesisData) {
                        try {
                            if (aborted) return;

                            // Set before dispatch, so recognizer events arriving during command
                            // handling are ignored until nextListen clears the flag.
                            avoidOnError = true;

                            if (waitingForStop) {
                                // In the confirmation window the new parse is only inspected, not
                                // stored in mSynthesisData, so processCommandAfter still acts on
                                // the earlier command, e.g. {snooze}.
                                processCommandWaiting(synthesisData);
                            } else {
                                // A copy is stored so later parses cannot change this result; a
                                // null copy makes the user repeat.
                                mSynthesisData = synthesisData.copy();


                                if (mSynthesisData != null)
                                    processCommand();
                                else
                                    nextSpeech(true);
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    @Override
                    public void onStart() {
                        try {
                            if (mSpeechProgressView != null) {
                                mSpeechProgressView.onResultOrOnError();
                                // While parsing runs, the progress view is reset and switched to
                                // its end-of-speech state 100 ms later.
                                mSpeechProgressView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSpeechProgressView.onEndOfSpeech();
                                    }
                                }, 100L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onError() {
                        stopWithError("Synthesis Error");
                    }
                });
                mSpeechSynthesis.start(result);
            } else {
                nextSpeech(false);
            }
        } catch (Exception e) {
            // A failure setting up the parse sets errorFound, so after the sorry prompt the next
            // listen ends with "Init Error".
            errorFound = true;
            nextSpeech(true);
        }
    }
    //endregion

    //region PROCESS COMMAND WAITING
    private void processCommandWaiting(SynthesisData synthesisData) {
        try {
            // Stop cancels the pending command, clears mSynthesisData, closes the window and asks
            // again. Continue runs the pending command at once. Any other phrase restarts
            // listening and the timer. Null data or a closed window just relistens.
            if (synthesisData != null && waitingForStop) {
                if (ModuleManager.isStopCommandEx(synthesisData.mSpecialCommand)) {
                    try {
                        // Either timer may be null here; the exception is ignored.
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
                } else if (ModuleManager.isContinueCommandEx(synthesisData.mSpecialCommand)) {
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

                    textToSpeechCallback.onCompleted();
                }
            } else {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                nextListen();
            }
        } catch (Exception ignored) {
            nextListen();
        }
    }
    //endregion

    //region PROCESS COMMAND
    private void processCommand() {
        try {
            // Outside the window, exit and continue run at once and stop asks again; checks run in
            // this order, so a phrase matching several sets takes the first match.
            if (!waitingForStop && ModuleManager.isExitCommandEx(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;
                processCommandAfter();
                return;
            } else if (!waitingForStop && ModuleManager.isStopCommandEx(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;
                Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
                return;
            } else if (!waitingForStop && ModuleManager.isContinueCommand(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;
                processCommandAfter();
                return;
            }

            // A time with no keyword is treated as a snooze for that time.
            if (!mSynthesisData.specialFound() && mSynthesisData.timeFound())
                mSynthesisData.mSpecialCommand = "{snooze}";

            if (mSynthesisData.specialFound()) {
                switch (mSynthesisData.mSpecialCommand) {
                    case "{repeat}":
                    case "{pardon}":
                    case "{sorry}":
                        // Explicit repeat requests reset the count, so they never reach the retry
                        // limit.
                        mSorryCount = 0;
                        errorFound = false;
                        nextSpeech(true);
                        break;

                    // Call and reset are carried out without a confirmation window.
                    case "{call}":
                        waitingForStop = false;
                        processCommandAfter();
                        break;

                    case "{reset}":
                        waitingForStop = false;
                        processCommandAfter();
                        break;

                    case "{snooze}": {
                        // The snooze is not applied yet: the copy is kept and the time is spoken,
                        // and textToSpeechCallback then opens the confirmation window, whose timer
                        // or a continue applies it.
                        mLstSynthesisData = mSynthesisData.copy();
                        Speech.getInstance().say("Snoozing till" + DateUtils.getLocalTime(mSynthesisData.getTime()), textToSpeechCallback);
                        break;
                    }

                    default:

                        if (mSynthesisData.moduleFound()) {
                            // Module 10 hands off to Activity_VoiceGuide with these extras and
                            // request code 999, then stops this session.
                            if (mSynthesisData.moduleID() == 10) {
                                Intent intent = new Intent(mReference.get(), Activity_VoiceGuide.class);
                                intent.putExtra("OPTIONS", true);
                                intent.putExtra("OPTION_ID", -5);
                                intent.putExtra("NO_CREATE", true);

                                mReference.get().startActivityForResult(intent, 999);
                                stop();
                                return;
                            }

                        }


                        // Any other keyword or module gets the sorry prompt.
                        nextSpeech(true);
                }
            } else {
                nextSpeech(true);
            }
        } catch (Exception ignored) {
            nextSpeech(true);
        }
    }
    //endregion

    //region PROCESS COMMAND AFTER
    private void processCommandAfter() {
        try {
            // Carries out mSynthesisData's command on the hosting activity, which must be an
            // Activity_QuickReminderList for call, reset and snooze; each acts on reminder index
            // 0. Exit and continue leave through onBackPressed.
            waitingForStop = false;
            stopListening();

            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {

            }

            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {

            }

            if (ModuleManager.isExitCommandEx(mSynthesisData.mSpecialCommand)) {
                mReference.get().onBackPressed();
                return;
            } else if (ModuleManager.isContinueCommand(mSynthesisData.mSpecialCommand)) {
                mReference.get().onBackPressed();
                return;
            }

            if (mSynthesisData.specialFound()) {
                switch (mSynthesisData.mSpecialCommand) {
                    case "{call}":
                        ((Activity_QuickReminderList) mReference.get()).callNumber(0);
                        break;

                    case "{reset}": {
                        ((Activity_QuickReminderList) mReference.get()).resetReminder(0);
                        break;
                    }

                    case "{snooze}": {
                        ((Activity_QuickReminderList) mReference.get()).snoozeAReminder(0, mLstSynthesisData.getTime());
                        break;
                    }
                    default:
                        waitingForStop = false;
                        aborted = false;
                        nextSpeech(true);
                }
            } else {
                waitingForStop = false;
                aborted = false;
                nextSpeech(true);
            }
        } catch (Exception ignored) {
            // Any exception, such as a null mSynthesisData after a stop in the window, resumes
            // with the sorry prompt.
            waitingForStop = false;
            aborted = false;
            nextSpeech(true);
        }
    }
    //endregion

    //region STOP WITH SUCCESS
    private void stopWithSuccess() {
        try {

            // Marks the session stopped, then runs beforeStop and onFinish on the UI thread.
            stoped = true;

            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null) mOnEvents.onFinish();
                    } catch (Exception ignored) {

                    }
                }
            });
        } catch (Exception ignored) {

        }
    }
    //endregion
    //region STOP WITH ERROR
    private void stopWithError(final String error) {
        try {

            // Marks the session stopped but leaves aborted as it is, then reports the text through
            // onError on the UI thread, so timer and recognizer threads can call it.
            stoped = true;

            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null) mOnEvents.onError(error);
                    } catch (Exception ignored) {

                    }
                }
            });
        } catch (Exception ignored) {

        }
    }
    //endregion

    //region IS ONLINE
    private boolean isOnline() {
        // assumed online when the check itself fails
        boolean online = true;
        try {
            // When TestMode.isAllowed returns false, this reports offline, so nextListen speaks
            // the no-internet message.
            if (!TestMode.isAllowed(mReference.get())) return false;

            ConnectivityManager cm = (ConnectivityManager) mReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Online only if an active network exists, is available and is connected.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                return true;
            }
            online = false;
        } catch (Exception ignored) {

        }
        return online;
    }
    //endregion

    //region BEFORE STOP
    private void beforeStop() {

    }
    //endregion

    public static String numberPreparedForSpeech(String str) {
        try {
            // Rewrites each number found in the text as its last four digits spoken one by one,
            // then spells out every zero.
            String intermediate = str;

            //number exceptions
            ArrayList<ContentValues> outList = CommunicationUtils.extractNumbers(str, 10);
            String number;
            if (outList != null && outList.size() > 0) {
                // Walks the matches from last to first, so replacing a later span never shifts the
                // indexes of earlier ones.
                for (int i = outList.size() - 1; i >= 0; i--) {
                    number = outList.get(i).getAsString("number");
                    // Keeps only the last four digits, e.g. "5551234" becomes "1234".
                    if (number.length() > 4)
                        number = number.substring(number.length() - 4);
                    // The lookahead matches each digit and adds a space after it: "1234" becomes
                    // "1 2 3 4 ".
                    number = number.replaceAll("(?=[0-9]+).", "$0 ");

                    int index = outList.get(i).getAsInteger("index");
                    int indexEnd = outList.get(i).getAsInteger("indexEnd");

                    // Each span from index to indexEnd is replaced by its spaced digits between
                    // newlines.
                    intermediate = intermediate.substring(0, index) + "\n" + number + "\n" + intermediate.substring(indexEnd);
                }
            }

            // Every "0" in the result, including any outside numbers, becomes "zero". Example:
            // "Call 5550120 now" with index 5 and indexEnd 12 becomes "Call \nzero 1 2 zero \n
            // now".
            return intermediate.replace("0", "zero");
        } catch (Exception ignored) {
            //returns str if error
        }

        // Any exception returns the input unchanged, so a null input returns null.
        return str;
    }

}
