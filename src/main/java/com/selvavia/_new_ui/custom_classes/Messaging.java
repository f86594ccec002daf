package main.java.com.selvavia._new_ui.custom_classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.firebase.FirebaseJobService;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;

/**
 * Facade over the chat, member and message tables. All three share one context and database and
 * keep the currently loaded record and lists, so calls that read "the current chat" depend on what
 * was opened or saved last.
 */
public class Messaging {

    //constructor parameters;
    protected Context mContext;
    protected SQLiteDatabase Db = null;

    /**
     * Class.toString() gives "class " plus the runtime class name, so subclasses log under their
     * own name.
     */
    private final String TAG = getClass().toString();


    //internal object
    public Messaging_Chats messagingChats;
    public Messaging_Members messagingMembers;
    public Messaging_Messages messagingMessages;


    public Messaging(Context context, SQLiteDatabase db) {

        mContext = context;
        Db = db;

        // The three helpers are built once here and reused; every getter below returns their live
        // record or list, not a copy.
        messagingChats = new Messaging_Chats(context, db);
        messagingMembers = new Messaging_Members(context, db);
        messagingMessages = new Messaging_Messages(context, db);
    }


    //MESSAGING_CHATS
    public boolean openMessagingChat(int id) {

        // Loads into messagingChats.record, which getMessagingChat() then returns.
        return messagingChats.open(id);
    }

    public Messaging_Chats.Record getMessagingChat() {

        return messagingChats.record;
    }

    public boolean openMessagingChats() {

        return messagingChats.openAll();
    }

    public boolean openMessagingChatsWithFilter(String where, String filter) {

        return messagingChats.openWithFilter(where, filter);
    }

    public ArrayList<Messaging_Chats.Record> getMessagingChats() {

        return messagingChats.recordsList;
    }


    //MESSAGING_MEMBERS
    public boolean openMessagingMembers(int chatID) {

        return messagingMembers.openChatMembers(chatID);
    }

    public ArrayList<Messaging_Members.Record> getMessagingMembers() {

        return messagingMembers.recordsList;
    }


    //MESSAGING_MESSAGES
    public boolean openMessagingMessages(int chatID) {

        return messagingMessages.openChatMessages(chatID, true);
    }

    public ArrayList<Messaging_Messages.Record> getMessagingMessages() {

        return messagingMessages.recordsList;
    }



    //############### METHODS



    //chats object
    public void setMessagingChats(Messaging_Chats.Record record) {

        //load chats
        Messaging_Chats.Record.copy(record, messagingChats.record);
    }



    //members object
    public void setMessagingMembers(ArrayList<Messaging_Members.Record> recordsList) {

        //load members
        messagingMembers.recordsList.clear();
        // Replaces the held list rather than appending to it, so the list keeps only the given
        // members.
        Messaging_Members.Record.copy(recordsList, messagingMembers.recordsList);
    }


    //save chat and members
    public boolean saveChat() {

        //create this method to save chat ALONG WITH MEMBERS;
        //always use this method to save a chat;

        //save chat
        if (!messagingChats.save()) return false;

        //delete old members if they exist
        if (!messagingMembers.deleteChatMembers(messagingChats.record.ID)) return false;

        //save all members
        return messagingMembers.saveAll(messagingChats.record.ID);
    }


    //add a message
    public void setMessagingMessage(Messaging_Messages.Record record) {

        //load messages
        Messaging_Messages.Record.copy(record, messagingMessages.record);
    }



    //save a message
    public boolean saveMessage(int referMsgId, int memberID) {

        // Uses the ID of the currently held chat, so a chat must be opened or saved before calling
        // this.
        return saveMessage(messagingChats.record.ID, referMsgId, memberID);
    }


    //save a message
    public boolean saveMessage(int chatID, int referMsgId, int memberID) {

        //save record
        if (!messagingMessages.save(chatID, referMsgId, memberID)) return false;

        //update last time
        return messagingChats.updateLastTime(chatID, messagingMessages.record.MSG_TIME);
    }



    //delete chat and members and messages
    public boolean deleteChat(boolean askConfirm, Runnable runAfter) {

        //internal record ID
        return deleteChat(messagingChats.record.ID, askConfirm, runAfter);
    }


    //delete chat and members and messages
    public boolean deleteChat(int chatID, boolean askConfirm, Runnable runAfter) {

        //confirm
        if (askConfirm) {

            new AlertDialog.Builder(mContext).setTitle(R.string.action_confirm)
                    .setMessage(Lang.getString(mContext, R.string.msg_delete_confirm))
                    .setNegativeButton(R.string.action_no_no, null)
                    .setPositiveButton(R.string.action_yes_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {

                            //delete chat
                            if (deleteChatNow(chatID)) {

                                //run after
                                if (runAfter != null) runAfter.run();
                            }
                        }
                    }).show();

            // Returns true as soon as the dialog is shown, not when the chat is deleted. runAfter
            // only runs in this confirmed path, after a successful delete; the direct path below
            // never runs it.
            return true;
        }


        //delete chat
        return deleteChatNow(chatID);
    }


    //delete chat and members and messages
    public boolean deleteChatNow(int chatID) {

        //delete chat
        if (!messagingChats.delete(chatID)) return false;

        //delete members
        if (!messagingMembers.deleteChatMembers(chatID)) return false;

        //delete messages
        return messagingMessages.deleteChatMessages(chatID);
    }



    //get chatID of a MOBILE or a TOKEN
    public int getChatOf(String MNUMBER, String MTOKEN) {

        // 0 means no chat found, an empty lookup, or an error; callers cannot tell these apart.
        int chatID = 0;

        try {

            //check
            if (MNUMBER.equals("") && MTOKEN.equals("")) return 0;


            //get filter
            String filter = "";
            ArrayList<String> args = new ArrayList<>();

            if (!MNUMBER.equals("")) {
                filter += " MNUMBER=? ";
                args.add(PhoneNumberCleaner.format(MNUMBER));
            }
            if (!MTOKEN.equals("")) {
                // The " OR " join depends on a number having been added first; both terms sit
                // inside the parentheses so CHAT_MODE='M' applies to each of them.
                filter += (MNUMBER.equals("") ? "" : " OR ") + " MTOKEN=? ";
                args.add(MTOKEN);
            }


            //query
            Cursor cur = Db.rawQuery("SELECT MM.CHAT_ID FROM messaging_members MM INNER JOIN messaging_chats MC ON MC.ID=MM.CHAT_ID WHERE MC.CHAT_MODE='M' AND (" + filter + ") ", args.toArray(new String[0]));

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        //get first record
                        chatID = cur.getInt(cur.getColumnIndex("CHAT_ID"));
                    }
                }

            } finally {if (cur != null) cur.close();}


            return chatID;
        }
        catch (Exception ex) {

            Log.e(TAG + ".getChatOf", ex.toString());

            return 0;
        }
    }


    //get chatID of a GROUP
    public int getChatOf(int grpID) {

        int chatID = 0;

        try {

            //query
            Cursor cur = Db.rawQuery("SELECT ID FROM messaging_chats WHERE CHAT_MODE='G' AND GRP_ID=" + String.valueOf(grpID), null);

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        //get first record
                        chatID = cur.getInt(cur.getColumnIndex("ID"));
                    }
                }

            } finally {if (cur != null) cur.close();}


            return chatID;
        }
        catch (Exception ex) {

            Log.e(TAG + ".getChatOf", ex.toString());

            return 0;
        }
    }


    //get chatID of a CONF-CALL
    public int getChatOfSession(int sessionID) {

        int chatID = 0;

        try {

            //query
            Cursor cur = Db.rawQuery("SELECT ID FROM messaging_chats WHERE CHAT_MODE='C' AND SESSION_ID=" + String.valueOf(sessionID), null);

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        //get first record
                        chatID = cur.getInt(cur.getColumnIndex("ID"));
                    }
                }

            } finally {if (cur != null) cur.close();}


            return chatID;
        }
        catch (Exception ex) {

            Log.e(TAG + ".getChatOfSession", ex.toString());

            return 0;
        }
    }


    //get Tocken Of a mobile
    public String getTockenOf(String MNUMBER) {

        String MTOKEN = "";

        try {

            //check
            if (MNUMBER.equals("")) return "";


            //query
            Cursor cur = Db.rawQuery("SELECT MTOKEN FROM messaging_members WHERE MNUMBER=? AND MTOKEN<>''", new String[]{PhoneNumberCleaner.format(MNUMBER)});

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        MTOKEN = cur.getString(0);
                    }
                }

            } finally {if (cur != null) cur.close();}

            // Falls back to contact group members only when no member row had a token. The SQL key
            // is the text before the first ' - ': for '12345 - 67', instr gives 6 and substr from 0
            // with length 6 yields the 5 characters '12345'. With no ' - ', instr is 0 and the key
            // is empty.
            if (MTOKEN.equals("")) {

                //query
                Cursor curG = Db.rawQuery("SELECT FCM_TOKEN FROM contact_group_members WHERE trim(substr(all_numbers,0,instr(all_numbers,' - ')))=?", new String[]{PhoneNumberCleaner.format(MNUMBER)});

                try {

                    //check
                    if (curG != null) {

                        //if has results
                        if (curG.getCount() > 0 && curG.moveToFirst()) {

                            MTOKEN = curG.getString(0);
                        }
                    }

                } finally {if (curG != null) curG.close();}
            }


            return MTOKEN;
        }
        catch (Exception ex) {

            // Errors are swallowed and return whatever token was found so far, usually "".
            return MTOKEN;
        }
    }


    //get mobile Number Of a Token
    public String getNumberOf(String MTOKEN) {

        String MNUMBER = "";

        try {

            //check
            if (MTOKEN.equals("")) return "";


            boolean found = false;

            //query
            Cursor cur = Db.rawQuery("SELECT MNUMBER FROM messaging_members WHERE MTOKEN=? AND MNUMBER<>'' ", new String[]{MTOKEN});

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        MNUMBER = PhoneNumberCleaner.format(cur.getString(0));
                        found = true;
                    }
                }

            } finally {if (cur != null) cur.close();}


            // The fallback is skipped once a member row was read, even if formatting that number
            // gives an empty string.
            if (!found) {

                //query
                Cursor curG = Db.rawQuery("SELECT trim(substr(all_numbers,0,instr(all_numbers,' - '))) TO_NUMBER FROM contact_group_members WHERE FCM_TOKEN=?", new String[]{MTOKEN});

                try {

                    //check
                    if (curG != null) {

                        //if has results
                        if (curG.getCount() > 0 && curG.moveToFirst()) {

                            MNUMBER = PhoneNumberCleaner.format(curG.getString(0));
                        }
                    }

                } finally {if (curG != null) curG.close();}
            }


            return MNUMBER;
        }
        catch (Exception ex) {

            return MNUMBER;
        }
    }


    //get Name Of a mobile or a Token
    public String getNameOf(String MNUMBER, String MTOKEN) {

        String MNAME = "";

        try {

            //check
            if (MNUMBER.equals("") && MTOKEN.equals("")) return "";


            //get filter
            String filter = "";
            String filterG = "";
            ArrayList<String> args = new ArrayList<>();
            ArrayList<String> argsG = new ArrayList<>();

            if (!MNUMBER.equals("")) {
                filter += " MNUMBER=? ";
                args.add(PhoneNumberCleaner.format(MNUMBER));
                filterG += " trim(substr(all_numbers,0,instr(all_numbers,' - ')))=? ";
                argsG.add(PhoneNumberCleaner.format(MNUMBER));
            }
            if (!MTOKEN.equals("")) {
                // Both filters are built side by side so the member and group queries test the
                // same number and token. The parentheses keep "AND MNAME<>''" applied to both OR
                // terms.
                filter += (filter.equals("") ? "" : " OR ") + " MTOKEN=? ";
                args.add(MTOKEN);
                filterG += (filterG.equals("") ? "" : " OR ") + " FCM_TOKEN=? ";
                argsG.add(MTOKEN);
            }


            //query
            Cursor cur = Db.rawQuery("SELECT MNAME FROM messaging_members WHERE (" + filter + ") AND MNAME<>''", args.toArray(new String[0]));

            try {

                //check
                if (cur != null) {

                    //if has results
                    if (cur.getCount() > 0 && cur.moveToFirst()) {

                        MNAME = cur.getString(0);
                    }
                }

            } finally {if (cur != null) cur.close();}


            if (MNAME.equals("")) {

                //query
                Cursor curG = Db.rawQuery("SELECT DISPLAY_NAME FROM contact_group_members WHERE (" + filterG + ") AND DISPLAY_NAME<>'' LIMIT 1", argsG.toArray(new String[0]));

                try {

                    //check
                    if (curG != null) {

                        //if has results
                        if (curG.getCount() > 0 && curG.moveToFirst()) {

                            MNAME = curG.getString(0);
                        }
                    }

                } finally {if (curG != null) curG.close();}
            }


            return MNAME;
        }
        catch (Exception ex) {

            return MNAME;
        }
    }



    //SEND MESSAGE
    public int sendAMessageTo(int chatID,
                              int grpID,
                              ArrayList<Messaging_Members.Record> members,
                              String chatName,
                              String MNUMBER,
                              String MTOKEN,
                              String msgText,
                              String messageFrom,
                              int messageFromID,
                              String msgMode,
                              String msgTry,
                              boolean processForward) {


        try {


            //check for SMS
            if ("SMS".equals(msgMode) && !CallLogSMSPermissions.ignoreSettings(mContext)) {

                //set mobiles
                StringBuilder numbers = new StringBuilder();

                // A direct number is used only outside a contact group. Otherwise every member
                // with a number is included, whatever its status. Numbers end in ';', so one
                // number becomes "12345;".
                if (grpID == 0 && !MNUMBER.equals("")) {

                    numbers.append(MNUMBER).append(";");

                } else {

                    for (int i = 0; i < members.size(); i++) {

                        if (!members.get(i).MNUMBER.isEmpty()) {
                            numbers.append(members.get(i).MNUMBER).append(";");
                        }
                    }
                }

                //get mobiles separated
                if (!numbers.toString().isEmpty()) {

                    //send SMS
                    CommunicationUtils.communicate(mContext, CommunicationUtils.CM_TYPE_SMS, numbers.toString(), msgText, chatName, "", "", "", "", null);
                }

                // The SMS path sends and returns 0 without storing anything in the messaging
                // tables.
                return 0;
            }


            //save message (chat name is used as the member name)
            MessageIDs ids = saveAMessage(0, chatID, 0, grpID, chatName, members, chatName, MNUMBER, MTOKEN, messageFrom, messageFromID, msgText, msgMode, TextUtils.isEmpty(msgTry) ? "JAM" : msgTry, "OUT", "", "P", "", "", "", processForward);


            // This can be a newly created chat ID when chatID was 0, or 0 when creating the chat
            // failed.
            return ids.chatID;
        }
        catch (Exception ex) {

            Log.e("sendAMessageTo", ex.toString());

            // On error the caller gets back the chatID it passed in, which is 0 for a new chat.
            return chatID;
        }
    }


    //save a message everywhere need
    public MessageIDs saveAMessage(
            int iTID, //stored as the message NID
            int chatID,
            int groupChatSessionID,
            int grpID,
            String chatName,
            ArrayList<Messaging_Members.Record> members,
            String MNAME,
            String MNUMBER,
            String MTOKEN,
            String messageFrom,
            int messageFromID,
            String msgText,
            String msgMode,
            String msgTry,
            String msgDirection,
            String msgSentBy,
            String msgStatus,
            String msgSentOn,
            String msgDeliveredOn,
            String msgBundle,
            boolean processForward) {


        //return result
        MessageIDs ids = new MessageIDs();

        try {


            //get chat
            if (chatID == 0) {

                //get record
                messagingChats.record.clear();
                messagingChats.record.ID = 0;
                messagingChats.record.SESSION_ID = groupChatSessionID;
                messagingChats.record.CHAT_NAME = chatName;
                // Mode priority: a session ID > 0 gives a conference chat "C", a group ID > 0
                // gives "G", and anything else is one-to-one "M".
                messagingChats.record.CHAT_MODE = groupChatSessionID > 0 ? "C" : (grpID > 0 ? "G" : "M");
                messagingChats.record.GRP_ID = grpID;
                messagingChats.record.START_TIME = DateUtils.getDateTimeStr();
                messagingChats.record.END_TIME = "";
                messagingChats.record.LAST_TIME = DateUtils.getDateTimeStr();
                messagingChats.record.IS_ACTIVE = true;

                //save record
                if(!messagingChats.save()) return ids;


                //get chat ID
                chatID = messagingChats.record.ID;


                //return ID
                ids.chatID = chatID;


                //save the member if not contact group
                if (grpID == 0 && !MNUMBER.equals("")) {

                    //add the member
                    Messaging_Members.Record member = new Messaging_Members.Record();
                    member.ID = 0;
                    member.CHAT_ID = 0;
                    member.MNAME = MNAME;
                    member.MNUMBER = MNUMBER;
                    member.MTOKEN = MTOKEN;
                    member.MSTATUS = "A";

                    // This appends to the caller's list, so the caller sees the added member after
                    // the call.
                    members.add(member);
                }


                //save all members
                for (int i = 0; i < members.size(); i++) {

                    //save record
                    members.get(i).ID = 0;
                    // Any ID the caller set, such as the group member ID kept by mergeMembers, is
                    // cleared before the member is saved under the new chat.
                    messagingMembers.save(members.get(i), chatID);
                }
            } else {

                // An existing chat gets no member changes here; members only come from the list
                // passed in or, below, from the stored members.
                ids.chatID = chatID;
            }


            //message
            if (chatID > 0 && !msgText.equals("")) {

                //check members
                if (members.size() == 0) {

                    //open members of this chat and merge
                    openMessagingMembers(chatID);

                    //merge lists
                    mergeMembersLists(messagingMembers.recordsList, members);
                }


                // Outgoing copies point to the first copy saved. With three active members,
                // copy 0 is saved with MSG_ID 0, its new ID becomes MSG_ID for copies 1 and 2, and
                // ids.msgID returns that ID.
                int parentID = 0;


                messagingMessages.record.clear();

                //save record for the parent member
                messagingMessages.record.ID = 0;
                messagingMessages.record.CHAT_ID = chatID;
                messagingMessages.record.MEMBER_ID = 0;
                messagingMessages.record.SRC = messageFrom;
                messagingMessages.record.SRC_ID = messageFromID;
                messagingMessages.record.MSG_DIRECTION = msgDirection;
                messagingMessages.record.NID = iTID;
                messagingMessages.record.MSG_TIME = DateUtils.getDateTimeStr();
                messagingMessages.record.MSG_TEXT = msgText;
                messagingMessages.record.MSG_SENT_BY = msgSentBy;
                messagingMessages.record.MSG_STATUS = msgStatus;
                messagingMessages.record.MSG_SENT_ON = msgSentOn;
                messagingMessages.record.MSG_DELIVERED_ON = msgDeliveredOn;
                messagingMessages.record.MSG_ATTEMPTS = 0;
                messagingMessages.record.MSG_MODE = msgMode;
                messagingMessages.record.MSG_TRY = msgTry;
                messagingMessages.record.ERROR_INFO = "";
                messagingMessages.record.MSG_BUNDLE = msgBundle;


                //save a copy for each member
                for (int i = 0; i < members.size(); i++) {

                    //process only ACTIVE members
                    if (!members.get(i).MSTATUS.equals("A")) continue;


                    //save record for the parent member
                    messagingMessages.record.ID = 0;
                    messagingMessages.record.CHAT_ID = chatID;
                    messagingMessages.record.MSG_ID = parentID;
                    messagingMessages.record.MEMBER_ID = members.get(i).ID;
                    // Only the first saved copy, or any incoming copy, keeps the real source. Later
                    // outgoing copies are marked "CHILD" with the chat ID as their source ID.
                    messagingMessages.record.SRC = parentID == 0 || msgDirection.equals("IN") ? messageFrom : "CHILD";
                    messagingMessages.record.SRC_ID = parentID == 0 || msgDirection.equals("IN") ? messageFromID : chatID;

                    //save record
                    messagingMessages.save(chatID, parentID, members.get(i).ID);


                    //if incoming messages allow all to start from ID 0
                    if (msgDirection.equals("IN")) {

                        //if incoming then no parenting
                        parentID = 0;

                    } else {

                        //get first ID as parent
                        if (parentID == 0) {

                            //get parent id
                            parentID = messagingMessages.record.ID;
                        }
                    }


                    //incoming returns the saved message ID, otherwise the parent ID
                    ids.msgID = msgDirection.equals("IN") ? messagingMessages.record.ID : parentID;
                }


                //update last time
                messagingChats.updateLastTime(chatID, DateUtils.getDateTimeStr());
            }

        } catch (Exception ex) {

            Log.e("saveAMessage", ex.toString());
        }


        //check for forwarding
        if (processForward) {

            // Forwarding runs even after an error above, but a failed chat save returns earlier
            // and never reaches it. Its own errors are ignored.
            try {

                Reminder.sendAutomaticMessages(mContext);

            }
            catch (Exception ex) {
            }
        }


        //return result
        return ids;
    }



    //refresh mambers from group
    public void refreshMembers(int chatID, ArrayList<ContactGroupMembers.Record> groupMembers) {

        //open old members
        openMessagingMembers(chatID);


        //add NEW members
        for (int i = 0; i < groupMembers.size(); i++) {

            //get mobile
            String mobile = groupMembers.get(i).ALL_NUMBERS;
            // The text before "-x-" and then before " - " is taken, so "12345-x-67890" becomes
            // "12345" before formatting. This matches the key the SQL lookups cut with substr and
            // instr.
            if (mobile.contains("-x-")) mobile = mobile.split("-x-")[0];
            if (mobile.contains(" - ")) mobile = mobile.split(" - ")[0];
            mobile = PhoneNumberCleaner.format(mobile);


            //check for new member
            boolean newMember = true;

            // The loop leaves newMember true only when no stored number matched.
            for (int k = 0; k < messagingMembers.recordsList.size(); k++) {

                if (messagingMembers.recordsList.get(k).MNUMBER.equals(mobile)) {

                    newMember = false;
                    break;
                }

                newMember = true;
            }

            if (newMember) {

                //add the member
                messagingMembers.record.clear();
                messagingMembers.record.ID = 0;
                messagingMembers.record.CHAT_ID = chatID;
                messagingMembers.record.MNAME = groupMembers.get(i).DISPLAY_NAME;
                messagingMembers.record.MNUMBER = mobile;
                messagingMembers.record.MTOKEN = groupMembers.get(i).FCM_TOKEN;
                messagingMembers.record.MSTATUS = "A";
                // The list used for the status pass below was loaded before these saves.
                messagingMembers.save(chatID);
            }
        }


        //update status of OLD members
        for (int i = 0; i < messagingMembers.recordsList.size(); i++) {

            //check for removed member
            boolean removedMember = true;

            for (int k = 0; k < groupMembers.size(); k++) {

                //get mobile
                String mobile = groupMembers.get(k).ALL_NUMBERS;
                if (mobile.contains("-x-")) mobile = mobile.split("-x-")[0];
                if (mobile.contains(" - ")) mobile = mobile.split(" - ")[0];
                mobile = PhoneNumberCleaner.format(mobile);

                //check
                if (messagingMembers.recordsList.get(i).MNUMBER.equals(mobile)) {

                    removedMember = false;

                    //activate if it was removed
                    messagingMembers.setStatus(messagingMembers.recordsList.get(i).ID, "A");

                    break;
                }

                removedMember = true;
            }

            // A stored member whose number is in no group entry is marked "R" rather than deleted,
            // so its rows and messages stay.
            if (removedMember) {

                //mark as removed
                messagingMembers.setStatus(messagingMembers.recordsList.get(i).ID, "R");
            }
        }
    }



    //STOP chat from external use
    public void stopChatNow(int sessionID, ArrayList<Messaging_Members.Record> members, Runnable afterComplete) {

        //progress
        final ProgressDialog dialog = new ProgressDialog(mContext);


        try {


            //show progress
            dialog.setMessage(Lang.getString(mContext, R.string.msg_please_wait));
            dialog.setIndeterminate(true);
            // The user can cancel the dialog; the send and its callback still run.
            dialog.setCancelable(true);
            dialog.show();


            //get members as comma separated string
            String memberTokens = "";
            for (int i = 0; i < members.size(); i++) {

                // Only active members' tokens are sent, joined by commas with no trailing comma,
                // for example "a,b".
                if (members.get(i).MSTATUS.equals("A")) {
                    memberTokens += (memberTokens.equals("") ? "" : ",") + members.get(i).MTOKEN;
                }
            }


            //notify members that the chat stopped
            FirebaseJobService.sendFCMChatStoped(mContext, sessionID, memberTokens, new FirebaseJobService.AfterSent() {
                @Override
                public void run(boolean success) {

                    // The chat is marked stopped and afterComplete runs only on a successful send,
                    // but the dialog is dismissed either way.
                    if (success) {

                        messagingChats.updateStopped(sessionID);

                        if (afterComplete != null) afterComplete.run();
                    }

                    //dismiss the dialog
                    try {if (dialog != null) dialog.dismiss();} catch (Exception ex) {}
                }
            });

        }
        catch (Exception ex) {

            Log.e("stopChatNow", ex.toString());

            // Covers a failure before the callback could be set up, so the dialog does not stay
            // open.
            dialog.dismiss();
        }
    }




    //merge group members to messagins members
    public static void mergeMembers(ArrayList<ContactGroupMembers.Record> groupMembers, ArrayList<Messaging_Members.Record> members) {

        //open group members
        for (int i = 0; i < groupMembers.size(); i++) {

            //get mobile
            String mobile = groupMembers.get(i).ALL_NUMBERS;
            if (mobile.contains("-x-")) mobile = mobile.split("-x-")[0];
            if (mobile.contains(" - ")) mobile = mobile.split(" - ")[0];
            mobile = PhoneNumberCleaner.format(mobile);


            //add the member
            Messaging_Members.Record groupMember = new Messaging_Members.Record();
            // The group member ID is kept here; saveAMessage clears it before saving under a new
            // chat.
            groupMember.ID = groupMembers.get(i).ID; //keep the group member ID
            groupMember.CHAT_ID = 0;
            groupMember.MNAME = groupMembers.get(i).DISPLAY_NAME;
            groupMember.MNUMBER = mobile;
            groupMember.MTOKEN = groupMembers.get(i).FCM_TOKEN;
            groupMember.MSTATUS = "A";

            members.add(groupMember);
        }
    }


    //merge Members IDs as well
    public static void mergeMembersLists(ArrayList<Messaging_Members.Record> membersFrom, ArrayList<Messaging_Members.Record> membersTo) {

        //merge them
        for (int i = 0; i < membersFrom.size(); i++) {

            // Appends to membersTo and does not remove duplicates.
            membersTo.add(Messaging_Members.Record.from(membersFrom.get(i)));
        }
    }



    //message IDs class
    public class MessageIDs {

        /**
         * 0 means no chat or message was created. As an inner class, an instance needs an
         * enclosing Messaging.
         */
        public int chatID = 0;
        public int msgID = 0;
    }
}
