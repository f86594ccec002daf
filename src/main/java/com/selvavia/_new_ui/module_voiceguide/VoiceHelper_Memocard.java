/*
 * Handles module IDs 9000 and 10000 with the same two steps as the other voice helpers. Without an
 * edit action, processCommand turns the request into an options question: it moves the recognised
 * module into the sub-module slot and sets the main module to CommandResult(10, 1) before
 * delegating to mVoiceHelperOptions. With an edit action it finishes processing directly. On
 * confirmation, runCommand opens the matching activity from the activity held by mReference and
 * tells the host it is finished.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.ModuleManager;

import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardEntry;

public class VoiceHelper_Memocard {
    public final VoiceHelper mVoiceHelper;
    int command;
    boolean isReprocess;

    public VoiceHelper_Memocard(VoiceHelper voiceHelper) {
        this.mVoiceHelper = voiceHelper;
    }

    public boolean processCommand() {
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            // A stored copy in mLastSynthesisData means this utterance answers an earlier prompt,
            // so the module ID is read from that copy.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {
                case 9000:
                    commandProcessed = true;
                    processCommand_Memo();
                    break;

                case 10000:
                    commandProcessed = true;
                    processCommand_Voice();
                    break;
            }
        } catch (Exception ignored) {
        }
        return commandProcessed;
    }

    private void processCommand_Memo() {
        try {
            if (isAdding())
                processCommand_AfterOptions();
            else {
                // The original module is preserved in mSubModule before mMainModule is
                // overwritten.
                mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
                mVoiceHelper.mVoiceHelperOptions.processCommand();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as processCommand_Memo; only the module ID that leads here differs.
     */
    private void processCommand_Voice() {
        try {
            if (isAdding())
                processCommand_AfterOptions();
            else {
                mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
                mVoiceHelper.mVoiceHelperOptions.processCommand();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processCommand_AfterOptions() {

        // For an answer, the main module is restored from the stored copy; on a first pass the
        // copy is stored so that later utterances are treated as answers.
        if (isReprocess)
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
        else
            mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");

        mVoiceHelper.processCommandAfter();
    }

    /**
     * True only when an action was recognised and ModuleManager classes it as an edit command; a
     * thrown exception also yields false.
     */
    private boolean isAdding() {
        boolean adding = false;
        try {
            if (mVoiceHelper.mSynthesisData.actionFound())
                if (ModuleManager.isActionCommandEdit(mVoiceHelper.mSynthesisData.mActionCommand)) {
                    adding = true;
                }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return adding;
    }

    public boolean runCommand() {
        boolean commandRan = false;
        try {
            // Unlike processCommand, this reads only the current synthesis data and never the
            // stored copy.
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            switch (command) {
                case 9000:
                    commandRan = true;
                    runCommand_Memo();
                    break;

                case 10000:
                    commandRan = true;
                    runCommand_Voice();
                    break;
            }
        } catch (Exception ignored) {
        }
        return commandRan;
    }

    private void runCommand_Memo() {
        try {
            // onFinish is reached only if the launch did not throw.
            Intent in = new Intent(mVoiceHelper.mReference.get(), Activity_MEMOcardEntry.class);
            mVoiceHelper.mReference.get().startAnActivity(in, 1, false);
            mVoiceHelper.mOnEvents.onFinish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runCommand_Voice() {
        try {
            // Same pattern as runCommand_Memo, but it opens the recording screen with a different
            // request value.
            Intent in = new Intent(mVoiceHelper.mReference.get(), Activity_Recording.class);
            mVoiceHelper.mReference.get().startAnActivity(in, 110, false);
            mVoiceHelper.mOnEvents.onFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
