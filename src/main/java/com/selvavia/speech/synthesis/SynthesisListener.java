/*
 * Callbacks for a voice command's parsing: start, progress steps, and finished result.
 */
package com.selvavia.speech.synthesis;

public interface SynthesisListener {
    void onStart();

    /**
     * Called from the background thread with a SpeechSynthesis STATE_ value.
     */
    void onProgress(int state);

    void onFinish(SynthesisData data);

    void onError();
}
