/*
 * Stand-in for net.gotev:speech (a fork of it; not served): what Speech reports about one
 * utterance. Every call comes on the main thread.
 */
package net.gotev.speech;

public interface TextToSpeechCallback {
    /** The utterance has been queued. */
    void onStart();

    /** The engine has started speaking the utterance. */
    void customStart();

    /** The utterance has been spoken. */
    void onCompleted();

    /** The utterance could not be spoken. */
    void onError();
}
