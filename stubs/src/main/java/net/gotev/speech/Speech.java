/*
 * Stand-in for net.gotev:speech 1.x as forked by the app (not served): one shared object that
 * speaks through android.speech.tts.TextToSpeech and listens through
 * android.speech.SpeechRecognizer. The fork's API: initTts (text-to-speech only), getInstance()
 * returning null before init, TextToSpeechCallback.customStart, SpeechDelegate.onReadyForSpeech /
 * onError, say(message, callback, audioStream), setTextToSpeechVolume.
 */
package net.gotev.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import net.gotev.speech.ui.SpeechProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Speech {

    private static final String LOG_TAG = "Speech";
    /** Audio stream of say() without a stream: the TextToSpeech default. */
    private static final int DEFAULT_STREAM = -1;

    private static Speech instance = null;

    private final Context mContext;
    private final String mCallingPackage;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Listening
    private SpeechRecognizer mSpeechRecognizer;
    private SpeechDelegate mDelegate;
    private SpeechProgressView mProgressView;
    private boolean mIsListening = false;
    private final List<String> mPartialData = new ArrayList<>();
    private List<String> mLastPartialResults = null;
    private long mStopListeningDelayInMs = 4000;
    private long mTransitionMinimumDelay = 1200;
    private long mLastActionTimestamp;

    // Speaking
    private TextToSpeech mTextToSpeech;
    private boolean mTtsReady = false;
    private boolean mTtsFailed = false;
    private final Map<String, TextToSpeechCallback> mTtsCallbacks = new HashMap<>();
    /** Utterances asked for before the engine finished initialising. */
    private final List<Object[]> mPendingUtterances = new ArrayList<>();
    private final Locale mLocale = Locale.getDefault();
    private int mTtsQueueMode = TextToSpeech.QUEUE_FLUSH;
    private float mTtsRate = 1.0f;
    private float mTtsPitch = 1.0f;
    private float mTtsVolume = 1.0f;

    private final Runnable mStopAfterInactivity = new Runnable() {
        @Override
        public void run() {
            // Inactivity ends listening whatever the throttle says.
            mLastActionTimestamp = 0;
            stopListening();
        }
    };

    private Speech(Context context, String callingPackage, boolean withRecognizer) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallingPackage = callingPackage;
        if (withRecognizer) initSpeechRecognizer();
        initTts();
    }

    /** Creates the shared object with text-to-speech and speech recognition; keeps an existing one. */
    public static Speech init(Context c, String callingPackage) {
        if (instance == null) instance = new Speech(c, callingPackage, true);
        return instance;
    }

    /** Creates the shared object with text-to-speech only (a recognizer is made when first needed); keeps an existing one. */
    public static Speech initTts(Context c, String callingPackage) {
        if (instance == null) instance = new Speech(c, callingPackage, false);
        return instance;
    }

    /** The shared object, or null before init/initTts and after shutdown. */
    public static Speech getInstance() {
        // Returns null when there is no shared object, unlike net.gotev:speech, whose getInstance
        // throws IllegalStateException until init has been called.
        return instance;
    }

    // ----------------------------------------------------------------------------------------
    // Text to speech

    private void initTts() {
        mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onTtsInit(status);
                    }
                });
            }
        });
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                final TextToSpeechCallback callback = mTtsCallbacks.get(utteranceId);
                if (callback != null) mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.customStart();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                final TextToSpeechCallback callback = mTtsCallbacks.remove(utteranceId);
                if (callback != null) mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted();
                    }
                });
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onError(String utteranceId) {
                final TextToSpeechCallback callback = mTtsCallbacks.remove(utteranceId);
                if (callback != null) mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                onError(utteranceId);
            }
        });
    }

    private void onTtsInit(int status) {
        if (mTextToSpeech == null) return;
        List<Object[]> pending = new ArrayList<>(mPendingUtterances);
        mPendingUtterances.clear();
        if (status == TextToSpeech.SUCCESS) {
            mTtsReady = true;
            try {
                mTextToSpeech.setLanguage(mLocale);
            } catch (Exception e) {
                Log.e(LOG_TAG, "setLanguage", e);
            }
            mTextToSpeech.setSpeechRate(mTtsRate);
            mTextToSpeech.setPitch(mTtsPitch);
            for (Object[] p : pending) {
                if (!speak((String) p[0], (TextToSpeechCallback) p[1], (Integer) p[2]))
                    postError((TextToSpeechCallback) p[1]);
            }
        } else {
            mTtsFailed = true;
            Log.e(LOG_TAG, "Text to speech could not be initialised: " + status);
            for (Object[] p : pending) postError((TextToSpeechCallback) p[1]);
        }
    }

    public void say(String message) {
        say(message, null, DEFAULT_STREAM);
    }

    public void say(String message, TextToSpeechCallback callback) {
        say(message, callback, DEFAULT_STREAM);
    }

    /** Speaks message on the given AudioManager stream (e.g. 4, STREAM_ALARM). */
    public void say(String message, TextToSpeechCallback callback, int audioStream) {
        if (mTextToSpeech == null) {
            if (callback != null) callback.onError();
            return;
        }
        if (speak(message, callback, audioStream)) return;
        if (!mTtsReady && !mTtsFailed) {
            // The engine is still starting: the message is spoken once it is ready (QUEUE_FLUSH
            // keeps only the latest).
            if (mTtsQueueMode == TextToSpeech.QUEUE_FLUSH) mPendingUtterances.clear();
            mPendingUtterances.add(new Object[]{message, callback, audioStream});
        } else {
            postError(callback);
        }
    }

    /** Hands the message to the engine; false when the engine refused it. */
    private boolean speak(String message, final TextToSpeechCallback callback, int audioStream) {
        String utteranceId = UUID.randomUUID().toString();
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mTtsVolume);
        if (audioStream != DEFAULT_STREAM) params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStream);
        Runnable onStart = null;
        if (callback != null) {
            mTtsCallbacks.put(utteranceId, callback);
            // Posted before speaking, so it comes before the engine's own events (posted too).
            onStart = new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            };
            mMainHandler.post(onStart);
        }
        if (mTextToSpeech.speak(message, mTtsQueueMode, params, utteranceId) == TextToSpeech.SUCCESS) return true;
        mTtsCallbacks.remove(utteranceId);
        if (onStart != null) mMainHandler.removeCallbacks(onStart);
        return false;
    }

    private void postError(final TextToSpeechCallback callback) {
        if (callback == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError();
            }
        });
    }

    public void stopTextToSpeech() {
        mPendingUtterances.clear();
        if (mTextToSpeech != null) mTextToSpeech.stop();
    }

    public Speech setTextToSpeechQueueMode(int mode) {
        mTtsQueueMode = mode;
        return this;
    }

    public Speech setTextToSpeechRate(float rate) {
        mTtsRate = rate;
        if (mTextToSpeech != null) mTextToSpeech.setSpeechRate(rate);
        return this;
    }

    public Speech setTextToSpeechPitch(float pitch) {
        mTtsPitch = pitch;
        if (mTextToSpeech != null) mTextToSpeech.setPitch(pitch);
        return this;
    }

    /** Volume of the following utterances, 0 (silent) to 1 (full). */
    public Speech setTextToSpeechVolume(float volume) {
        mTtsVolume = Math.max(0f, Math.min(1f, volume));
        return this;
    }

    // ----------------------------------------------------------------------------------------
    // Speech recognition

    private void initSpeechRecognizer() {
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.destroy();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "destroy", t);
            }
            mSpeechRecognizer = null;
        }
        if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(mListener);
        }
        mPartialData.clear();
        mLastPartialResults = null;
    }

    private final RecognitionListener mListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            mPartialData.clear();
            if (mProgressView != null) mProgressView.play();
            if (mDelegate != null) mDelegate.onReadyForSpeech(params);
        }

        @Override
        public void onBeginningOfSpeech() {
            if (mProgressView != null) mProgressView.onBeginningOfSpeech();
            restartInactivityTimer();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (mDelegate != null) mDelegate.onSpeechRmsChanged(rmsdB);
            if (mProgressView != null) mProgressView.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            if (mProgressView != null) mProgressView.onEndOfSpeech();
        }

        @Override
        public void onError(int error) {
            Log.e(LOG_TAG, "Speech recognition error", new SpeechRecognitionException(error));
            String partial = endSession();
            SpeechDelegate delegate = mDelegate;
            if (delegate != null) delegate.onError(error);
            // What was heard goes out as the result too, unless the delegate has already started
            // listening again.
            if (delegate != null && !mIsListening) delegate.onSpeechResult(partial);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> list = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String partial = endSession();
            String result = (list != null && !list.isEmpty() && list.get(0) != null && !list.get(0).isEmpty()) ? list.get(0) : partial;
            if (mDelegate != null) mDelegate.onSpeechResult(result.trim());
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            restartInactivityTimer();
            ArrayList<String> list = partialResults == null ? null : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                mPartialData.clear();
                mPartialData.addAll(list);
                if (mLastPartialResults == null || !mLastPartialResults.equals(list)) {
                    mLastPartialResults = list;
                    if (mDelegate != null) mDelegate.onSpeechPartialResults(list);
                }
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    private void restartInactivityTimer() {
        mMainHandler.removeCallbacks(mStopAfterInactivity);
        if (mIsListening) mMainHandler.postDelayed(mStopAfterInactivity, mStopListeningDelayInMs);
    }

    private String getPartialResultsAsString() {
        StringBuilder out = new StringBuilder();
        for (String partial : mPartialData) out.append(partial).append(" ");
        return out.toString().trim();
    }

    /**
     * Ends the listening session: a fresh recognizer is made for the next one before the delegate
     * hears of the end, so the delegate may start listening again at once. Returns what was heard.
     */
    private String endSession() {
        mMainHandler.removeCallbacks(mStopAfterInactivity);
        String partial = getPartialResultsAsString();
        mIsListening = false;
        initSpeechRecognizer();
        if (mProgressView != null) mProgressView.onResultOrOnError();
        return partial;
    }

    /** True while a start or stop follows the previous one too closely (setTransitionMinimumDelay). */
    private boolean throttleAction() {
        return System.currentTimeMillis() <= mLastActionTimestamp + mTransitionMinimumDelay;
    }

    /**
     * Starts listening; results go to delegate and the level to progressView (may be null).
     *
     * @throws Exception when the device has no speech recognizer, or it may not be used
     */
    public void startListening(SpeechProgressView progressView, SpeechDelegate delegate) throws Exception {
        if (mIsListening) return;
        if (delegate == null) throw new IllegalArgumentException("delegate must be defined!");
        if (mSpeechRecognizer == null) initSpeechRecognizer();
        // A missing recognizer is reported as a plain Exception, where net.gotev:speech throws its
        // own SpeechRecognitionNotAvailable.
        if (mSpeechRecognizer == null) throw new Exception("Speech recognition is not available on this device");
        if (throttleAction()) return;

        mProgressView = progressView;
        mDelegate = delegate;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mCallingPackage)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLocale.getLanguage());
        try {
            mSpeechRecognizer.startListening(intent);
        } catch (SecurityException e) {
            // net.gotev:speech throws GoogleVoiceTypingDisabledException for this
            // SecurityException, while here it is wrapped in a plain Exception.
            throw new Exception("Speech recognition is disabled (voice typing off)", e);
        }
        mIsListening = true;
        mLastActionTimestamp = System.currentTimeMillis();
        restartInactivityTimer();
        mDelegate.onStartOfSpeech();
    }

    /** Stops listening; what was heard so far goes to the delegate as the result. */
    public void stopListening() {
        if (!mIsListening) return;
        if (throttleAction()) return;
        mLastActionTimestamp = System.currentTimeMillis();
        String partial = endSession();
        if (mDelegate != null) mDelegate.onSpeechResult(partial);
    }

    public boolean isListening() {
        return mIsListening;
    }

    /** Pause in ms that must pass between one start/stop of listening and the next. */
    public Speech setTransitionMinimumDelay(long ms) {
        mTransitionMinimumDelay = ms;
        return this;
    }

    /** Listening stops after ms without speech. */
    public Speech setStopListeningAfterInactivity(long ms) {
        mStopListeningDelayInMs = ms;
        restartInactivityTimer();
        return this;
    }

    /** Releases the recognizer and the text-to-speech engine; getInstance() is null afterwards. */
    public void shutdown() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.stopListening();
                mSpeechRecognizer.destroy();
            } catch (Exception e) {
                Log.e(LOG_TAG, "shutdown recognizer", e);
            }
            mSpeechRecognizer = null;
        }
        if (mTextToSpeech != null) {
            try {
                mTtsCallbacks.clear();
                mPendingUtterances.clear();
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
            } catch (Exception e) {
                Log.e(LOG_TAG, "shutdown text to speech", e);
            }
            mTextToSpeech = null;
        }
        mIsListening = false;
        mDelegate = null;
        mProgressView = null;
        if (instance == this) instance = null;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mMainHandler.post(r);
    }
}
