/*
 * Handles voice commands 22000, which opens the stopwatch screen, and 23000, which starts the
 * torch service for a length of time. processCommand stores a copy of the synthesis data on the
 * first pass, or restores the main module from it on a reprocess, then notifies the listener. For
 * the torch it also records an optional end time in mTime. runCommand then reads mTime to work out
 * how long the torch stays on, falling back to 30 seconds when no time was given.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;

import com.selvavia.speech.synthesis.CmdClasses;

import java.util.Date;

import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.torch.TorchLight_NotificationService;

/**
 * TORCH menu related helper for {@link VoiceHelper}.
 */
public class VoiceHelper_Torch {

    public final VoiceHelper mVoiceHelper;

    // Data.
    public Date mTime = null;

    // process command
    boolean isReprocess;
    int command;

    /**
     * Constructor.
     */
    public VoiceHelper_Torch(VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
    }

    /**
     * Process the command.
     */
    public boolean processCommand() {

        boolean founded = false;

        try {
            mTime = null;

            isReprocess = (mVoiceHelper.mLastSynthesisData != null);

            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() :
                    mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {

                case 22000:
                    founded = true;
                    processCommand_StopWatch();
                    break;

                case 23000:
                    founded = true;
                    processCommand_Light();
                    break;
            }
        }
        catch (Exception ex) {
        }

        return founded;
    }

    /**
     * Runs the command.
     */
    private void processCommand_Light () {

        try {
            // A reprocess restores the main module from the first utterance; a first pass stores a
            // copy so that later utterances count as a reprocess.
            if (isReprocess) {
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
            }
            else {
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            }

            // Get the time.
            if (mVoiceHelper.mSynthesisData.timeFound() == true) {
                mTime = mVoiceHelper.mSynthesisData.getTime();

                // A spoken time already in the past is replaced by the value of
                // DateUtils.getDateTime(1, "M").
                if (mTime.before(DateUtils.getDateTime()) == true) {
                    mTime = DateUtils.getDateTime(1, "M");
                }
            }

            // Called without a null check on mOnEvents, so a missing listener throws here and the
            // exception is caught below.
            mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");

            mVoiceHelper.processCommandAfter();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the command.
     */
    private void processCommand_StopWatch () {
        try {
            if (isReprocess) {
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
            }
            else {
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            }

            mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");

            mVoiceHelper.processCommandAfter();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Process the final command.
     */
    public boolean runCommand () {
        boolean founded = false;

        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {

                case 22000:
                    founded = true;
                    runCommand_StopWatch ();
                    break;

                case 23000:
                    founded = true;
                    runCommand_Light ();
                    break;
            }

        }
        catch (Exception ex) {
        }

        return founded;
    }

    /**
     * Runs the command.
     */
    private void runCommand_Light () {

        try {
            // Torch duration in seconds when no time was spoken.
            long timeInSecs = 30;

            if (mTime != null) {
                // The absolute difference makes the argument order irrelevant, so a target 90
                // seconds ahead gives 90.
                timeInSecs = DateUtils.diffInSecondsAbs(DateUtils.getDateTime(), mTime);
            }

            // Seconds are cast to int and then converted to milliseconds, so 90 becomes 90000.
            TorchLight_NotificationService.startTorchService(mVoiceHelper.mReference.get(), ((int)timeInSecs * (1000)));

            mVoiceHelper.mOnEvents.onFinish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the command.
     */
    private void runCommand_StopWatch () {
        try {
            // Opens the stopwatch screen from the helper's current activity, then reports the
            // finish to the listener.
            mVoiceHelper.mReference.get().startAnActivity(new Intent(mVoiceHelper.mReference.get(), Activity_Stopwatch.class), 1, false);
            mVoiceHelper.mOnEvents.onFinish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
