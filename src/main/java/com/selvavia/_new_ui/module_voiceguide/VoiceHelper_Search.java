/*
 * Handles spoken search commands (module 20) in two steps on the shared VoiceHelper state.
 * processCommand works out the search text and an optional sub-module, which is announced as " in
 * <name>". It prompts when no text was given and otherwise confirms the search aloud. On a
 * follow-up, the saved utterance supplies the module and sub-module while the new one supplies the
 * text. runCommand then opens a MEMOcard search tab for module tags 100 and 105, or the
 * quick-search window for any other tag, and finishes with stopWithFinish.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;
import android.os.Bundle;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.KeywordFinder;

import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

import net.gotev.speech.Speech;

public class VoiceHelper_Search {

    /**
     * Owner of the shared recognition state that these methods read and change.
     */
    public final VoiceHelper mVoiceHelper;
    int command;
    /**
     * True when mLastSynthesisData was non-null at the last processCommand call;
     * processCommand_Search reads it.
     */
    boolean isReprocess;

    public VoiceHelper_Search(VoiceHelper voiceHelper) { mVoiceHelper = voiceHelper; }

//    ---------------------------------------------------------------------------------------------

    public boolean processCommand() {
        // Takes only module 20, read from the saved data on a follow-up; returns false for
        // anything else or on an exception.
        boolean commandProcessed = true;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess
                    ? mVoiceHelper.mLastSynthesisData.moduleID()
                    : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            // 20 = search module
            switch (command) {
                case 20: commandProcessed = true; processCommand_Search(); break;
                default: commandProcessed = false;
            }
        } catch (Exception e) { commandProcessed = false; }
        return commandProcessed;
    }

    private void processCommand_Search() {
        try {
            // On a follow-up, the sub-module and its what-value come from the saved data, which
            // holds the utterance that named them.
            int subModuleId = (isReprocess ? mVoiceHelper.mLastSynthesisData : mVoiceHelper.mSynthesisData).subModuleID();
            String text = "";
            int subWhat = 0;

            if (subModuleId > 0) {
                subWhat = (isReprocess ? mVoiceHelper.mLastSynthesisData.mSubModule : mVoiceHelper.mSynthesisData.mSubModule).mCommandWhat;
                String commandText = KeywordFinder.getCommandKey(mVoiceHelper.mReference.get(), subModuleId);
                // The readable sub-module name from KeywordFinder is appended to the listener text
                // and to the spoken confirmation.
                text = " in " + commandText;
            }

            if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, text);

            // Check goBack
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                mVoiceHelper.goBackCommand();
            } else {
                // A follow-up uses the whole new utterance as the search string; a first utterance
                // uses its processed text.
                mVoiceHelper.mSynthesisData.mProcessedText = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText;
                if (mVoiceHelper.mSynthesisData.mProcessedText.isEmpty()) {
                    // With no search string, a first utterance is saved as mLastSynthesisData, so
                    // the reply is processed as a follow-up under the same module.
                    if (!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                    Speech.getInstance().say("Please say a search string.", mVoiceHelper.mTextToSpeechCallback);
                } else {
                    String searchText = mVoiceHelper.mSynthesisData.mProcessedText;
                    if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, text + " " + searchText);
                    // The saved main module and the sub-module ID and what-value are written into
                    // the current data, because runCommand reads only mSynthesisData.
                    if (isReprocess) mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                    if (mVoiceHelper.mSynthesisData.mSubModule != null) {
                        mVoiceHelper.mSynthesisData.mSubModule.mCommandID = subModuleId;
                        mVoiceHelper.mSynthesisData.mSubModule.mCommandWhat = subWhat;
                    } else mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(subModuleId, subWhat);
                        // For example, search text "tax" with a sub-module whose key is "notes" is
                        // spoken as "Searching tax in notes".
                        Speech.getInstance().say("Searching " + searchText + text, mVoiceHelper.ttsCallBackProcessCmdAfter);
                }
            }
        } catch (Exception e) { /* ignore */ }
    }

//    ---------------------------------------------------------------------------------------------

    public boolean runCommand() {
        // Only module 20 runs; any other ID returns false without any action.
        boolean commandRan = false;
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            switch (command) {
                case 20: commandRan = true; runCommand_Search(); break;
            }
        } catch (Exception e) { /* ignore */ }
        return commandRan;
    }

    private void runCommand_Search() {
        try {
            // The tag is derived from the sub-command stored during processing. Tags 100 and 105
            // open the MEMOcard search on tabs 0 and 1, and every other tag opens the quick-search
            // window.
            int moduleTag = mVoiceHelper.getModuleTagFromSubCommand();
            switch (moduleTag) {
                case 100: {
                    Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_MEMOcard.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra("query", mVoiceHelper.mSynthesisData.mProcessedText);
                    intent.putExtra("searchString", mVoiceHelper.mSynthesisData.mProcessedText);
                    intent.putExtra("TAB", 0);
                    mVoiceHelper.mReference.get().startAnActivity(intent, 0, false);
                } break;
                case 105: {
                    Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_MEMOcard.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra("query", mVoiceHelper.mSynthesisData.mProcessedText);
                    intent.putExtra("searchString", mVoiceHelper.mSynthesisData.mProcessedText);
                    intent.putExtra("TAB", 1);
                    mVoiceHelper.mReference.get().startAnActivity(intent, 0, false);
                } break;
                default: {
                    Bundle bundle = new Bundle();
                    // The tag is passed under both "TAG" and "tag", together with the VOICE flag.
                    bundle.putInt("TAG", moduleTag);
                    bundle.putInt("tag", moduleTag);
                    bundle.putBoolean("VOICE", true);
                    Activity_QuickSearch.showSearchWindow(mVoiceHelper.mReference.get(), mVoiceHelper.mSynthesisData.mProcessedText, bundle);
                }
            }
            // Every branch, including the default, ends with stopWithFinish.
            mVoiceHelper.stopWithFinish();
        } catch (Exception e) { e.printStackTrace(); }
    }

}
