/*
 * Routes spoken commands for the scribble module (1000) and the diary module (3000) in two phases
 * on the shared VoiceHelper state. The process phase, reached through processCommandIf or
 * processCommand, reads mSynthesisData and mLastSynthesisData, splits a leading scribble title or
 * category off the spoken text, asks aloud for missing content, and passes the command to
 * mVoiceHelperOptions when the user is neither adding nor opening. The run phase, runCommand, acts
 * on the prepared data: it appends to a stored scribble, opens the scribble editor, or opens
 * today's diary entry. A non-null mLastSynthesisData marks the current utterance as a follow-up to
 * an earlier prompt; the process branches store it, and the "remember" save path clears it.
 * Exceptions are caught inside each method, so a failure shows up only as a false return or as no
 * action.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.ModuleManager;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;

import net.gotev.speech.Speech;

public class VoiceHelper_Scribble {

    /**
     * Owner of the shared recognition state (current and saved synthesis data, listeners, speech
     * callbacks, settings) that these methods read and change.
     */
    public final VoiceHelper mVoiceHelper;
    /**
     * Module ID worked out by the most recent processCommandIf, processCommand or runCommand call;
     * each call overwrites it.
     */
    int command;
    /**
     * True when mLastSynthesisData was non-null at the last process call; processCommand sets it,
     * and processCommand_Scribbles and processCommand_Diary read it afterwards.
     */
    boolean isReprocess;

    public VoiceHelper_Scribble(VoiceHelper voiceHelper) { mVoiceHelper = voiceHelper; }

//    ---------------------------------------------------------------------------------------------

    public boolean processCommandIf() {
        // Decides whether this helper takes the utterance and, if so, processes it. The result is
        // false when the command is not taken, when processing fails, or when any check throws,
        // for example on null current data.
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess
                    ? mVoiceHelper.mLastSynthesisData.moduleID()
                    : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            // 1000 = scribbles, 3000 = diary
            if (isReprocess) {
                // A follow-up is taken only when the saved command belonged to scribbles; a saved
                // diary command is refused here.
                if (command != 1000) { return false; }
            } else {
                // On a fresh utterance the diary passes straight through. Any other module is
                // taken only if it is already scribbles or if the first one or two words name a
                // scribble category; for example, "groceries milk" is taken when "groceries" is a
                // category.
                if (command != 3000) {
                    if (command != 1000 && !hasScribbleCategory()) { return false; }
                    if (mVoiceHelper.mSynthesisData.moduleID() != 1000) {
                        // Forces the scribble module so that processCommand, which recomputes the
                        // module ID from the same data, can route it as a scribble command.
                        mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(1000, 0);
                    }
                }
            }
            commandProcessed = processCommand();
        } catch (Exception e) { /* ignore */ }
        return commandProcessed;
    }

    /**
     * Returns whether the first two words of the raw command match a stored scribble title, or
     * failing that the first word alone. For "work notes call the bank" it tries "work notes" and
     * then "work". A lookup result of 0 means no match, and an exception gives false.
     */
    public boolean hasScribbleTitle() {
        boolean result = false;
        try {
            String text = mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString;
            // First 2 words
            String title = mVoiceHelper.firstFewWords(text, 2);
            int scribbleId = mVoiceHelper.getScribbleByTitle(title);
            if (scribbleId == 0) {
                title = mVoiceHelper.firstFewWords(text, 1);
                scribbleId = mVoiceHelper.getScribbleByTitle(title);
            }
            result = scribbleId > 0;
        } catch (Exception e) { /* nothing */ }
        return result;
    }

    /**
     * Uses the same two-word-then-one-word probe as hasScribbleTitle, but against scribble
     * categories. Here a null lookup result means no match.
     */
    public boolean hasScribbleCategory() {
        boolean result = false;
        try {
            String text = mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString;
            // First 2 words
            String title = mVoiceHelper.firstFewWords(text, 2);
            String category = mVoiceHelper.getScribbleCategory(title);
            if (category == null) {
                title = mVoiceHelper.firstFewWords(text, 1);
                category = mVoiceHelper.getScribbleCategory(title);
            }
            result = category != null;
        } catch (Exception e) { /* nothing */ }
        return result;
    }

//    ---------------------------------------------------------------------------------------------

    public boolean processCommand() {
        // Dispatches the prepared command to the scribble or diary branch, taking the module from
        // the saved data on a follow-up, as processCommandIf does. Returns false for any other
        // module ID or on an exception.
        boolean commandProcessed = true;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess
                    ? mVoiceHelper.mLastSynthesisData.moduleID()
                    : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command) {
                case 1000: processCommand_Scribbles(); break;
                case 3000: processCommand_Diary(); break;
                default: commandProcessed = false;
            }
        } catch (Exception e) { commandProcessed = false; }
        return commandProcessed;
    }

    /**
     * True when recognition found an edit action or the processed text is non-empty; either case
     * counts as adding content rather than just naming the module.
     */
    private boolean isAdding() {
        boolean result = false;
        try {
            result = (mVoiceHelper.mSynthesisData.actionFound() && ModuleManager.isActionCommandEdit(mVoiceHelper.mSynthesisData.mActionCommand))
                || !TextUtils.isEmpty(mVoiceHelper.mSynthesisData.mProcessedText);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * True only when recognition found an action and ModuleManager classifies it as an open
     * action; an error prints its trace and gives false.
     */
    private boolean isOpening() {
        boolean result = false;
        try {
            result =  mVoiceHelper.mSynthesisData.actionFound()
                && (ModuleManager.isActionCommandOpen(mVoiceHelper.mSynthesisData.mActionCommand));
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Prepares a scribble command. A follow-up or an adding command is split into title and
     * content and then confirmed, while a plain mention is passed to the options helper. When
     * content is missing after the title, the current data is saved as mLastSynthesisData and the
     * user is prompted, so the reply arrives as a follow-up.
     */
    private void processCommand_Scribbles() {
        try {
            if (isReprocess || isAdding()) {
                // Reports the current module and processed text to the listener before any
                // branching; later branches report again with refined text.
                if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                if (mVoiceHelper.mAvoidSpeechWait) {
                    // The flag is cleared here so that it affects only this one command.
                    mVoiceHelper.mAvoidSpeechWait = false;
                    mVoiceHelper.processCommandAfter();

                } else {
                    // Check goBack
                    if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                        // Going back with no pending content leaves the scribble flow. With
                        // pending content, it only discards that content from both records, and
                        // processing continues with the cleared text.
                        if (TextUtils.isEmpty(mVoiceHelper.mLastSynthesisData.mProcessedText)) {
                            mVoiceHelper.goBackCommand();
                            return;
                        } else {
                            mVoiceHelper.mLastSynthesisData.mProcessedText = "";
                            mVoiceHelper.mLastSynthesisData.mTextOnlyText = "";
                            mVoiceHelper.mSynthesisData.mProcessedText = "";
                        }
                    }

                    // This branch handles a follow-up whose saved utterance already had content.
                    // If the new utterance produced no processed text, the user is prompted again.
                    // Otherwise the current data takes the saved module, and its content becomes
                    // the saved utterance's original command string.
                    if (isReprocess && !mVoiceHelper.mLastSynthesisData.mProcessedText.isEmpty()) {
                        if (mVoiceHelper.mSynthesisData.mProcessedText.isEmpty()) {
                            Speech.getInstance().say("Please say scribble content.", mVoiceHelper.mTextToSpeechCallback);
                        } else {
                            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                            mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.mLastSynthesisData.mOriginalVoiceCommandString;
                            if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                            mVoiceHelper.processCommandAfter();
                        }
                    } else {
                        if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                        // A follow-up scans the raw new utterance, while a first utterance scans
                        // only its processed text; null becomes "" so the string calls below
                        // cannot fail.
                        String text = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString : mVoiceHelper.mSynthesisData.mProcessedText;
                        if (TextUtils.isEmpty(text)) text = "";

                        // See if first 1 or 2 words are scribble-title or scribble-type
                        int scribbleId;
                        // The longest match is tried first: two words, then one. For "work notes
                        // call the bank" with a scribble titled "work notes", the title is "work
                        // notes" and the text becomes "call the bank". String.replace removes
                        // every occurrence of the title, not only the leading one.
                        String title = mVoiceHelper.firstFewWords(text, 2);
                        scribbleId = mVoiceHelper.getScribbleByTitle(title);
                        if (scribbleId == 0) { // check for only first word
                            title = mVoiceHelper.firstFewWords(text, 1);
                            scribbleId = mVoiceHelper.getScribbleByTitle(title);
                        }
                        if (scribbleId > 0) {
                            text = text.replace(title, "").trim();
                        } else {
                            // Categories are tried only when no title matched, so a title wins
                            // over a category spelled the same way.
                            String category;
                            title = mVoiceHelper.firstFewWords(text, 2);
                            category = mVoiceHelper.getScribbleCategory(title);
                            if (category == null) { // check for only first word
                                title = mVoiceHelper.firstFewWords(text, 1);
                                category = mVoiceHelper.getScribbleCategory(title);
                            }
                            // When nothing matched, title still holds the first word, but the text
                            // stays whole.
                            if (category != null) {
                                text = text.replace(title, "").trim();
                            }
                        }

                        // Only a title or category was spoken. On a first utterance the data is
                        // saved as the pending command, with the title in mTextOnlyText and the
                        // content cleared, and then the user is asked for content.
                        if (text.isEmpty()) {
                            if (!isReprocess) mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                            mVoiceHelper.mLastSynthesisData.mTextOnlyText = title;
                            mVoiceHelper.mLastSynthesisData.mProcessedText = "";
                            if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mTextOnlyText);
                            Speech.getInstance().say("Please say scribble content.", mVoiceHelper.mTextToSpeechCallback);

                        } else {
                            // Content is present, so the command is fixed to the scribble module.
                            // runCommand_Scribbles later reads mTextOnlyText as the category key
                            // and mProcessedText as the content.
                            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(1000, 0);
                            mVoiceHelper.mSynthesisData.mTextOnlyText = title;
                            mVoiceHelper.mSynthesisData.mProcessedText = text;
                            if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                                                        // A follow-up continues at once; a first utterance
                                                        // is confirmed aloud first, with
                                                        // ttsCallBackConfirmCmdAfter as the speech callback.
                                                        if (isReprocess) mVoiceHelper.processCommandAfter(); else
                                    Speech.getInstance().say("Adding to Scribble", mVoiceHelper.ttsCallBackConfirmCmdAfter);
                        }

                    }
                }

            } else {
                // Neither a follow-up nor adding: the named module moves into mSubModule, and the
                // main module becomes CommandResult(10, 1) before mVoiceHelperOptions processes
                // the command.
                mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
                mVoiceHelper.mVoiceHelperOptions.processCommand();
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * An open action is passed to the options helper in the same way as in
     * processCommand_Scribbles; anything else announces "Opening Diary". On a first utterance the
     * data is saved as mLastSynthesisData, and on a follow-up the saved main module is copied back
     * into the current data.
     */
    private void processCommand_Diary() {
        try {
            if (isOpening()) {
                mVoiceHelper.mSynthesisData.mSubModule = new CmdClasses.CommandResult(mVoiceHelper.mSynthesisData.mMainModule);
                mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(10, 1);
                mVoiceHelper.mVoiceHelperOptions.processCommand();
            } else {
                if (isReprocess) mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                else mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                if (mVoiceHelper.mOnEvents != null) mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, "");
                    Speech.getInstance().say("Opening Diary", mVoiceHelper.ttsCallBackProcessCmdAfter);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

//    ---------------------------------------------------------------------------------------------

    public boolean runCommand() {
        // Executes the prepared command. Unlike processCommand, it reads only mSynthesisData, so
        // on follow-ups the process step must already have copied the saved module into it.
        // Returns false for other modules or on an exception.
        boolean commandRan = true;
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
            switch (command) {
                case 1000: runCommand_Scribbles(); break;
                case 3000: runCommand_Diary(); break;
                default: commandRan = false;
            }
        } catch (Exception e) { commandRan = false; }
        return commandRan;
    }

    /**
     * Finds the target scribble, then either appends the content to it or opens the editor. With a
     * non-empty category looked up from mTextOnlyText, the target is the scribble titled with that
     * category, or else one opened through openByType. With no category, the target is the
     * scribble whose ID is stored in the QUICK_SCRIBBLE setting.
     */
    private void runCommand_Scribbles() {
        try {
            boolean isFound = false;
            int scribbleId = 0;
            Scribbles scribbles = new Scribbles(mVoiceHelper.mReference.get(), ActivityEx.Db, "S");

            String category = mVoiceHelper.getScribbleCategory(mVoiceHelper.mSynthesisData.mTextOnlyText);
            // if not empty category, then open the matching Scribble,
            //   else open the quick Scribble from settings
            if (category != null && !category.isEmpty()) {
                // see if title exists
                int id = mVoiceHelper.getScribbleByTitle(category);
                if (id > 0) {
                    isFound = scribbles.openScribble(id);
                } else {
                    // open by category
                    isFound = scribbles.openByType(category);
                }
                if (isFound) {
                    // The ID of the opened record is kept so that the save or the editor below
                    // targets that record.
                    scribbleId = scribbles.record().getAsInteger("ID");
                }
            } else {
                // A missing setting gives 0, and isFound then reflects whether openScribble
                // accepted that ID.
                scribbleId = mVoiceHelper.mSettings.getSettingInt("QUICK_SCRIBBLE", 0);
                isFound = scribbles.openScribble(scribbleId);
            }

            // Only a raw command starting with "remember " (lower case, followed by a space) is
            // saved directly; any other command opens the editor.
            if (mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString.startsWith("remember ")) {
                // Save Scribble
                String text = "";
                // For a found scribble, the stored category replaces the one derived from the
                // spoken title. For a new scribble, the attachments list is emptied before saving.
                if (isFound) {
                    // Keep existing text, and append new voice Command
                    text = scribbles.record().getAsString("MEMO");
                    category = scribbles.record().getAsString("CATEGORY");
                } else scribbles.attachments.alAttachments.clear();
                // A CRLF separator is added only when there is existing text; for example, "eggs"
                // added to "milk" gives "milk\r\neggs".
                text = text + (text.isEmpty() ? "" : "\r\n") + mVoiceHelper.mSynthesisData.mProcessedText;
                ContentValues data = new ContentValues();
                data.put("LAST_TIME", DateUtils.getDateTimeStr());
                data.put("MEMO", text);
                data.put("CATEGORY", category);
                data.put("SCRIBBLE_TYPE", "S");
                if (!isFound) {
                    // Title is the first line of up to 25 characters
                    text = text.substring(0, text.length() <= 25 ? text.length() : 25);
                    // For example, "call the plumber about the leak" (31 characters) is cut to
                    // "call the plumber about th". A line break within those 25 characters cuts
                    // the title there, and a trailing \r is removed.
                    if (text.contains("\n")) {
                        text = text.split("\n")[0].replace("\r", "");
                    }
                    data.put("TITLE", text.trim());
                }
                scribbles.saveOrUpdateScribble(scribbleId, data);

                // Both synthesis records are cleared after saving, so the next utterance is
                // treated as fresh rather than as a follow-up; the content was already read above.
                mVoiceHelper.stop();
                if (mVoiceHelper.mOnEvents != null) {
                    mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                    mVoiceHelper.mOnEvents.onCommandContacts(null);
                }
                mVoiceHelper.mSynthesisData = null; mVoiceHelper.mLastSynthesisData = null;

                Speech.getInstance().say("Scribble Saved...", mVoiceHelper.mTextToSpeechCallbackEnd);
            } else {
                // open the Scribble editor with the spoken text
                Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_Scribble_Entry.class);
                // The editor gets the target ID (0 when the category lookup found nothing), the
                // FORCE_VOICE flag and the spoken content as EXTRA_TEXT.
                intent.putExtra("ID", scribbleId);
                intent.putExtra("FORCE_VOICE", true);
                intent.putExtra(Intent.EXTRA_TEXT, mVoiceHelper.mSynthesisData.mProcessedText);

                mVoiceHelper.mReference.get().startAnActivity(intent, 0, false);
                mVoiceHelper.stopWithFinish();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the diary entry whose ID Activity_Diary_Entry.getDiaryByDate returns for today's
     * DateUtils.getDateStr(), then calls stopWithFinish.
     */
    private void runCommand_Diary() {
        try {
            Intent intent = new Intent(mVoiceHelper.mReference.get(), Activity_Diary_Entry.class);
            intent.putExtra("ID", Activity_Diary_Entry.getDiaryByDate(DateUtils.getDateStr()));
            intent.putExtra("FORCE_VOICE", true);
            mVoiceHelper.mReference.get().startAnActivity(intent, 0, false);
            mVoiceHelper.stopWithFinish();
        } catch (Exception e) { e.printStackTrace(); }
    }


}
