/*
 * Stand-in for net.gotev:speech (a fork of it; not served): a speech recognition error, with
 * readable text for the android.speech.SpeechRecognizer.ERROR_* codes.
 */
package net.gotev.speech;

import android.speech.SpeechRecognizer;

/**
 * Wraps a SpeechRecognizer.ERROR_* code in a checked exception; getMessage maps each known code to
 * fixed English text, and any other code gives "Unknown error" with the number.
 */
public class SpeechRecognitionException extends Exception {

    private final int mCode;

    public SpeechRecognitionException(int code) {
        super(getMessage(code));
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /** Readable text for a SpeechRecognizer.ERROR_* code. */
    public static String getMessage(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Network error";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "Speech recognizer is busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions: recording audio is not allowed";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "Too many requests";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "Speech service disconnected";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "Language not supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "Language unavailable";
            default:
                return "Unknown error (" + code + ")";
        }
    }
}
