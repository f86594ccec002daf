/*
 * Handles voice commands with module ID 16000 in two steps. processCommand works out which share
 * module (mMID) the spoken text names, and which data item inside that module (mDID). runCommand
 * later reads those two fields to act on them, so it must run after processCommand. It either
 * executes a custom share action for a matched item, opens that module's share window, or opens
 * the share screen with the text as a search string. The fields are zeroed only on a fresh
 * command, so a follow-up utterance keeps the earlier selection.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.Finder_VoiceCommand;
import com.selvavia.speech.synthesis.ModuleManager;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.module_share.Activity_Share;

/**
 * Share menu related helper for {@link VoiceHelper}.
 */
public class VoiceHelper_Share {

    /**
     * Owner whose synthesis data, database, listener and activity reference every step here reads
     * and writes.
     */
    public final VoiceHelper mVoiceHelper;

    // ShareModules
    int mMID = 0;
    /**
     * 0 means nothing was resolved. When mDID is -2, runCommand_Options passes the processed text
     * to the share window; any value above 0 runs the item's action directly.
     */
    int mDID = 0;

    // process command
    boolean isReprocess;
    int command, lastCommand;

    /**
     * Constructor.
     */
    public VoiceHelper_Share (VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
    }

    // Reset data.
    public void reset () {
        mMID = 0;
        mDID = 0;

    }

    /**
     * Process the command.
     */
    public boolean processCommand() {

        boolean founded = false;

        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ?
                    mVoiceHelper.mSynthesisData.moduleID() : 0;

            // An earlier synthesis data object is kept only while a command waits for a follow-up
            // utterance, and its presence marks this call as a reprocess.
            isReprocess = (mVoiceHelper.mLastSynthesisData != null);

            lastCommand = isReprocess ?
                    mVoiceHelper.mLastSynthesisData.moduleID() : 0;

            // Clearing only on a fresh command lets a follow-up reuse the module and data IDs
            // found on the first pass.
            if (!isReprocess) {
                reset();
            }

            switch (command) {

                case 16000:
                    founded = true;
                    processCommand_Share();

                    break;
            }
        }
        catch (Exception ex) {
        }

        // processCommand_Share catches its own exceptions, so once command 16000 matches this
        // returns true even if resolving the module failed.
        return founded;
    }

    /**
     * Checks if the with text command was given.
     */
    private int isWithWhatCommand () {
        try {
            // A sub-module ID above 0 means the recognizer already matched a sub-command, so the
            // text is accepted without further checks.
            int cID = mVoiceHelper.mSynthesisData.subModuleID();
            if (cID > 0) {
                return 1;
            }

            String entity = mVoiceHelper.cleanCommand(mVoiceHelper.mSynthesisData.mProcessedText.trim(), 16000, 1);

            // The cleaned entity replaces the text only when the processed text is empty and the
            // entity holds a "{"; otherwise the method returns 0.
            if (mVoiceHelper.mSynthesisData.mProcessedText.isEmpty() == true) {
                if (entity.isEmpty() == false && entity.contains("{")) {
                    mVoiceHelper.mSynthesisData.mProcessedText = entity;
                    return 1;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Process the command.
     */
    private void processCommand_Share() {

        try {
            // Without a recognized sub-command, control passes on with mMID and mDID unchanged,
            // which is 0 and 0 on a fresh command because of reset.
            if (isWithWhatCommand() != 1) {
                mVoiceHelper.processCommandAfter();
                return;
            }

            processCommand_ShareEx();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Process the command.
     */
    private void processCommand_ShareEx() {

        try {
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }

            // mAvoidSpeechWait is a one-shot flag: it is cleared here and the module lookup is
            // skipped for this pass.
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }

            // The recognizer's sub-module ID wins; otherwise the command ID is looked up from the
            // processed text.
            int cID = mVoiceHelper.mSynthesisData.subModuleID() > 0 ? mVoiceHelper.mSynthesisData.subModuleID() :
                    Finder_VoiceCommand.getCommand(mVoiceHelper.mDB, mVoiceHelper.mSynthesisData.mProcessedText, 0);

            Table_VoiceCommands voiceCommandTab = Table_VoiceCommands.get(mVoiceHelper.mDB, cID);

            // If no voice command row exists for cID, mMID stays 0 and runCommand_Options falls
            // back to the plain share screen.
            mMID = voiceCommandTab == null ? 0 :
                    Activity_Share.getModuleIdFromCommandId(voiceCommandTab.getFieldInt("command_id"));

            String entity = mVoiceHelper.mSynthesisData.mProcessedText;

            // The stripped text is used for the data lookup below and later as the search or
            // window text.
            mVoiceHelper.mSynthesisData.mProcessedText = ModuleManager.stripUnwantedText(entity);

            // A data ID is searched only when a module is known and some text remains; otherwise
            // mDID is forced to 0.
            if (mMID > 0 && TextUtils.isEmpty(mVoiceHelper.mSynthesisData.mProcessedText) == false) {
                mDID = Activity_Share.getModuleDataIdFromString(mVoiceHelper.mReference.get(), mMID, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            else {
                mDID = 0;
            }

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
            command = mVoiceHelper.mSynthesisData.moduleFound() ?
                    mVoiceHelper.mSynthesisData.moduleID() : 0;

            isReprocess = (mVoiceHelper.mLastSynthesisData != null);

            switch (command) {

                case 16000:
                    founded = true;
                    runCommand_Options ();
                    break;
            }

        }
        catch (Exception ex) {
        }

        return founded;
    }

    /**
     * Show the options screen.
     */
    private void runCommand_Options() {
        try {
            // Checked in order: a resolved data item first, then a module alone, then neither.
            if (mDID > 0) {
                Table_CustomVoiceCommands objCmd = new Table_CustomVoiceCommands();
                objCmd.setField("cmd_action", "S");
                objCmd.setField("share_action", "A");

                ArrayList<Table_CustomVoiceCommandModules> arrLst = new ArrayList<>();

                Table_CustomVoiceCommandModules objSub = new Table_CustomVoiceCommandModules();
                objSub.setFieldInt("module_id", mMID);
                objSub.setFieldInt("module_data", mDID);

                arrLst.add(objSub);

                Activity_Share.executeCustomCommand(mVoiceHelper.mReference.get(), objCmd, arrLst);
            }
            else if (mMID > 0) {
                Activity_Share.CustomModules objModule = Activity_Share.getModuleByID(mVoiceHelper.mReference.get(), mMID);
                // The processed text is passed to the share window only when mDID is -2; otherwise
                // an empty string is passed.
                Activity_Share.openShareWindow(mVoiceHelper.mReference.get(), mMID, objModule.mModuleFragmentID, false, false, "", mDID == -2 ? mVoiceHelper.mSynthesisData.mProcessedText : "");
            }
            else {
                // With no module resolved, the share screen opens and the spoken text is passed as
                // its search string.
                Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_Share.class);
                intent.putExtra("searchString", mVoiceHelper.mSynthesisData.mProcessedText);
                mVoiceHelper.mReference.get().startAnActivity(intent, 0, false);
            }

            // Reached after whichever branch ran, so the voice session ends even when nothing
            // specific was matched.
            mVoiceHelper.stopWithDone();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
