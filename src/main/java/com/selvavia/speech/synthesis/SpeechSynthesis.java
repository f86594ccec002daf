package com.selvavia.speech.synthesis;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses one voice command string in the background into mSynthesisData and hands the result to
 * the listener. As an AsyncTask, each instance can be started only once.
 */
public class SpeechSynthesis extends AsyncTask<String, Void, Boolean> {
    public final static int STATE_STARTED = 0;
    public final static int STATE_READING_KEYS = 1;
    public final static int STATE_MATCHINIG_KEYS = 2;
    public final static int STATE_MATCHINIG_MODULES = 3;
    public final static int STATE_FINDING_VARIABLES = 3;
    public final static int STATE_FINISHED = 4;
    public SynthesisData mSynthesisData = new SynthesisData();
    private ArrayList<String> mStringTokens = new ArrayList<>();
    public boolean mAborted = false;
    /**
     * Held weakly so that a running task does not keep the context alive. get() may return null
     * once the context is gone, and that value is passed to the finders as is.
     */
    private final WeakReference<Context> mContextReference;
    //holds the listener variable.
    private SynthesisListener mListener;

    public SpeechSynthesis(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public SpeechSynthesis(Context context, SynthesisListener listener) {
        mContextReference = new WeakReference<>(context);
        mListener = listener;
    }

    public SpeechSynthesis setListener(SynthesisListener listener) {
        mListener = listener;
        return this;
    }

    public SpeechSynthesis start(String... params) {
        // Each start gets its own single-thread executor, so separate instances run side by side
        // rather than queueing behind other tasks. Only params[0] is read.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executeOnExecutor(executor, params);
        executor.shutdown();
        return this;
    }

    @Override
    protected void onPreExecute() {
        //if there is anything in the listener variable, fire its onStart
        if (mListener != null) {
            mListener.onStart();
        }
        // Runs on the UI thread just before the work starts, so an abort() made before start is
        // discarded here.
        mAborted = false;
        super.onPreExecute();
    }

    //give voice command string here and get a voice command object in the synthesisData
    private Boolean processCommand(String... params) {
        // Any exception ends the run with false. onPostExecute still delivers whatever fields were
        // filled in so far.
        try {
            if (mListener != null) {
                mListener.onProgress(STATE_STARTED);
            }
            // Only the command fields are cleared here. The time fields and flags keep whatever
            // this public object already held.
            mSynthesisData.mActionCommand = "";
            mSynthesisData.mSpecialCommand = "";
            mSynthesisData.mMainModule = null;
            mSynthesisData.mSubModule = null;
            //get the raw voice string
            mSynthesisData.mOriginalVoiceCommandString = params[0].toLowerCase();
            //fix it
            mSynthesisData.mProcessedText = ModuleManager.cleanupVoiceCommandString(mSynthesisData.mOriginalVoiceCommandString);
            //remove unwanted stuff
            mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
            //set the text only component for the time being.
            mSynthesisData.mTextOnlyText = mSynthesisData.mProcessedText;
            //look for custom commands
            CmdClasses.CommandResult commandResult = Finder_CustomCommand.isCommand(mContextReference.get(), mSynthesisData.mProcessedText);
            // A custom command ends parsing early: no action, module or time lookup runs, and
            // STATE_FINISHED is never reported.
            if (commandResult.mIsCommand) {
                //got custom command..
                mSynthesisData.mMainModule = new CmdClasses.CommandResult(commandResult);
                mSynthesisData.mProcessedText = ModuleManager.preprocessText(commandResult.mProcessedString);
                mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
                mSynthesisData.mTextOnlyText = mSynthesisData.mProcessedText;
                return true;
            }
            //process special dates like weeks, fortnight etc
            String specialCommand = ModuleManager.preprocessSpecialCommands(mSynthesisData.mProcessedText);
            //if we got the special date related command like every fortnight add to the synthesis data
            if (!specialCommand.isEmpty()) {
                // A special phrase skips the action and module lookups and goes straight to time
                // extraction.
                mSynthesisData.mSpecialCommand = specialCommand;
                return processTimeFromString();
            }
            //if abort is pressed, stop
            if (mAborted) {
                return false;
            }
            //check for action command
            String[] action = Finder_ActionCommand.isCommand(mSynthesisData.mProcessedText);
            //if we get the action part, then escape from it and extract the action command and the reamining text.
            if (!TextUtils.isEmpty(action[0])) {
                //get the action command
                mSynthesisData.mActionCommand = action[0];
                //get the remaining text
                mSynthesisData.mProcessedText = ModuleManager.preprocessText(action[1]);
                mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
                mSynthesisData.mTextOnlyText = mSynthesisData.mProcessedText;
            }
            if (mListener != null) {
                mListener.onProgress(STATE_MATCHINIG_KEYS);
            }
            //look for module
            CmdClasses.CommandResult command = Finder_VoiceCommand.isCommand(mContextReference.get(), mSynthesisData.mProcessedText);
            //got it... save it
            if (command.mIsCommand) {
                mSynthesisData.mMainModule = new CmdClasses.CommandResult(command);
                //after the module has been extacted extract the remaining text
                mSynthesisData.mProcessedText = ModuleManager.preprocessText(command.mProcessedString);
                mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
                mSynthesisData.mTextOnlyText = mSynthesisData.mProcessedText;
            }
            if (mAborted) {
                return false;
            }
            //find the action command..
            action = Finder_ActionCommand.isCommand(mSynthesisData.mProcessedText);
            // The action lookup is repeated on the text left after the module lookup. A hit here
            // overwrites any action found earlier.
            if (!TextUtils.isEmpty(action[0])) {
                //got action command
                mSynthesisData.mActionCommand = action[0];
                //get the remaining part
                mSynthesisData.mProcessedText = ModuleManager.preprocessText(action[1]);
                mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
                // set the text only part
                mSynthesisData.mTextOnlyText = mSynthesisData.mProcessedText;
            }
            //if the module is NULL or module requires a sub module find the sub module
            if (mSynthesisData.mMainModule == null || subModulesRequired(mSynthesisData.mMainModule)) {
                //lookup for the module(sub module) in the remaining characters.
                command = Finder_VoiceCommand.isCommand(mContextReference.get(), mSynthesisData.mProcessedText);
                //got it. save it.
                if (command.mIsCommand) {
                    // The second lookup fills the main module if none was found yet. Otherwise it
                    // becomes the sub module only when its id differs. A repeat of the main id is
                    // dropped, but its words are still stripped.
                    if (mSynthesisData.mMainModule == null) {
                        mSynthesisData.mMainModule = new CmdClasses.CommandResult(command);
                    } else if (command.mCommandID != mSynthesisData.mMainModule.mCommandID) {
                        mSynthesisData.mSubModule = new CmdClasses.CommandResult(command);
                    }
                    // mTextOnlyText is not updated here because processTimeFromString rebuilds it
                    // next.
                    mSynthesisData.mProcessedText = ModuleManager.preprocessText(command.mProcessedString);
                    mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(mSynthesisData.mProcessedText);
                }
            }
            if (mAborted) {
                return false;
            }
            //try to find any date related info from input text
            if (!processTimeFromString()) {
                // processTimeFromString catches its own errors, so false here only means an abort.
                return false;
            }
            if (mListener != null) {
                mListener.onProgress(STATE_FINDING_VARIABLES);
            }
            if (mAborted) {
                return false;
            }
            if (mListener != null) {
                mListener.onProgress(STATE_FINISHED);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //module ids that may carry a sub module
    private static boolean subModulesRequired(CmdClasses.CommandResult commandResult) {
        // Only these four module ids trigger the second module lookup. For any other main module,
        // mSubModule stays null.
        if ((commandResult.mCommandID == CmdConstants.CMDO_OPTIONS) ||
                (commandResult.mCommandID == CmdConstants.CMDO_SEARCH) ||
                (commandResult.mCommandID == CmdConstants.CMDO_FETCH) ||
                (commandResult.mCommandID == CmdConstants.CMD_SHARE)) {
            return true;
        }
        return false;
    }

    /**
     * Splits the text on whitespace, lets TimeProcessor read the tokens into the time fields, then
     * rebuilds mTextOnlyText from the tokens. Returns false only on abort; other exceptions are
     * printed and still count as success.
     */
    private boolean processTimeFromString() {
        try {
            StringTokenizer st = new StringTokenizer(mSynthesisData.mProcessedText);
            mStringTokens.clear();
            //takes each word in text.
            while (st.hasMoreTokens()) {
                if (mListener != null) {
                    // Sent once per token, so a long command produces many progress calls.
                    mListener.onProgress(STATE_READING_KEYS);
                }
                mStringTokens.add(st.nextToken());
            }
            if (mAborted) {
                return false;
            }
            //once all the tokens are extraced then, process time
            TimeProcessor.processTime(mStringTokens, mSynthesisData);
            if (mAborted) {
                return false;
            }
            mSynthesisData.mTextOnlyText = "";
            //at this point check for empty and "{" and "}" text in string tokens
            for (int i = 0; i < mStringTokens.size(); i++) {
                if (mListener != null) {
                    mListener.onProgress(STATE_FINDING_VARIABLES);
                }
                String token = mStringTokens.get(i);
                // Empty tokens and any token containing a brace are left out, e.g. [call, {x},
                // mom] gives "call mom".
                if ((!token.isEmpty()) && (!token.contains("{")) && (!token.contains("}"))) {
                    mSynthesisData.mTextOnlyText += token + " ";
                }
            }
            mSynthesisData.mTextOnlyText = mSynthesisData.mTextOnlyText.trim();
            if (mAborted) {
                return false;
            }
            mSynthesisData.mTextOnlyText = ModuleManager.preprocessText(mSynthesisData.mTextOnlyText.trim());
            mSynthesisData.mTextOnlyText = ModuleManager.stripUnwantedText(mSynthesisData.mTextOnlyText).trim();
            // A single leftover character counts as no text: "a" becomes "", and textFound() then
            // returns false.
            mSynthesisData.mTextOnlyText = mSynthesisData.mTextOnlyText.length() > 1 ? mSynthesisData.mTextOnlyText : "";
            if (mAborted) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //asynchronous task starts here
    protected Boolean doInBackground(String... params) {
        return processCommand(params);
    }

    //asynchronous task ends here
    protected void onPostExecute(Boolean result) {
        try {
            // An aborted run never reaches onFinish. The result flag is not checked, so a failed
            // run still delivers its partial data.
            if (mAborted) {
                return;
            }
            if (mListener != null) {
                mListener.onFinish(mSynthesisData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void abort() {
        // Checked only between pipeline steps, so a step already running finishes first.
        mAborted = true;
    }
}
