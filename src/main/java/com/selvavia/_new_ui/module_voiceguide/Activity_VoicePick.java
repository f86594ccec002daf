/*
 * Lets the user dictate text by voice and hands it back to the caller as an activity result.
 * Tapping the speak image starts recognition through the shared Speech instance, and partial and
 * final results go into an editable field the user can still correct. The stop image, final
 * results, errors and the back, pause and destroy paths all end in stopSpeech, which swaps the
 * buttons back and halts the animation. Save returns the field's text under Intent.EXTRA_TEXT with
 * RESULT_OK, while cancel and back return RESULT_CANCELED. SpeechAndVoice.initIf runs on resume
 * and before each listen, and SpeechAndVoice.shutdown runs on destroy.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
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
import net.gotev.speech.ui.SpeechProgressView;

public class Activity_VoicePick extends ActivityEx {

    SpeechProgressView progressSpeaking;
    ImageButton imgSpeakNow, imgSpeakStop;
    EditText edSpeechText;
    TextView tvSpeechResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_voice_pick);

        progressSpeaking = findViewById(R.id.progressSpeaking);
        imgSpeakNow = findViewById(R.id.imgSpeakNow);
        imgSpeakStop = findViewById(R.id.imgSpeakStop);
        edSpeechText = findViewById(R.id.edSpeechText);
        tvSpeechResult = findViewById(R.id.tvSpeechResult);

        // Five values, one maximum height in dp per animated bar of the progress view; the radius,
        // spacing, amplitude and rotation values below are also in dp.
        int[] heights = {20, 24, 18, 23, 16};
        progressSpeaking.setBarMaxHeightsInDp(heights);

        progressSpeaking.setCircleRadiusInDp(2);
        progressSpeaking.setSpacingInDp(2);
        progressSpeaking.setIdleStateAmplitudeInDp(2);
        progressSpeaking.setRotationRadiusInDp(10);
    }

    /**
     * Dispatches by view id; any exception from a handler is logged rather than crashing the
     * screen, and ids not listed fall through without effect.
     */
    public void onClick(View v){
        try {
            switch (v.getId()) {
                case R.id.imgSpeakNow:
                    startSpeech();
                    break;
                case R.id.imgSpeakStop:
                    stopSpeech();
                    break;
                case R.id.btnSave:
                    // Save is refused with a toast when the field is empty, so RESULT_OK always
                    // carries non-empty text.
                    if(edSpeechText.getText().toString().isEmpty()){
                        Toast.makeText(context, "Speech text is empty!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The text is put on the intent that launched this activity, which is then
                    // returned as the result data, so any extras the caller sent come back with
                    // it.
                    getIntent().putExtra(Intent.EXTRA_TEXT, edSpeechText.getText().toString());
                    setResult(RESULT_OK, getIntent());
                    finish();

                    break;
                case R.id.btnCancel:
                    onBackPressed();
                    break;
            }
        }catch(Exception ex){
            Log.e("onClick", ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity; the cancel button
        // reuses this path.
        setResult(RESULT_CANCELED);
        stop();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stopping on pause keeps recognition and the animation from running while the screen is
        // not in the foreground.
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
        // Shutdown comes after stop, so recognition and the animation are halted before the shared
        // engine is released.
        SpeechAndVoice.shutdown();
        super.onDestroy();
    }

    private void stop(){
        stopSpeech();
    }

    /**
     * Resets the controls to idle: speak shown, stop gone, animation hidden and stopped.
     * Exceptions are only printed, so callbacks and lifecycle methods can call it repeatedly.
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

    private void startSpeech(){
        try {
            SpeechAndVoice.initIf(context);
            imgSpeakNow.setVisibility(View.GONE);
            imgSpeakStop.setVisibility(View.VISIBLE);

            progressSpeaking.setVisibility(View.VISIBLE);
            progressSpeaking.onBeginningOfSpeech();
            progressSpeaking.play();
            // Both texts are cleared so output from a previous session does not mix with the new
            // one.
            edSpeechText.setText("");
            tvSpeechResult.setText("");
            edSpeechText.setVisibility(View.VISIBLE);


            // Listening ends after 60000 ms, one minute, without speech; the library's transition
            // minimum delay is set to 100 ms.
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
                    // Each partial result is followed by a space, so ["open", "maps"] shows "open
                    // maps " in the field.
                    StringBuilder str = new StringBuilder();
                    for (String res : results) {
                        str.append(res).append(" ");
                    }

                    edSpeechText.setText(str.toString());
                    tvSpeechResult.setText("");
                }

                @Override
                public void onSpeechResult(String result) {
                    // A non-empty final result replaces the partial text; an empty one keeps
                    // whatever the partials left and shows a retry hint.
                    if(!TextUtils.isEmpty(result)){
                        edSpeechText.setText(result);
                        tvSpeechResult.setText("");
                    }
                    else{
                        tvSpeechResult.setText("No matches. Please try again!");
                    }

                    stopSpeech();
                }

                @Override
                public void onError(int errorCode) {
                    // A speech timeout keeps the partial text and shows no message; any other
                    // error clears the field and shows the library's message for that code. In
                    // both cases the controls return to idle.
                    if(errorCode != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        edSpeechText.setText("");
                        tvSpeechResult.setText(SpeechRecognitionException.getMessage(errorCode));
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
