/*
 * Routes voice commands to a view of recent calls and messages. When isProcessing is false, module
 * IDs 70, 80 and 90 hand over to processCommandAfter from processCommand, or open
 * Activity_CallLogSMSContactPick from runCommand. While isProcessing is set and the listener
 * returns a fragment, each utterance works on that fragment. Spoken keywords switch the list to
 * calls (80) or messages (90), a spoken time refreshes the current list, and special commands
 * call, message, remind, navigate or clear. Both entry points return false when
 * CallLogSMSPermissions.ignoreSettings returns false.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.Intent;

import com.selvavia.speech.synthesis.ModuleManager;

import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.FragmentRecentEvents;

import net.gotev.speech.Speech;

public class VoiceHelper_RecentEvents {

    public final VoiceHelper mVoiceHelper;
    FragmentRecentEvents mFragment;
    /**
     * When true, processCommand works on the shown fragment and runCommand turns down every
     * command.
     */
    public boolean isProcessing = false;

    int command;
    boolean isReprocess;
    public VoiceHelper_RecentEvents(VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
    }

    /**
     * Returns true when this module has consumed the utterance and false to let other modules try
     * it.
     */
    public boolean processCommand() {
        if (!CallLogSMSPermissions.ignoreSettings(mVoiceHelper.mReference.get()))
            return false;

        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;

            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            // The fragment is fetched again on every call. A null mOnEvents throws here, and the
            // outer catch turns that into a return of false.
            mFragment = mVoiceHelper.mOnEvents.onCommandGetRecentEventFragment();
            if (!isProcessing || mFragment == null) {
                // If the fragment is gone while isProcessing is still true, command is forced to
                // 70. Any module then routes to processCommand_RecentEvent; for example, module 50
                // returns true instead of false.
                if (isProcessing)
                    command = 70;
                switch (command) {
                    case 70:
                    case 80:
                    case 90:
                        processCommand_RecentEvent();
                        return true;
                    default:
                        return false;

                }
            } else {
                // While the fragment is shown, the command counts as handled even if it fails
                try {
                    // With the "All" event filter checked, only the keyword and time checks apply,
                    // and special commands are not examined.
                    if (mFragment.rbEventTypeAll.isChecked()) {
                            // The raw utterance is lowercased after ModuleManager.preprocessText,
                            // so "Missed Calls" matches the lowercase labels.
                            switch (ModuleManager.preprocessText(mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString).toLowerCase()) {
                                case "calls":
                                case "call":
                                case "recent calls":
                                case "recent call":
                                case "missed call":
                                case "missed calls":
                                    // A null time is passed when none was spoken.
                                    mFragment.refresh(80, mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null, true);
                                    return true;
                                case "messages":
                                case "message":
                                case "recent messages":
                                case "recent message":
                                    mFragment.refresh(90, mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null, true);
                                    return true;
                                default:
                                    // Without a keyword, a spoken time refreshes the list type
                                    // already shown (mParamCMD). Otherwise nextSpeech(true)
                                    // listens again, and the utterance still counts as handled.
                                    if (mVoiceHelper.mSynthesisData.timeFound()) {
                                        mFragment.refresh(mFragment.mParamCMD, mVoiceHelper.mSynthesisData.getTime(), true);
                                        return true;
                                    } else {
                                        mVoiceHelper.nextSpeech(true);
                                        return true;
                                    }
                            }
                    } else {
                        // Module IDs override the special command: 50 becomes {call}, 60 becomes
                        // {sms>, and 120, 125 or 2000 become {reminder}. Any other ID keeps the
                        // recognised special command. For example, module 60 with any special
                        // command calls callSMSRemind(2, processed text, null).
                        switch (command) {
                            default:
                                break;
                            case 50:
                                mVoiceHelper.mSynthesisData.mSpecialCommand = "{call}";
                                break;
                            case 60:
                                mVoiceHelper.mSynthesisData.mSpecialCommand = "{sms}";
                                break;
                            case 120:
                            case 125:
                            case 2000:
                                mVoiceHelper.mSynthesisData.mSpecialCommand = "{reminder}";
                                break;
                        }
                        // A null mSpecialCommand makes this String switch throw, and the inner
                        // catch still returns true.
                        switch (mVoiceHelper.mSynthesisData.mSpecialCommand) {
                            case "{cancel}":
                            case "{close}":
                            case "{stop}":
                                mVoiceHelper.mOnEvents.clearOutput(true);
                                saySomething("");
                                return true;
                            case "{sms}":
                            case "{message}":
                                // The first argument picks 1 for call, 2 for message or 3 for
                                // reminder. Only the message passes the processed text, and only
                                // the reminder passes a time.
                                mFragment.callSMSRemind(2, mVoiceHelper.mSynthesisData.mProcessedText, null);
                                return true;
                            case "{call}":
                                mFragment.callSMSRemind(1, "", null);
                                return  true;
                            case "{reminder}":
                            case "{todo_reminder}":
                                mFragment.callSMSRemind(3, "", mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null);
                                return true;
                            case "{next}":
                                // The int overload steps by +1 or -1. The boolean overload jumps
                                // to the first item (true) or the last (false), as the case labels
                                // show.
                                mFragment.navigate(+1);
                                return true;
                            case "{last}":
                                mFragment.navigate(false);
                                return true;
                            case "{previous}":
                                mFragment.navigate(-1);
                                return true;
                            case "{first}":
                                mFragment.navigate(true);
                                return true;
                            default:
                                break;
                        }
                        // When no special command matched, the same keyword and time checks as the
                        // "All" branch apply.
                        switch (ModuleManager.preprocessText(mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString).toLowerCase()) {
                            case "calls":
                            case "call":
                            case "recent calls":
                            case "recent call":
                            case "missed call":
                            case "missed calls":
                                mFragment.refresh(80, mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null, true);
                                return true;
                            case "messages":
                            case "message":
                            case "recent messages":
                            case "recent message":
                                mFragment.refresh(90, mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.getTime() : null, true);
                                return true;
                            default:
                                if (mVoiceHelper.mSynthesisData.timeFound()) {
                                    mFragment.refresh(mFragment.mParamCMD, mVoiceHelper.mSynthesisData.getTime(), true);
                                    return true;
                                } else {
                                    mVoiceHelper.nextSpeech(true);
                                    return true;
                                }
                        }
                    }
                } catch (Exception e) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Forwards straight to processCommandAfter.
     */
    private void processCommand_RecentEvent() {
        try {
            mVoiceHelper.processCommandAfter();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike processCommand, this method never consults the fragment. It declines whenever
     * isProcessing is true.
     */
    public boolean runCommand() {
        if (!CallLogSMSPermissions.ignoreSettings(mVoiceHelper.mReference.get()))
            return false;

        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            if (!isProcessing) {
                switch (command) {
                    case 70:
                    case 80:
                    case 90:
                        runCommand_RecentEvent();
                        return true;
                    default:
                        return false;

                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    private void runCommand_RecentEvent() {
        try {
            Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_CallLogSMSContactPick.class);
            // Module 90 opens the picker with TYPE 1; modules 80 and 70 open it with TYPE 0.
            if (command == 90)
                intent.putExtra("TYPE", 1);
            else if (command == 80)
                intent.putExtra("TYPE", 0);
            else
                intent.putExtra("TYPE", 0);
            intent.putExtra("pickLog", false);

            // The activity is started before stopWithDone ends the voice session.
            mVoiceHelper.mReference.get().startAnActivity(intent, 0, true);
            mVoiceHelper.stopWithDone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Speaks the text with the general callback. A failure is printed rather than thrown.
     */
    public void saySomething( String processedText) {
        try {
            Speech.getInstance().say(processedText, mVoiceHelper.mTextToSpeechCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
