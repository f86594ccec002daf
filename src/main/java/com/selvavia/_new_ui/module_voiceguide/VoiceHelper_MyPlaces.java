/*
 * Handles module IDs 8000 and 130 with the same process-then-run steps as the other voice helpers.
 * For 8000, processCommand finishes directly when an edit action or any leftover text is present,
 * and otherwise hands the request to the options helper; 130 always finishes directly. On
 * confirmation, runCommand either launches the current-location picker and stops the voice helper,
 * or shows the current location view and calls stopWithDone.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.ModuleManager;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaces;
import main.java.com.selvavia._new_ui.weather.CurrentLocationView;

import net.gotev.speech.Speech;

public class VoiceHelper_MyPlaces {
    public final VoiceHelper mVoiceHelper;
    int command;
    boolean isReprocess;

    public VoiceHelper_MyPlaces(VoiceHelper voiceHelper) {
        this.mVoiceHelper = voiceHelper;
    }


    // *********************************************************************************************
    // >>>>>>>>>>>>>> STEP 1: PROCESS INITIAL COMMAND
    // *********************************************************************************************
    public boolean processCommand() {
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            // A stored copy marks this utterance as an answer, so its module ID is read from that
            // copy.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {
                case 8000:
                    commandProcessed = true;
                    processCommand_MyPlace();
                    break;

                case 130:
                    commandProcessed = true;
                    processCommand_Status();
                    break;
            }
        } catch (Exception ignored) {
        }
        return commandProcessed;
    }

    private void processCommand_MyPlace() {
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

    private void processCommand_Status() {
        try {
            // There is no options step for 130: any utterance for it goes straight to completion.
            processCommand_AfterOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processCommand_AfterOptions() {

        // Restores the main module for an answer, or stores a copy on a first pass so that the
        // next utterance is treated as an answer.
        if (isReprocess)
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
        else
            mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");

        mVoiceHelper.processCommandAfter();
    }

    private boolean isAdding() {
        boolean adding = false;
        try {
            // Unlike the other helpers, any non-empty mTextOnlyText also counts, so leftover text
            // beside the module skips the options question even without an edit action.
            if ((mVoiceHelper.mSynthesisData.actionFound() && ModuleManager.isActionCommandEdit(mVoiceHelper.mSynthesisData.mActionCommand))
                    || !TextUtils.isEmpty(mVoiceHelper.mSynthesisData.mTextOnlyText))
                adding = true;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return adding;
    }

    public boolean runCommand() {
        boolean commandRan = false;
        try {
            // Reads only the current synthesis data, not the stored copy.
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            switch (command) {
                case 8000:
                    commandRan = true;
                    runCommand_MyPlace();
                    break;

                case 130:
                    commandRan = true;
                    runCommand_Status();
                    break;
            }
        } catch (Exception ignored) {
        }
        return commandRan;
    }

    private void runCommand_MyPlace() {
        try {
            // The flag is set on the activity before the picker opens, and the voice helper is
            // stopped afterwards.
            mVoiceHelper.mReference.get().supressPauseFinish = true;
            Activity_MyPlaces.pickCurrentLocation(mVoiceHelper.mReference.get(), false);
            mVoiceHelper.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runCommand_Status() {
        try {
            mVoiceHelper.mReference.get().supressPauseFinish = true;
            // The view reports text through the lambda, which speaks it with no completion
            // callback; stopWithDone follows as soon as show returns.
            new CurrentLocationView(mVoiceHelper.mReference.get(), ActivityEx.Db).show(true, s -> Speech.getInstance().say(s, null));
            mVoiceHelper.stopWithDone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
