/*
 * Handles module ID 30 in two steps. processCommand gathers the text to act on and asks for it by
 * speech when none was given; runCommand then hands the result to the host through onCommandFetch.
 * Both steps read and write the shared synthesis state on VoiceHelper, and a copy stored in
 * mLastSynthesisData marks the next utterance as an answer to the prompt.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import com.selvavia.speech.synthesis.CmdClasses;

import net.gotev.speech.Speech;

public class VoiceHelper_Fetch {
    public final VoiceHelper mVoiceHelper;
    int command;
    boolean isReprocess;

    public VoiceHelper_Fetch(VoiceHelper voiceHelper) {
        this.mVoiceHelper = voiceHelper;
    }

    public boolean processCommand() {
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            // For an answer, the module ID comes from the stored copy, so an answer that names no
            // module still lands here; 0 is used when no module was recognised, and it matches
            // nothing.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            if (command == 30) {
                commandProcessed = true;
                processCommand_Fetch();
            }
        } catch (Exception ignored) {
        }
        return commandProcessed;
    }

    private void processCommand_Fetch() {
        try {
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                mVoiceHelper.goBackCommand();
            } else {

                // An answer is taken verbatim from the original spoken string, while a first
                // command uses its processed text.
                String textToProcess = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText;

                if (textToProcess.isEmpty()) {
                    // Keep a copy on the first pass only, so the answer to the prompt is routed
                    // back here as a follow-up.
                    if (!isReprocess) {
                        mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                    }

                    Speech.getInstance().say("Please say a memocard name or document.", mVoiceHelper.mTextToSpeechCallback);
                } else {

                    // Restore the main module from the stored copy, because the current data comes
                    // from the answer rather than the original command.
                    if (isReprocess)
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);

                    if (mVoiceHelper.mOnEvents != null)
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, textToProcess);

                    mVoiceHelper.mSynthesisData.mProcessedText = textToProcess;

                    mVoiceHelper.processCommandAfter();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public boolean runCommand() {
        boolean commandRan = false;
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            if (command == 30) {
                commandRan = true;
                runCommand_Fetch();
            }
        } catch (Exception ignored) {
        }
        return commandRan;
    }

    private void runCommand_Fetch() {
        try {

            // The sub-command ID is 0 when no sub-module was recognised.
            int commandID = (mVoiceHelper.mSynthesisData.subModuleID() > 0) ? mVoiceHelper.mSynthesisData.mSubModule.mCommandID : 0;

            String leftOverString = mVoiceHelper.mSynthesisData.mProcessedText;

            mVoiceHelper.mOnEvents.onCommandFetch(mVoiceHelper.mSynthesisData.mMainModule, commandID, leftOverString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
