/*
 * Handles shopping voice commands. Module 110 adds a spoken item to a shopping list, and module
 * 12000 forwards the display text to VoiceOptions. hasShoppingList checks whether the text starts
 * with a known list name; if so it stores that list in mShoppingList and strips the name words
 * from the text. processCommand validates the item, re-prompts by speech when the item is empty or
 * already pending, and then speaks a confirmation. runCommand saves the item, creating a list when
 * none exists, and clears the shared synthesis state. mShoppingList carries the chosen list from
 * step to step and is cleared by processCommand on a fresh command.
 */
package main.java.com.selvavia._new_ui.module_voiceguide;

import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommands;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.VoiceOptions;

import net.gotev.speech.Speech;

/**
 * Shopping menu related helper for {@link VoiceHelper}.
 */
public class VoiceHelper_Shopping {

    public final VoiceHelper mVoiceHelper;

    /**
     * The list chosen for the current item. While it is null, the latest list is used, and
     * runCommand_Shopping creates a new list if there is none.
     */
    public Table_ShoppingList mShoppingList = null;

    boolean isReprocess;
    int command;

    /**
     * Constructor.
     */
    public VoiceHelper_Shopping (VoiceHelper voiceHelper) {
        mVoiceHelper = voiceHelper;
    }

    /**
     * Checks if the user said the shopping list.
     */
    public boolean hasShoppingList () {
        boolean result = false;

        try {
            // Remove the new line character.
            if (mVoiceHelper.mSynthesisData.mProcessedText.contains("\n")) {
                // Line breaks become spaces so that the split on single spaces below sees every
                // word.
                mVoiceHelper.mSynthesisData.mProcessedText = mVoiceHelper.mSynthesisData.mProcessedText.replace("\n", " ").replace("\r","");
            }

            // The list name is searched here and removed from the text to check for items.
            // Try the first two words first, then the first word.
            String shopListName = mVoiceHelper.firstFewWords(mVoiceHelper.mSynthesisData.mProcessedText, 2);

            // nameWordCount records how many leading words formed the list name. For "weekly groceries
            // milk", a match on "weekly groceries" leaves "milk", and a match on "weekly" alone
            // leaves "groceries milk".
            mShoppingList = Table_ShoppingList.getByName(ActivityEx.Db, shopListName);
            int nameWordCount = 2;
            if (mShoppingList == null) {
                nameWordCount = 1;

                shopListName = mVoiceHelper.firstFewWords(mVoiceHelper.mSynthesisData.mProcessedText, 1);
                mShoppingList = Table_ShoppingList.getByName(ActivityEx.Db, shopListName);
            }

            // Remove the list name words from the text.
            if (mShoppingList != null) {
                String remainingText = "";
                // The loop starts after the name words. If the text held only the name, for
                // example "weekly" matched with nameWordCount 1, nothing is appended and the text
                // becomes empty.
                String[] words = mVoiceHelper.mSynthesisData.mProcessedText.split(" ");
                if (words.length > 0) {
                    for (int i = nameWordCount; i < words.length; i++) {
                        remainingText += words[i] + " ";
                    }

                    mVoiceHelper.mSynthesisData.mProcessedText = remainingText.trim();
                }
            }

            // Prepare the display text.
            if (mShoppingList != null) {
                // Display text takes the form "ListName - item"; without a match it is just the
                // processed text.
                mVoiceHelper.mSynthesisData.mTextOnlyText = mShoppingList.getFieldListName() + " - " + mVoiceHelper.mSynthesisData.mProcessedText;
            }
            else {
                mVoiceHelper.mSynthesisData.mTextOnlyText = mVoiceHelper.mSynthesisData.mProcessedText;
            }

            result = (mShoppingList != null);
        }
        catch (Exception ex) {
            // Kill the exception.
        }

        return result;
    }

    /**
     * Process the command.
     */
    public boolean processCommand() {

        boolean founded = false;

        try
        {
            isReprocess = (mVoiceHelper.mLastSynthesisData != null);

            // A fresh command drops any list kept from an earlier item; a reprocess keeps it.
            if (isReprocess == false) {
                mShoppingList = null;
            }

            // On a reprocess the module comes from the earlier utterance, so a follow-up that only
            // names an item still routes to case 110.
            command = isReprocess ? mVoiceHelper.mLastSynthesisData.moduleID() :
                    mVoiceHelper.mSynthesisData.moduleFound() ? mVoiceHelper.mSynthesisData.moduleID() : 0;

            switch (command)
            {
                // Both cases report founded as true even if the work inside fails, because
                // processCommand_Shopping catches its own exceptions.
                case 110:
                    founded = true;
                    processCommand_Shopping();
                    break;

                case 12000:
                    founded = true;
                    if (mVoiceHelper.mOnEvents != null)
                    {
                        // The listener gets the processed text and then clears its output, before
                        // processCommandAfter continues the flow.
                        mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mProcessedText);
                        mVoiceHelper.mOnEvents.clearOutput(true);
                    }

                    mVoiceHelper.processCommandAfter();
                    break;
            }
        }
        catch (Exception ex)
        {
        }

        return founded;
    }

    /**
     * Process the command.
     */
    private void processCommand_Shopping () {
        try
        {
            if (mVoiceHelper.mOnEvents != null)
            {
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mTextOnlyText);
            }

            if (mVoiceHelper.mAvoidSpeechWait)
            {
                mVoiceHelper.mAvoidSpeechWait = false;
                mVoiceHelper.processCommandAfter();
                return;
            }

            // A go-back request ends processing here, before any list lookup or prompt.
            if (mVoiceHelper.isGoBackCommand(isReprocess))
            {
                mVoiceHelper.goBackCommand();
                return;
            }

            // With no list named, the latest saved list is the target; it can still be null when
            // no list exists.
            if (mShoppingList == null)
            {
                mShoppingList = Table_ShoppingList.getLatest(ActivityEx.Db);
            }

            if (mVoiceHelper.mOnEvents != null)
            {
                mVoiceHelper.mOnEvents.onCommandFinish(mVoiceHelper.mSynthesisData.mMainModule, mVoiceHelper.mSynthesisData.mTextOnlyText);
            }

            String item = mVoiceHelper.mSynthesisData.mProcessedText;

            if (item.isEmpty())
            {
                // Storing a copy only on the first pass makes the next utterance a reprocess
                // routed back here, while an existing copy is kept unchanged.
                if (isReprocess == false)
                {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }

                Speech.getInstance().say("Please say an item.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }

            Table_ShoppingListItems shopItem = mShoppingList == null ? null : Table_ShoppingListItems.getItemByName(ActivityEx.Db, mShoppingList.getID(), mVoiceHelper.mSynthesisData.mProcessedText);

            // Only an item with status "P" counts as already present; an item with any other
            // status passes through, and runCommand_Shopping will set it back to "P".
            if (shopItem != null && TextUtils.equals("P", shopItem.getFieldItemStatus()))
            {
                if (isReprocess == false)
                {
                    mVoiceHelper.mLastSynthesisData = mVoiceHelper.mSynthesisData.copy();
                }

                Speech.getInstance().say("Item exists, please say another item.", mVoiceHelper.mTextToSpeechCallback);
                return;
            }

            // The main module is replaced with a CommandResult for 110 before the confirmation is
            // spoken through ttsCallBackConfirmCmdAfter.
            mVoiceHelper.mSynthesisData.mMainModule = new CmdClasses.CommandResult(110, 1);

            // This name is only spoken; it is not saved as a list name.
            String listName = "Shopping List";
            if (mShoppingList != null)
            {
                listName = mShoppingList.getFieldListName();
            }

            Speech.getInstance().say("Adding to " + listName, mVoiceHelper.ttsCallBackConfirmCmdAfter);
        }
        catch (Exception ex)
        {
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

            switch (command) {

                case 110:
                    founded = true;
                    runCommand_Shopping ();
                    break;

                case 12000:
                    founded = true;
                    // Looks up the voice command row for ID 12000 so its command_id can be handed
                    // to VoiceOptions together with the display text.
                    Table_VoiceCommands commandVoiceTab = Table_VoiceCommands.get(mVoiceHelper.mDB, 12000);
                    VoiceOptions.handleCommand(mVoiceHelper.mReference.get(), commandVoiceTab.getFieldInt("command_id"), mVoiceHelper.mSynthesisData.mTextOnlyText);
                    mVoiceHelper.stopWithFinish();
                    break;
            }

        }
        catch (Exception ex) {
        }

        return founded;
    }

    /**
     * Process the final command.
     */
    private void runCommand_Shopping () {

        try {

            // Same fallback as processCommand_Shopping, repeated here in case the list was still
            // null.
            if (mShoppingList == null) {
                mShoppingList = Table_ShoppingList.getLatest(ActivityEx.Db);
            }

            boolean update = false;
            Table_ShoppingListItems shopItem = null;

            // With no list at all, a list named after the current date-time is created and placed
            // after the highest existing order.
            if (mShoppingList == null) {
                mShoppingList = new Table_ShoppingList();
                mShoppingList.setFieldListName("List on " + DateUtils.getDateTimeStr());
                mShoppingList.setFieldShoppingOrder(Table_ShoppingList.getMaxOrder(ActivityEx.Db) + 1);
                mShoppingList.setFieldListDate(DateUtils.getDateTimeStr());
                mShoppingList.save(mVoiceHelper.mReference.get(), ActivityEx.Db, false);
            }
            else {
                // An existing item with the same name in the list is reused instead of adding a
                // duplicate row.
                shopItem = Table_ShoppingListItems.getItemByName(ActivityEx.Db, mShoppingList.getID(), mVoiceHelper.mSynthesisData.mProcessedText);
                update = (shopItem != null);
            }

            if (shopItem == null) {
                shopItem = new Table_ShoppingListItems();
            }

            // Only a new row gets the item reference, quantity 1.0, color 0 and order max+1; an
            // existing row keeps its fields and only has its status set to "P".
            if (update == false) {
                shopItem.setFieldShoppingId(mShoppingList.getID());
                shopItem.setFieldItemId(Table_ShoppingItems.getOrSaveItem(ActivityEx.Db, mVoiceHelper.mSynthesisData.mProcessedText));
                shopItem.setFieldQty(1.0);
                shopItem.setFieldItemColor(0);
                shopItem.setFieldItemOrder(Table_ShoppingListItems.getMaxOrder(ActivityEx.Db, mShoppingList.getID()) + 1);
            }

            shopItem.setFieldItemStatus("P");
            shopItem.save(mVoiceHelper.mReference.get(), ActivityEx.Db, true);

            // Shared state is cleared so the next utterance starts as a fresh command rather than
            // a reprocess.
            mVoiceHelper.mSynthesisData = null;
            mVoiceHelper.mLastSynthesisData = null;
            mShoppingList = null;

            mVoiceHelper.stop();
            if (mVoiceHelper.mOnEvents != null) {
                mVoiceHelper.mOnEvents.onCommandFinish(null, "");
                mVoiceHelper.mOnEvents.onCommandContacts(null);
            }

            mVoiceHelper.mSynthesisData = null;
            mVoiceHelper.mLastSynthesisData = null;

            Speech.getInstance().say("Item Saved.", mVoiceHelper.mTextToSpeechCallbackEnd);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
