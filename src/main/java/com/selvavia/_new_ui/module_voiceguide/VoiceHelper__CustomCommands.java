/*
 * Matches spoken text to custom commands stored in the database, and either confirms the match or
 * executes it. processCommand picks a branch from the module ID of the previous synthesis snapshot
 * or, failing that, of the current one. processCommand_Cmd resolves the command ID, saves or
 * restores the snapshot in mLastSynthesisData and reports through mOnEvents. runCommand and
 * runCommand_Cmd later execute whatever ID is held in mCustomCommandID through
 * Activity_Share.executeCustomCommand. The resolved ID and the snapshot carry state between calls,
 * and reset clears both together with the call/SMS helper.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;
import com.selvavia.speech.synthesis.Finder_CustomCommand;
import com.selvavia.speech.synthesis.ModuleManager;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_CustomCommands;

import net.gotev.speech.Speech;

public class VoiceHelper__CustomCommands
{
    /**
     * Owning helper; every method here reads its synthesis data, database, event sink and speech
     * callback.
     */
    public final VoiceHelper mVoiceHelper;
    public VoiceHelper__CustomCommands(VoiceHelper voiceHelper)
    {
        this.mVoiceHelper=voiceHelper;
    }

    /**
     * True while a previous snapshot exists, so processCommand_Cmd continues the earlier command
     * instead of resetting and starting over.
     */
    boolean isReprocess =false;
    /**
     * Returns true when this class consumed the command. A stored snapshot's module ID takes
     * priority over the current result.
     */
    public boolean processCommand()
    {
        try
        {
            isReprocess =mVoiceHelper.mLastSynthesisData!=null;

            // With no snapshot and no module found, command becomes 0 and only the default branch
            // can apply.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : (mVoiceHelper.mSynthesisData.moduleFound()?mVoiceHelper.mSynthesisData.moduleID():0);

            switch (command)
            {
                // Module ID 10 treats the whole text as a command name. On a hit the main module
                // is rewritten to 500, so the snapshot taken in processCommand_Cmd replays as the
                // 500 flow. A miss leaves the block and returns false.
                case 10:
                {
                    String name=mVoiceHelper.mSynthesisData.mProcessedText;
                    mCustomCommandID = Finder_CustomCommand.getCommand(mVoiceHelper.mDB, name);
                    Table_CustomVoiceCommands customItem = Table_CustomVoiceCommands.get(mVoiceHelper.mDB, mCustomCommandID);
                    if (mCustomCommandID != 0 && customItem != null)
                    {
                        mVoiceHelper.mSynthesisData.mProcessedText = name;
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(500, 0);
                        processCommand_Cmd();
                        return true;
                    }
                }
                return false;
                case 500:
                {
                    processCommand_Cmd();
                    return true;
                }
                // Only consumed while a command is already resolved, the call/SMS helper is in
                // pick mode and the special command counts as a continuation.
                default:
                {
                    if (mCustomCommandID > 0&&mVoiceHelper.mVoiceHelperCallSms.isCustomCommandPick &&
                            ModuleManager.isContinueCommandEx(mVoiceHelper.mSynthesisData.mSpecialCommand))
                    {
                        if (mVoiceHelper.mOnEvents != null)
                        {
                            mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                            mVoiceHelper.mOnEvents.clearOutput(true);
                        }
                        mVoiceHelper.processCommandAfter();
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Exception e)
        {
            // Any failure is reported as not handled, so the caller can try other handlers.
            return false;
        }
    }

    /**
     * 0 means no command is resolved. The ID survives between calls so that runCommand can execute
     * what processCommand found, until reset clears it.
     */
    int mCustomCommandID=0, command;

    public void reset()
    {
        mCustomCommandID =0;
        mVoiceHelper.mVoiceHelperCallSms.reset();
        mVoiceHelper.mLastSynthesisData=null;
    }

    /**
     * Looks up the command, announces it and hands over to processCommandAfter. On a reprocess
     * where the call/SMS helper is picking the same ID, that helper takes over instead.
     */
    private void processCommand_Cmd()
    {
        try
        {
            if(isReprocess)
            {
                if (mCustomCommandID > 0&&mVoiceHelper.mVoiceHelperCallSms.isCustomCommandPick&&mVoiceHelper.mVoiceHelperCallSms.mCustomCommandID==mCustomCommandID)
                {
                    mVoiceHelper.mVoiceHelperCallSms.processCommand_FromCMD(mCustomCommandID);
                    return;
                }
            }
            else reset();

            // With no text there is no name to look up, so the custom command editor opens
            // instead. mOnEvents is not null-checked on this path.
            if(mVoiceHelper.mSynthesisData.mProcessedText.isEmpty())
            {
                Intent intent=new Intent(mVoiceHelper.mReference.get(), Activity_CustomCommands.class);
                mVoiceHelper.mReference.get().startAnActivity(intent,1,false);
                mVoiceHelper.mOnEvents.onFinish();
                return;
            }

            if(mVoiceHelper.isGoBackCommand(isReprocess))
            {
                mVoiceHelper.goBackCommand();
                return;
            }

            // A reprocess restores the main module from the snapshot. A fresh pass stores a copy,
            // which makes the next processCommand call a reprocess.
            if(isReprocess) mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
            else mVoiceHelper.mLastSynthesisData=mVoiceHelper.mSynthesisData.copy();

            if (mVoiceHelper.mOnEvents != null)
            {
                // Looks up only when no ID is resolved yet, because case 10 may already have set
                // it.
                if (mCustomCommandID == 0)
                    mCustomCommandID = Finder_CustomCommand.getCommand(mVoiceHelper.mDB, mVoiceHelper.mSynthesisData.mProcessedText);
                Table_CustomVoiceCommands customItem = Table_CustomVoiceCommands.get(mVoiceHelper.mDB, mCustomCommandID);
                if (mCustomCommandID != 0 && customItem != null)
                {
                    ArrayList<Table_CustomVoiceCommandModules> alCustomCommands=Table_CustomVoiceCommandModules.getList(mVoiceHelper.mDB,mCustomCommandID);
                    if(alCustomCommands!=null&&alCustomCommands.size()!=0)
                    {
                        // Only the first linked module row is consulted.
                        Activity_Share.getModuleByID(mVoiceHelper.mReference.get(), alCustomCommands.get(0).getFieldInt("module_id"));
                    }

                    if (mVoiceHelper.mOnEvents != null)
                    {
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                        mVoiceHelper.mOnEvents.clearOutput(true);
                    }
                    mVoiceHelper.processCommandAfter();
                }
                else
                {
                    // On no match the ID stays 0, so a later runCommand speaks the same prompt
                    // again.
                    Speech.getInstance().say("No custom commands found.\n" +
                                    " please say again",
                            mVoiceHelper.mTextToSpeechCallback);
                    if (mVoiceHelper.mOnEvents != null)
                    {
                        mVoiceHelper.mOnEvents.clearOutput(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Unlike processCommand, this reads only the current synthesis data and ignores the snapshot.
     * Module 500 always runs; anything else runs only during a pending pick.
     */
    public boolean runCommand()
    {
        try
        {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            switch (command)
            {
                case 500:
                {
                    runCommand_Cmd();
                    return true;
                }
                default:
                {
                    if (mCustomCommandID > 0&&mVoiceHelper.mVoiceHelperCallSms.isCustomCommandPick &&
                            ModuleManager.isContinueCommandEx(mVoiceHelper.mSynthesisData.mSpecialCommand))
                    {
                        runCommand_Cmd();
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * An empty share_to leaves the stored share_to field unchanged.
     */
    private void runCommand_Cmd()
    {
        runCommand_Cmd("");
    }
    public void runCommand_Cmd(String share_to)
    {
        try
        {
            Table_CustomVoiceCommands customItem = Table_CustomVoiceCommands.get(mVoiceHelper.mDB, mCustomCommandID);
            if (mCustomCommandID != 0 && customItem != null)
            {
                // A non-empty target overrides the field on the loaded item just before execution.
                if(!TextUtils.isEmpty(share_to))customItem.setField("share_to",share_to);

                // On success, finish is reported with a null module and empty text. On failure, a
                // retry prompt is spoken.
                if(Activity_Share.executeCustomCommand(mVoiceHelper.mReference.get(),mVoiceHelper.mDB,customItem))
                {
                    if (mVoiceHelper.mOnEvents != null)mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                }
                else Speech.getInstance().say("Execution failed. Please try again",mVoiceHelper.mTextToSpeechCallback);
            }
            else Speech.getInstance().say("No custom commands found.\n please say again",mVoiceHelper.mTextToSpeechCallback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
