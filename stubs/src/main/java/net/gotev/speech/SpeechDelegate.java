/*
 * Stand-in for net.gotev:speech (a fork of it; not served): what Speech reports while it listens.
 */
package net.gotev.speech;

import android.os.Bundle;

import java.util.List;

public interface SpeechDelegate {
    /** Listening has started. */
    void onStartOfSpeech();

    /** The input level changed (the recognizer's RMS in dB). */
    void onSpeechRmsChanged(float value);

    /** The words heard so far. */
    void onSpeechPartialResults(List<String> results);

    /** The final text, or the partial text when listening stopped or failed. */
    void onSpeechResult(String result);

    /** The recognizer is ready for the user to speak. */
    void onReadyForSpeech(Bundle params);

    /** The recognizer failed with one of the SpeechRecognizer.ERROR_* codes. */
    void onError(int errorCode);
}
