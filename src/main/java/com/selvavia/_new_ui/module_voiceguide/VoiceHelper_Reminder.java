package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.Finder_ActionCommand;
import com.selvavia.speech.synthesis.Finder_VoiceCommand;
import com.selvavia.speech.synthesis.ModuleManager;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminderNotes;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;

import net.gotev.speech.Speech;

public class VoiceHelper_Reminder {
    
    /**
     * Shared helper that supplies the current and stored synthesis data, the event listener, the
     * speech callbacks and the activity reference used throughout.
     */
    public final VoiceHelper mVoiceHelper;
    
    /**
     * Module ID chosen by the last processCommand or runCommand call.
     */
    int command;
    /**
     * True while answering an earlier prompt, i.e. when stored synthesis data from a previous
     * utterance exists.
     */
    boolean isReprocess;
    
    public VoiceHelper_Reminder(VoiceHelper voiceHelper){
        mVoiceHelper = voiceHelper;
    }
    

    public boolean processCommand(){
        boolean commandProcessed = false;
        try {
            // On a follow-up the module ID comes from the stored data rather than the new
            // utterance. A reply such as a bare time, which names no module, therefore stays in
            // the reminder dialog.
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess? mVoiceHelper.mLastSynthesisData.moduleID() : (mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0);

            switch (command) {
                case 125: // reminder
                case 120: // quick reminder
                    commandProcessed = true;
                    // Collected fields are kept across follow-ups and cleared only on a fresh
                    // command. They are also cleared when the user says the same module again
                    // mid-dialog, which restarts collection.
                    if (!isReprocess || mVoiceHelper.mSynthesisData.moduleID() == command) {
                        reset();
                    }
                    processCommand_Reminder(command == 120);
                    break;

                case 2000: // voice command
                    commandProcessed = true;

                    // Unless an edit action is present, the voice command is moved to the
                    // sub-module and handed to the options helper. With an edit action it is
                    // rewritten as a reminder (ID 125) and handled like one.
                    if(!isAdding()) {

                        mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);

                        mVoiceHelper.mVoiceHelperOptions.processCommand();

                    } else {
                        mVoiceHelper.mSynthesisData.mMainModule.mCommandID = 125;
                        mVoiceHelper.mSynthesisData.mMainModule.mCommandWhat = 1;

                        if (!isReprocess || mVoiceHelper.mSynthesisData.moduleID() == command) {
                            reset();
                        }
                        processCommand_Reminder(false);
                    }

                    break;

                case  17000: // upcoming reminders
                    commandProcessed = true;
                    processCommand_UpcomingReminder();
                    break;
                default:

                    // Fallback for utterances with no module: a fresh utterance that contains a
                    // time is treated as a reminder. This applies only when the lengthPercent
                    // score between the original string and its text-only part is under 30.
                    commandProcessed = (!isReprocess && !mVoiceHelper.mSynthesisData.moduleFound() && mVoiceHelper.mSynthesisData.timeFound() && ModuleManager.lengthPercent(mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString, mVoiceHelper.mSynthesisData.mTextOnlyText) < 30);

                    if (commandProcessed) {
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(125, 1);
                        processCommand_Reminder(false);
                    }
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, so a case that already set the flag still reports true.
        return commandProcessed;
    }

    /**
     * Returns false when no action was found or when the check throws.
     */
    private boolean isAdding(){

        try {
            return (mVoiceHelper.mSynthesisData.actionFound()  && ModuleManager.isActionCommandEdit(mVoiceHelper.mSynthesisData.mActionCommand));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Clearing mLastSynthesisData makes the next processCommand treat its utterance as a fresh
     * command instead of a follow-up.
     */
    public void reset(){
        try {
            isReprocess = false;
            mVoiceHelper.mLastSynthesisData = null;
            mName = "";
            mNarration = "";
            mTime = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers collected across utterances; an empty string or null means that value has not been
     * given yet.
     */
    public String mName = "";
    public String mNarration = "";
    public Date mTime = null;
    
    private void processCommand_Reminder(boolean isQuick){
        try {
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");
            }
            
            // A pending avoid-speech-wait flag is consumed here, and control passes straight to
            // processCommandAfter without any prompting.
            if (mVoiceHelper.mAvoidSpeechWait) {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            
            // During a follow-up, replies starting with "manual", "open" or "new" leave voice
            // entry and open the reminder screen with focusTag set.
            if (isReprocess && (mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("manual") || mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("open") || mVoiceHelper.mSynthesisData.mTextOnlyText.startsWith("new"))) {
                showReminderFragment(isQuick ? 120 : 125, true); //show reminder fragment
                return;
            }
            
            String text = "";
            QuickReminderNotes.Record record = null;
            // Go-back undoes the most recently filled value in the order description, time, name.
            // Only when all three are empty does it leave the module.
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                if (!mNarration.isEmpty()) {
                    mNarration = "";
                } else if (mTime != null) {
                    mTime = null;
                } else if (!mName.isEmpty()) {
                    mName = "";
                } else {
                    mVoiceHelper.goBackCommand();
                    return;
                }
            } else {
                
                // When a time was recognized, the text-only part is used so the time words stay
                // out of the name. Otherwise a follow-up uses the original string and a fresh
                // command uses the processed text.
                text = (mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.mTextOnlyText : (isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText));
                
                // The first non-empty text becomes the name; later text becomes the description
                // unless it is a continue command.
                if (mName.isEmpty() && !text.isEmpty()) {
                    mName =  text;
                    if(!isReprocess){
                        try {
                            // On a fresh command, a leading action keyword and any embedded voice
                            // command are stripped from the name. If this throws, the name stays
                            // as the raw text.
                            String[] keywordAndRest = Finder_ActionCommand.isCommand(mName);
                            if(!TextUtils.isEmpty(keywordAndRest[0])){
                                mName = ModuleManager.preprocessText(keywordAndRest[1]);
                                mName = ModuleManager.stripUnwantedText(mName);
                            }
                            CmdClasses.CommandResult cmdResult = Finder_VoiceCommand.isCommand(mVoiceHelper.mReference.get(), mName);
                            if(cmdResult.mIsCommand){
                                mName = ModuleManager.preprocessText(cmdResult.mProcessedString);
                                mName = ModuleManager.stripUnwantedText(mName);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if(!mName.isEmpty()) {
                        // A saved quick-reminder note matching the name replaces it. When no time
                        // was spoken, its DURN value in unit "M" supplies the time.
                        record = QuickReminderNotes.getNote(ActivityEx.Db, mName);
                    }
                    if (record != null) {
                        mName = record.NOTE;
                        if (mTime == null && !mVoiceHelper.mSynthesisData.timeFound()) {
                            mTime = DateUtils.getDateTime(record.DURN, "M");
                        }
                    }
                } else if (!mName.isEmpty() && !text.isEmpty() && !ModuleManager.isContinueCommand(mVoiceHelper.mSynthesisData.mSpecialCommand)) {
                    mNarration = text;
                }
                
                if(mTime == null && mVoiceHelper.mSynthesisData.timeFound()){
                    mTime = mVoiceHelper.mSynthesisData.getTime();
                    // For example, a spoken time earlier than the current moment is moved one day
                    // ahead rather than being scheduled in the past.
                    if (mTime.before(DateUtils.getDateTime())) { //if time earlier than now, than increase by 1 day
                        mTime = DateUtils.addDateTime(mTime, 1, "D");
                    }
                }
            }
            
            // A continue command counts only on a follow-up, where it lets a normal reminder skip
            // the description prompt.
            boolean isContinueCommand = isReprocess && ModuleManager.isContinueCommand(mVoiceHelper.mSynthesisData.mSpecialCommand);
            // Prompts are asked in the order name, time, description. Each prompt on a fresh
            // command stores a copy of the synthesis data, so the answer arrives as a follow-up.
            if (mName.isEmpty()) {
                if(!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                showReminderFragment(isQuick ? 120 : 125); //show reminder fragment
                Speech.getInstance().say(isQuick? "Please say a quick reminder" :"Please say \n an Event \n or Contact Name.", mVoiceHelper.mTextToSpeechCallback);
            } else if (mTime == null) {
                if(!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                showReminderFragment(isQuick ? 120 : 125); //show reminder fragment
                Speech.getInstance().say("Please say \n Reminder time.", mVoiceHelper.mTextToSpeechCallback);
            } else if (!isQuick && mNarration.isEmpty()) {
                if(isContinueCommand) {
                    mVoiceHelper.mAvoidSpeechWait = false;
                    mVoiceHelper.processCommandAfter();
                } else {
                    if(!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                    showReminderFragment(isQuick ? 120 : 125); //show reminder fragment
                    Speech.getInstance().say("Say \n Reminder Description.", mVoiceHelper.mTextToSpeechCallback);
                }
            } else {
                
                // Before confirming, an empty text-only part becomes "Reminder". Otherwise, if no
                // time was spoken, the synthesis time is set from the note duration for mName;
                // mTime itself is already set by this point.
                if (mVoiceHelper.mSynthesisData.mTextOnlyText.isEmpty())
                    mVoiceHelper.mSynthesisData.mTextOnlyText = "Reminder";
                else if (!mVoiceHelper.mSynthesisData.timeFound())
                    mVoiceHelper.mSynthesisData.setTime(DateUtils.getDateTime(QuickReminderNotes.getDuration(ActivityEx.Db, mName)));
                
                showReminderFragment(isQuick ? 120 : 125); //show reminder fragment
                if(!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                // The confirmation uses ttsCallBackConfirmCmdAfter rather than the plain callback
                // used by the prompts.
                Speech.getInstance().say("Adding a " + (isQuick ? "Quick" : "") + " reminder", mVoiceHelper.ttsCallBackConfirmCmdAfter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showReminderFragment(int moduleId) {
        showReminderFragment(moduleId, false);
    }
    
    /**
     * Sends the current name and time to the listener, substituting the current time while none is
     * set; nothing happens without a listener.
     */
    private void showReminderFragment(int moduleId, boolean focusTag) {
        try {
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandReminder(moduleId, mName, (mTime == null ? DateUtils.getDateTime() : mTime), focusTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upcoming reminders need no data collection and pass straight to processCommandAfter.
     */
    private void processCommand_UpcomingReminder() {

        try {
            mVoiceHelper.processCommandAfter();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Uses only the current synthesis data, not the stored copy. ID 2000 is saved as a normal
     * reminder, and unrecognized IDs return false.
     */
    public boolean runCommand() {

            boolean commandRan = false;
            try {
                command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

                switch (command) {
                    case 120: // quick reminder
                        commandRan = true;
                        runCommand_Reminder(true);
                        break;
                    case 125: // reminder
                    case 2000: // voice command
                        commandRan = true;
                        runCommand_Reminder(false);
                        break;
                    case  17000: // upcoming reminders
                        commandRan = true;

                        runCommand_UpcomingReminder();

                        break;
                }
            } catch (Exception e) {
            }
            return commandRan;


    }

    private void runCommand_Reminder(boolean isQuick){
       
    try {
           // If no name was collected, it is taken from the same text source rule used during
           // prompting.
           if(TextUtils.isEmpty(mName))   mName = mVoiceHelper.mSynthesisData.timeFound() ? mVoiceHelper.mSynthesisData.mTextOnlyText : (isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText);
           mTime = (mTime == null ? DateUtils.getDateTime() : mTime);
           // Delay is in whole minutes, truncated toward zero. For example, a time 3 minutes past
           // gives -3 and is pushed forward 4 minutes, about 1 minute ahead. A time 30 seconds
           // past gives 0 and is pushed forward 1 minute. The delay is then recomputed from the
           // adjusted time.
           long delayTime = (mTime.getTime() - DateUtils.getDateTime().getTime()) / 60000;
           if (delayTime <= 0){
               mTime = DateUtils.addDateTime(mTime, (int) Math.abs(delayTime) + 1, "M");
               delayTime = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), mTime);
           }

           // Quick reminders record usage for the trimmed name and schedule by the minute delay
           // instead of an absolute time.
           if(isQuick){
               QuickReminders quickReminders = new QuickReminders(mVoiceHelper.mReference.get());
               QuickReminderNotes quickReminderNotes = new QuickReminderNotes(mVoiceHelper.mReference.get(), ActivityEx.Db);
               quickReminderNotes.updateUsage(mName.trim(), delayTime + "");
                quickReminders.addReminder(mName.trim(), (int) delayTime, "", ""); //Set quick reminder
           } else {

               ToDo td = new ToDo(mVoiceHelper.mReference.get(), ActivityEx.Db);

               ContentValues args = new ContentValues();
               args.put("LAST_TIME", DateUtils.getDateTimeStr());
               args.put("TASK_NAME", mName);
               args.put("TASK_TYPE", "");
               args.put("TASK_TIME", DateUtils.getDateTimeStr(mTime));
               args.put("TASK_NOTE", mNarration);
               args.put("CONTACT_URI", "");
               args.put("ASSET_ID", "0");

               td.reminder.changed = true;
               td.reminder.enabled = true;
               td.reminder.remindOn = DateUtils.getDateTimeStr(mTime);
               td.reminder.repeatFrq = "N";
               td.reminder.frqDays = 1;
               td.reminder.snooze_total = 0.0;
               td.attachments.alAttachments.clear();

               td.saveOrUpdate(0, args);
           }
           
            // After saving, the listener is notified with null values and both synthesis data
            // references are cleared. reset then drops the collected fields before the final
            // announcement speaks with the end callback.
            mVoiceHelper.stop();

           if(mVoiceHelper.mOnEvents != null){
               mVoiceHelper.mOnEvents.onCommandFinish(null, "");
               mVoiceHelper.mOnEvents.onCommandContacts(null);
           }

           mVoiceHelper.mSynthesisData = null;
           mVoiceHelper.mLastSynthesisData = null;
           this.reset();
           Speech.getInstance().say(( !isQuick ? "" : "Quick ") + "Reminder Saved...", mVoiceHelper.mTextToSpeechCallbackEnd);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

    /**
     * Stops listening, opens the fragment with tag 180 and an empty bundle, then finishes the
     * activity held by mReference. A cleared reference throws and is caught here.
     */
    private void runCommand_UpcomingReminder(){
        try {
            mVoiceHelper.stop();
            Bundle bundle = new Bundle();
            ActivityEx.startFragmentByTag(mVoiceHelper.mReference.get(), 180, bundle, 0);
            mVoiceHelper.mReference.get().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
