/*
 * Handles the voice command module with ID 13000, which turns a spoken application name into an
 * app launch. processCommand checks whether this module applies, taking the module ID from the
 * saved previous command when one is pending and otherwise from the current one. It then cleans
 * the text, prompts again on empty input, and looks the name up through the owning VoiceHelper. A
 * found package is stored in mPackageName and announced, and runCommand later starts it through
 * the package manager. State lives on the shared VoiceHelper, chiefly mSynthesisData and
 * mLastSynthesisData, so processCommand must run before runCommand.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import net.gotev.speech.Speech;

public class VoiceHelper_Apps {
    public final VoiceHelper mVoiceHelper;

    public VoiceHelper_Apps(VoiceHelper voiceHelper){
        mVoiceHelper = voiceHelper;
    }

    boolean isReprocess;
    int command;
    String mPackageName;

    //<editor-fold desc="Process Command">
    public boolean processCommand(){
        boolean handled = false;
        try {
            // A non-null mLastSynthesisData means an earlier turn left a command pending, so this
            // utterance is treated as its follow-up.
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            // Reprocessing takes the module from the saved command; otherwise the current
            // command's module is used, or 0 when none was found, which matches no case.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID()
                    : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID()
                    : 0;

            switch (command) {
                case 13000: // apps module
                    handled = true;
                    processCommand_Apps();
                    return true;
            }

            return false;
        }
        catch(Exception ex){
            // Returns handled, so an exception thrown after the module matched still reports the
            // command as taken.
            return handled;
        }
    }

    private void processCommand_Apps() {
        // On a follow-up turn the original spoken string is used; on a first pass, the already
        // processed text.
        String commandText = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString
                : mVoiceHelper.mSynthesisData.mProcessedText;

        processCommand_Apps(commandText, false);
    }

    /**
     * Entry point for callers that pass text directly; showOptions set to true only changes the
     * prompts to mention options as well as application names.
     */
    public void processCommand_Apps(String commandText) {
        processCommand_Apps(commandText, true);
    }

    private void processCommand_Apps(String commandText, boolean showOptions) {
        try {
            mVoiceHelper.mSynthesisData.mProcessedText = commandText;
            // Cleans the text for module 13000, then resets mPackageName so runCommand launches
            // nothing unless this pass finds a package.
            mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.cleanCommand(mVoiceHelper.mSynthesisData.mProcessedText, 13000, 1);
            mPackageName = "";

            // A go-back request is checked before the empty-text check and the lookup.
            if(mVoiceHelper.isGoBackCommand(isReprocess)){
                mVoiceHelper.goBackCommand();
                return;
            }

            // When nothing is left after cleaning, a first pass saves a copy of the current data
            // so the next utterance is reprocessed under this module, then prompts the user.
            if (mVoiceHelper.mSynthesisData.mProcessedText.isEmpty()) {
                if (!isReprocess)
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

                if(showOptions)
                    Speech.getInstance().say("Please say an option or application name", mVoiceHelper.mTextToSpeechCallback);
                else
                    Speech.getInstance().say("Please say an application name.", mVoiceHelper.mTextToSpeechCallback);

                return;
            }

            // A follow-up turn restores the main module saved from the first turn; a first pass
            // saves the current data for later reprocessing.
            if(isReprocess)
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
            else
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();


            if (mVoiceHelper.mOnEvents != null){
                // Three outcomes: null means no match and the user is asked again; "0" in the
                // first slot hands the text to onCommandApps; anything else is taken as the
                // package to launch.
                String[] result = mVoiceHelper.getAppPackageName(mVoiceHelper.mSynthesisData.mProcessedText);
                if (result == null) {
                    if(showOptions)
                        Speech.getInstance().say("No Options found.\n please say again", mVoiceHelper.mTextToSpeechCallback);
                    else
                        Speech.getInstance().say("No application found.\n please say again", mVoiceHelper.mTextToSpeechCallback);
                    if (mVoiceHelper.mOnEvents != null)
                        mVoiceHelper.mOnEvents.clearOutput(true);
                }
                else if (TextUtils.equals("0", result[0])) {
                    if(mVoiceHelper.mOnEvents != null)
                        mVoiceHelper.mOnEvents.onCommandApps(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                }
                else {
                    if (mVoiceHelper.mOnEvents != null){
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                        mVoiceHelper.mOnEvents.clearOutput(true);
                    }

                    mPackageName = result[0];
                    // After a match the command is rewritten as module 13000 with the package name
                    // as its text, and that is what gets saved or restored next.
                    mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(13000, 0);
                    mVoiceHelper.mSynthesisData.mProcessedText = mPackageName;

                    if(isReprocess)
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                    else
                        mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

                    // Announces the launch, speaking result[1] after "Opening".
                    Speech.getInstance().say("Opening " + result[1], mVoiceHelper.ttsCallBackProcessCmdAfter);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Run Command">
    public boolean runCommand() {
        try {
            // Unlike processCommand, this reads only the current data's module, never the saved
            // one.
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {
                case 13000: // apps module
                    runCommand_Apps();
                    return true;
            }

            return false;
        }
        catch(Exception ex){
            return false;
        }
    }

    private void runCommand_Apps() {
        try {
            // An empty package name skips the launch; that is the state after any pass without a
            // match.
            if (!TextUtils.isEmpty(mPackageName)) {
                Intent intent = mVoiceHelper.mReference.get().getPackageManager().getLaunchIntentForPackage(mPackageName);
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launchable activity, so a toast is shown instead.
                if (intent != null)
                    mVoiceHelper.mReference.get().startActivity(intent);
                else
                    MsgHelper.ToastIt(Lang.getString(mVoiceHelper.mReference.get(), R.string.msg_unable_to_start));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //</editor-fold>

}
