/*
 * Runs the voice guide's loop of listening, interpreting and acting. start() resets the session
 * flags and opens the microphone through the Speech singleton. Each recognised phrase goes through
 * nextProcess to a SpeechSynthesis interpreter, and the resulting SynthesisData is offered to a
 * fixed chain of module helpers, first in processCommand and later in processCommandAfter; the
 * first helper that returns true owns the command. Failed or unmatched phrases go to nextSpeech,
 * which counts retries in mSorryCount. The helpers, spoken-prompt callbacks and countdown timers
 * all share the public flags and the current and previous SynthesisData, so the order in which
 * they set them matters. Session ends reach the events listener on the UI thread.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;
import com.selvavia.speech.synthesis.ModuleManager;
import com.selvavia.speech.synthesis.SpeechSynthesis;
import com.selvavia.speech.synthesis.SynthesisData;
import com.selvavia.speech.synthesis.SynthesisListener;
import com.johnnysapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionException;
import net.gotev.speech.TextToSpeechCallback;
import net.gotev.speech.ui.SpeechProgressView;

public class VoiceHelper {
    /**
     * Weak reference to the screen, so this helper does not keep it alive. Most calls through
     * mReference.get() sit inside try blocks, which swallow the failure if the activity is gone.
     */
    public final WeakReference<Activity_VoiceGuide> mReference;
    public final Settings mSettings;

    public SpeechProgressView mSpeechProgressView;
    public SpeechDelegate mSpeechDelegate;

    /**
     * Receives state text, command results and the three kinds of session end. setText and the
     * stopWith methods check it for null, but the command paths call onCommandFinish and
     * onCommandOptions on it directly.
     */
    public VoiceHelper_Events mOnEvents;

    /**
     * Module helpers, each built with this instance as host. processCommand consults them in a
     * fixed order, and processCommandAfter runs them in a slightly different one.
     */
    public VoiceHelper__CustomCommands mVoiceHelperCustomCommands;
    public VoiceHelper_Search mVoiceHelperSearch;
    public VoiceHelper_Call_SMS mVoiceHelperCallSms;
    public VoiceHelper_Reminder mVoiceHelperReminder;
    public VoiceHelper_Options mVoiceHelperOptions;
    public VoiceHelper_Share mVoiceHelperShare;
    public VoiceHelper_Scribble mVoiceHelperScribble;
    public VoiceHelper_RecentEvents mVoiceHelperRecentEvents;
    public VoiceHelper_Periods mVoiceHelperPeriods;
    public VoiceHelper_Shopping mVoiceHelperShopping;
    public VoiceHelper_Fetch mVoiceHelperFetch;
    public VoiceHelper_Apps mVoiceHelperApps;
    public VoiceHelper_Torch mVoiceHelperTorch;
    public VoiceHelper_Memocard mVoiceHelperMemocard;
    public VoiceHelper_MyLogs mVoiceHelperMyLog;
    public VoiceHelper_MyPlaces mVoiceHelperMyPlaces;

    /**
     * Consecutive failed attempts. It is reset to 0 by a non-empty result, by startWizard and by
     * nextSpeech(false). Traced from 0, four errors raise it to 4, and the fifth error ends the
     * session, unless a confirmation is pending.
     */
    public int mSorryCount = 0;
    /**
     * Set when the device is offline or nextProcess throws. The next nextListen then ends the
     * session with "Init Error" instead of listening, so the spoken apology or offline message is
     * the last prompt.
     */
    public boolean errorFound = false;
    DBHelper mDB;
    /**
     * Once true, late speech results, synthesis results, pending timers and non-forced
     * processCommandAfter calls return without acting. nextListen and start clear it.
     */
    public boolean aborted = false;
    public boolean started = false;
    public boolean stoped = false;
    /**
     * True while a prepared command awaits confirmation. During that time the next phrase is read
     * as a reply (stop, repeat, continue or an amendment) rather than as a new command.
     */
    public boolean waitingForStop = false;
    /**
     * Set by processCommand when the synthesiser found nothing in the phrase. stopAndStartCommand
     * reads it to decide how much of the current command to clear.
     */
    public boolean emptyCommand = false;
    /**
     * Once true, every speech delegate callback except onStartOfSpeech and onReadyForSpeech is
     * ignored, so a recognition still in flight cannot disturb a command being run. nextListen
     * clears it again.
     */
    public boolean avoidOnError = false;
    public SpeechSynthesis mSpeechSynthesis;

    /**
     * mSynthesisData is the command being built or run. mLastSynthesisData is the command in
     * progress that a follow-up phrase refers to; while it is null, the next phrase is treated as
     * a fresh command.
     */
    public SynthesisData mSynthesisData = null;
    public SynthesisData mLastSynthesisData = null;
    public boolean mAvoidContactProcessing = false;
    public boolean mAvoidSpeechWait = false;

    /**
     * One-second pause before a silent retry. It may be null, which is why the cancels that skip
     * the null check are wrapped in try blocks.
     */
    private CountDownTimer mCountDownTimerSpeech = null;
    /**
     * Two-second confirmation window started after a confirmation prompt. It is cancelled wherever
     * a command is confirmed, reset or stopped, so that it cannot run the command a second time.
     */
    public CountDownTimer mAfterCommandCountDown = null;
    public ArrayList<ContentValues> mNumbersList;
    public ArrayList<ContentValues> mNumbersListExtracted;
    /**
     * Time of the last speech activity, refreshed on partial results, final results, prompt starts
     * and waiting replies.
     */
    public long lastListenedTimeInMillis = 0;
    public long milliSecondInFuture = 4000;

    public TextToSpeechCallback mTextToSpeechCallback;
    public TextToSpeechCallback mTextToSpeechCallbackEnd;


    /**
     * States passed to the listener through setText: INIT on reset and before each listen, READY
     * when the recognizer is ready, PARTIAL_RESULTS with the running text, and RESULTS with the
     * final phrase.
     */
    public static final int SpeechState_INIT = 1;
    public static final int SpeechState_READY = 2;
    public static final int SpeechState_PARTIAL_RESULTS = 3;
    public static final int SpeechState_RESULTS = 4;

    /**
     * Callback for a prompt after which the command runs unless the user intervenes. When the
     * prompt ends or fails, waitingForStop is set and a two-second countdown starts; if nothing
     * sets aborted in that time, processCommandAfter(true) runs the command.
     */
    public TextToSpeechCallback ttsCallBackConfirmCmdAfter = new TextToSpeechCallback() {
        @Override
        public void onStart() {
            milliSecondInFuture = 4000;
            try {
                // Shows the current-command action views while the prompt plays. A missing
                // activity or view is ignored.
                mReference.get().llCurrentCommandActions.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCompleted() {
            // An abort during the prompt (stop, or a command confirmed or reset) means no
            // countdown starts.
            if (aborted) return;
            // Set before the countdown, so that any reply handled by nextProcess within the window
            // takes the waiting branch.
            waitingForStop = true;
            startTimerEx();
        }

        @Override
        public void onError() {
            // A failed prompt counts as completed, so the command still runs after the window.
            onCompleted();
        }

        private void startTimerEx() {
            try {
                try {
                    // Cancels an earlier countdown first, so only one timer can reach
                    // processCommandAfter.
                    if (mAfterCommandCountDown != null) mAfterCommandCountDown.cancel();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Runs the confirmed command unless the user aborts within the wait period
                mAfterCommandCountDown = new CountDownTimer(2000, 500) {
                    @Override
                    public void onFinish() {
                        // A second abort check: the tick check below may not run between an abort
                        // and the end of the countdown.
                        if (aborted) return;
                        // avoidOnError makes the speech delegate ignore any recognition still in
                        // flight. aborted blocks late synthesis results, and
                        // processCommandAfter(true) proceeds despite it because force clears it.
                        avoidOnError = true;
                        emptyCommand = false;
                        aborted = true;
                        try {
                            mReference.get().llCurrentCommandActions.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                        processCommandAfter(true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Checked on each 500 ms tick of the 2000 ms countdown, so an abort
                        // cancels the timer within about half a second.
                        if (aborted) this.cancel();
                    }
                };
                mAfterCommandCountDown.start();
            } catch (Exception ex) {
                Log.e("callbackAfter", ex.toString());
                this.onCompleted();
            }
        }

        // Same countdown as startTimerEx, except that it leaves the current-command action views
        // visible when the command runs.
        private void startTimer() {
            try {
                try {
                    if (mAfterCommandCountDown != null) mAfterCommandCountDown.cancel();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                mAfterCommandCountDown = new CountDownTimer(2000, 500) {
                    @Override
                    public void onFinish() {
                        if (aborted) return;
                        avoidOnError = true;
                        emptyCommand = false;
                        aborted = true;
                        processCommandAfter(true);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (aborted) this.cancel();
                    }
                };
                mAfterCommandCountDown.start();
            } catch (Exception ex) {
                Log.e("callbackAfter", ex.toString());
                this.onCompleted();
            }
        }

        @Override
        public void customStart() {

        }
    };

    /**
     * Callback for a prompt after which the command runs at once, with no confirmation window.
     */
    public TextToSpeechCallback ttsCallBackProcessCmdAfter = new TextToSpeechCallback() {
        @Override
        public void onStart() {
            try {
                mReference.get().llCurrentCommandActions.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCompleted() {
            // An abort while the prompt played means the command is not run.
            if (aborted) return;

            // Both timers are cancelled so that neither a pending silent retry nor a confirmation
            // countdown fires afterwards. Cancelling a null timer throws, and that is ignored.
            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            try {
                waitingForStop = false;
                emptyCommand = false;
                // Raising aborted stops late delegate and synthesis callbacks.
                // processCommandAfter(true) still proceeds and clears aborted.
                aborted = true;
                stopListening();
                processCommandAfter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the command cannot run, it counts as a failed attempt and the apology is
                // spoken.
                nextSpeech(true);
            }
        }

        @Override
        public void onError() {
            onCompleted();
        }

        @Override
        public void customStart() {

        }
    };

    /**
     * Builds settings and database access from the screen, creates every module helper with this
     * instance as host, then wires the prompt callbacks and the recognition delegate. The activity
     * must still exist here, because mReference.get() is used without a guard.
     */
    public VoiceHelper(Activity_VoiceGuide from, SpeechProgressView mspvSpeechProgress, VoiceHelper_Events onEvents) {
        mReference = new WeakReference<>(from);
        mSettings = new Settings(mReference.get(), ActivityEx.Db);
        mDB = new DBHelper(mReference.get());
        mSpeechProgressView = mspvSpeechProgress;

        mVoiceHelperCustomCommands = new VoiceHelper__CustomCommands(this);
        mVoiceHelperSearch = new VoiceHelper_Search(this);
        mVoiceHelperCallSms = new VoiceHelper_Call_SMS(this);
        mVoiceHelperReminder = new VoiceHelper_Reminder(this);
        mVoiceHelperOptions = new VoiceHelper_Options(this);
        mVoiceHelperShare = new VoiceHelper_Share(this);
        mVoiceHelperScribble = new VoiceHelper_Scribble(this);
        mVoiceHelperRecentEvents = new VoiceHelper_RecentEvents(this);
        mVoiceHelperPeriods = new VoiceHelper_Periods(this);
        mVoiceHelperShopping = new VoiceHelper_Shopping(this);
        mVoiceHelperFetch = new VoiceHelper_Fetch(this);
        mVoiceHelperApps = new VoiceHelper_Apps(this);
        mVoiceHelperTorch = new VoiceHelper_Torch(this);
        mVoiceHelperMemocard = new VoiceHelper_Memocard(this);
        mVoiceHelperMyLog = new VoiceHelper_MyLogs(this);
        mVoiceHelperMyPlaces = new VoiceHelper_MyPlaces(this);

        mOnEvents = onEvents;

        // Default prompt callback. When an apology or an "OK. Please say again." prompt ends,
        // nextListen reopens the microphone; if the prompt fails, the session ends with an error.
        mTextToSpeechCallback = new TextToSpeechCallback() {
            @Override
            public void onStart() {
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

        // Callback for a closing prompt. Success and failure both end the session through
        // stopWithFinish.
        mTextToSpeechCallbackEnd = new TextToSpeechCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCompleted() {
                stopWithFinish();
            }

            @Override
            public void onError() {
                stopWithFinish();
            }

            @Override
            public void customStart() {

            }
        };


        mSpeechDelegate = new SpeechDelegate() {
            // Raised by onError and cleared when speech starts or the recognizer is ready. While
            // it is raised, onSpeechResult ignores a result, so a result arriving after an error
            // does not start processing on top of the retry.
            private boolean afterError = false;

            @Override
            public void onStartOfSpeech() {
                afterError = false;

                if (mSpeechProgressView != null) {
                    mSpeechProgressView.setVisibility(View.VISIBLE);
                    mSpeechProgressView.onBeginningOfSpeech();
                }
            }

            @Override
            public void onSpeechRmsChanged(float value) {
            }

            @Override
            public void onSpeechPartialResults(List<String> results) {
                if (avoidOnError) return;
                String out = "";
                // Joins the partial hypotheses, each followed by a space. For example, ["call",
                // "mom"] gives "call mom " with a trailing space.
                for (String str : results) out += str + " ";
                setText(SpeechState_PARTIAL_RESULTS, out);
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            }

            @Override
            public void onSpeechResult(String result) {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                if (avoidOnError) return;

                if (!afterError) {
                    // Only a non-empty result resets the retry count. An empty result still goes
                    // to nextProcess, which treats it as a silent retry.
                    if (result != null && !result.isEmpty())
                        mSorryCount = 0;

                    // Stops the recognizer and idles the progress view before the text is
                    // interpreted.
                    stopListening();
                    setText(SpeechState_RESULTS, result);
                    nextProcess(result);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (avoidOnError) return;
                afterError = true;
                stopListening();
                // The microphone is always released. A stopped or aborted session goes no further.
                if (stoped || aborted) return;

                // Nothing recognised: ask again quietly instead of stopping
                if (errorCode == SpeechRecognizer.ERROR_NO_MATCH || errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    // While recent events are being processed, that fragment may handle the
                    // silence itself. navigateAuto returning true means no retry is counted.
                    if (mVoiceHelperRecentEvents.isProcessing) {
                        mVoiceHelperRecentEvents.mFragment = mOnEvents.onCommandGetRecentEventFragment();
                        if (!mVoiceHelperRecentEvents.mFragment.navigateAuto()) {
                            nextSpeech(true, false);
                        }
                    } else {
                        nextSpeech(true, false);
                    }
                } else
                    stopWithError(SpeechRecognitionException.getMessage(errorCode));
            }

            @Override
            public void onReadyForSpeech(Bundle bundle) {
                setText(SpeechState_READY, "");
                afterError = false;
            }
        };

        if (mSpeechProgressView != null) {
            // Five bar heights, one for each bar of the progress animation.
            mSpeechProgressView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            mSpeechProgressView.setCircleRadiusInDp(2);
            mSpeechProgressView.setSpacingInDp(2);
            mSpeechProgressView.setIdleStateAmplitudeInDp(2);
            mSpeechProgressView.setRotationRadiusInDp(10);
        }

        SpeechAndVoice.initIf(mReference.get());
    }

    /**
     * Reports true only when the device looks online. An exception while initialising speech gives
     * false.
     */
    public boolean possible() {
        try {
            SpeechAndVoice.initIf(mReference.get());
            return isOnline();
        } catch (Exception ex) {
            Log.e("possible", ex.toString());
        }
        return false;
    }

    /**
     * True when the record permission is granted. Errors give false.
     */
    public boolean enabled() {
        try {
            return PermissionManager.hasSelfPermission(mReference.get(), PermissionManager.PERMISSION_RECORD);
        } catch (Exception ex) {
            Log.e("enabled", ex.toString());
        }
        return false;
    }


    /**
     * Resets every session flag, clears the output and forgets the previous command, then
     * startWizard opens the microphone without a prompt. stop only acts after this has set
     * started.
     */
    public void start() {
        try {
            SpeechAndVoice.initIf(mReference.get());
            waitingForStop = false;
            emptyCommand = false;
            stoped = false;
            aborted = false;
            started = true;
            setText(SpeechState_INIT, "");
            if (mOnEvents != null)
                mOnEvents.clearOutput(false);
            // Clearing the previous command means the first phrase is taken as a fresh command,
            // not as a follow-up.
            mLastSynthesisData = null;
            startWizard();
        } catch (Exception ex) {
            Log.e("start", ex.toString());
        }
    }

    /**
     * Cancels both timers and any synthesis, each in its own try block so one failure does not
     * skip the rest. aborted and stoped are raised only if a session was started, and from then on
     * the callbacks return early.
     */
    public void stop() {
        try {
            waitingForStop = false;
            emptyCommand = false;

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

            if (started) {
                aborted = true;
                stoped = true;
                beforeStop();
                SpeechAndVoice.stop();
            }
        } catch (Exception ex) {
            Log.e("stop", ex.toString());
        }
    }

    /**
     * If stopped or never started, this runs a full start. Otherwise it cancels pending timers and
     * synthesis and listens again, keeping mSynthesisData and mLastSynthesisData. Clearing
     * waitingForStop makes the next phrase a new command, not a confirmation reply.
     */
    public void resume() {
        try {
            waitingForStop = false;
            SpeechAndVoice.stop();
            if (stoped || !started) {
                this.start();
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

                this.listen();
            }
        } catch (Exception ex) {
            Log.e("resume", ex.toString());
        }
    }

    /**
     * Acts only when the recognizer is not already listening, so an active session is not
     * restarted. The timers are cancelled so a delayed nextListen cannot fire twice.
     */
    public void listen() {
        try {
            if (!Speech.getInstance().isListening()) {
                try {
                    mCountDownTimerSpeech.cancel();
                } catch (Exception ignored) {
                }
                try {
                    mAfterCommandCountDown.cancel();
                } catch (Exception ignored) {
                }
                nextListen();
            }
        } catch (Exception ex) {
            Log.e("listen", ex.toString());
        }
    }

    /**
     * Forwards the state to the listener. Exceptions are only logged, so a UI failure cannot break
     * the loop.
     */
    private void setText(int state, String text) {
        try {
            if (mOnEvents != null)
                mOnEvents.onStateChange(state, text);
        } catch (Exception ex) {
            Log.e("settext", ex.toString());
        }
    }

    /**
     * Resets the per-session counters and applies the saved voice speed and volume. QUEUE_FLUSH
     * makes each new prompt replace any queued one. nextSpeech(false) then listens without a
     * prompt. Any failure ends the session with the exception text.
     */
    private void startWizard() {
        try {
            aborted = false;
            mSorryCount = 0;
            errorFound = false;
            SpeechAndVoice.initIf(mReference.get());
            Preferences.setVoiceSpeedAndVolume(mSettings);
            Speech.getInstance().setTextToSpeechQueueMode(TextToSpeech.QUEUE_FLUSH);
            nextSpeech(false);
        } catch (Exception ex) {
            Log.e("startWizard", ex.toString());
            stopWithError(ex.toString());
        }
    }

    /**
     * On error, this variant always speaks the apology before listening again.
     */
    public void nextSpeech(boolean error) {
        nextSpeech(error, true);
    }

    /**
     * With error false, the count is reset and the microphone opens. With error true, the count
     * rises and the retry is either spoken (speak) or silent after a one-second pause.
     */
    public void nextSpeech(boolean error, boolean speak) {
        try {
            if (error) {
                // Traced: with mSorryCount at 4 and no confirmation pending, the session ends as
                // done. While waitingForStop is true, the count keeps rising and retries continue.
                if (mSorryCount > 3 && !waitingForStop) {
                    stopWithDone();
                } else {
                    mSorryCount++;
                    try {
                        if (mCountDownTimerSpeech != null) mCountDownTimerSpeech.cancel();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (speak) {
                        // The apology uses mTextToSpeechCallback, whose onCompleted calls
                        // nextListen.
                        Speech.getInstance().say("Sorry, Please say again.", mTextToSpeechCallback);
                    } else {
                        // A single 1000 ms tick, so onFinish alone matters. It reopens the
                        // microphone after a short pause.
                        mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                            @Override
                            public void onFinish() {
                                nextListen();

                            }

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }
                        };
                        mCountDownTimerSpeech.start();
                    }
                }
            } else {
                mSorryCount = 0;
                setText(SpeechState_INIT, "");
                nextListen();
            }
        } catch (Exception ex) {
            Log.e("nextSpeech", ex.toString());
            stopWithError(ex.toString());
        }
    }

    /**
     * Checks in this order: an active phone call ends the session; a prior errorFound ends it with
     * "Init Error"; being offline marks errorFound and speaks a message, whose completion comes
     * back here and ends the session; otherwise recognition starts.
     */
    private void nextListen() {
        stopListening();

        try {
            SpeechAndVoice.initIf(mReference.get());
            if (Receiver_CallsInOut.isCallActive(mReference.get())) {
                stopWithError("Call Active");
            } else {
                setText(SpeechState_INIT, "");
                if (errorFound) {
                    stopWithError("Init Error");
                } else {
                    if (!isOnline()) {
                        errorFound = true;
                        Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", mTextToSpeechCallback);
                    } else {
                        try {
                            // Clearing these flags re-enables the delegate and synthesis callbacks
                            // that abort, stop or avoidOnError had blocked.
                            stoped = false;
                            aborted = false;
                            avoidOnError = false;
                            // Cuts off any prompt still speaking before the microphone opens.
                            // Listening stops after 60 seconds of inactivity.
                            Speech.getInstance().stopTextToSpeech();
                            Speech.getInstance().setStopListeningAfterInactivity(60000);
                            Speech.getInstance().setTransitionMinimumDelay(100);
                            Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);
                        } catch (Exception ex) {
                            Log.e("nextListen.listen", ex.toString());
                            stopWithError(ex.toString());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("nextListen", ex.toString());
        }
    }

    /**
     * Resets the progress view, then stops the speech engine. The engine stop runs even if the
     * view reset throws.
     */
    private void stopListening() {
        try {
            if (mSpeechProgressView != null) {
                mSpeechProgressView.onResultOrOnError();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SpeechAndVoice.stop();
    }

    /**
     * Interprets the phrase with a new SpeechSynthesis. It passes "T" while a confirmation is
     * pending and "F" otherwise, plus the current command's action, or an empty string when there
     * is none. The listener then either amends the command in progress, handles a confirmation
     * reply, or starts a new command.
     */
    public void nextProcess(String result) {
        try {
            if (aborted) return;
            if (waitingForStop)
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            // An empty phrase is a silent retry and counts toward mSorryCount.
            if (result == null || result.isEmpty()) {
                nextSpeech(true, false);
                return;
            }

            lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
            mSpeechSynthesis = new SpeechSynthesis(mReference.get())
                    .setListener(new SynthesisListener() {
                        @Override
                        public void onStart() {
                            try {
                                // Ends the listening animation, then shows the end-of-speech state
                                // 100 ms later.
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
                        public void onProgress(int percent) {
                        }

                        @Override
                        public void onFinish(final SynthesisData synthesisData) {
                            try {
                                // A stop or command run during interpretation discards this
                                // result.
                                if (aborted) return;
                                // From here on, the delegate ignores recognition callbacks until
                                // nextListen re-arms it.
                                avoidOnError = true;

                                if (waitingForStop) {
                                    // True when the reply is a continue, stop or exit special
                                    // command. Such replies go to processCommandWaiting.
                                    boolean stopCommand = (synthesisData != null) && (ModuleManager.isContinueCommandEx(synthesisData.mSpecialCommand) || ModuleManager.isStopCommandEx(synthesisData.mSpecialCommand) || ModuleManager.isExitCommand(synthesisData.mSpecialCommand));
                                    // Any other reply while a command is in progress is taken as
                                    // an amendment, but only if the synthesiser found something in
                                    // it. The wait ends and processCommand runs again on the
                                    // amended command.
                                    if (!stopCommand && mLastSynthesisData != null) {
                                        if (mLastSynthesisData != null && synthesisData != null) {
                                            if (synthesisData.anythingFound()) {
                                                try {
                                                    mCountDownTimerSpeech.cancel();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                try {
                                                    mAfterCommandCountDown.cancel();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                waitingForStop = false;
                                                stopListening();


                                                // A reply longer than three characters replaces the
                                                // command (for example "call mom", 8 characters). A
                                                // shorter one, such as "no", only copies its action,
                                                // special command and modules onto the existing
                                                // mSynthesisData, keeping that command's text, so
                                                // mSynthesisData must already be set.
                                                if (synthesisData.mProcessedText.length() > 3)
                                                    mSynthesisData = synthesisData.copy();
                                                else {
                                                    mSynthesisData.mActionCommand = synthesisData.mActionCommand;
                                                    mSynthesisData.mSpecialCommand = synthesisData.mSpecialCommand;
                                                    mSynthesisData.mMainModule = synthesisData.mMainModule;
                                                    mSynthesisData.mSubModule = synthesisData.mSubModule;
                                                }

                                                processCommand();
                                            }
                                        }
                                    } else {
                                        // Stop, continue and exit replies, or any reply with no
                                        // command in progress, are handled as confirmation
                                        // answers.
                                        processCommandWaiting(synthesisData);
                                    }
                                } else {
                                    // Outside a confirmation, the result becomes the current
                                    // command. A null result counts as a failed attempt and is
                                    // followed by the spoken apology.
                                    mSynthesisData = synthesisData != null ? synthesisData.copy() : null;
                                    if (mSynthesisData != null)
                                        processCommand();
                                    else
                                        nextSpeech(true);
                                }
                            } catch (Exception ex) {
                                Log.e("SpeechSynthesis.onFinish", ex.toString());
                            }
                        }

                        @Override
                        public void onError() {
                            // A synthesiser failure ends the session.
                            stopWithError("Synthesis Error");
                        }
                    });
            if (mSynthesisData == null)
                mSpeechSynthesis.start(result, waitingForStop ? "T" : "F", "");
            else
                mSpeechSynthesis.start(result, waitingForStop ? "T" : "F", mSynthesisData.mActionCommand);
        } catch (Exception ex) {
            Log.e("nextProcess", ex.toString());
            // Marking errorFound means that after the apology prompt, nextListen ends the session
            // with "Init Error" instead of listening again.
            errorFound = true;
            nextSpeech(true);
        }
    }

    /**
     * Maps a confirmation reply to stop, repeat or continue. Anything else, or a null result, just
     * reopens the microphone without counting a failure, and the confirmation countdown keeps
     * running.
     */
    private void processCommandWaiting(SynthesisData synthesisData) {
        try {
            if (synthesisData != null && waitingForStop) {
                if (ModuleManager.isStopCommandEx(synthesisData.mSpecialCommand))
                    stopAndStartCommand(synthesisData);
                else if (ModuleManager.isRepeatCommandEx(synthesisData.mSpecialCommand))
                    restartCurrentCommand(true);
                else if (ModuleManager.isContinueCommandEx(synthesisData.mSpecialCommand)) {
                    // Recognition callbacks are blocked before the command is confirmed, so
                    // nothing heard meanwhile interferes.
                    avoidOnError = true;
                    confirmCurrentCommand();
                } else {
                    lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                    nextListen();
                }
            } else {
                lastListenedTimeInMillis = DateUtils.getDateTime().getTime();
                nextListen();
            }
        } catch (Exception ex) {
            Log.e("processCommandWaiting", ex.toString());
            nextListen();
        }
    }

    /**
     * Abandons the command in progress. It resets five helpers, each in its own try block so one
     * failure does not skip the rest, cancels both timers and reports an empty result. An exit
     * command then ends the session; otherwise the user is asked again.
     */
    public void stopAndStartCommand(SynthesisData synthesisData) {
        try {
            mVoiceHelperReminder.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            try {
                mVoiceHelperOptions.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mVoiceHelperShare.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mVoiceHelperCallSms.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mVoiceHelperCustomCommands.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            // Raised during the reset so delegate errors and non-forced processCommandAfter calls
            // return early. It is lowered again only when the session continues.
            stoped = true;
            stopListening();
            // Both branches forget the previous command. The non-empty branch also blanks
            // mSynthesisData's texts, time and sub-module, leaving only its main module, action
            // and special command.
            if (emptyCommand)
                mLastSynthesisData = null;
            else {
                if (mSynthesisData != null) {
                    mSynthesisData.mOriginalVoiceCommandString = "";
                    mSynthesisData.mProcessedText = "";
                    mSynthesisData.mTextOnlyText = "";
                    mSynthesisData.setTime(null);
                    mSynthesisData.mSubModule = null;
                }
                mLastSynthesisData = null;
            }
            emptyCommand = false;
            waitingForStop = false;
            setText(SpeechState_INIT, "");
            mOnEvents.onCommandFinish(new CmdClasses.CommandResult(), "");

            if (synthesisData != null && ModuleManager.isExitCommandEx(synthesisData.mSpecialCommand))
                stopWithFinish();
            else {
                stoped = false;
                Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            nextSpeech(true);
        }
    }

    /**
     * Restores the previous command into mSynthesisData with its texts, time and sub-module
     * blanked. Only the reminder, options and share helpers are reset here. With process false,
     * the caller carries on the dispatch itself.
     */
    public void restartCurrentCommand(boolean process) {
        try {
            mVoiceHelperReminder.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            try {
                mVoiceHelperOptions.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mVoiceHelperShare.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            stoped = true;
            stopListening();
            if (mLastSynthesisData != null) {
                mSynthesisData = mLastSynthesisData.copy();
            } else {
                mSynthesisData = null;
            }

            if (mSynthesisData != null) {
                mSynthesisData.mOriginalVoiceCommandString = "";
                mSynthesisData.mProcessedText = "";
                mSynthesisData.mTextOnlyText = "";
                mSynthesisData.setTime(null);
                mSynthesisData.mSubModule = null;
            }
            mLastSynthesisData = null;

            emptyCommand = false;
            waitingForStop = false;
            // With process set, the listener receives an empty result before the restored command
            // is processed again.
            if (process) {
                setText(SpeechState_INIT, "");
                mOnEvents.onCommandFinish(new CmdClasses.CommandResult(), "");
                processCommand();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            nextSpeech(true);
        }
    }

    /**
     * Confirms the pending command. This is the same sequence as
     * ttsCallBackProcessCmdAfter.onCompleted, but it runs even when aborted is already set.
     */
    public void confirmCurrentCommand() {
        try {
            mCountDownTimerSpeech.cancel();
        } catch (Exception ignored) {
        }
        try {
            mAfterCommandCountDown.cancel();
        } catch (Exception ignored) {
        }

        try {
            waitingForStop = false;
            emptyCommand = false;
            aborted = true;
            stopListening();
            processCommandAfter(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            nextSpeech(true);
        }
    }

    /**
     * Dispatches the current command. Special commands are checked first (stop, repeat, exit),
     * then a spoken "option(s)", then the rewrite of an open action. Each helper's processCommand
     * follows in a fixed order, and the first to return true owns the command. Unclaimed text
     * falls back to search or to an apology.
     */
    public void processCommand() {
        try {
            emptyCommand = !mSynthesisData.anythingFound();

            // A stop command with no command in progress that is also an exit finishes the
            // session. Any other stop resets the reminder, options and share helpers, clears both
            // commands and asks again.
            if (ModuleManager.isStopCommandEx(mSynthesisData.mSpecialCommand)) {
                if (mLastSynthesisData == null && ModuleManager.isExitCommandEx(mSynthesisData.mSpecialCommand)) {
                    stopWithFinish();
                    waitingForStop = false;
                } else {
                    try {
                        mVoiceHelperReminder.reset();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        mVoiceHelperOptions.reset();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        mVoiceHelperShare.reset();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    stopListening();
                    mSynthesisData = null;
                    mLastSynthesisData = null;
                    emptyCommand = false;
                    waitingForStop = false;
                    setText(SpeechState_INIT, "");
                    mOnEvents.onCommandFinish(new CmdClasses.CommandResult(), "");
                    Speech.getInstance().say("OK. Please say again.", mTextToSpeechCallback);
                }
                return;
            } else if (ModuleManager.isRepeatCommandEx(mSynthesisData.mSpecialCommand) && mLastSynthesisData != null) {
                restartCurrentCommand(false);
            } else if (ModuleManager.isExitCommandEx(mSynthesisData.mSpecialCommand)) {
                stopWithFinish();
                waitingForStop = false;
                return;
            }

            // Saying "option(s)" while a module is active opens that module's options
            if (mLastSynthesisData != null && mLastSynthesisData.moduleFound()) {
                String spokenText = ModuleManager.preprocessText(mSynthesisData.mOriginalVoiceCommandString);
                spokenText = ModuleManager.stripUnwantedText(spokenText);
                if (spokenText.equalsIgnoreCase("option") || spokenText.equalsIgnoreCase("options")) {
                    mOnEvents.onCommandOptions("", mLastSynthesisData.moduleID());
                    return;
                }
            }

            // && binds tighter than ||, so this fires only with no command in progress and either
            // an open action or a module the options helper marks replaceable. The spoken module
            // then moves to the sub-module and the main module becomes CommandResult(10, 1).
            if (mLastSynthesisData == null && (mSynthesisData.actionFound() && ModuleManager.isActionCommandOpen(mSynthesisData.mActionCommand) || mVoiceHelperOptions.replaceableCommandForSubModules(mSynthesisData.moduleID()))) {
                mSynthesisData.mSubModule = new CmdClasses.CommandResult(mSynthesisData.mMainModule);
                mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
            }

            // Order decides ownership: when several helpers could match, the earlier one wins, so
            // reordering these checks changes behaviour.
            if (mVoiceHelperCustomCommands.processCommand())
                return;

            if (mVoiceHelperOptions.processCommand())
                return;

            if (mVoiceHelperShare.processCommand())
                return;

            if (mVoiceHelperRecentEvents.processCommand())
                return;

            if (mVoiceHelperReminder.processCommand())
                return;

            if (mVoiceHelperCallSms.processCommand())
                return;

            if (mVoiceHelperFetch.processCommand())
                return;

            if (mVoiceHelperApps.processCommand())
                return;

            if (mVoiceHelperTorch.processCommand())
                return;

            if (mVoiceHelperMemocard.processCommand())
                return;

            if (mVoiceHelperMyLog.processCommand())
                return;

            if (mVoiceHelperMyPlaces.processCommand())
                return;

            if (mVoiceHelperShopping.processCommand())
                return;

            // Scribble is consulted through processCommandIf, unlike the other helpers.
            if (mVoiceHelperScribble.processCommandIf())
                return;

            if (mVoiceHelperSearch.processCommand())
                return;

            if (mVoiceHelperPeriods.processCommand())
                return;

            // Unrecognised text falls back to a search
            if (mSynthesisData.anythingFound() || mSynthesisData.mProcessedText.isEmpty()) {
                // Text that matched something but that no helper claimed, and empty text, count as
                // a failed attempt. Text that matched nothing is sent to the search helper with
                // the main module set to CommandResult(20, 1).
                nextSpeech(true);
            } else {
                mSynthesisData.mMainModule = new CmdClasses.CommandResult(20, 1);
                mVoiceHelperSearch.processCommand();
            }
        } catch (Exception ex) {
            Log.e("processCommand", ex.toString());
            nextSpeech(true);
        }
    }

    /**
     * Non-forced run: it does nothing once the session has been aborted or stopped.
     */
    public void processCommandAfter() {
        processCommandAfter(false);
    }

    public void processCommandAfter(boolean force) {
        try {
            // force skips both guards and clears aborted, which is why the confirmation paths
            // raise aborted just before calling it.
            if (!force) {
                if (aborted) return;
                if (stoped) return;
            } else aborted = false;

            try {
                mCountDownTimerSpeech.cancel();
            } catch (Exception ignored) {
            }
            try {
                mAfterCommandCountDown.cancel();
            } catch (Exception ignored) {
            }

            try {
                mSpeechSynthesis.abort();
            } catch (Exception ignored) {
            }

            // The command being run takes its main module from the command in progress, and then
            // the waiting state is cleared.
            if (mLastSynthesisData != null && mLastSynthesisData.moduleFound())
                mSynthesisData.mMainModule = new CmdClasses.CommandResult(mLastSynthesisData.mMainModule);
            mLastSynthesisData = null;
            emptyCommand = false;
            waitingForStop = false;

            // The first helper whose runCommand returns true runs the command. The call/SMS helper
            // comes before the reminder helper here, the reverse of their order in processCommand.
            if (mVoiceHelperCustomCommands.runCommand())
                return;

            if (mVoiceHelperOptions.runCommand())
                return;

            if (mVoiceHelperShare.runCommand())
                return;

            if (mVoiceHelperRecentEvents.runCommand())
                return;

            if (mVoiceHelperCallSms.runCommand())
                return;

            if (mVoiceHelperReminder.runCommand())
                return;

            if (mVoiceHelperFetch.runCommand())
                return;

            if (mVoiceHelperApps.runCommand())
                return;

            if (mVoiceHelperTorch.runCommand())
                return;

            if (mVoiceHelperMemocard.runCommand())
                return;

            if (mVoiceHelperMyLog.runCommand())
                return;

            if (mVoiceHelperMyPlaces.runCommand())
                return;

            if (mVoiceHelperShopping.runCommand())
                return;

            if (mVoiceHelperScribble.runCommand())
                return;

            if (mVoiceHelperSearch.runCommand())
                return;

            if (mVoiceHelperPeriods.runCommand())
                return;

            // No helper ran the command, so it counts as a failed attempt.
            nextSpeech(true);
        } catch (Exception ex) {
            Log.e("processCommandAfter", ex.toString());
            nextSpeech(true);
        }
    }

    /**
     * Maps the sub-module's command ID to a tag. For example, 3100 gives 47, and 1000 breaks out
     * of the switch to return res as 20. A missing sub-module, an unlisted ID or an exception,
     * such as a null mSynthesisData, gives 9400.
     */
    public int getModuleTagFromSubCommand() {
        int res = 9400;
        try {
            if (mSynthesisData.mSubModule != null) {
                switch (mSynthesisData.mSubModule.mCommandID) {
                    case 1000: {
                        res = 20;
                        break;
                    }
                    case 2000: {
                        return 30;
                    }
                    case 3000: {
                        return 40;
                    }
                    case 3100: {
                        return 47;
                    }
                    case 4000: {
                        return 50;
                    }
                    case 5000: {
                        return 60;
                    }
                    case 6000: {
                        return 70;
                    }
                    case 7000: {
                        return 80;
                    }
                    case 8000: {
                        return 90;
                    }
                    case 9000: {
                        return 100;
                    }
                    case 10000: {
                        return 105;
                    }
                    case 11000: {
                        return 110;
                    }
                    case 12000: {
                        return 120;
                    }
                    case 13000: {
                        return 130;
                    }
                    case 19000: {
                        return 150;
                    }
                    case 21000: {
                        return 170;
                    }
                    default: {
                        return 9400;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    private void beforeStop() {
        try {
            boolean wasStarted = started;
        } catch (Exception ignored) {
        }
    }

    /**
     * stoped is set at once on the caller's thread, so callbacks already in flight stop acting.
     * The listener's onDone runs later on the UI thread.
     */
    public void stopWithDone() {
        try {
            stoped = true;
            mReference.get().runOnUiThread(() -> {
                try {
                    beforeStop();
                    if (mOnEvents != null) {
                        mOnEvents.onDone();
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ex) {
            Log.e("stopWithDone", ex.toString());
        }
    }

    /**
     * Same as stopWithDone, but the listener receives onFinish. This is the path for exit commands
     * and closing prompts.
     */
    public void stopWithFinish() {
        try {
            stoped = true;
            mReference.get().runOnUiThread(() -> {
                try {
                    beforeStop();
                    if (mOnEvents != null) {
                        mOnEvents.onFinish();
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ex) {
            Log.e("stopWithFinish", ex.toString());
        }
    }

    /**
     * Same as stopWithDone, but the listener receives onError with the given message.
     */
    public void stopWithError(String error) {
        try {
            stoped = true;
            mReference.get().runOnUiThread(() -> {
                try {
                    beforeStop();
                    if (mOnEvents != null) {
                        mOnEvents.onError(error);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ex) {
            Log.e("stopWithError", ex.toString());
        }
    }

    // Assumes online when the connectivity state cannot be read
    private boolean isOnline() {
        boolean res = true;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) mReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Online only if there is an active network that is both available and connected. No
            // active network gives false.
            res = (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Case-insensitive title match, made by lowercasing both sides. Returns the first row's ID, or
     * 0 when nothing matches or the query fails. The cursor is closed in finally on every path.
     */
    public int getScribbleByTitle(String word) {
        try {
            Cursor cr = ActivityEx.Db.rawQuery("SELECT ID FROM scribble WHERE LOWER(TITLE)=?", new String[]{word.toLowerCase()});
            try {
                if (cr != null && (cr.getCount() > 0 && cr.moveToFirst()))
                    return cr.getInt(0);
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Same lookup against the para table's descriptions, returning PCODE, or null when nothing
     * matches or the query fails.
     */
    public String getScribbleCategory(String word) {
        try {
            Cursor cr = ActivityEx.Db.rawQuery("SELECT PCODE FROM para WHERE LOWER(DESCRIPTION)=?", new String[]{word.toLowerCase()});
            try {
                if (cr != null && (cr.getCount() > 0 && cr.moveToFirst()))
                    return cr.getString(0);
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns null when no app matches or an error occurs, {"0", "-"} when several match, and the
     * package and name when exactly one matches.
     */
    public String[] getAppPackageName(String appName) {
        try {
            MediaTracks ListMedia = new MediaTracks(mReference.get(), ActivityEx.Db, "A");
            // Narrow the search step by step until exactly one app matches
            ListMedia.orderBy("MEDIA_NAME", "ASC").filter("", " WHERE UPPER(M.MEDIA_NAME)='" + appName.toUpperCase().replace("'", "''") + "' ").openSearch(R.string.search_mode_full_word);
            if (ListMedia.recordList().size() != 1) {
                // When the exact match does not give exactly one app, the name becomes a text
                // filter. Full-word, then starts-with, then contains searches are each tried while
                // the count is still not one.
                ListMedia.filter(appName, " ").openSearch(R.string.search_mode_full_word);
            }
            if (ListMedia.recordList().size() != 1) {
                ListMedia.openSearch(R.string.search_mode_start_with);
            }
            if (ListMedia.recordList().size() != 1) {
                ListMedia.openSearch(R.string.search_mode_contains);
            }

            if (ListMedia.recordList().size() > 0) {
                String[] res = new String[]{"0", "-"};
                if (ListMedia.recordList().size() == 1) {
                    res[0] = ListMedia.recordList().get(0).getAsString("package");
                    res[1] = ListMedia.recordList().get(0).getAsString("name");
                }
                return res;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns up to few words. For example, "a b c d" with few 2 gives "a b". The limit is checked
     * after a word is added, so few of 0 or less still returns the first word. Splitting on single
     * spaces makes empty words count: "a  b" with few 2 gives "a". A null text returns null.
     */
    public String firstFewWords(final String text, int few) {
        try {
            String flattened = text;

            // Carriage returns are removed only when the text also contains a newline.
            if (text.contains("\n")) {
                flattened = flattened.replace("\n", " ");
                flattened = flattened.replace("\r", "");
            }

            String[] words = flattened.split(" ");
            if (words.length > 0) {
                String out = "";
                for (int i = 0; i < words.length; i++) {
                    out += words[i] + " ";
                    if (i + 1 >= few)
                        break;
                }
                return out.trim();
            } else return flattened;
        } catch (Exception ex) {
        }

        return text;
    }

    /**
     * True only when asked to check, a command is in progress, and the special command (or the
     * processed text when that is empty) is in the list of back words.
     */
    public boolean isGoBackCommand(boolean checkInDateTime) {
        try {
            if (checkInDateTime && mLastSynthesisData != null) {
                ArrayList<String> goBackWords = new ArrayList<>(Arrays.asList("previous", "clear", "back", "last"));
                if (ModuleManager.isInList(TextUtils.isEmpty(mSynthesisData.mSpecialCommand) ? mSynthesisData.mProcessedText : mSynthesisData.mSpecialCommand, goBackWords, true))
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites the special command to "{cancel}" and dispatches again, so processCommand's
     * special-command checks decide what happens.
     */
    public void goBackCommand() {
        try {
            mSynthesisData.mSpecialCommand = "{cancel}";
            processCommand();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Removes the module's command keywords from the spoken text
    public String cleanCommand(String command, int moduleID, int cmdID) {
        // Lowercases the text, then removes each of the module's keywords, braced form first, so
        // that "call {call} mom" with keyword "call" becomes "call  mom", then "  mom", then "
        // mom", and finally "mom" after trimming. Double spaces are collapsed in a single pass
        // only. A lone leftover "s", as in "calls", becomes empty. On failure the original text is
        // returned.
        try {
            String cleaned = TextUtils.isEmpty(command) ? "" : command.toLowerCase();
            for (Table_VoiceCommandsKeywords cmd : Table_VoiceCommandsKeywords.getList(mDB, moduleID)) {
                String keyword = cmd.getField("command_keyword").toLowerCase();
                cleaned = cleaned.replace("{" + keyword + "}", "");
                cleaned = cleaned.replace(keyword, "");
            }

            cleaned = cleaned.replace("  ", " ").trim();

            if (cleaned.contains("{s}"))
                cleaned = cleaned.replace("{s}", "");

            if (cleaned.equals("s"))
                cleaned = "";

            return cleaned;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return command;
    }
}
