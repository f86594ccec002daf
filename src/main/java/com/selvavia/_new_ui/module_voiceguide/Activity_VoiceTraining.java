/*
 * Offers two practice tools on one screen: reading typed text aloud and showing recognised speech.
 * Text-to-speech repeats the entered text through a fixed schedule of speaking rates; each
 * utterance is started from the previous one's completion callback and posted one second later on
 * the text field's handler. Speech recognition streams partial and final results into a read-only
 * text view. Starting either mode stops the other, and stop runs both stop methods on back, pause
 * and destroy. SpeechAndVoice is initialised on resume and shut down on destroy.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionException;
import net.gotev.speech.TextToSpeechCallback;
import net.gotev.speech.ui.SpeechProgressView;

public class Activity_VoiceTraining extends ActivityEx {

    TextInputLayout edtTTS;
    EditText edTTS;
    Button btnTTS, btnTTSStop;
    SpeechProgressView progressTTS;
    ImageButton btnTTSClear;

    SpeechProgressView progressSpeaking;
    ImageButton imgSpeakNow, imgSpeakStop;
    TextView tvSpeechText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_voice_training);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edtTTS = findViewById(R.id.edtTTS);
        edTTS = findViewById(R.id.edTTS);
        btnTTS = findViewById(R.id.btnTTS);
        btnTTSStop = findViewById(R.id.btnTTSStop);
        progressTTS = findViewById(R.id.progressTTS);
        progressSpeaking = findViewById(R.id.progressSpeaking);
        btnTTSClear = findViewById(R.id.btnTTSClear);
        imgSpeakNow = findViewById(R.id.imgSpeakNow);
        imgSpeakStop = findViewById(R.id.imgSpeakStop);
        tvSpeechText = findViewById(R.id.tvSpeechText);

        // Both progress views share the same five bar heights in dp and the same circle, spacing,
        // amplitude and rotation sizes.
        int[] heights = {20, 24, 18, 23, 16};
        progressTTS.setBarMaxHeightsInDp(heights);

        progressTTS.setCircleRadiusInDp(2);
        progressTTS.setSpacingInDp(2);
        progressTTS.setIdleStateAmplitudeInDp(2);
        progressTTS.setRotationRadiusInDp(10);

        progressSpeaking.setBarMaxHeightsInDp(heights);

        progressSpeaking.setCircleRadiusInDp(2);
        progressSpeaking.setSpacingInDp(2);
        progressSpeaking.setIdleStateAmplitudeInDp(2);
        progressSpeaking.setRotationRadiusInDp(10);

        edTTS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field has text, so it also hides itself
                // after btnTTSClear empties the field.
                if(edTTS.getText().toString().isEmpty())
                    btnTTSClear.setVisibility(View.INVISIBLE);
                else
                    btnTTSClear.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Routes clicks by view id; exceptions are logged under the tag onClick, and ids not listed
     * are ignored.
     */
    public void onClick(View v){
        try {
            switch (v.getId()) {
                case R.id.btnTTS:
                    startTTS();
                    break;
                case R.id.btnTTSStop:
                    stopTTS();
                    break;
                case R.id.btnTTSClear:
                    edTTS.setText("");
                    break;
                case R.id.imgSpeakNow:
                    startSpeech();
                    break;
                case R.id.imgSpeakStop:
                    stopSpeech();
                    break;
            }
        }catch(Exception ex){
            Log.e("onClick", ex.toString());
        }
    }

    //<editor-fold desc="Activity Lifecycle">
    @Override
    public void onBackPressed() {
        stop();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        SpeechAndVoice.initIf(context);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        stop();
        SpeechAndVoice.shutdown();
        super.onDestroy();
    }
    //</editor-fold>

    private void stop(){
        stopTTS();
        stopSpeech();
    }

    /**
     * Puts the reading controls back to idle. A queued repetition is not removed here; instead
     * btnTTS becoming visible is the signal startTTSEx checks to end the loop.
     */
    private void stopTTS(){
        try {
            btnTTS.setVisibility(View.VISIBLE);
            btnTTSStop.setVisibility(View.GONE);

            progressTTS.setVisibility(View.INVISIBLE);
            progressTTS.stop();

            SpeechAndVoice.stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same idle reset for the listening controls; errors are printed and swallowed, so lifecycle
     * methods can call it at any time.
     */
    private void stopSpeech(){
        try {
            imgSpeakNow.setVisibility(View.VISIBLE);
            imgSpeakStop.setVisibility(View.GONE);

            progressSpeaking.setVisibility(View.INVISIBLE);
            progressSpeaking.stop();

            SpeechAndVoice.stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Kept in a field so removeCallbacks receives the same Runnable instance that was posted; a
     * fresh lambda on each call could never be removed.
     */
    private Runnable delayedCallback = () -> startTTSEx();

    private void startTTS(){
        try {
            // Recognition is stopped first, keeping only one mode active on the screen.
            stopSpeech();
            hideFocus(edTTS);

            SpeechAndVoice.initIf(context);

            // An empty field aborts with a toast before any control changes, leaving the idle
            // buttons in place.
            if(TextUtils.isEmpty(edTTS.getText().toString())) {
                Toast.makeText(context, "Nothing to speak. Please enter any text.", Toast.LENGTH_SHORT).show();
                return;
            }

            btnTTS.setVisibility(View.GONE);
            btnTTSStop.setVisibility(View.VISIBLE);
            progressTTS.setVisibility(View.VISIBLE);
            progressTTS.onBeginningOfSpeech();
            progressTTS.play();

            // Drops any repetition still queued from an earlier run so two chains never
            // interleave, then snapshots the text so edits made during playback do not change what
            // is read.
            edTTS.removeCallbacks(delayedCallback);
            currentSpeechText = edTTS.getText().toString();
            currentSpeechIndex = 0;
            startTTSEx();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Schedules the next repetition 1000 ms later, replacing any one already pending.
     */
    private void startTTSDelayed(){
        edTTS.removeCallbacks(delayedCallback);
        edTTS.postDelayed(delayedCallback, 1000);
    }

    private String currentSpeechText = "";
    private int currentSpeechIndex = 0;
    /**
     * One entry per repetition, so the text is read ten times, in pairs at rates 1.0, 0.3, 0.85,
     * 0.5 and 0.7, where 1.0 is the normal rate.
     */
    private final float[] rateScale = new float[] {1.0f, 1.0f, 0.3f, 0.3f,
            0.85f, 0.85f, 0.5f, 0.5f, 0.7f, 0.7f};

    private void startTTSEx(){
        try {
            // Ends the loop when the schedule is used up or stopTTS has already made btnTTS
            // visible. For example, after the tenth utterance completes, currentSpeechIndex is 10,
            // equal to rateScale.length, so the next call stops instead of speaking.
            if (currentSpeechIndex >= rateScale.length || btnTTS.getVisibility() == View.VISIBLE) {
                stopTTS();
                return;
            }

            // Volume and pitch are fixed at 1; only the rate changes between repetitions.
            Speech.getInstance().setTextToSpeechVolume(1);
            Speech.getInstance().setTextToSpeechRate(rateScale[currentSpeechIndex]);
            Speech.getInstance().setTextToSpeechPitch(1);
            Speech.getInstance().say(currentSpeechText, new TextToSpeechCallback() {

                @Override
                public void customStart() {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onCompleted() {
                    // The index advances before the next call is scheduled: after index 0
                    // completes, index 1 repeats 1.0, and index 2 switches to 0.3.
                    currentSpeechIndex++;
                    startTTSDelayed();
                }

                @Override
                public void onError() {
                    // A failed utterance ends the whole sequence rather than moving on to the next
                    // rate.
                    Toast.makeText(context, "Text To Speech failed", Toast.LENGTH_SHORT).show();
                    stopTTS();
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void startSpeech(){
        try {
            // Stops reading aloud before listening, keeping the two modes exclusive.
            stopTTS();
            SpeechAndVoice.initIf(context);
            imgSpeakNow.setVisibility(View.GONE);
            imgSpeakStop.setVisibility(View.VISIBLE);

            progressSpeaking.setVisibility(View.VISIBLE);
            progressSpeaking.onBeginningOfSpeech();
            progressSpeaking.play();
            tvSpeechText.setText("");
            tvSpeechText.setVisibility(View.VISIBLE);


            // Listening ends after 60000 ms without speech, and the transition minimum delay is
            // 100 ms, the same values the pick screen uses.
            Speech.getInstance().setStopListeningAfterInactivity(60000);
            Speech.getInstance().setTransitionMinimumDelay(100);

            Speech.getInstance().startListening(progressSpeaking, new SpeechDelegate() {

                @Override
                public void onStartOfSpeech() {
                    progressSpeaking.onBeginningOfSpeech();
                }

                @Override
                public void onSpeechRmsChanged(float value) {
                }

                @Override
                public void onReadyForSpeech(Bundle bundle) {
                }

                @Override
                public void onSpeechPartialResults(List<String> results) {
                    // Each partial result is followed by a space, so ["hello", "there"] becomes
                    // "hello there ".
                    StringBuilder str = new StringBuilder();
                    for (String res : results) {
                        str.append(res).append(" ");
                    }

                    tvSpeechText.setText(str.toString());
                }

                @Override
                public void onSpeechResult(String result) {
                    // An empty final result leaves the last partial text in place.
                    if(!TextUtils.isEmpty(result)){
                        tvSpeechText.setText(result);
                    }

                    stopSpeech();
                }

                @Override
                public void onError(int errorCode) {
                    // Timeouts are silent; other error codes replace the text with the library's
                    // message. The controls return to idle in both cases.
                    if(errorCode != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        tvSpeechText.setText(SpeechRecognitionException.getMessage(errorCode));
                    }

                    stopSpeech();
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //handles menus click events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId()==android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
