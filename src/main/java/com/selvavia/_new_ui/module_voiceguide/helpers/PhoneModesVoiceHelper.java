package main.java.com.selvavia._new_ui.module_voiceguide.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesAlert;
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
 * Keeps one media player, two timers and at most one SpeechSynthesis run at a time; each new
 * ringtone, delay or synthesis replaces the previous object in its field.
 */
public class PhoneModesVoiceHelper extends _VoiceHelper {
    /**
     * Alert that onError starts or stops; its started flag is also written by onFinish.
     */
    NotificationAlert mNotificationAlert;
    /**
     * Reporting target for stopWithSuccess and stopWithError; it is built in init, so nothing is
     * reported before init has run.
     */
    public VoiceHelper.OnEvents mOnEvents;
    public TextToSpeechCallback mTextToSpeechCallback;
    public SpeechDelegate mSpeechDelegate;
    /**
     * Held weakly, so it does not keep the activity reachable; if get() returns null, calls on it
     * throw a NullPointerException.
     */
    private WeakReference<ActivityEx> mReference;
    private Settings mSettings;
    /**
     * Replaced by a fresh player for every ringtone and released by stopListening and stop, so an
     * earlier instance must not be reused after those calls.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Copy of the last command matched outside the stop window; processCommandAfter reads it once
     * the window ends, and a stop command heard inside the window clears it.
     */
    SynthesisData mSynthesisData = null;
    private SpeechProgressView mSpeechProgressView;
    private TextView mTextSpeechStatus;
    private VoiceHelper mParent;
    /**
     * One-second delay before the recognizer reopens; each delayed listen cancels and recreates
     * it.
     */
    private CountDownTimer mCountDownTimerSpeech = null;
    /**
     * True while the stop window after an acknowledged command is open; it changes setText's hint,
     * the no-match handling and where synthesis results are routed.
     */
    public boolean waitingForStop = false;
    /**
     * Time of the latest prompt start, result or re-listen; the stop window extends itself while
     * this is under 4000 ms old.
     */
    public long lastListenedTimeInMillis = 0;
    /**
     * Length of the stop window timer; it is lowered to 1000 when the window is extended, and
     * nothing in this class sets it back to 2500.
     */
    public long milliSecondInFuture = 2500;
    /**
     * Stop window timer; when it finishes without being extended, processCommandAfter runs.
     */
    public CountDownTimer mAfterCommandCountDown = null;
    /**
     * Current synthesis run, aborted by stop and by both resume paths.
     */
    public SpeechSynthesis mSpeechSynthesis;

    /**
     * Stores the views and parent, then builds the callback objects that every later step uses, so
     * it must run before start. The bar heights and radii below only style the progress view when
     * one was passed.
     */
    @Override
    public void init(VoiceHelper parent,
                     ActivityEx parentActivity,
                     SpeechProgressView speechProgressView,
                     TextView textSpeechStatus,
                     NotificationAlert notificationAlert) {
        mReference = new WeakReference<>(parentActivity);
        mSettings = new Settings(mReference.get(), ActivityEx.Db);
        mMediaPlayer = new MediaPlayer();
        mSpeechProgressView = speechProgressView;
        mTextSpeechStatus = textSpeechStatus;
        mParent = parent;
        mNotificationAlert = notificationAlert;

        // Parent-facing reporting: onError and onFinish both stop the notification alert and
        // restore the voice button.
        mOnEvents = new VoiceHelper.OnEvents() {
            @Override
            public void onError(String error) {
                try {
                    mNotificationAlert.stop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mParent.lvSpeechProgress.setVisibility(View.GONE);
                mParent.showHideVoiceButton(true);
                // Toggles the alert: a first error starts it with empty voice text, a later one
                // stops it, and started stays true either way.
                if (!mNotificationAlert.started) {
                    mNotificationAlert.setVoiceText("");
                    mNotificationAlert.start();
                    mNotificationAlert.started = true;
                } else {
                    mNotificationAlert.started = true;
                    mNotificationAlert.stop(true);

                }

                // A non-empty message swaps the button back out for the progress area so the error
                // text stays visible; null or empty leaves the button shown.
                if (error != null && !error.isEmpty()) {
                    mParent.showHideVoiceButton(false);
                    mParent.lvSpeechProgress.setVisibility(View.VISIBLE);
                    textSpeechStatus.setText(error);
                }
                speechProgressView.setVisibility(View.GONE);
            }

            // Called after a successful end; any failure while updating the parent views is
            // ignored.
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
                } catch (Exception ex) {

                }
            }
        };

        // Used for prompts that are followed by listening: completion reopens the recognizer at
        // once, and a speech failure ends the session.
        mTextToSpeechCallback = new TextToSpeechCallback() {
            @Override
            public void onStart() {
                // Records the prompt start so the stop window counts it as recent activity.
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            @Override
            public void onCompleted() {
                nextListen();
            }

            @Override
            public void onError() {
                stopWithError("TextToSpeechCallback failed");
            }

            @Override
            public void customStart() {

            }
        };

        // Recognizer callbacks; afterError blocks a result that arrives after an error until the
        // recognizer reports ready or speech starts again.
        mSpeechDelegate = new SpeechDelegate() {
            private boolean afterError = false;

            @Override
            public void onStartOfSpeech() {
                afterError = false;
            }

            @Override
            public void onSpeechRmsChanged(float value) {
            }

            @Override
            public void onSpeechPartialResults(final List<String> results) {
                // avoidOnError stays true from a finished synthesis until the next nextListen, so
                // stale partials are not shown during that gap.
                if (avoidOnError) return;
                String message = "";
                for (String partial : results) {
                    message += partial + " ";
                }
                setText(message);
            }

            @Override
            public void onSpeechResult(final String result) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                if (avoidOnError) {
                    return;
                }
                // Only a non-empty result resets the retry count; an empty one still reaches
                // nextProcess, which turns it into a silent retry.
                if (!afterError) {
                    if (result != null && !result.isEmpty()) {
                        mSorryCount = 0;
                    }
                    stopListening();
                    setText(result);
                    nextProcess(result);
                }
            }

            @Override
            public void onError(final int errorCode) {
                if (avoidOnError) {
                    return;
                }
                afterError = true;
                // Every error closes the recognizer first, so the branches below start from a
                // closed state.
                stopListening();

                // No match or timeout is not fatal: inside the stop window it listens again after
                // one second without counting a retry, and otherwise nextSpeech(false) counts a
                // retry and waits one second silently.
                if (errorCode == SpeechRecognizer.ERROR_NO_MATCH || errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    if (waitingForStop) {
                        waitingForStop = true;
                        nextListenDelayed();
                        lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                    } else {
                        nextSpeech(false);
                    }
                    return;
                }

                // Any other recognizer code ends the session with the library's message for that
                // code.
                stopWithError(SpeechRecognitionException.getMessage(errorCode));
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                setText("Listening, please speak...");
                afterError = false;
            }
        };

        // Styling applies only when a progress view was passed; other methods also check it for
        // null.
        if (mSpeechProgressView != null) {
            mSpeechProgressView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            mSpeechProgressView.setCircleRadiusInDp(2);
            mSpeechProgressView.setSpacingInDp(2);
            mSpeechProgressView.setIdleStateAmplitudeInDp(2);
            mSpeechProgressView.setRotationRadiusInDp(10);
        }

        // Prepares the speech library with the activity; start, startWizard and nextListen repeat
        // this call before each use.
        SpeechAndVoice.initIf(mReference.get());
    }

    /**
     * The default start plays the alarm ringtone before the first prompt.
     */
    @Override
    public void start() {
        start(true);
    }

    /**
     * Resets the session flags and begins either with the ringtone or directly with the wizard;
     * with playRingtone false the wizard skips the spoken prompt and just waits one second before
     * listening.
     */
    public void start(boolean playRingtone) {
        try {
            SpeechAndVoice.initIf(mReference.get());
            waitingForStop = false;
            stoped = false;
            aborted = false;
            started = true;

            setText("");

            if (playRingtone) {
                // Any exception here, e.g. from setDataSource or prepare, stops with an error.
                Uri ringtoneUri = mSettings.getRingtone("QREMINDER_RINGTONE", RingtoneManager.TYPE_ALARM);
                // The previous player is released first, and a new one is built, because a
                // released player cannot be prepared again.
                try {
                    mMediaPlayer.release();
                } catch (Exception ignored) {}
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(ActivityEx.appContext, ringtoneUri);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // The wizard begins once the ringtone ends, or right away if playback fails,
                // unless stop set aborted in the meantime; here say is true, so the first step
                // speaks a prompt.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mMediaPlayer.release();
                        } catch (Exception ignored) {}
                        if (aborted) {
                            return;
                        }
                        startWizard(true);
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            mMediaPlayer.release();
                        } catch (Exception ignored) { }
                        if (aborted) {
                            return true;
                        }
                        startWizard(true);
                        return true;
                    }
                });
                // Playback starts from this listener once preparation has completed, unless the
                // session was aborted.
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (aborted) {
                            return;
                        }
                        mp.seekTo(0);
                        mp.start();
                    }
                });
                mMediaPlayer.prepare();
            } else {
                startWizard(playRingtone);
            }
        } catch (Exception e) {
            // The exception text becomes the message onError shows.
            stopWithError(e.toString());
        }
    }

    /**
     * Only a started session is flagged and has its player and recognizer stopped; the pending
     * timers and any synthesis run are cancelled in every case, so the timers' onFinish calls do
     * not fire afterward.
     */
    @Override
    public void stop() {
        try {
            waitingForStop = false;
            if (started) {
                // aborted makes media, timer and synthesis callbacks that are already queued
                // return early.
                aborted = true;
                stoped = true;
                try {
                    mMediaPlayer.stop();
                } catch (Exception ignored) {}
                try {
                    mMediaPlayer.release();
                } catch (Exception ignored) {}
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

            try {
                if (mSpeechSynthesis != null) {
                    mSpeechSynthesis.abort();
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) { }
    }

    /**
     * Resumes without the ringtone and clears aborted first so the callbacks below may proceed; a
     * stopped or never-started session restarts from start(false), otherwise timers and synthesis
     * are cancelled and listening resumes after a one-second delay.
     */
    @Override
    public void resumeEx() {
        try {
            waitingForStop = false;
            aborted = false;

            SpeechAndVoice.stop();
            if (stoped || !started) {
                start(false);
            } else {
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from resumeEx in two ways: a restart plays the ringtone, and aborted is left as it
     * was, so a session ended by stop restarts through start(true), because stop also set stoped.
     */
    public void resume() {
        try {
            waitingForStop = false;

            SpeechAndVoice.stop();
            if (stoped || !started) {
                start(true);
            } else {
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
            }
        } catch (Exception ignored) { }
    }

    /**
     * Restarts listening after a one-second delay; cancelling a timer that is still null throws
     * and is ignored, so this can run before either timer exists.
     */
    public void listen() {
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
        } catch (Exception ignored) { }
    }

    /**
     * Shows the progress view and updates the status line; inside the stop window the text is
     * prefixed with a hint rendered from HTML, otherwise empty text shows a waiting message.
     */
    private void setText(String text) {
        try {
            mSpeechProgressView.setVisibility(View.VISIBLE);

            if (mTextSpeechStatus != null) {
                if (waitingForStop) {
                    mTextSpeechStatus.setText(Html.fromHtml("Say <strong>stop, cancel</strong> to interrupt.<br>" + text));
                } else {
                    mTextSpeechStatus.setText(text.isEmpty() ? "please wait" : text);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Begins a question round with clean retry and error state and applies the user's speech speed
     * and volume; QUEUE_FLUSH makes each new prompt replace any speech still queued.
     */
    private void startWizard(boolean say) {
        try {
            aborted = false;
            mSorryCount = 0;
            errorFound = false;
            SpeechAndVoice.initIf(mReference.get());
            Preferences.setVoiceSpeedAndVolume(mSettings);
            Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);
            nextSpeech(true, say);
        } catch (Exception ignored) { }
    }

    /**
     * Retry shortcut that allows the spoken prompt whenever speak is true.
     */
    private void nextSpeech(boolean speak) {
        nextSpeech(speak, true);
    }

    /**
     * Counts one retry per call and ends the session with Timeout once the count is past 3. From 0
     * the calls raise it to 1, 2, 3 and 4, and the fifth call in a row, with no non-empty result
     * in between, stops. With speak and say both true it speaks the retry prompt and listens when
     * speech completes; otherwise it waits one second silently.
     */
    private void nextSpeech(boolean speak, boolean say) {
        try {
            setText("");
            if (mSorryCount > 3) {
                stopWithError("Timeout");
            } else {
                mSorryCount++;

                if (speak && say) {
                    Speech.getInstance().say("Sorry, Please say again.", mTextToSpeechCallback);
                } else {
                    try {
                        if (mCountDownTimerSpeech != null)
                            mCountDownTimerSpeech.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Replaces any pending delay; with length and interval both 1000 ms, only
                    // onFinish does work, and it does nothing once aborted is set.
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

    /**
     * Waits one second and then listens, replacing any pending delay. The early return skips the
     * fallback below, so only an exception while creating or starting the timer reaches
     * nextSpeech(true), which counts a retry and speaks the prompt.
     */
    private void nextListenDelayed() {
        try {
            try {
                if (mCountDownTimerSpeech != null)
                    mCountDownTimerSpeech.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (aborted) {
                        return;
                    }
                    nextListen();
                }
            };
            mCountDownTimerSpeech.start();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        nextSpeech(true);
    }

    /**
     * Opens the recognizer after a chain of checks, any of which can end the round: an active
     * phone call or an earlier init error stops the session, and lost connectivity first speaks a
     * message.
     */
    private void nextListen() {
        stopListening();
        try {
            SpeechAndVoice.initIf(mReference.get());
            // Listening during a phone call is refused and reported as an error.
            if (Receiver_CallsInOut.isCallActive(mReference.get())) {
                stopWithError("Call Active");
                return;
            }

            setText("");
            // errorFound is set by the offline branch below and by a failed synthesis, so the
            // listen that follows either of those ends the session here with Init Error.
            if (errorFound) {
                stopWithError("Init Error");
                return;
            }

            // The offline message is spoken with mTextToSpeechCallback, whose completion calls
            // nextListen again, and that call then stops at the errorFound check above.
            if (!isOnline()) {
                errorFound = true;
                Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", mTextToSpeechCallback);
                return;
            }

            // Clearing avoidOnError re-enables the delegate, and speech still playing is stopped
            // before the recognizer opens; the recognizer gives up after 60000 ms of inactivity.
            try {
                stoped = false;
                aborted = false;
                avoidOnError = false;
                Speech.getInstance().stopTextToSpeech();
                Speech.getInstance().setStopListeningAfterInactivity(60000);
                Speech.getInstance().setTransitionMinimumDelay(100);
                Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);
            } catch (Exception e) {
                stopWithError(e.toString());
            }
        } catch (Exception ignored) { }
    }

    /**
     * Stops and releases the ringtone player, resets the progress animation and stops the speech
     * library; it runs before each new listen and after each result, so each step has its own
     * catch to cope with a player that is already released.
     */
    private void stopListening() {
        try {
            mMediaPlayer.stop();
        } catch (Exception ignored) {}
        try {
            mMediaPlayer.release();
        } catch (Exception ignored) {}
        try {
            if (mSpeechProgressView != null) {
                mSpeechProgressView.onResultOrOnError();
            }
        } catch (Exception ignored) {}

        SpeechAndVoice.stop();
    }

    /**
     * Hands a non-empty result to a new SpeechSynthesis run, and an empty result becomes a silent
     * retry; results that arrive after stop are dropped because aborted is set.
     */
    private void nextProcess(String result) {
        try {
            if (aborted) {
                return;
            }
            if (waitingForStop) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }
            if (result == null || result.isEmpty()) {
                nextSpeech(false);
                return;
            }
            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            // Each result builds a new synthesis run, kept in mSpeechSynthesis so stop and resume
            // can abort it.
            mSpeechSynthesis = new SpeechSynthesis(mReference.get()).
                    setListener(new SynthesisListener() {
                        @Override
                        public void onStart() {
                            // Resets the progress animation and switches it to its end-of-speech
                            // state 100 ms later while matching runs.
                            try {
                                if (mSpeechProgressView != null) {
                                    mSpeechProgressView.onResultOrOnError();
                                    mSpeechProgressView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSpeechProgressView.onEndOfSpeech();
                                        }
                                    }, 100);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError() {
                            stopWithError("Synthesis Error");
                        }

                        // avoidOnError is set first so recognizer callbacks are ignored until
                        // nextListen clears it. Inside the stop window the raw data is checked for
                        // stop or continue; otherwise a copy is kept in mSynthesisData for
                        // processCommandAfter and matched by processCommand, and a null copy is
                        // treated as a retry.
                        @Override
                        public void onFinish(SynthesisData synthesisData) {
                            try {
                                if (aborted) {
                                    return;
                                }
                                avoidOnError = true;

                                if (waitingForStop) {
                                    processCommandWaiting(synthesisData);
                                } else {
                                    mSynthesisData = synthesisData.copy();
                                    if (mSynthesisData != null) {
                                        processCommand();
                                    } else {
                                        nextSpeech(true);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
            mSpeechSynthesis.start(result);
        } catch (Exception e) {
            // A synthesis that cannot start marks errorFound, so after the spoken retry prompt
            // nextListen ends the session with Init Error.
            errorFound = true;
            nextSpeech(true);
        }
    }

    // After a command is spoken, keeps listening for a stop/continue command until the timer runs out.
    private TextToSpeechCallback textToSpeechCallback = new TextToSpeechCallback() {
        @Override
        public void onStart() {

        }

        // Opens the stop window: it sets waitingForStop, starts listening at once and starts the
        // window timer, and the timestamp marks the window's start.
        @Override
        public void onCompleted() {
            if (aborted) {
                return;
            }
            waitingForStop = true;
            nextListen();
            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            startTimer();
            return;
        }

        // A speech failure still opens the stop window, just as if the acknowledgement had been
        // spoken.
        @Override
        public void onError() {
            onCompleted();
        }

        // Same as onCompleted, except that listening starts after the one-second delay.
        @Override
        public void customStart() {
            if (aborted) {
                return;
            }
            waitingForStop = true;
            nextListenDelayed();
            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            startTimer();
            return;
        }

        // Runs the stop window with the current length, 2500 ms by default, and 500 ms ticks; a
        // tick after stop cancels the timer, and at the end the window is either extended or
        // closed through processCommandAfter.
        public void startTimer() {
            try {
                try {
                    if (mAfterCommandCountDown != null) {
                        mAfterCommandCountDown.cancel();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mAfterCommandCountDown = new CountDownTimer(milliSecondInFuture, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (aborted) {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (waitingForStop) {
                            long currentTime = DateUtils.getDateTime().getTime();
                            // Example: with last activity at t, the window ends at t+2500 and 2500
                            // is under 4000, so it is extended by 1000 ms; at t+3500 it extends
                            // again; at t+4500 the gap is 4500 and the command proceeds.
                            if (currentTime - lastListenedTimeInMillis < 4000) {
                                milliSecondInFuture = 1000;
                                startTimer();
                                return;
                            }
                        }
                        if (aborted) {
                            return;
                        }

                        // Both flags are set before processCommandAfter so late recognizer and
                        // timer callbacks return early; its default branches clear aborted again.
                        avoidOnError = true;
                        aborted = true;

                        processCommandAfter();
                    }
                };
                mAfterCommandCountDown.start();
                return;
            } catch (Exception e) {
                Log.e("callbackAfter", e.toString());
            }
            // Reached only when the timer could not be built; onCompleted then reopens the window
            // and tries startTimer again.
            onCompleted();
        }
    };

    /**
     * Handles a result heard inside the stop window. A stop command cancels both timers, drops the
     * pending command and asks again; a continue command runs the pending command at once;
     * anything else reopens the window with a fresh timer. Null data, or a window already closed,
     * just listens again.
     */
    private void processCommandWaiting(SynthesisData synthesisData) {
        try {
            if (synthesisData != null && waitingForStop) {
                if (ModuleManager.isStopCommandEx(synthesisData.mSpecialCommand)) {
                    try {
                        mCountDownTimerSpeech.cancel();
                    } catch (Exception ignored) {}
                    try {
                        mAfterCommandCountDown.cancel();
                    } catch (Exception ignored) {}

                    stopListening();
                    mSynthesisData = null;
                    waitingForStop = false;
                    Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
                } else if (ModuleManager.isContinueCommandEx(synthesisData.mSpecialCommand)) {
                    try {
                        mCountDownTimerSpeech.cancel();
                    } catch (Exception ignored) {}
                    try {
                        mAfterCommandCountDown.cancel();
                    } catch (Exception ignored) {}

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
        } catch (Exception e) {
            nextListen();
        }
    }

    /**
     * Stop, exit and continue are handled only outside the stop window. Exit ends the session
     * through stopWithSuccess.
     */
    private void processCommand() {
        // Each branch ends the session, speaks with a callback that picks the next step, or falls
        // back to nextSpeech(true). Continue is answered with textToSpeechCallback, which opens
        // the stop window, while stop uses mTextToSpeechCallback, which listens again at once.
        try {
            if (!waitingForStop && ModuleManager.isExitCommandEx(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;
                stopWithSuccess();
                return;
            } else if (!waitingForStop && ModuleManager.isStopCommandEx(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;

                Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
                return;
            } else if (!waitingForStop && ModuleManager.isContinueCommand(mSynthesisData.mSpecialCommand)) {
                waitingForStop = false;
                Speech.getInstance().say("Thank you", textToSpeechCallback);
                return;
            } else if (mSynthesisData.specialFound()) {
                switch (mSynthesisData.mSpecialCommand) {
                    // A repeat request clears the retry count and init error before the prompt, so
                    // repeat requests alone never reach the Timeout limit.
                    case "{pardon}":
                    case "{sorry}":
                    case "{repeat}":
                        mSorryCount = 0;
                        errorFound = false;
                        nextSpeech(true);
                        break;
                    // Reset skips the stop window and goes straight to processCommandAfter, which
                    // shows the reset view on the activity.
                    case "{reset}":
                        waitingForStop = false;
                        processCommandAfter();
                        break;
                    default:
                        if (mSynthesisData.moduleFound()) {
                            // Module 10 opens the voice guide activity for a result with fixed
                            // extras and request code 999, then ends this session.
                            if (mSynthesisData.moduleID() == 10) {
                                Intent intent = new Intent(mReference.get(), Activity_VoiceGuide.class);
                                intent.putExtra("OPTIONS", true);
                                intent.putExtra("OPTION_ID", 18000);
                                intent.putExtra("NO_CREATE", true);
                                mReference.get().startActivityForResult(intent, 999);
                                stop();
                                return;
                            }
                        }
                        // Any other special command, or a module other than 10, is handled as
                        // unrecognized.
                        nextSpeech(true);
                        break;
                }
            } else {
                nextSpeech(true);
            }
        } catch (Exception e) {
            nextSpeech(true);
        }
    }

    /**
     * Runs the pending command once the stop window closes or a continue command cuts it short,
     * first closing the window and stopping the recognizer and both timers. Continue sends the
     * activity back; reset needs the activity to be an Activity_PhoneModesAlert, else the cast
     * throws and the catch starts a retry; a null mSynthesisData also ends in that retry path, and
     * any other data restarts the question round with aborted cleared.
     */
    private void processCommandAfter() {
        try {
            waitingForStop = false;
            stopListening();

            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {}
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {}

            if (ModuleManager.isContinueCommand(mSynthesisData.mSpecialCommand)) {
                mReference.get().onBackPressed();
                return;
            } else if (mSynthesisData.specialFound()) {
                switch (mSynthesisData.mSpecialCommand) {
                    case "{reset}":
                        ((Activity_PhoneModesAlert) mReference.get()).showReset();
                        break;
                    default:
                        waitingForStop = false;
                        aborted = false;
                        nextSpeech(true);
                        break;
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
     * Marks the session stopped at once so resume restarts it, then reports completion on the UI
     * thread, where the parent's view changes in onFinish must run.
     */
    private void stopWithSuccess() {
        try {
            stoped = true;

            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null) {
                            mOnEvents.onFinish();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same sequence as stopWithSuccess, but it passes the message to onError, which shows it when
     * it is non-empty.
     */
    private void stopWithError(String error) {
        try {
            stoped = true;
            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();

                        if (mOnEvents != null) {
                            mOnEvents.onError(error);
                        }
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Reports offline whenever TestMode.isAllowed is false, so that check alone sends nextListen
     * to its no-internet message. Otherwise an active network must be available and connected, and
     * any exception counts as online.
     */
    private boolean isOnline() {
        try {
            if (!TestMode.isAllowed(mReference.get())) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager) mReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {

        }
        return true;
    }

    /**
     * Makes numbers in a caption easier to speak. Each match from extractNumbers, read through its
     * number, index and indexEnd keys, is cut to its last four digits, spaced digit by digit and
     * put on its own line; then every 0 in the whole caption becomes the word zero. On any
     * exception the caption comes back unchanged.
     */
    public static String numberPreparedForSpeech(String caption) {
        try {
            ArrayList<ContentValues> numbersInCaption = CommunicationUtils.extractNumbers(caption, 10);
            String prepared = caption;
            if (numbersInCaption != null && numbersInCaption.size() > 0) {
                // Replacements run from the last match backward so the stored indexes of earlier
                // matches still point into unchanged text.
                for (int i = numbersInCaption.size() - 1; i >= 0; i--) {
                    String number = numbersInCaption.get(i).getAsString("number");
                    if (number.length() > 4) {
                        number = number.substring(number.length() - 4);
                    }
                    // The lookahead matches each digit, so each one is followed by a space: 1230
                    // becomes 1 2 3 0 with a trailing space.
                    number = number.replaceAll("(?=[0-9]+).", "$0 ");
                    int index = numbersInCaption.get(i).getAsInteger("index");
                    int indexEnd = numbersInCaption.get(i).getAsInteger("indexEnd");
                    prepared = prepared.substring(0, index) + "\n" + number + "\n" + prepared.substring(indexEnd);
                }
            }
            // Example: a number ending in 1230 ends up as 1 2 3 zero, and zeros elsewhere in the
            // caption are replaced as well.
            caption = prepared.replace("0", "zero");
            return caption;
        } catch (Exception ignored) {}

        return caption;
    }

    /**
     * Called by stop and by both end-of-session reports before the parent is told.
     */
    private void beforeStop() {

    }
}
