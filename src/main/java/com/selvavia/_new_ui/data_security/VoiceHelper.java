/*
 * Runs a spoken password check for Activity_DataSecurity_Confirm: it speaks a prompt, listens
 * through the Speech library and passes each recognized phrase to OnEvents.validatePwd. Control
 * moves through callbacks: nextSpeech either speaks a prompt or arms a one-second timer, and
 * text-to-speech completion or the timer calls nextListen. The recognizer result then goes through
 * nextProcess and processCommand, and a spoken "wrong password" reply leads back to listening when
 * it finishes. The loop ends in stopWithSuccess, stopWithClose or stopWithError, which post
 * onFinish, onClose or onError to the UI thread. The flags started, stoped, aborted and errorFound
 * are shared across these steps, and the owner calls start on entry, stop on leaving and resume on
 * returning. A static helper also rewrites long numbers in text.
 */
package main.java.com.selvavia._new_ui.data_security;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.widget.TextView;

import com.selvavia.speech.synthesis.ModuleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.TestMode;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.TextToSpeechCallback;
import net.gotev.speech.ui.SpeechProgressView;

public class VoiceHelper {

    /**
     * Held weakly, so get() may return null once the activity is collected; each use sits inside a
     * try, so a null ends in a swallowed exception rather than a crash.
     */
    private final WeakReference<Activity_DataSecurity_Confirm> mReference;
    public OnEvents mOnEvents = null;
    public SpeechDelegate mSpeechDelegate;
    public TextToSpeechCallback mTextToSpeechCallback;
    /**
     * errorFound is set when the device is offline or processing throws, and the next nextListen
     * turns it into stopWithError; aborted makes nextProcess drop late results; started and stoped
     * decide what stop and resume do.
     */
    public boolean errorFound = false, aborted = false, started = false, stoped = false;

    public String mCommandString = "";
    public String mProcessedString = "";
    private final Settings mSettings;
    /**
     * mSorryCount counts prompts and retries since the last non-empty result, and nextSpeech ends
     * the session once it passes 3.
     */
    public int mCurrentPosition = 0, mSorryCount = 0;

    private SpeechProgressView mSpeechProgressView;
    private TextView mTextSpeechStatus;
    /**
     * Holds the one-second delay before listening again; stop, resume and listen cancel it so a
     * pending restart does not fire after leaving.
     */
    private CountDownTimer mCountDownTimerSpeech = null;


    public VoiceHelper(final Activity_DataSecurity_Confirm anchor,
                       SpeechProgressView speechProgressView,
                       TextView textSpeechStatus,
                       OnEvents onEvents) {

        mReference = new WeakReference<>(anchor);
        // Used only by startWizard to apply the stored voice speed and volume.
        mSettings = new Settings(mReference.get(), Activity_DataSecurity_Confirm.Db);

        this.mSpeechProgressView = speechProgressView;
        this.mTextSpeechStatus = textSpeechStatus;
        this.mOnEvents = onEvents;

        // Every utterance this class speaks (prompt, sorry, wrong password, offline notice) uses
        // this callback, so finishing any of them starts listening again through nextListen.
        mTextToSpeechCallback = new TextToSpeechCallback() {

            @Override
            public void onStart() {
                // Called when tts engine starts speaking

            }

            @Override
            public void onCompleted() {
                // Called when tts has finished speaking

                //after speech is completed next command to be listening
                nextListen();

            }

            @Override
            public void onError() {
                stopWithError();
            }


            @Override
            public void customStart() {
                // Called when tts engine starts speaking and custom Utterance progress started
            }

        };


        mSpeechDelegate = new SpeechDelegate() {


            // Set when the recognizer reports an error and cleared when speech begins or the
            // recognizer is ready, so a result that arrives after an error is not processed a
            // second time.
            boolean afterError;

            @Override
            public void onStartOfSpeech() {
                afterError = false;
            }

            @Override
            public void onSpeechRmsChanged(float value) {
            }

            @Override
            public void onSpeechPartialResults(List<String> results) {
                String str = "";
                for (String res : results) {
                    str = str.concat(res).concat(" ");
                }
                setText("Listening, please speak...");
            }

            @Override
            public void onSpeechResult(String result) {

                if (!afterError) {


                    if (result != null && !result.isEmpty()) {
                        // A non-empty result resets the retry count, so only consecutive empty
                        // attempts or timeouts can exhaust the limit.
                        mSorryCount = 0;
                    }

                    // The recognizer is stopped before the result is checked, so it does not keep
                    // listening while the password is being validated.
                    stopListening();

                    setText("Processing, please wait...");

                    nextProcess(result);


                }
            }

            @Override
            public void onReadyForSpeech(Bundle bundle) {

                setText("Listening, please speak...");
                afterError = false;
            }


            @Override
            public void onError(int errorCode) {


                afterError = true;

                // The recognizer is stopped first on every error code, whether the session retries
                // or ends.
                stopListening();

                // nothing heard or nothing recognized: wait and listen again
                if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                    // Silence or an unmatched phrase counts as a retry: nextSpeech(false, false)
                    // adds one to mSorryCount and listens again after one second without speaking.
                    nextSpeech(false, false);
                    return;
                }
                // Any other recognizer error ends the session through onError.
                stopWithError();
            }
        };


        if (mSpeechProgressView != null) {
            mSpeechProgressView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            mSpeechProgressView.setCircleRadiusInDp(2);
            mSpeechProgressView.setSpacingInDp(2);
            mSpeechProgressView.setIdleStateAmplitudeInDp(2);
            mSpeechProgressView.setRotationRadiusInDp(10);
        }

        SpeechAndVoice.initIf(mReference.get());

    }

    /**
     * Reports whether voice input can run now; any exception during init or the connectivity check
     * counts as not possible.
     */
    public boolean possible() {
        try {
            SpeechAndVoice.initIf(mReference.get());
            return isOnline();
        } catch (Exception ignore) {
        }
        return false;
    }


    /**
     * True only when the record-audio permission has been granted; an exception counts as not
     * enabled.
     */
    public boolean enabled() {
        try {
            return PermissionManager.hasSelfPermission(mReference.get(), PermissionManager.PERMISSION_RECORD);
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * This is the entry point of the class. this function must be called when you enter to voice command layout.
     */
    public void start() {

        try {



            try {
                if(stoped) {
                    // After a stop, the speech engine is fully initialized again instead of the
                    // lighter initIf.
                    SpeechAndVoice.init(mReference.get());
                }
            } catch (Exception ignore)
            {}

            try {
                stoped = false;
                aborted = false;
                started = true;

                setText("Preparing, please wait...");


                startWizard();

            } catch (Exception ignore)
            {}





        } catch (Exception ignore){}
    }

    /**
     * You should call this function every time when leave from this voice command module option.
     */
    public void stop() {

        try {
            if (started) {
                aborted = true;
                stoped = true;
                beforeStop();
                SpeechAndVoice.stop();
            }

            //remove any previously scheduled speech restart
            if (mCountDownTimerSpeech != null) mCountDownTimerSpeech.cancel();

        } catch (Exception ignore){}
    }

    /**
     * You should call this function every time when you back from preference or dialog window (the activity continue without Start).
     * If already started and not stopped, only listening is restarted; otherwise a full start is done.
     */
    public void resume() {

        try {

            // Equivalent to started && !stoped: a session that is still running only resumes
            // listening, anything else is restarted from the prompt.
            if (!(stoped || !started)) {

                //this is just a restart-listening call
                try { //stop if previously listening is in place
                    if (mCountDownTimerSpeech != null)
                        mCountDownTimerSpeech.cancel();
                } catch (Exception ignore) {
                }

                // listen does nothing if the recognizer is already listening.
                listen();

            } else {
                start(); //full start
            }

        } catch (Exception ignore){}

    }

    /**
     * this function just make to be enable to listen, if not already listening.
     */
    public void listen() {


        try {
            if (!Speech.getInstance().isListening()) {
                try { //stop if previously listening is in place
                    // The timer is null until the first delayed retry; the resulting exception is
                    // swallowed on purpose so nextListen still runs.
                    mCountDownTimerSpeech.cancel();
                } catch (Exception ignore) {
                }

                nextListen();
            }
        } catch (Exception ignore){}

    }


//----------------------------------------------------------------------------------------

    private void setText(String text) {

        try {
            if (mTextSpeechStatus != null) {
                mTextSpeechStatus.setText(text);
            }
        } catch (Exception ignore)
        {}
    }

    /**
     * Resets the counters and error state before the first prompt, so a restarted session gets a
     * fresh retry budget.
     */
    private void startWizard() {

        try {
            aborted = false;
            mSorryCount = 0;
            mCurrentPosition = 0;
            errorFound = false;

            SpeechAndVoice.initIf(mReference.get());

            //setup speed&volume
            Preferences.setVoiceSpeedAndVolume(mSettings);

            nextSpeech();
        } catch (Exception ignore)
        {}

    }

    private void nextSpeech() {
        nextSpeech(true, false);
    }

    /**
     * speakLast true speaks a prompt and waits for its completion callback; false skips speech and
     * listens after the timer. sorry only changes the text when speakLast is true.
     */
    private void nextSpeech(boolean speakLast, boolean sorry) {


        setText("Preparing, please wait...");

        // Trace from startWizard: the first prompt takes the count to 1, three timeouts in a row
        // take it to 4, and the fourth timeout finds 4 > 3 and stops with an error.
        if (mSorryCount > 3) {
            stopWithError();
            return;
        } else
            mSorryCount++;

        if (speakLast) { //last speech

            String text = (sorry ? "Sorry, Please say again." : "Please say your password.");

            Speech.getInstance().say(text, mTextToSpeechCallback);


        } else {

            // A single one-second tick; only onFinish matters.
            mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {


                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    //after the delay next command to be listening
                    nextListen();
                }
            };

            mCountDownTimerSpeech.start();
        }


    }

    /**
     * Central listening step reached from TTS completion, the retry timer, listen and resume.
     */
    private void nextListen() {

        stopListening();

        try {

            setText("Preparing, please wait...");

            // An error flagged earlier, for example by the offline notice below, ends the session
            // once that notice has been spoken.
            if (errorFound) {
                stopWithError();
                return;
            }

            // Offline: sets errorFound and speaks a notice, and the notice's completion calls this
            // method again, which then stops with onError.
            if (!isOnline()) {
                errorFound = true;
                Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", mTextToSpeechCallback);
                return;

            }

            try {
                // listen
                Speech.getInstance().stopTextToSpeech();
                // Listening stops after 60 seconds without activity, and any text-to-speech still
                // playing is cut first so the recognizer does not hear it.
                Speech.getInstance().setStopListeningAfterInactivity(60000);
                Speech.getInstance().setTransitionMinimumDelay(100);

                Speech.getInstance().startListening(mSpeechProgressView, mSpeechDelegate);
            } catch (Exception ignore) {
                stopWithError();
            }
        } catch (Exception ignore)
        {}

    }

    private void stopListening() {


        try {
            if (mSpeechProgressView != null) mSpeechProgressView.onResultOrOnError();
        } catch (Exception ignore) {
        }

        SpeechAndVoice.stop();

    }

    /**
     * An empty or null result leads to a silent retry after one second; if processing throws,
     * errorFound makes the next nextListen end the session.
     */
    private void nextProcess(String recognition) {
        try {
            // Drops a result that arrives after stop has been called.
            if (aborted) return;

            if (recognition != null && !recognition.isEmpty()) {
                mCommandString = recognition;
                processCommand();
            } else
                nextSpeech(false, true);

        } catch (Exception ignore)
        {
            errorFound = true;
            nextSpeech(false, true);
        }
    }


    /**
     * The phrase is normalized by ModuleManager, and a non-empty special-command rewrite replaces
     * it. The exit check runs on the processed text, but validatePwd receives the raw recognized
     * text.
     */
    private void processCommand() {
        try {

            mProcessedString = ModuleManager.preprocessText(mCommandString);

            String secondaryTest = ModuleManager.preprocessSpecialCommands(mProcessedString);

            if (!TextUtils.isEmpty(secondaryTest)) {
                mProcessedString = secondaryTest;
            }

            //run exit first
            if (ModuleManager.isExitCommand(mProcessedString)) {
                // Checked before the password, so a phrase that is an exit command closes the
                // screen even if it would also be a valid password.
                stopWithClose();
            } else if (mOnEvents.validatePwd(mCommandString))
                stopWithSuccess();
            else {
                // A wrong password does not touch mSorryCount, so it is not limited by the retry
                // count; its completion goes to listening again.
                Speech.getInstance().say("Wrong Password, please say again", mTextToSpeechCallback);
                return;
            }

        } catch (Exception ignore) {
            // A processing failure speaks the sorry prompt and counts as one retry.
            nextSpeech(true, true);
            return;
        }


    }

    /**
     * stoped is set right away, on the calling thread, so a later resume restarts fully; the
     * callback itself runs on the UI thread.
     */
    private void stopWithSuccess() {
        try {
            stoped = true;
            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null) mOnEvents.onFinish();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore)
        {}
    }

    private void stopWithClose() {
        try {
            stoped = true;
            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null) mOnEvents.onClose();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore)
        {}
    }

    private void stopWithError() {

        try {
            stoped = true;
            mReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        beforeStop();
                        if (mOnEvents != null)
                            mOnEvents.onError();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore)
        {}


    }


    /**
     * Returns false when TestMode does not allow it, otherwise the active network's state; if the
     * lookup throws, the method reports online.
     */
    private boolean isOnline() {


        try {

            if(!TestMode.isAllowed(mReference.get())) return false;

            ConnectivityManager cm = (ConnectivityManager) mReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (Exception ignore) {
        }

        return true;
    }


    private void beforeStop() {


    }


    /**
     * Each number found by CommunicationUtils.extractNumbers(text, 10) is cut to its last four
     * digits, with a space after each digit, and spliced back at its reported index. Then every
     * "0" in the whole text becomes "zero". If anything throws, the original text is returned.
     */
    public static String numberPreparedForSpeech(String text) {


        String str = text;
        try {

            ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(text, 10);

            String num, last, spacedDigits, spliced;
            int n, shift = 0;
            String old;

            old = text;
            if (numbers != null && numbers.size() > 0) {
                for (int i = 0; i < numbers.size(); i++) {


                    num = numbers.get(i).getAsString("number");

                    last = num;
                    // Numbers of four digits or fewer are kept whole and only spaced.
                    if (last.length() > 4) last = last.substring(last.length() - 4);

                    // The lookahead matches only characters that are digits, so "8901" becomes "8
                    // 9 0 1 " with a trailing space.
                    spacedDigits = last.replaceAll("(?=[0-9]+).", "$0 ");

                    // Indexes refer to the original text, so the total length change from earlier
                    // splices is added; this relies on the numbers being in ascending order
                    // without overlap.
                    n = numbers.get(i).getAsInteger("index") + shift;

                    spliced = old.substring(0, n);
                    spliced += spacedDigits;
                    // Example: "code 12345678901 ok" with the number reported at index 5 gives
                    // "code 8 9 0 1  ok" and a shift of 8 - 11 = -3 for any later number.
                    shift += spacedDigits.length() - num.length();

                    old = old.substring(n + num.length());

                    spliced += old;

                    old = spliced;

                }
            }

            // The result of the example is "code 8 9 zero 1  ok"; zeros outside the extracted
            // numbers are replaced too.
            str = old.replace("0", "zero");

        } catch (Exception ignore) {
        }

        return str;

        //display: number sample: 12345 will be 2345 and the digital separated by single space.
        //Speech: default

        //1. check if contain any numbers more than 10 digits or more.
        //until enter any delimiter such as (space).
        //2. cut the number till 4 digits at end.
        //3. display the number with added space within digitals
        //4. Speech: default

    }


    /**
     * Callbacks from the activity: validatePwd decides whether the spoken text is accepted, and
     * only one of onFinish, onClose or onError follows from each stopWith call.
     */
    public interface OnEvents {

        boolean validatePwd(String password);

        void onFinish();

        void onClose();

        void onError();

    }

}
