/*
 * Runs the redial, call and SMS voice modules (IDs 40, 50 and 60) of a VoiceHelper as a spoken
 * dialogue. processCommand handles each recognized utterance, and runCommand carries out the
 * action afterwards. When the helper has to ask again, recallCommand stores the first utterance in
 * mLastSynthesisData, and that stored copy is what marks later utterances as replies through
 * isReprocess. processContact turns the spoken text into a single number or contact using
 * processNumbersFromSpeech, which fills the helper's mNumbersListExtracted and mNumbersList. The
 * chosen contact, the message and the custom-command choice stay in fields until reset clears
 * them.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.content.ContentValues;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdArrayData;
import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ReminderVoiceHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Contacts;
import main.java.com.selvavia._new_ui.database.Table_Alternatives;

import net.gotev.speech.Speech;

public class VoiceHelper_Call_SMS {
    public final VoiceHelper mVoiceHelper;
    /**
     * True when the current utterance answers an earlier prompt, which is detected by a stored
     * mLastSynthesisData copy; processContact then reads the raw voice string instead of the
     * processed text.
     */
    boolean isReprocess;

    /**
     * Set only by processCommand_FromCMD; together with a positive mCustomCommandID it sends a
     * found contact straight to runCommand_Call and the custom command, with no spoken
     * confirmation.
     */
    boolean isCustomCommandPick = false;
    int mCustomCommandID = 0;

    /**
     * Module ID being handled; 40, 50 and 60 are the only values either switch acts on, and 0 is
     * used when no module was found.
     */
    int command;

    public VoiceHelper_Call_SMS(VoiceHelper voiceHelper) {
        this.mVoiceHelper = voiceHelper;
        // One searcher is built per helper and reused by every search in processNumbersFromSpeech,
        // which reads recordList() right after each openSearch(0).
        contacts = new Contacts(mVoiceHelper.mReference.get(), ActivityEx.Db, "C", "", false);
    }

    Contacts contacts;
    /**
     * Set by processNumbersFromSpeech only when the shortened-prefix search produced the rows; it
     * changes the retry prompt to "Near Matches".
     */
    boolean isNearMatch;

    /**
     * On a reply the module comes from the stored copy, so a follow-up utterance with no module of
     * its own still continues the earlier call or SMS. Returns true for the three handled modules
     * even when the handler fails, because handler exceptions are swallowed here.
     */
    public boolean processCommand() {
        boolean commandProcessed = false;
        try {
            isReprocess = mVoiceHelper.mLastSynthesisData != null;
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID()
                    : mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID()
                            : 0;
        } catch (Exception ignored) {
            return commandProcessed;
        }
        switch (command) {
            case 40://Redial
                commandProcessed = true;
                try {
                    processCommand_Redial();
                } catch (Exception ignored) {
                }
                break;
            case 50://Call
                commandProcessed = true;
                try {
                    processCommand_Call();
                } catch (Exception ignored) {
                }
                break;
            case 60://SMS
                commandProcessed = true;
                try {
                    processCommand_SMS();
                } catch (Exception ignored) {
                }
                break;
        }
        return commandProcessed;
    }

    /**
     * Clears the contact, message and custom-pick state of one dialogue; isReprocess, command and
     * the helper's number lists are left as they are, and isReprocess is recomputed on the next
     * processCommand.
     */
    public void reset() {
        isCustomCommandPick = false;
        mCustomCommandID = 0;
        contactFound = false;
        contactText = "";
        messageText = "";
    }

    /**
     * Redial only announces that it is disabled; recallCommand still stores the data, so the next
     * utterance arrives as a reply.
     */
    private void processCommand_Redial() {
        try {
            recallCommand("Redialing is disabled...");
        } catch (Exception ignored) {
        }
    }

    private void processCommand_RecentCall() {
        try {
            recallCommand("Calling Recent calls is disabled...");
        } catch (Exception ignored) {
        }
    }
    /**
     * Entry point for a custom command: it makes sure a stored copy exists, marks the pick and
     * forces reply mode. As a result processContact reads the raw voice string, and a found
     * contact goes straight to runCommand_Call.
     */
    public void processCommand_FromCMD(int commandID) {
        if (mVoiceHelper.mLastSynthesisData == null)
            mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
        isCustomCommandPick = true;
        mCustomCommandID = commandID;
        isReprocess = true;
        processCommand_Call();
    }

    /**
     * Resolves the callee. Unless a custom pick is active, it asks for confirmation by speaking
     * "Calling" plus the name, with ttsCallBackConfirmCmdAfter as the callback. When
     * processContact fails it has already spoken a retry prompt, so nothing more happens here.
     */
    private void processCommand_Call() {//command 50
        try {
            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                        mVoiceHelper.mSynthesisData.mProcessedText);
            // The skip flag is consumed here so it affects only one command, and control passes to
            // the helper's processCommandAfter.
            if (mVoiceHelper.mAvoidContactProcessing) {
                mVoiceHelper.mAvoidContactProcessing = false;
                mVoiceHelper.processCommandAfter();
                return;
            }
            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                        mVoiceHelper.mSynthesisData.mProcessedText);
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                mVoiceHelper.goBackCommand();
                return;
            }
            contactFound = processContact();
            if (contactFound) {
                // On a reply the current data may carry no module of its own, so the module result
                // of the first utterance is copied in before listeners are told.
                if (isReprocess)
                    mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                if (mVoiceHelper.mOnEvents != null)
                    mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                            mVoiceHelper.mSynthesisData.mProcessedText);
                if (isCustomCommandPick && mCustomCommandID > 0)
                    runCommand_Call();
                else {

                    // When digits were spoken, the prompt says " a number" instead of the digits;
                    // otherwise it reads the resolved name held in the contactText field.
                    String contactText = (mVoiceHelper.mNumbersListExtracted != null && mVoiceHelper.mNumbersListExtracted.size() > 0)
                            ? " a number" : this.contactText;
                    contactText = ReminderVoiceHelper.numberPreparedForSpeech(contactText);

                    Speech.getInstance().say("Calling " + contactText, mVoiceHelper.ttsCallBackConfirmCmdAfter);
                }
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Runs SMS in two turns. The first turn finds the recipient through processContact and asks
     * for the message. The second takes the reply as the message and speaks a confirmation with
     * ttsCallBackConfirmCmdAfter.
     */
    private void processCommand_SMS() {//command 60,
        try {
            // A fresh command has no recipient yet; only a reply keeps the one already found.
            if (!isReprocess)
                contactFound = false;
            if (mVoiceHelper.mOnEvents != null)
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                        mVoiceHelper.mSynthesisData.mProcessedText);
            // Going back with no recipient saved in the stored copy leaves the module. With a
            // recipient saved, it drops the recipient and clears both the stored and current
            // texts, so the next reply is read as a new recipient.
            if (mVoiceHelper.isGoBackCommand(isReprocess)) {
                if (mVoiceHelper.mLastSynthesisData.mProcessedText.isEmpty()) {
                    mVoiceHelper.goBackCommand();
                    return;
                } else {
                    contactFound = false;
                    mVoiceHelper.mLastSynthesisData.mProcessedText = "";
                    mVoiceHelper.mLastSynthesisData.mTextOnlyText = "";
                    mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString = "";
                    mVoiceHelper.mSynthesisData.mProcessedText = "";
                    mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                }
            }
            if (contactFound) {
                if (mVoiceHelper.mSynthesisData.mProcessedText.isEmpty()) {
                    Speech.getInstance().say("Please say your message.", mVoiceHelper.mTextToSpeechCallback);
                } else {
                    // On a reply the whole raw utterance becomes the message, so no words are lost
                    // to command processing. After that, the current data takes its module and
                    // recipient from the stored copy, so listeners are shown those of the first
                    // turn.
                    messageText = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString
                            : mVoiceHelper.mSynthesisData.mProcessedText;
                    mVoiceHelper.mLastSynthesisData.mOriginalVoiceCommandString = mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString;
                    mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(mVoiceHelper.mLastSynthesisData.mMainModule);
                    mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.mLastSynthesisData.mProcessedText;
                    if (mVoiceHelper.mOnEvents != null)
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                                mVoiceHelper.mSynthesisData.mProcessedText);

                    String contactText = (mVoiceHelper.mNumbersListExtracted != null && mVoiceHelper.mNumbersListExtracted.size() > 0)
                            ? " a number" : this.contactText;
                    contactText = ReminderVoiceHelper.numberPreparedForSpeech(contactText);

                    Speech.getInstance().say("Messaging to " + contactText, mVoiceHelper.ttsCallBackConfirmCmdAfter);
                }
            } else {
                if (mVoiceHelper.mOnEvents != null)
                    mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                            mVoiceHelper.mSynthesisData.mProcessedText);

                if (processContact()) {
                    contactFound = true;
                    // The copy is taken only on the first turn; later turns reuse it, so its
                    // module stays the original SMS command.
                    if (!isReprocess)
                        mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();

                    // The resolved name or number is kept in the stored copy's processed text,
                    // which both the go-back check and the message turn read.
                    mVoiceHelper.mLastSynthesisData.mProcessedText = mVoiceHelper.mSynthesisData.mProcessedText;
                    mVoiceHelper.mLastSynthesisData.mTextOnlyText = "";

                    if (mVoiceHelper.mOnEvents != null)
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule,
                                mVoiceHelper.mSynthesisData.mProcessedText);
                    Speech.getInstance().say("Please say your message.", mVoiceHelper.mTextToSpeechCallback);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Speaks a retry prompt. On the first turn it also stores a copy of the current data, which
     * makes isReprocess true for the next utterance; on replies the existing copy is kept.
     */
    private void recallCommand(String message) {
        try {
            if (!isReprocess)
                mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
            Speech.getInstance().say(message, mVoiceHelper.mTextToSpeechCallback);
        } catch (Exception ignored) {
        }
    }

    /**
     * contactText is the resolved name or number that is spoken in confirmations and parsed by
     * getNameAndNumber; messageText is the SMS body.
     */
    boolean contactFound = false;
    String contactText = "";
    String messageText = "";

    /**
     * Resolves the utterance to one target and returns true, or speaks a retry prompt and returns
     * false. Spoken digits win over contact search: one extracted number is used as it is, and
     * more than one asks again. Contact rows count as one target when they all share a CONTACT_ID,
     * so a contact with several phone rows resolves to the first row's display name. On success,
     * the processed text, the text-only text and contactText all hold that name or number.
     */
    private boolean processContact() {
        String message;
        try {
            contactText = "";
            // The skip flag is consumed, and the contact is treated as found without touching the
            // lists.
            if (mVoiceHelper.mAvoidContactProcessing) {
                mVoiceHelper.mAvoidContactProcessing = false;
                return true;
            }
            String command = isReprocess ? mVoiceHelper.mSynthesisData.mOriginalVoiceCommandString
                    : mVoiceHelper.mSynthesisData.mProcessedText;
            if (command.isEmpty()) {
                message = "Please say a contact name or number.";
                recallCommand(message);
            } else {

                if (mVoiceHelper.mOnEvents != null)
                    mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, command);
                processNumbersFromSpeech(command);
                if (mVoiceHelper.mNumbersList == null && mVoiceHelper.mNumbersListExtracted == null) {

                    callMultiContactEvent(null);
                    message = "No Matches.\n Please say again.";
                    recallCommand(message);
                } else {
                    if (mVoiceHelper.mNumbersListExtracted.size() > 0) {
                        callMultiContactEvent(mVoiceHelper.mNumbersListExtracted);
                        if (mVoiceHelper.mNumbersListExtracted.size() > 1) {
                            mVoiceHelper.mSynthesisData.mProcessedText = "";
                            mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                            message = mVoiceHelper.mNumbersListExtracted.size() + " Contacts.\n Please say again.";

                            recallCommand(message);
                        } else {
                            // Extracted rows store the digits under the lowercase key "number".
                            mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.mNumbersListExtracted.get(0).getAsString("number");
                            mVoiceHelper.mSynthesisData.mTextOnlyText = mVoiceHelper.mSynthesisData.mProcessedText;
                            contactText = mVoiceHelper.mSynthesisData.mProcessedText;
                            return true;
                        }
                    } else if (mVoiceHelper.mNumbersList.size() > 0) {

                        callMultiContactEvent(mVoiceHelper.mNumbersList);
                        if (mVoiceHelper.mNumbersList.size() > 1 && multipleContacts()) {

                            callMultiContactEvent(mVoiceHelper.mNumbersList);
                            mVoiceHelper.mSynthesisData.mProcessedText = "";
                            mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                            // Example: rows with CONTACT_IDs 5, 5, 7 give a contactCount of 2, so
                            // the prompt says "2 Contacts", or "2 Near Matches" after a prefix
                            // match. The user can then answer with a position, which
                            // processNumbersFromSpeech reads on the reply.
                            message = contactCount() + (isNearMatch ? " Near Matches"
                                    : " Contacts") + ".\n Please say again.";

                            recallCommand(message);
                        } else {
                            mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.mNumbersList.get(0).getAsString("DISPLAY_NAME");
                            mVoiceHelper.mSynthesisData.mTextOnlyText = mVoiceHelper.mSynthesisData.mProcessedText;
                            contactText = mVoiceHelper.mSynthesisData.mProcessedText;
                            return true;
                        }
                    } else {

                        callMultiContactEvent(null);
                        mVoiceHelper.mSynthesisData.mProcessedText = "";
                        mVoiceHelper.mSynthesisData.mTextOnlyText = "";
                        message = "No Matches.\n Please say again.";

                        recallCommand(message);
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure while resolving is reported to the user as no match, and the method
            // returns false.
            recallCommand("No Matches.\n Please say again.");
        }
        return false;
    }

    /**
     * True as soon as any row's CONTACT_ID differs from the first row's, meaning the rows belong
     * to more than one contact; an empty list or a failed lookup gives false.
     */
    private boolean multipleContacts() {
        boolean match = false;
        try {
            String conID = mVoiceHelper.mNumbersList.get(0).getAsString("CONTACT_ID");
            for (int i = 0; i < mVoiceHelper.mNumbersList.size(); i++) {
                if (!conID.equals(mVoiceHelper.mNumbersList.get(i).getAsString("CONTACT_ID"))) {
                    match = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        return match;
    }

    /**
     * Counts CONTACT_ID changes between neighbouring rows, starting at 1, so it equals the number
     * of contacts only when each contact's rows sit together. IDs 5, 5, 7, 7, 9 give 3, and so do
     * 5, 7, 5. If reading the list fails, the row count is used instead.
     */
    private int contactCount() {
        int count = 0;
        try {
            String conID = mVoiceHelper.mNumbersList.get(0).getAsString("CONTACT_ID");
            count = 1;
            for (int i = 0; i < mVoiceHelper.mNumbersList.size(); i++) {
                if (!conID.equals(mVoiceHelper.mNumbersList.get(i).getAsString("CONTACT_ID"))) {
                    count++;
                }
                conID = mVoiceHelper.mNumbersList.get(i).getAsString("CONTACT_ID");
            }
        } catch (Exception ignored) {
            count = mVoiceHelper.mNumbersList.size();
        }
        return count;
    }

    /**
     * Fills mNumbersListExtracted with numbers read from the text, or mNumbersList with matching
     * contact rows. It tries looser and looser searches and stops at the first one that returns
     * rows: exact, alternative words, contains, linguistic swaps, shortening prefixes and finally
     * a plain filter. When the reply is a position such as "2", it instead keeps only that contact
     * from the previous list.
     */
    private void processNumbersFromSpeech(String command) {
        try {
            isNearMatch = false;
            if (isReprocess && !TextUtils.isEmpty(command)
                    && mVoiceHelper.mNumbersList != null && mVoiceHelper.mNumbersList.size() > 0) {
                command = command.replace(".", "");

                Integer toPick = ModuleManager.tryStringToInteger(command.trim());
                // Positions are counted like contactCount, by CONTACT_ID changes, so the pick
                // lands on the first row of the chosen contact. Example with IDs 5, 5, 7 and the
                // reply "2": toPick becomes 1, the count reaches 1 at index 2, and only that row
                // is kept. A reply of 0, or one above the contact count, never matches and falls
                // through to a new search.
                if (toPick != null && toPick >= 0 && toPick <= 10) {
                    toPick = toPick - 1;
                    String conID = mVoiceHelper.mNumbersList.get(0).getAsString("CONTACT_ID");
                    int count = 0;
                    for (int i = 0; i < mVoiceHelper.mNumbersList.size(); i++) {
                        if (!conID.equals(mVoiceHelper.mNumbersList.get(i).getAsString("CONTACT_ID"))) {
                            count++;
                        }
                        if (count == toPick) {
                            ContentValues number = mVoiceHelper.mNumbersList.get(i);
                            mVoiceHelper.mNumbersList = new ArrayList<>();
                            mVoiceHelper.mNumbersListExtracted = new ArrayList<>();
                            mVoiceHelper.mNumbersList.add(number);
                            return;
                        } else
                            conID = mVoiceHelper.mNumbersList.get(i).getAsString("CONTACT_ID");
                    }
                }
            }
            // Any other text starts a fresh search: both lists are emptied, and listeners first
            // receive an empty contact list.
            mVoiceHelper.mNumbersList = new ArrayList<>();
            mVoiceHelper.mNumbersListExtracted = new ArrayList<>();
            callMultiContactEvent(null);
            if (command == null || command.isEmpty()) {
                return;
            }
            command = command.replace(".", "");
            // Digits take priority: if any number is extracted, the contact search is skipped.
            mVoiceHelper.mNumbersListExtracted = CommunicationUtils.extractNumbers(command, 10);
            if (mVoiceHelper.mNumbersListExtracted != null && mVoiceHelper.mNumbersListExtracted.size() > 0) {
                return;
            }
            String textUpdated = "";
            String textLinguistic;
            contacts.filterExact(command).openSearch(0);
            if (contacts.recordList().size() == 0) {
                // With no exact hit, the phrase is rewritten through Table_Alternatives, first as
                // a whole phrase and otherwise word by word. Each word with no best alternative is
                // kept as it is, and the rewritten text is searched exactly.
                Table_Alternatives alternative = Table_Alternatives.get(ActivityEx.Db, command);
                if (alternative == null) {
                    for (String word : command.split(" ")) {
                        alternative = Table_Alternatives.getBest(mVoiceHelper.mReference.get(), ActivityEx.Db, word.trim());
                        textUpdated += (alternative != null ? alternative.getFieldWordTo() : word) + " ";
                    }
                } else
                    textUpdated = alternative.getFieldWordTo();
                textUpdated = textUpdated.trim();
                contacts.filterExact(textUpdated).openSearch(0);
            } else
                textUpdated = command;
            // Substring searches follow, first on the spoken text and then on the rewritten text.
            if (contacts.recordList().size() == 0)
                contacts.filterContains(command).openSearch(0);
            if (contacts.recordList().size() == 0)
                contacts.filterContains(textUpdated).openSearch(0);
            CmdArrayData.initializeConstantArrays();
            if (contacts.recordList().size() == 0) {
                // replacements accumulate over the linguistic pairs
                textLinguistic = command;
                // Each pair swaps key for value in tokens that contain key, or value for key in
                // tokens that contain value. Because textLinguistic carries over, earlier pairs'
                // swaps stay in place when the next pair is tried. A search runs only when the
                // text differs from the command, ignoring case, and the loop stops at the first
                // pair whose search returns rows.
                for (String key : CmdArrayData.LINGUISTIC_LIST.keySet()) {
                    if (contacts.recordList().size() > 0)
                        break;
                    String value = CmdArrayData.LINGUISTIC_LIST.get(key);
                    StringTokenizer tokens = new StringTokenizer(textLinguistic);
                    String replacedText = "", token;
                    while (tokens.hasMoreTokens()) {
                        token = tokens.nextToken();
                        if (token.contains(key))
                            token = ModuleManager.linguisticReplace(token, key, value);
                        else if (token.contains(value))
                            token = ModuleManager.linguisticReplace(token, value, key);
                        replacedText += token + " ";
                    }
                    textLinguistic = replacedText.trim();
                    if (!textLinguistic.equalsIgnoreCase(command)) {
                        contacts.filterExact(textLinguistic).openSearch(0);
                        if (contacts.recordList().size() == 0)
                            contacts.filterContains(textLinguistic).openSearch(0);
                    }
                }
            } else
                textLinguistic = command;
            // A single-word command that still matches nothing is cut by one character at a time
            // from the end, down to two characters. For "abcdef" the tries are "abcde", "abcd",
            // "abc" and "ab", and the first prefix with exact or contains hits marks the results
            // as near matches.
            if (contacts.recordList().size() == 0 && !command.contains(" ")) {
                String MINIMUM_MATCH = "";
                for (int i = command.length() - 1; i > 1; i--) {
                    MINIMUM_MATCH = command.substring(0, i);

                    contacts.filterExact(MINIMUM_MATCH).openSearch(0);
                    if (contacts.recordList().size() == 0)
                        contacts.filterContains(MINIMUM_MATCH).openSearch(0);
                    if (contacts.recordList().size() > 0) {
                        isNearMatch = true;
                        break;
                    }
                }
            }
            // Each near-match row gets a last_time_contacted value from ContactData, and the rows
            // are sorted ascending by it. If any lookup or comparison fails, the catch leaves the
            // rows in whatever order they had reached.
            if (contacts.recordList().size() > 0 && isNearMatch) {
                try {
                    for (int i = 0; i < contacts.recordList().size(); i++)
                        contacts.recordList().get(i).put("last_time_contacted",
                                ContactData.getLastUsed(mVoiceHelper.mReference.get(),
                                        contacts.recordList().get(i).getAsInteger("CONTACT_ID")));

                    Collections.sort(contacts.recordList(),  new Comparator<ContentValues>() {
                        @Override
                        public int compare(ContentValues left, ContentValues right) {
                            return left.getAsLong("last_time_contacted").compareTo(right.getAsLong("last_time_contacted"));
                        }
                    });
                } catch (Exception ignored) {
                }
            }
            // As a last resort, the broader filter search runs on the command, then on the
            // alternative-word and linguistic texts when they differ from it.
            if (contacts.recordList().size() == 0)
                contacts.filter(command).openSearch(0);
            if (contacts.recordList().size() == 0) {
                if (!textUpdated.equals(command))
                    contacts.filter(textUpdated).openSearch(0);
            }
            if (contacts.recordList().size() == 0) {
                if (!textLinguistic.equals(command))
                    contacts.filter(textLinguistic).openSearch(0);
            }
            // The final rows, which may be none, are merged into the freshly emptied mNumbersList
            // that processContact reads.
            CustomAdapter.merge(contacts.recordList(), mVoiceHelper.mNumbersList);
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts on the module of the current data only, not on the stored copy. Like processCommand, it
     * returns true for modules 40, 50 and 60 whether or not the action succeeds.
     */
    public boolean runCommand() {
        boolean commandRan = false;
        try {
            command = mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;
        } catch (Exception ignored) {
            return commandRan;
        }
        switch (command) {
            case 40://Redial
                commandRan = true;
                try {
                    runCommand_Redial();
                } catch (Exception ignored) {
                }
                break;
            case 50://Call
                commandRan = true;
                try {
                    runCommand_Call();
                } catch (Exception ignored) {
                }
                break;
            case 60://SMS
                commandRan = true;
                try {
                    runCommand_SMS();
                } catch (Exception ignored) {
                }
                break;
        }
        return commandRan;
    }
    private void runCommand_Redial() {
    }

    /**
     * Returns the name at index 0 and the number at index 1, or an empty list when no single
     * target can be chosen. A single extracted number wins, with an empty name unless its row has
     * DISPLAY_NAME. Otherwise the first contact row is used when all rows belong to one contact,
     * read with the uppercase key "NUMBER".
     */
    private ArrayList<String> getNameAndNumber(String command) {
        ArrayList<String> nameAndNumber = new ArrayList<>();
        try {
            if ( (mVoiceHelper.mNumbersListExtracted != null &&
                    mVoiceHelper.mNumbersListExtracted.size() != 0) ||
                    ( mVoiceHelper.mNumbersList != null && mVoiceHelper.mNumbersList.size() != 0)) {

                if (mVoiceHelper.mNumbersListExtracted.size() == 1) {
                    nameAndNumber.add(mVoiceHelper.mNumbersListExtracted.get(0).containsKey("DISPLAY_NAME") ?
                            mVoiceHelper.mNumbersListExtracted.get(0).getAsString("DISPLAY_NAME") : "");
                    nameAndNumber.add(mVoiceHelper.mNumbersListExtracted.get(0).getAsString("number"));
                } else if (mVoiceHelper.mNumbersList.size() == 1
                        || (mVoiceHelper.mNumbersList.size() > 0 && !multipleContacts())) {
                    nameAndNumber.add(mVoiceHelper.mNumbersList.get(0).getAsString("DISPLAY_NAME"));
                    nameAndNumber.add(mVoiceHelper.mNumbersList.get(0).getAsString("NUMBER"));

                }
            }
            else{
                // second word is taken as the number, the rest as the name
                String number = command.split(" ")[1];
                // With "Anna 12345" the number is "12345" and the name is "Anna", since every copy
                // of the number is cut out of the text. A single word has no second token, so the
                // exception leaves the list empty.
                nameAndNumber.add(command.replace(number, "").trim());
                nameAndNumber.add(number);
            }

        } catch (Exception ignored) {
        }
        return nameAndNumber;
    }

    /**
     * With no text-only content, the helper moves on with nextSpeech(true). Otherwise the name and
     * number come from contactText. A custom pick passes only the number, or an empty string, to
     * the custom-commands helper, while a normal call needs both entries and ends the session with
     * stopWithFinish after communicate.
     */
    private void runCommand_Call() {
        try {
            if (mVoiceHelper.mSynthesisData.mTextOnlyText.isEmpty())
                mVoiceHelper.nextSpeech(true);
            else {
                ArrayList<String> nameAndNumber = getNameAndNumber(contactText);
                if(isCustomCommandPick && mCustomCommandID > 0) {
                    mVoiceHelper.mVoiceHelperCustomCommands.runCommand_Cmd(nameAndNumber != null
                            && nameAndNumber.size() >= 2 ? nameAndNumber.get(1) : "");
                }else if(nameAndNumber != null && nameAndNumber.size()>=2){
                    String number = nameAndNumber.get(1);
                    String name = nameAndNumber.get(0);
                    CommunicationUtils.communicate(mVoiceHelper.mReference.get(), CommunicationUtils.CM_TYPE_CALL, number, "",
                            name, "", "", "", "", null);

                    mVoiceHelper.stopWithFinish();
                }else
                    mVoiceHelper.nextSpeech(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends messageText to the number taken from contactText. If getNameAndNumber returns fewer
     * than two entries, get(1) throws, and the catch ends the method without sending a message or
     * finishing the session.
     */
    private void runCommand_SMS() {
        try {
            if (mVoiceHelper.mSynthesisData.mTextOnlyText.isEmpty())
                mVoiceHelper.nextSpeech(true);
            else {
                ArrayList<String> nameAndNumber = getNameAndNumber(contactText);
                CommunicationUtils.communicate(mVoiceHelper.mReference.get(), CommunicationUtils.CM_TYPE_SMS,
                        nameAndNumber.get(1), messageText,
                        nameAndNumber.get(0), "", "", "", "", null);
                mVoiceHelper.stopWithFinish();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives listeners a new list with a null inserted at index 0, so two rows arrive as [null, a,
     * b] and a null argument arrives as [null]. Because the list is new, later reassignment of the
     * helper's lists does not change what listeners received.
     */
    private void callMultiContactEvent(ArrayList<ContentValues> numbersList) {
        try {
            if (mVoiceHelper.mOnEvents != null) {
                ArrayList<ContentValues> listenerList = new ArrayList<>();
                if (numbersList != null)
                    listenerList.addAll(numbersList);
                listenerList.add(0, null);
                mVoiceHelper.mOnEvents.onCommandContacts(listenerList);
            }
        } catch (Exception ignored) {
        }
    }
}
