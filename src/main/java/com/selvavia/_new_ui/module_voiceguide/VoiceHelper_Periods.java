/*
 * Records a period start or a flow end on a cycle record from a voice command, in two phases. A
 * confirm phase fills in a missing time, reports it to the event listener and speaks a
 * confirmation. A run phase writes the record through Periods and clears the helper's shared
 * synthesis data. processCycleData loads cycle flags and record IDs into fields that the confirm
 * phase sets and the run phase reads, so it has to run before the matching run method. The public
 * processCommand and runCommand only read the module ID into command and return false.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;

import net.gotev.speech.Speech;

public class VoiceHelper_Periods {

    public final VoiceHelper mVoiceHelper;
    int command;
    boolean isReprocess;
    /**
     * mPeriods holds the record that is saved. mPeriodsTemp is used only for lookups
     * (openCycleForNew, openCycleForEOF, calculateDuration), so moving its record never touches
     * the one being written.
     */
    Periods mPeriods, mPeriodsTemp = null;

    /**
     * These are filled by processCycleData. An ID stays 0 when its flag is false, and
     * runCommand_PeriodStart then saves with ID 0.
     */
    boolean cycleOpened = false;
    boolean eofAllowed = true;

    int openID = 0, openEofID = 0;
    public VoiceHelper_Periods(VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
        mPeriods = new Periods(mVoiceHelper.mReference.get(), ActivityEx.Db);
        mPeriodsTemp = new Periods(mVoiceHelper.mReference.get(), ActivityEx.Db);
    }

    private void processCycleData () {
        try {
            // Both lookups leave their result in the same mPeriodsTemp.record, so each ID is read
            // right after its own call, before the next call reuses the object.
            cycleOpened = mPeriodsTemp.openCycleForNew(mVoiceHelper.mSynthesisData.getTime());
            openID = cycleOpened ? mPeriodsTemp.record.ID : 0;
            // If the first lookup throws, this line never runs and eofAllowed keeps its earlier
            // value, starting at true.
            eofAllowed = mPeriodsTemp.openCycleForEOF(mVoiceHelper.mSynthesisData.getTime(), false);
            openEofID = eofAllowed ? mPeriodsTemp.record.ID : 0;
        } catch (Exception e) {

        }
    }

    public boolean processCommand() {
        try {
            if (!ActivityEx.isAppMM(mVoiceHelper.mReference.get()))
                return false;

            // Kept synthesis data from an earlier turn makes this a reprocess, and its module ID
            // wins. Otherwise the current module ID is used, or 0 when no module was found.
            isReprocess = mVoiceHelper.mLastSynthesisData != null;

            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
        } catch (Exception e) {

        }
        return false;
    }

    private void processCommand_PeriodStart() {
        try {
            // With no spoken time, the command applies to the current date from DateUtils.getDate.
            if (!mVoiceHelper.mSynthesisData.timeFound())
                mVoiceHelper.mSynthesisData.setTime(DateUtils.getDate());

            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, DateUtils.getLocalDateTime(mVoiceHelper.mSynthesisData.getTime()));

            // This is a one-shot flag. It is cleared and control goes straight to
            // processCommandAfter, which skips the cycle lookup and the spoken confirmation.
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            processCycleData();
            Speech.getInstance().say("Updating Period Start on " + DateUtils.getLocalDateTime(mVoiceHelper.mSynthesisData.getTime()), mVoiceHelper.ttsCallBackConfirmCmdAfter);
        } catch (Exception e) {

        }
    }

    private void processCommand_FlowEnd() {
        try {
            if (!mVoiceHelper.mSynthesisData.timeFound())
                mVoiceHelper.mSynthesisData.setTime(DateUtils.getDate());

            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,"");


            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            processCycleData();
            // When no cycle accepts a flow end at that time, a retry message is spoken with the
            // general callback instead of the confirm callback.
            if (eofAllowed)
                Speech.getInstance().say("Updating Flow End on " + DateUtils.getLocalDateTime(mVoiceHelper.mSynthesisData.getTime()), mVoiceHelper.ttsCallBackConfirmCmdAfter);
            else
                Speech.getInstance().say("Flow End not allowed on " + DateUtils.getLocalDateTime(mVoiceHelper.mSynthesisData.getTime()) + "\n Please try again.", mVoiceHelper.mTextToSpeechCallback);
        } catch (Exception e) {

        }
    }

    public boolean runCommand() {
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
        } catch (Exception e) {

        }
        return false;
    }

    private void runCommand_PeriodStart() {
        try {
            // When an open cycle was found, it is loaded first so that save writes to that
            // record's ID.
            if (cycleOpened)
                mPeriods.open(openID);
            mPeriods.record.ID = cycleOpened ? openID : 0;
            mPeriods.record.FLOW_START = mVoiceHelper.mSynthesisData.getTime();
            // The duration comes from the lookup object, using the new flow start.
            mPeriods.record.CYCLE_DURN = mPeriodsTemp.calculateDuration(mPeriods.record.FLOW_START);
            mPeriods.record.FLOW_END_AUTO = true;
            mPeriods.save();
            mVoiceHelper.stop();
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                mVoiceHelper.mOnEvents.onCommandContacts(null);
            }
            // Both are cleared so that the next utterance is not treated as a reprocess by
            // processCommand.
            mVoiceHelper.mSynthesisData = null;
            mVoiceHelper.mLastSynthesisData = null;
            Speech.getInstance().say("Updated. \n\n Please say a command now.", mVoiceHelper.mTextToSpeechCallback);

        } catch (Exception e) {

        }
    }

    private void runCommand_FlowEnd() {
        try {
            // The record at openEofID is opened and updated only when processCycleData found a
            // cycle that accepts a flow end.
            if (eofAllowed) {
                mPeriods.open(openEofID);
                mPeriods.record.ID = openEofID;
                mPeriods.record.FLOW_END = mVoiceHelper.mSynthesisData.getTime();
                mPeriods.record.FLOW_END_AUTO = true;
                mPeriods.save();
            }
            mVoiceHelper.stop();
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                mVoiceHelper.mOnEvents.onCommandContacts(null);
            }
            mVoiceHelper.mSynthesisData = null;
            mVoiceHelper.mLastSynthesisData = null;

            // This path ends with mTextToSpeechCallbackEnd, while the period-start path asks for a
            // new command through mTextToSpeechCallback.
            Speech.getInstance().say("Period Updated. ", mVoiceHelper.mTextToSpeechCallbackEnd);

        } catch (Exception e) {

        }
    }
}
