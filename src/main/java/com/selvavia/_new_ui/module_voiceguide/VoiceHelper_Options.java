/*
 * Runs the voice dialogue for three module IDs: 10 (options), 100 (silence) and 18000 (phone
 * mode). processCommand is called for each recognised reply. It first turns some module IDs into
 * module 10, keeping the original as the sub-module, and then either speaks a prompt for missing
 * details or speaks a confirmation. A phone mode name and a time are collected over several
 * replies and kept while mVoiceHelper.mLastSynthesisData is non-null. runCommand later acts on the
 * same mSynthesisData, reading back the time, name and processed text that processCommand wrote.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;
import com.selvavia.speech.synthesis.Finder_VoiceCommand;

import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.VoiceOptions;

import net.gotev.speech.Speech;

/**
 * Holds the dialogue state for one VoiceHelper and reads and writes that helper's mSynthesisData
 * and mLastSynthesisData directly.
 */
public class VoiceHelper_Options {
    public final VoiceHelper mVoiceHelper;
    /**
     * Module ID chosen by the latest processCommand or runCommand call, or 0 when the reply had no
     * module.
     */
    int command;
    /**
     * Module ID of mLastSynthesisData; only processCommand sets it, so runCommand reuses the value
     * from the last processCommand call.
     */
    int lastCommand;
    /**
     * True when a saved earlier reply exists, meaning the current reply continues a dialogue
     * rather than starting one.
     */
    boolean isReprocess;
    /**
     * Phone mode name found so far in this dialogue; empty means none found yet.
     */
    String phoneModeName = "";
    /**
     * Target time found so far for silence or phone mode; null means none found yet.
     */
    Date phoneModeTime = null;

    public VoiceHelper_Options(VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
    }

    /**
     * Clears only the collected name and time; command, lastCommand and isReprocess keep their
     * values.
     */
    public void reset() {
        phoneModeName = "";
        phoneModeTime = null;
    }

    /**
     * Returns false when setup throws or the module is not 10, 100 or 18000. Once one of these
     * three is dispatched it returns true, even if the handler throws.
     */
    public boolean processCommand() {
        try {
            replaceCommandForSubModules();
            // This is read after replaceCommandForSubModules, so a reply whose module is 4000 is
            // seen here as 10.
            command = (mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0);
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            lastCommand = (isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : 0);
            // Silence (100) and phone mode (18000) keep going over several replies.
            if (command <= 0 && (lastCommand == 100 || lastCommand == 18000)) {
                command = lastCommand;
            }

            // The collected name and time survive only while a dialogue is being continued; a
            // fresh reply starts from "" and null.
            phoneModeName = (isReprocess ? phoneModeName : "");
            phoneModeTime = (isReprocess ? phoneModeTime : null);
        } catch (Exception e) {
            return false;
        }

        switch (command) {
            case 10:
                try {
                    // A module-10 reply that arrives during a phone mode dialogue goes straight to
                    // processCommandAfter and skips option handling.
                    if (lastCommand == 18000) {
                        mVoiceHelper.processCommandAfter();
                        return true;
                    }

                    processCommand_Options();
                    return true;
                } catch (Exception e) {
                    return true;
                }

            case 100:
                try {
                    processCommand_Silence();
                    return true;
                } catch (Exception e) {
                    return true;
                }

            case 18000:
                try {
                    processCommand_PhoneMode();
                    return true;
                } catch (Exception e) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Collects a target time for silence, re-prompting until one is found, then speaks a
     * confirmation through ttsCallBackConfirmCmdAfter.
     */
    private void processCommand_Silence() {
        try {

            // Handle General Commands.
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents
                        .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            // mAvoidSpeechWait is a one-shot flag: it is cleared here and the reply is handed to
            // processCommandAfter without any prompt.
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            // Going back with no time held leaves the module. With a time held, it only drops that
            // time and carries on asking.
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                if (phoneModeTime == null) {
                    mVoiceHelper.goBackCommand();
                    return;
                }
                phoneModeTime = null;
                mVoiceHelper.mSynthesisData.setTime(null);
            }


            // The time is read from the current reply only on the first pass or while none is
            // held, so a time already held survives later replies.
            if (!isReprocess || phoneModeTime == null) {
                phoneModeTime =
                        (mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null);
            }


            // With no time, the module is marked as (100, 1) and a copy is saved on the first
            // pass, so that the next reply is treated as a continuation.
            if (phoneModeTime == null) {
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(100, 1);
                if (!isReprocess) {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }
                if (mVoiceHelper.mOnEvents != null) {
                    mVoiceHelper.mOnEvents
                            .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                }
                Speech.getInstance().say("Please say the time or duration.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }

            // Writing the time back lets runCommand_Silence read it with getTime.
            mVoiceHelper.mSynthesisData.setTime(phoneModeTime);

            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents
                        .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(100, 1);
            if (!isReprocess) {
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            }
            Speech.getInstance().say("Activating Silence till " + DateUtils.getLocalTime(mVoiceHelper.mSynthesisData.getTime()),
                    mVoiceHelper.ttsCallBackConfirmCmdAfter);
        } catch (Exception e) {
        }
    }

    /**
     * Collects a phone mode name and then a time over several replies. It asks for whichever is
     * still missing, and once both are known it prepares mSynthesisData for runCommand_PhoneMode.
     */
    private void processCommand_PhoneMode() {
        try {

            // Handle General Commands.
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents
                        .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            // Going back undoes one step at a time: first the name, then the time, and only then
            // the module itself. For example, with both a name and a time held, one "back" clears
            // only the name and its text.
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                if (!TextUtils.isEmpty(phoneModeName)) {
                    phoneModeName = "";
                    mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString = "";
                    mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                } else if (phoneModeTime != null) {
                    phoneModeTime = null;
                    mVoiceHelper.mSynthesisData.setTime(null);
                    mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString = "";
                    mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                } else {
                    mVoiceHelper.goBackCommand();
                    return;
                }
            }


            PhoneModes phoneMode = new PhoneModes(mVoiceHelper.mReference.get(), ActivityEx.Db);
            // The name is searched only on the first pass or while none has been found. The first
            // pass uses mTextOnlyText; later replies use the full original string.
            if (!isReprocess || TextUtils.isEmpty(phoneModeName)) {

                String textToSearch = (!isReprocess) ? mVoiceHelper.mSynthesisData.mTextOnlyText : mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString;
                // Tries the first two words and then only the first word. For example, if no mode
                // opens for "quiet evening", "quiet" is tried next.
                boolean opened = phoneMode.openByName(mVoiceHelper.firstFewWords(textToSearch, 2));
                if (!opened) {
                    opened = phoneMode.openByName(mVoiceHelper.firstFewWords(textToSearch, 1));
                }
                if (opened) {
                    phoneModeName = phoneMode.record.MODE_NAME;
                }
            }


            if (!isReprocess || phoneModeTime == null) {
                if (mVoiceHelper.mSynthesisData.timeFound()) {
                    phoneModeTime = mVoiceHelper.mSynthesisData.getTime();
                }
            }

            // The name is asked for before the time. The options list for module 18000 is shown
            // alongside the spoken prompt.
            if (TextUtils.isEmpty(phoneModeName)) {
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(18000, 0);
                if (!isReprocess) {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }
                if (mVoiceHelper.mOnEvents != null) {
                    mVoiceHelper.mOnEvents
                            .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                }
                runCommand_PhoneModeOptions(mVoiceHelper.mSynthesisData.mMainModule);
                Speech.getInstance().say("Please say a Phone Mode name.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }

            if (phoneModeTime == null) {
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(18000, 0);
                if (!isReprocess) {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }
                if (mVoiceHelper.mOnEvents != null) {
                    mVoiceHelper.mOnEvents
                            .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                }
                Speech.getInstance().say("Please say the time or duration.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }


            // The name goes into mTextOnlyText and the time goes in through setTime;
            // runCommand_PhoneMode reads both back to open the mode and work out its duration.
            mVoiceHelper.mSynthesisData.setTime(phoneModeTime);
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(18000, 0);
            mVoiceHelper.mSynthesisData.mTextOnlyText = phoneModeName;
            mVoiceHelper.mSynthesisData.setTime(phoneModeTime);


            mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString = "phone_mode " + phoneModeName;
            if (!isReprocess) {
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            }
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents
                        .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            Speech.getInstance().say("Activating phone mode " + phoneModeName + " till " + DateUtils.getLocalTime(phoneModeTime), mVoiceHelper.ttsCallBackConfirmCmdAfter);
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when there is no sub-module, 1 for any positive sub-module, and 2 for sub-module
     * 13000. In the last case it also copies mProcessedText into mTextOnlyText, which the apps
     * path reads.
     */
    private int isWithWhatCommand() {
        try {
            if (mVoiceHelper.mSynthesisData.subModuleID() > 0) {
                if (mVoiceHelper.mSynthesisData.subModuleID() == 13000) {
                    mVoiceHelper.mSynthesisData.mTextOnlyText = mVoiceHelper.mSynthesisData.mProcessedText;
                    return 2;
                }
                return 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends option replies to the runner for a sub-module (1), to mVoiceHelperApps (2), or
     * otherwise to processCommandAfter.
     */
    private void processCommand_Options() {
        try {
            switch (isWithWhatCommand()) {
                case 1:
                    processCommand_RunOption();
                    break;
                case 2:
                    mVoiceHelper.mVoiceHelperApps
                            .processCommand_Apps(mVoiceHelper.cleanCommand(mVoiceHelper.mSynthesisData.mTextOnlyText, 10, 2));
                    break;
                default:
                    mVoiceHelper.processCommandAfter();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the requested option command and announces it through ttsCallBackProcessCmdAfter. If
     * none is found it re-prompts.
     */
    private void processCommand_RunOption() {
        try {
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents
                        .onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
            }
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                mVoiceHelper.goBackCommand();
                return;
            }


            // A positive sub-module ID takes priority over a text lookup. For the text lookup, the
            // first pass uses mProcessedText and later replies use the original string.
            String word = (!isReprocess) ? mVoiceHelper.mSynthesisData.mProcessedText : mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString;
            int cmdID =
                    (mVoiceHelper.mSynthesisData.subModuleID() > 0) ? mVoiceHelper.mSynthesisData.subModuleID()
                            : Finder_VoiceCommand.getCommand(mVoiceHelper.mDB, word, 0);
            Table_VoiceCommands cmdOption = null;
            if (cmdID > 0) {
                cmdOption = Table_VoiceCommands.get(mVoiceHelper.mDB, cmdID);
            }
            // If no option is found, a copy is saved on the first pass so that the retry counts as
            // a continuation, and the user is asked again.
            if (cmdOption == null) {
                if (!isReprocess) {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }
                Speech.getInstance().say("No options found. Please say again.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }


            // Storing the word here lets runCommand_RunOption look up the same text.
            mVoiceHelper.mSynthesisData.mProcessedText = word;
            Speech.getInstance().say("Opening " + cmdOption.getField("command_name"), mVoiceHelper.ttsCallBackProcessCmdAfter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike processCommand, this does not call replaceCommandForSubModules and does not refresh
     * lastCommand, so it depends on the state the preceding processCommand call left behind. Its
     * return values follow the same rule.
     */
    public boolean runCommand() {
        try {
            command = (mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0);
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            if (command <= 0 && (lastCommand == 100 || lastCommand == 18000)) {
                command = lastCommand;
            }
        } catch (Exception e) {
            return false;
        }

        switch (command) {
            case 10:
                try {
                    // During a phone mode dialogue, a module-10 command shows the phone mode
                    // options list instead of running an option.
                    if (lastCommand == 18000) {
                        runCommand_PhoneModeOptions(new CmdClasses.CommandResult(18000, 0));
                        return true;
                    }
                    runCommand_Options();
                    return true;
                } catch (Exception e) {
                    return true;
                }

            case 100:
                try {
                    runCommand_Silence();
                    return true;
                } catch (Exception e) {
                    return true;
                }

            case 18000:
                try {
                    runCommand_PhoneMode();
                    return true;
                } catch (Exception e) {
                    return true;
                }
        }

        return false;
    }

    /**
     * With a sub-module present it runs that option; otherwise it passes mProcessedText to
     * onCommandOptions.
     */
    private void runCommand_Options() {
        try {
            switch (isWithWhatCommand()) {
                case 1:
                    runCommand_RunOption();
                    break;
                default:
                    mVoiceHelper.mOnEvents.onCommandOptions(mVoiceHelper.mSynthesisData.mProcessedText, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the option in the same way as processCommand_RunOption, passes its command_id to
     * VoiceOptions.handleCommand, and then calls stopWithFinish.
     */
    private void runCommand_RunOption() {
        try {
            int cmdID =
                    (mVoiceHelper.mSynthesisData.subModuleID() > 0) ? mVoiceHelper.mSynthesisData.subModuleID()
                            : Finder_VoiceCommand.getCommand(mVoiceHelper.mDB, mVoiceHelper.mSynthesisData.mProcessedText, 0);

            Table_VoiceCommands cmdOption = null;
            if (cmdID > 0) {
                cmdOption = Table_VoiceCommands.get(mVoiceHelper.mDB, cmdID);
            }
            if (cmdOption == null) {
                if (!isReprocess) {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }
                Speech.getInstance().say("No options found. Please say again.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }
            VoiceOptions.handleCommand(mVoiceHelper.mReference.get(), cmdOption.getFieldInt("command_id"), mVoiceHelper.mSynthesisData.mProcessedText);
            mVoiceHelper.stopWithFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The duration in minutes is the absolute gap between the stored time and now, cast to int.
     * For example, a target 45 minutes ahead gives 45.
     */
    private void runCommand_Silence() {
        try {
            Alarm_Receiver.setSilentMode(mVoiceHelper.mReference.get(), (int) DateUtils.diffInMinutesAbs(mVoiceHelper.mSynthesisData.getTime(), DateUtils.getDateTime()), "M", DateUtils.getTimeStr(),
                    "BOTH", true, true);
            mVoiceHelper.stopWithFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the mode by the name that processCommand_PhoneMode stored in mTextOnlyText and
     * applies it for the minutes until the stored time. It then also sets silent mode if any of
     * the mode's silence flags are "T".
     */
    private void runCommand_PhoneMode() {
        try {
            PhoneModes phoneMode = new PhoneModes(mVoiceHelper.mReference.get(), ActivityEx.Db);
            phoneMode.openByName(mVoiceHelper.mSynthesisData.mTextOnlyText);
            int diff = (int) DateUtils.diffInMinutesAbs(mVoiceHelper.mSynthesisData.getTime(), DateUtils.getDateTime());
            PhoneModes.setPhoneMode(mVoiceHelper.mReference.get(), phoneMode.record.ID, diff, "M", DateUtils.getTimeStr(), true);
            if ("T".equals(phoneMode.record.JA_SILENCE_A) || "T".equals(phoneMode.record.JA_SILENCE_Q) || "T".equals(phoneMode.record.SC_SILENCE)) {
                boolean jaSilence = "T".equals(phoneMode.record.JA_SILENCE_A) || "T".equals(phoneMode.record.JA_SILENCE_Q);
                boolean scSilence = "T".equals(phoneMode.record.SC_SILENCE);
                String quietSuffix = "T".equals(phoneMode.record.JA_SILENCE_Q) ? "Q" : "";
                // JA only, SC only, or BOTH when the two are set.
                String jaSilenceMode = (jaSilence && !scSilence) ? "JA" + quietSuffix
                        : (!jaSilence && scSilence) ? "SC"
                        : "BOTH" + quietSuffix;
                // Worked examples: JA_SILENCE_Q "T" with SC_SILENCE not "T" gives "JAQ"; only
                // SC_SILENCE "T" gives "SC"; JA_SILENCE_A and SC_SILENCE both "T" give "BOTH".
                Alarm_Receiver.setSilentMode(mVoiceHelper.mReference.get(), diff, "M", DateUtils.getTimeStr(), jaSilenceMode, true, false);
            }
            mVoiceHelper.stopWithFinish();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the events listener to show the options list for the given command. Any exception from
     * the call is swallowed.
     */
    private void runCommand_PhoneModeOptions(CmdClasses.CommandResult cmd) {
        try {
            mVoiceHelper.mOnEvents.onCommandOptionsList(cmd);
        } catch (Exception e) {
        }
    }

    /**
     * For the module IDs listed in replaceableCommandForSubModules, the original main module is
     * copied into mSubModule and the main module becomes (10, 1). Option handling then sees that
     * ID as the sub-module.
     */
    public void replaceCommandForSubModules() {
        if (replaceableCommandForSubModules(mVoiceHelper.mSynthesisData.moduleID())) {
            mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
        }
    }

    /**
     * Only the 11 module IDs listed here return true; every other ID, including 10, 100 and 18000,
     * returns false.
     */
    public boolean replaceableCommandForSubModules(int modID) {
        switch (modID) {
            case 4000:
            case 5000:
            case 6000:
            case 7000:
            case 11000:
            case 14000:
            case 15000:
            case 19000:
            case 20000:
            case 21000:
            case 24000:
                return true;
            default:
                return false;
        }
    }
}
