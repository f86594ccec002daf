/*
 * Runs a voice-dictation panel on an activity. It finds the panel's views in the activity window,
 * wires up its buttons and uses the speech library to listen, showing partial results and status
 * as it goes. Each final result, or option code coming back in an Intent, passes through
 * insertText, which treats it either as a command (step back, restore the session start, clear
 * all, open options, finish) or as text to insert at the cursor. Before each edit, the current
 * text and cursor are pushed onto two parallel lists so the step-back command can restore them.
 * After each result, error or handled command, listening is restarted by a one-second timer while
 * the panel stays visible.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavia.speech.synthesis.ModuleManager;
import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionException;
import net.gotev.speech.ui.SpeechProgressView;

public class VoiceHelper implements View.OnClickListener {
    private final Activity mActivity;
    private EditText mEditText;
    private Runnable mOnComplete;
    private LinearLayout btnSpeakStart, llSpeechContainer;
    private ImageButton btnSpeechRestart, btnSpeechClose;
    private SpeechProgressView speechProgress;
    private TextView tvSpeechStatus;
    private TextView tvSpeechResult;
    private CoordinatorLayout clSpeechContainerForSnackBar;
    private Snackbar mSnackbar;
    /**
     * Copy of the field's content, taken on the first insertText call; it is the target of the
     * session-restore command and the fallback when stepping back goes past the oldest saved
     * state.
     */
    private SpannableString mInitialText = null;
    /**
     * Paired with mRedoTextPos by index: each entry is the text before an edit and the cursor at
     * that moment, so both lists must always be added to and trimmed together.
     */
    private ArrayList<SpannableString> mRedoText = new ArrayList<>();
    private ArrayList<Integer> mRedoTextPos = new ArrayList<Integer>();
    /**
     * Pending delayed start; stopListening cancels it, so a new stop or start replaces any earlier
     * one.
     */
    private CountDownTimer mCountDownTimerSpeech = null;
    private SpeechDelegate mSpeechDelegate = new SpeechDelegate() {
        // Set by onError so that a result arriving after an error is dropped until speech starts
        // or the recognizer is ready again.
        private boolean afterError = false;

        @Override
        public void onStartOfSpeech() {
            afterError = false;
        }

        @Override
        public void onSpeechRmsChanged(float value) {
        }

        @Override
        public void onSpeechPartialResults(List<String> results) {
            // Joins partial hypotheses with spaces, e.g. ["buy", "milk"] becomes "buy milk " with
            // a trailing space; this is only displayed and never inserted.
            String str = "";
            for (String s : results) {
                str += s + " ";
            }
            setSpeechText(str);
        }

        @Override
        public void onSpeechResult(String result) {
            if (!afterError) {
                stopListening();
                setSpeechText(result);
                insertText(result);
            }
        }

        @Override
        public void onError(int errorCode) {
            afterError = true;
            stopListening();
            // Schedules a restart so dictation continues after a recognizer error. The error
            // message set next stays visible until the timer fires and status returns to waiting.
            startListeningDelayed();
            setSpeechStatus(SpeechRecognitionException.getMessage(errorCode), false);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            setSpeechStatus("Listening, please speak...", true);
            afterError = false;
        }
    };

    /**
     * Views are looked up in the activity's window, so the activity's layout must already be set
     * before this runs.
     */
    public VoiceHelper(Activity activity, EditText editText, @Nullable Runnable onComplete) {
        mActivity = activity;
        mEditText = editText;
        mOnComplete = onComplete;

        btnSpeakStart = findViewById(R.id.btnSpeakStart);
        llSpeechContainer = findViewById(R.id.llSpeechContainer);
        btnSpeechRestart = findViewById(R.id.btnSpeechRestart);
        btnSpeechClose = findViewById(R.id.btnSpeechClose);
        speechProgress = findViewById(R.id.speechProgress);
        tvSpeechStatus = findViewById(R.id.tvSpeechStatus);
        tvSpeechResult = findViewById(R.id.tvSpeechResult);
        clSpeechContainerForSnackBar = findViewById(R.id.clSpeechContainerForSnackBar);

        btnSpeakStart.setOnClickListener(this);
        btnSpeechRestart.setOnClickListener(this);
        btnSpeechClose.setOnClickListener(this);

        if (speechProgress != null) {
            // Five heights give the progress view five bars.
            speechProgress.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});
            speechProgress.setCircleRadiusInDp(2);
            speechProgress.setSpacingInDp(2);
            speechProgress.setIdleStateAmplitudeInDp(2);
            speechProgress.setRotationRadiusInDp(10);
        }

        // Initializes the speech wrapper before any start; later starts call initIf again.
        SpeechAndVoice.init(mActivity);

        showSnackBar();
    }

    /**
     * Points the helper at another field and returns this for chaining; the undo lists and the
     * initial snapshot are kept as they are.
     */
    public VoiceHelper setEditText(EditText editText, @Nullable Runnable onComplete) {
        mEditText = editText;
        mOnComplete = onComplete;
        return this;
    }

    public void show() {
        try {
            EditFx.hideFocus(mActivity, mEditText);
            // The panel must be visible before startListeningDelayed, which returns early when it
            // is not.
            llSpeechContainer.setVisibility(View.VISIBLE);
            btnSpeakStart.setVisibility(View.GONE);
            startListeningDelayed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        try {
            stopListening();
            llSpeechContainer.setVisibility(View.GONE);
            btnSpeakStart.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an OPTION_ID extra to the matching spoken command and runs it through insertText as if
     * it had been dictated; a missing extra reads as 0 and does nothing.
     */
    public void handleOption(Intent intent) {
        try {
            int optionId = intent.getIntExtra("OPTION_ID", 0);
            switch (optionId) {
                // options menu
                case -10:
                    insertText("clear");
                    break;
                case -12:
                    insertText("clear all");
                    break;
                case -11:
                    insertText("clear session");
                    break;
                case -13:
                    insertText("paragraph");
                    break;
                case -14:
                    insertText("finish");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnSpeakStart:
                    show();
                    break;
                case R.id.btnSpeechRestart:
                    startListeningDelayed();
                    break;
                case R.id.btnSpeechClose:
                    hide();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecked cast: the caller's type must match the view's real class, or a ClassCastException
     * occurs at the assignment; null comes back when the id is absent.
     */
    @Nullable
    public <T extends View> T findViewById(int id) {
        return (T) mActivity.getWindow().findViewById(id);
    }

    public void insertText(String text) {
        try {
            if (mInitialText == null) mInitialText = new SpannableString(mEditText.getText());
            // The raw phrase is kept for insertion, while commands are matched against the
            // cleaned, preprocessed form.
            String spokenText = text;
            text = ModuleManager.stripUnwantedText(ModuleManager.cleanupVoiceCommandString(text));
            text = ModuleManager.preprocessText(text);
            Integer oneLevelDeepMultiplier = 0;
            // If the second word parses as a positive integer, the whole phrase becomes "clear"
            // with that count, e.g. "clear 3" gives multiplier 3; an unparsable word leaves the
            // multiplier at 0.
            if (text.contains(" ")) {
                String[] split = text.split(" ");
                oneLevelDeepMultiplier = ModuleManager.getAsInteger(split.length > 1 ? split[1] : "0");
                if (oneLevelDeepMultiplier == null) oneLevelDeepMultiplier = 0;
                if (oneLevelDeepMultiplier > 0) text = "clear";
            }

            // custom commands
            if (!TextUtils.isEmpty(ModuleManager.preprocessSpecialCustomCommandRedo(text))) {
                // Steps back multiplier states (one when 0). Example: with 4 saved states, "clear
                // 2" gives currentStep 1 and position 2, so state 2 is restored and entries 2 and
                // 3 are dropped. With no saved states, nothing changes.
                if (mRedoText.size() > 0) {
                    Integer currentStep = (oneLevelDeepMultiplier > 0) ? oneLevelDeepMultiplier - 1 : 0;
                    int position = mRedoText.size() - 1 - currentStep;
                    if (position >= 0) {
                        mEditText.setText(mRedoText.get(position));
                        mEditText.setSelection(mRedoTextPos.get(position));
                    } else {
                        // if all text cleared, show initial text
                        mEditText.setText(mInitialText);
                        mEditText.setSelection(mEditText.getText().length());
                        position = 0;
                    }
                    mEditText.requestFocus();
                    // Removing from the end downward keeps the remaining indexes valid.
                    for (int i = mRedoText.size() - 1; i >= position; i--) {
                        mRedoText.remove(i);
                        mRedoTextPos.remove(i);
                    }
                }
            } else if (!TextUtils.isEmpty(ModuleManager.preprocessSpecialCustomCommandRedoSession(text))) {
                // The current state is saved first, so a session restore can itself be stepped
                // back.
                mRedoText.add(new SpannableString(mEditText.getText()));
                mRedoTextPos.add(mEditText.getSelectionStart());
                // Before the first insertText call this is always set, so the restore is skipped
                // only if that copy was never made.
                if (mInitialText != null) {
                    mEditText.setText(mInitialText);
                    mEditText.setSelection(mEditText.getText().length());
                    mEditText.requestFocus();
                }
            } else if (!TextUtils.isEmpty(ModuleManager.preprocessSpecialCustomCommandRedoAll(text))) {
                // Saved first, so clearing everything can be undone by one step back.
                mRedoText.add(new SpannableString(mEditText.getText()));
                mRedoTextPos.add(mEditText.getSelectionStart());
                mEditText.setText("");
                mEditText.setSelection(0);
                mEditText.requestFocus();
            } else if (text.equalsIgnoreCase("option") || text.equalsIgnoreCase("options")) {
                Intent intent = new Intent(mActivity, Activity_VoiceGuide.class);
                intent.putExtra("OPTIONS", true);
                intent.putExtra("OPTION_ID", -3);
                intent.putExtra("NO_CREATE", true);
                // Returns before the restart at the end, so listening stays stopped while the
                // guide is open.
                mActivity.startActivityForResult(intent, 999);
                return;
            } else if (!TextUtils.isEmpty(ModuleManager.preprocessSpecialCustomCommandSave(text))) {
                stopListening();
                // The callback runs, but control still falls through to the restart below, which
                // starts listening again if the panel is still visible.
                if (mOnComplete != null) mOnComplete.run();
            } else {
                // Add a period, unless it is a new paragraph command
                String appendText = (text.equalsIgnoreCase("para") || text.equalsIgnoreCase("paragraph") || text.equalsIgnoreCase("new para") || text.equalsIgnoreCase("new paragraph")) ? "\n\n" : spokenText + ". ";
                mRedoText.add(new SpannableString(mEditText.getText()));
                mRedoTextPos.add(mEditText.getSelectionStart());
                mEditText.getText().insert(mEditText.getSelectionStart(), appendText);
                mEditText.requestFocus();
            }
            // Restarts listening after every handled phrase except the options command.
            startListeningDelayed();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while editing stops listening and shows the exception message as a red
            // status.
            stopWithError(e.getMessage());
        }
    }

    public void setSpeechText(String val) {
        try {
            tvSpeechResult.setText(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSpeechStatus(String status, boolean success) {
        try {
            tvSpeechStatus.setText(status);
            tvSpeechStatus.setTextColor(mActivity.getResources().getColor(success ? R.color.green : R.color.red));
            // Every status change also clears the recognized-text line.
            setSpeechText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopWithError(String message) {
        try {
            stopListening();
            // Returns the progress animation to its idle state after a stop caused by an error.
            speechProgress.onResultOrOnError();
            setSpeechStatus(message, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopListening() {
        try {
            SpeechAndVoice.stop();
            // If stopping throws, the return below skips cancelling the timer.
            setSpeechStatus("Please wait...", false);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (mCountDownTimerSpeech != null) mCountDownTimerSpeech.cancel();
        } catch (Exception ignore) {
        }
    }

    public void startListeningDelayed() {
        try {
            SpeechAndVoice.initIf(mActivity);
            stopListening();
            // A stop always happens first, but a new start is scheduled only while the panel is
            // shown, so hide followed by any restart stays stopped.
            if (llSpeechContainer.getVisibility() != View.VISIBLE) return;
            setSpeechStatus("Please wait...", false);

            // A single one-second interval, so onFinish fires about one second later and ticks do
            // nothing.
            mCountDownTimerSpeech = new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    startListening();
                    mEditText.requestFocus();
                    // Moves the cursor back one place and forward again, leaving it where it was
                    // (e.g. 5 to 4 to 5); this needs at least two characters and a cursor past the
                    // start.
                    if (mEditText.getText().length() > 1 && mEditText.getSelectionStart() > 0) {
                        mEditText.setSelection(mEditText.getSelectionStart() - 1);
                        mEditText.setSelection(mEditText.getSelectionStart() + 1);
                    }
                }
            };
            mCountDownTimerSpeech.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startListening() {
        // Stops any running session and cancels the timer before a new session starts.
        stopListening();

        try {
            SpeechAndVoice.initIf(mActivity);
            // During an active call, an error status is shown instead of listening, and no restart
            // is scheduled.
            if (Receiver_CallsInOut.isCallActive(mActivity)) {
                stopWithError("Call Active");
                return;
            }

            setSpeechStatus("Please wait...", false);

            // When offline, the user hears a spoken notice and no restart is scheduled, so the
            // restart button is needed to try again.
            if (!Http.isOnline(mActivity)) {
                setSpeechStatus("No internet connection", false);
                Speech.getInstance().say("Sorry, No Internet connection, Please connect to internet and try again.", null);
                return;
            }

            try {
                Speech.getInstance().stopTextToSpeech();

                // The session ends after 60,000 ms without speech.
                Speech.getInstance().setStopListeningAfterInactivity(60000); // 60 sec = 60,000

                // delay between speech-to-text and text-to-speech
                Speech.getInstance().setTransitionMinimumDelay(100);

                // The delegate receives results and errors, and the progress view animates with
                // the input level.
                Speech.getInstance().startListening(speechProgress, mSpeechDelegate);
            } catch (Exception exc) {
                stopWithError(exc.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopWithError(e.getMessage());
        }
    }

    private void showSnackBar() {
        try {
            // Counts how many times the tip was dismissed with OK; it is shown while the count is
            // 0 to 5 and hidden from 6 on.
            int infoCnt = Pref.init(mActivity).getInt("SC_VC_INFO_CNT", 0);
            if (infoCnt > 5) {
                hideSnackBar();
                return;
            }

            if (mSnackbar == null) {
                clSpeechContainerForSnackBar.setVisibility(View.VISIBLE);
                mSnackbar = Snackbar.make(findViewById(R.id.clSpeechContainerForSnackBar), "Please speak one sentence at a time.", Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.action_ok, view -> {
                    try {
                        // Uses the count read when this snackbar was first built, since the
                        // snackbar is created only once per helper.
                        Pref.init(mActivity).setInt("SC_VC_INFO_CNT", infoCnt + 1);
                        hideSnackBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                View snackBarView = mSnackbar.getView();
                CoordinatorLayout.LayoutParams params =
                        (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
                // Places the snackbar at the top of its coordinator instead of the default bottom.
                params.gravity = Gravity.NO_GRAVITY | Gravity.TOP;
                snackBarView.setLayoutParams(params);
            }
            mSnackbar.setText("Please speak one sentence at a time.");
            mSnackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideSnackBar() {
        try {
            if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
            // The container is hidden as well, so it no longer takes space once the tip is gone.
            clSpeechContainerForSnackBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
