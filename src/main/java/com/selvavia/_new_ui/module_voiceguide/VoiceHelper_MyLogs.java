/*
 * Builds a user event from one or more spoken utterances and saves it to the log database once it
 * is confirmed. processCommand collects an event name and a time into mName and mTime, asks by
 * speech for whichever is missing, and redraws the event fragment through onCommandMyLog after
 * each answer. A stored copy in mLastSynthesisData marks later utterances as answers. runCommand
 * then writes the record through MyLogs, stops the voice helper and clears the shared synthesis
 * state; only module ID 3100 is handled.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.Finder_ActionCommand;
import com.selvavia.speech.synthesis.Finder_VoiceCommand;
import com.selvavia.speech.synthesis.ModuleManager;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

import net.gotev.speech.Speech;

public class VoiceHelper_MyLogs {

    public final VoiceHelper mVoiceHelper;
    /**
     * Collected across utterances, and empty means not yet given. The value survives a save and is
     * cleared by reset at the next fresh command.
     */
    public String mName = "";
    /**
     * Null until a time has been heard; the current time is used instead when the event is shown
     * or saved.
     */
    public Date mTime = null;
    int command;
    boolean isReprocess;

    public VoiceHelper_MyLogs(VoiceHelper voiceHelper) {
        this.mVoiceHelper = voiceHelper;
    }

    // *********************************************************************************************
    // >>>>>>>>>>>>>> STEP 1: PROCESS INITIAL COMMAND
    // *********************************************************************************************
    public boolean processCommand() {
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            if (command == 3100) {
                commandProcessed = true;

                // Clear the collected values on a fresh command, or when an answer itself names
                // this module again, which starts the event over.
                if (!isReprocess || mVoiceHelper.mSynthesisData.moduleID() == command)
                    reset();

                processCommand_MyLog();
            }
        } catch (Exception ignored) {
        }
        return commandProcessed;
    }

    private boolean isAdding() {
        boolean adding = false;
        try {
            if (mVoiceHelper.mSynthesisData.actionFound())
                if (ModuleManager.isActionCommandEdit(mVoiceHelper.mSynthesisData.mActionCommand))
                    adding = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adding;
    }

    public void reset() {
        try {
            // Clearing mLastSynthesisData as well makes the rest of this call behave as a first
            // pass.
            isReprocess = false;
            mVoiceHelper.mLastSynthesisData = null;
            mName = "";
            mTime = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processCommand_MyLog() {
        try {
            if (isReprocess || isAdding()) {
                if (mVoiceHelper.mOnEvents != null)
                    mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");

                // mAvoidSpeechWait is a one-shot flag: it is cleared here and processing continues
                // at once without a prompt.
                if (mVoiceHelper.mAvoidSpeechWait) {
                    mVoiceHelper.mAvoidSpeechWait = false;
                    mVoiceHelper.processCommandAfter();
                } else {

                    // An answer starting with "manual", "open" or "new" opens the fragment in
                    // manual mode with whatever has been collected so far.
                    if (isReprocess && (mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("manual") || mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("open") || mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("new")))
                        showEventFragment(true);
                    else {
                        // Going back undoes one step at a time: first the time, then the name.
                        // Only when both are empty does the whole command go back, returning
                        // before any prompt is spoken.
                        if (mVoiceHelper.isGoBackCommand(isReprocess)) {

                            if (mTime != null)
                                mTime = null;
                            else {
                                if (mName.isEmpty()) {
                                    mVoiceHelper.goBackCommand();
                                    return;
                                } else
                                    mName = "";
                            }
                        } else {

                            // When a time was recognised, mTextOnlyText is used as the name text;
                            // otherwise an answer uses the raw spoken string and a first command
                            // uses its processed text.
                            String processedText = mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.mTextOnlyText : isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText;

                            // The name is set only once, so later answers cannot overwrite it
                            // unless going back has cleared it.
                            if (mName.isEmpty() && !processedText.isEmpty()) {
                                mName = processedText;

                                // On a first pass, a recognised action phrase or voice command is
                                // replaced by the remainder its finder returns, which is then
                                // preprocessed and stripped. If a finder fails, the name stays as
                                // it was.
                                if (!isReprocess) {
                                    try {
                                        String[] result_Type = Finder_ActionCommand.isCommand(mName);
                                        if (!TextUtils.isEmpty(result_Type[0])) {
                                            mName = result_Type[1];
                                            mName = ModuleManager.preprocessText(mName);
                                            mName = ModuleManager.stripUnwantedText(mName);
                                        }

                                        CmdClasses.CommandResult cmdRes = Finder_VoiceCommand.isCommand(mVoiceHelper.mReference.get(), mName);
                                        if (cmdRes.mIsCommand) {
                                            mName = cmdRes.mProcessedString;
                                            mName = ModuleManager.preprocessText(mName);
                                            mName = ModuleManager.stripUnwantedText(mName);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Like the name, the time is taken only once; a time already in the
                            // past is moved later with addDateTime(mTime, 1, "D").
                            if (mTime == null && mVoiceHelper.mSynthesisData.timeFound()) {
                                mTime = mVoiceHelper.mSynthesisData.getTime();
                                if (mTime.before(DateUtils.getDateTime()))
                                    mTime = DateUtils.addDateTime(mTime, 1, "D");
                            }
                        }

                        // The first missing value decides the prompt, with the name asked before
                        // the date. Only a first pass stores the copy, so mLastSynthesisData keeps
                        // the original command data for every later answer.
                        if (mName.isEmpty()) {
                            if (!isReprocess)
                                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                            showEventFragment();
                            Speech.getInstance().say("Please say event details", mVoiceHelper.mTextToSpeechCallback);
                        } else {
                            if (mTime == null) {
                                if (!isReprocess)
                                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                                showEventFragment();
                                Speech.getInstance().say("Please say \n event date.", mVoiceHelper.mTextToSpeechCallback);
                            } else {
                                showEventFragment();

                                if (!isReprocess)
                                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

                                // With both values known, the confirmation callback is used
                                // instead of the normal one.
                                Speech.getInstance().say("Adding to events", mVoiceHelper.ttsCallBackConfirmCmdAfter);
                            }
                        }
                    }
                }
            } else {
                // Neither an answer nor an edit action: move the module to mSubModule, set
                // CommandResult(10, 1) as the main module and let the options helper ask what to
                // do.
                mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
                mVoiceHelper.mVoiceHelperOptions.processCommand();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEventFragment() {
        showEventFragment(false);
    }

    private void showEventFragment(boolean isManual) {
        try {
            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandMyLog(3100, mName, mTime == null ? DateUtils.getDateTime() : mTime, isManual);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // *********************************************************************************************
    // >>>>>>>>>>>>>> STEP 2: RUN COMMAND ON USER-CONFIRMATION
    // *********************************************************************************************
    public boolean runCommand() {
        boolean commandRan = false;
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            if (command == 3100) {
                commandRan = true;
                runCommand_MyLog();
            }
        } catch (Exception ignored) {
        }
        return commandRan;
    }

    private void runCommand_MyLog() {
        try {
            // A record is saved even without a spoken time, using the current time.
            mTime = mTime == null ? DateUtils.getDateTime() : mTime;

            MyLogs logs = new MyLogs(mVoiceHelper.mReference.get(), ActivityEx.Db);
            logs.record.clear();
            logs.record.PTYPE = "";
            logs.record.TRN_TYPE = "";
            logs.record.TRN_NAME = "My Event";
            logs.record.TRN_DESC = mName; // event name
            logs.record.PID = 0;
            logs.record.TRN_DATE = DateUtils.getDateTimeStr(mTime); // event time
            logs.record.ENTRY_TIME = DateUtils.getDateTimeStr();
            logs.record.LAST_TIME = DateUtils.getDateTimeStr();
            logs.record.LAST_VIEW = "";
            logs.save();

            // stop
            mVoiceHelper.stop();

            // Clear the host's output, then drop both synthesis data so the next utterance starts
            // as a fresh command and reset runs.
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                mVoiceHelper.mOnEvents.onCommandContacts(null);
            }

            mVoiceHelper.mSynthesisData = null;
            mVoiceHelper.mLastSynthesisData = null;

            Speech.getInstance().say("Event Saved...", mVoiceHelper.mTextToSpeechCallbackEnd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
